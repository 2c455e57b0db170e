/*
 * A plain data holder with one shared empty instance for unknown episodes. CacheStatus pairs each
 * list state with a string resource, so a screen turns a status into text through getLabel.
 */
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
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        /**
         * A string resource id, resolved against the given context on each call.
         */
        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text an episode screen shows for the status.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * One instance stands for every unknown episode, so writing its fields would change what every
     * such lookup returns.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The file's name inside the cache directory; empty until a download is started.
     */
    public String fileName = "";
    /**
     * True while the downloaded file is there to play offline.
     */
    public boolean available;
    /**
     * A new item starts as NONE with a saved position of 0.
     */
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
