/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome as a local broadcast and records progress as a PlaylistStatus, kept both in a field and
 * in shared preferences. A load reads a file through Playlist.PlaylistLoader and checks its age,
 * and a successful broadcast stores the result in the static loadedPlaylist. An expand builds a
 * new playlist from that stored one plus four string-array resources through
 * Playlist.PlaylistExpander, then may save it, while a save writes whatever loadedPlaylist holds.
 * Cancel is acted on in onStartCommand on the main thread by flagging the loader and expander that
 * the worker is using.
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

public class Podcast24715_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent. All share ACTION_PREFIX, which getActionPrefix exposes to
     * other classes.
     */
    private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered with that
     * manager in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extras use a prefix without the Podcast24715 segment, so senders and receivers must use
     * these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * Name of the shared preferences file holding the status under STATUS_KEY, so readStatus works
     * from other components without a running service.
     */
    private static final String STATUSES_LOCATION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * 1000 * 24 * 60 * 60 = 86,400,000, which fits in int before widening to long. It is used only
     * when a load intent lacks the max-age extra; createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 24 * 60 * 60;	// 1 day

    // Current status, also persisted in shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Never cleared, so once set it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;	// Set when a cancel action is received.

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    // Last loaded or expanded playlist.
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Podcast24715_PlaylistManager() {
        super("Podcast24715_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance and shared by all the broadcast methods.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so it can reach a load or expansion already in progress on
            // the worker thread. The loader is cancelled by setting its state directly, and the
            // expander through cancel().
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any loading or expanding in progress.
                cancelled = true;
                if (this.playlistLoader != null)
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                // Stopping leads to onDestroy, which cancels the loader and expander again if
                // either is still running or pending.
                stopSelf();
            }
        }
        // Passing the intent to super queues it, so a cancel also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the one writing the file (savePlaylist replaces it), so
        // it is left to finish. The expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            // Don't try to interrupt if saving playlist.
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isRunning() || this.playlistLoader.isPending())
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending())
                this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                // Load the playlist.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    // Returns null for stale, missing, failed and cancelled loads. The status set
                    // inside loadPlaylist tells these apart, except a cancelled load, which is
                    // detected by the checks below.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If playlist has not been cancelled, broadcast status.
                    if (! this.cancelled && (this.playlistLoader == null || ! this.playlistLoader.isCancelled()) && (this.playlistExpander == null || ! this.playlistExpander.isCancelled())) {
                        // Only the success path stores the playlist, inside
                        // broadcastPlaylistLoaded. The not-loaded broadcast carries the status set
                        // by loadPlaylist, for example STALE or NOT_FOUND.
                        if (playlist != null)	// Load succeeded.
                            broadcastPlaylistLoaded(filename,  playlist);
                        else	// Load failed.
                            broadcastPlaylistNotLoaded(filename);
                    }
                    else {
                        // Cancelled.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The status is set before broadcasting because broadcastError copies the
                        // current status into EXTRA_STATUS.
                        broadcastError(filename, null);	// Unknown playlist ID.
                    }
                }
                else {
                    // Filename not provided.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);	// Unknown playlist ID.
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;

                this.setStatus(PlaylistStatus.EXPANDING);

                // Expand a parsed playlist.
                Playlist parsedPlaylist = loadedPlaylist;
                // Expansion works only on the static loadedPlaylist, filled by an earlier
                // successful load or expansion, or by setCurrentPlaylist.
                if (parsedPlaylist == null) {
                    // No parsed playlist to expand.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String parsedPlaylistId = parsedPlaylist.id;

                // A missing resource extra defaults to 0, which is not a valid resource id, and
                // getStringArray throws for it. Callers must therefore supply all four ids.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename disables saving. A null filename still passes this check, and
                // a requested save then ends in ERROR_SAVING inside savePlaylist.
                if (! "".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Check if cancelled.
                if (this.cancelled) {
                    // The flag can only have been set by an earlier cancel action on this
                    // instance.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parsedPlaylistId);
                }
                else {
                    if (parsedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Initialise the expander for the parsed playlist.
                            this.playlistExpander = new Playlist.PlaylistExpander(parsedPlaylist.id, parsedPlaylist.title);
                            if (this.playlistExpander != null) {
                                // Read the Podcast's playlist resources for which the playlist will be expanded.
                                String[] playlistFiles = resources.getStringArray(filesResourceId);
                                String[] playlistTitles = resources.getStringArray(titlesResourceId);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResourceId);

                                this.playlistExpander.category = parsedPlaylist.category;
                                this.playlistExpander.description = parsedPlaylist.description;
                                // A cancel during expand leaves the expander cancelled, and the
                                // check below reports CANCELLED_EXPANDING whatever was built.
                                expandedPlaylist = this.playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                }

                // The expander may have been cancelled while expanding; broadcast cancelled rather than save.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parsedPlaylistId);	// Playlist corresponding to ID did not get expanded.
                }
                else {
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before receivers get the
                        // expanded broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast message.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving happens after the expanded broadcast. Receivers therefore see
                        // EXPANDED followed by a saved or error broadcast, and the final status
                        // becomes SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)	// Save the expanded playlist if requested.
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        // Expansion of playlist failed. Broadcast error.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parsedPlaylistId);	// Playlist corresponding to ID did not get expanded.
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when both its arguments are usable.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no loadedPlaylist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);	// Save last loaded expanded playlist.
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the load finishes without cancellation or failure and the
     * file is recent enough. A cancelled or failed load without an exception leaves the status as
     * LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        // Load the playlist.
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long currentTimeMillisecs = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);

                // No IOException was thrown.
                if (! playlistLoader.isCancelled() && ! this.playlistLoader.hasFailed()) {	// Not cancelled or errored during load.
                    long playlistAgeMillisecs = currentTimeMillisecs - this.playlistLoader.timestamp;
                    // With maxAgeMillisecs 86,400,000 and a timestamp two hours old, the age is
                    // 7,200,000, so the playlist is fresh. A negative age, where the timestamp
                    // lies after the current time, counts as stale unless maxAgeMillisecs is 0 or
                    // less, which accepts any age.
                    if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        // Playlist is sufficiently recent.
                        playlist = this.playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        this.setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename through a loader wrapping it. Every call ends with exactly one
     * broadcast: saved on success, error for null input, empty filename or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;	// Flag indicating saving attempt failed.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy sees this loader, and it will not cancel it
            // while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // No IOException was thrown.
                    failed = false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (failed) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);	// Unknown playlist ID.
        }
        else {
            this.setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
    }

    /**
     * Also makes playlist the current one for later expand and save actions. Playlist must be
     * non-null because its id is read.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Podcast24715_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(BROADCAST_CATEGORY);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Podcast24715_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(BROADCAST_CATEGORY);
        // The expanded playlist replaces the parsed one, so a later SAVE writes the expanded
        // version and another EXPAND starts from it.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast24715_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast24715_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(BROADCAST_CATEGORY);
        // The status travels as its enum name, which receivers can turn back with
        // PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are each omitted when null, so receivers must check whether each
     * extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast24715_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the field and the shared preferences on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent targeting this service class.
        Intent intent = new Intent(Podcast24715_PlaylistManager.ACTION_LOAD, null, context, Podcast24715_PlaylistManager.class);
        intent.putExtra(Podcast24715_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(Podcast24715_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);	// No maximum age.

        return intent;
    }

    /**
     * Reads the persisted value, so the result reflects the last status written by any instance,
     * even after the service has stopped. valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Default.

        SharedPreferences preferences = context.getSharedPreferences(STATUSES_LOCATION, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Lets other components supply the playlist that the expand and save actions will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two checks below, this relies on the persisted status, which keeps its last value
     * after the service ends.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Podcast24715_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast24715_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast24715_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =  this.getSharedPreferences(STATUSES_LOCATION, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                edit.commit();
            }
        }
    }

}
