/*
 * Runs load, expand and save requests for one shared Playlist, one at a time, on the IntentService
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent's action. A load fills the static currentPlaylist. An expand replaces it with a
 * larger Playlist built from string-array resources and can then save it. Every status change goes
 * through setStatus, which also writes it to private shared preferences, so the static readStatus
 * helpers can answer from any component without the service instance. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag a loader or expander that is blocking the
 * worker.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves the current Playlist in the background and broadcasts the results
public class Podcast24792_PlaylistManager extends IntentService {
    /**
     * This prefix is also the basis of PLAYLIST_MANAGER_PREFS_NAME and is returned by
     * getActionPrefix, so changing it also changes where the status is stored.
     */
    private final static String PLAYLIST_MANAGER_ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.";
    private final static String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL_PLAYLIST_MANAGER = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private final static String BROADCAST_PLAYLIST_MANAGER_ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.";
    public final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PLAYLIST_MANAGER_ACTION_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MANAGER_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_MANAGER_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PLAYLIST_MANAGER_ACTION_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ACTION_ERROR = BROADCAST_PLAYLIST_MANAGER_ACTION_PREFIX + "ERROR";

    /**
     * This prefix is not the same as the action prefix, so senders and receivers must use these
     * constants rather than building the keys again.
     */
    private final static String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist. A load intent without this
     * extra gets DEFAULT_EXPIRY_MAX_AGE_MILLISECS.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private final static long NO_EXPIRY_MAX_AGE_MILLISECS = 0;
    /**
     * The product is 86,400,000, which fits in an int before it is widened to long.
     */
    private final static long DEFAULT_EXPIRY_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Drops the trailing dot, so the preferences name is the action prefix without its last
     * character.
     */
    private final static String PLAYLIST_MANAGER_PREFS_NAME = PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1);

    private final static String STATUS_SHARED_PREF_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance within the process. It is read and
     * replaced through getCurrentPlaylist and setCurrentPlaylist, and by the expand and save
     * handlers.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing in this class sets it back to false, so it holds for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned before each load or save runs, so that onStartCommand and onDestroy on the main
     * thread can flag the one in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast24792_PlaylistManager() {
        super("Podcast24792_PlaylistManager");
    }

    // Clients should use this (static) method to build the appropriate Intent to send when they want
    // the Playlist Manager to Load the Playlist
    static Intent createLoadIntent(Context applicationContext, String filename) {
        // Explicit intent addressed to this service, with no data URI. onHandleIntent picks the
        // branch by the action.
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, applicationContext, Podcast24792_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so a playlist loaded through this intent is never rejected
        // as STALE. Without the extra, the 24-hour default would apply.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_EXPIRY_MAX_AGE_MILLISECS);

        return loadIntent;
    }

    public static String getActionPrefix() { return PLAYLIST_MANAGER_ACTION_PREFIX; }

    /**
     * Returns the Playlist only when it loads and is fresh, and sets FRESH. It returns null and
     * sets STALE, NOT_FOUND or ERROR_LOADING otherwise, or leaves the caller's LOADING if the
     * loader was cancelled or failed without an exception. Example: maxAge 86,400,000 and a file 2
     * hours old gives an age of 7,200,000, which is FRESH. At 25 hours it is STALE. A timestamp in
     * the future gives a negative age, which is also rejected unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading so a cancel arriving during load can reach this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus loadStatus;
            try {
                // The clock is read before loading, so the time the load itself takes is not added
                // to the file's age.
                long currentTimeMillisecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
                    long localAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((localAgeMillisecs >= 0) && (localAgeMillisecs <= maxAgeMillisecs))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } // otherwise the load is being cancelled...
                return playlist;
            } catch (FileNotFoundException fnfe) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths reach here, since the try block returns on every other
            // path.
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than the field, so it reflects the last status any instance
     * wrote and returns UNKNOWN if none was ever saved. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_SHARED_PREF_KEY))) {
            String readStatusString = prefs.getString(STATUS_SHARED_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(readStatusString);
        }
        return readStatus;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent action = new Intent();
        action.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(action);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent action = new Intent();
        action.setAction(BROADCAST_ACTION_ERROR);
        action.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status so receivers can tell cancellation from failure. The filename
        // and playlist id are added only when not null.
        action.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            action.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            action.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(action);
    }

    private void saveStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusToSave.name());
                // commit writes synchronously, so the new status can be read by other components
                // before the worker moves on.
                editor.commit();
            }
        }
    }

    /**
     * Replaces the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new PlaylistLoader kept in the field, and the save ends as SAVED
     * with a saved broadcast, or as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_SHARED_PREF_KEY, newStatus); // update the shared preference so that non-activity Components can query the status
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Like the two helpers below, this reads shared preferences rather than a live instance, so
     * any ContextWrapper can call it even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // In case onDestroy is called without onStartCommand, ensure the loader/expander/saver is cancelled
        if (status != PlaylistStatus.SAVING) { // don't want to cancel a save
            if ((playlistLoader != null) && ((playlistLoader.isRunning()) || (playlistLoader.isPending()))) {
                // The state is set directly rather than through a cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // This is the entry point into the Playlist Manager
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename moves it
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checks the service flag and also each helper's own cancelled state, because
                    // a cancel may have arrived while loadPlaylist was blocked. An expander left
                    // from an earlier expand in this instance also counts.
                    if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        // Null here follows STALE, NOT_FOUND, ERROR_LOADING or a loader failure,
                        // and the status extra tells receivers which. FRESH never reaches this
                        // branch.
                        if (loadedPlaylist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = loadedPlaylist;

                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    } else {
                        // Overrides whatever status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // The expand acts on whatever is in currentPlaylist. With none loaded it ends as
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // NB the playlist to expand is the one that is loaded; no need to explicitly specify it
                    String playlistId = playlist.id;
                    // All four resource ids are needed, because a missing extra leaves 0, which is
                    // not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String timestampedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = (!"".equals(timestampedPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion started skips the expand and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if ((playlist == null) || (getResources() == null)) {
                        // continue
                    } else {
                        // Kept in the field before expanding so onStartCommand or onDestroy can
                        // cancel it mid-expansion.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            // The four arrays are passed to expand in this same order.
                            String[] filesToExpand = getResources().getStringArray(filesResId);
                            String[] titles = getResources().getStringArray(titlesResId);
                            String[] descriptions = getResources().getStringArray(descriptionsResId);
                            String[] trackTypes = getResources().getStringArray(trackTypesResId);

                            // copy the original Playlist's settings into the expander before expanding
                            playlistExpander.category = playlist.category;
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;

                            expandedPlaylist = playlistExpander.expand(filesToExpand,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if build returned a playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The order is status, then AudioService, then replacing currentPlaylist,
                        // then the broadcast, then the optional save. So when save is requested
                        // the final status is SAVED or ERROR_SAVING rather than EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (save) {
                            // The save runs on the same worker thread, so later queued intents
                            // wait until it finishes.
                            savePlaylist(expandedPlaylist, timestampedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves the in-memory currentPlaylist, not a playlist carried by the intent.
                // SAVING is set here and again inside savePlaylist when the inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // intercepted in onStartCommand...
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intercept the cancel action, in case the service is already running and onHandleIntent is blocked on loading the Playlist
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Unlike onDestroy, this does not check for SAVING, so a loader doing a save
                    // is flagged too.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // again.
                stopSelf();
            }
        }
        // super queues every intent for onHandleIntent, including the cancel one, which is then
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
