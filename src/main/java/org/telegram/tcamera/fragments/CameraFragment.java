/*
 * Shows a live camera preview, takes photos on tap and records video on tap or long press through
 * CameraController, then switches to a review screen with done, cancel and, for photos, edit
 * buttons. Every handler branches on captureButton's current mode, so that mode is the shared
 * state machine; currentFilePath and currentBitmap carry the last capture from the capture
 * callbacks to the review buttons. afterCaptureFinished stops the preview and shows the review
 * controls, and closePreSaveShot undoes that and restarts the preview. Video review plays the file
 * in a VideoView while a background thread advances a TimeLineView for as long as videoState is
 * PLAYING. When the activity was started with ACTION_IMAGE_CAPTURE, done hands the photo back to
 * the caller instead of saving it locally.
 */
package org.telegram.tcamera.fragments;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.telegram.tcamera.R;
import org.telegram.tcamera.controllers.CameraController;
import org.telegram.tcamera.enums.CaptureMode;
import org.telegram.tcamera.enums.VideoState;
import org.telegram.tcamera.listeners.CameraOnTouchListener;
import org.telegram.tcamera.utils.ImageSaver;
import org.telegram.tcamera.utils.Utils;
import org.telegram.tcamera.views.CameraSwitchButton;
import org.telegram.tcamera.views.CaptureButton;
import org.telegram.tcamera.views.CaptureModeToggleView;
import org.telegram.tcamera.views.FlashSwitchButton;
import org.telegram.tcamera.views.TimeLineView;
import org.telegram.tcamera.views.TimerVew;
import org.telegram.tcamera.views.VideoPlayPauseButton;

/**
 * This fragment handles camera preview
 * and photo/video capture
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    /**
     * The longest side of the bitmap returned in "data" to an ACTION_IMAGE_CAPTURE caller.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * False from a photo tap until onImageSaved delivers the bitmap, so a second tap during a
     * capture is ignored.
     */
    private boolean isShotFinished = true;
    private CaptureButton captureButton;
    private SurfaceView preview;
    private SurfaceHolder previewHolder;
    private View cameraPanel;
    private CameraSwitchButton cameraSwitchButton;
    private FlashSwitchButton flashModeSwitchButton;
    private TimerVew timerVew;
    private View editPhotoButton;
    private View doneButton;
    /**
     * Set in startRecording and read in stopRecording to measure how long the recording lasted.
     */
    private Date recordingStartTime;
    /**
     * Path of the last capture: photos come from getOutputMediaFile(1) and videos from
     * getOutputMediaFile(2). playVideo only acts on paths ending in ".mp4".
     */
    private String currentFilePath;
    private View cancelButton;
    private ImageView preSaveShotImageView;
    private CameraController cameraController;
    private VideoView videoView;
    private TimeLineView timeLineView;
    private VideoPlayPauseButton playStopButton;
    /**
     * Playback position saved on pause; playVideo seeks only when it is above zero.
     */
    private int currentVideoPosition;
    private VideoState videoState = VideoState.STOPPED;
    /**
     * True from a kept recording until closePreSaveShot. It keeps the flash button hidden in
     * showCameraPanel and makes onResume show the video view instead of the preview.
     */
    private boolean isVideoPlayerOpening;
    /**
     * Tracks whether the preview surface currently exists, so onResume can restart the camera
     * itself when no new surfaceCreated callback will come.
     */
    private boolean surfaceCreated;
    private CaptureModeToggleView captureModeToggleView;
    /**
     * Bitmap of the last photo, null from the shot tap until onImageSaved; edit and done read it.
     */
    private Bitmap currentBitmap;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.camera, container, false);
        // A new controller is made each time the view is created, tied to the hosting activity.
        cameraController = new CameraController(getActivity());

        timerVew = view.findViewById(R.id.timerView);
        captureModeToggleView = view.findViewById(R.id.captureModeToggleView);
        // true switches from photo to video mode and false switches back. Each branch acts only
        // when the button is in the opposite mode, so repeated swipes in one direction do nothing.
        captureModeToggleView.setOnPlayedListener(new CaptureModeToggleView.OnPlayedListener() {
            @Override
            public void onPlayed(boolean right) {
                if (right) {
                    if (CaptureMode.SHOT == captureButton.getCurrentMode()) {
                        // The flash button derives its mode from the controller's flash mode, and
                        // the result is written back so the two agree.
                        flashModeSwitchButton.switchMode(cameraController.getCurrentFlashMode(), false);
                        cameraController.setCurrentFlashMode(flashModeSwitchButton.getCurrentMode());
                        // Video mode dims the panel to 0.4; fillAfter keeps the faded state after
                        // the animation ends.
                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.4f);
                        animation.setDuration(300);
                        animation.setFillAfter(true);
                        cameraPanel.startAnimation(animation);
                        captureButton.switchMode(CaptureMode.VIDEO);
                    }
                } else {
                    if (CaptureMode.VIDEO == captureButton.getCurrentMode()) {
                        // The flash mode is updated only while the back camera is active.
                        if (!cameraController.isFacingFront()) {
                            flashModeSwitchButton.switchMode(cameraController.getCurrentFlashMode(), true);
                            cameraController.setCurrentFlashMode(flashModeSwitchButton.getCurrentMode());
                        }
                        AlphaAnimation animation = new AlphaAnimation(0.4f, 1.0f);
                        animation.setDuration(300);
                        animation.setFillAfter(true);
                        cameraPanel.startAnimation(animation);
                        cameraPanel.setAlpha(1.0f);
                        captureButton.switchMode(CaptureMode.SHOT);
                    }
                }
            }
        });
        preview = view.findViewById(R.id.previewView);
        preSaveShotImageView = view.findViewById(R.id.preSaveShotImageView);
        previewHolder = preview.getHolder();
        // Routes surfaceCreated, surfaceChanged and surfaceDestroyed of the preview to this
        // fragment.
        previewHolder.addCallback(this);
        cameraPanel = view.findViewById(R.id.cameraPanel);
        cameraSwitchButton = view.findViewById(R.id.cameraSwitchButton);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        editPhotoButton = view.findViewById(R.id.editPhotoButton);
        editPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before onImageSaved has delivered the bitmap, a tap on edit does nothing.
                if (currentBitmap != null) {
                    EditorFragment fragment = EditorFragment.newInstance(currentFilePath, currentBitmap);
                    // Both outcomes of the editor return this screen to the live preview.
                    fragment.setOnMenuClickListener(new EditorFragment.OnMenuClickListener() {
                        @Override
                        public void onDoneClick(View v) {
                            closePreSaveShot();
                        }

                        @Override
                        public void onCancelClick(View v) {
                            closePreSaveShot();
                        }
                    });
                    // The editor is added on top of the container with a back-stack entry, so back
                    // returns to the review screen.
                    getFragmentManager().
                            beginTransaction()
                            .add(R.id.container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        doneButton = view.findViewById(R.id.doneButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The review is closed first, then the file of the last capture, photo or video,
                // is deleted.
                closePreSaveShot();
                Utils.deleteFile(currentFilePath);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getActivity().getIntent();
                // In video mode the recorded file stays where the recorder wrote it, and done only
                // closes the review.
                if (CaptureMode.VIDEO == captureButton.getCurrentMode()) {
                    closePreSaveShot();
                } else if (CaptureMode.SHOT == captureButton.getCurrentMode()) {
                    // Another app asked for a picture. With EXTRA_OUTPUT the bitmap is written to
                    // that path, unless the path is inside this app's data directory, in which
                    // case nothing is written and the result is RESULT_CANCELED. Without
                    // EXTRA_OUTPUT a thumbnail of the bitmap goes back in the "data" extra.
                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                        Uri saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                        if (saveUri != null) {
                            String savePath = saveUri.getPath();
                            if (isInsideAppData(savePath)) {
                                getActivity().setResult(Activity.RESULT_CANCELED);
                            } else if (ContentResolver.SCHEME_CONTENT.equals(saveUri.getScheme())) {
                                // A content URI names no file: the photo goes through the
                                // resolver, and only a finished write reports RESULT_OK.
                                try (OutputStream out = getActivity().getContentResolver().openOutputStream(saveUri)) {
                                    currentBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                    getActivity().setResult(Activity.RESULT_OK);
                                } catch (IOException e) {
                                    getActivity().setResult(Activity.RESULT_CANCELED);
                                }
                            } else {
                                // RESULT_OK is set right after the save is started, without
                                // waiting for it to end.
                                ImageSaver saver = new ImageSaver(savePath);
                                saver.execute(currentBitmap);
                                getActivity().setResult(Activity.RESULT_OK);
                            }
                        } else {
                            // A full-size bitmap is too large for the result's transaction, so a
                            // thumbnail of at most THUMBNAIL_SIZE px a side goes back.
                            float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(currentBitmap.getWidth(), currentBitmap.getHeight()));
                            getActivity().setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data",
                                    Bitmap.createScaledBitmap(currentBitmap, Math.round(currentBitmap.getWidth() * scale),
                                            Math.round(currentBitmap.getHeight() * scale), true)));
                        }
                        // Every ACTION_IMAGE_CAPTURE branch ends by finishing the activity with
                        // the result set above.
                        getActivity().finish();
                    } else {
                        // On a normal launch the preview is restored first, then currentBitmap is
                        // saved to currentFilePath.
                        closePreSaveShot();
                        saveImage();
                    }
                }
            }
        });
        captureButton = view.findViewById(R.id.captureButton);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap in VIDEO starts a recording, a tap in START_RECORDING stops it, and a tap
                // in SHOT takes a photo. Any other mode, such as a long-press recording, is
                // ignored here.
                switch (captureButton.getCurrentMode()) {
                    case VIDEO:
                        cameraPanel.setAlpha(0.4f);
                        startRecording();
                        captureButton.switchMode(CaptureMode.START_RECORDING);
                        break;
                    case SHOT:
                        if (isShotFinished) {
                            isShotFinished = false;
                            captureButton.switchMode(CaptureMode.TAKE_SHOT);
                            // Clearing the old bitmap keeps edit and done from using the previous
                            // shot while the new one is on its way.
                            currentBitmap = null;
                            preSaveShotImageView.setImageBitmap(null);
                            currentFilePath = Utils.getOutputMediaFile(1).getPath();
                            cameraController.takeShot(currentFilePath, new CameraController.TakeShotCallback() {
                                @Override
                                public void onShotTaken() {
                                    // The review controls are scheduled as soon as the shot is
                                    // taken; the bitmap arrives later through onImageSaved.
                                    afterCaptureFinished(true);
                                }

                                @Override
                                public void onImageSaved(Bitmap bitmap) {
                                    currentBitmap = bitmap;
                                    preSaveShotImageView.setImageBitmap(currentBitmap);
                                    isShotFinished = true;
                                }
                            });
                        }
                        break;
                    case START_RECORDING:
                        cameraPanel.setAlpha(1.0f);
                        captureButton.switchMode(CaptureMode.END_RECORDING);
                        stopRecording();
                        break;
                }
            }
        });

        // A long press records only from photo mode and does not move the mode toggle. Returning
        // true consumes the press, so no click fires when the finger lifts.
        captureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (CaptureMode.SHOT == captureButton.getCurrentMode()) {
                    captureButton.switchMode(CaptureMode.START_LONG_TAP_RECORDING);
                    startRecording();
                }
                return true;
            }
        });

        // Only ACTION_UP matters here: lifting the finger ends a long-press recording. Returning
        // false lets the click and long-click handling continue.
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (CaptureMode.START_LONG_TAP_RECORDING == captureButton.getCurrentMode()) {
                            captureButton.switchMode(CaptureMode.END_LONG_TAP_RECORDING);
                            stopRecording();
                        }
                        break;
                }
                return false;
            }
        });

        flashModeSwitchButton = view.findViewById(R.id.flashModeSwitchButton);
        // The button starts from the controller's current flash mode, and each later switch is
        // pushed back to the controller.
        flashModeSwitchButton.setCurrentMode(cameraController.getCurrentFlashMode());
        flashModeSwitchButton.setOnSwitchListener(new FlashSwitchButton.OnSwitchListener() {
            @Override
            public void onSwitch(String mode) {
                cameraController.setCurrentFlashMode(mode);
            }
        });
        videoView = view.findViewById(R.id.videoView);
        // Completion resets the state to STOPPED, so the next play reloads the file from the
        // start.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playStopButton.setPlay(true);
                videoState = VideoState.STOPPED;
                timeLineView.setVisibility(View.GONE);
                timeLineView.reset();
            }
        });
        timeLineView = view.findViewById(R.id.timeLineView);
        // The duration is known only once the player is prepared, so the time line is sized and
        // started here.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                timeLineView.setDuration(videoView.getDuration());
                playTimeLine();
            }
        });
        // A tap pauses while playing and plays otherwise; the play/pause button is set to match,
        // with setPlay(true) after pausing, as in the completion handler.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (videoState != VideoState.PAUSED && videoState != VideoState.STOPPED) {
                        playVideo(false);
                        playStopButton.setPlay(true);
                    } else {
                        playVideo(true);
                        playStopButton.setPlay(false);
                    }
                }
                return true;
            }
        });
        playStopButton = view.findViewById(R.id.playStopButton);
        playStopButton.setOnStateChangeListener(new VideoPlayPauseButton.OnStateChangeListener() {
            @Override
            public void onChange(boolean play) {
                playVideo(play);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each touch on the preview goes first to the mode toggle view, which swipes between photo
        // and video, and then to the camera touch listener, whose result is returned.
        preview.setOnTouchListener(new CameraOnTouchListener(getActivity(), cameraController) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                captureModeToggleView.onAction(v, event);
                return super.onTouch(v, event);
            }
        });
    }

    /**
     * A background thread posts progress(60) to the UI thread about every 60 ms. The do-while
     * gives at least one tick and stops once the state leaves PLAYING or the position reaches the
     * duration; a 3000 ms video takes about 50 ticks.
     */
    private void playTimeLine() {
        timeLineView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    timeLineView.post(new Runnable() {
                        @Override
                        public void run() {
                            timeLineView.progress(60);
                        }
                    });
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (VideoState.PLAYING == videoState && videoView.getCurrentPosition() < timeLineView.getDuration());
            }
        }).start();
    }

    private void playVideo(boolean play) {
        // Photo paths are ignored, so this only ever plays recorded videos.
        if (currentFilePath != null && currentFilePath.endsWith(".mp4")) {
            preview.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // From STOPPED the file is reloaded and the saved position is reset to zero.
            if (VideoState.STOPPED == videoState) {
                currentVideoPosition = 0;
                Uri uri = Uri.parse(currentFilePath);
                videoView.setVideoURI(uri);
                videoView.requestFocus();
            }
            if (play) {
                // When resuming after a pause, the player seeks to its own current position before
                // starting.
                if (currentVideoPosition > 0) {
                    videoView.seekTo(videoView.getCurrentPosition());
                }
                videoView.start();
                // From STOPPED the player prepares anew, and onPrepared starts the time line.
                boolean prepared = VideoState.STOPPED != videoState;
                videoState = VideoState.PLAYING;
                if (prepared) {
                    playTimeLine();
                } else {
                    timeLineView.setVisibility(View.VISIBLE);
                }
            } else {
                // Pausing saves the position so the next play seeks instead of starting over.
                currentVideoPosition = videoView.getCurrentPosition();
                videoView.pause();
                videoState = VideoState.PAUSED;
            }
        }
    }

    private void saveImage() {
        // Writes currentBitmap to currentFilePath, the path chosen when the shot was taken.
        ImageSaver saver = new ImageSaver(currentFilePath);
        saver.execute(currentBitmap);
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links before comparing. The
     * separator check means a data dir of /x/app matches /x/app/f.jpg but not /x/app2/f.jpg. A
     * null path returns false, and an IOException returns true, which makes the caller answer
     * RESULT_CANCELED.
     */
    private boolean isInsideAppData(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void afterCaptureFinished(boolean shot) {
        // The review UI appears 300 ms later, on the looper of the thread that calls this method.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stopping the preview freezes the camera image behind the review controls.
                cameraController.stopPreview();
                AnimatorSet animSetXY = new AnimatorSet();
                animSetXY.playTogether(
                        ObjectAnimator.ofFloat(doneButton, "scaleX", 0f, 1f),
                        ObjectAnimator.ofFloat(doneButton, "scaleY", 0f, 1f),
                        ObjectAnimator.ofFloat(cancelButton, "scaleX", 0f, 1f),
                        ObjectAnimator.ofFloat(cancelButton, "scaleY", 0f, 1f)
                );
                animSetXY.setInterpolator(new OvershootInterpolator());
                animSetXY.setDuration(300);
                animSetXY.start();
                captureButton.setVisibility(View.GONE);
                cameraSwitchButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                // Photos get the edit button and the still image; videos get the play/pause
                // button.
                if (shot) {
                    editPhotoButton.setVisibility(View.VISIBLE);
                    preSaveShotImageView.setVisibility(View.VISIBLE);
                } else {
                    playStopButton.setVisibility(View.VISIBLE);
                }
            }
        }, 300);

    }

    /**
     * Restores live capture after a review: the preview restarts, the capture controls come back
     * and the review controls are hidden.
     */
    private void closePreSaveShot() {
        cameraController.startPreview();
        captureButton.setVisibility(View.VISIBLE);
        cameraSwitchButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        editPhotoButton.setVisibility(View.GONE);
        preSaveShotImageView.setVisibility(View.GONE);
        playStopButton.setVisibility(View.GONE);
        preview.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        isVideoPlayerOpening = false;
        timeLineView.setVisibility(View.GONE);
        captureModeToggleView.setVisibility(View.VISIBLE);
        // The flash button is shown only for the back camera.
        if (!cameraController.isFacingFront()) {
            flashModeSwitchButton.setVisibility(View.VISIBLE);
        }
        // The current mode is applied again, with the panel at 0.4 alpha for video or 1.0 for
        // photo. Leaving video mode also stops any playback.
        if (CaptureMode.VIDEO == captureButton.getCurrentMode()) {
            cameraPanel.setAlpha(0.4f);
            captureButton.switchMode(CaptureMode.VIDEO);
            videoView.stopPlayback();
        } else if (CaptureMode.SHOT == captureButton.getCurrentMode()) {
            cameraPanel.setAlpha(1.0f);
            captureButton.switchMode(CaptureMode.SHOT);
        }
    }

    /**
     * Slides the panel from its current X/Y offset back to zero and sets its final alpha. The
     * flash button returns only for the back camera and only while no recorded video is under
     * review.
     */
    private void showCameraPanel(float alphaTo) {
        if (!cameraController.isFacingFront() && !isVideoPlayerOpening) {
            flashModeSwitchButton.setVisibility(View.VISIBLE);
        }
        TranslateAnimation animation = new TranslateAnimation(cameraPanel.getX(), 0, cameraPanel.getY(), 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        cameraPanel.startAnimation(animation);
        cameraPanel.setAlpha(alphaTo);
    }

    /**
     * Hides the toggle, flash and camera-switch controls during a recording and slides the panel
     * out.
     */
    private void hideCameraPanel() {
        captureModeToggleView.setVisibility(View.GONE);
        flashModeSwitchButton.setVisibility(View.GONE);
        cameraSwitchButton.setVisibility(View.GONE);
        TranslateAnimation animation = new TranslateAnimation(0, cameraPanel.getX(), 0, cameraPanel.getY());
        animation.setDuration(300);
        animation.setFillAfter(true);
        cameraPanel.startAnimation(animation);
    }

    /**
     * The screen is kept on for the length of the recording; the flag is cleared in stopRecording.
     * A new video path is chosen each time.
     */
    private void startRecording() {
        hideCameraPanel();
        recordingStartTime = new Date();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        timerVew.start();
        currentFilePath = Utils.getOutputMediaFile(2).getPath();
        cameraController.startRecording(currentFilePath);
    }

    private void stopRecording() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cameraSwitchButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.GONE);
        cameraController.switchOffFlash();
        timerVew.stop();
        Date recordingStopTime = new Date();
        // Example: a press lasting 800 ms is discarded and only the recorder is released; one
        // lasting 1500 ms is kept and opens the video review.
        long duration = recordingStopTime.getTime() - recordingStartTime.getTime();

        // Recordings of a second or less are discarded and the camera panel is restored
        if (duration > 1000) {
            isVideoPlayerOpening = true;
            showCameraPanel(0.4f);
            afterCaptureFinished(false);
            // afterCaptureFinished only posts its work 300 ms later, so the recorder stops before
            // the review controls appear.
            cameraController.stopRecording();
        } else {
            cameraSwitchButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.VISIBLE);
            captureModeToggleView.setVisibility(View.VISIBLE);
            if (CaptureMode.VIDEO == captureButton.getCurrentMode()) {
                showCameraPanel(0.4f);
            } else {
                showCameraPanel(1.0f);
            }
            cameraController.releaseMediaRecorder();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the one used by requestPermissions in onResume.
            case 1: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (int grantResult : grantResults) {
                        // Any result other than PERMISSION_GRANTED closes the activity. An empty
                        // result array, from a cancelled request, closes nothing.
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            getActivity().finish();
                        }
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the surface outlived the pause, no new surfaceCreated callback will come, so it is
        // called directly to restart the camera that onPause released.
        if (surfaceCreated) {
            surfaceCreated(previewHolder);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the camera, microphone and storage permissions that are still missing are
            // requested.
            List<String> permissionRequestList = new ArrayList<>();
            boolean cameraPermissionMissing =
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            boolean audioPermissionMissing =
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
            boolean storagePermissionMissing =
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (cameraPermissionMissing) {
                permissionRequestList.add(Manifest.permission.CAMERA);
            }
            if (audioPermissionMissing) {
                permissionRequestList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (storagePermissionMissing) {
                permissionRequestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // This condition is true exactly when the list above is non-empty.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                FragmentCompat.requestPermissions(this, permissionRequestList.toArray(new String[permissionRequestList.size()]), 1);
            }
        }
        // If a recorded video is under review, the video view replaces the preview and is seeked
        // to its end.
        if (VideoState.PLAYING == videoState || isVideoPlayerOpening){
            preview.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.seekTo(videoView.getDuration());
        } else {
            preview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A tap- or long-press-started recording is stopped so its file is finished before the
        // camera is released. Otherwise only the recorder is released.
        if (CaptureMode.START_RECORDING == captureButton.getCurrentMode()) {
            captureButton.switchMode(CaptureMode.END_RECORDING);
            stopRecording();
        } else if (CaptureMode.START_LONG_TAP_RECORDING == captureButton.getCurrentMode()) {
            captureButton.switchMode(CaptureMode.END_LONG_TAP_RECORDING);
            stopRecording();
        } else {
            cameraController.releaseMediaRecorder();
        }
        // The camera is released before onPause returns, so the start that resume begins on its
        // own thread cannot run first.
        cameraController.releaseCamera();
        // Playback is stopped and the state set to STOPPED, so the next play reloads the file from
        // the start.
        if (VideoState.PLAYING == videoState) {
            currentVideoPosition = videoView.getCurrentPosition();
            videoView.stopPlayback();
            videoState = VideoState.STOPPED;
            timeLineView.setVisibility(View.GONE);
            timeLineView.reset();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is set before the thread starts, so startCamera draws into this surface.
        cameraController.setPreviewHolder(holder);
        // The camera is opened off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cameraController.startCamera();
            }
        }).start();
        surfaceCreated = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so onResume waits for a new surfaceCreated instead of reusing a dead surface.
        surfaceCreated = false;
    }

    private void switchCamera() {
        // The switch button is updated to the new camera id; the flash button is hidden in onBack
        // and shown in onFront.
        cameraController.switchCamera(new CameraController.SwitchCameraCallback() {
            @Override
            public void onBack(int cameraId) {
                cameraSwitchButton.switchMode(cameraId);
                flashModeSwitchButton.setVisibility(View.GONE);
            }

            @Override
            public void onFront(int cameraId) {
                cameraSwitchButton.switchMode(cameraId);
                flashModeSwitchButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Creates the fragment; it takes no arguments.
     */
    public static CameraFragment newInstance() {
        return new CameraFragment();
    }
}
