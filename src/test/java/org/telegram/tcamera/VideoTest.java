/*
 * Drives MainActivity started through Phone with touches, clicks and main-looper time. It checks
 * swiping between photo and video mode, tap and long-press recording, dropping and keeping clips,
 * clip playback, switching cameras, flash cycling and the capture button's animation states. The
 * helpers chain together: swipe moves right to video mode, startRecording taps and waits for the
 * recorder to record, and stopRecording taps again and waits for its release. The recorder is read
 * by reflection from the controller's mediaRecorder field. Animations are moved on with settle in
 * fake looper time. Checks that watch the recording timer use real Thread.sleep together with
 * Phone.waitFor on a condition.
 */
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
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.tcamera.controllers.CameraController;
import org.telegram.tcamera.enums.CaptureMode;
import org.telegram.tcamera.views.CameraSwitchButton;
import org.telegram.tcamera.views.CaptureButton;
import org.telegram.tcamera.views.FlashSwitchButton;
import org.telegram.tcamera.views.TimeLineView;
import org.telegram.tcamera.views.VideoPlayPauseButton;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    /**
     * Every touch is sent at half the view's height, so only the x position changes between calls.
     */
    private static void touch(View view, int action, float x) {
        Phone.touch(view, action, x, view.getHeight() / 2f);
    }

    /** A finger across the middle of the screen, over the preview, then the window is drawn again. */
    private static void swipe(Activity activity, float from, float to) {
        View window = activity.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, from);
        // The midpoint move gives the gesture an intermediate step before it reaches its end
        // point.
        touch(window, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(window, MotionEvent.ACTION_MOVE, to);
        touch(window, MotionEvent.ACTION_UP, to);
        // 400 ms of looper time lets the mode-switch animation run out before the window is drawn.
        settle(400);
        Phone.draw(activity);
    }

    private static void settle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs the messages due in that
        // span; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static CaptureButton capture(Activity activity) {
        return activity.findViewById(R.id.captureButton);
    }

    private static MediaRecorder recorder(Activity activity) {
        // The controller keeps its recorder in a private field, which stays null until a recording
        // is set up.
        return ReflectionHelpers.getField(Phone.controller(activity), "mediaRecorder");
    }

    private static float panelAlpha(Activity activity) {
        // Reads the target alpha of the animation now set on cameraPanel, where the panel is
        // heading rather than the alpha drawn at this moment.
        return ReflectionHelpers.getField(activity.findViewById(R.id.cameraPanel).getAnimation(), "mToAlpha");
    }

    private static void waitForRecording(Activity activity) {
        // The field is read afresh on each check, because the recorder may appear only after the
        // tap has been handled.
        Phone.waitFor(() -> recorder(activity) != null
                && shadowOf(recorder(activity)).getState() == ShadowMediaRecorder.STATE_RECORDING);
    }

    /** In video mode, a tap starts recording; returns the recorder the app set up. */
    private static ShadowMediaRecorder startRecording(Activity activity) {
        // Dragging right from x=40 to x=280 puts the app in video mode, so the following tap
        // records instead of taking a shot.
        swipe(activity, 40, 280);
        capture(activity).performClick();
        waitForRecording(activity);
        return shadowOf(recorder(activity));
    }

    private static void stopRecording(Activity activity) {
        // The shadow is taken before the tap, so the wait below watches this recorder even if the
        // field changes once recording stops.
        ShadowMediaRecorder recorder = shadowOf(recorder(activity));
        capture(activity).performClick();
        Phone.waitFor(() -> recorder.getState() == ShadowMediaRecorder.STATE_RELEASED);
        // Lets the UI changes that follow the release run before the caller checks views.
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

        // A short drag in small steps moves the circle as far as the finger: not past the middle.
        View toggle = activity.findViewById(R.id.captureModeToggleView);
        // One tenth of the toggle's travel (width minus height), scaled from toggle pixels to
        // preview pixels. For example, a toggle 200 wide and 50 high over a preview 320 wide gives
        // 150 / 10 * 320 / 200 = 24 px per step. Four steps move the circle 40 percent of its
        // travel.
        float step = (toggle.getWidth() - toggle.getHeight()) / 10f
                * activity.findViewById(R.id.previewView).getWidth() / toggle.getWidth();
        View window = activity.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, 40);
        for (int i = 1; i <= 4; i++) {
            touch(window, MotionEvent.ACTION_MOVE, 40 + i * step);
        }
        touch(window, MotionEvent.ACTION_UP, 40 + 4 * step);
        settle(400);
        Phone.draw(activity);
        // Short of the middle, the circle springs back and the mode stays SHOT.
        assertEquals(CaptureMode.SHOT, capture(activity).getCurrentMode());

        swipe(activity, 40, 280);
        assertEquals(CaptureMode.VIDEO, capture(activity).getCurrentMode());
        // In video mode the camera panel fades toward alpha 0.4.
        assertEquals(0.4f, panelAlpha(activity), 0.001f);
        Object animation = activity.findViewById(R.id.cameraPanel).getAnimation();

        swipe(activity, 40, 280);
        assertEquals(CaptureMode.VIDEO, capture(activity).getCurrentMode());
        // Swiping toward video while already in video starts no new panel animation, so the same
        // object is still set.
        assertSame(animation, activity.findViewById(R.id.cameraPanel).getAnimation());

        // A leftward swipe returns to SHOT and the panel heads back to full alpha.
        swipe(activity, 280, 40);
        assertEquals(CaptureMode.SHOT, capture(activity).getCurrentMode());
        assertEquals(1f, panelAlpha(activity), 0.001f);
    }

    @Test
    public void tapRecordsAndKeepsAClipOverASecond() throws Exception {
        Activity activity = Phone.start(new Intent()).get();
        ShadowMediaRecorder recorder = startRecording(activity);

        // The recorder's shadow writes nothing, so the .mp4 output path exists only as a name.
        assertTrue(recorder.getOutputPath().endsWith(".mp4"));
        assertFalse(new File(recorder.getOutputPath()).exists());
        // The recorder must use the same Camera that runs the preview, set to 320 px wide frames
        // from the camera source.
        assertSame(Phone.camera(activity), recorder.getCamera());
        assertEquals(320, recorder.getVideoWidth());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        assertVisibility(activity, View.VISIBLE, R.id.timerView);
        TextView time = activity.findViewById(R.id.timeTextView);
        // Waiting for the timer to reach 00:02, plus 100 ms, makes the clip last clearly over a
        // second, so it is kept.
        Phone.waitFor(() -> "00:01".contentEquals(time.getText()));
        Phone.waitFor(() -> "00:02".contentEquals(time.getText()));
        Thread.sleep(100);

        stopRecording(activity);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // A kept clip swaps the capture controls for the review controls: play, done and cancel.
        assertVisibility(activity, View.GONE, R.id.timerView, R.id.captureButton);
        assertVisibility(activity, View.VISIBLE, R.id.playStopButton, R.id.doneButton, R.id.cancelButton);
        assertEquals(CaptureMode.VIDEO, capture(activity).getCurrentMode());
    }

    @Test
    public void clipOfASecondOrLessIsDropped() throws Exception {
        Activity activity = Phone.start(new Intent()).get();
        ShadowMediaRecorder recorder = startRecording(activity);
        TextView time = activity.findViewById(R.id.timeTextView);
        // The stop comes right after 00:01 shows, so the clip is a second or less.
        Phone.waitFor(() -> "00:01".contentEquals(time.getText()));

        stopRecording(activity);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // A dropped clip leads straight back to the capture controls, with no review buttons.
        assertVisibility(activity, View.VISIBLE, R.id.captureButton, R.id.cameraSwitchButton, R.id.captureModeToggleView);
        assertVisibility(activity, View.GONE, R.id.playStopButton, R.id.doneButton, R.id.cancelButton);

        // Recording again at once: the timer counts once a second, from one.
        capture(activity).performClick();
        waitForRecording(activity);
        Thread.sleep(1500);
        // Runs the pending main-thread work so the timer text is updated before it is read. A
        // count carried over from the first clip would read higher than 00:02.
        Phone.idle();
        assertEquals("00:02", time.getText().toString());
    }

    /** The phone's recorder fails to prepare, as when its output cannot be set up. */
    @Implements(MediaRecorder.class)
    public static class RecorderThatFailsToPrepare extends ShadowMediaRecorder {
        /**
         * A static counter, because the shadow instance is made by Robolectric; the test resets it
         * and reads it.
         */
        static final AtomicInteger releases = new AtomicInteger();

        @Implementation
        @Override
        protected void prepare() {
            // Throwing here makes each start of a recording fail at prepare.
            throw new IllegalStateException("prepare failed");
        }

        @Implementation
        @Override
        protected void release() {
            // Counts each release before the normal shadow release runs.
            releases.incrementAndGet();
            super.release();
        }
    }

    @Test
    @Config(shadows = RecorderThatFailsToPrepare.class)
    public void recorderThatFailsToPrepareIsReleasedOnce() throws Exception {
        // Taken before launch, so the list Phone returns covers everything that follows in this
        // test.
        List<Throwable> crashes = Phone.crashes();
        // Resets the count so only this test's releases are counted.
        RecorderThatFailsToPrepare.releases.set(0);
        Activity activity = Phone.start(new Intent()).get();
        swipe(activity, 40, 280);

        capture(activity).performClick();
        Phone.waitFor(() -> RecorderThatFailsToPrepare.releases.get() > 0);
        // Extra time lets a second release show up before the count is checked.
        Thread.sleep(300);
        // The failed prepare must leave no throwable in the list.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertEquals(1, RecorderThatFailsToPrepare.releases.get());
    }

    @Test
    public void longPressRecordsUntilLiftAndCancelDeletesClip() throws Exception {
        ActivityController<MainActivity> controller = Phone.start(new Intent());
        Activity activity = controller.get();
        CaptureButton capture = capture(activity);

        touch(capture, MotionEvent.ACTION_DOWN, capture.getWidth() / 2f);
        // Looper time past the long-press timeout makes the press count as long, which starts
        // long-tap recording.
        settle(ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(CaptureMode.START_LONG_TAP_RECORDING, capture.getCurrentMode());
        waitForRecording(activity);
        File clip = new File(shadowOf(recorder(activity)).getOutputPath());
        // The recorder's shadow writes no file, so one is made at its output path; this lets the
        // cancel check below see a deletion.
        assertTrue("the phone's recording", clip.createNewFile());
        // Over a second of recording, so the clip is kept for review rather than dropped.
        Thread.sleep(1100);

        ShadowMediaRecorder recorder = shadowOf(recorder(activity));
        // Lifting the finger ends the long-tap recording and puts the button back into SHOT mode.
        touch(capture, MotionEvent.ACTION_UP, capture.getWidth() / 2f);
        assertEquals(CaptureMode.SHOT, capture.getCurrentMode());
        Phone.waitFor(() -> recorder.getState() == ShadowMediaRecorder.STATE_RELEASED);
        settle(300);
        assertVisibility(activity, View.VISIBLE, R.id.playStopButton, R.id.doneButton, R.id.cancelButton);

        // Cancel deletes the clip's file and returns to the live preview.
        activity.findViewById(R.id.cancelButton).performClick();
        assertFalse(clip.exists());
        assertVisibility(activity, View.VISIBLE, R.id.captureButton, R.id.previewView);

        // A pause during a long-press recording ends it as the lift would.
        touch(capture, MotionEvent.ACTION_DOWN, capture.getWidth() / 2f);
        settle(ViewConfiguration.getLongPressTimeout() + 100);
        waitForRecording(activity);
        // Pausing the activity must stop the recording, clear the keep-screen-on window flag and
        // hide the timer.
        controller.pause();
        assertEquals(CaptureMode.SHOT, capture.getCurrentMode());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertVisibility(activity, View.GONE, R.id.timerView);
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

        // Wall-clock start of playback, used below to bound how often the time line is redrawn.
        long clicked = System.currentTimeMillis();
        play.performClick();
        assertVisibility(activity, View.VISIBLE, R.id.videoView, R.id.timeLineView);
        assertVisibility(activity, View.GONE, R.id.previewView);
        // The player must be handed the path the recorder wrote to.
        assertEquals(path, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        Thread.sleep(30);
        player.setDuration(3000);
        // The video view's shadow does not prepare on its own, so the test sets a 3000 ms duration
        // and fires onPrepared itself.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(3000, timeLine.getDuration());
        int[] at = new int[2];
        timeLine.getLocationInWindow(at);
        // A white pixel just inside the time line's top left shows that the line has been drawn.
        Phone.waitFor(() -> Phone.draw(activity).getPixel(at[0] + 1, at[1] + 1) == Color.WHITE);
        // The phone draws the line each time it steps on, 60 ms a step: no faster than the clip.
        int steps = 1;
        while (System.currentTimeMillis() < clicked + 900) {
            Phone.idle();
            if (timeLine.isDirty()) {
                Phone.draw(activity);
                steps++;
            }
            Thread.sleep(2);
        }
        // Allows 180 ms of slack. For example, at 900 ms after the click, at most (900 + 180) / 60
        // = 18 steps pass.
        assertTrue(steps + " steps", steps * 60 <= System.currentTimeMillis() - clicked + 180);

        // The play button pauses the clip; then each touch on the video view flips it between
        // start and pause.
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        touch(video, MotionEvent.ACTION_DOWN, 10);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        touch(video, MotionEvent.ACTION_DOWN, 10);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        touch(video, MotionEvent.ACTION_DOWN, 10);

        // On completion the button shows play again, the time line hides and its duration resets
        // to 0.
        player.getOnCompletionListener().onCompletion(null);
        assertFalse(play.isPlay());
        assertVisibility(activity, View.GONE, R.id.timeLineView);
        assertEquals(0, timeLine.getDuration());

        // Done leaves the review, shows the preview and capture button again, and stays in video
        // mode.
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
        // The wait ends only once a new Camera object exists and is previewing, since reopening
        // the camera takes time.
        Phone.waitFor(() -> Phone.camera(activity) != back && Phone.camera(activity) != null
                && shadowOf(Phone.camera(activity)).isPreviewing());
        // The old camera must be released; id 1 is the one opened next.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The flash button is hidden on this camera and shown again after switching back to id 0.
        assertVisibility(activity, View.GONE, R.id.flashModeSwitchButton);
        Camera front = Phone.camera(activity);

        activity.findViewById(R.id.cameraSwitchButton).performClick();
        Phone.waitFor(() -> Phone.camera(activity) != front && Phone.camera(activity) != null
                && shadowOf(Phone.camera(activity)).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertVisibility(activity, View.VISIBLE, R.id.flashModeSwitchButton);
    }

    @Test
    public void switchButtonTakesACameraBeforeItsFirstDraw() {
        // This test builds the activity without Phone.start, so cameras are added first.
        Phone.addCameras();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraSwitchButton button = activity.findViewById(R.id.cameraSwitchButton);

        // switchMode is called before the button has ever been drawn; once drawn, the stroke must
        // still be 15 percent of the width (15 px on a 100 px button).
        button.switchMode(Camera.CameraInfo.CAMERA_FACING_BACK);
        Phone.draw(activity);
        assertEquals(0.15f * button.getWidth(), button.getStrokeWidth(), 0.01f);
    }

    @Test
    public void flashModeIsAppliedToShotsAndRecordings() {
        Activity activity = Phone.start(new Intent()).get();
        View flash = activity.findViewById(R.id.flashModeSwitchButton);
        Camera camera = Phone.camera(activity);
        camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // From off, the cycle goes auto then on, so two clicks select on.
        flash.performClick();
        settle(300);
        flash.performClick();
        settle(300);

        capture(activity).performClick();
        // Taking a shot applies the chosen flash mode to the camera's parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());

        startRecording(activity);
        // Starting a recording leaves the camera in torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void flashButtonCyclesEachModesSet() {
        Activity activity = Phone.start(new Intent()).get();
        CameraController controller = Phone.controller(activity);
        FlashSwitchButton flash = activity.findViewById(R.id.flashModeSwitchButton);
        // In photo mode each click moves the button and the controller together through auto, on,
        // off.
        for (String mode : new String[] {"auto", "on", "off"}) {
            flash.performClick();
            settle(300);
            assertEquals(mode, flash.getCurrentMode());
            assertEquals(mode, controller.getCurrentFlashMode());
        }
        swipe(activity, 40, 280);
        // After switching to video mode, the cycle has only torch and off.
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

        // TAKE_SHOT is passing: the button reports SHOT at once while its animation runs.
        button.switchMode(CaptureMode.TAKE_SHOT);
        assertEquals(CaptureMode.SHOT, button.getCurrentMode());
        settle(100);
        // A second TAKE_SHOT arrives while the first animation is still running; after 400 ms the
        // ring must be back at 45 percent of the height.
        button.switchMode(CaptureMode.TAKE_SHOT);
        settle(400);
        assertEquals("the ring is back at rest", 0.45f * button.getHeight(), button.getShotModeBigCircleRadius(), 0.01f);
        button.switchMode(CaptureMode.START_LONG_TAP_RECORDING);
        // Ending a long-tap recording returns to SHOT.
        button.switchMode(CaptureMode.END_LONG_TAP_RECORDING);
        assertEquals(CaptureMode.SHOT, button.getCurrentMode());
        settle(200);

        button.switchMode(CaptureMode.VIDEO);
        settle(200);
        // In video mode the big rect spans the button's whole width.
        assertEquals(0, button.getBigRectLeft(), 0.01f);
        assertEquals(button.getWidth(), button.getBigRectRight(), 0.01f);
        button.switchMode(CaptureMode.START_RECORDING);
        assertEquals(CaptureMode.START_RECORDING, button.getCurrentMode());
        settle(200);
        // END_RECORDING returns the button to VIDEO mode.
        button.switchMode(CaptureMode.END_RECORDING);
        assertEquals(CaptureMode.VIDEO, button.getCurrentMode());
        settle(200);

        button.switchMode(CaptureMode.SHOT);
        settle(200);
        assertEquals(CaptureMode.SHOT, button.getCurrentMode());
        // Back in SHOT mode the rect is a centered square of side height. For example, width 200
        // and height 120 give a left edge of 40; the expected value uses integer division.
        assertEquals((button.getWidth() - button.getHeight()) / 2, button.getBigRectLeft(), 0.01f);
    }
}
