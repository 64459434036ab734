/*
 * Runs the student leave-permission screen: it opens a printer, asks the server whether the
 * student passed in the intent already has an open permission, and then shows either an entry form
 * or that permission with a justification form. onCreate first tries the configured serial printer
 * through connect and modelJudgmen, and falls back to the built-in printer when that library
 * cannot be linked; mBconnect and printer_type then decide whether and how print writes. The leave
 * and return times are collected by a date dialog followed by a time dialog, with dateType,
 * leavetime, returntime and the calendar c shared between the click handlers and the two picker
 * callbacks. Saving posts the permission and prints the slip; a justification is posted against
 * permission_id and returns the screen to the entry form.
 */
package rw.mopay.schoolmopaypos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.serialport.DeviceControl;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lib.mp3.Printer;
import com.velmetia.libutils.ConfigUtils;
import com.velmetia.libutils.ReadBean;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rego.printlib.export.regoPrinter;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

import utils.ApplicationContext;

/**
 * Implements both picker listeners so that the dialogs opened from imgleave and imgreturn report
 * back to onDateSet and then onTimeSet on this activity.
 */
public class PermissionActivity extends AppCompatActivity  implements DatePickerDialog.OnDateSetListener,TimePickerDialog.OnTimeSetListener{

    private static final boolean DEBUG = true;
    /**
     * Built-in printer, assigned only in the onCreate fallback and used by print when printer_type
     * is 1.
     */
    public static Printer mbPrinter;
    private static final int REQUEST_CAMER = 0x04;
    private static final int REQUEST_CHOSE_BMP = 0x03;
    /**
     * Handle returned by CON_ConnectDevices; a value above zero counts as connected, and onDestroy
     * closes the device only in that case.
     */
    public int state;
    /**
     * Gate for print: while false, print shows a failure message and prints nothing.
     */
    public boolean mBconnect=false;
    public ApplicationContext context;
    /**
     * Calls modelJudgmen on every call, so an open attempt is made before the branch. If already
     * connected it closes the device held in context; otherwise it judges state and, on success,
     * stores it in context so print reaches it through context.getState(). When the attempt
     * throws, state keeps its previous value, initially 0, which is reported as a failure.
     */
    public void connect(){
        modelJudgmen();
        if (mBconnect) {
            context.getObject().CON_CloseDevices(context.getState());
            mBconnect = false;
        } else {
            System.out.println("----RG---CON_ConnectDevices");
            if (state > 0) {
                Toast.makeText(this, getString(R.string.printer_connected), Toast.LENGTH_SHORT).show();
                mBconnect = true;
                context.setState(state);
                context.setName("RG-E48");
            } else {
                Toast.makeText(this, getString(R.string.printer_failed), Toast.LENGTH_SHORT).show();
                mBconnect = false;
            }

        }
    }

    private ReadBean mRead;
    private DeviceControl deviceControl;

    /**
     * Reads the printer settings with ConfigUtils and opens the serial device with a
     * "port:baud:1:1" string, so a port value P and braut 9600 give "P:9600:1:1", then powers the
     * device on through DeviceControl with the configured power type and GPIO codes. IOException
     * is printed and any other Exception is swallowed, leaving deviceControl null if the failure
     * comes before it is built; UnsatisfiedLinkError and NoClassDefFoundError are Errors, not
     * Exceptions, so they pass these catches and reach onCreate.
     */
    private void modelJudgmen() {

        mRead = ConfigUtils.readConfig(this);
        ReadBean.PrintBean print = mRead.getPrint();
        String powerType = print.getPowerType();
        int braut = print.getBraut();
        List<Integer> gpio = print.getGpio();
        String serialPort = print.getSerialPort();

        try {
            state = context.getObject().CON_ConnectDevices("RG-E48", serialPort + ":" + braut + ":1:1", 200);
            // DeviceControl takes a primitive int array, so the Integer list is unboxed element by
            // element.
            int[] ioctlcode = new int[gpio.size()];
            for (int i = 0; i < gpio.size(); i++) {
                ioctlcode[i] = gpio.get(i);
            }
            deviceControl = new DeviceControl(powerType, ioctlcode);
            deviceControl.PowerOnDevice();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
    }

    /**
     * Base URL; each request appends an endpoint name such as check_permission or save_permission.
     */
    String server="https://schoolapp.example/api/";
    SharedPreferences preferences;

    Button btnjustify,btncopy,btnclose;
    LinearLayout lnljustify,lnlpermission,lnlviewpermission, lnlprinted;
    TextView txtpissued,txtpreturntime,txtpleavetime,txtpreason,txtpdestination;
    TextView txttitle,txtstname,txtstclass,txtstregno;
    TextView txtleave,txtreturn;
    ImageView imgleave,imgreturn;
    ImageView imgprint;
    EditText etxtdestination,etxtreason,etxtcomment;
    EditText etxtterm;
    Button btnsave;
    CheckBox chknotify;
    ProgressBar prb;
    HttpRequest req;
    /**
     * Filled in two steps: onDateSet writes "yyyy-MM-dd" and onTimeSet appends " HH:mm"; the empty
     * string means nothing has been picked yet.
     */
    String leavetime="";
    String returntime="";
    /**
     * 0 while the leave time is being picked and 1 for the return time; set by the image click
     * handlers before the dialog opens and read by both picker callbacks.
     */
    int dateType=0;
    CircleImageView profile_image;
    /**
     * Holds the chosen leave date once onDateSet runs, and serves as the earliest date offered in
     * the return picker.
     */
    Calendar c= Calendar.getInstance();
    /**
     * 0 until check_permission finds an open permission; the justify button refuses to act while
     * it is 0.
     */
    int permission_id=0;

    private regoPrinter printer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        printer = new regoPrinter(this);
        // setObject must run before connect, because connect and modelJudgmen reach the serial
        // printer through context.getObject().
        context = (ApplicationContext) getApplicationContext();
        context.setObject();
        populateView();

        try {

            connect();
            // Reached whenever connect returns without a linkage error, even if the printer failed
            // to open; in that case mBconnect stays false.
            printer_type=0;
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            // Serial printer library unavailable (NoClassDefFoundError once a first load failed): fall back to the built-in printer
            mbPrinter = Printer.getInstance();
            printer_type=1;
            mBconnect = true;
            if (mbPrinter == null) {
                mBconnect = false;
                Toast.makeText(this, getString(R.string.per_print_err), Toast.LENGTH_LONG).show();
            }
        }
        // Runs after populateView because its callback shows and fills the panels found there.
        check_permission();
    }

    private void populateView() {
        prb=findViewById(R.id.prb);
        imgprint=findViewById(R.id.imgprint);
        btncopy=findViewById(R.id.btncopy);
        btnclose=findViewById(R.id.btnclose);
        btnjustify=findViewById(R.id.btnjustify);
        lnlprinted=findViewById(R.id.lnlprinted) ;
        lnljustify=findViewById(R.id.lnljustify) ;
        lnlpermission=findViewById(R.id.lnlpermission);
        lnlviewpermission=findViewById(R.id.lnlviewpermission);
        txtpissued=findViewById(R.id.txtpissued) ;
        txtpreturntime=findViewById(R.id.txtpreturntime) ;
        txtpleavetime=findViewById(R.id.txtpleavetime) ;
        txtpreason=findViewById(R.id.txtpreason) ;
        txtpdestination=findViewById(R.id.txtpdestination) ;
        txttitle=findViewById(R.id.txttitle) ;
        etxtcomment=findViewById(R.id.etxtcomment) ;
        etxtdestination=findViewById(R.id.etxtdestination) ;
        etxtreason=findViewById(R.id.etxtreason) ;
        etxtterm=findViewById(R.id.etxtterm);
        btnsave=findViewById(R.id.btnsave);
        chknotify=findViewById(R.id.chknotify);
        profile_image=findViewById(R.id.profile_image);
        txtstname=findViewById(R.id.txtstname);
        txtstclass=findViewById(R.id.txtstclass);
        txtstregno=findViewById(R.id.txtstregno);
        txtleave=findViewById(R.id.txtleave);
        txtreturn=findViewById(R.id.txtreturn);
        imgleave=findViewById(R.id.imgleave);
        imgreturn=findViewById(R.id.imgreturn);

        // All four panels stay hidden until the check_permission reply decides between the entry
        // form and the existing permission.
        prb.setVisibility(View.GONE);
        etxtterm.setText(getIntent().getStringExtra("term"));
        txtstregno.setText(getIntent().getStringExtra("regno"));
        txtstname.setText(getIntent().getStringExtra("name"));
        txtstclass.setText(getIntent().getStringExtra("class"));
        lnlprinted.setVisibility(View.GONE);
        lnljustify.setVisibility(View.GONE);
        lnlpermission.setVisibility(View.GONE);
        lnlviewpermission.setVisibility(View.GONE);

        btnclose.setOnClickListener(view -> {
            finish();
        });

        imgleave.setOnClickListener(view -> {
            dateType=0;
            Calendar now = Calendar.getInstance();
            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    PermissionActivity.this,
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            );

            // Leave dates start at today; past days cannot be picked.
            dpd.setMinDate(now);
            dpd.setVersion(DatePickerDialog.Version.VERSION_2);

            dpd.show(getSupportFragmentManager(), "Leave date");
        });

        imgreturn.setOnClickListener(view -> {
            // The return picker needs the leave date held in c, so it stays closed until a leave
            // date has been chosen.
            if (leavetime.length()==0){
                Toast.makeText(PermissionActivity.this,getString(R.string.per_time_first),Toast.LENGTH_LONG).show();
                return;
            }
            dateType=1;
            Calendar now = Calendar.getInstance();
            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    PermissionActivity.this,
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            );

            // Limits the return to between the leave date and one month after it, so a leave on
            // day 10 allows a return up to day 10 of the next month; the second add restores c so
            // a later opening starts from the same leave date.
            dpd.setMinDate(c);
            c.add(Calendar.MONTH, 1);
            dpd.setMaxDate(c);
            c.add(Calendar.MONTH, -1);
            dpd.setVersion(DatePickerDialog.Version.VERSION_2);

            dpd.show(getSupportFragmentManager(), "Return date");
        });

        btnsave.setOnClickListener(view -> {
            String reason=etxtreason.getText().toString().trim();
            String destination=etxtdestination.getText().toString().trim();
            boolean iserror=false;
            // Every check runs, so all errors show at once. Reason needs at least 5 characters and
            // destination at least 3. Each time string needs all 16 characters of "yyyy-MM-dd HH:mm",
            // so an unpicked time, or a date whose time picker was dismissed, fails.
            if(reason.length()<5){
                etxtreason.setError(getString(R.string.dis_reason_err));
                iserror=true;
            }
            if(destination.length()<3){
                etxtdestination.setError(getString(R.string.per_destination_err));
                iserror=true;
            }
            if (leavetime.length()<16){
                Toast.makeText(PermissionActivity.this,getString(R.string.per_leav_time_er),Toast.LENGTH_SHORT).show();
                iserror=true;
            }
            if (returntime.length()<16){
                Toast.makeText(PermissionActivity.this,getString(R.string.per_return_time_er),Toast.LENGTH_SHORT).show();
                iserror=true;
            }
            if(!iserror){
                save(destination,reason);
            }
        });

        btnjustify.setOnClickListener(view -> {
            String comment=etxtcomment.getText().toString().trim();
            boolean iserror=false;
            // Without a loaded permission there is nothing to justify, so the handler stops before
            // checking the comment.
            if(permission_id==0){
                Toast.makeText(PermissionActivity.this,getString(R.string.per_data_inv),Toast.LENGTH_LONG).show();
                return;
            }
            // Comments shorter than 5 characters after trimming are marked on the field and not
            // sent.
            if (comment.length()<5){
                etxtcomment.setError(getString(R.string.invalid_comment));
                iserror=true;
            }

            if(!iserror){
                save_justification(comment);
            }
        });
    }

    /**
     * Asks the server about the student_id extra, which defaults to 0 when absent. A null reply
     * shows the status text; an "error" key equal to "0" means no open permission and shows the
     * entry form; any other error value is shown as a toast. A reply without "error" is taken as
     * the open permission itself: its fields fill the details panel, permission_id is stored, and
     * the print image reprints it.
     */
    private void check_permission(){
        req = new HttpRequest(this);
        req.progress(prb).get(server+"check_permission/"+getIntent().getIntExtra("student_id",0), JSONObject.class, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                if(object==null){
                    Toast.makeText(PermissionActivity.this,status,Toast.LENGTH_LONG).show();
                }else {
                    try {
                        if(object.has("error")){
                            if(!object.getString("error").equals("0")){
                                Toast.makeText(PermissionActivity.this,getString(R.string.lbl_error)+object.getString("error"),Toast.LENGTH_LONG).show();
                            }else{
                                lnlpermission.setVisibility(View.VISIBLE);
                                lnlviewpermission.setVisibility(View.GONE);
                                lnljustify.setVisibility(View.GONE);
                            }
                        }else{
                            Toast.makeText(PermissionActivity.this,getString(R.string.per_pending_err),Toast.LENGTH_LONG).show();

                            // The listener keeps the reply object and passes close false, so a
                            // reprint leaves the panels as they are.
                            imgprint.setOnClickListener(view -> {
                                try {
                                    print(object.getString("name"),object.getString("destination"),object.getString("leave_time"),object.getString("return_time"),object.getString("reason"),object.getString("school_phone"),object.getString("operator"),false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });
                            // getInt throws if the key is missing; the catch below then skips the
                            // rest of the panel setup, while the print listener above is already
                            // bound.
                            permission_id=object.getInt("permission_id");
                            txttitle.setText(getString(R.string.per_just));
                            lnlpermission.setVisibility(View.GONE);
                            lnlviewpermission.setVisibility(View.VISIBLE);
                            lnljustify.setVisibility(View.VISIBLE);
                            txtpdestination.setText(getString(R.string.lbl_destination)+" "+object.getString("destination"));
                            txtpreason.setText(getString(R.string.lbl_reason)+" "+object.getString("reason"));
                            txtpleavetime.setText(getString(R.string.lbl_leave_time)+" \n"+object.getString("leave_time"));
                            txtpreturntime.setText(getString(R.string.lbl_return_time)+" \n"+object.getString("return_time"));
                            txtpissued.setText(getString(R.string.lbl_issued_by)+object.getString("operator"));
                        }
                    } catch (JSONException e) {e.printStackTrace(); }
                }
            }
        });
    }

    /**
     * Posts the new permission; school_id and operator come from saved preferences and fall back
     * to 0, and notify_parent is sent as 1 or 0 from the checkbox.
     */
    private void save(String destination, String reason) {
        Map map=new HashMap();
        map.put("destination",destination);
        map.put("reason",reason);
        map.put("leave",leavetime);
        map.put("return",returntime);
        map.put("school_id", preferences.getInt("H_SK_ID",0));
        map.put("operator", preferences.getInt("soma_id",0));
        map.put("student_id",getIntent().getIntExtra("student_id",0));
        map.put("notify_parent",chknotify.isChecked()?1:0);

        req = new HttpRequest(this);
        req.progress(prb).hide(btnsave).post(server+"save_permission", map, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                if(object==null){
                    Snackbar.make(btnsave, getString(R.string.lbl_error)+status, Snackbar.LENGTH_LONG).show();
                }else {
                    try {
                        // An "error" key is shown in a snackbar. On success the slip prints at
                        // once with close true, which swaps to the printed panel, and btncopy is
                        // bound to print the same values again; the approver printed is the saved
                        // soma_name, not the operator id that was sent.
                        if(object.has("error")){
                            Snackbar.make(btnsave, getString(R.string.lbl_error)+object.getString("error"), Snackbar.LENGTH_LONG).show();
                        }else{
                            String school_phone=object.getString("school_phone");
                            btncopy.setOnClickListener(view -> {
                                print(getIntent().getStringExtra("name"),destination,leavetime,returntime,reason,school_phone,preferences.getString("soma_name",""),true);
                            });
                            print(getIntent().getStringExtra("name"),destination,leavetime,returntime,reason,school_phone,preferences.getString("soma_name",""),true);
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        });
    }

    /**
     * Posts the comment for the permission loaded by check_permission, with the operator id from
     * preferences; on success the screen returns to the entry form with the title reset.
     */
    private void save_justification(String comment) {
        Map map=new HashMap();
        map.put("comment",comment);
        map.put("operator", preferences.getInt("soma_id",0));
        map.put("permission_id",permission_id);

        req = new HttpRequest(this);
        req.progress(prb).hide(btnsave).post(server+"save_justification", map, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                if(object==null){
                    Snackbar.make(btnsave, getString(R.string.lbl_error)+status, Snackbar.LENGTH_LONG).show();
                }else {
                    try {
                        if(object.has("error")){
                            Snackbar.make(btnsave, getString(R.string.lbl_error)+object.getString("error"), Snackbar.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(PermissionActivity.this,getString(R.string.per_just_saved),Toast.LENGTH_LONG).show();
                            txttitle.setText(getString(R.string.per_entry));
                            lnljustify.setVisibility(View.GONE);
                            lnlviewpermission.setVisibility(View.GONE);
                            lnlpermission.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        });
    }

    /**
     * Builds the date part of the leave or return time, chosen by dateType: the picker month is
     * zero-based, so monthOfYear 0 and dayOfMonth 5 become "-01-05" after the +1 and zero padding.
     * For a leave date c gets the same day, with the month turned back to zero-based as Calendar
     * expects. Each date is followed by a 24-hour time picker limited to 07:00 through 18:00,
     * titled with the matching label.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String time_text=getString(R.string.lbl_leave_time);
        monthOfYear=(monthOfYear+1);
        String m=String.format("%02d",monthOfYear);
        String d=String.format("%02d",dayOfMonth);
        if(dateType==0) {
            this.leavetime = year + "-" + m + "-" + d;
            c.set(year, (monthOfYear - 1), dayOfMonth);
        }else{
            this.returntime = year + "-" + m + "-" + d;
            time_text=getString(R.string.lbl_return_time);
        }

        TimePickerDialog tpd = TimePickerDialog.newInstance(
                PermissionActivity.this,
                true
        );
        tpd.setMinTime(7,0,0);
        tpd.setMaxTime(18,0,0);
        tpd.setVersion(TimePickerDialog.Version.VERSION_2);
        tpd.show(getSupportFragmentManager(), time_text);
    }

    /**
     * Appends " HH:mm" to the date from onDateSet, so hour 7 and minute 5 add " 07:05". A new
     * leave time clears the return time, since the return range was based on the previous leave
     * date; both labels are then refreshed.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        String h=String.format("%02d",hourOfDay);
        String min=String.format("%02d",minute);

        if (dateType==0){
            returntime="";
            leavetime=leavetime+" "+h + ":" + min;
        }else{
            returntime=returntime+" "+h + ":" + min;
        }
        txtleave.setText(leavetime);
        txtreturn.setText(returntime);
    }

    /**
     * Closes the serial printer this screen connected, so the next screen can open the port.
     * deviceControl is still null if modelJudgmen failed before creating it, or if the native
     * library did not load. The NullPointerException catch covers that case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (state > 0) context.getObject().CON_CloseDevices(state);
            deviceControl.PowerOffDevice();

        } catch (IOException | NullPointerException e) {

            e.printStackTrace();
        }
    }
    /**
     * 0 for the serial printer, 1 for the built-in printer; set only in onCreate.
     */
    int printer_type=0;

    /**
     * Prints one permission slip. With no printer connected it reports failure, disables btncopy
     * and switches to the printed panel whatever close is. Otherwise it builds the slip from the
     * arguments, the current time as "dd-MM-yyyy HH:mm" and the app name, ending in five newlines
     * so blank paper follows. close true swaps to the printed panel after printing; an exception
     * is only logged and leaves the panels unchanged.
     */
    private void print(String std_name,String dest,String lvTime,String rtTime,String reason,String school_phone,String operator, boolean close) {
        if (!mBconnect) {
            Toast.makeText(this, getString(R.string.printing_failed), Toast.LENGTH_SHORT).show();
            btncopy.setEnabled(false);
            lnlprinted.setVisibility(View.VISIBLE);
            lnlpermission.setVisibility(View.GONE);
            return;
        }
        btncopy.setEnabled(true);
        Toast.makeText(this, getString(R.string.print_started),Toast.LENGTH_SHORT).show();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String date = formatter.format(curDate);
        try {
            String content=getString(R.string.lbl_phone)+" "+school_phone+"\n"+getString(R.string.student_permission)+"\n ----------------------------- \n"+getString(R.string.student_name)+": "+std_name+"\n"+getString(R.string.lbl_destination)+" "+dest+"\n"+getString(R.string.lbl_reason)+" "+reason+"\n"+getString(R.string.lbl_leave_time)+" "+lvTime+"\n"+getString(R.string.lbl_return_time)+" "+rtTime+"\n"+getString(R.string.lbl_approved_by)+" "+operator+"\n"+getString(R.string.lbl_printed_on)+" "+ date+"\n"+getString(R.string.lbl_printed_by)+" "+getString(R.string.app_name)+"\n\n\n\n\n";
            if (printer_type == 0) {
                // The serial printer takes raw bytes, so the school name is put above the text and
                // the whole string is encoded with the platform default charset by getBytes().
                String wraped_message = preferences.getString("H_SK_NAME", "")+"\n\n" + content;
                byte[] buffer = wraped_message.getBytes();
                context.getObject().ASCII_PrintBuffer(context.getState(), buffer, buffer.length);
            } else if (printer_type == 1) {
                // The built-in printer gets the school name as a large bold HTML line, then the
                // plain text.
                mbPrinter.printTextHTML(this,"<big><strong>"+preferences.getString("H_SK_NAME", "")+"</strong></big>");
                mbPrinter.printText(content);
            }
            Log.e("PRINT","Finished");
            if (close){
                lnlprinted.setVisibility(View.VISIBLE);
                lnlpermission.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
