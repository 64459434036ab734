/*
 * Tests boarding on the trip screen. A card is read either from the reader polled through
 * R6Manager or from an NFC tag. Each read is sent to the server, and a success dialog blocks
 * further scans until it is confirmed. The tests cover the bus filling up at its place count, NFC
 * boarding, a held card being sent only once, and a reused list row not keeping the previous
 * student's photo. SCAN_CARD must be true before any card is presented.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velmetia.r6lib.R6Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import rw.mopay.model.StudentModel;

/** The server counts boardings per bus, route and way a day: each test has its own bus, route and way. */
@RunWith(RobolectricTestRunner.class)
public class TransportActivityTest extends AppTest {

    /**
     * No route title or details are passed; the screen only needs the ids, plate, place count and
     * way.
     */
    static TransportActivity trip(int bus, String plate, int places, int route, int way) {
        return open(TransportActivity.class, new Intent(RuntimeEnvironment.getApplication(), TransportActivity.class)
                .putExtra("bus", bus).putExtra("bus_title", plate).putExtra("bus_place", places)
                .putExtra("route", route).putExtra("way", way));
    }

    /** Holds the card until it is read, then waits for the success dialog and closes it. */
    static void board(TransportActivity bus, byte[] card) {
        R6Manager.holdCard(card);
        // Either condition ends the wait, because a fast reply can hide the progress bar before
        // the wait first looks at it.
        await(() -> bus.prb.getVisibility() == View.VISIBLE || bus.pending);
        R6Manager.holdCard(null);
        await(() -> boarded(bus));
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }

    /** The reply has come (the progress bar is gone) and the success dialog holds further scans. */
    static boolean boarded(TransportActivity bus) {
        // pending alone is not enough, because the progress bar shows while the request is still
        // running.
        return bus.pending && bus.prb.getVisibility() != View.VISIBLE;
    }

    @Test
    public void boardsCardsUntilTheBusIsFull() {
        TransportActivity bus = trip(2, "RAC 456 B", 2, 2, 1);
        await(() -> bus.SCAN_CARD);
        board(bus, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        // The count text is padded, hence the trim.
        assertEquals("1", bus.txtstcount.getText().toString().trim());
        board(bus, new byte[]{0x04, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6});
        // With 2 places, the second boarding marks the bus full.
        assertEquals(bus.getString(R.string.trans_full), bus.txtinfo.getText().toString());

        // A third card is not read any more: nothing is sent (prb stays hidden), the screen still says full
        R6Manager.holdCard(new byte[]{0x0A, 0x1B, 0x2C, 0x3D});
        // 1200 ms gives the reader time to read the third card, which is then ignored.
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

        // The tag reaches the screen through onNewIntent, the same path as foreground dispatch.
        bus.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag((byte) 0x7F, (byte) 0x3E, (byte) 0x2D, (byte) 0x1C)));
        await(() -> boarded(bus));
        assertEquals("1", bus.txtstcount.getText().toString().trim());
    }

    @Test
    public void aCardHeldWhileItsBoardingIsSentIsSentOnce() throws InterruptedException {
        TransportActivity bus = trip(1, "RAD 123 A", 30, 2, 1);
        await(() -> bus.SCAN_CARD);
        // The reader reads the held card three times before the screen handles the first read
        R6Manager.holdCard(new byte[]{0x12, 0x34, (byte) 0xAB, (byte) 0xCD});
        // Unlike pass, Thread.sleep blocks the test thread without running the looper, so several
        // reads of the same card queue up before any is handled.
        Thread.sleep(1200);
        R6Manager.holdCard(null);
        await(() -> boarded(bus));
        pass(1500);
        // After the dialog, and once 1500 ms have passed, the screen is back to asking for a card,
        // and the count shows a single boarding.
        assertEquals(bus.getString(R.string.tap_card), bus.txtinfo.getText().toString());
        assertEquals("1", bus.txtstcount.getText().toString().trim());
    }

    @Test
    public void aReusedRowShowsNoPhotoForAStudentWithoutOne() {
        phoneWithNfc();
        TransportActivity bus = trip(1, "RAD 123 A", 30, 2, 0);
        await(() -> bus.SCAN_CARD);
        bus.students.add(new StudentModel(1, "Grace Ingabire", "GHA-2024-001", "Senior 4 MPCA", "grace.jpg"));
        bus.students.add(new StudentModel(6, "Samuel Nkurunziza", "GHA-2024-006", "Senior 5 HEGB", ""));
        // A null convertView makes the adapter inflate a new row; the first student's photo is
        // loaded into it later, replacing the placeholder.
        View row = bus.adapter.getView(0, null, bus.lvstudent);
        ImageView img = row.findViewById(R.id.profile_image);
        Drawable placeholder = img.getDrawable();
        await(() -> img.getDrawable() != placeholder);
        Drawable grace = img.getDrawable();
        // Binding a student without a photo into the same row must replace the photo left by the
        // previous student.
        bus.adapter.getView(1, row, bus.lvstudent);
        assertNotSame(grace, img.getDrawable());
    }
}
