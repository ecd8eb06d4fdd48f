/*
 * Tests recording of the current station through RecordService against the stub server. It covers
 * a subscriber's run and mail, an m3u8 server being passed over, stream failure, a stream that
 * ends, and the payment layer for non-subscribers. subscriber() writes the subscription file and
 * waits past the start popup. record() presses record, confirms, and runs the RecordService intent
 * the app queued. recording() polls the download directory for the file, and message() reads the
 * showing dialog's text for the waits.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.service.RecordService;
import hu.welvirel.onlineradioapplication.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class RecordingTest extends AppTest {

    @Test
    public void subscriberRecordsTheStationUntilStopped() throws Exception {
        MainActivity_ main = subscriber();
        AlarmTimerVolumeTest.tap(main, "Radio ZU");
        RecordService service = record(main);
        File file = recording("radio-zu_", ".mp3");
        // Waiting for more than 20000 written bytes shows that stream data flows into the file.
        Host.waitFor(() -> file.length() > 20000, 10000);

        // Pressing record and OK again stops the recording. The queued stop intent runs on the
        // same service with start id 2, and the shown message must end with the readable path of
        // the file.
        main.findViewById(R.id.recordButton).performClick();
        ok();
        service.onStartCommand(recordIntent(), 0, 2);
        Host.waitFor(() -> message().endsWith(RadioApplication.DOWNLOAD_DIRECTORY_READABLE + "/" + file.getName()), 10000);
        byte[] frame = new byte[StubServer.FRAME_BYTES];
        // One frame read from the stub stream must equal the start of the file, so the recording
        // begins with the stream's first bytes.
        try (InputStream in = new URL(Host.server.baseUrl() + "/stream/x.mp3").openStream()) {
            in.readNBytes(frame, 0, frame.length);
        }
        assertArrayEquals(frame, Arrays.copyOf(Files.readAllBytes(file.toPath()), frame.length));
        // Stopping also mails the admin a message that names the file.
        Host.waitFor(() -> Host.server.sentEmails().stream().anyMatch(m -> m.get("msg").contains(file.getName())), 10000);
    }

    @Test
    public void anM3u8ServerGivesWayAndStreamErrorsStopTheRecordingWithTheRecorderError() throws Exception {
        MainActivity_ main = subscriber();
        AlarmTimerVolumeTest.tap(main, "Donau Welle");
        record(main);
        File file = recording("donau-welle_", ".mp3");
        Host.waitFor(() -> file.length() > 0, 10000);
        StubServer server = Host.server;
        // Stopping the server breaks the stream, so the recorder must show its error and stop
        // recording.
        server.stop();
        try {
            String error = NetworkManager_.getInstance_(main).getLocalized("app-recorder-error");
            Host.waitFor(() -> message().equals(error), 20000);
            assertFalse(PlayerManager_.getInstance_(main).isRecording());
        } finally {
            Host.server = StubServer.start(Integer.parseInt(server.baseUrl().replaceAll(".*:", "")), server.socketPort());
        }
        // The old server keeps its hit counts after stop, and exactly one request for the mp3
        // stream is expected.
        assertEquals(1, server.hits("/stream/donau.mp3"));
    }

    @Test
    public void aStreamThatEndsIsCopiedOnceAndStopsWithTheRecorderError() throws Exception {
        MainActivity_ main = subscriber();
        AlarmTimerVolumeTest.tap(main, "Donau Welle");
        // Only the HLS playlist is left, so the recording keeps it and its text ends at once.
        RadioManager_.getInstance_(main).getActualStation().getServers().remove(1);
        record(main);
        String error = NetworkManager_.getInstance_(main).getLocalized("app-recorder-error");
        Host.waitFor(() -> message().equals(error), 10000);
        assertFalse(PlayerManager_.getInstance_(main).isRecording());
        String copied = new String(Files.readAllBytes(recording("donau-welle_", ".m3u8").toPath()));
        // split with limit -1 keeps trailing empty parts, so pieces minus one is the number of
        // #EXTM3U markers. One marker means the playlist was copied once.
        assertEquals(1, copied.split("#EXTM3U", -1).length - 1);
    }

    @Test
    public void aNonSubscriberGetsThePaymentLayer() throws Exception {
        MainActivity_ main = Host.launch(null);
        AlarmTimerVolumeTest.tap(main, "Radio ZU");
        Host.idle(600); // past the start popup
        Dialog layer = MenusAndDialogsTest.popup(MenusAndDialogsTest.tap(main, R.id.recordButton));
        assertEquals(NetworkManager_.getInstance_(main).getLocalized("app-rec_title"), MenusAndDialogsTest.text(layer, R.id.dialog_title));
    }

    /** A subscriber as MyGoogleBilling.storeSubscriptionInfo leaves one. */
    private static MainActivity_ subscriber() throws Exception {
        MainActivity_ main = Host.launch(null);
        // Writes the subscription file, as the comment above describes, stamped with the current
        // time.
        Files.write(new File(main.getFilesDir(), ".gblstatv2").toPath(), ("1|" + System.currentTimeMillis()).getBytes());
        Host.idle(600); // past the start popup, so the dialogs seen later are the recording's
        return main;
    }

    /** Record button, OK, and the phone's part: the started RecordService runs the intent. */
    private static RecordService record(MainActivity_ main) throws Exception {
        main.findViewById(R.id.recordButton).performClick();
        ok();
        // Robolectric only queues started services, so the queued intent is run on a built service
        // with start id 1.
        return Robolectric.buildService(RecordService.class, recordIntent()).create().startCommand(0, 1).get();
    }

    /** The next intent started for RecordService, or null. */
    private static Intent recordIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The loop body is empty on purpose: the condition skips started-service intents for other
        // components, and the loop stops at RecordService's intent or at null when the queue runs
        // out.
        while ((intent = shadowOf(app).getNextStartedService()) != null && !intent.getComponent().getClassName().equals(RecordService.class.getName())) {
        }
        return intent;
    }

    private static File recording(String prefix, String ext) throws Exception {
        File[] found = new File[1];
        Host.waitFor(() -> {
            // Scans the whole directory on every poll; if several files match, the last one listed
            // is kept.
            for (File f : new File(RadioApplication.DOWNLOAD_DIRECTORY).listFiles()) {
                if (f.getName().startsWith(prefix) && f.getName().endsWith(ext)) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    private static void ok() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true, 0);
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        // Gives an empty string when there is no dialog, no message view, or the dialog is hidden,
        // so waits can compare without null checks.
        return text == null || !dialog.isShowing() ? "" : text.getText().toString();
    }
}
