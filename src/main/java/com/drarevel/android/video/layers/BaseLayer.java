/*
 * Each layer keeps the player view and its own inflated view, follows the view's events through
 * onPlayerEvent, and sends intents on one subject that the view reads through sendIntents.
 * onViewInflated must run first, since show, sendOnClick and send all use the stored views.
 */
package com.drarevel.android.video.layers;

import android.view.View;

import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.Utils;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The default layers: each follows the player's events and sends intents from its buttons.
 */
abstract class BaseLayer implements ISuspendLayer {
    /**
     * Package-visible so subclasses can emit without hiding the layer, as the controller does.
     */
    final PublishSubject<PlayerIntent> intents = PublishSubject.create();
    PlayerView playerView;
    View layerView;

    @Override
    public void onViewInflated(PlayerView playerView, View suspendView) {
        this.playerView = playerView;
        this.layerView = suspendView;
        // Errors in the event stream are logged by Utils.create instead of being thrown.
        playerView.getPlayerEvents().subscribe(Utils.create(new Action1<PlayerEvent>() {
            @Override
            public void call(PlayerEvent event) {
                onPlayerEvent(event);
            }
        }));
    }

    abstract void onPlayerEvent(PlayerEvent event);

    void show(boolean visible) {
        // GONE, not INVISIBLE, so a hidden layer takes no room in the stub.
        layerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A click on the view of that id hides the layer and sends the intent.
     */
    void sendOnClick(int viewId, final PlayerIntent intent) {
        layerView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(intent);
            }
        });
    }

    /**
     * Hides the layer before emitting, so a clicked button leaves the screen even if the intent is
     * not consumed; subclasses can override this to act first.
     */
    void send(PlayerIntent intent) {
        show(false);
        intents.onNext(intent);
    }

    @Override
    public Observable<PlayerIntent> sendIntents() {
        return intents.share();
    }
}
