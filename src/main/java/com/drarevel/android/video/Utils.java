package com.drarevel.android.video;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;

import rx.Subscriber;
import rx.functions.Action1;

public final class Utils {

    private Utils() {
    }

    /**
     * A subscriber that hands each item to the action and logs an error instead of throwing it on
     * the thread that emitted it.
     */
    public static <T> Subscriber<T> create(final Action1<? super T> onNext) {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("video", "player stream failed", e);
            }

            @Override
            public void onNext(T t) {
                onNext.call(t);
            }
        };
    }

    /**
     * The memory class of this app in megabytes (the large one when the app asks for a large heap).
     */
    public static int calculateMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        return largeHeap ? am.getLargeMemoryClass() : am.getMemoryClass();
    }

    /**
     * A folder of that name in the app's cache folder, made when missing.
     */
    public static File getCacheDirectory(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }
}
