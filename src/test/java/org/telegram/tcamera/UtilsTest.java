/*
 * Exercises three helpers in Utils under Robolectric with native graphics. Bitmap rotation and
 * mirroring are checked on a tiny marked picture. Output media files are checked for suffix by
 * type, uniqueness, a ready parent folder, and not being created on disk. Rounding is checked
 * half-up, including a negative value.
 */
package org.telegram.tcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.tcamera.utils.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    @Test
    public void processBitmapTurnsAndMirrorsTheFrontPicture() {
        // A 4x2 blue picture with a single red pixel at its top left shows where each pixel lands
        // after the turn.
        Bitmap picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        picture.setPixel(0, 0, Color.RED);

        // Turning 90 degrees clockwise maps (x, y) in a 4x2 picture to (1 - y, x) in a 2x4 one, so
        // red at (0, 0) lands on (1, 0).
        Bitmap back = Utils.processBitmap(picture, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        assertEquals(2, back.getWidth());
        assertEquals(4, back.getHeight());
        assertEquals("top left turns to top right", Color.RED, back.getPixel(1, 0));

        // The front picture is mirrored first, so red moves from (0, 0) to (3, 0), and turning
        // then puts it at (1 - 0, 3) = (1, 3).
        Bitmap front = Utils.processBitmap(picture, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        assertEquals("mirrored, then turned: bottom right", Color.RED, front.getPixel(1, 3));
    }

    @Test
    public void outputMediaFilesAreNewAndTyped() {
        // Type 1 asks for a photo and type 2 for a video; two photo requests in a row must still
        // give different files.
        File photo = Utils.getOutputMediaFile(1);
        File next = Utils.getOutputMediaFile(1);
        File video = Utils.getOutputMediaFile(2);

        assertTrue(photo.getName().endsWith(".jpg"));
        assertTrue(video.getName().endsWith(".mp4"));
        assertNotEquals(photo, next);
        assertFalse(photo.exists());
        assertTrue(photo.getParentFile().isDirectory());
    }

    @Test
    public void roundIsHalfUp() {
        // A delta of 0 needs exact float equality. 2.25 rounds up to 2.3, not to 2.2, and -1.04
        // rounds to -1.0.
        assertEquals(2.3f, Utils.round(2.25f, 1), 0);
        assertEquals(-1.0f, Utils.round(-1.04f, 1), 0);
    }
}
