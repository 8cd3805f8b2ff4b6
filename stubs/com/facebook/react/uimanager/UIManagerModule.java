/* Stand-in for React Native's UIManagerModule: only its event dispatcher. */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

/**
 * Unlike React Native's, holds only an event dispatcher and ignores its context.
 */
public class UIManagerModule implements NativeModule {

    private final EventDispatcher mEventDispatcher = new EventDispatcher();

    public UIManagerModule(ReactContext reactContext) {
    }

    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    @Override
    public void initialize() {
    }
}
