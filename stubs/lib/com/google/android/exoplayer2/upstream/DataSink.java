// Stand-in for ExoPlayer 2.x (outside library not served at this API): a writable sink of bytes.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSink {

    void open(String key) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    /** Closes the sink; complete tells whether everything the key names was written. */
    void close(boolean complete) throws IOException;
}
