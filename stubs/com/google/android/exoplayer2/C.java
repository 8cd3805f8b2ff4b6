// Stand-in for ExoPlayer 2's C (constants): only the values the stand-in player uses.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final long LENGTH_UNSET = -1;

    private C() {
    }
}
