/*
 * Handles one SET_DOWNLOADED request per call on the worker thread. The map registered under the
 * name is used when there is one, otherwise a fresh map is filled from the file if it exists, so a
 * missing file starts empty. The three setters run in order and the map is written back with
 * AudioCacheSaver.save; any exception, such as one from a missing extra, makes the reply ERROR.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file that is not the one AudioCacheService has loaded:
 * SET_DOWNLOADED with the file's name (AUDIO_CACHE_FILENAME), the episode's uri (KEY) and the
 * downloaded file (PATH). The map registered under that name is used, else the file is read.
 * The entry is marked downloaded and the file saved. The answer, SAVED or ERROR, carries all of
 * the request's extras, so AUTOPLAY and AUTOPLAY_INTENT reach the service again.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents are dropped with no foreground call and no reply.
        if (intent == null || !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // Started with startForegroundService, so it must show itself while it runs.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.KEY");
        String path = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PATH");
        String action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A registered map is changed in place, so its listener, if set, is told, and a trim
            // uses its own callback.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                // A fresh map has the default size and no callback or listener, so a trim it runs
                // deletes files without telling anyone.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    map.readJson(AudioCacheLoader.load(file));
                }
            }
            // Only the file's last path component is kept, since getFilePath joins names to the
            // cache directory; a null path throws here and ends in ERROR.
            map.setFileName(key, new File(path).getName());
            // The file name is set before this because trim sums the sizes of available entries'
            // files by name, including this entry's.
            map.setDownloaded(key, true);
            // setDownloaded does not change the status, so it is set here.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(file, map.toJson());
            action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.broadcast.SAVED";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies only the extras, so the reply keeps its SAVED or ERROR action.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
