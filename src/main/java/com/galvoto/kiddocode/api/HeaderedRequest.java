package com.galvoto.kiddocode.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Byte request that sends caller-supplied headers and keeps the headers of the response.
 */
public class HeaderedRequest extends com.android.a.n<byte[]> {

    /**
     * Set from response.c each time a response is parsed; null until then.
     */
    public    Map<String,String> responseHeaders;
    private final com.android.a.p.b<byte[]> listener;
    /**
     * Held by reference, so later changes to the caller's map show in m().
     */
    private      Map<String,String> requestHeaders;
    

    public HeaderedRequest(int method, String url, com.android.a.p.b<byte[]> listener,
                           com.android.a.p.a errorListener, HashMap<String,String> requestHeaders) {
        super(method, url, errorListener);
        this.a(false);
        this.listener = listener;
        this.requestHeaders = requestHeaders;
    }

    @Override
    protected com.android.a.p<byte[]> a(com.android.a.k response) {
        responseHeaders = response.c;
        // Bytes pass through as received in response.b.
        return com.android.a.p.a(response.b, com.android.a.a.g.a(response));
    }

    @Override
    protected void a(byte[] response) {
        listener.a(response);
    }
    
    @Override
    protected Map<String, String> m() {
        return requestHeaders;
    }
}
