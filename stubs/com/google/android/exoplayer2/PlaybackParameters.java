// Stand-in for ExoPlayer 2's PlaybackParameters: the stand-in player never changes speed or pitch.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
