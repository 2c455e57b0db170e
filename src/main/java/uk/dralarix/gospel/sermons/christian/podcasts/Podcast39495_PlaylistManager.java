/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist from a file,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes one to a file, each
 * reporting its outcome as a local broadcast. Every step records a status through setStatus, both
 * in a volatile field and in shared preferences, so the static isExpanding-style helpers can query
 * progress from other components. The static currentPlaylist links the actions: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it, so one of those or setCurrentPlaylist must come first.
 * CANCEL is caught in onStartCommand on the main thread, so it takes effect even while earlier
 * intents are still queued or running.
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
 * Loads, expands and saves Playlists on the service's worker thread
 * and reports the results through local broadcasts.
 * 
 * It may be invoked using the following actions:
 * uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.LOAD
 * uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.EXPAND
 * uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.SAVE
 * uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.CANCEL
 * 
 */
public class Podcast39495_PlaylistManager extends IntentService {
    
    /**
     * The loader of the current load or save, kept in a field so onStartCommand and onDestroy,
     * which run on the main thread, can mark it cancelled; volatile because onHandleIntent writes
     * it from the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set through setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * it to listeners.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL in onStartCommand and never cleared for this instance; LOAD checks it
     * after loading and EXPAND before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it, so results are delivered only within
     * this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The Playlist most recently loaded, expanded or set by a caller.
     * It is the one that EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Creates a Podcast39495_PlaylistManager.
     */
    public Podcast39495_PlaylistManager() {
        super("Podcast39495_PlaylistManager");
    }
    
    /**
     * Creates an Intent to load a single playlist, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The component class makes this an explicit intent, so it always reaches this service.
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                context,
                Podcast39495_PlaylistManager.class);
        
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                filename);
        
        // A maximum age of 0 makes loadPlaylist accept any age; without this extra onHandleIntent
        // would fall back to one day.
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);  // no age limit
        return intent;
    }

    
    public static String getActionPrefix() {
        // The trailing dot lets action and broadcast suffixes be appended; with it stripped, the
        // same string names the shared preferences file used by readStatus and storeStatus.
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.";
    }
    

    /**
     * Synchronously loads a Playlist or sets an appropriate status value.
     * @param filename 
     * @param maxAgeMillisecs Maximum age of a saved Playlist to accept; 0 or less accepts any age. 
     * @return the Playlist, or null if it could not be loaded. 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the start of the load: with maxAgeMillisecs at 86,400,000
                // (one day) and a saved timestamp 90,000,000 ms before now, the age exceeds the
                // limit and the status becomes STALE. A timestamp later than now gives a negative
                // age, which is rejected unless the limit is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled or failed load no status is set here, so the status stays as the
                // caller left it (LOADING when called from onHandleIntent) and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) 
                            || ((ageMillisecs >= 0) 
                                && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told only about playlists accepted as fresh, and before
                        // onHandleIntent sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status that storeStatus persisted, from any ContextWrapper, so components can poll
     * without binding to the service; returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        String key = "STATUS";
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(key)) {
                retval = PlaylistStatus.valueOf(sharedPrefs.getString(key, 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends whatever is in the status field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", 
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
         }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously on the calling thread, so a readStatus call after it returns
     * sees the new value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), 
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Static, so the playlist outlives this service instance and is shared with any caller in the
     * same process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException falls through to that same path, while success returns early after
     * the SAVED status and broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) 
                && (filename != null) 
                && !"".equals(filename) 
        ) { 
            setStatus(PlaylistStatus.SAVING);
        
            // Storing it in the field while status is SAVING lets onDestroy recognise the save and
            // leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored value together, so broadcasts and the static query helpers
     * report the same status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        storeStatus("STATUS", status);
    }

    /**
     * Returns the Playlist most recently loaded, expanded or set, or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) 
        || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) 
        || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every action may broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        if (    (status != PlaylistStatus.SAVING)  // Never abandon a save 
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, an expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent, for example when the service is restarted; nothing
        // is done then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.LOAD".equals(action)) {
            // Stored first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
            // meaning no limit.
            final long maxAgeMillisecs = intent.getLongExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over a result: even if loadPlaylist returned a playlist and set
            // FRESH, the status is overwritten with CANCELLED_LOADING and the playlist is not made
            // current.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495" +
                                ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the current playlist that EXPAND and SAVE
                    // work on.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", 
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // The status sent here tells listeners why nothing was loaded, such as STALE,
                // NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING when the loader
                // returned without a result or exception.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495" +
                                ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", 
                        status.name());
                broadcastIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", 
                        filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion starts from the current playlist, so a LOAD, an earlier EXPAND or
            // setCurrentPlaylist must have run first.
            Playlist original = getCurrentPlaylist();
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = original.id;
            // Four string-array resource ids, read with getStringArray and passed to expand in
            // this order: files, titles, descriptions, track types.
            int filesResourceId = intent.getIntExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 
                    0);
            int titlesResourceId = intent.getIntExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 
                    0);
            int descriptionsResourceId = intent.getIntExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    0);
            int trackTypesResourceId = intent.getIntExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    0);
            String filename = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty; a null
            // filename passes this test but savePlaylist then ends in ERROR_SAVING.
            boolean toBeSaved = 
                !("".equals(filename)) 
                && intent.getBooleanExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            // A CANCEL that arrived before this intent ran stops expansion before any resources
            // are read, leaving playlist null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
            }
            else { 
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist takes the original's id and title, and below its
                    // description and image URL, so only the tracks come from the resources.
                    expander = new Playlist.PlaylistExpander(original.id, original.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        expander.description = original.description;
                        expander.imageUrl = original.imageUrl;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // Checked before the result, so a cancel during expansion discards a built playlist.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) { 
                setStatus(PlaylistStatus.EXPANDED);
                
                AudioService.onPlaylistExpanded(playlist);
                
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495" +
                                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the original, so a later SAVE writes the
                    // expanded version.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", 
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // The save runs synchronously on the same worker thread after the EXPANDED
                // broadcast, moving the status to SAVING and broadcasting its own outcome.
                if (toBeSaved) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
            // Saves whatever is current; with no current playlist savePlaylist sets ERROR_SAVING
            // and broadcasts an error.
            savePlaylist(getCurrentPlaylist(), filename);
            return;
        }
        else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.CANCEL".equals(action)) {
            // CANCEL has already taken effect in onStartCommand, so there is nothing left to do
            // here.
            return;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent is delivered, ahead of intents waiting
            // in the worker's queue.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled here so that it takes effect before any queued intents run
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running, except a loader that is saving.
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
