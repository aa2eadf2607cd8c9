/*
 * Holds request headers and an endpoint behind getters, built on a NanoHTTPD response created with
 * null status, type and data.
 */
package com.galvoto.kiddocode.network;

import java.util.Map;

public class ApiRequest extends fi.iki.elonen.NanoHTTPD.Response {
    private Map<String, String> headers;

    private String endpoint;


    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getEndpoint() {
        return endpoint;
    }


    protected ApiRequest() {
        super(null, null, null, 0L);
    }
}
