package com.drarevel.android.video;

import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;
import com.drarevel.utils.NetworkUtils;

import rx.Observable;

/**
 * On a connectivity change, tells the view whether it now plays over cellular data.
 */
class NetWorkProcessor implements IPlayerProcessor {

    @Override
    public boolean process(PlayerView playerView, PlayerIntent intent) {
        if (intent != PlayerIntent.Holder.NETWORK) {
            return false;
        }
        playerView.setIsCellular(NetworkUtils.isMobile(playerView.getContext()));
        return true;
    }

    @Override
    public Observable<PlayerEvent> sendEvents() {
        return null;
    }
}
