/*
 * Signs a staff user in. It checks the two fields, posts them to the server's "login" endpoint,
 * and on success stores the school and user fields from the reply in default shared preferences
 * before opening MainActivity. If "remember me" was on, the form is skipped on later starts until
 * 23:59 of the day the login was saved. MainActivity and the other screens read these keys, and
 * logging out there clears all of them.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class LoginActivity extends AppCompatActivity {

    String server = MainActivity.SERVER;
    Button btnlogin;
    EditText etxtemail, etxtpass;
    Switch swrmb;
    ProgressBar prb;
    HttpRequest req;
    SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Calendar c = Calendar.getInstance();
        // The form is skipped only while the current time in seconds is earlier than
        // remember_date. For example, a login saved at 10:00 stores that day's 23:59, so a start
        // at 18:00 goes straight to the menu and a start the next morning shows the form.
        if(preferences.getBoolean("remember_me", false) &&
                (((c.getTimeInMillis()/1000)< preferences.getLong("remember_date", 0)))){
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        populate();
    }

    private void populate() {
        etxtemail = findViewById(R.id.etxtemail);
        etxtpass = findViewById(R.id.etxtpass);
        btnlogin = findViewById(R.id.btnlogin);
        swrmb = findViewById(R.id.swrmb);
        prb = findViewById(R.id.prb);
        prb.setVisibility(View.GONE);

        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email must have at least 3 characters and the password at least 6, both after
                // trimming; the checks run in order, so only the first failing field gets an
                // error.
                if(etxtemail.getText().toString().trim().length()<3){
                    etxtemail.setError(getString(R.string.log_email_err));
                    etxtemail.requestFocus();
                }else if(etxtpass.getText().toString().trim().length()<6){
                    etxtpass.setError(getString(R.string.log_pass_err));
                    etxtpass.requestFocus();
                }else{
                    // The trimmed values are what gets sent, so spaces at either end of a password
                    // are dropped before login.
                    String email = etxtemail.getText().toString().trim();
                    String pass = etxtpass.getText().toString().trim();
                    login(email, pass);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void login(String email, String pass) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);
        map.put("password", pass);
        req = new HttpRequest(this);
        // The progress bar and the login button are handed to the request through the chained
        // calls before the form is posted.
        req.progress(prb).hide(btnlogin)
                .post(server+"login", map, new Callback() {
                    @Override
                    public void HttpCallback(JSONObject object, int status_code, String status) {
                        // A null object means no JSON reply came back, and the status text is
                        // shown after the login error label.
                        if(object==null)
                            Snackbar.make(btnlogin, getString(R.string.log_login_err)
                                    +" "+status, Snackbar.LENGTH_LONG).show();
                        else {
                            try {
                                // Error code "0" marks the password field with log_both_err, code
                                // "1" marks the email field with log_acc_err, and any other value
                                // is shown in a snackbar; a reply with no "error" key counts as a
                                // successful login.
                                if (object.has("error")) {
                                    if (object.getString("error")
                                            .equals("0")) {
                                        etxtpass.setError(getString(R.string.log_both_err));
                                        etxtpass.requestFocus();
                                    } else if (object.getString("error")
                                            .equals("1")) {
                                        etxtemail.setError(getString(R.string.log_acc_err));
                                        etxtemail.requestFocus();
                                    } else {
                                        etxtpass.requestFocus();
                                        Snackbar.make(btnlogin, getString(R.string.log_login_err)
                                                + " " + object.getString("error"), Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (swrmb.isChecked()) {
                                        // Only the hour and minute are set, so the stored time is
                                        // today at 23:59 plus the current second. For a login at
                                        // 10:15:42 that is 23:59:42, stored in seconds.
                                        Calendar c = Calendar.getInstance();
                                        c.set(Calendar.HOUR_OF_DAY, 23);
                                        c.set(Calendar.MINUTE, 59);
                                        editor.putBoolean("remember_me", true)
                                                .putLong("remember_date", c.getTimeInMillis() / 1000)
                                                .apply();
                                    }
                                    // A missing or non-integer field throws before apply, so
                                    // nothing in this chain is stored and the form stays open;
                                    // remember_me and remember_date were already applied above and
                                    // are kept.
                                    editor.putString(MainActivity.LOGIN, "Ok!")
                                            .putInt(MainActivity.SK_ID, object.getInt("soma_school_id"))
                                            .putInt("soma_id", object.getInt("soma_id"))
                                            .putInt("soma_term", object.getInt("soma_term"))
                                            .putInt("soma_post", object.getInt("soma_post"))
                                            .putString(MainActivity.SK_NAME, object.getString("soma_school"))
                                            .putString("soma_name", object.getString("soma_name"))
                                            .putString("soma_post_title", object.getString("soma_post_title"))
                                            .apply();
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (JSONException e) {
                                // A reply that cannot be read is only printed to the log, and the
                                // user stays on the form with no message.
                                e.printStackTrace();
                            }
                        }

                    }
                });
    }

    /**
     * Replaces the resources' locale with the given language and stores the caller's position
     * under "lang", not the language code.
     */
    public void setLocale(String lang, int position) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        preferences.edit()
                .putInt("lang",position)
                .apply();
    }
}
