/*
 * Turns the server's file catalogue into a map keyed by each file's md5 and hands it to each
 * FilesListener. Each value is a KeyValue holding the file name as key and the url as value. Any
 * result other than "success", a transport error or any exception is reported through onFilesError
 * as a single message. Callbacks carry no tag or request details.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvoto.kiddocode.util.KeyValue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handler to get the available files, keyed by their md5
 */
public class FilesRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<JSONObject> {

    @Override
    public void onErrorResponse(VolleyError error) {
        for (ApiListener l : listeners) {
            if (l instanceof FilesListener) {
                FilesListener listener = (FilesListener) l;
                listener.onFilesError(error.toString());
            }
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            String result = response.getString("result");
            if (result.equals("success")) {
                // On success the files array is mandatory; a reply without it throws and is
                // reported as an error.
                JSONArray files = response.getJSONArray("files");
                Map<String, KeyValue> filesMap = new HashMap<>();
                if (files != null) {
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject fileItem = files.getJSONObject(i);
                        String md5 = fileItem.getString("md5");
                        KeyValue kv = new KeyValue();
                        kv.setKey(fileItem.getString("filename"));
                        kv.setValue(fileItem.getString("url"));

                        // Entries with the same md5 collapse into one, with the later entry
                        // replacing the earlier. For example, three items with two equal hashes
                        // give a map of size 2.
                        filesMap.put(md5, kv);
                    }
                }
                for (ApiListener l : listeners) {
                    if (l instanceof FilesListener) {
                        FilesListener listener = (FilesListener) l;
                        listener.onFilesLoaded(filesMap);
                    }
                }
            } else {
                for (ApiListener l : listeners) {
                    if (l instanceof FilesListener) {
                        FilesListener listener = (FilesListener) l;
                        listener.onFilesError(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (ApiListener l : listeners) {
                if (l instanceof FilesListener) {
                    FilesListener listener = (FilesListener) l;
                    listener.onFilesError(e.getLocalizedMessage());
                }
            }
        }
    }
}
