/*
 * Serves the files under stubs/site over HTTP on localhost:8765, started at most once per JVM from
 * a static field. Each request path is mapped to a file under that folder and sent whole, with its
 * probed content type.
 */
package com.mivorio.dev483435.app956671;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the stand-in content site (stubs/site) on localhost:8765, as the README's command does.
 */
public final class Site {

    public static final String ROOT = "http://localhost:8765/";
    /**
     * Stays null if the port was taken, so a later start() tries to bind again.
     */
    private static HttpServer server;

    private Site() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final Path root = Paths.get("stubs/site").toAbsolutePath();
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        } catch (BindException e) {
            // Already served, by the README's command or another test run.
            return;
        }
        server.createContext("/", exchange -> {
            // The leading "/" is dropped so the path resolves under root; normalize() folds ".."
            // segments.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // Anything resolving outside root, such as "/../x", or that is not a regular file gets
            // 404 with length -1, meaning no body.
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String type = Files.probeContentType(file);
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            // The length is the exact byte count, so the whole file is sent in one fixed-length
            // response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
