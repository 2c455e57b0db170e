/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. Each stage is recorded as a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static query methods can check progress
 * without a service instance. Results go out as LocalBroadcastManager broadcasts and through the
 * static currentPlaylist, which successful loads and expansions replace and which EXPAND and SAVE
 * read. A CANCEL intent is caught in onStartCommand on the main thread, so it can reach work
 * already running.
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
 * Loads, expands and saves playlists in the background.
 */
public class Podcast39494_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true only by a CANCEL in onStartCommand on the main thread; volatile so the worker
     * thread sees it. Nothing here resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the latest expander so onStartCommand and onDestroy can cancel it from another thread
     * while expand runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the latest loader, whether from a load or a save, so cancellation on another thread
     * can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared across service instances and with the rest of the package; replaced
     * on a successful load or expand or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast39494_PlaylistManager() {
        super("Podcast39494_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check and accept a file
     * of any age; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.LOAD",
                null, context, Podcast39494_PlaylistManager.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Shared prefix of the action and broadcast strings used below, so receivers can build the
     * same names.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the loader finishes uncancelled, unfailed and not stale;
     * otherwise returns null and the status gives the reason: STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING when the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    // With maxAgeMillis 86,400,000 (one day) and a file written two days ago, age
                    // is 172,800,000, which is over the limit, so the result is STALE and null; a
                    // timestamp in the future gives a negative age and is also stale.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the fresh playlist before onHandleIntent
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus persisted, returning UNKNOWN if it was never written. The
     * preferences name must match the one in saveStatusPref. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String key = "STATUS";

        SharedPreferences prefs = context
                .getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(key)) {
            String value = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }

        return result;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name so receivers can tell which stage failed; the file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus from any component sees the
     * new value once this returns.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING without creating a loader.
     * Otherwise status is SAVING during the write and then SAVED or ERROR_SAVING, each followed by
     * a broadcast. Replacing this.loader here is what lets onDestroy skip cancelling while status
     * is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                	loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is set first because the broadcasts that follow read it; the persisted copy serves
     * the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so these checks work from any component without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager =  LocalBroadcastManager.getInstance(this);
    }

    /**
     * Leaves the loader alone while status is SAVING, so a write in progress is not marked
     * cancelled; loads and expansions still running are cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander !=  null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }

        // Gets data from the incoming Intent
        String action = workIntent.getAction();

        // Loads the playlist in fileName
        // Broadcasts PLAYLIST_LOADED on success, PLAYLIST_NOT_LOADED or ERROR on failure

        if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.LOAD".equals(action)) {
            // Persisted before anything else, so isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String fileName = workIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
            long maxAgeMillis = workIntent.
                    getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            DateUtils.DAY_IN_MILLIS);

            if ((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after loading, so a CANCEL that arrived during the load turns any result
                // into CANCELLED_LOADING. The expander check also catches an expander left
                // cancelled by an earlier EXPAND in this instance.
                if (!cancelled // user hit cancel?
                        && ((loader == null) || !loader.isCancelled()) // had been interrupted?
                        && ((expander == null) || !expander.isCancelled())) {
                    // A null playlist here means loadPlaylist already set a reason status, which
                    // the broadcast below carries.
                    if (playlist == null) {
                        // failed to load
                        Intent failIntent = new Intent();

                        failIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
                        failIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(failIntent);
                    } else {
                        if (playlist != null) {
                            // success
                            Intent succeedIntent = new Intent();

                            succeedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            succeedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            succeedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                            succeedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(succeedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }
        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.EXPAND".equals(action)) {
        	// Expands the current playlist with tracks from string array resources
        	// Broadcasts PLAYLIST_EXPANDED on success, ERROR on failure

            setStatus(PlaylistStatus.EXPANDING);

            // Local snapshot, so a setCurrentPlaylist from another thread cannot change the
            // playlist halfway through expanding.
            Playlist currentPlaylist = Podcast39494_PlaylistManager.currentPlaylist;
            Playlist expanded = null;
            String playlistId = null;
            String fileName;
            // Stays false when FILENAME is the empty string; a null file name still reads the
            // flag, and savePlaylist then reports ERROR_SAVING.
            Boolean saveAfterExpanding = false;

            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;

                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = workIntent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",0);
                int titlesResId = workIntent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = workIntent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = workIntent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                fileName = workIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                if (!"".equals(fileName)) {
                    saveAfterExpanding = workIntent.getBooleanExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // A CANCEL received before expansion starts is reported with the current
                // playlist's id, and no expander is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so a CANCEL on the main thread
                        // can reach it.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The constructor takes only id and title, so author and description
                            // are copied over here.
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expanded = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
            } else {
                // Without a current playlist there is nothing to expand; the error carries neither
                // file name nor playlist id, and the method returns early.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Cancellation takes priority over a built result, so a cancelled expansion is never
            // published.
            if ((expander != null) && expander.isCancelled()) {
                // playlist is not null, but expanding was cancelled before it completed
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                // success
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist before it replaces currentPlaylist
                // and PLAYLIST_EXPANDED is broadcast.
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent succeedIntent = new Intent();

                    succeedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    succeedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast39494_PlaylistManager.currentPlaylist = expanded;
                    succeedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                            expanded.id);

                    broadcastManager.sendBroadcast(succeedIntent);
                }

                // Runs after the expanded broadcast; savePlaylist then sends its own
                // PLAYLIST_SAVED or ERROR broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, fileName);
                }
            } else {
                // Reached when no playlist was built without a cancel, for example when
                // getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the current playlist to fileName
            // Broadcasts PLAYLIST_SAVED on success, ERROR on failure

            setStatus(PlaylistStatus.SAVING);

            // SAVE always writes the static current playlist; a null one ends in ERROR_SAVING
            // inside savePlaylist.
            Playlist playlist = currentPlaylist;

            String fileName = workIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");;

            savePlaylist(playlist, fileName);
        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing to do
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. The CANCEL intent is still passed to super and later reaches onHandleIntent, which
     * ignores it. stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
