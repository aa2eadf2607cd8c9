/*
 * RobotListener with one parameterless callback; RobotManager.removeListener detaches it from
 * every connected robot.
 */
package com.galvoto.kiddocode.robot;

public interface FinishListener extends RobotListener {
    void onFinish2();
}
