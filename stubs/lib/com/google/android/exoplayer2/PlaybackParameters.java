// Stand-in for ExoPlayer 2.x (outside library not served at this API): playback speed.
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
