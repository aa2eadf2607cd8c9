/*
 * Runs a set of FrameAnalyzer instances over an Android bitmap. The bitmap becomes a BGR Mat,
 * every analyzer processes it, then every analyzer draws on it, and the frame is turned back into
 * a new bitmap. Analyzers are kept without duplicates, and removing or releasing them calls reset.
 */
package com.galvoto.kiddocode.tracking;

import android.graphics.Bitmap;
import android.support.v4.util.ArraySet;

import org.opencv.core.Mat;

public class ImagePipeline {

    protected ArraySet<FrameAnalyzer> processors = new ArraySet<>();
    private boolean active = false;

    public ImagePipeline() {
    }

    /**
     * Returns the input itself when no analyzers are set and null when conversion fails. The
     * return values of process are not used, and every process call finishes before any draw.
     */
    public Bitmap processBitmap(final Bitmap bmp) {

        if (processors.isEmpty()) {
            return bmp;
        }

        Bitmap dst = null;
        Mat frame = MatBitmapConverter.toMat(bmp);
        if (frame != null) {
            for (FrameAnalyzer processor : processors) {
                processor.process(frame);
            }
            for (FrameAnalyzer processor : processors) {
                processor.draw(frame);
            }
            dst = MatBitmapConverter.toBitmap(frame);
            frame.release();
        }

        return dst;
    }

    public void stopProcessors() {
        if (processors.isEmpty()) {
            return;
        }

        for (FrameAnalyzer processor : processors) {
            processor.update();
        }
    }

    public void addProcessor(FrameAnalyzer processor) {
        if (processor == null) {
            return;
        }
        if (!processors.isEmpty() && processors.contains(processor)) {
            return;
        }
        active = false;
        processors.add(processor);
    }

    public void setActive(boolean active_) {
        active = active_;;
    }

    public void removeProcessor(FrameAnalyzer processor) {
        if (processor == null) {
            return;
        }

        if (processors.remove(processor)) {
            processor.reset();
        }
    }

    /**
     * Reports true while any analyzer is registered, even after setActive(false).
     */
    public boolean isActive() {
        return (active || !processors.isEmpty());
    }

    public void releaseAll() {
        active = false;
        for (FrameAnalyzer processor : processors) {
            processor.reset();
        }
        processors.clear();
    }
}
