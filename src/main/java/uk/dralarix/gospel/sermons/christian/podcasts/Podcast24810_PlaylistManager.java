/*
 * Loads, expands, saves and cancels a playlist on an IntentService worker thread, publishing each
 * step's outcome both as a status name in private SharedPreferences and as local broadcasts.
 * onHandleIntent dispatches on the intent action: load reads a file through a PlaylistLoader and
 * checks its age, expand builds a new Playlist from four resource string arrays plus the current
 * playlist's metadata, and save writes the current playlist back to a file. The static
 * currentPlaylist carries the result of one request into the next and is shared with other classes
 * through its getter and setter. Cancel requests are caught in onStartCommand on the main thread,
 * so the volatile loader, expander and flag fields carry the cancel across to the worker while it
 * runs.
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

public class Podcast24810_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; written after a successful load or expand,
     * read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, flag this loader while
     * the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never set back to false in this class, so every later load or
     * expand handled by the same instance reports a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus; error and not-loaded broadcasts send its name so receivers
     * can tell which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24810_PlaylistManager() {
        super("Podcast24810_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
     * extra would instead get onHandleIntent's one-day default.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, //$NON-NLS-1$
                Podcast24810_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager."; //$NON-NLS-1$
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough, otherwise null. A cancelled or failed load with no exception leaves the status at
     * the caller's LOADING.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file is not counted
                // in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: maxAge 86,400,000 (one day) and a timestamp two hours old gives age
                    // 7,200,000, so the playlist is FRESH. A timestamp in the future gives a
                    // negative age and counts as STALE. Any maxAge of 0 or below skips the check.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends its
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that putStatus writes, returning UNKNOWN when
     * nothing has been stored yet. valueOf throws IllegalArgumentException if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app get it.
     */
    private void broadcastSaved(String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Either argument may be null; only the ones given are added as extras, while the status name
     * is always sent.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filePath != null) {
            broadcast.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the caller goes on
                // to broadcast, and a receiver that calls readStatus sees it.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast24810_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader, written, and reported as SAVED
     * or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if ((playlist == null) || (filePath == null) || "".equals(filePath)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel flags this saving loader; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
            }
        }
    }

    /**
     * Every status change goes through here so the in-memory field and the stored value stay
     * equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the stored status rather than the field, so any ContextWrapper can
     * call them without a running service; the last status stays stored after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers rely on this being set, which the service lifecycle guarantees
        // before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is only flagged when the service is not saving, so a save in progress is not
        // marked cancelled; a running or pending expander is cancelled either way.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the path is checked, so even a rejected request leaves
                // a status behind.
                setStatus(PlaylistStatus.LOADING);

                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if ((filePath == null) || "".equals(filePath)) { //$NON-NLS-1$
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    Playlist playlist = loadPlaylist(filePath, maxAge);

                    // Cancellation wins over any result. The expander field keeps its last value,
                    // so an expander cancelled in an earlier expand request also makes this load
                    // report CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filePath);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {

                        // The status sent here says why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filePath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot of the static field is used for the whole expand step.
                Playlist currentPlaylist = Podcast24810_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // Fetch the resource IDs from the intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each ID must name a real string array, because getStringArray throws
                    // Resources.NotFoundException for an unknown ID such as the default 0.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is true; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean needToSave = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The built playlist takes the current playlist's id, title,
                            // description and image URL, with tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander yields CANCELLED_EXPANDING even if a playlist was
                    // built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order: store EXPANDED, tell AudioService, replace the static playlist
                        // and broadcast, then optionally save, whose status overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast24810_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (needToSave) {
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a current playlist from an earlier load or a
                    // setCurrentPlaylist call.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
                // playlist or path is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * action.* strings name requests handled by onHandleIntent; broadcast.* strings name results
     * sent to local receivers.
     */
    static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL"; //$NON-NLS-1$
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR"; //$NON-NLS-1$
    static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE"; //$NON-NLS-1$
    /**
     * The extras use their own literal prefix rather than getActionPrefix, so senders and
     * receivers must use these constants, not rebuild the strings.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$ - The name of the file to read or write the playlist from or to.
    static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_MAX_AGE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$ - Don't load the file if it's older than this number of millisecs.
    static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    static final String EXTRA_PLAYLIST_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS"; //$NON-NLS-1$ - The current status of the playlist manager.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    /**
     * Key under which setStatus stores, and readStatus reads, the status name.
     */
    static final String KEY_STATUS = "STATUS"; //$NON-NLS-1$
}
