/*
 * Tests LecturerActivity's choice of class and course before attendance. The class spinner loads
 * the teacher's classes, choosing one loads its courses, and start is refused with a Snackbar
 * until both are chosen. Once both are set it opens AttendanceActivity with class id, course id
 * and title. The second test fires two class choices back to back and checks that only the last
 * one's courses remain. It then switches to term 1, where the class has no course, and start is
 * refused again.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import rw.mopay.model.Dual_data;

@RunWith(RobolectricTestRunner.class)
public class LecturerActivityTest extends AppTest {

    /** The start is refused with a Snackbar saying this, and nothing opens. */
    static void refused(LecturerActivity lecturer, int message) {
        // Clicks start and waits until the Snackbar's text view exists and shows the message. No
        // activity may have been started.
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

        // With class position 2 and course position 1 chosen, start opens AttendanceActivity with
        // class id 2, course id 3 and the class title.
        lecturer.spcourse.setSelection(1);
        lecturer.btnstart.performClick();
        Intent attendance = shadowOf(lecturer).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        assertEquals(2, attendance.getIntExtra("classId", 0));
        assertEquals(3, attendance.getIntExtra("courseId", 0));
        assertEquals("Senior 5 HEGB", attendance.getStringExtra("classTitle"));
    }

    @Test
    public void anotherClassReplacesTheCourses() throws Exception {
        LecturerActivity lecturer = open(LecturerActivity.class, null);
        await(() -> lecturer.spclass.getCount() == 4);
        // Senior 4 MPCA, then Senior 5 HEGB before the first answers
        AdapterView.OnItemSelectedListener pick = lecturer.spclass.getOnItemSelectedListener();
        // Calling the listener directly fires both choices at once, so the second class's request
        // starts before the first answers.
        pick.onItemSelected(lecturer.spclass, null, 1, 1);
        pick.onItemSelected(lecturer.spclass, null, 2, 2);
        // Waits on the request held last in req, then runs the looper. Only the second class's two
        // entries may be in the course spinner.
        lecturer.req.get(15, TimeUnit.SECONDS);
        pass(20);
        assertEquals(2, lecturer.spcourse.getCount());
        assertEquals("Economics", ((Dual_data) lecturer.spcourse.getItemAtPosition(1)).getText1());

        // A course is chosen, then a class with no course in the first term
        lecturer.spcourse.setSelection(1);
        // Term 1 is written to the preferences the screen reads, so choosing the class again looks
        // up its courses for that term.
        PreferenceManager.getDefaultSharedPreferences(lecturer).edit().putInt("soma_term", 1).commit();
        lecturer.spclass.setSelection(2);
        // The lect_not_active toast shows, and the course chosen earlier no longer counts, so
        // start asks for a course again.
        await(() -> lecturer.getString(R.string.lect_not_active).equals(ShadowToast.getTextOfLatestToast()));
        refused(lecturer, R.string.choose_course);
    }
}
