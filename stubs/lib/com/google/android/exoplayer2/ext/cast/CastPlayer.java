// Stand-in for the ExoPlayer 2.x cast extension (a cast device can't be had here): a player that hands items to the cast session.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

public final class CastPlayer {

    private final CastContext castContext;
    private SessionAvailabilityListener listener;
    private final CastContext.SessionStateListener sessionStateListener = available -> {
        SessionAvailabilityListener listener = CastPlayer.this.listener;
        if (listener == null) {
            return;
        }
        if (available) {
            listener.onCastSessionAvailable();
        } else {
            listener.onCastSessionUnavailable();
        }
    };

    public CastPlayer(CastContext castContext) {
        this.castContext = castContext;
        castContext.addSessionStateListener(sessionStateListener);
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        this.listener = listener;
    }

    public boolean isCastSessionAvailable() {
        return castContext.isSessionAvailable();
    }

    /** Without a session nothing is loaded. */
    public void loadItem(MediaQueueItem item, long positionMs) {
        if (!castContext.isSessionAvailable()) {
            return;
        }
        castContext.onItemLoaded(item);
    }

    public void release() {
        castContext.removeSessionStateListener(sessionStateListener);
        listener = null;
    }
}
