// Stand-in for ExoPlayer 2's MediaSource: prepared by the stand-in player on its loader thread.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {
    Timeline prepareSource() throws IOException;
}
