/*
 * Hosts the station list fragment and the player fragment inside a sliding-up panel, and hands
 * itself to the player and popup managers that drive playback and dialogs. onCreate fills the
 * radio manager from the cache when its list is empty, attaches or recovers both fragments, and
 * ties panel movement to the player fragment. It also registers two receivers: one for song
 * metadata and screen on/off, and one that tears the app down. Intents carrying station extras
 * select a station, open the panel and connect the player, after a delay at launch or at once in
 * onNewIntent. onDestroy unregisters both receivers and disconnects the player, popups and cast.
 */
package hu.welvirel.onlineradioapplication.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.fragment.RadioListFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.RadioListFragment_;
import hu.welvirel.onlineradioapplication.activity.fragment.RadioPlayerFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.RadioPlayerFragment_;
import hu.welvirel.onlineradioapplication.activity.fragment.player.NowPlayingFragment_;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.NowPlayingSongDetails;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService;
import hu.welvirel.onlineradioapplication.service.CCastService;
import hu.welvirel.onlineradioapplication.service.CookieConsent;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;
import hu.welvirel.onlineradioapplication.service.MyLog;
import hu.welvirel.onlineradioapplication.service.NotificationBroadcastReceiver;
import hu.welvirel.onlineradioapplication.util.Callback2;
import hu.welvirel.onlineradioapplication.util.JSONParser;
import hu.welvirel.onlineradioapplication.util.RadioSlidingUpPanel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@EActivity()
public class MainActivity extends AppCompatActivity {

    /**
     * Set to true only by the teardown receiver just before it finishes the activity; being
     * static, the value outlives this instance and is never reset in this class.
     */
    public static Boolean DESTROY_APP = false;

    private RadioSlidingUpPanel slidingUpPanelLayout;

    /**
     * Created fresh on first launch or looked up by container id after recreation; the panel
     * listener, both receivers and the activity-result callback call into these.
     */
    RadioListFragment listFragment;
    RadioPlayerFragment playerFragment;

    BroadcastReceiver receiver;
    NotificationBroadcastReceiver buttonReceiver;

    public RadioSlidingUpPanel getSlidingUpPanelLayout() {
        return slidingUpPanelLayout;
    }

    @Bean
    PlayerManager playerManager;

    @Bean
    RadioManager radioManager;

    @Bean
    NotificationPopupManager notificationPopupManager;

    @Bean
    NetworkManager networkManager;

    @Bean
    FirebaseManager firebaseManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // True when the station list was empty on entry; the delayed launch-intent handling below
        // then ignores the url-name and RADIO extras and reacts only to DEEPLINKRADIO_ID.
        Boolean fillRadioStationList = false;
        if (radioManager.getRadioStationList().size() == 0) {
            fillRadioStationList = true;
            // The cache callback only stores the stations; the popup list it also receives is not
            // used here.
            networkManager.getRadioStationsFromCache(new Callback2<List<RadioStation>, List<NotificationPopup>>() {
                @Override
                public void handle(List<RadioStation> radioStations, List<NotificationPopup> notificationPopups) {
                    radioManager.setRadioStationList(radioStations);
                }
            });
        }

        // The panel listener later reads this reference back through playerManager.getActivity()
        // when logging page views.
        playerManager.setActivity(this);
        notificationPopupManager.setActivity(this);

        // A null bundle means first creation; otherwise the framework has already restored the
        // fragments into their containers, so they are found by id instead of replaced, which
        // would add duplicates.
        if (savedInstanceState == null) {
            listFragment = new RadioListFragment_();
            getFragmentManager().beginTransaction()
                    .replace(R.id.list_container, listFragment)
                    .commit();
            playerFragment = new RadioPlayerFragment_();
            getFragmentManager().beginTransaction()
                    .replace(R.id.player_container, playerFragment)
                    .commit();

        } else {
            listFragment = (RadioListFragment) getFragmentManager().findFragmentById(R.id.list_container);
            playerFragment = (RadioPlayerFragment) getFragmentManager().findFragmentById(R.id.player_container);
        }
        slidingUpPanelLayout = findViewById(R.id.activity_main);

        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Thresholds split the slide into three bands: above 0.7 calls expandComplete,
                // below 0.3 collapseComplete, and from 0.3 up to just under 0.7 collapseStart. For
                // example 0.5 triggers only collapseStart and 0.8 only expandComplete, while
                // exactly 0.7 triggers nothing.
                if (slideOffset > 0.7)
                    playerFragment.expandComplete();

                if (slideOffset < 0.3)
                    playerFragment.collapseComplete();
                else if (slideOffset < 0.7)
                    playerFragment.collapseStart();

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only transitions that come out of DRAGGING act here: landing on EXPANDED starts
                // the stream and logs the station's url name (or "noActualRS"), and landing on
                // COLLAPSED refreshes the radio status and logs "-". Any exception is sent to
                // sendLogToAdmin instead of propagating out of the callback.
                try {
                    if (previousState == SlidingUpPanelLayout.PanelState.DRAGGING && newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        playerFragment.startStream();
                        RadioStation actualStation = radioManager.getActualStation();
                        firebaseManager.logPageView(playerManager.getActivity(), actualStation != null ? actualStation.getR_urlname() : "noActualRS");
                        // The cookie information is shown on each such expansion until the
                        // "cookieConsentV1" flag in the "default" preferences is true; a missing
                        // flag counts as false.
                        if (!getSharedPreferences("default", MODE_PRIVATE).getBoolean("cookieConsentV1", false)) {
                            CookieConsent.getInstance().getCookieInformation(MainActivity.this);
                        }
                    }
                    if (previousState == SlidingUpPanelLayout.PanelState.DRAGGING && newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        radioManager.updateStatus();
                        firebaseManager.logPageView(playerManager.getActivity(), "-");
                    }
                } catch (Exception e) {
                    networkManager.sendLogToAdmin(e);
                }
            }
        });
        slidingUpPanelLayout.setTouchEnabled(true);
        // The panel starts hidden; moveBottomBar makes it appear, as EXPANDED or COLLAPSED, once a
        // station is selected.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        // Listen to actual song_details changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("radio.metadata.action");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // The "now_playing" extra holds JSON; if it parses to null, the current song
                // details and views are left as they were.
                if ("radio.metadata.action".equals(action)) {
                    String nowPlayingJson = intent.getStringExtra("now_playing");
                    final NowPlayingSongDetails songDetails = new JSONParser().readValue(nowPlayingJson, NowPlayingSongDetails.class);
                    if (songDetails != null) {
                        playerManager.setSongDetails(songDetails.getNow_playing());
                        playerFragment.updateAllViews();
                    }
                } else if ((action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF)) && !BackgroundAudioService.isCarUiMode(context)) {

                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        playerManager.setScreenEventTo(1);
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        playerManager.setScreenEventTo(0);
                        try {
                            listFragment.openBatteryPermissionIfNeed(MainActivity.this);
                        } catch (Exception e) {
                            MyLog.addMessage("openBatteryPermissionIfNeed", e);
                        }
                    }


                }
            }
        };
        registerReceiver(receiver, filter);
        // register notification receiver
        buttonReceiver = new NotificationBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DESTROY_APP = true;
                if (MyGoogleBilling.getInstance().allowRestrictedArea() && playerManager.isRecording()){
                    playerManager.setRecording(false);
                    getNowPlayingFragment().playPauseRecord(false);
                }
                radioManager.setActualStation(null);
                playerManager.disconnect();
                finish();
            }
        };
        registerReceiver(buttonReceiver, new IntentFilter("DESTROY_APP"));

        if ((!fillRadioStationList && (getIntent().hasExtra("DEEPLINKRADIO") || getIntent().hasExtra("RADIO"))) || getIntent().hasExtra("DEEPLINKRADIO_ID")) {

            // Runs 1200 ms after creation. Lookup precedence is DEEPLINKRADIO by url name, then
            // DEEPLINKRADIO_ID, then RADIO by id, and only the RADIO path logs a "runalarm" event.
            // A station that is found gets station type 0, cleared song details, an opened panel,
            // a player connect and a page-view log.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        RadioStation station = null;
                        if (getIntent().hasExtra("DEEPLINKRADIO")) {
                            station = radioManager.getStationByUrlName(getIntent().getStringExtra("DEEPLINKRADIO"));
                        } else if (getIntent().hasExtra("DEEPLINKRADIO_ID")) {
                            station = radioManager.getStationByRadioId(getIntent().getStringExtra("DEEPLINKRADIO_ID"));
                        } else if (getIntent().hasExtra("RADIO")) {
                            playerManager.setActivity(MainActivity.this);
                            station = radioManager.getStationByID(getIntent().getStringExtra("RADIO"));
                            firebaseManager.logEvent("runalarm", getIntent().getStringExtra("RADIO"));
                        }
                        if (station != null) {
                            station.setStationType(0);
                            radioManager.setActualStation(station);
                            playerManager.setSongDetails(null);
                            moveBottomBar(true);
                            playerManager.connect();
                            firebaseManager.logPageView(playerManager.getActivity(), station.getR_urlname());
                        }
                    } catch (Exception e) {
                        // The report carries the DEEPLINKRADIO extra even when another extra chose
                        // the station, in which case that value is null.
                        networkManager.sendLogToAdmin(e, getIntent().getStringExtra("DEEPLINKRADIO"));
                    }

                }
            }, 1200);
        }

        // Ask to open the popup
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent().hasExtra("SUBSRIPTION_STARTED")) {
                    String title = networkManager.getLocalized("app-settings-subscription");
                    String description = networkManager.getLocalized("app-subscription-thank-you");
                    DialogBoxService.getInstance().showDialog(MainActivity.this, title, description, networkManager.getLocalized("app-ok"), 0, null);
                } else if (!notificationPopupManager.showPopup()) {
                    playerManager.presentRatingPopup();
                }
            }
        }, 2000);

        // The "Exit me" extra finishes right after setup; the delayed runnables above are already
        // posted by then.
        if (getIntent().getBooleanExtra("Exit me", false)) {
            finish();
        }
    }

    /**
     * Does nothing without a current station; otherwise it expands or collapses the panel. Only
     * when expanding onto a station that differs from the previous one does it check that
     * station's servers after 500 ms. A reported stream problem suppresses the station message,
     * and a station with a null server list always gets the message.
     */
    public void moveBottomBar(boolean shouldOpen) {
        if (radioManager.getActualStation() == null) {
            return;
        }
        slidingUpPanelLayout.setPanelState(shouldOpen ? SlidingUpPanelLayout.PanelState.EXPANDED : SlidingUpPanelLayout.PanelState.COLLAPSED);
        if (shouldOpen && radioManager.getActualStation() != null && !radioManager.getActualStation().equals(radioManager.getPrevStation())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The station is read again because it may have changed or been cleared, for
                    // example by the teardown receiver, during the delay.
                    RadioStation actualStation = radioManager.getActualStation();
                    if (actualStation == null) {
                        return;
                    }
                    boolean shouldShowRecommendedPopup = true;
                    List<StreamServer> servers = actualStation.getServers();
                    if (servers != null) {
                        boolean hasIssueOnTheServers = notificationPopupManager.showStreamErroPopup(servers);
                        shouldShowRecommendedPopup = !hasIssueOnTheServers;
                    }
                    if (shouldShowRecommendedPopup) {
                        notificationPopupManager.showRadioMessage(radioManager.getActualStation());
                    }
                }
            }, 500);
        }
    }

    /**
     * Matches the given class name against every running service the ActivityManager reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public RadioPlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    public RadioListFragment getListFragment() {
        return listFragment;
    }

    /**
     * Returns null when no fragment is attached to that container; onConfigurationChanged checks
     * for this.
     */
    public NowPlayingFragment_ getNowPlayingFragment() {
        return (NowPlayingFragment_) getFragmentManager().findFragmentById(R.id.now_fragment_container);
    }

    /**
     * An open rating popup that still needs presenting is dismissed and shown again after 1000 ms
     * so it is built for the new configuration. The dialog position is refreshed after 100 ms.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Force to refresh popup
        if (playerManager.getPopup() != null && playerManager.isNeedsToPresentPopup()) {
            playerManager.getPopup().dismiss();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerManager.presentRatingPopup();
                }
            }, 1000);
        }

        listFragment.getView().invalidate();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogBoxService.getInstance().refreshDialogPos(false, true, MainActivity.this);
            }
        }, 100);

        if (getNowPlayingFragment() != null) {
            getNowPlayingFragment().onViewChanged(getNowPlayingFragment());
        }
    }

    /**
     * Uses the same extra precedence as launch, but acts immediately and does not set the station
     * type or log a page view; intents without station extras only refresh the radio status.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("K", "onNewIntent2 - " + intent);
        if ((intent.hasExtra("DEEPLINKRADIO") || intent.hasExtra("RADIO")) || (intent.hasExtra("DEEPLINKRADIO_ID"))) {
            Log.e("K", "onNewIntent - DEEPLINKRADIO = " + intent.getStringExtra("DEEPLINKRADIO") + " - RADIO = " + intent.getStringExtra("RADIO"));
            RadioStation station = null;
            if (intent.hasExtra("DEEPLINKRADIO")) {
                station = radioManager.getStationByUrlName(intent.getStringExtra("DEEPLINKRADIO"));
            } else if (intent.hasExtra("DEEPLINKRADIO_ID")) {
                station = radioManager.getStationByRadioId(intent.getStringExtra("DEEPLINKRADIO_ID"));
            } else if (intent.hasExtra("RADIO")) {
                playerManager.setActivity(MainActivity.this);
                station = radioManager.getStationByID(intent.getStringExtra("RADIO"));
                firebaseManager.logEvent("runalarm", intent.getStringExtra("RADIO"));
            }
            if (station != null) {
                radioManager.setActualStation(station);
                playerManager.setSongDetails(null);
                moveBottomBar(true);
                playerManager.connect();
            }
        } else {
            radioManager.updateStatus();
        }

    }

    /**
     * Returns early when the RADIO id matches no station. For a non-repeating alarm it clears
     * ALARM_SET in this activity's own getPreferences file, which is separate from the "default"
     * and "settings" files, and then selects, opens and connects the station.
     */
    protected void startAlarm(Intent intent) {
        String radioStation = intent.getStringExtra("RADIO");
        if (radioManager.getStationByID(radioStation) == null)
            return;
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        boolean alarmRepeat = sharedPreferences.getBoolean("alarm_repeat", false);
        Log.e("K", "ALARM STAT: " + sharedPreferences.getBoolean("alarm_repeat", false) + " - " + sharedPreferences.getBoolean("ALARM_SET", true));

        if (!alarmRepeat) {
            sharedPreferences.edit().putBoolean("ALARM_SET", false).apply();
            Log.e("K", "ALARM BUTTON RESET ! " + sharedPreferences.getBoolean("ALARM_SET", false));
            Log.e("K", "ALARM BUTTON RESET ! " + sharedPreferences.getBoolean("ALARM_SET", true));
        }

        radioManager.setActualStation(radioManager.getStationByID(radioStation));
        playerManager.setSongDetails(null);
        moveBottomBar(true);
        playerManager.connect();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The player fragment's views are refreshed after the framework restores view state.
        playerFragment.updateAllViews();

    }

    // Storage Permissions variables
    public static final int REQUEST_WRITE_STORAGE = 112;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty result array, as with a cancelled request, is treated as denied.
            boolean grant = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (grant) {
                Toast.makeText(MainActivity.this, networkManager.getLocalized("app-file_write"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MainActivity.this, networkManager.getLocalized("app-file_write_failed"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Request code whose result is forwarded to the list fragment's battery-permission handling.
     */
    public static final int BATTERY_OPTIMIZATION = 114;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BATTERY_OPTIMIZATION) {
            listFragment.batteryPermissionEnd(resultCode);
            Log.e("K", "BATTERY_OPTIMIZATION END " + requestCode + ", " + resultCode);

        }
    }

    /**
     * Back collapses an expanded or anchored panel; otherwise the task is moved to the background
     * rather than finished, so the activity is not destroyed by this press.
     */
    @Override
    public void onBackPressed() {
        // Return to list if sliding panel open
        if (slidingUpPanelLayout != null && (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("ONstop");

    }

    /**
     * Receivers registered in onCreate are unregistered here; the player, popups and cast are
     * disconnected, and any alarm activity started with ALARM_ACTIVITY_CODE is finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(buttonReceiver);
        playerManager.disconnect();
        notificationPopupManager.closePopup();
        CCastService.getInstance().disconnect();
        finishActivity(RadioPlayerFragment.ALARM_ACTIVITY_CODE);

    }

    /**
     * A running recording is stopped first (only for users allowed into the restricted area). On
     * API 21 and above finishAndRemoveTask also removes the task from recents; older versions fall
     * back to plain finish.
     */
    @Override
    public void finish() {
        // Stop a running recording before finishing
        if(MyGoogleBilling.getInstance().allowRestrictedArea() && playerManager.isRecording()){
            getNowPlayingFragment().stopRecording();
        }
        Log.e("K", "HAPPY END FINISH! " + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }
}
