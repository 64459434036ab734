/*
 * Runs a bus boarding screen. It loads the trip's existing boarding records from the server, lists
 * those students, then reads student cards and posts each card id to record a boarding. Cards come
 * from a native Mifare reader polled on a Timer when it opens, and otherwise from Android NFC
 * foreground dispatch delivered to onNewIntent; both paths meet in searchStudent. The SCAN_CARD
 * and pending flags are shared by both paths: getData turns scanning on after the first load, and
 * each reply updates the student list, the counter and the capacity check. Status text on txtinfo
 * is set through showError and cleared later by hideError or delay_hide.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.Picasso;
import com.velmetia.r6lib.IMifareManager;
import com.velmetia.r6lib.R6Manager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.model.StudentModel;
import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

/**
 * Reads the intent extras bus, route and way (ints), bus_title, route_title, route_details and
 * bus_place, which is the seat count used as the capacity limit; the school and operator ids come
 * from the default shared preferences keys H_SK_ID and soma_id.
 */
public class TransportActivity extends AppCompatActivity {
    private static final String TAG = SearchStudentActivity.class.getSimpleName();
    ArrayAdapter adapter;
    /**
     * Null when the native reader library is missing, in which case the NFC fallback is used;
     * onResume and cardSearch branch on it.
     */
    private IMifareManager dev;
    ImageView imgcard;
    LinearLayout lnlinfo, lnlstudent;
    ListView lvstudent;
    private NfcAdapter nfcAdapter;
    ProgressBar prb;
    SharedPreferences preferences;
    HttpRequest req;
    RelativeLayout rlvnofitication;
    Timer timer;
    TimerTask timerTask;
    TextView txtbus, txtclose, txtinfo, txtplace, txtroute, txtroutedetails,
            txtstcount, txtstudents;
    Vibrator vibrator;
    /**
     * Base URL; endpoint names and the photo path are appended to it.
     */
    String server = "https://school-pos.example/api/";
    /**
     * Backing list shared with the adapter. getData fills it and each successful scan appends to
     * it, so its size is the boarded count used for the capacity check.
     */
    ArrayList<StudentModel> students = new ArrayList<>();

    /**
     * SCAN_CARD decides whether a read card is looked up at all; pending blocks new lookups while
     * a request or a success dialog is open. Both are read and written on the main thread, in
     * Handler callbacks, onNewIntent and HTTP callbacks.
     */
    boolean SCAN_CARD = false,
            pending = false;
    NFCForegroundUtil nfcForegroundUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        Log.e(TAG, "begin to init");
        try {
            // On devices without the reader's native library, this throws UnsatisfiedLinkError or
            // NoClassDefFoundError, which sends control to the NFC fallback below.
            dev = R6Manager.getMifareInstance(R6Manager.CardType.MIFARE);
            // A nonzero InitDev result ends onCreate before the views are bound or data is loaded,
            // and dev stays non-null.
            if (dev.InitDev() != 0) {
                Toast.makeText(TransportActivity.this, "Open device error!", Toast.LENGTH_LONG).show();
                return;
            }
            Log.e(TAG, "init ok");
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            dev = null;
            Log.e(TAG, "current device is Not BESOFT POS");
            /**
             * 非北斗设备的处理
             */
            nfcForegroundUtil = new NFCForegroundUtil(this);

            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // The screen closes when there is no NFC hardware or NFC is switched off, so on the
            // fallback path execution only reaches the adapter setup with an enabled NFC adapter.
            if (nfcAdapter == null) {
                dev = null;
                Toast.makeText(TransportActivity.this,
                        getString(R.string.nfc_not_supported),
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (!nfcAdapter.isEnabled()) {
                Toast.makeText(TransportActivity.this, getString(R.string.sear_ebl_nfc), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        // The adapter must exist before populateView attaches it to the list view.
        adapter = new StudentAdapter();
        populateView();
        cardSearch();
        getData();
    }

    private void populateView() {
        lvstudent = findViewById(R.id.lvstudent);
        txtbus = findViewById(R.id.txtbus);
        txtroute = findViewById(R.id.txtroute);
        txtplace = findViewById(R.id.txtplace);
        txtroutedetails = findViewById(R.id.txtroutedetails);
        txtstudents = findViewById(R.id.txtstudents);
        txtstcount = findViewById(R.id.txtstcount);
        txtinfo = findViewById(R.id.txtinfo);
        txtclose = findViewById(R.id.txtclose);

        rlvnofitication = findViewById(R.id.rlvnofitication);
        lnlinfo = findViewById(R.id.lnlinfo);
        lnlstudent = findViewById(R.id.lnlstudent);
        imgcard = findViewById(R.id.imgcard);

        prb = findViewById(R.id.prb);
        prb.setVisibility(View.GONE);

        lnlstudent.setVisibility(View.GONE);
        rlvnofitication.setVisibility(View.VISIBLE);

        txtbus.setText(getString(R.string.bus) + " " + getIntent().getStringExtra("bus_title"));
        txtroute.setText(getString(R.string.route) + " " + getIntent().getStringExtra("route_title"));
        // With no bus_place extra the capacity is 0, so the checks in getData and searchStudent
        // treat the bus as full at any count.
        txtplace.setText("#: " + getIntent().getIntExtra("bus_place", 0));
        txtroutedetails.setText(getIntent().getStringExtra("route_details"));
        lvstudent.setAdapter(adapter);
        // Showing the list sets SCAN_CARD false so taps are ignored while it is open; closing it
        // sets SCAN_CARD back to true. The native timer keeps polling either way, and the Handler
        // drops the ids.
        txtstcount.setOnClickListener(view -> {
            rlvnofitication.setVisibility(View.GONE);
            lnlstudent.setVisibility(View.VISIBLE);
            SCAN_CARD = false;
        });
        txtclose.setOnClickListener(view -> {
            rlvnofitication.setVisibility(View.VISIBLE);
            lnlstudent.setVisibility(View.GONE);
            SCAN_CARD = true;
        });
    }

    private class StudentAdapter extends ArrayAdapter {
        public StudentAdapter() {
            super(TransportActivity.this, R.layout.one_student, students);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so every field, the image included, is set
            // again on each call.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = TransportActivity.this.getLayoutInflater();
                v = inflater.inflate(R.layout.one_student, parent, false);
            }
            TextView txtname = v.findViewById(R.id.txtstname),
                    txtclass = v.findViewById(R.id.txtstclass),
                    txtregno = v.findViewById(R.id.txtstregno);
            CircleImageView img = v.findViewById(R.id.profile_image);
            StudentModel st = students.get(position);
            String photo = st.getPhoto();
            // Photo names of three characters or fewer are treated as no photo, and a reused row
            // shows the placeholder again; others load relative to the API base through "../".
            if (photo.length() > 3) {
                String photo_url = server + "../assets/images/profile/" + photo;
                req = new HttpRequest(TransportActivity.this);
                req.image(img, photo_url);
            } else {
                Picasso.get().cancelRequest(img);
                img.setImageResource(R.drawable.placeholder_image);
            }
            txtname.setText(st.getName());
            txtclass.setText(getString(R.string.lbl_class) + st.getClasse());
            txtregno.setText(st.getRegno());
            return v;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the fallback path uses foreground dispatch. If NFC was switched off after onCreate,
        // the wireless settings screen is opened.
        if (dev == null) {
            nfcForegroundUtil.enableForeground();
            if (!nfcForegroundUtil.getNfc().isEnabled()) {
                Toast.makeText(getApplicationContext(), getString(R.string.activate_nfc), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // nfcAdapter is only set on the fallback path, so this pairs with enableForeground in
        // onResume.
        if (nfcAdapter != null) {
            nfcForegroundUtil.disableForeground();
        }
    }

    @Override
    protected void onDestroy() {
        // timer stays null when cardSearch never scheduled polling; the caught
        // NullPointerException covers that case. Cancelling the timer stops the polling thread.
        try {
            timer.purge();
            timer.cancel();
        } catch (NullPointerException npe) {
        }
        super.onDestroy();
    }

    /**
     * Clears the message after 3000 ms; the Timer fires off the main thread, so the reset goes
     * through a Handler to reach the views. The Timer then ends its thread.
     */
    public void delay_hide() {
        // Each call uses its own Timer, so every call fires hideError once, 3000 ms after that
        // call.
        final Timer hide_timer = new Timer();
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                hideError();
                return false;
            }
        });
        hide_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                hide_timer.cancel();
            }
        }, 3000);
    }

    /**
     * Polls the built-in reader only when SCAN_CARD is already true and the native device opened;
     * the call from onCreate starts nothing, so getData calls it again once it turns scanning on.
     */
    public void cardSearch() {
        if (SCAN_CARD) {
            if (dev != null) {
                // The field keeps only the latest Timer, which is the one onDestroy cancels.
                timer = new Timer();
                // The Handler is created on the main thread here, so ids read on the Timer thread
                // are handled where the views and flags may be touched.
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Bundle mapBundle = msg.getData();
                        String id = mapBundle.getString("id");
                        Log.e("CARD SEARCH", "CARD ID: " + id);
                        // A scan is dropped while scanning is off (bus full, list open), a request
                        // is in flight or a success dialog is still open, so one card is not
                        // recorded twice.
                        if (SCAN_CARD && !pending) {
                            searchStudent(id);
                        }
                        return false;
                    }
                });
                timerTask = new TimerTask() {
                    public void run() {

                        // Runs on the Timer thread, first at once and then every 500 ms; null
                        // means no card is in the field.
                        byte[] ID = dev.SearchCard();
                        if (ID == null) {
                            return;
                        }
                        // Each byte becomes two uppercase hex digits, for example bytes 0x0A and
                        // 0xFF give "0AFF". This is the same format bytesToHexString produces, so
                        // both readers send ids in one form.
                        String IDString = "";
                        for (byte a : ID) {
                            IDString += String.format("%02X", a);
                        }
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        // The Bundle is attached before it is filled; the message holds the same
                        // Bundle, so the id put afterwards still arrives.
                        msg.setData(data);
                        data.putString("id", IDString);
                        handler.sendMessage(msg);
                    }
                };
                timer.schedule(timerTask, 0, 500);
            }
        }
    }

    /**
     * Tags arrive here through foreground dispatch when the native reader is absent; they are only
     * looked up while scanning is on and no request or dialog is pending.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.e("NFC", "STRING TAG ID: " + bytesToHexString(tag.getId()));
        if (SCAN_CARD && !pending) {
            searchStudent(bytesToHexString(tag.getId()));
        }
    }

    /**
     * Returns null for a null or empty array. Otherwise it writes two hex digits per byte, high
     * nibble first. The shift on the promoted int is masked with 0x0F, so negative bytes still
     * give 0 to 15: byte -1 gives 15 and 15, which is "ff", then "FF" after toUpperCase.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0)
            return null;
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }

        return stringBuilder.toString().toUpperCase();
    }


    /**
     * An empty message falls back to the tap_card prompt, so hideError restores the prompt. show
     * picks the error color, otherwise the accent color.
     */
    public void showError(String message, boolean show) {
        if (message.length() == 0) {
            message = getString(R.string.tap_card);
        }
        txtinfo.setText(message);
        if (show) {
            txtinfo.setTextColor(getResources().getColor(R.color.error_stroke_color));
        } else {
            txtinfo.setTextColor(getResources().getColor(R.color.accent));
        }
    }

    public void hideError() {
        showError("", false);
    }

    private void getData() {
        req = new HttpRequest(this);
        hideError();
        // The path is school id, bus, route and way, each 0 when missing; for example, school 5,
        // bus 2, route 3 and way 1 give get_transport_records/5/2/3/1.
        String url = server + "get_transport_records/" + preferences.getInt("H_SK_ID", 0) + "/" + getIntent().getIntExtra("bus", 0) + "/" + getIntent().getIntExtra("route", 0) + "/" + getIntent().getIntExtra("way", 0);
        Log.e("URL", url);
        showError(getString(R.string.please_wait), false);
        imgcard.setVisibility(View.GONE);
        req.progress(prb).get(url, JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                imgcard.setVisibility(View.VISIBLE);
                if (object == null) {
                    showError(getString(R.string.lbl_error) + status, true);
                    delay_hide();
                } else {
                    try {
                        if (object.has("error")) {
                            // In this branch, the counter text and the capacity check are left
                            // unchanged.
                            if (object.getString("error").equals("0")) {
                                SCAN_CARD = true;
                                cardSearch();
                                pending = false;
                                hideError();
                            } else {
                                showError(getString(R.string.lbl_error) + object.getString("error"), true);
                                delay_hide();
                            }
                        } else {
                            hideError();
                            JSONArray st = object.getJSONArray("students");
                            int stcount = 0;
                            // stcount ends equal to st.length(); the records are appended to
                            // students, which is empty on this first load.
                            for (int a = 0; a < st.length(); a++) {
                                stcount++;
                                JSONObject data = st.getJSONObject(a);
                                StudentModel model = new StudentModel(data.getInt("student_id"), data.getString("name"), data.getString("regno"), data.getString("classe"), data.getString("photo"));
                                students.add(model);
                            }
                            if (stcount > 0) {
                                txtstcount.setEnabled(true);
                            } else {
                                txtstcount.setEnabled(false);
                            }
                            // For example, with bus_place 30, 30 records mark the bus full and
                            // scanning stays off, while 29 records start polling.
                            if (stcount >= getIntent().getIntExtra("bus_place", 0)) {
                                showError(getString(R.string.bus_full), true);
                                imgcard.setImageResource(R.drawable.close);
                                SCAN_CARD = false;
                            } else {
                                SCAN_CARD = true;
                                cardSearch();
                            }
                            txtstcount.setText(stcount + "");
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showError(getString(R.string.lbl_error) + e.getMessage(), true);
                    }
                }
            }
        });
    }

    /**
     * Sends the card id in the URL path and the trip context as form fields; all defaults are 0.
     * pending holds further scans until the reply arrives.
     */
    private void searchStudent(String card) {
        // Set before the request, so taps arriving during it are dropped by both card paths.
        pending = true;
        vibrator.vibrate(100);
        req = new HttpRequest(this);
        showError(getString(R.string.please_wait), true);
        Map map = new HashMap<>();
        map.put("bus", getIntent().getIntExtra("bus", 0));
        map.put("bus_title", getIntent().getStringExtra("bus_title"));
        map.put("route", getIntent().getIntExtra("route", 0));
        map.put("way", getIntent().getIntExtra("way", 0));
        map.put("school_id", preferences.getInt("H_SK_ID", 0));
        map.put("operator", preferences.getInt("soma_id", 0));
        String url = server + "add_transport_records/" + card;
        imgcard.setVisibility(View.GONE);
        req.progress(prb).post(url, map, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                // Cleared on every reply, then set again on success until the dialog is closed.
                pending = false;
                imgcard.setVisibility(View.VISIBLE);
                if (object == null) {
                    showError("Errorr: " + status, true);
                    delay_hide();
                } else {
                    try {
                        if (object.has("error")) {
                            showError(getString(R.string.lbl_error) + object.getString("error"), true);
                            delay_hide();
                            vibrator.vibrate(500);
                        } else if (object.has("success")) {
                            // The dialog cannot be cancelled, so only its Close button clears
                            // pending and lets the next card through.
                            pending = true;
                            hideError();
                            SweetAlertDialog sa = new SweetAlertDialog(TransportActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                            sa.setTitle(getString(R.string.good_job));
                            sa.setContentText(getString(R.string.lbl_student) + " " + object.getString("name") + "\n" + getString(R.string.lbl_class) + object.getString("classe") + "\n" + getString(R.string.trans_remain) + object.getString("amount"));
                            sa.setCancelable(false);
                            sa.setConfirmButton("Close", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    pending = false;
                                }
                            }).show();

                            // Appends one student per success, and the counter shows
                            // students.size(). For example, with bus_place 30 and 29 students
                            // already listed, this scan makes 30 and scanning turns off.
                            students.add(new StudentModel(object.getInt("student_id"), object.getString("name"), object.getString("regno"), object.getString("classe"), object.getString("photo")));
                            adapter.notifyDataSetChanged();
                            txtstcount.setText(students.size() + " ");
                            if (students.size() >= getIntent().getIntExtra("bus_place", 0)) {
                                showError(getString(R.string.trans_full), true);
                                imgcard.setImageResource(R.drawable.close);
                                SCAN_CARD = false;
                            } else {
                                SCAN_CARD = true;
                            }

                            // The pattern waits 100 ms, vibrates 100 ms, pauses 200 ms and
                            // vibrates 100 ms; -1 means it does not repeat.
                            vibrator.vibrate(new long[]{100, 100, 200, 100}, -1);

                        } else {
                            // A reply with neither "error" nor "success" is expected to carry
                            // "message"; if it is absent, the JSONException branch shows the error
                            // instead.
                            vibrator.vibrate(500);
                            showError(getString(R.string.lbl_error) + object.getString("message"), true);
                            delay_hide();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showError(getString(R.string.lbl_error) + e.getMessage(), true);
                    }
                }
            }
        });
    }
}
