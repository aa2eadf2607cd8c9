/*
 * Start and stop callbacks; this is not an ApiListener, so addListener cannot register it.
 */
package com.galvoto.kiddocode.api;

public interface StartStopListener {
	abstract void onStart ();
	abstract void onStop();
}
