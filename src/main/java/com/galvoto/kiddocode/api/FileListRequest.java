/*
 * Handles the server's reply to a file-list query and notifies each FileListListener. The root
 * folder, category, hidden flag and tag stored at construction travel back unchanged with every
 * callback, so listeners can match replies to queries. A "success" or "noFile" result yields a
 * list of FileEntry objects, which may be empty. Other results, transport errors and JSON errors
 * reach onFileListError.
 */
package com.galvoto.kiddocode.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvoto.kiddocode.model.FileEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handler to get a file list
 */
public class FileListRequest extends CallbackBase implements Response.ErrorListener, Response.Listener<JSONObject> {

    /**
     * Passed to listeners in their withExamples parameter on every path, including errors.
     */
    private final boolean includeHidden;
    private final String rootFolder;
    private final String category;

    public FileListRequest(String rootFolder, String category, boolean includeHidden, Object tag) {
        this.rootFolder = rootFolder;
        this.category = category;
        this.includeHidden = includeHidden;
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        for (ApiListener l : listeners) {
            if (l instanceof FileListListener) {
                FileListListener listener = (FileListListener) l;
                listener.onFileListError(error.toString(), includeHidden, tag);
            }
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            String result = response.getString("result");
            // Both results take this branch. When the reply has no files key the list stays empty,
            // so listeners get an empty list rather than an error.
            if (result.equals("success") || result.equals("noFile")) {
                ArrayList<FileEntry> files = new ArrayList<>();
                if (response.has("files")) {
                    JSONArray filesJSON = response.getJSONArray("files");
                    if (filesJSON != null) {
                        for (int i = 0; i < filesJSON.length(); i++) {
                            JSONObject projectEntry = filesJSON.getJSONObject(i);
                            String filename = projectEntry.getString("filename");
                            // The timestamp is kept as an unparsed string. Both it and filename
                            // are required, and one entry missing either field fails the whole
                            // reply.
                            String lastModifiedTimestamp = projectEntry.getString("lastModifiedTimestamp");

                            files.add(new FileEntry(filename, lastModifiedTimestamp));
                        }
                    }
                }
                for (ApiListener l : listeners) {
                    if (l instanceof FileListListener) {
                        FileListListener listener = (FileListListener) l;
                        listener.onFileListLoaded(rootFolder, category, files, includeHidden, tag);
                    }
                }
            } else {
                for (ApiListener l : listeners) {
                    if (l instanceof FileListListener) {
                        FileListListener listener = (FileListListener) l;
                        listener.onFileListError(result, includeHidden, tag);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            for (ApiListener l : listeners) {
                if (l instanceof FileListListener) {
                    FileListListener listener = (FileListListener) l;
                    listener.onFileListError(e.getLocalizedMessage(), includeHidden, tag);
                }
            }
        }
    }
}
