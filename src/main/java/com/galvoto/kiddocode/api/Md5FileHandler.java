/*
 * Verifies downloaded bytes against the MD5 given at construction and notifies each registered
 * FileBytesListener. On a match it calls onSuccess with the bytes, md5 and path. A network error,
 * a mismatch or an exception calls onError keyed by the expected md5. Only same-package code can
 * construct it.
 */
package com.galvoto.kiddocode.api;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.Md5Util;

public class Md5FileHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<byte[]> {
	private final String md5;
	private final String path;
	
	Md5FileHandler (String md5, String path) {
		this.md5 = md5;
		this.path = path;
	}
	
	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof FileBytesListener)
				((FileBytesListener)l).onError(error.toString(), md5);
		}
	}

	@Override
	public void onResponse(byte[] bytes) {
		try {
			String md52 = Md5Util.md5Hex (bytes);

			if (md52 != null) {
				// This is an exact string comparison with the Md5Util.md5Hex output, so a
				// difference in letter case counts as a mismatch.
				if (md52.equals(md5)) {
					for (ApiListener l : listeners) {
						if (l instanceof FileBytesListener)
							((FileBytesListener)l).onSuccess(bytes, md5, path);
					}
				}
				else {
					for (ApiListener l : listeners) {
						if (l instanceof FileBytesListener)
							((FileBytesListener)l).onError(KiddoCodeApplication.getAppContext().getResources().getString(R.string.photoMD5Error), md5);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			for (ApiListener l : listeners) {
				if (l instanceof FileBytesListener)
					((FileBytesListener)l).onError(e.getLocalizedMessage(), md5);
			}
		}
	}
}
