// Stand-in for the Google Cast framework (a cast device can't be had here): sets up the cast button.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    /** No routes exist here, so the button is left as it is. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
    }
}
