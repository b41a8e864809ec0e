/*
 * Sets up a fullscreen, portrait-locked window without a title, shows the main layout, and puts a
 * CameraFragment into its container only when the device reports a camera. It also stores the
 * screen density in the shared Utils field.
 */
package org.telegram.tcamera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import org.telegram.tcamera.fragments.CameraFragment;
import org.telegram.tcamera.utils.Utils;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Without a camera the container is left empty and no fragment is created.
		if (hasCameraHardware(this)) {
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.container, CameraFragment.newInstance())
					.commit();
		}

		Utils.density = getResources().getDisplayMetrics().density;
	}

	/** Check if this device has a camera */
	private boolean hasCameraHardware(Context context) {
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

}
