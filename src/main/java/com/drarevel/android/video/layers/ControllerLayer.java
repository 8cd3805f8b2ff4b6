/*
 * Takes over the player view's click listener to ask for the controls to show or hide, and waits
 * for the CTRL_SHOW or CTRL_HIDE event to come back before changing its visibility. The play and
 * scale buttons keep their selected state from the play state and SCALE_MAX or SCALE_MIN events,
 * and a click sends the intent that flips that state.
 */
package com.drarevel.android.video.layers;

import android.view.View;
import android.widget.Button;

import com.google.android.exoplayer2.Player;
import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.R;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;

/**
 * The controls: a tap on the video shows or hides them, and they hide by themselves after the
 * timeout (none when it is 0 or less). The play button plays, pauses or restarts an ended video; the
 * scale button enters or leaves full screen.
 */
public class ControllerLayer extends BaseLayer {
    private final int timeoutMs;
    private Button playback;
    private Button scale;

    /**
     * Emits CTRL_HIDE directly instead of through send, so the layer hides only when the event
     * comes back.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            intents.onNext(PlayerIntent.Holder.CTRL_HIDE);
        }
    };

    public ControllerLayer(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public int layoutResId() {
        return R.layout.drarevel_video_layer_ctrl;
    }

    @Override
    public void onViewInflated(final PlayerView playerView, View suspendView) {
        super.onViewInflated(playerView, suspendView);
        playback = suspendView.findViewById(R.id.ctrl_playback);
        scale = suspendView.findViewById(R.id.ctrl_scale);
        // Toggles on the current visibility: shown controls ask to hide, hidden ones ask to show.
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intents.onNext(layerView.getVisibility() == View.VISIBLE
                        ? PlayerIntent.Holder.CTRL_HIDE : PlayerIntent.Holder.CTRL_SHOW);
            }
        });
        playback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means playing, as set in onPlayerEvent.
                if (playback.isSelected()) {
                    intents.onNext(PlayerIntent.Holder.PAUSE);
                } else {
                    // An ended video cannot simply resume, so it is restarted.
                    intents.onNext(playerView.getPlayerState() == Player.STATE_ENDED ? PlayerIntent.Holder.RESTART : PlayerIntent.Holder.PLAY);
                }
            }
        });
        scale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means full screen, set on SCALE_MAX and cleared on SCALE_MIN.
                intents.onNext(scale.isSelected() ? PlayerIntent.Holder.SHRINK : PlayerIntent.Holder.FULL);
            }
        });
    }

    @Override
    void onPlayerEvent(PlayerEvent event) {
        if (event == PlayerEvent.Holder.CTRL_SHOW || event == PlayerEvent.Holder.CTRL_HIDE) {
            show(event == PlayerEvent.Holder.CTRL_SHOW);
            // Dropping the pending hide before posting again restarts the timer: with a 3000 ms
            // timeout, shown at 0 ms and again at 2000 ms, the controls hide at 5000 ms.
            layerView.removeCallbacks(hideAction);
            if (event == PlayerEvent.Holder.CTRL_SHOW && timeoutMs > 0) {
                layerView.postDelayed(hideAction, timeoutMs);
            }
        } else if (event instanceof PlayStateEvent) {
            PlayStateEvent state = (PlayStateEvent) event;
            // An ended video shows play even when playWhenReady is still true.
            playback.setSelected(state.playWhenReady && state.state != Player.STATE_ENDED);
            playback.setText(playback.isSelected() ? R.string.drarevel_video_pause : R.string.drarevel_video_play);
        } else if (event == PlayerEvent.Holder.SCALE_MAX || event == PlayerEvent.Holder.SCALE_MIN) {
            scale.setSelected(event == PlayerEvent.Holder.SCALE_MAX);
            scale.setText(scale.isSelected() ? R.string.drarevel_video_shrink : R.string.drarevel_video_full);
        }
    }
}
