/* Stand-in for React Native's Event: a view event tagged with the view's id. */
package com.facebook.react.uimanager.events;

public abstract class Event<T> {

    private int mViewTag;

    protected void init(int viewTag) {
        mViewTag = viewTag;
    }

    public final int getViewTag() {
        return mViewTag;
    }

    public abstract String getEventName();

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
