/*
 * doInBackground turns the stream uri into its server's /7.html address, downloads the page and
 * parses it, noting in errorCode which step failed. onPostExecute reports that code to a
 * DownloadListener2 before passing the result on to the base class; the uri and errorCode fields
 * carry it from one method to the other. The static serverAddress, download and parse also work on
 * their own.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a live stream's Shoutcast status page (the server's /7.html) and reads it: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and song
 * title, comma separated. When the page can't be had or read, the listener gets null, and a
 * DownloadListener2 is first told the stream's uri and why.
 */
public class Downloader extends TrackInfoTask<String> {

    public interface DownloadListener2 extends TrackInfoTask.Listener {
        /**
         * @param uri       the stream whose status page failed
         * @param errorCode ERROR_DOWNLOAD, ERROR_ADDRESS or ERROR_PAGE
         */
        void onError(String uri, int errorCode);
    }

    /**
     * The page could not be downloaded.
     */
    static final int ERROR_DOWNLOAD = -1;
    /**
     * The stream's uri is not an http address.
     */
    static final int ERROR_ADDRESS = -2;
    /**
     * The page is not a status page.
     */
    static final int ERROR_PAGE = -3;

    /**
     * Non-greedy and DOTALL: takes the first body's content across line breaks, whatever the tag's
     * case or attributes.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private String uri;
    private int errorCode;

    public Downloader(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        // Only the first uri is used; calling with none throws ArrayIndexOutOfBoundsException.
        uri = uris[0];
        String page;
        try {
            page = download(serverAddress(uri, "/7.html"));
        } catch (MalformedURLException e) {
            // serverAddress throws MalformedURLException both for an unreadable uri and a non-http
            // scheme; it is caught before IOException, its parent.
            errorCode = ERROR_ADDRESS;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_DOWNLOAD;
            return null;
        }
        // A downloaded page that doesn't parse is ERROR_PAGE; on success errorCode is left
        // untouched and is not read.
        TrackInfo2 trackInfo = parse(page);
        if (trackInfo == null) {
            errorCode = ERROR_PAGE;
        }
        return trackInfo;
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        // Only a null result is reported, and only to a listener of the sub-interface.
        if (trackInfo == null && listener instanceof DownloadListener2) {
            ((DownloadListener2) listener).onError(uri, errorCode);
        }
        super.onPostExecute(trackInfo);
    }

    /**
     * Reads "3,1,10,100,5,128,Artist - Song" from the page's body; the song title may itself
     * hold commas. Returns null when the page doesn't hold such a line.
     */
    static TrackInfo2 parse(String page) {
        Matcher body = BODY.matcher(page);
        // Without a body tag the whole page is read as the line.
        String line = (body.find() ? body.group(1) : page).trim();
        // The limit of 7 keeps every comma after the sixth inside the title: "3,1,10,100,5,128,A,
        // B" gives the title "A, B".
        String[] fields = line.split(",", 7);
        // Six fields are enough, the title then being ""; fewer, or any non-number among the six,
        // gives null.
        if (fields.length < 6) {
            return null;
        }
        TrackInfo2 trackInfo = new TrackInfo2();
        try {
            trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
            trackInfo.online = Integer.parseInt(fields[1].trim());
            trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
            trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
            trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackInfo.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        trackInfo.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return trackInfo;
    }

    /**
     * The address of a page on the stream's server, e.g. "http://host:8000/;stream.mp3" and
     * "/7.html" give "http://host:8000/7.html".
     */
    static String serverAddress(String streamUri, String page) throws MalformedURLException {
        URL url = new URL(streamUri);
        // Accepts http and https, both starting with "http"; any other scheme counts as an
        // unusable address.
        if (!url.getProtocol().startsWith("http")) {
            throw new MalformedURLException(streamUri);
        }
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), page).toString();
    }

    /**
     * The text at an http address. Status pages are served only to browsers, so it asks as one.
     */
    static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // 15 seconds each to connect and to read.
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(15 * 1000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Any final status but 200 throws, so it counts as ERROR_DOWNLOAD.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The bytes are collected whole and decoded as UTF-8 once, so a character split
                // across two reads stays intact.
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on success and on every failure alike.
            connection.disconnect();
        }
    }
}
