package org.telegram.tcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.tcamera.controllers.CameraController;
import org.telegram.tcamera.enums.CaptureMode;
import org.telegram.tcamera.views.CaptureButton;
import org.telegram.tcamera.views.FlashSwitchButton;
import org.telegram.tcamera.views.TimeLineView;
import org.telegram.tcamera.views.VideoPlayPauseButton;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    private static void touch(View view, int action, float x) {
        Phone.touch(view, action, x, view.getHeight() / 2f);
    }

    /** A finger across the middle of the screen, over the preview, then the window is drawn again. */
    private static void swipe(Activity activity, float from, float to) {
        View window = activity.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, from);
        touch(window, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(window, MotionEvent.ACTION_MOVE, to);
        touch(window, MotionEvent.ACTION_UP, to);
        settle(400);
        Phone.draw(activity);
    }

    private static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static CaptureButton capture(Activity activity) {
        return activity.findViewById(R.id.captureButton);
    }

    private static MediaRecorder recorder(Activity activity) {
        return ReflectionHelpers.getField(Phone.controller(activity), "mediaRecorder");
    }

    private static float panelAlpha(Activity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.cameraPanel).getAnimation(), "mToAlpha");
    }

    private static void waitForRecording(Activity activity) {
        Phone.waitFor(() -> recorder(activity) != null
                && shadowOf(recorder(activity)).getState() == ShadowMediaRecorder.STATE_RECORDING);
    }

    /** In video mode, a tap starts recording; returns the recorder the app set up. */
    private static ShadowMediaRecorder startRecording(Activity activity) {
        swipe(activity, 40, 280);
        capture(activity).performClick();
        waitForRecording(activity);
        return shadowOf(recorder(activity));
    }

    private static void stopRecording(Activity activity) {
        capture(activity).performClick();
        Phone.waitFor(() -> recorder(activity) == null);
        settle(300);
    }

    private static void assertVisibility(Activity activity, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void swipeSwitchesBetweenPhotoAndVideoMode() {
        Activity activity = Phone.start(new Intent()).get();

        swipe(activity, 40, 280);
        assertEquals(CaptureMode.VIDEO, capture(activity).getCurrentMode());
        assertEquals(0.4f, panelAlpha(activity), 0.001f);
        Object animation = activity.findViewById(R.id.cameraPanel).getAnimation();

        swipe(activity, 40, 280);
        assertEquals(CaptureMode.VIDEO, capture(activity).getCurrentMode());
        assertSame(animation, activity.findViewById(R.id.cameraPanel).getAnimation());

        swipe(activity, 280, 40);
        assertEquals(CaptureMode.SHOT, capture(activity).getCurrentMode());
        assertEquals(1f, panelAlpha(activity), 0.001f);
    }

    @Test
    public void tapRecordsAndKeepsAClipOverASecond() throws Exception {
        Activity activity = Phone.start(new Intent()).get();
        ShadowMediaRecorder recorder = startRecording(activity);

        assertTrue(recorder.getOutputPath().endsWith(".mp4"));
        assertFalse(new File(recorder.getOutputPath()).exists());
        assertSame(Phone.camera(activity), recorder.getCamera());
        assertEquals(320, recorder.getVideoWidth());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        assertVisibility(activity, View.VISIBLE, R.id.timerView);
        TextView time = activity.findViewById(R.id.timeTextView);
        Phone.waitFor(() -> "00:01".contentEquals(time.getText()));
        Phone.waitFor(() -> "00:02".contentEquals(time.getText()));
        Thread.sleep(100);

        stopRecording(activity);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertVisibility(activity, View.GONE, R.id.timerView, R.id.captureButton);
        assertVisibility(activity, View.VISIBLE, R.id.playStopButton, R.id.doneButton, R.id.cancelButton);
        assertEquals(CaptureMode.VIDEO, capture(activity).getCurrentMode());
    }

    @Test
    public void clipOfASecondOrLessIsDropped() {
        Activity activity = Phone.start(new Intent()).get();
        ShadowMediaRecorder recorder = startRecording(activity);

        stopRecording(activity);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertVisibility(activity, View.VISIBLE, R.id.captureButton, R.id.cameraSwitchButton, R.id.captureModeToggleView);
        assertVisibility(activity, View.GONE, R.id.playStopButton, R.id.doneButton, R.id.cancelButton);
    }

    @Test
    public void longPressRecordsUntilLiftAndCancelDeletesClip() throws Exception {
        Activity activity = Phone.start(new Intent()).get();
        CaptureButton capture = capture(activity);

        touch(capture, MotionEvent.ACTION_DOWN, capture.getWidth() / 2f);
        settle(ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(CaptureMode.START_LONG_TAP_RECORDING, capture.getCurrentMode());
        waitForRecording(activity);
        File clip = new File(shadowOf(recorder(activity)).getOutputPath());
        assertTrue("the phone's recording", clip.createNewFile());
        Thread.sleep(1100);

        touch(capture, MotionEvent.ACTION_UP, capture.getWidth() / 2f);
        assertEquals(CaptureMode.SHOT, capture.getCurrentMode());
        Phone.waitFor(() -> recorder(activity) == null);
        settle(300);
        assertVisibility(activity, View.VISIBLE, R.id.playStopButton, R.id.doneButton, R.id.cancelButton);

        activity.findViewById(R.id.cancelButton).performClick();
        assertFalse(clip.exists());
        assertVisibility(activity, View.VISIBLE, R.id.captureButton, R.id.previewView);
    }

    @Test
    public void playButtonAndTouchesPlayAndPauseTheClip() throws Exception {
        Activity activity = Phone.start(new Intent()).get();
        String path = startRecording(activity).getOutputPath();
        Thread.sleep(1100);
        stopRecording(activity);
        VideoView video = activity.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(video);
        VideoPlayPauseButton play = activity.findViewById(R.id.playStopButton);
        TimeLineView timeLine = activity.findViewById(R.id.timeLineView);

        play.performClick();
        assertVisibility(activity, View.VISIBLE, R.id.videoView, R.id.timeLineView);
        assertVisibility(activity, View.GONE, R.id.previewView);
        assertEquals(path, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        player.setDuration(3000);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(3000, timeLine.getDuration());
        int[] at = new int[2];
        timeLine.getLocationInWindow(at);
        assertEquals("the time line runs", Color.WHITE, Phone.draw(activity).getPixel(at[0] + 1, at[1] + 1));

        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        touch(video, MotionEvent.ACTION_DOWN, 10);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        touch(video, MotionEvent.ACTION_DOWN, 10);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        touch(video, MotionEvent.ACTION_DOWN, 10);

        player.getOnCompletionListener().onCompletion(null);
        assertFalse(play.isPlay());
        assertVisibility(activity, View.GONE, R.id.timeLineView);
        assertEquals(0, timeLine.getDuration());

        activity.findViewById(R.id.doneButton).performClick();
        assertVisibility(activity, View.VISIBLE, R.id.previewView, R.id.captureButton);
        assertVisibility(activity, View.GONE, R.id.videoView, R.id.playStopButton);
        assertEquals(CaptureMode.VIDEO, capture(activity).getCurrentMode());
    }

    @Test
    public void switchButtonReopensTheOtherCamera() {
        Activity activity = Phone.start(new Intent()).get();
        Camera back = Phone.camera(activity);

        activity.findViewById(R.id.cameraSwitchButton).performClick();
        Phone.waitFor(() -> Phone.camera(activity) != back && Phone.camera(activity) != null
                && shadowOf(Phone.camera(activity)).isPreviewing());
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertVisibility(activity, View.GONE, R.id.flashModeSwitchButton);
        Camera front = Phone.camera(activity);

        activity.findViewById(R.id.cameraSwitchButton).performClick();
        Phone.waitFor(() -> Phone.camera(activity) != front && Phone.camera(activity) != null
                && shadowOf(Phone.camera(activity)).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertVisibility(activity, View.VISIBLE, R.id.flashModeSwitchButton);
    }

    @Test
    public void flashModeIsAppliedToShotsAndRecordings() {
        Activity activity = Phone.start(new Intent()).get();
        View flash = activity.findViewById(R.id.flashModeSwitchButton);
        Camera camera = Phone.camera(activity);
        camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        flash.performClick();
        settle(300);
        flash.performClick();
        settle(300);

        capture(activity).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());

        startRecording(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void flashButtonCyclesEachModesSet() {
        Activity activity = Phone.start(new Intent()).get();
        CameraController controller = Phone.controller(activity);
        FlashSwitchButton flash = activity.findViewById(R.id.flashModeSwitchButton);
        for (String mode : new String[] {"auto", "on", "off"}) {
            flash.performClick();
            settle(300);
            assertEquals(mode, flash.getCurrentMode());
            assertEquals(mode, controller.getCurrentFlashMode());
        }
        swipe(activity, 40, 280);
        for (String mode : new String[] {"torch", "off"}) {
            flash.performClick();
            settle(300);
            assertEquals(mode, controller.getCurrentFlashMode());
        }
    }

    @Test
    public void captureButtonModesSettle() {
        Activity activity = Phone.start(new Intent()).get();
        CaptureButton button = capture(activity);

        button.switchMode(CaptureMode.TAKE_SHOT);
        assertEquals(CaptureMode.SHOT, button.getCurrentMode());
        button.switchMode(CaptureMode.START_LONG_TAP_RECORDING);
        button.switchMode(CaptureMode.END_LONG_TAP_RECORDING);
        assertEquals(CaptureMode.SHOT, button.getCurrentMode());
        settle(200);

        button.switchMode(CaptureMode.VIDEO);
        settle(200);
        assertEquals(0, button.getBigRectLeft(), 0.01f);
        assertEquals(button.getWidth(), button.getBigRectRight(), 0.01f);
        button.switchMode(CaptureMode.START_RECORDING);
        assertEquals(CaptureMode.START_RECORDING, button.getCurrentMode());
        settle(200);
        button.switchMode(CaptureMode.END_RECORDING);
        assertEquals(CaptureMode.VIDEO, button.getCurrentMode());
        settle(200);

        button.switchMode(CaptureMode.SHOT);
        settle(200);
        assertEquals(CaptureMode.SHOT, button.getCurrentMode());
        assertEquals((button.getWidth() - button.getHeight()) / 2, button.getBigRectLeft(), 0.01f);
    }
}
