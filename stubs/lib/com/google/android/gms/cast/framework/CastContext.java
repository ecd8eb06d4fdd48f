// Stand-in for the Google Cast framework (a cast device can't be had here): the shared cast context; a test makes a session available with setSessionAvailable.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {

    /** Told when a session becomes available or unavailable. */
    public interface SessionStateListener {
        void onSessionAvailabilityChanged(boolean available);
    }

    private static CastContext sharedInstance;

    private final Context appContext;
    private final List<SessionStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean sessionAvailable;
    private volatile MediaQueueItem loadedItem;

    private CastContext(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application. */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.appContext != appContext) {
            sharedInstance = new CastContext(appContext);
        }
        return sharedInstance;
    }

    public void addSessionStateListener(SessionStateListener listener) {
        listeners.add(listener);
    }

    public void removeSessionStateListener(SessionStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isSessionAvailable() {
        return sessionAvailable;
    }

    /** A device session starts or ends; the listeners hear of it on the main looper. */
    public void setSessionAvailable(final boolean available) {
        if (sessionAvailable == available) {
            return;
        }
        sessionAvailable = available;
        if (!available) {
            loadedItem = null;
        }
        Runnable notify = () -> {
            for (SessionStateListener listener : listeners) {
                listener.onSessionAvailabilityChanged(available);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            new Handler(Looper.getMainLooper()).post(notify);
        }
    }

    public void onItemLoaded(MediaQueueItem item) {
        loadedItem = item;
    }

    /** The item the session's device was last given, or null. */
    public MediaQueueItem getLoadedItem() {
        return loadedItem;
    }
}
