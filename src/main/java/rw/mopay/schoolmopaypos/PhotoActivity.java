/*
 * Crops and uploads a student photo. The caller passes a file path in the "photo" extra and the
 * student's id in "student_id"; the image is shown in a square crop view, and the save button
 * posts an 800 by 800 JPEG as Base64 text. On a reply with a "success" key the activity returns
 * that value to the caller in a "photo" extra with RESULT_OK and finishes; otherwise it stays open
 * and shows the error.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.utils.Callback;
import rw.mopay.utils.HttpRequest;

public class PhotoActivity extends AppCompatActivity {

    String tag=PhotoActivity.class.getName();
    CropImageView cropImageView;
    Button btnsave;
    ProgressBar prb;
    HttpRequest req;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which the Android
        // framework enforces; the fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo);
        populateView();
    }

    private void populateView() {
        cropImageView=findViewById(R.id.cropImageView);
        btnsave=findViewById(R.id.btnsave);
        prb=findViewById(R.id.prb);

        prb.setVisibility(View.GONE);

        // The path extra must be present, since new File(null) throws a NullPointerException.
        Uri imageUri = Uri.fromFile(new File(getIntent().getStringExtra("photo")));
        cropImageView.setImageUriAsync(imageUri);
        // A 1:1 frame matches the square 800 by 800 size asked for when saving.
        cropImageView.setAspectRatio(1,1);

        btnsave.setOnClickListener(view -> {
            // Saves a JPEG at quality 90. Base64.DEFAULT wraps the encoded text with line breaks.
            // Until the image has loaded there is nothing to crop, and the press does nothing.
            Bitmap b= cropImageView.getCroppedImage(800,800);
            if (b == null) return;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            upload_image(encoded);
        });
    }

    private void upload_image(String photo){
        req=new HttpRequest(this);
        Map map=new HashMap();
        map.put("photo",photo);
        // Sent with id 0 when the caller passed no student_id.
        map.put("student",getIntent().getIntExtra("student_id",0));
        req.progress(prb).hide(btnsave).post("https://schoolapp.example/api/save_student_photo", map, new Callback() {
            @Override
            public void HttpCallback(JSONObject object, int status_code, String status) {
                if(object==null){
                    Toast.makeText(PhotoActivity.this,status,Toast.LENGTH_LONG).show();
                }else {
                    try {
                        // An "error" key takes priority; a reply with neither "error" nor
                        // "success" is treated as a server error and the screen stays open.
                        if(object.has("error")){
                            Toast.makeText(PhotoActivity.this,getString(R.string.lbl_error)+object.getString("error"),Toast.LENGTH_LONG).show();
                        }else{
                            if(object.has("success")){
                                Toast.makeText(PhotoActivity.this,getString(R.string.photo_saved),Toast.LENGTH_LONG).show();
                                Intent intent=new Intent();
                                // The result carries the server's "success" value, not the
                                // original file path.
                                intent.putExtra("photo",object.getString("success"));
                                setResult(RESULT_OK,intent);
                                finish();
                            }else {
                                Toast.makeText(PhotoActivity.this,getString(R.string.server_error),Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        });
    }
}
