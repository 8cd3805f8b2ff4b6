/*
 * Names the player events sent to JS; each constant carries the JS event name under which the
 * manager registers it as a direct event.
 */
package com.drarevel.android.mrn.component.player;

/**
 * The player states reported to JS, each with the name of its JS event.
 */
public enum MovieVideoPlayerEventType {
    STATE_PROGRESS_CHANGE("onProgressChange"),
    STATE_CTRL_STATE_CHANGE("onCtrlStateChange"),
    STATE_PAUSED("onPaused"),
    STATE_PLAY("onPlay"),
    STATE_PLAYBACK_COMPLETED("onCompleted"),
    STATE_RESTART("onRestart"),
    STATE_SCREEN_STATECHANGE("onScreenStateChange"),
    STATE_MORE_CLICK("onMoreClick"),
    STATE_FULL_SCREEN_MUTE_STATE_CHANGE("onMuteStateChange"),
    STATE_SEEK_START("onSeekStart"),
    STATE_SEEK_STOP("onSeekStop");

    private final String jsEventName;

    /**
     * Changing a string here changes the prop name JS must use to receive that event.
     */
    MovieVideoPlayerEventType(String jsEventName) {
        this.jsEventName = jsEventName;
    }

    public String getJSEventName() {
        return jsEventName;
    }
}
