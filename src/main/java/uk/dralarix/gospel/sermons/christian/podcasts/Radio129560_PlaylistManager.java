/*
 * Runs playlist jobs on a background worker thread. LOAD reads a saved playlist and checks its
 * age. EXPAND builds a full playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Results go out as local broadcasts. The playlist
 * from the last successful load or expand is kept in a static field that EXPAND and SAVE read, so
 * one of those, or setCurrentPlaylist, must run first. Each status change is kept in a field and
 * also committed to private shared preferences, which the static query helpers read from any
 * component. CANCEL is acted on in onStartCommand, outside the job queue.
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

public class Radio129560_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and the rest of the process. It is replaced only
     * after a successful load or expand, or by setCurrentPlaylist, so a failed job leaves the
     * previous playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread. Each holds the object of the latest job and
     * is not cleared when that job ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND
     * handled by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status, read for the STATUS extra of error and not-loaded
     * broadcasts and by onDestroy. The static readers see only the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age. A LOAD intent without this extra gets one day instead.
     */
    static Intent startLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.LOAD", null, context, Radio129560_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading ends without cancellation or failure and the saved
     * copy is young enough; otherwise returns null. The clock is read before loading, so load time
     * is not counted in the age. Example: maxAgeMillis 86,400,000 and a timestamp two hours old
     * give an age of 7,200,000, which is accepted as FRESH. A timestamp in the future gives a
     * negative age and STALE. A cancelled or failed loader sets no status here, so the caller's
     * LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load((Context) this, fileName);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        long ageMillis = currentTimeMillis - this.loader.timestamp;
                        // A non-positive maximum age accepts a saved playlist of any age
                        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                            playlist = this.loader.getPlaylist((Context) this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service is notified as soon as a fresh playlist is read,
                            // before onHandleIntent checks for cancellation.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker goes on and a
     * reader elsewhere sees it at once.
     */
    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString(key, playlistStatus.name());
            editor.commit();
        }
    }

    /**
     * Keeps the field and the persisted value in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. A stored string that is not a PlaylistStatus
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These checks read the persisted status, so they work from any component with a Context. They
     * reflect only the last status committed, not whether a job is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name goes with every error. The file name and playlist ID are added only
     * when given, so receivers must allow for either to be absent.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty file name is rejected with ERROR_SAVING before storage is
     * touched. SAVING is set before the write so that onDestroy leaves this loader running.
     * Success leads to SAVED and a saved broadcast; an IOException leads to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(fileName, (String) null);
            }
        }
    }

    public Radio129560_PlaylistManager() {
        super("Radio129560_PlaylistManager");
    }

    /**
     * All action and broadcast names in this class begin with this prefix. Extra keys use a
     * different prefix without the Radio129560 segment.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast method relies on it.
        this.broadcastManager = LocalBroadcastManager.getInstance((Context) this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on a worker thread, so a CANCEL queued
        // behind a running job would arrive too late. Checking it here, on the main thread, marks
        // the running loader and expander as cancelled at once.
        if (intent != null && "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not cut off.
        // Otherwise a running or pending loader is marked cancelled, and a running or pending
        // expander is cancelled too.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // A null intent or one without an action does nothing.
        if ((intent != null ? intent.getAction() : null) != null) {
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.LOAD".equals(intent.getAction())) {
                // LOADING is stored first so that isLoadingOrExpanding reports the job while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // Without this extra the maximum age defaults to one day (86,400,000 ms).
                long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, (String) null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading and takes precedence over a result. Even a
                // playlist that was read is then reported as CANCELLED_LOADING through an error
                // broadcast and is not stored.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, (String) null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so that a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null. STATUS is STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // A missing resource ID extra leaves 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is set and the name is not empty. A null
                    // name passes this test: with the flag set, savePlaylist then rejects it with
                    // ERROR_SAVING after a successful expand.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources;
                    // A cancel that arrived before this job started stops it here without building
                    // an expander. The error carries the current playlist's ID.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, playlistToExpand.id);
                        playlist = null;
                    } else if (playlistToExpand == null || (resources = getResources()) == null) {
                        playlist = null;
                    } else {
                        // The new expander takes the current playlist's ID and title and copies
                        // its description, image URL, author and category. Its tracks come from
                        // the four string arrays read below.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = playlistToExpand.description;
                            this.expander.imageUrl = playlistToExpand.imageUrl;
                            this.expander.author = playlistToExpand.author;
                            this.expander.category = playlistToExpand.category;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation during expansion is checked first, so even a built playlist is
                    // dropped with CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored, the audio service told, the static playlist replaced
                        // and the broadcast sent, all before any save. When a save follows, the
                        // persisted status ends as SAVED or ERROR_SAVING, not EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError((String) null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError((String) null, (String) null);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.SAVE".equals(intent.getAction())) {
                // Saves the static current playlist. If nothing has been loaded or expanded yet it
                // is null, and the save fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
