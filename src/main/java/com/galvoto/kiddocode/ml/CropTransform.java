/*
 * Cuts a fixed rectangle out of a bitmap as one step in a chain of image steps. When a new bitmap
 * is made, the source is recycled, so callers must use only the returned bitmap afterwards.
 */
package com.galvoto.kiddocode.ml;

import android.graphics.Bitmap;

public class CropTransform implements ImageTransform {

    private int left;
    private int top;
    private int width;
    private int height;

    public CropTransform(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // A missing bitmap or an empty rectangle gives null instead of an image.
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // 裁剪区域超出图片范围时，返回原图
        if (bitmapWidth < left + width || bitmapHeight < top + height) {
            return bitmap;
        }

        Bitmap result = Bitmap.createBitmap(bitmap, left, top, width, height);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
