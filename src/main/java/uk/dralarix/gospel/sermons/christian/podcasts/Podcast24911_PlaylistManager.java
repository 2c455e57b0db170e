package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24911_PlaylistManager extends IntentService {
    // SharedPreferences private file name to store playlist status etc.
    private static final String PLAYLIST_MANAGER = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager";

    // Loaded playlist that can be retrieved after broadcast.
    private static Playlist loadedPlaylist = null;

    // Volatile PlaylistLoader/PlaylistExpander reference so background task can be cancelled.
    private volatile PlaylistLoader playlistLoader = null;
    private volatile PlaylistExpander playlistExpander = null;

    // Flag to signal that the background task should be cancelled.
    private volatile boolean cancelled = false;

    // The status of the loader/expander.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A LocalBroadcastManager instance.
    private LocalBroadcastManager
            broadcastManager;

    // An intent action and extra data keys.
    private static final String
            ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager",
                         ACTION_LOAD = ACTION_PREFIX + ".action.LOAD",
                         ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
                         ACTION_SAVE = ACTION_PREFIX + ".action.SAVE",
                         ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String
                         BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast",
                         BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR",
                         BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED",
                         BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED",
                         BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED",
                         BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    private static final String
                         EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager";

    public static final String
                         EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
                         EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
                         EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
                         EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS",
                         EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
                         EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
                         EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
                         EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
                         EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String
                         KEY_STATUS = "STATUS";

    /**
     * Create an intent to load a playlist from a file.
     * @param context the application or activity context.
     * @param filename the file to load the playlist from.
     * @return the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A null data Uri with an explicit component sends the intent only to this service.
        Intent intent = new Intent(ACTION_LOAD, (Uri) null, context, Podcast24911_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never STALE. The one-day default in onHandleIntent applies only
        // when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * @return the prefix for intent actions.
     */
    public static String getActionPrefix() {
        // The trailing dot lets callers match any of this service's actions with a single
        // startsWith test.
        return ACTION_PREFIX + ".";
    }

    /**
     * Default constructor.
     */
    public Podcast24911_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast24911_PlaylistManager.class.getSimpleName());
    }

    /**
     * Convenience method wrapping PlaylistLoader for the service.
     * @param filename the playlist file.
     * @param maxAgeMillisecs the maximum age of the playlist in milliseconds.
     * @return the loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the volatile field so that onDestroy and ACTION_CANCEL, which run on the main
        // thread, can mark this loader cancelled while it works on the handler thread.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load() so the age is measured from when loading began, not from
                // when it finished.
                long loadStart = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // If the loader fails without throwing, no status is set here and the status stays
                // LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age of the playlist at the time loading started
                    long playlistAge = loadStart - playlistLoader.timestamp;

                    // Only a positive max age enables expiry. A timestamp later than loadStart
                    // gives a negative age and is also treated as STALE. Example: with a max age
                    // of 86400000 and an age of 90000000, the status becomes STALE and null is
                    // returned.
                    if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
                        // Playlist has expired and reload required
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or the
                // second catch could not compile.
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
     * Get the PlaylistManager status from the shared preferences.
     * @param contextWrapper a ContextWrapper for obtaining the shared preferences file.
     * @return the PlaylistManager status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a stored string that names no constant. This
        // class stores only status.name() values.
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Broadcast an intent stating that the playlist was successfully saved.
     * @param filename the playlist filename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an intent stating the current error status.
     * @param filename String
     * @param playlistId String
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands when the broadcast is built, so setStatus must be called
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the PlaylistManager status to the shared preferences, so that it can be accessed
     * even when the service is not running.
     * @param key the preference key.
     * @param status the PlaylistManager status.
     */
    private void saveStatusToPreferences(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Set the loaded playlist.
     * @param playlist the loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     * @param playlist the playlist.
     * @param filename the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Both null and empty filenames are rejected here, which covers a null filename passed on
        // from ACTION_EXPAND.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load, so a cancel or onDestroy now reaches
            // the saving loader.
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set the status of the playlist manager.
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the static isLoading, isSaving and isExpanding checks
        // in other components see the new status as soon as this returns.
        saveStatusToPreferences(KEY_STATUS, status);
    }

    /**
     * Get a loaded and expanded playlist.
     * @return the playlist.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns whether the playlist manager is expanding the playlist.
     * @param contextWrapper ContextWrapper
     * @return boolean true if the playlist manager is expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // EXPANDING also counts as loading and as saving in the two checks below.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the playlist manager is loading the playlist.
     * @param contextWrapper ContextWrapper
     * @return boolean true if the playlist manager is loading the playlist
     * or is expanding the playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist manager is saving a playlist.
     * @param contextWrapper ContextWrapper
     * @return boolean true if the playlist manager is saving a playlist
     * or expanding it before saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* (non-Javadoc) @see android.app.Service#onCreate() */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast depends on this. They all happen in onHandleIntent, which only runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc) @see android.app.Service#onDestroy() */
    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save that has started
        // is allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // cancelled is volatile because ACTION_CANCEL sets it on the main thread. Only
                    // ACTION_CANCEL sets it, and it is never cleared in this class.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Loading or expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Must stay before sendBroadcast, because receivers read the playlist
                            // through getLoadedPlaylist rather than from the intent.
                            loadedPlaylist = playlist; // Set current playlist so it can be retrieved by receivers
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                        // loader failed without an exception.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by ACTION_LOAD or setLoadedPlaylist in
                // this process. Otherwise ERROR_EXPANDING is broadcast.
                Playlist playlist = Podcast24911_PlaylistManager.loadedPlaylist; // Expanded playlist is made up from the static loaded playlist and extras from resources
                Playlist expanded = null;

                if (playlist != null) {
                    String loadedPlaylistId = playlist.id;
                    // All four resource ids must be supplied. The default of 0 makes
                    // getStringArray throw Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename still allows it,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] paths =
                                        resources.getStringArray(filesResourceId);
                                String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expanded = playlistExpander.expand(paths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so later ACTION_SAVE or ACTION_EXPAND requests use it.
                            loadedPlaylist = expanded;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is loaded, savePlaylist changes this status to ERROR_SAVING
                // straight away.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    /**
     * The method onStartCommand(Intent intent, int flags, int startId) is invoked by the system
     * every time a client explicitly starts a service by calling startService(Intent), providing
     * the arguments it supplied and a unique integer token representing the start request.
     *
     * @param intent the Intent supplied to startService(Intent).
     * @param flags additional data about this start request.
     * @param startId a unique integer representing this specific request to start.
     * @return the value returned by the superclass.
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled here on the main thread because onHandleIntent would only see
                // it after the current work on the handler thread had finished.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass. It matches no branch in
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
