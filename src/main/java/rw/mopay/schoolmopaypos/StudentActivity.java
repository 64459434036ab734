/*
 * Shows a student passed in through intent extras and assigns a card to them, reading the card
 * with the Mifare reader from R6Manager or, where that library cannot load, with the phone's NFC
 * through foreground dispatch. start_assign shows the card panel and calls cardSearch, which polls
 * the reader every 500 ms on a Timer thread and hands card ids and countdown ticks to main-thread
 * handlers. On the NFC path, tags arrive in onNewIntent instead. Either way, the hex card id goes
 * to assign_card, which posts it to the server. The pending flag, lnlcard's visibility, timer and
 * timerTask are shared by these paths so that no second assignment starts while one is under way
 * or after the search has ended.
 */
package rw.mopay.schoolmopaypos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.velmetia.r6lib.IMifareManager;
import com.velmetia.r6lib.R6Manager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class StudentActivity extends AppCompatActivity {
    TextView txtcountdown;
    private final static String TAG = StudentActivity.class.getSimpleName();
    /**
     * Vendor reader handle; null means the NFC path is used, or that there is no reader at all
     * when nfcAdapter is null too.
     */
    private IMifareManager dev;
    LinearLayout lnlcard;
    Button btnassigncard, btnimage;
    ProgressBar prb;
    CircleImageView profile_image;
    TextView txtstclass, txtstname, txtstregno;

    SharedPreferences preferences;
    HttpRequest req;

    String server = "https://school-api.example/api/";
    /**
     * Id of the card already on the student; a length above 3 counts as assigned and makes the
     * assign button ask for confirmation.
     */
    String card = "";

    private NfcAdapter nfcAdapter;

    /**
     * True from onResume until onPause; cardSearch reads it only when polling is about to start.
     */
    boolean SCAN_CARD = false;
    /**
     * Set while an assign_card request is in flight; card reads that arrive meanwhile are dropped.
     */
    boolean pending = false;

    /**
     * Timer ticks since the search began; at one tick per 500 ms, count / 2 is the number of
     * elapsed seconds.
     */
    int count = 0;
    NFCForegroundUtil nfcForegroundUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student);

        preferences = PreferenceManager.getDefaultSharedPreferences(StudentActivity.this);

        Log.e(TAG, "begin to init");
        try {
            // An UnsatisfiedLinkError or NoClassDefFoundError from this call or from InitDev means
            // the vendor library cannot run here, and the catch switches to the NFC fallback.
            dev = R6Manager.getMifareInstance(R6Manager.CardType.MIFARE);// Initialize Mifare card instance
            // InitDev reports success as 0; any other value shows an error and returns before the
            // rest of onCreate runs.
            if (dev.InitDev() != 0) {
                Toast.makeText(this, "Open device error!", Toast.LENGTH_LONG).show();
                return;
            }
            Log.e(TAG, "init ok");
        }catch (UnsatisfiedLinkError | NoClassDefFoundError e){
            dev = null;
            Log.e(TAG, "current device is Not Acme POS");
            nfcForegroundUtil = new NFCForegroundUtil(this);
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // With no NFC hardware, both dev and nfcAdapter stay null, and populateView later
            // disables the assign button.
            if (nfcAdapter  == null){
                dev = null;
               Toast.makeText(this, getString(R.string.nfc_not_supported), Toast.LENGTH_LONG).show();
            }else {
                // NFC that is present but switched off closes the screen instead of continuing.
                if (!nfcAdapter.isEnabled()) {
                     Toast.makeText(this, getString(R.string.sear_ebl_nfc), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        populateView();
    }

    private void populateView() {

        txtcountdown = findViewById(R.id.txtcountdown);
        btnassigncard = findViewById(R.id.btnassign);
        btnimage = findViewById(R.id.btnimage);
        prb = findViewById(R.id.prb);
        lnlcard = findViewById(R.id.lnlcard);
        profile_image = findViewById(R.id.profile_image);

        txtstname = findViewById(R.id.txtstname);
        txtstclass = findViewById(R.id.txtstclass);
        txtstregno = findViewById(R.id.txtstregno);

        prb.setVisibility(View.GONE);

        String photo = getIntent().getStringExtra("photo");
        // A photo name longer than 3 characters is loaded from the profile images folder beside
        // the API path; shorter values leave the view as laid out.
        if (photo.length() > 3){
            String photo_url = server + "../assets/images/profile/" + photo;
            req = new HttpRequest(StudentActivity.this);
            req.image(profile_image, photo_url);
        }

        txtstregno.setText(getIntent().getStringExtra("regno"));
        txtstname.setText(getIntent().getStringExtra("name"));
        txtstclass.setText(getIntent().getStringExtra("class"));


        lnlcard.setVisibility(View.GONE);
        card = getIntent().getStringExtra("card");

        btnimage.setOnClickListener(view -> {
            Intent intent = new Intent(StudentActivity.this, CameraExActivity.class);
            // The student id comes from the launching intent, or 0 when it is absent;
            // CameraExActivity is started with request code 1.
            intent.putExtra("id", getIntent().getIntExtra("student_id", 0));
            startActivityForResult(intent, 1);
        });

        if (card.length() > 3){
            btnassigncard.setText(getString(R.string.change_card));
        }

        if (dev == null && nfcAdapter == null){
            btnassigncard.setEnabled(false);
        }

        btnassigncard.setOnClickListener(view -> {

            if (card.length() > 3){
                // Ask before replacing the card already assigned
                SweetAlertDialog sa = new SweetAlertDialog(StudentActivity.this, SweetAlertDialog.NORMAL_TYPE);
                sa.setTitle(getString(R.string.confirm_card_change));
                sa.setContentText(getString(R.string.stud_ask) + " " + getIntent().getStringExtra("name"));
                sa.setConfirmButton(getString(R.string.change_card), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        // Only the confirm button goes on to start_assign; cancel keeps the
                        // current card.
                        start_assign();
                    }
                });
                sa.setCancelButton(getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                });
                sa.show();

            }else {
                start_assign();
            }
        });

    }

    public void start_assign(){

        // Resets the countdown and pending state for a fresh search, and disables the button until
        // the search ends by assignment or timeout.
        lnlcard.setVisibility(View.VISIBLE);
        count = 0;
        txtcountdown.setText("" + 0);
        pending = false;
        btnassigncard.setEnabled(false);
        cardSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SCAN_CARD = true;
        // enable nfc
        if (dev == null) {

            // On the NFC path, foreground dispatch routes scanned tags to onNewIntent while this
            // screen is in front, and wireless settings open if NFC is off; any exception from
            // these calls is ignored.
            try {
                nfcForegroundUtil.enableForeground();
                if (!nfcForegroundUtil.getNfc().isEnabled()) {
                   Toast.makeText(getApplicationContext(), getString(R.string.activate_nfc), Toast.LENGTH_LONG).show();
                    Intent intent2 = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent2);
                }
            }catch (Exception ignored){

            }
        }

    }

    @Override
    protected void onPause() {

        super.onPause();
        // Clearing the flag only affects searches started later; a timer that is already running
        // keeps ticking.
        SCAN_CARD = false;

        if (nfcAdapter != null){
            nfcForegroundUtil.disableForeground();
        }

    }

    @Override
    protected void onDestroy(){

        // timer stays null until the first cardSearch, so that case is caught here; cancelling
        // stops any polling still running when the screen closes.
        try{
            timer.purge();
            timer.cancel();
        }catch (NullPointerException ignored){

        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Reached through foreground dispatch; the tag's id bytes become the card id in the same
        // upper-case hex form that the reader path produces.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.e("NFC", "STRING TAG ID: " + bytesToHexString(tag.getId()));
        // lnlcard shows only while a card search runs: start_assign shows it, and the assignment
        // or the countdown's end hides it, while timer stays set after the search is over.
        if (!pending && lnlcard.getVisibility() == View.VISIBLE) {

            // Stops the countdown so that it cannot hide the panel or re-enable the button after
            // the card is taken.
            timer.cancel();
            timer.purge();
            timerTask.cancel();

            assign_card(bytesToHexString(tag.getId()));
            lnlcard.setVisibility(View.GONE);
        }
    }

    /**
     * Converts bytes to an upper-case hex string, or null when empty.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        // Each byte becomes two hex digits, from its high and low nibble, and the 0x0F mask drops
        // the sign bits the byte gains when widened to int. For byte 0xA5 this gives a and 5,
        // upper-cased to A5.
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString().toUpperCase();
    }

    Timer timer;
    TimerTask timerTask;

    public void cardSearch() {

        // Needs a reader on either path and a resumed screen; otherwise nothing is scheduled.
        if (SCAN_CARD && (dev != null || nfcAdapter != null )) {
            //利用定时任务设置定期周期  Using scheduled tasks to set periodic cycles

            timer = new Timer();

            // Created on the main thread when start_assign runs from a click, so this handler
            // delivers timer results on the thread where views may be changed.
            @SuppressLint("HandlerLeak") Handler handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    // display UI
                    Bundle data = msg.getData();
                    String id = data.getString("id");
                    Log.e("CARD SEARCH", "CARD ID: " + id);
                    // Several reads can queue before the timer stops; pending makes every one
                    // after the first assignment do nothing.
                    if (!pending){

                        timer.cancel();
                        timer.purge();
                        timerTask.cancel();

                        assign_card(id);
                        lnlcard.setVisibility(View.GONE);
                    }

                    return false;
                }
            });

            @SuppressLint("HandlerLeak") Handler countDownHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(@NonNull Message msg) {

                    // Shows whole seconds and stops at ten: the tick at 10000 ms has count 20,
                    // shows 10, cancels the timer, re-enables the button and hides the panel.
                    txtcountdown.setText("" + count / 2);

                    if (count / 2 == 10){
                        timer.cancel();
                        timer.purge();
                        timerTask.cancel();

                        btnassigncard.setEnabled(true);
                        lnlcard.setVisibility(View.GONE);
                    }

                    count++;

                    return false;
                }
            });

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The countdown is ticked before the search, so it advances even when no card
                    // is found or SearchCard fails.
                    countDownHandler.sendEmptyMessage(0);

                    byte[] ID;
                    try {

                        // With dev null on the NFC path, this throws, the catch returns, and the
                        // tick only drives the countdown.
                        ID = dev.SearchCard();//Search card

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    if (ID == null) {
                        return;
                    }

                    String IDString = "";
                    for (byte anID : ID) {
                        // Two upper-case hex digits per byte, matching bytesToHexString; bytes 04
                        // and A1 give 04A1.
                        IDString += String.format("%02X", anID);
                    }

                    // display UI
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    msg.setData(data);
                    data.putString("id", IDString);

                    handler.sendMessage(msg);
                }
            };


            // Runs first with no delay, then every 500 ms on the Timer's own thread.
            timer.schedule(timerTask, 0, 500);

        }
    }

    private void assign_card(String card_id) {
        // Set before the request so that reads arriving before the callback are ignored.
        pending = true;
        Map map = new HashMap();
        map.put("card", card_id);
        // The operator id comes from the soma_id preference and the school from H_SK_ID, each 0
        // when not stored; the student id is the intent's student_id extra.
        map.put("operator", preferences.getInt("soma_id", 0));
        map.put("student_id", getIntent().getIntExtra("student_id", 0));
        map.put("school_id", preferences.getInt("H_SK_ID", 0));

        req = new HttpRequest(StudentActivity.this);
        req.progress(prb).post(server + "assign_card", map, new Callback() {
            @Override
            public void HttpCallback(org.json.JSONObject object, int status_code, String status) {

                // Whenever the callback runs, pending is cleared and the button re-enabled,
                // failures included, so another attempt can start.
                pending = false;
                btnassigncard.setEnabled(true);

                if (object == null){
                    Snackbar.make(btnassigncard, getString(R.string.lbl_error) + status, Snackbar.LENGTH_LONG).show();
                }else {
                    try {
                        if (object.has("error")){
                            Snackbar.make(btnassigncard, getString(R.string.lbl_error) + object.getString("error"), Snackbar.LENGTH_LONG).show();
                        }else {

                            // Only a success replaces card, so later presses of the button become
                            // a change that asks for confirmation.
                            card = card_id;
                            btnassigncard.setText(getString(R.string.change_card));

                            Toast.makeText(StudentActivity.this, getString(R.string.card_assigned), Toast.LENGTH_LONG).show();
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
