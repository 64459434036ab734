/*
 * Tests DisciplineActivity for student 2. A valid reason and marks are saved, and the screen
 * closes with the success toast. Bad input shows both field errors after one click and starts no
 * request. Choosing type 0 hides the marks and notify rows, and marks are then no longer required.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisciplineActivityTest extends AppTest {

    DisciplineActivity discipline() {
        return open(DisciplineActivity.class, student(DisciplineActivity.class, 2, "Patrick Niyonzima", "04D4E5F6", "patrick.jpg", 2));
    }

    @Test
    public void savesAnEntryAndCloses() {
        DisciplineActivity d = discipline();
        d.etxtreason.setText("Late to class three times");
        d.etxtmarks.setText("5");
        // Saving goes through the server, so finishing is awaited before the toast is read.
        d.btnsave.performClick();
        await(d::isFinishing);
        assertEquals(d.getString(R.string.dis_succ_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortReasonAndMissingMarksShowTogetherAndSendNothing() {
        DisciplineActivity d = discipline();
        assertEquals(View.VISIBLE, d.lnlmarks.getVisibility());
        // The reason " late " fails the reason check while marks are still empty, so one click
        // must set both errors at once.
        d.etxtreason.setText(" late ");
        d.btnsave.performClick();
        assertEquals(d.getString(R.string.dis_reason_err), d.etxtreason.getError().toString());
        assertEquals(d.getString(R.string.dis_marks_err), d.etxtmarks.getError().toString());
        // A hidden progress bar and a visible save button show that no request was started.
        assertEquals(View.GONE, d.prb.getVisibility());
        assertEquals(View.VISIBLE, d.btnsave.getVisibility());

        // type 0: no marks row, no notify row, and no marks needed
        d.etxtreason.setError(null);
        d.etxtmarks.setError(null);
        d.sptype.setSelection(0);
        // Runs the posted selection callback, which updates which rows are shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, d.lnlmarks.getVisibility());
        assertEquals(View.GONE, d.lnlnotify.getVisibility());
        d.btnsave.performClick();
        assertEquals(d.getString(R.string.dis_reason_err), d.etxtreason.getError().toString());
        // With type 0 the marks field gets no error even though it is empty.
        assertNull(d.etxtmarks.getError());
        assertEquals(View.GONE, d.prb.getVisibility());
    }
}
