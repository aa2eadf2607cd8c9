/*
 * Callbacks for char and int events and for controllers connecting or disconnecting.
 */
package com.galvoto.kiddocode.robot;

public interface RobotEventListener extends RobotListener {
    void onCharEvent(char value);
    void onIntEvent(int value);
    void onRobotConnected(RobotController robotController);
    void onRobotDisconnected(RobotController robotController);
}
