package com.galvoto.kiddocode.api;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface FileContentListener extends ApiListener {
    void onFileContentLoaded(String userId, String projectName, String filename, String fileContent, boolean useCache, boolean timeBased, Object tag);
    /**
     * Errors carry the file name but neither tag nor project, unlike the success callback.
     */
    void onFileContentError(String filename, String error);
}
