/*
 * Dims everything around a crop frame drawn over a fitted picture, lets a finger drag the frame's
 * corners, and cuts the framed part out with getBitmap. setImage stores the picture. onDraw and
 * onTouchEvent each call updateRects first, which turns the view size and the share-based frame
 * into view pixels. A touch is turned into clamped shares of the shown picture, and moveCorner
 * applies them to the frame. The listener hears of each move step. getBitmap and updateRects need
 * a picture to have been set.
 */
package org.telegram.tcamera.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.tcamera.R;
import org.telegram.tcamera.utils.Utils;

/**
 * Crop frame over a picture that is fitted and centred in the view. The frame is kept as shares
 * of the picture (0..1), so a new picture of another size keeps the chosen crop. Dragging near a
 * corner moves that corner.
 */
public class CropView extends View {

    /**
     * The smallest frame side, as a share of the picture.
     */
    private static final float MIN_SHARE = 0.1f;

    /**
     * Null until setImage. onDraw and onTouchEvent do nothing while it is null, but getBitmap and
     * updateRects read it without a check.
     */
    private Bitmap image;
    /**
     * Shares of the picture for left, top, right and bottom, each in 0..1. It starts as the whole
     * picture and changes only through moveCorner and reset.
     */
    private final RectF frame = new RectF(0, 0, 1, 1);
    /**
     * View pixels of the fitted picture and of the frame, refilled by updateRects at each draw and
     * touch. This is how they follow size changes without a layout hook.
     */
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    private Paint framePaint;
    private Paint dimPaint;
    /**
     * The corner being dragged: 0 top left, 1 top right, 2 bottom right, 3 bottom left, -1 none.
     */
    private int corner = -1;
    private OnChangeListener onChangeListener;

    /**
     * Called on each move step of a drag. It is not called on the down, on the up, or by reset.
     */
    public interface OnChangeListener {
        void onChange();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(getResources().getColor(R.color.white));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(Utils.dp(2));

        dimPaint = new Paint();
        dimPaint.setColor(getResources().getColor(R.color.black));
        dimPaint.setAlpha(128);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        postInvalidate();
    }

    /**
     * Back to the whole picture. The listener is not called.
     */
    public void reset() {
        frame.set(0, 0, 1, 1);
        postInvalidate();
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * The part of the picture inside the frame, at the picture's own pixels.
     */
    public Bitmap getBitmap() {
        int width = image.getWidth();
        int height = image.getHeight();
        // Example: a frame of 0.5..1 by 0.4..1 on a 200 x 100 picture gives left 100, top 40,
        // right 200 and bottom 100, so the crop is 100 x 60.
        int left = Math.round(frame.left * width);
        int top = Math.round(frame.top * height);
        // Keeps at least one pixel each way, so createBitmap never gets a zero width or height
        // when a small picture rounds both edges to the same column or row.
        int right = Math.max(left + 1, Math.round(frame.right * width));
        int bottom = Math.max(top + 1, Math.round(frame.bottom * height));
        return Bitmap.createBitmap(image, left, top, right - left, bottom - top);
    }

    /**
     * Where the picture shows: fitted into the view and centred, as photoView shows it.
     */
    private void updateRects() {
        // Example: a 200 x 200 view and a 100 x 50 picture give scale min(2, 4) = 2, so the
        // picture shows 200 x 100 at (0, 50)-(200, 150).
        float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        imageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        frameRect.set(imageRect.left + frame.left * width, imageRect.top + frame.top * height,
                imageRect.left + frame.right * width, imageRect.top + frame.bottom * height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        updateRects();
        // Four bands dim everything outside the frame, including the bars left around the picture.
        // The side bands span only the frame's height, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), frameRect.top, dimPaint);
        canvas.drawRect(0, frameRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, dimPaint);
        canvas.drawRect(frameRect.right, frameRect.top, getWidth(), frameRect.bottom, dimPaint);
        canvas.drawRect(frameRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null) {
            return false;
        }
        // The rects must be current before the touch is turned into shares and before findCorner
        // measures the corners.
        updateRects();
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                corner = findCorner(x, y);
                // Returning false for a down away from every corner lets the touch go to other
                // views, and this view then gets no moves from that gesture.
                return corner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (corner < 0) {
                    return false;
                }
                // The finger is turned into shares of the shown picture and clamped, so a drag
                // past the picture's edge stops the corner at 0 or 1. For example, x = -10 over a
                // picture starting at 0 gives share 0.
                moveCorner(Math.max(0, Math.min(1, (x - imageRect.left) / imageRect.width())),
                        Math.max(0, Math.min(1, (y - imageRect.top) / imageRect.height())));
                if (onChangeListener != null) {
                    onChangeListener.onChange();
                }
                invalidate();
                return true;
            // Up, cancel and every other action end the drag, including second-finger events
            // reported through getAction.
            default:
                corner = -1;
                return true;
        }
    }

    private int findCorner(float x, float y) {
        float[] xs = {frameRect.left, frameRect.right, frameRect.right, frameRect.left};
        float[] ys = {frameRect.top, frameRect.top, frameRect.bottom, frameRect.bottom};
        int nearest = -1;
        // Only corners within 32 dp of the finger count, and each closer one replaces the last.
        // With <=, a later corner wins a tie, so on a tiny frame the nearest corner is the one
        // picked.
        float nearestDistance = Utils.dp(32);
        for (int i = 0; i < 4; i++) {
            float distance = (float) Math.hypot(x - xs[i], y - ys[i]);
            if (distance <= nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Moves the dragged corner to the given shares, keeping the frame at least MIN_SHARE wide and
     * high.
     */
    private void moveCorner(float shareX, float shareY) {
        // Corners 0 and 3 own the left edge and 1 and 2 the right; 0 and 1 own the top and 2 and 3
        // the bottom. Example: dragging corner 2 to (0, 0) while left and top are 0 leaves right
        // and bottom at 0.1, a 10 x 5 crop of a 100 x 50 picture.
        if (corner == 0 || corner == 3) {
            frame.left = Math.min(shareX, frame.right - MIN_SHARE);
        } else {
            frame.right = Math.max(shareX, frame.left + MIN_SHARE);
        }
        if (corner == 0 || corner == 1) {
            frame.top = Math.min(shareY, frame.bottom - MIN_SHARE);
        } else {
            frame.bottom = Math.max(shareY, frame.top + MIN_SHARE);
        }
    }
}
