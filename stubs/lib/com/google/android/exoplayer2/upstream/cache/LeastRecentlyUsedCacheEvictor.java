// Stand-in for ExoPlayer 2.x (outside library not served at this API): the least-recently-used evictor; nothing is evicted here.
package com.google.android.exoplayer2.upstream.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}
