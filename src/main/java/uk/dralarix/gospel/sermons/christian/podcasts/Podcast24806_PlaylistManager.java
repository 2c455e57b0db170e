/*
 * Runs playlist loading, expansion from string-array resources and saving as queued background
 * work, and reports each outcome to the app through local broadcasts. Callers send LOAD, EXPAND or
 * SAVE intents, which are handled one at a time on the worker thread in onHandleIntent, while a
 * CANCEL intent is acted on at once in onStartCommand on the main thread by flagging the running
 * loader and expander. A successful load or expansion is kept in the static sharedPlaylist, so
 * broadcasts carry only its id and receivers fetch the object through getCurrentPlaylist. Every
 * status change is both kept in a field and written to SharedPreferences, so the static query
 * methods can read progress without a service instance.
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
 * An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist}.
 */
public class Podcast24806_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, so it is set before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and flag it on the main thread while the
     * worker thread creates and uses it; loadPlaylist and savePlaylist each replace it with a new
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded, expanded or assigned playlist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Creates an {@link IntentService}.
     */
    public Podcast24806_PlaylistManager() {
        super("Podcast24806_PlaylistManager");
    }

    public static String getActionPrefix() {
        // The same prefix begins every action string used below; the extra keys use a shorter
        // prefix without the Podcast24806 segment.
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to this service's context; every broadcast below goes through this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader doing the save is left alone, so only a load is
        // cancelled here; the expander is cancelled in every status.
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

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a value of zero or
                // less turns the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                // An empty or absent filename fails at once; broadcastError then sends no FILENAME
                // extra for null but does send an empty string.
                if (filename == null || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, because a CANCEL can arrive on the main
                // thread at any time during the load; this takes priority over a playlist that did
                // load.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(
                                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist on PLAYLIST_LOADED gets this playlist.
                        sharedPlaylist = playlist;
                        intentToBroadcast.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                        intentToBroadcast.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentToBroadcast);
                    }
                } else {
                    // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as
                    // set in loadPlaylist, or still LOADING when the loader reported failure
                    // without throwing.
                    final Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(
                            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBroadcast.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
                    intentToBroadcast.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentToBroadcast);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the playlist left in sharedPlaylist by a previous
                // LOAD, EXPAND or setCurrentPlaylist.
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                String filename;
                // Each resource id must name a string-array resource; the default 0 names none,
                // and getStringArray then throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so saveAfter can be true without a name;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename)) &&
                        intent.getBooleanExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                Playlist playlistExpanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before expanding, so a CANCEL arriving during
                        // expand can reach it through onStartCommand.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.source = playlist.source;
                            expander.category = playlist.category;
                            playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a result, because expand can be interrupted partway and
                // still return something that build turns into a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and sharedPlaylist is replaced
                    // with the expanded version, so a later EXPAND starts from it.
                    AudioService.onPlaylistExpanded(playlistExpanded);
                    if (playlistExpanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(
                                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlistExpanded;
                        expandedIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID",
                                playlistExpanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers see the expanded
                    // playlist first and a separate PLAYLIST_SAVED or ERROR broadcast follows.
                    if (saveAfter) {
                        savePlaylist(playlistExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds at the moment the SAVE intent is handled; a
                // null playlist or filename ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
                ;
            }
        }
    }

    /**
     * Sends one ERROR broadcast with the current status name; FILENAME and PLAYLIST_ID are added
     * only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.ERROR");
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentToBroadcast.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentToBroadcast.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intentToBroadcast);
    }

    /**
     * commit writes synchronously, which is acceptable here because setStatus runs on the worker
     * thread except when called from onStartCommand paths.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences path = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager", MODE_PRIVATE);
        if (path != null) {
            SharedPreferences.Editor edit = path.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts that the playlist was saved to the given file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intentToBroadcast);
    }

    /**
     * Success is assumed once a non-null, non-empty filename is seen and cleared only by an
     * IOException, so the result is SAVED followed by PLAYLIST_SAVED, or ERROR_SAVING followed by
     * ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    saved = true;
                    setStatus(PlaylistStatus.SAVING);
                    // Replaces any loader left from a load, so a CANCEL or onDestroy after this
                    // point targets the saving loader.
                    loader = new Playlist.PlaylistLoader(playlist);
                    if (loader == null) {
                        return;
                    }
                    try {
                        loader.save(this, filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        saved = false;
                    }
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when loading finishes, is not cancelled and is fresh enough; every
     * null return leaves a status that tells the caller why, except cancellation and failure
     * without an exception, which leave LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before load, so the age is measured from the start of loading, not from when
            // it ended.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Nothing is returned if loading was cancelled or did not finish.
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // For example, with now at 100,000, a timestamp of 40,000 and maxAge of 50,000, the
            // age is 60,000 and the playlist is STALE; a timestamp later than now gives a negative
            // age, which is also STALE.
            long age = now - loader.timestamp;
            if (maxAge > 0) {
                if (age < 0 || age > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file gets its own NOT_FOUND status and no stack trace, unlike other
            // IOExceptions.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts from this instance, and the persisted copy feeds readStatus
        // and the is methods below.
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Get the current shared playlist.
     *
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist aSharedPlaylist) {
        sharedPlaylist = aSharedPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be busy on the worker, which is
        // why cancel flags the loader and expander directly instead of waiting for the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, and onDestroy then cancels
                // anything still running.
                stopSelf();
            }
        }
        // The super call queues every intent, including CANCEL, for onHandleIntent, where CANCEL
        // then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context appContext, String filename) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.LOAD", null,
                appContext, Podcast24806_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, so any saved playlist is accepted however
        // old it is.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) 0);
        return intent;
    }
}
