// Stand-in for ExoPlayer 2.x (outside library not served at this API): a cached data source; here it reads from upstream only.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Unlike ExoPlayer, the cache, cache reader, sink, flags and event listener are all ignored, so
 * nothing is read from or written to a cache.
 */
public final class CacheDataSource implements DataSource {

    public static final int FLAG_BLOCK_ON_CACHE = 1;
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    public interface EventListener {
    }

    private final DataSource upstream;

    public CacheDataSource(Cache cache, DataSource upstream, DataSource cacheReadDataSource, DataSink cacheWriteDataSink, int flags, EventListener eventListener) {
        this.upstream = upstream;
    }

    @Override
    public long open(Uri uri, long position) throws IOException {
        return upstream.open(uri, position);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return upstream.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }
}
