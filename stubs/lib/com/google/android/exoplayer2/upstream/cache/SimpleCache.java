// Stand-in for ExoPlayer 2.x (outside library not served at this API): a cache in one directory; nothing is cached here.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
    }

    public void release() {
    }
}
