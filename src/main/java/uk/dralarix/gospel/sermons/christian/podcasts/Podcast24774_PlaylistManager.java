/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static isX
 * helpers can report progress from other components. Results go out as local broadcasts, and the
 * static currentPlaylist is set just before a loaded or expanded playlist is announced. CANCEL is
 * intercepted in onStartCommand on the main thread so it can reach work already running.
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

/**
 * An {@link IntentService} that loads, expands and saves the current
 * {@link Playlist} on a worker thread and reports the outcome through local
 * broadcasts.
 */

public class Podcast24774_PlaylistManager extends IntentService
{

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist, and it outlives a destroyed service within the same process; it starts
     * as null.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel that work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; the STATUS extra of the error and
     * not-loaded broadcasts is read from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker before and after its
     * work; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast24774_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast24774_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Intents reach onHandleIntent one by one, so a CANCEL left to that queue would wait
        // behind the running job; handling it here on the main thread lets it flag the loader and
        // expander that are working now.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and later reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Stop any work that is still running, unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the expander is cancelled even while status is SAVING; savePlaylist
        // works through the loader only.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Creates an intent, with the necessary extras, that a client can adopt to
     * load a local file into the current {@link Playlist}
     *
     * @param context  the context within which the intent will operate
     * @param filename the filename of the local file that will be used to
     *                 create the {@link Playlist}
     * @return an intent carrying the load action and the filename
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Giving the context and this class makes the intent explicit, so it starts this service;
        // the null argument is the data URI.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.LOAD",
                null, context, Podcast24774_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, since maxAgeMillisecs > 0
        // is false, so a file of any age is accepted; without this extra onHandleIntent would use
        // one day.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of every action and broadcast name used here, such as the LOAD action or the
     * ERROR broadcast, so receivers can match them; the extra keys use a different prefix without
     * Podcast24774.
     */
    public static String getActionPrefix()
    {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.";
    }

    /**
     * Reads the status stored by saveStatus and returns UNKNOWN when the preferences hold no
     * STATUS key; valueOf expects a PlaylistStatus name, which is what saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status rather than the
     * field, so it works from any ContextWrapper and reflects the last status the service
     * committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Keeps the field and the persisted copy in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the most recently loaded or expanded {@link Playlist} tracked by
     * the service
     *
     * @return the most recently loaded or expanded {@link Playlist} or null if
     * nothing has been loaded
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The STATUS extra comes from the field, so callers set the error status before calling this;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, dispatching on the action; intents with
        // any other action are ignored.
        String filename;
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before any work so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename ends the load with ERROR_LOADING without calling
                // loadPlaylist.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading and wins over the result: the cancelled
                // field, a flagged loader, or an expander left cancelled by an earlier EXPAND all
                // give CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (playlist != null)
                    {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        // The STATUS extra carries the last status set, such as STALE or NOT_FOUND
                        // from loadPlaylist, which tells receivers why nothing was loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist previousPlaylist = null;
                Playlist expandedPlaylist = null;
                // Kept apart so the error broadcasts after expansion can still name the playlist
                // that was being expanded.
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                previousPlaylist = getCurrentPlaylist();
                // Expansion needs a current playlist; without one it fails at once with
                // ERROR_EXPANDING.
                if (previousPlaylist != null)
                    playlistId = previousPlaylist.id;
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each of these four extras is a string-array resource ID; the arrays are passed
                // in this order to expander.expand.
                int resId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionResId = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeResId = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveExpanded = false;
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // The save flag is read only when the filename isn't empty; a null filename still
                // reads it, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename))
                    saveExpanded = intent.getBooleanExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that arrived before expansion began is reported here and no expander is
                // built.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                }
                else if (previousPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new playlist keeps the previous id and title, and the lines below
                        // copy description, author and category across.
                        expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(resId);
                            final String[] titles = resources.getStringArray(titleResId);
                            final String[] descriptions = resources.getStringArray(descriptionResId);
                            final String[] trackTypes = resources.getStringArray(trackTypeResId);
                            expander.description = previousPlaylist.description;
                            expander.author = previousPlaylist.author;
                            expander.category = previousPlaylist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand, so a cancel that landed during expansion through
                // onStartCommand or onDestroy reports CANCELLED_EXPANDING instead of a result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    // EXPANDED is set before the broadcast and any save; a save then moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; broadcastPlaylistExpanded then
                    // makes it current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                        broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveExpanded)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever getCurrentPlaylist returns; a null playlist or empty filename
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Reads through a new loader stored in the field, so a CANCEL can flag it mid-read. Returns a
     * playlist only when the read is neither cancelled nor failed and the data is fresh; otherwise
     * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
     * the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so time spent reading doesn't count toward the
                // file's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        // With the default limit of 86,400,000 ms and a timestamp 10 hours old,
                        // ageMillisecs is 36,000,000 and the playlist is FRESH; at 25 hours, or
                        // with a timestamp in the future giving a negative age, it is STALE and
                        // null is returned.
                        long ageMillisecs = currentTimeMillisecs - loader.timestamp;
                        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before broadcastPlaylistLoaded makes this the
                            // current playlist.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This clause must stay ahead of the IOException one, because
                // FileNotFoundException is its subclass and the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, since LocalBroadcastManager delivers later on the main thread, so
        // receivers calling getCurrentPlaylist on delivery get this playlist.
        setCurrentPlaylist(playlist);
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        // playlist is non-null here because onHandleIntent calls this only after checking it.
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Setting SAVING first keeps onDestroy from cancelling this loader. Success broadcasts
        // PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename, or an
        // IOException all fall through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
