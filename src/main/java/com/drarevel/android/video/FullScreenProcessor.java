package com.drarevel.android.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * FULL moves the player view over the whole Activity content in landscape, with the system bars
 * hidden; SHRINK, or a back press while full, puts it back where it was. With sensible, the
 * orientation follows the sensor within landscape, and is free again after shrinking.
 */
public class FullScreenProcessor implements IPlayerProcessor {
    private final PlayerView playerView;
    private final boolean sensible;
    private final PublishSubject<PlayerEvent> events = PublishSubject.create();

    // Where the view was before FULL; parent is null while not full screen.
    private ViewGroup shrunkParent;
    private int shrunkIndex;
    private ViewGroup.LayoutParams shrunkParams;

    public FullScreenProcessor(PlayerView playerView, boolean sensible) {
        this.playerView = playerView;
        this.sensible = sensible;
    }

    @Override
    public boolean process(PlayerView playerView, PlayerIntent intent) {
        if (intent == PlayerIntent.Holder.FULL) {
            full();
        } else if (intent == PlayerIntent.Holder.SHRINK) {
            shrink();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public Observable<PlayerEvent> sendEvents() {
        return events;
    }

    /**
     * @return true when the press left full screen
     */
    public boolean onBackPressed() {
        if (shrunkParent == null) {
            return false;
        }
        shrink();
        return true;
    }

    /**
     * Hides the system bars again while full screen, e.g. when the host comes back.
     */
    public void hideNavigation() {
        Activity activity = activity();
        if (shrunkParent != null && activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private Activity activity() {
        return playerView.getContext() instanceof Activity ? (Activity) playerView.getContext() : null;
    }

    private void full() {
        Activity activity = activity();
        if (shrunkParent != null || activity == null || !(playerView.getParent() instanceof ViewGroup)) {
            return;
        }
        shrunkParent = (ViewGroup) playerView.getParent();
        shrunkIndex = shrunkParent.indexOfChild(playerView);
        shrunkParams = playerView.getLayoutParams();
        shrunkParent.removeView(playerView);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setRequestedOrientation(sensible ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        hideNavigation();
        events.onNext(PlayerEvent.Holder.SCALE_MAX);
    }

    private void shrink() {
        if (shrunkParent == null) {
            return;
        }
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        shrunkParent.addView(playerView, shrunkIndex, shrunkParams);
        shrunkParent = null;
        Activity activity = activity();
        if (activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            activity.setRequestedOrientation(sensible ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        events.onNext(PlayerEvent.Holder.SCALE_MIN);
    }
}
