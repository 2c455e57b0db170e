/*
 * Runs playlist work on a single background worker, one queued intent at a time: loading a
 * playlist from a named file, expanding the current playlist with track data from string-array
 * resources, and saving it to a file. Each step records a status in a volatile field and in
 * private shared preferences through setStatus, so static helpers can check progress from other
 * components without a reference to the service. Results go out as local broadcasts carrying a
 * filename, playlist id or status name, and loaded or expanded playlists also go to AudioService
 * and into the static current playlist. A CANCEL request is caught in onStartCommand on the main
 * thread, sets a flag and cancels any active loader or expander, and the worker checks these after
 * its long steps. EXPAND and SAVE act on the current playlist, so a LOAD or setCurrentPlaylist has
 * to happen first.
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
 * IntentService calls onHandleIntent on one worker thread, while onStartCommand and onDestroy run
 * on the main thread, which is why the fields both sides touch are volatile.
 */
public class Podcast24793_PlaylistManager extends IntentService {

    /**
     * Matches the start of every action and broadcast string in this class, but not the extra
     * keys, which lack the Podcast24793 segment.
     */
    private final static String ACTION_PREFIX =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save, so onDestroy and a CANCEL request reach only the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a CANCEL sets it, it stays true for this service instance: later loads still run
     * loadPlaylist but then report CANCELLED_LOADING, and later expands report CANCELLED_EXPANDING
     * without building anything.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so they report whatever status was set just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;

    public Podcast24793_PlaylistManager() {
        super("Podcast24793_PlaylistManager");
    }

    /**
     * Without the max-age extra, onHandleIntent falls back to one day, so this builder is what
     * makes a load accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.LOAD", null,
                context, Podcast24793_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and its
     * timestamp passes the age check; otherwise it returns null and sets NOT_FOUND, STALE or
     * ERROR_LOADING, or leaves the status at LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the moment loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedTime = loader.timestamp;
                    long loadedAge = now - loadedTime;
                    // With maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
                    // now, loadedAge exceeds the limit and the result is STALE; a timestamp later
                    // than now gives a negative age, which is also STALE unless maxAgeMillis is
                    // zero or negative.
                    if ((maxAgeMillis <= 0) || ((loadedAge >= 0) && (loadedAge <= maxAgeMillis))) {

                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by saveStatus, so any component can see the worker's last
     * recorded step; it returns UNKNOWN when nothing has been written. Enum valueOf throws
     * IllegalArgumentException for a string that names no constant, and saveStatus writes only
     * name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes the status from the field, so callers call setStatus first; a null filename or id
     * leaves that extra out, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call in another component sees the new value as
     * soon as this returns.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = this.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE then act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast; success returns early, so the lines after the if run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so the save runs to
            // completion.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together, so broadcasts and the static checks
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last recorded step whether or
     * not the service is still running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lStatus = readStatus(contextWrapper);
        return (lStatus == PlaylistStatus.LOADING) || (lStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lStatus = readStatus(contextWrapper);
        return (lStatus == PlaylistStatus.SAVING) || (lStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(Podcast24793_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // An active load is stopped by setting the loader's state directly, while the expander is
        // told through cancel().
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS); // one day

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from the flag, the loader or the expander ends as CANCELLED_LOADING
                    // even when loadPlaylist returned a playlist, and then the current playlist is
                    // not replaced.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent otherIntent = new Intent();
                                otherIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                otherIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                                otherIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(otherIntent);
                            }
                        } else {
                            // The status extra here is NOT_FOUND, STALE or ERROR_LOADING, or still
                            // LOADING after a cancelled or failed loader.
                            Intent otherIntent = new Intent();
                            otherIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            otherIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", this.status.name());
                            otherIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(otherIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = Podcast24793_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    int filesResId =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitleResId =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionResId =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null filename lets the flag
                    // through, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // When a CANCEL arrived earlier, the expansion is not attempted at all.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylistId,
                                    oldPlaylist.title);
                            if (expander != null) {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions, types.
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(trackTitleResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                // Carries the old playlist's folder into the expander before
                                // expand and build run.
                                expander.path = oldPlaylist.folder;
                                playlist = expander.expand(trackFiles, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any playlist it built, so nothing
                    // is published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                            // EXPANDED is recorded before AudioService and listeners hear of the
                            // playlist; a following save then moves the status on to SAVING and
                            // SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                                AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent otherIntent = new Intent();
                                otherIntent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                otherIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(otherIntent);
                            }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static current playlist holds, which a load, an expand or
                // setCurrentPlaylist set.
                setStatus(PlaylistStatus.SAVING);
                String filename =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
