/*
 * Draws an animated camera shutter button as stacked shapes on one canvas: a white rounded
 * rectangle, a blue ring, a faint white inner disc, a coloured video disc and a white rounded
 * square, painted in that order so later shapes sit on top. switchMode is the single entry point:
 * it reads currentMode, loads start and end values into reusable ObjectAnimators, and plays them
 * together through play. The animators write the shape fields through the public setters named by
 * their property strings. On each frame onAnimationUpdate requests a redraw, and onDraw paints
 * from those fields. Most shape fields are boxed and start null until the first onDraw gives them
 * resting values, so switchMode and the float getters are meant for use only after the view has
 * drawn once.
 */
package org.telegram.tcamera.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.telegram.tcamera.R;
import org.telegram.tcamera.enums.CaptureMode;

public class CaptureButton extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Holds the last mode passed to switchMode, or the SHOT or VIDEO value a case rewrote it to.
     * Each case's guard tests it, so it decides whether a request animates at all.
     */
    private CaptureMode currentMode;
    /**
     * Primitive, so it starts at 0 and the video disc is invisible until VIDEO or START_RECORDING
     * grows it.
     */
    private float videoModeCircleRadius;
    /**
     * Boxed so that null can mean not yet computed. The first draw fills these from the view
     * height, and the animators overwrite them afterwards.
     */
    private Float shotModeCircleRadius;
    private Float shotModeBigCircleRadius;
    private Paint shotModeBigCirclePaint;
    private Paint shotModeCirclePaint;
    private Paint videoModeCirclePaint;
    private Paint bigRectPaint;
    private Paint videoModeRectPaint;
    private RectF bigRect;
    private RectF videoModeRect;

    /**
     * Video square edges in view pixels. They are null until the first draw, which sets all four
     * to the center, so the square starts empty.
     */
    private Float videoModeRectBottom;
    private Float videoModeRectRight;
    private Float videoModeRectLeft;
    private Float videoModeRectTop;

    /**
     * Alpha of the blue ring paint, kept alongside it so switchMode can animate from the current
     * value. 255 shows the ring fully and 0 hides it.
     */
    private int shotModeRectAlpha;
    /**
     * Edges of the white rounded rect. The first draw makes it an h by h square centered
     * horizontally and spanning the full height.
     */
    private Float bigRectTop;
    private Float bigRectBottom;

    private Float bigRectLeft;
    private Float bigRectRight;
    /**
     * Cached on the first draw and never recomputed, so all shapes assume the view size stays
     * fixed after that.
     */
    private Float centerY;
    private Float centerX;

    /**
     * One reusable animator per animated field; each is retargeted with setFloatValues or
     * setIntValues before every play.
     */
    private ObjectAnimator shotModeRectAlphaAnimator;
    private ObjectAnimator shotModeBigCircleAnimator;
    private ObjectAnimator videoModeCircleAnimator;
    private ObjectAnimator shotModeCircleAnimator;
    private ObjectAnimator bigRectLeftAnimator;
    private ObjectAnimator bigRectRightAnimator;
    private ObjectAnimator bigRectTopAnimator;
    private ObjectAnimator bigRectBottomAnimator;
    private ObjectAnimator videoModeRectLeftAnimator;
    private ObjectAnimator videoModeRectRightAnimator;
    private ObjectAnimator videoModeRectTopAnimator;
    private ObjectAnimator videoModeRectBottomAnimator;

    public CaptureButton(final Context context, AttributeSet attr) {
        super(context, attr);

        // Starts in SHOT, matching the resting geometry that the first draw computes.
        currentMode = CaptureMode.SHOT;
        init();
    }

    private void init() {

        bigRect = new RectF();
        bigRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bigRectPaint.setColor(getResources().getColor(R.color.white));

        shotModeBigCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Read before setColor, so this is the new Paint's default opaque alpha of 255, not the
        // alpha of the blue colour.
        shotModeRectAlpha = shotModeBigCirclePaint.getAlpha();
        shotModeBigCirclePaint.setColor(getResources().getColor(R.color.blue));
        shotModeCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shotModeCirclePaint.setColor(getResources().getColor(R.color.white));
        // Alpha is set after setColor because setColor replaces the alpha with the colour's own;
        // 40 out of 255 leaves the inner disc faint.
        shotModeCirclePaint.setAlpha(40);

        videoModeCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        videoModeCirclePaint.setColor(getResources().getColor(R.color.video_mode_rect_capture_button));

        videoModeRect = new RectF();
        videoModeRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        videoModeRectPaint.setColor(getResources().getColor(R.color.white));


        // Property names must match the public setters, since ObjectAnimator finds
        // setShotModeRectAlpha and the others by name. The single 0 value is replaced by
        // switchMode before each play. This animator has no update listener and relies on the
        // animators played with it to trigger redraws.
        shotModeRectAlphaAnimator = ObjectAnimator.ofInt(this, "shotModeRectAlpha", 0);
        shotModeBigCircleAnimator = ObjectAnimator.ofFloat(this, "shotModeBigCircleRadius", 0);
        shotModeBigCircleAnimator.addUpdateListener(this);
        shotModeCircleAnimator = ObjectAnimator.ofFloat(this, "shotModeCircleRadius", 0);
        shotModeCircleAnimator.addUpdateListener(this);
        videoModeCircleAnimator = ObjectAnimator.ofFloat(this, "videoModeCircleRadius", 0);
        videoModeCircleAnimator.addUpdateListener(this);
        bigRectLeftAnimator = ObjectAnimator.ofFloat(this, "bigRectLeft", 0);
        bigRectLeftAnimator.addUpdateListener(this);
        bigRectRightAnimator = ObjectAnimator.ofFloat(this, "bigRectRight", 0);
        bigRectRightAnimator.addUpdateListener(this);
        bigRectTopAnimator = ObjectAnimator.ofFloat(this, "bigRectTop", 0);
        bigRectTopAnimator.addUpdateListener(this);
        bigRectBottomAnimator = ObjectAnimator.ofFloat(this, "bigRectBottom", 0);
        bigRectBottomAnimator.addUpdateListener(this);

        videoModeRectLeftAnimator = ObjectAnimator.ofFloat(this, "videoModeRectLeft", 0);
        videoModeRectLeftAnimator.addUpdateListener(this);
        videoModeRectRightAnimator = ObjectAnimator.ofFloat(this, "videoModeRectRight", 0);
        videoModeRectRightAnimator.addUpdateListener(this);
        videoModeRectTopAnimator = ObjectAnimator.ofFloat(this, "videoModeRectTop", 0);
        videoModeRectTopAnimator.addUpdateListener(this);
        videoModeRectBottomAnimator = ObjectAnimator.ofFloat(this, "videoModeRectBottom", 0);
        videoModeRectBottomAnimator.addUpdateListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Aims for a square: the desired height equals the desired width, and both are built from
        // padding and getSuggestedMinimumWidth.
        int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int desiredHeight = getPaddingBottom() + desiredWidth + getPaddingTop();

        // Width takes at least the size the parent offers, whatever the spec mode, while height is
        // capped at the desired square size. With zero padding and no minimum width the height
        // measures 0, so the button needs a minimum width or a background to show.
        int widthSize = Math.max(desiredWidth, MeasureSpec.getSize(widthMeasureSpec));
        int heightSize = Math.min(MeasureSpec.getSize(heightMeasureSpec), desiredHeight);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // centerX divides as integers before the cast, so an odd width of 1081 gives 540. centerY
        // divides in float, so a height of 201 gives 100.5.
        if (centerX == null)
            centerX = (float) ((getRight() - getLeft()) / 2);
        if (centerY == null)
            centerY = (getBottom() - getTop()) / 2f;

        // The call order sets the stacking: the rect is the bottom layer and the video square is
        // on top.
        drawBigRect(canvas);
        drawShotModeBigCircle(canvas);
        drawShotModeCircle(canvas);
        drawVideoModeCircle(canvas);
        drawVideoModeRect(canvas);
    }

    private void drawShotModeBigCircle(Canvas canvas) {
        // The ring radius is 0.45 of the height, for example 90 for a 200 px tall view.
        if (shotModeBigCircleRadius == null)
            shotModeBigCircleRadius = computeShotModeBigCircleRadius();
        canvas.drawCircle(centerX, centerY, shotModeBigCircleRadius, shotModeBigCirclePaint);
    }

    private void drawShotModeCircle(Canvas canvas) {
        // The inner disc radius is 0.275 of the height, 55 for a 200 px view, so it sits inside
        // the 90 px ring.
        if (shotModeCircleRadius == null)
            shotModeCircleRadius = computeShotModeCircleRadius();
        canvas.drawCircle(centerX, centerY, shotModeCircleRadius, shotModeCirclePaint);
    }

    private void drawVideoModeCircle(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, videoModeCircleRadius, videoModeCirclePaint);
    }

    private void drawVideoModeRect(Canvas canvas) {
        // All four edges default to the center, so the square starts as a zero-size rect and shows
        // nothing until increaseVideoModeRect grows it.
        if (videoModeRectLeft == null)
            videoModeRectLeft = centerX;
        if (videoModeRectRight == null)
            videoModeRectRight = centerX;
        if (videoModeRectTop == null)
            videoModeRectTop = centerY;
        if (videoModeRectBottom == null)
            videoModeRectBottom = centerY;

        videoModeRect.set(videoModeRectLeft, videoModeRectTop, videoModeRectRight, videoModeRectBottom);
        // The corner radius tracks the height: 16 px for a 200 px tall view.
        float cornerRadius = getHeight() * 0.08f;

        canvas.drawRoundRect(videoModeRect, cornerRadius, cornerRadius, videoModeRectPaint);
    }

    private void drawBigRect(Canvas canvas) {
        // The resting rect is h by h and centered in the width. With h/2 corners it draws as a
        // full white circle, and widening it to 0..width in video mode turns it into a pill.
        if (bigRectLeft == null)
            bigRectLeft = computeBigRectLeft();
        if (bigRectRight == null)
            bigRectRight = computeBigRectRight();
        if (bigRectTop == null)
            bigRectTop = 0f;
        if (bigRectBottom == null)
            bigRectBottom = (float) getHeight();

        bigRect.set(bigRectLeft, bigRectTop, bigRectRight, bigRectBottom);
        // getHeight()/2 is integer division, so an odd height of 201 gives a radius of 100.
        float rX = getHeight() / 2;
        float rY = getHeight() / 2;

        canvas.drawRoundRect(bigRect, rX, rY, bigRectPaint);
    }

    /**
     * Animates from the current field values to targets derived from the view size, and each
     * case's guard on currentMode decides whether anything runs. It needs a prior draw, because
     * the boxed fields passed to setFloatValues are null until then and unboxing them throws.
     */
    public void switchMode(CaptureMode mode) {
        switch (mode) {
            case TAKE_SHOT:
                if (CaptureMode.SHOT == currentMode) {
                    // Pulses the ring down to a fixed 25 px and back to its resting radius over
                    // 300 ms, even when a pulse is still running. The 25 is in pixels and does
                    // not scale with the view height.
                    shotModeBigCircleAnimator.setFloatValues(shotModeBigCircleRadius, 25f, computeShotModeBigCircleRadius());
                    play(300, shotModeBigCircleAnimator);

                    // Keeps the stored mode at SHOT so the next request still sees shot mode
                    // instead of TAKE_SHOT.
                    mode = CaptureMode.SHOT;
                }
                break;
            case SHOT:
                if (CaptureMode.VIDEO == currentMode) {
                    // From video back to shot, the ring fades in, the inner disc regrows, the
                    // video disc shrinks away and the rect narrows back to the centered h by h
                    // square.
                    shotModeRectAlphaAnimator.setIntValues(shotModeRectAlpha, 255);
                    shotModeCircleAnimator.setFloatValues(shotModeCircleRadius, computeShotModeCircleRadius());
                    videoModeCircleAnimator.setFloatValues(videoModeCircleRadius, 0);
                    bigRectLeftAnimator.setFloatValues(bigRectLeft, computeBigRectLeft());
                    bigRectRightAnimator.setFloatValues(bigRectRight, computeBigRectRight());

                    play(shotModeRectAlphaAnimator, shotModeCircleAnimator, videoModeCircleAnimator, bigRectRightAnimator, bigRectLeftAnimator);
                }
                break;
            case VIDEO:
                if (CaptureMode.SHOT == currentMode) {
                    // From shot to video, the ring and inner disc vanish and the rect stretches to
                    // the full width. The video disc grows to 0.4 of the inner radius, 22 px for a
                    // 200 px view.
                    shotModeRectAlphaAnimator.setIntValues(shotModeRectAlpha, 0);
                    shotModeCircleAnimator.setFloatValues(shotModeCircleRadius, 0);
                    videoModeCircleAnimator.setFloatValues(videoModeCircleRadius, 0.4f * computeShotModeCircleRadius());
                    bigRectLeftAnimator.setFloatValues(bigRectLeft, 0);
                    bigRectRightAnimator.setFloatValues(bigRectRight, getWidth());

                    play(shotModeRectAlphaAnimator, shotModeCircleAnimator, videoModeCircleAnimator, bigRectRightAnimator, bigRectLeftAnimator);
                }
                break;
            case START_RECORDING:
                // There is no guard, so recording starts from whatever the fields hold. The white
                // rect collapses to the center, the video disc grows to half the height (integer
                // division) and the white square appears in the middle.
                shotModeCircleAnimator.setFloatValues(shotModeCircleRadius, 0);
                videoModeCircleAnimator.setFloatValues(videoModeCircleRadius, getHeight() / 2);

                decreaseBigRect();
                increaseVideoModeRect();

                play(shotModeCircleAnimator, videoModeCircleAnimator, bigRectRightAnimator, bigRectLeftAnimator, bigRectTopAnimator, bigRectBottomAnimator,
                        videoModeRectLeftAnimator, videoModeRectRightAnimator, videoModeRectTopAnimator, videoModeRectBottomAnimator);
                break;
            case START_LONG_TAP_RECORDING:
                // Runs the same animation as START_RECORDING, but only from SHOT. currentMode then
                // becomes START_LONG_TAP_RECORDING, which END_LONG_TAP_RECORDING requires.
                if (CaptureMode.SHOT == currentMode) {
                    shotModeCircleAnimator.setFloatValues(shotModeCircleRadius, 0);
                    videoModeCircleAnimator.setFloatValues(videoModeCircleRadius, getHeight() / 2);

                    decreaseBigRect();
                    increaseVideoModeRect();

                    play(shotModeCircleAnimator, videoModeCircleAnimator, bigRectRightAnimator, bigRectLeftAnimator, bigRectTopAnimator, bigRectBottomAnimator,
                            videoModeRectLeftAnimator, videoModeRectRightAnimator, videoModeRectTopAnimator, videoModeRectBottomAnimator);
                }
                break;
            case END_LONG_TAP_RECORDING:
                if (CaptureMode.START_LONG_TAP_RECORDING == currentMode) {
                    // Returns the long-tap recording to the shot layout: the rect goes back to the
                    // h by h square, and the video disc and square shrink to nothing. The ring
                    // alpha is not animated and keeps its value.
                    shotModeCircleAnimator.setFloatValues(shotModeCircleRadius, computeShotModeCircleRadius());
                    videoModeCircleAnimator.setFloatValues(videoModeCircleRadius, 0);
                    bigRectLeftAnimator.setFloatValues(bigRectLeft, computeBigRectLeft());
                    bigRectRightAnimator.setFloatValues(bigRectRight, computeBigRectRight());
                    bigRectTopAnimator.setFloatValues(bigRectTop, 0);
                    bigRectBottomAnimator.setFloatValues(bigRectBottom,getHeight());

                    decreaseVideoModeRect();

                    play(shotModeCircleAnimator, videoModeCircleAnimator, bigRectRightAnimator, bigRectLeftAnimator,
                            bigRectTopAnimator, bigRectBottomAnimator,
                            videoModeRectLeftAnimator, videoModeRectRightAnimator, videoModeRectTopAnimator, videoModeRectBottomAnimator);
                    // Stores SHOT so later TAKE_SHOT and VIDEO requests pass their guards.
                    mode = CaptureMode.SHOT;
                }
                break;
            case END_RECORDING:
                // Returns from recording to the video layout: a full-width rect, a small video
                // disc, and the square shrunk away.
                videoModeCircleAnimator.setFloatValues(videoModeCircleRadius, 0.4f * computeShotModeCircleRadius());
                bigRectLeftAnimator.setFloatValues(bigRectLeft, 0);
                bigRectRightAnimator.setFloatValues(bigRectRight, getWidth());
                bigRectTopAnimator.setFloatValues(bigRectTop, 0);
                bigRectBottomAnimator.setFloatValues(bigRectBottom,getHeight());

                decreaseVideoModeRect();

                play(videoModeCircleAnimator, bigRectRightAnimator, bigRectLeftAnimator, bigRectTopAnimator, bigRectBottomAnimator,
                        videoModeRectLeftAnimator, videoModeRectRightAnimator, videoModeRectTopAnimator, videoModeRectBottomAnimator);

                mode = CaptureMode.VIDEO;
                break;
        }
        // currentMode takes the requested mode unless a case rewrote mode, even when a guard
        // skipped the animation.
        currentMode = mode;
    }

    private void increaseVideoModeRect() {
        // halfSide is 0.7 of the inner disc radius, which is 0.1925 of the height: 38.5 for a 200
        // px view, giving a 77 px square.
        float halfSide = 0.35f * 2 * computeShotModeCircleRadius();

        videoModeRectLeftAnimator.setFloatValues(videoModeRectLeft, centerX - halfSide);
        videoModeRectRightAnimator.setFloatValues(videoModeRectRight, centerX + halfSide);
        videoModeRectTopAnimator.setFloatValues(videoModeRectTop, centerY - halfSide);
        videoModeRectBottomAnimator.setFloatValues(videoModeRectBottom, centerY + halfSide);
    }

    private void decreaseVideoModeRect() {
        // Collapses the square back to the center point, where it draws nothing.
        videoModeRectLeftAnimator.setFloatValues(videoModeRectLeft, centerX);
        videoModeRectRightAnimator.setFloatValues(videoModeRectRight, centerX);
        videoModeRectTopAnimator.setFloatValues(videoModeRectTop, centerY);
        videoModeRectBottomAnimator.setFloatValues(videoModeRectBottom,centerY);
    }

    private void decreaseBigRect() {
        // Shrinks the rect to a zero-size rect at the center, where it draws nothing.
        bigRectLeftAnimator.setFloatValues(bigRectLeft, centerX);
        bigRectRightAnimator.setFloatValues(bigRectRight, centerX);
        bigRectTopAnimator.setFloatValues(bigRectTop, centerY);
        bigRectBottomAnimator.setFloatValues(bigRectBottom,centerY);
    }

    private float computeShotModeBigCircleRadius() {
        // Uses double arithmetic before the cast, so there is no integer truncation here, unlike
        // the rect edge helpers.
        return (float) (0.9 * getHeight() / 2);
    }

    private float computeShotModeCircleRadius() {
        return (float) (0.55 * getHeight() / 2);
    }

    private float computeBigRectLeft() {
        // Integer division: width 1080 and height 200 give 440, and computeBigRectRight gives 640,
        // an h-wide span centered in the width.
        return (getWidth() - getHeight()) / 2;
    }

    private float computeBigRectRight() {
        return ((getWidth() - getHeight()) / 2) + getHeight();
    }

    /**
     * Uses the 100 ms default duration.
     */
    private void play(Animator... animators) {
        play(null, animators);
    }

    private void play(Integer duration, Animator... animators) {
        AnimatorSet as = new AnimatorSet();
        // The set's duration overrides each child animator's own, and every call builds a new
        // AnimatorSet that runs all its animators together.
        as.setDuration(duration == null ? 100 : duration);
        as.playTogether(animators);
        as.start();
    }


    public float getVideoModeCircleRadius() {
        return videoModeCircleRadius;
    }

    /**
     * The ObjectAnimators call setters like this one on every frame. None of them invalidates; the
     * redraw comes from onAnimationUpdate.
     */
    public void setVideoModeCircleRadius(float videoModeCircleRadius) {
        this.videoModeCircleRadius = videoModeCircleRadius;
    }

    /**
     * Unboxes the field, so it throws if called before the first draw has set it.
     */
    public float getShotModeCircleRadius() {
        return shotModeCircleRadius;
    }

    public void setShotModeCircleRadius(float shotModeCircleRadius) {
        this.shotModeCircleRadius = shotModeCircleRadius;
    }

    public CaptureMode getCurrentMode() {
        return currentMode;
    }

    public float getBigRectLeft() {
        return bigRectLeft;
    }

    public void setBigRectLeft(float bigRectLeft) {
        this.bigRectLeft = bigRectLeft;
    }

    public float getBigRectRight() {
        return bigRectRight;
    }

    public void setBigRectRight(float bigRectRight) {
        this.bigRectRight = bigRectRight;
    }

    /**
     * Changes the stored mode without animating or touching the shape fields. The next switchMode
     * guards use this value while the drawing still shows the old layout.
     */
    public void setCurrentMode(CaptureMode currentMode) {
        this.currentMode = currentMode;
    }

    public float getBigRectTop() {
        return bigRectTop;
    }

    public void setBigRectTop(float bigRectTop) {
        this.bigRectTop = bigRectTop;
    }

    public float getBigRectBottom() {
        return bigRectBottom;
    }

    public void setBigRectBottom(float bigRectBottom) {
        this.bigRectBottom = bigRectBottom;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // postInvalidate schedules onDraw, so each frame of any listened animator repaints all
        // shapes from their current fields.
        postInvalidate();
    }

    public float getVideoModeRectLeft() {
        return videoModeRectLeft;
    }

    public void setVideoModeRectLeft(float videoModeRectLeft) {
        this.videoModeRectLeft = videoModeRectLeft;
    }

    public float getVideoModeRectRight() {
        return videoModeRectRight;
    }

    public void setVideoModeRectRight(float videoModeRectRight) {
        this.videoModeRectRight = videoModeRectRight;
    }

    public float getVideoModeRectTop() {
        return videoModeRectTop;
    }

    public void setVideoModeRectTop(float videoModeRectTop) {
        this.videoModeRectTop = videoModeRectTop;
    }

    public float getVideoModeRectBottom() {
        return videoModeRectBottom;
    }

    public void setVideoModeRectBottom(float videoModeRectBottom) {
        this.videoModeRectBottom = videoModeRectBottom;
    }

    public int getShotModeRectAlpha() {
        return shotModeRectAlpha;
    }

    /**
     * Applying the value to the ring's paint is how the alpha animation fades the ring. The field
     * is kept so switchMode can start the next fade from it.
     */
    public void setShotModeRectAlpha(int shotModeRectAlpha) {
        shotModeBigCirclePaint.setAlpha(shotModeRectAlpha);
        this.shotModeRectAlpha = shotModeRectAlpha;
    }

    public float getShotModeBigCircleRadius() {
        return shotModeBigCircleRadius;
    }

    /**
     * Written by the ring pulse animator; once set, it also stops drawShotModeBigCircle from
     * recomputing the resting radius.
     */
    public void setShotModeBigCircleRadius(float shotModeBigCircleRadius) {
        this.shotModeBigCircleRadius = shotModeBigCircleRadius;
    }
}
