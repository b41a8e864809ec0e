package org.telegram.tcamera.listeners;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.telegram.tcamera.controllers.CameraController;

/**
 * The camera's own touch handling on the preview: a pinch zooms the open camera one step at a
 * time, between 0 and the camera's max zoom.
 */
public class CameraOnTouchListener implements View.OnTouchListener {

    private final CameraController cameraController;
    private final ScaleGestureDetector scaleGestureDetector;

    public CameraOnTouchListener(Context context, CameraController cameraController) {
        this.cameraController = cameraController;
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return zoom(detector.getScaleFactor());
            }
        });
    }

    /**
     * Returns false while nothing was applied, so the detector keeps measuring from the same
     * start.
     */
    private boolean zoom(float scaleFactor) {
        Camera camera = cameraController.getCamera();
        if (camera == null || scaleFactor == 1) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return false;
        }
        int zoom = parameters.getZoom() + (scaleFactor > 1 ? 1 : -1);
        parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
        camera.setParameters(parameters);
        return true;
    }

    /**
     * Returns true so the preview keeps getting the rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        return true;
    }
}
