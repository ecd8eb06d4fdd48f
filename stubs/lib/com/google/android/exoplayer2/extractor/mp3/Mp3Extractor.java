// Stand-in for ExoPlayer 2.x (outside library not served at this API): MP3 extractor flags.
package com.google.android.exoplayer2.extractor.mp3;

public final class Mp3Extractor {

    public static final int FLAG_ENABLE_CONSTANT_BITRATE_SEEKING = 1;

    private Mp3Extractor() {
    }
}
