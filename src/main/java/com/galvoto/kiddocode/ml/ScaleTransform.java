/*
 * Resizes a bitmap to fixed dimensions without filtering, as one step in an image chain.
 */
package com.galvoto.kiddocode.ml;

import android.graphics.Bitmap;

public class ScaleTransform implements ImageTransform {
    private int width;
    private int height;

    public ScaleTransform(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // A null bitmap or non-positive dimensions give null.
        if (null == bitmap || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // When the size already matches, the same bitmap can come back, so the source is recycled
        // only when a new one was made.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
