// Stand-in for ExoPlayer 2's SimpleCache: makes its folder; the stand-in writes no media into it.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {

    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
        cacheDir.mkdirs();
    }
}
