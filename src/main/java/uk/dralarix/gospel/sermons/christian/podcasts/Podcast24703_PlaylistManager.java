/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and recording a PlaylistStatus in shared preferences that other components
 * poll through the static read helpers. A load reads a file through a PlaylistLoader, checks the
 * file's timestamp against a maximum age and, on success, stores the result in the static
 * currentPlaylist. An expand takes that playlist, builds a larger one from four string-array
 * resources and can then save it. A save writes currentPlaylist. Cancel requests are caught in
 * onStartCommand, so they can flag the volatile loader and expander while another request is still
 * running.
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

public class Podcast24703_PlaylistManager extends IntentService {
    /**
     * Set by a cancel request; load and expand check it and report a cancelled status instead of a
     * result.
     */
    private volatile boolean         cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. The same field holds the loader used for saving, so a cancel can reach a
     * save as well.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; the error broadcasts send its name as
     * the reason.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance; set by successful load and expand broadcasts
     * and by setCurrentPlaylist, and read by expand and save.
     */
    private static   Playlist                  currentPlaylist;

    // loads a playlist from a file
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

    // expands or saves the current playlist
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST   = getActionPrefix() + "action.SAVE";

    // cancellation of an active load, expansion or save
    private static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";

    // extras and results
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of the string arrays the expander combines; missing extras are read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

    // successful events
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // error broadcasts
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // preference storage for the last status
    private static final String PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager";
    /**
     * Single key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";



    public Podcast24703_PlaylistManager() {
        super("Podcast24703_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this instance, so it must exist before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here rather than in onHandleIntent because queued intents are processed one
            // at a time, and a cancel waiting in the queue would only be seen after the running
            // work had finished.
            if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
                cancelled = true;
                // cancel any active loader and expander
                if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander) expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use while the status is SAVING is left alone, so the file write can finish.
        if (status != PlaylistStatus.SAVING) {
            // don't cancel if we're saving a playlist
            // cancel any running or pending loader
            if (null != loader && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // stop any active expander
        if (null != expander && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast24703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check in loadPlaylist; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, and it takes precedence
                    // over any playlist that was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            broadcastNewPlaylist(newPlaylist, filename);
                        } else {
                            // The status sent is whatever loadPlaylist left behind: STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                            // reported failure without throwing.
                            broadcastLoadError(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the shared static, so the rest of this request works on one
                // playlist.
                final Playlist playlist = currentPlaylist;
                String originalPlaylistId = null;
                Playlist newPlaylist = null;
                if (null != playlist) {
                    originalPlaylistId = playlist.id;
                    // resource ids of the expanded track details
                    final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                    final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename still passes this test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfter = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (null != playlist) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // track filenames from the "filenames" string array
                                String[] filenames = resources.getStringArray(filenamesResId);
                                // get the displayable track names and descriptions too
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes   = resources.getStringArray(trackTypesResId);
                                // copy the original Playlist parameters to the expander
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                newPlaylist = (expander.expand(filenames, titles, descriptions, trackTypes)).build();
                                // Keeps the same current index in the expanded playlist as in the
                                // original.
                                if (newPlaylist != null) newPlaylist.setCurrentIndex(playlist.getCurrentIndex());
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expansion wins even if a new
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the broadcast then also replaces
                        // currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastExpandedPlaylist(newPlaylist);
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // expansion error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started. For
                // example, with maxAge of one day (86,400,000 ms) and a file timestamp two days
                // old, age is 172,800,000, which exceeds maxAge, so the status becomes STALE and
                // null is returned. A negative age, meaning a timestamp in the future, is also
                // treated as stale.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final long age = now - loader.timestamp;
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            // The playlist is only built when it is fresh or when no age limit
                            // applies; in every other path this method returns null.
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the shared field rather than a local, so onStartCommand and onDestroy
                // can see the save in progress.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        // SAVED is stored before the broadcast, so a receiver that calls
                        // readStatus sees the finished state.
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (final IOException ioe) {
                        ioe.printStackTrace();
                        error = true;
                    }
                }
            } else {
                // no filename specified
                error = true;
            }
        } else {
            // no actual playlist to save
            error = true;
        }
        // All three failure paths end here, with a single status and a single error broadcast.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastNewPlaylist(final Playlist playList, final String filename) {
        if (playList != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static is updated just before listeners are notified, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playList;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastExpandedPlaylist(final Playlist playList) {
        if (playList != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playList;
            intent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoadError(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the load failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Extras are only added when known, so receivers must check for their presence.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPreference(final String prefsKey, final PlaylistStatus currentStatus) {
        final SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefsKey, currentStatus.name());
                // commit writes synchronously, so the status is stored before the worker moves to
                // the next step.
                prefsEditor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus currentStatus) {
        status = currentStatus;
        // Every status change is both kept in memory for broadcasts and persisted for readStatus.
        saveStatusPreference(PREFS_STATUS, currentStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the instance field, so callers can query it without a
     * reference to a running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            // valueOf throws for a string that is not a constant name; only setStatus writes this
            // key, and it always writes a name().
            storedStatus = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

}
