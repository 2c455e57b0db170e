/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Every step writes
 * a PlaylistStatus both to the volatile status field and to a private SharedPreferences file, so
 * the static query helpers can answer from any Context. The loaded or expanded Playlist lives in a
 * static field that EXPAND and SAVE read, so EXPAND succeeds only after a LOAD or
 * setCurrentPlaylist has supplied one. Cancellation arrives through onStartCommand on the main
 * thread and reaches the worker through volatile fields.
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
 * <p>
 * An <code>IntentService</code> that loads, saves and expands Playlists on a worker
 * thread, leaving the UI thread free to maintain its responsiveness.
 */
public class Podcast24698_PlaylistManager extends IntentService {

    /**
     * Each action string starts with getActionPrefix(); onHandleIntent dispatches on LOAD, EXPAND
     * and SAVE, while CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.action.CANCEL";

    /**
     * PLAYLIST_SAVED carries the filename, PLAYLIST_LOADED and PLAYLIST_EXPANDED carry the
     * playlist id, and ERROR and PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four parallel string arrays that EXPAND hands to the expander.
     */
    private static final String EXTRA_FILES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the persisted status under the key STATUS; setStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager";

    /**
     * Max age used when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS extra: 86,400,000 ms.
     */
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Replaced by every loadPlaylist and savePlaylist call; volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker writes it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created by each EXPAND that reaches expansion; volatile for the same cross-thread reads as
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status written by setStatus; the error and not-loaded broadcasts copy its name, so
     * setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker; once set it stays true for
     * this service instance.
     */
    private volatile boolean cancelled;

    /** Holds a static reference to the most recently loaded or expanded Playlist. */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate; every broadcast helper uses it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
     * so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(context, Podcast24698_PlaylistManager.class);
        result.setAction(ACTION_LOAD);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, so callers can build or match
     * those strings from it.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698.PlaylistManager.";
    }

    /**
     * Loads the named file with a fresh loader and returns the playlist only if the load neither
     * failed nor was cancelled and the playlist is not stale; otherwise it returns null, with the
     * reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age compares the file's timestamp with
                // the moment the load began.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the result null and the status unchanged,
                // which is LOADING when called from onHandleIntent.
                if (!loader.isCancelled()
                    && !loader.hasFailed()) {
                    final long ageMilliseconds =
                            timeNow - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp two days old, the age is 172,800,000,
                    // which exceeds maxAge and gives STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAge > 0
                            && (ageMilliseconds < 0 || ageMilliseconds > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report a missing file as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the status persisted by setStatus, which outlives the service, or UNKNOWN when none
     * has been written. The stored string goes through PlaylistStatus.valueOf, so it must be an
     * enum constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pPlaylistManager =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pPlaylistManager != null
                && pPlaylistManager.contains("STATUS")) {
            result = PlaylistStatus.valueOf(pPlaylistManager.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must cope with
     * either being absent.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the specified status to the Preferences file.
     * @param key the key.
     * @param status the status.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences pPlaylistManager = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pPlaylistManager != null) {
            SharedPreferences.Editor editor = pPlaylistManager.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so another component calling
                // readStatus sees this status before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the Playlist that later EXPAND and SAVE requests use; it writes the
     * static directly and sends no broadcast.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING with an error broadcast.
        boolean canContinue = playlist != null
                && filename != null
                && !"".equals(filename);
        if (canContinue) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps this playlist, so a cancel or onDestroy acts on this save
            // from here on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (final IOException e) {
                // Clearing canContinue routes the IOException to the ERROR_SAVING branch below.
                e.printStackTrace();
                canContinue = false;
            }
        }
        if (!canContinue) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the in-memory and persisted status together so readStatus and the broadcasts agree.
     */
    private void setStatus(final PlaylistStatus localStatus) {
        status = localStatus;
        saveStatusPref("STATUS", localStatus);
    }

    /**
     * Gets the most recently loaded or expanded Playlist.
     * @return the most recently loaded or expanded Playlist
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Gets an indication of whether the playlist is being expanded.
     * @return true if a Playlist is being expanded
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the persisted status, not the field, so they work from any
        // ContextWrapper and reflect the last status written even after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets an indication of whether the playlist is being loaded or expanded.
     * @return true if a Playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets an indication of whether the playlist is being saved or expanded.
     * @return true if a Playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Podcast24698_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast24698_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; a pending or running
        // load is cancelled by setting its state directly, and an active expander through
        // cancel().
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning()
                || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so a LOAD queued
     * before an EXPAND has finished and set loadedPlaylist by the time the EXPAND runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent from createLoadIntent carries 0 and skips the age check; one without
                // the extra uses a one-day limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                boolean canContinue =
                        filename != null
                        && !"".equals(filename);
                if (canContinue) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked again after loading because onStartCommand may have
                    // set cancelled or cancelled the loader or expander while loadPlaylist ran.
                    canContinue =
                            !cancelled
                            && (loader == null
                                    || !loader.isCancelled())
                            && (expander == null
                                    || !expander.isCancelled());
                    if (canContinue) {
                        if (playlist != null) {
                            // Loaded playlist.
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is set before broadcasting so receivers calling
                                // getCurrentPlaylist get this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            // Problem loading playlist.
                            final Intent broadcastIntent = new Intent();
                            // A null result without cancellation reports its reason in
                            // EXTRA_STATUS, for example STALE, NOT_FOUND or ERROR_LOADING as set
                            // by loadPlaylist.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        // A cancelled load ends as CANCELLED_LOADING and sends an ERROR broadcast,
                        // not PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier LOAD or
                // setCurrentPlaylist; with none, the request ends in ERROR_EXPANDING with a null
                // playlist id.
                final Playlist playlist = loadedPlaylist;
                boolean canContinue = playlist != null;
                String playlistId = canContinue
                        ? playlist.id
                        : null;
                if (canContinue) {
                    // Each id defaults to 0 when the extra is missing, and 0 is not a valid
                    // resource id, so getStringArray would throw; senders must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as non-empty here, so with EXTRA_SAVE_AFTER_EXPANDING
                    // true it reaches savePlaylist, which rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    if (saveAfterExpanding) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier skips expansion and is reported with the
                    // source playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        canContinue = resources != null;
                        if (canContinue) {
                            // The expander takes the id and title; description, image URL and
                            // author are copied from the source playlist, and the four arrays
                            // supply the tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            canContinue = expander != null;
                            if (canContinue) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion so that a cancel arriving during expand is reported
                    // as CANCELLED_EXPANDING even if a result was built.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast so readers of the status see it
                        // when PLAYLIST_EXPANDED arrives.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. loadedPlaylist is replaced by
                        // the expanded one below, before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Expanded playlist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // A null expansion result, or a null Resources or expander, ends in
                        // ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist the static holds, loaded or expanded; savePlaylist
                // sets SAVING again and then the final status.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * loader and expander while onHandleIntent is still busy with an earlier request. The CANCEL
     * intent is still passed to super, which queues it, and onHandleIntent then does nothing with
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Later LOAD and EXPAND intents handled by this instance see this flag and end as
            // cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which runs onDestroy and its cleanup of any loader or expander
            // still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
