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
 * PlaylistManager provides a center where playlists are loaded and saved, and
 * where they are "expanded" from their simple saved form into the richer form
 * needed by the application.
 * 
 * See: {@link Playlist}
 * See: {@link Playlist.PlaylistLoader}
 * See: {@link Playlist.PlaylistExpander}
 */
public class Podcast24809_PlaylistManager extends IntentService
{
    /**
     * All LOAD, EXPAND, SAVE and CANCEL actions and every broadcast action sent here start with
     * this prefix. Receivers should build broadcast actions from getActionPrefix. EXTRA_BASE is a
     * different prefix, so extra keys cannot be built from it.
     */
    static private final String ACTION_BASE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager.";

    static private final String EXTRA_BASE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";

    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    public Podcast24809_PlaylistManager()
    {
        super("Podcast24809_PlaylistManager");
    }

    /**
     * Static, so it outlives each service instance. It is replaced only after a successful load or
     * expansion, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here clears it, so every later load or expand this instance handles reports
     * cancellation.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the persisted STATUS preference, but only for the life of this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a handle to the BroadcastManager that lets us send broadcasts
        // to other classes within this package.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * A loader that is saving is left alone, so a save in progress is not cut off when the service
     * stops.
     */
    @Override
    public void onDestroy()
    {
        // If our PlaylistLoader is still active, cancel it, unless we're
        // in the middle of saving.
        if (status != PlaylistStatus.SAVING && loader != null)
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (null != expander)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    static public String getActionPrefix()
    {
        return ACTION_BASE;
    }

    /**
     * MAX_AGE_MILLISECS is 0 here, which loadPlaylist treats as no age limit. This overrides the
     * one-day default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast24809_PlaylistManager.class);

        intent.putExtra(EXTRA_BASE + "FILENAME", filename);
        intent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Static accessor to get a reference to the Playlist instance that's been
     * loaded.
     * 
     * @return the current Playlist, or null if none has been set
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Provide access to the persisted version of our PlaylistManager's
     * status. The volatile instance variable only holds state for the life of
     * this service instance; the persisted status can be read from any
     * context.
     * 
     * @param preferenceContext
     *            - The context whose SharedPreferences hold the status.
     * @return the persisted status, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(ContextWrapper preferenceContext)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preferences file name must match the one in saveStatusPref, or the status is never
        // seen.
        SharedPreferences prefs = preferenceContext.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusStr = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(statusStr);
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper preferenceContext)
    {
        PlaylistStatus status = readStatus(preferenceContext);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper preferenceContext)
    {
        PlaylistStatus status = readStatus(preferenceContext);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper preferenceContext)
    {
        return (readStatus(preferenceContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Call this before broadcastError, which reads the status field into the error broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatusPref("STATUS", status);
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and one error broadcast. An
     * IOException also sets isNiceFile to true, so the error is never broadcast twice.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean isNiceFile = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any load loader. onDestroy leaves it running while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            isNiceFile = true;

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }

        if (!isNiceFile)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void saveStatusPref(String name, PlaylistStatus status)
    {
        // Persistently store the current status of this PlaylistManager, so
        // that it can be read by any Activity using the readStatus method.

        SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(name, status.name());

                // commit writes synchronously, so readStatus elsewhere sees the new status before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Load a playlist from file.
     * 
     * @param filename
     *            - The name of the file to load the playlist from.
     * @param maxAgeMillis
     *            - The maximum age of the playlist, in millisecs. If positive
     *            and the playlist is more than "maxAgeMillis" milliseconds
     *            old (as recorded in PlaylistLoader.loadedAtMillis), it is
     *            treated as stale and not returned.
     * @return the loaded Playlist, or null if it is stale or couldn't be
     *         loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before loading, so the time spent loading does not add to the playlist's
                // age.
                long nowMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // When the loader is cancelled or failed, no playlist is returned and the status
                // is not changed here.
                boolean refreshSkipped = loader.isCancelled() || loader.hasFailed();

                if (!refreshSkipped)
                {
                    long ageMillis = nowMillis - loader.timestamp;
                    // A zero or negative limit turns the age check off. With a one-day limit
                    // (86,400,000 ms), a playlist loaded 90,000,000 ms ago is STALE. A negative
                    // age, where loadedAtMillis is ahead of now, is never fresh unless the check
                    // is off.
                    boolean isUnavailableOrFresh = (maxAgeMillis <= 0);
                    boolean isPlaylistFresh = (ageMillis >= 0)
                            && (ageMillis <= maxAgeMillis);

                    if (isUnavailableOrFresh || isPlaylistFresh)
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // The playlist is more than "maxAgeMillis"
                        // milliseconds old.

                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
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
     * Just broadcast a "Playlist Saved" message.
     * 
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent;

        intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error, associating it with the filename and/or playlistId
     * specified.
     * 
     * @param filename
     *            - Indicates the name of the file being acted upon.
     * @param playlistId
     *            - Indicates the ID of the playlist being acted upon.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;

        intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_BASE + "STATUS", status.name());

        if (filename != null)
            intent.putExtra(EXTRA_BASE + "FILENAME", filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_BASE
                        + "FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when the intent carries no
                // MAX_AGE_MILLISECS.
                final long DAY_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

                long maxAgeMillis = intent.getLongExtra(EXTRA_BASE
                        + "MAX_AGE_MILLISECS", DAY_AGE_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load never
                    // replaces the current playlist.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if ((loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled()))
                    {
                        // A null playlist covers stale, not found, load error or skipped loads.
                        // The status sent with PLAYLIST_NOT_LOADED tells these apart.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent loadIntent = new Intent();
                                loadIntent
                                        .setAction(ACTION_BASE
                                                + "broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Keep a reference to the Playlist we loaded;
                                // that is the application's current Playlist.
                                // Other classes can access it via
                                // getCurrentPlaylist.

                                setCurrentPlaylist(playlist);

                                loadIntent.putExtra(EXTRA_BASE + "FILENAME",
                                        filename);
                                loadIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID",
                                        playlist.id);

                                broadcastManager.sendBroadcast(loadIntent);
                            }
                        }
                        else
                        {
                            Intent loadIntent = new Intent();
                            loadIntent
                                    .setAction(ACTION_BASE
                                            + "broadcast.PLAYLIST_NOT_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadIntent.putExtra(EXTRA_BASE + "STATUS",
                                    status.name());
                            loadIntent.putExtra(EXTRA_BASE + "FILENAME",
                                    filename);

                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                    else
                    {
                        // A loader left done, or an expander that was cancelled, is reported as a
                        // cancelled load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load. Without one, ERROR_EXPANDING is
                // broadcast with no filename or ID.
                Playlist playlist = getCurrentPlaylist(); // The unexpanded form

                if (playlist != null)
                {
                    String srcPlaylistId = playlist.id;
                    Playlist destPlaylist = null; // The expanded form

                    // Each ID defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_BASE
                            + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_BASE
                            + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_BASE
                            + "TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra(EXTRA_BASE
                            + "FILENAME");
                    // "".equals(null) is false, so a missing filename still allows saving.
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_BASE
                                    + "SAVE_AFTER_EXPANDING", false);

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
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);

                            if (expander != null)
                            {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;

                                destPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion wins over any
                    // result. The source ID is used because destPlaylist may be null.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, srcPlaylistId);
                    }
                    else if (destPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(destPlaylist);
                        
                        if (destPlaylist != null)
                        {
                            Intent expdIntent = new Intent();

                            expdIntent
                                    .setAction(ACTION_BASE
                                            + "broadcast.PLAYLIST_EXPANDED");
                            expdIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep a reference to the Playlist we built.

                            setCurrentPlaylist(destPlaylist);

                            expdIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID",
                                    destPlaylist.id);

                            broadcastManager.sendBroadcast(expdIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(destPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, srcPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();

                String filename = intent.getStringExtra(EXTRA_BASE
                        + "FILENAME");

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, while onHandleIntent may still be busy with an earlier intent.
     * super still queues the cancel intent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here rather than on the worker thread,
        // so that a load or expansion still in progress can be stopped.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // The loader state is set directly, because the loader is running on the worker
                // thread.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
