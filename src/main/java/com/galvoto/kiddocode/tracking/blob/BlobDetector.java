package com.galvoto.kiddocode.tracking.blob;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.objdetect.ArucoDetector;
import org.opencv.objdetect.Objdetect;

/**
 * Finds printed square markers numbered 0..999 (4x4 bit ArUco dictionary of 1000 ids, decoded by
 * the served OpenCV) and turns each into a Blob.
 */
public class BlobDetector {

    private static ArucoDetector aruco;

    private static synchronized ArucoDetector getAruco() {
        if (aruco == null) {
            aruco = new ArucoDetector(Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_1000));
        }
        return aruco;
    }

    /**
     * Replaces the contents of blobs with the markers in image. markerLength is the printed side
     * in metres; depth assumes a focal length of one frame width in pixels (about 53 degrees of
     * horizontal view).
     */
    public void detect(Mat image, Vector<Blob> blobs, DetectionResult result, float markerLength) {
        List<Mat> corners = new ArrayList<Mat>();
        Mat ids = new Mat();
        synchronized (BlobDetector.class) {
            getAruco().detectMarkers(image, corners, ids);
        }
        blobs.clear();
        for (int i = 0; i < corners.size(); i++) {
            Mat c = corners.get(i);
            Point[] quad = new Point[4];
            double side = 0;
            for (int k = 0; k < 4; k++) {
                double[] p = c.get(0, k);
                quad[k] = new Point(p[0], p[1]);
            }
            for (int k = 0; k < 4; k++) {
                side += Math.hypot(quad[(k + 1) % 4].x - quad[k].x, quad[(k + 1) % 4].y - quad[k].y) / 4;
            }
            double depth = side > 0 ? markerLength * 100 * image.cols() / side : 0;
            blobs.add(new Blob((int) ids.get(i, 0)[0], quad, depth));
        }
        for (Mat m : corners) {
            m.release();
        }
        ids.release();
    }
}
