/*
 * Draws a horizontal dial of tick marks that the user drags left or right to choose an angle of
 * about -45 to 45 degrees. initialX is the screen x of the zero mark, and dragging moves it. The
 * angle is its distance from the centre line in units of dx, the tick spacing, so one tick equals
 * one degree. Each move reports the angle to the OnDegreeChangeListener and redraws; onDraw shifts
 * the ticks by the remainder of that distance so they appear to scroll. onLayout supplies the
 * sizes that drawing relies on, and reset() puts the zero mark back at the centre.
 */
package org.telegram.tcamera.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.tcamera.R;
import org.telegram.tcamera.utils.Utils;

public class WheelView extends FrameLayout {

    private float oldMotionX;

    /**
     * Number of ticks across the width: dx = viewWidth / 22, and each side draws 11 ticks.
     */
    private int linesCount = 22;
    private float lineHeight;

    private Paint whiteLinePaint;
    private Paint blueLinePaint;
    private Paint centerLinePaint;
    private Paint initLinePaint;

    /**
     * Null until the first draw, which sets it to centerX.
     */
    private Float initialX;
    private float centerX;

    private float difCenterX;
    private float difMotionX;

    private float degree;

    private int viewHeight;
    private int viewWidth;

    private int dx;

    private boolean right;

    private OnDegreeChangeListener onDegreeChangeListener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        centerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerLinePaint.setColor(getResources().getColor(R.color.bright_blue));
        centerLinePaint.setStyle(Paint.Style.STROKE);
        centerLinePaint.setStrokeWidth(5);

        initLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initLinePaint.setColor(getResources().getColor(R.color.bright_blue));
        initLinePaint.setStyle(Paint.Style.STROKE);
        initLinePaint.setStrokeWidth(4);

        whiteLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteLinePaint.setColor(getResources().getColor(R.color.white));
        whiteLinePaint.setStyle(Paint.Style.STROKE);
        whiteLinePaint.setStrokeWidth(2);

        blueLinePaint = new Paint(whiteLinePaint);
        blueLinePaint.setColor(getResources().getColor(R.color.bright_blue));

        setBackgroundColor(getResources().getColor(R.color.black));

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // True when the finger has moved towards larger x since the last move event.
                    right = oldMotionX < motionEvent.getX();
                    // Rotation is limited to the range -45..45 degrees
                    if ((degree <= 45 && !right) || (degree >= -45 && right)) {
                        // oldMotionX is 0 at first and after ACTION_UP, so the first move of a
                        // drag only records its position and does not shift the zero mark.
                        if (oldMotionX > 0) {
                            difMotionX = Math.abs(Math.abs(motionEvent.getX()) - Math.abs(oldMotionX));
                            if (right)
                                initialX += difMotionX;
                            else
                                initialX -= difMotionX;
                        }
                        difCenterX = (centerX - initialX);
                        // Dragging right lowers the angle. Example: with dx 20 px, moving the zero
                        // mark 100 px right of centre gives difCenterX -100 and degree -5.0.
                        degree = Utils.round(difCenterX / dx, 1);
                        onDegreeChangeListener.onChange(degree);
                        invalidate();
                    } else {
                        // Past the limit, the zero mark is pinned 45 ticks from the centre and ±45
                        // is reported; the degree field keeps its last value here.
                        if (right)
                            initialX = centerX + dx * 45;
                        else
                            initialX = centerX - dx * 45;
                        difCenterX = centerX - initialX;
                        onDegreeChangeListener.onChange(Utils.round((centerX - initialX) / dx, 1));
                        invalidate();
                    }
                    oldMotionX = motionEvent.getX();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    oldMotionX = 0;
                // Consumes every event so the rest of the drag keeps arriving.
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (initialX == null)
            initialX = centerX;

        float y = (viewHeight - lineHeight) / 2;
        // Recomputed from the laid-out width on each draw; the touch handler uses the value from
        // the last draw.
        dx = viewWidth / linesCount;

        drawLines(canvas, linesCount / 2, 1);
        drawLines(canvas, linesCount / 2, -1);

        canvas.drawLine(centerX, 0, centerX, getBottom(), centerLinePaint);
    }

    private void drawLines(Canvas canvas, int count, int direction) {
        // Offset of the tick grid within one spacing, which makes the ticks move with the drag.
        // Example: dx 20 and difCenterX -45 give m -5, so ticks fall at centerX + 5 + 20i.
        float m = this.difCenterX % dx;
        float y = (viewHeight - lineHeight) / 2;
        Paint paint;
        int a;
        float x;
        for (int i = 0; i <= count; i++) {
            x = -m + centerX + (dx * i) * direction;
            // Ticks between the centre line and the zero mark are blue, marking the chosen angle;
            // the rest are white.
            if ((x > centerX && x < initialX) || (x < centerX && x > initialX)) {
                paint = blueLinePaint;
            } else {
                paint = whiteLinePaint;
            }
            // The outer half fades out: with count 11, a = 255 * (11 - i) / 5, so i 6 gives 255, i
            // 8 gives 153 and i 11 gives 0.
            if (i > count / 2) {
                a = (int) (255 * (((float) count - i) / (count / 2)));
            } else {
                a = 255;
            }
            // A tick that lands exactly on the zero mark is drawn taller, 3dp past each end, with
            // the thicker mark paint.
            if (x == initialX) {
                initLinePaint.setAlpha(a);
                canvas.drawLine(initialX, y - Utils.dp(3), initialX, y + lineHeight + Utils.dp(3), initLinePaint);
            } else {
                paint.setAlpha(a);
                canvas.drawLine(x, y, x, y + lineHeight, paint);
            }
        }
    }

    private void drawLines(Canvas canvas, int direction) {
        float x;
        Paint paint;
        int dx = this.dx;
        float y = (viewHeight - lineHeight) / 2;
        int start = 1;
        int count = 45;
        for (int i = start; i <= count; i++) {
            x = initialX + (dx * i) * direction;
            if ((x > centerX && x < initialX) || (x < centerX && x > initialX)) {
                paint = blueLinePaint;
            } else {
                paint = whiteLinePaint;
            }
            Log.i("TELEGRAMCAM", "Math.abs(x) - Math.abs(centerX) = " + (Math.abs(Math.abs(x) - Math.abs(centerX))));
            Log.i("TELEGRAMCAM", "viewWidth * 3/4 = " + viewWidth * 3/4);
            Log.i("TELEGRAMCAM", "viewWidth = " + viewWidth);
            if (Math.abs(Math.abs(x) - Math.abs(centerX)) >= viewWidth * 3/4) {
                dx -= Utils.dp(0.002f);
                x = initialX + (dx * i) * direction;
            }
            canvas.drawLine(x, y, x, y + lineHeight, paint);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;
        // Integer halving, so for an odd width the centre sits half a pixel to the left.
        centerX = viewWidth / 2;
        // Ticks take 60% of the height and are centred vertically.
        lineHeight = (viewHeight) * 0.6f;
    }

    public void setOnDegreeChangeListener(OnDegreeChangeListener onDegreeChangeListener) {
        this.onDegreeChangeListener = onDegreeChangeListener;
    }

    public interface OnDegreeChangeListener {
        void onChange(float degree);
    }

    public void reset() {
        // Null makes the next draw put the zero mark back at centerX; the listener is not told of
        // the change.
        initialX = null;
        degree = 0;
        difCenterX = 0;
        difMotionX = 0;
        setRotation(0);
        invalidate();
    }
}
