/*
 * Receives verified bytes with their md5 and path, or an error keyed by md5.
 */
package com.galvoto.kiddocode.api;

public interface FileBytesListener extends ApiListener {
	abstract void onSuccess(byte[] bytes, String md5, String path);
	abstract void onError (String status, String md5);
}
