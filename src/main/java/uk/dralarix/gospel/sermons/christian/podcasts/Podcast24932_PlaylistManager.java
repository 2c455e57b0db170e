/*
 * Runs playlist work as an IntentService: it loads a playlist from a file, expands the current
 * playlist with track data from string-array resources, and saves it, handling one request at a
 * time on its worker thread. Results go out as local broadcasts that carry the filename, the
 * playlist id or the status name. Each status change is also written to SharedPreferences, so the
 * static helpers can report progress from other components. The last loaded or expanded playlist
 * sits in a static field that callers share. Cancel requests are caught in onStartCommand on the
 * main thread, ahead of the work queue.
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

public class Podcast24932_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the string getActionPrefix returns, so receivers
     * can match on that prefix. The extra keys below use a different prefix and are not covered by
     * it.
     */
    private static final String
            ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.action.CANCEL",
            BROADCAST_PLAYLIST_LOADED =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // playlist loader will regard file list as stale if it was saved more than this no. of
    // milliseconds ago
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Created in onCreate, so it is ready before the first intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status so that broadcasts can report it without reading preferences;
     * volatile because onStartCommand and onDestroy run on the main thread while the work runs on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread when cancelling, hence volatile;
     * during a save it holds the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader activeLoader;
    private volatile Playlist.PlaylistExpander activeExpander;
    /**
     * Set only by a cancel request and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    public Podcast24932_PlaylistManager() {
        super("Podcast24932_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a saved file of any age is
     * accepted; without this extra the one-day default applies.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and the file
     * is fresh enough; otherwise it returns null. The reason is left in status: STALE, NOT_FOUND
     * or ERROR_LOADING. If the loader reports cancelled or failed, no status is set here, so it
     * stays LOADING as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        activeLoader = new Playlist.PlaylistLoader();

        if (activeLoader != null) {
            PlaylistStatus statusToSet;
            try {
                // Age is measured from when this load began. With a max age of one day (86,400,000
                // ms) and a timestamp 7,200,000 ms before the start, the age is 7,200,000 and the
                // playlist is FRESH. A timestamp later than the start gives a negative age and
                // counts as STALE.
                long startTimeMillisecs = System.currentTimeMillis();
                activeLoader.load(this, filename);

                if (!activeLoader.isCancelled() && !activeLoader.hasFailed()) {
                    long ageMillisecs = startTimeMillisecs - activeLoader.timestamp;
                    if (maxAgeMilliSecs <= 0 ||
                            (ageMillisecs >= 0 && ageMillisecs <= maxAgeMilliSecs)) {
                        playlist = activeLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent stores
                        // it and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is an IOException; a missing file is reported apart from other read errors.
                statusToSet = PlaylistStatus.NOT_FOUND;
                setStatus(statusToSet);
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
                setStatus(statusToSet);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from the same preferences file that saveStatus writes, so it works even
     * when no service instance is running. It returns UNKNOWN when nothing has been stored. The
     * stored value is an enum constant name, turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers set the status first. A null filename or playlist
     * id is left out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the next step runs, and
     * readStatus in another component sees it at once.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24932.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast, as an IOException from the save does. The playlist is wrapped in a
     * loader so that the loader's save routine writes it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            activeLoader = new Playlist.PlaylistLoader(playlist);

            if (activeLoader == null)
                return;

            try {
                activeLoader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory copy, used in broadcasts, and the persisted copy, read by the static
     * helpers, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched, so a save in progress is not marked
        // cancelled. Otherwise a running or pending loader is cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING)
            if (activeLoader != null)
                if (activeLoader.isRunning() || activeLoader.isPending())
                    activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (activeExpander != null)
            if (activeExpander.isPending() || activeExpander.isRunning())
                activeExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;

        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is persisted before any work, so isLoadingOrExpanding reports true for the
            // whole load. The max age falls back to one day when the extra is absent.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Three cancellation signals are checked: the service flag, the loader's own
                    // state and the expander's state. Any one of them turns the result into
                    // CANCELLED_LOADING with an error broadcast, even if a playlist was loaded.
                    if (!cancelled && (activeLoader == null || !activeLoader.isCancelled()) &&
                            (activeExpander == null || !activeExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing loaded, for example
                            // STALE or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without trying to
                    // read anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null, partialPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a load or setCurrentPlaylist must
                // come first; with none, the result is ERROR_EXPANDING with no playlist id.
                partialPlaylist = getCurrentPlaylist();

                if (partialPlaylist != null) {
                    String partialPlaylistId = partialPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the extra set to true and a filename that is
                    // not empty.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                    } else if (partialPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the partial playlist's id and title and
                            // copies its metadata, so the built playlist keeps them. The four
                            // arrays are passed in order: files, titles, descriptions, track
                            // types.
                            activeExpander = new Playlist.PlaylistExpander(partialPlaylist.id,
                                    partialPlaylist.title);

                            if (activeExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                activeExpander.description = partialPlaylist.description;
                                activeExpander.author = partialPlaylist.author;
                                activeExpander.imageUrl = partialPlaylist.imageUrl;
                                activeExpander.category = partialPlaylist.category;
                                playlist = activeExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expansion is never
                    // published, even if it built a playlist.
                    if (activeExpander != null && activeExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after the audio service has been told, and before the
                            // broadcast, so receivers read the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * reaches a job that is already running, instead of waiting behind it in the queue. stopSelf
     * leads to onDestroy, which cancels the loader and expander again. The cancel intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;

                    if (activeLoader != null)
                        activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                    if (activeExpander != null)
                        activeExpander.cancel();

                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
