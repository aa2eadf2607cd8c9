package com.galvoto.kiddocode.api;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface ResultListener extends ApiListener {
    /**
     * Receives the raw response body, whatever it contains.
     */
    void onRobotConnected(String result);

    void onResultError(String error);
}
