/*
 * Reads sprite sheet details from a response. It hands the course folder, lesson id, image URL and
 * grid row and column counts to each registered SpriteSheetListener. Every error path goes through
 * showError, which reports with the file name given at construction.
 */
package com.galvoto.kiddocode.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SpriteSheetHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<JSONObject> {
	
	private String name;
	private String folder;
	private String lessonId;
	
	/**
	 * courseId is kept in the field named folder.
	 */
	public SpriteSheetHandler (String fileName, String courseId, String lessonId) {
		name = fileName;
		folder = courseId;
		this.lessonId = lessonId;
	}
	
	private void showError (String error) {
		for (ApiListener l : listeners) {
			if (l instanceof SpriteSheetListener)
				((SpriteSheetListener)l).onError (name, error);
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
                int row = -1;
                int column = -1;
                String url = null;
                
				JSONObject obj = response.getJSONObject("spriteSheet");
				if (obj != null) {
					// row and column come from string fields parsed as integers, so
					// {"row":"4","column":"6"} gives 4 and 6.
					String str = obj.getString("row");
					if (str != null)
                        row = Integer.parseInt(str);

                    str = obj.getString("column");
                    if (str != null)
                        column = Integer.parseInt(str);

                    url = obj.getString("url");
				}

				if (url != null) {
					for (ApiListener l : listeners) {
						if (l instanceof SpriteSheetListener)
							((SpriteSheetListener)l).onSuccess (folder, this.lessonId, url, row, column);
					}
				}
				else {
					// A success result without a usable URL is still reported as an error.
					showError ("error spritesheet format");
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
