/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts and a status kept in private
 * SharedPreferences. A load reads a playlist file through Playlist.PlaylistLoader and can reject
 * it as stale by its age. An expand builds a fuller playlist from four string-array resources
 * through Playlist.PlaylistExpander, and can then save it; a save writes the current playlist to a
 * file. A successful load or expansion replaces the static current playlist before its broadcast
 * is sent, and AudioService is told of it. A CANCEL intent is caught in onStartCommand on the main
 * thread, so it can stop a job that is already running.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24878_PlaylistManager extends IntentService {


    /**
     * Base for the action and broadcast names, and also the name of the SharedPreferences file;
     * getActionPrefix returns it with a trailing dot, so every broadcast action starts with that
     * prefix.
     */
    private static final String PACKAGE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878.PlaylistManager";
    private static final String PACKAGE_BROADCAST = PACKAGE + ".broadcast";


    private static final String PACKAGE_ACTION = PACKAGE + ".action";
    private static final String ACTION_CANCEL = PACKAGE_ACTION + ".CANCEL";
    static final String ACTION_LOAD = PACKAGE_ACTION + ".LOAD";
    private static final String ACTION_EXPAND = PACKAGE_ACTION + ".EXPAND";
    private static final String ACTION_SAVE = PACKAGE_ACTION + ".SAVE";

    private static final String PACKAGE_EXTRA = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_EXTRA + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_EXTRA + ".TITLES_RES_ID";
    static final String EXTRA_FILENAME = PACKAGE_EXTRA + ".FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_EXTRA + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_EXTRA + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_EXTRA + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_EXTRA + ".PLAYLIST_ID";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist; when the extra is
     * missing, onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_EXTRA + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_EXTRA + ".STATUS";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_BROADCAST + ".PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_BROADCAST + ".PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = PACKAGE_BROADCAST + ".ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_BROADCAST + ".PLAYLIST_NOT_LOADED";

    private static final String PREF_KEY_PLAYLIST_MANAGER = PACKAGE;
    private static final String PREF_KEY_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives one service instance and other classes can read it through
     * getCurrentPlaylist; here it is set just before a load or expansion broadcast goes out.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left alone; otherwise a load still running or
        // pending is marked cancelled, so onHandleIntent reports CANCELLED_LOADING instead of a
        // result.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Podcast24878_PlaylistManager() {
        super(Podcast24878_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets a max age of 0, so loadPlaylist skips the age check and accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each branch sets an in-progress status first, so getStatus and the is... helpers can see
        // it while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name fails at once with ERROR_LOADING; when the name is null the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from onStartCommand or onDestroy can arrive while loadPlaylist runs, so
                // it is checked after the load, and any playlist already read is dropped.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null playlist means the file was stale, missing or unreadable, or the
                    // loader failed without throwing; the status extra tells receivers which, and
                    // in the last case it is still LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist last published as current, so a load or an
                // expansion must have succeeded first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename that isn't empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        // The expander takes the id and title in its constructor, and the lines
                        // below copy the description, author, image URL and category from the
                        // current playlist.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander == null) {
                            expandedPlaylist = null;
                        } else {
                            // The four arrays come from resource ids in the extras, each 0 when
                            // its extra is missing, and are passed to expand in this order.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand is reported as CANCELLED_EXPANDING and skips both
                // publishing and saving.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The order is: status, then AudioService, then the broadcast that makes the
                    // result current, and only then the optional save, which writes the playlist
                    // already published.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist fails with ERROR_SAVING if none
                // has been loaded or expanded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a job that
        // onHandleIntent is already running; the CANCEL intent is still passed to super and
        // queued, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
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

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
     * or marked failed by the loader; the first three of these set their own status.
     */
    private Playlist loadPlaylist(final String filename, long timeLimit) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives STALE; a timestamp in the future gives a negative age and
                    // is stale too.
                    if (timeLimit > 0 && (age < 0 || age > timeLimit)) {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so a receiver that
            // calls getCurrentPlaylist already sees the new one.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Keeps the in-memory status, which broadcasts use, in step with the stored copy that
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void persistStatus(final String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREF_KEY_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call that follows in the same
                // process sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has stored a status; after that, the stored enum name is
     * mapped back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREF_KEY_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_KEY_STATUS)) {
            String statusName = sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return PACKAGE + ".";
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the save loader in the shared field lets a CANCEL from onStartCommand mark
            // it cancelled, while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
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
     * Every error broadcast carries the status name, so receivers can tell a failure from a
     * cancellation; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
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

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);

    }
}
