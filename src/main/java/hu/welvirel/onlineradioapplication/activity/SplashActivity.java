package hu.welvirel.onlineradioapplication.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.androidannotations.annotations.EActivity;

import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;

/**
 * The launcher: loads the dictionary (NetworkManager's init) and the station list with the popups
 * off the main thread, refreshes the subscription status, then opens MainActivity_ with this
 * intent's extras and action, on the last station when the settings ask for it.
 */
@EActivity
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(() -> NetworkManager_.getInstance_(getApplicationContext()).getRadioStations((radios, popups) -> runOnUiThread(() -> {
            RadioManager_.getInstance_(this).setRadioStationList(radios);
            NotificationPopupManager_.getInstance_(this).setNotificationPopups(popups);
            MyGoogleBilling.getInstance().checkGoogleBilling(null, this);
            openMain();
        }))).start();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity_.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setAction(getIntent().getAction());
        String defaultRadio = RadioManager_.getInstance_(this).getDefaultRadio();
        boolean loadLast = getSharedPreferences("settings", MODE_PRIVATE).getBoolean(SettingsActivity.SETTINGS_LOAD_LAST_RADIO_KEY, true);
        if (loadLast && defaultRadio != null && !intent.hasExtra("DEEPLINKRADIO") && !intent.hasExtra("DEEPLINKRADIO_ID") && !intent.hasExtra("RADIO")) {
            intent.putExtra("DEEPLINKRADIO_ID", defaultRadio);
        }
        startActivity(intent);
        finish();
    }
}
