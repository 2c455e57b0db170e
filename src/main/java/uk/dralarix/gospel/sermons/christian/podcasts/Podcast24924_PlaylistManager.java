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
 * Long running task to load, expand and save a playlist
 *
 * The requests are handled one after another on the IntentService's worker thread. A cancel request is handled
 * straight away in onStartCommand(). The current status is persisted in SharedPreferences so that other components
 * can query it.
 */
public class Podcast24924_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread. broadcastError() reads this field, so
     * updateStatus() must run before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request. Nothing shown resets it, so every later load or
     * expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist outlives this instance between requests. It is shared with
     * getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24924.PlaylistManager.";
    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * ACTION_PREFIX without its trailing dot, e.g. "...Podcast24924.PlaylistManager." becomes
     * "...Podcast24924.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREF_KEY_STATUS = "STATUS";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    // Duration of 1 day
    protected static final long EXTRA_DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // Maximum number of milliseconds since the saved playlist was last modified for which it may still be loaded
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Constructs and returns a new Intent that allows the caller to trigger the loading of a named playlist
     *
     * @param context used to construct the Intent
     * @param filename of the playlist to load
     * @return the loading Intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The explicit component means only this service receives the Intent. The action picks the
        // branch in onHandleIntent().
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast24924_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the prefix common to all Intent actions this type of Service can respond to
     *
     * @return the prefix common to all Intent actions this type of Service can respond to
     */

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Tries to load a saved playlist, constructing a new Playlist object from its contents
     *
     * @param filename of the playlist to load
     * @param maxSavedPlaylistAgeMilliSecs maximum allowed age (in milliseconds) since the saved playlist was last modified,
     *                                     or 0 or less for no limit
     *
     * @return the loaded playlist on success or null otherwise
     */

    private Playlist loadPlaylist(String filename, long maxSavedPlaylistAgeMilliSecs) {

        Playlist p = null;

        // Stored in the field before loading so that a cancel in onStartCommand() or onDestroy()
        // can flag this loader while it is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started
                // rather than from after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or aborted load returns null and leaves the status as it was,
                // normally LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Don't use a saved playlist that is older than allowed (or has a timestamp in the future)
                    long timeTakenMilliSecs = now - loader.timestamp;
                    // With a maximum of 86,400,000 ms, a file modified two days ago gives
                    // 172,800,000 ms, which is STALE. A lastModified later than now gives a
                    // negative age, which is also STALE. A maximum of 0 or less skips the check.
                    if (maxSavedPlaylistAgeMilliSecs > 0 &&
                                (timeTakenMilliSecs < 0 || timeTakenMilliSecs > maxSavedPlaylistAgeMilliSecs)) {

                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This must stay ahead of the IOException catch, because FileNotFoundException is
                // its subclass and would otherwise report ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
        return p;
    }

    /**
     * Reads the current status and returns it to the caller
     *
     * Returns the status persisted in the given {@link Context}
     *
     * @return the status persisted in the given {@link Context}
     */

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. Any ContextWrapper can read the status without a reference to
        // the running service.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If no status has ever been written, the result is UNKNOWN.
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Sends a broadcast to listeners indicating that a playlist was successfully saved
     *
     * @param filename of the persistent save data
     */

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {

        // Broadcast the current status together with whatever identifies the playlist concerned
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the given status to the given key
     *
     * Persists to the {@link SharedPreferences} named by PREFS_NAME.
     *
     * @param key under which to store the status
     * @param status to persist
     */

    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes synchronously, so readStatus() elsewhere sees the new value once
                // updateStatus() returns.
                ed.commit();
            }
        }
    }

    /**
     * Sets this Services's currently active playlist
     *
     * @param p the new current playlist
     */

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Obtains the broadcast manager used to notify listeners
     */

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // The loader also performs saves, so it is not flagged while SAVING and an in-progress
        // save is left to finish.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {

            // Don't wait for the loader - just flag it as cancelled
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Creates a new instance of this Service
     */
    public Podcast24924_PlaylistManager() { super("Podcast24924_PlaylistManager"); }

    /**
     * Handles Intent actions (and/or the data accompanying them)
     *
     * The actions handled by this Service are all playlist based - e.g. load, expand, save.
     *
     * @param intent the incoming Intent
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default one-day limit applies only when the extra is absent.
                // createLoadIntent() always passes 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMilliSecs);

                    // If we've not cancelled/destroyed this Service then proceed based on whether the load was successful or not
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        // A playlist loaded before the cancel is not made current. AudioService
                        // may already have been told about it in loadPlaylist().
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // If we loaded a playlist then broadcast this to those interested
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist() see
                            // the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast that no playlist was loaded, along with the reason
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The reason is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                            // the loader aborted.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                boolean save = false;
                String filename = null;
                Playlist sourcePlaylist = null, expandedPlaylist = null;

                // Expand the current playlist
                sourcePlaylist = Podcast24924_PlaylistManager.getCurrentPlaylist();

                // Expanding needs a previously loaded or set playlist. Without one, the error
                // carries neither filename nor id.
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not "". A missing filename
                    // passes this test, but savePlaylist() then reports ERROR_SAVING.
                    save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If we've not cancelled/destroyed this Service then create and run the expander
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // All four ids must name string-array resources. getStringArray()
                                // throws Resources.NotFoundException for an id such as the default
                                // 0.
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Copy the playlist's settings to the expander, then build the expanded playlist from
                                // the track files, titles, descriptions and types
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.category = sourcePlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before expandedPlaylist, so a cancel takes precedence even when the expander
                    // produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives expandedPlaylist, the expanded playlist, before
                        // currentPlaylist is switched to expandedPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs within this same request, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or an empty filename, savePlaylist() ends in
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Writes the given Playlist to a persistent save file
     *
     * @param p the playlist to save
     * @param filename of the playlist to write
     */

    private void savePlaylist(Playlist p, String filename) {

        if (p != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces the field, so a later cancel flags this saving loader rather than the
            // one used for loading.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                // Tell listeners that this file is now available
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates and persists the status of this Service
     *
     * @param status the new status
     */

    private void updateStatus(PlaylistStatus status) {
        // The field is set first because broadcastError() reads it. It is then persisted for
        // readStatus().
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Tells this Service to execute an Intent
     *
     * We use this method to signal this Service to stop whatever it's doing
     *
     * @param intent the Intent (action and accompanying data) to handle
     * @param flags information about this request
     * @param startId a unique integer representing the request to start the Service
     * @return the result of the superclass implementation
     */

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {

        if (intent != null) {

            // Handle cancellation differently since we have to handle it ASAP without waiting
            // in the Intent queue for the current action to be executed
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while a request may be in progress on the worker
                // thread. The work is only flagged, never waited for.
                cancelled = true;

                // We'll want to cancel the load or expand
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf() with no start id stops the service even when other requests are still
                // queued.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent. onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist most recently loaded or expanded by this Service
     *
     * @return the current playlist
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether or not this Service is currently expanding a playlist
     *
     * Returns the status determined from values persisted in the given {@link Context} object
     *
     * @return whether or not this Service is currently expanding a playlist
     */

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not this Service is currently loading or expanding a playlist
     *
     * Returns the status determined from values persisted in the given {@link Context} object
     *
     * @return whether or not this Service is currently loading or expanding a playlist
     */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not this Service is currently saving or expanding a playlist
     *
     * Returns the status determined from values persisted in the given {@link Context} object
     *
     * @return whether or not this Service is currently saving or expanding a playlist
     */

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
