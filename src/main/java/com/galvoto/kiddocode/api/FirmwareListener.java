package com.galvoto.kiddocode.api;

/**
 * This interface allows a class to digest firmware response coming from the API
 */
public interface FirmwareListener extends ApiListener {
    void onFirmwareError(String error, String robotType);
    /**
     * Version parts arrive as separate integers, already parsed from strings.
     */
    void onFirmwareLoaded(String robotType, int majorVer, int minorVer, int buildNum, String firmwareUrl, String firmwareMd5);
}
