/*
 * Sends a multipart/form-data POST built from a map of text fields followed by a map of FilePart
 * uploads. The reply body goes to the listener as a plain string, without any parsing. The
 * boundary created with the object is written into both the Content-Type header and every
 * delimiter in the body. The raw NetworkResponse travels from parseNetworkResponse() to
 * deliverResponse() unchanged and is decoded only in handleResponse().
 */
package com.galvoto.kiddocode.api;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MultipartStringRequest extends com.android.volley.Request {
    private com.android.volley.Response.Listener<String> listener;
    private com.android.volley.Response.ErrorListener errorListener;
    private Map<String, String> params;
    /**
     * The map key is the form field name of each file part, and a null or empty map skips all file
     * parts.
     */
    private Map<String, FilePart> files;

    private final String prefix = "--";
    private final String lineEnd = "\r\n";
    /**
     * The same value must appear in getBodyContentType() and in every delimiter line of getBody(). It must never occur
     * inside the part data.
     */
    private final String boundary = "kcclient-" + System.currentTimeMillis();

    public MultipartStringRequest(String url, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener, Map<String, String> params, Map<String, FilePart> files) {
        // 1 = POST
        super(1, url, errorListener);

        this.params = params;
        this.files = files;
        this.listener = listener;
        this.errorListener = errorListener;

        // timeout, retries, backoff multiplier
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60 * 1000, 5, 1.0f));
    }

    private void writeFile(DataOutputStream dos, FilePart file, String paramName) throws IOException {
        dos.writeBytes(prefix + boundary + lineEnd);
        // Header lines go through writeBytes, which keeps one byte per char, while the file data
        // below is copied byte for byte.
        dos.writeBytes("Content-Disposition: form-data; name=\""+ paramName +"\"; filename=\"" + file.getFileName() + "\"" + lineEnd);
        dos.writeBytes("Content-Type: " + file.getMimeType() + lineEnd);
        dos.writeBytes(lineEnd);

        dos.write(file.getData(), 0, file.getData().length);

        dos.writeBytes(lineEnd);
    }

    private void writeField(DataOutputStream dos, String key, String value) throws IOException {
        dos.writeBytes(prefix + boundary + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\""+ key +"\"" + lineEnd);
        dos.writeBytes(lineEnd);

        // Only the value is encoded with the parameter encoding. The CRLF after it is plain ASCII,
        // which gives the same bytes as encoding both together.
        dos.write(value.getBytes(getParamsEncoding()));
        dos.writeBytes(lineEnd);
    }

    private void writeFiles(DataOutputStream dos, Map<String, FilePart> files) throws IOException {
        for( Map.Entry<String, FilePart> entry : files.entrySet()) {
            FilePart file = entry.getValue();
            writeFile(dos, file, entry.getKey());
        }
    }

    private void writeParams(DataOutputStream dos, Map<String, String> params, String paramsEncoding) throws IOException {
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                writeField(dos, entry.getKey(), entry.getValue());
            }
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }

    }

    // Parses the raw network response together with its cache headers
    @Override
    protected com.android.volley.Response<com.android.volley.NetworkResponse> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            // The body stays raw bytes here, and any exception while reading the cache headers
            // becomes a ParseError.
            return com.android.volley.Response.success(
                    response,
                    com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return com.android.volley.Response.error(new com.android.volley.ParseError(e));
        }
    }

    // Delivers the parsed response
    @Override
    protected void deliverResponse(Object response) {
        handleResponse((com.android.volley.NetworkResponse) response);
    }

    protected void handleResponse(com.android.volley.NetworkResponse response) {
        // Decodes with the platform default charset and forwards the text even when it is not
        // JSON.
        String json = new String(response.data);
        listener.onResponse( json);
    }

    // Delivers an error
    @Override
    public void deliverError(com.android.volley.VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    // Content type of the request body
    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    // Request body
    @Override
    public byte[] getBody() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            if (params != null && params.size() > 0) {
                writeParams(dos, params, getParamsEncoding());
            }

            if (files != null && files.size() > 0) {
                writeFiles(dos, files);
            }
            // Closing delimiter, "--" + boundary + "--". After one file part named "img" the body
            // ends "...file bytes\r\n--kcclient-T--\r\n", where T is the creation time in
            // milliseconds.
            dos.writeBytes(prefix + boundary + prefix + lineEnd);

            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returned only after an IOException while writing, so callers receive null rather than a
        // partial body.
        return null;
    }

}
