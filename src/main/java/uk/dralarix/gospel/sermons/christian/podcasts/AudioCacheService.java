/*
 * Keeps a table of audio episodes (an AudioCacheMap held in cache) with their download status,
 * progress and local file paths, and drives the Android services that do the slow work.
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write named cache
 * files, and AudioCacheUpdater records a finished download in a cache file that is not the current
 * one. Commands arrive through onStartCommand or through public methods called on the bound
 * instance. Results come back as local broadcasts to the four inner receivers registered in
 * onCreate, which update the map, the set of pending downloads and the foreground notification,
 * and then re-broadcast AudioCache.broadcast.* events. Named maps are shared through a static
 * registry keyed by filename, and a save is due when lastChangeTime is later than lastSaveTime.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients read episode state through the two CacheSnapshot overrides, getProgress and
 * getStatus, which fall back to -1 and NONE once onDestroy has cleared cache.
 */
public class AudioCacheService extends Service implements CacheSnapshot {

    /**
     * Prefix for the SharedPreferences keys that flag cache files the loader could not find; for
     * example the file "old.cache" is flagged under "notfound_old.cache", and loadAndMerge skips
     * any name flagged this way.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    private static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * Static registry of maps by cache filename, created lazily by registerCache and shared by
     * every instance of the service; startSaver registers a map here before handing
     * AudioCacheSaver only its filename.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the live map belongs to; empty until selectCache first runs, and
     * stamped on each download request so FileDownloaderReceiver can tell whether a reply concerns
     * the live map.
     */
    private String currentFilename = "";
    /**
     * Name of a cache file to load once the running save reports back; the saver receiver starts
     * it, and loadCache and the LOADED handler clear it when that name is loaded.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock milliseconds of the last status change or successful load; compared with
     * lastSaveTime in hasPendingChanges.
     */
    private long lastChangeTime = 0L;
    /**
     * Set only when AudioCacheSaver reports SAVED for the name in savingFilename, so a started but
     * unfinished save does not count.
     */
    private long lastSaveTime = 0L;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // URIs of downloads started by this service that have not finished yet
    private Set<String> pendingDownloads;
    /**
     * Number of foreground holds taken by showForegroundNotification and not yet released by
     * onDownloadFinished; when it drops to zero the cache is saved and the notification removed.
     */
    private int activeDownloadCount = 0;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name whose save is in progress, or empty; startSaver will not start a second save of this
     * name, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name whose plain load is in progress, or empty; loadCache will not request it twice, and
     * CANCELLED, FILE_NOT_FOUND and ERROR replies are matched against it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to each map this service creates or adopts; the map reports a file deletion with the
     * episode URI, local path and outcome, which becomes a DELETED broadcast or an error naming
     * the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (fromUri, toPath, isDeleted) -> {
        if(isDeleted) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * deleteCallback is declared above, so it is already set when this initializer runs;
     * statusCallback comes later in field order and would still be null here, which is why
     * onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * The value 1024 (megabytes) is passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * With a live instance the save runs directly, and only if something changed; otherwise the
     * service is started with SAVE_CACHE and ONLY_IF_CHANGED, and since no FILENAME extra is sent
     * onStartCommand falls back to currentFilename.
     */
    static void requestSaveCache(final Context context, final AudioCacheService cacheService) {
        if(cacheService != null) {
            cacheService.saveIfChanged();
        } else {
            Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.SAVE_CACHE");
            saveIntent.setClass(context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * A null or empty filename is ignored; a null map removes that name, and any other map
     * replaces whatever was registered under it.
     */
    public static void registerCache(final String filename, final AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if(audioCacheMaps != null) {
                if(map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Runs when a download finished for a cache file other than the live one. All extras of the
     * downloader's intent, including AUTOPLAY and AUTOPLAY_INTENT, are copied first and then the
     * filename, KEY and PATH extras are set on top; AudioCacheUpdater's reply arrives in
     * AudioCacheUpdaterReceiver. If any of the three strings is null or empty nothing is sent.
     */
    private void requestSetDownloaded(final String cacheFilename,
                                      final String fromUri,
                                      final String downloadedPath,
                                      final Intent sourceIntent) {
        if(cacheFilename != null && !cacheFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                downloadedPath != null && !downloadedPath.isEmpty()) {
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.action.SET_DOWNLOADED");
            intent.setClass(getApplicationContext(), AudioCacheUpdater.class);
            if(sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.KEY", fromUri);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PATH", downloadedPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Flags a cache file as missing so loadAndMerge will not request it again; apply() writes the
     * preference in the background, and a null or empty name is ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if(filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call takes one hold that onDownloadFinished must release; progress updates later post
     * under the same notification id and so replace this notification's content.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The map is registered under the name before the saver starts so it can be found by filename.
     * Only one name is tracked at a time: starting a save for a different name replaces
     * savingFilename, and replies are then matched against the newer name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 &&
                map != null &&
                !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * When no map is registered under this name, a fresh map is installed, holding the live
     * entries when save is true, and the file is loaded asynchronously. The loader's LOADED reply
     * later calls back here with save set to true. currentFilename is updated in both branches.
     */
    private void switchCache(final String filename, final boolean save) {
        AudioCacheMap map = findCache(filename);
        if(map == null) {
            // Kept so its entries can be carried into the fresh map when save is true.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            if(save && previous != null) {
                cache.mergeMap(previous);
            }
            // The new map needs this listener so its status changes bump lastChangeTime and reach
            // broadcast listeners.
            cache.statusListener = statusCallback;
            registerCache(filename, cache);
            // Once this load reports LOADED for the current name, switchCache runs again and takes
            // the other branch, because the name is now registered.
            loadCache(filename);
        } else {
            // A map taken from the registry may have been registered without this service's
            // callbacks, so both are attached before it becomes live.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            // The map != cache check stops the live map from being merged into itself, which is
            // the case when the registered map is the one installed by the first branch.
            if(save && cache != null && map != cache) {
                map.mergeMap(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Handles a LOADED reply for a load started by loadAndMerge. It does nothing and returns false
     * if the name is empty, is the current file, or has no registered map. Otherwise the live
     * entries are merged into the loaded map, which becomes the live cache under currentFilename;
     * the old file is deleted in the background, flagged as missing and removed from the registry.
     * A true result makes the loader receiver bump lastChangeTime, so the next saveIfChanged
     * writes the merged table under the current name.
     */
    private boolean mergeAndDelete(final String filename) {
        boolean done = false;
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(currentFilename)) {
                AudioCacheMap map = findCache(filename);
                if(map != null) {
                    if(map != null) {
                        map.deleteCallback = deleteCallback;
                        map.statusListener = statusCallback;
                        if(map != cache && cache != null) {
                            map.mergeMap(cache);
                        }
                        cache = map;
                        // The adopted map is registered under the current name, so later lookups
                        // and saves of currentFilename find the merged table.
                        registerCache(currentFilename, cache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the cache files are read from.
                    File file = getFileStreamPath(filename);
                    String filePath = file.getAbsolutePath();
                    if(file.exists()) {
                        // The delete result is not used; the file is flagged as missing below
                        // whether or not deletion succeeds.
                        new FileDeleteTask(result -> {
                        }).execute(filePath);
                    }
                    // Flagging the name as missing, even when the file had already gone, stops
                    // loadAndMerge from requesting it again.
                    markNotFound(this, filename);
                    done = true;
                    if(filename != null && filename.length() > 0) {
                        if(audioCacheMaps != null) {
                            audioCacheMaps.remove(filename);
                        }
                    }
                }
            }
        }
        return done;
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * is not registered.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap map = null;
        if(filename != null && filename.length() > 0) {
            if(audioCacheMaps != null) {
                map = audioCacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Called by the live map with an episode URI and its new status. It stamps lastChangeTime so
     * the next saveIfChanged writes the table, sends a STATUS_CHANGE broadcast carrying the
     * status's enum name and the URI, and passes the change on to statusListener when one is set.
     */
    private final CacheStatusListener statusCallback = (episodeUri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS", status.name());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE", episodeUri);
        localBroadcastManager.sendBroadcast(intent);
        if(this.statusListener != null) {
            this.statusListener.onStatusChanged(episodeUri, status);
        }
    };

    /**
     * Saves the live map under currentFilename only when a change is newer than the last confirmed
     * save; with an empty currentFilename startSaver does nothing.
     */
    private void saveIfChanged() {
        if(hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(final String fromUri, final String downloadedPath) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH", downloadedPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, lastChangeTime 5000 and lastSaveTime 4000 gives true; a change stamped in the
     * same millisecond as the save confirmation gives false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so the foreground notification and later progress updates share one
     * builder and look the same; it posts on the "audio_cache" channel that onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped to null once empty, which isDownloading treats as nothing pending;
     * trackDownload recreates it on demand.
     */
    private void removePendingDownload(String fromUri) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Releases one hold taken by showForegroundNotification. Two downloads give a count of 2: the
     * first finish leaves 1 and the notification stays, and the second reaches 0, saves pending
     * changes and calls stopForeground(true), which also removes the notification. Clamping at 0
     * means extra calls for downloads this instance never counted cannot make the count negative.
     */
    private void onDownloadFinished() {
        --activeDownloadCount;
        if(activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last separator: "/sdcard/Podcasts/ep1.mp3" gives "ep1.mp3".
     * Backslashes are searched only when the path has no '/', so "C:\a\b.mp3" gives "b.mp3"; a
     * path with no separator comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if(path == null) {
            return "";
        }
        int lastIndex = path.lastIndexOf('/');
        if(lastIndex < 0) {
            lastIndex = path.lastIndexOf('\\');
        }
        if(lastIndex >= 0) {
            path = path.substring(lastIndex + 1);
        }
        return path;
    }

    /**
     * Unlike saveIfChanged this saves regardless of pending changes; it is used by SAVE_CACHE and
     * by selectCache before switching away from a file.
     */
    private void saveCache(String filename) {
        if(cache != null) {
            startSaver(filename, cache);
        }
    }

    /**
     * ArraySet keeps one entry per URI, so the second call made when DOWNLOADING arrives for a
     * download this service started adds nothing.
     */
    private void trackDownload(String episodeUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(episodeUri);
    }

    @Override
    public int getProgress(String episodeUri) {
        return cache != null ? cache.getProgress(episodeUri) : -1;
    }

    public void setProgress(String episodeUri, int progress) {
        if(cache != null) {
            cache.setProgress(episodeUri, progress);
        }
    }

    public void setProgressWithStatus(String episodeUri, int progress, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setProgress(episodeUri, progress, status);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded in a cache file other than the
     * live one. SAVED fires the autoplay PendingIntent when the copied AUTOPLAY extra asks for it
     * and broadcasts DOWNLOADED; SAVED, CANCELLED and ERROR each release the download's foreground
     * hold if the URI is still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.KEY");
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    String downloadedPath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PATH");
                    if (intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A CanceledException means the PendingIntent's target no longer
                                // accepts it; it is ignored and playback simply does not start.
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // FileDownloaderReceiver has already released the hold when the live map also
                    // held this URI, so it is no longer tracked and only the DOWNLOADED broadcast
                    // is repeated; otherwise this reply is what releases it.
                    if (isDownloading(downloadedUri)) {
                        removePendingDownload(downloadedUri);
                        broadcastDownloaded(downloadedUri, downloadedPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(downloadedUri, downloadedPath);
                    }
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.KEY");
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    if(isDownloading(downloadedUri)) {
                        removePendingDownload(downloadedUri);
                        onDownloadFinished();
                    }
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.KEY");
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    if(isDownloading(downloadedUri)) {
                        removePendingDownload(downloadedUri);
                        onDownloadFinished();
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. A reply is applied to the live map when its
     * AUDIO_CACHE_FILENAME matches currentFilename or the live map already has an entry for the
     * URI; replies matching neither are ignored, apart from the DOWNLOADED hand-off to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUDIO_CACHE_FILENAME");
            // The tag is the currentFilename stamped when the download was requested, so after
            // selectCache switches files, replies for earlier downloads no longer count as
            // current.
            boolean isCurrentAudioCache = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename);
            // The status change reaches broadcast listeners through statusCallback; the URI is
            // tracked here without taking a foreground hold, so downloads started elsewhere become
            // visible to isDownloading.
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCache || cache.contains(fromUri)) {
                        String downloadFilePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        trackDownload(fromUri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH", downloadFilePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // The entry is marked downloaded and its status set to DOWNLOADED before the autoplay
            // intent is sent.
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCache || cache.contains(fromUri)) {
                        String downloadFilePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before removePendingDownload, because removing the URI would make
                        // isDownloading false and the hold would never be released.
                        boolean finishNotification = isCurrentAudioCache ||
                                isDownloading(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, downloadFilePath);
                        if (finishNotification) {
                            onDownloadFinished();
                        }
                    }
                    // When the download belongs to another cache file, AudioCacheUpdater also
                    // records it in that file, and its SAVED reply reaches
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentAudioCache) {
                        String downloadFilePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH");
                        requestSetDownloaded(audioCacheFilename, fromUri, downloadFilePath, intent);
                    }
                }
                return;
            }
            // Updates the foreground notification with the file name and byte counts. The counts
            // are narrowed to int for setProgress, so they are only exact for files under 2^31
            // bytes (about 2 GiB); a missing extra reads as 0.
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCache || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        String downloadPath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH");
                        String downloadFilename = downloadPath != null ? fileNameOf(downloadPath) : "";
                        final Notification notification = getNotificationBuilder()
                                .setContentText(downloadFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the id used by startForeground replaces the foreground
                        // notification's content instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // Marks the entry cancelled, then releases the hold only for a download tagged with
            // the current file or still tracked, so an untracked reply does not release a hold it
            // never took.
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentAudioCache || isDownloading(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
            // The downloader's error message, when present, is forwarded as an ERROR broadcast;
            // otherwise the generic error broadcast is sent. The hold is released on the same
            // terms as for CANCELLED.
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentAudioCache || isDownloading(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only on replies whose filename matches savingFilename. SAVED stamps lastSaveTime, so
     * hasPendingChanges stays false until the next change, and re-broadcasts SAVED. All three
     * outcomes clear savingFilename and then start any load parked in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply carrying MERGE_AND_DELETE comes from
     * loadAndMerge and goes to mergeAndDelete; a plain LOADED reply is acted on only if the name
     * is still currentFilename, so the result of a load that a later selectCache superseded is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFilename)) {
                        // save is true so entries recorded while the file was loading are merged
                        // into the loaded map instead of being dropped.
                        switchCache(filename, true);
                        if(filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Stamped so the merged table counts as unsaved and the next saveIfChanged
                        // writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // A merge source that is missing is flagged so loadAndMerge will not ask for it
                // again; for a plain load, the fresh empty map switchCache installed stays live,
                // and an error is reported only if this is the load being awaited.
                if(intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Errors while loading a merge source are dropped silently; only the awaited plain
                // load reports an error.
                if(!intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Sends the DOWNLOADED event with the source URI and local path; used both for live-map
     * downloads and for updates confirmed by AudioCacheUpdater.
     */
    void broadcastDownloaded(final String fromUri, final String downloadFilePath) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH", downloadFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a channel before posting; low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The live map is replaced if it is null or the AudioCacheMap.EMPTY instance, so callers
        // can rely on cache being a writable map once the service has started.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusCallback;
        // onCreate runs once per instance, so each receiver is created and registered exactly once
        // here and unregistered in onDestroy.
        if(fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in progress for a freshly registered receiver, so any stale name
                // is cleared.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay reachable through the static registry, so its callbacks are detached to
        // keep it from calling into this destroyed instance; with cache null, the public getters
        // return their fallback values.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Skips a name already being loaded. loadingFilename is set before the request so replies can
     * be matched, and a matching pendingFilename is cleared so the saver receiver does not load it
     * a second time. The LOADED reply is acted on only if the name is currentFilename by then.
     */
    void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if(filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Announces that a cache file finished loading or finished merging into the live table.
     */
    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-broadcasts a cancelled save or load for the given cache filename.
     */
    void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: the same action as broadcastErrorMessage, but with FILE set to "" and no
     * ERROR_MESSAGE extra.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();
        if(action.equals("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START")) {
            // nothing to do for this action
        } else if(action.equals("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ONLY_IF_CHANGED", false);
            boolean proceed = !onlyIfChanged || hasPendingChanges();
            if(proceed && cache != null) {
                saveCache(filename);
            }
        } else if(action.equals("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if(action.equals("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if(action.equals("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT");
            startDownloadWithAutoplay(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Error event naming the episode URI and a readable message; used when a delete fails.
     */
    void broadcastErrorMessage(String episodeUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE", message);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE", episodeUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Asks the loader to read another cache file so its entries can be merged into the live table
     * and the file removed; mergeAndDelete handles the reply. Names flagged missing and the
     * current file are skipped. filename must not be null, and loadingFilename is not touched, so
     * this load does not block a plain load.
     */
    public void loadAndMerge(final String filename) {
        if(filename.length() > 0) {
            boolean mayLoad = true;
            boolean missing = filename.length() > 0 &&
                    getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) != null &&
                    getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                            .getBoolean(NOT_FOUND_PREFIX + filename, false);
            if(missing) {
                mayLoad = false;
            }
            if(filename.equals(currentFilename)) {
                mayLoad = false;
            }
            if(mayLoad) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME", filename);
                loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned for each bind.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * Selecting the current name does nothing. The first selection, with no current name, adopts
     * the file with save true so entries gathered before any file was chosen are carried into it.
     * Otherwise the current map is registered and saved under its old name, then switchCache with
     * save false gives the new file its own table without the old entries. For example, with "a"
     * current, selecting "b" saves "a" and installs b's registered map, or a fresh map while "b"
     * loads.
     */
    public void selectCache(final String filename) {
        if(filename.length() > 0) {
            if(cache != null) {
                if(filename.equals(currentFilename)) {
                    return;
                }
                if(currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Registering first keeps the old map findable under its name after cache is
                // replaced just below, while the asynchronous save is still running.
                registerCache(currentFilename, cache);
                saveCache(currentFilename); // asynchronous
            }
            switchCache(filename, false);
        }
    }

    /**
     * True only for URIs added by trackDownload and not yet removed; false for null or when
     * nothing is pending.
     */
    boolean isDownloading(final String fromUri) {
        return pendingDownloads != null &&
                fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * Only entries QUEUED or DOWNLOADING in the live map are cancelled. The request is tagged with
     * currentFilename so the CANCELLED reply is treated as current and releases the foreground
     * hold; this method releases nothing itself.
     */
    public void cancelDownload(final String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus currentStatus = cache.getStatus(fromUri);
            if(currentStatus == CacheItem.CacheStatus.QUEUED ||
                    currentStatus == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.action.CANCEL");
                intent.setClass(getApplicationContext(), FileDownloader.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Requires external storage and an entry already marked downloaded. An existing file is
     * deleted in the background, and on success the entry is reset to not downloaded and READY and
     * DELETED is broadcast; on failure an error naming the path is sent. A file already gone just
     * resets the entry without a broadcast. Returns true whenever the preconditions hold,
     * including when the stored path is empty and nothing changes.
     */
    public boolean deleteItem(final String episodeUri) {
        boolean queued = false;
        if(cache != null &&
                episodeUri != null &&
                episodeUri.length() > 0 &&
                StorageUtils.isExternalStorageAvailable() &&
                cache.isDownloaded(episodeUri)) {
            String filePath = cache.getFilePath(episodeUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    new FileDeleteTask(result -> {
                        if(result) {
                            cache.setDownloaded(episodeUri, false);
                            cache.setStatus(episodeUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(episodeUri, filePath);
                        } else {
                            broadcastErrorMessage(episodeUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    cache.setDownloaded(episodeUri, false);
                    cache.setStatus(episodeUri, CacheItem.CacheStatus.READY);
                }
            }
            queued = true;
        }
        return queued;
    }

    /**
     * After onDestroy, when cache is null, CacheItem.empty() is returned instead of null.
     */
    public CacheItem getItem(final String episodeUri) {
        CacheItem item;
        if(cache != null) {
            item = cache.getItem(episodeUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * True only when the live map has an entry for the URI, whether or not its file is downloaded.
     */
    public boolean isCached(String episodeUri) {
        return cache != null && cache.contains(episodeUri);
    }

    /**
     * Reads the map's downloaded flag; whether the file still exists on disk is not checked here.
     */
    public boolean hasLocalFile(final String episodeUri) {
        boolean has;
        if(cache != null) {
            has = cache.isDownloaded(episodeUri);
        } else {
            has = false;
        }
        return has;
    }

    /**
     * Returns "" once cache has been cleared.
     */
    public String getFilePath(final String filename) {
        String path;
        if(cache != null) {
            path = cache.getFilePath(filename);
        } else {
            path = "";
        }
        return path;
    }

    public String getCacheKey(String episodeUri) {
        return cache != null ? cache.getCacheKey(episodeUri) : "";
    }

    void broadcastDeleted(final String fromUrl, final String localPath) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUrl);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Delegates to the live map; the call is ignored after onDestroy.
     */
    public void setStatus(final String episodeUri, final CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setStatus(episodeUri, status);
        }
    }

    /**
     * Sets the map's downloaded flag directly, without touching the file.
     */
    public void setAvailable(final String episodeUri, final boolean available) {
        if(cache != null) {
            cache.setDownloaded(episodeUri, available);
        }
    }

    /**
     * Starts a download without overwrite and without an autoplay intent.
     */
    public boolean startDownload(String fromUri, boolean autoplay) {
        return startDownloadWithAutoplay(fromUri, false, autoplay, null);
    }

    /**
     * A URI already tracked counts as started and takes no new hold. Otherwise one hold is taken
     * first and each path accounts for it: a downloaded file that still exists and no overwrite
     * sets READY, broadcasts ALREADY_IN_CACHE and releases at once; bad input or unavailable
     * storage leaves started false and releases at the end; a started download keeps the hold
     * until FileDownloaderReceiver sees DOWNLOADED, CANCELLED or ERROR.
     */
    public boolean startDownloadWithAutoplay(String fromUri, boolean overwrite, boolean autoplay,
                                             PendingIntent autoplayIntent) {
        boolean started = false;
        if(isDownloading(fromUri)) {
            started = true;
        } else {
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            if(cache != null && fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cache.isDownloaded(fromUri)) {
                    String downloadPath = cache.getFilePath(fromUri);
                    if (new File(downloadPath).exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, downloadPath);
                        onDownloadFinished();
                        return true;
                    }
                }
                if (StorageUtils.isExternalStorageAvailable()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // The directory is created before the file name is generated; the mkdirs
                    // result is not checked.
                    new File(cache.getDirectory()).mkdirs();
                    String fileName = cache.generateFileName(fromUri);
                    // The generated name is stored before getFilePath is read below, so TO_PATH
                    // points at the new file.
                    cache.setFileName(fromUri, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH", cache.getFilePath(fromUri));
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(downloadIntent);
                    // Tracked after the request is started, so a repeat request for this URI
                    // returns early.
                    trackDownload(fromUri);
                    started = true;
                }
            }
        }
        if(!started) {
            onDownloadFinished();
        }
        return started;
    }

    /**
     * Returns "" once cache has been cleared.
     */
    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public CacheItem.CacheStatus getStatus(final String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Optional second listener; statusCallback forwards each status change reported by the live
     * map to it when it is set.
     */
    private CacheStatusListener statusListener;

}
