/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and can reject it when it is older than a maximum age. EXPAND builds a fuller
 * playlist from four string-array resources, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * static helpers in other components can check progress. Results go out as local broadcasts
 * carrying the filename, playlist id or status. The static currentPlaylist links the actions: LOAD
 * and EXPAND set it, and EXPAND and SAVE read it, while CANCEL is acted on in onStartCommand on
 * the main thread.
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

import static uk.dralarix.gospel.sermons.christian.podcasts.PlaylistStatus.*;

public class Podcast24941_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds the last status under the key "STATUS"; setStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager";

    /**
     * Intent actions handled in onHandleIntent; getActionPrefix returns the prefix these share
     * with the broadcast actions below.
     */
    private static final String LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.action.LOAD";
    private static final String EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.action.EXPAND";
    private static final String SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.action.SAVE";
    private static final String CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent back to listeners; ERROR and PLAYLIST_NOT_LOADED carry the
     * status name in the STATUS extra.
     */
    private static final String PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent extra keys; their prefix lacks the Podcast24941 part, so getActionPrefix does not
     * match them.
     */
    private static final String FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum age used by LOAD when the intent has no MAX_AGE_MILLISECS extra.
     */
    private static final long DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so a playlist set by LOAD or EXPAND is still there for a later EXPAND or SAVE while
     * the class stays loaded, and other classes reach it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the workers
     * that onHandleIntent assigns on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; sendErrorBroadcast and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Podcast24941_PlaylistManager() {
        super("Podcast24941_PlaylistManager");
    }

    //Creates an intent that loads a playlist from the given file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Podcast24941_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A maximum age of zero turns off the age check in loadPlaylist, so a load started with
        // this intent accepts a playlist of any age.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941.PlaylistManager.";
    }
//Load a playlist from the specified file. Returns null if it is older than the specified maximum age.
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // The age is measured from just before loading. For example, with maxAgeMillis 86,400,000
        // and a file stamped two days earlier, time becomes 172,800,000, the status becomes STALE
        // and null is returned. A negative age, meaning a timestamp in the future, is also stale.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here,
                // so it stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    time -= loader.timestamp;
                    // The age check applies only when maxAgeMillis is positive.
                    if (maxAgeMillis > 0 && (time < 0 || time > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                            setStatus(FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent makes
                            // it current and sends PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    //Read the last saved status of the playlist manager
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Takes a context so callers outside the service can check progress; a stored name that is
        // not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = UNKNOWN;
        if(preferences != null && preferences.contains("STATUS")){
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING, so receivers can tell failures apart; a null filename or id is left
        // out of the extras.
        intent.putExtra(STATUS, status.name());
        if(filename != null){
            intent.putExtra(FILENAME, filename);
        }
        if(playlistId != null){
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //Save the status of the playlist under the given key.
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes before returning, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }



    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // saves playlist to file
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            saved = true;
            // The new loader wraps the playlist and replaces the field, so onDestroy checks this
            // loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try{
                loader.save(this, filename);
            } catch(IOException e){
                saved = false;
                e.printStackTrace();
            }
        }
        if(saved){
            setStatus(SAVED);
            sendSavedBroadcast(filename);
        } else {
            setStatus(ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        writeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than a running instance's field, so they work
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so destroying the service does not
        // cut a save short; a running or pending load is marked CANCELLED.
        if(status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(LOAD.equals(action)) {
                // Set before the filename check, so a request with no filename goes from LOADING
                // to ERROR_LOADING.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // passes 0.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename)){
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a CANCEL arrived is dropped and reported as
                    // CANCELLED_LOADING.
                    if(cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))){
                        setStatus(CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if(playlist != null){
                        if(playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(FILENAME, filename);
                            playlistLoadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a load left at LOADING
                        // after its loader failed; the STATUS extra tells these apart.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if(EXPAND.equals(action)) {
                // Expansion starts from the static current playlist, so an earlier LOAD or EXPAND
                // must have set it; otherwise ERROR_EXPANDING is broadcast with no id.
                setStatus(EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if(playlist != null ){
                    String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this intent ran stops expansion here.
                    if(cancelled){
                        setStatus(CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if(playlist != null){
                        Resources resources = getResources();
                        if(resources != null){
                            // The new expander keeps the playlist's id and title, and because it
                            // is stored in a field, onStartCommand can cancel it while expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null) {
                                // carry the playlist's settings over to the expanded playlist
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            }

                        }
                    }
                    // Checked after expand returns, so a cancel during expansion outranks any
                    // playlist that was built.
                    if(expander != null && expander.isCancelled()){
                        setStatus(CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if(expandedPlaylist != null){
                        setStatus(EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and
                        // before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs on this same worker thread after the broadcast, moving the
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding){
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if(SAVE.equals(action)) {
                // SAVE writes whichever playlist is current at the moment this intent runs.
                setStatus(SAVING);
                Playlist playlist = Podcast24941_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if(CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before super queues the intent for
     * the worker, so a CANCEL takes effect while an earlier LOAD or EXPAND is still running
     * instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && CANCEL.equals(intent.getAction())){
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
