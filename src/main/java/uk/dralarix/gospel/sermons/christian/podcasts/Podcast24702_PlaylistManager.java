/*
 * Runs playlist work on the single worker thread of an IntentService. A load intent reads a stored
 * playlist and checks its age, an expand intent rebuilds the in-memory playlist from string-array
 * resources while keeping its id and metadata, and a save intent writes the in-memory playlist to
 * a file. Each step records a PlaylistStatus in a field and in private shared preferences, so
 * other components can query progress through the static helpers. Results go out as local
 * broadcasts and to AudioService, and the latest playlist sits in a static field that expand and
 * save read. A cancel intent instead sets flags, on the main thread, that the worker checks.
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

// Gets given the location of data files containing information about available audio files and kicks off either the playlist
// loading mechanism or the playlist expansion mechanism, then informs any interested observers that there is
// now a local copy of the playlist available.
public class Podcast24702_PlaylistManager extends IntentService
{
    /**
     * Actions are matched in onHandleIntent, and each begins with NAME_PREFIX, as do the broadcast
     * names below.
     */
    private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.action.SAVE";
    /**
     * Unlike the other actions, cancel takes effect in onStartCommand on the main thread, so it
     * can reach work already running on the worker; onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.action.CANCEL";

    // Intent extra keys.
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * Read only by load. A value of zero or below turns the age check off, as createLoadIntent
     * does, and an intent without this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Has no effect when the filename extra is the empty string; see the expand branch of
     * onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the string arrays handed to the expander; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the name of a PlaylistStatus constant, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast messages that interested observers can listen for.
    private static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for each rejected, failed or cancelled action, with EXTRA_STATUS and, when known, the
     * filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.ERROR";

    /**
     * Common start of every action and broadcast name, but not of the extra keys, so a receiver
     * can recognise this service's broadcasts by prefix.
     */
    private static final String NAME_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.";
    public static String getActionPrefix()
    {
        return NAME_PREFIX;
    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. loadTask is also reused to hold the loader that does a save.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the last status passed to setStatus; the static helpers read the persisted
     * copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked by the worker after loading and before and after
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives any single service instance. Load and expand replace it, expand and
     * save read it, and other classes reach it through the package accessors.
     */
    private static Playlist loadedPlaylist;
    /* package */ static Playlist getCurrentPlaylist() { return loadedPlaylist; }
    /* package */ static void setCurrentPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /* package */ static PlaylistStatus readStatus(ContextWrapper cw)
    {
        // Reads what saveStatus stored under the key STATUS, falling back to UNKNOWN when the key
        // is absent or no preferences object comes back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        // commit writes synchronously on the worker thread, so a readStatus call made after
        // setStatus returns already sees the new value.
        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /* package */ static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Podcast24702_PlaylistManager()
    {
        // The name given here labels the IntentService worker thread.
        super("Podcast24702_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * During a save, loadTask holds the loader writing the file, so the SAVING check keeps a save
     * from being cut off. A pending or running expansion is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any unfinished work unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    /**
     * Creates an Intent that starts loading a playlist without any age limit.
     *
     * @param context Context to use
     * @param filename Filename of storage file
     * @return Intent
     */
    /* package */ static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 makes loadPlaylist skip the staleness check; without the extra the
        // one-day default would apply.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24702_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist and record the resulting status.
     *
     * @param filename File to load from
     * @param maxAgeInMillisecs Threshold for a file to be considered stale
     * @return New loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
    {
        // Returns null on every path except a fresh load; the caller tells the cases apart by the
        // status left behind.
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null)
        {
            try
            {
                // now is taken before the load, so age is measured from when the request started,
                // not from when the file was read.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A loader that was cancelled or failed without throwing leaves the status at
                // LOADING and the playlist null.
                if (!loadTask.isCancelled() && !loadTask.hasFailed())
                {
                    long age = now - loadTask.timestamp;
                    // Example with a one-day limit: a timestamp two days old gives an age of about
                    // 172,800,000 ms, above 86,400,000, so the result is STALE and null. A
                    // timestamp later than now gives a negative age and is STALE too.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException exception)
            {
                // FileNotFoundException is a subclass of IOException and must be caught first;
                // NOT_FOUND lets receivers tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Broadcast an intent that tells the world that a playlist was successfully saved.
     *
     * @param filename Name of storage file
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast an intent that warns that there was a problem.
     *
     * @param filename Storage filename
     * @param playlistId ID of playlist
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Keeps the field and the preferences in step; broadcastError and the not-loaded broadcast
        // read the field.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast carrying the filename.
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // A loader is built around the playlist to write it and stored in loadTask, which
            // onDestroy leaves running while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) return;
            try
            {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning skips the error report below; an IOException falls through to it.
                return;
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Note that only one Intent is served at a time - it is effectively executed synchronously on a
        // single worker thread.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation outranks the result: even a successfully loaded playlist is
                    // then reported as CANCELLED_LOADING and is not stored in loadedPlaylist.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) // It is null if the playlist was stale or could not be loaded
                    {
                        // OK, we've got a new playlist.
                        // Tell the world!
                        if (playlist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING or a loader that failed
                        // without throwing; EXTRA_STATUS tells which.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set before any check, so isExpanding and isSavingOrExpanding are
                // true while the work runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist; the expanded one replaces it only on success.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null)
                {
                    // Without a loaded playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = oldPlaylist.id;
                    // Each array is looked up in the app's resources by the id the caller
                    // supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Examples: a filename of "" never saves, while a null filename with the flag
                    // set passes this test and reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel received before this point skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the old playlist's id and title, and the
                            // next lines copy author, description, category and image URL, so the
                            // new playlist keeps the old one's identity and metadata.
                            expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expandTask != null)
                            {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expandTask.author = oldPlaylist.author;
                                expandTask.description = oldPlaylist.description;
                                expandTask.category = oldPlaylist.category;
                                expandTask.imageUrl = oldPlaylist.imageUrl;
                                // The four arrays go to expand in this order, and build produces
                                // the playlist that will replace the old one.
                                newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived while expand ran wins over any result it produced.
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (newPlaylist == null)
                    {
                        // playlistId was taken from the old playlist before expansion, so the
                        // error names the playlist that was being expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // Order on success: status EXPANDED, AudioService, the static playlist and
                        // broadcast, then the optional save, which sets SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Tell the world!
                        if (newPlaylist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself. It saves whatever loadedPlaylist holds,
                // which is null before any load or expansion and then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the intent arrives, so it can flag work the worker is doing
        // right now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            // The loader is cancelled through its state field and the expander through cancel();
            // onHandleIntent checks both once they return.
            if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expandTask != null) expandTask.cancel();
            // Stopping the service leads to onDestroy, which cancels any still-pending tasks
            // again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
