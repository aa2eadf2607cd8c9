/*
 * Starts WebServer against real HTTP requests: a request whose path names a command goes through
 * the CommandHandler list, while other paths return files from the scratch directory that
 * FileManager fills. Each test starts the server, reads replies with get, and stops it in a
 * finally block so a failed assertion leaves no server running.
 */
package com.galvoto.kiddocode.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvoto.kiddocode.KiddoCodeApplication;
import com.galvoto.kiddocode.storage.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * Reads the whole reply body as UTF-8: the \A delimiter matches only at the start of input, so
     * next() returns everything, and an empty body gives "".
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    @Test
    public void answersHandlerRequestsAndServesPageFiles() throws Exception {
        // unrelated answers null for every request and comes first in the list, so the expected
        // reply shows that a null answer lets the next handler reply.
        CommandHandler unrelated = (parts, parameters) -> null;
        // For devGetVariable/score?x=7 the reply is score=L1/7: parts[3] is score, lessonId comes
        // from the server's default parameter map and x from the query string.
        CommandHandler variables = (parts, parameters) ->
                parts[2].equals("devGetVariable") ? parts[3] + "=" + parameters.get("lessonId") + "/" + parameters.get("x") : null;
        WebServer server = new WebServer(KiddoCodeApplication.getAppContext(), Arrays.asList(unrelated, variables),
                Collections.singletonMap("lessonId", "L1"));
        File page = new File(FileManager.getInstance().getScratchDir(), "index.html");
        page.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write("<html>page</html>".getBytes("UTF-8"));
        }

        server.start();
        try {
            String base = server.getUrl();
            assertEquals("score=L1/7", get(base + "devGetVariable/score?x=7"));
            assertEquals("<html>page</html>", get(base + "index.html"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void servesTheBlocklyPageCopiedFromTheAssets() throws Exception {
        assertTrue(FileManager.getInstance().copyWebAssets(KiddoCodeApplication.getAppContext().getAssets()));
        WebServer server = new WebServer(KiddoCodeApplication.getAppContext(), Collections.emptyList(), Collections.emptyMap());

        server.start();
        try {
            assertTrue(get(server.getUrl() + "index.html").contains("<script src=\"blockly/blockly.min.js\">"));
            assertTrue(get(server.getUrl() + "blockly/blockly.min.js").contains("root.Blockly = factory()"));
        } finally {
            server.stop();
        }
    }
}
