/*
 * Contract for serving one request: canServe checks a URI against a root directory first, then
 * serve builds the NanoHTTPD response from the URI, parameters, session, root and file path.
 */
package com.galvoto.kiddocode.network;

import java.io.File;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

public interface ResourceHandler {
    boolean canServe(String uri, File root);
    fi.iki.elonen.NanoHTTPD.Response serve(final String uri, final Map<String, String> parameters, final IHTTPSession session,
                 final File rootDir, final String filePath);
}
