/*
 * Receives the changed entry's uri and its new status.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Told by AudioCacheMap whenever one of its entries changes.
 */
public interface CacheStatusListener {

    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
