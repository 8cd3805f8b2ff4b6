/*
 * Wraps a player event type and an optional payload as a React Native UI event. The JavaScript
 * event name comes from the type, and dispatch sends the payload to the view tag that obtain sets
 * through init.
 */
package com.drarevel.android.mrn.component.player;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.meituan.android.mrn.component.video.MRNVideoPlayerEvent;

public class MovieVideoPlayerEvent extends Event<MRNVideoPlayerEvent> {
    private MovieVideoPlayerEventType eventType;
    private WritableMap extraData;

    public MovieVideoPlayerEvent(MovieVideoPlayerEventType eventType, WritableMap extras) {
        this.eventType = eventType;
        this.extraData = extras;
    }

    @Override
    public String getEventName() {
        return eventType.getJSEventName();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // extraData is null for events sent without a payload.
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), extraData);
    }

    public static MovieVideoPlayerEvent obtain(
            int viewId,
            MovieVideoPlayerEventType eventType,
            WritableMap extras) {
        MovieVideoPlayerEvent event = new MovieVideoPlayerEvent(eventType, extras);
        event.init(viewId);
        return event;
    }
}
