/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent action in onHandleIntent. Each job records its progress through
 * setStatus, which keeps the status in a field and also writes it to a private SharedPreferences
 * file. That lets the static readStatus-based checks answer from any component, with no service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which later expand and save
 * requests read, so a load or setCurrentPlaylist must come first.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and expanding playlists.
 */
public class Podcast39669_PlaylistManager extends IntentService {
    
    /**
     * Every broadcast action shares this prefix; receivers must register for the full names built
     * from it below.
     */
    private final static String BROADCAST_ACTIONS_BASE = "uk.dralarix.gospel.sermons.christian.podcasts" + ".Podcast39669.PlaylistManager.broadcast.";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTIONS_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTIONS_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTIONS_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTIONS_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTIONS_BASE + "ERROR";

    /**
     * Request actions matched in onHandleIntent. CANCEL takes effect in onStartCommand, and when
     * it later reaches onHandleIntent it does nothing there.
     */
    static final String ACTION_LOAD_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL_ASYNC = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age for a load. A value of 0 or less turns off the age check in
     * loadPlaylist, and a missing extra defaults to MAX_PLAYLIST_AGE_MILLISECS.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared across the process. It holds the last successfully loaded or expanded playlist and is
     * the input to expand and save requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Default maximum age used when a load intent has no age extra: one day, 86,400,000 ms.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;  // 24 hours = 24 * 60 * 60 * 1000;

    // STATUS KEYS
    private final static String sp_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager";
    private final static String sp_STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread to
     * cancel work that onHandleIntent is running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager fbm;
    /**
     * Set by a cancel request and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string names the IntentService worker thread.
     */
    public Podcast39669_PlaylistManager() {
        super("Podcast39669_PlaylistManager");
    }

    /**
     * Prefix shared by all ACTION_ and BROADCAST_ACTION_ strings in this class.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.";
    }

    /**
     * Creates an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent that targets this service directly.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast39669_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the stale check, so a load started from this intent accepts the
        // file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. It returns null for a stale file, a missing file, an
     * IOException, or a loader that ends cancelled or failed. In that last case the status is left
     * as the caller set it. The time is read before loading, so load time is not counted in the
     * age. Example: with a maximum of 86,400,000 ms, a file stamped 90,000,000 ms before now is
     * STALE. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long fileAgeMaxMilliSeconds) {
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                // A cancelled or failed load falls through to return null without a status change.
                if (! storage.isCancelled() && ! storage.hasFailed()) {
                    long fileAgeMilliSeconds = now - storage.timestamp;

                    if (fileAgeMaxMilliSeconds > 0 && (fileAgeMilliSeconds < 0 || fileAgeMilliSeconds > fileAgeMaxMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist here, before the caller checks for
                    // cancellation and before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }

            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass and would otherwise be caught by the broader handler.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service. It
     * returns UNKNOWN when the key is absent. A stored string that names no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(sp_FILENAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(sp_STATUS)){
            s = PlaylistStatus.valueOf(sp.getString(sp_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    private void broadcastPlaylistSaved(String filename){
        Intent bci = new Intent();
        bci.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        bci.addCategory(Intent.CATEGORY_DEFAULT);
        bci.putExtra(EXTRA_FILENAME, filename);
        fbm.sendBroadcast(bci);
    }

    /**
     * Sends the current status name; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent bci = new Intent();
        bci.setAction(BROADCAST_ACTION_ERROR);
        bci.addCategory(Intent.CATEGORY_DEFAULT);
        bci.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) bci.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) bci.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        fbm.sendBroadcast(bci);
    }

    /**
     * commit writes synchronously, so other components reading the file see the new status before
     * the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences sp = this.getSharedPreferences(sp_FILENAME, Context.MODE_PRIVATE);

        if (sp != null){
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets a caller supply the playlist that expand and save requests will use, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast. An IOException ends the same way. On success the
     * status becomes SAVED and a saved broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && "".equals(filename) == false){
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {
                // While the status is SAVING, onDestroy leaves this saving loader alone.
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return; // SUCCESS !

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // OH DEAR - didn't save the list !
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored value move together.
     */
    private void setStatus(PlaylistStatus s){
        status = s;
        saveStatus(sp_STATUS, s);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * This and the next two checks read the persisted status, not a live service.
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    /**
     * onCreate runs before any onHandleIntent call, so fbm is set before the first broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain reference to the LocalBroadcastManager
        fbm = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running load, but never a save. It also cancels a pending or running
     * expand.
     */
    @Override
    public void onDestroy() {
        if (
            status != PlaylistStatus.SAVING /* ... don't cancel saving */ &&
            storage != null && ( storage.isPending() || storage.isRunning() ) /* ... but if you're loading, we can cancel the load */
        ) {
            // The loader is cancelled by setting its state directly.
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (
            expander != null && ( expander.isPending() || expander.isRunning() ) /* ... but if you're exanding, we can cancel the expand */
        ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // Cancellation is checked before the result. A cancel flagged after a
                    // successful load still lands here: AudioService has already received the
                    // playlist, but currentPlaylist is not updated.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bci = new Intent();
                            bci.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            bci.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only for a successful, uncancelled load.
                            currentPlaylist = playlist;
                            bci.putExtra(EXTRA_FILENAME, filename);
                            bci.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            fbm.sendBroadcast(bci);
                        }

                    } else {
                        // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING. It is
                        // still LOADING when the loader failed without throwing.
                        Intent bci = new Intent();
                        bci.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        bci.addCategory(Intent.CATEGORY_DEFAULT);
                        bci.putExtra(EXTRA_STATUS, status.name());
                        bci.putExtra(EXTRA_FILENAME, filename);
                        fbm.sendBroadcast(bci);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expands the current playlist, not one named by the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Podcast39669_PlaylistManager.currentPlaylist;

                Playlist newPlaylist = null;
                boolean saveExpandedPlaylist = false;
                // The four resource ids must each name a string array; they are passed to expand
                // in the order files, titles, descriptions, track types.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;

                if (playlist != null) {
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save is requested only when the extra is true and the filename is not empty.
                    // A null filename passes this test ("".equals(null) is false), and
                    // savePlaylist then reports ERROR_SAVING.
                    saveExpandedPlaylist = ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes id, title, description, author, image and
                            // category from the current playlist; the tracks come from the
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;

                                newPlaylist = expander.expand(
                                    resources.getStringArray(filesResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId)
                                ).build();
                            }
                        }
                    }

                    // Expander cancellation wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the expanded playlist.
                        // currentPlaylist switches to newPlaylist just below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent bci = new Intent();
                            bci.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            bci.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            bci.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            fbm.sendBroadcast(bci);
                        }

                        // Saving comes after the expanded broadcast, so the status runs EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        // error expanding the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                } else {
                    // error expanding the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist, so the error carries neither a filename nor an
                    // id.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, and it reports ERROR_SAVING if there is no
                // current playlist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL_ASYNC.equals(action)) {
                // see onStartCommand()

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a job that is
     * already running. The intent is still passed to super, which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL_ASYNC.equals(action)) {
                // Required if you want to cancel an in-progress load
                cancelled = true;

                if (storage != null){
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null){
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its cancel
                // checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
