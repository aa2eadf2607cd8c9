/*
 * Receives name lists tagged with the finder's type, plus Bluetooth problem reports.
 */
package com.galvoto.kiddocode.robot;

import java.util.List;

public interface RobotFinderListener {
    void onRobotsFound(String robotsType, List<String> names);
    void onBluetoothDisabled();
    void onBluetoothError();
}
