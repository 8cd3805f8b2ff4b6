/*
 * Overlays a pause view on the player, shown only while the player reports STATE_READY with
 * playWhenReady false and hidden for every other play state. Tapping the view's inner play control
 * pushes a PLAY intent through a subject that sendIntents exposes to the player. onViewInflated
 * stores the view and subscribes to player events, so it must run before any state change can
 * toggle visibility.
 */
package com.drarevel.android.mrn.component.player;

import android.view.View;

import com.drarevel.android.mrn.R;
import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.Utils;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;
import com.drarevel.android.video.layers.ISuspendLayer;
import com.google.android.exoplayer2.Player;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class GuessPauseLayer implements ISuspendLayer {

    private View pauseView;
    private PublishSubject<PlayerIntent> subject = PublishSubject.create();


    @Override
    public int layoutResId() {
        return R.layout.drarevel_guess_pause;
    }

    @Override
    public void onViewInflated(PlayerView playerView, View suspendView) {
        pauseView = suspendView;
        View playView = suspendView.findViewById(R.id.movie_video_pause_view);
        if (playView != null) {
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subject.onNext(PlayerIntent.Holder.PLAY);
                }
            });
        }

        // Only play-state events pass the filter, and they move to the main thread before the cast
        // because the subscriber changes view visibility.
        playerView.getPlayerEvents().filter(new Func1<PlayerEvent, Boolean>() {
            @Override
            public Boolean call(PlayerEvent event) {
                return event != null && event instanceof PlayStateEvent;
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<PlayerEvent, PlayStateEvent>() {
                    @Override
                    public PlayStateEvent call(PlayerEvent event) {
                        return (PlayStateEvent) event;
                    }
                }).subscribe(Utils.create(new Action1<PlayStateEvent>() {
            @Override
            public void call(PlayStateEvent event) {
                // Example: pausing loaded content gives playWhenReady false with STATE_READY, so
                // the view shows; STATE_BUFFERING or STATE_ENDED hides it even while paused.
                if (!event.playWhenReady && event.state == Player.STATE_READY) {
                    pauseView.setVisibility(View.VISIBLE);
                } else {
                    pauseView.setVisibility(View.GONE);
                }
            }
        }));
    }


    @Override
    public Observable<PlayerIntent> sendIntents() {
        // share() gives all subscribers one upstream subscription; a PublishSubject keeps no
        // history, so intents sent before anyone subscribes are lost.
        return subject.share();
    }
}
