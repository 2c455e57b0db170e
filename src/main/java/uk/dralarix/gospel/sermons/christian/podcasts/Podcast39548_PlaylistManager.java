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

/**
 * This service loads, expands and saves playlists in a background
 * thread.
 *
 * @see IntentService
 */
public class Podcast39548_PlaylistManager extends IntentService {

    /** Communication with the outside world. */
    private static final String TAG    = "Podcast39548_PlaylistManager";
    /**
     * Actions are built from this prefix; the intent extras below use their own, separate key
     * strings.
     */
    private static final String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager.";

    /** Name of the shared preferences file that holds the status. */
    private static final String PREFS_NAME =
        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548.PlaylistManager";
    /** Preference key of the status. */
    private static final String STATUS = "STATUS";
    /** Default maximum age of a loaded playlist, in millisecs. */
    private static final long   PLAYLIST_AGE_ONE_DAY = DateUtils.DAY_IN_MILLIS;

    /** Intent extras. */
    private static final String EXTRA_FILENAME =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** @return			        action prefix common to all intents */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /** IntentService actions sent from the outside world. */
    public static final String ACTION_LOAD
        = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND
        = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE
        = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL
        = getActionPrefix() + "action.CANCEL";

    /** broadcast to other components. */
    public static final String ACTION_BROADCAST_LOADED
        = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_NOT_LOADED
        = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED
        = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED
        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR
        = getActionPrefix() + "broadcast.ERROR";

    /** Allows a caller to attach intent arguments in a type-safe manner. */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent.
        Intent result = new Intent(ACTION_LOAD, /* uri */ null, context,
                Podcast39548_PlaylistManager.class);

        // A null or empty filename makes the load fail with ERROR_LOADING.
        result.putExtra(EXTRA_FILENAME, filename);
        // a max age of zero accepts the stored file whatever its age
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Thread-safe status flag; values are from the enum values.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true; it stays set for the life of this service instance, so later LOAD and
     * EXPAND intents handled by the same instance report cancellation.
     */
    private volatile boolean         cancelled;

    /**
     * Most recently loaded playlist, which can be obtained without waiting for
     * a broadcast message from this intent service to inform us that a playlist
     * has been loaded.
     */
    private static Playlist loadedPlaylist;

    /** Class constructor. */
    public Podcast39548_PlaylistManager() {
        // The name is given to the worker thread.
        super(TAG);
    }

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so it must be set before the first intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel an in-progress load, unless a save is running
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() ||
                    playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() ||
                playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // or expander while an earlier intent is still in onHandleIntent().
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent() treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Null intents are ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Set before validating the filename, so readers of the stored status see LOADING at
            // once.
            setStatus(PlaylistStatus.LOADING);

            final String    filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent() always
            // sets zero.
            final long      maxAge   =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                    PLAYLIST_AGE_ONE_DAY);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back. A cancelled expander left from
                // an earlier EXPAND also counts.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // refresh of playlist failed: send a broadcast indicating
                    // the actual status value
                    Intent broadcastIntent = new Intent();

                    // The status at this point comes from loadPlaylist(): STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if the loader flagged an error without
                    // throwing.
                    broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // send current processing status along with the filename
                    // which was attempted to load
                    broadcastIntent.putExtra(
                        EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(
                        EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the static loaded playlist, so a LOAD or setCurrentPlaylist() must
            // come first.
            final Playlist  playlistToExpand      = Podcast39548_PlaylistManager.loadedPlaylist;

            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // used to broadcast the playlist ID whether or not expansion
            // has succeeded
            final String    playlistId            = playlistToExpand.id;
            // resource IDs of resource arrays with additional playlist items
            final int       fileTitlesResId       =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int       titlesResId           =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int       descriptionsResId     =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            // resource ID of resource array containing the track type for each
            // playlist item being expanded
            final int       trackTypesResId       =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String    filename              =
                intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, but savePlaylist() then reports ERROR_SAVING.
            final boolean   saveAfterExpanding    =
                !"".equals(filename)
                    ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    : false;

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            }
            else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander =
                        new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (playlistExpander != null) {
                        // All four resource IDs must be supplied; an ID of 0 makes
                        // getStringArray() throw Resources.NotFoundException.
                        final String[] fileTitles = resources.getStringArray(fileTitlesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // copy the playlist's attributes onto the expander
                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.imageUrl = playlistToExpand.imageUrl;

                        expandedPlaylist =
                            playlistExpander.expand(
                                fileTitles, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                // update status prior to broadcasting message to registered
                // components upon successful addition of new entries to
                // the loaded playlist
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist; it replaces the loaded playlist
                // only in the broadcast below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    broadcastPlaylistExpanded(expandedPlaylist);
                }

                if (saveAfterExpanding) {
                    // The save runs after the broadcast, so status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // A null loaded playlist, or a null or empty filename, ends in ERROR_SAVING.
            Playlist playlistToSave = Podcast39548_PlaylistManager.loadedPlaylist;
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Loads and parses a playlist file. Nothing is returned if the file is
     * older than <em>maxAge</em>, missing or unreadable, or if loading was
     * cancelled.
     *
     * @param filename  filename of the playlist
     * @param maxAge    maximum age of filename, in millisecs; zero or less
     *                  accepts any age
     * @return          a <em>Playlist</em> object, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist       playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before loading, so the time spent reading the file does not add to its
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled or has an error without throwing, null is returned
                // and the status stays LOADING.
                if (!playlistLoader.isCancelled() &&
                    !playlistLoader.hasFailed()) {
                    // For example, with maxAge 86400000 and a file stamped 25 hours ago, age is
                    // 90000000, which exceeds maxAge, so the result is STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Listeners are told only about fresh playlists, never stale ones.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * The static reference is replaced only when a non-null playlist is broadcast.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // replace reference to previous reference
            Podcast39548_PlaylistManager.loadedPlaylist  = playlist;
            // only the playlist ID goes into the intent, not the playlist
            // object
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast39548_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Static getter for the loaded playlist, i.e., the playlist that
     * has most recently been loaded or expanded by this intent
     * service.
     *
     * @return the loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return Podcast39548_PlaylistManager.loadedPlaylist;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // replace reference to previous loaded playlist
        Podcast39548_PlaylistManager.loadedPlaylist  = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // set only the playlist's ID in the intent, rather than the
        // playlist object
        broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the load loader; onDestroy() does not cancel a loader while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                // save the playlist under the specified filename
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

    /** Helper method to broadcast ACTION_PLAYLIST_SAVED. */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(
        String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the enum name and can turn it back with PlaylistStatus.valueOf().
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus() sees the new value as soon as setStatus()
     * returns.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sets the current status and stores it in the shared preferences, so
     * that other components can read it.
     *
     * @param status    playlist status value
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory field is set first, so broadcastError() sends this value even before it is
        // stored.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Reads the status from internal storage.
     *
     * @param context       e.g., obtained either from an activity object or
     *                      from an intent service object
     * @return              current status of the manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            String statusKey = prefs.getString(
                STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf() throws on an unknown name; stored values come only from setStatus(), which
            // writes enum names.
            status = PlaylistStatus.valueOf(statusKey);
        }

        return status;
    }

    /** Accessor to determine if the service is loading a playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /** Accessor to determine if the service is expanding a playlist. */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /** Accessor to check if the service is still saving */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

}
