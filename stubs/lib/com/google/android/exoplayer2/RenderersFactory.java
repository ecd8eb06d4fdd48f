// Stand-in for ExoPlayer 2.x (outside library not served at this API): the renderers factory type.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
