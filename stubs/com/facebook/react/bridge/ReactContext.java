/* Stand-in for React Native's ReactContext: the host's context with the current activity, the
 * lifecycle listeners and the UIManagerModule; the host drives onHostResume/Pause/Destroy. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.uimanager.UIManagerModule;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Here getNativeModule knows only a UIManagerModule made on first use, and it gives null for any
 * class that UIManagerModule is not; React Native's returns any module the host registered.
 */
public class ReactContext extends ContextWrapper {

    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
    private WeakReference<Activity> mCurrentActivity;
    private UIManagerModule mUIManagerModule;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.remove(listener);
    }

    /** The host's modules: here only the UIManagerModule, made on first use. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        if (!moduleInterface.isAssignableFrom(UIManagerModule.class)) {
            return null;
        }
        if (mUIManagerModule == null) {
            mUIManagerModule = new UIManagerModule(this);
        }
        return moduleInterface.cast(mUIManagerModule);
    }

    /** Host side: the activity comes to the front. */
    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }
}
