package com.mivorio.dev546104.app988566;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio screens' remote tracks on this machine, http://localhost:8080/ as the module arrays
 * name it: every file is a recording of the given length and "/7.html" the live stream's status
 * page. While holding, a recording stops halfway until released.
 */
final class MediaServer {

    /**
     * Both latches open once and stay open, so after release every held request goes straight
     * through.
     */
    final CountDownLatch halfSent = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because the test thread sets it while server threads read it on each request.
     */
    volatile boolean holding;
    private final HttpServer server;

    MediaServer(final String statusPage, final int length) throws IOException {
        // A fixed port, so construction throws IOException if another process already holds it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = page ? ("<html><body>" + statusPage + "</body></html>").getBytes("UTF-8") : new byte[length];
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // With holding set and length 3000, first is 1500; the status page is always sent
            // whole.
            int first = holding && !page ? length / 2 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (first < body.length) {
                halfSent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(body, first, body.length - first);
            }
            exchange.close();
        });
        server.start();
    }

    void stop() {
        release.countDown();
        server.stop(0);
    }
}
