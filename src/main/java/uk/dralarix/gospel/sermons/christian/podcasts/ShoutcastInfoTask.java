/*
 * Fetches the stats page from the stream's server as text and walks it with a pull parser. Each
 * known child element of SHOUTCASTSERVER is copied into a TrackInfo2. Any download or parse
 * failure gives the listener null rather than an empty result.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads a live stream's status from a Shoutcast 2 server's statistics page (/stats?sid=1, XML).
 * The listener gets null when the page can't be had or read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        try {
            return parse(Downloader.download(Downloader.serverAddress(uris[0], "/stats?sid=1")));
        } catch (Exception e) {
            e.printStackTrace();
            // Null here, unlike the empty result of the file-tag readers, lets the listener tell
            // an unreachable server apart from an empty one.
            return null;
        }
    }

    /**
     * Reads the SHOUTCASTSERVER element's CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS,
     * MAXLISTENERS, UNIQUELISTENERS, BITRATE and SONGTITLE; null without that element.
     */
    static TrackInfo2 parse(String page) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(page));
        TrackInfo2 trackInfo = null;
        // name holds the element whose text is being read and is cleared at each end tag, so
        // whitespace between elements is never taken as a value.
        String name = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                name = parser.getName();
                if ("SHOUTCASTSERVER".equals(name)) {
                    // Fields read before this element are dropped, and a second SHOUTCASTSERVER
                    // element starts over with a fresh object.
                    trackInfo = new TrackInfo2();
                }
            } else if (event == XmlPullParser.END_TAG) {
                name = null;
            } else if (event == XmlPullParser.TEXT && trackInfo != null && name != null) {
                String text = parser.getText().trim();
                // Whitespace inside SHOUTCASTSERVER arrives under that name and falls through to
                // default, as do unknown elements.
                switch (name) {
                    // A non-numeric count throws NumberFormatException, which ends the parse and
                    // makes the listener get null.
                    case "CURRENTLISTENERS": trackInfo.currentListeners = Integer.parseInt(text); break;
                    case "STREAMSTATUS": trackInfo.online = Integer.parseInt(text); break;
                    case "PEAKLISTENERS": trackInfo.peakListeners = Integer.parseInt(text); break;
                    case "MAXLISTENERS": trackInfo.maxListeners = Integer.parseInt(text); break;
                    case "UNIQUELISTENERS": trackInfo.uniqueListeners = Integer.parseInt(text); break;
                    case "BITRATE": trackInfo.bitrate = Integer.parseInt(text); break;
                    case "SONGTITLE": trackInfo.songTitle = text; break;
                    default: break;
                }
            }
        }
        return trackInfo;
    }
}
