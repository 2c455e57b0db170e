/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. onStartCommand
 * sees every intent first on the main thread, so a CANCEL request can flag the loader or expander
 * that onHandleIntent is working with through volatile fields. Each step records a PlaylistStatus
 * both in the status field and in SharedPreferences, which lets static helpers such as
 * isLoadingOrExpanding answer without a service instance. The current playlist lives in a static
 * field: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file.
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

public class Podcast24874_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every ACTION_ and BROADCAST_ constant above starts with this prefix. Extra keys use a
     * different prefix without Podcast24874, so callers must pass those exact strings.
     */
    private static final String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.";
    /**
     * Static, so it survives between requests and service instances for the life of the process.
     * LOAD and EXPAND write it, SAVE reads it, and outside code reaches it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so LOAD and EXPAND requests
     * handled later by this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns the expander and loader while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN and is copied into error and not-loaded broadcasts, so receivers can tell
     * which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24874_PlaylistManager() {
        super("Podcast24874_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a stored file is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24874_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Returns the playlist, or null when the load is cancelled, fails, is stale or the file is
     * missing. Status tells these apart, except that a failure without an exception leaves it at
     * LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist p = null;
        try {
            // now is taken before loading starts, so age is measured from the start of the request
            // and not from when reading finished.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms
                // before now, age exceeds the limit, so the result is STALE and null. A negative
                // age, meaning a timestamp after now, is also stale. A limit of 0 skips this test.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                p = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(p);
            }
            return p;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return p;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return p;
        }
    }

    /**
     * Works from any ContextWrapper by reading the same preferences file and STATUS key that
     * persistStatus writes. A missing key gives UNKNOWN. A stored value must be the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String saveFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", saveFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so one ERROR action can report ERROR_LOADING, ERROR_SAVING,
     * ERROR_EXPANDING or a CANCELLED_ status. The file name and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String saveFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
        if (saveFileName != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", saveFileName);
        }
        if (playlistId != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is in place before
     * the broadcast that usually follows setStatus.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends at ERROR_SAVING with an error broadcast
     * and no save. Otherwise this.loader is replaced by a saving loader, which onDestroy leaves
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change in this class goes through here, which keeps the field and the stored
     * preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored value rather than the field, so code without the service
     * instance sees the status last written by any request.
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

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Service.onCreate runs before any intent is delivered, so broadcastManager is set before
        // any broadcast method can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is under way, so destroying the
        // service during SAVING does not flag the save's loader. The expander is cancelled
        // whatever the status is.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Playlist playlistToSave;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the age limit defaults to one day. createLoadIntent
                // passes 0 to turn the limit off.
                long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist returned after a cancel
                // is dropped and CANCELLED_LOADING is reported. The expander may be left from an
                // earlier EXPAND on this instance, and its cancelled state also counts.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // loadedPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        loadedPlaylist = loadPlaylist;
                        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                    notLoadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist last stored by LOAD, EXPAND or
                // setCurrentPlaylist. When there is none, the request ends at ERROR_EXPANDING.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    String sourcePlaylistId = playlistToExpand.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int resourceFiles = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resourceTitles = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resourceDescriptions = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resourceTypes = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag to be true and the file name not to be empty. A null
                    // file name still passes here, and savePlaylist then ends at ERROR_SAVING, for
                    // example when the flag is true and no FILENAME extra was sent.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(resourceFiles);
                                String[] titles = res.getStringArray(resourceTitles);
                                String[] descriptions = res.getStringArray(resourceDescriptions);
                                String[] types = res.getStringArray(resourceTypes);
                                // The expander is built from only the id and the title, so the
                                // remaining metadata is copied over from the source playlist.
                                this.expander.description = playlistToExpand.description;
                                this.expander.author = playlistToExpand.author;
                                this.expander.category = playlistToExpand.category;
                                this.expander.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // This is checked after expansion, so a cancel that arrives while expand runs
                    // discards a playlist that was already built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist.
                        // loadedPlaylist is replaced with it just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the stored one before the broadcast,
                            // so a following SAVE writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever playlist is currently stored. A null playlist gives
                // ERROR_SAVING through savePlaylist.
                playlistToSave = loadedPlaylist;
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // The loader is cancelled by setting its state directly, which loadPlaylist
                    // and onHandleIntent then see through isCancelled.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
