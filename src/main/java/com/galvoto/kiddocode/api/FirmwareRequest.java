/*
 * Parses the firmware reply for one robot type into version numbers, a URL and an md5. The robot
 * type given at construction is passed back to each FirmwareListener. Every failure, including
 * transport errors, missing fields and non-numeric versions, is reported through onFirmwareError.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Request handler to get firmware details for a given robot type
 */
public class FirmwareRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<JSONObject> {
  private final String robotType;

  /**
   * Package-private, so only classes in this package can create it.
   */
  FirmwareRequest(String robotType) {
    this.robotType = robotType;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    for (ApiListener l : listeners) {
      if (l instanceof FirmwareListener) {
        FirmwareListener listener = (FirmwareListener) l;
        listener.onFirmwareError(error.toString(), robotType);
      }
    }
  }

  @Override
  public void onResponse(JSONObject response) {
    try {
      // The value is not checked, but a missing "result" is reported as an error
      response.getString("result");
      // Version fields arrive as strings and are parsed, so "2" becomes 2. Text such as "2a"
      // throws NumberFormatException, which the catch turns into onFirmwareError.
      int majorVer = Integer.valueOf(response.getString("majorVer"));
      int minorVer = Integer.valueOf(response.getString("minorVer"));
      int buildNum = Integer.valueOf(response.getString("buildNum"));
      String firmwareUrl = response.getString("firmwareUrl");
      String firmwareMd5 = response.getString("firmwareMd5");
      for (ApiListener l : listeners) {
        if (l instanceof FirmwareListener) {
          FirmwareListener listener = (FirmwareListener) l;
          listener.onFirmwareLoaded(robotType, majorVer, minorVer, buildNum, firmwareUrl, firmwareMd5);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      for (ApiListener l : listeners) {
        if (l instanceof FirmwareListener) {
          FirmwareListener listener = (FirmwareListener) l;
          listener.onFirmwareError(e.getLocalizedMessage(), robotType);
        }
      }
    }
  }
}
