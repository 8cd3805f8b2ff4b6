package com.drarevel.android.video.intents;

/**
 * The playback position (milliseconds) that a control layer shows.
 */
public class ProgressIntent extends PlayerIntent {
    public final long progress;

    public ProgressIntent(long progress) {
        super("PROGRESS");
        this.progress = progress;
    }
}
