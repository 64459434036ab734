package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.velmetia.r6lib.R6Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyAttendanceActivityTest extends AppTest {

    @Test
    public void recordsACardOnceADayAndRefusesUnknownCards() {
        DailyAttendanceActivity kiosk = open(DailyAttendanceActivity.class, null);
        // Student 6's card: no other test takes daily attendance with it
        byte[] card = {0x12, 0x34, (byte) 0xAB, (byte) 0xCD};
        R6Manager.holdCard(card);
        await(() -> kiosk.lnlstudent.getVisibility() == View.VISIBLE);
        R6Manager.holdCard(null);
        assertEquals("Samuel Nkurunziza", kiosk.txtname.getText().toString());
        assertEquals(kiosk.getString(R.string.lbl_regno) + "GHA-2024-006", kiosk.txtregno.getText().toString());
        assertEquals(kiosk.getString(R.string.lbl_class) + "Senior 5 HEGB", kiosk.txtclass.getText().toString());

        String again = kiosk.getString(R.string.lbl_error) + "Samuel Nkurunziza is already recorded today";
        R6Manager.holdCard(card);
        await(() -> again.equals(kiosk.txtstatus.getText().toString()));
        R6Manager.holdCard(null);

        R6Manager.holdCard(new byte[]{0x5A, 0x5A, 0x00, 0x01});
        await(() -> kiosk.getString(R.string.system_error).equals(ShadowToast.getTextOfLatestToast()));
        R6Manager.holdCard(null);
    }
}
