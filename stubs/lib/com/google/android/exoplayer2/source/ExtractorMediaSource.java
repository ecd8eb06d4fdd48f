// Stand-in for ExoPlayer 2.x (outside library not served at this API): a progressive (single file or endless stream) source.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Unlike ExoPlayer, which parses the stream with extractors, this stub ignores the extractors
 * factory and reads raw bytes. It takes the bitrate from the first frame header (else 128 kbit/s)
 * and treats the bitrate as constant. Duration is length times 8 over kbps. A seek reads from byte
 * position times kbps over 8, so 60000 ms at 128 kbit/s starts at byte 960000.
 */
public final class ExtractorMediaSource extends BaseMediaSource {

    private static final int DEFAULT_KBPS = 128;
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final ExtractorsFactory extractorsFactory;
    private int kbps = DEFAULT_KBPS;
    private long lengthBytes = C.LENGTH_UNSET;

    private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        super(uri, dataSourceFactory);
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public void load(Loading loading) throws IOException {
        long startMs = loading.getStartPositionMs();
        // A file of known length is read from the byte matching the position (constant bitrate).
        long offset = lengthBytes > 0 ? Math.min(startMs * kbps / 8, lengthBytes) : 0;
        DataSource dataSource = getDataSourceFactory().createDataSource();
        try {
            long length = loading.open(dataSource, getUri(), offset);
            byte[] buffer = new byte[8192];
            long read = 0;
            int n;
            while (!loading.isCanceled() && (n = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                if (read == 0) {
                    if (offset == 0) {
                        kbps = bitrateKbps(buffer, n);
                        lengthBytes = length;
                    }
                    loading.onReady(lengthBytes > 0 ? lengthBytes * 8 / kbps : C.TIME_UNSET);
                }
                read += n;
                if (!loading.awaitRoom(startMs + read * 8 / kbps)) {
                    return;
                }
            }
        } finally {
            dataSource.close();
        }
    }

    /** The bitrate of the first MPEG-1 audio layer III frame header (0xFFFA or 0xFFFB), else 128 kbit/s. */
    private static int bitrateKbps(byte[] b, int n) {
        if (n > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFE) == 0xFA) {
            int index = (b[2] >> 4) & 0x0F;
            if (index > 0 && index < 15) {
                return MPEG1_L3_KBPS[index];
            }
        }
        return DEFAULT_KBPS;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private ExtractorsFactory extractorsFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            this.extractorsFactory = extractorsFactory;
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory);
        }
    }
}
