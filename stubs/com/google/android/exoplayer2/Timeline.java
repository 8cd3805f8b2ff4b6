// Stand-in for ExoPlayer 2's Timeline: empty, or one window that may be seekable, with its duration
// (C.TIME_UNSET when unknown).
package com.google.android.exoplayer2;

public final class Timeline {
    public static final Timeline EMPTY = new Timeline(false, false);

    private final boolean hasWindow;
    private final boolean seekable;
    final long durationMs;

    public Timeline(boolean hasWindow, boolean seekable) {
        this(hasWindow, seekable, C.TIME_UNSET);
    }

    public Timeline(boolean hasWindow, boolean seekable, long durationMs) {
        this.hasWindow = hasWindow;
        this.seekable = seekable;
        this.durationMs = durationMs;
    }

    public boolean isEmpty() {
        return !hasWindow;
    }

    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = seekable;
        return window;
    }

    public static final class Window {
        public boolean isSeekable;
    }
}
