// Stand-in for OpenCV 3.x's FeatureDetector, which 4.x dropped: hands on to the served 4.9
// Feature2D of the same kind.
package org.opencv.features2d;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;

public class FeatureDetector {
    public static final int BRISK = 1;

    private final Feature2D feature;

    private FeatureDetector(Feature2D feature) {
        this.feature = feature;
    }

    public static FeatureDetector create(int detectorType) {
        if (detectorType != BRISK) {
            throw new IllegalArgumentException("unsupported detector " + detectorType);
        }
        return new FeatureDetector(org.opencv.features2d.BRISK.create());
    }

    public void detect(Mat image, MatOfKeyPoint keypoints) {
        feature.detect(image, keypoints);
    }
}
