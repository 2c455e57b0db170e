/*
 * Stand-in for the podcast host: the servers that serve the app's podcast feeds and their audio
 * can't be had, so this small HTTP server serves the files under stubs/www/ on this machine, at
 * http://127.0.0.1:8089/<path under stubs/www>. The feed addresses in the app's resources
 * (R.array.PodcastN_track_files) point at it.
 *
 * Standalone: java stubs/java/uk/dralarix/gospel/sermons/christian/podcasts/stubs/PodcastHost.java
 * (from the project root; an optional argument names another www folder). Tests start it in
 * process with PodcastHost.start() and stop it with stop().
 */
package uk.dralarix.gospel.sermons.christian.podcasts.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PodcastHost {

    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 8089;

    private final HttpServer server;

    private PodcastHost(HttpServer server) {
        this.server = server;
    }

    /**
     * Serves stubs/www of the working directory (the project root).
     */
    public static PodcastHost start() throws IOException {
        return start(Paths.get("stubs", "www"));
    }

    public static PodcastHost start(Path root) throws IOException {
        final Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
        server.createContext("/", exchange -> {
            try {
                serve(base, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return new PodcastHost(server);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * GET and HEAD of a file under the root, with its Content-Type and Content-Length; anything
     * else is 404 (no such file) or 405.
     */
    private static void serve(Path base, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        URI uri = exchange.getRequestURI();
        Path file = base.resolve(uri.getPath().substring(1)).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        // A Range header is never read: every GET gets status 200 and the whole file, where an
        // HTTP server that supports ranges answers 206 with only the part asked for.
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml") || name.endsWith(".rss")) {
            return "application/rss+xml; charset=utf-8";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (name.endsWith(".json")) {
            return "application/json";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        Path root = args.length > 0 ? Paths.get(args[0]) : Paths.get("stubs", "www");
        start(root);
        System.out.println("Podcast host stand-in serving " + root.toAbsolutePath() + " at http://" + ADDRESS + ":" + PORT + "/");
    }
}
