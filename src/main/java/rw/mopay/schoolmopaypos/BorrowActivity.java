/*
 * Records a book loan for one student. The screen is filled from the launching intent's extras. A
 * search box fetches matching books from the server once its text is longer than two characters,
 * and picking a suggestion sets book_id and shows that book's title and author. Two date fields
 * each open a date picker and hold the chosen day as unpadded day-month-year text. The save button
 * checks that a book is chosen and that both dates are filled, then posts the loan; a reply with a
 * success key returns RESULT_OK and closes the screen. bookList is shared by the search callback,
 * the suggestion click listener and BookSearchAdapter, so a suggestion's position indexes the same
 * element in all three.
 */
package rw.mopay.schoolmopaypos;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.model.Dual_data;
import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class BorrowActivity extends AppCompatActivity {
    private static final String TAG = StudentActivity.class.getSimpleName();
    CircleImageView profile_image;
    TextView txtstname, txtstregno, txtstclass, txttitle, txtauthor, txtcountdown;
    SharedPreferences preferences;
    /**
     * Base of every request URL; profile photos are fetched from a path that goes one level above
     * it through "../assets/images/profile/".
     */
    String server = "https://school-api.example/api/";
    String card = "";
    Button btnsave;
    /**
     * Filled with today's date each time a date field gains focus and used as the picker's
     * starting day; mMonth is zero-based, as Calendar returns it.
     */
    private int mYear, mMonth, mDay;
    ProgressBar prb;
    /**
     * Backing list for the suggestion dropdown; emptied before each search and refilled from the
     * reply.
     */
    ArrayList<Dual_data> bookList = new ArrayList<>();
    ArrayAdapter adapter;
    SearchView srchbook;
    EditText borrow_date, return_date;
    /**
     * 0 means no book has been picked yet; the save button will not post while it is 0.
     */
    int book_id = 0;
    /**
     * Replaced by a new HttpRequest for each image load, search and save.
     */
    HttpRequest req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The adapter must exist before populateView, which attaches it to the search box's text
        // field.
        adapter = new BookSearchAdapter();
        populateView();
    }

    public void populateView() {
        srchbook = findViewById(R.id.srchbook);
        txtcountdown = findViewById(R.id.txtcountdown);
        profile_image = findViewById(R.id.profile_image);
        txtstname = findViewById(R.id.txtstname);
        txtstclass = findViewById(R.id.txtstclass);
        txtstregno = findViewById(R.id.txtstregno);
        borrow_date = findViewById(R.id.bw_date_from);
        return_date = findViewById(R.id.bw_date_to);
        txttitle = findViewById(R.id.txttitle);
        txtauthor = findViewById(R.id.txtauthor);
        prb = findViewById(R.id.prb);
        prb.setVisibility(ProgressBar.GONE);
        btnsave = findViewById(R.id.btnSave);

        card = getIntent().getStringExtra("card");
        String photo = getIntent().getStringExtra("photo");

        // The photo is loaded only when the extra is longer than three characters, so "abc" is
        // skipped and "a.jpg" is loaded.
        if (photo.length() > 3) {
            String photo_url = server + "../assets/images/profile/" + photo;
            req = new HttpRequest(this);
            req.image(profile_image, photo_url);
        }

        txtstregno.setText("Reg Number: " + getIntent().getStringExtra("regno"));
        txtstname.setText(getIntent().getStringExtra("name"));
        txtstclass.setText("Class: " + getIntent().getStringExtra("class"));

        // SearchView's inner text field is a SearchAutoComplete; giving it the adapter makes the
        // search results appear as a dropdown under the box.
        SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) srchbook.findViewById(R.id.search_src_text);
        autoComplete.setAdapter(adapter);
        autoComplete.setOnItemClickListener((adapterView, view, i, l) -> {
            // Position i indexes bookList directly, because the adapter's getCount and getItem
            // read that same list.
            Dual_data book = bookList.get(i);
            book_id = book.getId();
            txtauthor.setText(getString(R.string.lbl_author) + book.getText2());
            txttitle.setText(getString(R.string.lbl_title) + book.getText1());
            // Passing false writes the title into the box without calling onQueryTextSubmit; the
            // text change still reaches onQueryTextChange, so a title longer than two characters
            // starts another search.
            srchbook.setQuery(book.getText1(), false);

        });
        srchbook.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Searches begin at three characters: "ab" sends nothing, "abc" sends a request,
                // and each later change sends a new one.
                if (newText.length() > 2) {
                    searchbook(newText);
                }
                return false;
            }
        });

        // Process to get Current Date
        borrow_date.setOnFocusChangeListener((view, b) -> {
            // b is true when the field gains focus, so the picker opens on each focus gain and
            // starts at today's date.
            if (b) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                // Launch Date Picker Dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            // monthOfYear is zero-based, hence the +1; day 5 with monthOfYear 2 is
                            // written as "5-3-" followed by the year, with no zero padding.
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Display Selected date in textbox
                                borrow_date.setText((dayOfMonth) + "-" + (monthOfYear + 1) + "-" + year);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Same flow as the borrow date field, but writing into return_date; both pickers start
        // from today because the fields are refilled on each focus gain.
        return_date.setOnFocusChangeListener((view, b) -> {
            if (b) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                // Launch Date Picker Dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Display Selected date in textbox

                                return_date.setText((dayOfMonth) + "-" + (monthOfYear + 1) + "-" + year);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Save to server
        btnsave.setOnClickListener(view -> {
            // Checks run in order (book, then borrow date, then return date), and only the first
            // failure is reported. A length under three rejects blank text, while any picker
            // output such as "1-1-" plus the year passes.
            if (book_id == 0) {
                Toast.makeText(this, getString(R.string.choose_book_lend), Toast.LENGTH_LONG).show();
            } else if (borrow_date.getText().toString().trim().length() < 3) {
                borrow_date.setError(getString(R.string.choose_borrow_date));
                borrow_date.requestFocus();
            } else if (return_date.getText().toString().trim().length() < 3) {
                return_date.setError(getString(R.string.choose_return_date));
                return_date.requestFocus();
            } else {
                String bdate = borrow_date.getText().toString().trim();
                String rdate = return_date.getText().toString().trim();
                save(book_id, bdate, rdate);
            }
        });
    }

    /**
     * Empties the suggestions at once, then asks the server for books of the current school
     * matching the query. The reply refills bookList and refreshes the dropdown.
     */
    private void searchbook(final String query) {
        req = new HttpRequest(this);
        // The path is the school id stored under H_SK_ID (0 when unset) followed by the query
        // text, encoded as one path segment.
        String url = server + "get_book/" + preferences.getInt("H_SK_ID", 0) + "/" + Uri.encode(query);
        Log.e("URL", url);
        // Clearing and notifying before the request keeps the dropdown from offering titles from
        // the previous query while this one is pending.
        bookList.clear();
        adapter.notifyDataSetChanged();
        req.progress(prb).hide(btnsave).get(url, JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                // Only the reply for the text now in the box is used, so replies to earlier
                // keystrokes still in flight add nothing to the list.
                if (!query.equals(srchbook.getQuery().toString())) return;
                // A null object means no JSON reply was obtained; status carries the text shown
                // after the error label.
                if (object == null) {
                    Toast.makeText(BorrowActivity.this, getString(R.string.lbl_error) + status, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Keys are checked in order: "error", then "books", then "message". A
                        // reply holding both "error" and "books" therefore only shows the error.
                        if (object.has("error")) {
                            Toast.makeText(BorrowActivity.this, getString(R.string.lbl_error) + object.getString("error"), Toast.LENGTH_LONG).show();

                        } else if (object.has("books")) {
                            JSONArray books = object.getJSONArray("books");
                            for (int i = 0; i < books.length(); i++) {
                                JSONObject book = books.getJSONObject(i);
                                // Each book becomes Dual_data(id, title, author), with text1 the
                                // title and text2 the author, as the click listener and getView
                                // read them. A missing key throws JSONException, which stops the
                                // loop with the earlier books kept but skips the refresh below.
                                bookList.add(new Dual_data(book.getInt("id"), book.getString("title"), book.getString("author")));
                            }
                            adapter.notifyDataSetChanged();

                        } else {
                            Toast.makeText(BorrowActivity.this, getString(R.string.lbl_error) + object.getString("message"), Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts the loan as a form map. The dates are sent as the picked text; student_id comes from
     * the intent, and school_id and created_by come from preferences; each of these ids is 0 when
     * absent.
     */
    private void save(int book, String bdate, String rdate) {

        Map map = new HashMap();
        map.put("borrow_date", bdate);
        map.put("return_due_date", rdate);
        map.put("book_id", book);
        map.put("student_id", getIntent().getIntExtra("student_id", 0));
        map.put("school_id", preferences.getInt("H_SK_ID", 0));
        map.put("created_by", preferences.getInt("soma_id", 0));

        req = new HttpRequest(this);
        req.progress(prb).hide(btnsave).post(server + "save_borrow_book", map, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                if (object == null) {
                    Snackbar.make(btnsave, getString(R.string.lbl_error) + status, Snackbar.LENGTH_LONG).show();
                } else {
                    try {
                        // An error or message reply is shown both as a toast and as a snackbar
                        // anchored to the save button.
                        if (object.has("error")) {
                            Toast.makeText(BorrowActivity.this, getString(R.string.oops) + object.getString("error"), Toast.LENGTH_LONG).show();
                            Snackbar.make(btnsave, getString(R.string.lbl_error) + object.getString("error"), Snackbar.LENGTH_LONG).show();
                        } else if (object.has("success")) {
                            Toast.makeText(BorrowActivity.this, getString(R.string.book_borrowed), Toast.LENGTH_LONG).show();
                            // Setting the result before finish lets the calling activity learn
                            // that a loan was saved.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(BorrowActivity.this, getString(R.string.oops) + object.getString("message"), Toast.LENGTH_LONG).show();
                            Snackbar.make(btnsave, getString(R.string.lbl_error) + object.getString("message"), Snackbar.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reads bookList directly in getCount, getItem and getView, so calling notifyDataSetChanged
     * after changing the list is enough to refresh the dropdown.
     */
    private class BookSearchAdapter extends ArrayAdapter {
        public BookSearchAdapter() {
            super(BorrowActivity.this, R.layout.two_row, bookList);
        }

        @Override
        public int getCount() {
            return bookList.size();
        }

        @Override
        public Dual_data getItem(int i) {
            return bookList.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // A recycled row is reused when one is passed in; two_row is inflated only when there
            // is none.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.two_row, viewGroup, false);
            }
            TextView txt1 = v.findViewById(R.id.txt1);
            TextView txt2 = v.findViewById(R.id.txt2);

            Dual_data data = bookList.get(i);
            txt1.setText(data.getText1());
            txt2.setText(data.getText2());

            return v;
        }
    }

}
