/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand. Each step records its progress
 * through setStatus, which keeps the status in a field and in private shared preferences so the
 * static readStatus helpers can answer from any component. A loaded or expanded playlist becomes
 * the static current playlist, is passed to AudioService and is announced by a local broadcast;
 * failures send a broadcast carrying the status name. Expanding builds a new playlist from four
 * string-array resources and can save it to a file straight afterwards.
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

public class Podcast39688_PlaylistManager extends IntentService {

    public Podcast39688_PlaylistManager() {
        super("Podcast39688_PlaylistManager");
    }

    /**
     * Prefix shared by the request actions (action.LOAD, EXPAND, SAVE, CANCEL) and the local
     * broadcast actions; the extra keys use a separate fixed prefix instead.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.";
    }

    /**
     * Loader and expander of the request in progress are kept in fields so onStartCommand and
     * onDestroy, running on the main thread, can cancel them while the worker thread uses them;
     * volatile makes the newest object visible across those threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Latest status; also persisted in the shared preferences under "STATUS".
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL request and checked by LOAD and EXPAND on the worker thread; nothing in this
     * class sets it back to false, so it holds for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Playlist most recently loaded or expanded, shared statically with the rest of the app; a
     * SAVE request writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * without a service instance and reflect the last setStatus call even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
    }

    /**
     * The maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Podcast39688_PlaylistManager.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string must be the name of a
     * PlaylistStatus constant, since valueOf throws IllegalArgumentException for any other text.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final String STATUS = "STATUS";
        String propsName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(propsName, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(STATUS)))
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void broadcastPlaylistSaved(String fileName) {
        String action = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status name as it stands when called, so callers set the failing status first;
     * file name and playlist id are added only when non-null, so receivers must allow for either
     * to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        String action = getActionPrefix() + "broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously before returning, so a readStatus call on any thread afterwards
     * sees this value.
     */
    private void putStatus(String property, PlaylistStatus status) {
        String propsName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager";
        SharedPreferences sp = getSharedPreferences(propsName, Context.MODE_PRIVATE);
        if (sp == null)
            return;
        SharedPreferences.Editor spe = sp.edit();
        if (spe == null)
            return;
        spe.putString(property, status.name());
        spe.commit();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; when the
     * loader reports cancellation or failure it returns null without changing the status, which
     * then stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long validityPeriodInMilliSec) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // Taken before the load, so the file age is measured from when the request started.
            long dateTime = System.currentTimeMillis();

            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            long fileTimestamp = loader.timestamp;

            long fileAge = dateTime - fileTimestamp;
            // The age check applies only when the period is positive. Example: now 100000 and file
            // timestamp 40000 give age 60000; with a period of 50000 the file is STALE, and a
            // timestamp later than now gives a negative age, also STALE.
            if ((validityPeriodInMilliSec > 0) && ((fileAge < 0) || (fileAge > validityPeriodInMilliSec))) {
                setStatus(PlaylistStatus.STALE);
                return null; // Leave playlist file intact
            }
            // FRESH is set and AudioService told before returning; the caller makes the playlist
            // current.
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * error broadcast with the file name; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every broadcast in this class is sent
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; CANCEL intents also
        // arrive here after onStartCommand has acted on them and are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true from here on.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMilliSecs =
                        intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Cancellation wins over the load result: a CANCEL from onStartCommand, a
                    // cancelled loader, or a cancelled expander left from an earlier EXPAND all
                    // give CANCELLED_LOADING and an error broadcast, even when a playlist was
                    // returned.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                String intentActionPlaylistLoaded =
                                        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

                                Intent bi = new Intent();
                                bi.setAction(intentActionPlaylistLoaded);
                                bi.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is set before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist finds the new one.
                                setCurrentPlaylist(playlist);
                                bi.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                                bi.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(bi);
                            }
                        } else {
                            String intentActionPlaylistNotLoaded =
                                    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
                            Intent bi = new Intent();
                            bi.setAction(intentActionPlaylistNotLoaded);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING from loadPlaylist, or still LOADING when the loader
                            // reported failure.
                            bi.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
                            bi.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(bi);
                        }
                    }
                } else {
                    // A null or empty file name fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the current playlist; with none set it ends as ERROR_EXPANDING
                // with neither file name nor id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist destPlaylist = null;
                String playlistId = playlist.id;
                // Each extra names a string-array resource id; a missing extra gives 0.
                final int filesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypeResId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a name other than the empty string; a null name still
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        ((!("".equals(playlistFileName))) &&
                                (intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The new playlist keeps the source id and title, and the lines below copy
                        // description and author from it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] urls = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypeResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            // The arrays go to expand in the order urls, titles, descriptions,
                            // track types, and build produces the new playlist.
                            destPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Expander cancellation is checked before the result, so a cancelled expand
                // reports CANCELLED_EXPANDING with the source playlist id.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (destPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expanded playlist before the broadcast goes out
                    // and before any save.
                    AudioService.onPlaylistExpanded(destPlaylist);
                    if (destPlaylist != null) {
                        String intentActionPlaylistExpanded =
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

                        Intent bi = new Intent();
                        bi.setAction(intentActionPlaylistExpanded);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(destPlaylist);
                        bi.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", destPlaylist.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                    // The save runs within this same request, moving the status from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(destPlaylist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever is current at this moment; with no current playlist, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it, so a
     * CANCEL can reach a load or expand that the worker thread is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //
        // Cancel requests are handled immediately rather than queued.
        //

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service; onDestroy then cancels again whatever is still
                // running, except a save.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here, so the field, used for broadcast extras and
     * onDestroy, and the stored copy read by readStatus always match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
}
