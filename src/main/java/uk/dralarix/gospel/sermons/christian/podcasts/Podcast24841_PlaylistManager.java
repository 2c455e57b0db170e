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
 * Loads, expands and saves playlists in a background thread.
 */

public class Podcast24841_PlaylistManager extends IntentService {
    // Extras.
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcast extras.
    private static final String BEXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String BEXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BEXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    
    // Broadcast actions.
    private static final String ACTION_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * All intent and broadcast actions start with the prefix returned by getActionPrefix(), so one
     * prefix match covers every action of this service.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.ERROR";

    // Intents
    private static final String ACTION_LOAD_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.action.CANCEL";

    // Constants
    private static final String PREF_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager";
    /**
     * Key inside the PREF_PREFIX preferences file; the stored value is a PlaylistStatus constant
     * name.
     */
    private static final String SAVED_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. Used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    
    /**
     * Added to every broadcast this service sends.
     */
    private static final String APP_CATEGORY = "android.intent.category.DEFAULT";
    
    // The broadcaster
    private LocalBroadcastManager broadcastManager;

    // The playlist loader.
    private volatile Playlist.PlaylistLoader loader;
    
    // The playlist expander.
    private volatile Playlist.PlaylistExpander expander;
    
    // The playlist being expanded and saved.
    private static Playlist currentPlaylist;
    
    // Status of the intent service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // If it has been cancelled.
    private volatile boolean cancelled;

    /***
     * Create an intent to load a playlist.
     * @param context The context.
     * @param filename The filename of the playlist to load.
     * @return An intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast24841_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is used however old the file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /***
     * Get the prefix used for the actions.
     * @return the prefix used for the actions.
     */
    public static String getActionPrefix() {
        // Just take off the action bit from ACTION_LOAD_PLAYLIST.
        int end = ACTION_LOAD_PLAYLIST.indexOf("action.");
        // Cuts just before "action.", so the result keeps the trailing dot, ending in
        // "PlaylistManager.".
        return ACTION_LOAD_PLAYLIST.substring(0, end);
    }
    
    /***
     * Load a serialised playlist from storage
     * @param filename The filename.
     * @param maxAgeMilliSecs The maximum age of the file before it is not used.
     * @return The playlist, or null if the file doesn't exist or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Taken before prepare so that time spent preparing doesn't add to the file's age.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                // A cancelled or stopped loader returns null and leaves status unchanged, which is
                // LOADING when called from onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing is loaded.
                }
                else {
                    long age = now - loader.timestamp;
                    
                    // A max age of zero or less disables the check. A negative age, meaning the
                    // file time is later than now, also counts as stale. Example: max 86,400,000
                    // and age 90,000,000 gives STALE and a null playlist.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // The file is too old considered stale.
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                    else {
                        // Deserialise the file into a playlist.
                        playlist = loader.getPlaylist(this);
                        // FRESH is set only after load() returns without throwing.
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to stay ahead of
                // the general one.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
                playlist = null;
            }
            catch (IOException e) {
                e.printStackTrace();
                
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
                playlist = null;
            }
        }
        
        return playlist;
    }
    
    /***
     * Get the status of the intent service.
     * @param context The context.
     * @return The status of the intent service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same preferences file is written by saveStatus, so any component can read the status
        // without a service instance.
        SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SAVED_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that isn't a
            // PlaylistStatus constant, so renaming a constant breaks statuses already saved.
            status = PlaylistStatus.valueOf(prefs.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /***
     * Notify broadcast listeners that the playlist has been saved.
     * @param filename The filename used to save the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(APP_CATEGORY);
        broadcastIntent.putExtra(BEXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /***
     * Notify broadcast listeners that there has been an error loading,
     * expanding or saving a playlist.
     * @param filename The filename used to load or save the playlist.
     * @param playlistId The ID of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(APP_CATEGORY);
        // Reads the status field as it is at call time, so callers set the status before calling
        // this.
        broadcastIntent.putExtra(BEXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(BEXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(BEXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /***
     * Save the status of the background service.
     * @param key The preference key.
     * @param status The status of the service.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step
                // broadcasts and before readStatus() callers look.
                editor.commit();
            }
        }
    }
    
    /***
     * Set the current playlist.
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives a single service instance and is shared with callers of
        // getCurrentPlaylist().
        Podcast24841_PlaylistManager.currentPlaylist = playlist;
    }
    
    /***
     * Save a playlist to storage.
     * @param playlist The playlist to save.
     * @param filename The filename to save it to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails without touching storage. The error
        // broadcast then carries no playlist ID.
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            
            broadcastError(filename, null);
            return;
        }
        else {
            status = PlaylistStatus.SAVING;
            setStatus(status);
        }

        // A fresh loader replaces the field, so onDestroy and a cancel act on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader == null) {
            return;
        }
        
        try {
            // Status is SAVING during the write, so onDestroy leaves this loader running.
            loader.save(this, filename);
            
            status = PlaylistStatus.SAVED;
            setStatus(status);
            
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            
            broadcastError(filename, null);
        }
    }
    
    /***
     * Set the status of the background service.
     * @param status The status of the background service.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are always updated together; the field feeds
        // broadcasts, and the preference feeds the static status queries.
        this.status = status;
        saveStatus(SAVED_STATUS, status);
    }
    
    /***
     * Get the current playlist.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /***
     * Find out of we're expanding a playlist.
     * @param context The current context.
     * @return If we are expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored preference, not the field, so this works from any context.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /***
     * Find out if we're loading or expanding the playlist.
     * @param context The current context.
     * @return If we're loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /***
     * Find out if we're saving or expanding the playlist.
     * @param context The current context.
     * @return If we're saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /***
     * Constructor.
     */
    public Podcast24841_PlaylistManager() {
        super("Podcast24841_PlaylistManager");
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Broadcasts go only to receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stop the loader unless it is saving, and stop the expander.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Skipped while SAVING so that a save in progress is left to finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMilliSecs;
        
        // IntentService runs one intent at a time on a worker thread. The cancel flags are set
        // from onStartCommand on the main thread, which is why those fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                status = PlaylistStatus.LOADING;
                setStatus(status);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; createLoadIntent always sends 0, which means no
                // limit.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                // LOADING is already stored before this check, and it is replaced here by
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                
                // Checked after loading because a cancel can arrive while loadPlaylist runs. A
                // cancelled expander left over from an earlier expand in this instance also
                // counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }
                
                // Null covers stale, missing, unreadable and stopped loads. The status extra tells
                // listeners which one happened.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(APP_CATEGORY);
                    broadcastIntent.putExtra(BEXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(BEXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        
                        // Tell listeners the playlist has been loaded.
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(APP_CATEGORY);

                        // Set before the broadcast so receivers calling getCurrentPlaylist() get
                        // this playlist.
                        currentPlaylist = playlist;
                        
                        broadcastIntent.putExtra(BEXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(BEXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                setStatus(status);

                Playlist playlist = null;
                // Expands the playlist from an earlier load or setCurrentPlaylist(); no file is
                // read here.
                Playlist toExpand = currentPlaylist;
                
                if (toExpand == null) {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                    return;
                }
                
                String playlistId = toExpand.id;
                // All four IDs must name string-array resources. A missing extra gives 0, and
                // getStringArray then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then stores ERROR_SAVING
                // and broadcasts an error.
                boolean saveAfterExpanding = ("".equals(filename) == false &&
                                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, toExpand.id);
                }
                else {
                    if (toExpand != null) {
                        // Create the list of files, titles and descriptions from the
                        // string arrays defined in the resources.
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

                            if (expander != null) {
                                String [] files = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descriptions = resources.getStringArray(descriptionsResId);
                                String [] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // Copy the playlist's details to the expander.
                                expander.description = toExpand.description;
                                expander.imageUrl  = toExpand.imageUrl;
                                expander.author = toExpand.author;

                                // addTracks receives the four arrays in this order: files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                    
                // Checked after building so a cancel during addTracks reports CANCELLED_EXPANDING
                // instead of EXPANDED.
                if (expander != null && expander.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    status = PlaylistStatus.EXPANDED;
                    setStatus(status);
                    
                    // Hand the playlist to the audio service.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        // Tell listeners the playlist has been expanded.
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(APP_CATEGORY);

                        // The expanded playlist replaces the current one before listeners hear
                        // about it.
                        currentPlaylist = playlist;
                        
                        broadcastIntent.putExtra(BEXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }                        
                    
                    // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Also reached when getResources() returned null, since no playlist was built.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is stored even when savePlaylist goes on to reject the input.
                status = PlaylistStatus.SAVING;
                setStatus(status);
                
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Service just gets stopped.
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a load or expand already
            // running on the worker sees the flags at once.
            if (ACTION_CANCEL.equals(action)) {
                // Mark the service as cancelled.
                cancelled = true;

                // Stop the loader if it exists.
                if (loader != null) {
                    // Only sets the state; the loader has to check it for the load to stop.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Stop the expander if it exists.
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() leads to onDestroy, which also cancels any running loader and
                // expander.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it. The cancelled flag is
        // never reset for this instance.
        return super.onStartCommand(intent, flags, startId);
    }
}
