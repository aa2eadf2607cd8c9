/*
 * Passes downloaded bytes to each registered FileListener, together with the file name given at
 * construction. On failure it passes the VolleyError text instead, and other listener types are
 * ignored.
 */
package com.galvoto.kiddocode.api;

public class FileDownloadHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<byte[]> {
	private String fileName;

	public FileDownloadHandler (String name) {
		fileName = name;
	}
	
	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof FileListener)
				((FileListener)l).onError(fileName, error.toString());
		}
	}

	@Override
	public void onResponse(byte[] bytes) {
		for (ApiListener l : listeners) {
			if (l instanceof FileListener)
				((FileListener)l).onDownloaded(fileName, bytes);
		}
	}
}
