/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. Each step records its progress as a PlaylistStatus in a private preferences file, and
 * the static isLoading, isSaving and isExpanding checks read that file from other components. Each
 * outcome is reported through a local broadcast. The static currentPlaylist ties the actions
 * together: LOAD and EXPAND set it, and EXPAND and SAVE read it, so EXPAND and SAVE need an
 * earlier LOAD or a setCurrentPlaylist call. CANCEL is handled on the main thread in
 * onStartCommand, where it flags the running loader or expander that the worker thread checks.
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

public class Podcast24906_PlaylistManager extends IntentService {

    /**
     * Static so it outlives the service instance, which is destroyed once its queue is empty; the
     * loader and status fields below belong to one instance only.
     */
    static private Playlist currentPlaylist; // last loaded or expanded playlist
    /**
     * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist, while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError reports it, and onDestroy checks it
     * so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast24906_PlaylistManager() {
        // The name passed to super is used for the worker thread that runs onHandleIntent.
        super("Podcast24906_PlaylistManager");
    }

    public static String getKeyPrefix() {
        // Matches the start of the action and broadcast names used below, so callers can build
        // those strings from it.
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading and also, in isSaving, as saving, so during an expand both
        // checks return true.
        boolean isLoading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

        return isLoading;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isSaving = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

        return isSaving;
    }

    static Intent createLoadIntent(Context packageContext, String filenameToLoadFrom) {
        // Explicit component intent, so only this service receives it.
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.action.LOAD", null, packageContext, Podcast24906_PlaylistManager.class);

        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filenameToLoadFrom);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets one day instead, the default read in onHandleIntent.
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Returns the playlist only when the load ends FRESH; in every other case it returns null and
     * the caller reads the reason from status. If the loader reports cancelled or failed without
     * throwing, status keeps the LOADING value set by the caller.
     */
    private Playlist loadPlaylist(String filenameToLoadFrom, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        PlaylistStatus loadResultStatus = PlaylistStatus.ERROR_LOADING;

        // A new loader for each call, stored in the field so that CANCEL and onDestroy can flag
        // this particular load.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before the load, so the file's age is measured from when the
                // request started.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filenameToLoadFrom);

                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        final long loaded = this.loader.timestamp;
                        final long fileAgeMilliSecs = (now - loaded);

                        // Stale when a limit is set and the file's timestamp is in the future or
                        // too old. With the default limit of 86,400,000 ms and a file saved
                        // 90,000,000 ms earlier, the age exceeds the limit, so the result is STALE
                        // and null is returned; with a limit of 0 any age is accepted.
                        if ((maxAgeMilliSecs > 0) && ((fileAgeMilliSecs < 0) || (fileAgeMilliSecs > maxAgeMilliSecs))) {
                            loadResultStatus = PlaylistStatus.STALE;

                            setStatus(loadResultStatus);
                        }
                        else {
                            loadedPlaylist = this.loader.getPlaylist(this);
                            loadResultStatus = PlaylistStatus.FRESH;

                            setStatus(loadResultStatus);

                            // AudioService is told only about fresh loads, and before the caller
                            // broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it; a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                loadResultStatus = PlaylistStatus.NOT_FOUND;

                setStatus(loadResultStatus);
            }
            catch (IOException e) {
                e.printStackTrace();
                loadResultStatus = PlaylistStatus.ERROR_LOADING;

                setStatus(loadResultStatus);
            }
        }

        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and "STATUS" key that persistStatus writes, so any
        // component with a context can read the state without holding the service.
        SharedPreferences prefs = context.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Updates both the field used for broadcasts and the persisted copy, so readStatus
        // reflects the change once this returns.
        status = newStatus;

        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager", Context.MODE_PRIVATE); // not MODE_MULTI_PROCESS

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which step failed from the current status, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast path uses it, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, its loader is left alone so the file can finish writing; a
        // pending or running expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // rather than waiting behind the work it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL intents are passed to super as well, so they also reach onHandleIntent, where
        // they match no action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist loadedPlaylist;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filenameToLoadFrom = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSecs = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips the load and reports ERROR_LOADING.
                if ((filenameToLoadFrom != null) && (!"".equals(filenameToLoadFrom))) {
                    loadedPlaylist = loadPlaylist(filenameToLoadFrom, maxAgeMilliSecs);

                    // A load counts as cancelled if the CANCEL flag, the loader or an expander
                    // left over from an earlier EXPAND in this instance says so.
                    if (!this.cancelled && (this.loader == null || (!this.loader.isCancelled())) && (this.expander == null || (!this.expander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent;

                            if (loadedPlaylist != null) {
                                broadcastIntent = new Intent();

                                broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is set before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new one.
                                Podcast24906_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filenameToLoadFrom);
                                broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                            // or still LOADING if the loader failed or was cancelled without
                            // throwing.
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filenameToLoadFrom);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filenameToLoadFrom, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filenameToLoadFrom, null);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist the last LOAD or setCurrentPlaylist left; if
                // there is none, it reports ERROR_EXPANDING with no id.
                Playlist unexpandedPlaylist = Podcast24906_PlaylistManager.getCurrentPlaylist();

                if (unexpandedPlaylist != null) {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Each id names a string-array resource, and the four arrays are passed
                    // together to expand as parallel lists.
                    int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filenameToSaveTo = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                    // A null filename passes this empty-string test, but savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filenameToSaveTo)) && (intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                    else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The constructor takes only the id and title, so the remaining
                            // metadata is copied onto the expander's fields before expand runs.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = this.expander;

                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.category = unexpandedPlaylist.category;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, which catches a CANCEL that arrived on the
                    // main thread while the expansion was running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the expanded playlist, and is
                        // told before currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent;

                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();

                            broadcastIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Podcast24906_PlaylistManager.setCurrentPlaylist(expandedPlaylist); // overwrite unexpandedPlaylist
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners see the
                        // expanded playlist before SAVING begins.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSaveTo);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whichever playlist is current, which may be a loaded one or an
                // expanded one.
                Playlist playlistToSave = Podcast24906_PlaylistManager.getCurrentPlaylist();
                String filenameToSaveTo = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, filenameToSaveTo);
            }
        }
    }

    /**
     * Any failure, whether a null playlist, a null or empty filename or an IOException from the
     * write, ends in ERROR_SAVING and an error broadcast. Success ends in SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlto_save, String filename_to_save_to) {
        boolean saved = false;

        if ((playlto_save != null) && (filename_to_save_to != null) && (!"".equals(filename_to_save_to))) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wrapping the playlist replaces this.loader, and onDestroy leaves it
            // running while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlto_save);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename_to_save_to);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename_to_save_to);
                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename_to_save_to, null);
        }
    }

}
