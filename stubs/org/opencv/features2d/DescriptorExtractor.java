// Stand-in for OpenCV 3.x's DescriptorExtractor, which 4.x dropped: hands on to the served 4.9
// Feature2D of the same kind.
package org.opencv.features2d;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;

public class DescriptorExtractor {
    public static final int BRISK = 1;

    private final Feature2D feature;

    private DescriptorExtractor(Feature2D feature) {
        this.feature = feature;
    }

    public static DescriptorExtractor create(int extractorType) {
        if (extractorType != BRISK) {
            throw new IllegalArgumentException("unsupported extractor " + extractorType);
        }
        return new DescriptorExtractor(org.opencv.features2d.BRISK.create());
    }

    public void compute(Mat image, MatOfKeyPoint keypoints, Mat descriptors) {
        feature.compute(image, keypoints, descriptors);
    }
}
