/*
 * Checks the external storage state, which gates use of the audio cache and the starting of
 * downloads.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.os.Environment;

/**
 * Whether the external storage, where the audio cache keeps its downloads, can be used.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True while the external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only, unmounted and shared states all report false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads are written to the external storage, so queued downloads may start only while it
     * is mounted for writing.
     */
    public static boolean isDownloadAllowed() {
        return isExternalStorageAvailable();
    }
}
