/*
 * Screen for taking attendance for one course in one class. On start it fetches the class's
 * students from the server and adds a row per student with present and absent buttons. Each row is
 * removed once tapped, and ids marked present are kept in a list. When no rows remain, a floating
 * button appears; tapping it posts the teacher id from preferences, the course and class ids from
 * the launching intent, and the present ids. A success dialog then closes the activity, while
 * errors show an icon and a message in the loading panel.
 */
package rw.mopay.schoolmopaypos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class AttendanceActivity extends AppCompatActivity {

    Toolbar toolbar;
    ActionBar actionBar;
    FloatingActionButton fab;
    TextView txtstatus, txtcount, txtretry;
    ProgressBar prb;
    RelativeLayout rlvloading;
    ImageView imgerror;
    LinearLayout lnlstudents;
    SharedPreferences preferences;
    HttpRequest req;
    String server = "https://school.example/api/";
    /**
     * Ids of students tapped as present; it is filled only by the present buttons and read only by
     * sendAttendance.
     */
    ArrayList<Integer> present = new ArrayList<>();
    /**
     * Number of students returned by the last successful load, used as the denominator of the
     * on-screen counter.
     */
    int stTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // populateView must run first, because loadStudent immediately uses the views it looks up.
        populateView();
        loadStudent();
    }

    private void populateView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        txtretry = findViewById(R.id.txtretry);
        // If the intent has no classTitle extra, the concatenation shows "Class: null".
        actionBar.setTitle("Class: "+getIntent().getStringExtra("classTitle"));
        fab = findViewById(R.id.fab);
        txtstatus = findViewById(R.id.txtstatus);
        txtcount = findViewById(R.id.txtcount);
        prb = findViewById(R.id.prb);
        rlvloading = findViewById(R.id.rlvloading);
        imgerror = findViewById(R.id.imgerror);
        lnlstudents = findViewById(R.id.lnlstudents);
        // The retry link stays hidden until a load fails.
        txtretry.setVisibility(View.INVISIBLE);
        txtretry.setOnClickListener(v->{
            loadStudent();
        });
        // The send button stays hidden until every student row has been handled in populateList.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAttendance();
            }
        });
    }

    private void sendAttendance() {
        rlvloading.setVisibility(View.VISIBLE);
        // Hides the student list and shows the spinner panel while the post is in flight.
        lnlstudents.setVisibility(View.GONE);
        prb.setVisibility(View.VISIBLE);
        imgerror.setVisibility(View.INVISIBLE);
        txtstatus.setText(getString(R.string.please_wait));
        changeTitle(getString(R.string.please_wait));
        Map<String,Object> map = new HashMap<>();
        // Missing values default to 0 here: soma_id from preferences and courseId and classId from
        // the intent extras.
        map.put("teacher",preferences.getInt("soma_id",0));
        map.put("course",getIntent().getIntExtra("courseId",0));
        map.put("class",getIntent().getIntExtra("classId",0));
        JSONArray jar = new JSONArray();
        for(int studentId : present){
            jar.put(studentId);
        }
        // The ids are sent as one string field holding a JSON array, e.g. present ids 12 and 15
        // give "[12,15]".
        map.put("students",jar.toString());
        req = new HttpRequest(this);
        req.post(server+"save_course_attendance",map,new Callback(){
           @Override
           public void HttpCallback(JSONObject object, int status_code, String status) {
               // A null object means no JSON was received, so the status text from the request is
               // appended to the error message.
               if(object==null){
                   prb.setVisibility(View.INVISIBLE);
                   imgerror.setVisibility(View.VISIBLE);
                   txtstatus.setText(getString(R.string.oops)+status);
               }else{
                   try {
                       // Any response with an "error" key counts as a failure, and its value is
                       // shown after the oops text.
                       if(object.has("error")){
                           prb.setVisibility(View.INVISIBLE);
                           imgerror.setVisibility(View.VISIBLE);
                           txtstatus.setText(getString(R.string.oops)+object.getString("error"));
                       }else{
                           SweetAlertDialog sa = new SweetAlertDialog(AttendanceActivity.this,SweetAlertDialog.SUCCESS_TYPE);
                           sa.setTitle(getString(R.string.good_job));
                           sa.setContentText(getString(R.string.atte_save_msg)).setConfirmButton(getString(R.string.ok), new SweetAlertDialog.OnSweetClickListener() {
                               @Override
                               public void onClick(SweetAlertDialog sweetAlertDialog) {
                                   sweetAlertDialog.dismiss();
                                   finish();
                               }
                           }).setCancelable(false);
                           sa.show();
                       }
                   } catch (JSONException e) {
                       // A JSONException is only printed, so the spinner stays on screen.
                       e.printStackTrace();
                   }
               }
           }
        });
    }

    private void loadStudent() {
        // Clears old rows first so that a retry does not show students twice.
        lnlstudents.removeAllViews();
        changeTitle(getString(R.string.please_wait));
        imgerror.setVisibility(View.INVISIBLE);
        txtstatus.setText(getString(R.string.please_wait));
        prb.setVisibility(View.VISIBLE);
        txtretry.setVisibility(View.INVISIBLE);
        req = new HttpRequest(this);
        // Fetches get_students/<classId>, with the id defaulting to 0 when the extra is missing.
        req.get(server + "get_students/"+getIntent().getIntExtra("classId",0), JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                if(object == null){
                    imgerror.setVisibility(View.VISIBLE);
                    prb.setVisibility(View.INVISIBLE);
                    txtstatus.setText("Oops! "+status);
                    txtretry.setVisibility(View.VISIBLE);
                    changeTitle(getString(R.string.error_occurred));
                }else{
                    try {
                        if(object.has("error")){
                            imgerror.setVisibility(View.VISIBLE);
                            prb.setVisibility(View.INVISIBLE);
                            txtretry.setVisibility(View.VISIBLE);
                            // An error value of "0" gets its own message and title, shown through
                            // the no-student strings; any other value is shown as is.
                            if(object.getString("error").equals("0")){
                                txtstatus.setText(getString(R.string.atte_err_one));
                                changeTitle(getString(R.string.no_student));
                            }else{
                                txtstatus.setText(getString(R.string.oops)+object.getString("error"));
                                changeTitle(getString(R.string.error_occurred));
                            }
                        }else{
                            // The loading panel is hidden only on success, which makes the student
                            // rows visible.
                            rlvloading.setVisibility(View.GONE);
                            JSONArray jar = object.getJSONArray("students");
                            stTotal = jar.length();
                            // The counter starts at 0 present, e.g. "0/25" for 25 students.
                            changeTitle(getString(R.string.students)+" 0/"+stTotal);
                            // With an empty students array no row is added and populateList is
                            // never called, so the send button stays hidden.
                            for (int i=0;i<jar.length();i++) {
                                JSONObject data = jar.getJSONObject(i);
                                // Inflated without a parent, so the row gets its layout parameters
                                // when addView attaches it.
                                View v = getLayoutInflater().inflate(R.layout.student_row,null);
                                TextView txtname = v.findViewById(R.id.txtname);
                                TextView txtregno = v.findViewById(R.id.txtregno);
                                ImageView imgabsent = v.findViewById(R.id.imgabsent);
                                ImageView imgpresent = v.findViewById(R.id.imgpresent);
                                String name = data.getString("name");
                                String regno = data.getString("regno");
                                int id = data.getInt("id");
                                txtname.setText(name);
                                txtregno.setText(regno);
                                // An absent tap removes the row without recording the id, so the
                                // student is left out of the posted list.
                                imgabsent.setOnClickListener(view -> {
                                    lnlstudents.removeView(v);
                                    populateList();
                                    Toast.makeText(AttendanceActivity.this, name+" "+getString(R.string.atte_is_absent), Toast.LENGTH_SHORT).show();
                                });
                                imgpresent.setOnClickListener(view -> {
                                    // The id is added before the row is removed, so the counter
                                    // updated in populateList already includes this student.
                                    present.add(id);
                                    lnlstudents.removeView(v);
                                    populateList();
                                    Toast.makeText(AttendanceActivity.this, name+" "+getString(R.string.atte_is_present), Toast.LENGTH_SHORT).show();
                                });
                                lnlstudents.addView(v);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Refreshes the present/total counter and, once the last row is gone, shows the send button
     * and a centred message. For example, with 3 students, 2 marked present and 1 absent, the
     * title reads "Students 2/3" and the button appears.
     */
    private void populateList() {
        changeTitle("Students " + present.size()+"/"+stTotal);
        if(lnlstudents.getChildCount() == 0){
            fab.show();
            TextView txt = new TextView(this);
            txt.setText(getString(R.string.atte_is_fine));
            txt.setTextSize(40);
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(0,20,0,20);
            lnlstudents.addView(txt);
        }
    }

    /**
     * Writes to the txtcount view, not to the action bar, whose title stays the class name.
     */
    private void changeTitle(String title){
        txtcount.setText(title);
    }
}
