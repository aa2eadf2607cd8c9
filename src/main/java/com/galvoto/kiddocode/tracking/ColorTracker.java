/*
 * Finds colored blobs in camera frames and reports where they are for each robot name. In
 * TUNE_COLOR mode a frame is converted to HSV, thresholded with the one set of bounds from
 * setHsvBounds, cleaned by erode then dilate, and replaced by that mask. In COLOR_TRACE mode each
 * robot that has search regions from addHsvRange is thresholded with the range RobotManager gives
 * for it. Contours are searched only inside those regions, and those of at least minArea become
 * Detection entries. draw and the format methods read these detections until the next trace or
 * reset clears them.
 */
package com.galvoto.kiddocode.tracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.galvoto.kiddocode.robot.RobotManager;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ColorTracker implements FrameAnalyzer {

    /**
     * BYPASS returns frames untouched, TUNE_COLOR replaces the frame with the cleaned mask, and
     * COLOR_TRACE fills detections while leaving the pixels as they were.
     */
    public enum Mode {BYPASS, TUNE_COLOR, COLOR_TRACE};

    /**
     * One found blob in full-frame pixel coordinates; traceColors has already shifted the rect out
     * of the region submatrix it was found in.
     */
    protected class Detection {
        public Scalar           color; // draw color
        public org.opencv.core.Point     center; // center point
        public Rect          rect; // bounding rect
        public org.opencv.core.Point topLeft,topRight,bottomLeft,bottomRight; // bounding rect corners
    }

    /**
     * A search rectangle in a frame; the constructor keeps 0 for any non-positive argument, so
     * Region(-5, 10, 0, 40) becomes x=0, y=10, width=0, height=40.
     */
    protected class Region {
        public int x=0;
        public int y=0;
        public int width=0;
        public int height=0;
        Region(int x, int y, int w, int h) {
            if (x > 0) this.x = x;
            if (y > 0) this.y = y;
            if (w > 0) width = w;
            if (h > 0) height = h;
        }
        /**
         * Field-by-field equality, used by addHsvRange to reject duplicate regions for a robot.
         */
        public boolean equalsRegion(Region R) {
            return (x == R.x && y == R.y && width == R.width && height == R.height);
        }
    }
    private int hueMin = 0;     // hsv min color 0-179
    private int hueMax = 0;     // hsv max color 0-179
    private int saturationMin = 0; // hsv min saturation 0-255
    private int saturationMax = 0; // hsv max saturation 0-255
    private int valueMin = 0; // hsv min value 0-255
    private int valueMax = 0; // hsv max value 0-255

    /**
     * Side lengths in pixels of the square kernels applied by erode and then dilate in both modes.
     */
    private int erodeSize = 5;
    private int dilateSize = 3;
    /**
     * traceColors skips contours whose area, truncated to int, is below this; setMinArea ignores
     * non-positive values.
     */
    private int minArea = 1000;

    private Mode mode = Mode.BYPASS;
    /**
     * Search regions per robot name; only robots with an entry here are traced.
     */
    private Map<String, List<Region>> hsvRanges = new HashMap<>();
    /**
     * Results of the last traceColors call per robot name, rebuilt from nothing on each trace.
     */
    private Map<String, List<Detection>> detections = new HashMap<>();
    private boolean drawEnabled = true;

    /**
     * Joins center x, center y, width and height of each detection as comma-separated integers
     * with no leading comma. For example, center (120, 40) with a 30x20 box gives "120,40,30,20".
     * A robot with no detections gives an empty string.
     */
    public String formatCenters(String robot) {
        if (detections.get(robot) == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (Detection detection : detections.get(robot)) {
            String item = String.format((sb.length() == 0 ? "%d,%d,%d,%d" : ",%d,%d,%d,%d"), (int)detection.center.x, (int)detection.center.y, (int)detection.rect.width, (int)detection.rect.height);
            sb.append(item);
        }

        return sb.toString();
    }

    public ColorTracker() {
    }

    /**
     * Processes the frame according to the current mode.
     *
     * @param image
     */
    @Override
    public Mat process(Mat image) {

        switch (mode) {
            case BYPASS:
                break;
            case TUNE_COLOR:
                image = tuneColorMask(image);
                break;
            case COLOR_TRACE:
                image = traceColors(image);
                break;
        }

        return image;
    }

    /**
     * Returns the overlap of two rectangles, or null when they share no area; touching edges count
     * as no overlap because the right and bottom limits must strictly exceed the left and top. For
     * example, (0,0,640,480) and (600,400,100,100) give (600,400,40,80).
     */
    protected Rect intersectRects(Rect R1, Rect R2) {
        int x = (int)Math.max(R1.tl().x, R2.tl().x);
        int num1 = (int)Math.min(R1.br().x, R2.br().x);
        int y = (int)Math.max(R1.tl().y, R2.tl().y);
        int num2 = (int)Math.min(R1.br().y, R2.br().y);
        if(num1 > x && num2 > y)
            return new Rect(x, y, num1 - x, num2 - y);
        else
            return null;
    }

    /**
     * Zeroes the tuning bounds and switches back to BYPASS; search regions and detections are
     * kept.
     */
    public void reset2() {
        hueMin =0;     // hsv min color 0-179
        hueMax =0;     // hsv max color 0-179
        saturationMin =0; // hsv min saturation 0-255
        saturationMax =0; // hsv max saturation 0-255
        valueMin =0; // hsv min value 0-255
        valueMax =0; // hsv max value 0-255

        mode = Mode.BYPASS;
    }

    public void setMinArea(int area) {
        if (area > 0) {
            minArea = area;
        }
    }


    /**
     * These bounds are used only by TUNE_COLOR; a hue min above the hue max makes thresholdHsv
     * wrap around 179, and no range checks are made.
     */
    public void setHsvBounds(int hMin, int hMax, int sMin, int sMax, int vMin, int vMax) {
        hueMin = hMin;
        hueMax = hMax;
        saturationMin = sMin;
        saturationMax = sMax;
        valueMin = vMin;
        valueMax = vMax;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * When hueMin > hueMax the hue wraps. hueMin=170 and hueMax=10 test hue 0..10 and 170..179 as
     * two masks with the same saturation and value limits, and Core.bitwise_or combines them into output.
     */
    protected void thresholdHsv(Mat hsv, Mat output) {
        if (hueMin <= hueMax) {
            Core.inRange(hsv, new Scalar(hueMin, saturationMin, valueMin),
                    new Scalar(hueMax, saturationMax, valueMax), output);
        } else {
            Mat lower_mask = new Mat(output.rows(), output.cols(), CvType.CV_8UC1);
            Mat upper_mask = new Mat(output.rows(), output.cols(), CvType.CV_8UC1);
            Scalar lower_min = new Scalar( 0, saturationMin, valueMin);
            Scalar lower_max = new Scalar( hueMax, saturationMax, valueMax);
            Scalar upper_min = new Scalar( hueMin, saturationMin, valueMin);
            Scalar upper_max = new Scalar( 179, saturationMax, valueMax);
            Core.inRange(hsv, lower_min, lower_max, lower_mask);
            Core.inRange(hsv, upper_min, upper_max, upper_mask);
            Core.bitwise_or(lower_mask, upper_mask, output);
            lower_mask.release();
            upper_mask.release();
        }
    }

    /**
     * Thresholds the same way as thresholdHsv but reads its bounds from an array ordered hue min,
     * hue max, saturation min, saturation max, value min, value max. A null or wrongly sized array
     * leaves output untouched.
     */
    protected void thresholdHsvArray(Mat hsv, final int[] hsvRange, Mat output) {
        if (hsvRange == null || hsvRange.length != 6) {
            return;
        }
        if (hsvRange[0] <= hsvRange[1]) {
            Core.inRange(hsv, new Scalar(hsvRange[0], hsvRange[2], hsvRange[4]),
                    new Scalar(hsvRange[1], hsvRange[3], hsvRange[5]), output);
        } else {
            Mat lower_mask = new Mat(output.rows(), output.cols(), CvType.CV_8UC1);
            Mat upper_mask = new Mat(output.rows(), output.cols(), CvType.CV_8UC1);
            Scalar lower_min = new Scalar( 0, hsvRange[2], hsvRange[4]);
            Scalar lower_max = new Scalar( hsvRange[1], hsvRange[3], hsvRange[5]);
            Scalar upper_min = new Scalar( hsvRange[0], hsvRange[2], hsvRange[4]);
            Scalar upper_max = new Scalar( 179, hsvRange[3], hsvRange[5]);
            Core.inRange(hsv, lower_min, lower_max, lower_mask);
            Core.inRange(hsv, upper_min, upper_max, upper_mask);
            Core.bitwise_or(lower_mask, upper_mask, output);
            lower_mask.release();
            upper_mask.release();
        }
    }

    /**
     * Adds a search region for a robot and returns false if an equal region, compared after the
     * constructor's clamping, is already listed; the first region for a robot creates its list.
     */
    public boolean addHsvRange(String robot, int x, int y, int w, int h) {
        Region newRegion = new Region(x,y,w,h);
        if (hsvRanges.get(robot) != null) {
            List<Region> regions = hsvRanges.get(robot);
            for (Region region : regions) {
                if (region.equalsRegion(newRegion)) {
                    return false;
                }
            }
            regions.add(newRegion);
        } else {
            List<Region> regions = new ArrayList<>();
            regions.add(newRegion);
            hsvRanges.put(robot, regions);
        }

        return true;
    }

    /**
     * Works like formatCenters, but each group is center x, center y, box x, box y, width, height;
     * for example "120,40,105,30,30,20".
     */
    public String formatBoxes(String robot) {
        if (detections.get(robot) == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (Detection detection : detections.get(robot)) {
            String item = String.format((sb.length() == 0 ? "%d,%d,%d,%d,%d,%d" : ",%d,%d,%d,%d,%d,%d"), (int)detection.center.x, (int)detection.center.y, detection.rect.x, detection.rect.y, detection.rect.width, detection.rect.height);
            sb.append(item);
        }

        return sb.toString();
    }

    /**
     * Removes every search region, after which traceColors returns frames early and earlier
     * detections stay until reset.
     */
    public void clearRanges() {
        hsvRanges.clear();
    }

    /**
     * ColorTracker has no per-frame state to advance, and ImagePipeline.stopProcessors is the
     * caller.
     */
    @Override
    public void update() {

    }

    @Override
    public void draw(Mat img) {
        if (!drawEnabled || detections.isEmpty()) {
            return;
        }

        Detection detection;
        // Each detection is outlined and its center marked with a circle of radius 4, in the
        // random color picked when it was found.
        for (Map.Entry<String, List<Detection>> entry : detections.entrySet()) {
            for (Detection aDetection : entry.getValue()) {
                detection = aDetection;
                Imgproc.rectangle(img, detection.rect.tl(), detection.rect.br(), detection.color, 2);
                Imgproc.circle(img, detection.center, 4, detection.color, 2);
            }
        }
    }

    /**
     * Clears detections only; regions and mode stay, so the next trace rebuilds them.
     */
    @Override
    public void reset() {
        detections.clear();
    }

    /**
     * Writes fifteen integers per detection: center, box x, y, width and height, a constant 1,
     * then the corners top-left, top-right, bottom-left, bottom-right as x,y pairs. A box
     * (105,30,30,20) gives corners 105,30,135,30,105,50,135,50.
     */
    public String formatContours(String robot) {
        if (detections.get(robot) == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (Detection detection : detections.get(robot)) {
            String item = String.format((sb.length() == 0 ? "%d,%d,%d,%d,%d,%d,1,%d,%d,%d,%d,%d,%d,%d,%d" : ",%d,%d,%d,%d,%d,%d,1,%d,%d,%d,%d,%d,%d,%d,%d"),
                    (int)detection.center.x, (int)detection.center.y, detection.rect.x, detection.rect.y, detection.rect.width, detection.rect.height,
                    (int)detection.topLeft.x, (int)detection.topLeft.y, (int)detection.topRight.x, (int)detection.topRight.y, (int)detection.bottomLeft.x, (int)detection.bottomLeft.y, (int)detection.bottomRight.x, (int)detection.bottomRight.y);
            sb.append(item);
        }

        return sb.toString();
    }

    /**
     * Builds the cleaned mask for tuning, copies it over img, and returns it without releasing it.
     */
    protected Mat tuneColorMask(Mat img) {
        Mat hsv = new Mat(img.rows(), img.cols(), CvType.CV_8UC3);
        Imgproc.cvtColor(img, hsv, Imgproc.COLOR_BGR2HSV);
        Mat mask = new Mat(img.rows(), img.cols(), CvType.CV_8UC1);
        thresholdHsv(hsv, mask);

        // With the default sizes, erode removes specks narrower than 5 pixels, and the smaller
        // dilate then grows the remaining blobs back in part.
        Mat erod = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(erodeSize, erodeSize));
        Imgproc.erode(mask, mask, erod);
        Mat dila = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(dilateSize, dilateSize));
        Imgproc.dilate(mask, mask, dila);
        // copyTo reallocates img to match the single-channel mask, so the frame passed in also
        // holds the mask after return.
        mask.copyTo(img);
        hsv.release();
        erod.release();
        dila.release();

        return mask;
    }

    protected Mat traceColors(Mat img) {

        synchronized (hsvRanges) {
            // With no regions the frame passes through and the previous detections are left as
            // they were.
            if (hsvRanges.isEmpty()) {
                return img;
            }
            Mat hsv = new Mat(img.rows(), img.cols(), CvType.CV_8UC3);
            Imgproc.cvtColor(img, hsv, Imgproc.COLOR_BGR2HSV);

            // Clearing happens only after the early return, so each traced frame replaces all
            // earlier detections.
            detections.clear();

            Size erodeElement  = new Size(erodeSize, erodeSize);
            Size dilateElement = new Size(dilateSize, dilateSize);

            for (Map.Entry<String, List<Region>> entry : hsvRanges.entrySet()) {
                // Color bounds come from RobotManager per robot name in the six-value order
                // thresholdHsvArray expects; robots without a range are skipped, and the tuning
                // bounds are not used here.
                int[] hvrange = RobotManager.getInstance().getColorRange(entry.getKey());
                if (hvrange != null) {
                    // One mask is built per robot over the whole frame and then searched region by
                    // region.
                    Mat robotThreshold_ = new Mat(img.rows(), img.cols(), CvType.CV_8UC1);
                    thresholdHsvArray(hsv, hvrange, robotThreshold_);
                    Mat erod = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, erodeElement);
                    Imgproc.erode(robotThreshold_, robotThreshold_, erod);

                    Mat dila = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, dilateElement);
                    Imgproc.dilate(robotThreshold_, robotThreshold_, dila);

                    // Regions are clipped to the frame so submat stays in bounds, and a region
                    // lying wholly outside it is skipped.
                    Rect imgRect = new Rect(0, 0, img.cols(), img.rows());

                    for (Region region : entry.getValue()) {

                        Rect intersec = intersectRects(imgRect, new Rect(region.x, region.y, region.width, region.height));
                        if (intersec == null) {
                            continue;
                        }
                        // submat takes the row range before the column range, so the y limits come
                        // first.
                        Mat roi = robotThreshold_.submat((int) intersec.tl().y, (int) intersec.br().y, (int) intersec.tl().x, (int) intersec.br().x);

                        List<org.opencv.core.MatOfPoint> contours = new ArrayList<>();
                        Mat hierarchy = new Mat();
                        // Contour points are relative to the submatrix; RETR_TREE also returns
                        // nested contours, and each is checked against minArea on its own.
                        Imgproc.findContours(roi, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
                        hierarchy.release();
                        roi.release();
                        if (contours.isEmpty()) {
                            continue;
                        }

                        for(org.opencv.core.MatOfPoint contour : contours) {
                            double area = Imgproc.contourArea(contour);
                            // The test uses the truncated area, so 999.9 is rejected at the
                            // default of 1000.
                            if((int)area < minArea) {
                                continue;
                            }
                            // A new random BGR color is picked for each detection, so box colors
                            // change from frame to frame.
                            Random rng = new Random();
                            Scalar color = new Scalar(rng.nextInt(256), rng.nextInt(256), rng.nextInt(256));

                            Rect rect = Imgproc.boundingRect(contour);
                            // Shifts from region-local to frame coordinates; a box at (5,10) in a
                            // region clipped to start at (100,20) becomes (105,30).
                            rect.x += intersec.x;
                            rect.y += intersec.y;
                            Detection dtc = new Detection();
                            dtc.color = color;
                            dtc.rect = rect;
                            org.opencv.core.Point tl = rect.tl();
                            org.opencv.core.Point br = rect.br();
                            dtc.center = new org.opencv.core.Point((tl.x+br.x)*0.5, (tl.y+br.y)*0.5);
                            dtc.topLeft = tl;
                            dtc.topRight = new org.opencv.core.Point(br.x, tl.y);
                            dtc.bottomLeft = new org.opencv.core.Point(tl.x, br.y);
                            dtc.bottomRight = br;

                            // Detections are grouped under the robot name, and the list is created
                            // on its first hit.
                            if (detections.get(entry.getKey()) != null) {
                                detections.get(entry.getKey()).add(dtc);
                            } else {
                                List<Detection> dl = new ArrayList<>();
                                dl.add(dtc);
                                detections.put(entry.getKey(), dl);
                            }
                        }
                        for (org.opencv.core.MatOfPoint contour : contours) {
                            contour.release();
                        }
                    }
                    robotThreshold_.release();
                    erod.release();
                    dila.release();
                }
            }

            hsv.release();
            return img;
        }
    }
}
