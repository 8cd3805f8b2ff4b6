package com.drarevel.android.video;

import android.net.Uri;

/**
 * A video to play: its URI, a title for the controls and whether a next video follows.
 */
public class VideoInfo {

    public interface Holder {
        /**
         * Nothing to play; compared by identity.
         */
        VideoInfo EMPTY = new VideoInfo(Uri.EMPTY);
    }

    public final Uri uri;
    public String name;
    public boolean hasNext;

    public VideoInfo(Uri uri) {
        this.uri = uri;
    }
}
