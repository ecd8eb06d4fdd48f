// Stand-in for ExoPlayer 2.x (outside library not served at this API): the sink that writes into a cache; nothing is written here.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSink;

public final class CacheDataSink implements DataSink {

    public CacheDataSink(Cache cache, long maxCacheFileSize) {
    }
}
