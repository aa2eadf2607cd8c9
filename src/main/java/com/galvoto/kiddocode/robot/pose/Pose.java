/*
 * Holds one robot pose: a transition delay in milliseconds and an array of joint values. It reads
 * two JSON layouts. The first is its own delayMs and joints form, which toJson writes. The second
 * has transition_time_ms and per-device outputs, placed by device name into an 18-slot array. Any
 * other layout makes the constructor throw JSONException.
 */
package com.galvoto.kiddocode.robot.pose;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pose {
    private final String delayKey = "delayMs";
    private final String jointsKey = "joints";
    /**
     * Filled by initJointNames only in the JSON constructor; a name's position in this list is the
     * joints slot that its device's value goes into.
     */
    private final List<String> jointNames = new ArrayList<>();
    /**
     * Stays 500 when the pose is built with the int constructor.
     */
    public int delayMs = 500;
    public float[] joints;

    public Pose(int dof) {
        joints = new float[dof];
    }

    /**
     * Copies the delay and the joint values into a new array, so later edits to one pose do not
     * affect the other; a null or empty source leaves joints null.
     */
    public Pose(Pose target) {
        delayMs = target.delayMs;

        if (target.joints == null || target.joints.length == 0) return;
        joints = new float[target.joints.length];
        for (int i = 0; i < target.joints.length; i++) joints[i] = target.joints[i];
    }

    public Pose(JSONObject jsonObject) throws JSONException {
        initJointNames();

        // The presence of delayMs selects the native layout. Joints are then required, and their
        // array length sets the joint count.
        if (jsonObject.has(delayKey)) {
            delayMs = jsonObject.getInt(delayKey);
            JSONArray jsonArray = jsonObject.getJSONArray(jointsKey);
            joints = new float[jsonArray.length()];
            for (int i = 0; i < joints.length; i++) joints[i] = (float) jsonArray.getDouble(i);
            return;
        }

        if (jsonObject.has("transition_time_ms")) {
            delayMs = jsonObject.getInt("transition_time_ms");
            JSONArray jsonArray = jsonObject.getJSONArray("outputs");
            // Sized to the 18 known names, so any device missing from outputs keeps the value 0.
            joints = new float[jointNames.size()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject servoOutput = jsonArray.getJSONObject(i);
                String device = servoOutput.getString("device");
                // Device values are divided by 10; for example, 450 becomes 45.0.
                float value = (float) servoOutput.getDouble("value") / 10f;
                int jointIndex = indexOfJoint(device);
                if (jointIndex == -1)
                    throw new JSONException(toString() + ": unsupported device " + device);
                joints[jointIndex] = value;
            }
            return;
        }

        throw new JSONException(toString() + ": unknown format");
    }

    public JSONObject toJson() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (float value : joints) {
            jsonArray.put(value);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(delayKey, delayMs);
        jsonObject.put(jointsKey, jsonArray);
        return jsonObject;
    }

    private int indexOfJoint(String dev) {
        // Returns -1 when the name is not in the list.
        return jointNames.indexOf(dev);
    }

    /**
     * The order matters. Each name's index is the joints slot its device fills, so reordering or
     * inserting names changes where parsed values land.
     */
    private void initJointNames() {
        jointNames.add("left_shoulder_pitch");     // 0
        jointNames.add("left_thigh_yaw");          // 1
        jointNames.add("left_shoulder_roll");      // 2
        jointNames.add("left_elbow_roll");         // 3
        jointNames.add("left_thigh_roll");         // 4
        jointNames.add("left_thigh_pitch");        // 5
        jointNames.add("left_knee_pitch");         // 6
        jointNames.add("left_foot_pitch");         // 7
        jointNames.add("left_foot_roll");          // 8
        jointNames.add("right_shoulder_pitch");    // 9
        jointNames.add("right_thigh_yaw");         // 10
        jointNames.add("right_shoulder_roll");     // 11
        jointNames.add("right_elbow_roll");        // 12
        jointNames.add("right_thigh_roll");        // 13
        jointNames.add("right_thigh_pitch");       // 14
        jointNames.add("right_knee_pitch");        // 15
        jointNames.add("right_foot_pitch");        // 16
        jointNames.add("right_foot_roll");         // 17
    }

}
