package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Page views and the uses of the current day, kept in the "user_statistic" preferences. One
 * instance for the application, whichever activity asks.
 */
public class UserStatisticHelper {

    private static UserStatisticHelper instance;
    private final SharedPreferences preferences;

    private UserStatisticHelper(Context context) {
        preferences = context.getSharedPreferences("user_statistic", Context.MODE_PRIVATE);
    }

    public static UserStatisticHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new UserStatisticHelper(activity.getApplicationContext());
        }
        return instance;
    }

    public void increasePageViewNum() {
        preferences.edit().putInt("pageViewNum", getPageViewNum() + 1).apply();
    }

    public int getPageViewNum() {
        return preferences.getInt("pageViewNum", 0);
    }

    // The count belongs to the day stored with it; another day starts from 0
    public int getDailyUsage() {
        if (!today().equals(preferences.getString("dailyUsageDate", ""))) {
            return 0;
        }
        return preferences.getInt("dailyUsage", 0);
    }

    public void increaseDailyUsage() {
        preferences.edit().putString("dailyUsageDate", today()).putInt("dailyUsage", getDailyUsage() + 1).apply();
    }

    private String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
