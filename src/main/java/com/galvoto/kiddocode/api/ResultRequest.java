/*
 * Forwards the server's raw text reply, unparsed, to each ResultListener through onRobotConnected.
 * Transport failures go through onResultError as the error's toString text. No tag or request
 * details are kept.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Request handler that passes the raw server response to the listeners
 */
public class ResultRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<String> {

    @Override
    public void onErrorResponse(VolleyError error) {
        for (ApiListener l : listeners) {
            if (l instanceof ResultListener) {
                ResultListener listener = (ResultListener) l;
                listener.onResultError(error.toString());
            }
        }
    }

    @Override
    public void onResponse(String res) {
        // No result field is checked, so any body text that arrives is delivered here as a
        // success.
        for (ApiListener l : listeners) {
            if (l instanceof ResultListener) {
                ResultListener listener = (ResultListener) l;
                listener.onRobotConnected(res);
            }
        }
    }
}
