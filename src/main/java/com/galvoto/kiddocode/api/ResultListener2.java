/*
 * Receives a bare success signal or an error text.
 */
package com.galvoto.kiddocode.api;

public interface ResultListener2 extends ApiListener {
	abstract void onSuccess();
	abstract void onError (String error);
}
