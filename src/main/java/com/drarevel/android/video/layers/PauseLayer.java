/*
 * Shows a play button over a ready but paused video; a click on the whole layer view hides it and
 * sends PLAY.
 */
package com.drarevel.android.video.layers;

import android.view.View;

import com.google.android.exoplayer2.Player;
import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.R;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;

/**
 * A play button over the video while it is ready but paused; a click plays.
 */
public class PauseLayer extends BaseLayer {

    @Override
    public int layoutResId() {
        return R.layout.drarevel_video_layer_pause;
    }

    @Override
    public void onViewInflated(PlayerView playerView, View suspendView) {
        super.onViewInflated(playerView, suspendView);
        // The click target is the layer's pause view itself.
        sendOnClick(R.id.movie_video_pause_view, PlayerIntent.Holder.PLAY);
    }

    @Override
    void onPlayerEvent(PlayerEvent event) {
        if (event instanceof PlayStateEvent) {
            PlayStateEvent state = (PlayStateEvent) event;
            // Only a paused, ready video shows it: while buffering, idle or ended it stays hidden,
            // so it does not cover the loading or error layers.
            show(!state.playWhenReady && state.state == Player.STATE_READY);
        }
    }
}
