package hu.welvirel.onlineradioapplication.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver of the "DESTROY_APP" broadcast that the notification's close action sends. MainActivity
 * and BackgroundAudioService register their own subclasses of it.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("K", "NotificationBroadcastReceiver: " + intent.getAction());
    }
}
