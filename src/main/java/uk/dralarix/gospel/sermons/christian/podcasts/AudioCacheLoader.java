/*
 * Handles one request at a time on the IntentService's worker thread. The FILENAME extra is
 * resolved in the app's private files directory, the JSON is parsed into a map sized by
 * AudioCacheService's default, and the map is registered only once parsing has finished. Every
 * outcome except a null intent sends exactly one reply carrying the name and the MERGE_AND_DELETE
 * flag.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a cache file written by AudioCacheSaver into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name, and answers with LOADED, FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE extra is passed back in the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no reply at all, unlike the other failures.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        String action;
        // A missing or empty name is an ERROR, not FILE_NOT_FOUND, so a listener can tell a bad
        // request from a name whose file does not exist yet.
        if (filename == null || filename.length() == 0) {
            action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.ERROR";
        } else {
            // Resolves the name in the app's private files directory, the same place
            // AudioCacheSaver and AudioCacheUpdater write.
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                try {
                    // No delete callback: the map only carries entries, and mergeMap copies
                    // entries but not callbacks.
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    map.readJson(load(file));
                    // Reached only after readJson succeeds, so a parse error leaves nothing
                    // registered under the name.
                    AudioCacheService.registerCache(filename, map);
                    action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.LOADED";
                } catch (Exception e) {
                    e.printStackTrace();
                    action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.ERROR";
                }
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME", filename);
        // false when the request had no such extra.
        reply.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static String load(File file) throws IOException {
        // Reads the whole file at once and decodes it as UTF-8, the encoding AudioCacheSaver
        // writes.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
