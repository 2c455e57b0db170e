/*
 * Runs playlist loading, expansion and saving as queued background requests, saving each status
 * change to private preferences and reporting results through local broadcasts. LOAD reads a file
 * with Playlist.PlaylistLoader, keeps it only if it is young enough, stores it in the static
 * currentPlaylist and notifies AudioService. EXPAND builds a new playlist from currentPlaylist
 * plus four string-array resources and can then save it, while SAVE writes currentPlaylist to a
 * file. The loader, expander and cancelled fields are shared between the worker thread and
 * onStartCommand, which acts on CANCEL at once. Static helpers let other components read the saved
 * status without binding to the service.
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

/**
 * As an IntentService it handles one request at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never run at the same time within one instance.
 */
public class Podcast24897_PlaylistManager extends IntentService
{
    /**
     * Request and broadcast action names share this prefix; getActionPrefix exposes it so
     * receivers can build matching filters.
     */
    private static final String ACTION_BASE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions, so senders and readers must use these
     * constants rather than build keys from ACTION_BASE.
     */
    private static final String EXTRA_BASE = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Every broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
     * as well as the action to match.
     */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_LOADED_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_NOT_LOADED_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_EXPANDED_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String PLAYLIST_SAVED_ACTION = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_SAVED_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String ERROR_ACTION = ACTION_BASE + "broadcast.ERROR";
    private static final String ERROR_CATEGORY = Intent.CATEGORY_DEFAULT;

    private static final String FILENAME = EXTRA_BASE + "extra.FILENAME";
    /**
     * Age limit for a loaded playlist; zero or a negative value accepts any age.
     */
    private static final String MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

    /**
     * One preferences file holds a single STATUS entry, so only the latest status is kept and any
     * component can read it through readStatus.
     */
    private static final String STATUS_PREFERENCES_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24897.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND set it, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status, placed in the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread; volatile makes the
     * write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Reused for both loading and saving, so CANCEL and onDestroy act on whichever of the two was
     * created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which IntentService runs before any onHandleIntent call, so broadcasts
     * always have a manager.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast24897_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(Podcast24897_PlaylistManager.class.getSimpleName());
    }

    // LOAD

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24897_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Zero makes loadPlaylist accept a file of any age; the one-day default in onHandleIntent
        // applies only when this extra is absent.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
    	return ACTION_BASE;
    }
    
    /**
     * Returns a playlist only when the file loads and is young enough; otherwise it returns null
     * and the status shows why. A cancelled or failed load without an exception leaves the status
     * at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled())
                    if (!loader.hasFailed())
                    {
                        // Example: a file stamped two hours ago with a one-day limit gives
                        // 7,200,000 ≤ 86,400,000, so it is FRESH. A future timestamp gives a
                        // negative age and is STALE whenever a positive limit is set.
                        long ageMillisecs = now - loader.timestamp;
                        // A non-positive maximum age accepts a playlist of any age
                        if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0)
                            && (ageMillisecs <= maxAgeMillisecs)))
                        {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores the playlist and
                            // broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                    }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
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

    // Status

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Returned when no status has been saved yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(PLAYLIST_SAVED_CATEGORY);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status, so a receiver can tell which operation failed and
     * whether it was cancelled.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(ERROR_CATEGORY);
        intent.putExtra(STATUS, status.name());
        if (filename != null)
            intent.putExtra(FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code install the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // SAVE

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean isPlaylistSaved = false;

        // A null playlist or a null or empty filename skips saving and goes to the error path
        // below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL that arrives during the save targets this
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // Set only when save returns without an exception.
                    isPlaylistSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Covers both rejected arguments and an IOException during saving.
        if (!isPlaylistSaved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences entry stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the saved status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    // Lifecycle

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish; only a loading loader is cancelled, by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING)
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // An expander that is pending or running is cancelled so its work stops with the service.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // The fallback is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used only when the
                // extra is missing.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation by flag, loader or expander wins over any result and ends as
                    // CANCELLED_LOADING with an error broadcast.
                    if (!cancelled && !((loader != null) && loader.isCancelled()) &&
                        !((expander != null) && expander.isCancelled()))
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                                broadcastIntent.addCategory(PLAYLIST_LOADED_CATEGORY);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(PLAYLIST_NOT_LOADED_CATEGORY);
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                            // the loader failed without an exception.
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename is treated as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Resource ids default to 0 when the extras are missing.
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filenameSuffix = intent.getStringExtra(FILENAME);
                    // Saving is requested only if the flag is set and the filename is not empty; a
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameSuffix)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // The flag is checked before any work, so an expand queued after CANCEL only
                    // reports cancellation.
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
                        	// Replaces the expander field so CANCEL can reach this run, and copies
                        	// the playlist's id, title and metadata into the new one.
                        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] files = resources.getStringArray(filesResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand because onStartCommand can cancel the expander while it
                    // runs on this thread.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(PLAYLIST_EXPANDED_CATEGORY);
                            // Stored before the broadcast so receivers see the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the expanded broadcast and sets its own SAVING and
                        // SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filenameSuffix);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf leads to onDestroy, which cancels loader and expander again; the CANCEL
                // intent is still queued by super and does nothing in onHandleIntent.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
