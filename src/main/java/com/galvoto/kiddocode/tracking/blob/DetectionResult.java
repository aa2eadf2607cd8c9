package com.galvoto.kiddocode.tracking.blob;

/**
 * Per-frame output of BlobDetector besides the blobs themselves. ObjectTracker reads nothing from
 * it yet.
 */
public class DetectionResult {
}
