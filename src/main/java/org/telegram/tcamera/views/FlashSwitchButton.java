/*
 * Draws a flash-mode icon that cycles to the next mode on each tap. The next mode's icon slides
 * down into place while the current icon slides further down and fades out. A tap calls play(),
 * which runs the alpha and top animators together; their property setters update bitmapAlpha and
 * bitmapTop, and each frame triggers a redraw. When the slide ends, the end listener resets both
 * positions, advances to nextMode through switchMode and reports the new mode to the
 * OnSwitchListener. switchFinished ignores taps until then, and isShotCapturing, set through the
 * public switchMode, picks which cycle is used.
 */
package org.telegram.tcamera.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.telegram.tcamera.R;
import org.telegram.tcamera.utils.Utils;

public class FlashSwitchButton extends View implements ValueAnimator.AnimatorUpdateListener {
    private String currentMode = "off";
    private String nextMode;
    /**
     * The two icons' rest positions are dy + padding apart, and each animation moves both icons
     * down by that distance.
     */
    private int dy;
    private int padding;

    private Bitmap currentBitmap;
    private Bitmap nextBitmap;

    private Bitmap flashAutoBitmap;
    private Bitmap flashOnBitmap;
    private Bitmap flashOffBitmap;

    /**
     * Stays false from a tap until the slide ends, so taps during the 200 ms animation are
     * ignored.
     */
    private boolean switchFinished = true;
    /**
     * Picks the cycle: true gives off, auto, on; false gives only off and torch.
     */
    private boolean isShotCapturing = true;

    private Paint paint;

    private ObjectAnimator alphaAnimator;
    private ObjectAnimator topAnimator;
    /**
     * Boxed so onDraw can tell when they are unset and fill them on the first draw: top becomes
     * getTop() - dy and alpha takes the paint's alpha.
     */
    private Integer bitmapAlpha;
    private Float bitmapTop;

    private OnSwitchListener onSwitchListener;

    public interface OnSwitchListener {
        void onSwitch(String mode);
    }

    public FlashSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        flashAutoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flash_auto);
        flashOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flash_on);
        flashOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flash_off);

        dy = Utils.dp(36);
        padding = Utils.dp(16);

        // ObjectAnimator sets the property by name through setBitmapAlpha, which also applies the
        // value to paint; play() replaces the single 0 value.
        alphaAnimator = ObjectAnimator.ofInt(FlashSwitchButton.this, "bitmapAlpha", 0);
        alphaAnimator.addUpdateListener(this);

        topAnimator = ObjectAnimator.ofFloat(FlashSwitchButton.this, "bitmapTop", 0);
        topAnimator.addUpdateListener(this);
        topAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // play() moves bitmapTop from getTop() - dy to getTop() + padding, so a finished
                // slide passes this check. Example: with top 0, dy 36dp and padding 16dp, the top
                // ends at 16dp.
                if (bitmapTop >= getTop()) {
                    // Puts the icons back at their rest positions at full opacity before the
                    // bitmaps are swapped, so the next frame shows the new current icon in the
                    // lower slot.
                    bitmapTop = (float) getTop() - dy;
                    bitmapAlpha = 255;
                    switchMode(nextMode);
                    paint.setAlpha(255);
                    onSwitchListener.onSwitch(currentMode);
                    switchFinished = true;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchFinished) {
                    switchFinished = false;
                    play();
                }
            }
        });
    }

    public void switchMode(String currentMode, boolean isShotCapturing) {
        this.isShotCapturing = isShotCapturing;
        switchMode(currentMode);
        invalidate();
    }

    /**
     * Sets currentMode and picks nextMode and the icon pair for the active cycle. Photo cycle: off
     * to auto, auto to on, on to off, with torch read as on. Video cycle: off to torch and back,
     * with auto and on read as torch. Strings outside these cases leave nextMode and both bitmaps
     * unchanged.
     */
    private void switchMode(String currentMode) {
        this.currentMode = currentMode;

        if (isShotCapturing) {
            if (this.currentMode.equals("torch"))
                this.currentMode = "on";

            switch (this.currentMode) {
                case "auto":
                    nextMode = "on";
                    this.currentBitmap = flashAutoBitmap;
                    nextBitmap = flashOnBitmap;
                    break;

                case "off":
                    nextMode = "auto";
                    this.currentBitmap = flashOffBitmap;
                    nextBitmap = flashAutoBitmap;
                    break;

                case "on":
                    nextMode = "off";
                    this.currentBitmap = flashOnBitmap;
                    nextBitmap = flashOffBitmap;
                    break;
            }
        } else {
            if (currentMode.equals("auto") || currentMode.equals("on"))
                this.currentMode = "torch";

            switch (this.currentMode) {
                case "off":
                    nextMode = "torch";
                    this.currentBitmap = flashOffBitmap;
                    this.nextBitmap = flashOnBitmap;
                    break;

                case "torch":
                    nextMode = "off";
                    this.currentBitmap = flashOnBitmap;
                    this.nextBitmap = flashOffBitmap;
                    break;
            }
        }
    }

    private void play() {
        // Starts from the current values rather than fixed ones, so the fade always ends at 0 and
        // the slide covers dy + padding from wherever bitmapTop is.
        alphaAnimator.setIntValues(bitmapAlpha, 0);
        topAnimator.setFloatValues(bitmapTop, bitmapTop + dy + padding);

        AnimatorSet as = new AnimatorSet();
        as.setDuration(200);
        as.playTogether(alphaAnimator, topAnimator);
        as.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmapTop == null)
            bitmapTop = (float) getTop() - dy;

        // Fills in the icons on the first draw when no switchMode call has run yet, for example
        // for the default mode off.
        if (nextBitmap == null || currentBitmap == null)
            switchMode(currentMode);

        if (bitmapAlpha == null)
            bitmapAlpha = paint.getAlpha();

        // The next icon is drawn at full opacity without paint in the upper slot. The current icon
        // sits dy + padding lower and uses paint, so it is the only one that fades.
        canvas.drawBitmap(nextBitmap, 0, bitmapTop, null);
        canvas.drawBitmap(currentBitmap, 0, bitmapTop + dy + padding, paint);
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    public float getBitmapTop() {
        return bitmapTop;
    }

    public void setBitmapTop(float bitmapTop) {
        this.bitmapTop = bitmapTop;
    }

    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    public void setBitmapAlpha(int bitmapAlpha) {
        this.paint.setAlpha(bitmapAlpha);
        this.bitmapAlpha = bitmapAlpha;
    }

    public String getCurrentMode() {
        return currentMode;
    }

    /**
     * Stores the mode only. The icons and nextMode change on the next switchMode call, or in
     * onDraw while no icons are set.
     */
    public void setCurrentMode(String currentMode) {
        this.currentMode = currentMode;
    }
}
