/*
 * Exercises the home screen under Robolectric. Each tile must start its own screen, and the five
 * search tiles must all start the student search, each with a different who code. Sign-out must
 * empty the default shared preferences and return to login. A reader that fails to initialise must
 * not stop the tiles from working. A separate test checks that FontChangeCrawler reaches text
 * views several view groups deep.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import com.velmetia.r6lib.R6Manager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void eachTileOpensItsScreenAndSignOutReturnsToLogin() {
        MainActivity main = open(MainActivity.class, null);
        // The array order is part of the contract, because the index is asserted as the who extra:
        // discipline 0, permission 1, students 2, payment 3, library 4. SearchStudentActivityTest
        // relies on the same codes, for example 0 opening DisciplineActivity and 4 opening
        // LibraryActivity.
        View[] search = {main.lnldiscipline, main.lnlpermission, main.lnlstudents, main.lnlpayment, main.lnllibrary};
        for (int who = 0; who < search.length; who++) {
            search[who].performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(SearchStudentActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(who, next.getIntExtra("who", -1));
        }
        View[] tiles = {main.lnltransport, main.lnlattendance, main.lnldailyattendance, main.lnlleaves};
        Class<?>[] screens = {StartTransportActivity.class, LecturerActivity.class, DailyAttendanceActivity.class, LeavesActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.btnlogout.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The whole default preference store must be empty after sign-out, not only some login
        // keys.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getAll().isEmpty());
    }

    @Test
    public void tilesOpenTheirScreensWhenTheReaderFailsToOpen() {
        // initResult is static and outlives this test, so the finally block must put it back to 0
        // or every later test in the JVM would start with a failing reader.
        R6Manager.initResult = 1;
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            main.get().lnlleaves.performClick();
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            // The null check turns a missing start into a readable assertion failure instead of a
            // NullPointerException.
            assertEquals(LeavesActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
            // The activity is torn down fully before initResult is reset, so it never sees the
            // changed value in a later lifecycle step.
            main.pause().stop().destroy();
        } finally {
            R6Manager.initResult = 0;
        }
    }

    @Test
    public void fontCrawlerReachesTextViewsInNestedGroups() {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        FrameLayout inner = new FrameLayout(root.getContext());
        LinearLayout innermost = new LinearLayout(root.getContext());
        TextView nested = new TextView(root.getContext());
        Button top = new Button(root.getContext());
        innermost.addView(nested);
        inner.addView(innermost);
        root.addView(inner);
        root.addView(top);

        // Button is a TextView subclass, so the crawler must change it as well as the TextView
        // nested three groups down inside the FrameLayout.
        new FontChangeCrawler(Typeface.MONOSPACE).replaceFonts(root);
        assertSame(Typeface.MONOSPACE, nested.getTypeface());
        assertSame(Typeface.MONOSPACE, top.getTypeface());
    }
}
