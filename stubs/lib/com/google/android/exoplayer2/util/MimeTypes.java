// Stand-in for ExoPlayer 2.x (outside library not served at this API): MIME types.
package com.google.android.exoplayer2.util;

public final class MimeTypes {

    public static final String AUDIO_MPEG = "audio/mpeg";

    private MimeTypes() {
    }
}
