/*
 * Tests BorrowActivity for student 6. A book is found through the search box's suggestions and
 * dates are filled in. Saving must close the screen with RESULT_OK the first time and be refused
 * the second time for the same book. The other test types fast enough that searches overlap, and
 * checks that only the last text's results remain. It waits on the future held in req instead of
 * polling.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import rw.mopay.model.Dual_data;

@RunWith(RobolectricTestRunner.class)
public class BorrowActivityTest extends AppTest {

    // Student 6 borrows: no other test reads that student's loans
    static BorrowActivity borrow() {
        return open(BorrowActivity.class, student(BorrowActivity.class, 6, "Samuel Nkurunziza", "1234ABCD", "", 2));
    }

    /** Searches and picks the first book the server finds. */
    static void pick(BorrowActivity borrow, String search) {
        // SearchView's inner auto-complete field holds the suggestion adapter and the item click
        // listener the test drives.
        SearchView.SearchAutoComplete box = borrow.srchbook.findViewById(R.id.search_src_text);
        borrow.srchbook.setQuery(search, false);
        await(() -> box.getAdapter().getCount() > 0);
        // The listener is called directly with position 0, which picks the first suggestion
        // without needing a shown dropdown.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Picking puts the title in the box, which searches again: the save button is back after it
        await(() -> borrow.btnsave.getVisibility() == View.VISIBLE);
    }

    /**
     * Both dates are typed as day-month-year before the click, so only the book choice decides
     * whether saving goes ahead.
     */
    static void save(BorrowActivity borrow) {
        borrow.borrow_date.setText("2-9-2024");
        borrow.return_date.setText("16-9-2024");
        borrow.btnsave.performClick();
    }

    @Test
    public void lendsAChosenBookOnceOnly() {
        BorrowActivity first = borrow();
        save(first);
        // Saving with no book picked shows this toast and the progress bar stays gone, so no
        // request was started.
        assertEquals(first.getString(R.string.choose_book_lend), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, first.prb.getVisibility());
        pick(first, "Algorithms");
        save(first);
        await(first::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        BorrowActivity second = borrow();
        pick(second, "Algorithms");
        save(second);
        // The refused save puts the save button back, and the test waits on that before reading
        // the toast.
        await(() -> second.btnsave.getVisibility() == View.VISIBLE);
        // The server's message is appended directly after the oops text.
        assertEquals(second.getString(R.string.oops) + "This book is already lent", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
    }

    @Test
    public void suggestsOnlyTheBooksOfTheTextInTheBox() throws Exception {
        BorrowActivity borrow = borrow();
        SearchView.SearchAutoComplete box = borrow.srchbook.findViewById(R.id.search_src_text);
        // Typed quickly: three searches in flight at once
        borrow.srchbook.setQuery("Alg", false);
        borrow.srchbook.setQuery("Algo", false);
        borrow.srchbook.setQuery("Algor", false);
        // Waits for the search stored last in req, then runs the looper so its result is
        // delivered. Exactly one suggestion must remain, so the earlier replies neither replaced
        // nor added to it.
        borrow.req.get(15, TimeUnit.SECONDS);
        pass(20);
        assertEquals(1, box.getAdapter().getCount());

        borrow.srchbook.setQuery("C# in", false);
        // A second search with a different text must replace the list, leaving only the book that
        // matches it.
        borrow.req.get(15, TimeUnit.SECONDS);
        pass(20);
        assertEquals(1, box.getAdapter().getCount());
        assertEquals("C# in Depth", ((Dual_data) box.getAdapter().getItem(0)).getText1());
    }
}
