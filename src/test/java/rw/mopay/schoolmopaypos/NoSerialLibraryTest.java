/*
 * Checks that the exit-permission screen falls back to the built-in Printer when the serial driver
 * library is absent. The Printer is a singleton whose printed text keeps accumulating across
 * screens and tests. Each slip is therefore cut out of that text from an offset taken before the
 * print: first the slip for a new permission, then the reprint of the same pending permission from
 * a second screen.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lib.mp3.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM without the serial port driver library, as on a device without the serial printer. */
@RunWith(RobolectricTestRunner.class)
public class NoSerialLibraryTest extends AppTest {

    @Test
    public void everyPermissionScreenPrintsOnTheBuiltInPrinter() {
        String name = "Patrick Niyonzima";
        // The student helper builds the launch intent from the screen class, student id, name,
        // card, photo and term; term 2 is used here.
        PermissionActivity a = open(PermissionActivity.class, student(PermissionActivity.class, 2, name, "", "", 2));
        await(() -> a.lnlpermission.getVisibility() == View.VISIBLE);
        // This offset skips whatever earlier screens already printed through the shared singleton.
        int before = Printer.getInstance().getPrinted().length();
        a.etxtdestination.setText("Nyamirambo");
        a.etxtreason.setText("Dentist appointment");
        // The times are set directly in the format the pickers produce, so the pickers are not
        // needed here.
        a.leavetime = "2030-03-02 10:00";
        a.returntime = "2030-03-02 15:00";
        a.btnsave.performClick();
        await(() -> a.lnlprinted.getVisibility() == View.VISIBLE);
        String slip = Printer.getInstance().getPrinted().substring(before);
        // Unlike the serial slip built by PermissionActivityTest.slip, this one has no blank line
        // after the first header line.
        assertTrue(slip, slip.startsWith("Green Hills Academy\nTel: +250788123456\nSTUDENT EXIT PERMISSION\n"));
        assertTrue(slip, slip.contains("Student name: " + name + "\nDestination: Nyamirambo\n"));

        // a later screen, once the driver has failed to load: its reprint of the pending permission prints too
        PermissionActivity again = open(PermissionActivity.class, student(PermissionActivity.class, 2, name, "", "", 2));
        await(() -> again.lnlviewpermission.getVisibility() == View.VISIBLE);
        again.imgprint.performClick();
        // Starting at before plus the first slip's length isolates the reprint from the slip
        // printed earlier.
        String reprint = Printer.getInstance().getPrinted().substring(before + slip.length());
        assertTrue(reprint, reprint.startsWith("Green Hills Academy\nTel: +250788123456\nSTUDENT EXIT PERMISSION\n"));
        assertTrue(reprint, reprint.contains("Student name: " + name + "\nDestination: Nyamirambo\n"));
    }
}
