package hu.welvirel.onlineradioapplication.service;

import android.util.Log;

import hu.welvirel.onlineradioapplication.RadioApplication;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Records the stream at cUrl into DOWNLOAD_DIRECTORY/ACT_REC_FILE_NAME.ACT_REC_FILE_EXT until
 * DOWNLOAD_STOP, then hands the stop on to NowPlayingFragment.stopRecording(). The end of the
 * stream or an error goes once to NowPlayingFragment.handleRecordError, which stops the recording
 * 2 s later.
 */
public class RecordService extends MyDownloadService {

    // True from the start of a recording until its first bytes are written.
    public static Boolean CONVERTER_RUNNING = false;
    public static String ACT_REC_FILE_EXT;
    public static String ACT_REC_FILE_NAME;
    public static MainActivity mainActivity;
    public static NetworkManager networkManager;

    private volatile boolean stopped = false;

    @Override
    public void onCreate() {
        NOTIFICATION_LABEL = networkManager.getLocalized("app-rec_title");
        super.onCreate();
    }

    /**
     * Same as MyDownloadService.detectStreamType, but a failed lookup gives the default "mp3"
     * instead of an IOException.
     */
    public static String detectStreamType(String streamUrl) {
        try {
            return MyDownloadService.detectStreamType(streamUrl);
        } catch (IOException e) {
            MyLog.addMessage("detectStreamType " + streamUrl, e);
            return "mp3";
        }
    }

    @Override
    protected void stopDownloading() {
        stopped = true;
        super.stopDownloading();
    }

    @Override
    protected void startDownload(String cUrl, String targetFile) {
        // The extension is detected on another thread when the recording is confirmed, so the
        // file name that stopRecording() shows is taken here rather than when the start was sent.
        targetFile = RadioApplication.DOWNLOAD_DIRECTORY + "/" + ACT_REC_FILE_NAME + "." + ACT_REC_FILE_EXT;
        Log.e("K", "RECORD START " + cUrl + " -> " + targetFile);
        CONVERTER_RUNNING = true;
        byte[] buffer = new byte[8192];

        try (FileOutputStream output = new FileOutputStream(targetFile)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(cUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream input = connection.getInputStream()) {
                int read;
                while (!stopped && (read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    CONVERTER_RUNNING = false;
                }
            } finally {
                connection.disconnect();
            }
            // A live stream does not end by itself.
            if (!stopped) throw new IOException("stream ended");
        } catch (IOException e) {
            if (!stopped) {
                MyLog.addMessage("record error " + targetFile, e);
                reportError();
            }
        } finally {
            CONVERTER_RUNNING = false;
        }
        Log.e("K", "RECORD END " + targetFile);
        // A recording stopped from the record dialog ends on the screen: flag, button and the
        // dialog with the path. After any other stop the flag is already cleared and nothing shows.
        if (stopped) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.getNowPlayingFragment().stopRecording();
                }
            });
        }
    }

    private void reportError() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.getNowPlayingFragment().handleRecordError();
            }
        });
    }
}
