/*
 * Tests AttendanceActivity for one class and course. It waits for the student rows to load from
 * the server, marks a row present and then absent, and checks the counter and when the save button
 * appears. It then saves and confirms the success dialog, which must close the screen. A second
 * test checks the status text for a class that yields no students.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest extends AppTest {

    /**
     * The screen reads the class and course only from these two int extras.
     */
    static AttendanceActivity attendance(int classId, int courseId) {
        return open(AttendanceActivity.class, new Intent(RuntimeEnvironment.getApplication(), AttendanceActivity.class)
                .putExtra("classId", classId).putExtra("courseId", courseId));
    }

    @Test
    public void marksEveryStudentThenSaves() {
        // Class 2 has students 5 and 6; course 3 is its Economics
        AttendanceActivity screen = attendance(2, 3);
        await(() -> screen.lnlstudents.getChildCount() == 2);
        // The counter is the students label, a space, then marked/total, e.g. one row marked of
        // two gives "1/2" after the label.
        String count = screen.getString(R.string.students) + " ";
        assertEquals(count + "0/2", screen.txtcount.getText().toString());
        screen.lnlstudents.getChildAt(0).findViewById(R.id.imgpresent).performClick();
        assertEquals(count + "1/2", screen.txtcount.getText().toString());
        assertNotEquals(View.VISIBLE, screen.fab.getVisibility());
        // The same first row is switched from present to absent, and the count stays 1/2: a row is
        // counted once whatever its mark.
        screen.lnlstudents.getChildAt(0).findViewById(R.id.imgabsent).performClick();
        assertEquals(count + "1/2", screen.txtcount.getText().toString());
        await(() -> screen.fab.getVisibility() == View.VISIBLE);

        screen.fab.performClick();
        // Saving goes through the server, so the dialog is awaited rather than read at once. Its
        // confirm button must finish the screen.
        await(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog saved = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, saved.getAlertType());
        saved.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aClassWithoutStudentsSaysSo() {
        // Class 3 with course 4 should load no rows. The status text is awaited because it is set
        // only after the server answers.
        AttendanceActivity screen = attendance(3, 4);
        await(() -> screen.getString(R.string.atte_err_one).equals(screen.txtstatus.getText().toString()));
        assertEquals(0, screen.lnlstudents.getChildCount());
    }
}
