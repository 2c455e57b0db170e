package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the episode's uri in AudioCacheMap: the name of its file
 * in the cache directory, whether that file is there, its status in the list and the saved play
 * position.
 */
public class CacheItem {

    /**
     * What the list shows for an episode. The names travel as text in STATUS_CHANGE broadcasts
     * and are read back with valueOf.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED;

        /**
         * The text an episode screen shows for the status; empty for NONE, READY and STOPPED.
         */
        public String getLabel(Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                default:
                    return "";
            }
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The file's name inside the cache directory; empty until a download is started.
     */
    public String fileName = "";
    /**
     * True while the downloaded file is there to play offline.
     */
    public boolean available;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The saved play position in seconds.
     */
    public int progress;

    /**
     * The shared item returned for an episode the cache does not know. Compared by reference.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
