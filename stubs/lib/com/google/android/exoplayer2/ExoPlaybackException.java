// Stand-in for ExoPlayer 2.x (outside library not served at this API): a playback failure.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(String.valueOf(cause.getMessage()), cause);
        this.type = type;
    }

    /** The cause is the source's IOException, whose own cause is the underlying failure. */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }
}
