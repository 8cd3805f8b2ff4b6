package com.drarevel.android.video;

import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;

import rx.Observable;

/**
 * Handles the intents of a player view. The view asks its processors in turn, the last added first,
 * until one consumes the intent.
 */
public interface IPlayerProcessor {

    /**
     * @return true when the intent is consumed, so later processors do not see it
     */
    boolean process(PlayerView playerView, PlayerIntent intent);

    /**
     * @return events to send to the subscribers of the view's events, or null
     */
    Observable<PlayerEvent> sendEvents();
}
