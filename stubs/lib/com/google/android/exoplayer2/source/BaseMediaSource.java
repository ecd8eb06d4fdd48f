// Stand-in for ExoPlayer 2.x (outside library not served at this API): a media source for a URI.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class BaseMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    protected Uri getUri() {
        return uri;
    }

    protected DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    /** Reads a whole resource; with a null out the bytes are discarded. */
    protected void readAll(Loading loading, Uri uri, ByteArrayOutputStream out) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            loading.open(dataSource, uri, 0);
            byte[] buffer = new byte[8192];
            int read;
            while (!loading.isCanceled() && (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                if (out != null) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            dataSource.close();
        }
    }
}
