/*
 * Tests call start(), register each path with serve, pass url(path) to the code under test, read
 * accept for the headers it sent, and call stop(). Each exchange runs on the daemon executor, as
 * does the two-minute timer. The latch form of serve lets a test hold a response partway, after
 * its first bytes.
 */
package com.dravotra.djopusapakahitucinta.offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP server on 127.0.0.1 (a free port) for tests: serves given bytes with a given
 * Content-Type per path, and 404 for any other path. It stops on stop(), and by itself after two
 * minutes at the latest.
 */
final class TestHttpServer {

    private final HttpServer server;
    /**
     * Daemon threads keep a forgotten server or its timer from holding the JVM open.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TestHttpServer");
        thread.setDaemon(true);
        return thread;
    });
    /** The Accept header of the last request, by path. */
    final Map<String, String> accept = new ConcurrentHashMap<>();

    private TestHttpServer() throws IOException {
        // Port 0 binds any free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(executor);
        server.start();
        // The timer shares the executor, so shutdownNow in stop interrupts its sleep and it
        // returns without stopping again.
        executor.execute(() -> {
            try {
                Thread.sleep(120_000);
            } catch (InterruptedException e) {
                return;
            }
            stop();
        });
    }

    static TestHttpServer start() throws IOException {
        return new TestHttpServer();
    }

    String url(String path) {
        // The real port is read from the bound address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, String contentType, byte[] body) {
        serve(path, contentType, body, body.length, null);
    }

    /**
     * Sends the first bytes of the body, then waits (10 s at most) for the latch before the rest.
     */
    void serve(String path, String contentType, byte[] body, int first, CountDownLatch rest) {
        server.createContext(path, exchange -> {
            try (HttpExchange e = exchange; OutputStream out = e.getResponseBody()) {
                // String.valueOf stores "null" when there is no Accept header, because
                // ConcurrentHashMap rejects null values.
                accept.put(path, String.valueOf(e.getRequestHeaders().getFirst("Accept")));
                e.getResponseHeaders().set("Content-Type", contentType);
                // Content-Length is always the full body length, so a client reading a paused
                // response sees only part of the body until the rest is sent.
                e.sendResponseHeaders(200, body.length);
                out.write(body, 0, first);
                out.flush();
                if (rest != null) {
                    // The result of await is ignored: after 10 s the rest is written even if the
                    // latch never opened.
                    rest.await(10, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
    }

    void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
        executor.shutdownNow();
    }
}
