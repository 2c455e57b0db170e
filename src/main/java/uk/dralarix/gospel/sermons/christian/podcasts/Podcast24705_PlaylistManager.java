/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent builds a larger playlist from four string-array resources, and
 * a save intent writes the current playlist to a file. Each step records its progress through
 * setStatus, which keeps the status in a field and also commits it to shared preferences, so the
 * static status queries can read it from any context. Results go out as local broadcasts. The last
 * loaded or expanded playlist is kept in a static field that expand and save intents read. Cancel
 * intents are caught in onStartCommand before they are queued, and they flag the running loader or
 * expander.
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

import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistLoader.LoaderState;

/**
 * A service that loads, expands and saves playlists in the background.
 */
public class Podcast24705_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile like
     * the loader, expander and cancel flag below.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by all instances: replaced after a successful load or expand or through
     * setCurrentPlaylist, and read by expand and save intents.
     */
    private static Playlist currentPlaylist;

    /**
     * These action names are private, so only code in this class can build intents that
     * onHandleIntent acts on.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Local broadcast actions sent for each outcome; receivers must match these full strings,
     * while the extras they carry use EXTRA_PREFIX instead.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // extras use a prefix without the "Podcast24705" part
    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * A long in milliseconds; zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key holding the status name, so the status outlives this service
     * instance and readStatus can see it without a service reference.
     */
    private static final String PREFS_UK_DRALARIX_GOSPEL_SERMONS_CHRISTIAN_PLAYLIST_MANAGER_PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Podcast24705_PlaylistManager()
    {
        super("Podcast24705_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a load intent with a max age of 0, so the file is accepted however old it is; without
     * that extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24705_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24705" + ".PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load finished without being cancelled or failing and
     * passed the age check; every other case returns null, and the status set on the way explains
     * why to the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from the start time and does not
                // include how long reading the file took.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long playlistAge = now - playlistLoader.timestamp;
                    // With a max age of 86400000 and a file stamped 90000000 ms before now, the
                    // age exceeds the limit and the result is STALE; a negative age means the
                    // stamp lies in the future and is also treated as stale.
                    if (maxAgeMilliSecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it in the static field and broadcasts it.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, separate from other read errors, and the
                // status extra in the NOT_LOADED broadcast carries that difference.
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

    /**
     * Reads the stored status without a service instance and returns UNKNOWN when nothing has been
     * stored; the stored text must be a PlaylistStatus constant name, as setStatus writes, because
     * valueOf rejects other strings.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_UK_DRALARIX_GOSPEL_SERMONS_CHRISTIAN_PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status, so callers set the error status first; a null filename or playlist
     * id is left out of the extras instead of being sent as null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus called from another component after setStatus
     * returns already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_UK_DRALARIX_GOSPEL_SERMONS_CHRISTIAN_PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING with an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below, which every other route through
                    // the method reaches.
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

    /**
     * Single place where status changes, keeping the in-memory value used in broadcasts and the
     * stored copy used by readStatus in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they reflect the last step any instance recorded,
     * even after that instance has been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops work that is still pending or running when the service is torn down: the loader only
     * when no save is in progress, the expander always.
     */
    @Override
    public void onDestroy()
    {
        // we can't interrupt the playlist saver
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()) )
        {
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; each branch sets a starting
     * status, then ends with a final status and a broadcast describing the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms, which is 24 hours, when the extra is missing; intents
                // from createLoadIntent carry 0 instead.
                final long maxAgeDays = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // one day
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeDays);

                    // Cancellation wins over a result: even when loadPlaylist returned a playlist,
                    // a cancel flag on the service, loader or expander reports CANCELLED_LOADING
                    // and drops it.
                    if (cancelRequested
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // playlist loaded!
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else // playlist is null
                    {
                        // Reached after STALE, NOT_FOUND or ERROR_LOADING, or when the loader
                        // stopped without a result; the status extra tells receivers which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                else // no filename
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion always starts from the static current playlist, so a load must have
                // succeeded or setCurrentPlaylist must have been called first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // This local copy shadows the static field and fixes which playlist this run
                // expands; its id is kept for the error broadcasts below.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    final String currentPlaylistId = currentPlaylist.id;
                    // Each of these must be a string-array resource id; they default to 0 when
                    // absent and are passed straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing filename is null, which passes
                    // this check but makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent left the queue skips expansion
                    // entirely.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null)
                    {
                        // expand the playlist
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            playlistExpander = new PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null)
                            {
                                // The four arrays go to expand together with the author,
                                // description and category copied from the current playlist, and
                                // build() produces the new playlist.
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                expandedPlaylist = playlistExpander.expand(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel from onStartCommand or
                    // onDestroy can flag the expander while it runs; any playlist that was built
                    // is then discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // playlist expanded!
                        setStatus(PlaylistStatus.EXPANDED);
                        // This passes the expanded playlist. The static field is replaced with it
                        // only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast24705_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs within the same intent, and its SAVED or ERROR_SAVING status
                        // replaces EXPANDED as the final stored value.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    }
                    else // playlist is null
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else // no current playlist
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist receives null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches work already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action))
        {
            // The flags are set on the same loader and expander objects that the worker thread
            // checks.
            cancelRequested = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels loader or expander work
            // still pending.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
