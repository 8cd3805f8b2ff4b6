/* Stand-in for the MRN host's video player event: the event type that the movie player's events
 * are declared under. The host's own video component is not part of this project. */
package com.meituan.android.mrn.component.video;

import com.facebook.react.uimanager.events.Event;

public abstract class MRNVideoPlayerEvent extends Event<MRNVideoPlayerEvent> {
}
