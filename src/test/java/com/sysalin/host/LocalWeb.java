/*
 * Stands in for the web servers that the downloads reach: a JDK HttpServer on 127.0.0.1 that
 * serves one body at /data and /chunked and answers 404 elsewhere.
 */
package com.sysalin.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class LocalWeb {
    private LocalWeb() {
    }

    /**
     * Returns the server already started; the caller owns it and must stop it, as
     * HttpDownloaderTest's tearDown does with stop(0).
     */
    public static HttpServer serve(byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, so url() has to read the actual one back from
        // the server's address; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /chunked sends the same body with chunked transfer encoding, so with no Content-Length.
            boolean chunked = exchange.getRequestURI().getPath().equals("/chunked");
            boolean found = chunked || exchange.getRequestURI().getPath().equals("/data");
            // In sendResponseHeaders a length of 0 selects chunked encoding and -1 means no body,
            // so the 7000-byte test body goes out on /data with Content-Length 7000, on /chunked
            // in chunks, and a 404 carries nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, chunked ? 0 : found ? body.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (found) {
                    os.write(body);
                }
            } catch (IOException e) {
                // the client stopped reading, as an aborted download does
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // The path is appended as given, so it must start with a slash, as in "/data".
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
