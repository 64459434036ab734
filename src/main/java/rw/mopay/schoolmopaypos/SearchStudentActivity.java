/*
 * Finds a student from a typed query or from a card ID, then opens the screen chosen by the "who"
 * extra, passing it the student's details. onCreate first tries the built-in Mifare reader; if its
 * classes or native library are missing, it falls back to Android NFC foreground dispatch, and
 * with neither, only text search is possible. In card mode a Timer polls the built-in reader every
 * 500 ms and hands IDs to the main thread, while NFC tags arrive through onNewIntent; both produce
 * the same upper-case hex string. The SCAN_CARD and pending flags are shared by the lifecycle
 * callbacks, the poll handler and the HTTP callback to drop reads while paused or while a search
 * is running. A card search expects one student object and opens the next screen at once, while a
 * text search fills the list from a "students" array.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.velmetia.r6lib.IMifareManager;
import com.velmetia.r6lib.R6Manager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.model.StudentModel;
import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class SearchStudentActivity extends AppCompatActivity {

    private static final String TAG = SearchStudentActivity.class.getSimpleName();
    /**
     * Set to null when the reader library can't be loaded; null means card IDs can only come from
     * NFC.
     */
    private IMifareManager dev;
    ListView lvstudent;
    Button btnsearch;
    SearchView srchstudent;
    LinearLayout lnlwarning, lnlsearch;
    TextView txterror;
    ArrayAdapter adapter;
    ProgressBar prb;
    HttpRequest req;
    String server = "https://school-api.example/api/";
    /**
     * Selects the destination screen in launchActivity; set from the "who" extra.
     */
    int who = 0;
    /**
     * Backing list shared with StudentAdapter; cleared at the start of every search.
     */
    ArrayList<StudentModel> students = new ArrayList<>();
    boolean SCAN_CARD = false;
    /**
     * True from the start of searchStudent until its HTTP callback runs.
     */
    boolean pending = false;
    private NfcAdapter nfcAdapter;
    NFCForegroundUtil nfcForegroundUtil = null;
    SharedPreferences preferences;
    CheckBox chksearchtype;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_student);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        chksearchtype = findViewById(R.id.chksearchtype);
        lnlsearch = findViewById(R.id.lnlsearch);

        Log.e(TAG, "begin to init");
        try {
            dev = R6Manager.getMifareInstance(R6Manager.CardType.MIFARE);
            // A nonzero result from InitDev is treated as failure: a toast is shown and onCreate
            // stops here.
            if (dev.InitDev() != 0) {
                Toast.makeText(this, "Open device error!", Toast.LENGTH_LONG).show();
                return;
            }


            chksearchtype.setChecked(true);
            lnlsearch.setVisibility(View.GONE);


            Log.e(TAG, "init ok");
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            dev = null;
            Log.e(TAG, "current device is Not BESOFT POS");
            nfcForegroundUtil = new NFCForegroundUtil(this);
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // Without NFC hardware the checkbox stays unchecked, and populateView later disables
            // it because dev and nfcAdapter are both null.
            if (nfcAdapter == null) {
                dev = null;
                Toast.makeText(this, getString(R.string.nfc_not_supported), Toast.LENGTH_LONG).show();
            } else if (!nfcAdapter.isEnabled()) {
                Toast.makeText(this, getString(R.string.sear_ebl_nfc), Toast.LENGTH_LONG).show();
                finish();
                return;
            } else {
                chksearchtype.setChecked(true);
                lnlsearch.setVisibility(View.GONE);
            }

        }

        // Defaults to 0, which leads to DisciplineActivity.
        who = getIntent().getIntExtra("who", 0);
        adapter = new StudentAdapter();


        populateView();

    }


    private void populateView() {
        lnlwarning = findViewById(R.id.lnlwarning);
        txterror = findViewById(R.id.txterror);
        lnlwarning.setVisibility(View.GONE);
        prb = findViewById(R.id.prb);
        srchstudent = findViewById(R.id.srchstudent);
        btnsearch = findViewById(R.id.btnsearch);
        lvstudent = findViewById(R.id.lvstudent);
        prb.setVisibility(View.INVISIBLE);


        lvstudent.setAdapter(adapter);

        // A tap opens the next screen with that row's student, the same way a card match does.
        lvstudent.setOnItemClickListener((adapterView, view, position, id) -> {
            launchActivity(students.get(position));

        });

        if (dev == null && nfcAdapter == null) {
            chksearchtype.setEnabled(false);
        }

        // Checking the box hides the text search and starts polling. Unchecking shows the search
        // box again and cancels the poll timer.
        chksearchtype.setOnCheckedChangeListener((compoundButton, b) -> {
            lnlwarning.setVisibility(View.GONE);
            if (b) {
                lnlsearch.setVisibility(View.GONE);
                SCAN_CARD = true;
                cardSearch();
            } else {
                lnlsearch.setVisibility(View.VISIBLE);
                if (timer != null) {
                    timer.cancel();
                }

            }
        });


        btnsearch.setOnClickListener((view) -> {
            String data = srchstudent.getQuery().toString().trim();

            // Text queries need at least 3 characters after trimming.
            if (data.length() < 3){
                Toast.makeText(SearchStudentActivity.this, getString(R.string.sear_enter_three), Toast.LENGTH_LONG).show();
                return;
            }
            searchStudent(data);
        });

        // The reader starts in card mode, so polling starts with the screen, as when the box is
        // checked.
        if (chksearchtype.isChecked()) {
            SCAN_CARD = true;
            cardSearch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SCAN_CARD gates cardSearch and the reads it hands over. It is set true on every resume
        // and false on every pause.
        SCAN_CARD = true;

        // The NFC path only: foreground dispatch is enabled, and if NFC is off the wireless
        // settings open. Any exception here is swallowed.
        if (dev == null) {

            try {

                nfcForegroundUtil.enableForeground();
                if (!nfcForegroundUtil.getNfc().isEnabled()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.activate_nfc), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            } catch (Exception ignored) {

            }
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        SCAN_CARD = false;
        // Foreground dispatch is released while paused, matching the enable in onResume.
        if (nfcAdapter != null) nfcForegroundUtil.disableForeground();
    }

    @Override
    protected void onDestroy() {
        // timer is null when polling never started; the resulting NullPointerException is ignored.
        try {
            timer.purge();

            timer.cancel();
        } catch (NullPointerException ignored) {

        }
        super.onDestroy();
    }


    //card reader


    Timer timer;
    TimerTask timerTask;

    /**
     * Polls only the built-in reader; NFC tags come through onNewIntent instead. Each call creates
     * a new Timer whose task runs at once and then every 500 ms.
     */
    public void cardSearch() {
        if (SCAN_CARD && dev != null) {
            timer = new Timer();

            // The Handler binds to the looper of the thread that calls cardSearch, the UI thread
            // here, so the search and its view updates run there rather than on the timer thread.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    Bundle data = msg.getData();
                    String id = data.getString("id");
                    Log.e("CARD SEARCH", "CARD ID: " + id);

                    // pending drops reads while a search is in flight. A card left on the reader
                    // would otherwise be reported every 500 ms. Reads are also dropped while the
                    // screen is paused or closing, so a found card opens the next screen once.
                    if (SCAN_CARD && !pending && !isFinishing()) {

                        searchStudent(id);
                    }


                    return false;
                }
            });

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread; null means no card is on the reader, so nothing is
                    // posted.
                    byte[] ID = dev.SearchCard();
                    if (ID == null) {

                        return;
                    }

                    String IDString = "";
                    // Two upper-case hex digits per byte, e.g. bytes 0x0A, 0xFF give "0AFF",
                    // matching bytesToHexString so both readers send the same ID text.
                    for (byte aID : ID)
                        IDString += String.format("%02X", aID);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    msg.setData(data);
                    data.putString("id", IDString);

                    handler.sendMessage(msg);

                }
            };
            timer.schedule(timerTask, 0, 500);
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tag ID is converted with bytesToHexString and searched only in card mode and when no
        // search is already running.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        Log.e("NFC", "STRING TAG ID: " + bytesToHexString(tag.getId()));

        if (chksearchtype.isChecked() && !pending ) {
            searchStudent(bytesToHexString(tag.getId()));
        }


    }

    /**
     * Returns null for a null or empty array. Character.forDigit yields lower-case letters, hence
     * the final toUpperCase.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // The byte is sign-extended to int before the shift, and the mask keeps only the high
            // nibble. For (byte)0x9C, i.e. -100 or 0xFFFFFF9C, the shift gives 0x0FFFFFF9 and the
            // mask gives 9, so the byte becomes "9C".
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString().toUpperCase();
    }


    /**
     * Clears the list, then sends type 1 in card mode and 0 in text mode; the type decides the
     * reply shape read in the callback.
     */
    private void searchStudent(String data) {

        pending = true;
        lnlwarning.setVisibility(View.GONE);
        req = new HttpRequest(SearchStudentActivity.this);
        int type = 0;
        students.clear();
        adapter.notifyDataSetChanged();

        if (chksearchtype.isChecked()) {
            type = 1;
        }
        final int sentType = type;


        prb.setVisibility(View.VISIBLE);
        // Path is search_student/<query>/<type>/<H_SK_ID>, with the query encoded as one segment.
        req.get(server + "search_student/" + Uri.encode(data) + "/" + type + "/" + preferences.getInt("H_SK_ID", 0),
                JSONObject.class, new Callback() {
                    @Override
                    public void HttpCallback(JSONObject object, int status_code, String status) {

                        prb.setVisibility(View.INVISIBLE);
                        pending = false;

                        // No JSON reply: the warning panel shows the HTTP status text.
                        if (object == null) {

                            lnlwarning.setVisibility(View.VISIBLE);
                            txterror.setText(getString(R.string.lbl_error) + status);

                        } else {
                            try {
                                // A "message" key means the server found nothing or refused the
                                // query.
                                if (object.has("message")) {

                                    lnlwarning.setVisibility(View.VISIBLE);
                                    txterror.setText(getString(R.string.lbl_error) + object.getString("message"));
                                } else {

                                    // The reply shape is chosen from the type the request was
                                    // sent with, whatever the checkbox shows now.
                                    if (sentType == 1) {
                                        // All eight fields must be present; a missing one throws
                                        // JSONException, which lands in the warning panel.
                                        StudentModel st = new StudentModel(object.getInt("id"), object.getString("name"),
                                                object.getString("regno"), object.getString("classe"),
                                                object.getString("sex"), object.getString("photo"),
                                                object.getInt("term"), object.getString("card"));

                                        launchActivity(st);

                                    } else {
                                        // Each array element needs the same eight fields as a
                                        // single reply.
                                        JSONArray jarr = object.getJSONArray("students");

                                        for (int i = 0; i < jarr.length(); i++) {
                                            JSONObject data = jarr.getJSONObject(i);

                                            students.add(new StudentModel(data.getInt("id"), data.getString("name"),
                                                    data.getString("regno"), data.getString("classe"),
                                                    data.getString("sex"), data.getString("photo"),
                                                    data.getInt("term"), data.getString("card")));

                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                // JSON errors from either reply shape are shown in the warning
                                // panel with the exception text.
                                lnlwarning.setVisibility(View.VISIBLE);
                                txterror.setText(getString(R.string.lbl_error) + e.getMessage());
                            }
                        }
                    }
                });
    }


    /**
     * Maps who to a screen: 0 discipline, 1 permission, 2 student, 3 payment, 4 library.
     */
    private void launchActivity(StudentModel st) {

        Class destination = null;
        switch (who) {
            case 0:
                destination = DisciplineActivity.class;
                break;
            case 1:
                destination = PermissionActivity.class;
                break;

            case 2:
                destination = StudentActivity.class;
                break;

            case 3:
                destination = PaymentActivity.class;
                break;
            case 4:
                destination = LibraryActivity.class;
                break;
        }

        Intent it = new Intent(SearchStudentActivity.this, destination);

        it.putExtra("student_id", st.getId());
        it.putExtra("name", st.getName());
        it.putExtra("class", st.getClasse());
        it.putExtra("regno", st.getRegno());
        // term is sent as display text built with this context; term_int carries the numeric term.
        it.putExtra("term", st.getTerm(SearchStudentActivity.this));
        it.putExtra("term_int", st.getTermInt());
        it.putExtra("card", st.getCard());
        it.putExtra("photo", st.getPhoto());
        startActivity(it);
        // Finishing here means Back from the next screen skips the search screen.
        finish();
    }

    /**
     * Shows text under the warning panel with a red action colour and white message text.
     */
    private void showSnackBar(String text) {
        Snackbar snackbar = Snackbar.make(lnlwarning, text, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }


    /**
     * Rows are built from the activity's students list, so notifyDataSetChanged must follow each
     * change to that list.
     */
    private class StudentAdapter extends ArrayAdapter {

        public StudentAdapter() {
            super(SearchStudentActivity.this, R.layout.one_student, students);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused; only a missing one is inflated.
            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.one_student, parent, false);
            }

            TextView txtname = v.findViewById(R.id.txtstname);
            TextView txtclass = v.findViewById(R.id.txtstclass);
            TextView txtregno = v.findViewById(R.id.txtstregno);
            CircleImageView img = v.findViewById(R.id.profile_image);
            StudentModel st = students.get(position);


            String photo = st.getPhoto();
            // A photo is fetched only when the name is longer than 3 characters; otherwise a reused
            // row shows the placeholder again. The URL climbs out of the api path:
            // "<server>../assets/images/profile/<photo>", e.g.
            // ".../api/../assets/images/profile/a.jpg".
            if (photo.length() > 3) {
                String photo_url = server + "../assets/images/profile/" + photo;
                req = new HttpRequest(SearchStudentActivity.this);
                req.image(img, photo_url);
            } else {
                // The pending load for this view is cancelled so a recycled row doesn't receive
                // the previous student's photo.
                Picasso.get().cancelRequest(img);
                img.setImageResource(R.drawable.placeholder_image);
            }

            txtname.setText(st.getName());
            txtclass.setText("Class: " + st.getClasse());
            txtregno.setText(st.getRegno());

            return v;
        }
    }
}
