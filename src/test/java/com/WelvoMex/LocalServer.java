package com.WelvoMex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The network items of the screens' playlists, served on this machine (localhost:8765): the live
 * stream /live with its status line /7.html, the remote list /list.m3u with the files it
 * names, and /slow.wav, a file that starts only after half a second.
 */
final class LocalServer {
    static final String STATUS_LINE = "7,1,12,100,5,128,Evening News";
    private static HttpServer server;

    private LocalServer() {
    }

    static synchronized void start() throws IOException {
        // Only the first call in a JVM builds the server; later calls return at once.
        if (server != null) return;
        // Every audio path serves these same tone bytes.
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/tone_low.wav"));
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        } catch (BindException e) {
            return; // another run on this machine already serves them
        }
        serve("/live", "audio/wav", tone);
        serve("/remote1.wav", "audio/wav", tone);
        serve("/remote2.wav", "audio/wav", tone);
        serve("/slow.wav", "audio/wav", tone);
        serve("/7.html", "text/html", ("<html><body>" + STATUS_LINE + "</body></html>").getBytes(StandardCharsets.UTF_8));
        // The first entry is relative and must resolve against the list's URL; the second is
        // already absolute.
        serve("/list.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:2,Remote one\nremote1.wav\n"
                + "#EXTINF:2,Remote two\nhttp://localhost:8765/remote2.wav\n").getBytes(StandardCharsets.UTF_8));
        server.start();
    }

    private static void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // The half-second delay gives a test time to cancel the download before any bytes are
            // sent.
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact body length is sent as Content-Length, so the client knows where the file
            // ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
