/*
 * An image button that flips a play flag on each tap, swaps its background between a play icon and
 * a pause icon, and reports the new flag to the listener.
 */
package org.telegram.tcamera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import org.telegram.tcamera.R;

public class VideoPlayPauseButton extends ImageButton {
    private boolean play = true;
    private OnStateChangeListener onStateChangeListener;

    public interface OnStateChangeListener {
        void onChange(boolean play);
    }

    public VideoPlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState();
                onStateChangeListener.onChange(play);
            }
        });
    }

    /**
     * Flips the flag and shows the matching icon: if play was true it becomes false with the
     * video_play icon, otherwise it becomes true with video_pause.
     */
    private void changeState() {
        if (play) {
            setBackground(getResources().getDrawable(R.drawable.video_play));
            play = false;
        } else {
            setBackground(getResources().getDrawable(R.drawable.video_pause));
            play = true;
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each time the button is shown it ends with play false and the video_play icon, because
        // play is forced to true just before the flip.
        if (visibility == VISIBLE) {
            play = true;
            changeState();
        }
    }

    /**
     * The flag is set and then flipped, so the result is the opposite of the argument;
     * setPlay(true) leaves play false.
     */
    public void setPlay(boolean play) {
        this.play = play;
        changeState();
    }

    public boolean isPlay() {
        return play;
    }
}
