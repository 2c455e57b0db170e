/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a stored playlist, accepts it
 * only if its timestamp is within the requested age, and keeps it in the static currentPlaylist.
 * An expand builds a larger playlist from four string-array resources on top of that current
 * playlist, and can then save it. A save writes whichever playlist is current. Every status change
 * goes through setStatus, which keeps the status both in a field and in shared preferences, so the
 * static is* helpers can query it from another component. Cancel requests are acted on in
 * onStartCommand on the calling thread; they set flags that the worker checks after each long
 * step.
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

public class Podcast24766_PlaylistManager extends IntentService
{
    /**
     * Created in onCreate, and every broadcast helper sends through it, so nothing may broadcast
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; error and not-loaded broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, and cancelled from onStartCommand or onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL request, and read by the worker after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances: set by a successful load or expansion or by setCurrentPlaylist,
     * read as the base for EXPAND and as the playlist that SAVE writes.
     */
    private static Playlist currentPlaylist;

    public Podcast24766_PlaylistManager()
    {
        super("Podcast24766_PlaylistManager");
    }

    /**
     * Creates an Intent to load a single playlist file.
     *
     * @param context      The Context.
     * @param fileNameBase The playlist file name base to find.
     */
    static Intent createLoadIntent(final Context context, final String fileNameBase)
    {
        final Intent intent = new Intent(ACTION_LOAD, null,
                                       context, Podcast24766_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileNameBase);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is, whereas
        // an intent without this extra would get the one-day DEFAULT_MAX_AGE.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private static final String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.";

    // Extras use a prefix without "Podcast24766."
    private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager";

    /**
     * The single preference key holding the last status as an enum name, which readStatus parses
     * back with valueOf.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    // One day in milliseconds.
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;


    /**
     * Handles load, expand and save requests and broadcasts their results.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without EXTRA_MAX_AGE gets one day, while createLoadIntent always
                // passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                // A null or empty name fails before any loader is created; the error broadcast
                // then carries an empty EXTRA_FILENAME, or none for null.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                    return;
                }

                // loadPlaylist sets the resulting status itself and returns a non-null playlist
                // only in the FRESH case.
                final Playlist playlist = loadPlaylist(fileName, maxAge);

                // Any of the three cancel markers discards the result, even a playlist that loaded
                // completely, and the status becomes CANCELLED_LOADING.
                if (this.cancelled
                    || (this.playlistStore != null
                        && this.playlistStore.isCancelled())
                    || (this.playlistExpander != null
                        && this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist becomes current before the broadcast is queued, so a
                        // receiver calling getCurrentPlaylist gets this one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is whatever loadPlaylist left, for example STALE when the
                    // stored copy is older than maxAge, or NOT_FOUND when no file exists.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist currentPlaylist = this.currentPlaylist;

                if (currentPlaylist != null)
                {
                    final String currentPlaylistId = currentPlaylist.id;

                    // Missing extras give 0, and getStringArray throws Resources.NotFoundException
                    // for an ID that names no string array, so callers must supply all four IDs.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name: an empty name turns it off here,
                    // while a null name leaves it on and is then refused by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;

                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander starts from the current playlist's id and title and
                            // copies its description, author and image URL, while the four
                            // resource arrays supply the input to expand.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                        currentPlaylist.title);

                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                                                                .build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards the result and skips AudioService, the broadcast and any save.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast is sent and before the
                        // optional save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned through the class name because the local of the same name
                            // shadows the static field.
                            Podcast24766_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // A failed save sends its own ERROR_SAVING broadcast after the EXPANDED
                        // broadcast has already gone out.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Writes whatever playlist is current; a null current playlist or a missing name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast24766_PlaylistManager.currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Sends the status current at call time, so every caller runs setStatus first; the file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads a playlist from a locally stored playlist file.
     *
     * @param fileNameBase  The base name of the file to load the playlist from.
     * @param maxAge        The maximum number of milliseconds an existing playlist
     *                      will be considered fresh enough to use; zero or less means no limit.
     */
    private
    Playlist loadPlaylist(final String fileNameBase, final long maxAge)
    {
        Playlist playlist = null;

        // A new loader for each call, kept in the field so that onStartCommand and onDestroy can
        // cancel it while load runs.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore == null)
            return null;

        try
        {
            final long now = System.currentTimeMillis();
            this.playlistStore.load(this, fileNameBase);

            // A loader that was cancelled or failed without throwing leaves the status as it was
            // and returns null.
            if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
            {
                final long age = now - this.playlistStore.timestamp;

                // With maxAge of one day (86,400,000 ms), a file stamped two hours earlier has age
                // 7,200,000 and is FRESH, and one stamped 25 hours earlier is STALE; a timestamp
                // after now gives a negative age and is STALE unless maxAge is 0 or less.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge))
                {
                    playlist = this.playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch (final FileNotFoundException e)
        {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass; a missing file gives NOT_FOUND and prints no stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status written by setStatus for callers that only hold a ContextWrapper, and gives
     * UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for text that is not
     * an enum name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                                                          Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            retval = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return retval;
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus call made after
     * setStatus returns sees the new value.
     */
    private void putStatus(final String statusKey,
                           final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                                                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(final Playlist playlist, final String fileNameBase)
    {
        // A null playlist, a null name or an empty name is refused without touching storage.
        if (playlist == null || fileNameBase == null || "".equals(fileNameBase))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileNameBase, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces playlistStore with a loader that wraps the playlist, so a later cancel or
        // onDestroy acts on this save's loader.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null)
            return;

        try
        {
            this.playlistStore.save(this, fileNameBase);

            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(fileNameBase);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileNameBase, null);
        }
    }

    /**
     * The field serves this instance's broadcasts and onDestroy, and the preference serves
     * readStatus.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastSaved(String fileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted value, so they report the last status stored, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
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
        // Cancel unfinished loading or expanding, but never interrupt a save.
        if (this.status != PlaylistStatus.SAVING
            && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending()))
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the expander is cancelled whatever the status.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
            this.playlistExpander.cancel();

        super.onDestroy();
    }

    /**
    *
    *  Handles cancel requests at once, without waiting for the worker thread, then stops this Service.
    */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if (this.playlistStore != null)
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
