package com.galvoto.kiddocode.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Byte request that sends caller-supplied headers and keeps the headers of the response.
 */
public class HeaderedRequest extends com.android.volley.Request<byte[]> {

    /**
     * Set from response.headers each time a response is parsed; null until then.
     */
    public    Map<String,String> responseHeaders;
    private final com.android.volley.Response.Listener<byte[]> listener;
    /**
     * Held by reference, so later changes to the caller's map show in getHeaders().
     */
    private      Map<String,String> requestHeaders;
    

    public HeaderedRequest(int method, String url, com.android.volley.Response.Listener<byte[]> listener,
                           com.android.volley.Response.ErrorListener errorListener, HashMap<String,String> requestHeaders) {
        super(method, url, errorListener);
        this.setShouldCache(false);
        this.listener = listener;
        this.requestHeaders = requestHeaders;
    }

    @Override
    protected com.android.volley.Response<byte[]> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        responseHeaders = response.headers;
        // Bytes pass through as received in response.data.
        return com.android.volley.Response.success(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
    
    @Override
    public Map<String, String> getHeaders() {
        return requestHeaders;
    }
}
