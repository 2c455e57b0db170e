/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each step as a PlaylistStatus, kept both in a volatile field and in shared
 * preferences, and announces results through local broadcasts. A load reads a named file through
 * Playlist.PlaylistLoader, rejects it as stale when it is older than a maximum age, and on success
 * stores it in the static currentPlaylist and passes it to AudioService. An expand builds a fuller
 * playlist from currentPlaylist plus four string-array resources, and can then save it. Cancel
 * requests are caught in onStartCommand on the main thread; the worker checks the resulting flags
 * after each long step.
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

public class Podcast24711_PlaylistManager
        extends IntentService {

    /**
     * Action names that onHandleIntent dispatches on; CANCEL is also checked in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Package-private so other components can open the same preferences file; the status is stored
     * in it under the key "STATUS".
     */
    static final String SHARED_PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager";
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so the playlist outlives this service instance and stays readable through
     * getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast24711_PlaylistManager() {
        super("Podcast24711_PlaylistManager");
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string; the EXTRA_ keys use a different prefix
     * and do not match it.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.";
    }

    /**
     * Returns null on every path except a fresh load. When the loader itself reports cancellation
     * or failure, no status is written here, so the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String playlistFilename, long _maxAgeMillisecs) {

        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return result;
        PlaylistStatus playlistStatus;
        try {
            // Taken before loading, so the playlist's age is measured from the moment this request
            // began.
            long startTime = System.currentTimeMillis();
            this.loader.load(this, playlistFilename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) return result;
            // a max age of zero or less accepts a playlist of any age
            long diff = startTime - this.loader.timestamp;
            // Example: with a max age of 86,400,000 ms (one day) and a stored timestamp two days
            // before startTime, diff is 172,800,000, which is larger, so the result is STALE. A
            // negative diff means the timestamp is later than the start time, and that is treated
            // as stale too.
            if ((_maxAgeMillisecs > 0) && ((diff < 0) || (diff > _maxAgeMillisecs))) {
                updateStatus(PlaylistStatus.STALE);
                return result;
            }
            // The playlist is only built after the freshness check passes, so stale data is never
            // turned into a Playlist.
            result = this.loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
            // and broadcasts it.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException fnfe) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        updateStatus(playlistStatus);

        return result;
    }

    /**
     * Keeps the field and the preference in step. The field supplies the status name in
     * broadcasts; the preference is what the static readers see.
     */
    private void updateStatus(PlaylistStatus status) {

        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value) {

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPrefs == null) return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call in another component sees the new
        // value once this returns.
        editor.commit();
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * These static checks read the stored preference, not the field, so any ContextWrapper can
     * call them without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. valueOf expects a name written
     * by writeStatus; any other string would make it throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPrefs == null) return status;
        if (sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every send method depends on this being set; onCreate runs before any intent is
        // delivered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader created for a save is left running, so destroying the service does not cut a
        // save short. Any other running or pending loader is cancelled by setting its state
        // directly.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so readers see a load in progress
            // even for a request that fails at once.
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || ("".equals(filename))) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            
            // Also counts an expander left cancelled by an earlier request on this same instance,
            // as well as the shared cancelled flag.
            if ((cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                
                if (loadedPlaylist != null) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when a load succeeds; a failed load leaves
                    // the previous playlist in place.
                    currentPlaylist = loadedPlaylist;
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(intentBroadcast);
                }
            } else {
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                // when the loader reported failure without throwing.
                intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intentBroadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a later change to the static field cannot affect this request
            // partway through.
            Playlist preliminaryPlaylist = currentPlaylist;
            if (preliminaryPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            String sourceId = preliminaryPlaylist.id;
            // Each of the four ids defaults to 0, so a caller must supply all four for
            // getStringArray to find the arrays.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            boolean saveAfterExpanding = false;
            Playlist expandedPlaylist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is null, and "".equals(null) is false, so saving can still be
            // requested; savePlaylist then reports ERROR_SAVING for the null name.
            if (!("".equals(filename))) {
                if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
            }
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, preliminaryPlaylist.id);
            } else if (preliminaryPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is given the source id and title; author, description, category
                    // and image URL are copied onto it before expand runs.
                    this.expander = new Playlist.PlaylistExpander(preliminaryPlaylist.id, preliminaryPlaylist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.author = preliminaryPlaylist.author;
                        this.expander.description = preliminaryPlaylist.description;
                        this.expander.category = preliminaryPlaylist.category;
                        this.expander.imageUrl = preliminaryPlaylist.imageUrl;
                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked first, so a cancelled expansion is reported as cancelled
            // even when build returned a playlist.
            if ((this.expander != null) && this.expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, sourceId);
                return;
            } else if (expandedPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced and before the
                // broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(intentBroadcast);
                }
                if (saveAfterExpanding) {
                    // Saves the expanded playlist directly rather than reading currentPlaylist
                    // again; the status then moves from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING.
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, sourceId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces any loader kept from an earlier load. Because the status is SAVING at this
        // point, onDestroy leaves this loader alone.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            this.loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {

        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * The status name is always included, so receivers can tell which operation failed; the
     * filename and playlist id are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {

        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intentBroadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread even while the worker is busy, so a cancel takes effect during a
        // long load or expand. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent does nothing with it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24711_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept a playlist with any timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
