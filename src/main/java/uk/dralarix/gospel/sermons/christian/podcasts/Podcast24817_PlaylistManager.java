/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND builds a larger playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can query
 * progress through the static isX helpers without holding a service instance. The resulting
 * playlist is kept in a static field shared with the rest of the app, and outcomes go out as local
 * broadcasts carrying the file name, playlist ID or status. CANCEL acts in onStartCommand on the
 * main thread by flagging the running loader or expander, and the worker checks those flags after
 * its current step returns.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24817_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; replaced by setCurrentPlaylist and by a
     * successful LOAD or EXPAND, and read by SAVE and EXPAND.
     */
    private static Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this same instance
     * takes its cancelled path; like the fields below it is shared between the main thread
     * (onStartCommand, onDestroy) and the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last saved under the STATUS preference and supplies the STATUS extra in
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24817_PlaylistManager() {
        super("Podcast24817_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age; without this extra onHandleIntent would default to one day.
     */
    static  Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.LOAD", (Uri)null, context, Podcast24817_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of the action and broadcast strings used throughout this class.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }


    /**
     * Reads the persisted status, so it reflects the latest setStatus of any service instance,
     * even one that has since stopped; returns UNKNOWN when nothing has been stored yet. Stored
     * values come from PlaylistStatus.name() in saveStatus, which valueOf maps back to the
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
        }

        return result;
    }

    /**
     * Returns the playlist only when it is fresh; otherwise returns null with the status set to
     * STALE, NOT_FOUND or ERROR_LOADING, or left at the caller's LOADING when the loader reports
     * cancellation or failure. The loader is kept in the field so onStartCommand and onDestroy can
     * cancel it while it runs.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before loading, so the age is measured from the moment the request
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return result;
                }

                // A non-positive max age accepts any saved playlist
                long age = now - this.loader.timestamp;
                // Example: maxAge 86,400,000 (one day) and a timestamp 7,200,000 ms before now
                // gives age 7,200,000, which is fresh; a timestamp later than now gives a negative
                // age and counts as stale.
                if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                    result = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent updates the
                    // static field.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }

                this.setStatus(PlaylistStatus.STALE);
                return result;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            this.setStatus(errorStatus);
        }

        return result;
    }

    /**
     * commit() blocks until the write finishes; every caller runs on the worker thread inside
     * onHandleIntent.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }

    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus("STATUS", newStatus);
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; file name and
     * playlist ID are added only when known, and receivers see a missing extra as null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.ERROR");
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

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets SAVING first so onDestroy leaves the loader alone during the write. A null playlist, a
     * null or empty file name, or an IOException all end in ERROR_SAVING plus an error broadcast;
     * success gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist toSave, String fileName) {
        if (toSave != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(toSave);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, (String)null);
    }

    /**
     * These checks read the persisted status rather than the field, so callers need only a
     * ContextWrapper, not the running service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean result;
        if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        boolean result;
        if (current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        boolean result;
        if (current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler broadcasts through this, and onCreate runs before the first
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless the status is SAVING, so a save
        // in progress is not interrupted here.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the intent has no max-age extra; createLoadIntent
                // always sets 0.
                long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, (String)null);
                    return;
                }

                Playlist loaded = this.loadPlaylist(fileName, maxAge);
                // Cancellation from any source wins over the result: the CANCEL flag, a cancelled
                // loader (also set by onDestroy), or a cancelled expander.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one.
                        playlist = loaded;
                        loadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }

                    // A null result without cancellation; the STATUS extra says why, e.g. STALE,
                    // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader itself failed.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, (String)null);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist already held in the static field, so a LOAD or
                // setCurrentPlaylist must come first; without one the request ends in
                // ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist current = playlist;
                if (current == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, (String)null);
                    return;
                }

                String playlistId = current.id;
                int saveAfterExpanding = 0;
                // Each resource ID defaults to 0 when absent; all four must name string arrays in
                // the app's resources for expansion to run.
                int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // Saving is requested only with SAVE_AFTER_EXPANDING true and a file name other
                // than the empty string; a missing (null) name still passes this test, and
                // savePlaylist then ends in ERROR_SAVING.
                if (!"".equals(fileName)
                        && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = 1;
                }

                Playlist expanded;
                // A CANCEL already received skips expansion entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, current.id);
                    expanded = null;
                } else if (current != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs so a CANCEL
                        // arriving meanwhile can reach it; description, author and image URL are
                        // copied over because the constructor takes only ID and title.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.description = current.description;
                            playlistExpander.author = current.author;
                            playlistExpander.imageUrl = current.imageUrl;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }

                // Checked after expand returns: a cancelled expansion is discarded and the static
                // playlist stays as it was.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                    return;
                }

                if (expanded != null) {
                    // AudioService is notified, then the static playlist is replaced before the
                    // PLAYLIST_EXPANDED broadcast, and only after that does the optional save run,
                    // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    playlist = expanded;
                    expandedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);

                    if (saveAfterExpanding != 0) {
                        this.savePlaylist(expanded, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                }
            } else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves whatever the static field holds; with no playlist set, savePlaylist
                    // reports ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(playlist, intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
                    return;
                }

                // Cancelling is handled in onStartCommand
                if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.CANCEL".equals(action)) {
                    return;
                }
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while the worker may still be
        // busy with an earlier intent; the volatile flags let that work see the cancel once its
        // current step returns.
        if (intent != null && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // onDestroy then repeats the loader and expander cancellation for anything still
            // running or pending.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued, which is why onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
