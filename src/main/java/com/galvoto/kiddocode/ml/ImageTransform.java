/*
 * Defines one bitmap-in, bitmap-out step that image chains apply in order.
 */
package com.galvoto.kiddocode.ml;

import android.graphics.Bitmap;

public interface ImageTransform {

    /**
     * MOTHODNAME: 对图片进行处理。
     * USAGE：对图片进行处理。
     */
    public Bitmap transform(Bitmap bitmap);
}
