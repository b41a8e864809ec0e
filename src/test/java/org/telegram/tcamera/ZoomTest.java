/*
 * Checks pinch-to-zoom on the preview. The test marks zoom as supported with a maximum of 2 in the
 * Camera's parameters. A touch is sent to the preview so its listener's scale detector receives an
 * event, then onScale is driven directly with fixed scale factors. Zoom must move one step per
 * pinch and stay within 0..2, and it must not change once zoom is reported as unsupported.
 */
package org.telegram.tcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScaleGestureDetector;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomTest {

    @Test
    public void pinchOnPreviewZoomsWithinLimits() {
        Activity activity = Phone.start(new Intent()).get();
        View preview = activity.findViewById(R.id.previewView);
        // The test relies on later getParameters calls on this camera seeing the values set here.
        Camera.Parameters parameters = Phone.camera(activity).getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 2);
        parameters.set("zoom", 0);

        Phone.touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
        // The preview's touch listener keeps its ScaleGestureDetector in a private field named
        // scaleGestureDetector.
        ScaleGestureDetector detector = ReflectionHelpers.getField(shadowOf(preview).getOnTouchListener(), "scaleGestureDetector");
        ShadowScaleGestureDetector pinch = shadowOf(detector);
        // Confirms the touch listener forwarded the event to the detector.
        assertNotNull("the touch reached the detector", pinch.getOnTouchEventMotionEvent());

        // Three pinches out at 1.5 step to 1 and then 2, then hold at the maximum of 2; three
        // pinches in at 0.5 step to 1 and then 0, then hold at 0.
        int[] zooms = {1, 2, 2, 1, 0, 0};
        for (int i = 0; i < zooms.length; i++) {
            pinch.setScaleFactor(i < 3 ? 1.5f : 0.5f);
            pinch.getListener().onScale(detector);
            assertEquals(zooms[i], Phone.camera(activity).getParameters().getZoom());
        }

        // With zoom unsupported, a pinch out must leave the zoom at 0.
        parameters.set("zoom-supported", "false");
        pinch.setScaleFactor(1.5f);
        pinch.getListener().onScale(detector);
        assertEquals(0, Phone.camera(activity).getParameters().getZoom());
    }
}
