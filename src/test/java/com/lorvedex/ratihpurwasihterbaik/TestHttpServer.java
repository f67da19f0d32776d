/*
 * Serves one fixed body on a free local port so download tests can fetch it by url(path) and count
 * requests. The path prefix picks a 404, an HTML type or a held response, and one latch opened by
 * release() or close() frees every held response.
 */
package com.lorvedex.ratihpurwasihterbaik;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the download tests. "/slow/..." sends its first part, then
 * holds the rest until release() is called.
 */
final class TestHttpServer implements AutoCloseable {
    /**
     * Counts every request, 404s included; atomic because the handler runs on the server's thread
     * while tests read it.
     */
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;
    private final CountDownLatch released = new CountDownLatch(1);

    TestHttpServer(byte[] body, String contentType) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                path.startsWith("/page") ? "text/html; charset=utf-8" : contentType);
            send(exchange, body, path.startsWith("/slow"));
        });
        server.start();
    }

    private void send(HttpExchange exchange, byte[] body, boolean slow) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A slow response sends the first half, for example 500 of 1000 bytes, then the other
            // 500 once released; Content-Length already announced the full size.
            int first = slow ? body.length / 2 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (slow) {
                // await returns after 20 seconds even without release, and the rest is then
                // written anyway.
                released.await(20, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (InterruptedException | IOException e) {
            exchange.close();
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        released.countDown();
    }

    @Override
    public void close() {
        // Releasing first lets any held /slow handler finish before the server stops with no grace
        // delay.
        release();
        server.stop(0);
    }

    static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Position-dependent bytes: 0 gives 7, 1 gives 38, and the pattern repeats every 256
            // bytes.
            body[i] = (byte) (i * 31 + 7);
        }
        return body;
    }
}
