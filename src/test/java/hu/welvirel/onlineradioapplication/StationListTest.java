/*
 * Drives the station list screen: pull-to-refresh, the order dialog and its persistence, the liked
 * filter, accent-insensitive and voice search, the logo link and the per-row programme text. The
 * rows helper binds every adapter position into a fresh view holder and joins one view's text, so
 * assertions compare short strings such as ALL. openOrderDialog, openSearch and speak operate the
 * UI the way a user would, and Host supplies launches, waits and the StubServer.
 */
package hu.welvirel.onlineradioapplication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StationListTest extends AppTest {
    /**
     * The first three letters of each station name, in the order the server returns them, in the
     * form rows produces for station_name.
     */
    private static final String ALL = "Rád Don Alp Sta Rad Rom";

    @Test
    public void pullingTheListDownLoadsTheStationsAgainAndRewritesTheCache() throws Exception {
        MainActivity_ a = Host.launch(null);
        File data = new File(a.getFilesDir(), ".data");
        // Deleting the cache first means a non-empty file afterwards proves the refresh rewrote
        // it.
        data.delete();
        List<RadioStation> before = manager(a).getRadioStationList();
        int hits = Host.server.hits("/radio-api/get-radios");
        SwipeRefreshLayout swipe = a.findViewById(R.id.mSwipeRefreshLayout);
        // what the layout calls when the user's pull ends
        a.getListFragment().onRefresh();
        // Waits until the server has seen a new list request and the refresh spinner has stopped,
        // within 10000 ms.
        Host.waitFor(() -> Host.server.hits("/radio-api/get-radios") > hits && !swipe.isRefreshing(), 10000);
        assertTrue(data.length() > 0);
        // This is a reference comparison: the refresh must install a new list object, not keep the
        // old one.
        assertTrue(before != manager(a).getRadioStationList());
        assertEquals(ALL, rows(a, R.id.station_name));
    }

    @Test
    public void aPullInAnOrderedListShowsTheServersListWhereTheStartHadOnlyTheCache() throws Exception {
        MainActivity_ a = Host.launch(null);
        // Item 2 is "Beliebtheit absteigend" in the label list checked in the next test (0
        // Standard, 1 aufsteigend, 2 absteigend).
        shadowOf(openOrderDialog(a)).clickOnItem(2);
        Path data = new File(a.getFilesDir(), ".data").toPath();
        // Renaming Stadtfunk in the cache to Zstadt marks a start from the cache: the most popular
        // row then begins "Zst".
        Files.write(data, new String(Files.readAllBytes(data), UTF_8).replace("\"Stadtfunk\"", "\"Zstadt\"").getBytes(UTF_8));
        StubServer server = Host.server;
        server.stop();
        try {
            a = Host.launch(null);
            assertTrue(rows(a, R.id.station_name).startsWith("Zst"));
        } finally {
            Host.server = StubServer.start(Integer.parseInt(server.baseUrl().replaceAll(".*:", "")), server.socketPort());
        }
        // Once the server is back, a pull replaces the cached names with the server's and keeps
        // the popularity order, so "Sta" leads again.
        a.getListFragment().onRefresh();
        assertEquals("Sta Alp Rom Don Rad Rád", rows(a, R.id.station_name));
    }

    @Test
    public void theChosenOrderSortsTheListAndIsRestoredAtTheNextStart() throws Exception {
        MainActivity_ a = Host.launch(null);
        AlertDialog dialog = openOrderDialog(a);
        ListView items = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            labels.add(items.getAdapter().getItem(i).toString());
        }
        assertEquals(Arrays.asList("Standard", "Beliebtheit aufsteigend", "Beliebtheit absteigend", "Name A-Z", "Name Z-A"), labels);
        shadowOf(dialog).clickOnItem(2);
        Host.idle(100);
        // Alpen Klassik and Romantic FM have as many listeners: they keep the list's order.
        assertEquals("Sta Alp Rom Don Rad Rád", rows(a, R.id.station_name));
        // A fresh launch shows the same order, so the chosen order must have been stored.
        a = Host.launch(null);
        assertEquals("Sta Alp Rom Don Rad Rád", rows(a, R.id.station_name));
    }

    @Test
    public void theHeartShowsOnlyTheLikedStationsAndTogglesBack() throws Exception {
        MainActivity_ a = Host.launch(null);
        // Likes station 5 and station 3; the heart filter then shows them in list order as "Alp
        // Rad".
        manager(a).likeActionStation(manager(a).getStationByID("5"));
        manager(a).likeActionStation(manager(a).getStationByID("3"));
        // Two likes in this run still leave the stored "starts" value at 1.
        assertEquals(1, a.getSharedPreferences("likedRadios", Context.MODE_PRIVATE).getLong("starts", 0));
        ImageButton heart = a.findViewById(R.id.likeButton);
        heart.performClick();
        assertEquals("Alp Rad", rows(a, R.id.station_name));
        // The heart's image tells the two states apart: sziv_full while the liked filter is on,
        // sziv when it is off.
        assertEquals(R.drawable.sziv_full, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertEquals(ALL, rows(a, R.id.station_name));
        assertEquals(R.drawable.sziv, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersByNameIgnoringAccentsAndCloseReturnsToTheList() throws Exception {
        MainActivity_ a = Host.launch(null);
        // Sorting first makes the order restored after closing the search checkable.
        shadowOf(openOrderDialog(a)).clickOnItem(2);
        EditText field = openSearch(a);
        // The query has no accents, yet it matches the one station whose name starts "Rád", so the
        // search ignores accents.
        field.setText("ebreszto");
        assertEquals("Rád", rows(a, R.id.station_name));
        a.findViewById(R.id.closeButton).performClick();
        Host.idle(800);
        assertEquals(View.VISIBLE, a.findViewById(R.id.naviBar).getVisibility());
        assertEquals("Sta Alp Rom Don Rad Rád", rows(a, R.id.station_name));
    }

    @Test
    public void voiceSearchAsksForTheMicrophoneThenPutsTheMatchInTheFieldAndStartsTheStation() throws Exception {
        EditText field = openSearch(Host.launch(null));
        MainActivity_ a = (MainActivity_) field.getContext();
        a.findViewById(R.id.voiceSearch).performClick();
        // Without the RECORD_AUDIO permission the first click creates no speech recognizer.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.voiceSearch).performClick();
        // With two matches, the first one, "donau welle", fills the field and starts station 2.
        speak("donau welle", "donau");
        assertEquals("donau welle", field.getText().toString());
        Host.waitFor(() -> manager(a).getActualStation() != null, 10000);
        assertEquals("2", manager(a).getActualStation().getRid());
        PlayerManager player = PlayerManager_.getInstance_(a);
        // Starting playback can take longer than the station choice, hence the 20000 ms limit.
        Host.waitFor(() -> player.getCurrentState() != null && player.getCurrentState().getState() == PlaybackStateCompat.STATE_PLAYING, 20000);
    }

    @Test
    public void voiceSearchStartsNoStationUnlessOneStationHasExactlyTheSpokenName() throws Exception {
        EditText field = openSearch(Host.launch(null));
        MainActivity_ a = (MainActivity_) field.getContext();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Neither "donau" nor "radio" is exactly one station's name, so each one only fills the
        // field and no station starts.
        for (String spoken : new String[]{"donau", "radio"}) {
            a.findViewById(R.id.voiceSearch).performClick();
            speak(spoken);
            Host.idle(200);
            assertEquals(spoken, field.getText().toString());
            assertNull(manager(a).getActualStation());
        }
    }

    @Test
    public void tappingTheLogoOpensTheWebsite() throws Exception {
        MainActivity_ a = Host.launch(null);
        a.findViewById(R.id.logoImage).performClick();
        // The logo click must start an ACTION_VIEW activity whose data is the website address
        // carrying an Android utm_source.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().startsWith("https://stationhub.example?utm_source=android"));
    }

    @Test
    public void theRowsShowEachStationsCurrentProgrammeAfterAStatusUpdate() throws Exception {
        MainActivity_ a = Host.launch(null);
        // A one-hour song period keeps the current song from changing between the app's update and
        // the currentSong call; finally restores 20000 ms.
        Host.server.setSongPeriodMillis(3600000);
        try {
            // the app brought to the front again: Android hands the singleTask MainActivity_ the intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, new Intent(a, MainActivity_.class));
            // Before any status arrives the first programme text is empty, so the joined string
            // starts with the space of " | ".
            Host.waitFor(() -> !rows(a, R.id.station_program).startsWith(" "), 10000);
            Map<String, String> song = Host.server.currentSong("1");
            // The -1 limit keeps trailing empty strings, so the sixth row's empty programme is
            // still present as shown[5].
            String[] shown = rows(a, R.id.station_program).split(" \\| ", -1);
            assertEquals(song.get("artist") + " - " + song.get("track"), shown[0]);
            // The shown text is used as the failure message, so a mismatch prints what the row
            // actually held.
            assertTrue(shown[3], Arrays.asList("Stadtnachrichten am Vormittag", "Stadtgespräch").contains(shown[3]));
            assertEquals("", shown[5]);
        } finally {
            Host.server.setSongPeriodMillis(20000);
        }
    }

    private static RadioManager manager(MainActivity_ a) {
        return RadioManager_.getInstance_(a);
    }

    /** The texts of one view of every row the list adapter makes (names are cut to 3 letters). */
    private static String rows(MainActivity_ a, int id) {
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder of view type 0 and is bound directly. Rows outside
            // the window are therefore included, and the result does not depend on layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            String text = ((TextView) holder.itemView.findViewById(id)).getText().toString();
            texts.add(id == R.id.station_name ? text.substring(0, 3) : text);
        }
        return String.join(id == R.id.station_name ? " " : " | ", texts);
    }

    private static AlertDialog openOrderDialog(MainActivity_ a) throws Exception {
        a.findViewById(R.id.settings).performClick();
        ((Spinner) a.findViewById(R.id.settings_list)).setSelection(0);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText openSearch(MainActivity_ a) throws Exception {
        a.findViewById(R.id.searchButton).performClick();
        Host.idle(800);
        // The search field belongs to the action bar, which must be visible after the 800 ms idle.
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionBar).getVisibility());
        return a.findViewById(R.id.searchEditText);
    }

    /**
     * Hands the given strings to the latest recognizer's listener as its recognition results, as
     * if they had been spoken; a recognizer must already exist.
     */
    private static void speak(String... matches) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matches)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }
}
