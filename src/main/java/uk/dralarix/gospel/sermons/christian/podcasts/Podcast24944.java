/*
 * Shows one podcast's episodes in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays audio and AudioCacheService keeps the local episode cache.
 * onCreate either asks Podcast24944_PlaylistManager to load a saved playlist, when the resource
 * track list is expandable, or builds the playlist directly from resource arrays. The manager
 * answers with broadcasts that install the result. onStart binds both services and registers four
 * local receivers, and onStop undoes each of those steps. When a service connects, the playlist is
 * handed to the player, a CacheSyncTask reconciles cache records with files on disk and player
 * state, and any requested auto-play starts; menus and buttons become service intents, and the
 * ringtone path walks a write-settings and storage-permission sequence before starting
 * SetRingtoneService.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast24944
        extends AndromoActivity
        implements
            View.OnClickListener,
            EpisodeListeners.ItemClickListener,
            EpisodeListeners.ContextMenuListener,
            PlaylistAdapter.AdapterClickListener,
            PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so every instance of this screen shares it; it gates the "download" and "download
     * and play" entries that onCreateItemContextMenu adds for remote episodes.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Static gate consulted by shouldShowAds; being static, one gate instance serves every
     * creation of this activity, including recreations after rotation.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Last text written to the track title area, usually an error from the audio service; it is
     * saved in instance state and written back by onCreate so the message survives recreation.
     */
    private String statusText;

    /**
     * Player reference taken from the binder in onServiceConnected and cleared only in onDestroy;
     * while it is null, most player actions in this class quietly do nothing.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache connection arrives and cleared in onStop after unbinding; together with
     * cacheServiceBinding it stops onStart from binding a second time while a bind is already in
     * flight.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Taken from the binder on connection and set to null in onStop, so every user in this class
     * checks it for null before calling it.
     */
    private AudioCacheService cacheService;

    private AudioCacheServiceReceiver cacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Most recently started reconciliation task; onStop cancels it so the background loop stops
     * between items.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the track info dialog layout, inflated when dialog 2 is created; onPrepareDialog
     * fills its views and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved and restored so a rotated dialog
     * reopens at the same place; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog's sections, filled either by setTrackInfo or by the metadata
     * listener, saved in instance state and drawn by onPrepareDialog; an empty or null value hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose metadata is being fetched while progress dialog 3 shows; a non-null value in
     * saved state tells onCreate that a fetch was under way when the activity went away.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running metadata fetch; cleared when its result arrives, and cancelled from the progress
     * dialog's cancel listener or from onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose info lookup returned nothing, used by hasChangedHtml to
     * skip asking the same stream again; declared volatile because the listener that writes it is
     * a task callback.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource track list must be expanded by the
     * playlist manager; it selects the load, save and expand paths in onCreate, onRestart and
     * onStop and is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is started as soon as both the playlist and the player exist;
     * onServiceConnected and refreshList each consume it, whichever first sees both present.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * List of episodes; its adapter is always read back by casting getAdapter() to
     * PlaylistAdapter, so any adapter set on it must be that type.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager used by saveScrollPosition and restoreScrollPosition to record and return to
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu does not exist yet or the
     * refresh action was removed; expanding its action view is what shows the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request for refresh progress made before the menu existed, so
     * onCreateOptionsMenu can start it then; stopProgress clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh item stays in the options menu; set only for expandable playlists and
     * carried through saved instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while track info dialog 2 is shown; its OK button and cancel listener reset it, and it
     * is saved so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;

    /**
     * Playlist the adapter shows; it can be replaced by the player's own instance when both are
     * the same list, or by the one the playlist manager loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    /**
     * Last valid position reported through onPositionChanged; reports of -1 are ignored so an
     * unknown position never overwrites a known one.
     */
    private int pendingSeek;

    /**
     * Passed to AppUtils.getAppName when share text has to fall back to a generic message.
     */
    int lastPlayedIndex = -1;

    /**
     * Chosen sound type (context menu group 1, 2 or 3) kept across the asynchronous permission
     * steps; -1 means no sound request is pending, and every path that ends a request sets it back
     * to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index for the pending sound request, paired with permissionRequestCode and reset
     * together with it.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * One Toast reused by setRepeatMode, created on first need, so repeated repeat-mode changes
     * update a single message with new text.
     */
    private Toast toast = null;

    /**
     * Start values for the last position and duration notified.
     */
    private int lastNotifiedPosition = -536870913;
    private int lastNotifiedDuration = -536870913;

    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Sound-setting permissions for context menu groups 1, 2 and 3; while false, choosing those
     * entries does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Adds the Share entry to episode context menus and lets group 4 selections run.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows Share as an always-visible action with its icon; when
     * false, the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility phase toggled by titleBlinker each time it runs.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so work posted here
     * from task callbacks changes dialogs and views on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int displayRotation = -1;

    /**
     * Episode index from the launching intent's "AutoPlayTrack" extra, or -1 when none; it is
     * reset to -1 after use so the episode starts only once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService, bound in onStart and playTrackAt and unbound in onStop; on
     * connect it reconciles playlists, starts a cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = 
    new ServiceConnection () {
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder service) {

            // The binder is cast to ServiceBinder and its reference dereferenced; the null check
            // just below covers an empty reference.
            audioService =
                (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioServiceBound = true;

            // With no playlist yet, nothing is handed to the player here; the PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED handlers install it once it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // The player already holds the same playlist; use
                    // the player's copy.

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the list and the player share one
                        // Playlist object, so the current index and playback state the list shows
                        // are the player's own.
                        playlist = servicePlaylist;
                        // The same player type value is written on each path where this screen
                        // hands the service a playlist.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // Player doesn't have a playlist yet, install ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Schedule a cache sync task
                startCacheSync();

                // An explicit index beats the generic pending flag, and both are cleared so
                // playback starts once; for example, launched with AutoPlayTrack 3, track 3 plays
                // and the index returns to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The player now exists, so the options menu is rebuilt and onPrepareOptionsMenu can
            // decide whether "go to current track" shows.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference itself stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it loads the cache files, gives the adapter the
     * cache and starts a sync, and on disconnect it detaches the cache from the adapter.
     */
    private ServiceConnection cacheServiceConnection = 
    new ServiceConnection () {
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder service) {

            cacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // The shared cache file is selected first and this podcast's own cache file is merged
            // after it; onStart repeats the same pair of calls when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24944_cache.dat");

            // If the service is playing our playlist, update the player.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Runs only when the player is holding this screen's playlist, so another screen's
                // active player is left alone.
                audioService.setActive(true);
            }

            // Attach the cache service to any existing adapter.
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            // An adapter created before the cache connected was given a null cache, so it receives
            // the service now.
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Schedule a cache sync task
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the snapshot and detaching the adapter stops the list from reading a
            // service that is gone; the cacheService field itself keeps its value until onStop.
            cacheSnapshot = null;

            // Remove the cache source from the adapter, if present.
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The cast fixes which setCache parameter type the null is passed as.
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips the time view between visible and hidden; the flag is toggled after it is
     * applied, so starting from false the first run hides the view and the second shows it again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(
                        titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });

    /**
     * Reads the player position once per run and reposts itself every 1000 ms only while the
     * player is playing, so once playback stops it must be posted again to resume updating.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known; the bar is still set to it, and
                    // the time text shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                            Podcast24944.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that makes the cache records agree with the files on disk and with the
     * player's state; doInBackground reports whether anything changed and onPostExecute redraws
     * the list only then. It extends the raw AsyncTask type, so parameters and result travel as
     * Object.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The field is read once into a local so the whole pass uses one service reference
            // even if onStop nulls the field meanwhile.
            AudioCacheService cacheService = Podcast24944.this.cacheService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // File checks need external storage, and queued downloads may start only when
                // downloading is allowed; both are read once for the whole pass.
                boolean allowLocal = StorageUtils.isExternalStorageAvailable();
                boolean allowQueued = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // Audio is connected
                    boolean playlistIsSelected =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another playlist, an empty item stands in for the
                    // current one, and the later checks also require playlistIsSelected, so
                    // nothing in this list is treated as playing.
                    AudioItem current = playlistIsSelected
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                    // Loop through all items, and make sure the cache manager
                    // recognizes the state of any items that are cached
                    int count = playlist.size();
                    // The loop also ends once the task is cancelled, as onStop does, so an
                    // abandoned pass stops between items.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // The item's uri is the key for every cache service call below.
                        String filename = item.uri;
                        boolean itemIsCurrent = item.isSameAs(current);
                        if (cacheService.isCached(filename)) {

                            // Item is in cache

                            CacheItem cacheItem =
                                cacheService.getItem(filename);
                            // A record marked available whose file cannot be found, or cannot be
                            // checked because storage is gone, is marked unavailable.
                            if (cacheItem.available) {

                                if (!(allowLocal &&
                                    isCachedFileAvailable(cacheItem.fileName))) {

                                    // File does not exist. Mark it as
                                    // unavailable.
                                    cacheService.setAvailable(filename, false);
                                    changed = true;
                                }

                            } else if (
                                cacheItem.status == 
                                CacheItem.CacheStatus.DOWNLOADED) {

                                // Set item as available, if file exists.
                                if (allowLocal &&
                                    isCachedFileAvailable(cacheItem.fileName)) {
                                    // A finished download that was not available becomes available
                                    // again if its file exists; otherwise its status drops back to
                                    // NONE. Either way the list must be redrawn.
                                    cacheService.setAvailable(filename, true);
                                } else {
                                    cacheService.setStatus(
                                        filename, 
                                        CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            // Ensure that item is marked as not
                            // playing or streaming, unless it is appropriately
                            // selected.
                            CacheItem.CacheStatus status = cacheItem.status;
                            // The status was read into cacheItem before the updates above, so
                            // these checks see the status from the start of this iteration; a
                            // QUEUED remote episode starts downloading when downloads are allowed.
                            if (allowQueued &&
                                status == CacheItem.CacheStatus.QUEUED) {

                                // Live streams are never downloaded, and only remote items have
                                // anything to fetch.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(
                                        item.uri, false);
                                }

                            } else if ((status == 
                                CacheItem.CacheStatus.PLAYING 
                                ||
                                status == 
                                CacheItem.CacheStatus.STREAMING)
                                && (!playlistIsSelected || ! itemIsCurrent)) {

                                // A PLAYING or STREAMING mark left on an episode the player is no
                                // longer on becomes STOPPED; for example, after switching from
                                // episode 2 to episode 5, episode 2's record is reset here.
                                cacheService.setStatus(
                                    filename, 
                                    CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The current episode of this playlist gets its status from the player
                        // whether or not it is cached, as STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused.
                        if (playlistIsSelected && itemIsCurrent) {

                            if (audioService.isPlaying()) {

                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(
                                        filename, 
                                        CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(
                                        filename, 
                                        CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                // Neither playing nor paused, such as stopped, leaves the record
                                // unchanged and does not count as a change.
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                cacheService.setStatus(
                                    filename, 
                                    CacheItem.CacheStatus.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // No audio (not connected)
                    // Loop through all items, and make sure the cache manager
                    // recognizes the state of any items that are cached
                    int count = playlist.size();
                    // With no player connected, only file availability is reconciled; play states
                    // are not touched because there is nothing to compare them with.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        if (cacheService.isCached(filename)) {

                            // Item is in cache

                            CacheItem cacheItem =
                                cacheService.getItem(filename);
                            if (cacheItem.available) {

                                if (allowLocal &&
                                    isCachedFileAvailable(cacheItem.fileName)) {
                                    // The file is present, so the record is correct and this item
                                    // does not count as a change.
                                    continue;
                                }

                                // File does not exist. Mark it as
                                // unavailable.
                                cacheService.setAvailable(filename, false);

                            } else {
                                if (cacheItem.status != 
                                    CacheItem.CacheStatus.DOWNLOADED) {
                                    // Records that are neither available nor DOWNLOADED need
                                    // nothing here.
                                    continue;
                                }

                                // Set item as available, if file exists.
                                if (allowLocal &&
                                    isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setAvailable(filename, true);
                                } else {
                                    cacheService.setStatus(
                                        filename, 
                                        CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxing is safe because doInBackground always returns a boolean.
            boolean changed = ((Boolean) result).booleanValue();
            // Tell the adapter that its data has changed, if we have
            // an adapter, and work was done.
            if (! isCancelled() && changed && recyclerView != null) {
                // The list is redrawn only when the task was not cancelled and some record
                // changed, so a no-op pass does not redraw the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Collapsing the refresh action view ends its progress display, and clearing the pending flag
     * keeps a later menu creation from restarting it.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sends this playlist to the playlist manager for saving; the playlist travels through the
     * static setter, which is called before startService so it is in place when SAVE is handled,
     * while the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast24944_PlaylistManager.class);
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24944_playlist.json");
        Podcast24944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps a play intent in a service PendingIntent; callers pass a fresh request code so two
     * pending intents for different episodes are not treated as the same one, which flag 0 would
     * otherwise reuse.
     */
    static PendingIntent createPlayPendingIntent(
        Context context,
        Playlist playlist,
        int trackIndex,
        String trackTitle,
        int requestCode) {

        PendingIntent intent = 
            PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(
                    context, playlist, trackIndex, trackTitle),
                0);
        return intent;
    }

    /**
     * Builds a PLAY intent for AudioService holding the track index, player type, the playlist id
     * when there is a playlist, the manager's action prefix, an optional title and a PendingIntent
     * that loads the saved playlist file.
     */
    private static Intent createPlayIntent(
        Context context, 
        Playlist playlist, 
        int trackIndex, 
        String trackTitle) {

        Intent intent =
            new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
            2);

        if (playlist != null) {
            intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
                playlist.id);
        }

        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast24944_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out, so the service never receives an empty TITLE extra.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }

        // Add an intent that the AudioService can use to ask
        // the PlaylistManager for a Playlist
        Intent loadIntent =
            Podcast24944_PlaylistManager.createLoadIntent(
                context, "Podcast24944_playlist.json");
        // The load request gets its own request code from RequestCodes so it does not collide with
        // the play PendingIntent.
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds share text for an episode. For title "Ep 1", album "A", artist "B" and a date, the
     * text is "Ep 1 (A, B, <formatted date>) <uri>"; with only an artist it is "Ep 1 (B, <date>)
     * <uri>". With no title the uri alone is used, and a null item gives empty text, all inside
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {

        String trackText = "";

        if (audioItem != null) {
            String audioText = audioItem.title;
            if (audioText != null && audioText.length() > 0) {
                // We got a track label. Try to improve it if possible.

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title becomes "Ep 1 <uri>".
                if (hasAlbum || hasArtist || hasYear) {

                    // Add the metadata (album, artist, year) if any
                    // are present, as ( album, artist, year ).

                    String label = audioText + " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            label +=
                                ", " +
                                DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE | 
                                     DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (!hasArtist) {
                        // No album and no artist means the year stands alone in the parentheses,
                        // without a leading comma.
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            label +=
                                DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE | 
                                     DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        // Artist without album: the artist opens the parentheses and a date, if
                        // any, follows after a comma.
                        label += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            label +=
                                ", " +
                                DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE | 
                                     DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }

                    // Closing the parentheses here keeps them balanced on every branch above.
                    audioText = label + ")";
                }

                // Add a space before the uri if we have some text so far.
                trackText = (audioText.length() > 0 ? audioText + " " : audioText)
                    + audioItem.uri;
            } else {
                // Use the uri, if there is no audio text
                String uri = audioItem.uri;
                // An empty or null uri leaves the text empty, so the result is the listening_to
                // string with nothing filled in.
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        // The text built above, possibly empty, becomes the argument of the listening_to format
        // string.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the age argument is passed
     * through unchanged as MAX_AGE_MILLISECS, as a day from a normal start or restart and as 0
     * when track info is being restored.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent intent =
            new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast24944_PlaylistManager.class);
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24944_playlist.json");
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
            ageInMilliseconds);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which must tell them apart by the button value it receives;
     * dismissing by back or outside touch goes only to cancelListener.
     */
    private void showConfirmDialog(
        String question,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        final AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
            .setMessage(question);

        builder.setPositiveButton(
            android.R.string.ok, listener);
        builder.setNegativeButton(
            android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Clears the fetch state at once, then on the UI thread replaces the progress dialog with
     * track info dialog 2, filled through setTrackInfo and opened at scroll position 0.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The dialog, if present, must be removed in the UI thread.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real info the title becomes the episode
     * title, two line breaks and the song title, such as "Live" and "Hymn" giving "Live", a blank
     * line and "Hymn"; the details lines then give online status, current and unique listeners,
     * peak, maximum and bitrate.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String details;
        // The comparison is by reference against TrackInfo2.empty(); any other non-null info is
        // treated as real data.
        if (info != null && info != TrackInfo2.empty()) {
            final String br = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? audioItem.title + br + br + info.getSongTitle()
                : audioItem.title;

            details =
                getString(
                    (info.online != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                + br
                + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                + br
                + getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners)
                + br
                + getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners)
                + br
                + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            details = "";
        }
        trackInfoShoutcast = details;

        // Use empty values for fields we don't provide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for any non-null uri other than the last one whose lookup failed; while lastBadHtml is
     * null, every non-null uri counts as changed.
     */
    private boolean hasChangedHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name through the service and checks the file exists; a null or empty
     * name, or no cache service, gives false with no file access.
     */
    private boolean isCachedFileAvailable(String filename) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getFilePath(filename)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Applies the mode to the player and to the playlist, stores the mode's enum name under
     * "REPEAT_MODE" in a private preferences file with commit, which writes before returning, and
     * shows message in the shared toast only when it is non-empty; menu choices pass null and so
     * show nothing.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
            getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {

                if (toast == null) {
                    toast =
                        Toast.makeText(
                            this,
                            "",
                            Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the text so it survives recreation, and looks the title view up only when no
     * reference is held; playTrackAt and onStop drop that reference so a later call finds the view
     * again.
     */
    private void setStatusText(String text) {
        // We will show the error message in the track title area
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily and skips the update when the layout has no such view.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Hands a new playlist to the player while keeping its current episode. If the player's old
     * playlist is a different list, nothing is installed. Otherwise the playing item's index is
     * found in the new list: for example, the player is on index 4, a new episode was added at the
     * top, the item at 4 no longer matches, indexOf finds it at 5 and the new list's index becomes
     * 5.
     */
    private void installPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // The player is playing some other list, so it is left untouched and keeps
                        // its own playlist.
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only when the new list holds the same item at that
                    // position; otherwise the item is searched for, by object first and then by
                    // uri.
                    if (oldIndex == -1 ||
                        !AudioItem.areSame(
                            newPlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                // Try to find track by uri
                                oldIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, leaving the new list's own
                    // index; the player's playback state is then copied either way.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Transfer player state
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached with no old playlist as well, so a player that held nothing simply receives
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts a fresh reconciliation pass and keeps it in cacheTask so onStop can cancel it.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Despite the name, this checks only that the player holds this screen's playlist, not that it
     * is currently playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play request and chooses how the
     * playlist is obtained: through the manager's load or expand paths, or built directly from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24944_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip remeasuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            // A fetch that was under way counts as restoring track info, which below makes the
            // load request use a maximum age of 0.
            pendingTrackInfoItem = (AudioItem) 
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Writes the restored text into the title area right away so an error message
                // survives rotation.
                setStatusText(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {

            // If we were passed an int extra called AutoPlayTrack,
            // playing of track at that index will start automatically
            // after loading the playlist.
            autoPlayTrackIndex =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this screen starts its own
        // request; otherwise it waits for the broadcasts of the request already running.
        if (! Podcast24944_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Podcast24944_track_types,
                    R.array.Podcast24944_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // A plain start asks for a playlist up to a day old; when track info was showing
                // or being restored, the age is 0. For example, a first launch passes
                // DAY_IN_MILLIS and a rotation with the dialog open passes 0.
                long ageInMilliseconds =
                    (!this.showingTrackInfo && !restoringTrackInfo
                     ? DateUtils.DAY_IN_MILLIS
                     : 0L);

                loadPlaylist(ageInMilliseconds);
            } else {
                // For a playlist that is not expandable, it is built right away from the four
                // resource arrays, with a fixed path, manual source, sequential order and repeat
                // off, and shown with refreshList because nothing is requested from the manager.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path =
                    "Podcast24944/podcast_playlist_407387_214224_24944";
                expander =
                    expander.fromResources(
                        this,
                        R.array.Podcast24944_track_files,
                        R.array.Podcast24944_track_titles,
                        R.array.Podcast24944_track_descriptions,
                        R.array.Podcast24944_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.itemClassName =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start the expandable check is
            // redone so the refresh action appears when it applies.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Podcast24944_track_types,
                        R.array.Podcast24944_track_files);
            }
            // A running expansion shows the refresh progress now; its result arrives through
            // PlaylistManagerReceiver, which onStart registers.
            if (Podcast24944_PlaylistManager.isExpanding(this)) {

                // If the playlist is being loaded or expanded,
                // show the refresh action, and start its animation.
                showRefreshProgress();
            }
        }

        // Make the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad area of this layout.
        AdLoader.loadBanner(
            this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation.
        final Display display =
            ((WindowManager)
             getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter on first use, possibly with a null cache that the cache connection
     * supplies later, or updates the existing adapter's playlist and cache. It then restores the
     * saved scroll position and runs any pending auto-play.
     */
    private void refreshList() {

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    this.cacheService,
                    R.layout.podcast_list_row_podcast24944));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();

            // Tell the adapter about the current Playlist.

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);

                if (this.cacheService != null) {
                    adapter.setCache(this.cacheService);
                }
            }
         }

        // Restore the prior scrolling position.
        restoreScrollPosition();

        // When the playlist or the player is absent, the auto-play request is left for
        // onServiceConnected to carry out.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {

                boolean alreadyPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play never interrupts: it starts only when the player is stopped, or paused
                // on another playlist; paused on this same list, nothing starts but the request is
                // still cleared.
                if (audioService.isStopped() || 
                    (audioService.isPaused() && ! alreadyPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;

            } else {
                // Nothing was requested, so the method returns without touching the flag.
                if (!autoPlayPending) {
                    return;
                }

                boolean alreadyPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || 
                    (audioService.isPaused() && ! alreadyPlaying)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the SEQUENTIAL order that every playlist this activity builds or receives is given.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it
     * afterwards; a playlist shell carrying path, source and modes goes through the static setter,
     * and the refresh progress is shown until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent =
            new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast24944_PlaylistManager.class);

        final Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path =
            "Podcast24944/podcast_playlist_407387_214224_24944";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.itemClassName =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944_Episode";
        // The shell is set before the service starts so the manager finds it when it handles
        // EXPAND.
        Podcast24944_PlaylistManager.setCurrentPlaylist(
            expander.build());
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast24944_track_files);
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast24944_track_titles);
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast24944_track_descriptions);
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast24944_track_types);
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24944_playlist.json");
        intent.putExtra(
            "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it records the request so
     * onCreateOptionsMenu starts it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; start when it is.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Scrolls to the row index saved in this activity's private preferences, or to the top when
     * none was saved.
     */
    private void restoreScrollPosition() {

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex =
                prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible such as with an empty
     * list, plus the playlist's playback state name and current index, in this activity's
     * preferences.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = 
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString(
                            "playerState",
                            this.playlist.playbackState.name());
                        editor.putInt(
                            "currentTrack",
                            this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts one episode: it sets the playlist index, takes the item from the adapter, hands the
     * playlist to the player and sends a play intent. Saved progress is sent as SEEK_TO when it is
     * zero or more, so an episode with stored progress 90000 resumes at 90000. With no adapter
     * item or no player connected, only the index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem =
            (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Start playing this track.
            Intent intent =
                new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                trackIndex);

            if (cacheService != null) {
                int seekPosition =
                    cacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                        seekPosition);
                }
            }
            startService(intent);
            // Dropping the view reference makes the next setStatusText look the title view up
            // again.
            trackTitleView = null;
            // Binding with the same play intent connects this screen if it is not yet bound; the
            // binding flag keeps onStart from binding again meanwhile.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a tone type to its display name: 1 is ringtone, 2 is notification sound and 4 is alarm
     * sound; any other value throws IllegalArgumentException. Callers turn context menu group 3
     * into type 4.
     */
    private String getToneName(int toneType) {
        int resId;
        if (toneType != 4) {
            switch (toneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones only, that the device has
     * telephony; each failed check shows a long toast and stops. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the tone type.
     */
    private void setAsSound(int trackIndex, int toneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getToneName(toneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && toneType == 1) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                    intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                        toneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
                getToneName(toneType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * A missing telephony manager counts as having telephony; only a phone type of
     * PHONE_TYPE_NONE, as on devices without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Opens the episode screen for a tapped row after an interstitial; negative positions such as
     * RecyclerView.NO_POSITION are ignored, and the playlist travels through the manager's static
     * setter.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24944_Episode.class);
        // CLEAR_TOP returns to an existing episode screen in the task instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24944_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(int position, int duration) {
        if (position != -1) {
            pendingSeek = position;
        }
    }

    /**
     * Builds an episode's context menu, where the group id names the action and the item id
     * carries the row position, which onContextItemSelected decodes. Remote episodes without a
     * local copy get download, stream and transport entries based on cache status; other episodes
     * get play, pause, stop, rewind and delete based on the playlist's playback state. Without a
     * cache service only the header and Share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // Remote episodes with no local file take this branch; an item already stored
                // locally uses the playback branch below.
                if (audioItem != null && audioItem.isRemote()
                        && !audioItem.isLocalFile()
                        && !cacheService.hasLocalFile(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered only when the status is none of QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING, and "download and play" is hidden while the
                        // episode is streaming.
                        boolean canDownload = cacheService != null
                            && (status = cacheService.getStatus(audioItem.uri))
                                != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri)
                                    != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null
                            && cacheService.getStatus(audioItem.uri)
                                == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                        && (streamStatus = cacheService.getStatus(audioItem.uri))
                            != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                    }
                    // An episode counts as current only when the player holds this playlist and
                    // the row is the playlist's current index.
                    if (!(audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                    }
                    // For the current episode, Stop shows while it plays or is paused, and Rewind
                    // when the player's position is past 0; for other episodes, Rewind shows when
                    // saved progress is past 0.
                    if (isCurrentTrack
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the playlist's own playback state instead of asking the
                    // player, so it reflects the state last copied into the playlist.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered for any episode except the current one while it is already
                    // Playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is also offered while the player is Preparing, so a slow start can
                        // be stopped before it plays.
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a local file for the episode.
                    if (audioItem != null && cacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row whether or not a cache service is connected.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class list comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24944_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show for this screen is decided by the shared static gate.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the superclass loads its ads, the banner in this layout's content ad area is loaded as
     * well.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(
            this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other storage state give false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Refreshes the play mode, binds the audio and cache services unless bound or binding, and
     * registers the four local receivers; each receiver is created only when its field is null,
     * and onStop unregisters and nulls them, so the two methods stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The binding flag prevents a second bind while an earlier request has not connected yet.
        if (!audioServiceBound && !audioServiceBinding) {

            audioServiceBinding = true;

            // Attempt to bind to the audio service.

            {
                // The audio service is only bound here, not started, so this bind alone does not
                // start playback.
                Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null,
                    this,
                    AudioService.class);
                intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                    2);
                bindService(intent, audioServiceConnection, 
                    Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound && ! cacheServiceBinding) {

            // Start the cache service, and bind to it.
            cacheServiceBinding = true;

            Intent intent =
                new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, and
            // BIND_IMPORTANT raises the bound service's priority.
            startService(intent);
            bindService(intent,
                cacheServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheServiceBound && cacheService != null) {

            // Already bound, so the cache files are selected and merged again, in the same order
            // as on first connection.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24944_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = 
                new IntentFilter();
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT still lets broadcasts with no categories match this filter;
            // the same holds for the three filters below.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, broadcastFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter broadcastFilter = 
                new IntentFilter();
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    cacheServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter();
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter();
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, broadcastFilter);
            }
        }
    }

    /**
     * Saves the scroll position every time the screen is paused, so refreshList can restore it
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        this.retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists only, resets ad state and reacts to the manager's stored status:
     * EXPANDED triggers a new expansion, SAVED reloads a playlist up to a day old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {

            AdLoader.reset();

            PlaylistStatus status = Podcast24944_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back under the same keys, including "LastBad7Html"; the
     * dialog's scroll offset is read from the live view only while the dialog shows, otherwise the
     * stored field is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(
                "GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view =
                this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Tears down in order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the sync task, unbind the player, detach the cache from the adapter before
     * asking the service to save and unbinding it, unregister the four receivers, drop view
     * references and stop the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable &&
            ! Podcast24944_PlaylistManager.isSavingOrExpanding(this)) {

            // Save the playlist to file.

            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = 
            (PlaylistAdapter) recyclerView.getAdapter();

        // Detach the cache from the adapter before the service goes away.

        if (adapter != null) {
            // The adapter must stop reading the cache before the service reference is set to null
            // a few steps later.
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch so its listener does not post dialogs for a finished
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the two managed dialogs: 3 is an indeterminate progress dialog whose cancel stops
     * the metadata fetch, and 2 is the track info dialog built around trackInfoView. The activity
     * keeps these dialogs and calls onPrepareDialog on every showDialog, so removeDialog(3) forces
     * a fresh one next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 3:
            ProgressDialog progressDialog =
                new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling has effect only while a fetch runs; the task, the pending
                        // item and the dialog are then all cleared.
                        if (Podcast24944.this.trackInfoTask != null) {
                            Podcast24944.this.trackInfoTask.cancel(true);
                            Podcast24944.this.trackInfoTask = null;
                            Podcast24944.this.pendingTrackInfoItem = null;
                            Podcast24944.this.removeDialog(3);
                        }
                    }
                });
            break;
        case 2:
            trackInfoView =
                LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
            builder.setTitle(
                R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both mark the info dialog as closed, so a later recreation
                        // does not reopen it.
                        Podcast24944.this.showingTrackInfo = false;
                    }
                });
            builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast24944.this.showingTrackInfo = false;
                    }
                });
            AlertDialog alertDialog = builder.create();

            dialog = alertDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Each showDialog call lands here. For dialog 3 it starts the metadata fetch that fits the
     * pending episode; for dialog 2 it copies the stored track info fields into the dialog's
     * views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 3:
            final AudioItem pendingItem = pendingTrackInfoItem;

            // With no pending item, as after a fetch finished while the activity was recreated,
            // the progress dialog is only removed.
            if (pendingItem != null) {

                if (pendingItem.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from the last failed one;
                    // for example, a stream whose previous lookup came back empty skips the
                    // network and shows an empty info dialog at once.
                    if (hasChangedHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        ShoutcastInfoTask.Listener streamListener =
                            new ShoutcastInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // A null or empty result remembers the uri, so the next
                                    // request for this stream skips the lookup.
                                    if (info == null || info == TrackInfo2.empty()) {
                                        Podcast24944.this.lastBadHtml =
                                            pendingItem.uri;
                                    }
                                    showTrackInfo(pendingItem, info);
                                }
                            };
                        ShoutcastInfoTask task =
                            new ShoutcastInfoTask(streamListener);
                        this.trackInfoTask = task;
                        task.execute(pendingItem.uri);
                        return;
                    }
                    showTrackInfo(pendingItem, TrackInfo2.empty());
                    return;
                }

                // Kept set while the fetch runs so that onSaveInstanceState can store it.
                pendingTrackInfoItem = pendingItem;

                final TrackInfoTask.Listener infoListener =
                    new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(final TrackInfo2 trackInfo) {
                            // A null result leaves every field null, and the title below then
                            // falls back to the episode's own title.
                            final String title = trackInfo != null ? trackInfo.title : null;
                            final String album = trackInfo != null ? trackInfo.album : null;
                            final String artist = trackInfo != null ? trackInfo.artist : null;
                            final String year = trackInfo != null ? trackInfo.year : null;

                            Podcast24944.this.trackInfoTask = null;
                            Podcast24944.this.pendingTrackInfoItem = null;

                            // The dialog, if present, must be removed in
                            // the UI thread.

                            if (mainHandler != null) {
                                mainHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle =
                                                title != null && title.length() > 0
                                                ? title : pendingItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // Non-stream episodes have no stream details, so that
                                            // section is blanked and later hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription =
                                                pendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                            }
                        }
                    };

                // Bundled assets are read through a file descriptor; other episodes go to
                // RemoteInfoTask with their uri.
                if (pendingItem.isAsset()) {

                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    this.trackInfoTask = task;
                    try {

                        String filename = pendingItem.uri;
                        String assetsSubdir =
                            playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when present and non-empty: folder
                        // "audio" and file "ep1.mp3" give "audio/ep1.mp3", and a null or empty
                        // folder gives "ep1.mp3".
                        String path =
                            assetsSubdir != null && ! "".equals(assetsSubdir)
                            ? assetsSubdir + "/" + filename
                            : filename;

                        task.execute(getAssets().openFd(path));
                        return;

                    } catch (IOException ioe) {

                        // A failed open clears the fetch state and still shows the info dialog,
                        // with empty info, after removing the progress dialog.
                        ioe.printStackTrace();

                        Podcast24944.this.trackInfoTask = null;
                        Podcast24944.this.pendingTrackInfoItem = null;

                        // The dialog, if present, must be removed in 
                        // the UI thread.

                        if (mainHandler != null) {
                            mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Podcast24944.this.showTrackInfo(pendingItem,
                                            TrackInfo2.empty());
                                    }
                                });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(infoListener);
                this.trackInfoTask = task;
                task.execute(pendingItem.uri);
                return;
            }

            // The dialog, if present, must be removed in the UI thread.

            if (mainHandler != null) {
                mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
            break;
        case 2:
            // Only when the dialog is meant to be visible are the views filled; each section's
            // heading, separator line and text show when its value is non-empty and are set to
            // GONE otherwise, so empty sections take no space.
            if (this.showingTrackInfo) {

                View rootLayout = this.trackInfoView;
                if (rootLayout != null) {

                    String titleText =
                        this.trackInfoTitle;

                    TextView titleView =
                        (TextView) rootLayout.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        if (titleText != null && titleText.length() > 0) {
                            titleView.setText(titleText);
                        } else {
                            titleView.setText(
                                getString(
                                    R.string.track_has_no_title));
                        }
                    }

                    // Add artist name, if we have it.

                    View artistHeading =
                        rootLayout.findViewById(R.id.artist_heading);

                    View artistLine =
                        rootLayout.findViewById(R.id.artist_line);

                    TextView artistView =
                        (TextView) rootLayout.findViewById(R.id.artist_text);

                    String artistText =
                        this.trackInfoArtist;

                    if (artistText != null && artistText.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(artistText);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
    
                    // Add album name, if we have it.

                    View albumHeading =
                        rootLayout.findViewById(R.id.album_heading);

                    View albumLine =
                        rootLayout.findViewById(R.id.album_line);

                    TextView albumView =
                        (TextView) rootLayout.findViewById(R.id.album_text);

                    String albumText =
                        this.trackInfoAlbum;

                    if (albumText != null && albumText.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(albumText);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
    
                    // Add year, if we have it.

                    View yearHeading =
                        rootLayout.findViewById(R.id.year_heading);

                    View yearLine =
                        rootLayout.findViewById(R.id.year_line);

                    TextView yearView =
                        (TextView) rootLayout.findViewById(R.id.year_text);

                    String yearText =
                        this.trackInfoYear;

                    if (yearText != null && yearText.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(yearText);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
    
                    // Add Shoutcast info, if we have it.

                    View shoutcastHeading =
                        rootLayout.findViewById(R.id.shoutcast_heading);

                    View shoutcastLine =
                        rootLayout.findViewById(R.id.shoutcast_line);

                    TextView shoutcastView =
                        (TextView) rootLayout.findViewById(R.id.shoutcast_text);

                    String shoutcastText =
                        this.trackInfoShoutcast;

                    if (shoutcastText != null && shoutcastText.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(shoutcastText);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
    
                    // Add description, if we have it.

                    View descriptionHeading =
                        rootLayout.findViewById(R.id.description_heading);

                    View descriptionLine =
                        rootLayout.findViewById(R.id.description_line);

                    TextView descriptionView =
                        (TextView) rootLayout.findViewById(R.id.description_text);

                    String descriptionText =
                        this.trackInfoDescription;

                    if (descriptionText != null && descriptionText.length() > 0) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(descriptionText);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog
                            // has been laid out.

                            final ScrollView scrollView =
                                (ScrollView) rootLayout.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the dialog is laid out; it is
                            // restored only when a description exists, since that is the content
                            // tall enough to scroll.
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                0, 
                                                trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Inflates the list menu, shows Share as an always-visible action or removes it, and keeps
     * Refresh only when needRefreshAction is set, starting its progress if a request came before
     * the menu existed. The result comes from the superclass's createOptionsMenu with the same
     * inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                {
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                    }
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference makes showRefreshProgress only record a request instead of
            // expanding a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem gotoCurrentTrack =
            menu.findItem(R.id.goto_current_track);

        // "Go to current track" shows only when the player holds this playlist and the playlist
        // has a current index; invalidating the menu after connection and after loads re-runs this
        // check.
        if (gotoCurrentTrack != null) {
            boolean showGotoCurrentTrack = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist =
                   this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex =
                    this.playlist.getCurrentIndex();

                if (isCurrentPlaylist && currentIndex != -1) {
                   showGotoCurrentTrack = true;
                }
            }
            gotoCurrentTrack.setVisible(showGotoCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; every case that handles its item returns true, while repeat
     * choices with no playlist, the shuffle items and unknown items fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            {
                // When the player is not on this playlist or there is no current index, a toast
                // reports that no track is current.
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    final boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentIndex =
                        playlist.getCurrentIndex();

                    if (isCurrentPlaylist && currentIndex != -1) {

                        final Intent intent =
                            new Intent(this, Podcast24944_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(
                            "TRACK_INDEX",
                            currentIndex);

                        Podcast24944_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
            }
            handled = true;
            break;
        case R.id.preferences:
            {
                Intent preferencesIntent =
                    new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            {
                // The scroll position is saved first so refreshList can return the list there when
                // the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent(
                    "Podcast",
                    "Refresh",
                    "Podcast24944");
            }
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            {
                String text = "";

                // While the player is active, the share text is its now-playing text, unless that
                // is the no_track placeholder, followed by the current item's uri; otherwise the
                // playlist's current item is labelled by buildTrackLabel.
                if (this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        ! trackTitle.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem =
                        this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                // If nothing produced text, the share falls back to the listening_to string filled
                // with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        AppUtils.getAppName(this, this.lastPlayedIndex));
                }
                String simpleMime = "text/plain";
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(simpleMime);
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    text);
                startActivity(intent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off: {
            }
            break;
        case R.id.shuffle_mode_on: {
            }
            break;
        case R.id.stop:
            if (this.audioService != null) {
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Decodes context menu choices: the item id is the row position and the group id the action,
     * with 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19
     * delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // An item id of -1 carries no position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info opens progress dialog 3, and preparing that dialog starts the fetch for the
        // stored item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem itemSelected = playlist.getItem(itemId);
                if (itemSelected != null) {
                    pendingTrackInfoItem = itemSelected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
        case 1:
            // Sound-setting entries first need permission to write system settings; with it, the
            // storage permission step follows, and without it the settings request runs and
            // resumes in onActivityResult.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    ensureStoragePermission(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    ensureStoragePermission(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    ensureStoragePermission(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = buildTrackLabel(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                AppUtils.getAppName(this, lastPlayedIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No playlist
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isRemote()
                        && !audioItem.type.isLiveStream()) {

                    // A fresh request code keeps this episode's play PendingIntent separate from
                    // any earlier one.
                    final int requestCode = RequestCodes.next();

                    final PendingIntent playItemIntent = 
                        createPlayPendingIntent(
                            this,
                            playlist,
                            itemId,
                            audioItem.title,
                            requestCode);

                    if (playItemIntent != null) {
                        // With the cache service bound, the download is started directly with
                        // autoplay; otherwise a DOWNLOAD intent starts the service with the same
                        // uri, autoplay flag and play intent.
                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(
                                audioItem.uri,
                                false,
                                true,
                                playItemIntent);
                        } else {

                            // Start service to schedule download
                            // with autoplay in the background.

                            Intent intent = new Intent(
                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                true);
                            intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                playItemIntent);
                            startService(intent);
                        }
                        logPlayEvent();
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service, 
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isRemote()
                        && !audioItem.type.isLiveStream()) {
                    // Without a bound cache service the download is requested through a service
                    // intent, so it still starts in the background.
                    if (cacheService == null) {

                        // Start service to schedule download
                        // in the background.

                        Intent intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            audioItem.uri);
                        intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.startDownload(audioItem.uri, false);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && cacheService != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Stream and Play both go through playTrackAt.
        case 14:
        case 15:
            playTrackAt(itemId);
            logPlayEvent();
            break;
        case 16:
            // Pause and Stop act only when the player holds this playlist and the chosen row is
            // its current episode; for any other row the selection does nothing.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(
                    audioService.getPauseAction(), 
                    null, 
                    this,
                    audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(
                    audioService.getStopAction(), 
                    null, 
                    this,
                    audioService.getClass()));
            }
            break;
        case 18:
            // Rewind on the current episode seeks the player to 0 and clears stored progress; on
            // another episode it only clears stored progress, which needs the cache service. The
            // list is redrawn only when something was reset.
            if (audioService != null && playlist != null) {
                boolean rewound = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    rewound = true;
                }
                if (rewound) {
                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Without a bound cache service the deletion is requested through a DELETE
                    // intent that starts the service.
                    if (cacheService == null) {

                        // Start service to delete item from cache.

                        Intent intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void logPlayEvent() {
        Analytics.logEvent("Podcast", "Play", "Podcast24944");
    }

    /**
     * Handles the player buttons. Play hands the current playlist to the player and plays its
     * current index, or index 0 with no playlist. Previous and next go to the player when it holds
     * this playlist, otherwise they move the playlist's own index and redraw the list. The repeat
     * indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        // Ignoring a null view avoids calling getId on it.
        if (id == R.id.play) {
            if (audioService != null) {
                // Attempt to start playback.

                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent =
                    new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                    2);
                startService(intent);
                logPlayEvent();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(
                    new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the player is on another list, previous only moves this playlist's own current
            // index, which the redrawn list then shows.
            if (isCurrentPlaylistPlaying()) {
                startService(
                    new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(
                    new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first tap always asks for ONE_TRACK; each
            // tap then moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break; 
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 (M) no runtime check exists and writing settings counts as allowed.
     */
    private boolean canWriteSettings() {

        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings; if permission
     * is now granted and a request is pending, the storage step continues for the same track, and
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(
                        permissionRequestCode,
                        permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 map to tone types 1, 2 and 4; a denied or empty result sets
     * nothing. The pending request is cleared after every case, including codes this class does
     * not own.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {

        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {

                setAsSound(this.permissionTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {

                setAsSound(this.permissionTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {

                setAsSound(this.permissionTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
            break;
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Records the pending request, then sets the sound at once if storage permission is already
     * granted. Otherwise it asks, after a rationale dialog when the system says one is due, and
     * onRequestPermissionsResult completes the request. For example, choosing alarm for track 7
     * with permission granted calls setAsSound(7, 4).
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {

        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, 
                "android.permission.WRITE_EXTERNAL_STORAGE") != 
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                final String question =
                    getString(R.string.file_save_permission_request);

                showConfirmDialog(
                    question,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast24944.this.permissionRequestCode = -1;
                                Podcast24944.this.permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is used, so the result comes back under
                                // the sound type the user chose.
                                ActivityCompat.requestPermissions(
                                    Podcast24944.this,
                                    new String[] { 
                                        "android.permission.WRITE_EXTERNAL_STORAGE" 
                                    },
                                    Podcast24944.this.permissionRequestCode);
                                return;
                            default:
                                Podcast24944.this.permissionRequestCode = -1;
                                Podcast24944.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Podcast24944.this.permissionRequestCode = -1;
                            Podcast24944.this.permissionTrackIndex = -1;
                        }
                    });
                return;
            }

            // No rationale is due, so permission is requested directly and the pending fields stay
            // set until the result arrives.
            ActivityCompat.requestPermissions(
                this,
                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                requestCode);
            return;
        }

        // Group 3 maps to tone type 4, the alarm.
        switch (requestCode) {
        case 1:
            setAsSound(trackIndex, 1);
            break;
        case 2:
            setAsSound(trackIndex, 2);
            break;
        case 3:
            setAsSound(trackIndex, 4);
            break;
        default:
            break;
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Records the pending request and, after the user confirms, opens the system write-settings
     * screen for this app with request code 50; declining or cancelling drops the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {

        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        final String question = getString(
            R.string.write_settings_permission_request);
        showConfirmDialog(
            question,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast24944.this.permissionRequestCode = -1;
                        Podcast24944.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings page for this app's own package.
                            intent.setData(
                                Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                            Podcast24944.this.startActivityForResult(
                                    intent, 50);
                            return;
                        }
                    default:
                        Podcast24944.this.permissionRequestCode = -1;
                        Podcast24944.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Podcast24944.this.permissionRequestCode = -1;
                    Podcast24944.this.permissionTrackIndex = -1;
                }
            });

    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this screen's
     * list and goes to the player, a missing saved playlist starts an expansion, and an expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            boolean synchronizePlayer = true;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // The player is synchronized unless it is absent or holds a different non-null
                // playlist; this is checked against the old playlist, before it is replaced.
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)) {

                    synchronizePlayer = false;
                }

                // Every loaded playlist gets repeat OFF and the SEQUENTIAL order, whatever it held
                // when it was saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                    getPlaybackOrder();

                Playlist loadedPlaylist =
                    Podcast24944_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // installPlaylist keeps the player's current episode when it holds the same
                    // list, then the list is redrawn and the loaded playlist is saved back to
                    // file.
                    installPlaylist(playlist);

                    refreshList();

                    // Update file with full saved playlist
                    savePlaylist();

                    // Only a player that held this list or nothing receives the new instance here
                    // as well.
                    if (synchronizePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            // No saved playlist could be used, so the playlist is expanded from resources, which
            // also shows the refresh progress.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // Expand our playlist from resources, rather than reading
                // from a saved file.

                expandPlaylist();
                return;
            }

            // Handled like a load but without saving, since the expand request already asked the
            // manager to save after expanding.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)) {

                    synchronizePlayer = false;
                }

                Playlist.RepeatMode keepRepeatMode =
                    Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode keepShuffleMode =
                    getPlaybackOrder();

                Playlist expandedPlaylist =
                    Podcast24944_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = keepRepeatMode;
                    playlist.shuffleMode = keepShuffleMode;

                    installPlaylist(playlist);

                    refreshList();

                    if (synchronizePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Whether the expansion was successful or not, stop the
                // progress indicator.

                stopProgress();
                return;
            }

            // Only the ERROR broadcast reaches the status check; its STATUS extra must name a
            // PlaylistStatus constant, since valueOf throws IllegalArgumentException for any other
            // text.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                String statusString =
                    intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a deletion of one of
     * this playlist's episodes shows a toast, loading either cache file starts a sync and redraws,
     * and errors with a message show a toast.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                final String source = 
                    intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (source != null && source.length() > 0 && playlist != null) {
                    playlist.indexOfUri(source);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                final RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {

                final String source = 
                    intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (source != null &&
                    source.length() > 0 && playlist != null &&
                    playlist.indexOfUri(source) != -1) {

                    Toast.makeText(
                        Podcast24944.this,
                        R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {

                final String filename =
                    intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the shared cache file and this podcast's own cache file count; loads of
                // other cache files are ignored.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast24944_cache.dat"))) {

                    // Now that we have the cache, update the status of
                    // all the items.

                    startCacheSync();

                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {

                final String errorMessage =
                    intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(
                        Podcast24944.this,
                        errorMessage,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the player holds this playlist: state changes redraw
     * the list, position changes move the seek bar and time text, and errors appear in the title
     * area.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // If the current playlist is not the podcast playlist,
            // then return without updating the view.

            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    final int position =
                        intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(formatTime(position));
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {

                final String errorMessage =
                    intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Errors go to the title area through setStatusText, which also keeps them for
                    // recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
