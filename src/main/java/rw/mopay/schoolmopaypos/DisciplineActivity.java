/*
 * Records one disciplinary entry for a student and posts it to the server. The student's term,
 * registration number, name and class arrive as intent extras and are only shown. The form adds a
 * type, a reason and marks, and the save request also carries the school and operator ids read
 * from default shared preferences. The type spinner controls two things: whether the marks and
 * notify rows are visible, and whether marks are required. A successful reply shows a toast and
 * closes the screen; any failure shows a snackbar and leaves the form open.
 */
package rw.mopay.schoolmopaypos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class DisciplineActivity extends AppCompatActivity {


    ProgressBar prb;
    SharedPreferences preferences;

    EditText etxtmarks, etxtreason, etxtterm;
    Spinner sptype;
    Button btnsave;
    HttpRequest req;
    TextView txtstname, txtstclass, txtstregno;
    CheckBox chknotify;
    CircleImageView profile_image;

    /**
     * Base address; each request appends its endpoint name, here "save_discipline".
     */
    String server = "https://school-api.example/api/";
    LinearLayout lnlnotify, lnlmarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discipline);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        populateView();
    }

    private void populateView() {
        prb=findViewById(R.id.prb);
        etxtmarks = findViewById(R.id.etxtmarks);
        etxtreason = findViewById(R.id.etxtreason);
        etxtterm = findViewById(R.id.etxtterm);
        sptype = findViewById(R.id.sptype);
        btnsave = findViewById(R.id.btnsave);
        chknotify = findViewById(R.id.chknotify);
        profile_image = findViewById(R.id.profile_image);
        txtstname = findViewById(R.id.txtstname);
        txtstclass = findViewById(R.id.txtstclass);
       lnlnotify = findViewById(R.id.lnlnotify);
       lnlmarks = findViewById(R.id.lnlmarks);
       txtstregno=findViewById(R.id.txtstregno);
        // The progress bar stays hidden until a save is under way.
        prb.setVisibility(View.GONE);

        // Two types only, so the selected position is always 0 or 1 and is sent as the "type"
        // value.
        sptype.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, new String[]{getString(R.string.dis_arr_one), getString(R.string.dis_arr_two)}));
        sptype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 is the type that uses marks and the parent-notify option; position 0
                // hides both rows.
                if (i==1){
                    lnlmarks.setVisibility(View.VISIBLE);
                    lnlnotify.setVisibility(View.VISIBLE);

                }else {
                    lnlmarks.setVisibility(View.GONE);
                    lnlnotify.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Makes the second type the default, so the form opens with the marks and notify rows
        // shown.
        sptype.setSelection(1);
        // These extras are shown only; the student id sent on save is read again from the intent
        // in save().
        etxtterm.setText(getIntent().getStringExtra("term"));
        txtstregno.setText(getIntent().getStringExtra("regno"));
        txtstname.setText(getIntent().getStringExtra("name"));
        txtstclass.setText(getIntent().getStringExtra("class"));
        btnsave.setOnClickListener(view -> {
            // Read at click time, so validation and the request both use the type showing when the
            // button is pressed.
            int type = sptype.getSelectedItemPosition();
            String reason = etxtreason.getText().toString().trim();
            String marks = etxtmarks.getText().toString().trim();
            boolean isError = false;
            // The reason must be at least five characters after trimming, so "late" (4) is
            // rejected and "late again" passes.
            if (reason.length()<5){
                etxtreason.setError(getString(R.string.dis_reason_err));
                isError=true;
            }
            // Marks are required only for type 1; any non-empty text passes, and it is sent as a
            // string. Both checks run before deciding, so both errors can show at once.
            if (type==1&&marks.length()<1){
                etxtmarks.setError(getString(R.string.dis_marks_err));
                isError=true;
            }
            if (!isError){
                save(type,reason,marks);
            }

        });
    }

    private void save(int type, String reason, String marks) {
        // Values are mixed types: ints for type, ids and notify_parent, strings for reason and
        // marks.
        Map map = new HashMap();
        map.put("type",type);
        map.put("reason", reason);
        // Sent for both types; for type 0 it is whatever the hidden field holds, often empty.
        map.put("marks", marks);
        // Both preference ids fall back to 0 when never stored.
        map.put("school_id", preferences.getInt("H_SK_ID", 0));
        map.put("operator", preferences.getInt("soma_id", 0));
        // Falls back to 0 when the caller passed no student id.
        map.put("student_id", getIntent().getIntExtra("student_id",0));

        // The checkbox is sent as 1 or 0 even when its row is hidden for type 0.
        map.put("notify_parent", chknotify.isChecked() ? 1 : 0);
        req = new HttpRequest(this);

        // The progress bar and the save button are handed to HttpRequest before the post is sent.
        req.progress(prb).hide(btnsave).post(server + "save_discipline", map, new Callback() {
            @Override
            public void HttpCallback(JSONObject response, int code, String msg) {
                // No JSON body means the request itself failed; msg carries the reason shown to
                // the user.
                if (response == null) {
                    Snackbar.make(btnsave, getString(R.string.lbl_error) + msg, Snackbar.LENGTH_LONG).show();
                } else {
                    try {
                        // Any reply with an "error" key is a failure; every other parsed reply
                        // counts as success.
                        if (response.has("error")) {
                            Snackbar.make(btnsave, getString(R.string.lbl_error) + response.getString("error"), Snackbar.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DisciplineActivity.this, getString(R.string.dis_succ_msg), Toast.LENGTH_LONG).show();
                            // Closing the screen returns the user to whatever opened it.
                            finish();
                        }
                    } catch (JSONException e) {
                        // Reached only when the "error" value can't be read as a string; the stack
                        // trace is printed and the form stays open.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
