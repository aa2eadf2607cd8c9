/*
 * Holds an ordered array of Pose objects together with a loop range, and converts between three
 * forms: its own JSON object, a file text with "codes" and "frames", and plain values. toJson
 * writes the same keys that the JSONObject constructor reads back, so the two round-trip. Loop
 * indices stay at -1 when no source sets them.
 */
package com.galvoto.kiddocode.robot.pose;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionSequence {
    public boolean loopAllPoses = false;
    public int loopFromPoseIndex = -1;
    public int loopToPoseIndex = -1;

    public Pose[] poses;

    public int version = -1;

    /**
     * Reads the layout that toJson writes, including the key "loppAllPoses". All four keys are
     * required; a missing one makes the get call throw JSONException.
     */
    public MotionSequence(JSONObject jsonObj) throws JSONException {
        loopFromPoseIndex = jsonObj.getInt("loopFromPoseIndex");
        loopToPoseIndex = jsonObj.getInt("loopToPoseIndex");
        loopAllPoses = jsonObj.getBoolean("loppAllPoses");
        JSONArray poseArray = jsonObj.getJSONArray("poses");
        poses = new Pose[poseArray.length()];
        for (int i = 0; i < poses.length; i++) {
            poses[i] = new Pose(poseArray.getJSONObject(i));
        }
    }

    public MotionSequence(boolean loopAllPoses, int loopFromPoseIndex, int loopToPoseIndex, Pose[] poseArr) {
        this.loopAllPoses = loopAllPoses;
        this.loopFromPoseIndex = loopFromPoseIndex;
        this.loopToPoseIndex = loopToPoseIndex;
        // A null array leaves poses null; otherwise each pose is copied.
        if (poseArr != null) {
            this.poses = new Pose[poseArr.length];
            for (int i = 0; i < poseArr.length; i++) this.poses[i] = new Pose(poseArr[i]);
        }
    }

    /**
     * Only the first entry in "codes" is examined, and only a "loop" func with at least two args
     * sets the range; otherwise both indices stay -1.
     */
    public MotionSequence(String fileContent) throws JSONException {
        JSONObject jsonObj = new JSONObject(fileContent);

        JSONArray codes = jsonObj.getJSONArray("codes");
        if (codes.length() != 0) {
            JSONObject code = codes.getJSONObject(0);
            String func = code.getString("func");
            JSONArray args = code.getJSONArray("args");
            if (func.equals("loop") && args.length() >= 2) {
                loopFromPoseIndex = args.getInt(0);
                loopToPoseIndex = args.getInt(1);
            }
        }

        JSONArray frames = jsonObj.getJSONArray("frames");
        poses = new Pose[frames.length()];
        for (int i = 0; i < poses.length; i++) {
            poses[i] = new Pose(frames.getJSONObject(i));
        }

        // For example, 5 frames with loop args [0, 4] set loopAllPoses to true, while args [1, 4]
        // leave it false. Without a loop the indices are -1, which never equals 0.
        if (loopFromPoseIndex == 0 && loopToPoseIndex == poses.length - 1)
            loopAllPoses = true;

    }

    public JSONObject toJson() throws JSONException {
        JSONArray posesJson = new JSONArray();
        // A null poses array is written as an empty JSON array.
        if (poses != null) {
            for (Pose pose : poses) {
                posesJson.put(pose.toJson());
            }
        }

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("loopFromPoseIndex", loopFromPoseIndex);
        jsonObj.put("loopToPoseIndex", loopToPoseIndex);
        jsonObj.put("loppAllPoses", loopAllPoses);
        jsonObj.put("poses", posesJson);
        return jsonObj;
    }

}
