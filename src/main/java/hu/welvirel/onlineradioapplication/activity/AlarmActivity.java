/*
 * Lets the user pick a time of day, then registers or removes a single wake-up alarm with
 * AlarmManager and closes with RESULT_OK. Setting and cancelling both build their PendingIntent
 * through createAlarmIntent with the same target and request code, so cancel matches what set
 * registered. The repeat choice and the set flag are stored through getAlarmPreferences, which
 * initViews also reads to restore the checkbox.
 */
package hu.welvirel.onlineradioapplication.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;

import java.util.Calendar;

/**
 * Sets or cancels the alarm: at the chosen time the launcher (which loads the station list, also in
 * a new process) opens MainActivity_ with the "RADIO" extra of the actual station, which plays it.
 * "alarm_repeat" and "ALARM_SET" go to the preferences file that MainActivity reads with
 * getPreferences.
 */
@EActivity(R.layout.activity_alarm)
public class AlarmActivity extends AppCompatActivity {

    @ViewById(R.id.alarmTitle)
    TextView alarmTitle;
    @ViewById(R.id.alarmHourPicker)
    NumberPicker alarmHourPicker;
    @ViewById(R.id.alarmMinutePicker)
    NumberPicker alarmMinutePicker;
    @ViewById(R.id.alarmRepeat)
    CheckBox alarmRepeat;
    @ViewById(R.id.alarmSetButton)
    Button alarmSetButton;
    @ViewById(R.id.alarmCancelButton)
    Button alarmCancelButton;

    @Bean
    NetworkManager networkManager;
    @Bean
    RadioManager radioManager;

    @AfterViews
    void initViews() {
        alarmTitle.setText(networkManager.getLocalized("app-alarm-title"));
        alarmRepeat.setText(networkManager.getLocalized("app-alarm-repeat"));
        alarmSetButton.setText(networkManager.getLocalized("app-alarm-set"));
        alarmCancelButton.setText(networkManager.getLocalized("app-alarm-cancel"));

        // The pickers start at the current time in 24-hour form, with hours 0-23 and minutes 0-59.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        alarmHourPicker.setMinValue(0);
        alarmHourPicker.setMaxValue(23);
        alarmHourPicker.setValue(now.get(Calendar.HOUR_OF_DAY));
        alarmMinutePicker.setMinValue(0);
        alarmMinutePicker.setMaxValue(59);
        alarmMinutePicker.setValue(now.get(Calendar.MINUTE));
        // Restores the last saved repeat choice; it is unchecked when nothing was ever saved.
        alarmRepeat.setChecked(getAlarmPreferences(this).getBoolean("alarm_repeat", false));
    }

    @Click(R.id.alarmSetButton)
    void setAlarm() {
        // Builds today's date with the picked hour and minute and zero seconds and millis. For
        // example, picking 07:30 at 22:00 gives today at 07:30, which has already passed.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        alarmTime.set(Calendar.HOUR_OF_DAY, alarmHourPicker.getValue());
        alarmTime.set(Calendar.MINUTE, alarmMinutePicker.getValue());
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        // A time that has already passed today rings tomorrow.
        if (alarmTime.getTimeInMillis() <= System.currentTimeMillis()) {
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        boolean repeat = alarmRepeat.isChecked();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // getActualStation must return a station here, or getRid throws. Its rid becomes the RADIO
        // extra on the intent.
        PendingIntent pendingIntent = createAlarmIntent(this, radioManager.getActualStation().getRid());
        // A repeating alarm fires every INTERVAL_DAY starting from the first time. A one-off alarm
        // uses setExact.
        if (repeat) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        }
        // ALARM_SET is written only after the alarm has been registered; apply saves it
        // asynchronously.
        getAlarmPreferences(this).edit().putBoolean("alarm_repeat", repeat).putBoolean("ALARM_SET", true).apply();
        Log.e("K", "ALARM SET " + alarmTime.getTime() + " repeat: " + repeat);

        setResult(RESULT_OK);
        finish();
    }

    @Click(R.id.alarmCancelButton)
    void cancelAlarm() {
        // The extras play no part in matching, so the same intent without the station finds the
        // alarm.
        PendingIntent pendingIntent = createAlarmIntent(this, null);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // Besides removing the AlarmManager entry, this also cancels the PendingIntent token
        // itself.
        pendingIntent.cancel();
        getAlarmPreferences(this).edit().putBoolean("ALARM_SET", false).apply();
        Log.e("K", "ALARM CANCELLED");

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Request code 0 and the SplashActivity_ target make every call match the same PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the stored RADIO extra with this rid, and FLAG_IMMUTABLE keeps
     * the intent from being changed by whoever fires it.
     */
    private static PendingIntent createAlarmIntent(Context context, String rid) {
        Intent intent = new Intent(context, SplashActivity_.class);
        intent.putExtra("RADIO", rid);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The file Activity.getPreferences gives MainActivity_: its class name relative to the
     * package.
     */
    static SharedPreferences getAlarmPreferences(Context context) {
        // For example, the class pkg.activity.MainActivity_ with package name pkg becomes
        // activity.MainActivity_. A class outside the package keeps its full name.
        String name = MainActivity_.class.getName();
        String packageName = context.getPackageName();
        if (name.startsWith(packageName + ".")) {
            name = name.substring(packageName.length() + 1);
        }
        return context.getSharedPreferences(name, MODE_PRIVATE);
    }
}
