// Stand-in for crystalrangeseekbar's CrystalRangeSeekbar (not served), with the members
// TuneColorActivity calls under their shortened names: a bar between a minimum and a maximum with
// two thumbs that are dragged to pick a range; it reports the range while dragging and on release.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CrystalRangeSeekbar extends View {
    private float minValue = 0, maxValue = 100, selectedMin = 0, selectedMax = 100;
    private float startMin = 0, startMax = 100;
    private int barColor = 0xFF888888;
    private final int[] thumbColors = {0xFF555555, 0xFF333333, 0xFF555555, 0xFF333333};
    private int dragged = -1; // 0 the minimum thumb, 1 the maximum thumb
    private com.crystal.crystalrangeseekbar.a.a changeListener;
    private com.crystal.crystalrangeseekbar.a.b finalListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the thumbs may cross; they never do here. */
    public void setClapped(boolean clapped) {
    }

    /** Lowest value of the bar. */
    public CrystalRangeSeekbar a(float value) {
        minValue = value;
        return this;
    }

    /** Highest value of the bar. */
    public CrystalRangeSeekbar b(float value) {
        maxValue = value;
        return this;
    }

    /** Start value of the minimum thumb. */
    public CrystalRangeSeekbar c(float value) {
        startMin = value;
        return this;
    }

    /** Start value of the maximum thumb. */
    public CrystalRangeSeekbar d(float value) {
        startMax = value;
        return this;
    }

    /** Applies the bounds and start values set before. */
    public void b() {
        selectedMin = clamp(startMin);
        selectedMax = Math.max(selectedMin, clamp(startMax));
        invalidate();
    }

    public void a(int color) {
        barColor = color;
    }

    /** Minimum thumb colour, normal and pressed; then the maximum thumb's. */
    public void b(int color) {
        thumbColors[0] = color;
    }

    public void c(int color) {
        thumbColors[1] = color;
    }

    public void d(int color) {
        thumbColors[2] = color;
    }

    public void e(int color) {
        thumbColors[3] = color;
    }

    public void setOnRangeSeekbarChangeListener(com.crystal.crystalrangeseekbar.a.a listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(com.crystal.crystalrangeseekbar.a.b listener) {
        finalListener = listener;
    }

    private float clamp(float value) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private float radius() {
        return getHeight() / 2f;
    }

    private float toX(float value) {
        return radius() + (value - minValue) / (maxValue - minValue) * (getWidth() - 2 * radius());
    }

    private float toValue(float x) {
        return clamp(minValue + (x - radius()) / (getWidth() - 2 * radius()) * (maxValue - minValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(barColor);
        paint.setStrokeWidth(y / 2);
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        paint.setColor(thumbColors[dragged == 0 ? 1 : 0]);
        canvas.drawCircle(toX(selectedMin), y, radius(), paint);
        paint.setColor(thumbColors[dragged == 1 ? 3 : 2]);
        canvas.drawCircle(toX(selectedMax), y, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toX(selectedMin)), toMax = Math.abs(x - toX(selectedMax));
                dragged = toMin < toMax || toMin == toMax && x < toX(selectedMin) ? 0 : 1;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragged == 0)
                    selectedMin = Math.min(toValue(x), selectedMax);
                else if (dragged == 1)
                    selectedMax = Math.max(toValue(x), selectedMin);
                if (changeListener != null)
                    changeListener.a(Math.round(selectedMin), Math.round(selectedMax));
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dragged = -1;
                    if (finalListener != null)
                        finalListener.a(Math.round(selectedMin), Math.round(selectedMax));
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
