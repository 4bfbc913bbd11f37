/*
 * Draws the current progress as text above the thumb and turns the platform seek bar callbacks
 * into OnProgressChangedListener calls. The constructor raises the top padding to make room for
 * the text and installs its own OnSeekBarChangeListener through super. onDraw places the text at
 * the thumb's centre on each redraw.
 */
package com.zallerex.ble.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.zallerex.ble.R;

/**
 * SeekBar that shows its value in a bubble above the thumb. Programmatic changes report only
 * onProgressChanged; a finished drag also reports getProgressOnActionUp and then
 * getProgressOnFinally.
 */
public class BubbleSeekBar extends SeekBar {

    /**
     * Each event is reported twice, as an int and as the same value as a float, so both overloads
     * are always called together.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);

        void getProgressOnActionUp(int progress);

        void getProgressOnFinally(int progress);

        void onProgressChanged(float progress);

        void getProgressOnActionUp(float progress);

        void getProgressOnFinally(float progress);
    }

    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangedListener onProgressChangedListener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        bubblePaint.setTextSize(textSize);
        bubblePaint.setTextAlign(Paint.Align.CENTER);
        bubblePaint.setColor(getResources().getColor(R.color.text_gray, context.getTheme()));
        // Room above the track for the value.
        setPadding(getPaddingLeft(), getPaddingTop() + (int) (textSize * 1.5f),
                getPaddingRight(), getPaddingBottom());
        // The platform keeps one seek bar listener, so a later setOnSeekBarChangeListener call
        // would replace this one and its forwarding.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so setProgress calls from code also reach the listener.
                if (onProgressChangedListener != null) {
                    onProgressChangedListener.onProgressChanged(progress);
                    onProgressChangedListener.onProgressChanged((float) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (onProgressChangedListener != null) {
                    // Progress is read once and passed to all four calls, so ActionUp and Finally
                    // always carry the same value.
                    int progress = getProgress();
                    onProgressChangedListener.getProgressOnActionUp(progress);
                    onProgressChangedListener.getProgressOnActionUp((float) progress);
                    onProgressChangedListener.getProgressOnFinally(progress);
                    onProgressChangedListener.getProgressOnFinally((float) progress);
                }
            }
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        onProgressChangedListener = listener;
    }

    /**
     * The bubble is drawn inside this view, so it moves with the container; redrawing keeps it
     * over the thumb.
     */
    public void correctOffsetWhenContainerOnScrolling() {
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getThumb() == null) {
            return;
        }
        // Thumb bounds are relative to the padded track, so adding the left padding and
        // subtracting the thumb offset gives the thumb centre in view coordinates.
        float x = getPaddingLeft() - getThumbOffset() + getThumb().getBounds().exactCenterX();
        // A baseline of minus the ascent puts the top of the text at the top edge of the view,
        // inside the added padding.
        canvas.drawText(String.valueOf(getProgress()), x, -bubblePaint.ascent(), bubblePaint);
    }
}
