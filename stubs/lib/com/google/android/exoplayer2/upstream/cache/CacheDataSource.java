// Stand-in for ExoPlayer 2.x (outside library not served at this API): reads from the cache, else from upstream while writing into the cache.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.io.IOException;

public final class CacheDataSource implements DataSource {

    public static final int FLAG_BLOCK_ON_CACHE = 1;
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    public interface EventListener {
        void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead);
    }

    private final Cache cache;
    private final DataSource upstream;
    private final DataSource cacheReadDataSource;
    private final DataSink cacheWriteDataSink;
    private final int flags;
    private final EventListener eventListener;

    private DataSource current;
    private boolean writing;
    private long cachedBytesRead;
    private long cachedFileBytes;

    public CacheDataSource(Cache cache, DataSource upstream, DataSource cacheReadDataSource, DataSink cacheWriteDataSink, int flags, EventListener eventListener) {
        this.cache = cache;
        this.upstream = upstream;
        this.cacheReadDataSource = cacheReadDataSource;
        this.cacheWriteDataSink = cacheWriteDataSink;
        this.flags = flags;
        this.eventListener = eventListener;
    }

    @Override
    public long open(Uri uri, long position) throws IOException {
        File cached = cache.getCachedFile(uri.toString());
        if (cached != null) {
            try {
                current = cacheReadDataSource;
                cachedFileBytes = cached.length();
                return cacheReadDataSource.open(Uri.fromFile(cached), position);
            } catch (IOException e) {
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                    throw e;
                }
            }
        }
        current = upstream;
        long length = upstream.open(uri, position);
        // Only a whole resource read from its start is written into the cache.
        writing = cacheWriteDataSink != null && position == 0;
        if (writing) {
            cacheWriteDataSink.open(uri.toString());
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = current.read(buffer, offset, length);
        if (current == cacheReadDataSource) {
            if (read != C.RESULT_END_OF_INPUT && eventListener != null) {
                cachedBytesRead += read;
                eventListener.onCachedBytesRead(cachedFileBytes, cachedBytesRead);
            }
        } else if (writing) {
            if (read == C.RESULT_END_OF_INPUT) {
                cacheWriteDataSink.close(true);
                writing = false;
            } else {
                cacheWriteDataSink.write(buffer, offset, read);
            }
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        if (writing) {
            cacheWriteDataSink.close(false);
            writing = false;
        }
        if (current != null) {
            current.close();
            current = null;
        }
    }
}
