/*
 * Base class for the Robolectric tests in this package. Once per test class it starts the server
 * the screens call. Before each test it registers Picasso's provider, puts the card reader in
 * place with no card on it, and writes a signed-in session into the default shared preferences.
 * Subclasses open screens with open and build their extras with student. They wait on results from
 * other threads with await and pass, which advance the main looper's clock in step with real time.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;



import com.squareup.picasso.PicassoProvider;
import com.velmetia.r6lib.R6Manager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Shared set-up: the stand-in school API server, Picasso's provider, a signed-in teacher of school 1. */
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUpApp() {
        // Registered before each test, so PicassoProvider is in place under this authority before
        // any screen is opened.
        Robolectric.setupContentProvider(PicassoProvider.class, "rw.mopay.schoolmopaypos.com.squareup.picasso");
        // readerPresent and the held card are static on R6Manager, and the NFC and card tests
        // change them. Resetting both here starts every test with the reader present and empty.
        R6Manager.readerPresent = true;
        R6Manager.holdCard(null);
        // commit() writes synchronously, so the session is stored before a screen reads it. The
        // session is LOGIN, school id 1 and its name, and the soma_ fields: user id 1, term 2,
        // post 2, name and title.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MainActivity.LOGIN, "Ok!").putInt(MainActivity.SK_ID, 1).putString(MainActivity.SK_NAME, "Green Hills Academy")
                .putInt("soma_id", 1).putInt("soma_term", 2).putInt("soma_post", 2)
                .putString("soma_name", "Alice Teacher").putString("soma_post_title", "Teacher").commit();
    }

    /**
     * Lets time pass, the device's clock with the real one, until the condition holds: replies
     * arrive on other threads, and Picasso's and the screens' delayed messages wait for the clock.
     */
    static void await(BooleanSupplier condition) {
        // The limit is 15 seconds of real time. Each round sleeps and advances the looper by 20
        // ms, so the condition is checked about every 20 ms until it holds or the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            pass(20);
        }
    }

    /**
     * Sleeps this thread so work on other threads can progress. It then runs the main looper's
     * tasks due within the same span, keeping the emulated clock level with real time.
     */
    static void pass(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so await and the tests' lambdas need not declare
            // InterruptedException.
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned screen is already resumed.
        return controller.setup().get();
    }

    /** A phone without the terminal's card reader, with NFC switched on. */
    static ShadowNfcAdapter phoneWithNfc() {
        // With readerPresent false, the app has no R6Manager reader to use. FEATURE_NFC is set
        // before getDefaultAdapter is called, and the shadow adapter is switched on.
        R6Manager.readerPresent = false;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        nfc.setEnabled(true);
        return nfc;
    }

    /** A card as the phone's NFC reads it. */
    static Tag tag(byte... uid) {
        // There is no tech list, no extras and the service handle is 0, so only the uid carries
        // data.
        return Tag.createMockTag(uid, new int[0], new Bundle[0], 0L);
    }

    /** The extras SearchStudentActivity hands on for a found student. */
    static Intent student(Class<?> screen, int id, String name, String card, String photo, int term) {
        // regno is built from the id, e.g. id 6 gives GHA-2024-006. The class and term name are
        // fixed for every student, while term_int comes from the caller.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("student_id", id).putExtra("name", name).putExtra("class", "Senior 4 MPCA")
                .putExtra("regno", "GHA-2024-00" + id).putExtra("term", "Second term").putExtra("term_int", term)
                .putExtra("card", card).putExtra("photo", photo);
    }
}
