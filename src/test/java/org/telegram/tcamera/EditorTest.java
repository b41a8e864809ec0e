/*
 * Runs the photo editor under Robolectric after a full capture. Each editor test starts the app
 * through Phone, takes a photo with PhotoTest.takePhoto and opens the editor with openEditor. It
 * then turns, tilts, crops, finishes or cancels, and checks the written file and the return to the
 * preview through PhotoTest.assertBackToPreview. The last test drives a bare CropView and pins its
 * frame rules with worked sizes.
 */
package org.telegram.tcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.tcamera.fragments.EditorFragment;
import org.telegram.tcamera.views.CropView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /** Takes a photo and opens the editor on it; returns the editor's view. */
    private static View openEditor(Activity activity) {
        activity.findViewById(R.id.editPhotoButton).performClick();
        // Idling and drawing lets the fragment swap run and lays the editor out before the
        // fragment is looked up.
        Phone.draw(activity);
        Fragment editor = activity.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(editor instanceof EditorFragment);
        return editor.getView();
    }

    /** Drags from one point to another, in shares of the picture that the view fits and centres. */
    private static void drag(CropView crop, int width, int height, float fromX, float fromY, float toX, float toY) {
        // Must match CropView.updateRects: the same fit-and-centre scale turns picture shares into
        // view points. For example, share 0.5 of a 40-wide picture at scale 2 lands 40 px right of
        // the picture's left edge.
        float scale = Math.min((float) crop.getWidth() / width, (float) crop.getHeight() / height);
        float left = (crop.getWidth() - width * scale) / 2;
        float top = (crop.getHeight() - height * scale) / 2;
        // One move is enough, because the dragged corner jumps straight to the finger. The up ends
        // the drag.
        Phone.touch(crop, MotionEvent.ACTION_DOWN, left + fromX * width * scale, top + fromY * height * scale);
        Phone.touch(crop, MotionEvent.ACTION_MOVE, left + toX * width * scale, top + toY * height * scale);
        Phone.touch(crop, MotionEvent.ACTION_UP, left + toX * width * scale, top + toY * height * scale);
    }

    @Test
    public void turnAndCropThenDoneWritesTheResult() {
        Activity activity = Phone.start(new Intent()).get();
        File file = PhotoTest.takePhoto(activity);
        View editor = openEditor(activity);
        ImageView photo = editor.findViewById(R.id.photoView);

        // The captured photo is shown turned and 30 wide. One press of rotate makes it 40 wide
        // again.
        editor.findViewById(R.id.rotateButton).performClick();
        assertEquals(Phone.PICTURE_WIDTH, photo.getDrawable().getIntrinsicWidth());
        // A draw lays out the crop view so drag can read its size.
        Phone.draw(activity);
        // Moving the top-left corner to the centre makes the frame 0.5..1 both ways, so Done
        // should write 20 x 15.
        drag(editor.findViewById(R.id.cropView), Phone.PICTURE_WIDTH, Phone.PICTURE_HEIGHT, 0, 0, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.resetButton).getVisibility());

        editor.findViewById(R.id.doneButton).performClick();
        // The file already holds the full photo from the capture, so only the halved width shows
        // that Done has written the edit.
        Phone.waitFor(() -> PhotoTest.size(file) != null && PhotoTest.size(file)[0] == Phone.PICTURE_WIDTH / 2);
        assertArrayEquals(new int[] {Phone.PICTURE_WIDTH / 2, Phone.PICTURE_HEIGHT / 2}, PhotoTest.size(file));
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.container) instanceof EditorFragment);
        PhotoTest.assertBackToPreview(activity);
    }

    @Test
    public void cancelDeletesThePhotoAndReturns() {
        Activity activity = Phone.start(new Intent()).get();
        File file = PhotoTest.takePhoto(activity);
        View editor = openEditor(activity);

        editor.findViewById(R.id.cancelButton).performClick();

        assertFalse(file.exists());
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.container) instanceof EditorFragment);
        PhotoTest.assertBackToPreview(activity);
    }

    @Test
    public void wheelTiltsInDegreesAndResetUndoesAll() {
        Activity activity = Phone.start(new Intent()).get();
        PhotoTest.takePhoto(activity);
        View editor = openEditor(activity);
        ImageView photo = editor.findViewById(R.id.photoView);
        TextView degree = editor.findViewById(R.id.degreeTextView);
        View wheel = editor.findViewById(R.id.wheelView);
        editor.findViewById(R.id.rotateButton).performClick();
        Phone.draw(activity);

        // The first move only sets where the drag starts. The second goes left by two ticks, which
        // the expected text shows reads as plus 2.0 degrees.
        int tick = wheel.getWidth() / 22;
        Phone.touch(wheel, MotionEvent.ACTION_MOVE, 200, 10);
        Phone.touch(wheel, MotionEvent.ACTION_MOVE, 200 - 2 * tick, 10);
        assertEquals("2.0\u00b0", degree.getText().toString());
        // A tilt switches the photo to the matrix scale type.
        assertEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());

        // Reset undoes both the tilt, which restores FIT_CENTER, and the quarter turn, so the
        // photo is 30 wide again as captured. With nothing left to undo, the reset button hides.
        editor.findViewById(R.id.resetButton).performClick();
        assertEquals("0\u00b0", degree.getText().toString());
        assertEquals(ImageView.ScaleType.FIT_CENTER, photo.getScaleType());
        assertEquals(Phone.PICTURE_HEIGHT, photo.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, editor.findViewById(R.id.resetButton).getVisibility());
    }

    @Test
    public void cropFrameRules() {
        CropView crop = new CropView(RuntimeEnvironment.getApplication(), null);
        // Laid out before setImage so updateRects sees a 200 x 200 view. The 100 x 50 picture then
        // shows at scale 2, between y 50 and 150.
        crop.layout(0, 0, 200, 200);
        crop.setImage(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        assertEquals(100, crop.getBitmap().getWidth());

        // The top-left corner dragged to (-1, -1) is clamped to share 0, so the frame stays whole.
        drag(crop, 100, 50, 0, 0, -1, -1);
        assertEquals("a corner stays inside the picture", 100, crop.getBitmap().getWidth());
        // The bottom-right corner dragged past the top-left stops at MIN_SHARE: 0.1 of 100 x 50 is
        // 10 x 5.
        drag(crop, 100, 50, 1, 1, -1, -1);
        assertEquals("the frame does not collapse", 10, crop.getBitmap().getWidth());
        assertEquals(5, crop.getBitmap().getHeight());

        crop.reset();
        // Starting from the whole frame again, moving the top-left corner to (0.5, 0.4) leaves 0.5
        // by 0.6 of the picture: 50 x 30.
        drag(crop, 100, 50, 0, 0, 0.5f, 0.4f);
        assertEquals(50, crop.getBitmap().getWidth());
        assertEquals(30, crop.getBitmap().getHeight());

        // A new picture of twice the size keeps the same shares, giving 100 x 60.
        crop.setImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertEquals(100, crop.getBitmap().getWidth());
        assertEquals(60, crop.getBitmap().getHeight());
    }
}
