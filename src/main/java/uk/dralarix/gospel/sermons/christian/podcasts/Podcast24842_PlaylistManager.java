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
 * An {@link android.app.IntentService} to manage loading and saving of the current playlist.
 */
public class Podcast24842_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes this on the worker thread. It mirrors the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor
     */
    public Podcast24842_PlaylistManager() {
        // The name labels the IntentService worker thread that runs onHandleIntent.
        super("Podcast24842_PlaylistManager");
    }

    // Currently-loaded playlist
    private static Playlist currentPlaylist;

    // Class for loading/saving playlist, here so that we can cancel it
    private volatile Playlist.PlaylistLoader loader;

    // Class for expanding playlist, here so that we can cancel it
    private volatile Playlist.PlaylistExpander expander;

    // Flag to indicate if an in-progress loading/expanding operation has been cancelled
    private volatile boolean cancelled;

    // Broadcast manager for sending activity details locally within application
    private LocalBroadcastManager broadcastManager;

    /**
     * Helper method to create intent to load specified playlist at any age
     * @param context the context from which this method is called
     * @param filename the filename of the playlist to load
     * @return the created intent
     */
    static Intent createLoadIntent (Context context, String filename) {
        // The action string must match the LOAD check in onHandleIntent exactly. The extra keys
        // use a different prefix from the action, without "Podcast24842.", and readers must use
        // the same keys.
        Intent loadPlaylist = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.LOAD",
                null,
                context,
                Podcast24842_PlaylistManager.class);
        loadPlaylist.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        // Sent explicitly because an absent extra falls back to one day in onHandleIntent. Here 0
        // means any age is accepted.
        loadPlaylist.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadPlaylist;
    }

    /**
     * Get the package prefix
     * @return the package prefix
     */
    public static String getActionPrefix () {
        // Matches the prefix of the action and broadcast strings only. Extra keys do not start
        // with it.
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.";
    }

    /**
     * Load a playlist from disk on the worker thread
     * @param name the filename of the playlist to load
     * @param maxage the max age of the playlist to load (ms; 0 to load at any age)
     * @return the loaded playlist on success, null on failure
     */
    private Playlist loadPlaylist (String name, long maxage) {
        // Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel
        // or failure the status is not changed here, so it keeps whatever the caller set.
        Playlist loadedPlaylist = null;

        // Create loader class
        loader = new Playlist.PlaylistLoader();

        // Try loading and unmarshalling the specified playlist file
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from when the load began, not when it
                // ended.
                long start = System.currentTimeMillis();
                loader.load(this, name);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                        // For example, saved at 1,000 ms and started at 61,000 ms gives an age of
                        // 60,000 ms.
                        long age = start - loader.timestamp;
                        // && binds tighter than ||, so maxage <= 0 accepts any age. Otherwise the
                        // age must lie in 0..maxage. A negative age, where the saved time is later
                        // than the start, counts as STALE. With maxage 86,400,000, an age of
                        // 90,000,000 is STALE.
                        if (maxage <= 0 || age >= 0 && age <= maxage) {
                            loadedPlaylist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the caller stores currentPlaylist and
                            // broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                }
            } catch (FileNotFoundException fnfe) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Return the playlist status
     * @return the playlist status
     */
    static PlaylistStatus readStatus (ContextWrapper wrapper) {
        // Reads the persisted status, so any component with a context can ask without a service
        // instance. Returns UNKNOWN if the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must stay the same as the one in saveStatus.
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent saved = new Intent();
        saved.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Broadcast a message indicating an error
     * @param filename a filename from activity (null if no specific file involved)
     * @param playlistId a playlist ID from activity (or null)
     */
    private void broadcastError (String filename, String playlistId) {
        // The STATUS extra carries the in-memory status, so callers set the status before calling
        // this.
        Intent error = new Intent();
        error.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Save a status variable to shared preferences
     * @param key variable name to be used as key
     * @param value variable enum value
     */
    private void saveStatus (String key, PlaylistStatus value) {
        // Save playlist status to shared preferences
        String prefsName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager";
        // commit() writes synchronously, so readStatus on another thread sees the new value once
        // setStatus returns.
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Set the current (in-memory) playlist
     * @param playlist
     */
    static void setCurrentPlaylist (Playlist playlist) {
        // Replaces the shared playlist without loading anything. The next SAVE or EXPAND intent
        // works on it.
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist
     * @param playlist the playlist to be saved
     * @param filename the filename of the playlist to save
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, ends with ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Give up immediately
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Flag that we are now saving this playlist
            setStatus(PlaylistStatus.SAVING);

            // Create loader class
            loader = new Playlist.PlaylistLoader(playlist);

            // Try to save the specified playlist file
            if (loader != null) {
                // While the status is SAVING, onDestroy leaves the loader alone, so a save runs to
                // completion.
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call readStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Update the status variable in memory and on disk
     * @param newStatus the status value to write
     */
    private void setStatus (PlaylistStatus newStatus) {
        // Keeps the in-memory and persisted values in step. Every status change goes through here.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * Accessor for currentPlaylist
     * @return current playlist
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Determine if the service is currently expanding a playlist.
     * @param wrapper context to allow access to SharedPreferences
     * @return true if the PlaylistManager service is currently expanding a playlist
     */
    static boolean isExpanding (ContextWrapper wrapper) {
        // Based on the persisted value, so it can be called without access to the service object.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the service is currently loading or expanding a playlist.
     *
     * @return true if the service is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding (ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the service is saving the current playlist (or expanding one).
     *
     * @return true if the service is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding (ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        // Must be set before any broadcast helper runs. onCreate precedes every onHandleIntent
        // call.
        super.onCreate();
        // Broadcast manager for sending activity details locally within application
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // Cancel any in-progress loading or unmarshalling operation
        // (a save is not cancelled, so that no data is lost)
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Runs on the worker thread, handling queued intents one at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.LOAD".equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms = 24 × 60 × 60 × 1000, one day. It applies only
                // when the extra is absent.
                long maxage = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // A cancel flagged by onStartCommand takes priority over any loaded result. A
                    // cancelled expander also counts here.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        // Notify that the load and expand (if any) have been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast message indicating loading has been completed
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        // Notify error with load attempt
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING if the loader reported failure.
                        notLoaded.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the shared playlist, not one read from disk.
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist directly from the static
                Playlist oldPlaylist = currentPlaylist; // keep in its unexpanded state
                // With no current playlist there is nothing to expand, so this reports
                // ERROR_EXPANDING with no IDs.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistId = oldPlaylist.id;
                    // Now get the requested resource IDs from the intent
                    int filesResId =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test. savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename);
                    save = save && intent.getBooleanExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // Do the actual expansion
                    Playlist newPlaylist = null;

                    // A cancel received before expansion begins skips the work entirely.
                    if (cancelled) {
                        // Notify that the expand has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        // Get the resource info
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander class
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                // Read the resource string arrays
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // Set the remaining fields from the old playlist
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The expander constructor takes only the id and name, so the
                                // remaining metadata is copied here to carry it over.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author      = oldPlaylist.author;
                                playlistExpander.imageUrl    = oldPlaylist.imageUrl;
                                playlistExpander.category       = oldPlaylist.category;
                                // Do the expansion
                                newPlaylist = playlistExpander.
                                        expand(files, titles, descs, types).
                                        build();
                            }
                        }

                    }
                    // A cancelled expander wins over any result it produced.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            // Broadcast message indicating expanding has been completed
                            if (newPlaylist != null) {
                                Intent expanded = new Intent();
                                expanded.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers see the expanded
                                // playlist.
                                currentPlaylist = newPlaylist;
                                expanded.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(expanded);
                            }
                            // Runs after the EXPANDED broadcast. Its SAVING and SAVED states then
                            // overwrite EXPANDED.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Notify error with Expand operation
                            broadcastError(null, oldPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Notify that the expand has been cancelled
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is reached in the queue.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here: the cancellation has already been handled
                // by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent processes intents one at a
            // time. A CANCEL queued behind a long load would otherwise arrive only after that load
            // finished.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.PlaylistManager.action.CANCEL".equals(action)) {
                // Set the "cancelled" flag so that the worker thread can act on it
                cancelled = true;
                // Cancel any loading/unmarshalling operation
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel any expanding operation
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass still queues this intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
