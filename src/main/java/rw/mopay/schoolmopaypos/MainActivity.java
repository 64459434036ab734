/*
 * Shows the home menu after login. It displays the user's name and post title from preferences and
 * gives one tile per feature. Five tiles open SearchStudentActivity with a "who" code: 0
 * discipline, 1 permission, 2 students, 3 payment, 4 library. On create it tries to open the R6
 * Mifare card reader, and a failed open or missing reader library leaves dev null; both reader
 * uses check for that. SCAN_CARD follows onResume and onPause, and cardSearch polls the reader
 * every 500 ms on a Timer when both allow. The class also holds the preference keys and server
 * base URL that the other activities read.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velmetia.r6lib.IMifareManager;
import com.velmetia.r6lib.R6Manager;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    Button btnlogout;
    /**
     * LibraryActivity reads this key by its literal "H_SK_ID", so the two must stay equal.
     */
    public static final String SK_ID = "H_SK_ID";
    public static final String SK_NAME = "H_SK_NAME";

    /**
     * Endpoints are appended directly, as in "login" or "get_library/...", so the base must keep
     * its trailing slash.
     */
    public static final String SERVER = "https://school-portal.example/api/";

    /**
     * This is a preference key, not a value: LoginActivity stores "Ok!" under it after a
     * successful login.
     */
    public static final String LOGIN = "S0M@L0iN";

    public static final String API_TOKEN = "YOUR_API_TOKEN";
    public static final String serverIp = "school-portal.example";

    LinearLayout lnldiscipline, lnlpermission, lnlstudents,
            lnlattendance, lnldailyattendance, lnlpayment, lnllibrary, lnltransport, lnlleaves;

    SharedPreferences preferences;
    TextView  txtinfo;
    SweetAlertDialog sAlertDialog;
    private FontChangeCrawler changeFont;

    private final static String TAG = "mifare";
    private IMifareManager dev = null;
    private Timer timer;
    boolean SCAN_CARD  = false;
    private TimerTask timerTask;

    public int currentSystem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fonts are swapped over the inflated content view, so this must come after
        // setContentView.
        changeFont = new FontChangeCrawler( this.getAssets());
        this.changeFont.replaceFonts(this.findViewById(android.R.id.content));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
        Log.e(TAG, "begin to init");

        try {
            dev = R6Manager.getMifareInstance(R6Manager.CardType.MIFARE);
            // A nonzero return means the reader did not open.
            int nRet = dev.InitDev();
            if (nRet != 0)
            {
                Toast.makeText(this, "Open device error!", Toast.LENGTH_LONG).show();
                // The menu still opens, as on a device without the reader.
                dev = null;
            }
            else Log.e(TAG, "init ok");
        }
        catch (UnsatisfiedLinkError e) {
            dev = null;
            Log.e(TAG, "current device is Not BESOFT POS");
        }
        catch (NoClassDefFoundError e) {
            dev = null;
            Log.e(TAG, "current device is Not BESOFT POS");
        }

        // A timer exists from the start, so onDestroy and cancelTimer always have one to cancel
        // even if cardSearch never runs.
        timer = new Timer();

        populateView();
    }

    private void populateView(){
        txtinfo = findViewById(R.id.txtinfo);
        btnlogout = findViewById(R.id.btnlogout);

        lnldiscipline = findViewById(R.id.lnldiscipline);
        lnlpermission = findViewById(R.id.lnlpermission);
        lnlstudents = findViewById(R.id.lnlstudent);
        lnlattendance = findViewById(R.id.lnlattendance);
        lnldailyattendance = findViewById(R.id.lnldailyattendance);
        lnlpayment  = findViewById(R.id.lnlpayment);
        lnllibrary = findViewById(R.id.lnllibrary);
        lnltransport = findViewById(R.id.lnltransport);
        lnlleaves = findViewById(R.id.lnlleaves);


        // Missing preferences become empty strings, so the text then shows only the line break.
        txtinfo.setText(preferences.getString("soma_name", "")+"\n"+
                preferences.getString("soma_post_title", ""));

        btnlogout.setOnClickListener(view -> {
            // Clearing every preference also removes remember_me, so LoginActivity shows the form
            // on its next start.
            preferences.edit().clear().apply();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        lnldiscipline.setOnClickListener(view -> {
            Intent intent = new Intent(this, SearchStudentActivity.class);
            intent.putExtra("who", 0);
            startActivity(intent);
        });
        lnlpermission.setOnClickListener(view -> {
            Intent intent = new Intent(this, SearchStudentActivity.class);
            intent.putExtra("who", 1);
            startActivity(intent);
        });
        lnlstudents.setOnClickListener(view -> {
            Intent intent = new Intent(this, SearchStudentActivity.class);
            intent.putExtra("who", 2);
            startActivity(intent);
        });
        lnlpayment.setOnClickListener(view -> {
            Intent intent = new Intent(this, SearchStudentActivity.class);
            intent.putExtra("who", 3);
            startActivity(intent);
        });

        lnllibrary.setOnClickListener(view -> {
            Intent intent = new Intent(this, SearchStudentActivity.class);
            intent.putExtra("who", 4);
            startActivity(intent);
        });
        lnltransport.setOnClickListener(view -> {
            Intent intent = new Intent(this, StartTransportActivity.class);
            startActivity(intent);
        });

        lnlattendance.setOnClickListener(view -> {
            Intent intent = new Intent(this, LecturerActivity.class);
            startActivity(intent);
        });
        lnldailyattendance.setOnClickListener(view -> {
            Intent intent = new Intent(this, DailyAttendanceActivity.class);
            startActivity(intent);
        });
        lnlleaves.setOnClickListener(view -> {
            Intent intent = new Intent(this, LeavesActivity.class);
            startActivity(intent);
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // SCAN_CARD is true only between onResume and onPause, and cardSearch checks it only when
        // it schedules polling.
        SCAN_CARD = true;
    }

    @Override
    public void onDestroy()
    {
        // The reader is released before super.onDestroy, and only when it opened successfully.
        if(dev != null)
            dev.ReleaseDev();
        timer.purge();
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SCAN_CARD = false;
    }

    private void cancelTimer()
    {
        // A cancelled Timer cannot schedule again, so cardSearch always makes a new one after
        // calling this.
        timer.purge();
        timer.cancel();
    }

    public void cardSearch(){
        cancelTimer();
        if(SCAN_CARD && dev!=null) {
            // The Handler binds to the Looper of the thread that calls cardSearch, so the caller
            // must be on a thread that has one, such as the main thread.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    String id = data.getString("id");
                    return false;
                }
            });
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    byte[] ID = dev.SearchCard();
                    // A null result means no card was present on this 500 ms tick, and polling
                    // continues.
                    if (ID == null) {
                        return;
                    }
                    String IDString = "";
                    for (byte b : ID) {
                        // Each byte becomes two uppercase hex digits; for example, bytes 0x0A and
                        // 0xFF give "0AFF".
                        IDString += String.format("%02X", b);
                    }

                    Message msg = new Message();
                    Bundle data = new Bundle();
                    // The Bundle is filled after setData, which works because the Message keeps
                    // the same Bundle object.
                    msg.setData(data);
                    data.putString("id", IDString);
                    handler.sendMessage(msg);
                }
            };
            timer = new Timer();
            timer.schedule(timerTask, 0, 500);
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        // The NFC tag's id is only logged in hex, together with currentSystem.
        Tag tag = intent.getParcelableExtra(
                NfcAdapter.EXTRA_TAG);
        Log.e("NFC", "STRING TAG ID: "+bytesToHexString(tag.getId()));
        Log.e("CURRENT SYSTEM", ": "+currentSystem);
    }

    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // The high and low 4-bit halves each become one lowercase hex digit; for example,
            // bytes 0x1A and 0x05 give "1a05", then "000" is added to make "1a05000". A null or
            // empty array returns null.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        stringBuilder.append("000");
        return stringBuilder.toString();
    }

}
