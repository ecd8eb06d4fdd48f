/*
 * Sets up process-wide state when the app starts. It keeps the application context for static
 * access, creates the app's music folder, and publishes two forms of its path: the absolute path
 * and a shorter one for display. One RecordTracker per application instance is built on first
 * request.
 */
package hu.welvirel.onlineradioapplication;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;

import hu.welvirel.onlineradioapplication.service.RecordTracker;

import java.io.File;

public class RadioApplication extends Application {

    private static Context context;

    // Recordings go to the app's own music folder, which needs no storage permission.
    public static String DOWNLOAD_DIRECTORY;
    public static String DOWNLOAD_DIRECTORY_READABLE;

    private RecordTracker recordTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that getAppContext returns a usable context to any code that runs after
        // onCreate. Before onCreate the static field is still null.
        context = getApplicationContext();

        File downloadDirectory = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        downloadDirectory.mkdirs();
        DOWNLOAD_DIRECTORY = downloadDirectory.getAbsolutePath();
        DOWNLOAD_DIRECTORY_READABLE = "Android/data/" + getPackageName() + "/files/" + Environment.DIRECTORY_MUSIC;
    }

    public static Context getAppContext() {
        return context;
    }

    public RenderersFactory buildRenderersFactory(boolean preferExtensionRenderer) {
        return new DefaultRenderersFactory(this);
    }

    /**
     * The tracker is built on the first call and reused after that, so every caller of this
     * instance shares one tracker.
     */
    public RecordTracker getRecordTracker() {
        if (recordTracker == null) {
            recordTracker = new RecordTracker(this);
        }
        return recordTracker;
    }
}
