/* Stand-in for React Native's EventDispatcher: hands each event at once to the emitter that the
 * host registered (JS's RCTEventEmitter); without one, events are dropped. */
package com.facebook.react.uimanager.events;

public class EventDispatcher {

    private volatile RCTEventEmitter mEventEmitter;

    /** Host side. */
    public void registerEventEmitter(RCTEventEmitter eventEmitter) {
        mEventEmitter = eventEmitter;
    }

    public void dispatchEvent(Event event) {
        RCTEventEmitter eventEmitter = mEventEmitter;
        if (eventEmitter != null) {
            event.dispatch(eventEmitter);
        }
    }
}
