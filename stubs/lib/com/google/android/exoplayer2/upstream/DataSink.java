// Stand-in for ExoPlayer 2.x (outside library not served at this API): the data sink type.
package com.google.android.exoplayer2.upstream;

public interface DataSink {
}
