/*
 * Adds a stream server's status counters and the current song to the tag fields, with its own
 * shared empty instance kept apart from TrackInfo's.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * What a TrackInfoTask finds: a file's tags (from TrackInfo) or a live stream's status page
 * (whether the server is online, its listeners, bitrate and the song now playing).
 */
public class TrackInfo2 extends TrackInfo {

    /**
     * This is a different object from TrackInfo.empty(), so a reference check against one never
     * matches the other.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /**
     * Non-zero while the stream's source is connected.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbps.
     */
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it; other code reads it through
     * getSongTitle.
     */
    String songTitle = "";

    /**
     * The song now playing on a stream, or a file's title tag; empty when not known.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The shared "nothing found" value. Compared by reference.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
