/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so static helpers such as isExpanding can read it from
 * any Context without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save requests read, so a load or setCurrentPlaylist must come
 * before them. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * cancelled field, the loader and the expander that the worker checks after each step.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39493_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched by onHandleIntent; CANCEL_ACTION is acted on earlier, in
     * onStartCommand.
     */
    private static final String LOAD_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.action.CANCEL";

    /**
     * Results are sent with LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    static final String PLAYLIST_LOADED_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Package-visible so receivers can read the playlist id and the PlaylistStatus name from
     * result broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager";

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; expand and save requests read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
     * thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader mLoader;

    private volatile Playlist.PlaylistExpander mExpander;

    private static final String STATUS_KEY = "STATUS";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by a cancel request; a new service instance starts with it false.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast39493_PlaylistManager() {
        super("Podcast39493_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
     * is accepted; the one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Podcast39493_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common leading part of the action and broadcast strings declared above.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load succeeds and its age is acceptable. Otherwise it
     * returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when
     * the loader reports itself cancelled or failed without throwing. The new loader is stored in
     * mLoader so that a cancel request can flag it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        mLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (mLoader != null) {
            try {
                // The current time is taken before the load, so age is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (!(mLoader.isCancelled() || mLoader.hasFailed())) {
                    // Example: with a maximum age of 86400000 and a timestamp two days before now,
                    // age is 172800000, which is over the limit, so status becomes STALE and null
                    // is returned.
                    long age = now - mLoader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when there are no preferences or no stored key; valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Publishes the playlist in currentPlaylist before sending, so receivers can call
     * getCurrentPlaylist when the broadcast arrives; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast39493_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Carries the status name so receivers can tell STALE, NOT_FOUND, ERROR_LOADING or a
     * still-LOADING status apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Replaces currentPlaylist with the expanded playlist, so a later save request writes the
     * expanded version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast39493_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null filename or id leaves that extra out; the status sent is whatever setStatus last
     * recorded, so callers set the status before calling.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made afterwards sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast; a successful save returns early after the SAVED broadcast, so the error path is
     * skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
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
     * The status field is only assigned here, which keeps the field and the persisted copy equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, so they work without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone when the service is destroyed; pending or
        // running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (mLoader != null) {
                if (mLoader.isPending() || mLoader.isRunning()) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (mExpander != null) {
            if (mExpander.isPending() || mExpander.isRunning()) {
                mExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms is 24 hours and applies only when the request carries no
                // maximum age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, because a cancel can arrive
                    // during the load, and it overrides any result.
                    if (cancelled ||
                            (mLoader != null && mLoader.isCancelled()) ||
                            (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load, expand or
                // setCurrentPlaylist call.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlist_id = playlist.id;
                    Playlist expanded_playlist = null;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checking the cancel flag before reading resources lets a cancelled request
                    // skip expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source id and title, plus category,
                            // description and imageUrl, so the expanded playlist keeps the source
                            // metadata; the four arrays come from the resource ids in the request.
                            mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (mExpander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                mExpander.category = playlist.category;
                                mExpander.description = playlist.description;
                                mExpander.imageUrl = playlist.imageUrl;
                                expanded_playlist = mExpander.expand(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion is reported even if a playlist was
                    // built.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        if (expanded_playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService and the expanded broadcast are notified before any
                            // save, so receivers get EXPANDED first and then SAVED or an error.
                            AudioService.onPlaylistExpanded(expanded_playlist);
                            broadcastPlaylistExpanded(expanded_playlist);
                            if (save_after_expanding) {
                                savePlaylist(expanded_playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves currentPlaylist, the latest loaded, expanded or externally set playlist;
                // savePlaylist sets SAVING again before writing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy; stopSelf leads to onDestroy, and the intent still reaches
        // onHandleIntent, which ignores it.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (mLoader != null) mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (mExpander != null) mExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
