/*
 * Forwards a downloaded file's bytes, together with the folder name, course id and file name given
 * at construction, to each registered FileBytesListener2. A network failure calls onError2 with
 * the file name and the VolleyError text. Listeners of other types are skipped.
 */
package com.galvoto.kiddocode.api;

public class FileBytesHandler extends CallbackBase implements
		com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<byte[]> {
	private String fileName;
	private String folderName;
	private String courseId;

	public FileBytesHandler (String filename, String folderName, String courseId) {
		fileName = filename;
		this.folderName = folderName;
		this.courseId = courseId;
	}
	
	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof FileBytesListener2)
				((FileBytesListener2)l).onError2(fileName, error.toString());
		}
	}

	@Override
	public void onResponse(byte[] bytes) {
		for (ApiListener l : listeners) {
			if (l instanceof FileBytesListener2)
				((FileBytesListener2)l).onSuccess(folderName, courseId, fileName, bytes);
		}
	}
}
