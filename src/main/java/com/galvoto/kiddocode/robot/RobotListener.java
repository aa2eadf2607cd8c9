package com.galvoto.kiddocode.robot;

/**
 * Marker interface for the robot listeners.
 */
public interface RobotListener {

}
