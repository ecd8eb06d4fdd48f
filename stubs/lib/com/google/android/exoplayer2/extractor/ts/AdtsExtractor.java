// Stand-in for ExoPlayer 2.x (outside library not served at this API): ADTS extractor flags.
package com.google.android.exoplayer2.extractor.ts;

public final class AdtsExtractor {

    public static final int FLAG_ENABLE_CONSTANT_BITRATE_SEEKING = 1;

    private AdtsExtractor() {
    }
}
