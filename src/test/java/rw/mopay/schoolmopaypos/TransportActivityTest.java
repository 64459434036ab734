package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velmetia.r6lib.R6Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The server counts boardings per bus, route and way a day: each test has its own bus, route and way. */
@RunWith(RobolectricTestRunner.class)
public class TransportActivityTest extends AppTest {

    static TransportActivity trip(int bus, String plate, int places, int route, int way) {
        return open(TransportActivity.class, new Intent(RuntimeEnvironment.getApplication(), TransportActivity.class)
                .putExtra("bus", bus).putExtra("bus_title", plate).putExtra("bus_place", places)
                .putExtra("route", route).putExtra("way", way));
    }

    /** Holds the card until it is read, then waits for the success dialog and closes it. */
    static void board(TransportActivity bus, byte[] card) {
        R6Manager.holdCard(card);
        await(() -> bus.prb.getVisibility() == View.VISIBLE || bus.pending);
        R6Manager.holdCard(null);
        await(() -> bus.pending);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }

    @Test
    public void boardsCardsUntilTheBusIsFull() {
        TransportActivity bus = trip(2, "RAC 456 B", 2, 2, 1);
        await(() -> bus.SCAN_CARD);
        board(bus, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        assertEquals("1", bus.txtstcount.getText().toString().trim());
        board(bus, new byte[]{0x04, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6});
        assertEquals(bus.getString(R.string.trans_full), bus.txtinfo.getText().toString());

        // A third card is not read any more: nothing is sent (prb stays hidden), the screen still says full
        R6Manager.holdCard(new byte[]{0x0A, 0x1B, 0x2C, 0x3D});
        pass(1200);
        R6Manager.holdCard(null);
        assertEquals(View.GONE, bus.prb.getVisibility());
        assertEquals(bus.getString(R.string.trans_full), bus.txtinfo.getText().toString());
        assertEquals("2", bus.txtstcount.getText().toString().trim());
    }

    @Test
    public void boardsByNfcOnAPhoneWithoutTheReader() {
        ShadowNfcAdapter nfc = phoneWithNfc();
        TransportActivity bus = trip(1, "RAD 123 A", 30, 1, 0);
        await(() -> bus.SCAN_CARD);
        assertSame(bus, nfc.getEnabledActivity());

        bus.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag((byte) 0x7F, (byte) 0x3E, (byte) 0x2D, (byte) 0x1C)));
        await(() -> bus.pending);
        assertEquals("1", bus.txtstcount.getText().toString().trim());
    }
}
