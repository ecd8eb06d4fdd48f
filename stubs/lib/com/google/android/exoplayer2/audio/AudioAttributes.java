// Stand-in for ExoPlayer 2.x (outside library not served at this API): audio attributes.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {

    private AudioAttributes() {
    }

    public static final class Builder {

        public Builder setContentType(int contentType) {
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}
