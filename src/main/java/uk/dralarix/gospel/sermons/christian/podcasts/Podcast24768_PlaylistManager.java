/*
 * Runs playlist work on the IntentService worker thread: loading a saved Playlist, expanding one
 * from string-array resources, and saving one to a file. It reports each outcome to in-process
 * receivers through local broadcasts. onHandleIntent dispatches on the intent action. LOAD puts a
 * successful result in the static currentPlaylist; EXPAND reads that playlist, replaces it with
 * the expanded one and can then save it; SAVE writes currentPlaylist. Every status change goes
 * through setStatus, which keeps it both in a volatile field and in private SharedPreferences, so
 * the static helpers can read it from any component. CANCEL is acted on in onStartCommand on the
 * main thread, where it flags the running tasks and stops the service.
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

public class Podcast24768_PlaylistManager extends IntentService {

    /**
     * Every request and broadcast action string below starts with this prefix, so a receiver can
     * recognise this service's intents by it; the extra keys use a different stem and do not share
     * it.
     */
    private static final String ACTION_PREFIX =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that setStatus writes and readStatus reads; the
     * status is kept under KEY_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * LOAD, EXPAND and SAVE are handled on the worker thread in onHandleIntent, while CANCEL is
     * handled in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.action.CANCEL";

    /**
     * Outgoing actions, sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process see them.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; loadPlaylist applies the age limit only when the value is above 0, so 0 or a
     * negative value accepts a saved file of any age.
     */
    private static final String EXTRA_MAX_AGE =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ids of the string-array resources passed to the expander; they are read with a default of 0,
     * which is never a valid resource id, so a missing extra makes getStringArray throw
     * Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit of one day, used only when a LOAD intent carries no EXTRA_MAX_AGE;
     * createLoadIntent always sets 0, so the default does not apply to its intents.
     */
    private static final long MILLISECONDS_IN_1J = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
     * the worker thread uses it; savePlaylist also replaces it with a loader wrapping the playlist
     * to save.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance. It is set on a successful LOAD or EXPAND and
     * through setCurrentPlaylist, and it is the input to both EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Podcast24768_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Podcast24768_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so a saved file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context,
                                           final String audioListManagerFileName) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Podcast24768_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, audioListManagerFileName);
        // 0: no maximum age
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Attempt to load a saved Playlist.
     * @param fileName the file name
     * @param maxAge maximum age in milliseconds for cached version
     * @return a PlayList, or <code>null</code>
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist result = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // call. For example, with maxAge 86,400,000 and a file stamped 90,000,000 ms
                // before now, age exceeds maxAge, so the status becomes STALE and null is
                // returned.
                final long now = System.currentTimeMillis();
                this.loadTask.load(this, fileName);
                // If the loader was cancelled or failed without throwing, no status is set here,
                // so the status stays as the caller left it (LOADING for a LOAD intent) and null
                // is returned.
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = now - loadTask.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the loaded playlist before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Returns UNKNOWN when no status has ever been stored. Enum valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Broadcast that the Playlist has been saved
     * @param filename the file the Playlist was saved to
     */
    private void broadcastSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        // Only the file name is sent; receivers that need the playlist can read it through
        // getCurrentPlaylist.
        broadcaster.sendBroadcast(i);
    }

    /**
     * Broadcast an error
     * @param filename the file name, or <code>null</code>
     * @param plid the playlist id, or <code>null</code>
     */
    private void broadcastError(final String filename,
                                final String plid) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so that receivers can tell which stage failed. A null
        // file name or playlist id is left out of the intent rather than stored as null.
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (plid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, plid);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Store the status
     * @param key the preference key
     * @param value the status to store
     */
    private void saveStatusPref(final String key,
                               final PlaylistStatus value) {
        // Store persistent status in SharedPreferences
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so by the time setStatus returns, readStatus in
                // another component already sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Lets other classes supply the playlist that later EXPAND and SAVE intents will work on.
     */
    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Attempt to save the given Playlist
     * @param pl the Playlist to save
     * @param fileName the file name
     */
    private void savePlaylist(final Playlist pl, final String fileName) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (pl != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist performs the write. While the status is SAVING,
            // onDestroy leaves this loader running instead of cancelling it.
            this.loadTask = new Playlist.PlaylistLoader(pl);
            if (this.loadTask == null) {
                return;
            }
            try {
                this.loadTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here keeps the error path below for invalid input or an IOException
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Store in memory, and save to prefs
     * @param statusValue the value to save
     */
    private void setStatus(PlaylistStatus statusValue) {
        // The field is updated before the preferences write, which blocks on disk for each call.
        this.status = statusValue;
        saveStatusPref(KEY_STATUS, this.status);

    }

    static Playlist getCurrentPlaylist() {
        return Podcast24768_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need only a
     * ContextWrapper and no reference to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress (status SAVING) is not interrupted. A pending or running load has its
        // loader state set to CANCELLED, and an expansion is stopped through cancel().
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null
                && (this.loadTask.isPending() || this.loadTask.isRunning())) {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null) {
            if (this.expandTask.isRunning() || this.expandTask.isPending()) {
                this.expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p = null;
        Intent bintent = null;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent has no max-age extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        MILLISECONDS_IN_1J);

                // Load from file, so that we get a fresh Playlist
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                    // The result is published only if nothing was cancelled. A CANCEL flag or a
                    // cancelled loader or expander turns the outcome into CANCELLED_LOADING plus
                    // an error broadcast, even if a playlist was loaded.
                    if (!cancelled && (loadTask == null || !loadTask.isCancelled())
                            && (expandTask == null || !expandTask.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                // Broadcast that the Playlist is loaded
                                bintent = new Intent();
                                bintent.setAction(ACTION_PLAYLIST_LOADED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a successful load; a failed
                                // or stale load leaves the previous one in place.
                                currentPlaylist = p;
                                bintent.putExtra(EXTRA_FILENAME, filename);
                                bintent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcaster.sendBroadcast(bintent);
                            }
                        } else {
                            // Broadcast that the Playlist could not be loaded
                            bintent = new Intent();
                            bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING when the loader failed without an exception.
                            bintent.putExtra(EXTRA_STATUS, this.status.name());
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bintent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the file name extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Take a reference to the latest Playlist, to allow
                // new Intents to be queued and then immediately (or 
                // soon) handled
                p = currentPlaylist;
                if (p != null) {
                    // AudioService receives the expanded playlist, and currentPlaylist becomes it.
                    // The id is kept here because p may be set to null or replaced below, and the
                    // error broadcasts still need it.
                    String plid = p.id;
                    // Extract the rest of the necessary information from the Intent
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty file name. A null file name still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before this point skips the expansion entirely; setting p
                    // to null stops the success branch below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        p = null;
                    } else if (p != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Create the PlaylistExpander
                            expandTask = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expandTask != null) {
                                // Time-consuming expansion of the Playlist
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypesList = res.getStringArray(trackTypesResId);
                                // The expander takes the id and title through its constructor; the
                                // folder and image URL are copied from the source playlist so the
                                // built playlist keeps them.
                                expandTask.path = p.folder;
                                expandTask.imageUrl = p.imageUrl;
                                p = expandTask.expand(files, titles, descriptions, trackTypesList).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }

                    // Cancellation is checked before success, so a playlist built by a cancelled
                    // expander is never published.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the PLAYLIST_EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(p);
                        
                        if (p != null) {
                            // Broadcast that the Playlist has been expanded
                            bintent = new Intent();
                            bintent.setAction(ACTION_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            bintent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(bintent);
                        }
                        
                        if (save) {
                            // The save runs after the expanded broadcast, so a save failure adds a
                            // separate error broadcast and leaves the final status as SAVED or
                            // ERROR_SAVING instead of EXPANDED.
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself; a null currentPlaylist or file name ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread ahead of the worker queue, so it can flag a load or
            // expansion that is already under way.
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to super, which queues it; onHandleIntent has no branch for
        // that action, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
