/*
 * Reads the title, artist, album and year tags of an audio file at a remote uri, on the task's
 * background thread. The file is read through a MediaMetadataRetriever that is always released,
 * whether reading succeeds or fails. Any failure, and a file with none of the four tags, yield
 * TrackInfo2.empty() rather than null.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a remote uri.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        // Starting from the empty value means a failed read still hands the listener a non-null
        // result.
        TrackInfo2 trackInfo = TrackInfo2.empty();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, so no extra request headers go out with the fetch.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            trackInfo = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Release has its own try so that a failure while releasing cannot discard tags that
            // were already read.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trackInfo;
    }

    /**
     * Title, artist, album and year; the title is also the song title. TrackInfo2.empty() when
     * the file has none of them.
     */
    static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
        TrackInfo2 trackInfo = new TrackInfo2();
        trackInfo.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        trackInfo.songTitle = trackInfo.title;
        // For example, a stream with no tags at all gives four empty strings here and returns the
        // shared empty value, not a blank object.
        if (trackInfo.title.isEmpty() && trackInfo.artist.isEmpty() && trackInfo.album.isEmpty() && trackInfo.year.isEmpty()) {
            return TrackInfo2.empty();
        }
        return trackInfo;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become "" and present ones lose surrounding spaces, so the isEmpty checks
        // above never meet null.
        return value != null ? value.trim() : "";
    }
}
