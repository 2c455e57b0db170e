/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist is held in a static field that
 * outlives a single service instance: a load sets it, an expand reads it and then replaces it, and
 * a save writes it out. Expand and save therefore need an earlier successful load or a call to
 * setCurrentPlaylist. Each step sets a PlaylistStatus that is kept both in a volatile field and in
 * SharedPreferences, so other components can query it through the static read helpers. A cancel
 * request arrives on the main thread and flags the active loader and expander, and the worker
 * checks those flags after each long step.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24913_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action and broadcast names, which getActionPrefix also exposes.
     */
    private static final String ACTION_PREFIX =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.";

    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX+"broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +"PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX +"ERROR";
    /**
     * Preference file where setStatus keeps the latest status under the key STATUS.
     */
    public static final String SHARED_PREF_FILE =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so senders and receivers must
     * use these constants rather than build keys from the action prefix.
     */
    public static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    public static final String STATUS = "STATUS";

    /**
     * Static, so a playlist loaded by one intent is still there for later intents and later
     * service instances in the same process.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read or
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Once set by ACTION_CANCEL it stays set for this instance, so any load still queued on it
     * also ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24913_PlaylistManager() {
        super("Podcast24913_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness test in loadPlaylist, so a saved playlist of any
     * age is accepted.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent(Podcast24913_PlaylistManager.ACTION_LOAD, null, context,
                Podcast24913_PlaylistManager.class);
        intent.putExtra(Podcast24913_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Podcast24913_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone; only a loader that is running or
        // pending during a load is marked CANCELLED.
        if(status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent An Intent specifying an action of ACTION_LOAD, in which case a playlist is
     *                loaded from a file, of ACTION_EXPAND, in which case the current playlist is
     *                expanded, or of ACTION_SAVE, in which case the current playlist is saved.
     *                For loading and saving, the relevant extra is EXTRA_FILENAME; for expanding,
     *                the relevant extras are the resource id extras, EXTRA_FILENAME and
     *                EXTRA_SAVE_AFTER_EXPANDING.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; loadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails with ERROR_LOADING before any loader is created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading returns, because a cancel can land on the main thread
                // while the load is still running.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    if(playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(Podcast24913_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // couldn't load
                    Intent newIntent = new Intent();
                    // EXTRA_STATUS tells why: for example, with maxAge of one day and a file
                    // timestamp two days old, elapsed exceeds maxAge and the status sent is STALE.
                    // It can also be NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                    // reported failure without throwing.
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the shared playlist; the static field is replaced only after
                // expansion succeeds.
                Playlist currentPlaylist = Podcast24913_PlaylistManager.currentPlaylist;
                if(currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // All four ids must name string-array resources; each defaults to 0 when absent.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs both the flag and a non-empty name; a null name passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if(currentPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander takes the current id and title plus the copied metadata,
                        // and expand receives four arrays read from resources.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist
                                .title);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.category = currentPlaylist.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The cancel check comes before the success test, so a cancelled expansion is
                // reported as cancelled even when a playlist was built.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist; the static field
                    // is replaced only below.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast24913_PlaylistManager.currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    // A save here moves the status from EXPANDED on to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if(save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }  // else if(ACTION_CANCEL.equals(action)) handled in onStartCommand()
        }
    }

    /**
     * On success this sets SAVED and broadcasts the filename; on a null playlist, a missing name
     * or an IOException it sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean error = false;
        if(p == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that cancel and onDestroy can reach it; onDestroy leaves it
            // alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(p);
            if(this.loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch(IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the loaded playlist, or null on any failure, having set the status that explains the
     * result. A cancelled or failed loader returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = null;
        if(loader != null) {
            try {
                // Taken before the load, so elapsed is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    newPlaylist = null;
                } else {
                    long elapsed = now - loader.timestamp;
                    // A timestamp later than now gives a negative elapsed time and is treated as
                    // stale. For example, with maxAge of 1000 and elapsed of 1500, the result is
                    // STALE; a maxAge of 0 or less skips this test.
                    if(maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist as current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch(FileNotFoundException e) {
                newPlaylist = null;
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                e.printStackTrace();
                newPlaylist = null;
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // For the two exception cases the status is set only here, after the try block.
            if(newStatus != null) {
                setStatus(newStatus);
            }
        }
        return newPlaylist;
    }

    /**
     * These helpers read the persisted status, which keeps the last value written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status is stored both in the field, for this instance's broadcasts, and in preferences,
     * for the static readers; commit writes synchronously.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string must be an enum name,
     * which saveStatus always writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, status.name()));
            }
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is always included, so receivers can tell which step failed; the
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other classes read the shared playlist or set it, for example before sending
     * ACTION_EXPAND without a load.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
