/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through LocalBroadcastManager. onHandleIntent dispatches by
 * action to the handleAction methods, which share the loader and expander fields, the static
 * current playlist, and a status that is kept both in a volatile field and in private
 * SharedPreferences, so other components can poll it with readStatus and the is... helpers. A
 * cancel intent is acted on in onStartCommand on the main thread: it flags the running loader or
 * expander and stops the service, and the worker checks those flags when a load or expansion
 * returns. Expanding and saving work on the current playlist, so a load or a setCurrentPlaylist
 * call must come first.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results with local broadcasts.
 */
public class Podcast24830_PlaylistManager extends IntentService {

    /**
     * Action names, broadcast names and the preferences file name are all built on this prefix,
     * while extras use the different extraPrefix below, so senders and receivers must use these
     * constants rather than rebuild the strings.
     */
    private static final String actionPrefix = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.";
    private static final String extraPrefix = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";

    // actions this service handles
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT, so a receiver's filter must match the action
     * and accept that category.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

    private static final String ERROR_BROADCAST = actionPrefix + "broadcast.ERROR";

    private static final String STATUS_EXTRA = extraPrefix + "extra.STATUS";
    private static final String FILENAME_EXTRA = extraPrefix + "extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = extraPrefix + "extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = extraPrefix + "extra.TITLES_RES_ID";
    private static final String FILES_RES_ID_EXTRA = extraPrefix + "extra.FILES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives a single service instance; an IntentService stops once its queue is
     * empty, and a later expand or save request still finds the playlist from the last load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Drops the trailing dot of actionPrefix, so the preferences file is named
     * "...PlaylistManager" rather than "...PlaylistManager.".
     */
    private static final String sharedPreferencesName = actionPrefix.substring(0, actionPrefix.length() - 1);
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel intent and read by the worker; it is never cleared, so it
     * stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; setStatus is the only writer and keeps this field and the persisted value
     * in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24830_PlaylistManager() {
        super("Podcast24830_PlaylistManager");
    }

    public static String getActionPrefix() { return actionPrefix; }

    /**
     * Creates an intent that asks this service to load the playlist saved in the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist, which compares ages only
        // when the limit is above zero, so the one-day default in onHandleIntent never applies to
        // these intents.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24830_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // Adds category
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is always included, but the filename and playlist id only when
     * non-null, so receivers should test for those extras before reading them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        // Adds category
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if ((filename != null) ) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if ((playlistId != null) ) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, missing or
     * unreadable; the cancelled and failed cases leave the status as the caller set it, while the
     * others set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return p;
        }
        try {
            // Taken before loading, so time spent reading the file does not count toward the
            // file's age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return p;
            }

            long age = now - loader.timestamp;

            // For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
            // age exceeds the limit and the file is STALE; a negative age, a timestamp later than
            // now, is also treated as stale.
            if (    (maxAgeMillisecs > 0) && ( (age < 0) || (age > maxAgeMillisecs) )   ) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }

            p = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // The audio service learns of the playlist here, before handleActionLoad makes it
            // current and broadcasts it.
            AudioService.onPlaylistLoaded(p);

        } catch (FileNotFoundException e) {
            p = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            p = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * A null playlist or a null or empty filename, and any IOException while writing, all end in
     * ERROR_SAVING plus an error broadcast; only a completed save sets SAVED and sends the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean shouldBroadcast = false;

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            shouldBroadcast = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping this playlist; onDestroy leaves it alone
            // while the status is SAVING, so a save in progress is not cancelled there.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;	// saved, so no error to broadcast
            } catch (IOException e) {
                e.printStackTrace();
                shouldBroadcast = true;
            }
        }

        if (shouldBroadcast) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, status);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values always come from a
     * PlaylistStatus name, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                returnValue = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return returnValue;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need only a
     * context, not the service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expansion still running or pending is cancelled when the service ends, but a
        // save is left alone.
        if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) is used only when the
                // intent carries no max-age extra.
                final long age = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
                handleActionLoad(filename, age);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                handleActionSave(getCurrentPlaylist(), filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                // True only when SAVE_AFTER_EXPANDING is true and the filename is not empty; a
                // null filename still gives true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveFirst = (("".equals(saveFilename)) ||  (!(intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)))) ? false: true;
                handleActionExpand(getCurrentPlaylist(), descriptionsResId, titlesResId, filesResId, trackTypesResId, saveFilename, saveFirst);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as the intent arrives, so a cancel takes effect while the worker
    	// is busy; the intent is still passed to super and queued, where onHandleIntent does
    	// nothing with it.
    	if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// Stopping the service runs onDestroy, and requests still queued behind the current
    		// one are not handled.
    		this.stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file and broadcasts the result.
     */
    private void handleActionLoad(String filename, long maxAgeMillisecs) {

        // A null or empty filename fails at once with ERROR_LOADING, without creating a loader.
        if ((filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        Playlist p = loadPlaylist(filename, maxAgeMillisecs);
        // A cancel seen after loading wins over the result, so even a loaded playlist is reported
        // as CANCELLED_LOADING and does not become current.
        if ( (cancelled) || (    ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) ) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }

        if (p != null) {
            Intent i = new Intent();
            // Adds category
            i.setAction(PLAYLIST_LOADED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before broadcasting, so a receiver calling getCurrentPlaylist sees the
            // new playlist.
            setCurrentPlaylist(p);
            i.putExtra(FILENAME_EXTRA, filename);
            i.putExtra(PLAYLIST_ID_EXTRA, p.id);
            broadcastManager.sendBroadcast(i);
        } else {
            Intent i = new Intent();
            // Adds category
            i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
            // ERROR_LOADING, or LOADING when the loader itself failed.
            i.putExtra(STATUS_EXTRA, status.name());

            i.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * The four resource ids must name string-array resources, since each is read with
     * getStringArray; the expander is built from the playlist's id and title and fed those arrays.
     */
    private void handleActionExpand(Playlist playlist,
                                    int descriptionsResId, int titlesResId, int filesResId, int trackTypesResId,
                                    String saveFilename, boolean saveFirst) {
        String playlistId = null;
        Playlist expandedPlaylist = null;

        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else {
            playlistId = playlist.id;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] descriptionLines = resources.getStringArray(descriptionsResId);
                        String[] titleLines = resources.getStringArray(titlesResId);
                        String[] fileLines = resources.getStringArray(filesResId);
                        String[] trackTypeLines = resources.getStringArray(trackTypesResId);
                        // Description, author and image URL are copied over because the expander's
                        // constructor takes only the id and title.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        // The arrays are passed as files, titles, descriptions, track types, an
                        // order that differs from this method's parameters.
                        expandedPlaylist = expander.expand(fileLines, titleLines, descriptionLines, trackTypeLines).build();
                    }
                }
            }
        }

        // A cancelled expander takes precedence, so a finished expansion is still reported as
        // cancelled and not made current.
        if ( ( (expander != null) && (expander.isCancelled()) ) ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Order here is: notify the audio service, make the expanded playlist current and
            // broadcast it, then optionally save it.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {	// if it did expand, let everyone know
                Intent i = new Intent();
                // Adds category
                i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                broadcastManager.sendBroadcast(i);
            }

            // A failed save sends its error broadcast after the expanded broadcast, and the status
            // ends as ERROR_SAVING rather than EXPANDED.
            if (saveFirst) {
                savePlaylist(expandedPlaylist, saveFilename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * The playlist saved is whatever was current when onHandleIntent took the request.
     */
    private void handleActionSave(Playlist playlist, String filename) {
        savePlaylist(playlist, filename);
    }
}
