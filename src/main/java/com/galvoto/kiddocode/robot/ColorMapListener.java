/*
 * Callback that RobotManager.notifyListeners calls with each motion name mapped to its version id.
 */
package com.galvoto.kiddocode.robot;

import java.util.Map;

public interface ColorMapListener {
    void onColorMapChanged(Map<String, Integer> colorMap);
}
