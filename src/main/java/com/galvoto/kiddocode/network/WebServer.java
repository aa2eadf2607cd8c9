/*
 * Wraps a LocalHttpServer that serves files from the FileManager web directory on localhost. start
 * picks a free port, builds a new server and hands it the context, the command handlers and the
 * options given to the constructor, then starts it. stop shuts down and drops the current server.
 * getUrl builds its address from the port chosen by the last start, so it is only meaningful after
 * start has run.
 */
package com.galvoto.kiddocode.network;

import android.content.Context;

import com.galvoto.kiddocode.storage.FileManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebServer {

    private static final Logger logger = Logger.getLogger(WebServer.class.getName());

    private int port;
    private LocalHttpServer server;
    private Context context;
    private List<CommandHandler> handlers;
    private Map<String, String> options;
    /**
     * Binding to port 0 makes the OS choose a free port; the port number is read and the socket is
     * closed so the server can bind it. Any failure yields 0.
     */
    private int findFreePort() {
        int port;
        try {
            ServerSocket localSocket;
            localSocket = new ServerSocket(0);
            port = localSocket.getLocalPort();
            localSocket.close();
        } catch (Exception e) {
            port = 0;
        }

        return port;
    }

    public WebServer(Context _context, List<CommandHandler> _handlers, Map<String, String> _options) {
        context = _context;
        handlers = _handlers;
        options = _options;
    }
    /**
     * Every call builds a fresh server on a newly chosen port, and the previous server is not
     * stopped here, so call stop first when restarting.
     */
    public boolean start() {
        File wwwroot = new File(FileManager.getInstance().getWebDir());

        port = findFreePort();
        server = new LocalHttpServer("localhost", port, wwwroot, true);
        server.setContext(context);
        server.setCommandHandlers(handlers);
        server.setOptions(options);

        try {
            // Only an IOException is caught; the server field still holds the instance that failed
            // to start, so a later stop still calls stop on it.
            server.start(5000, false);

            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Couldn't start server:" + e);
        }

        return false;
    }

    /**
     * Returns false when nothing was created since the last stop, so a second stop is a no-op.
     */
    public boolean stop() {
        if (server != null) {
            server.stop();
            server = null;
            return true;
        } else {
            return false;
        }
    }

    public String getUrl() {
        return String.format("http://localhost:%d/%s/", port, FileManager.getInstance().getScratchDirName());
    }
}
