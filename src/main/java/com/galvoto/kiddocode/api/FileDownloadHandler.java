package com.galvoto.kiddocode.api;

/**
 * Forwards downloaded bytes unchecked; the file name is fixed at construction.
 */
public class FileDownloadHandler extends CallbackBase implements com.android.a.p.a, com.android.a.p.b<byte[]> {
	private String fileName;

	public FileDownloadHandler (String name) {
		fileName = name;
	}
	
	@Override
	public void a(com.android.a.u error) {
		for (ApiListener l : listeners) {
			if (l instanceof FileListener)
				((FileListener)l).onError(fileName, error.toString());
		}
	}

	@Override
	public void a(byte[] bytes) {
		for (ApiListener l : listeners) {
			if (l instanceof FileListener)
				((FileListener)l).onDownloaded(fileName, bytes);
		}
	}
}
