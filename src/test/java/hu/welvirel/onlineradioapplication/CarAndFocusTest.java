package hu.welvirel.onlineradioapplication;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static hu.welvirel.onlineradioapplication.PlaybackTest.plays;
import static hu.welvirel.onlineradioapplication.PlaybackTest.row;
import static hu.welvirel.onlineradioapplication.PlaybackTest.waitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import hu.welvirel.onlineradioapplication.service.BackgroundAudioService;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService_;
import hu.welvirel.onlineradioapplication.service.ExoMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CarAndFocusTest extends AppTest {
    private static final String CAR = "com.google.android.projection.gearhead";

    private static ExoMediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(Host.service, "mediaPlayer");
    }

    @Test
    public void theCarBrowsesPlaysSearchesLikesSkipsAndSeeks() throws Exception {
        PlaybackTest.start(null);
        MediaBrowserCompat browser = new MediaBrowserCompat(PlaybackTest.activity,
                new ComponentName(PlaybackTest.activity, BackgroundAudioService_.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        Host.waitFor(browser::isConnected, 20000);
        String root = Host.service.onGetRoot(CAR, 0, null).getRootId();
        assertNull(Host.service.onGetRoot("other.app", 0, null));
        MediaControllerCompat car = new MediaControllerCompat(PlaybackTest.activity, browser.getSessionToken());
        plays("alpen.mp3", () -> car.getTransportControls().playFromMediaId("3", null));
        car.getTransportControls().sendCustomAction("custom.action.favorite", null);
        Host.waitFor(() -> PlaybackTest.radios.getLikedStations().contains("3"), 20000);
        plays("stadtfunk.mp3", () -> car.getTransportControls().playFromSearch("Stadt", null));
        car.getTransportControls().sendCustomAction("custom.action.favorite", null);
        Host.waitFor(() -> PlaybackTest.radios.getLikedStations().contains("4"), 20000);
        assertEquals(R.drawable.sziv_full, car.getPlaybackState().getCustomActions().get(0).getIcon());

        List<MediaItem>[] items = new List[2];
        browser.subscribe(root, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                items[0] = children;
            }
        });
        Host.waitFor(() -> items[0] != null, 20000);
        assertEquals(7, items[0].size());
        assertTrue(items[0].get(0).isBrowsable());
        browser.subscribe(items[0].get(0).getMediaId(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                items[1] = children;
            }
        });
        Host.waitFor(() -> items[1] != null, 20000);
        assertEquals(2, items[1].size());

        shadowOf(PlaybackTest.activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        plays("alpen.mp3", () -> car.getTransportControls().skipToNext());
        long position = mediaPlayer().getCurrentPosition();
        car.getTransportControls().fastForward();
        Host.waitFor(() -> mediaPlayer().getCurrentPosition() >= position + BackgroundAudioService.SEEK_INTERVAL, 20000);
        car.getTransportControls().rewind();
        Host.waitFor(() -> mediaPlayer().getCurrentPosition() < position + BackgroundAudioService.SEEK_INTERVAL, 20000);
        items[0] = null;
        car.getTransportControls().sendCustomAction("custom.action.server", null);
        Host.waitFor(() -> items[0] != null, 20000);
        car.getTransportControls().playFromSearch("Nichts", null);
        Host.waitFor(() -> car.getPlaybackState().getState() == STATE_STOPPED, 20000);
    }

    @Test
    public void focusLossPausesGainResumesAndUnplugPauses() throws Exception {
        PlaybackTest.start(null);
        plays("ebreszto.mp3", () -> row(0).performClick());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(PlaybackTest.activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitState(STATE_PAUSED);
        plays("ebreszto.mp3", () -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN));
        PlaybackTest.activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitState(STATE_PAUSED);
        // Only what a focus loss paused is resumed.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.idle(500);
        assertEquals(STATE_PAUSED, PlaybackTest.state());
    }
}
