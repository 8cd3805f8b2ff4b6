/*
 * Turns PLAY, PAUSE, SEEK and RESTART into calls on the given PlayerView, and echoes CTRL_SHOW and
 * CTRL_HIDE as the events of the same name on its own subject, where the controller layer picks
 * them up.
 */
package com.drarevel.android.video;

import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;
import com.drarevel.android.video.intents.SeekIntent;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The view's own processor: turns the layers' playback intents into player calls, and the
 * controller intents into events.
 */
class InnerProcessor implements IPlayerProcessor {
    /**
     * A PublishSubject keeps nothing, so a subscriber sees only the control events sent after it
     * subscribed.
     */
    private final PublishSubject<PlayerEvent> events = PublishSubject.create();

    @Override
    public boolean process(PlayerView playerView, PlayerIntent intent) {
        if (intent == PlayerIntent.Holder.PLAY) {
            playerView.resume();
        } else if (intent == PlayerIntent.Holder.PAUSE) {
            playerView.pause();
        } else if (intent instanceof SeekIntent) {
            playerView.seek(((SeekIntent) intent).position);
        } else if (intent == PlayerIntent.Holder.RESTART) {
            // The controls send RESTART for an ended video, so resume follows the restart to make
            // it play again.
            playerView.reStart();
            playerView.resume();
        } else if (intent == PlayerIntent.Holder.CTRL_SHOW) {
            events.onNext(PlayerEvent.Holder.CTRL_SHOW);
        } else if (intent == PlayerIntent.Holder.CTRL_HIDE) {
            events.onNext(PlayerEvent.Holder.CTRL_HIDE);
        } else {
            // Anything else is left to the next processor in turn.
            return false;
        }
        return true;
    }

    @Override
    public Observable<PlayerEvent> sendEvents() {
        return events;
    }
}
