// Stand-in for ExoPlayer 2.x (outside library not served at this API): decides which cached files go.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface CacheEvictor {

    /** Called after a file was added to the cache directory. */
    void onCacheChanged(File cacheDir);
}
