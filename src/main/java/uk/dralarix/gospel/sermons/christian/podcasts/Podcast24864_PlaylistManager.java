/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Requests arrive as intents carrying an action and extras:
 * onHandleIntent routes LOAD to loadPlaylist, EXPAND to a PlaylistExpander fed from string-array
 * resources, and SAVE to savePlaylist. The resulting playlist is kept in a static field shared by
 * every instance and is also handed to AudioService. Each status change goes through setStatus,
 * which writes both a volatile field and shared preferences, so the static query helpers and later
 * service instances can read it. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the loader and expander while queued work is still running.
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

public class Podcast24864_PlaylistManager extends IntentService {
    /**
     * Shared by all instances of the service. It is set by a successful load or expansion or by
     * setCurrentPlaylist, and it is read by EXPAND and SAVE, so it may be null before any of these
     * happen.
     */
    private static Playlist currentPlaylist;

    /**
     * Only assigned through setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save. It is volatile so that onStartCommand and onDestroy, on the
     * main thread, see the loader the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared in this class, so any later load or expand
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast24864_PlaylistManager() {
        super("Podcast24864_PlaylistManager");	/* named for debug purposes */
    }

    /**
     * Create an intent to load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast24864_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist; without this extra,
        // onHandleIntent would fall back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Every action and broadcast name below begins with this prefix, but the extra names do not,
     * because EXTRA_PREFIX is built differently.
     */
    public static String getActionPrefix()	{ return NAME_PREFIX; }

    /**
     * Load a serialized playlist file.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        /* load the playlist */
        loader = new Playlist.PlaylistLoader();

        Playlist loadedPlaylist = null;
        try {
            if (loader != null) {
                // The clock is read before loading starts, so the age is measured from the moment
                // of the request rather than from when the load finished.
                final long millisNow = System.currentTimeMillis();
                loader.load(this, filename);

                /* check the playlist is fresh enough to use */
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = millisNow - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped 25 hours
                    // ago has an age of 90,000,000 ms and is STALE. A negative age, meaning a
                    // timestamp in the future, is also STALE, and a max age of 0 or less accepts
                    // any age.
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation or stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND without a stack trace; other I/O failures
            // become ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null when the file is stale, the loader was cancelled or failed, or an exception
        // occurred; the caller tells these apart through status.
        return loadedPlaylist;
    }

    /**
     * Get the saved status in a way that even a new IntentService can get at it.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper wrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREF_STATUS_NAME, MODE_PRIVATE);
        // When the key has never been written, the result stays UNKNOWN. A stored string that is
        // not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            String prefString = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            storedStatus = PlaylistStatus.valueOf(prefString);
        }
        return storedStatus;
    }

    /**
     * Tell the world that a file was saved.
     */
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tell the world that something failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, for example ERROR_SAVING or CANCELLED_LOADING, so
        // receivers can tell which failure happened.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Put the status somewhere that even a new IntentService can get at it.
     */
    private void putStoredStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_STATUS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread moves on and static readers see it straight away.
                editor.commit();
            }
        }
    }

    /**
     * Update the current playlist value.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets other components install the playlist that a later SAVE or EXPAND request will act
        // on.
        Podcast24864_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a playlist file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        /* save the current playlist */
        boolean fileSaved = false;
        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // path below.
        if (playlist != null &&	filename != null && !("").equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the save in the loader field lets onDestroy see it; because status is SAVING
            // at this point, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    fileSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast is sent only when save returned without throwing
                    // IOException.
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    fileSaved = false;
                }
            }
        }
        // Bad arguments and I/O failure share this path, and broadcastError reports ERROR_SAVING
        // with the filename.
        if (!fileSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status of the playlist manager, both in memory and so that
     * we can get at it even if the current IntentService "object"
     * decides to go away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The in-memory copy is updated first and the stored copy second, so both hold the same
        // value once this returns.
        putStoredStatus(PREF_STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the stored status says that a playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        // These static queries read shared preferences rather than the instance field, so they
        // work without a reference to a running service.
        return getStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status says that a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status says that a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* get a broadcastManager that we can use to send reports on playlist
         * loading/expanding progress.
         */
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* cleanly shut down any I/O in progress */
        if (status != PlaylistStatus.SAVING &&	/* (do not cancel an in-progress save) */
            loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancels the load by writing the loader's state field directly, as onStartCommand
            // does.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled even while a save is in progress.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so status queries already see
                // it while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !("").equals(filename)) {
                    Playlist thePlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns: any cancel flag wins, so a playlist that
                    // loaded is discarded even though AudioService already received it.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (thePlaylist != null) {
                        if (thePlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this success path.
                            currentPlaylist = thePlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist nextPlaylist = null;
                // Works on a local copy, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                final Playlist plist = currentPlaylist;

                if (plist != null) {
                    playlistId = plist.id;

                    // Each resource id defaults to 0, which is not a valid resource, so
                    // getStringArray throws Resources.NotFoundException unless all four extras are
                    // supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                    false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                    } else if (plist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(plist.id,
                                                                 plist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the current playlist's metadata so the expanded playlist
                                // keeps it.
                                expander.imageUrl = plist.imageUrl;
                                expander.author = plist.author;
                                expander.description = plist.description;
                                expander.category = plist.category;
                                nextPlaylist = expander.expand(files,
                                                               titles,
                                                               descriptions,
                                                               trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns, so a cancelled expansion's
                    // result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (nextPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(nextPlaylist);

                        if (nextPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = nextPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving after the EXPANDED broadcast moves the status on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(nextPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; savePlaylist reports
                // ERROR_SAVING when it is null.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* (handled by onStartCommand) */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        /* the CANCEL action is handled here, on the UI thread, so that it can
         * stop loading / expanding without waiting for the intent thread.
         */
        boolean cancel = false;
        if (intent != null) {
            cancel = ACTION_CANCEL.equals(intent.getAction());
        }
        if (cancel) {
            // The flag covers work that has not started yet, and the loader and expander below
            // cover work already in progress.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks for the service to stop; onDestroy then cancels any loader or expander
            // that is still running.
            stopSelf();
        }

        // The super call still queues the intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /* name of this manager inside the package */
    private final static String TAG = "Podcast24864.PlaylistManager";
    private final static String NAME_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts." +  TAG + ".";

    /* known actions */
    private final static String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts." +  TAG + ".action.";
    /**
     * Actions that onHandleIntent acts on.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /* known broadcast types  */
    private final static String BROADCAST_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts." +  TAG + ".broadcast.";
    /**
     * Actions of the local broadcasts this service sends.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /* known extras */
    private final static String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* shared preferences */
    private final static String PREF_STATUS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts." +  TAG;
    private final static String PREF_STATUS_KEY = "STATUS";
}
