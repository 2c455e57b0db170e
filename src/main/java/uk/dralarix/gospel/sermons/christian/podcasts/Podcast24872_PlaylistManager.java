package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one queued Intent at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. The status is kept both in a field and in shared preferences,
 * so the static is* queries can read it from other components and after the process dies.
 */
public class Podcast24872_PlaylistManager extends IntentService {
    
    private static final String NAME_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.";
    private static final String PREFERENCES_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager";
    
    private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.action.SAVE";
    
    private static final String ACTION_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys use this separate prefix, which lacks "Podcast24872", so they do not start with
     * the value returned by getPrefix.
     */
    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    private static final String STATUS = "STATUS";
    
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. cancelRequested is never cleared, so once
     * set it stays set for the life of this instance.
     */
    private volatile boolean cancelRequested;
    /**
     * This field is static, so the playlist outlives each service instance and can be read by
     * other components in the same process. Unlike the stored status, it is lost when the process
     * dies.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Podcast24872_PlaylistManager() {
        super("Podcast24872_PlaylistManager");
    }
    
    /**
     * Creates and returns a new Intent to start this IntentService to load a
     * Playlist instance from a file, without any limit on the file's age.
     * 
     * @param context the Context of the caller.
     * @param fileName the name of the file containing the Playlist.
     * @return an Intent suitable for starting this IntentService.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24872_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns the age check off. Leaving the extra out would apply the 24-hour default in
        // onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the prefix shared by the action and broadcast names of this
     * IntentService.
     * 
     * @return the relevant prefix.
     */
    public static String getPrefix() {
        return NAME_PREFIX;
    }
    
    /**
     * Loads a Playlist from a named file.  If <code>maxAgeMillisecs</code> is
     * positive and the age of the file is negative or greater than it, no
     * Playlist is loaded and the status is set to PlaylistStatus.STALE.  A
     * missing file sets the status to PlaylistStatus.NOT_FOUND, and a read
     * error sets it to PlaylistStatus.ERROR_LOADING.  A successful load sets
     * the status to PlaylistStatus.FRESH and hands the Playlist to the
     * AudioService.
     * 
     * @param fileName The filename of the file from which to load the
     * Playlist.
     * 
     * @param maxAgeMillisecs the maximum age of the file, or zero or less for
     * no limit.
     * 
     * @return the loaded Playlist, or <code>null</code> if none was loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured to the moment loading
                // began. Example: a lastModified ten minutes earlier gives an age of 600000 ms,
                // well under a one-day limit of 86400000 ms.
                final long startTimeMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader ends cancelled or failed without throwing, no status is set here
                // and null is returned. The status then stays as the caller left it, LOADING when
                // called from onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillisecs = startTimeMillisecs - loader.timestamp;
                    // A negative age, meaning a modification time later than the start time,
                    // counts as stale whenever a limit is set.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        // FRESH is stored before AudioService is told, so a status query made
                        // during that call already sees FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns the current status of the PlaylistManager, as recorded in the
     * most recent call to setStatus, death of the process notwithstanding.
     * 
     * @param caller the ContextWrapper of the caller.
     * 
     * @return the current/last status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(final ContextWrapper caller) {
        // A missing key yields UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences to = caller.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (to != null && to.contains(STATUS)) {
            // The stored text must be a PlaylistStatus constant name, because valueOf throws
            // IllegalArgumentException for anything else. Renaming a constant therefore breaks
            // reading a status that was stored under the old name.
            status = PlaylistStatus.valueOf(to.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Broadcast an Intent containing the ACTION_PLAYLIST_SAVED action,
     * indicating that a Playlist has been saved in the specified file.
     * 
     * @param fileName The name of the file in which the Playlist has been
     * saved.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Broadcast an Intent containing the ACTION_ERROR action.  The
     * EXTRA_STATUS field is always added, but the EXTRA_FILENAME field is
     * only added if <code>fileName</code> is not null, and the EXTRA_PLAYLIST_ID
     * field is only added if <code>playlistId</code> is not null.
     * 
     * @param fileName the name of the file to which the error relates.  If this
     * parameter is null it is not added to the Intent.
     * 
     * @param playlistId the ID of the Playlist to which the error relates.  If
     * this parameter is null it is not added to the Intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus first for the broadcast to
        // carry the new status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Writes the name of a status value under the given key to the
     * preferences file, so that it can be read by readStatus.
     * 
     * @param statusString the key under which the status is stored.
     * @param statusValue the status to store.
     */
    private void writeStatus(final String statusString, final PlaylistStatus statusValue) {
        SharedPreferences from = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (from != null) {
            SharedPreferences.Editor editor = from.edit();
            if (editor != null) {
                editor.putString(statusString, statusValue.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Sets the currentPlaylist field to the specified value.
     * 
     * @param playlist the new value of the currentPlaylist field.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves a Playlist in the specified file.
     * 
     * @param playlist The playlist to save in the file.
     * @param fileName the name of the file in which to save the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // On success the method returns early. An IOException is printed and falls through
                // to the error path below.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here, in which case the error broadcast carries no file name extra.
        broadcastError(fileName, null);
    }
    
    /**
     * Sets the <code>status</code> field to the specified value and stores it
     * in the preferences file through <code>writeStatus</code>.
     * 
     * @param assumedStatus The new status.
     */
    private void setStatus(final PlaylistStatus assumedStatus) {
        // The field feeds this instance's broadcasts, and the stored copy feeds readStatus and the
        // is* queries.
        status = assumedStatus;
        writeStatus(STATUS, assumedStatus);
    }
    
    /**
     * Returns the last value of the currentPlaylist field, or null if it has
     * not yet been set.
     * 
     * @return the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /*
     * Returns true if the current status of the PlaylistManager is
     * PlaylistStatus.EXPANDING.
     * 
     * @param caller The ContextWrapper of the caller.
     * 
     * @return true if the PlaylistManager is expanding the currently loaded
     * Playlist.
     */
    static boolean isExpanding(final ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }
    
    /*
     * Returns true if the current status of the PlaylistManager is either
     * PlaylistStatus.LOADING or PlaylistStatus.EXPANDING.
     * 
     * @param caller The ContextWrapper of the caller.
     * 
     * @return true if the PlaylistManager is either expanding the currently loaded
     * Playlist or loading a playlist file.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /*
     * Returns true if the current status of the PlaylistManager is either
     * PlaylistStatus.SAVING or PlaylistStatus.EXPANDING.
     * 
     * @param caller The ContextWrapper of the caller.
     * 
     * @return true if the PlaylistManager is either expanding the currently loaded
     * Playlist or saving that playlist to a file.
     */
    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while a load is opening or reading; while the status
        // is SAVING it is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (24*60*60*1000 = 86400000 ms) applies only when the extra is
                // absent. createLoadIntent always passes 0 for no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after the load returns. A cancel that arrives
                    // mid-load therefore reports CANCELLED_LOADING even if a playlist was read,
                    // and currentPlaylist is not replaced.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent resultBroadcast = new Intent();
                            resultBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the loaded one.
                            setCurrentPlaylist(playlist);
                            resultBroadcast.putExtra(EXTRA_FILENAME, fileName);
                            resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(resultBroadcast);
                        }
                        return;
                    } else {
                        final Intent resultBroadcast = new Intent();
                        resultBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped without
                        // throwing.
                        resultBroadcast.putExtra(EXTRA_STATUS, status.name());
                        resultBroadcast.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(resultBroadcast);
                        return;
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without opening any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Expand the current Playlist with the track arrays from the resources
                    final String templateId = playlist.id;
                    // Each resource ID defaults to 0, which is never a valid resource.
                    // getStringArray therefore throws Resources.NotFoundException unless all four
                    // extras are supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check, so asking to save without a file
                    // name ends in ERROR_SAVING after expanding.
                    final boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.category = playlist.category;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander overrides any result, and the error names the original
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Broadcast the newly created, expanded Playlist
                        if (newPlaylist != null) {
                            final Intent resultBroadcast = new Intent();
                            resultBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist holds the expanded playlist before receivers are
                            // told and before it is saved.
                            setCurrentPlaylist(newPlaylist);
                            resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(resultBroadcast);
                        }
                        // Saving runs after EXPANDED is broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING and a second broadcast follows.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        // Unable to complete expanding the Playlist properly
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                    return;
                } else {
                    // No currentPlaylist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(intent.getAction())) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name ends as ERROR_SAVING with an
                // error broadcast.
                savePlaylist(playlist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing is left to do here, because cancellation already took effect in
                // onStartCommand when this Intent arrived.
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, before the Intent is queued for
        // onHandleIntent, so that it can stop the work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy and drops Intents still queued. An
                // onHandleIntent call already running continues to its end and sees the flags set
                // above.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
