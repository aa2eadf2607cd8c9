package com.galvoto.kiddocode.standin;

import com.galvoto.kiddocode.util.AppPreferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** The stand-in web service for tests, on its own copy of stubs/server-data. */
public final class StandInData {
    private StandInData() {
    }

    /** A fresh copy of stubs/server-data, which the server writes into. */
    public static Path copy() throws IOException {
        Path data = Files.createTempDirectory("standin");
        Path source = Paths.get("stubs/server-data");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                if (Files.isRegularFile(path)) {
                    Path target = data.resolve(source.relativize(path).toString());
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target);
                }
        }
        return data;
    }

    /** Starts the server on a free loopback port and points the app's serverBaseUrl setting at it. */
    public static WebServiceStandIn start(Path data) throws IOException {
        WebServiceStandIn server = new WebServiceStandIn(0, data.toFile());
        server.start();
        AppPreferences.getInstance().putPreference("serverBaseUrl", "http://127.0.0.1:" + server.getListeningPort());
        return server;
    }
}
