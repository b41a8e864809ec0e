/*
 * Draws a white horizontal progress line along the top edge whose length grows from the progress
 * values passed in; setDuration and reset both start it again from zero.
 */
package org.telegram.tcamera.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.telegram.tcamera.R;

public class TimeLineView extends FrameLayout {
    private float progress;
    private int duration;
    private float position;

    private Paint linePaint;

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // FrameLayout skips onDraw by default; this call enables drawing.
        setWillNotDraw(false);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getResources().getColor(R.color.white));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each draw adds width / duration * progress to position instead of replacing it, so the
        // length builds up over draws. Example: width 1000 px, duration 10000 and progress 100 add
        // 10 px per draw. With duration 0 the line keeps its length.
        if (duration > 0)
            position += ((float) getWidth() / duration) * progress;

        canvas.drawLine(0, 0, position, 0, linePaint);
    }

    public void setDuration(int duration) {
        this.progress = 0;
        this.position = 0;
        invalidate();
        this.duration = duration;
    }

    public void reset() {
        this.progress = 0;
        this.position = 0;
        this.duration = 0;
        invalidate();
    }

    public void progress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getDuration() {
        return duration;
    }
}
