/*
 * Fetches the Icecast status page as JSON, finds the stream's source in it and copies that
 * source's counts and title into a TrackInfo2. A result whose source was not found keeps
 * TrackInfo2's default values. Download and parse failures give the listener null.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;

/**
 * Reads a live stream's status from an Icecast server's status page (/status-json.xsl): the
 * source whose listen address ends with the stream's mount, or the only one. A stream whose
 * source is missing is offline. The listener gets null when the page can't be had or read.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        try {
            String page = Downloader.download(Downloader.serverAddress(uris[0], "/status-json.xsl"));
            return parse(page, new URL(uris[0]).getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static TrackInfo2 parse(String page, String mount) throws Exception {
        JSONObject icestats = new JSONObject(page).getJSONObject("icestats");
        // The status page lists several sources as an array but a single one as an object; both
        // forms end up in one array here, which is empty when there is neither.
        JSONArray sources = icestats.optJSONArray("source");
        if (sources == null) {
            sources = new JSONArray();
            if (icestats.optJSONObject("source") != null) {
                sources.put(icestats.getJSONObject("source"));
            }
        }
        JSONObject source = null;
        for (int i = 0; i < sources.length(); i++) {
            JSONObject candidate = sources.getJSONObject(i);
            // A lone source is taken whatever its address; among several, a mount of "" or "/"
            // never matches, so such a stream stays offline.
            if (sources.length() == 1 || (mount.length() > 1 && candidate.optString("listenurl").endsWith(mount))) {
                source = candidate;
                break;
            }
        }
        TrackInfo2 trackInfo = new TrackInfo2();
        if (source != null) {
            trackInfo.online = 1;
            trackInfo.currentListeners = source.optInt("listeners");
            // Unique listeners take the same listeners value.
            trackInfo.uniqueListeners = source.optInt("listeners");
            trackInfo.peakListeners = source.optInt("listener_peak");
            trackInfo.maxListeners = source.optInt("max_listeners");
            // Without a bitrate field, audio_bitrate is scaled down by 1000, e.g. 128000 gives
            // 128; with neither field the result is 0.
            trackInfo.bitrate = source.optInt("bitrate", source.optInt("audio_bitrate") / 1000);
            String title = source.optString("title");
            String artist = source.optString("artist");
            // Artist "A" and title "T" give "A - T"; when one is empty the other stands alone, and
            // when both are empty the result is "".
            trackInfo.songTitle = artist.length() > 0 && title.length() > 0 ? artist + " - " + title : artist + title;
        }
        return trackInfo;
    }
}
