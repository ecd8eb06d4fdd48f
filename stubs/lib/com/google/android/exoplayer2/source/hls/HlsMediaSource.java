// Stand-in for ExoPlayer 2.x (outside library not served at this API): an HLS source reading a live media playlist and its segments.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ExoPlayer, this stub ignores the extractor factory, and each segment's bytes are
 * downloaded and thrown away. The loaded time advances only by the #EXTINF durations, and every
 * non-tag line counts as a segment, master playlist or not. The duration is always reported as
 * unknown. The playlist is polled again, skipping sequence numbers already read, and it waits half
 * the target duration when a pass finds nothing new.
 */
public final class HlsMediaSource extends BaseMediaSource {

    private final HlsExtractorFactory extractorFactory;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, HlsExtractorFactory extractorFactory) {
        super(uri, dataSourceFactory);
        this.extractorFactory = extractorFactory;
    }

    @Override
    public void load(Loading loading) throws IOException {
        Uri playlistUri = getUri();
        long nextSequence = -1;
        // A live playlist continues the position.
        long mediaMs = loading.getStartPositionMs();
        boolean ready = false;
        while (!loading.isCanceled()) {
            List<Uri> segments = new ArrayList<>();
            List<Long> durations = new ArrayList<>();
            long firstSequence = 0;
            long targetMs = 6000;
            long pendingMs = 0;
            for (String line : fetchLines(loading, playlistUri)) {
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    firstSequence = Long.parseLong(value);
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetMs = (long) (Double.parseDouble(value) * 1000);
                } else if (line.startsWith("#EXTINF:")) {
                    pendingMs = (long) (Double.parseDouble(value.split(",")[0].trim()) * 1000);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    segments.add(resolve(playlistUri, line));
                    durations.add(pendingMs);
                    pendingMs = 0;
                }
            }

            boolean fetched = false;
            for (int i = 0; i < segments.size() && !loading.isCanceled(); i++) {
                long sequence = firstSequence + i;
                if (sequence < nextSequence) {
                    continue;
                }
                nextSequence = sequence + 1;
                readAll(loading, segments.get(i), null);
                if (!ready) {
                    loading.onReady(C.TIME_UNSET);
                    ready = true;
                }
                mediaMs += durations.get(i);
                fetched = true;
                if (!loading.awaitRoom(mediaMs)) {
                    return;
                }
            }
            // A live playlist is fetched again; without new segments after half a target duration.
            if (!fetched && !loading.waitFor(targetMs / 2)) {
                return;
            }
        }
    }

    private List<String> fetchLines(Loading loading, Uri uri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        readAll(loading, uri, out);
        List<String> lines = new ArrayList<>();
        for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            lines.add(line.trim());
        }
        return lines;
    }

    private static Uri resolve(Uri base, String reference) throws IOException {
        return Uri.parse(new URL(new URL(base.toString()), reference).toString());
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private HlsExtractorFactory extractorFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorFactory(HlsExtractorFactory extractorFactory) {
            this.extractorFactory = extractorFactory;
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory, extractorFactory);
        }
    }
}
