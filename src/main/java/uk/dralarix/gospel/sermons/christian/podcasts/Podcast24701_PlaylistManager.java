/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome to in-process receivers through local broadcasts. The playlist that was last loaded or
 * expanded is kept in a static field. EXPAND and SAVE act on that field, so a playlist must first
 * be loaded or set through setCurrentPlaylist. Every status change is written to private shared
 * preferences, which lets other components query progress through the static readStatus helpers
 * without binding to the service. CANCEL intents are caught on the main thread in onStartCommand,
 * which sets flags that the worker checks after a load or expansion returns.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24701_PlaylistManager extends IntentService {
    // Name of the shared preferences holding the PlaylistManager status
    private static final String PREFS_NAME          = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager";

    /**
     * Prefix shared by the action and broadcast names and handed out by getActionPrefix. The extra
     * keys are built from PACKAGE_NAME instead, so they do not start with this prefix.
     */
    private static final String PREFIX              = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701.PlaylistManager.";

    // Actions exposed by the PlaylistManager
    private static final String ACTION_LOAD         = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND       = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE         = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL       = PREFIX + "action.CANCEL";

    // Broadcasts exposed by the PlaylistManager
    private static final String BROADCAST_LOADED    = PREFIX
                                                          + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist and was not cancelled. EXTRA_STATUS then
     * carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_NOT_LOADED = PREFIX
                                                          + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED  = PREFIX
                                                          + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED     = PREFIX
                                                          + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failed or cancelled operations. It always carries EXTRA_STATUS, plus the filename
     * or playlist id when the failing step knows one.
     */
    private static final String BROADCAST_ERROR     = PREFIX
                                                          + "broadcast.ERROR";

    // Package prefix of the extra parameters
    private static final String PACKAGE_NAME        = "uk.dralarix.gospel.sermons.christian.podcasts";

    // Extra parameters for actions exposed by the PlaylistManager
    private static final String EXTRA_FILENAME      = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.FILENAME";
    /**
     * These ids name string-array resources read by EXPAND, and they default to 0 when the intent
     * leaves them out.
     */
    private static final String EXTRA_FILES_RES_ID  = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESC_RES_ID  = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist. When the extra is
     * absent, MAX_PLAYLIST_AGE_MILLIS is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Default maximum age of a stored playlist (one day)
    private static final long   MAX_PLAYLIST_AGE_MILLIS = 24 * 60 * 60 * 1000; // one day in millis
    
    // Extra parameters for broadcasts exposed by the PlaylistManager
    private static final String EXTRA_PLAYLIST_ID   = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.PLAYLIST_ID";

    // Extra parameters for broadcasts exposed by the PlaylistManager
    private static final String EXTRA_STATUS        = PACKAGE_NAME
                                                          + ".PlaylistManager.extra.STATUS";

    // PlaylistManager state
    private volatile PlaylistStatus     status;
    /**
     * The loader is replaced by each load and each save. It is volatile because onStartCommand and
     * onDestroy run on the main thread and cancel it while the worker thread may still be using
     * it.
     */
    private volatile Playlist.PlaylistLoader       loader;
    private volatile Playlist.PlaylistExpander     expander;
    /**
     * Only ever set to true. Once a CANCEL arrives, any later LOAD or EXPAND handled by this same
     * instance is reported as cancelled.
     */
    private volatile boolean    cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives individual service instances. The broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist methods write to it.
     */
    private static Playlist currentPlaylist;
    

    /**
     * A max age of 0 turns off the age check, so a playlist loaded through this intent is accepted
     * whatever its stored timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast24701_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * UNKNOWN is held only in memory here. The preference keeps its last value until the first
     * setStatus call.
     */
    public Podcast24701_PlaylistManager() {
        super("Podcast24701_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the IntentService worker thread. CANCEL intents also arrive here once queued
            // and need no further work.
            if (ACTION_LOAD.equals(action)) {
                handleActionLoadPlaylist(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleActionExpandPlaylist(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleActionSavePlaylist(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled before the intent joins the queue, so a cancel can reach a load or expansion
        // that is already running instead of waiting behind it. The intent is still passed to
        // super and later reaches onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Handles action LOAD_PLAYLIST in the provided background thread.
     */
    private void handleActionLoadPlaylist(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the caller gave no age limit.
        long maxAgeOfExistingPlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLIS);
        if (filename != null && !"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAgeOfExistingPlaylist);
            // Cancellation is checked only after loadPlaylist returns, and it wins over a playlist
            // that has already been loaded.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                // Status has already been set inside loadPlaylist, so receivers learn why the
                // playlist was rejected.
                Intent errIntent = new Intent();
                errIntent.setAction(BROADCAST_NOT_LOADED);
                errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errIntent.putExtra(EXTRA_STATUS, status.name());
                errIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(errIntent);
            }
        } else {
            // Reached when the filename is null or empty. The error broadcast then carries no
            // filename.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    /**
     * Handles action EXPAND_PLAYLIST in the provided background thread with the
     * provided parameters.
     */
    private void handleActionExpandPlaylist(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist expandedPlaylist = null;
        // Requires a playlist published earlier by a load or by setCurrentPlaylist. Without one,
        // the error broadcast carries neither a filename nor an id.
        Playlist incompletePlaylist = getCurrentPlaylist(); 
        if (incompletePlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else {
            playlistId = incompletePlaylist.id;
        }
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test. The flag can then be true, and
        // savePlaylist later rejects the null and reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, incompletePlaylist.id);
        } else if (incompletePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
                if (expander != null) {
                    String[] filePaths = res.getStringArray(filesResId);
                    String[] trackTitles = res.getStringArray(titlesResId);
                    String[] trackDescriptions = res.getStringArray(descResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Folder and description come from the incomplete playlist, so the expanded
                    // result keeps them.
                    expander.path = incompletePlaylist.folder;
                    expander.description = incompletePlaylist.description;
                    expandedPlaylist = expander.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();
                }
            }
        }
        // Checked after expand returns, so a cancel during expansion discards any result.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first. The broadcast then makes the expanded playlist the
            // current one.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            // The save happens after the EXPANDED broadcast, so receivers see EXPANDED followed by
            // SAVED or an error.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Handles action SAVE_PLAYLIST in the provided background thread with the
     * provided parameters.
     */
    private void handleActionSavePlaylist(Intent intent) {
        // Saves whatever playlist is current. If none is set, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
    }
    
    /**
     * Each change is committed to preferences synchronously, so readStatus sees it as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPref("STATUS", newStatus);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save gets a fresh loader built around the playlist. While status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here is the only success path. An IOException or rejected input falls
                // through to ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when it loads and is fresh enough. Otherwise it returns null and
     * leaves the reason in status. If the loader ends cancelled or failed, status stays LOADING.
     * The clock is read before loading, so load time does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long systemMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = systemMillis - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age exceeds the limit and the result is STALE with null. A timestamp in
                    // the future gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist does not become current here. That happens in
                        // broadcastPlaylistLoaded, after the cancellation check.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is spared so that the write can finish.
        if (status != PlaylistStatus.SAVING && 
            loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishing the playlist here lets EXPAND and SAVE intents that follow act on it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which keeps the stored status in step with the
                // order of setStatus calls.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it shows the last state set by any instance, even after the
     * service has stopped. It returns UNKNOWN when nothing is stored. A stored name that matches
     * no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = playlistStatus;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", result.name()));
        }
        return result;
    }

    /**
     * @param context
     * @return true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context
     * @return true if the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context
     * @return true if the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
