/*
 * Interprets the server's reply to a file upload and tells each UploadListener whether it
 * succeeded. The identifiers passed to the constructor, including the local path and the toServer
 * flag, come back with every callback so a listener can match the outcome to the upload. Success
 * needs the result text "success". Any other result, unparseable text or a transport error calls
 * onUploadFailed.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Request handler for uploading files to the server
 */
public class UploadRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<String> {

    private final String userId;
    private final String projectId;
    private final String fileName;
    /**
     * Holds the constructor's path argument, which is reported only on failure, as the filePath of
     * onUploadFailed.
     */
    private final String sourceTag;
    private final boolean toServer;

    /**
     * projectId is passed back in the listener's projectName position.
     */
    public UploadRequest(String userId, String projectId, String fileName, String path, boolean toServer, Object tag) {
        this.userId = userId;
        this.projectId = projectId;
        this.fileName = fileName;
        this.sourceTag = path;
        this.toServer = toServer;
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        for (ApiListener l : listeners) {
            if (l instanceof UploadListener) {
                UploadListener listener = (UploadListener) l;
                listener.onUploadFailed(userId, projectId, fileName, toServer, tag, sourceTag, error.toString());
            }
        }
    }

    @Override
    public void onResponse(String res) {
        try {
            // The body arrives as text and is parsed here. A reply that is not a JSON object or
            // lacks result is reported as a failure carrying the parse message.
            JSONObject responseObj = new JSONObject(res);
            String result = responseObj.getString("result");
            if (result.equals("success")) {
                for (ApiListener l : listeners) {
                    if (l instanceof UploadListener) {
                        UploadListener listener = (UploadListener) l;
                        listener.onUploadSuccess(userId, projectId, fileName, toServer, tag);
                    }
                }
            } else {
                for (ApiListener l : listeners) {
                    if (l instanceof UploadListener) {
                        UploadListener listener = (UploadListener) l;
                        listener.onUploadFailed(userId, projectId, fileName, toServer, tag, sourceTag, result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (ApiListener l : listeners) {
                if (l instanceof UploadListener) {
                    UploadListener listener = (UploadListener) l;
                    listener.onUploadFailed(userId, projectId, fileName, toServer, tag, sourceTag, e.getLocalizedMessage());
                }
            }
        }
    }
}
