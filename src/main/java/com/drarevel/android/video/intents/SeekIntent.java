package com.drarevel.android.video.intents;

/**
 * Seek to a position in milliseconds.
 */
public class SeekIntent extends PlayerIntent {
    public final long position;

    public SeekIntent(long position) {
        super("SEEK");
        this.position = position;
    }
}
