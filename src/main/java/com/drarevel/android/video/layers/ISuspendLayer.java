package com.drarevel.android.video.layers;

import android.view.View;

import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.intents.PlayerIntent;

import rx.Observable;

/**
 * A layer over the video, inflated into one of the player view's stubs.
 */
public interface ISuspendLayer {
    int layoutResId();

    void onViewInflated(PlayerView playerView, View suspendView);

    /**
     * @return the intents this layer sends to the view's processors, or null
     */
    Observable<PlayerIntent> sendIntents();
}
