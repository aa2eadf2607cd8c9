package com.galvoto.kiddocode.network;

import java.io.File;
import java.util.Map;

import org.a.a.a.c_2;

/**
 * canServe decides per URI and root whether serve handles the request.
 */
public interface ResourceHandler {
    boolean canServe(String uri, File root);
    org.a.a.a.c.c serve(final String uri, final Map<String, String> parameters, final c_2 session,
                 final File rootDir, final String filePath);
}
