/*
 * Stand-in for the range seek bar members that the served rangeseekbar-library 0.3.0 lacks and
 * JointCalibrationFragment uses: a listener told when a drag starts as well as of the values,
 * whether a drag is going on, which thumb it moves, and dragging one thumb beyond the other, which
 * then goes along. Drawing, touch tracking and the value notifications stay with the served
 * RangeSeekBar; it lays the bar out as 0.3.0 does with its default thumb and inner padding.
 */
package org.florescu.android.rangeseekbar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.florescu.android.util.PixelUtil;

public class DragRangeSeekBar<T extends Number> extends RangeSeekBar<T> {

    public interface OnDragListener {
        void onDragStarted(DragRangeSeekBar bar);

        void onValuesChanged(DragRangeSeekBar bar, Number min, Number max);
    }

    private OnDragListener dragListener;
    private boolean dragging;
    private boolean minThumbDragged;
    private boolean dragBeyondRange;

    public DragRangeSeekBar(Context context) {
        super(context);
    }

    public DragRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRangeSeekBarChangeListener(final OnDragListener listener) {
        dragListener = listener;
        setOnRangeSeekBarChangeListener(listener == null ? null : new OnRangeSeekBarChangeListener<T>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T min, T max) {
                listener.onValuesChanged(DragRangeSeekBar.this, min, max);
            }
        });
    }

    public boolean isDragging() {
        return dragging;
    }

    /** Tells whether the drag going on, or the last one, moves the thumb of the lower value. */
    public boolean isMinThumbDragged() {
        return minThumbDragged;
    }

    public void setAllowDraggingBeyondMinMaxRange(boolean allow) {
        dragBeyondRange = allow;
    }

    @Override
    void onStartTrackingTouch() {
        super.onStartTrackingTouch();
        dragging = true;
    }

    @Override
    void onStopTrackingTouch() {
        super.onStopTrackingTouch();
        dragging = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        double position = toNormalized(event.getX());
        double min = toNormalized(getSelectedMinValue());
        double max = toNormalized(getSelectedMaxValue());
        if (action == MotionEvent.ACTION_DOWN) {
            // The nearer thumb moves; on a tie the lower one on the right half, as the bar picks.
            double toMin = Math.abs(position - min);
            double toMax = Math.abs(position - max);
            minThumbDragged = toMin < toMax || (toMin == toMax && event.getX() > getWidth() / 2f);
        } else if (dragging && dragBeyondRange
                && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            // The bar stops a thumb at the other one; here that one is pushed along first.
            if (minThumbDragged && position > max) {
                setSelectedMaxValue(toValue(position));
            } else if (!minThumbDragged && position < min) {
                setSelectedMinValue(toValue(position));
            }
        }
        boolean wasDragging = dragging;
        boolean handled = super.onTouchEvent(event);
        if (!wasDragging && dragging && dragListener != null) {
            dragListener.onDragStarted(this);
        }
        return handled;
    }

    private double toNormalized(float x) {
        float thumbHalfWidth = ContextCompat.getDrawable(getContext(), R.drawable.seek_thumb_normal)
                .getIntrinsicWidth() / 2f;
        float padding = PixelUtil.dpToPx(getContext(), 8) + thumbHalfWidth;
        float width = getWidth() - 2 * padding;
        if (width <= 0) {
            return 0;
        }
        return Math.min(1, Math.max(0, (x - padding) / width));
    }

    private double toNormalized(T value) {
        double low = getAbsoluteMinValue().doubleValue();
        double high = getAbsoluteMaxValue().doubleValue();
        return high == low ? 0 : (value.doubleValue() - low) / (high - low);
    }

    /** The bar reads a value it is given only as a double, and hands it back in its own type. */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double low = getAbsoluteMinValue().doubleValue();
        double high = getAbsoluteMaxValue().doubleValue();
        return (T) Double.valueOf(low + normalized * (high - low));
    }
}
