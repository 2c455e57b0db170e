/*
 * Runs each status-page task against a JDK HttpServer on a free loopback port that serves canned
 * pages at the paths the tasks request. One shared DownloadListener2 collects what the tasks
 * report. The stream URL is /live on that server: each task is executed with it and waited on with
 * get, and then the main looper is idled so the listener callbacks run before the assertions.
 * results and errors fill in call order, so a test running two tasks reads index 0 and then index
 * 1.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The live-stream kinds of TrackInfoTask read their server's status page: Shoutcast's /7.html
 * (Downloader), Shoutcast 2's /stats (ShoutcastInfoTask) and Icecast's /status-json.xsl
 * (StreamInfoTask).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamStatusPagesTest {

    private HttpServer server;
    private String stream;
    private final List<TrackInfo2> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /**
     * Answers every request under the path with status 200 and the page as UTF-8, sending the byte
     * length as the content length. Serving the same path again needs removeContext first, because
     * createContext rejects a duplicate path.
     */
    private void serve(String path, String page) {
        server.createContext(path, exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        // A delay of zero stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void run(TrackInfoTask<String> task) throws Exception {
        task.execute(stream).get();
        // The listener results only show up after the main looper is idled, so get alone is not
        // enough.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Errors are stored as the URI, a space and the code, so a single string compares both.
     */
    private final Downloader.DownloadListener2 listener = new Downloader.DownloadListener2() {
        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            results.add(trackInfo);
        }

        @Override
        public void onError(String uri, int errorCode) {
            errors.add(uri + " " + errorCode);
        }
    };

    @Test
    public void downloaderReadsShoutcastStatusLine() throws Exception {
        // The comma-separated body is read field by field: current listeners 12, online 1, peak
        // 40, max 100, unique 9 and bitrate 128. Everything after that, commas included, becomes
        // the song title.
        serve("/7.html", "<html><body>12,1,40,100,9,128,Choir - Amazing Grace, live</body></html>");
        run(new Downloader(listener));

        TrackInfo2 info = results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Choir - Amazing Grace, live", info.getSongTitle());
        assertEquals(0, errors.size());
    }

    @Test
    public void downloaderReportsPagesItCannotReadOrFetch() throws Exception {
        // The first run finds no status fields and is expected to report -3. Once the context is
        // removed the server answers 404 and the second run is expected to report -1. Both runs
        // still call onTrackInfo, with null.
        serve("/7.html", "<html><body>Not a status page</body></html>");
        run(new Downloader(listener));
        server.removeContext("/7.html");
        run(new Downloader(listener));

        assertEquals(stream + " -3", errors.get(0));
        assertEquals(stream + " -1", errors.get(1));
        assertNull(results.get(0));
        assertNull(results.get(1));
    }

    @Test
    public void shoutcastInfoTaskReadsStatsXml() throws Exception {
        // STREAMSTATUS 0 is expected to give online 0, and the entity in SONGTITLE is decoded to a
        // plain ampersand.
        serve("/stats", "<?xml version=\"1.0\"?><SHOUTCASTSERVER><CURRENTLISTENERS>3</CURRENTLISTENERS>"
                + "<PEAKLISTENERS>7</PEAKLISTENERS><MAXLISTENERS>50</MAXLISTENERS><UNIQUELISTENERS>2</UNIQUELISTENERS>"
                + "<BITRATE>64</BITRATE><STREAMSTATUS>0</STREAMSTATUS><SONGTITLE>Sermon &amp; Hymn</SONGTITLE></SHOUTCASTSERVER>");
        run(new ShoutcastInfoTask(listener));

        TrackInfo2 info = results.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Sermon & Hymn", info.getSongTitle());
    }

    @Test
    public void streamInfoTaskReadsTheStreamsIcecastSource() throws Exception {
        // The task must pick the source whose listenurl path matches the stream's path, even
        // though it carries no port, and ignore the other source. Its artist and title are joined
        // with a dash.
        serve("/status-json.xsl", "{\"icestats\":{\"source\":["
                + "{\"listenurl\":\"http://127.0.0.1/other\",\"listeners\":1,\"title\":\"Other\"},"
                + "{\"listenurl\":\"http://127.0.0.1/live\",\"listeners\":5,\"listener_peak\":8,\"bitrate\":96,"
                + "\"artist\":\"Choir\",\"title\":\"Psalm 23\"}]}}");
        run(new StreamInfoTask(listener));
        server.removeContext("/status-json.xsl");
        // When every source is another mount, the result is expected to be marked offline rather
        // than reported as an error.
        serve("/status-json.xsl", "{\"icestats\":{\"source\":[{\"listenurl\":\"http://127.0.0.1/a\"},{\"listenurl\":\"http://127.0.0.1/b\"}]}}");
        run(new StreamInfoTask(listener));

        TrackInfo2 live = results.get(0);
        // A matched source counts as online.
        assertEquals(1, live.online);
        assertEquals(5, live.currentListeners);
        assertEquals(8, live.peakListeners);
        assertEquals(96, live.bitrate);
        assertEquals("Choir - Psalm 23", live.getSongTitle());
        assertEquals(0, results.get(1).online);
    }
}
