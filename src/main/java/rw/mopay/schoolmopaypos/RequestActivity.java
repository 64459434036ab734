/*
 * Collects a leave request from a form and posts it to the server, closing with RESULT_OK when the
 * reply has no "error" key. onCreate fills the header from shared preferences, offers four leave
 * types in a spinner and opens a date picker whenever either date field gains focus. The save
 * button checks only the reason length, then hands the raw field values to save, which adds the
 * school and requester ids from preferences and sends them to "save_leave".
 */
package rw.mopay.schoolmopaypos;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class RequestActivity extends AppCompatActivity {

    CheckBox chknotify;
    EditText etreason,etdays, etaddress, etfrom, etto;
    Spinner sptype;
    ProgressBar prb;
    TextView txtinfo;
    HttpRequest req;
    /**
     * Base URL for every endpoint; save appends the endpoint name, e.g. "save_leave" becomes
     * ".../api/save_leave".
     */
    String server = "https://school-api.example/api/";
    Button save;
    SharedPreferences preferences;
    int stTotal = 0;
    /**
     * mYear, mMonth and mDay are shared by both date listeners and refreshed to today's date each
     * time a picker opens.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        txtinfo = findViewById(R.id.txtinfo);
        // Name on the first line, post title on the second; a missing key shows as an empty line.
        txtinfo.setText(preferences.getString("soma_name", "") + "\n" + preferences.getString("soma_post_title", ""));

        chknotify = findViewById(R.id.chknotify);

        etreason = findViewById(R.id.lay_reason);
        etdays = findViewById(R.id.lay_days);
        etaddress = findViewById(R.id.lay_address);
        etfrom =findViewById(R.id.lay_date_from);
        etto =findViewById(R.id.lay_date_to);
        sptype = findViewById(R.id.lay_type);
        save = findViewById(R.id.btnSave);
        prb = findViewById(R.id.prb);
        prb.setVisibility(View.GONE);




        // The order of this array fixes the type number sent to the server: 0 sick, 1 maternity, 2
        // annual, 3 unpaid. Reordering it changes the meaning of stored requests.
        String[] stypes = new String[]{getString(R.string.sick_leave), getString(R.string.maternity_leave),
                getString(R.string.annual_leave), getString(R.string.unpaid_leave)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                androidx.appcompat.R.layout.support_simple_spinner_dropdown_item, stypes);

        sptype.setAdapter(adapter);

        // The picker opens on focus, not on click, starting at today's date.
        etfrom.setOnFocusChangeListener( (view, hasFocus) -> {
            if(hasFocus) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(RequestActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1. Values are not
                        // zero-padded, so the 5th of March is written as "5-3-" followed by the
                        // year.
                        etfrom.setText(dayOfMonth + "-"
                                + (monthOfYear + 1) + "-" + year);
                     }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        etto.setOnFocusChangeListener( (view, hasFocus) -> {
            if(hasFocus) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(RequestActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // Same day-month-year format as the start date.
                        etto.setText(dayOfMonth + "-"
                                + (monthOfYear + 1) + "-" + year);
                     }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });


        save.setOnClickListener( view ->  {
            // The spinner position is sent, not the label, so the index follows the stypes order.
            int type = sptype.getSelectedItemPosition();
            String reason = etreason.getText().toString().trim();
            String days = etdays.getText().toString().trim();
            String address = etaddress.getText().toString().trim();
            String from = etfrom.getText().toString().trim();
            String to = etto.getText().toString().trim();

            boolean error = false;


            // Only the reason is checked: fewer than 5 characters after trimming marks the field
            // and blocks the request. Days, dates and address are sent as typed, even when empty.
            if (reason.length() < 5 ) {
                error = true;
                etreason.setError(getString(R.string.dis_reason_err));
            }

            if (!error){
                save(type,reason,days,from,to,address);
            }
        } );

    }

    /**
     * Every value goes into a map for the POST body. days stays a string, and both ids fall back
     * to 0 when the preference is absent.
     */
    private void save (int type, String reason, String days, String from, String to, String address) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("reason", reason);
        map.put("days", days);
        map.put("fromDate", from);
        map.put("toDate", to);
        map.put("address", address);
        map.put("school_id", preferences.getInt("H_SK_ID", 0));
        map.put("requested_by", preferences.getInt("soma_id", 0 ));

        req = new HttpRequest(this);
        // The progress bar and the save button are passed to the request helper before the POST to
        // save_leave.
        req.progress(prb).hide(save).post(server + "save_leave", map, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                // A null object means no JSON reply came back, so the status text is shown after
                // the error label.
                if (object == null) {
                    Snackbar.make(save, getString(R.string.lbl_error) + status, Snackbar.LENGTH_LONG).show();
                } else {
                    try {
                        // Any "error" key counts as failure. It is shown both as a toast and as a
                        // snackbar, and the screen stays open.
                        if (object.has("error")) {
                            Toast.makeText(RequestActivity.this, getString(R.string.oops) + object.getString("error"), Toast.LENGTH_LONG).show();
                            Snackbar.make(save, getString(R.string.lbl_error) + object.getString("error"), Snackbar.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(RequestActivity.this, getString(R.string.req_success), Toast.LENGTH_LONG).show();
                            // The result is set before finish so the calling screen receives
                            // RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                        }

                    } catch (JSONException e) {
                        // If "error" can't be read as a string, the exception is only logged and
                        // nothing is shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
