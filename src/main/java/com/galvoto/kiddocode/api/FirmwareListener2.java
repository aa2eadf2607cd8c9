/*
 * Receives verified firmware bytes with version numbers, or an error status.
 */
package com.galvoto.kiddocode.api;

public interface FirmwareListener2 extends ApiListener {
	abstract void onSuccess(byte[] bytes, String md5, int major, int minor, int build);
	abstract void onError (String status, String md5);
}
