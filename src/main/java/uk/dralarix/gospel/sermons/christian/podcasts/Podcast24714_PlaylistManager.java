/*
 * An IntentService that loads, expands and saves playlists in response to ACTION_LOAD,
 * ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL intents, working through them one at a time on its
 * worker thread. Results go out as LocalBroadcastManager broadcasts, and each status change is
 * written to SharedPreferences so the static readStatus helpers can answer without a service
 * instance. The static currentPlaylist joins the steps: a successful load or expand sets it, and
 * expand and save read it, so an expand needs an earlier load or setCurrentPlaylist. A cancel is
 * handled in onStartCommand on the main thread, so it can stop a load or expand already running on
 * the worker.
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

public class Podcast24714_PlaylistManager extends IntentService {
    /**
     * The action strings start with this prefix, but the EXTRA_ strings do not; getActionPrefix
     * returns it.
     */
    public static final String ACTION_PREFIX =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.";
    public static final String ACTION_LOAD =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.action.CANCEL";
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered with this
     * app's local manager get them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * Read by ACTION_LOAD: a value of 0 or less turns off the age check, and a missing extra
     * defaults to ONE_DAY.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource IDs of string arrays for ACTION_EXPAND; a missing extra reads as 0 and is still
     * passed to getStringArray, so all four must be supplied.
     */
    public static final String EXTRA_FILES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This preferences file holds only the STATUS key, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so it survives between service instances, since an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist; // playlist created or loaded most recently
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast report its name
     * in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Podcast24714_PlaylistManager() {
        super("Podcast24714_PlaylistManager");
    }

    /**
     * A max age of 0 skips the age check, so a saved playlist loads however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fn) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24714_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fn);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an IO error. The last
     * three set STALE, NOT_FOUND or ERROR_LOADING, but a cancelled or failed loader leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String fn, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }
        try {
            long age;
            long nowInMillisecs = System.currentTimeMillis();
            playlistStore.load(this, fn); // may throw FileNotFoundException
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) return null;
            // An age of <0 means time since the playlist was saved can't be calculated because
            // its time stamp couldn't be determined so we can't assume it's OK.
            age = nowInMillisecs - playlistStore.timestamp;
            // Example: with maxAge ONE_DAY (86,400,000 ms) and a file saved 90,000,000 ms ago, age
            // exceeds maxAge, so the status becomes STALE and null is returned. A timestamp later
            // than now gives a negative age and is also treated as stale.
            if (maxAgeInMillisecs > 0)
                if ((age < 0) || (age > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            // AudioService hears about the playlist here, before onHandleIntent sets
            // currentPlaylist and sends the loaded broadcast.
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted value rather than an instance field and returns UNKNOWN when the key is
     * absent. Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(
                        pref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastPlaylistSaved(String fn) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fn);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers call setStatus first so that the
     * broadcast reports the reason; the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String fn, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fn != null) {
            intent.putExtra(EXTRA_FILENAME, fn);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * and receivers calling readStatus see it.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String fn) {
        if ((playlist == null) || (fn == null) || ("".equals(fn))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, fn); // may throw IOException
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fn);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step, so isExpanding and the other static
     * checks match what this service is doing.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFERENCE_STATUS, status);
    }

    // Return the playlist created or loaded most recently.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. A loader that is loading, or any pending or
        // running expander, is cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) { // don't interrupt save operation
            if (playlistStore != null) {
                boolean savingOrLoading = ((playlistStore.isPending()) || (playlistStore.isRunning()));
                if (savingOrLoading) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            boolean expanding = (playlistExpander.isPending() || (playlistExpander.isRunning()));
            if (expanding) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start.
                setStatus(PlaylistStatus.LOADING);
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if ((fn == null) || ("".equals(fn))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fn, maxAgeInMillisecs);
                // Cancellation takes priority over loadPlaylist's own result: the status becomes
                // CANCELLED_LOADING and an error broadcast goes out instead of a loaded or
                // not-loaded one.
                if ((cancelled) ||
                        ((playlistStore != null) && (playlistStore.isCancelled())) ||
                        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fn, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, fn);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // EXTRA_STATUS tells the receiver why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed or was cancelled.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fn);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the current playlist's metadata plus four
                // string arrays read from resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist orig = getCurrentPlaylist();
                if (orig != null) {
                    String origPlaylistId = orig.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fn = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces false. A missing filename (null) still uses
                    // the extra, and savePlaylist then rejects the null with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (("".equals(fn)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;
                    if (!cancelled) {
                        if (orig != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the original playlist's ID and title, and the
                                // remaining metadata is copied from it below.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(orig.id, orig.title);
                                if (playlistExpander != null) {
                                    String[] files =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = orig.description;
                                    playlistExpander.author = orig.author;
                                    playlistExpander.imageUrl = orig.imageUrl;
                                    playlistExpander.category = orig.category;
                                    // A null result from build() leads to ERROR_EXPANDING below.
                                    expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                    }
                    // Catches a cancel that arrived from onStartCommand while expand was running.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                    // Order matters: AudioService gets the expanded playlist first, then
                    // currentPlaylist switches, then the expanded broadcast goes out, and only
                    // then the optional save runs.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist switches to
                        // the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist directly, and the status moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, fn);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was loaded or expanded most recently; savePlaylist sets
                // SAVING again itself.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, fn);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action here, we just want to catch the cancel intent.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches a
     * load or expand that is already running. The cancel intent is still queued and does nothing
     * in onHandleIntent, and stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
