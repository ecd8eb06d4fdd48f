// Stand-in for ExoPlayer 2.x (outside library not served at this API): logging.
package com.google.android.exoplayer2.util;

public final class Log {

    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
