/*
 * Shows a debug floating icon on the visible activity by hooking every activity's lifecycle.
 * register installs the callbacks and sets the icon; each start attaches the view to that activity
 * and each stop detaches it. Each resume adds the view and installs a click listener that opens a
 * test deep link from the resumed activity.
 */
package com.drarevel.uutix.debug;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.imuxuan.floatingview.FloatingMagnetView;
import com.imuxuan.floatingview.FloatingView;
import com.imuxuan.floatingview.MagnetViewListener;
import com.drarevel.uutix.R;

public class FloatingViewManager {

    public static void register(Application application) {
        // Must run before activities start, since only lifecycle events received after
        // registration attach the view.
        application.registerActivityLifecycleCallbacks(new FloatActivityLifecycle());
        FloatingView.get().icon(R.drawable.icon_debug);
    }

    private static class FloatActivityLifecycle implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            FloatingView.get().attach(activity);
        }

        @Override
        public void onActivityResumed(@NonNull final Activity activity) {
            FloatingView.get().add();
            // The listener is replaced on every resume, so a click starts the link from the
            // activity resumed most recently.
            FloatingView.get().listener(new MagnetViewListener() {
                @Override
                public void onRemove(FloatingMagnetView magnetView) {

                }

                @Override
                public void onClick(FloatingMagnetView magnetView) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("uutix://com.uutix/test"));
                    // NEW_TASK lets the link open whichever activity handles the URI as a new
                    // task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            });
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // Detach is paired with attach in onActivityStarted, using the same activity.
            FloatingView.get().detach(activity);
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
