/*
 * Runs playlist work one request at a time on a background worker thread: loading a stored
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * request sets a status that is kept both in a field and in private shared preferences, so the
 * static helpers can read progress from any context. The loaded or expanded playlist is held in a
 * static field that other code reads through getCurrentPlaylist, and results go out as local
 * broadcasts whose actions share one prefix. A cancel request is caught in onStartCommand on the
 * main thread as it arrives, so it can flag the loader and expander of a request already running
 * on the worker, which then reports a cancelled status.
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

public class Podcast24863_PlaylistManager extends IntentService
{
    /**
     * Action suffixes; every request action is getActionPrefix() plus one of these, and
     * onHandleIntent compares against the full joined string.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    /**
     * Broadcast action suffixes, also joined to getActionPrefix(); error broadcasts carry the
     * status name in EXTRA_STATUS so receivers can tell which step failed.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys for request intents and result broadcasts; EXTRA_FILENAME is read from requests
     * and also echoed back in broadcasts.
     */
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

    /**
     * Preferences file holding the last status under STATUS_PREF; because it outlives the service
     * instance, getStatus still reports the last step after the service has stopped.
     */
    private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is never reset, so every later request handled by the same instance sees it as set.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the value last passed to setStatus; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields, not locals, so onStartCommand and onDestroy can cancel work running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and caller: set after a successful load or
     * expansion, and read by ACTION_EXPAND and ACTION_SAVE as their input.
     */
    private static Playlist lastPlaylist;

    public Podcast24863_PlaylistManager()
    {
        super("Podcast24863_PlaylistManager");
    }

    /**
     * Builds an explicit load request; a max age of 0 turns off the freshness check in
     * loadPlaylist, so a file of any age is accepted, whereas a load intent without this extra
     * uses one day.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Podcast24863_PlaylistManager.getActionPrefix() + Podcast24863_PlaylistManager.ACTION_LOAD, null, context, Podcast24863_PlaylistManager.class);
        intent.putExtra(Podcast24863_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast24863_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every request and broadcast action starts with this prefix, so receiver filters must include
     * it too.
     */
    public static String getActionPrefix()
    {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.";
    }

    /**
     * Reads the status written by setStatus and returns UNKNOWN when nothing has been stored yet;
     * being static and preference-based, it works from any context without binding to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_PREF))
        {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while SAVING because during a save the loader field holds the
     * saver created in savePlaylist, so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ((getActionPrefix() + ACTION_LOAD).equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding is true while the file is read;
                // loadPlaylist then overwrites it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                PlaylistStatus newStatus = PlaylistStatus.LOADING;
                setStatus(newStatus);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel seen after loading discards any result, even a successful one, and
                    // reports CANCELLED_LOADING; a cancelled expander left from an earlier expand
                    // request in this instance also counts here.
                    if (cancelRequested ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist() get the new one.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // No playlist came back, so EXTRA_STATUS carries what loadPlaylist
                            // set: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                            // loader reported failure without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action))
            {
                // Expansion uses the current static playlist as its base; without one it reports
                // ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs an explicit true flag and a filename that is
                    // not the empty string.
                    boolean saveAfterExpanding =
                            "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs so that onStartCommand can
                            // cancel it partway through expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null)
                            {
                                // The four arrays come from resource ids passed in the request and
                                // are handed to expand together, while the id and title are taken
                                // from the loaded playlist.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the loaded playlist's metadata so the expanded playlist
                                // keeps its description, image, author and category.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                Playlist.PlaylistExpander expanded = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = expanded.build();
                            }
                        }
                    }

                    // A cancel flagged during expand takes precedence over any playlist that was
                    // built.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is stored and AudioService notified before the broadcast; the
                        // expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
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
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action))
            {
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none is
                // set or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null)
            {
                if ((getActionPrefix() + ACTION_CANCEL).equals(action))
                {
                    cancelRequested = true;

                    if (loader != null)
                    {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    if (expander != null)
                    {
                        expander.cancel();
                    }

                    // Asks the service to stop; onDestroy then cancels any loader or expander
                    // still pending or running.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the clock before loading, so a slow load does not make the file look older. Example:
     * with a max age of one day (86,400,000 ms) and a file timestamp 90,000,000 ms before now, the
     * age exceeds the limit and the result is STALE with null; a timestamp in the future gives a
     * negative age, also STALE; a max age of 0 accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;

                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                    {
                        Playlist loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh result notifies AudioService and is returned; STALE returns
                        // null even though the file was read.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        result = loadedPlaylist;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every status change goes to both the field and preferences, so broadcasts and the static
     * getStatus helpers agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPref(STATUS_PREF, newStatus);
    }

    static Playlist getCurrentPlaylist()
    {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Writes through a loader wrapping the playlist, which also replaces the loader field. Any
     * missing input or an IOException ends in ERROR_SAVING plus an error broadcast carrying the
     * filename, while success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so the status is stored before the
     * following broadcast goes out.
     */
    private void saveStatusPref(String pref, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the filename and playlist id only when they are not null, so receivers must allow for
     * either extra being absent; the status extra comes from the field, so setStatus has to run
     * before this call.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
