/*
 * Reads an upload response and gives each registered FileUploadListener the course id, lesson id,
 * file name and public flag. On failure it calls onError4 with the VolleyError text, the server's
 * errorReason or the JSON exception message.
 */
package com.galvoto.kiddocode.api;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<JSONObject> {

	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof FileUploadListener)
				((FileUploadListener)l).onError4(error.toString());
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			String result = response.getString("result");

			if (result.equals ("success")) {
				String courseId = response.getString("courseId");
				String lessonId = response.getString("lessonId");
				String filename = response.getString("filename");

				// a filename of the form "x,courseId,lessonId" overrides the ids
				String[] names = filename.split(",");
				// For example "photo,12,7" sets courseId to "12" and lessonId to "7". Any other
				// comma count keeps the response ids, and filename is passed on unchanged.
				if (names.length == 3) {
					courseId = names[1];
					lessonId = names[2];
				}
				// True only when "private" is the text "false"; a missing field is caught here and
				// leaves the upload non-public.
				boolean isPublic = false;
				try {
					isPublic = response.getString("private").equals("false");
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				for (ApiListener l : listeners) {
					if (l instanceof FileUploadListener)
						((FileUploadListener)l).onSuccess(courseId, lessonId, filename, isPublic);
				}
			}
			else {
				// This key is required on failure; without it the JSONException handler reports
				// instead.
				String error = response.getString("errorReason");

				for (ApiListener l : listeners) {
					if (l instanceof FileUploadListener)
						((FileUploadListener)l).onError4(error);
				}
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();

			for (ApiListener l : listeners) {
				if (l instanceof FileUploadListener)
					((FileUploadListener)l).onError4(e.getLocalizedMessage());
			}
		}
	}
}
