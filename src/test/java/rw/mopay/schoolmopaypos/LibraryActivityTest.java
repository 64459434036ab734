/*
 * Tests LibraryActivity for student 1. Its loans are listed: a loan still out shows its return
 * button, and a returned one shows the returned label instead. Pressing return and confirming the
 * dialog must turn that row into the returned state.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest extends AppTest {

    /** The shown row of the book with this title, or null. */
    static View row(LibraryActivity library, String title) {
        RecyclerView list = library.findViewById(R.id.recycler_view);
        // Only children currently laid out are searched, so a row that is off screen or not yet
        // loaded gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.name)).getText().toString()))
                return row;
        }
        return null;
    }

    /**
     * A returned loan shows the status label with the returned text and hides its return button.
     */
    static void showsReturned(LibraryActivity library, View row) {
        TextView status = row.findViewById(R.id.status);
        assertEquals(library.getString(R.string.returned), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnStatus).getVisibility());
    }

    @Test
    public void listsTheLoansAndReturnsTheBorrowedBook() {
        // Seed student 1: loan 1 ("A Brief History of Time") is out, loan 2 came back
        LibraryActivity library = open(LibraryActivity.class,
                student(LibraryActivity.class, 1, "Grace Ingabire", "04A1B2C3", "", 2));
        await(() -> row(library, "A Brief History of Time") != null && row(library, "Things Fall Apart") != null);
        View out = row(library, "A Brief History of Time");
        assertEquals(View.VISIBLE, out.findViewById(R.id.btnStatus).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.status).getVisibility());
        showsReturned(library, row(library, "Things Fall Apart"));

        out.findViewById(R.id.btnStatus).performClick();
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // The row is looked up again on each check, because the list may bind the title to a
        // different view after the change.
        await(() -> row(library, "A Brief History of Time").findViewById(R.id.btnStatus).getVisibility() == View.GONE);
        showsReturned(library, row(library, "A Brief History of Time"));
    }
}
