/*
 * Runs playlist work in the background, one queued request at a time, for four actions: load,
 * expand, save and cancel. Load reads a saved playlist file, rejects it if it is older than a
 * maximum age, and on success puts it in the static shared playlist. Expand builds a full playlist
 * from that shared playlist plus four string-array resources, and can then save it. Save writes
 * the shared playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, where the static readStatus helpers can poll it, and each outcome is sent as a
 * local broadcast. Cancel is caught in onStartCommand, which flags the active loader or expander,
 * so the worker re-checks those flags after each long step.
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

public class Podcast24840_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The input for EXPAND and SAVE. It is replaced by successful loaded and expanded broadcasts
     * or by setCurrentPlaylist, and being static it outlives each service instance.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never reset, so once a cancel arrives every later request
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs a
     * positive limit, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String audioFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Podcast24840_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, audioFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }
    
    private static final String ACTION_LOAD =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.action.CANCEL";
    
    /**
     * Status persists under SP_KEY_STATUS in this preferences file, so other components can read
     * it without binding to the service.
     */
    private static final String SHARED_PREF_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";
    
    private static final String EXTRA_FILENAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.broadcast.ERROR";

    
    public Podcast24840_PlaylistManager() {
        super("Podcast24840_PlaylistManager");
    }

    
    /**
     * The action and broadcast names share this prefix, but the extra keys do not: they lack the
     * Podcast24840 segment.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840.PlaylistManager.";
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //a missing extra means that older than 1 day is stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L);
                Playlist rp = null;
                // A null or empty filename ends the request at once with ERROR_LOADING and an
                // error broadcast that has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    rp = this.loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading finishes, so a cancel that came in during the load wins
                // even when rp holds a playlist, and the shared playlist is then left unchanged.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null rp covers a stale file, a missing file, an I/O error and a failed or
                // cancelled loader; the not-loaded broadcast carries the status name so receivers
                // can tell these apart.
                if (rp != null) {
                    broadcastPlaylistLoaded(rp, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared playlist; if none is set, the error
                // broadcast carries neither a filename nor a playlist id.
                Playlist expandingPlaylist = Podcast24840_PlaylistManager.sharedPlaylist;
                String expandingPlaylistId = null;
                if (expandingPlaylist != null) {
                    expandingPlaylistId = expandingPlaylist.id;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing resource id reads as 0 here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns off the follow-up save. A null filename does not, and
                // savePlaylist then reports ERROR_SAVING after the expanded broadcast.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                Playlist playlist = null;
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                } else if (expandingPlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before expand runs, so a cancel arriving while it
                        // runs can reach it through expander.cancel().
                        expander = new Playlist.PlaylistExpander(
                                expandingPlaylist.id, expandingPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the source playlist's metadata onto the expander so the built
                            // playlist keeps its author, description, category and image.
                            Playlist.PlaylistExpander downloader = expander;
                            downloader.author = expandingPlaylist.author;
                            downloader.description = expandingPlaylist.description;
                            downloader.category = expandingPlaylist.category;
                            downloader.imageUrl = expandingPlaylist.imageUrl;
                            playlist = downloader.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, so a cancel during expansion discards the built
                // playlist and reports CANCELLED_EXPANDING.
                if ((expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                    return;
                }
                
                // AudioService is told before the broadcast goes out, and
                // broadcastPlaylistExpanded also makes this playlist the shared one.
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                    return;
                }
                
                if (playlist != null) {
                    broadcastPlaylistExpanded(playlist);
                }
                // The save runs after the expanded broadcast, so receivers see EXPANDED before
                // SAVED or the save error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null shared playlist or filename is handled inside savePlaylist as
                // ERROR_SAVING.
                Playlist savingPlaylist = Podcast24840_PlaylistManager.sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(savingPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //nothing to do - cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING; after a
     * failure or cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                boolean canceled = loader.isCancelled() || loader.hasFailed();
                if (!canceled) {
                    long age = now - loader.timestamp;
                    // With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms before
                    // now is stale. A timestamp in the future gives a negative age and is also
                    // stale.
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent runs its
                    // cancellation check.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * error stays true unless the save completes, so a null playlist, a null or empty filename, or
     * an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel aimed at the loader also reaches a save in
            // progress; onDestroy, however, leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                error = false;
                this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                //continue [will broadcast error]
            }
        }
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels a loader or expander
            // that is still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this being set here before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so destroying the service does not cut a save
        // short.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A successful load also makes its playlist the shared one, so later EXPAND and SAVE intents
     * act on it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            Podcast24840_PlaylistManager.sharedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            Podcast24840_PlaylistManager.sharedPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status name tells receivers which step failed or was cancelled; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The field and the preferences entry are updated together; commit writes synchronously, so
     * readStatus elsewhere sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus(SP_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor = null;
        SharedPreferences sp = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored name is turned back into a
     * PlaylistStatus with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper cxw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cxw.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_KEY_STATUS)) {
                ps = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ps;
    }

    /**
     * Reads the persisted status, so it reports the last step written even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper cxw) {
        return(readStatus(cxw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cxw) {
        PlaylistStatus ps = readStatus(cxw);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cxw) {
        PlaylistStatus ps = readStatus(cxw);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Lets callers supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist sharedPlaylist) {
        Podcast24840_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Podcast24840_PlaylistManager.sharedPlaylist;
    }

}
