/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, records each
 * step's status in private SharedPreferences, and reports results through local broadcasts. A load
 * reads a cached playlist file, rejects it if it is older than the allowed age, and on success
 * makes it the shared current playlist. Expand builds a larger playlist from that current playlist
 * plus four string-array resources, and can then save it. Save writes the current playlist to a
 * named file. Cancel requests arrive on the main thread through onStartCommand and set flags that
 * the worker checks.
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
public class Podcast24831_PlaylistManager extends IntentService {
    /**
     * Also names the SharedPreferences file: readStatus and writeStatus drop the trailing dot with
     * substring(0, length - 1).
     */
    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Result actions, sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * stay within this process.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preference key holding the name of a PlaylistStatus constant.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist. A successful load or expand sets it, and EXPAND and SAVE both read
     * it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status written; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Podcast24831_PlaylistManager() {
        super("Podcast24831_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the cached file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String resName) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Podcast24831_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, resName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the status becomes FRESH. It returns null for STALE, NOT_FOUND
     * or ERROR_LOADING. It also returns null when the loader cancels or fails without throwing,
     * and then the status stays at the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String resName, long maxAgeMillis) {
        Playlist pl = null;
        PlaylistStatus loadStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTimestamp = System.currentTimeMillis();
                // load the cache file if there and unexpired
                loader.load(this, resName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day maximum of 86,400,000 ms, a file stamped
                    // 90,000,000 ms before loadTimestamp is STALE. A timestamp in the future gives
                    // a negative age and is also STALE.
                    long age = loadTimestamp - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        loadStatus = PlaylistStatus.STALE;
                        setStatus(loadStatus);
                        // return null
                    } else {
                        pl = loader.getPlaylist(this);
                        loadStatus = PlaylistStatus.FRESH;
                        setStatus(loadStatus);
                        // AudioService hears about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
                setStatus(loadStatus);
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(loadStatus);
            }
        }
        return pl;
    }

    /**
     * Reads the persisted status so any component with a context can query progress. It gives
     * UNKNOWN when the key is absent, and a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharPrefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sharPrefs != null && sharPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /* broadcastError
     *
     * Sent when a load, expand or save operation failed
     *
     * @param fileName the name of the file being loaded or saved, if one
     * @param sourceId  the ID of the playlist for an expand operation, or null
     */
    private void broadcastError(String fileName,
                                String sourceId) {
        // The status extra is read from the field, so every caller runs setStatus before calling
        // this.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (sourceId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, sourceId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus right after setStatus sees the new value.
     */
    private void writeStatus(String statusKey, PlaylistStatus statusValue) {
        SharedPreferences sharPrefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sharPrefs != null) {
            SharedPreferences.Editor editor = sharPrefs.edit();
            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty name ends at ERROR_SAVING with an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if save
     * throws IOException.
     */
    private void savePlaylist(final Playlist pl, String fileName) {
        if (pl == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so onDestroy sees this save loader while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; the static is* helpers see only the
     * stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the instance field, so they can be called
     * from outside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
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
        // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so a write in progress is not marked cancelled. In
        // other states a running or pending loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            final String fileName;
            long maxAge;
            final Playlist pl;
            // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            pl = loadPlaylist(fileName, maxAge);
            // Cancellation is checked before the result, so a cancelled request is reported as
            // CANCELLED_LOADING even when a playlist came back.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (pl != null) {
                if (pl != null) {
                    // Notify activity
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(ACTION_PLAYLIST_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get this one.
                    currentPlaylist = pl;
                    bcIntent.putExtra(EXTRA_FILENAME, fileName);
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(bcIntent);
                }
            } else {
                // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                // the loader stopped without an exception.
                Intent bcIntent = new Intent();
                bcIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_STATUS, status.name());
                bcIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(bcIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Needs a current playlist from an earlier load or from setCurrentPlaylist; without
            // one the status is ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = null;
            pl = Podcast24831_PlaylistManager.getCurrentPlaylist();
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The source id is kept because pl is later replaced by the expanded playlist or set
            // to null.
            final String playlistId = pl.id;
            // Each id defaults to 0, which is not a valid resource id, so a caller must supply all
            // four for getStringArray to succeed.
            final int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String expandedPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
            // A null name passes this test, so when the flag is set savePlaylist receives null and
            // reports ERROR_SAVING.
            final boolean save = !"".equals(expandedPlaylistName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                pl = null;
            } else if (pl != null) {
                Resources resources = getResources();
                if (resources != null) {
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypeCodes = null;
                    // The expanded playlist keeps the source's id and title and copies its
                    // description, image URL, author and category. The tracks come from the four
                    // resource arrays.
                    expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                    if (expander != null) {
                        files = resources.getStringArray(resId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypeCodes = resources.getStringArray(trackTypesResId);
                        expander.description = pl.description;
                        expander.imageUrl = pl.imageUrl;
                        expander.author = pl.author;
                        expander.category = pl.category;
                        pl = expander.expand(files, titles, descriptions, trackTypeCodes).build();
                    } else {
                        pl = null;
                    }
                } else {
                    pl = null;
                }
            }
            // Checks the expander's state, which onStartCommand or onDestroy may have cancelled
            // during expand.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (pl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, not the source one.
                AudioService.onPlaylistExpanded(pl);
                if (pl != null) {
                    // Notify activity
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source as the shared playlist, so a later
                    // SAVE writes the expanded one.
                    currentPlaylist = pl;
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(bcIntent);
                }
                // The save runs after the expanded broadcast, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(pl, expandedPlaylistName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is shared at the moment this request is handled.
            setStatus(PlaylistStatus.SAVING);
            final Playlist pl;
            String fileName;
            pl = Podcast24831_PlaylistManager.getCurrentPlaylist();
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(pl, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // attempt cancel
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // pass.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
