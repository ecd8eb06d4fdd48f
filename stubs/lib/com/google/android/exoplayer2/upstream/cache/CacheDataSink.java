// Stand-in for ExoPlayer 2.x (outside library not served at this API): writes read bytes into the cache.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CacheDataSink implements DataSink {

    private final Cache cache;
    private final long maxCacheFileSize;

    private String key;
    private File file;
    private FileOutputStream out;
    private long written;

    public CacheDataSink(Cache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }

    @Override
    public void open(String key) throws IOException {
        this.key = key;
        this.file = cache.startFile(key);
        this.out = new FileOutputStream(file);
        this.written = 0;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (out == null) {
            return;
        }
        if (written + length > maxCacheFileSize) {
            // Too big for the cache: the partial file is dropped.
            close(false);
            return;
        }
        out.write(buffer, offset, length);
        written += length;
    }

    @Override
    public void close(boolean complete) throws IOException {
        if (out == null) {
            return;
        }
        out.close();
        out = null;
        if (complete) {
            cache.commitFile(key, file);
        } else {
            file.delete();
        }
    }
}
