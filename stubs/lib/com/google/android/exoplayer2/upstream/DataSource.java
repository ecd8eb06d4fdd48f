// Stand-in for ExoPlayer 2.x (outside library not served at this API): a readable source of bytes.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** Opens the resource at the byte position; returns the bytes left or C.LENGTH_UNSET. */
    long open(Uri uri, long position) throws IOException;

    /** Returns the bytes read or C.RESULT_END_OF_INPUT. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
