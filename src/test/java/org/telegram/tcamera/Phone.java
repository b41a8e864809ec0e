package org.telegram.tcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.tcamera.controllers.CameraController;
import org.telegram.tcamera.fragments.CameraFragment;

/**
 * Test helper that plays the phone's part where Robolectric's shadows do less than a phone: it
 * registers a back (id 0) and a front (id 1) camera with their recording profiles, the camera
 * feature and the permissions, creates the preview surface, draws frames as a phone does before
 * a touch, and delivers a real JPEG to the picture callback the app registered.
 */
public class Phone {

    public static final int PICTURE_WIDTH = 40;
    public static final int PICTURE_HEIGHT = 30;

    /** A phone with both cameras and all three permissions, showing the app's first frame. */
    public static ActivityController<MainActivity> start(Intent intent) {
        addCameras();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        createSurface(controller.get());
        waitFor(() -> camera(controller.get()) != null && shadowOf(camera(controller.get())).isPreviewing());
        draw(controller.get());
        return controller;
    }

    public static void addCameras() {
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    private static void addCamera(int id, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = id;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 2));
    }

    /** The preview surface comes up. */
    public static void createSurface(Activity activity) {
        SurfaceView preview = activity.findViewById(R.id.previewView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** From now on, what the app's threads throw and nobody catches, as a phone would crash on. */
    public static List<Throwable> crashes() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });
        return crashes;
    }

    public static CameraFragment fragment(Activity activity) {
        return (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    public static CameraController controller(Activity activity) {
        return ReflectionHelpers.getField(fragment(activity), "cameraController");
    }

    public static Camera camera(Activity activity) {
        return controller(activity).getCamera();
    }

    /** Draws the whole window once, as a phone does before the next touch. */
    public static Bitmap draw(Activity activity) {
        idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    public static void deliverPicture(Activity activity) {
        deliverPicture(activity, PICTURE_WIDTH, PICTURE_HEIGHT);
    }

    /**
     * The camera's sensor delivers its picture: a JPEG of a width x height bitmap whose top left
     * quarter is red, to the JPEG callback of the last takePicture.
     */
    public static void deliverPicture(Activity activity, int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawRect(0, 0, width / 2, height / 2, red);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Camera camera = camera(activity);
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
        callback.onPictureTaken(jpeg.toByteArray(), camera);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on while the app's own threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
