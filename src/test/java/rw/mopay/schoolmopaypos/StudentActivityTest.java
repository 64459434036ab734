/*
 * Tests card assignment on the student screen, for seeded student 4. A card comes either from the
 * reader, held through R6Manager until the card panel hides, or from an NFC tag delivered through
 * onNewIntent. The server refuses a card already assigned to another student, and the screen shows
 * that refusal in a snackbar. Changing an existing card first asks for confirmation in a
 * SweetAlertDialog. Once a card is assigned, the search for a card ends and later tags are
 * ignored.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velmetia.r6lib.R6Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudentActivityTest extends AppTest {

    /**
     * An empty card string means the student has no card, so the button offers assignment instead
     * of change.
     */
    static StudentActivity screen(String card) {
        return open(StudentActivity.class, student(StudentActivity.class, 4, "Olivier Kamanzi", card, "", 2));
    }

    /** Holds the card to the reader until the screen has read it. */
    static void read(StudentActivity a, byte[] uid) {
        R6Manager.holdCard(uid);
        // The card panel hides once the read has been taken. The card is then lifted so it is not
        // read again.
        await(() -> a.lnlcard.getVisibility() == View.GONE);
        R6Manager.holdCard(null);
    }

    @Test
    public void assignsACardOnTheReaderButNotOneAnotherStudentHolds() {
        StudentActivity a = screen("");
        a.btnassigncard.performClick();
        // No confirmation is asked when the student has no card yet.
        assertNull(ShadowDialog.getLatestDialog());
        read(a, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}); // Grace Ingabire's
        await(() -> a.findViewById(R.id.snackbar_text) != null);
        // The snackbar shows the lbl_error string followed by the server's message, and the button
        // stays enabled with its old label so the operator can try again.
        assertEquals(a.getString(R.string.lbl_error) + "Card already assigned to Grace Ingabire",
                ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(a.getString(R.string.ui_assign_card), a.btnassigncard.getText().toString());
        assertTrue(a.btnassigncard.isEnabled());

        a.btnassigncard.performClick();
        read(a, new byte[]{(byte) 0xB7, 0x3D, (byte) 0x91, 0x6E});
        await(() -> ShadowToast.showedToast(a.getString(R.string.card_assigned)));
        assertEquals(a.getString(R.string.change_card), a.btnassigncard.getText().toString());
        // The four UID bytes are stored as uppercase hex without separators.
        assertEquals("B73D916E", a.card);
    }

    @Test
    public void changesACardByNfcOnAPhoneAfterConfirming() throws Exception {
        ShadowNfcAdapter nfc = phoneWithNfc();
        StudentActivity a = screen("B73D916E");
        assertEquals(a.getString(R.string.change_card), a.btnassigncard.getText().toString());
        a.btnassigncard.performClick();
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Only after confirming does the card panel show and the search begin.
        assertEquals(View.VISIBLE, a.lnlcard.getVisibility());

        // the phone reads a tag and hands it over through the screen's foreground dispatch
        nfc.getIntent().send(a, 0, new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag((byte) 0xC8, (byte) 0x52, (byte) 0x0F, (byte) 0xA4)));
        a.onNewIntent(shadowOf(a).getNextStartedActivity());
        await(() -> ShadowToast.showedToast(a.getString(R.string.card_assigned)));
        assertEquals("C8520FA4", a.card);
    }

    @Test
    public void aTagAfterTheCardIsAssignedAssignsNothingMore() {
        phoneWithNfc();
        StudentActivity a = screen("");
        a.btnassigncard.performClick();
        a.onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag((byte) 0x3C, (byte) 0x4D, (byte) 0x5E, (byte) 0x6F)));
        await(() -> ShadowToast.showedToast(a.getString(R.string.card_assigned)));
        // The search has ended, so a later tag is not assigned
        a.onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag((byte) 0x7A, (byte) 0x6B, (byte) 0x5C, (byte) 0x4D)));
        // pending going false shows the second tag has been handled; the card must still be the
        // first one.
        await(() -> !a.pending);
        assertEquals("3C4D5E6F", a.card);
    }
}
