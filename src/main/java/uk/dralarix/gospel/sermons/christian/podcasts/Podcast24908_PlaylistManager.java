/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * and reports each outcome as a local broadcast within the app. onStartCommand sees every incoming
 * intent on the main thread first, so a cancel can flag the running loader or expander before the
 * queued intents reach onHandleIntent one at a time. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, which lets static helpers such as
 * isLoadingOrExpanding answer from any context. A successful load or expansion becomes the static
 * current playlist, which expand and save requests then read, so a load must succeed before either
 * can do anything useful.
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

import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader.LoaderState;

public class Podcast24908_PlaylistManager extends IntentService {
    
    /**
     * Prefix for request and broadcast actions; the extra keys use their own separate prefix, so
     * they must be matched by their full constants and not rebuilt from this one.
     */
    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.";

    /**
     * Builds a load request with a maximum age of zero, which turns off the staleness check in
     * loadPlaylist so a saved playlist of any age is accepted; a load intent without this extra
     * falls back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24908_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them, and each carries the default category.
     */
    public static final String ACTION_BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
        ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Keys for extras, read from incoming requests and also attached to the broadcasts sent back.
     */
    public static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request actions are private, and of them only load has a builder here, in createLoadIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Preferences file that stores the last status under PM_PREFS_STATUS as the enum constant's
     * name.
     */
    private static final String PM_PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager";
    private static final String PM_PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with every caller of
     * getCurrentPlaylist in the process; load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the stored status; the broadcast methods read this field for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this, and nothing resets it for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast24908_PlaylistManager() {
        super("Podcast24908_PlaylistManager");
    }

    /**
     * commit() writes synchronously, so the stored status is current before the caller goes on to
     * broadcast; a null preferences object or editor skips the write without any error.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PM_PREFS, MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(statusKey, status.name());
            editor.commit();
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PM_PREFS_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string is a PlaylistStatus
     * constant name written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PM_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PM_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the stored status rather than the field, so any ContextWrapper can ask without a
     * reference to a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String extra = EXTRA_FILENAME;
        intent.putExtra(extra, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first. File name and
     * playlist id are added only when non-null, so load and save failures carry a file name while
     * expansion failures carry a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String extra = EXTRA_STATUS;
        intent.putExtra(extra, status.name());
        if (filename != null) { 
            extra = EXTRA_FILENAME;
            intent.putExtra(extra, filename);
        }
        if (playlistId != null) { 
            extra = EXTRA_PLAYLIST_ID;
            intent.putExtra(extra, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled when the service is destroyed, but the loader is
        // left alone while the status is SAVING, because savePlaylist stores its own loader in
        // this same field.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() ||
                 expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing or unreadable, each with its
     * own status; if the loader reports cancelled or failed, no status is set here, so it stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp 25 hours
                    // old, the age is 90,000,000 ms, over the limit, so the status becomes STALE
                    // and null is returned; a timestamp in the future gives a negative age and is
                    // also stale, while a limit of zero or less accepts any age.
                    long playlistAgeMillis = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a playlist and a non-empty file name, and otherwise reports ERROR_SAVING with an error
     * broadcast at once; the write runs on the calling worker thread and ends in a SAVED broadcast
     * or, on IOException, an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader field is replaced, which keeps onDestroy from
            // cancelling this loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra means one day; createLoadIntent passes zero instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel signal, whether the service flag or the loader's or expander's own
                // state, wins over the load result, and the request ends with a CANCELLED_LOADING
                // error broadcast even if a playlist was read.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here comes with NOT_FOUND, ERROR_LOADING, STALE, or a LOADING
                // status left by a failed loader, and the status extra tells receivers which.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    String extra = EXTRA_STATUS;
                    broadcastIntent.putExtra(extra, status.name());
                    extra = EXTRA_FILENAME;
                    broadcastIntent.putExtra(extra, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
            // Restored saved playlist
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                String extra = EXTRA_FILENAME;
                // The playlist becomes current before the broadcast is sent, so receivers that
                // call getCurrentPlaylist see the new one.
                Podcast24908_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(extra, filename);
                extra = EXTRA_PLAYLIST_ID;
                broadcastIntent.putExtra(extra, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion builds a new playlist from the current one plus four string-array
            // resources whose ids arrive as extras and default to zero when absent.
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist playlist = null;

            int defaultSampleFilesResId = 0;
            int defaultSampleTitlesResId = 0;
            int defaultSampleDescriptionsResId = 0;
            int defaultTrackTypeResId = 0;

            Playlist currentPlaylist = Podcast24908_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                String extra = EXTRA_FILES_RES_ID;
                defaultSampleFilesResId = intent.getIntExtra(extra, defaultSampleFilesResId);
                extra = EXTRA_TITLES_RES_ID;
                defaultSampleTitlesResId =
                    intent.getIntExtra(extra, defaultSampleTitlesResId);
                extra = EXTRA_DESCRIPTIONS_RES_ID;
                defaultSampleDescriptionsResId =
                    intent.getIntExtra(extra, defaultSampleDescriptionsResId);
                extra = EXTRA_TRACK_TYPES_RES_ID;
                defaultTrackTypeResId =
                    intent.getIntExtra(extra, defaultTrackTypeResId);
                String filename = null;
                extra = EXTRA_FILENAME;
                filename = intent.getStringExtra(extra);
                extra = EXTRA_SAVE_AFTER_EXPANDING;
                // A null file name also passes this check, so a save request without a name goes
                // on to savePlaylist and ends as ERROR_SAVING.
                boolean save =
                    !"".equals(filename) && intent.getBooleanExtra(extra, false);

                // A cancel that arrived before this request reached the worker stops expansion
                // before any resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    final String author = null;
                    broadcastError(author, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so that a cancel on the main thread can reach this
                        // expander while expand runs.
                        this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        PlaylistExpander expander = this.expander;
                        if (expander != null) {
                            String[] sampleFiles = null;
                            String[] sampleTitles = null;
                            String[] sampleDescriptions = null;
                            String[] trackTypes = null;
                            sampleFiles =
                                resources.getStringArray(defaultSampleFilesResId);
                            sampleTitles =
                                resources.getStringArray(defaultSampleTitlesResId);
                            sampleDescriptions =
                                resources.getStringArray(defaultSampleDescriptionsResId);
                            trackTypes =
                                resources.getStringArray(defaultTrackTypeResId);
                            // Besides the id and title given to the constructor, these details of
                            // the current playlist are carried over to the expander.
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            playlist = expander.expand(sampleFiles, sampleTitles, sampleDescriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    final String author = null;
                    broadcastError(author, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which replaces the current
                    // one just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast24908_PlaylistManager.setCurrentPlaylist(playlist);
                        extra = EXTRA_PLAYLIST_ID;
                        broadcastIntent.putExtra(extra, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving starts only after the expanded playlist is current and announced, so
                    // any save broadcast follows PLAYLIST_EXPANDED.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // A null result, including the case where resources were unavailable, ends as
                    // ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    final String author = null;
                    broadcastError(author, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, and the error broadcast
                // carries neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; when no playlist is current,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Podcast24908_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Checked here, before queueing, so that a running load or expansion is stopped
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() destroys the service, and onDestroy then cancels any loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; if onHandleIntent ever reaches it, that
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Null until a load or expansion has succeeded in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
