/*
 * Settings screen that binds three checkboxes to boolean keys in the "settings" preferences file,
 * each change written straight back through its checked-change listener. The last-station option
 * toggles freely when its text is tapped. The favourite-list and station-quality rows toggle only
 * for users allowed into the restricted area, and otherwise open the payment layer instead. Both
 * gated rows log an analytics event tagged with is_subscribed "1" or "0".
 */
package hu.welvirel.onlineradioapplication.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;

@EActivity(R.layout.activity_settings)
public class SettingsActivity extends AppCompatActivity {


    /**
     * Defaults on a missing key are true for loading the last station and false for the other two.
     */
    public static String SETTINGS_LOAD_LAST_RADIO_KEY = "app_load_last_station";
    public static String SETTINGS_SAVE_FAV_SELECTED_KEY = "app_list_fav_station";
    public static String SETTINGS_STATION_QUALITY_KEY = "app_station_quality";

    SharedPreferences preferences;
    @ViewById(R.id.back_layout)
    RelativeLayout backLayout;

    @ViewById(R.id.saveFavSelectedCheckBox)
    CheckBox saveFavSelectedCheckBox;

    @ViewById(R.id.rememberStationQualityCheckbox)
    CheckBox rememberStationQualityCheckbox;

    @ViewById(R.id.saveLastRadioCheckBox)
    CheckBox saveLastRadioCheckBox;

    @ViewById(R.id.saveFavSelectedText)
    TextView saveFavSelectedText;

    @ViewById(R.id.rememberStationQualityText)
    TextView rememberStationQualityText;

    @ViewById(R.id.fav_list_start_show_layout)
    View favListStartShowLayout;

    @ViewById(R.id.remember_station_quality_zone)
    View rememberStationQualityZone;

    @ViewById(R.id.saveLastStationText)
    TextView saveLastStationText;

    @ViewById(R.id.toolbar_title)
    TextView toolbarTitle;

    @Bean
    public FirebaseManager firebaseManager;

    @Bean
    NetworkManager networkManager;



    /**
     * Runs after the annotated views are injected. Labels come from the network manager's
     * localized strings, and the back row simply finishes the activity.
     */
    @AfterViews
    public void init() {
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        toolbarTitle.setText(networkManager.getLocalized("app-other-settings"));
        backLayout.setOnClickListener(v -> finish());

        saveLastStationText.setText(networkManager.getLocalized("app-startw-last-radio"));
        saveLastStationText.setOnClickListener((v) -> {
            saveLastRadioCheckBox.setChecked(!saveLastRadioCheckBox.isChecked());
        });
        // Each checkbox gets its stored value before its listener is attached, so the initial
        // value is not written back to preferences.
        saveLastRadioCheckBox.setChecked(preferences.getBoolean(SETTINGS_LOAD_LAST_RADIO_KEY, true));
        saveLastRadioCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            preferences.edit().putBoolean(SETTINGS_LOAD_LAST_RADIO_KEY, isChecked).apply();
        });


        saveFavSelectedText.setText(networkManager.getLocalized("app-list-fav-radio"));
        saveFavSelectedCheckBox.setChecked(preferences.getBoolean(SETTINGS_SAVE_FAV_SELECTED_KEY, false));
        saveFavSelectedCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            preferences.edit().putBoolean(SETTINGS_SAVE_FAV_SELECTED_KEY, isChecked).apply();
        });
        favListStartShowLayout.setOnClickListener((v) -> {
            favListPressed();
        });

        rememberStationQualityText.setText(networkManager.getLocalized("app_station_quality"));
        rememberStationQualityCheckbox.setChecked(preferences.getBoolean(SETTINGS_STATION_QUALITY_KEY, false));
        rememberStationQualityCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            preferences.edit().putBoolean(SETTINGS_STATION_QUALITY_KEY, isChecked).apply();
        });
        rememberStationQualityZone.setOnClickListener((v)->{
            rememberStationQualityPressed();
        });


    }

    /**
     * For subscribers the tap flips the checkbox, whose listener then saves the new value; for
     * others nothing changes and the payment layer opens with this option's label.
     */
    private void favListPressed() {
        Bundle params = new Bundle();
        if (MyGoogleBilling.getInstance().allowRestrictedArea()) {
            saveFavSelectedCheckBox.setChecked(!saveFavSelectedCheckBox.isChecked());
            params.putString("is_subscribed", "1");
        } else {
            // Normal subscription
            MyGoogleBilling.getInstance().openPaymantLayer(this, networkManager.getLocalized("app-list-fav-radio"));
            params.putString("is_subscribed", "0");
        }

        firebaseManager.logEvent( "fav_list_pressed", params);

    }

    /**
     * Same gating as the favourite-list row, applied to the station-quality checkbox, and logged
     * under its own event name.
     */
    private void rememberStationQualityPressed() {
        Bundle params = new Bundle();
        if (MyGoogleBilling.getInstance().allowRestrictedArea()) {
            rememberStationQualityCheckbox.setChecked(!rememberStationQualityCheckbox.isChecked());
            params.putString("is_subscribed", "1");
        } else {
            // Normal subscription
            MyGoogleBilling.getInstance().openPaymantLayer(this, networkManager.getLocalized("app_station_quality"));
            params.putString("is_subscribed", "0");
        }

        firebaseManager.logEvent( "remember_station_pressed", params);

    }
}
