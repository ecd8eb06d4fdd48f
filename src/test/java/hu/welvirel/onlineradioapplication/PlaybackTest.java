/*
 * Drives playback end to end through the real activity, media session service and managers,
 * against Host's stub stream and socket server. start() fills the static activity, player and
 * radios fields that every helper reads, so each test must call it first. plays() is the central
 * wait: it counts hits on a stream path, runs an action, then waits until that stream was
 * requested again and the current server reports playing. Other helpers simulate taps, media keys,
 * notification actions and new intents. They do this through views, the service's start command,
 * or private members reached by reflection.
 */
package hu.welvirel.onlineradioapplication;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.service.MyMediaSessionService;
import hu.welvirel.onlineradioapplication.stubserver.StubServer;
import io.socket.client.Socket;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTest {
    /**
     * These fields are static so the static helpers can share them; each test overwrites them
     * through start().
     */
    static MainActivity_ activity;
    static PlayerManager player;
    static RadioManager radios;

    /**
     * Lets the lambdas passed to plays() throw checked exceptions, which Runnable would not allow.
     */
    interface Step {
        void run() throws Exception;
    }

    static void start(Intent extras) throws Exception {
        activity = Host.launch(extras);
        player = PlayerManager_.getInstance_(activity);
        radios = RadioManager_.getInstance_(activity);
    }

    /** Runs the step and waits until the stream is requested again and its server is playing. */
    static void plays(String stream, Step step) throws Exception {
        // The hit count is taken before the step. A stream that is already playing must therefore
        // be fetched again, or the wait fails after twenty seconds.
        int before = Host.server.hits("/stream/" + stream);
        step.run();
        Host.waitFor(() -> {
            StreamServer s = radios.getActualServer();
            // endsWith ties the wait to the expected stream. For example, a server URL ending in
            // "ebreszto-hq.mp3" does not match "ebreszto.mp3", and the two hit paths are counted
            // separately.
            return Host.server.hits("/stream/" + stream) > before && s != null && s.getRsu_url().endsWith(stream)
                    && s.getState() != null && s.getState().getState() == STATE_PLAYING;
        }, 20000);
    }

    static int state() {
        // Gives -1 when the player has no state yet, so callers can compare without a null check.
        return player.getCurrentState() == null ? -1 : player.getCurrentState().getState();
    }

    static void waitState(int state) throws InterruptedException {
        Host.waitFor(() -> state() == state, 20000);
    }

    static View row(int i) throws InterruptedException {
        // Waits 100 ms so the station list can lay out. getChildAt counts only attached rows, so i
        // is a position among the visible rows.
        Host.idle(100);
        return ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getChildAt(i);
    }

    static String text(String key) {
        return NetworkManager_.getInstance_(activity).getLocalized(key);
    }

    static String serverRowState(int i) {
        RecyclerView list = activity.findViewById(R.id.song_recyclerView);
        // Builds and binds a fresh view holder for position i, so the row's state text can be read
        // even when no laid-out child holds it.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, i);
        return ((TextView) holder.itemView.findViewById(R.id.server_item_state)).getText().toString();
    }

    static void mediaButton(int keyCode) {
        // Simulates a hardware media key by handing the service the ACTION_MEDIA_BUTTON intent
        // with a key-down event, the form the system delivers.
        Host.service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, 1);
    }

    static void notificationPlayPause(Notification n) {
        // The notification's action at index 1 is used as play/pause. Robolectric's shadow of its
        // PendingIntent yields the wrapped intent, which goes straight to the service.
        Host.service.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 1);
    }

    static Socket socket() {
        // Reads the private socket inside the service's private socketIOService field by
        // reflection. Renaming either field breaks this helper at run time, not at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(Host.service, "socketIOService"), "socket");
    }

    static void newIntent(String extra, String value) {
        // onNewIntent is protected, so it is called by reflection to simulate a second launch,
        // carrying one extra, into the running activity.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ClassParameter.from(Intent.class, new Intent().putExtra(extra, value)));
    }

    @Test
    public void tappingAStationPlaysItsFirstServerWithNotificationPlayButtonAndServerList() throws Exception {
        start(null);
        plays("ebreszto.mp3", () -> row(0).performClick());
        waitState(STATE_PLAYING);
        ImageButton button = activity.findViewById(R.id.playPauseButton);
        // The drawable's source resource id shows that the button switched to its pause icon.
        assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(text("app-server_connected"), serverRowState(0));
        assertEquals("Rádió Ébresztő", ((TextView) activity.findViewById(R.id.rp_station_name)).getText().toString());
        assertTrue(shadowOf(Host.service).getLastForegroundNotification() != null);
    }

    @Test
    public void bigButtonNotificationAndMediaButtonsPausePlayAndStop() throws Exception {
        start(null);
        plays("ebreszto.mp3", () -> row(0).performClick());
        waitState(STATE_PLAYING);
        activity.findViewById(R.id.playPauseButton).performClick();
        waitState(STATE_PAUSED);
        // Resuming after a pause must request the stream again, which plays() requires.
        plays("ebreszto.mp3", () -> activity.findViewById(R.id.playPauseButton).performClick());
        waitState(STATE_PLAYING);
        notificationPlayPause(shadowOf(Host.service).getLastForegroundNotification());
        waitState(STATE_PAUSED);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // This time the notification is taken from NotificationManager by its id, rather than as
        // the service's last foreground notification.
        plays("ebreszto.mp3", () -> notificationPlayPause(shadowOf(nm).getNotification(MyMediaSessionService.MSESSION_NOTI_ID)));
        // No request is awaited for stop; the following tap must fetch the stream once more.
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        waitState(STATE_STOPPED);
        plays("ebreszto.mp3", () -> activity.findViewById(R.id.playPauseButton).performClick());
        waitState(STATE_PLAYING);
    }

    @Test
    public void nextAndPreviousFollowTheListAndWrapInsideTheLikedList() throws Exception {
        start(null);
        // Row 2 plays alpen, and next moves on to stadtfunk in list order.
        plays("alpen.mp3", () -> row(2).performClick());
        plays("stadtfunk.mp3", () -> activity.findViewById(R.id.nextButton).performClick());
        // Stations 2 and 3 are liked through the manager, then the like button is tapped. In the
        // list shown afterwards, row 1 plays alpen, next reaches donau and previous returns to
        // alpen.
        radios.likeActionStation(radios.getStationByID("2"));
        radios.likeActionStation(radios.getStationByID("3"));
        activity.findViewById(R.id.likeButton).performClick();
        plays("alpen.mp3", () -> row(1).performClick());
        plays("donau.m3u8", () -> activity.findViewById(R.id.nextButton).performClick());
        plays("alpen.mp3", () -> activity.findViewById(R.id.previousButton).performClick());
    }

    @Test
    public void theChosenServerPlaysAndIsKeptPerStationOnlyForSubscribersWithStationQuality() throws Exception {
        start(null);
        plays("ebreszto.mp3", () -> row(0).performClick());
        plays("ebreszto-hq.mp3", () -> {
            // Opens the server chooser and picks item 1, which must start the high-quality stream.
            activity.findViewById(R.id.serverItemContainer).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        });
        // Going to another station and back gives the plain stream again, so the choice was not
        // kept without a subscription.
        plays("alpen.mp3", () -> row(2).performClick());
        plays("ebreszto.mp3", () -> row(0).performClick());
        // A subscriber after the start's billing check, with the station-quality setting.
        Files.write(new File(activity.getFilesDir(), ".gblstatv2").toPath(), ("1|" + System.currentTimeMillis()).getBytes());
        // commit writes synchronously, so the setting is in place before the next click reads it.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("app_station_quality", true).commit();
        plays("ebreszto-hq.mp3", () -> {
            // The second server row is bound in a fresh holder and clicked directly, choosing it
            // without the dialog.
            RecyclerView list = activity.findViewById(R.id.song_recyclerView);
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, 1);
            holder.itemView.performClick();
        });
        plays("alpen.mp3", () -> row(2).performClick());
        // With a subscription and the setting on, the chosen high-quality server returns when the
        // station is tapped again.
        plays("ebreszto-hq.mp3", () -> row(0).performClick());
    }

    @Test
    public void theSocketsSongsReachTitleAndSessionAndFollowTheScreen() throws Exception {
        start(null);
        plays("ebreszto.mp3", () -> row(0).performClick());
        // The stub server's current song for station 1 is what the socket must push into the
        // player's song details.
        String artist = Host.server.currentSong("1").get("artist");
        Host.waitFor(() -> player.getSongDetails() != null && artist.equals(player.getSongDetails().getArtist()), 20000);
        // After the server advances the song, the session metadata, the on-screen title and the
        // notification title must all start with the new artist.
        Host.server.nextSong("1");
        String next = Host.server.currentSong("1").get("artist");
        Host.waitFor(() -> {
            MediaDescriptionCompat d = player.getMediaController().getMetadata().getDescription();
            Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(MyMediaSessionService.MSESSION_NOTI_ID);
            return d.getTitle().toString().startsWith(next) && ((TextView) activity.findViewById(R.id.songtitle)).getText().toString().startsWith(next)
                    && n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(next);
        }, 20000);
        // Turning the screen off must drop the socket.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(100);
        assertNull(socket());
        // The join count is taken before the screen comes back on, so only a new join, with a
        // connected socket, passes.
        int joins = Host.server.joins().size();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.waitFor(() -> Host.server.joins().size() > joins && socket() != null && socket().connected(), 20000);
    }

    @Test
    public void aCastSessionGetsTheStationAndLocalPlayIsRefused() throws Exception {
        start(null);
        plays("ebreszto.mp3", () -> row(0).performClick());
        CastContext cast = CastContext.getSharedInstance(activity);
        // Making a cast session available must load the current station into it, with the stream
        // URL, the title and the station image.
        cast.setSessionAvailable(true);
        Host.waitFor(() -> cast.getLoadedItem() != null, 20000);
        MediaInfo media = cast.getLoadedItem().getMedia();
        assertTrue(media.getContentId().contains("/stream/ebreszto.mp3"));
        assertEquals("Rádió Ébresztő", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(media.getMetadata().getImages().get(0).getUrl().toString().endsWith("/img/radio-ebreszto-512.png"));
        // While casting, local play is refused with a toast instead of starting.
        player.play();
        Host.idle(200);
        assertEquals(text("app-button-disabled"), ShadowToast.getTextOfLatestToast());
        // Ending the cast session resumes local playback, seen as a new request for the stream.
        plays("ebreszto.mp3", () -> cast.setSessionAvailable(false));
    }

    @Test
    public void exitFromTheNotificationClosesEverything() throws Exception {
        start(null);
        plays("ebreszto.mp3", () -> row(0).performClick());
        // The action at index 3 is used as exit. Sending it must stop the service, finish the
        // activity, clear the station and the media controller, and release the Wi-Fi locks.
        shadowOf(Host.service).getLastForegroundNotification().actions[3].actionIntent.send();
        Host.waitFor(() -> shadowOf(Host.service).isStoppedBySelf(), 20000);
        assertTrue(activity.isFinishing());
        assertNull(radios.getActualStation());
        assertNull(player.getMediaController());
        assertEquals(0, shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).getActiveLockCount());
    }

    @Test
    public void deepLinksPlayTheirStationAndUnknownOnesDoNothing() throws Exception {
        // An unknown deep-link name leaves nothing playing.
        Intent unknown = new Intent().putExtra("DEEPLINKRADIO", "nope");
        start(unknown);
        assertNull(radios.getActualStation());
        // start() inside the step launches a fresh activity with a known deep-link name.
        plays("alpen.mp3", () -> start(new Intent().putExtra("DEEPLINKRADIO", "alpen-klassik")));
        // New intents switch playback by station id or by the RADIO extra. The unknown id 99 must
        // leave station 2 playing.
        plays("stadtfunk.mp3", () -> newIntent("DEEPLINKRADIO_ID", "4"));
        plays("donau.m3u8", () -> newIntent("RADIO", "2"));
        newIntent("DEEPLINKRADIO_ID", "99");
        Host.idle(300);
        assertEquals("2", radios.getActualStation().getRid());
    }

    @Test
    public void aStreamErrorShowsOnTheServerList() throws Exception {
        start(null);
        StubServer server = Host.server;
        // With the server stopped, the stream fails, so the player reaches STATE_ERROR and row 0
        // shows the error text.
        server.stop();
        try {
            row(0).performClick();
            waitState(STATE_ERROR);
            assertEquals(text("app-server_error"), serverRowState(0));
        } finally {
            Host.server = StubServer.start(Integer.parseInt(server.baseUrl().replaceAll(".*:", "")), server.socketPort());
        }
    }
}
