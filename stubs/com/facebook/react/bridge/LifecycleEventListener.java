/* Stand-in for React Native's LifecycleEventListener: host activity resume, pause and destroy. */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
