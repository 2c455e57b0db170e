/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: a load intent reads
 * a playlist file and checks its age, an expand intent builds a larger playlist from the current
 * one plus four string-array resources, and a save intent writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through readStatus and the is... helpers. Results go out as
 * local broadcasts carrying the status name, filename or playlist id, and a loaded or expanded
 * playlist becomes the static current playlist just before its broadcast is sent. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through the volatile
 * flag and the loader and expander objects.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Helper for managing playlists in the background.
 */
public class Podcast24818_PlaylistManager extends IntentService {
    /**
     * Preferences file and key that hold the name of the last status; every setStatus call
     * overwrites it.
     */
    private static final String STATUS_PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.";
    /**
     * ACTION_CANCEL is acted on in onStartCommand rather than onHandleIntent, so it takes effect
     * while an earlier intent is still being handled on the worker thread.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
    /**
     * The trailing comments give each extra's value type; EXTRA_STATUS always holds a
     * PlaylistStatus name.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //String
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //long
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //String
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //int
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //int
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //int
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //int
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //boolean
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //String

    private static final String BROADCAST_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * status mirrors the stored preference and is what every broadcast reports; loader, expander
     * and cancelled are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent is handled; all broadcasts stay inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast24818_PlaylistManager() {
        super("Podcast24818_PlaylistManager");
    }

    /**
     * Create an Intent to load a Playlist from a file.
     * @param context
     * @param filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24818_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
        // without this extra is held to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancels on three fronts: the worker checks this flag before expanding and after
                // loading, a running loader sees its state set to CANCELLED, and a running
                // expander is told to cancel. stopSelf then leads to onDestroy, which also cancels
                // a loader or expander that is still running or pending.
                cancelled = true;
                if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed on and queued; a queued cancel that
        // reaches onHandleIntent matches no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                long maxAge;
                final String filename;
                final Playlist p;
                setStatus(PlaylistStatus.LOADING); //synchronous
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); //one day
                // A null or empty filename ends the request at once with ERROR_LOADING and an
                // error broadcast, before any loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                p = loadPlaylist(filename, maxAge); //synchronous, sets status
                //Don't broadcast completion of load if cancelled
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (p != null) {
                        broadcastLoadComplete(filename, p);
                    } else {
                        // A null result is reported as PLAYLIST_NOT_LOADED carrying whatever
                        // status loadPlaylist left, such as STALE or NOT_FOUND.
                        broadcastError(filename, (String) null, BROADCAST_PLAYLIST_NOT_LOADED);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING); //synchronous
                    broadcastError(filename, (String) null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                final boolean save;
                final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                final Playlist from;
                Playlist to;
                final String filename, fromId;
                Resources resources;
                setStatus(PlaylistStatus.EXPANDING); //synchronous
                // Expansion works from the shared current playlist, so a load or
                // setCurrentPlaylist must come first; with none the request ends with
                // ERROR_EXPANDING.
                from = currentPlaylist;
                if (from == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                fromId = from.id;
                // All four resource ids must be supplied: a missing extra gives 0, which is not a
                // valid resource id for getStringArray.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a non-empty filename; a null filename
                // passes this test but is refused later in savePlaylist with ERROR_SAVING.
                save = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) { //Canceled before started.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, from.id);
                    to = null;
                } else if ((from != null) && ((resources = getResources()) != null)
                        && ((expander = new Playlist.PlaylistExpander(from.id, from.title)) != null)) {
                    final String[] files, titles, descriptions, trackTypes;
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);
                    // Shuffle and repeat modes are copied from the source so the expanded playlist
                    // keeps them.
                    expander.shuffleMode = from.shuffleMode;
                    expander.repeatMode = from.repeatMode;
                    to = expander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                    to = null;
                }
                if ((expander != null) && expander.isCancelled()) { //Canceled while expanding.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, fromId);
                } else if (to == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, fromId);
                } else {
                    // EXPANDED is stored before AudioService and the broadcast are reached, so
                    // anything they trigger that reads the status sees the finished state.
                    setStatus(PlaylistStatus.EXPANDED); //synchronous
                    // AudioService is given the expanded playlist here. currentPlaylist is only
                    // replaced by it inside broadcastExpandComplete.
                    AudioService.onPlaylistExpanded(to); //synchronous
                    if (to != null) {
                        broadcastExpandComplete(to);
                    }
                    if (save) { //Save the expanded playlist to disk.
                        savePlaylist(to, filename); //Synchronous, sets status, local broadcast upon either completion or error.
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                final Playlist p;
                final String filename;
                setStatus(PlaylistStatus.SAVING); //synchronous
                // Saves whichever playlist is current when this intent is handled, not when it was
                // sent; with none, savePlaylist reports ERROR_SAVING.
                p = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename); //synchronous, sets status, local broadcast upon either completion or error.
            }
        }
    }

    /**
     * Load a playlist from the given file in the current files directory.
     *
     * Rejects the playlist as stale if maxAge is positive and the file is older than maxAge.
     * Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     *
     * @param filename
     * @param maxAge
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        // The loader goes into the field before loading so a cancel from the main thread can reach
        // it while the file is read.
        loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
            final long now;
            try {
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader skips this block, leaving status at LOADING and the
                // result null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age;
                    age = now - loader.timestamp;
                    // With maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms before
                    // now, age exceeds maxAge and the playlist is rejected as STALE; a timestamp
                    // later than now gives a negative age and is rejected too. A maxAge of 0 or
                    // less accepts any age.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent decides
                        // whether to broadcast it.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Replaces the shared playlist without changing the status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Podcast24818_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * Writes toSave through a PlaylistLoader; on success status becomes SAVED and a save broadcast
     * follows, while a null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if ((toSave != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING); //synchronous
	        // The saving loader replaces the loader field; onDestroy leaves it alone while status
	        // is SAVING.
	        loader = new Playlist.PlaylistLoader(toSave);
            if (loader == null) return;
	        try {
		        loader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED); //synchronous
                broadcastSaveComplete(filename); //synchronous
	            // Returning here keeps the error status and broadcast below for the failure paths
	            // only.
	            return; //Success!
	        } catch (IOException e) {
		        e.printStackTrace();
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING); //synchronous
        broadcastError(filename, (String) null);
    }

    /**
     * Updates the field and the preference together, so readStatus called from another component
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_KEY, newStatus);
    }

    /**
     * Returns the most recently loaded, expanded or set playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Podcast24818_PlaylistManager.currentPlaylist;
    }

    /**
     * Static, so it outlives each service instance and is the playlist read and written by
     * getCurrentPlaylist, setCurrentPlaylist and the load and expand broadcasts.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the status stored by setStatus through any context; with nothing stored it returns
     * UNKNOWN, otherwise the stored name is turned back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs =
                contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if ((statusPrefs != null) && (statusPrefs.contains(STATUS_KEY))) {
            currentStatus = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is under way, so a save already
        // started is not interrupted.
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These checks read the stored preference rather than the field, so callers need no reference
     * to a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    private void saveStatusPref(String key, PlaylistStatus newStatus) {
        final SharedPreferences statusPrefs =
                getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString(key, newStatus.name());
                // commit writes synchronously, keeping the stored status in step with the field
                // before the next step or broadcast.
                statusPrefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status.
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends BROADCAST_ERROR; the three-argument form is also used for PLAYLIST_NOT_LOADED.
        broadcastError(filename, playlistId, BROADCAST_ERROR);
    }

    /**
     * Broadcast status and optionally filename and playlist id.
     *
     * @param filename
     * @param playlistId
     * @param action The action to broadcast.
     */
    private void broadcastError(String filename, String playlistId, String action) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included and tells receivers the cause; filename and playlist
        // id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist has been loaded successfully.
     *
     * @param filename
     * @param p
     */
    private void broadcastLoadComplete(String filename, Playlist p) {
        if (p != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending so a receiver calling getCurrentPlaylist
            // gets the one just loaded.
            Podcast24818_PlaylistManager.currentPlaylist = p;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that a playlist has been saved successfully.
     *
     * @param filename
     */
    private void broadcastSaveComplete(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A save broadcast carries only the filename, not the playlist id or status.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist has been expanded successfully.
     *
     * @param p
     */
    private void broadcastExpandComplete(Playlist p) {
        if (p != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            Podcast24818_PlaylistManager.currentPlaylist = p;
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
