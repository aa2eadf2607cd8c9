package com.galvoto.kiddocode.api;

import com.galvoto.kiddocode.util.KeyValue;

import java.util.Map;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface FilesListener extends ApiListener {
    /**
     * Keyed by md5; each KeyValue holds the filename and the url.
     */
    void onFilesLoaded(Map<String, KeyValue> files);

    void onFilesError(String error);
}
