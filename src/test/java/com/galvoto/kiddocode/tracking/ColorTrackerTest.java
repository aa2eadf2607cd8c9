package com.galvoto.kiddocode.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvoto.kiddocode.robot.RobotManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorTrackerTest {

    /**
     * White frame (BGR) with blue squares at x 40..99, y 50..109 and y 150..209, and a red one at
     * x 200..259, y 50..109.
     */
    private static Mat frame() {
        Mat frame = new Mat(240, 320, CvType.CV_8UC3, new Scalar(255, 255, 255));
        Imgproc.rectangle(frame, new Point(40, 50), new Point(99, 109), new Scalar(255, 0, 0), -1);
        Imgproc.rectangle(frame, new Point(40, 150), new Point(99, 209), new Scalar(255, 0, 0), -1);
        Imgproc.rectangle(frame, new Point(200, 50), new Point(259, 109), new Scalar(0, 0, 255), -1);
        return frame;
    }

    @Test
    public void colourTraceFindsOnlyTheBlobInTheRobotsHsvRange() {
        assertTrue(OpenCVLoader.initDebug());
        RobotManager.getInstance().setColorRange("blue", "100,130,150,255,150,255");
        RobotManager.getInstance().setColorRange("red", "170,10,150,255,150,255");
        RobotManager.getInstance().setColorRange("green", "50,70,150,255,150,255");
        ColorTracker tracker = new ColorTracker();
        tracker.setMode(ColorTracker.Mode.COLOR_TRACE);
        tracker.addHsvRange("blue", 0, 0, 320, 240);
        tracker.addHsvRange("red", 0, 0, 320, 240);
        tracker.addHsvRange("green", 0, 0, 320, 240);

        tracker.process(frame());

        // Eroded by 2 px and dilated by 1 px on each side: 58 px wide, centred as drawn.
        // Two blobs of one colour: their items are separated by a comma.
        assertEquals("70,180,58,58,70,80,58,58", tracker.formatCenters("blue"));
        assertEquals("70,180,41,151,58,58,70,80,41,51,58,58", tracker.formatBoxes("blue"));
        // hueMin > hueMax wraps round 0, where red lies.
        assertEquals("230,80,58,58", tracker.formatCenters("red"));
        assertEquals("", tracker.formatCenters("green"));
    }
}
