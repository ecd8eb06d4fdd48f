package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheServersStationsWithLabelsFromTheDictionary() throws Exception {
        MainActivity_ activity = Host.launch(null);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(6, list.getAdapter().getItemCount());
        Spinner settings = activity.findViewById(R.id.settings_list);
        assertEquals("Sortierung", settings.getAdapter().getItem(0));
        assertTrue(new File(activity.getFilesDir(), ".data").length() > 0);
    }

    @Test
    public void withoutNetworkTheCachedListIsShown() throws Exception {
        Host.launch(null);
        StubServer server = Host.server;
        server.stop();
        try {
            MainActivity_ activity = Host.launch(null);
            RecyclerView list = activity.findViewById(R.id.my_recycler_view);
            assertEquals(6, list.getAdapter().getItemCount());
        } finally {
            Host.server = StubServer.start(Integer.parseInt(server.baseUrl().replaceAll(".*:", "")), server.socketPort());
        }
    }
}
