/*
 * Runs a full-screen attendance kiosk. Each tapped card's ID is posted with the term and school to
 * the server. A success reply shows the student's name, reg number, class and photo, with a chime
 * once the sound has loaded; an error reply shows in the status line. Either reply is cleared back
 * to the tap prompt after six seconds. Cards are read from a built-in MIFARE reader, polled every
 * 500 ms, when it initialises; otherwise they come through the phone's foreground NFC dispatch
 * into onNewIntent. The pending flag allows one lookup at a time, and SCAN_CARD is cleared in
 * onPause and set in onResume, so reader polls post nothing while paused.
 */
package rw.mopay.schoolmopaypos;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velmetia.r6lib.IMifareManager;
import com.velmetia.r6lib.R6Manager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

@SuppressLint("InvalidWakeLockTag")
public class DailyAttendanceActivity extends AppCompatActivity {
    private static final String TAG = SearchStudentActivity.class.getSimpleName();
    HttpRequest req;
    Timer timer;
    TimerTask timerTask;
    private IMifareManager dev;
    TextView txttime, txtclass, txtmaintitle, txtname, txtstatus, txtregno;
    LinearLayout lnlstudent, lnlinfo;
    ImageView imgstudent, imgclose;
    SharedPreferences preferences;
    String server = "https://school-api.example/api/";
    /**
     * Read from the intent's "who" extra, defaulting to 0.
     */
    int who = 0;
    /**
     * Gate for the reader path: cardSearch will not start polling while it is false, and each
     * polled ID is dropped while it is false.
     */
    boolean SCAN_CARD = false;
    /**
     * True from the start of searchStudent until its callback runs; card reads that arrive in that
     * time are dropped, not queued.
     */
    boolean pending = false;
    /**
     * Clock text in 24-hour form, such as 09:05.
     */
    private final SimpleDateFormat _WatchTime = new SimpleDateFormat("HH:mm");
    /**
     * Holds the scheduled reset to the tap prompt, so a newer result can cancel it.
     */
    private Timer clearTimer;

    private PowerManager.WakeLock wakeLock;
    private int currentApiVersion;
    private int soundIdThank; // Sound played when attendance is recorded
    private SoundPool soundPool; // Sound pool
    /**
     * Set once a sample finishes loading; the chime is skipped until then.
     */
    private boolean soundflag = false;
    private NfcAdapter nfcAdapter;
    /**
     * Created only when the built-in reader fails to load; it stays null when the reader is in
     * use.
     */
    NFCForegroundUtil nfcForegroundUtil = null;
    BroadcastReceiver _timeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        currentApiVersion = Build.VERSION.SDK_INT;
        // Immersive-sticky flags hide both the status bar and the navigation bar, and the layout
        // is drawn under them.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @SuppressLint("LongLogTag")
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A cleared fullscreen bit is taken to mean the bars have come back.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
        setContentView(R.layout.activity_daily_attendance);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on, dimmed if need be, while the kiosk waits for cards. It is acquired
        // here and in onResume, and released in onPause, onStop and onDestroy; it is not reference
        // counted, so one release lets it go however often it was acquired, and more do nothing.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SCHOOLPOS:wakelock.");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        Log.e(TAG, "begin to init");
        try {
            // If this throws UnsatisfiedLinkError or NoClassDefFoundError, the catch below
            // switches to the phone's NFC instead.
            dev = R6Manager.getMifareInstance(R6Manager.CardType.MIFARE);

            // On a nonzero result no card can be read, so the kiosk closes here, before sound and
            // views are set up.
            int err = dev.InitDev();
            if (err != 0) {
                Toast.makeText(this, getString(R.string.dai_dev_err), Toast.LENGTH_LONG).show();
                finish();
                return;
            } else Log.e(TAG, "init ok");

        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            // dev being null marks NFC mode from here on: cardSearch returns at once, and onResume
            // enables foreground dispatch instead.
            dev = null;
            Log.e(TAG, "current device is Not a school card POS");
            nfcForegroundUtil = new NFCForegroundUtil(this);
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // A device with no NFC adapter has no way to read cards, so the screen closes.
            if (nfcAdapter == null) {
                dev = null;
                Toast.makeText(this, getString(R.string.dai_allowed), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (!nfcAdapter.isEnabled()) {
                Toast.makeText(this, getString(R.string.dai_enable), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        who = getIntent().getIntExtra("who", 0);
        // Up to 20 simultaneous streams. Loading is asynchronous, which is why the listener below
        // sets soundflag.
        soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
        soundIdThank = soundPool.load(this, R.raw.dong, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundflag = true;
            }
        });

        populateView();
    }

    private void populateView() {
        txttime = findViewById(R.id.txttime);
        txtclass = findViewById(R.id.txtclass);
        txtmaintitle = findViewById(R.id.txtmaintitle);
        txtname = findViewById(R.id.txtname);
        txtstatus = findViewById(R.id.txtstatus);
        txtregno = findViewById(R.id.txtregno);
        lnlstudent = findViewById(R.id.lnlstudent);
        lnlinfo = findViewById(R.id.lnlinfo);
        imgstudent = findViewById(R.id.imgstudent);
        imgclose = findViewById(R.id.imgclose);

        // The kiosk starts on the tap prompt, with the student panel hidden.
        lnlstudent.setVisibility(LinearLayout.GONE);
        lnlinfo.setVisibility(LinearLayout.VISIBLE);

        txtstatus.setText(getString(R.string.tap_card));
        txttime.setText(_WatchTime.format(new Date()));
        // Returns to the prompt before the six-second reset; txtmaintitle stays hidden until that
        // reset runs.
        imgclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lnlinfo.setVisibility(LinearLayout.VISIBLE);
                lnlstudent.setVisibility(LinearLayout.GONE);
                txtstatus.setText(getString(R.string.tap_card));
            }
        });

        // SCAN_CARD must be set before cardSearch, which returns without polling while it is
        // false.
        SCAN_CARD = true;
        cardSearch();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the clock only updates while the screen
        // is visible; ACTION_TIME_TICK arrives once a minute.
        _timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)
                    txttime.setText(_WatchTime.format(new Date()));

            }
        };

        registerReceiver(_timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // SCAN_CARD is read when cardSearch starts polling and for each card it reads, so no card
        // is posted while paused.
        SCAN_CARD = true;
        // onPause released the lock, so it is taken again here.
        wakeLock.acquire();
        // Foreground dispatch is only used in NFC mode; if NFC has been switched off, the wireless
        // settings screen is opened.
        if (dev == null) {
            nfcForegroundUtil.enableForeground();
            // Verifying if NFC is enabled
            if (!nfcForegroundUtil.getNfc().isEnabled()) {
                Toast.makeText(getApplicationContext(), getString(R.string.activate_nfc), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_timeReceiver != null) {
            unregisterReceiver(_timeReceiver);
        }
        wakeLock.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing this makes the reader Handler drop any polled ID until onResume sets it again.
        SCAN_CARD = false;
        wakeLock.release();
        // nfcAdapter is non-null only in NFC mode, the same mode in which nfcForegroundUtil
        // exists.
        if (nfcAdapter != null) nfcForegroundUtil.disableForeground();
    }

    @Override
    protected void onDestroy() {
        // In NFC mode cardSearch never creates timer, so the NullPointerException from a null
        // timer is caught and ignored.
        try {
            timer.purge();
            timer.cancel();
        } catch (NullPointerException ex) {
        }
        if (soundPool != null) soundPool.release();
        // A kiosk that closes from onCreate gets no onPause or onStop to let the screen sleep.
        wakeLock.release();
        super.onDestroy();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onNewIntent(Intent intent) {
        // The tag comes from the intent that foreground dispatch delivers while this activity is
        // in front.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.e("NFC", "STRING TAG ID: " + bytesToHexString(tag.getId()));
        if (!pending) {
            searchStudent(bytesToHexString(tag.getId()));
        }
    }

    /**
     * Turns each byte into two hex digits, taking the high nibble then the low nibble, and
     * upper-cases the result; bytes 0x0A, 0xF3 give "0AF3". Null or empty input returns null. Each
     * pair is also printed to standard output.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // >>> acts on the byte after sign extension to int, so the & 0x0F mask is what leaves
            // just the high nibble: 0xF3 gives 0xF.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString().toUpperCase();
    }

    @SuppressLint("LongLogTag")
    public void cardSearch() {
        if (!SCAN_CARD || dev == null) {
            return;
        }
        // Each call makes a new Timer and replaces the field; onDestroy cancels only the one
        // stored here.
        timer = new Timer();
        // Built on the main thread, which calls cardSearch from populateView, so handleMessage can
        // touch views. The TimerTask below runs on the Timer's own thread and only passes the ID
        // through this Handler.
        final Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String id = msg.getData().getString("id");
                Log.e("CARD SEARCH", "CARD ID: " + id);
                if (SCAN_CARD && !pending) {
                    searchStudent(id);
                }
                return false;
            }
        });
        timerTask = new TimerTask() {
            @Override
            public void run() {
                byte[] ID;
                ID = dev.SearchCard();
                // A null result sends nothing, and polling resumes on the next tick.
                if (ID == null) {
                    return;
                }
                String IDString = "";
                for (byte anID : ID) {
                    // %02X gives two upper-case digits per byte, the same form bytesToHexString
                    // produces, so both read paths send IDs in one format.
                    IDString += String.format("%02X", anID);
                }
                Message msg = new Message();
                Bundle data = new Bundle();
                msg.setData(data);
                data.putString("id", IDString);
                mHandler.sendMessage(msg);
            }
        };
        // Starts at once and repeats every 500 ms until the timer is cancelled.
        timer.schedule(timerTask, 0, 500);
    }

    /**
     * Marks a lookup as pending, vibrates for 200 ms, and posts the card with the term (soma_term)
     * and the school (H_SK_ID); both fall back to 0 when unset.
     */
    private void searchStudent(final String card) {
        pending = true;
        Vibrator mVibrator;
        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        mVibrator.vibrate(200);
        req = new HttpRequest(DailyAttendanceActivity.this);
        Map map = new HashMap();
        txtstatus.setText(getString(R.string.please_wait));
        map.put("card", card);
        map.put("term", preferences.getInt("soma_term", 0));
        map.put("school", preferences.getInt("H_SK_ID", 0));
        req.post(server + "take_daily_attendance", map, new Callback() {
            @SuppressLint("LongLogTag")
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                // Cleared before the reply is examined, so the next card can be read even when the
                // reply is null, an error or fails to parse.
                pending = false;
                txtstatus.setText(getString(R.string.tap_card));
                // A null reply only shows a toast; no reset is scheduled and the status line stays
                // on the tap prompt.
                if (object == null) {
                    Toast.makeText(DailyAttendanceActivity.this, status, Toast.LENGTH_LONG).show();
                } else {

                    try {

                        if (object.has("error")) {
                            txtstatus.setText(getString(R.string.lbl_error) + object.getString("error"));
                            // The error text stays in the status line until the reset six seconds
                            // later.
                            start_timer();
                        } else if (object.has("success")) {
                            txtmaintitle.setVisibility(TextView.GONE);
                            lnlinfo.setVisibility(LinearLayout.GONE);
                            lnlstudent.setVisibility(LinearLayout.VISIBLE);
                            txtname.setText(object.getString("name"));
                            txtregno.setText(getString(R.string.lbl_regno) + object.getString("regno"));
                            txtclass.setText(getString(R.string.lbl_class) + object.getString("class"));

                            req = new HttpRequest(DailyAttendanceActivity.this);
                            // The photo is fetched one level above the API base, in the same way
                            // as on the borrow screen.
                            String photo_url = server + "../assets/images/profile/" + object.getString("photo");
                            req.image(imgstudent, photo_url);

                            // Full volume on both channels, priority 0, no looping (the sound
                            // plays once), and normal rate.
                            if (soundflag)
                                soundPool.play(soundIdThank, 1, 1, 0, 0, 1);
                            start_timer();

                        } else {
                            // Any other reply shows a generic message; the server's message is
                            // only written to the log.
                            Toast.makeText(DailyAttendanceActivity.this, getString(R.string.system_error), Toast.LENGTH_LONG).show();
                            Log.e("ERROR", object.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Schedules a single return to the tap prompt after 6000 ms. The TimerTask only sends an empty
     * message, and resetHandler makes the view changes on the thread where it was created.
     */
    private void start_timer() {
        final Handler resetHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                lnlinfo.setVisibility(LinearLayout.VISIBLE);
                lnlstudent.setVisibility(LinearLayout.GONE);
                txtmaintitle.setVisibility(TextView.VISIBLE);
                txtstatus.setText(getString(R.string.tap_card));


                return false;
            }
        });
        // A newer result replaces the reset of the one before it.
        if (clearTimer != null) clearTimer.cancel();
        clearTimer = new Timer();
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                resetHandler.sendEmptyMessage(0);
            }
        };
        clearTimer.schedule(t, 6000);
    }

}
