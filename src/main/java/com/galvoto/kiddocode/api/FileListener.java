/*
 * Receives a named file's downloaded bytes, or an error status for it.
 */
package com.galvoto.kiddocode.api;

public interface FileListener extends ApiListener {
	abstract void onDownloaded(String filename, byte[] bytes);
	abstract void onError (String filename, String status);
}
