/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the
 * operation from the intent's action and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, so other components can
 * check progress through the static readStatus helpers without binding to the service. A static
 * current playlist is replaced whenever a load or expansion succeeds. Expansion starts from that
 * current playlist plus four string-array resources and can then save the result. A cancel intent
 * takes effect in onStartCommand, which marks the loader and expander cancelled and stops the
 * service.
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

public class Podcast24785_PlaylistManager extends IntentService {

    /**
     * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing clears it, so once true it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, which each load or save replaces. onStartCommand and onDestroy
     * read it from another thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by each expansion and kept afterwards. onStartCommand and onDestroy cancel it from
     * outside the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast send its
     * name, so set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Obtained in onCreate, so every broadcast helper depends on onCreate having run.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Shared by every instance of the service and by callers of the static accessors. The
     * broadcast helpers replace it just before sending, so a receiver that calls
     * getCurrentPlaylist sees the new playlist.
     */
    private static Playlist currentPlaylist;

    public Podcast24785_PlaylistManager() {
        super("Podcast24785_PlaylistManager");
    }

    private static final String ACTION_PREFIX =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.";
    private static final String PACKAGE = "uk.dralarix.gospel.sermons.christian.podcasts.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = PACKAGE + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PACKAGE + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            PACKAGE + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";


    private static final String PREFS_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the default max age when a
     * load intent carries no max-age extra.
     */
    static final int LOAD_MAX_AGE_ONE_DAY = 86400000;

    /**
     * Builds an intent that loads the given playlist file without any age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24785_PlaylistManager.class);
        // Zero turns off the age check, because loadPlaylist treats a playlist as stale only when
        // the max age is positive.
        long maxAgeMillisecs = 0L;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data is not
     * stale. Otherwise it returns null after setting the status to STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed load that throws nothing leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The current time is taken before loading, so age is measured from when the
                // request started.
                long epsilon = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = epsilon - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, age
                    // exceeds the limit and the playlist is stale. A negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    boolean stale = maxAgeMilliseconds > 0L &&
                            (age < 0L || age > maxAgeMilliseconds);
                    if (!stale) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Note: does not update current playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save away from the error status and broadcast
                // below.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Static and given any ContextWrapper, so an activity can read the status the service wrote.
     * It returns UNKNOWN when no status has been stored. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(
                    PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows this
     * call.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step. Callers set the status before
     * broadcasting because the error and not-loaded intents copy the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_PLAYLIST_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Broadcast the playlist's filename
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current playlist is a static variable that is always updated when a playlist is loaded or
     * expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored value each time, so they answer from any component whether or
     * not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone. Otherwise a running or pending loader has its
        // state set to CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop any expansion that is still in progress
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before anything else, so isLoadingOrExpanding reports it for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. createLoadIntent always supplies
                // 0, which disables the limit.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        /* defaultValue */ LOAD_MAX_AGE_ONE_DAY);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Check whether the service was cancelled while loading or expanding
                    boolean cancelledWhileScanning = cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled();

                    // A cancellation from the flag, the loader or the expander takes precedence
                    // over a loaded playlist and is reported as CANCELLED_LOADING.
                    if (cancelledWhileScanning) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {

                            // The not-loaded broadcast carries whatever status loadPlaylist left,
                            // such as STALE or NOT_FOUND.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // We can't load the playlist from a bad filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is stored first so that isExpanding and the other combined checks see
                // it during expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // Keep a reference to the playlist as it was before expanding; the current
                // playlist is replaced when the expanded playlist is broadcast
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing, so the caller must
                    // supply all four for the arrays to load.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off whatever the extra says. Otherwise the
                    // extra decides and defaults to false. A null filename with the extra set to
                    // true reaches savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = true;
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // When cancellation arrived before this intent was handled, no expander is
                    // built and the playlist stays null.
                    if (!cancelled) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander is seeded with the current playlist's id and title, and
                            // its author, image and description are copied before expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);

                            if (expander != null) {

                                String[] trackUrls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                // The four arrays are passed together in the same order as their
                                // resource ids, and build produces the new playlist.
                                playlist = expander.expand(
                                        trackUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }

                    // Check whether the expansion was cancelled while it was running
                    boolean cancelledWhileScanning = expander != null && expander.isCancelled();

                    if (cancelledWhileScanning) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The order on success is: store EXPANDED, notify AudioService,
                            // broadcast (which replaces the current playlist), then save. A save's
                            // SAVED or ERROR_SAVING status then overwrites EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Tell the AudioService about the playlist that was expanded
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whichever playlist is current now. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * With a null playlist nothing is sent and the current playlist is kept.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Update the current playlist before broadcasting
            currentPlaylist = playlist;

            // Broadcast the playlist's filename and id
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Like the loaded broadcast, but it carries only the playlist id and no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Update the current playlist before broadcasting
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * This runs on the main thread as each intent arrives, while onHandleIntent works through
     * queued intents one at a time on the worker thread. That is why a cancel here can reach a
     * load or expansion already in progress. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it if it is ever handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling anything still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
