/*
 * Both methods take the episode's uri, so the adapter can draw its rows without knowing how the
 * cache stores them.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * What the playlist adapter reads from the cache for each row: the episode's status and its
 * saved play position. AudioCacheService is one.
 */
public interface CacheSnapshot {

    CacheItem.CacheStatus getStatus(String fromUri);

    /**
     * The saved play position in seconds, or -1 when none is known.
     */
    int getProgress(String fromUri);
}
