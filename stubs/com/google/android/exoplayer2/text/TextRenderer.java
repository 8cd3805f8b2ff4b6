// Stand-in for ExoPlayer 2's TextRenderer: only its output interface (the stand-in player decodes no text).
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {
    public interface Output {
        void onCues(List<Cue> cues);
    }
}
