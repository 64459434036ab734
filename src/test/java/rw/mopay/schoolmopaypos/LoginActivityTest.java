/*
 * Tests LoginActivity from a signed-out state. Valid credentials must finish the screen, start
 * MainActivity and store the school's id and name. Fields that are too short are refused at once.
 * The server's refusals put log_acc_err on the email or log_both_err on the password, and no
 * screen is started.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {
    LoginActivity login;
    SharedPreferences preferences;

    @Before
    public void signedOut() {
        // Preferences are cleared after the screen opens, undoing AppTest's session, so the school
        // fields checked later can only come from this login.
        login = open(LoginActivity.class, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(login);
        preferences.edit().clear().commit();
    }

    void submit(String email, String password) {
        login.etxtemail.setText(email);
        login.etxtpass.setText(password);
        // Errors from the previous submit are cleared, so each check reads only what this click
        // set.
        login.etxtemail.setError(null);
        login.etxtpass.setError(null);
        login.btnlogin.performClick();
    }

    @Test
    public void signsInAndOpensTheMenu() {
        submit("teacher@school.example", "secret123");
        await(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The login itself must have stored school id 1 and its name, since the preferences were
        // empty before.
        assertEquals(1, preferences.getInt(MainActivity.SK_ID, 0));
        assertEquals("Green Hills Academy", preferences.getString(MainActivity.SK_NAME, ""));
    }

    @Test
    public void tooShortFieldsAndServerRefusalsMarkTheField() {
        // "ab" fails the email check and "12345" the password check. Both are decided without the
        // server, so they are asserted at once.
        submit("ab", "secret123");
        assertEquals(login.getString(R.string.log_email_err), login.etxtemail.getError().toString());
        submit("teacher@school.example", "12345");
        assertEquals(login.getString(R.string.log_pass_err), login.etxtpass.getError().toString());

        // These refusals come from the server, so each error is awaited. An unknown account marks
        // the email, and a wrong password marks the password.
        submit("nobody@school.example", "secret123");
        await(() -> login.etxtemail.getError() != null);
        assertEquals(login.getString(R.string.log_acc_err), login.etxtemail.getError().toString());
        submit("teacher@school.example", "wrong-password");
        await(() -> login.etxtpass.getError() != null);
        assertEquals(login.getString(R.string.log_both_err), login.etxtpass.getError().toString());
        // None of the failed attempts started another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
