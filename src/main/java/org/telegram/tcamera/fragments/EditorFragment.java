/*
 * Shows a captured bitmap so it can be cropped, tilted and turned by quarter turns, then saves or
 * discards the result at filePath. The host builds the fragment through newInstance and must call
 * setOnMenuClickListener before Done or Cancel is tapped. The wheel tilt is applied only through
 * photoView's image matrix, built from baseMatrix. The rotate button bakes each quarter turn into
 * the image bitmap and adds it to rotation. After the first layout, photoView is resized to the
 * fitted bitmap. Done pops the fragment and, on a new thread, rotates and centre-crops image by
 * the last tilt and scale before saving.
 */
package org.telegram.tcamera.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.tcamera.R;
import org.telegram.tcamera.utils.Utils;
import org.telegram.tcamera.views.CropView;
import org.telegram.tcamera.views.WheelView;

public class EditorFragment extends Fragment {

    private CropView cropView;
    private ImageView photoView;
    private WheelView wheelView;
    private TextView degreeTextView;
    private Button resetButton;
    private Button doneButton;
    private Button cancelButton;
    private ImageButton rotateButton;

    private Bitmap image;
    /**
     * Sum of the quarter turns baked into image, in degrees. Each tap of the rotate button
     * subtracts 90, so two taps leave -180, and reset then rotates the bitmap by +180.
     */
    private int rotation;
    /**
     * Last tilt reported by the wheel, which Done reuses to rotate the saved bitmap.
     */
    private float degree;
    /**
     * scale is the cover factor from changeDegree and stays 1 until the wheel moves. Done divides
     * the bitmap size by it to crop, and newX and newY are the shift that keeps the view centre
     * fixed.
     */
    private float scale = 1, newX, newY;
    private OnMenuClickListener onMenuClickListener;
    /**
     * Image matrix captured before the first tilt; each tilt starts fresh from it, so tilts do not
     * add up. It is set to null whenever the bitmap changes, so the next tilt captures the new
     * fit.
     */
    private Matrix baseMatrix;
    private String filePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.editor, container, false);

        photoView = view.findViewById(R.id.photoView);
        photoView.setImageBitmap(image);

        cropView = view.findViewById(R.id.cropView);
        cropView.setImage(image);
        // Any crop change makes the reset action available.
        cropView.setOnChangeListener(new CropView.OnChangeListener() {
            @Override
            public void onChange() {
                resetButton.setVisibility(View.VISIBLE);
            }
        });

        degreeTextView = view.findViewById(R.id.degreeTextView);
        setDegreeTextViewValue(Integer.toString(0));

        wheelView = view.findViewById(R.id.wheelView);
        // Each wheel move updates the label, tilts the preview again and shows reset.
        wheelView.setOnDegreeChangeListener(new WheelView.OnDegreeChangeListener() {
            @Override
            public void onChange(float d) {
                degree = d;
                setDegreeTextViewValue(Float.toString(d));
                changeDegree(d);
                resetButton.setVisibility(View.VISIBLE);
            }
        });

        doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onMenuClickListener.onDoneClick(v);
                getFragmentManager().popBackStackImmediate();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Dividing by scale undoes the preview zoom. A 1000 by 800 bitmap at scale
                        // 1.25 keeps a centred 800 by 640 region of the rotated bitmap, whose
                        // bounds grow with any tilt that is not a multiple of 90 degrees.
                        int newWidth = (int) (image.getWidth() / scale);
                        int newHeight = (int) (image.getHeight() / scale);

                        Matrix mtx = new Matrix();
                        mtx.setRotate(degree, photoView.getWidth() / 2, photoView.getHeight() / 2);
                        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mtx, true);
                        image = Bitmap.createBitmap(image, (image.getWidth() - newWidth) / 2, (image.getHeight() - newHeight) / 2, newWidth, newHeight);
                        // The cropped bitmap is passed through cropView, and the bitmap cropView
                        // returns is what gets written to filePath.
                        cropView.setImage(image);

                        Utils.saveBitmap(cropView.getBitmap(), filePath);
                    }
                }).start();
            }
        });

        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel notifies the host, leaves the editor and deletes the file at filePath.
                onMenuClickListener.onCancelClick(v);
                getFragmentManager().popBackStackImmediate();
                Utils.deleteFile(filePath);
            }
        });

        rotateButton = view.findViewById(R.id.rotateButton);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quarter turn changes the bitmap, so the stored fit matrix is dropped and the
                // crop and wheel tilt are cleared for the new orientation.
                baseMatrix = null;
                rotation -= 90;
                rotate(-90);
                cropView.reset();
                cropView.setImage(image);
                setDegreeTextViewValue(Integer.toString(0));
                wheelView.reset();
                resetButton.setVisibility(View.VISIBLE);
            }
        });

        resetButton = view.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseMatrix = null;
                wheelView.reset();
                // Quarter turns are baked into the bitmap and must be rotated back. The wheel tilt
                // lives only in the view matrix, so clearing baseMatrix undoes it.
                rotate(-rotation);
                cropView.reset();
                cropView.setImage(image);
                setDegreeTextViewValue(Integer.toString(0));
                // Cleared only after rotate(-rotation) above has used the accumulated value.
                rotation = 0;
                resetButton.setVisibility(View.GONE);
            }
        });

        return view;
    }

    /**
     * Computes how much the preview must grow so a view-sized rectangle still fits inside the
     * image tilted by degree. width is forced to the shorter side, a is the diagonal's angle, len1
     * is half the short side divided by the cosine of a minus the tilt, and len2 is half the
     * diagonal. For a 3 by 4 drawable, a is about 53.13 degrees. At 0 degrees, len1 and len2 are
     * both 2.5, so scale is 1; at 10 degrees, len1 is about 2.06, so scale is about 1.22.
     */
    private void changeDegree(float degree) {
        photoView.setScaleType(ImageView.ScaleType.MATRIX);

        float width = photoView.getDrawable().getIntrinsicWidth();
        float height = photoView.getDrawable().getIntrinsicHeight();

        if (width > height) {
            width = photoView.getDrawable().getIntrinsicHeight();
            height = photoView.getDrawable().getIntrinsicWidth();
        }

        // scale up so the rotated image still covers the whole view
        float a = (float) Math.atan(height / width);
        float len1 = (width / 2) / (float) Math.cos(a - Math.abs(Math.toRadians(degree)));
        float len2 = (float) Math.sqrt(Math.pow((width / 2), 2) + Math.pow((height / 2), 2));
        scale = len2 / len1;

        // Captured while photoView still shows its fitted matrix, so repeated tilts of one bitmap
        // start from the same base.
        if (baseMatrix == null) {
            baseMatrix = new Matrix(photoView.getImageMatrix());
        }

        Matrix matrix = new Matrix(baseMatrix);

        // postScale scales about the origin, so this shift moves the view centre back. For a 1000
        // pixel wide view at scale 1.2, newX is 500 times -0.2, which is -100, so x 500 maps to
        // 600 and then back to 500.
        newX = (photoView.getWidth() / 2) * (1 - scale);
        newY = (photoView.getHeight() / 2) * (1 - scale);

        // Rotating about the centre before scaling and shifting keeps the tilt pivot independent
        // of the zoom.
        matrix.postRotate(degree, photoView.getWidth() / 2, photoView.getHeight() / 2);
        matrix.postScale(scale, scale);
        matrix.postTranslate(newX, newY);

        photoView.setImageMatrix(matrix);
    }

    /**
     * Bakes the rotation into image itself and shows the new bitmap fitted again, which replaces
     * any tilt matrix set by changeDegree.
     */
    private void rotate(float degree) {
        Matrix mtx = new Matrix();
        mtx.setRotate(degree, photoView.getWidth() / 2, photoView.getHeight() / 2);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mtx, true);
        photoView.setImageBitmap(image);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Appends the degree sign to the raw number, so a wheel value of 12.5 shows as 12.5°.
     */
    private void setDegreeTextViewValue(String degree) {
        degreeTextView.setText(degree + '\u00b0');
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener removes itself on the first layout, so the resize runs once, and posting
        // defers it until photoView has a size.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                photoView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shrinks photoView to the fitted bitmap size. For a 4000 by 3000 bitmap
                        // in a 1080 by 1500 view, scaleX is 0.27 and scaleY is 0.5, so the width
                        // stays 1080 and the height becomes about 810.
                        float w = image.getWidth();
                        float h = image.getHeight();
                        float scaleX = photoView.getWidth() / w;
                        float scaleY = photoView.getHeight() / h;

                        int imageHeight;
                        int imageWidth;

                        if (scaleX > scaleY) {
                            imageHeight = photoView.getHeight();
                            imageWidth = (int) Math.ceil(w * scaleY);
                        } else {
                            imageWidth = photoView.getWidth();
                            imageHeight = (int) Math.ceil(h * scaleX);
                        }

                        ViewGroup.LayoutParams params = photoView.getLayoutParams();
                        params.height = imageHeight;
                        params.width = imageWidth;
                        photoView.requestLayout();
                    }
                });
            }
        });
    }

    /**
     * Builds the editor for a bitmap and the path its edits are saved to or deleted from.
     */
    public static EditorFragment newInstance(String currentFilePath, Bitmap image) {
        EditorFragment editorFragment = new EditorFragment();
        editorFragment.setImage(image);
        editorFragment.setFilePath(currentFilePath);
        return editorFragment;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public interface OnMenuClickListener {
        void onDoneClick(View button);

        void onCancelClick(View button);
    }

    public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
        this.onMenuClickListener = onMenuClickListener;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
