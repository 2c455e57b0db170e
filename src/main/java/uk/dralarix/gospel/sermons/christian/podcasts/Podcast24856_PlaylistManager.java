/*
 * Handles playlist work one request at a time on the IntentService worker thread. ACTION_LOAD
 * reads a playlist from a named file under an age limit, ACTION_EXPAND builds a new playlist from
 * the current one and four string-array resources, and ACTION_SAVE writes the current playlist to
 * a file. The static currentPlaylist links these steps: load and expand set it, while expand and
 * save read it. Each step records its status in a field and in private preferences that static
 * helpers read, and reports its outcome by local broadcast. ACTION_CANCEL acts in onStartCommand
 * on the main thread instead of waiting in the queue.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Podcast24856_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix; the extra keys use a different
     * prefix.
     */
    private static final String ACTION_PREFIX =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager.";

    /**
     * Action for loading a playlist
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action for expanding the currently loaded playlist
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action for saving the currently loaded playlist to a file
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action for cancelling loading/expanding of a playlist
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast action sent when a playlist has been loaded
     * See {@link #EXTRA_PLAYLIST_ID}
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action sent when a playlist has been saved
     * See {@link #EXTRA_FILENAME}
     */
    static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action sent when a playlist has not been loaded
     * See {@link #EXTRA_STATUS},
     *      {@link #EXTRA_FILENAME}
     */
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action sent when a playlist has been expanded
     * See {@link #EXTRA_PLAYLIST_ID}
     */
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action sent to indicate an error occurred while
     * performing the load, expand or save playlist action.
     * See {@link #EXTRA_STATUS}
     * Includes one or more of
     *      {@link #EXTRA_FILENAME},
     *      {@link #EXTRA_PLAYLIST_ID}
     */
    static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra for passing the filename to load the playlist from
     */
    private static final String EXTRA_FILENAME =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.FILENAME";

    /**
     * Extra for returning a playlist status
     */
    private static final String EXTRA_STATUS =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.STATUS";

    /**
     * Extra for specifying the maximum age of a stored playlist, in milliseconds,
     * beyond which it is treated as stale and not loaded.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra for passing the resource id of an array of track files
     */
    static final String EXTRA_FILES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra for passing the resource id of an array of track titles
     */
    static final String EXTRA_TITLES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra for passing the resource id of an array of track descriptions
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra for passing the resource id of an array of track types
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for passing the id of the loaded playlist
     */
    private static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra to specify whether to save a playlist after expanding it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "uk.dralarix.gospel.sermons.christian.podcasts." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds the last status written by setStatus. It is shared by
     * every instance of this service and by the static status readers.
     */
    private static final String PLAYSTORE_PREFS_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856.PlaylistManager";

    private static final String PLAYSTORE_STATUS_KEY = "STATUS";

    /**
     * Reads the persisted status rather than an instance field, so it works from any
     * ContextWrapper even when no service instance exists. It returns UNKNOWN when the key has
     * never been written. The stored value stays after the service stops, so it always reports the
     * last status recorded.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName;
        SharedPreferences prefs;

        prefs = cw.getSharedPreferences(PLAYSTORE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYSTORE_STATUS_KEY)) {
                statusName = prefs.getString(PLAYSTORE_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread may be using it. It holds the loader of the most recent
     * load or save.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Volatile for the same reason as store: onStartCommand and onDestroy cancel it from the main
     * thread during an expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, before any intent is handled, so every broadcast helper can rely on
     * it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by ACTION_CANCEL in onStartCommand, and nothing in this class clears it. Once it is
     * set, every later load or expand handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread on which onHandleIntent runs.
     */
    public Podcast24856_PlaylistManager() {
        super("Podcast24856_PlaylistManager");
    }

    /**
     * Targets this class explicitly, so the request reaches this service and is handled as
     * ACTION_LOAD.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24856_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        /* Zero maximum age: a stored playlist is accepted whatever its age */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found a stale file
     * or threw. Along the way it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled or
     * failed load that throws nothing leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        long now, lastModified;
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();

        if (store == null) {
            return null;
        }

        PlaylistStatus status;

        try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward the age.
            now = System.currentTimeMillis();
            store.load(this, fileName);

            if (!store.isCancelled() && !store.hasFailed()) {
                lastModified = store.timestamp;
                // Example: with maxAge of one day (86,400,000 ms) and a file stamped two days
                // earlier, age is 172,800,000. That is more than maxAge, so the status becomes
                // STALE and null is returned. A timestamp in the future gives a negative age and
                // is also STALE.
                long age = now - lastModified;

                /* Only a positive maximum age limits which stored playlists are accepted */
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is built only after the age check passes, and AudioService is told
                // before the caller broadcasts the result.
                playlist = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;

        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, separately from other read errors.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        // Reached only after an exception. This local status shadows the field and is assigned in
        // both catch blocks.
        setStatus(status);

        return playlist;
    }

    private void broadcastSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the status field, not a parameter, so callers must call setStatus first. File name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step of the handler
     * runs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences(PLAYSTORE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the volatile field and the persisted copy hold the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYSTORE_STATUS_KEY, status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for the two in-progress states; any end status such as FRESH, EXPANDED or an error
     * gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so a save in progress is not marked cancelled.
        // Any pending or running load is marked CANCELLED, and an active expansion is cancelled
        // before the service goes away.
        if ((status != PlaylistStatus.SAVING) &&
                (store != null)) {
            if (store.isPending() ||
                    store.isRunning()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so load, expand and save requests run in the
     * order they were sent. Each branch records a starting status before doing its work and ends
     * by broadcasting its result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to one day; createLoadIntent always sets it
                // to zero.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty name is rejected before any file access and reported as
                // ERROR_LOADING.
                if ((playlistFileName == null) || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName, maxAge);

                // Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING even
                // if loadPlaylist returned a playlist.
                if (cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);

                } else if (playlist != null) {

                    handlePlaylistLoaded(intent, playlistFileName, playlist);

                } else {

                    // Reached for stale, missing or unreadable files. It is also reached for a
                    // failed load that threw nothing, in which case the status sent is still
                    // LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcaster.sendBroadcast(notLoadedIntent);

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared currentPlaylist, so a load, an earlier
                // expansion or setCurrentPlaylist must have set it. Otherwise ERROR_EXPANDING is
                // broadcast with neither file nor id.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    final String playlistId = playlist.id;

                    // A missing extra gives 0, which getStringArray cannot resolve and rejects
                    // with Resources.NotFoundException, so all four resource ids are required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the name is not empty. A null name still
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources res;
                    Playlist newPlaylist = null;

                    // Catches a cancel that arrived before expansion began. The expander built
                    // below is kept in the field so a cancel arriving during expand can reach it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if ((playlist != null) &&
                            ((res = getResources()) != null) &&
                            ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null)) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.description = playlist.description;
                        expander.author = playlist.author;

                        // build produces the new playlist, which becomes current only in
                        // handlePlaylistExpanded.
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }

                    // A cancel during expand is detected once the call returns, and it takes
                    // priority over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (newPlaylist != null) {

                        // EXPANDED is recorded and AudioService told before the broadcast. The
                        // optional save comes last, so its SAVING and then SAVED or ERROR_SAVING
                        // replace EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);
                        handlePlaylistExpanded(newPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand */
            }
        }
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast. Success returns early after SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist != null) &&
                (playlistFileName != null) &&
                !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store while status is SAVING is what makes onDestroy leave this loader
            // uncancelled.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    private void handlePlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so a receiver calling
            // getCurrentPlaylist sees the expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void handlePlaylistLoaded(Intent intent, String playlistFileName, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the loaded playlist becomes current before receivers are
            // notified.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * takes effect while a long load or expansion is still running on the worker thread. The
     * cancel intent is still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service whatever else is queued, and onDestroy then runs its
                // own cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
