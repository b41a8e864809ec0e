/*
 * Stand-in for the support-v13 library's FragmentCompat, which no registry serves: only the
 * member that CameraFragment calls, handing on to the platform's Fragment.
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
