/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a stored
 * playlist, expands the current playlist from four string-array resources, and saves it to a file.
 * Each outcome is reported through LocalBroadcastManager broadcasts whose extras are keyed with
 * EXTRA_PREFIX. Every stage change goes through setStatus, which stores the status both in a field
 * and in private SharedPreferences, so the static readStatus helpers can report progress from any
 * Context. The loaded or expanded playlist is held in the static currentPlaylist, so EXPAND and
 * SAVE only succeed once a playlist has been made current, by a LOAD here or by
 * setCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread and reaches
 * the worker through volatile fields.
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

public class Podcast39501_PlaylistManager extends IntentService {

    private static final String    PACKAGE                 = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager";
    public static final String    EXTRA_PREFIX             = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
    /**
     * Receivers filter on these broadcast actions, and every broadcast sent here also carries
     * CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED            = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED             = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED          = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR                      = PACKAGE + ".broadcast.ERROR";
    public static final String PLAYLIST_NOT_LOADED        = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * readStatus opens the same preferences name, so the writer and the readers must keep using
     * PREFS_NAME and KEY_STATUS together.
     */
    private static final String    PREFS_NAME              = PACKAGE;
    private static final String    KEY_STATUS              = "STATUS";
    public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
    /**
     * 24*60*60*1000 = 86,400,000, which fits in an int before widening, and serves as the default
     * max age when a LOAD intent carries no MAX_AGE_MILLISECS extra.
     */
    private static final long   ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile    PlaylistStatus       status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storeLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
     */
    private volatile    boolean                 cancelled;
    /**
     * Static, so it outlives any one service instance and is what getCurrentPlaylist hands to
     * other code.
     */
    private static      Playlist                currentPlaylist;
    private             LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 passes the maxAgeMillis <= 0 test in loadPlaylist, so a stored playlist of
     * any age is accepted; starting the service with this intent is left to the caller.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39501_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every ACTION_ constant and every broadcast action built from PACKAGE begins with this
     * prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".";
    }

    public Podcast39501_PlaylistManager() {
        super("Podcast39501_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING; otherwise a pending or running load
        // is stopped by setting its state to CANCELLED directly.
        if (status != PlaylistStatus.SAVING && storeLoader != null && (storeLoader.isPending() || storeLoader.isRunning())) {
            storeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY_MILLISECS); // default playlist store expires after 24 hours
            // A null or empty filename skips loading, sets ERROR_LOADING and broadcasts an error,
            // with no FILENAME extra when the name was null.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loadPlaylist returns, so a cancel during the
                // load turns the result into CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (storeLoader != null && storeLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else {
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so the error broadcasts further down name the playlist that
                // was being expanded.
                String realPlaylistId = playlist.id;
                Resources resources = null;
                Playlist expandedPlaylist = null;
                // Each id defaults to 0 when absent, but all four are passed to getStringArray, so
                // the caller must supply a string-array resource for every one.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving is off for an empty filename; a null filename still reads the flag, and
                // if the flag is set savePlaylist then reports ERROR_SAVING.
                final boolean saveFlag = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // An expander cancelled through onStartCommand mid-expand ends the job as
                // CANCELLED_EXPANDING, and nothing is made current.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, realPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This passes the expanded playlist, which
                    // becomes current just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs inside the same job, so the status moves on from EXPANDED to
                    // SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                    if (saveFlag) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, realPlaylistId);
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // A null current playlist or a missing filename makes savePlaylist report
                    // ERROR_SAVING.
                    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
                } else {
                    if (ACTION_CANCEL.equals(action)) {
                        // cancellation is handled in onStartCommand
                    }
                }
            }
        }
    }

    /**
     * The STATUS extra names the stage that failed; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL can flag a job that
     * currently holds the worker; the CANCEL intent itself is still queued and does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storeLoader != null) {
                storeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() stops the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On success the status becomes FRESH; a stored playlist older than maxAgeMillis is rejected
     * as STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storeLoader = new Playlist.PlaylistLoader();
        if (storeLoader != null) {
            long now;
            try {
                now = System.currentTimeMillis();
                storeLoader.load(this, filename);
                // A cancelled or failed load that throws nothing leaves the status at LOADING and
                // returns null.
                if (!storeLoader.isCancelled() && !storeLoader.hasFailed()) {
                    // For example, with the one-day default a store written an hour ago gives age
                    // 3,600,000 and is FRESH, one written 25 hours ago gives 90,000,000 and is
                    // STALE, and a future timestamp gives a negative age and is STALE unless
                    // maxAgeMillis <= 0.
                    long age = now - storeLoader.timestamp;
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = storeLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared storeLoader field so onStartCommand can mark it cancelled;
            // onDestroy skips it while the status is SAVING.
            storeLoader = new Playlist.PlaylistLoader(playlist);
            if (storeLoader != null) {
                try {
                    storeLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Each failure path (null playlist, null or empty filename, IOException) ends here with
        // ERROR_SAVING and one error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field feeds the broadcasts, and the preferences copy feeds the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status can be read by readStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored value is an enum name
     * written by saveStatus and parsed back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without the service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
