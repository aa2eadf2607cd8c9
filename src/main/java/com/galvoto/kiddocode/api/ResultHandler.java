/*
 * Turns a plain result response into onSuccess or onError for each registered ResultListener2. It
 * reports success only when "result" equals "success". Otherwise the result text, the VolleyError
 * text or the JSON exception message is passed.
 */
package com.galvoto.kiddocode.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<JSONObject> {

	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof ResultListener2)
				((ResultListener2)l).onError(error.toString());
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			String result = response.getString("result");

			// The comparison is exact, so "Success" or "ok" is reported as an error.
			if (result.equals ("success")) {
				for (ApiListener l : listeners) {
					if (l instanceof ResultListener2)
						((ResultListener2)l).onSuccess();
				}
			}
			else {
				for (ApiListener l : listeners) {
					if (l instanceof ResultListener2)
						((ResultListener2)l).onError(result);
				}
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			for (ApiListener l : listeners) {
				if (l instanceof ResultListener2)
					((ResultListener2)l).onError(e.getLocalizedMessage());
			}
		}
	}
}
