package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService;
import hu.welvirel.onlineradioapplication.service.ExoMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class AlarmTimerVolumeTest extends AppTest {

    @Test
    public void alarmStartsTheAppInANewProcessAndPlaysTheStation() throws Exception {
        MainActivity_ main = Host.launch(null);
        play(main, "Rádió Ébresztő");
        Activity alarm = openSetting(main, "app-alarm-title");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        ((NumberPicker) alarm.findViewById(R.id.alarmHourPicker)).setValue(at.get(Calendar.HOUR_OF_DAY));
        ((NumberPicker) alarm.findViewById(R.id.alarmMinutePicker)).setValue(at.get(Calendar.MINUTE));
        alarm.findViewById(R.id.alarmSetButton).performClick();
        play(main, "Alpen Klassik");

        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getNextScheduledAlarm();
        assertEquals(at.getTimeInMillis(), scheduled.triggerAtTime);
        scheduled.operation.send();
        Host.start(shadowOf(app).getNextStartedActivity(), false);
        Host.waitFor(() -> playing(), 10000);
        assertEquals("1", RadioManager_.getInstance_(app).getActualStation().getRid());
    }

    @Test
    public void sleepTimerStopsPlaybackAfterTheChosenMinutes() throws Exception {
        MainActivity_ main = Host.launch(null);
        play(main, "Rádió Ébresztő");
        Activity timer = openSetting(main, "app-timer-title");
        ((NumberPicker) timer.findViewById(R.id.timerMinutesPicker)).setValue(2);
        timer.findViewById(R.id.timerStartButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(playing());
        Host.waitFor(() -> !playing(), 10000);
    }

    @Test
    public void cancelledAlarmAndSleepTimerDoNothing() throws Exception {
        MainActivity_ main = Host.launch(null);
        play(main, "Rádió Ébresztő");
        openSetting(main, "app-alarm-title").findViewById(R.id.alarmSetButton).performClick();
        openSetting(main, "app-alarm-title").findViewById(R.id.alarmCancelButton).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Activity timer = openSetting(main, "app-timer-title");
        ((NumberPicker) timer.findViewById(R.id.timerMinutesPicker)).setValue(1);
        timer.findViewById(R.id.timerStartButton).performClick();
        openSetting(main, "app-timer-title").findViewById(R.id.timerCancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(playing());
    }

    @Test
    public void rememberedVolumeHoldsForTheNextPlayAndAfterDucking() throws Exception {
        MainActivity_ main = Host.launch(null);
        play(main, "Rádió Ébresztő");
        Activity volume = openSetting(main, "app-volume-settings");
        ((CheckBox) volume.findViewById(R.id.volumeRemember)).setChecked(true);
        ((SeekBar) volume.findViewById(R.id.volumeSeekBar)).setProgress(60);
        assertEquals(0.6f, volume(), 0.001f);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, volume(), 0.001f);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.6f, volume(), 0.001f);
        play(main, "Alpen Klassik");
        assertEquals(0.6f, volume(), 0.001f);
    }

    @Test
    public void withoutRememberTheNextPlayIsLoudAndALowRememberedVolumeIsNotDucked() throws Exception {
        MainActivity_ main = Host.launch(null);
        play(main, "Rádió Ébresztő");
        Activity volume = openSetting(main, "app-volume-settings");
        ((SeekBar) volume.findViewById(R.id.volumeSeekBar)).setProgress(35);
        play(main, "Alpen Klassik");
        assertEquals(1f, volume(), 0.001f);
        ((CheckBox) volume.findViewById(R.id.volumeRemember)).setChecked(true);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.35f, volume(), 0.001f);
    }

    static void play(MainActivity_ main, String name) throws Exception {
        tap(main, name);
        Host.waitFor(() -> playing(), 10000);
    }

    /** Taps the station's row and waits until it is the actual station. */
    static void tap(MainActivity_ main, String name) throws Exception {
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.station_name)).getText().toString())) {
                row.performClick();
            }
        }
        Host.waitFor(() -> RadioManager_.getInstance_(main).getActualStation() != null
                && name.equals(RadioManager_.getInstance_(main).getActualStation().getR_name()), 10000);
    }

    static boolean playing() {
        PlaybackStateCompat state = PlayerManager_.getInstance_(RuntimeEnvironment.getApplication()).getCurrentState();
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /** Picks the localized entry from the now-playing settings spinner and shows the screen it starts. */
    private static Activity openSetting(MainActivity_ main, String key) throws Exception {
        Spinner spinner = main.findViewById(R.id.player_settings_list);
        String title = NetworkManager_.getInstance_(main).getLocalized(key);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (title.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static void focus(int change) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(change);
    }

    /** The volume of the service's current player. */
    private static float volume() throws Exception {
        Field service = BackgroundAudioService.class.getDeclaredField("mediaPlayer");
        Field player = ExoMediaPlayer.class.getDeclaredField("player");
        service.setAccessible(true);
        player.setAccessible(true);
        return ((SimpleExoPlayer) player.get(service.get(Host.service))).getVolume();
    }
}
