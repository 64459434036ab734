/*
 * Opens the payment screen for seeded students. It checks the expected, paid, remaining and
 * transport amounts rendered from the server reply, with thousands separators. It also checks that
 * a server error is shown in the error line and leaves the amount lines empty.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest extends AppTest {

    @Test
    public void showsTheFeesFromTheServer() {
        // seed: student 4, term 2: fees 150000 + 20000, paid 160000 + 20000, transport 2000
        PaymentActivity pay = open(PaymentActivity.class, student(PaymentActivity.class, 4, "Olivier Kamanzi", "", "olivier.jpg", 2));
        // The transport line is the signal that the reply has been applied; the other lines are
        // read only after it has text.
        await(() -> pay.txttransport.getText().length() > 0);
        assertEquals("Expected amount: 170,000", pay.txtexpectedamount.getText().toString());
        assertEquals("Paid amount: 180,000", pay.txtpaidamount.getText().toString());
        // Remaining is expected minus paid: 170000 - 180000 = -10000, shown with its sign and a
        // separator.
        assertEquals("Remaining amount: -10,000", pay.txtremainingamount.getText().toString());
        assertEquals("Transport balance: 2,000", pay.txttransport.getText().toString());
        assertEquals(View.GONE, pay.txterror.getVisibility());
    }

    @Test
    public void aServerErrorShowsInTheErrorLine() {
        // seed: student 2 has no fees for term 1
        PaymentActivity pay = open(PaymentActivity.class, student(PaymentActivity.class, 2, "Patrick Niyonzima", "04D4E5F6", "patrick.jpg", 1));
        // Term 1 is passed as the last argument, and the seed has no fees for it.
        await(() -> pay.txterror.getVisibility() == View.VISIBLE);
        assertEquals("Error: No fees set for First term", pay.txterror.getText().toString());
        // On an error the amount lines are never filled, so they keep their empty text.
        assertEquals("", pay.txtexpectedamount.getText().toString());
    }
}
