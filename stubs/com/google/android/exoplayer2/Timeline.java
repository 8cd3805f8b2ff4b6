// Stand-in for ExoPlayer 2's Timeline: empty, or one window that may be seekable.
package com.google.android.exoplayer2;

public final class Timeline {
    public static final Timeline EMPTY = new Timeline(false, false);

    private final boolean hasWindow;
    private final boolean seekable;

    public Timeline(boolean hasWindow, boolean seekable) {
        this.hasWindow = hasWindow;
        this.seekable = seekable;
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
