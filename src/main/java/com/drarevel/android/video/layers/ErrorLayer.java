/*
 * Shows the error message on any PlayErrorEvent and keeps it until a play state other than idle
 * arrives; the retry button hides it and sends RETRY.
 */
package com.drarevel.android.video.layers;

import android.view.View;

import com.google.android.exoplayer2.Player;
import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.R;
import com.drarevel.android.video.events.PlayErrorEvent;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;

/**
 * An error message with a retry button after a playback error, until the player loads again.
 */
public class ErrorLayer extends BaseLayer {

    @Override
    public int layoutResId() {
        return R.layout.drarevel_video_layer_error;
    }

    @Override
    public void onViewInflated(PlayerView playerView, View suspendView) {
        super.onViewInflated(playerView, suspendView);
        // send hides the layer right away, before the player reports a new state.
        sendOnClick(R.id.movie_video_error_retry, PlayerIntent.Holder.RETRY);
    }

    @Override
    void onPlayerEvent(PlayerEvent event) {
        if (event instanceof PlayErrorEvent) {
            show(true);
        } else if (event instanceof PlayStateEvent && ((PlayStateEvent) event).state != Player.STATE_IDLE) {
            show(false);
        }
    }
}
