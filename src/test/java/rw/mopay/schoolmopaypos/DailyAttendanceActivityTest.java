/*
 * Tests the daily attendance kiosk through R6Manager's reader. A held card shows the student's
 * name, regno and class. The same card again is refused as already recorded, and an unknown card
 * gives the system error toast. Two more tests check that the wake lock is held again after the
 * screen is left and reopened, and that a reader failing to initialise makes the screen finish.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.velmetia.r6lib.R6Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyAttendanceActivityTest extends AppTest {

    @Test
    public void recordsACardOnceADayAndRefusesUnknownCards() {
        DailyAttendanceActivity kiosk = open(DailyAttendanceActivity.class, null);
        // Student 6's card: no other test takes daily attendance with it
        byte[] card = {0x12, 0x34, (byte) 0xAB, (byte) 0xCD};
        // Each card is taken off the reader once its result shows, before the next card is held.
        R6Manager.holdCard(card);
        await(() -> kiosk.lnlstudent.getVisibility() == View.VISIBLE);
        R6Manager.holdCard(null);
        assertEquals("Samuel Nkurunziza", kiosk.txtname.getText().toString());
        // Each label is the string resource followed directly by the value, with no separator
        // added.
        assertEquals(kiosk.getString(R.string.lbl_regno) + "GHA-2024-006", kiosk.txtregno.getText().toString());
        assertEquals(kiosk.getString(R.string.lbl_class) + "Senior 5 HEGB", kiosk.txtclass.getText().toString());

        // The refusal is the error label followed by the student's name and the server's wording.
        String again = kiosk.getString(R.string.lbl_error) + "Samuel Nkurunziza is already recorded today";
        R6Manager.holdCard(card);
        await(() -> again.equals(kiosk.txtstatus.getText().toString()));
        R6Manager.holdCard(null);

        // This card should match no student; the kiosk then shows a system_error toast instead of
        // student details.
        R6Manager.holdCard(new byte[]{0x5A, 0x5A, 0x00, 0x01});
        await(() -> kiosk.getString(R.string.system_error).equals(ShadowToast.getTextOfLatestToast()));
        R6Manager.holdCard(null);
    }

    @Test
    public void aKioskLeftAndOpenedAgainKeepsTheScreenOn() {
        // Builds the kiosk without an intent and takes it through a full leave and return. The
        // latest wake lock must be held after resume.
        ActivityController<DailyAttendanceActivity> kiosk = Robolectric.buildActivity(DailyAttendanceActivity.class).setup();
        kiosk.pause().stop().restart().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The kiosk is destroyed at the end, so its teardown runs inside this test.
        kiosk.pause().stop().destroy();
    }

    @Test
    public void aReaderThatFailsToOpenClosesTheKiosk() {
        // A nonzero initResult makes the reader's initialisation fail. It is reset in finally
        // because the field is static and would otherwise carry over into later tests.
        R6Manager.initResult = 1;
        try {
            ActivityController<DailyAttendanceActivity> kiosk = Robolectric.buildActivity(DailyAttendanceActivity.class).create();
            // The system starts a screen only if it did not finish in onCreate
            if (!kiosk.get().isFinishing())
                kiosk.start().resume();
            // A time tick is broadcast and the looper run, so the screen is finishing by now
            // whether it stopped in onCreate or only after the tick.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            pass(20);
            assertTrue(kiosk.get().isFinishing());
        } finally {
            R6Manager.initResult = 0;
        }
    }
}
