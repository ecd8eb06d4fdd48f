// Stand-in for ExoPlayer 2.x (outside library not served at this API): a cache of whole resources in files.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;

public interface Cache {

    /** The complete cached file for the key, or null. */
    File getCachedFile(String key);

    /** A new file to write the key's bytes into; commitFile makes it the cached file. */
    File startFile(String key) throws IOException;

    void commitFile(String key, File file);

    void release();
}
