/*
 * Parses the robots reply, received as raw text, into two maps from robot type to a list of
 * strings: one for allowed robots and one for disabled robots. Each map is built only when its key
 * is present. Both maps go to every RobotsListener with the tag given at construction. A
 * non-"success" result, malformed JSON or a transport error reaches onRobotsError instead.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handler to get the allowed and disabled robots
 */
public class RobotsRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<String> {

    public RobotsRequest(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        for (ApiListener l : listeners) {
            if (l instanceof RobotsListener) {
                RobotsListener listener = (RobotsListener) l;
                listener.onRobotsError(error.toString(), tag);
            }
        }
    }

    @Override
    public void onResponse(String res) {
        try {
            // The body is parsed here, so text that is not a JSON object throws JSONException and
            // is reported through onRobotsError.
            JSONObject responseObj = new JSONObject(res);
            String result = responseObj.getString("result");
            if (result.equals("success")) {
                // Stays null when allowedRobots is absent, so listeners must handle a null map,
                // not only an empty one.
                Map<String, List<String>> robotsMap = null;
                if (responseObj.has("allowedRobots")) {
                    robotsMap = new HashMap<>();
                    JSONObject allowedRobots = responseObj.getJSONObject("allowedRobots");
                    Iterator<String> iterator = allowedRobots.keys();
                    // Each key is a robot type whose value must be an array; {"alpha": ["a1",
                    // "a2"]} yields alpha mapped to [a1, a2]. A non-array value throws and fails
                    // the whole reply.
                    while (iterator.hasNext()) {
                        String robotType = iterator.next();
                        List<String> robotsStr = new ArrayList<>();
                        JSONArray robotsJson = allowedRobots.getJSONArray(robotType);
                        if (robotsJson != null) {
                            for (int i = 0; i < robotsJson.length(); i++) {
                                robotsStr.add(robotsJson.getString(i));
                            }
                        }
                        robotsMap.put(robotType, robotsStr);
                    }
                }
                // Built the same way as the allowed map, and likewise left null when its key is
                // missing.
                Map<String, List<String>> disabledRobotsMap = null;
                if (responseObj.has("disabledRobots")) {
                    disabledRobotsMap = new HashMap<>();
                    JSONObject disabledRobots = responseObj.getJSONObject("disabledRobots");
                    Iterator<String> iterator = disabledRobots.keys();
                    while (iterator.hasNext()) {
                        String robotType = iterator.next();
                        List<String> disabledRobotsStr = new ArrayList<>();
                        JSONArray disabledRobotsJson = disabledRobots.getJSONArray(robotType);
                        if (disabledRobotsJson != null) {
                            for (int i = 0; i < disabledRobotsJson.length(); i++) {
                                disabledRobotsStr.add(disabledRobotsJson.getString(i));
                            }
                        }
                        disabledRobotsMap.put(robotType, disabledRobotsStr);
                    }
                }
                for (ApiListener l : listeners) {
                    if (l instanceof RobotsListener) {
                        RobotsListener listener = (RobotsListener) l;
                        listener.onRobotsLoaded(robotsMap, disabledRobotsMap, tag);
                    }
                }
            } else {
                for (ApiListener l : listeners) {
                    if (l instanceof RobotsListener) {
                        RobotsListener listener = (RobotsListener) l;
                        listener.onRobotsError(result, tag);
                    }
                }
            }
        } catch (Exception e) {
            for (ApiListener l : listeners) {
                if (l instanceof RobotsListener) {
                    RobotsListener listener = (RobotsListener) l;
                    listener.onRobotsError(e.getLocalizedMessage(), tag);
                }
            }
        }
    }
}
