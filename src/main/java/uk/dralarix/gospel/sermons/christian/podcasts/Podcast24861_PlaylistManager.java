/*
 * Runs playlist work on an IntentService worker thread, where the intent's action selects load,
 * expand, save or cancel. Load reads a saved playlist through a Playlist.PlaylistLoader and checks
 * its age. A good result goes into the static currentPlaylist, and the outcome is broadcast.
 * Expand builds a new playlist from four string-array resources, hands it to AudioService and can
 * save it; save writes currentPlaylist under a filename. Each step stores a PlaylistStatus in
 * shared preferences via setStatus, so readStatus and the is... helpers can query it from any
 * component; cancel is acted on in onStartCommand, ahead of the queue.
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

public class Podcast24861_PlaylistManager extends IntentService
{
    /**
     * These four actions start the service; ACTION_CANCEL takes effect in onStartCommand, and its
     * queued copy does nothing in onHandleIntent.
     */
    private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.action.CANCEL";

    /**
     * Results go out only as local broadcasts; like the actions, every one of these begins with
     * the string actionPrefix returns.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without Podcast24861, so actionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Age limit used when a load intent has no max-age extra; loadIntent always sets 0 instead,
     * which turns the age check off.
     */
    private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Preferences file name and key for the persisted status; readStatus and saveStatus must use
     * the same pair.
     */
    private static final String PLAYLIST_MANAGER_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance: a load stores it, and a later expand or save
     * reads it. Other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent and not reset in this class, so after it is true every later
     * load or expand on this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast24861_PlaylistManager()
    {
        // The superclass uses this name for the worker thread it creates.
        super("Podcast24861_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept a saved copy of any age; if the extra were absent,
     * onHandleIntent would apply the one-day default.
     */
    static Intent loadIntent(Context context,
                             String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24861_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Matches the start of every action and broadcast string above, so a caller can test an action
     * with startsWith.
     */
    public static String actionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before any intent is handled; every broadcast below goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader field holds the loader writing the playlist, so it is left
        // running; otherwise a running or pending load is marked cancelled. A running or pending
        // expansion is cancelled in every status.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService hands intents over one at a time on its worker thread, so load, expand and
        // save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; loadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Read and parse playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Ignore if cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled())) {
                        // Checked after loading, so a cancel that lands mid-load discards even a
                        // finished result. A cancelled expander left from an earlier expand also
                        // counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null here means a missing file, a stale copy, an IOException, or a
                        // loader failure without an exception. Status then holds NOT_FOUND, STALE
                        // or ERROR_LOADING, or is still LOADING, and the not-loaded broadcast
                        // passes it on.
                        if (playlist != null) {
                            if (playlist != null) {
                                // Send broadcast indicating
                                // that the playlist has loaded ok
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save the playlist, in a static member
                                currentPlaylist = playlist;
                                // Pass the filename and the id of the loaded playlist
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                // Only the id travels in the broadcast; receivers fetch the
                                // playlist itself with getCurrentPlaylist, which was set just
                                // before sending.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Send broadcast indicating that
                            // the playlist could not be read
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Send back the status and the name of the playlist
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Here filename is null or empty; broadcastError leaves out a null filename.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or setCurrentPlaylist left in the
                // static field; if that is null it fails at once with ERROR_EXPANDING and no id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Pass this in when expanding
                    final int resourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a non-empty filename; a null filename passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean shouldSave= !"".equals(filename) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // A cancel received earlier on this instance stops expansion before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources  != null) {

                            // The new expander goes into the field so onStartCommand and onDestroy
                            // can cancel it. It copies the playlist's metadata, expand adds tracks
                            // from the four arrays, and build returns the new Playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                // Expand
                                String[] files = resources.getStringArray(resourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Ignore if cancelled
                    if (expander != null && expander.isCancelled()) {
                        // On cancel the new playlist is dropped, and currentPlaylist keeps the
                        // unexpanded one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // AudioService.onPlaylistExpanded receives the new playlist.
                            // currentPlaylist is replaced by it only after
                            // that call.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify audio service that playlist has been expanded
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                // Send broadcast indicating
                                // that the playlist has expanded ok
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save the playlist, in a static member
                                currentPlaylist = newPlaylist;
                                // Pass only the id of the expanded playlist
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save starts after the expanded broadcast, so its saved or error
                            // broadcast arrives as a separate, later message.
                            if (shouldSave) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // Reached when getResources returned null or build gave no playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static currentPlaylist holds; a null playlist or missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a new PlaylistLoader that wraps the playlist and takes over the loader field,
     * which onDestroy leaves alone while status is SAVING. Success sets SAVED and broadcasts the
     * filename. A rejected argument or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Write playlist back to device
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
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
     * Keeps the field, which broadcasts read through status.name(), and the persisted copy for
     * readStatus in step; so set the status before sending any broadcast that reports it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    /**
     * Failures and cancels share this one action; receivers tell them apart by the STATUS extra,
     * which carries the status set just before the call.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Send back the status and, if known, the name and id of the playlist
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(final String filename) {
        // Send broadcast indicating that
        // the playlist has been saved to the device
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Send back the name of the playlist
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Access to the static playlist, shared by every service instance and by callers outside the
     * service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                                                        PLAYLIST_MANAGER_NAME,
                                                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
                String statusAsString = sharedPreferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusAsString);
            }
        }

        return status;
    }

    // Returns true if a playlist is being expanded
    static boolean isExpanding(final ContextWrapper context) {
        boolean expanding = false;

        // Reads the persisted status, so any component with a ContextWrapper can check it without
        // reaching the service.
        final PlaylistStatus status = readStatus(context);
        expanding = (status == PlaylistStatus.EXPANDING);

        return expanding;
    }

    // Returns true if a playlist is being loaded, or is being expanded
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean active = false;

        final PlaylistStatus status = readStatus(context);
        active = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return active;
    }

    // Returns true if a playlist is being saved, or is being expanded
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean active = false;

        final PlaylistStatus status = readStatus(context);
        active = (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING);

        return active;
    }

    /**
     * The loader goes into the field so a cancel can reach it. now is taken before load, so time
     * spent reading does not count toward the age. On success the status is FRESH and the playlist
     * is returned; otherwise it returns null with the status explaining why.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        // Load the saved playlist
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check lastModified
                    final long ageMillis = now - loader.timestamp;
                    // Example: maxAgeMillis 86400000 and a file saved 2 hours ago give ageMillis
                    // 7200000, which passes. At 25 hours the age is 90000000, so the status is
                    // STALE and null is returned. A timestamp later than now gives a negative age,
                    // which is STALE unless the check is off.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        // AudioService learns of the load before the caller's loaded broadcast is
                        // sent.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify audio service that playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than an error; this catch must stay ahead of
                // the IOException catch that covers it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Save current state of playlist manager
    private void saveStatus(final String key, final PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so each status is stored before the
        // broadcast that follows it.
        final SharedPreferences sharedPreferences = getSharedPreferences(
                                                        PLAYLIST_MANAGER_NAME,
                                                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor settings = sharedPreferences.edit();
            if (settings != null) {
                settings.putString(key, status.name());
                settings.commit();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as an intent arrives, before the intent is queued. That
        // lets a cancel flag a load or expansion already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // The superclass call queues every intent for onHandleIntent, cancel included.
        return super.onStartCommand(intent, flags, startId);
    }
}
