/*
 * Per-frame analysis contract: process a Mat, draw results onto a frame, reset, and update.
 */
package com.galvoto.kiddocode.tracking;

import org.opencv.core.Mat;

public interface FrameAnalyzer {
    public enum State {
        INIT,
        STABLE,
        CHANGING,
        CHANGED,
    }

    Mat process(Mat bitmap);
    void draw(Mat image);
    void reset();
    void update();
}
