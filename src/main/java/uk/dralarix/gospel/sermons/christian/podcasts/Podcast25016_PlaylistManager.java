/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with the shared prefix.
 * Progress is kept as a PlaylistStatus, both in a volatile field and in private SharedPreferences,
 * so the static helpers can query it from any ContextWrapper. A successful load stores its result
 * in the static loadedPlaylist. Expand uses that playlist as its source and replaces it with the
 * result, and save writes it out, so both need a prior load or setCurrentPlaylist. Cancel requests
 * are caught in onStartCommand on the main thread, which sets flags that the worker checks after
 * its steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25016_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so once a CANCEL arrives, any later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process lives.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast25016_PlaylistManager() {
        super("Podcast25016_PlaylistManager");
    }

    /**
     * Ends with a dot so action names can be appended directly; the preferences file name is this
     * string with the trailing dot removed.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016.PlaylistManager.";
    }

    /**
     * Builds an explicit intent to this service with a max age of 0, which loadPlaylist treats as
     * no age limit. Without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast25016_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled or failed, and passed
     * the age check. Cancelled or failed loads without an exception leave the status the caller
     * set, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            try {
                // Taken before the load so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()) {
                    // Cancelled: nothing is returned.
                    ;
                }
                else if (loader.hasFailed()) {
                    // Reading failed: nothing is returned.
                    ;
                }
                else {
                    // Check if the playlist is still fresh enough to use.
                    long ageOfPlaylist = (now - loader.timestamp);

                    // With maxAge one day (86,400,000 ms) and a timestamp two days old, the age is
                    // 172,800,000, which is over the limit, so the result is STALE and null. A
                    // negative age means a future timestamp and is also stale; maxAge 0 skips the
                    // check.
                    if (maxAge > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAge))
                    {
                        // The playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Successfully loaded the playlist.
                        playlist = loader.getPlaylist(this);
                        // The status is FRESH before AudioService is told, so anything it triggers
                        // sees the finished status.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is an IOException, so this catch must come first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
     * IllegalArgumentException on a name that is not a constant; writeStatus only ever stores enum
     * names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code supply the source for a later EXPAND or SAVE without loading from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written by any
     * instance, not a live flag.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and the stored value together so in-process broadcasts and outside readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call after setStatus returns sees the new
        // value.
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a loader and written, ending in SAVED and a
     * PLAYLIST_SAVED broadcast, or in ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load; because the status is SAVING, onDestroy will
            // not cancel this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent, and every broadcast helper
        // relies on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any running load or expansion, unless the playlist is being saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancels by setting the loader's state directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcastIntent = null;
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked before the result, so even a loaded playlist is reported as
                // CANCELLED_LOADING if a CANCEL arrived, including a cancelled expander from an
                // earlier expand.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers that call getCurrentPlaylist get
                        // this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the miss, for example STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING after a failed or cancelled read that threw nothing.
                    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    // All four ids must name string-array resources; their arrays are passed to
                    // expand in this order.
                    int filesResourceId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing filename still passes this
                    // test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Captured so error broadcasts can name the source playlist.
                    String playlistId = sourcePlaylist.id;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                // Builds a new playlist from the four arrays, carrying over the
                                // source's id, title, description, category, author and image URL.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result, so no EXPANDED status or
                    // broadcast follows it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist with the expanded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers learn of the
                            // expansion before the save result.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // The saving status keeps onDestroy from cancelling the save.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current now, which may come from a load, an expand or
                // setCurrentPlaylist.
                savePlaylist(loadedPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The real cancel work happens in onStartCommand; when the queued CANCEL intent
                // reaches the worker, nothing is left to do.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancellation
        // reaches a job that is already running. The CANCEL intent is still passed to super and
        // queued.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels any loader that is not saving and any
            // expander still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status field, so callers must call setStatus first, as every caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when known: load errors carry a filename, and expand errors carry
        // a playlist id.
        if (filename != null) {
            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
