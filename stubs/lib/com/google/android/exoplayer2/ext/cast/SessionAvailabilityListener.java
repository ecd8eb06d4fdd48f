// Stand-in for the ExoPlayer 2.x cast extension (a cast device can't be had here): session availability callbacks.
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
