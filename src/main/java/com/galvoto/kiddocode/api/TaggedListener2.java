/*
 * Receives a file name and caller tag on success, or the same with an error text.
 */
package com.galvoto.kiddocode.api;

public interface TaggedListener2 extends ApiListener {
	abstract void onSuccess(String fileName, Object tag);
	abstract void onError (String fileName, String error, Object tag);
}
