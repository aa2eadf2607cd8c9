package com.galvoto.kiddocode.api;

/**
 * One file of a multipart request: its name, its bytes and their MIME type.
 */
public class FilePart {
    private final String fileName;
    private final byte[] data;
    private final String mimeType;

    public FilePart(String fileName, byte[] data, String mimeType) {
        this.fileName = fileName;
        this.data = data;
        this.mimeType = mimeType;
    }

    public String getFileName() { return fileName; }

    public byte[] getData() { return data; }

    public String getMimeType() { return mimeType; }
}
