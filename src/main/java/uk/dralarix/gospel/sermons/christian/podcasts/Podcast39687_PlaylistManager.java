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
 * An {@link IntentService} subclass for handling asynchronous
 * requests to load, expand or save playlists in a background thread.
 */
public class Podcast39687_PlaylistManager extends IntentService {
    
    /**
     * Action that can be passed to this intent to start a background thread to load a playlist.
     */
    private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.action.LOAD";
    /**
     * Action that can be passed to this intent to start a background thread to expand the current playlist.
     */
    private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.action.EXPAND";
    /**
     * Action that can be passed to this intent to start a background thread to save a playlist.
     */
    private static final String ACTION_SAVE   = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.action.SAVE";
    /**
     * Action that can be passed to a playlist loading, expanding or saving intent to cancel loading, saving or expansion.
     */
    private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.action.CANCEL";
    
    /**
     * String extra containing the name of the playlist file.
     */
    private static final String EXTRA_FILENAME  = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * Long extra containing the maximum age in milliseconds that the playlist file can be, for the file to be loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * String extra containing the id of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Boolean extra of whether to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The four resource-id extras are read with a default of 0, so an expand intent must carry all
     * of them for the arrays to be looked up.
     */
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID  = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Holds a PlaylistStatus name, set on the not-loaded and error broadcasts.
     */
    static final String EXTRA_STATUS    = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    
    /**
     * Intent broadcast when a playlist has been loaded successfully.
     */
    static final String BROADCAST_PLAYLIST_LOADED       = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Intent broadcast when a playlist has been expanded successfully.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Intent broadcast when a playlist has not been loaded successfully.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED   = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Intent broadcast when a playlist has been saved successfully to file.
     */
    static final String BROADCAST_PLAYLIST_SAVED        = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Intent broadcast when an error occurred while loading, saving or expanding a playlist.
     */
    static final String BROADCAST_ERROR                 = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.ERROR";
    
    /**
     * Name of the shared preferences in which the status is kept.
     */
    private static final String PREFERENCES_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager";
    
    /**
     * The current status of the playlist operations.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The object that loads or saves playlists.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * The object that expands playlists.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The broadcast message manager used to communicate between the intent service and the UI thread.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Whether the loading, saving or expansion of a playlist has been cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The current loaded and expanded playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Creates an {@link IntentService}.
     */
    public Podcast39687_PlaylistManager() {
        // Names the worker thread; IntentService handles queued intents one at a time on it.
        super("Podcast39687_PlaylistManager");
    }
    
    /**
     * Create an intent to load a playlist.
     * @param context the context of the Android application.
     * @param filename the non-blank name of the file to load the playlist from.
     * @return the new loading playlist intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Create an intent to load the playlist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39687_PlaylistManager.class);
        // The filename must be non-null and non-empty, or the load ends as ERROR_LOADING.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so a file of any age is loaded; the 24-hour
        // default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a prefix that is used to uniquely identify keys of this playlist manager.
     * @return the prefix of this playlist manager.
     */
    public static String getActionPrefix() {
        // Matches the start of this class's action, broadcast and preferences names.
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.";
    }
    
    /**
     * Loads a playlist from the given file.
     * Called from {@link #onHandleIntent(Intent)} in a background thread.
     * @param filename the file from which to load the playlist.
     * @param maxAgeMillisecs the length of time in milliseconds a file can exist on disk for, and still be allowed to be loaded.
     * @return a playlist if successful, or null if an error occurred.
     */    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Stays null unless the file loads and passes the age check. Stale, missing, failed and
        // cancelled loads all return null.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException is a subclass of IOException, so it is caught first to give
            // NOT_FOUND rather than ERROR_LOADING.
            try {
                // Read the playlist file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure no status is set here, so the caller's LOADING status is
                // left in place.
                boolean cancelledOrError = loader.isCancelled() || loader.hasFailed();
                if (!cancelledOrError) {
                    // Only use the file if it is not older than the maximum age.
                    long fileAge = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a file written 2 hours ago, the
                    // age is 7,200,000 ms and the file is used. A file time in the future gives a
                    // negative age and counts as stale unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0 || fileAge >= 0 && fileAge <= maxAgeMillisecs) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the audio service know about the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file yields null, which the caller reports as
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // No playlist file found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the current status of the loading or saving operations previously persisted to shared preferences.
     * @return the status read from the shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Static so other components can read the status the service persisted without reaching
        // the service instance.
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text
        // is not a PlaylistStatus name.
        return statusPreferences == null || !statusPreferences.contains("STATUS") ? defaultStatus : PlaylistStatus.valueOf(statusPreferences.getString("STATUS", defaultStatus.name()));
    }
    
    /**
     * Tell the UI thread that a playlist has been saved.
     * @param filename the full path of the file where the playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        // Broadcast the fact that the playlist has been saved.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
        
    }
    
    /**
     * Inform the UI thread that an error has occurred.
     * @param filename the full path of the playlist file, if any.
     * @param playlistId the id of the playlist, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status already set by the caller, so setStatus must run before this method.
        String notLoadedText = status.name();
        intent.putExtra(EXTRA_STATUS, notLoadedText);
        // If the name of a playlist file has been supplied, add it to the intent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // If an id of a playlist has been supplied, add it to the intent.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * (Over-)writes the current status of the loading or saving operations to shared preferences.
     * @param statusKey the key under which the status is written.
     * @param status the status to write into the shared preferences.
     */
    private void putStatus(final String statusKey, final PlaylistStatus status) {
        SharedPreferences statusPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor statusEditor = statusPreferences.edit();
            if (statusEditor != null) {
                statusEditor.putString(statusKey, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                statusEditor.commit();
            }
        }
    }
    
    /**
     * Sets the static copy of the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so every caller and the service share one current playlist. The service replaces
        // it after a successful load or expansion.
        currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to the given file.
     * @param playlistToSave the playlist that is to be saved to file.
     * @param filename the file to which the playlist should be saved.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
        // an error broadcast.
        boolean valid = playlistToSave != null && filename != null && !"".equals(filename);
        if (valid) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader, so a cancel arriving during the save targets this saver.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns so that success skips the error path. An IOException falls through to
                // ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Convenience method to set the current playlist status. 
     * @param status the required status of the current playlist.
     */
    private void setStatus(final PlaylistStatus status) {
        // The in-memory field feeds onDestroy and broadcastError. The persisted copy feeds
        // readStatus.
        this.status = status;
        putStatus("STATUS", status);
    }
    
    /**
     * Gets the current playlist.
     * @return the single current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the persisted status. It stays at an in-progress value until the handler sets an
     * outcome.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Runs before any onHandleIntent call, so the broadcaster is set before any broadcast is
        // sent.
        super.onCreate();
        // Get the manager used to send local broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel the playlist loading if not saving and still in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the playlist expansion if still in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Handles an intent sent by startService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent when it restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is used only when the extra is
                // missing.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000L);
                // Load the playlist, if the file exists and is not too old.
                boolean filenameValid = filename != null && !"".equals(filename);
                if (filenameValid) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancelled flag is set from onStartCommand on the main thread while this
                    // runs on the worker thread. An expander cancelled earlier also aborts this
                    // load.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // If the loading was successful, add the playlist as the current in-memory copy.
                        boolean success = playlist != null;
                        if (success) {
                            // Broadcast the fact that the playlist has been loaded.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers that call
                                // getPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                String currentPlaylistId = playlist.id;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Tell the UI thread that the playlist was not loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed or was cancelled.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = "";
                
                // Expansion works on the current in-memory playlist. Without one, it ends as
                // ERROR_EXPANDING with no playlist id.
                Playlist noExpansionPlaylist = currentPlaylist;
                if (noExpansionPlaylist != null) {
                    playlistId = noExpansionPlaylist.id;
                    // Get the resource identifiers of the arrays to expand the playlist with.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterLoading = !"".equals(saveFilePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Expand the current playlist.
                    boolean populatePlaylist = true;
                    // Checked before any work, so a cancel received earlier skips the build
                    // entirely.
                    if (cancelled) {
                        populatePlaylist = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, noExpansionPlaylist.id);
                    } else if (noExpansionPlaylist != null && populatePlaylist) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(noExpansionPlaylist.id, noExpansionPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                
                                // The expanded playlist takes its header fields from the current
                                // one.
                                expander.imageUrl = noExpansionPlaylist.imageUrl;
                                expander.author = noExpansionPlaylist.author;
                                
                                // Build the expanded playlist from the resource arrays.
                                playlist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    
                    // A cancellation during the build takes precedence over a playlist that was
                    // built.
                    boolean expanderCancelled = expander != null && expander.isCancelled();
                    if (expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the audio service know about the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the fact that the playlist has been expanded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call getPlaylist
                            // get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so the final persisted status
                        // is SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterLoading) {
                            savePlaylist(playlist, saveFilePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on a valid request, or sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to the given file.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, since cancellation is dealt with in onStartCommand(Intent, int, int).
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect at once instead of waiting behind queued work.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so it stays true for the rest of this service instance.
                cancelled = true;
                if (loader != null) {
                    // Cancel any loading operation that is currently in progress.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel any expansion that is currently in progress.
                    expander.cancel();
                }
                // onDestroy then cancels any pending or running loader or expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
