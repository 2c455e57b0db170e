/*
 * Loads, expands and saves a podcast playlist on an IntentService worker thread, one queued Intent
 * at a time, and reports each outcome through local broadcasts. LOAD reads a saved file into the
 * static current playlist. EXPAND rebuilds the current playlist from string-array resources named
 * by the Intent and can then save it, and SAVE writes the current playlist to a file. Each step
 * records its status both in a volatile field and in private SharedPreferences, so static helpers
 * can check progress from other components. CANCEL is acted on in onStartCommand, before it
 * reaches the queue, by flagging the service and any live loader or expander.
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
 * Requests run one by one on a single background thread, while onStartCommand and onDestroy run on
 * the main thread; the fields both sides touch are volatile so the worker sees writes made there.
 */
public class Podcast24823_PlaylistManager extends IntentService {

    /**
     * Holds the last status given to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so only receivers in this process get
     * them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it,
     * EXPAND and SAVE read it, and getCurrentPlaylist exposes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load or save, and kept as a field so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Created for each expansion and kept afterwards, so a later LOAD on this instance also sees
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD request for the given file with a maximum age of 0, which makes loadPlaylist
     * skip the staleness check; without that extra the age limit would default to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Podcast24823_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                playlistFileName);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Podcast24823_PlaylistManager() {
        super("Podcast24823_PlaylistManager");
    }

    /**
     * Shared prefix for action and broadcast names; onHandleIntent and onStartCommand match
     * actions by adding suffixes to it.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
     * or failed. Stale, missing and unreadable each leave a matching status for the caller's
     * broadcast. On success it sets FRESH and passes the playlist to AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // This local shadows the status field; only the catch branches assign it, and
            // setStatus then copies it into the field.
            PlaylistStatus status;
            try {
                // Taken before loading, so the file's age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.load(Podcast24823_PlaylistManager.this,
                        playlistFileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long lastSaveTimeMilliSecs = playlistLoader.timestamp;
                    long ageMilliSecs = now - lastSaveTimeMilliSecs;
                    // With the one-day default of 86,400,000 ms, a file saved 90,000,000 ms ago is
                    // stale, and so is one whose save time lies in the future, since its age is
                    // negative. A limit of 0 or less accepts any age.
                    if (maxAgeMilliSecs > 0L
                            && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(Podcast24823_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Returns the status last committed by saveStatus, or UNKNOWN if none was stored. valueOf
     * throws for a name that is not a PlaylistStatus constant, and saveStatus avoids that by
     * storing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sent after a successful save and carries only the file name.
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", playlistFileName);

        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Reports the status field, so callers set the failure status first; the file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null)
            localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", playlistFileName);
        if (playlistId != null)
            localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, a readStatus call from another
     * component sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * onHandleIntent calls this before each LOADED or EXPANDED broadcast, so receivers that call
     * getCurrentPlaylist get the new playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends with ERROR_SAVING and an error broadcast.
     * Otherwise a new loader writes the playlist, and an IOException falls through to the same
     * error path.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            // While the status is SAVING, onDestroy leaves this loader alone instead of marking it
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Podcast24823_PlaylistManager.this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Keeps the field and the stored copy in step; this is the only place the status field is
     * assigned.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the stored status, not the field, so they work from any component
     * that holds a Context, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, so onDestroy does not mark a save in progress
        // as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending()
                    || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is pending or running is cancelled, whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles one queued request; each branch sets a final status and broadcasts its result before
     * returning. A CANCEL that reaches the queue does nothing here, since onStartCommand has
     * already handled it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String playlistFileName;

        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before the file name is checked, so readers see LOADING even for a request
                // that then fails.
                setStatus(PlaylistStatus.LOADING);
                playlistFileName = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day age limit; createLoadIntent always sends 0,
                // which turns the limit off.
                long playlistMaxAgeMilliSecs = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    playlist = loadPlaylist(playlistFileName, playlistMaxAgeMilliSecs);
                    // A CANCEL that arrived during loading takes priority over whatever
                    // loadPlaylist returned.
                    if (!cancelled) {
                        if (playlistLoader != null) {
                            if (playlistLoader.isCancelled()) {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(playlistFileName, null);
                                return;
                            }
                        }
                        // Checks the expander left by any earlier EXPAND on this instance, so a
                        // cancelled expansion also turns this load into CANCELLED_LOADING.
                        if (playlistExpander != null) {
                            if (playlistExpander.isCancelled()) {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(playlistFileName, null);
                                return;
                            }
                        }
                        // Null here means stale, not found, unreadable or failed. The NOT_LOADED
                        // broadcast below carries the status loadPlaylist left, which is still
                        // LOADING when the loader failed without an exception.
                        if (playlist != null) {
                            if (playlist != null) {
                                Playlist LoadedPlaylist = playlist;
                                Intent localIntent = new Intent();
                                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory("android.intent.category.DEFAULT");
                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                Podcast24823_PlaylistManager.setCurrentPlaylist(LoadedPlaylist);
                                localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", playlistFileName);
                                localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", LoadedPlaylist.id);

                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", playlistFileName);

                            broadcaster.sendBroadcast(localIntent);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }
                } else {
                    // A null or empty file name is reported as a loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                // Expansion works on whatever a LOAD or an earlier EXPAND stored; with no current
                // playlist the request ends as ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                String unexpandedPlaylistId = null;
                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Each resource-id extra that is missing reads as 0.
                    int trackFilenamesResId = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitlesResId = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionsResId = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFileName = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                    // An empty file name turns off saving. A null name still passes this test, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName)
                            && intent.getBooleanExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    playlist = null;
                    // A cancelled expansion still goes through the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (unexpandedPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The id and title are copied at construction and the other metadata
                            // fields below, so the expanded playlist keeps the source playlist's
                            // details while expand takes the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.title
                            );
                            if (playlistExpander != null) {
                                String[] trackFilenames = resources.getStringArray(
                                        trackFilenamesResId);
                                String[] trackTitles = resources.getStringArray(
                                        trackTitlesResId);
                                String[] trackDescriptions = resources.getStringArray(
                                        trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.category = unexpandedPlaylist.category;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                playlist = playlistExpander.expand(
                                        trackFilenames,
                                        trackTitles,
                                        trackDescriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    // This also catches a CANCEL that arrived while expand was running.
                    if (playlistExpander != null) {
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                            return;
                        }
                    }
                    // After success the order is: status, AudioService, current playlist and
                    // broadcast, then the optional save, which sets its own SAVING and then SAVED
                    // or ERROR_SAVING status.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            Podcast24823_PlaylistManager.setCurrentPlaylist(playlist);
                            localIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    return;
                } else {
                    // Reached when there was no current playlist to expand; the id is then null,
                    // so the error broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING with this file name.
                setStatus(PlaylistStatus.SAVING);
                playlistFileName = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFileName);
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation was already applied in onStartCommand, so nothing remains to do
                // here.
                return;
            }
        }
    }

    /**
     * Runs on the main thread as soon as a request arrives, unlike onHandleIntent, so a CANCEL can
     * reach a load or expansion already in progress; the intent is still handed to the queue
     * afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
