/*
 * Checks what ObjectTracker reports for one marker from OpenCV's 4x4 dictionary printed on a white
 * frame. The first test runs the tracker inside ImagePipeline on an Android Bitmap with a listener
 * attached. The second calls process directly on a Mat turned a quarter turn.
 * OpenCVLoader.initDebug is asserted before frameWithMarker builds any Mat, because the Mats need
 * the native library.
 */
package com.galvoto.kiddocode.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.Objdetect;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectTrackerTest {

    /**
     * Net listener count: onChanged2 adds one and onEmpty2 takes one away. JUnit makes a new
     * instance for each test, so it starts at 0 every time.
     */
    private int changes = 0;

    /** A white 320x240 frame with printed marker 42 (120 px) at x 100..220, y 60..180. */
    private static Mat frameWithMarker() {
        Mat marker = new Mat();
        Objdetect.generateImageMarker(Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_1000), 42, 120, marker);
        Mat frame = new Mat(240, 320, CvType.CV_8UC3, new Scalar(255, 255, 255));
        // The submat shares frame's pixels, so the gray-to-BGR conversion paints the marker in
        // place. Rows are y and columns are x, which puts the marker's center at (160, 120).
        Imgproc.cvtColor(marker, frame.submat(60, 180, 100, 220), Imgproc.COLOR_GRAY2BGR);
        return frame;
    }

    @Test
    public void pipelineNumbersAPrintedMarkerAndOutlinesIt() {
        assertTrue(OpenCVLoader.initDebug());
        ObjectTracker tracker = new ObjectTracker();
        tracker.setListener(new TrackerListener() {
            public void onEmpty2() { changes--; }
            public void onChanged2() { changes++; }
        });
        ImagePipeline pipeline = new ImagePipeline();
        pipeline.addProcessor(tracker);

        Bitmap out = pipeline.processBitmap(MatBitmapConverter.toBitmap(frameWithMarker()));
        tracker.update();

        assertEquals(1, changes);
        assertEquals("42", tracker.getIdsString());
        String[] f = tracker.getBlobFeatures(42).split(",");
        assertEquals(17, f.length);
        assertEquals("42", f[6]);
        // Fields 0 and 1 hold the center, 100 + 120 / 2 = 160 and 60 + 120 / 2 = 120, each allowed
        // 2 px either way.
        assertTrue(Math.abs(Integer.parseInt(f[0]) - 160) <= 2 && Math.abs(Integer.parseInt(f[1]) - 120) <= 2);
        assertTrue(Math.abs(tracker.getBlobWidth(42) - 120) <= 3);
        assertEquals(0, tracker.getBlobAngle(42));
        assertEquals(26, tracker.getBlobDepth(42), 1);
        // The blob's outline is drawn in red on the returned frame, along the marker's left edge.
        boolean red = false;
        // Row 120 crosses the marker's left edge at x 100, and the scan covers three pixels either
        // side of it.
        for (int x = 97; x <= 103; x++) {
            red |= out.getPixel(x, 120) == Color.RED;
        }
        assertTrue(red);
    }

    @Test
    public void rotatedMarkerKeepsItsNumberAndReportsTheAngle() {
        assertTrue(OpenCVLoader.initDebug());
        ObjectTracker tracker = new ObjectTracker();
        Mat frame = frameWithMarker();
        // Rotating in place turns the 320x240 frame into 240x320, so the marker moves and its
        // reported angle should become about 90.
        Core.rotate(frame, frame, Core.ROTATE_90_CLOCKWISE);

        tracker.process(frame);

        assertTrue(tracker.hasBlob(42));
        assertEquals(90, tracker.getBlobAngle(42), 1);
    }
}
