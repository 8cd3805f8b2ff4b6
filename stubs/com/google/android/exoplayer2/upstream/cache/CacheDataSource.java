// Stand-in for ExoPlayer 2's CacheDataSource: only its flag; the stand-in reads through to upstream.
package com.google.android.exoplayer2.upstream.cache;

public final class CacheDataSource {
    public static final int FLAG_BLOCK_ON_CACHE = 1;

    private CacheDataSource() {
    }
}
