// Stand-in for ExoPlayer 2.x (outside library not served at this API): a media source the player loads.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface MediaSource {

    /** Reads the media from loading.getStartPositionMs() on, until its end or until loading is canceled. */
    void load(Loading loading) throws IOException;

    /** The player's side of a load. */
    interface Loading {

        long getStartPositionMs();

        boolean isCanceled();

        /** Opens the data source at the byte position (closed by the player on cancel); returns its length or C.LENGTH_UNSET. */
        long open(DataSource dataSource, Uri uri, long position) throws IOException;

        /** The first media has arrived; the duration is C.TIME_UNSET when unknown. */
        void onReady(long durationMs);

        /** Media is loaded up to this time; blocks while far enough ahead of playback; false when canceled. */
        boolean awaitRoom(long loadedToMs);

        /** Waits the time; false when canceled. */
        boolean waitFor(long ms);
    }
}
