/*
 * Keeps one CacheItem per episode uri in an access-ordered LinkedHashMap: every get or put moves
 * that entry to the end, so iteration runs from least to most recently used, and even read-only
 * queries count as use. Setters create an entry on first use, change it only when the value
 * differs, and then notify the status listener. setDownloaded(true) is the only path into trim,
 * which walks from the oldest entry deleting files until the summed sizes fit. toJson and readJson
 * carry the entries to and from a file for the saver, loader and updater services.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, keyed by episode uri, in the order they were last used. Downloaded
 * files live in one directory; once their total size passes the map's size, the least recently
 * used files are deleted and their owners told through the delete callback. Every change is
 * passed to the status listener. All methods are synchronized, because the saver reads the map
 * on its worker thread.
 */
public class AudioCacheMap {

    /**
     * Told when a file was deleted, or could not be deleted, to keep the cache within its size.
     */
    public interface DeleteCallback {
        /**
         * isDeleted is FileDeleteTask's result; the entry for fromUri has already been marked not
         * available, whatever that result is.
         */
        void onDeleted(String fromUri, String toPath, boolean isDeleted);
    }

    /**
     * A map of size zero with no callbacks; AudioCacheService replaces it in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Relative to external storage; getDirectory joins it to
     * Environment.getExternalStorageDirectory() on every call.
     */
    private static final String CACHE_DIRECTORY = "Android/data/uk.dralarix.gospel.sermons.christian.podcasts/files/audio_cache";

    /**
     * Package-private and mutable; while null, trimmed deletions are reported to no one.
     */
    DeleteCallback deleteCallback;
    /**
     * May be null, in which case changed() notifies nobody; it receives the uri and the new
     * status, not the whole item.
     */
    CacheStatusListener statusListener;
    /**
     * The size limit for downloaded files, in megabytes.
     */
    private final int maxSizeMB;
    // access order: the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * A size of 0 makes every completed download delete all other downloaded files that are not
     * playing or paused, since any nonzero total exceeds 0 bytes.
     */
    public AudioCacheMap(int maxSizeMB, DeleteCallback deleteCallback) {
        this.maxSizeMB = maxSizeMB;
        this.deleteCallback = deleteCallback;
    }

    /**
     * True for an episode whose file the cache holds; an entry that is queued, downloading or
     * streamed, or only keeps a saved play position, is not in the cache.
     */
    public synchronized boolean contains(String fromUri) {
        // items.get moves a known entry to the recent end, so even this query shields it from the
        // next trim.
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // A DOWNLOADED status counts even while available is false.
        return item != null && (item.available || item.status == CacheItem.CacheStatus.DOWNLOADED);
    }

    /**
     * Returns CacheItem.empty() for an unknown uri.
     */
    public synchronized CacheItem getItem(String fromUri) {
        // An unknown uri gives CacheItem.empty() rather than null and creates no entry, so queries
        // never grow the map.
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized boolean isDownloaded(String fromUri) {
        // Reads only the available flag; unlike contains it ignores a DOWNLOADED status.
        return getItem(fromUri).available;
    }

    /**
     * The saved play position in seconds, or -1 for an unknown uri.
     */
    public synchronized int getProgress(String fromUri) {
        // containsKey does not change the access order; the get that follows does.
        return fromUri != null && items.containsKey(fromUri) ? items.get(fromUri).progress : -1;
    }

    /**
     * The key the entry is stored under, or "" for an unknown uri.
     */
    public synchronized String getCacheKey(String fromUri) {
        // A known uri is its own key; "" marks an unknown one.
        return fromUri != null && items.containsKey(fromUri) ? fromUri : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getAbsolutePath();
    }

    /**
     * The full path of an entry's file. A name that is not a key is taken as a file name in the
     * cache directory, so the path of a CacheItem's fileName can be asked for too. Returns "" for
     * an entry without a file name.
     */
    public synchronized String getFilePath(String fromUriOrFileName) {
        // Null and empty input give "" before any lookup.
        if (fromUriOrFileName == null || fromUriOrFileName.length() == 0) {
            return "";
        }
        // A string that is a key resolves to its entry's fileName; any other string is taken as
        // the file name itself, so an entry whose fileName is empty gives "".
        String fileName = items.containsKey(fromUriOrFileName) ? items.get(fromUriOrFileName).fileName : fromUriOrFileName;
        return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * A name for the uri's file that no other uri's file gets: the uri's hash in hex, then the
     * name the uri itself suggests, e.g. "1a2b3c4d_episode1.mp3".
     */
    public String generateFileName(String fromUri) {
        // guessFileName builds the tail from the uri, using audio/mpeg to choose an extension.
        String guessed = URLUtil.guessFileName(fromUri, null, "audio/mpeg");
        // The hex hash prefix separates uris that share a last segment; every character other than
        // letters, digits, dot, underscore and hyphen becomes an underscore, e.g. "my episode.mp3"
        // gives "my_episode.mp3".
        return Integer.toHexString(fromUri.hashCode()) + "_" + guessed.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        // obtain creates the entry when missing, so any setter adds a new uri; it gives null only
        // for a null or empty uri, which is then ignored.
        CacheItem item = obtain(fromUri);
        // fileName must be non-null; an unchanged name sends no notice.
        if (item != null && !fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(fromUri, item);
        }
    }

    public synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
        CacheItem item = obtain(fromUri);
        // Only an actual change of status notifies.
        if (item != null && item.status != status) {
            item.status = status;
            changed(fromUri, item);
        }
    }

    /**
     * Marks the uri's file as there or gone. A newly downloaded file may push older ones out to
     * keep the cache within its size.
     */
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = obtain(fromUri);
        if (item != null && item.available != downloaded) {
            item.available = downloaded;
            changed(fromUri, item);
            // Only the change from false to true trims; a repeated true finds available already
            // set and skips trimming.
            if (downloaded) {
                // The new uri is passed as the entry to keep, so it survives its own trim even
                // when it alone exceeds the limit.
                trim(fromUri);
            }
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = obtain(fromUri);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            changed(fromUri, item);
        }
    }

    public synchronized void setProgress(String fromUri, int progress, CacheItem.CacheStatus status) {
        CacheItem item = obtain(fromUri);
        // One notification covers both fields, and it fires if either one differs.
        if (item != null && (item.progress != progress || item.status != status)) {
            item.progress = progress;
            item.status = status;
            changed(fromUri, item);
        }
    }

    /**
     * Copies every entry of the other map into this one; the other map's entries win.
     */
    public synchronized void mergeMap(AudioCacheMap other) {
        // Merging a map into itself is skipped; the other map's entries are snapshotted under its
        // own lock, and each put moves the merged key to the recent end.
        if (other != null && other != this) {
            for (Map.Entry<String, CacheItem> entry : other.entries()) {
                // The CacheItem objects are shared with the other map, not copied, and no listener
                // is told and no trim runs.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A copy of the entry list, so the caller can iterate without holding this map's lock.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    private CacheItem obtain(String fromUri) {
        if (fromUri == null || fromUri.length() == 0) {
            return null;
        }
        // get also moves an existing entry to the recent end, so every setter marks the uri as
        // just used.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changed(String fromUri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, item.status);
        }
    }

    /**
     * Deletes the least recently used downloaded files, other than the one just kept and any
     * that is playing, until the files fit within the size.
     */
    private void trim(String keepUri) {
        // Long arithmetic keeps large sizes from overflowing int: 100 MB gives 100 × 1024 × 1024 =
        // 104,857,600 bytes.
        long maxBytes = maxSizeMB * 1024L * 1024L;
        long total = 0;
        for (CacheItem item : items.values()) {
            // Sizes come from the files on disk, not from stored values; a file that does not
            // exist adds 0.
            if (item.available && item.fileName.length() > 0) {
                total += new File(getDirectory(), item.fileName).length();
            }
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Oldest entries come first, and the loop stops once the total fits or the entries run
        // out. With a 100 MB limit and files A 60 MB (oldest), B 50 MB and a new C 30 MB, the
        // total is 140 MB; deleting A leaves 80 MB, so B stays.
        while (total > maxBytes && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            final String fromUri = entry.getKey();
            CacheItem item = entry.getValue();
            // Skipped are entries without a file, the one just downloaded, and any that is playing
            // or paused, so the cache can stay over its size.
            if (!item.available || fromUri.equals(keepUri)
                    || item.status == CacheItem.CacheStatus.PLAYING
                    || item.status == CacheItem.CacheStatus.PAUSED) {
                continue;
            }
            final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
            // The size is taken off before the file is gone, because the delete runs later on
            // FileDeleteTask; the total assumes it will succeed.
            total -= new File(path).length();
            // The entry is marked gone at once and keeps its file name and progress.
            item.available = false;
            item.status = CacheItem.CacheStatus.NONE;
            changed(fromUri, item);
            // fromUri and path are final locals so the lambda reports the right entry and file;
            // deleteCallback is read when the task finishes, not when it starts.
            new FileDeleteTask(result -> {
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(fromUri, path, result);
                }
            }).execute(path);
        }
    }

    /**
     * The entries as JSON, keyed by uri, for AudioCacheSaver.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("fileName", item.fileName);
            value.put("available", item.available);
            // The status is stored by enum name, which readJson turns back with valueOf.
            value.put("status", item.status.name());
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        return json.toString();
    }

    /**
     * Reads what toJson wrote, for AudioCacheLoader.
     */
    synchronized void readJson(String text) throws JSONException {
        // An entry with the same uri is replaced, and entries missing from the text are kept.
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String fromUri = keys.next();
            JSONObject value = json.getJSONObject(fromUri);
            CacheItem item = new CacheItem();
            item.fileName = value.optString("fileName", "");
            item.available = value.optBoolean("available", false);
            // valueOf throws for a name that is not a CacheStatus constant, which stops the read
            // partway with the earlier entries already added.
            item.status = CacheItem.CacheStatus.valueOf(value.optString("status", CacheItem.CacheStatus.NONE.name()));
            // Missing fields fall back to "", false, NONE and 0.
            item.progress = value.optInt("progress", 0);
            items.put(fromUri, item);
        }
    }
}
