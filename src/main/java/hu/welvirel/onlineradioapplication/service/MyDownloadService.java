/*
 * Foreground IntentService for downloading a radio stream. On creation it shows an ongoing
 * notification, using its own channel on Android O and later. A "DOWNLOAD_STOP" intent stops the
 * service from onStartCommand on the main thread. A "DOWNLOAD_START" intent is handled on the
 * worker thread, which passes the "cUrl" and "targetFile" extras to startDownload.
 * detectStreamType is a static helper that maps a stream URL to a file type string.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.util.Log;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyDownloadService extends IntentService {

    /**
     * Read only when the notification is built in onCreate, so a title must be set before the
     * service starts.
     */
    public static String NOTIFICATION_LABEL = "";

    /* Directory on SDCard: Music/ */
    public static final String downloadDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_MUSIC + "/" + NetworkManager.BASE_PATH;

    public int NOTIFICATION_ID = 6789;

    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    public MyDownloadService() {
        super("MyDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A foreground service started on O and later must call startForeground soon after
        // starting; earlier versions accept a blank notification with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the IntentService queues the intent, so a stop request takes effect
        // without waiting behind a running download.
        if (intent != null && intent.getAction().equals("DOWNLOAD_STOP")) {
            this.stopDownloading();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void stopDownloading() {
        this.stopSelf();
    }

    /**
     * Detect steam type from steram url
     *
     * @param streamUrl steam url
     * @return detected stream type
     */
    public static String detectStreamType(String streamUrl) throws IOException {

        // "mp3" is also the result when neither the URL nor the Content-Type header matches any
        // known type.
        String detectedFileType = "mp3";

        // Checks run in this order, so "a.mp3.m3u8" yields "mp3"; only URLs without any known
        // extension make a network request.
        if (streamUrl.indexOf( ".mp3" ) > -1) {
            detectedFileType = "mp3";
        } else if (streamUrl.indexOf( ".aac" ) > -1) {
            detectedFileType = "aac";
        } else if (streamUrl.indexOf( ".ogg" ) > -1) {
            detectedFileType = "ogg";
        } else if (streamUrl.indexOf( ".m3u8" ) > -1) {
            detectedFileType = "m3u8";
        } else {
            URL url = new URL(streamUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects( true );
            // This static call changes redirect handling for every HttpURLConnection in the
            // process, not just this one.
            HttpURLConnection.setFollowRedirects( true );

            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                return detectStreamType(conn.getHeaderField("Location"));
            } else {
                String contentType = conn.getHeaderField("Content-Type");
                if (contentType != null) {
                    // Matching is exact, so a header such as "audio/mpeg; charset=x" matches no
                    // case and keeps the "mp3" default; "audio/aacp" is mapped to "aac".
                    switch (contentType){
                        case "audio/mpeg" :
                            detectedFileType = "mp3";
                            break;

                        case "application/ogg" :
                            detectedFileType = "ogg";
                            break;

                        case "audio/aac" :
                            detectedFileType = "aac";
                            break;

                        case "audio/aacp" :
                            detectedFileType = "aac";
                            break;
                    }
                }
            }
        }

        return detectedFileType;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (intent != null && intent.getAction().equals("DOWNLOAD_START")) {
            Log.e("K", "DOWNLOAD_START");
            this.startDownload(intent.getExtras().getString("cUrl"), intent.getExtras().getString("targetFile"));
        }
    }

    protected void startDownload(String cUrl, String targetFile) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("K", "DOWNLOAD SAY GOODBY!");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "at.welvirel.onlineradioapplication_download";
        String channelName = "Record radio ...";
        // IMPORTANCE_NONE keeps the required foreground notification from making sound or
        // appearing prominently.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification notification;

        int iconId = android.R.drawable.stat_sys_download;

        final Intent emptyIntent = new Intent(getApplicationContext(), MainActivity_.class);
        // Tapping the notification opens MainActivity_.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, emptyIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(iconId)
                .setContentTitle(NOTIFICATION_LABEL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();
        // Id 2 keeps this notification separate from the id 1 used before Android O.
        startForeground(2, notification);
    }
}
