/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources and saves it, handling one request at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus in a field and also in private shared preferences, so
 * the static query helpers can answer from any component without a service instance. Results go
 * out as local broadcasts carrying the file name, the playlist id or the failing status. The
 * static currentPlaylist links the actions: a successful LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag a load or expansion that
 * is already running.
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

public class Podcast39490_PlaylistManager extends IntentService {
    /**
     * Each action matched below (LOAD, EXPAND, SAVE, CANCEL) is this prefix followed by "action."
     * and the verb, and each broadcast is this prefix followed by "broadcast."; getActionPrefix
     * hands it to callers.
     */
    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_SAVE_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file holding the last status under PREFS_STATUS_KEY, written by setStatus and
     * read by readStatus.
     */
    private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status, kept in step with the stored preference by setStatus and sent
     * as EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save so that onStartCommand and onDestroy can mark the active
     * loader as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Podcast39490_PlaylistManager() {
        super("Podcast39490_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, whereas a LOAD intent with
     * no such extra gets one day.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.action.LOAD", null, context, Podcast39490_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", playlistFile);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or throws.
     * Only the stale, not-found, I/O-error and success paths change the status here. Example with
     * maxAge 86,400,000: start 100,000,000 and file timestamp 10,000,000 give an age of
     * 90,000,000, which exceeds maxAge, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (this.loader == null) {
            return null;
        } else {
            try {
                // Taken before load so the age is measured from when the request started, not from
                // when reading finished.
                long loadStart = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancel from onStartCommand or onDestroy ends up here and leaves the status
                // alone; onHandleIntent spots it through loader.isCancelled.
                if (this.loader.isCancelled()) {
                    return null;
                } else {
                    if ((!this.loader.hasFailed())) {
                        long fileTimeMillisecs = loadStart - this.loader.timestamp;
                        // maxAge of zero or less accepts any file; otherwise the age must be
                        // between 0 and maxAge, so a timestamp later than loadStart also counts as
                        // stale.
                        if ((maxAge <= 0L) || ((fileTimeMillisecs >= 0L) && (fileTimeMillisecs <= maxAge))) {
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    } else {
                        // A failure without an exception leaves the status at whatever it was
                        // (LOADING when called from onHandleIntent).
                        return null;
                    }
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent broadcasts the result.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
    }

    /**
     * Reads the persisted status rather than a field, so it works without a running service; an
     * absent key gives UNKNOWN, and a stored name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS_KEY))) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    private void broadcastPlaylistSaved(String savedFile) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra(EXTRA_FILENAME, savedFile);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the file name
     * and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_SAVE_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller moves on and the
     * static query helpers see it at once.
     */
    private void saveStatusPref(String prefKey, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; otherwise the playlist is wrapped in a new loader that replaces the loader field,
     * and the result is SAVED plus a saved broadcast or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy does not cancel the loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
            } else {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates memory and storage together so the field and the preference-based helpers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatusPref(PREFS_STATUS_KEY, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the stored status, so it reflects the last status
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; IntentService runs onCreate before any
        // onHandleIntent call, so it is set by then.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending save is left alone; only loads are flagged as cancelled when the
        // service is torn down.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || (this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            String action = intent.getAction();
            Playlist targetPlaylist;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra defaults to one day; createLoadIntent always passes 0, which turns
                // the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    targetPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was loaded.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (targetPlaylist != null) {
                            if (targetPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist changes only on a successful load, so a failed
                                // load keeps the previous playlist for EXPAND and SAVE.
                                currentPlaylist = targetPlaylist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or LOADING when the loader failed without throwing.
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; with none it ends in ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each id names a string array; the four arrays are read in full and passed to
                    // expand in this order: files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING for it.
                    int saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? 1 : 0;

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts is reported with the source
                    // playlist id, and nothing is expanded.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field before expanding so a CANCEL or onDestroy can
                            // reach it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry the source playlist's details over to the expanded one
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = playlistExpander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                  .build();
                            }
                        }
                    }
                    // An expansion cancelled midway has its result thrown away and is reported as
                    // CANCELLED_EXPANDING.
                    if ((this.expander == null) || (
                            !this.expander.isCancelled())
                            ) {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it replaces
                            // currentPlaylist and before the broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs in the same worker call, so the status moves from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding != 0)
                                savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again unless its input checks fail, in which case the
                // status becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                targetPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(targetPlaylist, filename);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so a load or
        // expansion already in progress on the worker can be flagged. The CANCEL intent is still
        // passed to super like any other.
        if ((intent != null) && ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
