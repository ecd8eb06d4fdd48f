// Stand-in for ExoPlayer 2.x (outside library not served at this API): the default HLS extractor factory.
package com.google.android.exoplayer2.source.hls;

public final class DefaultHlsExtractorFactory implements HlsExtractorFactory {
}
