/*
 * Reports the outcome of a save, remove, rename or crop request to each registered
 * FileOperationListener, with the request chosen by the Action given at construction. A "success"
 * result is routed by that action to the matching callback. Any other result, a network error or
 * an exception goes to onSaveFailed with the name.
 */
package com.galvoto.kiddocode.api;

import org.json.JSONObject;

import com.galvoto.kiddocode.util.PhotoEdit.Action;

public class FileOperationHandler extends CallbackBase implements
		com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<JSONObject> {

	private final String name;
	private final Action action;
	/**
	 * Gates the rename and crop callbacks: when false, a successful RENAME or CROP notifies no
	 * listener at all.
	 */
	private final boolean flag;
	
	public FileOperationHandler (String name, Action action, boolean flag) {
		this.name = name;
		this.action = action;
		this.flag = flag;
	}
	
	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof FileOperationListener)
				((FileOperationListener)l).onSaveFailed(error.toString(), name);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			String result = response.getString("result");

			if (result.equals ("success")) {
				for (ApiListener l : listeners) {
					if (l instanceof FileOperationListener) {
						switch (action) {
							case SAVE:
								((FileOperationListener)l).onSaved(name);
								break;
							case REMOVE:
								((FileOperationListener)l).onRemoved(name);
								break;
							case RENAME:
								if (flag) {
									((FileOperationListener)l).onRenamed(name);
								}
								break;
							case CROP:
								if (flag) {
									((FileOperationListener)l).onCropped(name);
								}
								break;
							// Any other Action value reports a failure with the text "type error",
							// even though the server answered success.
							default:
								((FileOperationListener)l).onSaveFailed("type error", name);
								break;
						}
					}
				}
			}
			else {
				for (ApiListener l : listeners) {
					if (l instanceof FileOperationListener)
						((FileOperationListener)l).onSaveFailed(result, name);
				}
			}
		} 
		catch (Exception e) {
			// Catches every Exception, including a missing "result" key and a null action, which
			// makes the switch throw NullPointerException.
			e.printStackTrace();
			for (ApiListener l : listeners) {
				if (l instanceof FileOperationListener)
					((FileOperationListener)l).onSaveFailed(e.getLocalizedMessage(), name);
			}
		}
	}

}
