/*
 * Finds stored reference pictures in grayscale frames using BRISK keypoints, a ratio test and a
 * RANSAC homography, then projects each reference's corners into the frame as a bounding quad.
 * addReference loads a photo, downsizes it and extracts its features. process matches every
 * reference against each frame and passes the sorted set of found names to updateState, a small
 * state machine (INIT, STABLE, CHANGING, CHANGED) that filters out flickering changes. update then
 * publishes to the listener only when the state is CHANGED, and returns it to STABLE. The
 * references map is the lock for process and for reference edits; draw, update and reset work on
 * detections and state without it.
 */
package com.galvoto.kiddocode.tracking;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.DMatch;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.features2d.Features2d;
import org.opencv.imgproc.Imgproc;

import com.galvoto.kiddocode.media.PhotoStore;

public class ImageTracker implements FrameAnalyzer {
    // Classes

    private class ReferenceImage {
        /**
         * Features of one reference picture, measured on the downscaled image; corners holds its
         * four corners clockwise from top-left.
         */
        MatOfKeyPoint keypoints;
        Mat descriptors;
        List<Point> corners;

        public ReferenceImage() {
            keypoints = new MatOfKeyPoint();
            descriptors = new Mat();
            corners = new ArrayList<Point>();
        }
    }

    /**
     * Reference corners projected into frame coordinates, in the same order as
     * ReferenceImage.corners; toJson and drawBox read indices 0 to 3.
     */
    private class BoundingBox {
        Point[] corners;
    }

    // Member variables
    private static String   TAG = "ImageTracker";  // The tag to be used
    /**
     * Given by getBoundingBox when no snapshot exists for a name: zeros for the four corner x/y
     * pairs.
     */
    private static String   DEFAULT_BOX = "0,0,0,0,0,0,0,0"; // bounding box coordinates
    /**
     * Static, so all instances share them, and each constructor replaces them.
     */
    private static FeatureDetector detector;
    private static DescriptorExtractor extractor;
    private static DescriptorMatcher matcher;

    /**
     * Also serves as the lock object for process, addReference, removeReference and
     * clearReferences.
     */
    private Map<String, ReferenceImage> references;
    /**
     * Boxes from the latest processed frame; draw reads them, and updateJsonResults copies them.
     */
    private Map<String, BoundingBox> detections;
    private MatOfKeyPoint sceneKeypoints;
    private Mat sceneDescriptors;
    private Scalar color;

    private State state;
    /**
     * Sorted name-set string from the previous frame, or empty when nothing was found;
     * stableDetected is the set last published.
     */
    private String lastDetected;
    private String stableDetected;
    /**
     * changeCount counts repeated identical frames while CHANGING; a change needs more than
     * stableFrames of them.
     */
    private int changeCount;
    private int stableFrames;

    /**
     * Snapshot of detections, taken when the state moves to CHANGED; publishResult and
     * getBoundingBox read this, not detections.
     */
    private Map<String, JSONObject> jsonResults;
    private ResultListener2 listener;
    
    /**
     * RANSAC pixel tolerance, ratio-test factor, required inlier count (strictly more than it),
     * and the size that references are shrunk to fit.
     */
    private double reprojectionThreshold;
    private double matchRatio;
    private int minInliers;
    private float maxWidth;
    private float maxHeight;

    private boolean drawFeatures;
    private boolean drawBoxes;


    public ImageTracker() {
        references = new HashMap<String, ReferenceImage>();
        detections = new HashMap<String, BoundingBox>();
        sceneKeypoints = new MatOfKeyPoint();
        sceneDescriptors = new Mat();
        color = new Scalar( 255, 255, 0);
        state = State.INIT;
        lastDetected = "";
        stableDetected = "";
        changeCount = 0;
        stableFrames = 3;

        jsonResults = new HashMap<String, JSONObject>();

        listener = null;
        reprojectionThreshold = 5.0;
        matchRatio = 0.7f;
        minInliers = 15;
        maxWidth = 320;
        maxHeight = 240;

        drawFeatures = false;
        drawBoxes = true;

        detector = FeatureDetector.create(FeatureDetector.BRISK);
        extractor = DescriptorExtractor.create(DescriptorExtractor.BRISK);
        matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
    }

    protected JSONObject toJson(BoundingBox box) {
        JSONObject json = new JSONObject();
        try {
            json.put("topleft_x", box.corners[0].x);
            json.put("topleft_y", box.corners[0].y);
            json.put("topright_x", box.corners[1].x);
            json.put("topright_y", box.corners[1].y);
            json.put("bottomright_x", box.corners[2].x);
            json.put("bottomright_y", box.corners[2].y);
            json.put("bottomleft_x", box.corners[3].x);
            json.put("bottomleft_y", box.corners[3].y);
        } catch (Exception ex) {
            Log.e(TAG, "BoundingBox error when generating JSON object");
        }
        return json;
    }

    /**
     * Runs matching for every reference on the frame and returns the same Mat; any exception is
     * logged and the frame is still returned.
     */
    @Override
    public Mat process(Mat gray) {
        synchronized (references) {
            try {

                // Keypoints are also computed with no references when drawFeatures is on, so draw
                // has something to show.
                if (drawFeatures || !references.isEmpty())  {
                    detector.detect(gray, sceneKeypoints);
                    extractor.compute(gray, sceneKeypoints, sceneDescriptors);
                }

                // When the frame yields no descriptors, detections and state keep their values
                // from earlier frames.
                if (!references.isEmpty() && !sceneDescriptors.empty()) {

                    detections.clear();
                    // TreeSet sorts the names, so the same set always gives the same string, e.g.
                    // "[car, dog]", which updateState compares.
                    SortedSet<String> detectedSet = new TreeSet<String>();
                    for (Map.Entry<String,ReferenceImage> entry : references.entrySet()) {
                        ReferenceImage ref = entry.getValue();
                        List<MatOfDMatch> matches = new ArrayList<MatOfDMatch>();

                        // Try to match with the reference image
                        matcher.knnMatch(ref.descriptors, sceneDescriptors, matches, 2);
                        LinkedList<DMatch> good_matches = new LinkedList<DMatch>();
                        for (MatOfDMatch match : matches) {
                            DMatch[] pair = match.toArray();
                            // knnMatch with k=2 gives the best and second-best scene match for
                            // each reference descriptor; the best one is kept only if it is
                            // clearly better, e.g. distances 30 and 50 pass (30 < 35) but 40 and
                            // 50 fail.
                            if (pair.length > 1 && pair[0].distance < matchRatio * pair[1].distance)
                                good_matches.add(pair[0]);
                        }

                        List<Point> obj = new ArrayList<Point>();
                        List<Point> scene = new ArrayList<Point>();
                        for (int i = 0; i < good_matches.size(); i++) {
                            // queryIdx indexes reference keypoints and trainIdx indexes scene
                            // keypoints, because reference descriptors were passed as the query.
                            obj.add(ref.keypoints.toList().get(good_matches.get(i).queryIdx).pt);
                            scene.add(sceneKeypoints.toList().get(good_matches.get(i).trainIdx).pt);
                        }
                        // A homography needs at least four point pairs.
                        if (obj.size() < 4) { // There's no homography
                            Log.e(TAG, "not enough keypoints");
                            continue;
                        }
                        Mat status = new Mat();
                        MatOfPoint2f srcPoints = new MatOfPoint2f();
                        srcPoints.fromList(obj);

                        MatOfPoint2f dstPoints = new MatOfPoint2f();
                        dstPoints.fromList(scene);

                        // RANSAC with up to 2000 iterations and 0.995 confidence; status marks
                        // each pair, in good_matches order, as inlier (nonzero) or outlier.
                        Mat homography = Calib3d.findHomography(
                                srcPoints,
                                dstPoints,
                                Calib3d.RANSAC,
                                reprojectionThreshold,
                                status,
                                2000,
                                0.995);
                        srcPoints.release();
                        dstPoints.release();

                        if (homography.empty()) {
                            Log.e(TAG, "findHomography result is not sufficient");
                            status.release();
                            homography.release();
                            continue;
                        }
                        // Counting stops once the count exceeds minInliers, so a reference is
                        // accepted with 16 or more inliers.
                        int good_count = 0;
                        for (int i = 0; i < good_matches.size(); i++) {
                            if (status.get(i,0)[0] != 0) {
                                if (++good_count > minInliers)
                                    break;
                            }
                        }
                        status.release();

                        if (good_count > minInliers) {
                            // Object found and apply it to the scene
                            String name = entry.getKey();

                            // Receives the four reference corners mapped into the frame.
                            MatOfPoint2f tmpCorners = new MatOfPoint2f(new Point[0]);
                            MatOfPoint2f sceneCorners = new MatOfPoint2f();
                            sceneCorners.fromList(ref.corners);
                            // Transform the reference image corners using the homography computed above
                            Core.perspectiveTransform(sceneCorners, tmpCorners, homography);
                            sceneCorners.release();
                            homography.release();

                            BoundingBox box = new BoundingBox();
                            box.corners = tmpCorners.toArray();
                            tmpCorners.release();
                            // Drops the quad if any edge is shorter than one pixel along both x
                            // and y (collapsed corners).
                            if (!isValidQuad(box.corners))
                                continue;

                            detections.put(name, box);

                            detectedSet.add(name);
                        } else {
                            homography.release();
                        }
                    }
                    // An empty string means nothing was found; updateState treats it like any
                    // other set string.
                    String detected = "";
                    if (!detectedSet.isEmpty())
                        detected = detectedSet.toString();
                    updateState(detected);
                }
            } catch(Exception ex) {
                Log.e(TAG, "analyze error: " + ex.toString());
            }
            return gray;
        }
    }

    /**
     * The state is reset only if there was something to clear.
     */
    public void clearReferences() {
        synchronized (references) {
            if (references.isEmpty())
                return;
            references.clear();
            resetState();
        }
    }


    public void setListener(ResultListener2 listener) {
        this.listener = listener;
    }


    /**
     * Draws a closed outline from edges 0-1, 1-2, 2-3 and 3-0, with thickness 2.
     */
    protected void drawBox(Mat imgage, BoundingBox box) {
        for (int i = 0; i < 4; i++) {
            Point r1 = box.corners[i % 4];
            Point r2 = box.corners[(i + 1) % 4];
            Imgproc.line(imgage, r1, r2, color, 2);
        }
    }


    public void setDrawFeatures(boolean draw) {
        drawFeatures = draw;
    }


    /**
     * Returns true if the name already exists or was added, and false if the photo store has no
     * bitmap for it; loading and feature extraction run outside the lock.
     */
    public boolean addReference(String name) {
        synchronized (references) {
            ReferenceImage ref = references.get(name);
            if (ref != null)
                return true;
        }
        PhotoStore photoStore = PhotoStore.getInstance();
        Bitmap bitmap = photoStore.loadBitmapById(name);
        if (bitmap == null)
            return false;

        ReferenceImage ref = new ReferenceImage();
        Mat refImage = MatBitmapConverter.toMat(bitmap);

        // h1 is the height (rows) and h2 the width (columns).
        int h1 = refImage.rows();
        int h2 = refImage.cols();

        float r = 1.0f;
        // Picks the larger shrink ratio: 640x480 gives r=0.5, so 320x240; 1000x300 gives r=0.32,
        // so 320x96; 200x480 (only too tall) gives r=0.5, so 100x240.
        if (h2 > maxWidth && h1 > maxHeight) {
            float r1 = h2 / maxWidth;
            float r2 = h1 / maxHeight;
            if (r2 > r1)
                r = 1.0f / r2;
            else
                r = 1.0f / r1;
        } else if (h1 > maxHeight) {
            r = maxHeight/h1;
        } else if (h2 > maxWidth) {
            r = maxWidth/h2;
        }
        // Images that already fit keep their size; they are never scaled up.
        if (r < 1.0f) {
            h1 = (int)(h1*r);
            h2 = (int)(h2*r);
            Size imageSize = new Size(h2,h1);
            Imgproc.resize(refImage, refImage, imageSize);
        }

        // Corners use the resized image's coordinates, the same space the keypoints are detected
        // in, so the homography maps them into the frame correctly.
        ref.corners.add(new Point(0.0, 0.0));
        ref.corners.add(new Point((double) h2, 0.0));
        ref.corners.add(new Point((double) h2, (double) h1));
        ref.corners.add(new Point(0.0, (double) h1));

        // detect keypoints into the reference image
        detector.detect(refImage, ref.keypoints);
        extractor.compute(refImage, ref.keypoints, ref.descriptors);

        synchronized (references) {
            references.put(name, ref);
            // Forces INIT, so the next frame is compared directly against lastDetected.
            resetState();
        }
        return true;
    }


    /**
     * Expects exactly four corners; edge i runs from corner i to corner (i+1)%4, so the last edge
     * closes back to corner 0.
     */
    protected boolean isValidQuad(Point[] corners) {
        for (int i = 0; i < 4; i++) {
            double dx = Math.abs(corners[i].x - corners[(i+1) % 4].x);
            double dy = Math.abs(corners[i].y - corners[(i+1) % 4].y);
            if (dx < 1 && dy < 1)
                return false;
        }
        return true;
    }


    /**
     * Acts only in CHANGED: it sends onEmpty or onResult from the snapshot, then returns to STABLE
     * with the published set recorded. With no listener the change is still marked as published.
     */
    protected void publishResult() {
        if (State.CHANGED != state)
            return;
        if (listener != null) {
            if (jsonResults.size() == 0)
                listener.onEmpty();
            else
                listener.onResult(buildResultArray());
        }
        changeCount = 0;
        state = State.STABLE;
        stableDetected = lastDetected;
    }


    /**
     * draws the image processing results to the final image.
     *
     * @param image frame to draw on
     */
    @Override
    public void draw(Mat image) {
        // Shows data from the most recent process call, read without the references lock.
        if (drawFeatures)
            Features2d.drawKeypoints(image, sceneKeypoints, image);
        if (drawBoxes) {
            if (!detections.isEmpty())
            for (Map.Entry<String, BoundingBox> entry : detections.entrySet()) {
                drawBox(image, entry.getValue());
            }
        }
    }


    /**
     * The membership check and the removal take the lock in separate blocks.
     */
    public boolean removeReference(String name) {
        synchronized (references) {
            if (references.isEmpty())
                return false;
            ReferenceImage ref = references.get(name);
            if (ref == null)
                return false;
        }
        synchronized (references) {
            references.remove(name);
            resetState();
        }
        return true;
    }


    /**
     * Returns the snapshot from the last change to CHANGED, which may be behind the current
     * frame's detections.
     */
    public String getBoundingBox(String name) {
        if (!jsonResults.isEmpty() && jsonResults.get(name) != null)
            return jsonResults.get(name).toString();
        return DEFAULT_BOX;
    }


    /**
     * lastDetected is kept, so after a reference edit, INIT publishes only if the next frame's set
     * differs from the previous one.
     */
    protected void resetState() {
        detections.clear();
        jsonResults.clear();
        state = State.INIT;
    }


    /**
     * Replaces the snapshot with the current detections as JSON.
     */
    protected void updateJsonResults() {
        jsonResults.clear();
        for (Map.Entry<String, BoundingBox> entry : detections.entrySet()) {
            jsonResults.put(entry.getKey(), toJson(entry.getValue()));
        }
    }


    /**
     * Filters out flickering changes. INIT goes to CHANGED if the set differs, otherwise to
     * STABLE. STABLE goes to CHANGING on a new set. CHANGING needs that set repeated: first seen,
     * then counts 1 to 4, so it becomes CHANGED on its fifth consecutive frame.
     */
    protected void updateState(String detected) {
        switch (state)
        {
            case INIT:
                if (lastDetected.compareTo(detected) != 0) {
                    lastDetected = detected;
                    updateJsonResults();
                    state = State.CHANGED;
                } else
                    state = State.STABLE;
                break;
            case STABLE:
                if (lastDetected.compareTo(detected) != 0)
                    state = State.CHANGING;
                break;
            case CHANGING:
                if (lastDetected.compareTo(detected) == 0) {
                    changeCount++;
                    // A longer set string, e.g. "[car]" becoming "[car, dog]", skips the frame
                    // count; the test compares string length, not the number of names.
                    if (changeCount > stableFrames || detected.length() > stableDetected.length()) {
                        state = State.CHANGED;
                        updateJsonResults();
                    }
                } else {
                    changeCount = 0;
                    state = State.STABLE;
                    // Restores the published set, so the final assignment sets lastDetected back
                    // to it.
                    detected = stableDetected;
                }
                break;
            case CHANGED:
                // CHANGED waits for publishResult; returning here leaves lastDetected unchanged.
                Log.e(TAG, "Error when checking state");
                return;
        }
        // Make sure we stay up to date
        lastDetected = detected;
    }


    /**
     * Each entry becomes an object {"name": ..., "boundingbox": {...}}; a failed put is logged and
     * the partial array is returned.
     */
    protected JSONArray buildResultArray() {
        JSONArray result = new JSONArray();
        try {
            for (Map.Entry<String, JSONObject> entry : jsonResults.entrySet()) {
                JSONObject wrapper = new JSONObject();
                wrapper.put("name", entry.getKey());
                wrapper.put("boundingbox", entry.getValue());
                result.put(wrapper);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Images Detected result error when generating JSON object");
        }
        return result;
    }


    @Override
    public void reset() {
        detections.clear();
        resetState();
        state = State.INIT;
        jsonResults.clear();
        lastDetected = "";
        stableDetected = "";
        changeCount = 0;
    }


    /**
     * Public trigger that sends a pending change to the listener; it does nothing unless
     * updateState has reached CHANGED.
     */
    @Override
    public void update() {
        publishResult();
    }
}
