package com.galvoto.kiddocode.tracking.blob;

import java.util.Collections;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * One numbered marker found in a frame. Corners are in the marker's own order: top-left,
 * top-right, bottom-right, bottom-left, so the angle follows the marker's rotation.
 */
public class Blob {
    private final int id;
    private final Point[] corners;
    private final Rect rect;
    private final Point center;
    private final double area;
    private final double angle;
    private final double depth;

    /**
     * depth is the estimated distance to the camera in cm.
     */
    public Blob(int id, Point[] corners, double depth) {
        this.id = id;
        this.corners = corners;
        this.depth = depth;
        MatOfPoint2f quad = new MatOfPoint2f(corners);
        rect = Imgproc.boundingRect(quad);
        area = Imgproc.contourArea(quad);
        quad.release();
        double x = 0, y = 0;
        for (Point p : corners) {
            x += p.x;
            y += p.y;
        }
        center = new Point(x / 4, y / 4);
        // Degrees of the top edge from the image's x axis, clockwise on screen.
        angle = Math.toDegrees(Math.atan2(corners[1].y - corners[0].y, corners[1].x - corners[0].x));
    }

    public int getId() { return id; }
    public double getX() { return center.x; }
    public double getY() { return center.y; }
    public double getWidth() { return rect.width; }
    public double getHeight() { return rect.height; }
    public double getArea() { return area; }
    public double getAngle() { return angle; }
    public double getDepth() { return depth; }

    /**
     * Seventeen integers in the order of ColorTracker.formatContours, with the id in place of its
     * literal 1, then angle and depth: center x,y, rect x,y,w,h, id, TL, TR, BL and BR corners as
     * x,y pairs, angle, depth.
     */
    public String getFeatures() {
        return String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                (int) center.x, (int) center.y, rect.x, rect.y, rect.width, rect.height, id,
                (int) corners[0].x, (int) corners[0].y, (int) corners[1].x, (int) corners[1].y,
                (int) corners[3].x, (int) corners[3].y, (int) corners[2].x, (int) corners[2].y,
                (int) angle, (int) depth);
    }

    /**
     * Outlines the marker and, with showLabel, writes its id at the top-left corner.
     */
    public void draw(Mat image, Scalar color, int thickness, boolean showLabel) {
        Imgproc.polylines(image, Collections.singletonList(new MatOfPoint(corners)), true, color, thickness);
        if (showLabel) {
            Imgproc.putText(image, String.valueOf(id), corners[0], Imgproc.FONT_HERSHEY_SIMPLEX, 0.8, color, thickness);
        }
    }
}
