package com.galvoto.kiddocode.api;

import java.util.List;
import java.util.Map;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface RobotsListener extends ApiListener {
    /**
     * Either map is null, not empty, when its key was absent.
     */
    void onRobotsLoaded(Map<String, List<String>> allowedRobots,  Map<String, List<String>> disabledRobots, Object tag);
    void onRobotsError(String error, Object tag);
}
