/*
 * Converts between Android bitmaps and OpenCV Mats, keeping Mats in BGR order for the analyzers
 * and reordering them to RGB before copying into an ARGB_8888 bitmap.
 */
package com.galvoto.kiddocode.tracking;

import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class MatBitmapConverter {

    public static Bitmap toBitmap(Mat mat) {
        if (mat == null) {
            return null;
        }

        // Single-channel masks are copied as gray; color Mats are reordered in place, so the
        // caller's Mat ends up in RGB order.
        if(mat.channels() != 1) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);
        }
        Bitmap bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bmp);

        return bmp;
    }

    public static Mat toMat(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }

        Mat mat = null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        // A null or empty bitmap, or a failed conversion, yields null rather than a Mat.
        if(w == 0 || h == 0) {
            return null;
        }

        Bitmap bmp32 = bmp;
        try {
            mat = new Mat(h,w, CvType.CV_8UC3);
            Utils.bitmapToMat(bmp32, mat);
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGR);
        } catch (Exception e) {
            Log.e("cvutil", e.toString());
            return null;
        }

        return mat;
    }
}
