package com.galvoto.kiddocode.ml;

import android.graphics.Bitmap;

/**
 * Turns a bitmap into an opaque grayscale ARGB_8888 bitmap, with red, green and blue each set to
 * the pixel's luma (0.299 R + 0.587 G + 0.114 B). Like the transforms, it recycles its input.
 */
public class MonoConverter {

    public Bitmap convert(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
            pixels[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        return result;
    }
}
