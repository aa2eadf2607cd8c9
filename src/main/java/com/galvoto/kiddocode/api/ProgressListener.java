/*
 * Receives a result name and download URL, an error message or an integer progress value.
 */
package com.galvoto.kiddocode.api;

public interface ProgressListener extends ApiListener {
	abstract void onResult(String name, String downloadUrl);
	
	abstract void onError (String message);
	
	abstract void onProgress (int progress);
}
