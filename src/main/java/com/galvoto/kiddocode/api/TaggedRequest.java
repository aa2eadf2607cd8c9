/*
 * Handles a reply whose JSON carries a result and, on success, a response string, and reports it
 * to each TaggedListener. Two identifiers stored at construction come back with every callback:
 * the requestTag string and the tag object. They let a listener tell requests apart. Non-"success"
 * results, parse failures and transport errors all go to onTaggedError.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class TaggedRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<String> {

    /**
     * Passed as the code argument of both callbacks.
     */
    private final String requestTag;

    public TaggedRequest(String requestTag, Object tag) {
        this.requestTag = requestTag;
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        for (ApiListener l : listeners) {
            if (l instanceof TaggedListener) {
                TaggedListener listener = (TaggedListener) l;
                listener.onTaggedError(requestTag, tag, error.toString());
            }
        }
    }

    @Override
    public void onResponse(String res) {
        try {
            JSONObject responseObj = new JSONObject(res);
            String result = responseObj.getString("result");
            if (result.equals("success")) {

                // A success reply must include response; without it the lookup throws and
                // listeners get onTaggedError instead.
                String response = responseObj.getString("response");
                for (ApiListener l : listeners) {
                    if (l instanceof TaggedListener) {
                        TaggedListener listener = (TaggedListener) l;
                        listener.onTaggedSuccess(requestTag, tag, response);
                    }
                }
            } else {
                for (ApiListener l : listeners) {
                    if (l instanceof TaggedListener) {
                        TaggedListener listener = (TaggedListener) l;
                        listener.onTaggedError(requestTag, tag, result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (ApiListener l : listeners) {
                if (l instanceof TaggedListener) {
                    TaggedListener listener = (TaggedListener) l;
                    listener.onTaggedError(requestTag, tag, e.getLocalizedMessage());
                }
            }
        }
    }
}
