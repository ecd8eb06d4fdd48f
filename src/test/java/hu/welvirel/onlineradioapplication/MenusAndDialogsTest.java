package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.activity.SettingsActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;

@RunWith(RobolectricTestRunner.class)
public class MenusAndDialogsTest extends AppTest {
    private static final String MORGENLICHT = "Die Sonnenkinder - Morgenlicht";

    @Before
    public void holdSongs() {
        Host.server().setSongPeriodMillis(3_600_000);
        while (!"1011".equals(Host.server.currentSong("1").get("rs_id"))) {
            Host.server.nextSong("1");
        }
    }

    @After
    public void rotateSongs() {
        Host.server.setSongPeriodMillis(20000);
    }

    @Test
    public void settingsMenuEntriesReachTheirTargets() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(1 << 20);
        ShadowTrafficStats.setTotalTxBytes(0);
        MainActivity_ a = start();
        choose(a, 0);
        assertEquals(5, ((AlertDialog) dialog()).getListView().getCount());
        choose(a, 1);
        assertEquals("mailto:info@streamhub.example", started(a).getDataString());
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(a.getPackageManager()).installPackage(messenger);
        choose(a, 1);
        assertEquals("https://m.me/stationhub", started(a).getDataString());
        ShadowTrafficStats.setTotalRxBytes(6 << 20);
        choose(a, 2);
        assertTrue(text(dialog(), R.id.dialog_message).contains(" 5MB"));
        choose(a, 3);
        ShadowActivity.IntentForResult battery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.BATTERY_OPTIMIZATION, battery.requestCode);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        choose(a, 5);
        assertEquals(SettingsActivity_.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void settingsScreenKeepsSubscriberOptionsBehindThePaymentLayer() throws Exception {
        MainActivity_ a = start();
        choose(a, 5);
        SettingsActivity_ s = Robolectric.buildActivity(SettingsActivity_.class, started(a)).setup().get();
        SharedPreferences settings = s.getSharedPreferences("settings", Context.MODE_PRIVATE);
        tap(s, R.id.saveLastStationText);
        assertFalse(settings.getBoolean("app_load_last_station", true));
        assertEquals(text(s, R.id.saveFavSelectedText), text(popup(tap(s, R.id.fav_list_start_show_layout)), R.id.dialog_title));
        assertFalse(settings.getBoolean("app_list_fav_station", false));
        subscribe(s);
        tap(s, R.id.fav_list_start_show_layout);
        tap(s, R.id.remember_station_quality_zone);
        assertTrue(settings.getBoolean("app_list_fav_station", false));
        assertTrue(settings.getBoolean("app_station_quality", false));
    }

    @Test
    public void startPopupsShowOnceEachThenTheRatingPopup() throws Exception {
        MainActivity_ a = start();
        assertEquals("Willkommen", text(dialog(), R.id.dialog_title));
        Host.launch(null);
        assertEquals("Neu in dieser Version", text(popup(dialog()), R.id.dialog_title));
        a.getSharedPreferences("likedRadios", Context.MODE_PRIVATE).edit().putLong("starts1320", 4).commit();
        a = Host.launch(null);
        AlertDialog rating = (AlertDialog) popup(dialog());
        assertEquals(loc("app-rate-title"), shadowOf(rating).getTitle().toString());
        tap(rating, android.R.id.button1);
        assertEquals("market://details?id=" + a.getPackageName(), started(a).getDataString());
    }

    @Test
    public void firstScreenOffAsksOnceForTheBatteryExemption() throws Exception {
        MainActivity_ a = start();
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Dialog prompt = popup(dialog());
        assertEquals(loc("app-battery-optimization"), text(prompt, R.id.dialog_message));
        tap(prompt, R.id.dialog_ok);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.BATTERY_OPTIMIZATION, request.requestCode);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(loc("app-permission-faild"), ShadowToast.getTextOfLatestToast());
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(500);
        assertSame(prompt, dialog());
    }

    @Test
    public void lyricsOfTheCurrentSongAreForSubscribers() throws Exception {
        MainActivity_ a = start();
        play(a, 0, MORGENLICHT);
        assertEquals(loc("app-lyrics-title"), text(popup(tap(a, R.id.lyricsButton)), R.id.dialog_title));
        subscribe(a);
        Dialog lyrics = popup(tap(a, R.id.lyricsButton));
        assertEquals(MORGENLICHT, text(lyrics, R.id.dialog_title));
        assertTrue(text(lyrics, R.id.dialog_message).startsWith("Morgenlicht fällt durchs Fenster,"));
        // A station without song history: no song to look up, the cover comes back.
        row(a, 3).performClick();
        RecyclerView songs = a.findViewById(R.id.album_cover_list);
        Host.waitFor(() -> songs.getAdapter().getItemCount() == 1, 10000);
        tap(a, R.id.lyricsButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.album_cover_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.spin_kit).getVisibility());
    }

    @Test
    public void songRecognitionConfirmsOnVideoStationsAndReportsFailure() throws Exception {
        MainActivity_ a = start();
        subscribe(a);
        play(a, 0, MORGENLICHT);
        AlertDialog confirm = (AlertDialog) popup(tap(a, R.id.shazamButton));
        assertTrue(shadowOf(confirm).getMessage().toString().contains(MORGENLICHT));
        tap(confirm, android.R.id.button1);
        Host.waitFor(() -> MORGENLICHT.equals(ShadowToast.getTextOfLatestToast()), 10000);
        Dialog before = dialog();
        row(a, 3).performClick();
        popup(before);
        tap(a, R.id.shazamButton);
        Host.waitFor(() -> loc("app-shazam-fail").equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void nonSubscribersGetAdsAndAFullScreenAdEvery15thPageView() throws Exception {
        MainActivity_ a = start();
        ViewGroup ads = a.findViewById(R.id.albumAdsViewAD);
        View launchAd = ads.getChildAt(0);
        play(a, 0, MORGENLICHT);
        View ad = ads.getChildAt(0);
        assertNotSame(launchAd, ad);
        tap(a, R.id.adButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.adLayoutAD).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.album_cover_container).getVisibility());
        tap(a, R.id.boritoButton);
        assertEquals(View.GONE, a.findViewById(R.id.adLayoutAD).getVisibility());
        Host.server.nextSong("1");
        play(a, -1, "Lena Weiss - Kaffee und Regen");
        assertSame(ad, ads.getChildAt(0));
        assertEquals(loc("app-remove-ads"), text(popup(tap(a, R.id.noAdsButton)), R.id.dialog_title));
        SharedPreferences stats = a.getSharedPreferences("user_statistic", Context.MODE_PRIVATE);
        for (int tap = 0; stats.getInt("pageViewNum", 0) < 15; tap++) {
            assertEquals(0, fullScreenAds());
            assertTrue(tap < 8);
            row(a, tap % 2).performClick();
            Host.idle(300);
        }
        assertEquals(1, fullScreenAds());
    }

    @Test
    public void withoutPlayServicesOnHuaweiTheCoverBannerShowsFromTheSecondDailyUse() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity_ a = start();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        a.getSharedPreferences("user_statistic", Context.MODE_PRIVATE).edit().putString("dailyUsageDate", today).putInt("dailyUsage", 2).commit();
        play(a, 0, MORGENLICHT);
        View banner = a.findViewById(R.id.albumAdsViewHW);
        Host.waitFor(() -> banner.getVisibility() == View.VISIBLE, 10000);
    }

    private static long fullScreenAds() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.equals("event fullscrn Bundle[{value=show}]")).count();
    }

    /** Launches the app and waits for the first start's popup. */
    static MainActivity_ start() throws Exception {
        MainActivity_ a = Host.launch(null);
        popup(null);
        return a;
    }

    /** Picks an entry of the list's settings menu as a tap in its drop-down does (with the real spinner's selection); returns the dialog shown before. */
    static Dialog choose(MainActivity_ a, int entry) throws Exception {
        Dialog before = dialog();
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        a.findViewById(R.id.settings).performClick();
        Field popup = AppCompatSpinner.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(a.findViewById(R.id.settings_list))).getListView().performItemClick(null, entry, 0);
        Host.idle(300);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        return before;
    }

    /** Taps a row (-1: none) and waits for the now-playing title. */
    static void play(MainActivity_ a, int row, String title) throws Exception {
        if (row >= 0) {
            row(a, row).performClick();
        }
        TextView songTitle = a.findViewById(R.id.songtitle);
        Host.waitFor(() -> songTitle.getText().toString().equals(title), 10000);
    }

    static View row(MainActivity_ a, int row) {
        return ((RecyclerView) a.findViewById(R.id.my_recycler_view)).getChildAt(row);
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog other than the one given. */
    static Dialog popup(Dialog before) throws Exception {
        Host.waitFor(() -> dialog() != null && dialog() != before && dialog().isShowing(), 10000);
        return dialog();
    }

    static View view(Object in, int id) {
        return in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
    }

    static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    /** Clicks a view of a screen or dialog; returns the dialog shown before. */
    static Dialog tap(Object in, int id) throws Exception {
        Dialog before = dialog();
        view(in, id).performClick();
        Host.idle(200);
        return before;
    }

    static String loc(String key) {
        return NetworkManager_.getInstance_(RuntimeEnvironment.getApplication()).getLocalized(key);
    }

    static File status(Activity a) {
        return new File(a.getFilesDir(), ".gblstatv2");
    }

    /** A subscriber, as MyGoogleBilling.storeSubscriptionInfo stores a paid answer. */
    static void subscribe(Activity a) throws Exception {
        Files.write(status(a).toPath(), ("1|" + System.currentTimeMillis()).getBytes());
    }
}
