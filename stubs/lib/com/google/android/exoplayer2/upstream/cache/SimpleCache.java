// Stand-in for ExoPlayer 2.x (outside library not served at this API): a cache in one directory.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;

public final class SimpleCache implements Cache {

    private final File cacheDir;
    private final CacheEvictor evictor;

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        cacheDir.mkdirs();
    }

    @Override
    public synchronized File getCachedFile(String key) {
        File file = new File(cacheDir, name(key));
        if (!file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    @Override
    public synchronized File startFile(String key) throws IOException {
        return File.createTempFile(name(key), ".part", cacheDir);
    }

    @Override
    public synchronized void commitFile(String key, File file) {
        file.renameTo(new File(cacheDir, name(key)));
        evictor.onCacheChanged(cacheDir);
    }

    @Override
    public synchronized void release() {
    }

    private static String name(String key) {
        return Integer.toHexString(key.hashCode()) + ".cache";
    }
}
