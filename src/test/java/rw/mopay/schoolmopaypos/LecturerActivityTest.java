package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LecturerActivityTest extends AppTest {

    /** The start is refused with a Snackbar saying this, and nothing opens. */
    static void refused(LecturerActivity lecturer, int message) {
        lecturer.btnstart.performClick();
        await(() -> {
            TextView snackbar = lecturer.findViewById(R.id.snackbar_text);
            return snackbar != null && lecturer.getString(message).equals(snackbar.getText().toString());
        });
        assertNull(shadowOf(lecturer).getNextStartedActivity());
    }

    @Test
    public void choosesAClassThenACourseAndOpensAttendance() {
        LecturerActivity lecturer = open(LecturerActivity.class, null);
        // The placeholder and the teacher's three classes
        await(() -> lecturer.spclass.getCount() == 4);
        refused(lecturer, R.string.choose_class);

        lecturer.spclass.setSelection(2);
        // Senior 5 HEGB: the placeholder and Economics
        await(() -> lecturer.spcourse.getCount() == 2);
        refused(lecturer, R.string.choose_course);

        lecturer.spcourse.setSelection(1);
        lecturer.btnstart.performClick();
        Intent attendance = shadowOf(lecturer).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        assertEquals(2, attendance.getIntExtra("classId", 0));
        assertEquals(3, attendance.getIntExtra("courseId", 0));
        assertEquals("Senior 5 HEGB", attendance.getStringExtra("classTitle"));
    }
}
