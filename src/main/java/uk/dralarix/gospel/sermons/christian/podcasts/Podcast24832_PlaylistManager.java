/*
 * Runs playlist work on a worker thread: LOAD intents read a saved playlist and check its age,
 * EXPAND intents build a fuller playlist from four string-array resources, and SAVE intents write
 * the current playlist to a file. Each status change is kept both in the status field and in
 * private SharedPreferences, so the static helpers can read it with only a ContextWrapper. Results
 * go out as local broadcasts. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then work on, so a load or setCurrentPlaylist must come
 * first. CANCEL is acted on in onStartCommand on the main thread, before the intent reaches the
 * queue.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so load,
 * expand and save never overlap within one instance; onStartCommand and onDestroy run on the main
 * thread alongside them, which is why the shared fields are volatile.
 */
public class Podcast24832_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can match the broadcasts.
     */
    private static final String ACTION_PREFIX
            = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.";
    private static final String EXTRA_PREFIX
            = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME
            = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Set in onCreate, which runs before any onHandleIntent; LocalBroadcastManager delivers only
     * to receivers registered in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private static final String BROADCAST_ACTION_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Same key string as EXTRA_FILENAME, so incoming and outgoing intents carry the filename under
     * one name.
     */
    private static final String BROADCAST_EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() of the status at the time of the broadcast.
     */
    private static final String BROADCAST_EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND=ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE= ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long; an absent extra means a one-day limit, and zero or a negative value accepts
     * a playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Each of the four res-id extras names a string array read in the EXPAND branch; an absent one
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
     * handled by this instance reports CANCELLED_LOADING and EXPAND skips expansion.
     */
    private volatile boolean cancelled;

    /**
     * setStatus keeps this in step with the persisted status, and the error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the work the
     * worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist; replaced after each successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public Podcast24832_PlaylistManager() {
        super("Podcast24832_PlaylistManager");
    }

    /**
     * Sets max age to 0, so a load started this way accepts the saved playlist however old it is,
     * while a LOAD intent without the extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                    Podcast24832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the load finished, did not fail and passed the age check;
     * otherwise null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged
     * when the loader reports cancellation or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // Captured before loading, so the age is measured from when this request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // A non-positive maximum age accepts a playlist of any age
                    long ageMillisecs = (now - loader.timestamp);
                    // Example: a max age of 86,400,000 ms (one day) and a timestamp two days old
                    // give an age of 172,800,000, so the playlist is STALE; a timestamp in the
                    // future gives a negative age, also STALE.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) ||
                            (ageMillisecs > maxAgeMillisecs))) {

                        // The stale playlist is not returned, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);

                    }
                    else {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }

            catch (FileNotFoundException ex) {

                // A missing file counts as NOT_FOUND rather than a loading error; this catch has
                // to stay ahead of the IOException one, since FileNotFoundException extends it.
                setStatus(PlaylistStatus.NOT_FOUND);

            }

            catch (IOException ex) {

                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component can query it without a service instance;
     * UNKNOWN when nothing was saved. A stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {

            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, adding the filename or playlist id only when non-null; every
     * caller passes at most one of them.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {

            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {

            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step or broadcast and
     * readers elsewhere see it at once.
     */
    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {

                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it; a null playlist, a null or empty filename,
     * or an IOException each end in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean ok = false;

        if ((playlist != null) && (filename != null) &&
                (!"".equals(filename))) {

            // Set here as well as in the SAVE branch because EXPAND calls this directly; onDestroy
            // leaves the loader alone while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL arriving now marks this saving loader as
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
                }

                catch (IOException ex) {

                    ex.printStackTrace();
                }
            }
        }

        if (!ok) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer even when no service instance
     * exists, and a status left behind by a stopped service is still returned.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading and expansion that are still pending or running; the loader is left alone
     * while the status is SAVING, so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {

        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action; a null intent or any other action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {

                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading, so a CANCEL arriving mid-load turns
                    // even a loaded playlist into CANCELLED_LOADING; an expander cancelled by an
                    // earlier EXPAND counts too.
                    if (!(cancelled || ((loader != null) &&
                            loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))) {

                        if (playlist != null) {

                            if (playlist != null) {

                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on this success path and
                                // before the broadcast, so receivers calling getCurrentPlaylist
                                // see the new one.
                                currentPlaylist = playlist;
                                bcIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                                        filename);
                                bcIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(bcIntent);
                            }
                        }

                        else {

                            // Covers a stale playlist, a missing or unreadable file, and a loader
                            // that failed without throwing; the status extra tells receivers
                            // which, e.g. STALE or NOT_FOUND.
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                            bcIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                                    filename);
                            broadcaster.sendBroadcast(bcIntent);
                        }
                    }

                    else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

                else {

                    // A null or empty filename is an error at once, and nothing is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the static playlist holds; when it is null the branch ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    final String id = playlist.id;
                    // A missing id stays 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a null filename still passes, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ((!"".equals(filename)) &&
                             (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    Playlist expandedPlaylist = null;
                    // A CANCEL seen before expansion skips it; expandedPlaylist stays null, so the
                    // checks below still run and set the final status.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                    else if (playlist != null) {

                        final Resources res = getResources();
                        if (res != null) {

                            // The expander takes the current playlist's id, title and metadata and
                            // builds the new playlist from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked after expansion, so a CANCEL arriving while expand runs wins over
                    // its result.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }

                    else {

                        if (expandedPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the expanded playlist before the broadcast and
                            // before the optional save.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {

                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist means a later SAVE writes the
                                // expanded version.
                                currentPlaylist = expandedPlaylist;
                                bcIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcaster.sendBroadcast(bcIntent);
                            }

                            // The save runs on the same thread, so EXPANDED is then replaced by
                            // SAVING and finally SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {

                                savePlaylist(expandedPlaylist, filename);
                            }
                        }

                        else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                }

                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                // Saves the static playlist; a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then cancels whatever is still pending;
                // the CANCEL intent still goes to super below and reaches onHandleIntent, which
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
