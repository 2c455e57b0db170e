/*
 * Runs playlist load, expand and save jobs on a background worker, one intent at a time, and
 * reports each outcome through local broadcasts. LOAD reads a playlist file and checks its age;
 * EXPAND rebuilds the current playlist from four string-array resources and may then save it; SAVE
 * writes the current playlist to a file. Every step records a PlaylistStatus in a field and in
 * private shared preferences, so static helpers can report progress from any context. The current
 * playlist lives in a static field that EXPAND and SAVE read, so one must be loaded or set first.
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

public class Podcast24848_PlaylistManager extends IntentService
{
    /**
     * SE prefixes both action and broadcast names and is what getActionPrefix returns;
     * EXTRA_PREFIX is a different string used only for extra keys.
     */
    private static final String SE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.";
    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

    private static final String AE_LOAD = SE + "action.LOAD";
    private static final String AE_EXPAND = SE + "action.EXPAND";
    private static final String AE_SAVE = SE + "action.SAVE";
    private static final String AE_CANCEL = SE + "action.CANCEL";

    private static final String EE_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EE_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EE_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EE_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EE_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EE_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EE_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EE_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EE_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BE_PLAYLIST_LOADED = SE + "broadcast.PLAYLIST_LOADED";
    private static final String BE_PLAYLIST_NOT_LOADED = SE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BE_PLAYLIST_EXPANDED = SE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BE_PLAYLIST_SAVED = SE + "broadcast.PLAYLIST_SAVED";
    private static final String BE_ERROR = SE + "broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_SP_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager";
    private static final String STATUS_SP_KEY = "STATUS";

    /**
     * Static so it outlives the service instance; written by setCurrentPlaylist and by the loaded
     * and expanded broadcasts, read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value committed to preferences; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24848_PlaylistManager()
    {
        super("Podcast24848_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted however
     * old it is; without this extra the handler would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        Intent serviceIntent = new Intent(AE_LOAD, null, context, Podcast24848_PlaylistManager.class);
        serviceIntent.putExtra(EE_FILENAME, fileName);
        serviceIntent.putExtra(EE_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    public static String getActionPrefix()
    {
        return SE;
    }

    /**
     * Returns null unless the loader finished uncancelled, without failure and fresh; only that
     * path sets FRESH and tells AudioService. The clock is read before loading, so a slow load
     * counts toward the age. Example: max age 86,400,000 and a timestamp 90,000,000 ms before now
     * gives STALE and null; a negative age, meaning a timestamp ahead of the clock, is also STALE.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null)
        {
            try
            {
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long playlistAgeMilliSecs = now - playlistLoader.timestamp;

                    if(maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static so callers without a service instance can query the last committed status. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SP_NAME, Context.MODE_PRIVATE);

        if(sp != null && sp.contains(STATUS_SP_KEY))
        {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_SP_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A null playlist sends nothing.
     */
    private void broadcastPlaylistLoadedIntent(Playlist playlist, String fileName)
    {
        if(playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BE_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist() see this playlist.
            lastPlaylist = playlist;
            broadcastIntent.putExtra(EE_FILENAME, fileName);
            broadcastIntent.putExtra(EE_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoadedIntent(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BE_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EE_STATUS, status.name());
        broadcastIntent.putExtra(EE_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates lastPlaylist before sending, so a later SAVE writes the expanded playlist rather
     * than the loaded one.
     */
    private void broadcastPlaylistExpandedIntent(Playlist playlist)
    {
        if(playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BE_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            broadcastIntent.putExtra(EE_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BE_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EE_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Null arguments leave the extra out entirely, so receivers see the key as absent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EE_STATUS, status.name());

        if(fileName != null)
        {
            broadcastIntent.putExtra(EE_FILENAME, fileName);
        }

        if(playlistId != null)
        {
            broadcastIntent.putExtra(EE_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus on another thread straight afterwards sees the
     * new value.
     */
    private void saveStatusPref(String key, final PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SP_NAME, Context.MODE_PRIVATE);

        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if(editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Podcast24848_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Empty or null names and a null playlist are rejected before any loader is created, reporting
     * ERROR_SAVING. The loader is kept in the field so onDestroy sees it and, while status is
     * SAVING, leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if(playlistLoader == null)
        {
            return;
        }

        boolean success = false;

        try
        {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            success = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        // success becomes true only when save returns normally, so reaching here means save threw
        // IOException.
        if(!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every transition goes through here so the field and the preference stay in step.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        saveStatusPref(STATUS_SP_KEY, status);
    }

    static Playlist getCurrentPlaylist()
    {
        return lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read preferences, so they reflect the last committed status even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not marked cancelled, so a write in progress continues; a
        // pending or running load is cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can hand a null intent here when the service is restarted.
        if(intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if(AE_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EE_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is absent.
            final long maxAgeMilliSecs = intent.getLongExtra(EE_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            Playlist playlist = null;

            if(fileName != null && !"".equals(fileName))
            {
                playlist = loadPlaylist(fileName, maxAgeMilliSecs);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Checked after the load returns because cancellation arrives on the main thread
            // mid-load. Any of the three flags turns the outcome into CANCELLED_LOADING even when
            // a playlist was read, and no loaded broadcast is sent.
            if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if(playlist != null)
            {
                broadcastPlaylistLoadedIntent(playlist, fileName);
            }
            else
            {
                //not loaded or load error
                broadcastPlaylistNotLoadedIntent(fileName);
            }
        }
        else if(AE_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = lastPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;

            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            playlistId = playlist.id;

            // Ids default to 0 when absent; getStringArray throws Resources.NotFoundException for
            // an id with no array, so EXPAND intents must carry all four.
            final int fileResId = intent.getIntExtra(EE_FILES_RES_ID, 0);
            final int titleResId = intent.getIntExtra(EE_TITLES_RES_ID, 0);
            final int descriptionResId = intent.getIntExtra(EE_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeResId = intent.getIntExtra(EE_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EE_FILENAME);
            // An empty filename turns the chained save off whatever the flag says; a missing
            // filename leaves it to the flag, and savePlaylist then reports ERROR_SAVING for the
            // null name.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EE_SAVE_AFTER_EXPANDING, false);

            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            else if(playlist != null)
            {
                Resources resources = getResources();

                if(resources != null)
                {
                    // The expander starts from the id and title only; author, description and
                    // image URL are copied next so the expanded playlist keeps them.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if(playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(fileResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descriptionResId);
                        String[] trackTypeStrings = resources.getStringArray(trackTypeResId);
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
                    }
                }
            }

            // Catches a cancel that arrived while expand was running.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast; the broadcast also makes the expanded
                // playlist current, which the optional save below relies on.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpandedIntent(expandedPlaylist);

                if(saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if(AE_SAVE.equals(action))
        {
            // Set here as well as in savePlaylist, which sets SAVING only after validating, so
            // isSavingOrExpanding is true from the start of the job.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = lastPlaylist;
            final String filename = intent.getStringExtra(EE_FILENAME);

            savePlaylist(playlist, filename);
        }
        else if(AE_CANCEL.equals(action))
        {
            //cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * reaches a job still running on the worker. It marks loader and expander cancelled and calls
     * stopSelf, which leads to onDestroy; super still queues the CANCEL intent, where
     * onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null
                && AE_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if(playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
