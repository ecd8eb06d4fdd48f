// Stand-in for ExoPlayer 2.x (outside library not served at this API): the playback parameters type.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
