/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to receivers in this process as a local broadcast. Each status change
 * is kept in a volatile field and also committed to a private SharedPreferences file, so the
 * static status checks can answer from any component without a service instance. A loaded or
 * expanded playlist is held in a static field that later expand and save requests work on, so
 * those requests need a prior load or a setCurrentPlaylist call. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader or expander the worker is running.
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
 * This Service loads, expands and saves playlists in a background thread
 * so it does not occur on the main UI thread and block it.
 * Results are sent as local broadcasts.
 */

public class Podcast24849_PlaylistManager extends IntentService {
    /**
     * Extra keys share one fixed namespace string, while the action and broadcast names below are
     * built from getActionPrefix(), so the two sets differ in prefix.
     */
    static final String EXT_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "STATUS";
    static final String EXT_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "PLAYLIST_ID";
    static final String EXT_DESC_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
    static final String EXT_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "TRACK_TYPES_RES_ID";
    static final String EXT_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "SAVE_AFTER_EXPANDING";
    static final String EXT_FILE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "FILENAME";
    static final String EXT_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "FILES_RES_ID";
    static final String EXT_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "TITLES_RES_ID";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String EXT_MAX_AGE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra." + "MAX_AGE_MILLISECS";
    static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Static so the playlist outlives a service instance, since an IntentService stops once its
     * queue is empty; it is replaced on each successful load or expand and read by expand and
     * save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set, the checks in onHandleIntent report a cancelled load or expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the loader or
     * expander the worker thread is running and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError sends its name, while
     * the static readers use the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24849_PlaylistManager() {
        super("Podcast24849_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Podcast24849_PlaylistManager.class);
        i.putExtra(EXT_FILE, filename);
        i.putExtra(EXT_MAX_AGE, 0L);
        return i;
    }

    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts." + "Podcast24849" + "." + "PlaylistManager" + ".";
    }

    /**
     * Returns the playlist, or null when the load is cancelled, fails, is stale or finds no file.
     * With maxAge above 0, age is now minus the loader's timestamp: for a maxAge of one day
     * (86,400,000 ms) and a timestamp 90,000,000 ms ago, age exceeds maxAge and status becomes
     * STALE; a negative age, from a timestamp later than now, is stale too. A cancelled or failed
     * load returns null without changing status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;


        this.loader = new Playlist.PlaylistLoader();

        try {
            long now = System.currentTimeMillis();
            playlist = null;
            if (loader != null) {

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                long age = now - loader.timestamp;
                if (0 < maxAge) {
                    if (age < 0 || maxAge < age) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the playlist before onHandleIntent stores it as
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Returns UNKNOWN when no status has been written. The stored text comes from name(), so
     * valueOf maps it back; text matching no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        String action = BROADCAST_SAVED;
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXT_FILE, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The current status name goes with every error so a receiver can tell which step failed or
     * was cancelled; file name and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        String action = BROADCAST_ERROR;
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXT_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXT_FILE, filename);
        if (playlistId != null)
            broadcast.putExtra(EXT_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously, so the status is stored before the request moves on to its
     * next step.
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Supplies the playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends with ERROR_SAVING and an error broadcast.
     * Otherwise a new loader wrapping the playlist does the writing; status stays SAVING
     * meanwhile, which keeps onDestroy from marking this loader cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference hold the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they work from any component even when the service
     * is not running; they reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (PlaylistStatus.EXPANDING == readStatus(cw));
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; broadcasts sent through it reach only receivers in
        // this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can finish, while a running or
        // pending load or expansion is cancelled as the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Load stores its result as
     * currentPlaylist and broadcasts LOADED or NOT_LOADED; expand builds a new playlist from four
     * string-array resources plus the current playlist's details; save writes currentPlaylist to
     * the named file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;


        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXT_FILE);
                // Without this extra, playlists older than one day count as stale;
                // createLoadIntent passes 0, which disables the check.
                long maxAge = intent.getLongExtra(EXT_MAX_AGE, DateUtils.DAY_IN_MILLIS);


                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel during loading yields
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // && binds tighter than ||, so this is true when either an existing loader or an
                // existing expander has been cancelled.
                if ((null != loader) && loader.isCancelled() ||
                        (null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        String actionL = BROADCAST_LOADED;
                        broadcast.setAction(actionL);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXT_FILE, filename);
                        broadcast.putExtra(EXT_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    String broadcastAction = BROADCAST_NOT_LOADED;
                    broadcast.setAction(broadcastAction);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason nothing loaded, as set by loadPlaylist, for
                    // example STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXT_STATUS, status.name());
                    broadcast.putExtra(EXT_FILE, filename);
                    broadcaster.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);


                boolean saveAfterExpand = false;    // default = no save
                Playlist playlist = getCurrentPlaylist(); // get current playlist
                String filename = null;             // for broadcastError(...) if no playlist
                String playlistId = null;           // for broadcastError(...) if no playlist
                Playlist playlistExpanded = null;   // returned expanded playlist

                // With no current playlist, file name and id are both still null here, so the
                // error broadcast carries neither.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                    return;
                }

                playlistId = playlist.id;

                // extract params from intent
                int filesResId = intent.getIntExtra(EXT_FILES_RES_ID, 0);
                // Each id must be present: a missing one defaults to 0, which is not a valid
                // resource id, and getStringArray then throws Resources.NotFoundException.
                int titlesResId = intent.getIntExtra(EXT_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXT_DESC_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXT_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXT_FILE);
                // Saving follows expansion only when requested and the name is not empty; a null
                // name is turned away later by savePlaylist.
                saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXT_SAVE, false));

                // a cancelled expansion still falls through to the checks below
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    // get resources
                    Resources res = this.getResources();
                    if (null != res) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander's constructor takes only id and title, so author,
                            // category and image URL are copied from the source playlist before
                            // expanding.
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.imageUrl = playlist.imageUrl;

                            playlistExpanded = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before the result is used, so an expansion cancelled part way is
                // reported as cancelled even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. currentPlaylist
                    // is switched to it just below.
                    AudioService.onPlaylistExpanded(playlistExpanded);

                    if (playlistExpanded != null) {
                        Intent broadcast = new Intent();
                        String broadcastAction = BROADCAST_EXPANDED;
                        broadcast.setAction(broadcastAction);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = playlistExpanded;
                        broadcast.putExtra(EXT_PLAYLIST_ID, playlistExpanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // the save result gets its own SAVED or error broadcast.
                    if (saveAfterExpand) {
                        savePlaylist(playlistExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }


            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXT_FILE);
                // Saves whichever playlist was last loaded, expanded or set; with none,
                // savePlaylist ends with ERROR_SAVING.
                savePlaylist(Podcast24849_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand(...)
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * load or expansion already running on the worker. Every intent, cancel included, still goes
     * to super and is queued; onHandleIntent does nothing for cancel.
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
                // stopSelf() asks the service to stop; onDestroy then repeats the cancel for a
                // running or pending loader or expander unless a save is in progress.
                stopSelf();
            }
        }
        // only handle ACTION_CANCEL ; handle others in onHandleIntent(Intent)
        return super.onStartCommand(intent, flags, startId);
    }
}
