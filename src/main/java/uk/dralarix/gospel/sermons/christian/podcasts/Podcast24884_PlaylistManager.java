/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome through local broadcasts and saves a status value to shared preferences, which the
 * static readStatus helpers read back. A load reads a stored playlist, rejects it if too old,
 * makes it the static current playlist and notifies AudioService. An expand builds tracks from
 * string-array resources named in the intent on top of the current playlist, and may then save the
 * result. Because expand and save read currentPlaylist, a successful load or a setCurrentPlaylist
 * call must come first.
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

public class Podcast24884_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24884";

    /**
     * Preferences file that holds only the persisted status, under STATUS_KEY.
     */
    private static final String PREF_FILENAME = PACKAGE_NAME
            + ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = PACKAGE_NAME
            + ".PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME
            + ".PlaylistManager.broadcast.";

    /**
     * Actions run in order on the worker thread by onHandleIntent; ACTION_CANCEL is instead acted
     * on in onStartCommand on the main thread, so it can interrupt work already queued or running.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX
            + "ERROR";

    public static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance; expand and save act on whatever it holds when
     * they run.
     */
    private static Playlist currentPlaylist;

    public Podcast24884_PlaylistManager() {
        super("Podcast24884_PlaylistManager");
    }

    /**
     * Max age 0 disables the age check in loadPlaylist, whereas a load intent without this extra
     * defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast24884_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is left to finish; an
        // expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so any cancelled flag, loader or
                    // expander turns the outcome into CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader
                                    .isCancelled())
                            || (playlistExpander != null && playlistExpander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastAfterLoad(filename, playlist);
                    } else {
                        // Here loadPlaylist has already set the reason, such as STALE or
                        // NOT_FOUND, and the broadcast carries it; a loader that reported failure
                        // leaves the status at LOADING.
                        Intent bcast = new Intent();

                        bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a concurrent setCurrentPlaylist cannot change the playlist
                // mid-expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    String filename;
                    int fileResId;
                    int titlesResId;
                    int descResId;
                    int typesResId;
                    boolean saveAfterwards;

                    fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    typesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expand has succeeded.
                    saveAfterwards = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(fileResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources
                                        .getStringArray(descResId);
                                trackTypes = resources
                                        .getStringArray(typesResId);

                                // Metadata is copied from the loaded playlist so the expanded one
                                // keeps it; only the tracks come from the resource arrays.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.category = playlist.category;

                                expandedPlaylist = playlistExpander
                                        .expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();

                            }
                        }
                    }
                    // The expander's own cancel flag is checked first, so a cancel that arrives
                    // during expand wins over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, so receivers find
                        // the expanded playlist already handed to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastAfterExpand(expandedPlaylist);

                        // broadcastAfterExpand has just made the expanded playlist current, so the
                        // saved file matches what receivers see.
                        if (saveAfterwards) {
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
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; with no current playlist or no filename this reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The loader state is set directly, while the expander is stopped through its
                // cancel method; both are checked by the worker after its call returns.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent has no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces playlistLoader with one wrapping the playlist being saved, so a cancel now targets
     * the save. Success ends in SAVED plus a saved broadcast; a null playlist, a bad filename or
     * an IOException fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the loaded playlist only when it is present, not cancelled, not failed and within
     * maxAgeProm; otherwise it returns null after setting a status that tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeProm) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            Playlist playlist = null;
            try {
                // Taken before load, so the age is measured from the start of the load, not from
                // after the file read.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()) {
                    return null;
                }
                if (playlistLoader.hasFailed()) {
                    return null;
                }
                // Example: maxAgeProm is one day, 86,400,000 ms, and the timestamp is 25 hours
                // old, so timeSince is 90,000,000, which exceeds it and marks the playlist STALE.
                // A timestamp in the future gives a negative value and is also treated as stale.
                final long timeSince = now
                        - playlistLoader.timestamp;
                if (maxAgeProm > 0 && (timeSince < 0 || timeSince > maxAgeProm)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // Only a fresh playlist is built and passed to AudioService; it becomes
                    // current later, in broadcastAfterLoad.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is a normal outcome and is reported as NOT_FOUND without a stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * These read the persisted status, so they work from any component and even while the service
     * is not running, returning the last value written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(
                PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(settings.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This is where a loaded playlist becomes currentPlaylist, just before the loaded broadcast
     * that tells listeners it is ready.
     */
    private void broadcastAfterLoad(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent bcast = new Intent();

            bcast.setAction(Podcast24884_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            bcast.putExtra(EXTRA_FILENAME, filename);
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bcast);
        }
    }

    private void broadcastAfterExpand(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent bcast = new Intent();

            bcast.setAction(Podcast24884_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;
            bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(bcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcast = new Intent();

        bcast.setAction(Podcast24884_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Carries the current status name, which explains the failure; filename and playlist id are
     * added only when known, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();

        bcast.setAction(Podcast24884_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Keeps the field and the preferences in step, so the in-service value and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // back by readStatus as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use, without going
     * through a load.
     */
    static void setCurrentPlaylist(Playlist flist) {
        currentPlaylist = flist;
    }
}
