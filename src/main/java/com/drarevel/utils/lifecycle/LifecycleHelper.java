/*
 * Attaches LifecycleCallback objects to an Activity or Fragment through one headless fragment per
 * FragmentManager, found by a tag equal to its class name. Public overloads route AndroidX hosts
 * to the support manager overloads, which use LifecycleSupportFragment, and framework hosts to the
 * android.app overloads, which use LifecycleFragment. Each lookup checks the tag first and PENDING
 * second, so calls made before a commit runs share one fragment. Adding creates the fragment when
 * neither lookup finds one; removing never creates one.
 */
package com.drarevel.utils.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

public final class LifecycleHelper {

    // A fragment whose add is committed but has not run yet, by manager: the tag does not find it
    // until then. The commit runs on the main thread before the removal posted after it.
    private static final Map<Object, Object> PENDING = new HashMap<>();
    /**
     * Posts the PENDING cleanup to the main looper so it runs after the transaction committed just
     * before it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LifecycleHelper() {
    }

    /**
     * 添加一个生命周期监听
     */
    public static void addLifecycleCallback(Activity activity, LifecycleCallback callback) {
        // A FragmentActivity always goes through its support manager, never its framework manager,
        // so adds and removes for one activity reach the same fragment.
        if (activity instanceof FragmentActivity) {
            addLifecycleCallback(((FragmentActivity) activity).getSupportFragmentManager(), callback);
        } else {
            addLifecycleCallback(activity.getFragmentManager(), callback);
        }
    }

    /**
     * 添加一个生命周期监听
     */
    @Deprecated
    public static void addLifecycleCallback(Fragment fragment, LifecycleCallback callback) {
        addLifecycleCallback(fragment.getChildFragmentManager(), callback);
    }

    /**
     * 添加一个生命周期监听
     */
    public static void addLifecycleCallback(androidx.fragment.app.Fragment fragment, LifecycleCallback callback) {
        addLifecycleCallback(fragment.getChildFragmentManager(), callback);
    }

    /**
     * 添加一个生命周期监听
     */
    @Deprecated
    private static void addLifecycleCallback(FragmentManager manager, LifecycleCallback callback) {
        final String tag = LifecycleFragment.class.getName();
        // The cast holds because this tag is only ever given to a LifecycleFragment.
        LifecycleFragment fragment = (LifecycleFragment) manager.findFragmentByTag(tag);
        if (fragment == null) {
            // Example: two adds in a row before the commit runs both miss the tag; the first
            // creates the fragment and stores it, and the second gets it from here, so one
            // fragment holds both callbacks.
            fragment = (LifecycleFragment) PENDING.get(manager);
        }

        if (fragment == null) {
            fragment = new LifecycleFragment();
            // commitAllowingStateLoss does not throw after state is saved. The commit is
            // asynchronous, so findFragmentByTag returns this fragment only after the transaction
            // runs; until then PENDING holds it.
            PENDING.put(manager, fragment);
            manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    // Keyed by manager instance, so only this manager's entry is cleared.
                    PENDING.remove(manager);
                }
            });
        }

        fragment.addLifecycleCallback(callback);
    }

    /**
     * 添加一个生命周期监听
     */
    private static void addLifecycleCallback(androidx.fragment.app.FragmentManager manager, LifecycleCallback callback) {
        // Using the class name as tag keeps the support fragment apart from LifecycleFragment's
        // tag.
        final String tag = LifecycleSupportFragment.class.getName();
        LifecycleSupportFragment fragment = (LifecycleSupportFragment) manager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = (LifecycleSupportFragment) PENDING.get(manager);
        }

        if (fragment == null) {
            fragment = new LifecycleSupportFragment();
            PENDING.put(manager, fragment);
            manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    PENDING.remove(manager);
                }
            });
        }

        fragment.addLifecycleCallback(callback);
    }

    /**
     * 移除一个生命周期监听
     */
    public static void removeLifecycleCallback(Activity activity, LifecycleCallback callback) {
        if (activity instanceof FragmentActivity) {
            removeLifecycleCallback(((FragmentActivity) activity).getSupportFragmentManager(), callback);
        } else {
            removeLifecycleCallback(activity.getFragmentManager(), callback);
        }
    }

    /**
     * 移除一个生命周期监听
     */
    @Deprecated
    public static void removeLifecycleCallback(Fragment fragment, LifecycleCallback callback) {
        removeLifecycleCallback(fragment.getChildFragmentManager(), callback);
    }

    /**
     * 移除一个生命周期监听
     */
    public static void removeLifecycleCallback(androidx.fragment.app.Fragment fragment, LifecycleCallback callback) {
        removeLifecycleCallback(fragment.getChildFragmentManager(), callback);
    }

    /**
     * 移除一个生命周期监听
     */
    @Deprecated
    private static void removeLifecycleCallback(FragmentManager manager, LifecycleCallback callback) {
        final String tag = LifecycleFragment.class.getName();
        LifecycleFragment fragment = (LifecycleFragment) manager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = (LifecycleFragment) PENDING.get(manager);
        }

        if (fragment == null) {
            // With no fragment there is nothing registered, so removing is a no-op.
            return;
        }

        fragment.removeLifecycleCallback(callback);
    }

    /**
     * 移除一个生命周期监听
     */
    private static void removeLifecycleCallback(androidx.fragment.app.FragmentManager manager, LifecycleCallback callback) {
        final String tag = LifecycleSupportFragment.class.getName();
        LifecycleSupportFragment fragment = (LifecycleSupportFragment) manager.findFragmentByTag(tag);
        if (fragment == null) {
            // Lets a callback that was added and removed before the commit ran still be removed.
            fragment = (LifecycleSupportFragment) PENDING.get(manager);
        }

        if (fragment == null) {
            return;
        }

        fragment.removeLifecycleCallback(callback);
    }
}
