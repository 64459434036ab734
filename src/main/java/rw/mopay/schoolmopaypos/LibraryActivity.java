/*
 * Shows one student's library borrowing history. The student's details arrive as extras on the
 * launching Intent, and the records are fetched from the server into a RecyclerView.
 * getLibraryHistory is the only loader. It runs when the screen is created, on swipe-to-refresh,
 * when BorrowActivity finishes with RESULT_OK, and when the adapter calls refreshList. Each load
 * empties and refills bookList, the list the adapter was built with, and then notifies the
 * adapter. The school id comes from default shared preferences under "H_SK_ID", and the student id
 * comes from the Intent.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.Adapter.BookAdapter;
import rw.mopay.model.BookRecord;
import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class LibraryActivity extends AppCompatActivity implements BookAdapter.RefreshCallback {

    private static final String TAG = StudentActivity.class.getSimpleName();
    SharedPreferences preferences;
    String server = MainActivity.SERVER;
    LinearLayout lnlcard;
    SwipeRefreshLayout swipe;
    TextView txtstregno, txtstname, txtstclass, txtcountdown;
    ProgressBar prb;

    CircleImageView profile_image;
    HttpRequest req;
    Button  btnBorrow, btnReturn;
    String card = "";
    private BookAdapter mAdapter;
    private RecyclerView recyclerView;

    /**
     * The adapter is built around this exact list object, so it is cleared and refilled in place
     * and never reassigned; a new list would not reach the adapter.
     */
    private List<BookRecord> bookList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        populateView();
    }

    public void populateView(){
        txtcountdown = findViewById(R.id.txtcountdown);
        prb = findViewById(R.id.prb);
        profile_image = findViewById(R.id.profile_image);



        txtstname = findViewById(R.id.txtstname);
        txtstclass = findViewById(R.id.txtstclass);
        swipe = findViewById(R.id.swipe);


        txtstregno = findViewById(R.id.txtstregno);
        btnBorrow = findViewById(R.id.btnborrow);


        String photo = getIntent().getStringExtra("photo");
        // The photo is requested only when the file name is longer than three characters, so "abc"
        // is skipped and "a.png" is loaded; otherwise the layout's own image stays.
        if(photo.length()>3){
            // The "../" steps up from the API folder of SERVER to the site's assets folder, so the
            // image path sits beside the API path rather than under it.
            String photo_url = server+"../assets/images/profile/"+photo;
            req = new HttpRequest(this);
            req.image(profile_image, photo_url);
        }
        txtstregno.setText(getString(R.string.reg_number) + " " + getIntent().getStringExtra("regno"));
        txtstname.setText(getIntent().getStringExtra("name"));
        txtstclass.setText(getString(R.string.classe)+" "+getIntent().getStringExtra("class"));
        card = getIntent().getStringExtra("card");

        recyclerView = findViewById(R.id.recycler_view);
        // The override only calls super, so rows are built exactly as BookAdapter builds them; the
        // activity is passed for both of the last two arguments and also implements
        // BookAdapter.RefreshCallback.
        mAdapter = new BookAdapter(bookList, this, this) {
            @Override
            public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return super.onCreateViewHolder(parent, viewType);
            }
        };

        swipe.setOnRefreshListener(() -> {
            getLibraryHistory();
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // The first load runs after the adapter is attached, so the notifyDataSetChanged in the
        // callback reaches a RecyclerView that is already showing it.
        getLibraryHistory();

        // The student's extras are forwarded unchanged, and student_id falls back to 0 when it is
        // absent; onActivityResult reloads on RESULT_OK without checking the request code 0 used
        // here.
        btnBorrow.setOnClickListener(view -> {
            Intent intent = new Intent(this, BorrowActivity.class);
            intent.putExtra("name", getIntent().getStringExtra("name"));
            intent.putExtra("class", getIntent().getStringExtra("class"));
            intent.putExtra("regno", getIntent().getStringExtra("regno"));
            intent.putExtra("photo", getIntent().getStringExtra("photo"));
            intent.putExtra("student_id", getIntent().getIntExtra("student_id", 0));
            startActivityForResult(intent, 0);
        });
    }

    private void getLibraryHistory() {
        req = new HttpRequest(this);
        // For school 5 and student 42 this gives SERVER + "get_library/5/42"; a missing preference
        // or extra puts 0 in its place.
        String url = server+"get_library/"+preferences.getInt("H_SK_ID", 0)+"/"+getIntent().getIntExtra("student_id", 0);
        Log.e("URL", url);
        // The spinner is stopped at the top of the callback, so it clears on every reply, failed
        // or not.
        swipe.setRefreshing(true);
        req.get(url, JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                swipe.setRefreshing(false);
                // A null object means no JSON reply was received, and the status text is shown
                // after the error label.
                if(object==null)
                    Toast.makeText(LibraryActivity.this, getString(R.string.lbl_error)+
                            status, Toast.LENGTH_LONG).show();
                else{
                    try {
                        // "error" and "leaves" are checked independently, so a reply with both
                        // shows the toast and still loads the list; a reply with "error" but no
                        // "leaves" goes on to read "message", and if that key is also missing the
                        // catch below shows the internal error toast.
                        if (object.has("error")) {
                            Toast.makeText(LibraryActivity.this, getString(R.string.lbl_error)+
                                    object.getString("error"), Toast.LENGTH_LONG).show();
                        }
                        if(object.has("leaves")) {
                            bookList.clear();
                            JSONArray books = object.getJSONArray("leaves");
                            for (int i = 0; i < books.length(); i++) {
                                JSONObject book = books.getJSONObject(i);
                                // The argument order must match BookRecord's constructor; the
                                // three dates are read as integers, and a missing or non-integer
                                // field throws here and ends the loop.
                                bookList.add(new BookRecord(
                                        book.getInt("id"),
                                        book.getInt("book_id"),
                                        book.getInt("student_id"),
                                        book.getInt("academic_year"),
                                        book.getInt("term"),
                                        book.getInt("borrow_date"),
                                        book.getInt("return_due_date"),
                                        book.getInt("return_date"),
                                        book.getInt("status"),
                                        book.getString("title"),
                                        book.getString("author")
                                ));
                            }
                            mAdapter.notifyDataSetChanged();

                        }else Toast.makeText(LibraryActivity.this, getString(R.string.lbl_error)+
                                object.getString("message"), Toast.LENGTH_LONG).show();

                    } catch (JSONException e) {
                        // A reply that cannot be read shows the rows read so far and says so.
                        e.printStackTrace();
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(LibraryActivity.this, getString(R.string.internal_server_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child that finishes with RESULT_OK triggers a reload, whatever its request code.
        if(resultCode==RESULT_OK) getLibraryHistory();
    }

    @Override
    public void refreshList() {
        // The adapter calls this after it changes a record, so the whole list is fetched again
        // rather than patched.
        getLibraryHistory();
    }
}
