/*
 * Reads MotionSequence from motion-file JSON and writes it back with toJson, checking that device
 * outputs become joint angles, a loop code becomes loop settings, and an unknown device rejects
 * the file.
 */
package com.galvoto.kiddocode.robot.pose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionSequenceTest {

    @Test
    public void motionFileIsParsedAndWrittenBack() throws Exception {
        String file = "{\"codes\":[{\"func\":\"loop\",\"args\":[0,1]}],\"frames\":["
                + "{\"transition_time_ms\":300,\"outputs\":[{\"device\":\"left_thigh_yaw\",\"value\":455},{\"device\":\"left_shoulder_pitch\",\"value\":-100}]},"
                + "{\"delayMs\":200,\"joints\":[1,2]}]}";
        MotionSequence motion = new MotionSequence(file);
        assertTrue(motion.loopAllPoses);
        assertEquals(300, motion.poses[0].delayMs);
        float[] joints = new float[18];
        joints[0] = -10f;
        joints[1] = 45.5f;
        // Each output value is divided by 10 and placed by device: left_shoulder_pitch -100 goes
        // to joints[0] as -10, left_thigh_yaw 455 to joints[1] as 45.5, and the other 16 joints
        // stay 0.
        assertArrayEquals(joints, motion.poses[0].joints, 0f);

        // The second frame uses delayMs and joints directly, and the round trip keeps it at two
        // joints.
        MotionSequence copy = new MotionSequence(motion.toJson());
        assertEquals(1, copy.loopToPoseIndex);
        assertTrue(copy.loopAllPoses);
        assertEquals(200, copy.poses[1].delayMs);
        assertArrayEquals(new float[]{1f, 2f}, copy.poses[1].joints, 0f);
    }

    @Test(expected = JSONException.class)
    public void unknownDeviceRejectsTheFile() throws Exception {
        new MotionSequence("{\"codes\":[],\"frames\":[{\"transition_time_ms\":1,\"outputs\":[{\"device\":\"tail\",\"value\":1}]}]}");
    }
}
