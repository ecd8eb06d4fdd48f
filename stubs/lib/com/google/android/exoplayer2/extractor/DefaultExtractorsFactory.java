// Stand-in for ExoPlayer 2.x (outside library not served at this API): extractor settings.
package com.google.android.exoplayer2.extractor;

/**
 * Unlike ExoPlayer's, this factory only stores the flags and never builds extractors from them.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    private int mp3Flags;
    private int adtsFlags;
    private boolean constantBitrateSeekingEnabled;

    public synchronized DefaultExtractorsFactory setMp3ExtractorFlags(int flags) {
        this.mp3Flags = flags;
        return this;
    }

    public synchronized DefaultExtractorsFactory setAdtsExtractorFlags(int flags) {
        this.adtsFlags = flags;
        return this;
    }

    public synchronized DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        this.constantBitrateSeekingEnabled = enabled;
        return this;
    }
}
