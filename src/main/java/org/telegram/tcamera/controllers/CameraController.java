/*
 * Wraps the legacy android.hardware.Camera API around one preview surface. The caller sets the
 * SurfaceHolder first; startCamera then opens the current camera id, orients it to the display,
 * picks preview and picture sizes by aspect ratio and starts the preview. takeShot passes the JPEG
 * bytes to an ImageProcessor, and startRecording and stopRecording drive a MediaRecorder that
 * borrows the unlocked camera. Camera switching, recording, preview start and stop, and recorder
 * release each run on a new thread, so most methods that touch camera or mediaRecorder are
 * synchronized on the controller. Flash settings take effect only while the back camera is
 * selected.
 */
package org.telegram.tcamera.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

import org.telegram.tcamera.utils.ImageProcessor;

/**
 * Registers itself as the preview callback in startCamera; onPreviewFrame ignores the frames.
 */
public class CameraController implements Camera.PreviewCallback
{
	// *************************************************************************************** //
	//  Interfaces
	// *************************************************************************************** //

	public interface SwitchCameraCallback
	{
		/**
		 * Called with the front camera's id just before switchCamera moves to the back camera.
		 */
		void onFront(int cameraId);

		/**
		 * Called with the back camera's id just before switchCamera moves to the front camera.
		 */
		void onBack(int cameraId);
	}

	public interface TakeShotCallback
	{
		/**
		 * Called as soon as the JPEG bytes arrive, before the ImageProcessor runs.
		 */
		void onShotTaken();

		void onImageSaved(Bitmap capturedImage);
	}
	
	// *************************************************************************************** //
	//  Properties
	// *************************************************************************************** //

	private Camera camera;
	private SurfaceHolder previewHolder;
	/**
	 * Filled lazily by getCameraParameters and kept across releaseCamera and startCamera;
	 * startCamera works on a local Parameters of its own.
	 */
	private Camera.Parameters parameters;
	/**
	 * Set in startCamera: takeShot reads pictureSize and prepareMediaRecorder reads previewSize,
	 * so both depend on startCamera having run.
	 */
	private Camera.Size pictureSize, previewSize;

	private Context context;

	/**
	 * 0 equals CAMERA_FACING_BACK; switchCamera toggles between the two facing constants and uses
	 * them directly as camera ids.
	 */
	private int currentCameraId = 0;
	/**
	 * Display orientation in degrees from setCameraDisplayOrientation, reused as the orientation
	 * for photos and video.
	 */
	private int currentOrientation;
	private String currentFlashMode = Camera.Parameters.FLASH_MODE_OFF;

	private MediaRecorder mediaRecorder;

	// *************************************************************************************** //
	//  Constructors
	// *************************************************************************************** //

	public CameraController(Context context)
	{
		this.context = context;
	}

	// *************************************************************************************** //
	//  Camera control
	// *************************************************************************************** //


	public Camera getCamera()
	{
		return camera;
	}

	public void takeShot(final String filePath, final TakeShotCallback takeShotCallback)
	{
		if (camera != null)
		{
			// Reapplies the stored mode before capture; on the front camera this call changes
			// nothing.
			setFlashMode(currentFlashMode);

			camera.takePicture(null, null, null, new Camera.PictureCallback()
			{
				@Override
				public void onPictureTaken(byte[] data, Camera camera)
				{
					takeShotCallback.onShotTaken();

					// The configured picture size, not one read from the JPEG, is passed to the
					// processor.
					int width = pictureSize.width;
					int height = pictureSize.height;

					ImageProcessor imageProcessor = new ImageProcessor(filePath, currentCameraId, width, height, currentOrientation, new ImageProcessor.CallBack()
					{
						@Override
						public void onPostExecute(Bitmap image)
						{
							takeShotCallback.onImageSaved(image);
						}
					});
					imageProcessor.execute(data);
				}
			});
		}
	}

	public void switchCamera(final SwitchCameraCallback switchCameraCallback)
	{
		// The callback gets the old id before it changes: from back (0), the caller hears
		// onBack(0) and the id becomes front (1).
		if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
		{
			switchCameraCallback.onBack(currentCameraId);
			currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		else
		{
			switchCameraCallback.onFront(currentCameraId);
			currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		// Release and reopen run off the calling thread; each call is synchronized on its own, not
		// as one unit.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				releaseCamera();
				startCamera();
			}
		}).start();

	}

	synchronized public void startCamera()
	{
		// An already open camera is reused, so a repeat call only reapplies focus, orientation and
		// sizes.
		if (camera == null)
		{
			camera = getCameraInstance(currentCameraId);
			if (camera == null)
			{
				// The camera is busy or cannot be opened: there is no preview to start.
				return;
			}
		}
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		// Also sets currentOrientation, which takeShot and prepareMediaRecorder read later.
		setCameraDisplayOrientation(currentCameraId, camera, cameraInfo);
		try
		{
			// Needs setPreviewHolder first; an IOException is only logged and the method goes on
			// to start the preview.
			camera.setPreviewDisplay(previewHolder);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		parameters.setRecordingHint(true);
		camera.setPreviewCallback(this);
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> photoSizes = parameters.getSupportedPictureSizes();
		// Both sizes follow the screen's aspect ratio, so the preview and the saved photo show the
		// same framing.
		previewSize = getOptimalSize(previewSizes);
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		pictureSize = getOptimalSize(photoSizes);
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		// Focus, sizes and the recording hint reach the camera in one call, before the preview
		// starts.
		camera.setParameters(parameters);
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{

	}

	public void startRecording(final String filePath)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// When prepare fails, the recorder is already released, so the second release
					// here does nothing.
					if (prepareMediaRecorder(filePath))
					{
						mediaRecorder.start();
					}
					else
					{
						releaseMediaRecorder();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					releaseMediaRecorder();
				}
			}
		}).start();

	}

	public void stopRecording()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// stop throws a RuntimeException if no valid data was recorded, for example
					// when called right after start; the recorder is released either way.
					mediaRecorder.stop();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
				finally
				{
					releaseMediaRecorder();
				}
			}
		}).start();
	}

	synchronized private boolean prepareMediaRecorder(String filePath)
	{
		setFlashMode(currentFlashMode);
		// Unlocking hands the camera to MediaRecorder; releaseMediaRecorder locks it again.
		camera.unlock();

		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);

		// Both sources must be set before setProfile, which fills in the output format, encoders
		// and bitrates.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		mediaRecorder.setProfile(CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_HIGH));

		mediaRecorder.setOutputFile(filePath);
		mediaRecorder.setPreviewDisplay(previewHolder.getSurface());

		// The front orientation is mirrored: currentOrientation 270 gives a hint of (360 - 270) %
		// 360 = 90, and 0 stays 0.
		if (isFacingFront())
		{
		 	//Correct the orientation of inner camera
			mediaRecorder.setOrientationHint((360 - currentOrientation) % 360);
		}
		else {
			mediaRecorder.setOrientationHint(currentOrientation);
		}
		// Set after setProfile, so the preview size replaces the profile's frame size.
		mediaRecorder.setVideoSize(previewSize.width, previewSize.height);
		try
		{
			// On failure the recorder is released and false is returned, so startRecording never
			// calls start.
			mediaRecorder.prepare();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			releaseMediaRecorder();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	public void setFlashMode(String flashMode)
	{
		// With no open camera, or with the front camera active, the call is ignored and the stored
		// mode stays as it was.
		if (camera != null && (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK))
		{
			currentFlashMode = flashMode;
			Camera.Parameters cameraParameters = getCameraParameters();
			cameraParameters.setFlashMode(currentFlashMode);
			camera.setParameters(cameraParameters);
		}
	}

	public void switchOffFlash()
	{
		// Leaves currentFlashMode unchanged, so the next setFlashMode(currentFlashMode) in
		// takeShot or recording turns the flash back on.
		if (camera != null && (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK))
		{
			Camera.Parameters cameraParameters = getCameraParameters();
			cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(cameraParameters);
		}
	}


	/**
	 * mediaRecorder becomes null at once, so a second call releases nothing; the recorder itself
	 * is released on another thread.
	 */
	synchronized public void releaseMediaRecorder()
	{
		if (mediaRecorder != null)
		{
			final MediaRecorder recorder = mediaRecorder;
			mediaRecorder = null;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The lock call returns the camera to this process for preview and photos
					// after the recording.
					recorder.reset();
					recorder.release();
					if(camera != null){
						camera.lock();
					}
				}
			}).start();
		}
	}

	synchronized public void releaseCamera()
	{
		if (camera != null)
		{
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			// Clearing the field makes a repeat call do nothing and lets startCamera open a new
			// instance.
			camera = null;
		}
	}

	synchronized public void startPreview()
	{
		if (camera != null)
		{
			// The preview starts on a new thread after the synchronized block returns, so the lock
			// does not guard it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					camera.startPreview();
				}
			}).start();
		}
	}

	synchronized public void stopPreview()
	{
		if (camera != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					camera.stopPreview();
				}
			}).start();
		}
	}

	// *************************************************************************************** //
	//  Camera utilities
	// *************************************************************************************** //

	private static synchronized Camera getCameraInstance(int cameraid)
	{
		// Returns null if the camera can't be opened, for example when it is in use; startCamera
		// then returns early.
		Camera c = null;
		try
		{
			c = Camera.open(cameraid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return c;
	}

	private void setCameraDisplayOrientation(int cameraId, Camera camera, Camera.CameraInfo info)
	{
		Camera.getCameraInfo(cameraId, info);
		int rotation = getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation)
		{
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result;
		// Front example: sensor orientation 270 at rotation 0 gives (270 + 0) % 360 = 270, then
		// (360 - 270) % 360 = 90. Back example: sensor 90 at rotation 90 gives (90 - 90 + 360) %
		// 360 = 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		}
		else
		{ // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		currentOrientation = result;
		camera.setDisplayOrientation(result);

	}

	// Picks the size whose width/height ratio is closest to the screen's height/width ratio
	private Camera.Size getOptimalSize(List<Camera.Size> sizes)
	{
		// Camera sizes are landscape while the portrait screen is taller than wide, so
		// width/height is compared with height/width. A 1080x1920 screen gives 1.778: 1280x720
		// (1.778) beats 640x480 (1.333). On a tie the earlier size is kept.
		Camera.Size bestSize = null;
		float bestRatio = Float.MAX_VALUE;

		DisplayMetrics display = new DisplayMetrics();
		getDefaultDisplay().getMetrics(display);
		float targetRatio = (float) display.heightPixels / display.widthPixels;

		for (Camera.Size size : sizes)
		{
			float ratio = (float) size.width / size.height;
			if (bestSize == null || Math.abs(targetRatio - ratio) < Math.abs(targetRatio - bestRatio))
			{
				bestSize = size;
				bestRatio = ratio;
			}
		}
		return bestSize;
	}

	private Display getDefaultDisplay()
	{
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	// *************************************************************************************** //
	//  Getters / Setters
	// *************************************************************************************** //

	public int getCurrentCameraId()
	{
		return currentCameraId;
	}

	public boolean isFacingFront()
	{
		return currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public Camera.Parameters getCameraParameters()
	{
		// Read once and cached; returns null if no camera has been opened yet.
		if (camera != null && parameters == null)
		{
			parameters = camera.getParameters();
		}
		return parameters;
	}

	public String getCurrentFlashMode()
	{
		return currentFlashMode;
	}

	/**
	 * Only stores the mode; the camera gets it at the next setFlashMode call, made by takeShot and
	 * prepareMediaRecorder.
	 */
	public void setCurrentFlashMode(String currentFlashMode)
	{
		this.currentFlashMode = currentFlashMode;
	}

	public void setPreviewHolder(SurfaceHolder previewHolder) {
		this.previewHolder = previewHolder;
	}
}
