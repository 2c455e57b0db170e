/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept both in a volatile field and in private shared preferences,
 * so other components can poll it through readStatus and the isX helpers without a reference to
 * the service. LOAD reads a file through Playlist.PlaylistLoader and publishes the result in the
 * static currentPlaylist; EXPAND builds a new playlist from four string-array resources on top of
 * currentPlaylist and can then save it; SAVE writes currentPlaylist out. Each outcome is reported
 * by a local broadcast whose action starts with getActionPrefix().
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
 * Loads, expands and saves playlists.
 */
public class Podcast24783_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with
     * setCurrentPlaylist/getCurrentPlaylist. EXPAND and SAVE both read it, so running either
     * before a successful LOAD or setCurrentPlaylist finds null and ends in ERROR_EXPANDING or
     * ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError sends its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, not locals, so onStartCommand and onDestroy can flag the running loader or
     * expander as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never reset in this class, so once it is set every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcaster;

    public Podcast24783_PlaylistManager() {
        super("Podcast24783_PlaylistManager");
    }

    /**
     * A MAX_AGE of 0 makes loadPlaylist skip the age check, so the file is accepted however old.
     * An intent without that extra gets one day instead, from the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Podcast24783_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /* -------------------------------------------------------------------- */
    /* ------------------------- Public functions ------------------------- */
    /* -------------------------------------------------------------------- */

    public static String getActionPrefix() {
        // Prefix for every action and broadcast name; the extra keys use a different prefix, so
        // they cannot be built from this.
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.";
    }

    /* -------------------------------------------------------------------- */
    /* ----------------------- Own package functions ---------------------- */
    /* -------------------------------------------------------------------- */

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. Enum valueOf accepts only an exact
        // constant name, which holds here because writeStatusPref stores status.name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager", Context.MODE_PRIVATE);
        if (settings!=null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows, and a receiver calling readStatus sees it.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager", MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always use this rather than assigning the field, so the field and the stored preference do
     * not drift apart.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    /**
     * Returns a playlist only when the load finishes, is neither cancelled nor failed, and passes
     * the age check; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed load that throws nothing leaves the caller's LOADING in place. The
     * loader is stored in the field before load() so a CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader!=null) {
            try {
                // Taken before the load, so time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. Example:
                    // maxAge 86,400,000 and a file 25 hours old gives fileAge = 90,000,000, which
                    // is STALE.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent replaces
                    // currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename skips writing and gives ERROR_SAVING plus an
     * error broadcast with only the filename. Success gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy leaves the loader alone while status is SAVING,
            // but a CANCEL in onStartCommand still flags it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null)
                return;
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
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE acts on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // convenience methods

    static boolean isExpanding(ContextWrapper context) {
        // These read the stored status, not an instance field, so they give the last state written
        // by whichever instance ran last.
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

    /* -------------------------------------------------------------------- */
    /* ---------------------- Public instance functions ------------------- */
    /* -------------------------------------------------------------------- */

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load by setting its state directly, skipping it during a
        // save; a pending or running expand is cancelled too.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!=null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ((getActionPrefix()+"action.LOAD").equals(action)) {
            // Set before the filename check, so isLoadingOrExpanding reports true at once even for
            // a request that will fail.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is missing; createLoadIntent passes 0, meaning no
            // limit.
            final long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked before the result, so a playlist that loaded before a CANCEL arrived is
                // discarded. A still-cancelled expander left from an earlier EXPAND also makes
                // this LOAD count as cancelled.
                if (cancelled || (loader!=null && loader.isCancelled()) ||
                        (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING if the loader failed without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist =  null;
            // Local snapshot of the static, so the expansion and the ownerId in its broadcasts use
            // one playlist even if setCurrentPlaylist runs meanwhile.
            Playlist currentPlaylist =  this.currentPlaylist;
            String ownerId = null;
            if (currentPlaylist!=null) {
                ownerId = currentPlaylist.id;
                // Each resource id defaults to 0; Resources.getStringArray throws
                // NotFoundException for an id it cannot find, so the caller must supply all four.
                int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // A missing filename gives null, and !"".equals(null) is true. So
                // SAVE_AFTER_EXPANDING=true with no filename still calls savePlaylist, which then
                // reports ERROR_SAVING after a successful expand.
                boolean saveAfterExpanding = !"".equals(saveFile) &&
                        intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    playlist = null;
                    broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist==null) {
                    playlist = null;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.category = currentPlaylist.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel during expand wins even when a playlist
                // was built.
                if (expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ownerId);
                }
                else if (playlist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist. The shared field is
                    // replaced just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after AudioService is notified and before the broadcast goes
                        // out.
                        Podcast24783_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING, and receivers get a second broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, ownerId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ((getActionPrefix()+"action.SAVE").equals(action)) {
            // Set even when savePlaylist will reject its input and switch straight to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Sends the current status field as STATUS, so callers must call setStatus first; every caller
     * in this class does. FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null)
            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        if (playlistId!=null)
            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL takes effect while an
     * earlier request is still busy on the worker. The CANCEL intent is still queued and later
     * ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent,flags,startId);
        final String action = intent.getAction();
        if ((getActionPrefix()+"action.CANCEL").equals(action)) {
            cancelled = true;
            if (loader!=null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander!=null)
                expander.cancel();
            // Stopping the service also triggers onDestroy, which cancels again whatever is still
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
