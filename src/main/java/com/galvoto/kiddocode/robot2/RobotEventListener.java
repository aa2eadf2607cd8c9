/*
 * Receives per-robot events: connection changes, radar distance in centimetres, and battery level.
 */
package com.galvoto.kiddocode.robot2;

public interface RobotEventListener
{
    void onRobotConnected(String robotId);
    void onRobotDisconnected(String robotId);
    void onRadarDistance(String robotId,int distCm);
    void onBatteryLevel(String robotId,int level);
}
