// Stand-in for ExoPlayer 2's Cache: a media disk cache (the stand-in caches nothing).
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {
}
