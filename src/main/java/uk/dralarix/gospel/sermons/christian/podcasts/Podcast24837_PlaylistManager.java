/*
 * Background worker that loads a playlist from a file, expands the current playlist with track
 * data from string-array resources, and saves a playlist back to a file, handling one queued
 * request at a time. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents, and results go
 * out as local broadcasts carrying a filename, a playlist id or a status name. The current
 * playlist lives in a static field shared by every instance and by the static accessors, so EXPAND
 * and SAVE act on whatever the last successful LOAD or EXPAND left there. Each status change is
 * also written to shared preferences, which lets static checks such as isExpanding read progress
 * without a service instance.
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

public class Podcast24837_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share this prefix; extra keys use a separate prefix.
     */
    private static final String ACTION_PRE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager.";
    private static final String EXTRA_PRE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

    private static final String ACTION_CANCEL = ACTION_PRE + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PRE + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PRE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PRE + "action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app process get
     * them.
     */
    private static final String BROADCAST_SAVED = ACTION_PRE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = ACTION_PRE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_LOADED = ACTION_PRE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PRE + "broadcast.ERROR";
    private static final String BROADCAST_NOT_LOADED = ACTION_PRE + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRE + "DESCRIPTIONS_RES_ID",
                                EXTRA_FILENAME = EXTRA_PRE + "FILENAME",
                                EXTRA_FILES_RES_ID = EXTRA_PRE + "FILES_RES_ID",
                                EXTRA_MAX_AGE_MILLISECS = EXTRA_PRE + "MAX_AGE_MILLISECS",
                                EXTRA_PLAYLIST_ID = EXTRA_PRE + "PLAYLIST_ID",
                                EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRE + "SAVE_AFTER_EXPANDING",
                                EXTRA_STATUS = EXTRA_PRE + "STATUS",
                                EXTRA_TITLES_RES_ID = EXTRA_PRE + "TITLES_RES_ID",
                                EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRE + "TRACK_TYPES_RES_ID";

    /**
     * Preferences file where setStatus records the latest status under the STATUS key.
     */
    private static final String PREFERENCES_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Default age limit for LOAD intents that carry no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue of start requests is empty.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;


    /**
     * Set by a CANCEL intent and read by the worker before and after loading or expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus, read by onDestroy and by the error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24837_PlaylistManager()
    {
        super("Podcast24837_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
     * and accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24837_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name defined here begins with this prefix.
     */
    public static String getActionPrefix() { return ACTION_PRE; }

    /**
     * Returns the playlist only when the load succeeded and, if maxAgeMillis is positive, its
     * stored timestamp is within that age; otherwise it returns null and the status it set tells
     * the caller why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
            try 
            {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Cancelled or failed loads return null without touching the status, leaving the
                // LOADING set by onHandleIntent.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return playlist;

                long age = now - playlistLoader.timestamp;
                // With the default one-day limit, a timestamp two days old gives an age of
                // 172,800,000 ms, over 86,400,000, so the playlist is STALE; a timestamp in the
                // future gives a negative age and is also stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    // Null keeps the final setStatus from overwriting STALE; the caller then
                    // broadcasts NOT_LOADED carrying this status.
                    errorStatus = null;
                }
                else
                {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the fresh playlist before the caller broadcasts
                    // LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch (FileNotFoundException e)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (errorStatus != null)
                setStatus(errorStatus);
        }
        return playlist;
    }

   /**
    * Reads the last status persisted by any instance, or UNKNOWN if none was ever written; static
    * so callers can poll progress with any context wrapper.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
          SharedPreferences preferencesManager = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
          if (preferencesManager != null && preferencesManager.contains(STATUS))
              status = PlaylistStatus.valueOf(preferencesManager.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
          return status;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name so receivers can tell a missing file, a cancel or a failed
     * save apart; filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum by name, which readStatus turns back into a value with valueOf.
     */
    private void persistStatus(String symbolicName, PlaylistStatus status)
    {
        SharedPreferences preferencesManager = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferencesManager != null)
        {
            SharedPreferences.Editor editor = preferencesManager.edit();
            if (editor != null)
            {
                editor.putString(symbolicName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * @param playlist kept in module-static variable for ever
     * @see #getCurrentPlaylist()
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; any other input, or an IOException
     * during save, ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, keeping the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist() { return loadedPlaylist; }

    /**
     * These checks read the persisted status, so a status left behind by an instance that stopped
     * mid-task still counts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts are sent from the worker thread through this manager, created once per
        // instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any unfinished loading (unless saving) or expanding
        if (status != PlaylistStatus.SAVING)
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the expander is cancelled even while a save is in progress.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) // Runs on worker thread.
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before validation so isLoadingOrExpanding reports true while the
                // request runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0 to turn the
                // limit off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins over the load result, even when a playlist was
                    // returned.
                    if (cancelled
                    || playlistLoader != null && playlistLoader.isCancelled()
                    || playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // Null here means not found, stale, failed or an I/O error; the status
                        // name carries whichever was last set.
                        if (playlist == null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the current one before LOADED is
                                // sent, so receivers can fetch it with getCurrentPlaylist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a LOAD must have succeeded
                // first.
                Playlist playlist = loadedPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Kept separately so the error broadcasts below can name the source playlist.
                    String playlistId = playlist.id;
                    // The four ids name string-array resources holding the track data; each extra
                    // defaults to 0 when absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that isn't empty; a null filename
                    // passes this test and is then rejected by savePlaylist as ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the source playlist's id and title and
                            // copies its author, image, description and category below.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files =              resources.getStringArray(filesId);
                                String[] titles =             resources.getStringArray(titlesId);
                                String[] descriptions =       resources.getStringArray(descriptionsId);
                                String[] trackTypes =         resources.getStringArray(trackTypesId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                // build returns the expanded playlist that replaces the current
                                // one further down.
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion so a cancel arriving mid-expand is reported as
                    // CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) // cancelled forces null
                    {
                        // Order here is status, AudioService, current playlist, broadcast, then
                        // the optional save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread, so CANCEL takes effect at once instead of waiting behind the queued
     * request; the intent still goes to super, which queues it, and onHandleIntent ignores its
     * action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which repeats these cancels for anything
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
