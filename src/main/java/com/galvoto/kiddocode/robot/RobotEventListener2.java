/*
 * RobotListener for typed events from a RobotController. Each callback passes the source robot and
 * one kind of payload: raw bytes, text, an orientation, a radar state, an integer event or a
 * changed value.
 */
package com.galvoto.kiddocode.robot;

import java.util.ArrayList;

public interface RobotEventListener2 extends RobotListener {
    void onRobotBytesEvent(RobotController robot, ArrayList<Byte> bytes);
    void onRobotTextEvent(RobotController robot, String data);
    void onRobotStateEvent(RobotController robot, RobotController.Orientation state);
    void onRobotSensorEvent(RobotController robot, RobotController.RadarState state);
    void onRobotIntEvent(RobotController robot, int event);
    void onRobotValueChanged(RobotController robot, int value);
}
