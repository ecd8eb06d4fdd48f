/*
 * Checks the main activity's sliding now-playing panel on a 411×800 dp screen: opening it by tap
 * or drag, the cover carousel, podcast controls, cookie consent and rotation. The panel's slide
 * advances only while the window draws, so until() draws the decor view into a bitmap on every
 * poll. Every wait on panel state therefore goes through until(). open() and collapse() move the
 * panel between expanded and collapsed, and each test's later steps rely on the state the previous
 * helper left.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.activity.fragment.player.HorizontalSongListAdapter;
import hu.welvirel.onlineradioapplication.model.SongDetails;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class PlayerPanelTest extends AppTest {

    private static View row(MainActivity_ a, String station) {
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        // Searches only rows attached to the list. It gives null when the station is not laid out
        // yet, which open() waits out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (station.equals(((TextView) row.findViewById(R.id.station_name)).getText().toString())) return row;
        }
        return null;
    }

    /** Taps the station's row; the panel expands on it. */
    private static void open(MainActivity_ a, String station) throws Exception {
        until(a, () -> row(a, station) != null);
        row(a, station).performClick();
        until(a, () -> a.getSlidingUpPanelLayout().getPanelState() == PanelState.EXPANDED);
    }

    private static boolean shows(View image, int drawable) {
        // Compares the source resource id that Robolectric's shadow records for the drawable. A
        // null view counts as not showing.
        return image != null && shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() == drawable;
    }

    /** The phone draws a frame every step; the panel's slide runs in computeScroll while drawing. */
    private static void until(MainActivity_ a, BooleanSupplier done) throws Exception {
        View d = a.getWindow().getDecorView();
        // One bitmap the size of the window is made once and reused by every poll.
        Canvas c = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
        Host.waitFor(() -> {
            d.draw(c);
            return done.getAsBoolean();
        }, 30000);
    }

    private static String text(MainActivity_ a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowExpandsThePanelOnThatStation() throws Exception {
        MainActivity_ a = Host.launch(null);
        open(a, "Donau Welle");
        assertEquals("Donau Welle", text(a, R.id.rp_station_name));
        // Once the panel is expanded, the collapsed bar is gone and the now-playing fragment is
        // visible.
        assertEquals(View.GONE, a.findViewById(R.id.rp_collapsed_bar).getVisibility());
        assertTrue(a.getNowPlayingFragment().isVisible());
    }

    @Test
    public void coverTabShowsSongHistoryNewestAsTitleElseProgrammeOrSloganPlaceholder() throws Exception {
        MainActivity_ a = Host.launch(null);
        open(a, "Rádió Ébresztő");
        // Opens the cover tab, whose carousel adapter holds the song history.
        a.findViewById(R.id.boritoButton).performClick();
        RecyclerView carousel = a.findViewById(R.id.album_cover_list);
        HorizontalSongListAdapter songs = (HorizontalSongListAdapter) carousel.getAdapter();
        // Waits until the socket's current song is the carousel's current item and the title reads
        // "artist - track".
        until(a, () -> {
            Map<String, String> song = Host.server.currentSong("1");
            SongDetails shown = songs.getCurrentSong();
            return shown != null && shown.getRs_id().equals(song.get("rs_id"))
                    && text(a, R.id.songtitle).equals(song.get("rs_artist") + " - " + song.get("rs_track"));
        });
        // Scrolling the carousel to position 0 must switch the title to the song at that position.
        carousel.scrollToPosition(0);
        until(a, () -> text(a, R.id.songtitle).equals("Die Sonnenkinder - Morgenlicht"));
        collapse(a);
        String[] programme = new String[1];
        // The assignment inside the condition keeps the Stadtfunk row's programme text, and the
        // wait goes on until that text is non-empty.
        until(a, () -> row(a, "Stadtfunk") != null
                && !(programme[0] = ((TextView) row(a, "Stadtfunk").findViewById(R.id.station_program)).getText().toString()).isEmpty());
        open(a, "Stadtfunk");
        // Without a song history, the title shows the programme text and the carousel holds a
        // single item.
        until(a, () -> text(a, R.id.songtitle).equals(programme[0]) && songs.getItemCount() == 1);
        collapse(a);
        open(a, "Romantic FM");
        // For Romantic FM the title is the expected slogan, again with a single carousel item.
        until(a, () -> text(a, R.id.songtitle).equals("Nur Liebeslieder") && songs.getItemCount() == 1);
    }

    private static boolean mark(RecyclerView list, int i, int drawable) {
        View v = list.getChildAt(i);
        // A row that is not attached yet counts as no match.
        return v != null && shows(v.findViewById(R.id.podcast_item_mark), drawable);
    }

    @Test
    public void podcastEpisodePlaysWithMarksPositionSeekPreviousNextWrappingAndBackToLive() throws Exception {
        MainActivity_ a = Host.launch(null);
        open(a, "Rádió Ébresztő");
        View podcasts = a.findViewById(R.id.rp_podcast_button);
        podcasts.performClick();
        RecyclerView list = a.findViewById(R.id.podcast_recycler_view);
        until(a, () -> list.getChildCount() == 3);
        int hits = Host.server.hits("/podcast/eb-0101.mp3");
        list.getChildAt(0).performClick();
        // The tap must request the episode file and switch the row's mark to pause.
        until(a, () -> Host.server.hits("/podcast/eb-0101.mp3") > hits && mark(list, 0, R.drawable.pause));
        // Times are compared as strings, which orders correctly for zero-padded mm:ss; for
        // example, "00:10" sorts after "00:02".
        until(a, () -> text(a, R.id.podcast_current_time).compareTo("00:02") >= 0);
        list.getChildAt(0).performClick();
        until(a, () -> mark(list, 0, R.drawable.play));
        list.getChildAt(0).performClick();
        until(a, () -> mark(list, 0, R.drawable.pause));
        SeekBar bar = a.findViewById(R.id.podcast_seekbar);
        // x is the pixel for progress 18: left padding plus track width × 18 / max. With width
        // 400, paddings of 20 and max 100, that is 20 + 360 × 0.18 = 84.8.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 18f / bar.getMax();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
        }
        Host.idle(1500);
        String at = text(a, R.id.podcast_current_time);
        // The position is read 1.5 s after the touch, and anything from 00:17 to 00:27 is
        // accepted.
        assertTrue(at, at.compareTo("00:17") >= 0 && at.compareTo("00:27") <= 0);
        podcasts.performClick();
        int last = Host.server.hits("/podcast/eb-0095.mp3");
        // Previous from the first episode must request eb-0095, and next from there must go back
        // to eb-0101.
        a.findViewById(R.id.previousButton).performClick();
        until(a, () -> Host.server.hits("/podcast/eb-0095.mp3") > last);
        int first = Host.server.hits("/podcast/eb-0101.mp3");
        a.findViewById(R.id.nextButton).performClick();
        until(a, () -> Host.server.hits("/podcast/eb-0101.mp3") > first);
        podcasts.performClick();
        // With the list open again, row 0 shows pause and row 2 shows play.
        until(a, () -> mark(list, 0, R.drawable.pause) && mark(list, 2, R.drawable.play));
        int live = Host.server.hits("/stream/ebreszto.mp3");
        podcasts.performClick();
        // With the list closed, the play/pause button returns to the live stream, after which row
        // 0 shows play.
        a.findViewById(R.id.playPauseButton).performClick();
        until(a, () -> Host.server.hits("/stream/ebreszto.mp3") > live);
        podcasts.performClick();
        until(a, () -> mark(list, 0, R.drawable.play));
    }

    private static Dialog cookies() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d == null ? null : d.findViewById(R.id.dialog_title);
        // Gives the latest dialog only if it is showing and titled "Cookies", else null, so waits
        // can poll it.
        return title != null && d.isShowing() && title.getText().toString().equals("Cookies") ? d : null;
    }

    private static void collapse(MainActivity_ a) throws Exception {
        // A back press collapses the panel.
        a.onBackPressed();
        until(a, () -> a.getSlidingUpPanelLayout().getPanelState() == PanelState.COLLAPSED);
    }

    /** The user drags the collapsed bar to the top. */
    private static void drag(MainActivity_ a) throws Exception {
        View p = a.getSlidingUpPanelLayout();
        // The drag starts mid-width, 20 px above the bottom. Over ten steps of 10 ms, y falls
        // linearly to 0; step 5, for example, is at half the start height. Down is sent at step 0
        // and up at step 10.
        float x = p.getWidth() / 2f, y = p.getHeight() - 20;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y * (10 - i) / 10, 0));
        }
        until(a, () -> a.getSlidingUpPanelLayout().getPanelState() == PanelState.EXPANDED);
    }

    @Test
    public void dragExpandingAsksForCookieConsentUntilAcceptedAndRestartsAStoppedStation() throws Exception {
        MainActivity_ a = Host.launch(null);
        open(a, "Rádió Ébresztő");
        // Cancelling stores no consent, so opening by drag must ask again.
        until(a, () -> cookies() != null);
        cookies().cancel();
        collapse(a);
        drag(a);
        until(a, () -> cookies() != null);
        cookies().findViewById(R.id.dialog_ok).performClick();
        // Accepting stores cookieConsentV1 in the "default" preferences, and playback starts, seen
        // as the pause icon.
        assertTrue(a.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("cookieConsentV1", false));
        View button = a.findViewById(R.id.playPauseButton);
        until(a, () -> shows(button, R.drawable.pause));
        button.performClick();
        until(a, () -> shows(button, R.drawable.play));
        collapse(a);
        drag(a);
        // Once consent is stored, a drag-open shows no dialog and restarts the stopped station.
        assertNull(cookies());
        until(a, () -> shows(a.findViewById(R.id.playPauseButton), R.drawable.pause));
    }

    /** The phone rotates: an activity whose manifest entry takes the changes hears of them, else it is made anew. */
    private static void rotate(MainActivity_ a, String qualifiers) throws Exception {
        // The old configuration is copied so its values are kept after setQualifiers.
        Configuration old = new Configuration(a.getResources().getConfiguration());
        RuntimeEnvironment.setQualifiers(qualifiers);
        Configuration now = a.getResources().getConfiguration();
        // diffPublicOnly gives the changed bits. The assert requires the manifest's configChanges
        // to cover all of them, so the activity is kept and onConfigurationChanged is called by
        // hand.
        int changed = old.diffPublicOnly(now);
        assertEquals(changed, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).configChanges & changed);
        a.onConfigurationChanged(now);
    }

    @Test
    public void rotationSwitchesColumnsAndNowPlayingOrientationAndRebuildsTheDialog() throws Exception {
        MainActivity_ a = Host.launch(null);
        open(a, "Rádió Ébresztő");
        until(a, () -> cookies() != null);
        Dialog before = cookies();
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        LinearLayout np = a.findViewById(R.id.containerView);
        rotate(a, "+land");
        // Rotation must replace the cookie dialog with a new instance, give the list 2 columns and
        // lay the now-playing container out horizontally.
        until(a, () -> cookies() != null && cookies() != before);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(LinearLayout.HORIZONTAL, np.getOrientation());
        rotate(a, "+port");
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(LinearLayout.VERTICAL, np.getOrientation());
    }
}
