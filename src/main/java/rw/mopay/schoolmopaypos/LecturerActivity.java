/*
 * Lets a teacher pick a class and then one of its courses, then opens AttendanceActivity with both
 * ids and titles. loadData fetches the teacher's classes into the classes list; choosing a real
 * class calls loadCourse, which fills the courses list for that class and the stored term. Each
 * spinner's adapter is built over one of these lists, and each list holds a placeholder with id 0
 * at position 0, so a spinner position is also a list index and position 0 never means a real
 * item. A full-screen loading layer covers the form while classes load and offers retry or exit on
 * failure.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.model.Dual_data;
import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class LecturerActivity extends AppCompatActivity {
    HttpRequest req;

    ProgressBar prb;
    RelativeLayout rlvloading;
    ImageView imgerror;
    TextView txtstatus, txtretry, txtexit;

    /**
     * Backs spclass and reads the classes list directly by position.
     */
    ArrayAdapter<Dual_data> adapter;
    /**
     * Backs spcourse and reads the courses list directly by position.
     */
    ArrayAdapter<Dual_data> adapterCourse;

    TextView txterror, txtlecturer;
    SharedPreferences preferences;
    String server = "https://school-api.example/api/";
    Spinner spcourse, spclass;

    /**
     * Index 0 holds the "select class" placeholder once a reply has been parsed.
     */
    ArrayList<Dual_data> classes = new ArrayList<>();
    /**
     * Index 0 holds the "select course" placeholder once a reply has been parsed.
     */
    ArrayList<Dual_data> courses = new ArrayList<>();
    LinearLayout lnlcourse;
    Button btnstart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecturer);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Adapters are built before populateView because it attaches them to the spinners, and
        // views are bound before loadData writes to them.
        adapter = new ClassAdapter();
        adapterCourse = new CourseAdapter();
        populateView();
        loadData();
    }

    private void populateView() {
        txtexit = findViewById(R.id.txtexit);
        txtretry = findViewById(R.id.txtretry);
        txterror = findViewById(R.id.txterror);
        lnlcourse = findViewById(R.id.lnlclasses);
        txterror.setText("");
        txtlecturer=findViewById(R.id.txtlecturer);

        txtstatus = findViewById(R.id.txtstatus);
        prb = findViewById(R.id.prb);
        rlvloading = findViewById(R.id.rlvloading);
        imgerror = findViewById(R.id.imgerror);
        btnstart = findViewById(R.id.btnstart);
        spcourse = findViewById(R.id.spcourse);
        spclass = findViewById(R.id.spclass);
        // Starts in the loading state; loadData repeats most of these settings on each retry.
        rlvloading.setVisibility(View.VISIBLE);
        prb.setVisibility(View.VISIBLE);
        imgerror.setVisibility(View.INVISIBLE);
        txtstatus.setText(getString(R.string.please_wait));
        txtretry.setVisibility(View.INVISIBLE);
        // Retry runs the whole class load again, which first empties the classes list.
        txtretry.setOnClickListener(view -> {
            loadData();
        });
        txtexit.setOnClickListener(view -> {
            onBackPressed();
        });

        spclass.setAdapter(adapter);
        spcourse.setAdapter(adapterCourse);
        spclass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The placeholder at position 0 sends no request, and choosing it again leaves the
                // earlier course list in place.
                if (position > 0) {
                    loadCourse(classes.get(position).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btnstart.setOnClickListener(view -> {
            // -1 means nothing is selected and 0 is the placeholder; both block the start.
            if (spclass.getSelectedItemPosition() == -1 || spclass.getSelectedItemPosition() == 0) {
                Snackbar.make(spcourse, getString(R.string.choose_class), Snackbar.LENGTH_LONG).show();
            } else if (spcourse.getSelectedItemPosition() == -1 || spcourse.getSelectedItemPosition() == 0) {
                Snackbar.make(spcourse, getString(R.string.choose_course), Snackbar.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, AttendanceActivity.class);
                // Ids and titles are read from the lists at the spinner positions, which match
                // because the adapters index the same lists; with classes [placeholder, id 5] and
                // position 1, classId is 5.
                intent.putExtra("courseId", courses.get(spcourse.getSelectedItemPosition()).getId());
                intent.putExtra("courseTitle", courses.get(spcourse.getSelectedItemPosition()).getText1());
                intent.putExtra("classId", classes.get(spclass.getSelectedItemPosition()).getId());
                intent.putExtra("classTitle", classes.get(spclass.getSelectedItemPosition()).getText1());
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // Emptied before the request; it is refilled only when a reply with "classes" arrives.
        classes.clear();
        txterror.setText("");
        imgerror.setVisibility(View.INVISIBLE);
        txtstatus.setText(getString(R.string.please_wait));
        prb.setVisibility(View.VISIBLE);
        txtretry.setVisibility(View.INVISIBLE);
        req = new HttpRequest(this);
        Log.e("SSS", server + "get_class/" + preferences.getInt("soma_id", 0) + "/" + preferences.getInt("H_SK_ID", 0));
        // Operator id comes before school id in this path, the reverse of the leave list; with 7
        // and 12 it is server + "get_class/7/12".
        req.get(server + "get_class/" + preferences.getInt("soma_id", 0) + "/" + preferences.getInt("H_SK_ID", 0), JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject response, int code, String msg) {
                // No body: the loading layer stays up with the error image, the message and the
                // retry link.
                if (response == null) {
                    imgerror.setVisibility(View.VISIBLE);
                    prb.setVisibility(View.INVISIBLE);
                    txtstatus.setText("Oops! " + msg);
                    txtretry.setVisibility(View.VISIBLE);
                    rlvloading.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // A server error keeps the loading layer up in the same way, showing the
                        // server's text.
                        if (response.has("error")) {
                            imgerror.setVisibility(View.VISIBLE);
                            prb.setVisibility(View.INVISIBLE);
                            rlvloading.setVisibility(View.VISIBLE);
                            txtretry.setVisibility(View.VISIBLE);

                            txtstatus.setText(getString(R.string.oops) + response.getString("error"));
                        } else {
                            // The loading layer is removed only after a reply without "error".
                            rlvloading.setVisibility(View.GONE);
                            txtlecturer.setText(getString(R.string.teacher)+" "+preferences.getString("soma_name",""));
                            // Without a "classes" key the selection area is hidden and a message
                            // says the teacher has no classes.
                            if (response.has("classes")) {
                                lnlcourse.setVisibility(View.VISIBLE);
                                txterror.setText("");
                                JSONArray jar = response.getJSONArray("classes");

                                // Placeholder first, so real classes start at position 1.
                                classes.add(new Dual_data(0, getString(R.string.select_class)));
                                for (int i = 0; i < jar.length(); i++) {
                                    JSONObject data = jar.getJSONObject(i);
                                    // Level name, a space, then department code and title with no
                                    // space between; "L3", "CS" and "A" give "L3 CSA".
                                    String title = data.getString("level_name") + " " + data.getString("dept_code") + data.getString("title");
                                    classes.add(new Dual_data(data.getInt("id"), title));
                                }
                                adapter.notifyDataSetChanged();
                                spclass.setSelection(-1);
                            } else {
                                lnlcourse.setVisibility(View.GONE);
                                txterror.setText(getString(R.string.lect_cls_not));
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
     * Loads the courses of one class for the stored term and replaces the course spinner's items.
     */
    private void loadCourse(int classe) {
        // Emptied at the start so choosing another class replaces the courses instead of appending
        // to them, and the spinner is told so that it keeps no old course.
        courses.clear();
        adapterCourse.notifyDataSetChanged();
        txterror.setText("");
        imgerror.setVisibility(View.INVISIBLE);
        txtstatus.setText(getString(R.string.please_wait));
        prb.setVisibility(View.VISIBLE);
        req = new HttpRequest(this);
        Log.e("SSS", server + "get_course/" + preferences.getInt("soma_id", 0) + "/" + classe + "/" + preferences.getInt("soma_term", 0));
        // Path is operator id, class id, then the stored term, each preference defaulting to 0;
        // with 7, 5 and 2 it is server + "get_course/7/5/2".
        req.get(server + "get_course/" + preferences.getInt("soma_id", 0) + "/" + classe + "/" + preferences.getInt("soma_term", 0), JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject response, int code, String msg) {
                // Hidden on every reply, success or not, so a course failure is shown as a toast
                // over the form.
                rlvloading.setVisibility(View.GONE);
                if (response == null) {
                    prb.setVisibility(View.INVISIBLE);
                    Toast.makeText(LecturerActivity.this, getString(R.string.oops) + msg, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        if (response.has("error")) {
                            prb.setVisibility(View.INVISIBLE);
                            Toast.makeText(LecturerActivity.this, getString(R.string.oops) + response.getString("error"), Toast.LENGTH_LONG).show();
                        } else {

                            if (response.has("courses")) {
                                lnlcourse.setVisibility(View.VISIBLE);
                                JSONArray jar = response.getJSONArray("courses");

                                // The placeholder goes in first so that position 0 never maps to a
                                // real course. Cleared again here, so of two classes picked before
                                // either answered, the later reply replaces the earlier one.
                                courses.clear();
                                courses.add(new Dual_data(0, getString(R.string.select_course)));
                                for (int i = 0; i < jar.length(); i++) {
                                    JSONObject data = jar.getJSONObject(i);
                                    String title = data.getString("title");

                                    courses.add(new Dual_data(data.getInt("id"), title));
                                }
                                adapterCourse.notifyDataSetChanged();
                                spcourse.setSelection(-1);
                            } else {
                                // No "courses" key leaves the course list empty from the clear at
                                // the start, so no course can be chosen.
                                Toast.makeText(LecturerActivity.this, getString(R.string.lect_not_active), Toast.LENGTH_LONG).show();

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
     * Draws each course as its text1 in the platform's simple dropdown row, for both the closed
     * spinner and its open list.
     */
    private class CourseAdapter extends ArrayAdapter<Dual_data> {
        public CourseAdapter() {
            super(LecturerActivity.this, R.layout.support_simple_spinner_dropdown_item, courses);
        }

        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt) {
            View v = cnvtView;


            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.support_simple_spinner_dropdown_item, prnt, false);
            }
            TextView txt1 = v.findViewById(android.R.id.text1);
            txt1.setText(courses.get(position).getText1());
            return v;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            View v = cnvtView;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.support_simple_spinner_dropdown_item, prnt, false);
            }
            TextView txt1 = v.findViewById(android.R.id.text1);
            txt1.setText(courses.get(position).getText1());
            return v;
        }
    }

    /**
     * Same row drawing as CourseAdapter, reading from the classes list.
     */
    private class ClassAdapter extends ArrayAdapter<Dual_data> {
        public ClassAdapter() {
            super(LecturerActivity.this, R.layout.support_simple_spinner_dropdown_item, classes);
        }

        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt) {
            View v = cnvtView;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.support_simple_spinner_dropdown_item, prnt, false);
            }
            TextView txt1 = v.findViewById(android.R.id.text1);
            txt1.setText(classes.get(position).getText1());
            return v;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            View v = cnvtView;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.support_simple_spinner_dropdown_item, prnt, false);
            }
            TextView txt1 = v.findViewById(android.R.id.text1);
            txt1.setText(classes.get(position).getText1());
            return v;
        }
    }

}
