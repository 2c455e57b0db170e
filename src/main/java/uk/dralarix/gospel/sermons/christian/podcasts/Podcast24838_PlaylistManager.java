/*
 * Background service that loads, expands and saves one playlist, handling queued intents one at a
 * time on a worker thread. Each status change is kept in a volatile field and also written to
 * private SharedPreferences, so the static readStatus and is* helpers can query progress from
 * other components without a service instance. Results go out as local broadcasts whose actions
 * start with getActionPrefix(). The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come
 * first. CANCEL is intercepted in onStartCommand on the main thread and marks the loader or
 * expander that the worker is running as cancelled.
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

public class Podcast24838_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file where setStatus stores the status under the key
     * "STATUS"; readStatus opens the same file from any context.
     */
    private static final String PREFS_NAME =
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager";

    private static final String ACTION_LOAD =
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day, which fits in int arithmetic before
     * widening to long; used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it and SAVE writes
     * it out.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Held in fields and marked volatile so that onStartCommand and onDestroy, on the main thread,
     * can reach the object the worker is using and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and never cleared in this class; a new service instance starts with
     * false.
     */
    private volatile boolean cancelled;

    public Podcast24838_PlaylistManager() {
        super("Podcast24838_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Podcast24838_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getActionPrefix() {
        // Broadcast actions are this prefix followed by "broadcast." and a name, so receivers must
        // register, for example, for the prefix plus "broadcast.PLAYLIST_LOADED".
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24838." + "PlaylistManager.";
    }

    /**
     * Loads and returns the named playlist, or returns null if the named playlist couldn't be
     * loaded, or is more than maxAgeMilliseconds old. @param playlistFilename The file name of the
     * playlist to load. @param maxAgeMilliseconds The maximum age in milliseconds of the playlist,
     * or zero to load without regard to the age of the playlist. @return The loaded Playlist or null.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
        Playlist result = null;
        // Stored in the field, not a local, so that a CANCEL arriving during the load can set the
        // loader's state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the moment the load
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled or failed load leaves the result null and does not change the status
                // here; onHandleIntent then checks for cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp 3,600,000 ms before now,
                    // the age is inside the range, so the playlist counts as FRESH. A negative
                    // age, meaning a timestamp in the future, counts as STALE unless maxAge is 0
                    // or less.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads and returns the last saved playlist manager status, or returns UNKNOWN if no status has
     * yet been saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The values come from saveStatus, which writes name(), so valueOf maps them back; a name
        // that is not a PlaylistStatus constant would make valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Broadcasts a message that the named playlist has been saved. @param fileName The name of the
     * file containing the saved playlist.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a message about an error. @param fileName The relevant file name or null. @param
     * playlistId The ID of the relevant Playlist or null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Carries whatever status was set just before the call, which tells receivers why the
        // operation failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Saves the status under the given key. @param status The status. */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets other code supply the playlist that later EXPAND and SAVE intents work on.
        currentPlaylist = playlist;
    }

    /** Saves the given playlist to the named file. */
    private void savePlaylist(Playlist playlist, final String fileName) {
        try {
            // A null playlist, or a null or empty file name, falls through to ERROR_SAVING and an
            // error broadcast, and so does an IOException.
            if (playlist != null && fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                // Runs while the status is SAVING, and onDestroy skips cancelling the loader in
                // that state, so a save is not interrupted.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns the current playlist, or null if there is no current playlist. @return The current
     * playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Sets the current status. */
    private void setStatus(PlaylistStatus status_p) {
        status = status_p;
        // Writes both the in-memory field and the persisted copy that the static queries read.
        saveStatus("STATUS", status_p);
    }

    /** Returns true if the playlist is expanding, otherwise false. @return True if expanding. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it works without a service
        // instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the playlist is loading or expanding, otherwise false. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the playlist is saving or expanding, otherwise false. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager; onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, while a pending
        // or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread with one intent at a time, so LOAD, EXPAND and SAVE never
        // overlap within a single instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ( (ACTION_LOAD).equals(action) ) {
                // Persisted first, so isLoadingOrExpanding returns true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                Playlist playlist = null;
                if (filePath != null && !"".equals(filePath)) {
                    playlist = loadPlaylist(filePath, maxAgeMilliseconds);
                    // A CANCEL handled on the main thread during the load shows up here only after
                    // loadPlaylist returns.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                        return;
                    }
                } else {
                    // A null or empty path is reported as ERROR_LOADING without attempting a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Set before sending, so a receiver that calls getCurrentPlaylist gets the
                        // playlist named in the broadcast.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent =
                        new Intent();
                    broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status explains the failure, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ( (ACTION_EXPAND).equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static playlist; if none is set, the intent ends as ERROR_EXPANDING
                // with a null playlist id.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistIdError = null;
                if (playlist != null) {
                    playlistIdError = playlist.id;
                    // These extras name string-array resources for track files, titles,
                    // descriptions and types; 0 is the value used when an extra is missing.
                    final int trackFilesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name; a null name still passes the
                    // empty check and is then rejected by savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so that a CANCEL can call cancel() while expand
                            // is running.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] tracks = resources.getStringArray(trackFilesId);
                                final String[] titles = resources.getStringArray(trackTitlesId);
                                final String[] descriptions =
                                    resources.getStringArray(trackDescriptionsId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesId);
                                // Copies the source playlist's metadata so that the built playlist
                                // keeps its author, description and image.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist =
                                    expander.expand(tracks, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, and it takes precedence over
                    // any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdError);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent =
                            new Intent();
                            broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaced here so that a later SAVE writes the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdError);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdError);
                }
            } else if ( (ACTION_SAVE).equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; no playlist or no file name gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ( (ACTION_CANCEL).equals(action) ) {
                // Nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here so it is not queued behind the intent being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ( (ACTION_CANCEL).equals(action) ) {
                // Sets the flag and the loader state directly, so the work running on the worker
                // thread sees the cancellation when it returns.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, and IntentService then stops its
                // worker looper, so intents still queued are not handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
