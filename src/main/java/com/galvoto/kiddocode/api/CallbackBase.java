/*
 * Holds the listeners that response handlers notify; addListener ignores null and any listener
 * already in the list by equals.
 */
package com.galvoto.kiddocode.api;

import java.util.ArrayList;
import java.util.List;

public class CallbackBase {
	protected List<ApiListener> listeners = new ArrayList<ApiListener>();
	protected Object tag;
	
	void addListener (ApiListener listener) {
		if (listener == null)
			return;
		if (listeners.contains (listener))
			return;
		listeners.add (listener);
	}
}
