/*
 * Shows an elapsed-time counter as MM:SS that slides in on start() and out on stop(). A background
 * thread posts one tick per second, and each tick increments seconds and updates the text on the
 * UI thread, so seconds is only changed there. stop() clears the flag that ends the thread's loop
 * and resets the display to zero.
 */
package org.telegram.tcamera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.tcamera.R;

public class TimerVew extends FrameLayout {
    private TextView timeTextView;

    private int seconds;
    private float rootTop;

    private boolean start;
    private Thread ticker;

    public TimerVew(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the timer layout into this view; onFinishInflate then looks up the TextView
        // inside it.
        View.inflate(context, R.layout.timer, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeTextView = findViewById(R.id.timeTextView);
        rootTop = getRootView().getTop();
    }

    public void start() {
        start = true;
        // Slides from one view height above rootTop down to rootTop in 300 ms; fillAfter keeps the
        // view at the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, rootTop - getHeight(), rootTop);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        startAnimation(translateAnimation);

        // A background thread ticks every second while start is true and it is the newest one, so
        // a thread still asleep from before a stop ends when it wakes. Because it is a do-while,
        // at least one tick is posted even if stop() is called at once.
        ticker = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    updateTime();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (start && ticker == Thread.currentThread());
            }
        });
        ticker.start();
        setVisibility(VISIBLE);
    }

    private synchronized void updateTime() {
        // Posting to the TextView moves the increment and the text change onto the UI thread,
        // whichever thread calls this.
        timeTextView.post(new Runnable() {
            @Override
            public void run() {
                seconds += 1;
                timeTextView.setText(secondsToMMSS(seconds));
                postInvalidate();
            }
        });
    }

    public void stop() {
        seconds = 0;
        start = false;
        // The reverse slide: from rootTop up by one view height.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, rootTop, rootTop - getHeight());
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);

        startAnimation(translateAnimation);
        setVisibility(GONE);
        timeTextView.setText(secondsToMMSS(0));
    }

    private String secondsToMMSS(int seconds) {
        // Drops whole hours before splitting, so minutes stay below 60. Example: 3725 s gives ds
        // 125, mm 2, ss 5 and "02:05".
        int ds = seconds % 3600;
        int mm = ds / 60;
        int ss = ds % 60;
        return (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
    }
}
