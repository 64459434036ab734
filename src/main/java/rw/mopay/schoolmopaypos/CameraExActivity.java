/*
 * Runs two steps for one student. onCreate points the camera app at a fixed file and starts it. A
 * successful capture starts PhotoActivity with that file's path and the student id. Every other
 * result, including PhotoActivity's own, goes back to the caller as this activity finishes. The
 * path is rebuilt in onCreate each time the activity is created, so it is still set when a
 * recreated activity gets its result.
 */
package rw.mopay.schoolmopaypos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes a student's picture with the device's camera app into a file, hands the file to
 * PhotoActivity for cropping and upload, and returns PhotoActivity's result to the caller. The
 * student comes in the "id" extra.
 */
public class CameraExActivity extends AppCompatActivity {

    private static final int TAKE_PICTURE = 1;
    private static final int CROP_PICTURE = 2;
    /**
     * The same id always gives the same path, so a new capture for a student is written to the
     * same file as the last one.
     */
    File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "id" extra gives 0, and the file is then named "student_0.jpg".
        photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "student_" + getIntent().getIntExtra("id", 0) + ".jpg");
        // After a restart the camera app is already open, and its answer comes to onActivityResult.
        if (savedInstanceState != null)
            return;
        // The authority must match the one the app's FileProvider declares, or getUriForFile
        // throws.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Grants the camera app permission to write through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, PhotoActivity.class);
            intent.putExtra("photo", photo.getAbsolutePath());
            intent.putExtra("student_id", getIntent().getIntExtra("id", 0));
            startActivityForResult(intent, CROP_PICTURE);
        } else {
            // Handles a cancelled or failed capture and the crop step's answer alike: the caller
            // receives that resultCode and data unchanged.
            setResult(resultCode, data);
            finish();
        }
    }
}
