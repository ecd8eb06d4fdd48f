/*
 * Posts one delayed player stop and lets a later visit replace or cancel it. startTimer first
 * clears any pending stop through removeTimer, then posts a new Runnable on a main-looper Handler.
 * Both buttons close the screen right away.
 */
package hu.welvirel.onlineradioapplication.activity;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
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
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.service.MyLog;

/**
 * Sleep timer: playback stops after the chosen minutes. The pending stop lives in static fields
 * on the main looper, so it outlives this screen and a later visit can cancel it.
 */
@EActivity(R.layout.activity_timer)
public class TimerActivity extends AppCompatActivity {

    private static Handler timerHandler;
    private static Runnable timerRunnable;

    @ViewById(R.id.timerTitle)
    TextView timerTitle;
    @ViewById(R.id.timerMinutesPicker)
    NumberPicker timerMinutesPicker;
    @ViewById(R.id.timerStartButton)
    Button timerStartButton;
    @ViewById(R.id.timerCancelButton)
    Button timerCancelButton;

    @Bean
    NetworkManager networkManager;
    @Bean
    PlayerManager playerManager;

    @AfterViews
    void initViews() {
        timerTitle.setText(networkManager.getLocalized("app-timer-title"));
        timerStartButton.setText(networkManager.getLocalized("app-timer-start"));
        timerCancelButton.setText(networkManager.getLocalized("app-timer-cancel"));
        // The range is 1 to 180 minutes with a default of 30. Zero cannot be picked, so a stop is
        // never posted without a delay.
        timerMinutesPicker.setMinValue(1);
        timerMinutesPicker.setMaxValue(180);
        timerMinutesPicker.setValue(30);
    }

    @Click(R.id.timerStartButton)
    void startTimer() {
        removeTimer();
        final PlayerManager manager = playerManager;
        int minutes = timerMinutesPicker.getValue();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before closing the player, so removeTimer finds nothing pending once the
                // stop has run.
                timerRunnable = null;
                Log.e("K", "SLEEP TIMER STOP");
                try {
                    // Any exception from close is logged instead of being thrown on the main
                    // looper.
                    manager.close();
                } catch (Exception e) {
                    MyLog.addMessage("sleep timer", e);
                }
            }
        };
        timerHandler = new Handler(Looper.getMainLooper());
        // Minutes are multiplied by 60000 in long arithmetic. For example, 30 minutes gives
        // 1,800,000 ms.
        timerHandler.postDelayed(timerRunnable, minutes * 60000L);
        Log.e("K", "SLEEP TIMER " + minutes + " min");
        finish();
    }

    @Click(R.id.timerCancelButton)
    void cancelTimer() {
        removeTimer();
        finish();
    }

    /**
     * Does nothing when no stop is pending, so Cancel without a running timer has no effect.
     */
    private static void removeTimer() {
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }
}
