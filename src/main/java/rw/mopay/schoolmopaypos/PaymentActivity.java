/*
 * Shows one student's fee status for a term. It fills the student details from the launching
 * intent, then asks the server for a payment summary and writes either the amounts or an error
 * line into the layout. onCreate must load preferences before checkPayment, because the request
 * URL reads the stored school id from them. populateView must bind the views before the request's
 * callback writes to them. The progress bar is handed to the request helper.
 */
package rw.mopay.schoolmopaypos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class PaymentActivity extends AppCompatActivity {
    /**
     * Base address; checkPayment appends the endpoint and three id segments to it.
     */
    String server = "https://payments.example/api/";
    SharedPreferences preferences;
    TextView txtexpectedamount, txtterm, txttransport, txtstname, txtstclass, txtstregno,txttitle, txtremainingamount, txtpaidamount, txterror;
    ProgressBar prb;
    HttpRequest req;

    CircleImageView profile_image;
    Button btnclose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Has to run before checkPayment, which reads H_SK_ID from these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        populateView();
        checkPayment();
    }

    private void populateView() {
        txtexpectedamount = findViewById(R.id.txtexpectedamount);
        txtterm = findViewById(R.id.txtterm);
        txttransport = findViewById(R.id.txttransport);
        txtstname = findViewById(R.id.txtstname);
        txtstclass = findViewById(R.id.txtstclass);
        txtstregno = findViewById(R.id.txtstregno);
        txttitle = findViewById(R.id.txttitle);
        txtremainingamount = findViewById(R.id.txtremainamount);
        txtpaidamount = findViewById(R.id.txtpaidamount);
        txterror = findViewById(R.id.txterror);
        prb = findViewById(R.id.prb);
        btnclose = findViewById(R.id.btnclose);

        profile_image = findViewById(R.id.profile_image);

        // Error and progress views start hidden until the request decides what to show.
        txterror.setVisibility(View.GONE);
        prb.setVisibility(View.GONE);

        txtterm.setText(getIntent().getStringExtra("term"));
        txtstregno.setText(getIntent().getStringExtra("regno"));
        txtstname.setText(getIntent().getStringExtra("name"));
        txtstclass.setText(getIntent().getStringExtra("class"));

        // The close button behaves exactly like the system back action.
        btnclose.setOnClickListener(view -> onBackPressed());
    }

    private void checkPayment() {
        req = new HttpRequest(this);
        txterror.setVisibility(View.GONE);
        // A missing int extra or preference falls back to 0. For example, student 15, term 2 and
        // school 7 give server + "payment_check/15/2/7".
        String url = server + "payment_check/" + getIntent().getIntExtra("student_id", 0) + "/" + getIntent().getIntExtra("term_int", 0) + "/" + preferences.getInt("H_SK_ID", 0);
        Log.e("URL", url);
        req.progress(prb).get(url, JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                // A null object means no JSON body was returned, so the status text is shown after
                // the error label.
                if (object == null) {
                    txterror.setVisibility(View.VISIBLE);
                    txterror.setText(getString(R.string.lbl_error) + status);
                } else {
                    try {
                        // A server-reported error takes precedence, and the amount views keep
                        // their previous text.
                        if (object.has("error")) {
                            txterror.setVisibility(View.VISIBLE);
                            txterror.setText(getString(R.string.lbl_error) + object.getString("error"));
                        } else {
                            // Each amount field must be present and hold a whole number as a
                            // string. A missing key throws JSONException and any other value
                            // NumberFormatException; both leave the amounts blank.
                            int expected = Integer.parseInt(object.getString("extra_amount"))+Integer.parseInt(object.getString("skl_amount"));
                            int paid = Integer.parseInt(object.getString("paidschoolfees"))+Integer.parseInt(object.getString("paidextra"));
                            int transport_money = Integer.parseInt(object.getString("transport_money"));
                            // For example, 5000 extra plus 45000 school fees gives 50000 expected;
                            // 30000 plus 2000 paid gives 32000, leaving 18000. Overpayment
                            // produces a negative remainder.
                            int remain = expected - paid;

                            // %,d groups digits using the default locale, so 50000 appears as
                            // 50,000 in an English locale.
                            txtexpectedamount.setText(getString(R.string.lbl_expected_amount) + String.format("%,d", expected));
                            txtremainingamount.setText(getString(R.string.lbl_remain_amount) + String.format("%,d", remain));
                            txtpaidamount.setText(getString(R.string.lbl_paid_amount) + String.format("%,d", paid));
                            txttransport.setText(getString(R.string.lbl_transport_balance) + String.format("%,d", transport_money));
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // The failure is only logged, and no error text is shown to the user.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
