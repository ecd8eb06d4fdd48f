/*
 * Edits two entries of the "settings" preferences on one screen, with labels localized through
 * NetworkManager. Each slider change goes to PlayerManager and to storage at the same moment, with
 * no separate save step. The checkbox only stores its flag.
 */
package hu.welvirel.onlineradioapplication.activity;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;

/**
 * The slider sets the player volume (0-100 %) and stores it as LAST_VOLUME_KEY in the "settings"
 * preferences. BackgroundAudioService applies the stored value on play and focus gain only when
 * VOLUME_LOAD_LAST_VOLUME_KEY is on.
 */
@EActivity(R.layout.activity_volume)
public class VolumeActivity extends AppCompatActivity {

    /**
     * These key names are shared with the code that reads them. Renaming one leaves values saved
     * under the old name unread.
     */
    public static final String VOLUME_LOAD_LAST_VOLUME_KEY = "volume_load_last";
    public static final String LAST_VOLUME_KEY = "last_volume";

    @ViewById(R.id.volumeTitle)
    TextView volumeTitle;
    @ViewById(R.id.volumeSeekBar)
    SeekBar volumeSeekBar;
    @ViewById(R.id.volumeRemember)
    CheckBox volumeRemember;

    @Bean
    NetworkManager networkManager;
    @Bean
    PlayerManager playerManager;

    @AfterViews
    void initViews() {
        final SharedPreferences preferenceSettings = getSharedPreferences("settings", MODE_PRIVATE);
        volumeTitle.setText(networkManager.getLocalized("app-volume-settings"));
        volumeRemember.setText(networkManager.getLocalized("app-volume-remember"));

        // The stored values are shown before the listeners are set, so opening the screen changes
        // nothing.
        volumeSeekBar.setMax(100);
        // With nothing saved, the slider starts at 100 (full volume) and remembering is off.
        volumeSeekBar.setProgress(preferenceSettings.getInt(LAST_VOLUME_KEY, 100));
        volumeRemember.setChecked(preferenceSettings.getBoolean(VOLUME_LOAD_LAST_VOLUME_KEY, false));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0-100 becomes a 0.0-1.0 factor; for example, 40 gives 0.4. fromUser is
                // not checked, so a programmatic change is applied too.
                playerManager.setVolume(progress / 100f);
                // Written on every step of a drag. apply queues the write without blocking the UI
                // thread.
                preferenceSettings.edit().putInt(LAST_VOLUME_KEY, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volumeRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceSettings.edit().putBoolean(VOLUME_LOAD_LAST_VOLUME_KEY, isChecked).apply();
            }
        });
    }
}
