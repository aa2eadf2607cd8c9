/*
 * Runs a blob detector over each frame and turns the ids of the found blobs into a sorted
 * signature string. That signature feeds a small state machine that decides when the set of
 * objects has really changed. process() detects and advances the state, and update() must follow
 * it, because only notifyListener() reports a CHANGED state to the TrackerListener and moves it
 * back to STABLE. The id-based getters search the same blob list that is passed to the detector,
 * and they return 0 for an absent id.
 */
package com.galvoto.kiddocode.tracking;

import android.support.v4.util.ArraySet;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import com.galvoto.kiddocode.tracking.blob.Blob;
import com.galvoto.kiddocode.tracking.blob.BlobDetector;
import com.galvoto.kiddocode.tracking.blob.DetectionResult;

/**
 * Detects and tracks objects in frames.
 */
public class ObjectTracker implements FrameAnalyzer {

    private TrackerListener listener;
    /**
     * Passed to the detector on every frame and read by all getters. buildSignature() reorders it
     * by id when it holds two or more blobs.
     */
    private Vector<Blob> blobs = new Vector<Blob>();// 여러개의 Blob  0~n개
    private ArraySet<Integer> trackedIds = new ArraySet<Integer>();
    private boolean showLabels = true;
    private boolean drawEnabled = true;
    private State state = State.INIT;
    /**
     * currentText holds the signature under test and stableText the last one reported by
     * notifyListener(). CHANGING falls back to stableText and compares lengths against it.
     */
    private String currentText = "";
    private String stableText = "";
    private int stableCount = 0;
    private int maxStableCount = 3;



    /**
     * Count of current detected items
     */
    public int getBlobCount() {
        return blobs.size();
    }
    protected Blob findBlob(int id) {
        if (blobs.isEmpty()) return null;

        for (Blob item : blobs) {
            if (id == item.getId()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public Mat process(Mat image) { // 블롭 찾아냄
        DetectionResult result = new DetectionResult();
        BlobDetector detector = new BlobDetector();  // 블록 디텍터
        detector.detect(image, blobs, result, 0.1f);
        updateState(buildSignature());
        return image;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    /**
     * Update detection state
     */
    protected void updateState(String signature) {
        State newState = null;
        switch (state) {
            case INIT:  // 초기
                // At start currentText is empty, so an empty signature (no blobs) goes straight to
                // STABLE. Any blob makes the state CHANGED at once, with no debounce.
                if (0 == currentText.compareTo(signature)) {//  동일한 것 들어가 있는 경우
                    newState = State.STABLE;//  곧바로 일정하다
                } else { // 다른 것
                    currentText = signature;   // 변화
                    newState = State.CHANGED;
                }
                break;
            case STABLE:  // 일정하다  // 변화가 없으면 가만 놔둔다.
                if (0 != currentText.compareTo(signature)) {
                    state = State.CHANGING;
                    currentText = signature;
                }
                break;
            case CHANGING:
                if (0 == currentText.compareTo(signature)) { // same signature again: changed once seen often enough or when it grew
                    stableCount++; // 카운트를 1씩 증가시켜서
                    // Traced from entering CHANGING with stableCount 0, repeats raise it to 1, 2,
                    // 3, 4, and only 4 > 3 switches, so a signature that is not longer needs five
                    // matching frames in a row. A longer one, such as "003007" after "003",
                    // switches on its second frame.
                    if ((stableCount > maxStableCount) || signature.length() > stableText.length()) {
                        newState = State.CHANGED;
                    }
                } else { //바로 전것과 현재 것과 다른 경우는 안정된 상태가 아니기 때문에
                    // A flicker to another signature drops the candidate and restores the last
                    // reported signature, and the next frame is compared against that.
                    stableCount = 0;
                    state = State.STABLE;
                    currentText = stableText;
                    return;
                }
                break;
            case CHANGED:
                // Calling process() while still CHANGED, before update() has run, only logs and
                // keeps the state.
                Log.e("TAG", "Error when checking state"); // 예외
                break;
        }
        if (null == newState) {
            return;
        } else {
            state = newState;
        }
    }
    public String getIdsString() {
        if (blobs.isEmpty()) return "";

        StringBuilder builder = new StringBuilder();
        for (Blob item : blobs) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(String.format("%d", item.getId()));
        }
        return builder.toString();
    }

    @Override
    public void draw(Mat image) { // 사각형. 라벨 등을 그려주는 것
        if (!drawEnabled) {
            return;
        }
        if (blobs.size() > 0) {
            Scalar color = new Scalar(0, 0, 255);

            for (Blob item : blobs) {
                // image, color, line width, show label
                item.draw(image, color, 2, showLabels);
            }
        }
    }

    public boolean hasBlob(int id) {
        return null != findBlob(id);
    }
    /**
     * Each getter returns 0 for an absent id, which looks the same as a real 0, so use hasBlob()
     * to tell them apart. Values are truncated to int.
     */
    public int getBlobArea(int id) {
        Blob item = findBlob(id);
        return (null != item) ? (int)item.getArea() : 0;
    }

    /**
     * Return a list of detected numbers
     */
    protected String buildSignature() { // 001002003  자릿수 세자리
        // Each id is zero-padded to at least three digits and the ids are joined in ascending
        // order. For example, ids 12 and 3 give "003012", and no blobs give "".
        StringBuilder builder = new StringBuilder();
        String result = "";
        if (blobs.size() > 0) {
            if (1 == blobs.size()) {
                result = String.format("%03d", blobs.get(0).getId());
            } else {
                // Sorting in place also changes the order of the shared list that draw() and
                // getIdsString() see.
                Collections.sort(blobs, new Comparator<Blob>(){ // 비교자
                    public int compare(Blob b1, Blob b2) { // 세자리idx로 만든후 001, 002 고 아이디순으로 붙임
                        return b1.getId() - b2.getId();
                    }
                });
                for (Blob item : blobs) {
                    builder.append(String.format("%03d", item.getId()));
                }
                result = builder.toString();
            }
        }
        return result;
    }

    public int getBlobHeight(int id) {
        Blob item = findBlob(id);
        return (null != item) ? (int)item.getHeight() : 0;
    }
    public int getBlobWidth(int id) {
        Blob item = findBlob(id);
        return (null != item) ? (int)item.getWidth() : 0;
    }
    public int getTrackedCount() {
        return trackedIds.size();
    }

    public int getBlobAngle(int id) {
        Blob item = findBlob(id);
        return (null != item) ? (int)item.getAngle() : 0;
    }

    @Override
    public void reset() {
        // Restores the starting state but keeps the listener, the label and drawing flags, and
        // maxStableCount.
        blobs.clear();
        trackedIds.clear();
        state = State.INIT;
        currentText = "";
        stableText = "";
        stableCount = 0;
    }
    public int getBlobX(int id) {
        Blob item = findBlob(id);
        return (null != item) ? (int)item.getX() : 0;
    }
    public int getBlobY(int id) {
        Blob item = findBlob(id);
        return (null != item) ? (int)item.getY() : 0;
    }

    public int getBlobDepth(int id) {
        Blob item = findBlob(id);
        return (null != item) ? (int)item.getDepth() : 0;
    }

    public String getBlobFeatures(int id) {
        Blob item = findBlob(id);
        String result;
        if (null != item) {
            result = item.getFeatures();
        } else {
            result = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
        }
        return result;
    }

    @Override
    public void update() {
        notifyListener();
    }


    protected void notifyListener() {
        // Only a CHANGED state is reported. It is consumed and moved to STABLE even when no
        // listener is set, and the current signature becomes the new reference.
        if (State.CHANGED == state) {
            if (null != listener) {
                if (0 == blobs.size()) {
                    listener.onEmpty2();
                } else {
                    listener.onChanged2();

                }
            }
            stableCount = 0;
            state = State.STABLE;
            stableText = currentText;
        }
    }

    /**
     * Add Id to tracked list
     */
    public void addTrackedId(int id) {
        // Adds the id only when it is not already present. Tracked ids are kept apart from the
        // detected blobs, and only their count is exposed.
        if (trackedIds.isEmpty() || !trackedIds.contains(id)) {
            trackedIds.add(id);
        }
    }
    /**
     * Remove Id from tracked list
     */
    public void removeTrackedId(int id) {
        trackedIds.remove(id);
    }
}
