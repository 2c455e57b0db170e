/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The active playlist lives in the static
 * currentPlaylist: a successful load or expand replaces it, while expand and save read it, so a
 * load or setCurrentPlaylist call must come before either. Every step records a PlaylistStatus
 * both in the volatile status field and in private SharedPreferences, and the static is* helpers
 * read the stored copy without needing a service instance. Cancel intents are handled in
 * onStartCommand on the main thread, which flags and cancels the running loader or expander and
 * then stops the service.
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
 * Loads, expands and saves playlists.
 * (Extends {@link IntentService} to do this off the main thread)
 */
public class Podcast24940_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * outlives each service instance, which IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread; the loader is replaced by every load and
     * every save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after loading and
     * the expand branch before expanding.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Last value given to setStatus; error and not-loaded broadcasts send its name, and onDestroy
     * reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Obtained in onCreate so it exists before the first onHandleIntent call;
     * LocalBroadcastManager delivers only to receivers in this process.
     */
    private LocalBroadcastManager broadcaster;

    public Podcast24940_PlaylistManager() {
        super("Podcast24940_PlaylistManager");
    }

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand
     * instead.
     */
    static final String ACTION_LOAD =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.action.SAVE";

    static final String ACTION_EXPAND =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.action.EXPAND";

    static final String ACTION_CANCEL =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.action.CANCEL";

    /**
     * Result broadcast actions; every broadcast sent by this class also carries CATEGORY_DEFAULT.
     */
    static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME_EXTRA is used both on requests and on broadcasts, while STATUS_EXTRA and
     * PLAYLIST_ID_EXTRA are only put on broadcasts.
     */
    static final String FILENAME_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";

    static final String STATUS_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

    static final String PLAYLIST_ID_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read by the load branch; zero or a negative value turns off the age check in loadPlaylist,
     * and an absent extra means one day.
     */
    static final String MAX_AGE_MS_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The four resource-id extras name string arrays that the expand branch passes to the
     * expander; each defaults to 0 when absent.
     */
    static final String FILES_RESOURCE_ID_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";

    static final String TITLES_RESOURCE_ID_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";

    static final String DESCRIPTIONS_RESOURCE_ID_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String TRACK_TYPES_RESOURCE_ID_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the expand intent's filename is not the empty string; the expanded
     * playlist is then saved to that file.
     */
    static final String SAVE_AFTER_EXPANDING_EXTRA =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The explicit 0 overrides the one-day default in onHandleIntent, so a load built here accepts
     * a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context,
    final String playlistFilename) {
        final Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Podcast24940_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, playlistFilename);
        loadIntent.putExtra(MAX_AGE_MS_EXTRA, 0L);
        return loadIntent;
    }

    /**
     * Names the SharedPreferences file that holds the persisted status under the key STATUS.
     */
    private static final String preferencesKey =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager";

    /**
     * The action and broadcast constants above start with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return preferencesKey + '.';
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * result passes the age check; every other path returns null. The time is read before load
     * runs, so age is measured from the start of loading.
     */
    private Playlist loadPlaylist(final String path,
    final long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist;
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled()
                 && !loader.hasFailed()) {
                    // Example: with maxAgeMilliseconds 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit, so the status becomes STALE and null is
                    // returned; a timestamp later than now gives a negative age and is also
                    // treated as stale.
                    final long age = now - loader.timestamp;
                    if (maxAgeMilliseconds > 0
                     && (age < 0
                      || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // A cancelled or failed loader leaves the status as the caller last set it.
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Reads the persisted status, returning UNKNOWN when none has been written; a stored string
     * that is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(preferencesKey, MODE_PRIVATE);
        if (prefs != null
         && prefs.contains("STATUS")) {
            mStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return mStatus;
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, playlistFilename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Adds the filename and playlist id only when non-null, so receivers must allow either extra
     * to be absent.
     */
    private void broadcastError(final String filename,
    final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the calling thread, which for every status change is the
     * worker thread inside onHandleIntent.
     */
    private void writeStatus(final String key,
    final PlaylistStatus value) {
        final SharedPreferences prefs =
                getSharedPreferences(preferencesKey, MODE_PRIVATE);
        if (prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Installs the playlist that a later expand or save request will read.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status moves from SAVING to SAVED with a saved broadcast, or to
     * ERROR_SAVING if save throws.
     */
    private void savePlaylist(final Playlist playlist,
    final String filename) {
        if (playlist == null
         || filename == null
         || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the wrapping loader in the field exposes it to onStartCommand and onDestroy;
        // onDestroy leaves it running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds this instance's broadcasts, the
     * stored copy feeds the static helpers.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers see only the last persisted status, so a status left as LOADING or EXPANDING
     * is still reported after the service has stopped, until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service stops, the loader is marked CANCELLED unless a save is in progress, and any
     * running or pending expander is cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
             && (loader.isRunning()
              || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null
         && (expander.isRunning()
          || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch records its
     * starting status first so the static helpers report the work as in progress.
     */
    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMilliseconds =
                      intent.getLongExtra(MAX_AGE_MS_EXTRA,
                        DateUtils.DAY_IN_MILLIS); // 24 hours

                // Rejected before any file access; a null filename also leaves FILENAME_EXTRA off
                // the error broadcast.
                if (filename == null
                 || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist =
                        loadPlaylist(filename, maxAgeMilliseconds);

                // Checked after loading, so a cancel that arrived while the load ran discards any
                // result and reports CANCELLED_LOADING.
                if (cancelRequested
                 || (loader != null
                  && loader.isCancelled())
                 || (expander != null
                  && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for stale, not found, I/O error or a failed loader; STATUS_EXTRA
                    // says which, and after a failed loader it still reads LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(STATUS_EXTRA, status.name());
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands currentPlaylist, not a playlist named by the intent; with no current
                // playlist it reports ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    final String playlistId = playlist.id;

                    final int filesResourceId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
                    final int titlesResourceId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
                    final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
                    final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Example: a null filename passes the empty-string test, so with the flag true
                    // savePlaylist runs after a successful expansion and rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    Playlist expandedPlaylist = null;

                    // A cancel flagged before expansion starts skips it and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {

                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its author, description and category, so it
                            // holds that metadata alongside the four resource arrays.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id,
                                            playlist.title);

                            if (expander != null) {
                                // Each id must name a string array; 0, the default for a missing
                                // extra, is never a valid resource id, so getStringArray throws
                                // Resources.NotFoundException.
                                final String[] files =
                                        resources.getStringArray(filesResourceId);

                                final String[] titles =
                                        resources.getStringArray(titlesResourceId);

                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);

                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);

                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel takes precedence over a result: a playlist already built is dropped
                    // if the expander was cancelled meanwhile.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // On success the order is status EXPANDED, AudioService notified,
                        // currentPlaylist replaced and broadcast with the new id, then the
                        // optional save, which moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment, to the filename given in
                // the intent.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a cancel acts at
     * once even while another intent is being handled. The cancel intent is still passed to super,
     * and stopSelf leads to onDestroy, which cancels pending work as well.
     */
    @Override public int onStartCommand(final Intent intent,
    final int flags,
    final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
