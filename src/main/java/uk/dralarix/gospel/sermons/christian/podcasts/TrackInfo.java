/*
 * Plain public string fields that callers fill in directly, plus one shared instance that empty()
 * hands out.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * A track's tags as the track-info dialog shows them. Missing tags are empty strings.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * The shared "no tags" value. Compared by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
