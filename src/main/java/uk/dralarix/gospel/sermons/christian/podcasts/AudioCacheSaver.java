/*
 * Handles each request on the IntentService worker: it looks up the map AudioCacheService has
 * registered under the FILENAME extra, serializes it with toJson under the map's lock, and writes
 * it through save. A null intent, an unregistered map or any write failure ends in ERROR, and the
 * reply is sent before the foreground notification is removed.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap registered under a file name into that file in the app's private
 * files, and answers with a SAVED or ERROR broadcast naming the file. The map is written to a
 * temporary file first, so a failed save leaves the old file whole.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must show itself while it runs.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
        // A null intent gives a null name; only a map found for the name is written, otherwise the
        // reply is ERROR.
        String filename = intent != null ? intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME") : null;
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR is the default, so every path that writes nothing reports failure.
        String action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // toJson runs before the file is opened, so a serialization error leaves the file
                // untouched.
                save(getFileStreamPath(filename), map.toJson());
                action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // Removes the notification after the reply; startForeground is called again for each
        // request.
        stopForeground(true);
    }

    static void save(File file, String text) throws IOException {
        // The temporary file sits beside the target, e.g. "cache.json" is written through
        // "cache.json.tmp", so the rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // When the rename fails the temporary file is removed and the IOException turns the reply
        // into ERROR.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
