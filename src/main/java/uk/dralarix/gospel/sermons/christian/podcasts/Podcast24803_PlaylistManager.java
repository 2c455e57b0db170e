/*
 * Loads a playlist from a file, expands it from string-array resources, and saves it back, all on
 * the IntentService worker thread, reporting each outcome as a local broadcast. onHandleIntent
 * dispatches on the intent action, which is always getActionPrefix() plus a suffix. Load fills the
 * static currentPlaylist, and expand and save then read it, so a load must come before them. Every
 * status change goes through setStatus, which also stores it in shared preferences for the static
 * is… helpers. Cancel is intercepted in onStartCommand on the main thread and reaches running work
 * through volatile fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} for managing a Playlist in the background: loading it from disk,
 * expanding it, and saving it back to disk.
 */
public class Podcast24803_PlaylistManager extends IntentService {
    /**
     * Broadcast action sent when a Playlist has been loaded from disk. Includes the name of the file
     * from which the Playlist was loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED_SUFFIX = "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action sent when a Playlist has not been loaded from disk. Includes the name of the
     * file from which the Playlist failed to load, and the final status.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED_SUFFIX = "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action sent when a Playlist has been expanded. Includes the Playlist's ID.
     */
    private static final String ACTION_PLAYLIST_EXPANDED_SUFFIX = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action sent to load a Playlist from the specified file, and notify the launching Activity
     * if the Playlist is successfully loaded.
     */
    private static final String ACTION_LOAD_PLAYLIST_SUFFIX = "action.LOAD";

    /**
     * Action sent to expand a Playlist, and notify the launching Activity if it is expanded
     * successfully.
     */
    private static final String ACTION_EXPAND_PLAYLIST_SUFFIX = "action.EXPAND";

    /**
     * Action sent to save the current Playlist to the specified file, and notify the launching
     * Activity if it is saved successfully.
     */
    private static final String ACTION_SAVE_PLAYLIST_SUFFIX = "action.SAVE";

    /**
     * Action sent to stop a current background task, and end this Service.
     */
    private static final String ACTION_CANCEL_TASKS_SUFFIX = "action.CANCEL";

    /**
     * Broadcast action sent when a Playlist has been saved. Includes the name of the file to
     * which the Playlist was saved.
     */
    private static final String ACTION_PLAYLIST_SAVED_SUFFIX = "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action sent when an error occurs trying to load a Playlist from disk, expand a
     * Playlist, save a Playlist to disk, or when one of these tasks is cancelled. Includes the
     * status at the time of the error.
     */
    private static final String ACTION_ERROR_SUFFIX = "broadcast.ERROR";

    /**
     * 24 hours in millisecs
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Intent extra name for the name of the file to save to, or load from.
     */
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra name for the maximum number of milliseconds to allow to pass before treating
     * the saved playlist as stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras holding the resource IDs of the four string arrays passed to the expander. When an
     * extra is absent, each reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra that asks for the expanded playlist to be saved to EXTRA_FILENAME. It is ignored when
     * the file name is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the status name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the shared preferences file that putStatus writes and readStatus reads.
     */
    private static final String PREFS_KEY = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager";

    /**
     * Name of entry in the preferences file for the Playlist Manager's State.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. A later expand or save intent handled by a new instance still finds it.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. The broadcasts read it, so it must be
     * set before broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load and, in savePlaylist, a loader wrapping the playlist being
     * saved. Cancellation and onDestroy act on whichever one was made last.
     */
    private volatile Playlist.PlaylistLoader ioTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Podcast24803_PlaylistManager() {
        super("Podcast24803_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which makes loadPlaylist accept a file of any age. If the extra were
     * left out, the 24-hour default in onHandleIntent would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD_PLAYLIST_SUFFIX, null, context, Podcast24803_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Actions and broadcasts are this prefix joined to a suffix. For example, a load uses the
     * prefix followed by "action.LOAD", and receivers must match the full string.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the loader neither was cancelled nor failed and the file is
     * young enough. Otherwise it returns null, having set STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed load that throws nothing leaves the LOADING status set by the caller.
     * The time is taken before load(), so the time spent reading the file does not count toward
     * the age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus playlistStatus;
        ioTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        Playlist loadedPlaylist = null;
        if (ioTask != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                ioTask.load(this, fileName);
                if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
                    long playlistAge = currentTimeMillis - ioTask.timestamp;
                    // Example: with maxAgeMillis = 86400000 and a file saved 25 hours ago, the age is
                    // 90000000, so it is STALE. A timestamp later than now gives a negative age,
                    // which is also STALE.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        // On success AudioService is told of the playlist before the method
                        // returns. The caller then publishes it as currentPlaylist and broadcasts
                        // it.
                        playlist = ioTask.getPlaylist(this);
                        loadedPlaylist = playlist;
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(playlistStatus);
                return loadedPlaylist;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playlistStatus);
                return loadedPlaylist;
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status so components outside this service can query it with any
     * ContextWrapper. A missing preferences object or a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREFS_STATUS_KEY)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED_SUFFIX);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast always carries the current status. The file name and playlist ID are added
     * only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_ERROR_SUFFIX);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling worker thread, so the stored status is in place
     * before the next step runs. Without preferences or an editor, the status is kept only in
     * memory.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor edit;
        SharedPreferences preferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences == null || (edit = preferences.edit()) == null) {
            return;
        }
        edit.putString(key, playlistStatus.name());
        edit.commit();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * without creating a loader. Otherwise the playlist is wrapped in a PlaylistLoader so its
     * save() does the writing. The result is SAVED with a saved broadcast, or ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        ioTask = new Playlist.PlaylistLoader(playlist);
        if (ioTask != null) {
            try {
                ioTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, (String) null);
            }
        }
    }

    /**
     * Keeps the field and the stored value in step; each status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus(PREFS_STATUS_KEY, playlistStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the stored status rather than the field, so they work from any
     * component without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while the status is SAVING, so a
        // save in progress is not interrupted when the service is destroyed. A pending or running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isPending() || ioTask.isRunning())) {
            ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        // A null intent or an intent without an action does nothing.
        if (intent == null || (action = intent.getAction()) == null) {
            return;
        }
        if ((getActionPrefix() + ACTION_LOAD_PLAYLIST_SUFFIX).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is missing; createLoadIntent always
            // sets it to 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, (String) null);
                return;
            }
            Playlist loadPlaylist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after the load returns, so even a successful load reports
            // CANCELLED_LOADING and leaves currentPlaylist unchanged. expandTask may still hold a
            // cancelled expander from an earlier intent in this instance.
            if (cancelled || ((ioTask != null && ioTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, (String) null);
            } else if (loadPlaylist != null) {
                Intent loadedBroadcast = new Intent();
                loadedBroadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED_SUFFIX);
                loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = loadPlaylist;
                loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                broadcastManager.sendBroadcast(loadedBroadcast);
            } else {
                // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                // was cancelled or failed without an exception.
                Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED_SUFFIX);
                notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(notLoadedBroadcast);
            }
        } else if ((getActionPrefix() + ACTION_EXPAND_PLAYLIST_SUFFIX).equals(action)) {
            // Expansion works on currentPlaylist, so a load must have succeeded first; otherwise
            // it reports ERROR_EXPANDING without a playlist ID.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }
            String playlistId = originalPlaylist.id;
            Playlist playlist = null;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Only the empty string turns saving off. A null file name with the flag set passes
            // this test, and savePlaylist then reports ERROR_SAVING. For example, "list.dat" with
            // the flag true saves, while "" with the flag true does not.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this intent was handled stops the expansion before any
            // resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, originalPlaylist.id);
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the original ID and title, and the author, image
                    // URL, description and category are copied so the expanded playlist keeps
                    // them.
                    expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                    if (expandTask != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = expandTask;
                        playlistExpander.author = originalPlaylist.author;
                        playlistExpander.imageUrl = originalPlaylist.imageUrl;
                        playlistExpander.description = originalPlaylist.description;
                        playlistExpander.category = originalPlaylist.category;
                        // The arrays are passed in the fixed order files, titles, descriptions,
                        // track types, each read from the resource ID given in the intent.
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion wins over a result that was already built, and the result
            // is then discarded.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist; currentPlaylist is replaced with it
                // only after this call.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent expandedBroadcast = new Intent();
                    expandedBroadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED_SUFFIX);
                    expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedBroadcast);
                }
                // Saving runs on the same worker thread after the expanded broadcast, so the
                // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }
        } else if ((getActionPrefix() + ACTION_SAVE_PLAYLIST_SUFFIX).equals(action)) {
            // Saves whatever currentPlaylist holds. A null playlist, for example before any load,
            // ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if ((getActionPrefix() + ACTION_CANCEL_TASKS_SUFFIX).equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel can therefore
     * reach a task that onHandleIntent is running now, rather than waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + ACTION_CANCEL_TASKS_SUFFIX).equals(intent.getAction())) {
            cancelled = true;
            if (ioTask != null) {
                ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation. super.onStartCommand
            // still queues the cancel intent, which onHandleIntent passes over without action.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
