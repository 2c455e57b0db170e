/*
 * Stand-in for the radio station of Radio129560: its stream server can't be had, so this small
 * Icecast-like HTTP server on this machine plays its part, at http://127.0.0.1:8000/. It serves
 * the live stream at /live (silent MP3 frames, sent as long as the listener stays) and the
 * server's status page /status-json.xsl, which StreamInfoTask reads: the song now playing, the
 * listeners (the connections to /live now, and the most at once), the bitrate. Off the air, the
 * status page lists no source and /live answers 404. The stream address in the app's resources
 * (R.array.Radio129560_track_files) points at it.
 *
 * Standalone: java stubs/java/uk/dralarix/gospel/sermons/christian/podcasts/stubs/RadioStation.java
 * (from the project root). Tests start it in process with RadioStation.start() (or
 * startOffAir()) and stop it with stop().
 */
package uk.dralarix.gospel.sermons.christian.podcasts.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioStation {

    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 8000;
    public static final String MOUNT = "/live";

    public static final String ARTIST = "Grace Chapel Choir";
    public static final String TITLE = "Amazing Grace";
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 100;

    /**
     * One MPEG-1 Layer III frame, 128 kbps at 44.1 kHz, of silence: its header and zeros. A frame
     * holds 26 ms of sound.
     */
    private static final byte[] SILENT_FRAME = new byte[417];
    private static final int FRAME_MILLIS = 26;

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    private final HttpServer server;
    private final boolean onAir;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();

    private RadioStation(boolean onAir) throws IOException {
        this.onAir = onAir;
        server = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
        // Each listener holds its connection, so each gets a thread of its own (a daemon, so an
        // idle one keeps no JVM alive).
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RadioStation");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * On the air: the stream plays and the status page lists its source.
     */
    public static RadioStation start() throws IOException {
        return new RadioStation(true);
    }

    /**
     * Off the air: the server answers, but no source is connected.
     */
    public static RadioStation startOffAir() throws IOException {
        return new RadioStation(false);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/status-json.xsl".equals(path)) {
            byte[] body = statusJson().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else if (MOUNT.equals(path) && onAir) {
            stream(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private String statusJson() {
        if (!onAir) {
            // Off the air the icestats object holds only host, whereas Icecast's own status page
            // also lists fields such as admin, location and server_id.
            return "{\"icestats\":{\"host\":\"" + ADDRESS + "\"}}";
        }
        return "{\"icestats\":{\"host\":\"" + ADDRESS + "\",\"source\":{"
                + "\"listenurl\":\"http://" + ADDRESS + ":" + PORT + MOUNT + "\","
                + "\"server_name\":\"Gospel Radio\","
                + "\"artist\":\"" + ARTIST + "\",\"title\":\"" + TITLE + "\","
                + "\"bitrate\":" + BITRATE + ","
                + "\"listeners\":" + listeners.get() + ","
                + "\"listener_peak\":" + peakListeners.get() + ","
                + "\"max_listeners\":" + MAX_LISTENERS + "}}}";
    }

    /**
     * Sends silent frames at the pace they play until the listener hangs up (or a HEAD request,
     * which gets the headers alone).
     */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Gospel Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // The stream starts at playing pace from the first frame, without the burst of buffered
        // audio Icecast sends on connect by default, and never inserts ICY metadata, even for a
        // listener that sends Icy-MetaData: 1, which Icecast answers with icy-metaint and
        // in-stream title blocks.
        exchange.sendResponseHeaders(200, 0);
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(SILENT_FRAME);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener has gone
        } finally {
            listeners.decrementAndGet();
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Radio station stand-in on the air at http://" + ADDRESS + ":" + PORT + MOUNT
                + " (status: /status-json.xsl)");
    }
}
