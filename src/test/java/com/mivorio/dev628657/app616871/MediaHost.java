/*
 * Serves canned HTTP responses from localhost: put registers a body and content type under a path,
 * url builds the matching address, close stops the server. Each request looks up its URI path and
 * answers 200 with the body, or 404 with none. When hold is set, request threads first wait on it
 * up to 20 s, so a test can keep a download pending.
 */
package com.mivorio.dev628657.app616871;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server for tests, on localhost only: serves the bodies put under a path, 404
 * otherwise. Port 8765 is the one the app's audio arrays name; 0 picks a free one.
 */
final class MediaHost implements AutoCloseable {
    private final HttpServer server;
    /**
     * Keyed by request path; concurrent because handler threads read while the test writes.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /** While set, answers wait until it is counted down. */
    volatile CountDownLatch hold;

    MediaHost(int port) throws IOException {
        // Bound to the loopback address only; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A cached pool lets other requests be answered while one waits on hold.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Read once, so a latch cleared between the check and the await cannot become null.
            CountDownLatch latch = hold;
            if (latch != null) {
                try {
                    // After 20 s, or on interruption, the request goes on and is answered anyway.
                    latch.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // Length -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    MediaHost put(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
        return this;
    }

    MediaHost put(String path, String contentType, String body) {
        return put(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        // Uses the bound port, so a server created with port 0 still gives working URLs.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
