package com.drarevel.android.video.events;

/**
 * The player's play-when-ready flag and playback state (1 idle, 2 buffering, 3 ready, 4 ended).
 */
public class PlayStateEvent extends PlayerEvent {
    public final boolean playWhenReady;
    public final int state;
    public final boolean hasNext;

    public PlayStateEvent(boolean playWhenReady, int state, boolean hasNext) {
        super("PLAY_STATE");
        this.playWhenReady = playWhenReady;
        this.state = state;
        this.hasNext = hasNext;
    }
}
