/*
 * Tracker controls: target, stop, six hue/saturation/value bounds, and feature visibility.
 */
package com.galvoto.kiddocode.tracking;

public interface TrackerControls {
    void setTarget(String target);
    void stop();
    void setCalibration(int hue_min, int hue_max, int sat_min, int sat_max, int val_min, int val_max);
    void setFeatureVisible(boolean state);
}
