/*
 * RobotListener subtype whose single callback, onStopped, takes no arguments.
 */
package com.galvoto.kiddocode.robot;

public interface RobotReadyListener extends RobotListener {
    void onStopped();
}
