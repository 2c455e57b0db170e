/*
 * Background service that loads, saves and expands a playlist on its worker thread and reports
 * each outcome as a local broadcast. Each request sets a PlaylistStatus that is kept in a volatile
 * field and also written to private SharedPreferences, so static helpers such as readStatus and
 * isExpanding can query progress from other components. A successfully loaded or expanded playlist
 * is stored in the static currentPlaylist, and save and expand requests read it from there, so a
 * load or setCurrentPlaylist must come before them. Cancel requests are acted on in onStartCommand
 * on the main thread, and onHandleIntent checks the resulting flags once its work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24907_PlaylistManager extends IntentService {
    /**
     * Shared prefix of the action strings and broadcast names; getActionPrefix exposes it to
     * callers.
     */
    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers in this process see
     * it, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

    /**
     * Resource ids of the string arrays read during expansion; an absent extra becomes 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file and key under which setStatus persists the latest status for readStatus.
     */
    private static final String STATUS_PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast24907_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Podcast24907_PlaylistManager");
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the caller still has to start it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24907_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // maximum age of zero accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Creates a fresh loader on each call and keeps it in the field so a cancel can reach it.
     * Returns null when the playlist is stale, missing, cancelled, failed or hit an IOException.
     * When the loader is cancelled or fails without throwing, the status is left unchanged, which
     * is LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist;

        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // Taken before loading and compared with the loader's timestamp to get the
                // playlist's age.
                long loadTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadTime - loader.timestamp;

                    // For example, with maxAge 86,400,000 and a timestamp two days old, the age is
                    // 172,800,000, which is over the limit, so the result is STALE. A negative
                    // age, meaning a timestamp in the future, is also stale, and a maxAge of 0
                    // skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // the caller requested only non-stale values, and the loaded
                        // values are older - inform the accessor
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // element was loaded successfully
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before returning; onHandleIntent is what stores the
                        // playlist in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Static and based on a ContextWrapper, so any component can read the persisted status. It
     * returns UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException when the
     * stored text matches no enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);

        if (null != sharedPreferences) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }

        return playlistStatus;
    }

    /**
     * Announces a finished save, including the filename that was written.
     */
    private void broadcastSaved(String filename) {
        Intent outIntent = new Intent();

        outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Sends whatever status the field holds at call time, so callers set the status first. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();

        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (null != filename) {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * commit() writes synchronously, so the new value is on disk before setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);

        if (null != sharedPreferences) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

            if (null != prefsEditor) {
                prefsEditor.putString(key, playlistStatus.name());
                prefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast24907_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast. An IOException from save falls through to the same ending.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a loader kept in the field; because the status is SAVING,
            // onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(null != filename ? filename : null, null);
    }

    /**
     * Every status change is both kept in memory and persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status rather than the field, so they work
     * from any context and reflect the last recorded state even after the service has been
     * destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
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

        // Must exist before any broadcast; the system calls onCreate before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is running, but a pending or running expander
        // is always cancelled.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            long maxAgeMillisecs;
            Intent outIntent;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding reports true while the work
                // runs.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(null != filename ? filename : null, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation can come from the flag set in onStartCommand, from the loader's
                    // state, or from the expander field, which may still hold an expander left by
                    // an earlier expand request.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(null != filename ? filename : null, null);
                    } else {
                        if (null != playlist) {
                            // Notify listeners of the loaded playlist

                            if (null != playlist) {
                                outIntent = new Intent();

                                outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load, and later
                                // save and expand requests read it from there.
                                currentPlaylist = playlist;
                                outIntent.putExtra(EXTRA_FILENAME, filename);
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(outIntent);
                            }

                        } else {
                            // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                            // when the loader failed without throwing.
                            outIntent = new Intent();

                            outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra(EXTRA_STATUS, this.status.name());
                            outIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and then ends in SAVED or ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // playlist stays null unless expansion builds one, and a null result leads to
                // ERROR_EXPANDING.
                Playlist originalPlaylist, playlist = null;

                originalPlaylist = currentPlaylist;

                if (null != originalPlaylist) {
                    // Captured up front for the error broadcasts below.
                    String playlistId = originalPlaylist.id;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String[] files, titles, descriptions, trackTypes;

                    // An absent id is 0, and getStringArray throws Resources.NotFoundException for
                    // it; this method does not catch that exception.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false. A null filename still reads the flag, and if
                    // the flag is true, savePlaylist then fails with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point skips expansion altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {
                        if (null != originalPlaylist) {
                            Resources resources = getResources();

                            if (null != resources) {
                                // Stored in the field so onStartCommand or onDestroy can cancel it
                                // during expand; the original playlist's metadata is copied onto
                                // it.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                                if (null != expander) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = originalPlaylist.description;
                                    expander.imageUrl = originalPlaylist.imageUrl;
                                    expander.author = originalPlaylist.author;
                                    expander.category = originalPlaylist.category;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).
                                            build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist; currentPlaylist is replaced
                        // by it just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != playlist) {
                            Intent outrIntent = new Intent();

                            outrIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outrIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the original, so a later save writes
                            // the expanded version.
                            currentPlaylist = playlist;
                            outrIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(outrIntent);
                        }

                        // With this flag the status moves from EXPANDED to SAVING and then to
                        // SAVED, and a PLAYLIST_SAVED broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // FIXME indicate which playlist
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy. The cancel intent is still queued, and onHandleIntent ignores it. The
        // flag stays true for the rest of this instance's life.
        if (intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which cancels any remaining expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
