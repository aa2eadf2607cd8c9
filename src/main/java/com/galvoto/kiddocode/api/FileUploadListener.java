/*
 * Receives the ids, file name and public flag of an upload, or an error.
 */
package com.galvoto.kiddocode.api;

public interface FileUploadListener extends ApiListener {
	abstract void onSuccess(String courseId, String lessonId, String filename, boolean isPublic);
	abstract void onError4 (String status);
}
