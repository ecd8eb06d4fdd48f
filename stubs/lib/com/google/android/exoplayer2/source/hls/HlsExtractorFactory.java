// Stand-in for ExoPlayer 2.x (outside library not served at this API): the HLS extractor factory type.
package com.google.android.exoplayer2.source.hls;

public interface HlsExtractorFactory {
}
