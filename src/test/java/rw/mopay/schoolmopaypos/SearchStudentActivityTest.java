/*
 * Tests the student search screen in its three modes: text search, a card on the reader polled
 * through R6Manager, and NFC foreground dispatch on a phone without the reader. The who extra
 * chooses the screen that opens for a match: 0 discipline, 2 student, 3 payment, 4 library. The
 * screen finishes itself after starting that screen. The controller is kept in a field so that
 * each test's activity is torn down after the card has been lifted.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;

import com.velmetia.r6lib.R6Manager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchStudentActivityTest extends AppTest {
    /**
     * Stays null in any test that never calls search, which is why the teardown checks it.
     */
    ActivityController<SearchStudentActivity> controller;

    SearchStudentActivity search(int who) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchStudentActivity.class).putExtra("who", who);
        controller = Robolectric.buildActivity(SearchStudentActivity.class, intent).setup();
        return controller.get();
    }

    // Stops the card polling, as leaving the screen does
    @After
    public void close() {
        // The card is lifted before teardown, so polling during teardown finds nothing and no held
        // card carries over to the next test.
        R6Manager.holdCard(null);
        if (controller != null)
            controller.pause().stop().destroy();
    }

    Intent launched(SearchStudentActivity search, Class<?> screen) {
        // The wait is on finishing because the next screen is started, and the search closed, only
        // after the lookup reply arrives.
        await(search::isFinishing);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void textSearchFillsTheListAndAnItemOpensTheChosenScreen() {
        SearchStudentActivity search = search(2);
        // Unchecked means search by text; the last test checks the box for card mode.
        search.chksearchtype.setChecked(false);
        search.srchstudent.setQuery("Ingabire", false);
        search.btnsearch.performClick();
        await(() -> search.lvstudent.getCount() == 1);

        // Only the position matters here: item 0 is the single match.
        search.lvstudent.performItemClick(null, 0, 0);
        Intent next = launched(search, StudentActivity.class);
        // All these extras come from the server's record for the match; term and term_int are the
        // student's current term, not anything in the search intent.
        assertEquals(1, next.getIntExtra("student_id", 0));
        assertEquals("Grace Ingabire", next.getStringExtra("name"));
        assertEquals("GHA-2024-001", next.getStringExtra("regno"));
        assertEquals("Senior 4 MPCA", next.getStringExtra("class"));
        assertEquals("Second term", next.getStringExtra("term"));
        assertEquals(2, next.getIntExtra("term_int", 0));
    }

    @Test
    public void cardOnTheReaderOpensTheChosenScreen() {
        SearchStudentActivity search = search(0);
        // These card bytes belong to seeded student 6.
        R6Manager.holdCard(new byte[]{0x12, 0x34, (byte) 0xAB, (byte) 0xCD});
        Intent next = launched(search, DisciplineActivity.class);
        // The card is lifted right after the launch so it is not read again.
        R6Manager.holdCard(null);
        assertEquals(6, next.getIntExtra("student_id", 0));
        assertEquals("Samuel Nkurunziza", next.getStringExtra("name"));
    }

    @Test
    public void aCardLeftOnTheReaderOpensTheChosenScreenOnce() {
        SearchStudentActivity search = search(4);
        R6Manager.holdCard(new byte[]{0x0A, 0x1B, 0x2C, 0x3D});
        launched(search, LibraryActivity.class);
        // Three seconds, in which the reader reads the card again and a lookup would be answered
        for (int i = 0; i < 30; i++)
            pass(100);
        // Null means the lookups for the card still on the reader did not start the screen a
        // second time.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void nfcTagOnAPhoneWithoutTheReaderOpensTheChosenScreen() {
        ShadowNfcAdapter nfc = phoneWithNfc();
        SearchStudentActivity search = search(3);
        // The screen enables foreground dispatch for itself while it is resumed.
        assertSame(search, nfc.getEnabledActivity());

        // The test rebuilds the intent saved in the dispatch PendingIntent and adds a tag, as the
        // system would when it delivers a discovered tag.
        Intent dispatched = new Intent(shadowOf(nfc.getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag((byte) 0x0A, (byte) 0x1B, (byte) 0x2C, (byte) 0x3D));
        controller.newIntent(dispatched);
        Intent next = launched(search, PaymentActivity.class);
        assertEquals(3, next.getIntExtra("student_id", 0));
        assertEquals("Diane Mukamana", next.getStringExtra("name"));
    }

    @Test
    public void shortQueriesSendNothingAndServerMessagesShowAsWarnings() {
        SearchStudentActivity search = search(0);
        search.chksearchtype.setChecked(false);
        // After trimming, the query has two characters, so it is refused before anything is sent;
        // the progress bar stays INVISIBLE, not GONE.
        search.srchstudent.setQuery(" ab ", false);
        search.btnsearch.performClick();
        assertEquals(search.getString(R.string.sear_enter_three), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, search.prb.getVisibility());

        search.srchstudent.setQuery("zzz", false);
        search.btnsearch.performClick();
        await(() -> search.lnlwarning.getVisibility() == View.VISIBLE);
        // Server messages are shown with an Error: prefix, and the list stays empty.
        assertEquals("Error: No student matches zzz", search.txterror.getText().toString());
        assertEquals(0, search.lvstudent.getCount());

        search.chksearchtype.setChecked(true);
        // After the box is checked, an unknown card gives a warning naming its UID as uppercase
        // hex, and no screen is started.
        R6Manager.holdCard(new byte[]{(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF});
        await(() -> search.lnlwarning.getVisibility() == View.VISIBLE);
        assertEquals("Error: No student holds card DEADBEEF", search.txterror.getText().toString());
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
