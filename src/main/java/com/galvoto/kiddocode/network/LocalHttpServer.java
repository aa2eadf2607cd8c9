package com.galvoto.kiddocode.network;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the files under its root, and hands each request's path parts and query to the command
 * handlers first: the first handler that answers with a non-null string gives the reply.
 */
public class LocalHttpServer extends SimpleWebServer {
    private Context context;
    private List<CommandHandler> handlers;
    private Map<String, String> options = new HashMap<>();

    public LocalHttpServer(String host, int port, File wwwroot, boolean quiet) {
        super(host, port, wwwroot, quiet);
    }

    public void setContext(Context _context) {
        context = _context;
    }

    public void setCommandHandlers(List<CommandHandler> _handlers) {
        handlers = _handlers;
    }

    /**
     * Values every handler sees beside the request's own query, which overrides them.
     */
    public void setOptions(Map<String, String> _options) {
        options = _options;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The handlers read the operation from the third path part: "/<page>/<operation>/<args>".
        String[] parts = session.getUri().split("/");
        if (handlers != null && parts.length > 2) {
            Map<String, String> parameters = new HashMap<>(options);
            parameters.putAll(session.getParms());
            for (CommandHandler handler : handlers) {
                String answer = handler.handle(parts, parameters);
                if (answer != null) {
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", answer);
                }
            }
        }
        return super.serve(session);
    }
}
