/*
 * Parses one page of a folder listing and passes the folder id, page number, total and file URLs
 * to each registered PagingListener. Failures reach onError through showError.
 */
package com.galvoto.kiddocode.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagingHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<JSONObject> {
	
	private String folderId;
	
	public PagingHandler (String id) {
		folderId = id;
	}
	
	private void showError (String error) {
		for (ApiListener l : listeners) {
			if (l instanceof PagingListener)
				((PagingListener)l).onError (error);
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
				int page = -1;
				int total = -1;

				JSONObject obj = response.getJSONObject("paging");
				if (obj != null) {
					// page and total arrive as strings and are parsed, so {"page":"2","total":"5"}
					// yields 2 and 5.
					String pageStr = obj.getString("page");
					String totalStr = obj.getString("total");
					page = Integer.parseInt(pageStr);
					total = Integer.parseInt(totalStr);
				}

				List<String> photos = new ArrayList<String>();
				JSONArray array = response.getJSONArray("files");
				if (array != null) {
					// Each element must be an object with a "url" key. Empty URLs are dropped, so
					// [{"url":"a.png"},{"url":""}] gives ["a.png"].
					for (int i = 0; i < array.length(); i++) {
						String name = array.getJSONObject(i).getString("url");
						if (name != null && name.length() > 0) {
							photos.add (name);
						}
					}
				}
				
				// The list may be empty when no file has a non-empty URL.
				for (ApiListener l : listeners) {
					if (l instanceof PagingListener)
						((PagingListener)l).onSuccess(folderId, page, total, photos);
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
