package com.galvoto.kiddocode.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a response that has no data beyond "result" to ResultListener2 listeners.
 */
public class ResultHandler extends CallbackBase implements com.android.a.p.a, com.android.a.p.b<JSONObject> {

	@Override
	public void a(com.android.a.u error) {
		for (ApiListener l : listeners) {
			if (l instanceof ResultListener2)
				((ResultListener2)l).onError(error.toString());
		}
	}

	@Override
	public void a(JSONObject response) {
		try {
			String result = response.getString("result");

			// Any other result value becomes the error text.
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
