// Stand-in for ExoPlayer 2.x (outside library not served at this API): reads a local file.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Errors come straight from RandomAccessFile as IOException, not wrapped in ExoPlayer's
 * FileDataSourceException.
 */
public final class FileDataSource implements DataSource {

    private RandomAccessFile file;

    @Override
    public long open(Uri uri, long position) throws IOException {
        file = new RandomAccessFile(uri.getPath(), "r");
        file.seek(position);
        return file.length() - position;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = file.read(buffer, offset, length);
        return read == -1 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
    }
}
