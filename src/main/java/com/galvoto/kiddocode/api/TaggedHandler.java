/*
 * Reports a success-or-failure response for one file to each registered TaggedListener2. Every
 * callback carries back the file name and the caller's tag from construction. Any result other
 * than "success" becomes the error text.
 */
package com.galvoto.kiddocode.api;

import org.json.JSONObject;

public class TaggedHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<JSONObject> {
	private final String fileName;
	
	public TaggedHandler(String name, Object tag) {
		fileName = name;
		this.tag = tag;
	}
	
	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof TaggedListener2)
				((TaggedListener2)l).onError(fileName, error.toString(), tag);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			String result = response.getString("result");

			if (result.equals ("success")) {
				for (ApiListener l : listeners) {
					if (l instanceof TaggedListener2)
						((TaggedListener2)l).onSuccess(fileName, tag);
				}
			}
			else {
				for (ApiListener l : listeners) {
					if (l instanceof TaggedListener2)
						((TaggedListener2)l).onError(fileName, result, tag);
				}
			}
		} 
		catch (Exception e) {
			// Catches every Exception, so a missing "result" key, or an exception thrown by a
			// listener callback, also ends in onError for all listeners.
			e.printStackTrace();
			for (ApiListener l : listeners) {
				if (l instanceof TaggedListener2)
					((TaggedListener2)l).onError(fileName, e.getLocalizedMessage(), tag);
			}
		}
	}
}
