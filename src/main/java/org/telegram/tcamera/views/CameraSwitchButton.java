/*
 * Draws the camera-switch icon with a white ring whose stroke shows which camera is active, and
 * animates between the two states. switchMode turns the view half a turn and animates strokeWidth
 * through ObjectAnimator, which sets the value through setStrokeWidth by property name, and each
 * update triggers a redraw. Sizes depend on the laid-out width, so they stay null until the first
 * onDraw fills them in.
 */
package org.telegram.tcamera.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import org.telegram.tcamera.R;
import org.telegram.tcamera.utils.Utils;

public class CameraSwitchButton extends View implements ValueAnimator.AnimatorUpdateListener {

    private Bitmap bitmap;
    private Paint bitmapPaint;

    private Paint bigCirclePaint;

    /**
     * Starts as front-facing; a switchMode call before the first draw only replaces this value.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private Float centerX, centerY;

    /**
     * A null strokeWidth means nothing has been drawn yet, and switchMode then skips the
     * animation.
     */
    private Float strokeWidth;
    private Float circleRadius;

    private RotateAnimation rotateAnimation;
    private ObjectAnimator strokeWidthAnimator;

    public CameraSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_switch);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bigCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bigCirclePaint.setColor(getResources().getColor(R.color.white));
        bigCirclePaint.setStyle(Paint.Style.STROKE);

        rotateAnimation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(200);

        // Animates the strokeWidth property; switchMode sets its start and end values on each
        // switch.
        strokeWidthAnimator = ObjectAnimator.ofFloat(this, "strokeWidth", 0f);
        strokeWidthAnimator.setDuration(100);
        strokeWidthAnimator.addUpdateListener(this);
    }

    /**
     * Does nothing when id is already the current camera.
     */
    public void switchMode(int id) {
        if (cameraId != id && strokeWidth == null) {
            // Not drawn yet, so there is nothing to animate: the first draw sizes the ring for id.
            cameraId = id;
        } else if (cameraId != id) {
            startAnimation(rotateAnimation);
            switch (id) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    strokeWidthAnimator.setFloatValues(strokeWidth, 0.15f * getWidth());
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    strokeWidthAnimator.setFloatValues(strokeWidth, Utils.dp(3f));
                    break;
            }
            strokeWidthAnimator.start();
            cameraId = id;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes the icon bitmap's size.
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (centerX == null) {
            centerX = (float) ((getRight() - getLeft()) / 2);
        }

        if (centerY == null) {
            centerY = (float) (getBottom() - getTop()) / 2;
        }
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

        if (circleRadius == null) {
            circleRadius = (float) (0.15 * getWidth());
        }

        if (strokeWidth == null) {
            strokeWidth = (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? 0.15f : 0.05f) * getWidth();
        }

        bigCirclePaint.setStrokeWidth(strokeWidth);
        // Subtracting half the stroke keeps the ring's outer edge at circleRadius. For a width of
        // 100, the radius is 15. The back stroke of 15 is drawn at radius 7.5 and fills a disc,
        // while the front stroke of 5 is drawn at radius 12.5 and leaves a ring from 10 to 15.
        canvas.drawCircle(centerX, centerY, circleRadius - strokeWidth / 2, bigCirclePaint);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each animator step invalidates the view, so onDraw picks up the new strokeWidth.
        postInvalidate();
    }

    public int getCameraId() {
        return cameraId;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

}
