/*
 * Runs playlist load, expand and save jobs in a background service started by intents, and reports
 * each outcome through local broadcasts. onHandleIntent dispatches each queued intent to
 * loadPlaylist, the expander or savePlaylist; setStatus records progress both in a field and in
 * private preferences, so the static query methods can read it from any context. A loaded or
 * expanded playlist is kept in a static field shared by every instance and passed to AudioService.
 * Cancel intents are caught in onStartCommand, which sets flags that the worker checks once a step
 * returns.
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

public class Podcast24943_PlaylistManager extends IntentService {

    public Podcast24943_PlaylistManager() {
        super("Podcast24943_PlaylistManager");
    }

    /**
     * Builds a load request whose maximum age is 0, which loadPlaylist treats as no age limit, so
     * a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every broadcast action is this prefix followed by one of the BROADCAST_ACTION suffixes, so
     * receivers must register the joined string.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough; otherwise it returns null. The time is taken before loading, so age = now -
     * timestamp. For example, with maxAgeMillis 86,400,000 and a file stamped two days earlier,
     * age is 172,800,000, so the status becomes STALE and null is returned. A timestamp later than
     * now gives a negative age, which also counts as stale. A cancelled or failed load sets no
     * status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled from
        // another thread.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask == null) return null;
        //noinspection ConstantConditions
        if (true) {
            try {
                long now = System.currentTimeMillis();
                fileTask.load(this, fileName);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long age = now - fileTask.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so components outside this service can query
     * progress. If the key is absent it returns UNKNOWN. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            String statusKey = "STATUS";
            if (prefs.contains(statusKey)) {
                String statusStr = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast carries the current status field, so callers must call setStatus before this.
     * Null file names and ids are simply left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same preference file name as readStatus; the two must match or readers will only
     * ever see UNKNOWN.
     */
    private void putStatus(String statusKey, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so by the time setStatus returns, readStatus on
                // another thread sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code seed the shared playlist that an EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an error
     * broadcast, without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to be written; it replaces fileTask, so a later cancel or
        // destroy acts on this save.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) return;
        //noinspection ConstantConditions
        if (true) {
            try {
                fileTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field used by broadcasts and the
     * persisted copy used by readStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is not marked cancelled while the status is SAVING, so a save in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isRunning() || fileTask.isPending()) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }
            }
        }

        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. LOAD, EXPAND and SAVE each set a starting
     * status, and every exit path ends with a success or error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Playlist playlist;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            playlist = loadPlaylist(fileName, maxAgeMillis);
            // The cancel checks come after the load returns, because a cancel arriving mid-load
            // only flips flags. The global flag is checked as well, since it stays true for the
            // rest of this instance's life once set.
            if (cancelled ||
                    (fileTask != null && fileTask.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared one before receivers are told, so
                        // a receiver calling getCurrentPlaylist sees it.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
            }
            else {
                // Reached on a stale, missing, failed or cancelled-by-loader file. The status
                // extra tells them apart, and a failed load still reports LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            playlist = null;
            // The expansion starts from the shared playlist, so a LOAD or setCurrentPlaylist must
            // have run first; otherwise the request ends with ERROR_EXPANDING.
            Playlist sharedPlaylist = getCurrentPlaylist();
            
            if (sharedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sharedPlaylist.id;
            // All four array resource ids default to 0 when absent. getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must supply
            // every one.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving only happens when the flag is set and the name is not empty. A null name
            // still passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean serialise = !"".equals(fileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sharedPlaylist.id);
            }
            else if (sharedPlaylist != null){
                Resources res = getResources();
                if (res != null) {

                    // The new playlist keeps the shared one's id, title, author, image and
                    // description; only the tracks come from the resource arrays.
                    expandTask = new Playlist.PlaylistExpander(
                            sharedPlaylist.id,
                            sharedPlaylist.title);
                    if (expandTask != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expandTask.author = sharedPlaylist.author;
                        expandTask.imageUrl = sharedPlaylist.imageUrl;
                        expandTask.description = sharedPlaylist.description;
                        playlist = expandTask.expand(files, titles, descriptions, trackTypes)
                                .build();

                    }
                }
            }

            // The expander can be cancelled from onStartCommand while expand runs, so its flag is
            // checked after it returns.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {

                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist; sharedPlaylist is
                // replaced with it below.
                AudioService.onPlaylistExpanded(playlist);
                // The shared field is replaced after AudioService is told and before the broadcast
                // goes out.
                Intent broadcastIntent;
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast24943_PlaylistManager.sharedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // The save reuses this worker pass, so the final status is SAVED or ERROR_SAVING
                // rather than EXPANDED.
                if (serialise) {
                    savePlaylist(playlist, fileName);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The shared playlist is saved under the given name; savePlaylist handles a null
            // playlist or name.
            setStatus(PlaylistStatus.SAVING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            //Handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, not after queued jobs, so a cancel can
     * reach a job already running on the worker thread. The cancel intent is still queued through
     * super and is ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action  = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stops the service without waiting for queued intents, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because the worker thread writes these fields and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors.
     */
    private static Playlist sharedPlaylist;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Only ever set to true, never reset.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Preference key used by putStatus; readStatus uses the same literal.
     */
    private static final String STATUS = "STATUS";

    /**
     * Full action strings matched in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943.PlaylistManager.action.CANCEL";

    // appended to getActionPrefix()
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extras read from requests and written into broadcasts; senders and receivers must use these
     * exact keys.
     */
    private static final String EXTRA_FILENAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra that makes an EXPAND request save the result to EXTRA_FILENAME afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
