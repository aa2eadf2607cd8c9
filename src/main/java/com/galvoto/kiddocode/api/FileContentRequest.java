/*
 * Handles the server's reply for one file's content and notifies each FileContentListener. The
 * constructor records the user, project, file name, cache flags and tag so they can be passed back
 * with the content, letting a listener tell replies apart. Both "success" and "noFile" deliver
 * content. Other results, transport errors and exceptions report onFileContentError with only the
 * file name and a message.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Request handler to get content of a given file
 */
public class FileContentRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<JSONObject> {

    private final String userId;
    private final String projectName;
    private final String fileName;
    private final boolean useCache;
    /**
     * Handed back to listeners in the timeBased slot of onFileContentLoaded.
     */
    private final boolean forceRefresh;

    public FileContentRequest(String userId, String projectName, String fileName, boolean useCache, boolean forceRefresh, Object tag) {
        this.userId = userId;
        this.projectName = projectName;
        this.fileName = fileName;
        this.useCache = useCache;
        this.forceRefresh = forceRefresh;
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        for (ApiListener l : listeners) {
            if (l instanceof FileContentListener) {
                FileContentListener listener = (FileContentListener) l;
                listener.onFileContentError(fileName, error.toString());
            }
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            String result = response.getString("result");
            // "noFile" is treated like success, but the reply must still carry fileContent;
            // otherwise the lookup throws and an error is reported instead.
            if (result.equals("success") || result.equals("noFile")) {
                String fileContent = response.getString("fileContent");
                for (ApiListener l : listeners) {
                    if (l instanceof FileContentListener) {
                        FileContentListener listener = (FileContentListener) l;
                        listener.onFileContentLoaded(userId, projectName, fileName, fileContent, useCache, forceRefresh, tag);
                    }
                }

            } else {
                for (ApiListener l : listeners) {
                    if (l instanceof FileContentListener) {
                        FileContentListener listener = (FileContentListener) l;
                        listener.onFileContentError(fileName, result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (ApiListener l : listeners) {
                if (l instanceof FileContentListener) {
                    FileContentListener listener = (FileContentListener) l;
                    listener.onFileContentError(fileName, e.getLocalizedMessage());
                }
            }
        }
    }
}
