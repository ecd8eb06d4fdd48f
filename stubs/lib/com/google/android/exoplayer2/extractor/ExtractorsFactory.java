// Stand-in for ExoPlayer 2.x (outside library not served at this API): the extractors factory type.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
