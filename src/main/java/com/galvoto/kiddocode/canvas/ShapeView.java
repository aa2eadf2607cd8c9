/*
 * Draws one of five shapes (circle, cross, heart, rounded square, ring) as a path inside a square
 * view of side size, centered on position within a FrameLayout. Position and size are kept in
 * pixels and also divided by the scale they were given, so setScale and setPosition can recompute
 * pixel values, rebuild the path and reapply the layout. The layout methods assume the view
 * already holds FrameLayout.LayoutParams.
 */
package com.galvoto.kiddocode.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;

public class ShapeView extends View {
    /**
     * scale must be nonzero, since dividing by it stores values at scale 1: position (200,100),
     * size 60 and scale 2 give scaledPosition (100,50) and scaledSize 30. The position and offset
     * values are copied into new Vec2 objects, so later changes here don't reach the caller's
     * objects.
     */
    public ShapeView(Context context, int shape, Vec2 position, float size, int color, float scale, Vec2 offset) {
        super(context);
        initPaint();
        this.position = new Vec2(position.x, position.y);
        this.scaledPosition = new Vec2(position.x / scale, position.y / scale);
        this.offset = new Vec2(offset.x, offset.y);
        this.size = size;
        this.scaledSize = size / scale;
        this.shape = shape;
        buildPath(this.shape, this.size);
        paint.setColor(color);
    }

    /**
     * Shape codes are 0 circle, 1 cross, 2 heart, 3 rounded square and 4 ring, in view-local
     * coordinates from 0 to size. An unknown code returns after the reset and skips invalidate, so
     * the view draws nothing. Each case sets its own paint style because paint is shared across
     * rebuilds.
     */
    private void buildPath(int shape, float size) {
        path.reset();
        switch (shape) {
            case 0: // circle
                paint.setStyle(Paint.Style.FILL);
                path.addCircle(size * 0.5f, size * 0.5f, size * 0.5f, Path.Direction.CW);
                break;
            case 2: // heart
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(size / 2, size / 5);
                path.cubicTo(size * 5 / 14, 0, 0, size / 15, size / 28, size * 2 / 5);
                path.cubicTo(size / 14, size * 2 / 3, size * 3 / 7, size * 5 / 6, size / 2, size);
                path.cubicTo(size * 4 / 7, size * 5 / 6, size * 13 / 14, size * 2 / 3, size * 27 / 28, size * 2 / 5);
                path.cubicTo(size, size / 15, size * 9 / 14, 0, size / 2, size / 5);
                break;
            case 3: // rounded square
                paint.setStyle(Paint.Style.FILL);
                float cornerRadius = 0.2f * size;
                path.addRoundRect(0, 0, size, size, cornerRadius, cornerRadius, Path.Direction.CW);
                break;
            case 4: // ring
                paint.setStrokeWidth(0.2f * size);
                paint.setStyle(Paint.Style.STROKE);
                float radius = size * 0.5f;
                // The radius is reduced by half the stroke so the ring stays inside the view: size
                // 100 gives stroke 20 and radius 40, covering 30 to 50 from the center.
                float halfStroke = paint.getStrokeWidth() * 0.5f;
                path.addCircle(radius, radius, radius - halfStroke, Path.Direction.CW);
                break;
            case 1: // cross
                paint.setStrokeWidth(0.2f * size);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.BUTT);
                // Both diagonals are inset by 10% of size on each side, and butt caps end the
                // strokes flat at those points.
                float start = 0.1f * size;
                float end = 0.9f * size;
                path.moveTo(start, start);
                path.lineTo(end, end);
                path.moveTo(end, start);
                path.lineTo(start, end);
                break;
            default:
                return;
        }
        invalidate();
    }

    /**
     * Centers the view on position by subtracting half the width and height: x 200 and width 60
     * give leftMargin 170. A null lp is skipped.
     */
    private void applyMargins(FrameLayout.LayoutParams lp) {
        if (lp != null) {
            lp.leftMargin = (int) position.x - (int) (lp.width * 0.5f);
            lp.topMargin = (int) position.y - (int) (lp.height * 0.5f);
        }
    }

    private void initPaint() {
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
    }

    /**
     * Requires params that are already FrameLayout.LayoutParams. Setting them again makes the new
     * size and margins take effect.
     */
    private void applyLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = (int) size;
        lp.height = (int) size;
        applyMargins(lp);
        setLayoutParams(lp);
    }

    /**
     * Re-centers on the current position without changing the size.
     */
    public void updateLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        applyMargins(lp);
        setLayoutParams(lp);
        invalidate();
    }

    /**
     * Pixel size is rebuilt from the scale-1 size, so repeated calls don't build up rounding:
     * scaledSize 30 at scale 3 gives 90.
     */
    public void setScale(float scale) {
        position.setScaled(scaledPosition, scale);
        size = scaledSize * scale;
        buildPath(shape, size);
        applyLayout();
    }

    /**
     * With useBottomReference, y is measured up from the bottom edge: viewHeight 800, offset.y 100
     * and scale 2 give y 600. Only scaledPosition.y is updated from the result; scaledPosition.x
     * is left as it is.
     */
    public void setPosition(float scale, float viewHeight, boolean useBottomReference) {
        position.x = offset.x * scale;
        if (useBottomReference) {
            position.y = viewHeight - offset.y * scale;
        } else {
            position.y = offset.y * scale;
        }
        scaledPosition.y = position.y / scale;
        size = scaledSize * scale;
        buildPath(shape, size);
        applyLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    private Paint paint = new Paint();
    private Path path = new Path();
    private Vec2 position;
    private float size;
    private Vec2 scaledPosition;
    /**
     * Size at scale 1, from which size is recomputed.
     */
    private float scaledSize;
    /**
     * Anchor at scale 1 that setPosition multiplies by the scale.
     */
    private Vec2 offset;
    public int shape;
}
