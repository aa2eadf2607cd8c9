/*
 * Checks a downloaded firmware image against an expected MD5 before handing it on. When the digest
 * matches, each registered FirmwareListener2 gets onSuccess with the bytes, file name and major,
 * minor and build numbers. Otherwise it gets onError with the file name. Only same-package code
 * can construct it.
 */
package com.galvoto.kiddocode.api;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.Md5Util;

public class FirmwareHandler extends CallbackBase implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<byte[]> {
	private final String fileName;
	private final int major;
    private final int minor;
    private final int build;
	private final String md5;
	
	FirmwareHandler (String fileName, int major, int minor, int build, String md5) {
		this.fileName = fileName;
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.md5 = md5;
	}
	
	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		for (ApiListener l : listeners) {
			if (l instanceof FirmwareListener2)
				((FirmwareListener2)l).onError(error.toString(), fileName);
		}
	}

	@Override
	public void onResponse(byte[] bytes) {
		try {
			String md52 = Md5Util.md5Hex (bytes);

			if (md52 != null) {
				// This is an exact, case-sensitive string match, so the expected md5 must be in
				// the form Md5Util.md5Hex returns.
				if (md52.equals(md5)) {
					for (ApiListener l : listeners) {
						if (l instanceof FirmwareListener2)
							((FirmwareListener2)l).onSuccess(bytes, fileName, major, minor, build);
					}
				}
				else {
					// A mismatch reports the localized firmwareMD5Error string, not the digest
					// values.
					for (ApiListener l : listeners) {
						if (l instanceof FirmwareListener2)
							((FirmwareListener2)l).onError(KiddoCodeApplication.getAppContext().getResources().getString(R.string.firmwareMD5Error), fileName);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			for (ApiListener l : listeners) {
				if (l instanceof FirmwareListener2)
					((FirmwareListener2)l).onError(e.getLocalizedMessage(), fileName);
			}
		}
	}
}
