/*
 * Wraps NFC foreground dispatch for one activity. The constructor builds a PendingIntent that
 * reopens that activity, along with a filter for discovered tags. enableForeground and
 * disableForeground switch dispatch on and off, and getNfc exposes the adapter. Android allows
 * dispatch only while the activity is in the foreground, so these calls belong with its resume and
 * pause.
 */
package rw.mopay.schoolmopaypos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

/**
 * NFC foreground dispatch for one activity: while enabled, every tag the phone reads is handed to
 * that activity's onNewIntent, with the tag under NfcAdapter.EXTRA_TAG.
 */
public class NFCForegroundUtil {
    private final Activity activity;
    private final NfcAdapter nfc;
    private final PendingIntent intent;
    private final IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};

    public NFCForegroundUtil(Activity activity) {
        this.activity = activity;
        // getDefaultAdapter returns null on a device without NFC, which getNfc then hands back.
        nfc = NfcAdapter.getDefaultAdapter(activity);
        // SINGLE_TOP brings the tag to the running activity instead of starting a new one. The
        // intent stays mutable so the system can add the tag to it.
        intent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    public void enableForeground() {
        nfc.enableForegroundDispatch(activity, intent, filters, null);
    }

    public void disableForeground() {
        nfc.disableForegroundDispatch(activity);
    }

    public NfcAdapter getNfc() {
        return nfc;
    }
}
