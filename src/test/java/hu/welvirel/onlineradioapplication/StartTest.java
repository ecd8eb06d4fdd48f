/*
 * Checks what a start does. A first start shows the server's 6 stations, takes the spinner's first
 * label from the dictionary and writes the .data cache. A start after liking the played station,
 * with the saved-favourite setting on, plays station "1" again and lists only the liked station. A
 * start without a server fills the list from the cache written by the launch before it.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.activity.SettingsActivity;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startShowsTheServersStationsWithLabelsFromTheDictionary() throws Exception {
        MainActivity_ activity = Host.launch(null);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(6, list.getAdapter().getItemCount());
        Spinner settings = activity.findViewById(R.id.settings_list);
        assertEquals("Sortierung", settings.getAdapter().getItem(0));
        // A non-empty .data file in the app's files dir is the cache that the offline test below
        // relies on.
        assertTrue(new File(activity.getFilesDir(), ".data").length() > 0);
    }

    @Test
    public void secondStartPlaysTheLastStationAndASubscriberSeesTheLikedList() throws Exception {
        MainActivity_ activity = Host.launch(null);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Clicking the first row starts that station; the favourite action below needs both the
        // service and a media controller.
        list.getChildAt(0).performClick();
        Host.waitFor(() -> Host.service != null && activity.getMediaController() != null, 10000);
        // The custom action goes through the media session to the playing station's callback and
        // likes that station; the 500 ms idle lets it be stored.
        activity.getMediaController().getTransportControls().sendCustomAction("custom.action.favorite", null);
        Host.idle(500);
        // Turning this setting on is what makes the next start show the liked list.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(SettingsActivity.SETTINGS_SAVE_FAV_SELECTED_KEY, true).apply();

        MainActivity_ second = Host.launch(null, true);
        RadioManager radioManager = RadioManager_.getInstance_(second);
        PlayerManager playerManager = PlayerManager_.getInstance_(second);
        Host.waitFor(() -> playerManager.getCurrentState() != null
                && playerManager.getCurrentState().getState() == PlaybackStateCompat.STATE_PLAYING, 10000);
        // The station resumed is the one clicked in the first row.
        assertEquals("1", radioManager.getActualStation().getRid());
        RecyclerView likedList = second.findViewById(R.id.my_recycler_view);
        // Only one station was liked, so the liked list has exactly 1 item.
        assertEquals(1, likedList.getAdapter().getItemCount());
    }

    @Test
    public void withoutNetworkTheCachedListIsShown() throws Exception {
        // The first launch writes the cache, so the launch after the server stops has something to
        // show.
        Host.launch(null);
        StubServer server = Host.server;
        server.stop();
        try {
            MainActivity_ activity = Host.launch(null);
            RecyclerView list = activity.findViewById(R.id.my_recycler_view);
            assertEquals(6, list.getAdapter().getItemCount());
        } finally {
            // Restarts on the same ports even if the assertion failed, so later tests still find a
            // server. The greedy ".*:" strips everything up to the last colon, so a base URL
            // ending in ":8080" gives 8080.
            Host.server = StubServer.start(Integer.parseInt(server.baseUrl().replaceAll(".*:", "")), server.socketPort());
        }
    }
}
