/*
 * Draws a translucent pill-shaped switch whose round knob follows touch events forwarded from
 * another view and snaps to the nearer end on release. onAction moves positionX on each move
 * event. On release it records the side reached and the stretch bar's range, and starts an
 * animation when the side changed. onDraw turns this shared state into three rounded bars and the
 * knob. Sizes come from onLayout and positions are filled in by the first onDraw, so touches are
 * ignored until the view has drawn once.
 */
package org.telegram.tcamera.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.tcamera.R;

public class CaptureModeToggleView extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {

    private Paint paint;
    private RectF stretchableRectF;
    private RectF leftRectF;
    private RectF rightRectF;

    /**
     * radius is half the view height and is also the knob radius, so the knob centre ranges from
     * radius to viewWidth - radius.
     */
    private float difMotionX,
            oldMotionX,
            lastMotionX,
            viewCenterX,
            viewWidth,
            radius;
    /**
     * The finish flags record the side the knob last snapped to. It starts on the left, and onDraw
     * uses them to anchor the stretch bar.
     */
    private Boolean finishToLeft = true,
            finishToRight = false,
            right;

    /**
     * Boxed so that null means not yet computed; onDraw fills them once layout sizes are known.
     */
    private Float positionX,
            stretchableRectLeftX,
            stretchableRectRightX,
            leftRectLeftX,
            leftRectRightX,
            rightRectLeftX,
            rightRectRightX;

    /**
     * Both animators write their fields through the setters found by property name, so renaming
     * setLeftRectRightX or setRightRectLeftX silently stops the animation.
     */
    private ObjectAnimator
            leftHalfRectAnimator,
            rightHalfRectAnimator;

    private OnPlayedListener onPlayedListener;

    public CaptureModeToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.white));
        // 76 of 255 makes the white about 30% opaque, so the bars and the knob look brighter where
        // they overlap.
        paint.setAlpha(76);

        stretchableRectF = new RectF();
        leftRectF = new RectF();
        rightRectF = new RectF();

        leftHalfRectAnimator = ObjectAnimator.ofFloat(this, "leftRectRightX", 0f);
        leftHalfRectAnimator.addUpdateListener(this);
        rightHalfRectAnimator = ObjectAnimator.ofFloat(this, "rightRectLeftX", 0f);
        rightHalfRectAnimator.addUpdateListener(this);

    }

    private void play() {
        // With viewWidth 200 and radius 20, both halves start at 100 after a side change. The left
        // bar then shrinks to 40 and the right bar grows from 160, so each stays one knob wide at
        // its end.
        leftHalfRectAnimator.setFloatValues(leftRectRightX, radius * 2);
        rightHalfRectAnimator.setFloatValues(rightRectLeftX, viewWidth - radius * 2);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.playTogether(leftHalfRectAnimator, rightHalfRectAnimator);
        set.start();
    }

    public void onAction(View view, MotionEvent event) {

        // map the touch X from the source view into this view's coordinates
        float currentX = event.getX() * getWidth() / view.getWidth();

        // positionX is still null until the first onDraw, so earlier events do nothing.
        if (positionX != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldMotionX = currentX;
                lastMotionX = currentX;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Each move counts from the previous one; oldMotionX keeps the touch-down x.
                right = lastMotionX < currentX;
                // oldMotionX is reset to 0 on release, so moves count only after a down event with
                // a positive x.
                if (oldMotionX > 0) {
                    // The knob moves only if it has room in the drag direction. The clamp below
                    // trims any overshoot.
                    if (positionX - radius > 0 && !right || positionX < viewWidth - radius && right) {
                        difMotionX = Math
                                .abs(Math.abs(currentX) - Math.abs(lastMotionX));

                        if (right) {
                            // Collapses the opposite half bar while dragging; play() restores it
                            // after a side change.
                            leftRectRightX = 0f;
                            positionX += difMotionX;
                        } else {
                            rightRectLeftX = viewWidth;
                            positionX -= difMotionX;
                        }
                    }
                    // Example: viewWidth 200, radius 20, knob at 170, drag right by 30 gives 200,
                    // clamped to 180.
                    if (positionX - radius <= 0 && !right) {
                        positionX = radius;
                    } else if (positionX >= viewWidth - radius && right) {
                        positionX = viewWidth - radius;
                    }
                    lastMotionX = currentX;
                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                right = oldMotionX < currentX;

                // Snaps to the nearer end; with viewWidth 200 a release at 101 lands on 180. At
                // exactly the centre neither branch runs and the knob stays put.
                if (positionX > viewCenterX) {
                    positionX = viewWidth - radius;

                    stretchableRectLeftX = viewWidth - radius * 2;
                    stretchableRectRightX = viewWidth;
                    // The listener fires only when the side actually changes. It receives the
                    // direction from touch-down to release, not the side reached.
                    if (!finishToRight) {
                        leftRectRightX = viewWidth / 2;
                        rightRectLeftX = viewWidth / 2;
                        play();
                        // Called without a null check, so a listener must be set before the first
                        // side change.
                        onPlayedListener.onPlayed(right);
                    }

                    finishToRight = true;
                    finishToLeft = false;

                } else if (positionX < viewCenterX) {
                    positionX = radius;

                    stretchableRectLeftX = 0f;
                    stretchableRectRightX = radius * 2;
                    if (!finishToLeft) {
                        leftRectRightX = viewWidth / 2;
                        rightRectLeftX = viewWidth / 2;
                        play();
                        onPlayedListener.onPlayed(right);
                    }

                    finishToLeft = true;
                    finishToRight = false;
                }
                // Blocks further move events until the next down event.
                oldMotionX = 0f;
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Defaults put the knob on the left with full half bars, matching the initial finishToLeft
        // state.
        if (positionX == null) {
            positionX = radius;
        }
        if (leftRectRightX == null) {
            leftRectRightX = radius * 2;
        }
        if (rightRectLeftX == null) {
            rightRectLeftX = viewWidth - radius * 2;
        }
        if (stretchableRectLeftX == null) {
            stretchableRectLeftX = 0f;
        }
        if (stretchableRectRightX == null) {
            stretchableRectRightX = radius * 2;
        }
        // Anchors the stretch bar to the side the knob last snapped to, so during a drag it
        // stretches from that edge to the knob.
        if (!finishToRight) {
            stretchableRectLeftX = 0f;
            stretchableRectRightX = positionX + radius;
        }
        if (!finishToLeft) {
            stretchableRectLeftX = positionX - radius;
            stretchableRectRightX = viewWidth;
        }

        leftRectF.set(0, 0, leftRectRightX, radius * 2);
        canvas.drawRoundRect(leftRectF, radius, radius, paint);

        rightRectF.set(rightRectLeftX, 0, viewWidth, radius * 2);
        canvas.drawRoundRect(rightRectF, radius, radius, paint);

        stretchableRectF.set(stretchableRectLeftX, 0, stretchableRectRightX, radius * 2);
        canvas.drawRoundRect(stretchableRectF, radius, radius, paint);

        canvas.drawCircle(positionX, radius, radius, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // getWidth() / 2 and getHeight() / 2 are integer divisions, so a height of 41 gives radius
        // 20.
        viewCenterX = getWidth() / 2;
        viewWidth = getWidth();
        radius = getHeight() / 2;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Redraws on every animation frame, since the setters only store values.
        postInvalidate();
    }


    public float getLeftRectRightX() {
        return leftRectRightX;
    }

    public void setLeftRectRightX(float leftRectRightX) {
        this.leftRectRightX = leftRectRightX;
    }

    public float getRightRectLeftX() {
        return rightRectLeftX;
    }

    public void setRightRectLeftX(float rightRectLeftX) {
        this.rightRectLeftX = rightRectLeftX;
    }

    public void setOnPlayedListener(OnPlayedListener onPlayedListener) {
        this.onPlayedListener = onPlayedListener;
    }

    public Float getLeftRectLeftX() {
        return leftRectLeftX;
    }

    public void setLeftRectLeftX(Float leftRectLeftX) {
        this.leftRectLeftX = leftRectLeftX;
    }

    public Float getRightRectRightX() {
        return rightRectRightX;
    }

    public void setRightRectRightX(Float rightRectRightX) {
        this.rightRectRightX = rightRectRightX;
    }

    public interface OnPlayedListener {
        void onPlayed(boolean isRight);
    }
}
