/*
 * Checks which screen MainActivity sets up at launch: started through Phone it must place a
 * CameraFragment in the container with its camera previewing. Built straight through Robolectric
 * without any camera, it must leave the container with neither a fragment nor a child view.
 */
package org.telegram.tcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.tcamera.fragments.CameraFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void withCameraShowsCameraFragmentAndPreviews() {
        MainActivity activity = Phone.start(new Intent()).get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof CameraFragment);
        // Phone.camera returns the Camera the app opened, and its shadow reports whether preview
        // was started on it.
        assertTrue(shadowOf(Phone.camera(activity)).isPreviewing());
    }

    @Test
    public void withoutCameraContainerStaysEmpty() {
        // No Phone.start and no Phone.addCameras here, so the activity starts with no camera set
        // up.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNull(activity.getFragmentManager().findFragmentById(R.id.container));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
    }
}
