/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts whose actions all start with ACTION_PREFIX. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can poll progress through the static readStatus helpers. A successful load or
 * expansion publishes its playlist in the static loadedPlaylist slot, and later expand and save
 * requests work from that slot, so a load must succeed first. Cancel intents are caught in
 * onStartCommand on the main thread, so they can reach a job that is already running.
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

public class Podcast24814_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * updateStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker may still be inside load or save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so every later request this instance
     * handles sees it.
     */
    private volatile boolean cancelled;

    /**
     * Each full action is ACTION_PREFIX plus a suffix, for example ACTION_PREFIX + "action.LOAD".
     */
    private static final String ACTION_SUFFIX_LOAD_PLAYLIST =
            "action.LOAD";
    private static final String ACTION_SUFFIX_EXPAND_PLAYLIST =
            "action.EXPAND";
    private static final String ACTION_SUFFIX_SAVE_PLAYLIST =
            "action.SAVE";
    private static final String ACTION_SUFFIX_CANCEL_PLAYLIST_OP =
            "action.CANCEL";

    /**
     * Broadcast actions use the same prefix as the request actions.
     */
    private static final String BROADCAST_SUFFIX_PLAYLIST_LOADED =
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED  =
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_EXPANDED  =
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_SAVED  =
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_ERROR  =
            "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAXAGE =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the single "STATUS" key, written by writeStatusPref and read by
     * readStatus.
     */
    public static final String PREFS_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24814.PlaylistManager";
    private static final String ACTION_PREFIX =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24814.PlaylistManager.";

    /**
     * Static, so it outlives any one service instance; set just before a loaded or expanded
     * broadcast goes out, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;

    public Podcast24814_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Podcast24814_PlaylistManager");
    }

    /**
     * The field is set before the synchronous preference commit, so once this returns, both the
     * in-process value and the stored value match newStatus.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any age is
     * accepted; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + ACTION_SUFFIX_LOAD_PLAYLIST,
                null, context, Podcast24814_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAXAGE, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here rather than in a field initialiser because the service Context is only
        // usable after super.onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (action != null &&
                (getActionPrefix() + ACTION_SUFFIX_CANCEL_PLAYLIST_OP).equals(action)) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy, when it runs, cancels any loader or expander that is still pending or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING before anything is
     * written. Otherwise the playlist is wrapped in a new loader held in playlistFile, and the
     * status moves SAVING to SAVED, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile == null) return;

        try {
            playlistFile.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a running
     * service. A job that never finished leaves its in-progress status stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.LOADING ||
                lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.SAVING ||
                lastStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no STATUS key exists; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String valString;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return status;

        if (settings.contains("STATUS")) {
            valString = settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(valString);
        }

        return status;
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is stored before any
     * broadcast that follows it is sent.
     */
    private void writeStatusPref(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null) return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;

        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IOException. Cancel
     * and failure leave the status at LOADING for the caller to handle. Example: with maxAgeMillis
     * of one day (86,400,000) and a file stamped two days earlier, ageMillis is 172,800,000, which
     * exceeds the limit, so the result is STALE. A timestamp in the future gives a negative age
     * and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile == null)
            return playlist;

        try {
            // Taken before the load, so the time the load itself takes does not count towards the
            // file's age.
            long timeNow = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return playlist;
            }

            long timeLoad = playlistFile.timestamp;
            long ageMillis = timeNow - timeLoad;

            if (maxAgeMillis > 0 &&
                    (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistFile.getPlaylist(this);

            updateStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Runs on the single worker thread, one intent at a time, and chooses a branch by comparing
     * the full action string.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return; //exit if no work to do

        String action = intent.getAction();

        if ((getActionPrefix() + ACTION_SUFFIX_LOAD_PLAYLIST).equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives a one-day limit; createLoadIntent always sends 0, which means
            // no limit.
            long maxAge = intent.getLongExtra(EXTRA_MAXAGE,
                    DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after the load returns, so a cancel that arrives mid-load is reported as
            // CANCELLED_LOADING even if a playlist came back. A cancelled expander left over from
            // an earlier expand also counts.
            if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status sent here comes from loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
            // still LOADING if the loader failed.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() +
                        BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            else
                broadcastPlaylistLoaded(playlist, filename);
        }
        else if ((getActionPrefix() + ACTION_SUFFIX_EXPAND_PLAYLIST).equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a setCurrentPlaylist call during the expansion cannot change which
            // playlist is expanded.
            Playlist localPlaylist = loadedPlaylist; //copy reference
            Playlist remotePlaylist = null;

            if (localPlaylist != null) {

                String playlistId = localPlaylist.id;

                // 0 is not a valid resource ID, so getStringArray throws if any of these extras is
                // missing.
                int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = false;

                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // later rejects it with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources res;

                String[] filesArray, titlesArray, trackTypesArray;
                String[] descriptionsArray = null;

                // A cancel received before this point skips the expansion entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localPlaylist.id);
                }
                else if (localPlaylist != null &&
                        ((res = getResources()) != null)) {
                    // Stored in the field so a cancel intent or onDestroy can stop it during
                    // expand(); the image URL, author and category are copied across before
                    // building.
                    expander = new Playlist.PlaylistExpander(
                            localPlaylist.id, localPlaylist.title);
                    if (expander != null) {
                        filesArray = res.getStringArray(filesResource);
                        titlesArray = res.getStringArray(titlesResource);
                        descriptionsArray =
                                res.getStringArray(descriptionsResource);
                        trackTypesArray = res.getStringArray(trackTypesResource);
                        expander.imageUrl = localPlaylist.imageUrl;
                        expander.author = localPlaylist.author;
                        expander.category = localPlaylist.category;
                        remotePlaylist =
                                expander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                    }
                }

                // Returns before EXPANDED is set, so a cancelled expansion neither saves nor
                // replaces loadedPlaylist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (remotePlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and loadedPlaylist all get the expanded one.
                    AudioService.onPlaylistExpanded(remotePlaylist);
                    broadcastPlaylistExpanded(remotePlaylist);
                    // The save runs after the broadcast, so listeners see the expanded result
                    // before any SAVING or SAVED status.
                    if (saveAfter) savePlaylist(remotePlaylist, filename);
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ((getActionPrefix() + ACTION_SUFFIX_SAVE_PLAYLIST).equals(action)) {
            // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * The current playlist is set before sending, so a receiver that calls getCurrentPlaylist gets
     * the new one; only the id travels in the broadcast.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() +
                BROADCAST_SUFFIX_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A null playlist sends nothing; otherwise it behaves like the expanded broadcast, but the
     * filename is added.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist == null) return;

        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() +
                BROADCAST_SUFFIX_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() +
                BROADCAST_SUFFIX_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra comes from the field, so callers set it with updateStatus first; filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() +
                BROADCAST_SUFFIX_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A save in progress is left to finish. Otherwise a pending or running loader is marked
     * CANCELLED, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }
}
