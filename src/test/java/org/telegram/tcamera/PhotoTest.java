/*
 * Drives the app's capture screen under Robolectric, with Phone supplying the two cameras, the
 * permissions, the surface and the delivered JPEG. The tests cover asking for missing permissions
 * and closing on a refusal, and opening and releasing the camera across pause and resume. They
 * also cover surviving a camera that cannot be opened, taking a photo that is shown and written
 * turned, Done and Cancel, and answering ACTION_IMAGE_CAPTURE into a file, a content URI or the
 * result's data extra. takePhoto, shown, size and assertBackToPreview are shared with EditorTest.
 * takePhoto waits for both the shown shot and a decodable file before it returns.
 */
package org.telegram.tcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /**
     * Extras under which the platform's permission request carries the names asked for and returns
     * the results. Robolectric records the request as an activity started for result, and the test
     * answers it by hand.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Test
    public void asksForMissingPermissionsAndARefusalCloses() {
        Phone.addCameras();
        // Only CAMERA is granted, so the app must ask for the other two.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(NAMES);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);

        // A cancelled request answers with no results: nothing closes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, new String[0]).putExtra(RESULTS, new int[0]));
        assertFalse(activity.isFinishing());

        // A real answer with one denial closes the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewStartsOnTheSurfaceAndFollowsPauseAndResume() {
        ActivityController<MainActivity> controller = Phone.start(new Intent());
        Activity activity = controller.get();
        Camera camera = Phone.camera(activity);

        // The back camera (id 0) opens first, turned by the 90 degrees Phone registered for it,
        // and the preview is bound to the surface.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertNotNull(shadowOf(camera).getPreviewDisplay());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(320, parameters.getPictureSize().width);

        // Pausing releases the camera off the main thread, so the test waits. Resuming opens a new
        // Camera object rather than reusing the released one.
        controller.pause();
        Phone.waitFor(() -> shadowOf(camera).isReleased());
        controller.resume();
        Phone.waitFor(() -> Phone.camera(activity) != null && shadowOf(Phone.camera(activity)).isPreviewing());
        assertFalse(Phone.camera(activity) == camera);
    }

    /** The phone's camera is in use by another app: Camera.open throws. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        /**
         * Replaces the static open so that every attempt throws, as the platform does when the
         * camera is busy.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void cameraInUseLeavesNoPreviewAndNoCrash() throws Exception {
        // The handler goes in before the activity starts, so a throw on the opening thread is
        // recorded rather than lost.
        List<Throwable> crashes = Phone.crashes();
        Phone.addCameras();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The surface coming up is what starts the open. The sleep gives the app's thread time to
        // fail before the checks.
        Phone.createSurface(activity);
        Thread.sleep(300);
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertNull(Phone.camera(activity));
    }

    /** Taps the capture button and has the phone deliver the picture; returns the photo's file. */
    static File takePhoto(Activity activity) {
        return takePhoto(activity, Phone.PICTURE_WIDTH, Phone.PICTURE_HEIGHT);
    }

    static File takePhoto(Activity activity, int width, int height) {
        // A tap, then the fake sensor answers the JPEG callback that takePicture stored.
        activity.findViewById(R.id.captureButton).performClick();
        Phone.deliverPicture(activity, width, height);
        Phone.waitFor(() -> shown(activity) != null);
        // The path is kept in the fragment's private currentFilePath field and read here by
        // reflection.
        File file = new File((String) ReflectionHelpers.getField(Phone.fragment(activity), "currentFilePath"));
        // The file may still be partly written, and size stays null until its bytes decode.
        Phone.waitFor(() -> size(file) != null);
        // Lets main-thread work posted up to 300 ms ahead run; the review buttons are only checked
        // as shown after this.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return file;
    }

    static Bitmap shown(Activity activity) {
        ImageView shot = activity.findViewById(R.id.preSaveShotImageView);
        // Null while no shot is shown.
        return shot.getDrawable() == null ? null : ((BitmapDrawable) shot.getDrawable()).getBitmap();
    }

    /** The size of the JPEG in the file, or null while it holds none. */
    static int[] size(File file) {
        // Also null when the file is missing or unreadable (IOException), or holds bytes that do
        // not decode, such as a half-written JPEG.
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap == null ? null : new int[] {bitmap.getWidth(), bitmap.getHeight()};
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void tapTakesTurnedPhotoShowsAndWritesIt() {
        Activity activity = Phone.start(new Intent()).get();
        View capture = activity.findViewById(R.id.captureButton);
        capture.performClick();
        Camera camera = Phone.camera(activity);
        // The first tap called takePicture, which stored its JPEG callback. Clearing the callback
        // and tapping again shows whether a second takePicture runs.
        Object callback = ReflectionHelpers.getField(camera, "mJpegCallback");
        ReflectionHelpers.setField(camera, "mJpegCallback", null);
        capture.performClick();
        assertNull("a second tap before the picture takes nothing", ReflectionHelpers.getField(camera, "mJpegCallback"));
        // Restored so deliverPicture reaches the first tap's callback.
        ReflectionHelpers.setField(camera, "mJpegCallback", callback);

        Phone.deliverPicture(activity);
        Phone.waitFor(() -> shown(activity) != null);
        Bitmap shown = shown(activity);
        // Delivered at 40 x 30 and shown at 30 x 40: the back camera's picture is turned a
        // quarter, and the file below holds the same turn.
        assertEquals(Phone.PICTURE_HEIGHT, shown.getWidth());
        assertEquals(Phone.PICTURE_WIDTH, shown.getHeight());
        String path = ReflectionHelpers.getField(Phone.fragment(activity), "currentFilePath");
        assertTrue(path.endsWith(".jpg"));
        Phone.waitFor(() -> size(new File(path)) != null);
        assertArrayEquals(new int[] {Phone.PICTURE_HEIGHT, Phone.PICTURE_WIDTH}, size(new File(path)));

        // After the delayed UI steps, the review state shows Done, Cancel, Edit and the shot,
        // while capture and camera switch are hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doneButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancelButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editPhotoButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preSaveShotImageView).getVisibility());
        assertEquals(View.GONE, capture.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cameraSwitchButton).getVisibility());
    }

    @Test
    public void doneReturnsToPreviewAndWritesPhoto() {
        Activity activity = Phone.start(new Intent()).get();
        File file = takePhoto(activity);
        // Deleting the capture-time file means the wait below passes only once Done writes it
        // again.
        assertTrue(file.delete());

        activity.findViewById(R.id.doneButton).performClick();

        Phone.waitFor(() -> size(file) != null);
        assertArrayEquals(new int[] {Phone.PICTURE_HEIGHT, Phone.PICTURE_WIDTH}, size(file));
        assertBackToPreview(activity);
    }

    @Test
    public void cancelReturnsToPreviewAndDeletesPhoto() {
        Activity activity = Phone.start(new Intent()).get();
        File file = takePhoto(activity);

        activity.findViewById(R.id.cancelButton).performClick();

        assertFalse(file.exists());
        assertBackToPreview(activity);
    }

    /**
     * The capture controls are back and the shot hidden. The preview restarts off the main thread,
     * hence the wait.
     */
    static void assertBackToPreview(Activity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captureButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.doneButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preSaveShotImageView).getVisibility());
        Phone.waitFor(() -> shadowOf(Phone.camera(activity)).isPreviewing());
    }

    @Test
    public void answersImageCapture() throws Exception {
        // An output file in the app's external cache is written with the turned photo, and the
        // result is OK.
        File out = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "out.jpg");
        Activity activity = answer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Phone.waitFor(() -> size(out) != null);
        assertArrayEquals(new int[] {Phone.PICTURE_HEIGHT, Phone.PICTURE_WIDTH}, size(out));

        // A target inside the app's own data folder is refused: the result is CANCELED. After any
        // background write has had time to run, no file appears there.
        File inside = new File(activity.getApplicationInfo().dataDir, "in.jpg");
        activity = answer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(inside)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Thread.sleep(200);
        Phone.idle();
        assertFalse(inside.exists());

        // For a content URI, Robolectric's resolver hands back the registered stream, so the
        // written bytes can be decoded and checked as the turned, 30-wide photo.
        Uri content = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(content, written);
        activity = answer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, content));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        assertEquals(Phone.PICTURE_HEIGHT, saved.getWidth());

        // With no EXTRA_OUTPUT, the picture comes back as a bitmap in the result's data extra. At
        // 40 x 30 it is the whole turned picture.
        activity = answer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap data = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        assertEquals(Phone.PICTURE_HEIGHT, data.getWidth());

        // A full-size picture would not fit the result's transaction: a thumbnail goes back.
        activity = answer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1600, 1200);
        // Turned, the 1600 x 1200 picture is 1200 x 1600, which would be 7,680,000 bytes at four
        // bytes a pixel. The returned thumbnail is under 512 KiB and keeps the 3:4 shape, width
        // over height 0.75.
        data = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        assertTrue(data.getByteCount() < 512 * 1024);
        assertEquals(0.75f, (float) data.getWidth() / data.getHeight(), 0.01f);
    }

    /**
     * Answers a capture request with the default 40 x 30 picture.
     */
    private static Activity answer(Intent intent) {
        return answer(intent, Phone.PICTURE_WIDTH, Phone.PICTURE_HEIGHT);
    }

    private static Activity answer(Intent intent, int width, int height) {
        // Takes a photo of the given size and taps Done, which for a capture request must finish
        // the activity.
        Activity activity = Phone.start(intent).get();
        takePhoto(activity, width, height);
        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }
}
