package com.galvoto.kiddocode.api;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface UploadListener extends ApiListener {
    void onUploadSuccess(String userId, String projectName, String fileName, boolean toServer, Object tag);
    /**
     * filePath and errMsg are only supplied when the upload fails.
     */
    void onUploadFailed(String userId, String projectName, String fileName, boolean toServer, Object tag, String filePath, String errMsg);
}
