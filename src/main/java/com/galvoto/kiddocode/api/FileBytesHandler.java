package com.galvoto.kiddocode.api;

/**
 * Forwards raw bytes unchecked, with the folder and course given at construction.
 */
public class FileBytesHandler extends CallbackBase implements
		com.android.a.p.a, com.android.a.p.b<byte[]> {
	private String fileName;
	private String folderName;
	private String courseId;

	public FileBytesHandler (String filename, String folderName, String courseId) {
		fileName = filename;
		this.folderName = folderName;
		this.courseId = courseId;
	}
	
	@Override
	public void a(com.android.a.u error) {
		for (ApiListener l : listeners) {
			if (l instanceof FileBytesListener2)
				((FileBytesListener2)l).onError2(fileName, error.toString());
		}
	}

	@Override
	public void a(byte[] bytes) {
		for (ApiListener l : listeners) {
			if (l instanceof FileBytesListener2)
				((FileBytesListener2)l).onSuccess(folderName, courseId, fileName, bytes);
		}
	}
}
