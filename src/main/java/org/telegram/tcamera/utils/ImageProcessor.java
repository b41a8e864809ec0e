/*
 * Decodes captured image bytes on the AsyncTask worker thread and corrects them through
 * Utils.processBitmap using the camera id and degree. It then delivers the bitmap to the callback
 * on the main thread. Saving to filePath runs on a separate thread, so the callback can fire
 * before the file is written.
 */
package org.telegram.tcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public class ImageProcessor extends AsyncTask<byte[], String, Bitmap> {

    private String filePath;
    private int currentCameraId;
    private int height;
    private int width;
    private int degree;
    private CallBack callBack;

    public ImageProcessor(String filePath, int currentCameraId, int width, int height, int degree, CallBack callBack) {
        this.filePath = filePath;
        this.currentCameraId = currentCameraId;
        this.width = width;
        this.height = height;
        this.degree = degree;
        this.callBack = callBack;
    }

    @Override
    protected Bitmap doInBackground(byte[]... data) {
        // Only the first byte array passed to execute is decoded.
        final Bitmap bitmap = Utils.processBitmap(BitmapFactory.decodeByteArray(data[0], 0, data[0].length), currentCameraId, degree);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.saveBitmap(bitmap, filePath);
            }
        }).start();
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        callBack.onPostExecute(result);
    }

    public String getFilePath() {
        return filePath;
    }

    public interface CallBack {
        void onPostExecute(Bitmap result);
    }

}
