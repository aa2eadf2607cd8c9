package com.galvoto.kiddocode.tracking;

/**
 * ObjectTracker calls one per settled change: onEmpty2 when no blobs remain, otherwise onChanged2.
 */
public interface TrackerListener {
    /**
     * Called when no objects are detected any more.
     */
    void onEmpty2();
    /**
     * Called when tracked objects is changed.
     */
    void onChanged2();
}
