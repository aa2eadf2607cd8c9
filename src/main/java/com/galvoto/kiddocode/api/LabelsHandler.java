/*
 * Collects the labels and model name from a labelling response. It passes them, with the source id
 * given at construction, to each registered LabelsListener. Every failure path goes through
 * showError to onError.
 */
package com.galvoto.kiddocode.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelsHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<JSONObject> {
	
	private String sourceId;
	
	public LabelsHandler(String id) {
		sourceId = id;
	}
	
	private void showError (String error) {
		for (ApiListener l : listeners) {
			if (l instanceof LabelsListener)
				((LabelsListener)l).onError(error);
		}
	}
	
	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		showError (error.toString());
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			String result = response.getString("result");

			if (result.equals ("success")) {
				List<String> labels = new ArrayList<String>();
				// Each array element is read as a string in array order, so ["cat","dog"] becomes
				// a two-item list.
				JSONArray array = response.getJSONArray("labels");
				if (array != null) {
					for (int i = 0; i < array.length(); i++)
						labels.add(array.getString(i));
				}
				
				// A missing "model" key throws JSONException, so no success is reported even after
				// the labels were read.
				String model = response.getString("model");
				
				for (ApiListener l : listeners) {
					if (l instanceof LabelsListener)
						((LabelsListener)l).onSuccess(sourceId, model, labels);
				}
			}
			else {
				showError (result);
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			showError (e.getLocalizedMessage());
		}
	}
}
