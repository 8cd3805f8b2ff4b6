/*
 * Shows a progress circle exactly while the play state is buffering, and hides it on any other
 * state.
 */
package com.drarevel.android.video.layers;

import com.google.android.exoplayer2.Player;
import com.drarevel.android.video.R;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;

/**
 * A progress circle while the player buffers.
 */
public class LoadingLayer extends BaseLayer {

    @Override
    public int layoutResId() {
        return R.layout.drarevel_video_layer_loading;
    }

    @Override
    void onPlayerEvent(PlayerEvent event) {
        if (event instanceof PlayStateEvent) {
            // Ready, ended and idle all hide it.
            show(((PlayStateEvent) event).state == Player.STATE_BUFFERING);
        }
    }
}
