/*
 * Supplies the feed reading for PlaylistsFragmentBase. readFeed fetches the address over HTTP,
 * rejects any response but 200, and hands the body to an XML pull parser. parseItems walks the
 * parser's events once. It opens a FeedItem at each item or entry start tag, fills it from the
 * child elements, and adds it at the matching end tag. Exceptions escape to the caller.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads an RSS feed (or an Atom feed) over HTTP and reads each item's title, date, description,
 * link and image.
 */
public class PlaylistsFragment extends PlaylistsFragmentBase {

    @Override
    protected List<RSSActivityBase.FeedItem> readFeed(String url, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each timeout is 15 seconds. Exceeding one throws an exception that, like the others
            // here, becomes the load's error message.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A 404, for example, gives a message such as "404 Not Found".
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML itself.
                parser.setInput(in, null);
                // Only "rss", in any case, selects item. Any other type, null included, parses
                // Atom entries.
                return parseItems(parser, "RSS".equalsIgnoreCase(type) ? "item" : "entry");
            } finally {
                in.close();
            }
        } finally {
            // Runs after the stream is closed, on success or failure.
            connection.disconnect();
        }
    }

    /**
     * Reads every itemTag element ("item" in RSS, "entry" in Atom). Element names are matched
     * without their namespace prefix, so content:encoded gives the description and media:thumbnail
     * the image where the item has no description or image enclosure.
     */
    private static List<RSSActivityBase.FeedItem> parseItems(XmlPullParser parser, String itemTag) throws Exception {
        List<RSSActivityBase.FeedItem> items = new ArrayList<>();
        RSSActivityBase.FeedItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The end tag of the open item completes it. An end tag of that name with no item open
            // is ignored.
            if (event == XmlPullParser.END_TAG && item != null && itemTag.equals(localName(parser))) {
                items.add(item);
                item = null;
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = localName(parser);
            if (name.equals(itemTag)) {
                item = new RSSActivityBase.FeedItem();
            } else if (item == null) {
                // Elements before the first item, such as the channel's own title and link, are
                // skipped because no item is open.
                continue;
            } else if (name.equals("title")) {
                // nextText moves the parser to the element's end tag. A second title in the same
                // item replaces the first.
                item.title = parser.nextText().trim();
            } else if (name.equals("link")) {
                // Atom gives the address in href, RSS as the element's text.
                String href = parser.getAttributeValue(null, "href");
                item.link = href != null ? href : parser.nextText().trim();
            } else if (name.equals("pubDate") || name.equals("published") || name.equals("updated")) {
                // The first date element wins, so an Atom entry keeps whichever of published and
                // updated comes first.
                if (item.date == null) {
                    item.date = parser.nextText().trim();
                }
            } else if (name.equals("description") || name.equals("summary") || name.equals("encoded")) {
                String text = parser.nextText().trim();
                // The text is always read, which moves the parser past it. It only fills a
                // description still missing or empty, so content:encoded after a non-empty RSS
                // description is dropped.
                if (item.description == null || item.description.isEmpty()) {
                    item.description = text;
                }
            } else if (name.equals("enclosure") || name.equals("thumbnail")) {
                String mime = parser.getAttributeValue(null, "type");
                // Image enclosures and untyped thumbnails qualify, while an audio enclosure, say
                // of type audio/mpeg, is passed over. The first image found is kept.
                if (item.image == null && (mime == null || mime.startsWith("image/"))) {
                    item.image = parser.getAttributeValue(null, "url");
                }
            }
        }
        return items;
    }

    private static String localName(XmlPullParser parser) {
        String name = parser.getName();
        // With no colon, indexOf gives -1 and the whole name is kept. media:thumbnail becomes
        // thumbnail.
        return name.substring(name.indexOf(':') + 1);
    }
}
