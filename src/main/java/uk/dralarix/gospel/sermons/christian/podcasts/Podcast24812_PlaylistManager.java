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
 * Service run in its own thread using the {@link IntentService} base class to handle requests to
 * load, expand, and save playlists.
 *
 */
public class Podcast24812_PlaylistManager extends IntentService {

    /**
     * Actions handled by the service.
     */
    public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    /**
     * All actions share the getActionPrefix() prefix, and incoming intents are matched on the
     * exact string, so changing the prefix changes every action and broadcast name together.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Actions broadcasted by the service.
     */
    public static final String BROADCAST_PLAYLIST_LOADED         = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME so receivers can tell why no playlist was produced:
     * stale, not found or a loading error.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED         = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status current at send time, plus the filename and playlist id only when they
     * are non-null.
     */
    private static final String BROADCAST_ERROR                  = getActionPrefix() +
            "broadcast.ERROR";

    /**
     * Constants used as names for intent extras.
     */
    public static final String EXTRA_FILENAME                 =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts a playlist of any age; when the extra is absent the one-day
     * default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS       =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                  =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * All four resource id extras must be supplied. A missing one reads as 0, and
     * getStringArray(0) throws Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID            =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING    =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum playlist age accepted when a load request does not specify one (one day).
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Key of the shared preference holding the current playlist status.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * The manager of a broadcaster to send intents to notify the UI about updates to playlists.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The memory-only representation of the playlist, if one has been successfully
     * loaded.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent to cause the service to load a playlist regardless of its age.
     *
     * @param packageContext current package context.
     * @param filename the name of the file containing the playlist to load.
     * @return an intent to run the {@link Podcast24812_PlaylistManager} service to load the
     * specified playlist.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        // A maximum age of 0 turns the age check off, so any saved playlist that loads without
        // error is accepted.
        Intent intent = new Intent(ACTION_LOAD,
                null, packageContext, Podcast24812_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Name of the shared preferences that preserve the current playlist status across activities.
     */
    public static final String PREFS_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager";

    /**
     * @return the prefix shared by the actions of this service.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24812.PlaylistManager.";
    }

    /**
     * Whether the service has been asked to cancel all processing.
     */
    private volatile boolean cancelled;
    /**
     * The current status of playlist processing.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current processor for loading playlist source files if it is currently loading a playlist,
     * otherwise {@code null}.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The current processor for expanding playlist into tracks if it is currently expanding a playlist,
     * otherwise {@code null}.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Default constructor for the {@link Podcast24812_PlaylistManager} {@link IntentService}.
     */
    public Podcast24812_PlaylistManager() {
        super("Podcast24812_PlaylistManager");
    }

    /**
     * Loads the specified playlist so long as it isn't older than the specified age, otherwise
     * null.
     *
     * @param filename the name of the saved file containing the playlist definition to load.
     * @param maxAgeMillis maximum age in milliseconds.
     * @return A newly instantiated playlist or {@code null} is not loaded successfully.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Held in a volatile field so onStartCommand and onDestroy, which run on the main thread,
        // can cancel a load in progress on the worker thread.
        loader = new Playlist.PlaylistLoader(); // provides processing details as state
        if (loader != null) { // although create point is in same thread, paranoid check used
            try {
                // load definition file
                long timeNow = System.currentTimeMillis();
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                loader.load(this, filename);
                // load if valid to do so
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, saved at 1000 and loaded at 5000 gives an age of 4000 ms, which
                    // is accepted under the one-day default of 86400000.
                    long age = timeNow - loader.timestamp; // current age
                    // A negative age, meaning a saved time later than now, is treated as stale
                    // unless the age check is turned off.
                    if (maxAgeMillis <= 0L || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current playlist status directly from the shared preferences to bypass the
     * service binding.
     * @param context the current application context.
     * @return the stored status at time of the call.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREFS_KEY_STATUS))) {
            // Stored values are only ever written as PlaylistStatus.name(). Renaming or removing
            // an enum constant makes valueOf throw IllegalArgumentException on values saved
            // earlier.
            status =
                    PlaylistStatus.valueOf(
                            settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts an event to indicate that the playlist was saved.
     *
     * @param filename the name of the file playlist file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an event to indicate that processing a playlist failed or was cancelled,
     * together with the current status.
     *
     * @param filename the name of the playlist file, or {@code null}.
     * @param playlistId the identifier of the playlist, or {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so callers set the new status before
        // calling this method.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the play list status as a shared preference so that it can be retrieved from
     * other contexts.
     *
     * @param preferenceName the key under which the status is stored.
     * @param status the status to save which is actually converted to an equivalent {@code String}.
     */
    private void saveStatusPreference(String preferenceName, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit() writes synchronously, so a status set before a broadcast is already
                // visible through getStatus when receivers query it.
                editor.commit();
            }
        }
    }

    /**
     * Sets this playlist in memory.
     *
     * @param playlist the in-memory representation of the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified file and broadcasts the outcome.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file containing the saved playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING and writes
        // nothing.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader. onDestroy does not cancel this loader while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) { // although create point is in same thread, paranoid check used
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Saves state update in a local field that is also recorded in the shared preferences for
     * access from other contexts.
     *
     * @param status the new play list status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference copy is what the static getStatus and is* helpers read, so every status
        // change must go through this method.
        saveStatusPreference(PREFS_KEY_STATUS, status);
    }

    /**
     * Static, so the playlist outlives any one service instance and stays readable by activities
     * after the service stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return {@code true} if the service is currently expanding a playlist, {@code false}
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * @return {@code true} if the service is currently loading or expanding a playlist,
     * {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether the service is currently saving or expanding a playlist by directly testing the
     * the shared preferences to bypass the service binding.
     * @return {@code true} if the service is currently saving or expanding a playlist,
     * {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Set up a local broadcaster to notify the UI about playlist updates.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any loading or expansion still in progress, unless a playlist is being saved.
     */
    @Override
    public void onDestroy() {
        // cancel playlist loading
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs the requested load, expand or save in a single background thread.
     *
     * @param intent the request from the calling activity in the form of an intent with relevant action and, optionally, data
     * and extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is validated, so isLoadingOrExpanding reports true from
                // the moment the request is taken up.
                setStatus(PlaylistStatus.LOADING);

                // get the name of the file containing the saved playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // get the age of the oldest playlist file acceptable for loading
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Runs synchronously on the worker thread. A cancel from onStartCommand can only
                // take effect through the loader's state or the cancelled flag.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // can be cancelled during loading or expanding
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // give access to the playlist by the current and future activities
                    if (playlist != null) {
                        // Stored before broadcasting, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
                else {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is one of STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
                    // the loader itself reported failure.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field. Expansion works on this object even if
                // currentPlaylist is reassigned meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // resource identifiers of the string arrays describing the tracks
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string disables saving. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // The service-wide cancel flag is checked once here, before expansion starts.
                // Later cancels reach the expander directly.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The volatile field is read once, so the settings and the build all
                            // go to the same expander instance.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.author = playlist.author;
                            currentExpander.imageUrl = playlist.imageUrl;
                            currentExpander.description = playlist.description;
                            currentExpander.category = playlist.category;
                            expandedPlaylist = currentExpander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander may have been cancelled from onStartCommand while addTracks or
                // build was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist is
                    // switched to just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers fetching getCurrentPlaylist get
                    // the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(bcastIntent);

                    if (saveAfterExpanding) {
                        // The save runs only after the EXPANDED broadcast has gone out. The status
                        // then moves on to SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles explicit requests to cancel service.
     *
     * @param intent the cancellation request from the calling activity.
     * @param flags additional data about this request.
     * @param startId a unique integer representing this specific request to start.
     * @return the result of the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents behind the one being handled. A cancel therefore has to act
        // here, on the main thread, to reach work already in progress.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // loading may be in progress so request calloff
            }
            if (expander != null) {
                expander.cancel(); // expansion may be in progress so request calloff
            }
            // stopSelf() without a start id stops the service even if other requests are still
            // queued.
            stopSelf();
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
