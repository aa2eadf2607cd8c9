/*
 * Receives downloaded bytes with folder, course and file names, or an error.
 */
package com.galvoto.kiddocode.api;

public interface FileBytesListener2 extends ApiListener {
	abstract void onSuccess(String folderName, String courseId, String filename, byte[] bytes);
	abstract void onError2 (String status, String filename);
}
