/*
 * Sends each message to logcat under tag "K" and also keeps it in a bounded in-memory buffer,
 * stamped with the time. getBuffer joins the kept lines into one newline-separated string and can
 * empty the buffer afterwards.
 */
package hu.welvirel.onlineradioapplication.service;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

/**
 * Logs a trace and keeps its last lines, which error reports send to the admin.
 */
public class MyLog {

    /**
     * Adding the 201st line drops the oldest one, so the buffer never holds more than 200 lines.
     */
    private static final int MAX_LINES = 200;
    private static final Deque<String> buffer = new ArrayDeque<>();

    public static void addMessage(String message) {
        Log.e("K", String.valueOf(message));
        add(message);
    }

    public static void addMessage(String message, Exception e) {
        Log.e("K", String.valueOf(message), e);
        add(message + ": " + e);
    }

    public static synchronized String getBuffer(boolean clear) {
        String result = TextUtils.join("\n", buffer);
        if (clear) {
            buffer.clear();
        }
        return result;
    }

    private static synchronized void add(String line) {
        // Each kept line starts with the local time, so a message "x" logged at 14:03:07 is stored
        // as "14:03:07 x".
        buffer.addLast(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line);
        if (buffer.size() > MAX_LINES) {
            buffer.removeFirst();
        }
    }
}
