/*
 * Writes the first given bitmap to path on an AsyncTask worker thread, but only when the path ends
 * in .jpg. The task result is always null.
 */
package org.telegram.tcamera.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ImageSaver extends AsyncTask<Bitmap, String, String> {

    private String path;

    public ImageSaver() {
    }

    public ImageSaver(String path) {
        this.path = path;
    }

    @Override
    protected String doInBackground(Bitmap... bitmaps) {
        if (path.endsWith(".jpg")) {
            Utils.saveBitmap(bitmaps[0], path);
        }
        return null;
    }

}
