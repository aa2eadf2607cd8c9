/*
 * Receives tracking results as a JSON array, or an empty notification.
 */
package com.galvoto.kiddocode.tracking;

import org.json.JSONArray;

public interface ResultListener2 {
    void onResult(JSONArray results);
    void onEmpty();
}
