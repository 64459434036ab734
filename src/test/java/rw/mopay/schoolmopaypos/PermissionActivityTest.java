/*
 * Tests the exit-permission screen against a serial printer whose port is a plain file that is
 * recreated before each test and read back in full. One test covers form validation, saving and
 * the printed slip with its copy. Another reprints and then justifies a pending permission. A
 * third checks a printer that fails the check, and the last that the port's file descriptor is
 * closed when the screen is destroyed. The static regoPrinter.verify flag is set before each
 * screen opens, because the screen checks the printer while it starts.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import rego.printlib.export.regoPrinter;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest extends AppTest {
    /** The serial printer's port (config.json); the serial driver stand-in writes into it. */
    static final Path PORT = Paths.get("/dev/ttyMT1");

    @Before
    public void verifiedPrinter() throws IOException {
        // verify is static, so it is set to true before every test; one test turns it off for
        // itself.
        regoPrinter.verify = true;
        Files.deleteIfExists(PORT);
        // An empty file at the start means printed() returns only what the current test printed.
        Files.createFile(PORT);
    }

    @After
    public void removePort() throws IOException {
        Files.deleteIfExists(PORT);
    }

    static String printed() throws IOException {
        // The bytes are decoded with the platform default charset.
        return new String(Files.readAllBytes(PORT));
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static PermissionActivity screen(int id, String name) {
        PermissionActivity a = open(PermissionActivity.class, student(PermissionActivity.class, id, name, "", "", 2));
        // Which panel appears depends on the server: a student with a pending permission gets the
        // view panel, any other student gets the form.
        await(() -> shown(a.lnlpermission) || shown(a.lnlviewpermission));
        return a;
    }

    /** The serial slip up to the operator's line. */
    static String slip(String name, String dest, String reason, String leave, String back, String operator) {
        // Only the text up to the approver line is built, and callers compare with startsWith, so
        // anything the printer receives after it is not checked.
        return "Green Hills Academy\n\nTel: +250788123456\nSTUDENT EXIT PERMISSION\n ----------------------------- \nStudent name: "
                + name + "\nDestination: " + dest + "\nReason: " + reason + "\nLeave time: " + leave
                + "\nReturn time: " + back + "\nApproved by: " + operator + "\n";
    }

    @Test
    public void issuesAPermissionAndPrintsItsSlip() throws IOException {
        PermissionActivity a = screen(2, "Patrick Niyonzima");
        assertTrue(shown(a.lnlpermission));

        // every broken rule is reported at once, and nothing is sent
        a.etxtdestination.setText("Go");
        a.etxtreason.setText("Sick");
        // The bad values are a two-letter destination and a four-letter reason.
        a.btnsave.performClick();
        assertEquals(a.getString(R.string.per_destination_err), a.etxtdestination.getError().toString());
        assertEquals(a.getString(R.string.dis_reason_err), a.etxtreason.getError().toString());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.per_leav_time_er)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.per_return_time_er)));
        // A visible save button and a hidden progress bar mean no request was started.
        assertTrue(shown(a.btnsave) && !shown(a.prb));

        // the shortest valid values; times as the pickers hand them over
        a.etxtdestination.setText("Gym");
        a.etxtreason.setText("Match");
        // a leave date whose time picker was dismissed is no leave time
        a.imgleave.performClick();
        // onDateSet takes a zero-based month, so 0 appears as 01 in the slip's leave time.
        a.onDateSet(null, 2030, 0, 10);
        a.imgreturn.performClick();
        a.onDateSet(null, 2030, 0, 12);
        // With no onTimeSet after the leave date, only the return time is complete.
        a.onTimeSet(null, 17, 0, 0);
        a.btnsave.performClick();
        assertEquals(a.getString(R.string.per_leav_time_er), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a.btnsave) && !shown(a.prb));

        a.imgleave.performClick();
        a.onDateSet(null, 2030, 0, 10);
        // Hour 9 and minute 5 are printed as 09:05, zero-padded.
        a.onTimeSet(null, 9, 5, 0);
        a.imgreturn.performClick();
        a.onDateSet(null, 2030, 0, 12);
        a.onTimeSet(null, 17, 0, 0);
        a.btnsave.performClick();
        await(() -> shown(a.lnlprinted));
        assertFalse(shown(a.lnlpermission));
        // The approver line carries the signed-in operator's name.
        String slip = slip("Patrick Niyonzima", "Gym", "Match", "2030-01-10 09:05", "2030-01-12 17:00", "Alice Teacher");
        assertTrue(printed(), printed().startsWith(slip));

        a.btncopy.performClick();
        // A position above 0 proves a second full slip was appended after the first, rather than
        // the first being found again.
        assertTrue(printed().lastIndexOf(slip) > 0);
    }

    @Test
    public void aPendingPermissionIsReprintedThenJustified() throws IOException {
        // The seed gives student 5 a pending permission, so the view and justify panels show and
        // the form does not.
        PermissionActivity a = screen(5, "Claudine Uwimana");
        assertTrue(shown(a.lnlviewpermission) && shown(a.lnljustify) && !shown(a.lnlpermission));
        assertEquals("Destination: Home", a.txtpdestination.getText().toString());

        a.imgprint.performClick();
        // Reprinting prints the stored permission but leaves the screen on the view panel; the
        // printed panel is only for new permissions.
        assertTrue(printed().startsWith(slip("Claudine Uwimana", "Home", "Family wedding", "2024-09-20 14:00", "2024-09-22 17:00", "Jean Habimana")));
        assertTrue(shown(a.lnlviewpermission) && !shown(a.lnlprinted));

        a.etxtcomment.setText("Late");
        a.btnjustify.performClick();
        // A four-letter comment is refused, and no request is started.
        assertEquals(a.getString(R.string.invalid_comment), a.etxtcomment.getError().toString());
        assertFalse(shown(a.prb));

        a.etxtcomment.setText("Back on time");
        a.btnjustify.performClick();
        await(() -> shown(a.lnlpermission));
        assertFalse(shown(a.lnlviewpermission) || shown(a.lnljustify));
        // A fresh screen for the same student opens on the form, so the justification cleared the
        // pending permission on the server.
        assertTrue(shown(screen(5, "Claudine Uwimana").lnlpermission));
    }

    @Test
    public void aPrinterThatDoesNotAnswerTheCheckIsRefused() throws IOException {
        // With verify false the printer never answers the check, so the screen reports
        // printer_failed while opening.
        regoPrinter.verify = false;
        PermissionActivity a = screen(6, "Samuel Nkurunziza");
        assertTrue(ShadowToast.showedToast(a.getString(R.string.printer_failed)));
        // The screen does not change the flag.
        assertFalse(regoPrinter.verify);

        a.etxtdestination.setText("Kigali");
        a.etxtreason.setText("Medical visit");
        a.leavetime = "2030-02-01 08:00";
        a.returntime = "2030-02-01 16:00";
        a.btnsave.performClick();
        await(() -> shown(a.lnlprinted));
        // The permission is still saved and the printed panel shown, but the failed print is
        // reported and copying is disabled.
        assertEquals(a.getString(R.string.printing_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(a.btncopy.isEnabled());
        // the port got the check's 13-byte challenge and nothing more
        assertEquals(13, Files.readAllBytes(PORT).length);
    }

    /** How many of this JVM's open files are the printer's port. */
    static long portHolders() throws IOException {
        // This reads the JVM's own descriptors under /proc/self/fd, so it works only on Linux. A
        // descriptor that closes between listing and readSymbolicLink throws, and it is counted as
        // not holding the port.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return PORT.equals(Files.readSymbolicLink(fd));
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void aClosedScreenReleasesTheSerialPort() throws IOException {
        ActivityController<PermissionActivity> screen = Robolectric.buildActivity(PermissionActivity.class,
                student(PermissionActivity.class, 3, "Diane Mukamana", "", "", 2)).setup();
        // Setting up the screen opens the port exactly once.
        assertEquals(1, portHolders());
        screen.pause().stop().destroy();
        // Destroying the screen must close that descriptor.
        assertEquals(0, portHolders());
    }
}
