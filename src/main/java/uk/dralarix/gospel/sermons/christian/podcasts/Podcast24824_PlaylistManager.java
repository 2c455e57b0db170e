/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a new playlist from the currently loaded one plus four
 * string-array resources. SAVE writes the loaded playlist to a file. Each outcome is sent as a
 * LocalBroadcastManager broadcast and recorded as a PlaylistStatus, both in a volatile field and
 * in private SharedPreferences, which the static readStatus helpers read. LOAD and EXPAND put
 * their result in the static loadedPlaylist that EXPAND and SAVE start from, while a CANCEL intent
 * acts at once from onStartCommand on the main thread.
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

public class Podcast24824_PlaylistManager extends IntentService {
    private static final String prefix = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String extraPrefix = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
    /**
     * Private preferences file that holds the last status under KEY_STATUS, so readStatus can see
     * it from any component, even after this service has stopped.
     */
    private static final String PREF_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = prefix + "action.LOAD";
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    /**
     * FILENAME travels in LOAD, EXPAND and SAVE requests and in most broadcasts; STATUS always
     * carries a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = extraPrefix + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * Creates an intent that loads the playlist without a maximum age.
     * @param context
     * Android Context
     * @param filename
     * name of saved playlist (serialised object) file in internal storage
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Podcast24824_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without
        // this extra gets the one-day default.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return load;
    }

    /**
     * Keeps the new loader in the loader field so onStartCommand and onDestroy can cancel it.
     * Returns the playlist only when the load neither failed nor was cancelled and the saved
     * timestamp is recent enough; otherwise it returns null and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long currTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load throws nothing and sets no status here, so the status
                // stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = currTime - loader.timestamp;
                    // A max age of 0 or less accepts any age. Example with one day (86,400,000
                    // ms): a file saved two hours earlier gives diff 7,200,000 and is FRESH. One
                    // saved 25 hours earlier, or stamped in the future so diff is negative, is
                    // STALE and not returned.
                    if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Here we store the loaded playlist so that other
     * components can access it, including from outside
     * this class.
     */
    private static Playlist loadedPlaylist;

    /**
     * @return
     * The already-loaded playlist, or null if no playlist is
     * already loaded.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Places a playlist where EXPAND and SAVE will look for it; being static, it outlives any
     * single service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Shared between onStartCommand on the main thread and onHandleIntent on the worker thread,
     * hence volatile. Nothing in this class clears cancelled, so after a CANCEL every later LOAD
     * or EXPAND handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sends the current status name, so callers set the status first. Filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistNotLoaded = new Intent();
        playlistNotLoaded.setAction(BROADCAST_ERROR);
        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistNotLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistNotLoaded);
    }

    /**
     * Assigned in onCreate, so the broadcast helpers work only once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new PlaylistLoader held in loader, which onDestroy leaves alone
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader =
            new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            // In case of error, don't retry.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Actions and broadcasts begin with this value, but extras use extraPrefix, so this prefix
     * does not match extra keys.
     */
    public static String getActionPrefix() {
        return prefix;
    }

    /**
     * Each new instance starts at UNKNOWN. broadcastError reads this field, so it must hold the
     * outcome being reported.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every change is also written to preferences, so the static readers follow each step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * IntentService handles queued intents one at a time, in arrival order, on a worker thread
     * with this name.
     */
    public Podcast24824_PlaylistManager() {
        super("Podcast24824_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect even while an earlier intent is still in onHandleIntent.
        if (intent != null && ((ACTION_CANCEL.equals(intent.getAction())))) {
            cancelled = true;
            if (loader != null) {
                // The loader is flagged by setting its state directly; loadPlaylist and
                // onHandleIntent see it through isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write in progress can finish; an
        // expander still running or pending is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // The status becomes LOADING before the filename is checked, so
                // isLoadingOrExpanding reports true from this point.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading: a cancel that arrives during the load overrides whatever
                // loadPlaylist returned, even a good playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Store the playlist and broadcast it
                    if (playlist != null) {
                        final Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static slot is set before the broadcast goes out, so receivers can
                        // fetch the playlist through getCurrentPlaylist.
                        loadedPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    final Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader reported failure without throwing.
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND starts from the static loaded playlist, so a LOAD or setCurrentPlaylist
                // must have succeeded earlier.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                String playlistId = playlistToExpand.id;

                // Each id must name a string-array resource; the default 0 is not a valid id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the flag set savePlaylist is reached
                // and reports ERROR_SAVING. An empty filename skips saving.
                boolean saveAfterExpanding =
                    (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Resources resources;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    playlist = null;
                } else if (playlistToExpand == null
                        || (resources = getResources()) == null) {
                    playlist = null;
                } else {
                    // The expander takes the loaded playlist's id and title, and the lines below
                    // copy its description, image URL, author and category onto it.
                    expander =
                        new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                    if (expander != null) {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlistToExpand.description;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        expander.author = playlistToExpand.author;
                        expander.category = playlistToExpand.category;
                        // expand runs on this worker thread, and expander.cancel() from
                        // onStartCommand or onDestroy can cut it short.
                        playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }

                // A cancel during expand wins over the result, and nothing is stored, broadcast or
                // saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expanded playlist before it replaces the static
                    // one and is broadcast.
                    AudioService.onPlaylistExpanded(playlist);

                    // Store the expanded playlist and broadcast it
                    if (playlist != null) {
                        final Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // Saving comes after the broadcast, so receivers get EXPANDED before the
                    // status moves to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the static slot at this moment, which may be a loaded or an
                // expanded playlist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
            getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, which for setStatus calls
                // made from onHandleIntent is the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Try to load the current status from SharedPreferences
     */
    static boolean isExpanding(ContextWrapper context) {
        // Shows the last value written by setStatus, which stays in preferences after the service
        // has stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Try to load the current status from SharedPreferences
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Try to load the current status from SharedPreferences
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
