/*
 * Follows a student photo from the student screen through the camera screen and the crop screen to
 * the server, and back as activity results. The camera screen asks a camera app to write into its
 * own photo file. The test writes a JPEG there itself, then delivers the result. The crop screen
 * uploads a square image, and its file name travels back through the camera screen to the caller.
 * A second test checks that saving with an empty picture file sends nothing.
 */
package rw.mopay.schoolmopaypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTest {

    @Test
    public void takesCropsAndUploadsAStudentPhoto() throws Exception {
        StudentActivity student = open(StudentActivity.class, student(StudentActivity.class, 4, "Olivier Kamanzi", "", "", 2));
        student.btnimage.performClick();
        Intent toCamera = shadowOf(student).getNextStartedActivity();
        assertEquals(CameraExActivity.class.getName(), toCamera.getComponent().getClassName());
        // The student id must reach the camera screen, which passes it on to the crop screen as
        // student_id.
        assertEquals(4, toCamera.getIntExtra("id", 0));

        CameraExActivity camera = open(CameraExActivity.class, toCamera);
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent must carry an output URI, because the picture arrives through
        // camera.photo and not in the result data.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // the camera app takes a 1200x900 picture into the file it was given
        Bitmap shot = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        // The picture is written into the exact file the camera screen chose, as a camera app
        // would.
        try (FileOutputStream out = new FileOutputStream(camera.photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null result intent matches a capture that wrote to the file given to it.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Intent toCrop = shadowOf(camera).getNextStartedActivity();
        // The crop screen receives a path string, not a URI.
        assertEquals(camera.photo.getAbsolutePath(), toCrop.getStringExtra("photo"));
        assertEquals(4, toCrop.getIntExtra("student_id", 0));

        PhotoActivity photo = open(PhotoActivity.class, toCrop);
        photo.btnsave.performClick();
        // The upload runs asynchronously, and the screen only finishes once it has succeeded.
        await(photo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        Intent result = shadowOf(photo).getResultIntent();
        String name = result.getStringExtra("photo");
        // The server-side name starts with the student id; only that prefix is checked.
        assertTrue(name, name.startsWith("student_4_"));
        // the server holds the 800x800 square the cropper cut from the 1200x900 picture
        try (Response saved = new OkHttpClient().newCall(new Request.Builder()
                .url("https://school-api.example/assets/images/profile/" + name).build()).execute()) {
            Bitmap uploaded = BitmapFactory.decodeStream(saved.body().byteStream());
            assertEquals(800, uploaded.getWidth());
            // The stored image is 800 by 800, not the 1200 by 900 original, so the cropper sends a
            // square.
            assertEquals(800, uploaded.getHeight());
        }

        // The crop screen's own result is fed back to the camera screen, which must finish and
        // pass the same photo name on.
        shadowOf(camera).receiveResult(toCrop, Activity.RESULT_OK, result);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(name, shadowOf(camera).getResultIntent().getStringExtra("photo"));
    }

    @Test
    public void savingBeforeThePictureHasLoadedSendsNothing() throws Exception {
        // the camera app has not written the picture yet, so the cropper has none
        File empty = File.createTempFile("student_4", ".jpg");
        empty.deleteOnExit();
        PhotoActivity photo = open(PhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("photo", empty.getAbsolutePath()).putExtra("student_id", 4));
        photo.btnsave.performClick();
        assertFalse(photo.isFinishing());
        // A screen that is still open with its progress bar gone shows that no upload started.
        assertEquals(View.GONE, photo.prb.getVisibility());
    }
}
