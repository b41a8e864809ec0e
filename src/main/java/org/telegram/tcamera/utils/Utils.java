package org.telegram.tcamera.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen density, rounding, the media files and the bitmap work shared by the views and
 * fragments.
 */
public class Utils {

    public static float density = 1;

    /**
     * The last time a file name was made from, so two files asked for in the same millisecond
     * still get two names.
     */
    private static long lastFileTime;

    public static int dp(float value) {
        return (int) Math.ceil(density * value);
    }

    /**
     * Half-up to the given number of decimals: 2.25 gives 2.3, -1.04 gives -1.0.
     */
    public static float round(float value, int places) {
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * A new file in the shared pictures folder, named from the current time: type 1 is a .jpg
     * photo, type 2 an .mp4 video.
     */
    public static synchronized File getOutputMediaFile(int type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TCamera");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("TCamera", "Cannot make " + dir);
        }
        lastFileTime = Math.max(System.currentTimeMillis(), lastFileTime + 1);
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(lastFileTime));
        return new File(dir, type == 1 ? "IMG_" + time + ".jpg" : "VID_" + time + ".mp4");
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e("TCamera", "Cannot write " + path, e);
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /**
     * The picture as the preview showed it: mirrored left-to-right for the front camera, then
     * turned clockwise by the display orientation.
     */
    public static Bitmap processBitmap(Bitmap bitmap, int cameraId, int degree) {
        Matrix matrix = new Matrix();
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
