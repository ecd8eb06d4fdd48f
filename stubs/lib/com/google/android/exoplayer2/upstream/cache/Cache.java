// Stand-in for ExoPlayer 2.x (outside library not served at this API): the cache type.
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {
}
