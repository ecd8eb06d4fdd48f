package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.RenderersFactory;

/**
 * Starts and stops RecordService. The open flag of toggleDownload picks the direction: true starts
 * a recording of the uri, false stops the running one.
 */
public class RecordTracker {

    private final Context context;

    public RecordTracker(Context context) {
        this.context = context;
    }

    public void toggleDownload(String name, Uri uri, String extension, RenderersFactory renderersFactory, Boolean open) {
        Intent intent = new Intent(context, RecordService.class);
        if (open) {
            intent.setAction("DOWNLOAD_START");
            intent.putExtra("cUrl", uri.toString());
        } else {
            intent.setAction("DOWNLOAD_STOP");
        }
        Log.e("K", "toggleDownload " + intent.getAction() + " - " + uri);
        // MyDownloadService goes to the foreground in onCreate, so it may be started as a
        // foreground service.
        ContextCompat.startForegroundService(context, intent);
    }
}
