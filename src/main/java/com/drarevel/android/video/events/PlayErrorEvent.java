package com.drarevel.android.video.events;

/**
 * A playback error, or an error the host threw through PlayerView.throwPlayerException.
 */
public class PlayErrorEvent extends PlayerEvent {
    public final Throwable error;

    public PlayErrorEvent(Throwable error) {
        super("PLAY_ERROR");
        this.error = error;
    }
}
