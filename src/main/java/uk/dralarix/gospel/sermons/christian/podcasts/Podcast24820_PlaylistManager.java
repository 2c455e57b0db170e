/*
 * Runs playlist load, expand and save requests one at a time on a background worker as an
 * IntentService, choosing the work from the intent action. Each step records a PlaylistStatus in a
 * volatile field and also in private SharedPreferences, so the static readStatus helpers can
 * answer from any component without a reference to the service. Results go out as local
 * broadcasts. Playlists produced by a load or an expand are first published through the static
 * currentPlaylist and then broadcast. CANCEL is caught in onStartCommand on the main thread, which
 * marks the in-flight loader or expander cancelled while the worker is still busy.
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

public class Podcast24820_PlaylistManager extends IntentService {

    /**
     * Set on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. Both loading and saving reassign it, so it holds whichever of them ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; the broadcast helpers copy its name into the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing in this class clears it, so it affects every
     * LOAD or EXPAND this instance still handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and callers. broadcastPlaylistLoaded and broadcastPlaylistExpanded
     * replace it, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(
            final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status rather than the instance field, so it reflects the last setStatus
     * of whichever instance wrote it, or UNKNOWN when nothing is stored. A stored string that is
     * not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context
                .getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public Podcast24820_PlaylistManager() {
        super("Podcast24820_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast strings used here; the extra keys use a
     * different prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
     * accepted; without this extra the default is one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.LOAD", null, context,
                Podcast24820_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here rather than in onHandleIntent because the worker takes intents in
        // order, so a queued CANCEL would only run after the load or expand it is meant to stop.
        if ((intent != null) && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final Playlist playlist;
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60
                        * 1000);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);

                    return;
                }

                // loadPlaylist may set FRESH, STALE, NOT_FOUND or ERROR_LOADING. It leaves LOADING
                // when the loader reports cancelled or failed without throwing, and
                // broadcastPlaylistNotLoaded carries that status.
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns, so a CANCEL during loading turns even a
                // successfully loaded playlist into a cancellation error, and nothing is
                // published.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);

                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist;
                // Expansion starts from the published playlist, so a LOAD must already have filled
                // currentPlaylist; without one the request ends with ERROR_EXPANDING.
                final Playlist existingPlaylist = currentPlaylist;
                String existingPlaylistId = null;

                if (existingPlaylist != null) {
                    existingPlaylistId = existingPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);

                    return;
                }

                // The four resource ids default to 0, and their arrays are passed to expand as
                // read, matched by position.
                final int filesResId = intent
                        .getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent
                        .getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a missing filename with SAVE_AFTER_EXPANDING true
                // still attempts the save, which then ends in savePlaylist with ERROR_SAVING.
                final boolean saveAfter = (!"".equals(filename))
                        && intent.getBooleanExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (!cancelled) {
                    if (existingPlaylist != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded list is built from the resource arrays alone; it
                                // replaces the existing playlist's tracks.

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, existingPlaylistId);

                    playlist = null;
                }

                // Catches a cancel that arrived while expand was running; the expanded result is
                // thrown away.
                if (((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, existingPlaylistId);

                    return;
                }

                // A null playlist here comes from missing resources or from the cancelled branch
                // above. Both end with status ERROR_EXPANDING and an error broadcast.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is told before the broadcast goes out. When saveAfter
                    // holds, status then moves to SAVING and on to SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);

                    broadcastPlaylistExpanded(playlist);

                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, existingPlaylistId);

                    return;
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently published; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL intents are handled in onStartCommand()
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while status is SAVING, so destroying the service
        // does not mark a save cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * now is taken before load, so loadAge runs from the stored timestamp to the start of this
     * request. Example with maxAgeMillis of one day: a timestamp 10 hours earlier gives 36,000,000
     * and is FRESH, while one 30 hours earlier exceeds 86,400,000 and returns null with STALE. A
     * future timestamp gives a negative age and also counts as stale. The method also returns null
     * on cancellation or failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadAge = now - loader.timestamp;

                    if ((maxAgeMillis > 0) && ((loadAge < 0) || (loadAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);

                        return playlist;
                    }

                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader kept in the loader field, so CANCEL and onDestroy can
     * reach it. Success gives SAVED and a saved broadcast; an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    /**
     * Persisting on every change keeps readStatus in step with the field. Callers must set the
     * status before broadcasting, because the broadcast extras copy it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        saveStatusToPrefs("STATUS", status);
    }

    /**
     * currentPlaylist is set before sendBroadcast, and LocalBroadcastManager delivers later on the
     * main thread, so receivers calling getCurrentPlaylist see the new playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");

            currentPlaylist = playlist;

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status that explains the miss, such as STALE or NOT_FOUND, along with the
     * filename.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");

            currentPlaylist = playlist;

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either
     * being absent, while STATUS is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, and this runs on the worker thread, so the value is stored
     * before the next step; apply would return before writing.
     */
    private void saveStatusToPrefs(final String statusKey, final PlaylistStatus playlistStatus) {
        final SharedPreferences settings = this
                .getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(statusKey, playlistStatus.name());
                editor.commit();
            }
        }
    }
}
