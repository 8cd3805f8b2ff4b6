package com.drarevel.android.video.layers;

import android.view.View;

import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.R;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;
import com.drarevel.utils.NetworkUtils;

/**
 * The cellular alert: shown while the video is held on cellular data because the user's last
 * consent has timed out. Continue renews the consent and plays.
 */
public class CellularLayer extends BaseLayer {

    @Override
    public int layoutResId() {
        return R.layout.drarevel_video_layer_cellular;
    }

    @Override
    public void onViewInflated(PlayerView playerView, View suspendView) {
        super.onViewInflated(playerView, suspendView);
        sendOnClick(R.id.movie_video_cellular_continue, PlayerIntent.Holder.PLAY);
    }

    @Override
    void send(PlayerIntent intent) {
        playerView.updateCellularAlertEnsureTime();
        super.send(intent);
    }

    @Override
    void onPlayerEvent(PlayerEvent event) {
        if (event instanceof PlayStateEvent || event == PlayerEvent.Holder.VIDEO_CHANGED) {
            show(!playerView.getPlayWhenReady() && NetworkUtils.isMobile(playerView.getContext())
                    && playerView.isCellularAlertTimeOut());
        }
    }
}
