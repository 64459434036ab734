/*
 * Tests the trip start screen. The bus and route spinners are filled from the server in an
 * AsyncTask, and the start button needs a bus. Once a bus, a route and a way are chosen, the
 * screen starts TransportActivity with the chosen ids, titles, places, route details and way, then
 * finishes.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTransportActivityTest extends AppTest {

    @Test
    public void startsATripOnTheChosenBusRouteAndWay() {
        // The request waits until the button has been tried with no bus yet
        List<Runnable> held = new ArrayList<>();
        // Queuing the tasks instead of running them keeps the spinners empty, so the first click
        // meets the no-bus case.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        StartTransportActivity start = open(StartTransportActivity.class, null);
        start.btnstart.performClick();
        assertEquals(start.getString(R.string.select_bus), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        // The default executor is restored first, and the queued tasks then run on the real thread
        // pool so the lists load.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);

        // The seed has two buses and two routes.
        await(() -> start.spbus.getCount() == 2 && start.sproute.getCount() == 2);
        start.spbus.setSelection(1);
        start.sproute.setSelection(1);
        // Choosing index 1 in every spinner gives bus 2 with 2 places, route 2 and way 1 in the
        // extras below.
        start.spway.setSelection(1);
        start.btnstart.performClick();
        Intent trip = shadowOf(start).getNextStartedActivity();
        assertEquals(TransportActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(2, trip.getIntExtra("bus", 0));
        assertEquals("RAC 456 B", trip.getStringExtra("bus_title"));
        assertEquals(2, trip.getIntExtra("bus_place", 0));
        assertEquals(2, trip.getIntExtra("route", 0));
        assertEquals("Remera", trip.getStringExtra("route_title"));
        assertEquals("Remera - Kisimenti - School", trip.getStringExtra("route_details"));
        assertEquals(1, trip.getIntExtra("way", 0));
        assertTrue(start.isFinishing());
    }
}
