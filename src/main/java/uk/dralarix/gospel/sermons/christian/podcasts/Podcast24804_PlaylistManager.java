/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL intents. Loading reads a saved playlist through
 * Playlist.PlaylistLoader and keeps it only if it is young enough; expanding builds a new playlist
 * from four string-array resources with Playlist.PlaylistExpander and can save it straight
 * afterwards. The result goes into the static currentPlaylist, AudioService is notified, and
 * listeners learn of loaded, not-loaded, expanded, saved or error outcomes through local
 * broadcasts. Each status set through setStatus is also written to shared preferences, so the
 * static helpers can report it without a service instance. CANCEL is caught in onStartCommand on
 * the main thread, ahead of the queue, and sets volatile flags that the worker checks.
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

public class Podcast24804_PlaylistManager extends IntentService {

    /**
     * Shared by all callers and service instances: replaced after a successful load or expansion,
     * or through setCurrentPlaylist, and read by EXPAND and SAVE as their input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Prefixes the action names of both incoming requests and outgoing broadcasts; getActionPrefix
     * returns it.
     */
    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.";
    /**
     * Preferences file that holds only the last status; readStatus and saveStatusToPrefs both open
     * it by this name.
     */
    private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String KEY_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String KEY_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
     * day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String KEY_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When true on an EXPAND intent, the expanded playlist is saved to the KEY_FILENAME file right
     * after the expanded broadcast.
     */
    private static final String KEY_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * ERROR broadcasts carry KEY_STATUS plus whichever of KEY_FILENAME or KEY_PLAYLIST_ID the
     * failing request knew.
     */
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String KEY_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String KEY_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written in onStartCommand on the main thread and read on the worker thread; once true it is
     * never reset within an instance.
     */
    private volatile boolean cancelled; // true if we should stop as soon as possible
    /**
     * In-memory copy of the last status; broadcasts read its name here, while other components
     * read the copy in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can stop whichever
     * loader or expander the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast24804_PlaylistManager() {
        super("Podcast24804_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader (unless saving) and any running expander
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is stopped by setting its state field directly, while the expander has
            // its own cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24804_PlaylistManager.class);

        intent.putExtra(KEY_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the saved playlist however old it is; the
        // one-day default applies only when this extra is absent.
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests take as input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These checks read the persisted status rather than a service field, so they work from any
     * context even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(KEY_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading returns: a CANCEL that arrived during the load sets
                    // one of these flags, and the result is then reported as CANCELLED_LOADING
                    // even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(Podcast24804_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after an uncancelled load that
                                // returned a playlist, and before listeners hear of it.
                                currentPlaylist = playlist;
                                broadcast.putExtra(Podcast24804_PlaylistManager.KEY_FILENAME, filename);
                                broadcast.putExtra(Podcast24804_PlaylistManager.KEY_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result without cancellation carries whichever status
                            // loadPlaylist left, for example STALE or NOT_FOUND, so listeners can
                            // tell why.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Podcast24804_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Podcast24804_PlaylistManager.KEY_STATUS, status.name());
                            broadcast.putExtra(Podcast24804_PlaylistManager.KEY_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the current playlist; with none it ends with ERROR_EXPANDING and
                // an error broadcast whose playlist id is null.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist unexpandedPlaylist =
                        currentPlaylist;

                String playlistId = null;

                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(KEY_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, and then
                    // fails inside savePlaylist with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A CANCEL received before this request started leaves playlist null and
                    // reports CANCELLED_EXPANDING without building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (unexpandedPlaylist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // Stored in the field before expanding so a CANCEL arriving meanwhile
                            // can reach it; it starts from the old playlist's id and title, and
                            // the lines below copy description, author and image URL.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (expander != null) {
                                // Missing resource-id extras default to 0; the four arrays are
                                // read separately and handed to expand together.
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;

                                // build produces the playlist that will replace currentPlaylist.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation during expand wins over any result: the built playlist is
                    // discarded and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (playlist != null) {
                        // EXPANDED is persisted before AudioService and listeners hear of the
                        // playlist, so a status query from them already sees it.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before currentPlaylist
                        // switches to it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Podcast24804_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(Podcast24804_PlaylistManager.KEY_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving comes after the expanded broadcast, so listeners see EXPANDED
                        // first, then SAVING and either SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, unexpandedPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(KEY_FILENAME);

                // Whatever currentPlaylist holds is written; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while an earlier request is still being handled instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = false;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancel = true;
            }
        }

        if (cancel) {
            // The flag is set first, then the live loader and expander are told to stop; the
            // worker sees this at its next check.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf stops the service without waiting for queued requests, and onDestroy then
            // stops anything still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is young enough; otherwise
     * null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING when the
     * loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so time spent loading does not add to the age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: now 100,000 and saved timestamp 40,000 give age 60,000, accepted
                    // under the one-day default; a timestamp later than now gives a negative age
                    // and counts as stale unless the max age is 0 or below.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and publishes the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its parent IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reports only through broadcasts: SAVED with a saved broadcast, otherwise ERROR_SAVING with
     * an error broadcast carrying the filename; a null playlist or a null or empty filename fails
     * without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field that onDestroy inspects; the SAVING status set just
            // before keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    // Stores playlist status in a SharedPreference to make it available later
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcasts built right after carry the new status.
        this.status = status;
        saveStatusToPrefs(PREFS_KEY_STATUS, status);
    }

    // Sends "ERROR" broadcast
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the error status before calling this.
        broadcast.putExtra(KEY_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(KEY_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(KEY_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    // Sends playlist saved broadcast
    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(KEY_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    // Saves status to preferences
    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once this returns readStatus in any component
                // sees the new status.
                editor.commit();
            }
        }
    }
}
