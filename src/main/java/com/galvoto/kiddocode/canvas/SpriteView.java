/*
 * Draws one bitmap in a View placed in a FrameLayout, either the whole image or one frame of a
 * rows-by-columns sprite sheet, and moves and resizes itself by editing its layout size and
 * margins. Position and size are kept both as current pixels and as unscaled copies, and scale and
 * translateBy rebuild the current values from those copies and a factor. The anchor decides
 * whether the position names a corner or the center of the view. Frame animation runs a
 * ValueAnimator whose integer value is the frame index onDraw reads. Movement plays a
 * TranslateAnimation, and when it ends the view reapplies its layout and sends the stored label
 * through CanvasController2.
 */
package com.galvoto.kiddocode.canvas;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.galvoto.kiddocode.ml.MlCommandHandler;

public class SpriteView extends View
{
    private Bitmap bitmap;
    /**
     * True draws the whole bitmap; false treats it as a sheet of rowCount by frameColumnCount
     * equal frames.
     */
    private boolean singleImage;
    private ValueAnimator vAnimator;
    /**
     * Sent when the current move animation ends, then cleared so it is sent once.
     */
    private String animCallbackLabel;

    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    private int rowCount;
    private int frameColumnCount;
    /**
     * Sheet frame to draw, counted row by row; -1 means onDraw draws nothing for a sheet.
     */
    private int currentFrame;

    private ScaleType scaleType;
    private Anchor alignment;
    private Vec2 position;
    /**
     * scaledPosition and scaledSize hold position and size divided by the construction scale;
     * scale() and translateBy multiply them by a new factor.
     */
    private Vec2 scaledPosition;
    private Vec2 origin;
    private Vec2 size;
    private Vec2 scaledSize;
    private Vec2 extent;

    private Animation.AnimationListener animationEndListener;
    private Animator.AnimatorListener animatorListener;
    private ValueAnimator.AnimatorUpdateListener updateListener;

    /**
     * Returns a copy of pos moved from the anchor to the view's top-left corner using the layout
     * width and height. A center anchor at (100,100) with a 40x20 view gives (80,90). Without
     * layout params the copy is unchanged.
     */
    private Vec2 alignPosition(Vec2 pos)
    {
        Vec2 position = new Vec2(pos);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) this.getLayoutParams();

        if (p != null)
        {
            switch (alignment)
            {
                case topleft:
                    break;

                case topright:
                    position.x = position.x - p.width;
                    break;

                case bottomleft:
                    position.y = position.y - p.height;
                    break;

                case bottomright:
                    position.y = position.y - p.height;
                    position.x = position.x - p.width;
                    break;

                case center:
                    position.y = position.y - p.height * 0.5f;
                    position.x = position.x - p.width * 0.5f;
                    break;

                default:
                    break;
            }
        }

        return position;
    }

    /**
     * Uses the same anchor offsets as alignPosition but writes them into p's margins as whole
     * pixels: topright at x 100.7 with width 40 gives leftMargin 100 - 40 = 60.
     */
    private void applyAlignment(FrameLayout.LayoutParams p)
    {
        if (p != null)
        {
            switch (alignment)
            {
                case topleft:
                    p.leftMargin = (int) position.x;
                    p.topMargin = (int) position.y;
                    break;

                case topright:
                    p.leftMargin = (int)position.x - p.width;
                    p.topMargin = (int) position.y;
                    break;

                case bottomleft:
                    p.leftMargin = (int) position.x;
                    p.topMargin = (int) position.y - p.height;
                    break;

                case bottomright:
                    p.leftMargin = (int)position.x - p.width;
                    p.topMargin = (int) position.y - p.height;
                    break;

                case center:
                    p.leftMargin = (int)(position.x - p.width * 0.5f);
                    p.topMargin = (int)(position.y - p.height * 0.5f);
                    break;
            }
        }
    }

    private void createListeners()
    {
        // One instance serves every move animation. On end it posts applySize to the root view, so
        // the layout is reapplied on a later pass of the main thread.
        animationEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                getRootView().post(new Runnable() {
                    @Override
                    public void run() {
                        applySize();
                    }
                });

                // Tell listeners the animation has completed.
                if (null != animCallbackLabel) {
                    CanvasController2.getInstance().sendOutput(animCallbackLabel);
                    animCallbackLabel = null;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Redraws only when the animated integer reaches a new frame, not on every animation tick.
        updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int frame = (int) animation.getAnimatedValue();

                if (frame != currentFrame)
                {
                    currentFrame = frame;
                    invalidate();
                }
            }
        };

        // Start, end and cancel all set the frame to -1, so a sheet shows nothing outside a frame
        // animation; end and cancel also redraw to clear the last frame.
        animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                currentFrame = -1;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                currentFrame = -1;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentFrame = -1;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Requires FrameLayout.LayoutParams already set on the view. Size is truncated to int, and
     * alignment is reapplied because the anchor offsets depend on width and height.
     */
    private void applySize()
    {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) this.getLayoutParams();

        p.width = (int)this.size.x;
        p.height = (int)this.size.y;

        this.applyAlignment(p);

        this.setLayoutParams(p);
    }

    /**
     * Source size is the whole bitmap or one frame. For exactFit, a 100x50 frame in a 300x300 view
     * has scales 3 and 6; the smaller gives 300x150, and the width has no spare room, so it is
     * centered vertically at top 75.
     */
    private Rect getDestRect()
    {
        int srcWidth, srcHeight;

        if (this.singleImage)
        {
            srcWidth = this.bitmap.getWidth();
            srcHeight = this.bitmap.getHeight();
        }
        else
        {
            srcWidth = this.frameWidth;
            srcHeight = this.frameHeight;
        }

        float viewWidth = this.getWidth();
        float viewHeight = this.getHeight();
        float horzScale = viewWidth / srcWidth;
        float vertScale = viewHeight / srcHeight;
        Rect rect;

        switch (this.scaleType)
        {
            case exactFit:

                float scaleFactor = Math.min (horzScale, vertScale);
                float newWidth = srcWidth * scaleFactor;
                float newHeight = srcHeight * scaleFactor;

                if (viewWidth > newWidth)
                {
                    float offsetX = (viewWidth - newWidth) * 0.5f;

                    rect = new Rect((int) offsetX, 0, (int) (offsetX + newWidth), (int) newHeight);
                }
                else
                {
                    float offsetY = (viewHeight - newHeight) * 0.5f;

                    rect = new Rect(0, (int) offsetY, (int) newWidth, (int) (offsetY + newHeight));
                }
                break;

            // Fills the width and centers vertically; a scaled height taller than the view gives a
            // negative top offset.
            case horzFit:

                newHeight = srcHeight * horzScale;
                float offsetY = (viewHeight - newHeight) * 0.5f;

                rect = new Rect(0, (int)offsetY, (int)(srcWidth * horzScale), (int)(offsetY + newHeight));
                break;

            case vertFit:

                newWidth = srcWidth * vertScale;
                float offsetX = (viewWidth - newWidth) * 0.5f;

                rect = new Rect((int)offsetX, 0, (int)(offsetX + newWidth), (int)(srcHeight * vertScale));
                break;

            // scaleFill, and any other value, stretches the source over the whole view.
            default:

                rect = new Rect(0, 0, (int)viewWidth, (int)viewHeight);
                break;
        }

        return rect;
    }

    public SpriteView(Context context, boolean singleImage, String path, int rows, int cols, Anchor alignment,
                      ScaleType scaleType,Vec2 position, Vec2 origin, Vec2 size, Vec2 extent, float scale)
    {
        // Listeners are created first because the animation methods reuse these shared instances.
        super(context);

        this.createListeners();

        this.rowCount = rows;
        this.frameColumnCount = cols;
        this.singleImage = singleImage;

        if (null != path && path.length() > 0)
        {
            // Eight-character names are looked up instead of decoded from a file
            if (8 == path.length())
                this.bitmap = MlCommandHandler.getInstance().getFrameForToken(path);
            else
                this.bitmap = BitmapFactory.decodeFile(path);

            if (null != this.bitmap)
            {
                if (!this.singleImage)
                {
                    // Frame size is the sheet divided by columns and rows, so a 400x200 sheet with
                    // 2 rows and 4 columns gives 100x100 frames. If the bitmap fails to load it
                    // stays null and onDraw draws nothing.
                    this.frameWidth = this.bitmap.getWidth() / this.frameColumnCount;
                    this.frameHeight = this.bitmap.getHeight() / this.rowCount;
                }
            }
        }

        this.scaleType = scaleType;
        this.alignment = alignment;
        this.position =  new Vec2(position.x, position.y);
        this.scaledPosition = new Vec2 (position.x / scale, position.y / scale);
        this.origin = new Vec2(origin.x, origin.y);
        this.size = new Vec2(size.x, size.y);
        this.scaledSize = new Vec2(size.x / scale, size.y / scale);
        this.extent = new Vec2(extent.x, extent.y);

        // Sheets start at frame -1 and show nothing until startFrameAnimation runs.
        if (!this.singleImage)
        {
            this.frameCount = rows * cols;
            this.currentFrame = -1;
        }
    }

    /**
     * Reapplies the anchor to the current position without changing size; it needs the same
     * FrameLayout params as applySize.
     */
    public void refreshLayout()
    {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) this.getLayoutParams();

        this.applyAlignment(p);
        this.setLayoutParams(p);

        this.invalidate();
    }

    /**
     * Rebuilds current position and size from the unscaled copies and factor, then pushes them to
     * the layout.
     */
    public void scale(float factor)
    {
        this.position.setScaled(this.scaledPosition, factor);
        this.size.setScaled(this.scaledSize, factor);

        this.applySize();
    }

    /**
     * x always comes from origin.x times scale. With rolling, y is origin.y*scale back from
     * startY, or from endY when reversed; without rolling it is origin.y*scale, moved down by
     * startY when reversed. With scale 2, origin.y 30, startY 500, rolling on and not reversed, y
     * = 500 - 60 = 440.
     */
    public void translateBy(float scale, float startY, float endY, boolean bRollEnabled, boolean reverse)
    {
        this.position.x = this.origin.x * scale;

        if (bRollEnabled)
        {
            if (reverse)
                this.position.y = endY - (this.origin.y * scale);
            else
                this.position.y = startY - (this.origin.y * scale);
        }
        else
        {
            if (reverse)
                this.position.y = startY + (this.origin.y * scale);
            else
                this.position.y = this.origin.y * scale;
        }

        // Only the y part of the unscaled position is updated here; scaledPosition.x keeps its
        // earlier value.
        this.scaledPosition.y = this.position.y / scale;

        this.size.setScaled(this.scaledSize, scale);

        this.applySize();

        this.invalidate();
    }

    /**
     * Does nothing for single images. A running animator is cancelled first, and its cancel
     * listener resets the frame. The value runs from 0 to frameCount-1 over duration milliseconds.
     * repeatCount is the total number of plays: 3 gives two repeats, and 0 or 1 plays once.
     */
    public void startFrameAnimation(int duration, int repeatCount)
    {
        if (this.singleImage)
            return;

        if (null != this.vAnimator)
            this.vAnimator.cancel();

        this.vAnimator = new ValueAnimator();
        this.vAnimator.setIntValues(0, this.frameCount - 1);
        this.vAnimator.setDuration(duration);

        if (repeatCount > 1)
            this.vAnimator.setRepeatCount(repeatCount - 1);
        else
            this.vAnimator.setRepeatCount(0);

        this.vAnimator.addUpdateListener(this.updateListener);
        this.vAnimator.addListener(this.animatorListener);

        this.vAnimator.start();
    }

    /**
     * Measures the move between the top-left corners of the current and target anchor positions.
     * Fill-after is off, so the view returns to its layout spot when the animation ends, where the
     * end listener reapplies the layout. A second move started before the first ends overwrites
     * the stored label.
     */
    public void animateTo(Vec2 position, int duration, String animationLabel)
    {
        Vec2 startPosition = this.alignPosition(this.position);
        Vec2 endPosition = this.alignPosition(position);

        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f,
                endPosition.x - startPosition.x,
                0.0f,
                endPosition.y - startPosition.y);

        translateAnimation.setFillAfter(false);
        translateAnimation.setDuration(duration);

        final Animation.AnimationListener animListener = this.animationEndListener;

        translateAnimation.setAnimationListener(animListener);

        this.startAnimation(translateAnimation);

        this.animCallbackLabel = animationLabel;
    }

    /**
     * Changes the stored position, unscaled position and origin without moving the view;
     * refreshLayout applies the new position.
     */
    public void setPositions(Vec2 position, Vec2 scaledPosition, Vec2 origin)
    {
        this.position.set(position);
        this.scaledPosition.set(scaledPosition);
        this.origin.set(origin);
    }

    /**
     * Switches to single-image mode before loading. If loading fails, the bitmap becomes null and
     * onDraw draws nothing.
     */
    public void setImage(String path)
    {
        if (null != path && path.length() > 0)
        {
            this.singleImage = true;
            frameCount = 1;
            currentFrame = 0;

            if (8 == path.length())
                this.bitmap = MlCommandHandler.getInstance().getFrameForToken(path);
            else
                this.bitmap = BitmapFactory.decodeFile(path);

            if (this.bitmap == null && 8 == path.length())
                this.bitmap = MlCommandHandler.getInstance().getFrameForToken(path);

            if (null != this.bitmap)
                this.invalidate();
        }
    }

    /**
     * Resets the frame to -1 and recomputes frame size from the new bitmap; a frame animation
     * already running keeps its old value range until restarted.
     */
    public void setSpriteSheet(String path, int rows, int cols)
    {
        if (null != path && path.length() > 0)
        {
            this.singleImage = false;
            this.rowCount = rows;
            this.frameColumnCount = cols;
            this.frameCount = this.rowCount * this.frameColumnCount;
            this.currentFrame = -1;

            if (8 == path.length())
                this.bitmap = MlCommandHandler.getInstance().getFrameForToken(path);
            else
                this.bitmap = BitmapFactory.decodeFile(path);

            if (null != this.bitmap)
            {
                this.frameWidth = this.bitmap.getWidth() / this.frameColumnCount;
                this.frameHeight = this.bitmap.getHeight() / this.rowCount;

                this.invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (null == this.bitmap)
            return;

        Rect destRect = this.getDestRect();

        // A single image is drawn whole into the destination rectangle; a sheet draws only while a
        // frame is set.
        if (this.singleImage)
            canvas.drawBitmap(this.bitmap, null, destRect, null);
        else if (this.currentFrame >= 0)
        {
            // Frames go row by row: with 4 columns, frame 6 is column 6%4 = 2 and row 6/4 = 1, so
            // its source starts at (2*frameWidth, frameHeight).
            int col = this.currentFrame % this.frameColumnCount;
            int row = this.currentFrame / this.frameColumnCount;
            int srcLeft = col * this.frameWidth;
            int srcTop = row * this.frameHeight;

            Rect source = new Rect(srcLeft, srcTop, srcLeft + this.frameWidth, srcTop + this.frameHeight);
            canvas.drawBitmap(this.bitmap, source, destRect, null);
        }
    }
}
