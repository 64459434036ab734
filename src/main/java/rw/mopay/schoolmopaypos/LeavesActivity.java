/*
 * Lists the leave records the server returns for the school and operator ids stored in
 * preferences. getLeaves is the single loading path: the first load in onCreate, a swipe refresh
 * and a RESULT_OK return from RequestActivity all call it. It fills leaveList in place, and the
 * adapter holds that same list, so a notifyDataSetChanged call is all that refreshes the rows. The
 * swipe indicator doubles as the loading sign for every load.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.Adapter.LeaveAdapter;
import rw.mopay.model.Leave;
import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class LeavesActivity extends AppCompatActivity {
    /**
     * Shared by reference with mAdapter, so it must be cleared and refilled, never reassigned.
     */
    private List<Leave> leaveList = new ArrayList<>();
    Button button;

    TextView name, txtinfo;

    SharedPreferences preferences;


    String server = "https://school-api.example/api/";

    HttpRequest req;
    private RecyclerView recyclerView;
    SwipeRefreshLayout swipe;

    private LeaveAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaves);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        txtinfo=findViewById(R.id.txtinfo);
        // Shows the stored name and post title on two lines; either is blank when missing.
        txtinfo.setText(preferences.getString("soma_name", "")+"\n"+preferences.getString("soma_post_title", ""));
        name = findViewById(R.id.name);

        swipe = findViewById(R.id.swipe);

        button = findViewById(R.id.btnrequest);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeavesActivity.this, RequestActivity.class);
                // Request code 0; onActivityResult reloads on RESULT_OK without checking the code.
                startActivityForResult(intent, 0);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);

        // The adapter starts with an empty list; rows appear only after the first reply.
        mAdapter = new LeaveAdapter(leaveList, this);
        swipe.setOnRefreshListener(() -> {
            getLeaves();
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // First load; it runs after the adapter is attached so the notify reaches the visible
        // list.
        getLeaves();

    }


    private void getLeaves() {

        req = new HttpRequest(this);
        // School id then operator id as path segments; with ids 12 and 7 this is server +
        // "get_leave/12/7", and both default to 0 when absent.
        String url = server + "get_leave" + "/" + preferences.getInt("H_SK_ID", 0) + "/" + preferences.getInt("soma_id", 0);
        Log.e("URL", url);

        // Turned on by hand so the first load, not only a pull, shows the indicator; every reply
        // turns it off first.
        swipe.setRefreshing(true);
        req.get(url, JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject response, int code, String msg) {
                swipe.setRefreshing(false);
                if (response == null) {
                    Toast.makeText(LeavesActivity.this, getString(R.string.lbl_error) + msg, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // An error toast does not stop the checks below, so the key checks that
                        // follow still run on the same reply.
                        if (response.has("error")) {
                            Toast.makeText(LeavesActivity.this, getString(R.string.lbl_error) + response.getString("error"), Toast.LENGTH_LONG).show();
                        }
                        if (response.has("leaves")) {
                            // Cleared before parsing so a refresh replaces the rows instead of
                            // appending to them.
                            leaveList.clear();
                            JSONArray leaves = response.getJSONArray("leaves");
                            for (int i = 0; i < leaves.length(); i++) {
                                JSONObject leave = leaves.getJSONObject(i);
                                // Every field is required: getInt and getString throw on a missing
                                // key, and getInt also on text that isn't a number. fromDate and
                                // toDate are read as ints.
                                leaveList.add(new Leave(leave.getInt("id"), leave.getInt("type"), leave.getString("reason"), leave.getInt("days"), leave.getInt("fromDate"), leave.getInt("toDate"), leave.getString("address"), leave.getInt("status")));
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // getString throws when "message" is absent. That JSONException is
                            // caught below.
                            Toast.makeText(LeavesActivity.this, getString(R.string.lbl_error) + response.getString("message"), Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        // A reply that cannot be read shows the rows read so far and says so.
                        e.printStackTrace();
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(LeavesActivity.this, getString(R.string.internal_server_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a request that reports RESULT_OK triggers a reload; backing out keeps the current
        // rows.
        if (resultCode == RESULT_OK) {
            getLeaves();
        }

    }
}
