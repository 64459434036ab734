/*
 * Tests the leave screens. LeavesActivity lists the operator's leaves with reason, both dates as
 * year-month-day, and status. A request filled in RequestActivity closes with RESULT_OK and
 * appears as the last row once LeavesActivity receives that result and reloads. A reason that is
 * too short is refused before anything is sent.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rw.mopay.Adapter.LeaveAdapter;

@RunWith(RobolectricTestRunner.class)
public class LeavesActivityTest extends AppTest {

    /** The row the list's own adapter shows for a position. */
    static LeaveAdapter.MyViewHolder row(LeavesActivity leaves, int position) {
        // Creates and binds a fresh holder instead of reading a shown child, so any position can
        // be checked whether or not it is laid out.
        RecyclerView list = leaves.findViewById(R.id.recycler_view);
        LeaveAdapter adapter = (LeaveAdapter) list.getAdapter();
        LeaveAdapter.MyViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    static int count(LeavesActivity leaves) {
        return ((RecyclerView) leaves.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void listsTheOperatorsLeavesWithBothDates() {
        LeavesActivity leaves = open(LeavesActivity.class, null);
        await(() -> count(leaves) > 0);
        // seed: leave 1 of user 1, annual, 7-10-2024 to 9-10-2024, accepted
        LeaveAdapter.MyViewHolder first = row(leaves, 0);
        assertEquals("Annual family visit", first.reason.getText().toString());
        // The list shows dates as padded year-month-day, and from and to must differ, so one date
        // is not shown in both places.
        assertEquals("2024-10-07", first.from_date.getText().toString());
        assertEquals("2024-10-09", first.to_date.getText().toString());
        assertNotEquals(first.from_date.getText().toString(), first.to_date.getText().toString());
        assertEquals("Accepted", first.status.getText().toString());
    }

    @Test
    public void aNewRequestClosesWithOkAndShowsAfterTheReload() {
        LeavesActivity leaves = open(LeavesActivity.class, null);
        await(() -> count(leaves) > 0);
        leaves.button.performClick();
        // The form's intent is read from the started-for-result record and is used both to open
        // RequestActivity and to hand the result back.
        Intent form = shadowOf(leaves).getNextStartedActivityForResult().intent;
        RequestActivity request = open(RequestActivity.class, form);

        // Type position 0 shows in the list as "Sick leave", as checked below.
        request.sptype.setSelection(0);
        request.etreason.setText("Medical check-up in Kigali");
        request.etdays.setText("2");
        // Dates are typed as day-month-year and come back in the list as padded year-month-day.
        request.etfrom.setText("4-11-2024");
        request.etto.setText("5-11-2024");
        request.etaddress.setText("Kigali, Remera");
        request.save.performClick();
        await(request::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        assertEquals(request.getString(R.string.req_success), ShadowToast.getTextOfLatestToast());

        // The count is taken before the result is delivered, and the new row is read at that old
        // count, e.g. three rows before puts the new one at index 3.
        int before = count(leaves);
        // Delivers RESULT_OK to LeavesActivity as if the form had returned, which must reload the
        // list with one more row.
        shadowOf(leaves).receiveResult(form, Activity.RESULT_OK, null);
        await(() -> count(leaves) == before + 1);
        LeaveAdapter.MyViewHolder added = row(leaves, before);
        assertEquals("Medical check-up in Kigali", added.reason.getText().toString());
        assertEquals("Sick leave", added.type.getText().toString());
        assertEquals("2024-11-04", added.from_date.getText().toString());
        assertEquals("2024-11-05", added.to_date.getText().toString());
        assertEquals("Pending", added.status.getText().toString());
    }

    @Test
    public void aShortReasonIsRefusedAndNothingSent() {
        RequestActivity request = open(RequestActivity.class, null);
        // Only the reason and dates are set. The short reason is refused with the same
        // dis_reason_err text the discipline screen uses, and no request starts.
        request.etreason.setText(" sick ");
        request.etfrom.setText("4-11-2024");
        request.etto.setText("5-11-2024");
        request.save.performClick();
        assertEquals(request.getString(R.string.dis_reason_err), request.etreason.getError().toString());
        assertEquals(View.GONE, request.prb.getVisibility());
        assertEquals(View.VISIBLE, request.save.getVisibility());
    }
}
