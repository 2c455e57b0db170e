/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request moves a PlaylistStatus that setStatus keeps
 * both in a field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers without talking to the service. A successful load or expansion
 * replaces the process-wide current playlist, which a later save writes out; an expansion can also
 * save straight after building. Cancellation arrives through onStartCommand on the main thread and
 * sets volatile flags and the loader or expander state, which the worker checks after each step.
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
public class Podcast24843_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and read by other classes through
     * getCurrentPlaylist; it is set here after a successful load or expansion, and it is the
     * playlist that ACTION_SAVE writes.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are written by the worker in onHandleIntent and by onStartCommand and onDestroy
     * on the main thread, so they are volatile to make a cancel visible to the running request.
     * loader is reused: during a save it holds the save worker, not a load worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status persisted by setStatus; the broadcasts put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on before it
     * reaches the worker; all four begin with the getActionPrefix() string.
     */
    private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.action.CANCEL";

    /**
     * Extra keys; unlike the action and broadcast names, they do not begin with the
     * getActionPrefix() string.
     */
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them. LOADED
     * and EXPANDED carry EXTRA_PLAYLIST_ID; NOT_LOADED and ERROR carry EXTRA_STATUS holding a
     * PlaylistStatus name.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.ERROR";

    /**
     * Names both the SharedPreferences file holding the status and the prefix returned by
     * getActionPrefix.
     */
    private static final String IP_KEY = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist;
     * an intent without that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context parent, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, parent, Podcast24843_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }

    public static String getActionPrefix() {
      return  IP_KEY + ".";
    }

    
    /**
     * Creates an IntentService.
     */
    public Podcast24843_PlaylistManager() {
        super("Podcast24843_PlaylistManager");
    }

    /**
     * Reads the file through a new loader kept in the loader field, so a cancel can reach it.
     * Returns null if the loader was cancelled or failed, or if the file is stale, missing or
     * unreadable, leaving STALE, NOT_FOUND or ERROR_LOADING in status for the last three. On
     * success it sets FRESH and notifies AudioService before onHandleIntent makes the playlist
     * current.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age counts from when the read began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Do not load stale playlists:
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a timestamp two days old give age
                    // 172,800,000, so the file is STALE. A timestamp in the future gives a
                    // negative age and is stale too. A maxAge of 0 or less skips the check.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return p;
                    }

                    // Load the playlist, set the status
                    // Reflect the fact that it has been loaded
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
                }

                return p;
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors, so PLAYLIST_NOT_LOADED
                // receivers can tell the two apart through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Works from any component with a context because it reads only the shared preferences, and
     * returns UNKNOWN when nothing has been stored yet. valueOf needs the stored string to be a
     * constant name, which persistStatus provides by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(IP_KEY, MODE_PRIVATE);
        
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                String sName = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(sName);
            }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Only LOADING and EXPANDING count as busy; every other status, UNKNOWN included, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * EXPANDING counts here as well because an expansion can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast helper uses this, and onCreate runs before any intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // On teardown, a load that is still pending or running is marked cancelled. This is
        // skipped while status is SAVING, because then the loader field holds the save worker set
        // by savePlaylist. An unfinished expansion is cancelled in either case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Every status change goes through here, so the field used in broadcasts and the persisted
     * copy read by readStatus stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Carries the current status name, plus the filename or playlist id only when the caller has
     * one; expansion errors pass a null filename.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * This is reached only from onHandleIntent's worker thread, so the blocking commit does not
     * hold up the main thread.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(IP_KEY, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * Handles an intent in a background thread. Starts a task based on the
     * supplied intent.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist p;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check, so isLoadingOrExpanding reports busy for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day maximum age; createLoadIntent passes 0 to accept
                // any age.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    p = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation outranks the result: the flag from onStartCommand or a
                    // cancelled worker gives CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees it.
                            setCurrentPlaylist(p);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // A null result without a cancel: EXTRA_STATUS carries the reason
                        // loadPlaylist left, such as STALE or NOT_FOUND.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else  if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                // Expansion works on the playlist made current by an earlier load; with none, it
                // fails at once with neither filename nor id in the error.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlist_id = current.id;
                int files_id, titles_id, descs_id, trackTypes_id;

                // Each id must name a string-array resource, because all four are read with
                // getStringArray below; a missing extra gives 0.
                files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descs_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the flag is set and the filename is not the empty
                // string; savePlaylist rejects a null or empty name with ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                p = null;
                // A cancel that arrived before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Only id and title go through the constructor, so the rest of the
                        // playlist metadata is copied onto the expander field by field before
                        // expanding.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(files_id);
                            String[] titles = res.getStringArray(titles_id);
                            String[] descs = res.getStringArray(descs_id);
                            String[] trackTypes = res.getStringArray(trackTypes_id);
                            expander.description = current.description;
                            expander.category = current.category;
                            expander.author = current.author;
                            expander.imageUrl = current.imageUrl;
                            p = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // The cancel check comes before the result check, so a playlist built while a
                // cancel was arriving is discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist. p becomes the current
					// playlist just below.
					AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs inside this same request, after the expanded playlist is
                    // current and announced, and moves status from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                p = this.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued for the worker, so a cancel
            // takes effect during a running request instead of waiting behind it. The cancel
            // intent still goes to super and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy cancels any worker still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Writes p through a loader built around it. Storing it in the loader field, with status
     * SAVING, keeps onDestroy from cancelling the save. Success sets SAVED and broadcasts the
     * filename; an IOException sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } 
        }
    }

}
