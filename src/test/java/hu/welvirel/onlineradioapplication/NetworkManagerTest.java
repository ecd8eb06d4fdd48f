/*
 * Exercises NetworkManager against the stub server that Host runs. Admin mails and error logs must
 * arrive there as posted fields, and the programme-guide and webcam calls must hand the server's
 * entries for a station to their callbacks. Each test launches the main activity through Host and
 * takes the manager singleton from it. The stub server's stored mails carry over between tests, so
 * counts are taken relative to what is already there.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.model.RadioProgram;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.WebcamData;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest extends AppTest {

    @Test
    public void errorReportsAndMessagesReachSendEmailWithTheirFields() throws Exception {
        NetworkManager network = NetworkManager_.getInstance_(Host.launch(null));
        // Counting the stored mails first lets the test find its own two mails even when earlier
        // tests sent some. The plain message is expected at index before and the log at before +
        // 1, in call order.
        int before = Host.server.sentEmails().size();
        network.sendEmail("Hallo Admin");
        network.sendLogToAdmin(new IllegalStateException("kaputt"), "Sender 2");
        // Sending does not finish inside the calls, so the test polls for up to ten seconds until
        // both mails have reached the server.
        Host.waitFor(() -> Host.server.sentEmails().size() >= before + 2, 10000);
        Map<String, String> mail = Host.server.sentEmails().get(before);
        Map<String, String> log = Host.server.sentEmails().get(before + 1);
        assertEquals("app subject: Andorid|de_AT|normal|1320", mail.get("subject"));
        assertEquals("Hallo Admin", mail.get("msg"));
        assertEquals("andr1320", mail.get("ver"));
        assertEquals("APP ERR", log.get("subject"));
        assertEquals("false", log.get("isDebug"));
        // The whole log body is passed as the failure message, so a mismatch shows what was sent.
        // The body must hold the extra text, a CRLF, and then the exception's string form.
        assertTrue(log.get("msg"), log.get("msg").contains("extraMsg ->Sender 2\r\njava.lang.IllegalStateException: kaputt"));
    }

    @Test
    public void programmeGuideAndWebcamAreTheServersEntriesForTheStation() throws Exception {
        MainActivity_ a = Host.launch(null);
        NetworkManager network = NetworkManager_.getInstance_(a);
        RadioStation station = RadioManager_.getInstance_(a).getStationByID("1");
        List<RadioProgram> programs = new ArrayList<>();
        // The asserts follow without any wait, so the callback must already have run when
        // getPrograms returns.
        network.getPrograms(station, new Date(), programs::addAll);
        assertEquals(4, programs.size());
        // Start, end and title of the second guide entry are joined with spaces, so one comparison
        // covers all three.
        assertEquals("06:00 10:00 Guten Morgen mit Ébresztő", programs.get(1).getStart() + " " + programs.get(1).getEnd() + " " + programs.get(1).getTitle());
        // A one-element array lets the lambda store its result, because a local variable captured
        // by a lambda must be effectively final.
        WebcamData[] cam = new WebcamData[1];
        network.getWebcam(station, c -> cam[0] = c);
        assertEquals("Studio Ébresztő", cam[0].getTitle());
        assertEquals(Host.server.baseUrl() + "/img/webcam-radio-ebreszto.png", cam[0].getUrl());
    }

    @Test
    public void aStationWithoutGuideGivesAnEmptyGuide() throws Exception {
        MainActivity_ a = Host.launch(null);
        NetworkManager network = NetworkManager_.getInstance_(a);
        RadioStation station = RadioManager_.getInstance_(a).getStationByID("3");
        // Seeding the list with one placeholder program proves the callback ran: if it were never
        // called, the size would stay 1, not 0.
        List<RadioProgram> programs = new ArrayList<>(List.of(new RadioProgram()));
        network.getPrograms(station, new Date(), p -> {
            programs.clear();
            programs.addAll(p);
        });
        assertEquals(0, programs.size());
    }
}
