// Stand-in for ExoPlayer 2.x (outside library not served at this API): a playback failure.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(String.valueOf(cause.getMessage()), cause);
    }

    /** The cause is the source's IOException, whose own cause is the underlying failure. */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
