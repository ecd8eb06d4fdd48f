package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class PowerSaverHelper {

    /**
     * The intent asking the user to exempt the app from battery optimisation, or null before
     * Android M and when the app is already exempt (unless alsoWhenWhiteListed).
     */
    public static Intent prepareIntentForWhiteListingOfBatteryOptimization(Context context, String packageName, boolean alsoWhenWhiteListed) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (alsoWhenWhiteListed || !pm.isIgnoringBatteryOptimizations(packageName)) {
            return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
        }
        return null;
    }
}
