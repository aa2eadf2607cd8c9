/*
 * Callbacks for a connection becoming ready or failing with a message.
 */
package com.galvoto.kiddocode.robot;

public interface RobotConnectionListener extends RobotListener {
    void onReady();
    void onError(String message);
}
