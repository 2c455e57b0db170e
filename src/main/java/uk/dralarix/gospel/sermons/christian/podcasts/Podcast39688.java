/*
 * Runs a podcast episode list screen that shows a playlist in a RecyclerView and lets the user
 * play, stream, download, delete, share or inspect episodes. The playlist is either built at once
 * from the track array resources or arrives later from Podcast39688_PlaylistManager. In that case
 * the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field, sync it with
 * AudioService and refresh the adapter. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop saves state, unbinds both and unregisters
 * the receivers, so the service fields can be null and are checked before use. When the cache
 * service connects, the audio service connects or a cache file loads, a CacheStateTask brings each
 * item's cache status in line with the files on disk and the player's state, then redraws the
 * list. Context-menu entries carry the playlist index as item id and the action as group id.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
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
import android.media.RingtoneManager;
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

public class Podcast39688 extends AndromoActivity
        implements View.OnClickListener,
                   EpisodeListeners.ItemClickListener,
                   EpisodeListeners.ContextMenuListener,
                   PlaylistAdapter.AdapterClickListener,
                   PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so one value is shared by every instance of this activity for the life of the
     * process. While true, onCreateItemContextMenu offers Download and Download-and-play for
     * downloadable items that have no local file yet.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static gate that shouldShowAds asks with the key "none". Being static, it outlives this
     * activity instance.
     */
    private static AndromoActivity.AdGate appHelper = new AndromoActivity.AdGate();
    /**
     * scrollY is the description scroll offset of the track info dialog; onSaveInstanceState saves
     * it and onPrepareDialog applies it again. selectedIndex stays -1 and is only passed to
     * AppUtils.getAppName when a fallback share text is needed.
     */
    int scrollY,
        selectedIndex = -1;
    /**
     * Holds a ringtone, notification or alarm request across permission prompts.
     * pendingRequestCode is 1, 2 or 3, and pendingMode is the playlist index of the chosen item.
     * Both go back to -1 once the request completes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1,
                pendingMode = -1;
    /**
     * Text for the track info dialog (id 2). showTrackInfoDialog fills title, trackShoutcast and
     * description and blanks artist, album and year, and onPrepareDialog hides every section whose
     * string is null or empty. All six are saved and restored across recreation.
     */
    String trackTitle,
           trackAlbum,
           trackArtist,
           trackYear,
           trackShoutcast,
           trackDescription;
    /**
     * Kept so onCreate can put the last status message back into the title view after recreation.
     */
    private String statusText;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows what to query. It is cleared once the info dialog is posted or the fetch fails or is
     * cancelled, and it is saved as a Parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the fetch that is
     * running.
     */
    TrackInfoTask pendingTask;
    /**
     * Address that isNewHtml compares against: a live stream whose uri equals it gets empty info
     * instead of a Downloader fetch. Being volatile, every read sees the latest write from any
     * thread.
     */
    volatile String lastBadHtml;
    // Playlist settings
    private boolean playlistExpandable,
                    autoPlayPending;
    // Information needed to safely support orientation changes
    private boolean retainingInstance;
    // UI components
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListPosition and restoreScrollPosition to read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null before the menu exists or when needRefresh
     * removed it. showRefreshProgress and stopRefreshing expand and collapse its action view to
     * show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshing records that progress should start as soon as refreshMenuItem exists. needRefresh
     * decides whether the refresh action stays in the menu at all. Both survive recreation.
     */
    private boolean refreshing,
                    needRefresh;
    /**
     * True while the track info dialog should be open. showTrackInfoDialog sets it, and the
     * dialog's OK and cancel listeners clear it. onPrepareDialog and onSaveInstanceState read it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    // Playlist used by adapter and activity
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot adapterData;
    // Play mode
    private PlayMode playerMode = PlayMode.STREAM;
    // Toast for repeat mode messages
    private Toast toast = null;
    private int primaryColor = -536870913,
                secondaryColor = -536870913;
    // Player seek bar
    private SeekBar seekBar;
    // Current time display on seek bar
    private TextView currentTimeView;
    // Track title (in main UI)
    private TextView titleView;
    // Volume stream
    private int volumeStream;
    // Broadcast manager
    private LocalBroadcastManager broadcastManager;
    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver field also serves as a registered flag: onStart registers a receiver only
     * while its field is null, and onStop unregisters it and nulls the field. Repeated starts
     * therefore never register one twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Service info for audio service
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a bind already under way is not
     * requested again.
     */
    private boolean serviceBound = false,
                    serviceBinding = false;
    // Cache state task
    private CacheStateTask cacheTask;
    // Service info for cache service
    private AudioCacheService cacheService;
    /**
     * The same pair of flags for the cache service; onStop clears both, along with cacheService,
     * after unbinding.
     */
    private boolean cacheBound,
                    cacheBinding;
    // Flags indicating which sounds can be set as ringtones, alarms, etc.
    private boolean canSetRingtone = false,
                    canSetNotification = false,
                    canSetAlarm = false;
    // Sharing support
    private boolean canShare = true,         // in context menu
                    canShareOptions = true;  // as action in action bar
    // Blink state of current time display
    private boolean titleVisible = false;
    // Handler for posting actions to UI thread
    private final Handler handler = new Handler();
    // Rotation
    private int rotation = -1;
    // Auto play
    private int autoPlayTrack = -1;

    // Blinks the current time display
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current titleVisible value and then inverts it. Starting from
            // false, the first tick hides the time view and the second shows it again.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // Name of section
    @Override
    protected final String getActivityType() {
        return "Podcast";
    }
    // Title of this activity
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39688_activity_title);
    }
    /**
     * Ads show only when the static AdGate allows this activity for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return appHelper.isAllowed(this, "none");
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // Load ads
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Swaps a playlist that the manager has loaded from storage or expanded from resources into
     * this screen and the audio service, and starts an expansion when nothing could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Constructor
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed against the old playlist, before the field is replaced.
                // It is true when the service has no playlist or holds the same playlist, and in
                // that case the service is handed the new instance further down.
                boolean wasPlaying = false;
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = true;
                }
                // Set playlist when it is loaded from storage
                Playlist.RepeatMode _repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is forced to OFF and shuffle taken from getShuffleMode, overwriting
                // whatever the incoming playlist object carried.
                Playlist.ShuffleMode _shuffleMode = Podcast39688.this.getShuffleMode();
                Playlist newPlaylist = Podcast39688_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current playlist, the service and
                // the menu untouched.
                if (newPlaylist != null) {
                    // Copy values from old playlist to new one
                    playlist = newPlaylist;
                    playlist.repeatMode = _repeatMode;
                    playlist.shuffleMode = _shuffleMode;
                    // Sync audio with playlist
                    syncServicePlaylist(playlist);
                    // Refresh playlist
                    refreshList();
                    // Save playlist
                    savePlaylist();
                    // syncServicePlaylist can return early without handing over the playlist, so
                    // this second hand-over makes sure a service that held nothing, or this
                    // playlist, ends up with the new instance and player type 2.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Update menu
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist if not loaded from storage
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except that nothing is saved here. The EXPAND
                // request from expandPlaylist already set SAVE_AFTER_EXPANDING.
                boolean wasPlaying = false;
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = true;
                }
                // Set playlist when it is expanded from array resources
                Playlist.RepeatMode _repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode _shuffleMode = Podcast39688.this.getShuffleMode();
                Playlist newPlaylist = Podcast39688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Copy values from old playlist to new one
                    playlist = newPlaylist;
                    playlist.repeatMode = _repeatMode;
                    playlist.shuffleMode = _shuffleMode;
                    // Sync audio with playlist
                    syncServicePlaylist(playlist);
                    // Refresh playlist
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Update menu
                    supportInvalidateOptionsMenu();
                }
                // Ends the refresh progress begun by expandPlaylist, even when the manager
                // returned no playlist.
                stopRefreshing();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts carry a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for a name that is not one of its constants. Only
                // ERROR_EXPANDING stops the refresh progress; other statuses leave it running.
                String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Collapses the action view only when the menu exists, but clears refreshing in every case, so
     * a menu built later will not start the progress again.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Keeps the list in step with the cache service's broadcasts about status changes, deletions,
     * loaded cache files and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries nothing read here, so every row is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                  || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The toast appears only when the deleted file's uri belongs to this playlist,
                    // that is when indexOfUri does not return -1.
                    int _position = playlist.indexOfUri(fromUri);
                    if (_position != -1) {
                        // Show toast
                        Toast toast = Toast.makeText(Podcast39688.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Get filename that was loaded
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen selects and merges, in onStart and
                // onServiceConnected, trigger the reconcile. A new CacheStateTask replaces the
                // cacheTask reference, and the list is redrawn now and again after the task if it
                // changed anything.
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat")
                     || fileName.equals("Podcast39688_cache.dat")) {
                        // Update cache state in background thread
                        cacheTask = new CacheStateTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // NOP
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // A null or empty message is dropped, so no blank toast appears.
                if (message != null && message.length() > 0) {
                    // Show toast with error message
                    Toast toast = Toast.makeText(Podcast39688.this, message, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over every item of the current playlist that brings its cache entry in line
     * with the files on disk and, when the audio service is bound, with what the player is doing.
     * onStop cancels it.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStateTask() {
            super();
        }
        /**
         * Copies cacheService and the playlist into locals first, so a concurrent onStop nulling
         * the field or a receiver swapping the playlist cannot change them mid-loop. Each pass
         * checks isCancelled, so cancel(true) stops it between items. Returns true when any entry
         * changed, which tells onPostExecute to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void ... params) {
            AudioCacheService cacheService = Podcast39688.this.cacheService;
            boolean needsUiUodate = false;
            if (playlist != null && cacheService != null) {
                // Local copy of playlist
                Playlist _playlist = playlist;

                // autoDeleteFiles is true only when StorageUtils reports external storage
                // available. When it is false, mustBeAvailable below is false for every item, so
                // every available entry is demoted and every downloaded one is reset.
                // autoDownloadFiles decides whether queued downloads start.
                boolean autoDeleteFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownloadFiles = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // isPlaying here means the service holds this same playlist, not that audio is
                    // playing. currentItem starts as AudioItem.empty(), so isSameAs below always
                    // compares against a non-null item.
                    boolean isPlaying = false;
                    AudioItem currentItem = AudioItem.empty();
                    if (_playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlaying = true;
                        currentItem = audioService.getCurrentItem();
                    }
                    // Check if cached files exist
                    int listSize = _playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) break;

                        AudioItem audioItem = _playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameTrack = audioItem.isSameAs(currentItem);
                            // Items without a cache entry skip to the playback status check at the
                            // end of the loop.
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked available stays so only if it has a non-empty
                                // file name and that file still exists at the cache service's
                                // path. Otherwise it is marked unavailable and the list is flagged
                                // for a redraw.
                                if (cacheItem.available) {
                                    // Item is marked as available in cache and should still exist
                                    boolean mustBeAvailable = (autoDeleteFiles
                                                            && cacheService != null
                                                            && cacheItem.fileName != null
                                                            && cacheItem.fileName.length() > 0
                                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!mustBeAvailable) {
                                        // Item should be marked as not available
                                        cacheService.setAvailable(uri, false);

                                        // Mark that UI needs an update
                                        needsUiUodate = true;
                                    }
                                }
                                else {
                                    // Item is marked as not available
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // Item was downloaded
                                        boolean mustBeAvailable = (autoDeleteFiles
                                                                && cacheService != null
                                                                && cacheItem.fileName != null
                                                                && cacheItem.fileName.length() > 0
                                                                && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        // A DOWNLOADED entry that is not marked available changes
                                        // either way: an existing file makes it available again,
                                        // and a missing one resets its status to NONE, so the row
                                        // no longer shows a finished download.
                                        if (mustBeAvailable) {
                                            // Item should be marked as available
                                            cacheService.setAvailable(uri, true);
                                        }
                                        else {
                                            // Item should be marked as not available
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        // Mark that UI needs an update
                                        needsUiUodate = true;
                                    }
                                }

                                // Start queued downloads, or mark items that stopped playing
                                CacheItem.CacheStatus status = cacheItem.status;

                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                // Otherwise it stays queued until a later pass.
                                if (autoDownloadFiles && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                                else {
                                    // An entry still marked PLAYING or STREAMING is set to STOPPED
                                    // when the service holds another playlist or another track, so
                                    // the row stops showing a play state the service no longer
                                    // has.
                                    if (status == CacheItem.CacheStatus.PLAYING
                                     || status == CacheItem.CacheStatus.STREAMING) {
                                        if (!isPlaying || !isSameTrack) {
                                            // Mark item to indicate that it stopped playing
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                            // Mark that UI needs an update
                                            needsUiUodate = true;
                                        }
                                    }
                                }
                            }
                            // For the service's current track the entry mirrors the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // untouched otherwise. This test sits outside the isCached check, so
                            // it also runs for items without a cache entry.
                            if (isPlaying && isSameTrack) {
                                // Update status
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needsUiUodate = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    needsUiUodate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Check if cached files exist
                    int listSize = _playlist.size();
                    // With no audio service bound, only the availability repair is done. Queued
                    // downloads and play states are left for a later pass.
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) break;

                        AudioItem audioItem = _playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // Item is marked as available in cache and should still exist
                                    boolean mustBeAvailable = (autoDeleteFiles
                                                            && cacheService != null
                                                            && cacheItem.fileName != null
                                                            && cacheItem.fileName.length() > 0
                                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!mustBeAvailable) {
                                        // Item should be marked as not available
                                        cacheService.setAvailable(uri, false);

                                        // Mark that UI needs an update
                                        needsUiUodate = true;
                                    }
                                }
                                else {
                                    // Item is marked as not available
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // Item was downloaded
                                        boolean mustBeAvailable = (autoDeleteFiles
                                                                && cacheService != null
                                                                && cacheItem.fileName != null
                                                                && cacheItem.fileName.length() > 0
                                                                && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (mustBeAvailable) {
                                            // Item should be marked as available
                                            cacheService.setAvailable(uri, true);
                                        }
                                        else {
                                            // Item should be marked as not available
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        // Mark that UI needs an update
                                        needsUiUodate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needsUiUodate;
        }

        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Boolean needsUpdate) {
            // Nothing is redrawn after a cancel, for example from onStop, or when no entry
            // changed.
            if (!isCancelled()) {
                if (needsUpdate && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the list, seek bar, time display and status line from the audio service's
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist is this one, so events for
            // another playlist cannot move this screen's seek bar or status.
            if (!isPlayingThisPlaylist()) return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // Update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null; onStop sets it to null. The
                // time view is looked up on first use. A missing SEEK_POSITION reads as 0 and is
                // formatted by TimeFormatter.
                if (seekBar != null) {
                    // Update seek bar
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // Update time display
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOP
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // NOP
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // A playback error replaces the track title text through setStatusText, which also
                // keeps the message for recreation.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Set status text
                    setStatusText(message);
                }
            }
        }
    }

    // Updates seek bar and current time while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself on the seek bar every 1000 ms while the service reports playing, so the
        // loop ends by itself once playback pauses or stops, or when the service or seek bar is
        // null. A position of -1 still becomes progress -1, but the text then shows 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        // Update seek bar
                        seekBar.setProgress(seconds);

                        // Update time display
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seconds));
                        }
                    }
                    else {
                        // Update seek bar
                        seekBar.setProgress(seconds);

                        // Update time display
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Keep updating seek bar while playing
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    // Utility methods
    //

    private static Intent createPlayIntent(final Context context, Playlist playlist, int trackIndex, String title) {
        // Builds the PLAY command for AudioService with the track index, player type 2, this
        // playlist's id, the manager's action prefix and, when non-empty, a title. It also
        // attaches, as PLAYLIST_LOAD_INTENT, a PendingIntent that starts the manager's load of
        // "Podcast39688_playlist.json". That PendingIntent takes a new code from
        // RequestCodes.next(), so it is not matched with one created earlier under the same code.
        Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast39688_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent load = Podcast39688_PlaylistManager.createLoadIntent(context, "Podcast39688_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), load, 0);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return service;
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent. Download-and-play passes it to
     * startDownloadWithAutoplay, and the caller supplies a fresh requestCode each time.
     */
    static PendingIntent createPlayPendingIntent(final Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the share text for one item. With a title, any album, artist and formatted date go in
     * parentheses, followed by a space and the uri: title "A", album "B", artist "C", no date and
     * uri "u" give "A (B, C) u". Without a title the text is just the uri, and with neither it is
     * empty. The result always goes through the listening_to format string.
     */
    private String buildTrackDescription(final AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.date;

                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);
                // Parentheses are added only when at least one of album, artist or date is
                // present. Otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(itemTitle).append(" (");
                    if (hasAlbum) {
                        builder.append(itemAlbum);
                        if (hasArtist) {
                            builder.append(", ").append(itemArtist);
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's format. Artist follows album after a comma, and
                            // with no album the artist leads.
                            builder.append(", ")
                                    .append(DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasArtist) {
                        builder.append(itemArtist);
                        if (hasYear) {
                            builder.append(", ")
                                    .append(DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasYear) {
                        builder.append(DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    builder.append(')');
                    itemTitle = builder.toString();
                }
                // The outer test already required a non-empty title, so a space always separates
                // it from the uri.
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                description = itemTitle + item.uri;
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager service to load "Podcast39688_playlist.json", with maxAge in
     * milliseconds. Nothing is returned here; PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.action.LOAD", null, this, Podcast39688_PlaylistManager.class);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39688_playlist.json");
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(service);
    }

    /**
     * The SAVE intent carries only a file name, so the playlist itself is handed to the manager
     * through setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.action.SAVE", null, this, Podcast39688_PlaylistManager.class);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39688_playlist.json");

        Podcast39688_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Called from a TrackInfoTask listener once info for item is ready. It clears pendingTask and
     * pendingItem at once. Then, on the handler, it removes the progress dialog (id 3), fills the
     * track fields and opens dialog 2, whose views onPrepareDialog fills from those fields.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        // Show alert using handler so it is in the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String trackInfoTitle;
                    String trackInfoShoutcast;

                    // With info that is not the TrackInfo2.empty() reference, a non-empty song
                    // title goes two line breaks below the item title. trackShoutcast lists online
                    // status, current and unique listeners, peak, maximum and bitrate on separate
                    // lines. Without info, only the item title remains and the empty
                    // trackShoutcast hides that section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Track info available
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                           + lineSeparator
                                           + lineSeparator
                                           + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Set shoutcast info
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                           + lineSeparator
                                           + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                           + lineSeparator
                                           + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                           + lineSeparator
                                           + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                           + lineSeparator
                                           + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        // No track info
                        trackInfoTitle = item.title;

                        // Set empty shoutcast info
                        trackInfoShoutcast = "";
                    }
                    trackTitle = trackInfoTitle;
                    trackShoutcast = trackInfoShoutcast;

                    // Reset artist, album and year
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    // Set description
                    trackDescription = item.description;
                    // Reset scroll position
                    scrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    String html = item.uri;
                    isNewHtml(html);
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. While lastBadHtml is null, every
     * non-null address counts as new.
     */
    private boolean isNewHtml(String html) {
        // True if the address is not the last bad one
        return (html != null && !html.equals(lastBadHtml));
    }

    // Brings the given playlist in line with the audio service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless the service and newPlaylist both exist, and with no service playlist
        // it hands newPlaylist over directly. It returns without touching the service when the
        // service playlist neither matches the playlist field, which callers set to newPlaylist
        // first, nor is the same playlist. For the same playlist it carries the service's current
        // track and playback state into newPlaylist before handing it over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when newPlaylist holds the service's current
                    // item there; otherwise the item is searched for, first as an item and then by
                    // uri. Example: the service is on index 3 and the reloaded list has one new
                    // episode at the top, so item 3 differs; if indexOf finds the playing episode
                    // at 4, the current index becomes 4.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves newPlaylist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies mode to the service and the playlist, then stores the enum name under REPEAT_MODE in
     * the preferences file named "...SoundBoardActivity" with a synchronous commit. One Toast is
     * reused and its text replaced, so repeated taps update a single toast instead of queueing
     * several. A null or empty message, as the menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save repeat mode
        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast39688.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having phone service. setItemAsSound uses it to refuse ringtones on devices
     * without phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager _telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (_telephonyManager == null || _telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Build.VERSION_CODES.M no runtime grant is needed, so the result is true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Maps a RingtoneManager type to the word used in the error toasts, and throws
     * IllegalArgumentException for any other value. The callers here pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True when the service is bound, a playlist exists and the service holds the same playlist.
     * It does not check whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Looks the title view up again when it is null, since playTrack and onStop set titleView to
     * null. If no view is found, the text is stored but not shown.
     */
    private void setStatusText(String statusText) {
        // Save status text
        this.statusText = statusText;

        // Set status text
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Second step of setting a sound, after write-settings access is settled. It records the
     * request, then either asks for WRITE_EXTERNAL_STORAGE, after a rationale dialog when the
     * platform says one is due, or sets the sound at once if access is already granted. Codes 1, 2
     * and 3 mean ringtone, notification and alarm, and mode is the item's playlist index. After a
     * prompt, onRequestPermissionsResult finishes using pendingMode.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int mode) {
        // Save request so it can be retried if necessary
        pendingRequestCode = requestCode;
        pendingMode = mode;

        // Check to see if permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The app does not have permission to write external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display explanation to the user and then request permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK asks with pendingRequestCode, which equals requestCode because
                            // the field was set on entry. The negative button and cancelling both
                            // drop the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Podcast39688.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingMode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingMode = -1;
                    }
                });
            }
            else {
                // Request permission
                ActivityCompat.requestPermissions(Podcast39688.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes other than 1 to 3 do nothing, and the pending request is cleared either
                // way.
                case 1:
                    Podcast39688.this.setItemAsSound(mode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    Podcast39688.this.setItemAsSound(mode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    Podcast39688.this.setItemAsSound(mode, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending request
            pendingRequestCode = -1;
            pendingMode = -1;
        }
    }

    /**
     * OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50.
     * onActivityResult then retries requestStoragePermissionThenSet with the stored request. The
     * negative button or cancelling clears it instead.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int mode) {
        // Save request so it can be retried if necessary
        pendingRequestCode = requestCode;
        pendingMode = mode;

        // Request permission
        // No explicit permission can be requested (like android.Manifest.permission.WRITE_SETTINGS)
        // so let's provide an informative message
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Navigate user to the manage settings page
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                            startActivityForResult(intent, 50);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingMode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingMode = -1;
            }
        });
    }

    /**
     * MEDIA_MOUNTED means readable and writable, so read-only or absent external storage makes
     * this false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones only, phone service, and shows a toast for the first check that fails. When all
     * pass it starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            // Set audio as sound
            if (playlist != null) {
                // Get selected audio item
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Unable to set live stream as sound
                        Toast toast = Toast.makeText(Podcast39688.this,
                                                     getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                                     Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Cannot set ringtone when using WiFi device
                        Toast toast = Toast.makeText(Podcast39688.this,
                                                     getString(R.string.unable_to_set_ringtone_on_wifi),
                                                     Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    }
                    else {
                        // Set selected item as sound
                        Intent service = new Intent(Podcast39688.this,
                                                    SetRingtoneService.class);
                        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                }
                else {
                    Toast toast = Toast.makeText(Podcast39688.this,
                                                 R.string.error_could_not_get_selected_item,
                                                 Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            }
            else {
                Toast toast = Toast.makeText(Podcast39688.this,
                                             R.string.error_no_playlist,
                                             Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
            }
        }
        else {
            Toast toast = Toast.makeText(Podcast39688.this,
                                         getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                                         Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * Moves the playlist cursor to position, hands this playlist to the service and sends a play
     * intent for that index. A saved cache progress of 0 or more is passed as SEEK_TO, so playback
     * resumes there. Nothing is sent while audioService is null or while the adapter, which
     * supplies the item, is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent service = new Intent(audioService.getPlayAction(), null, Podcast39688.this, audioService.getClass());
                service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
                if (cacheService != null) {
                    int seekPosition = cacheService.getProgress(item.uri);
                    if (seekPosition >= 0) {
                        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(service);

                // Clearing titleView makes setStatusText look the view up again.
                titleView = null;

                // audioService can still be set after onStop unbound it, so the connection is
                // requested again, with this same play intent.
                if (!serviceBound) {
                    // Bind to service
                    serviceBinding = true;
                    bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // UI methods
    //

    // Refresh items in list
    private void refreshList() {
        // Refresh items in list
        if (recyclerView == null) return;

        // On first use, creates the adapter with this activity as click, context-menu and cache
        // listener, passing the playlist and a cache service that may still be null. Later calls
        // give it the new playlist and, when bound, the cache. Then the saved scroll row is
        // restored and any pending auto-play runs.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39688);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // Refresh adapter
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        // Start playing track, if needed
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // when it is paused on a different playlist. A paused track of this playlist, or
                // anything playing, is left alone. The request is consumed either way, so it runs
                // at most once.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // autoPlayPending asks for the first track under the same rule and is also
                // consumed either way.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode given to loaded, expanded and resource-built playlists; result
     * starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, with 0 as default, and scrolls
     * there. saveListPosition writes it on pause and before a refresh, so the list reopens at the
     * same row.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null){
            // Get list index
            int listIndex = preferences.getInt("listIndex", 0);

            // Set list index
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's playback state name and current index. Nothing is stored without a layout
     * manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Get index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes a playlist built from the expander settings as the manager's current playlist. It
     * then asks the manager to expand the four track arrays and save the result to
     * "Podcast39688_playlist.json". PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, later ends
     * the refresh progress started here.
     */
    private void expandPlaylist() {
        // Expand tracks from array resources
        Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39688_PlaylistManager.class);

        // Create playlist
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast39688/podcast_playlist_407387_214224_39688";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688_Episode";
        Podcast39688_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Set parameters to expand playlist
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39688_track_files);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39688_track_titles);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39688_track_descriptions);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39688_track_types);
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39688_playlist.json");
        service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);
        showRefreshProgress();
    }

    /**
     * Before the menu exists, refreshing is set so onCreateOptionsMenu starts the progress when it
     * finds the refresh item. Otherwise the progress starts now and the flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    /**
     * Opens the episode screen for a row and ignores negative positions. The intent carries only
     * the index, so the playlist goes to the manager through setCurrentPlaylist, and the launch
     * runs through AdLoader.showInterstitial with an IntentLauncher.
     */
    @Override
    public final void onItemClick(int position) {
        // Open episode
        if (position < 0) return;

        Intent episode = new Intent(this, Podcast39688_Episode.class);
        episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episode.putExtra("TRACK_INDEX", position);
        Podcast39688_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, episode));
    }

    @Override
    protected final void onPositionChanged(int streamType, int type) {
        // A stream type of -1 keeps the stored volume stream.
        if (streamType != -1) {
            volumeStream = streamType;
        }
    }

    /**
     * Every entry uses the item's playlist index as item id and the action as group id (4 share,
     * 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
     * rewind, 19 delete), and onContextItemSelected switches on these. Without a cache service
     * only the title and Share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch covers downloadable, non-live items with no local file, whose
                // entries depend on download status. Every other item falls to the play, pause and
                // delete branch below.
                if (item != null && item.isDownloadable() && !item.isLiveStream() && !cacheService.hasLocalFile(item.uri)) {
                    // Add "Download and play"
                    if (showDownloadOptions) {
                        String fromUri = item.uri;
                        boolean canBeDownloaded = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. Download-and-play is further held back while
                            // the item is streaming.
                            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                                canBeDownloaded = true;
                            }
                        }
                        if (canBeDownloaded) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = item.uri;
                    boolean isDownloading = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                        if (status == CacheItem.CacheStatus.DOWNLOADING) {
                            isDownloading = true;
                        }
                    }
                    if (isDownloading) {
                        // Add "Cancel download"
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    fromUri = item.uri;
                    boolean canBePlayed = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                        // Stream is offered only when the item is not streaming, downloading,
                        // downloaded or playing.
                        if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                            canBePlayed = true;
                        }
                    }
                    if (canBePlayed) {
                        // Add "Stream"
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs this row to be the service's current track and playing. Stop
                    // also accepts paused, and Rewind appears when the player is past position 0.
                    // For other rows, Rewind appears when the cache holds saved progress above 0.
                    boolean isOnCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isOnCurrentPlaylist && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isOnCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isOnCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    // This branch reads the playback state stored on the playlist rather than
                    // asking the service. Play is hidden only while this row is current and
                    // Playing, Pause shows while Playing or Preparing, and Stop shows for any
                    // state but Stopped.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (isOnCurrentPlaylist) {
                        if (playbackState != AudioService.PlaybackState.Playing) {
                            // Add "Play"
                            menu.add(15, index, 0, R.string.audio_context_menu_play);
                        }
                    }
                    else {
                        // Add "Play"
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isOnCurrentPlaylist) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a local file for the item.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        // Add "Delete"
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
             }
            // Share depends only on canShare, so it appears for every valid index while that flag
            // is true.
            if (canShare) {
                // Add "Share"
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings page opened by requestWriteSettingsPermission.
     * If access was granted and a request is still pending, the storage permission step runs next;
     * otherwise the pending request is dropped. Every result still reaches the parent.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingMode != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingMode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Handles the transport buttons. Prev and next go to the service only when it holds this
     * playlist. Otherwise they move this playlist's cursor and redraw the list without starting
     * playback, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks for its current index, or 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent service = new Intent(audioService.getPlayAction(), null, Podcast39688.this, audioService.getClass());
                    service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(service);

                    // Log analytics
                    Analytics.logEvent(getActivityType(), "Play", "Podcast39688");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, Podcast39688.this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, Podcast39688.this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, Podcast39688.this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(Podcast39688.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, Podcast39688.this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(Podcast39688.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. It starts
                // from OFF when there is no playlist and names the new mode in a toast.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        // Set repeat mode and show toast
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        // Set repeat mode and show toast
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        // Set repeat mode and show toast
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist index set by onCreateItemContextMenu, and the group id selects
     * the action. Each handled group returns true even when its action could not run, so the
     * parent sees only other groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // Cache item id
        int itemID = item.getItemId();
        if (itemID != -1) {
            int itemGroupID = item.getGroupId();

            switch (itemGroupID) {
                case 4:
                    // Share
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemID);
                            if (audioItem != null) {
                                String description = buildTrackDescription(audioItem);
                                // An empty description falls back to listening_to with the app
                                // name.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast toast = Toast.makeText(Podcast39688.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                if (toast != null) {
                                    toast.show();
                                }
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(Podcast39688.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                // Setting a sound needs two grants in turn: write-settings access, requested
                // through requestWriteSettingsPermission when canWriteSettings is false, then
                // storage access in requestStoragePermissionThenSet. Code 1 is ringtone; groups 2
                // and 3 follow the same pattern for notification and alarm.
                case 1:
                    // Set as ringtone
                    if (canSetRingtone) {
                        // Request writing settings permission, if necessary,
                        // and then request permission to access external storage
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, itemID);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemID);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    // Set as notification sound
                    if (canSetNotification) {
                        // Request writing settings permission, if necessary,
                        // and then request permission to access external storage
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, itemID);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemID);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    // Set as alarm sound
                    if (canSetAlarm) {
                        // Request writing settings permission, if necessary,
                        // and then request permission to access external storage
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, itemID);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemID);
                        }
                    }
                    result = true;
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog(3) then starts
                // the fetch for pendingItem.
                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per download keeps each autoplay PendingIntent
                            // distinct, so two downloads never share one play intent. Without a
                            // bound cache service, the same request goes to AudioCacheService as a
                            // DOWNLOAD intent carrying AUTOPLAY and the PendingIntent.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, itemID, audioItem.title, requestCode);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(service);
                                }

                                // Log analytics
                                Analytics.logEvent(getActivityType(), "Play", "Podcast39688");
                            }
                            else {
                                Toast toast = Toast.makeText(Podcast39688.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                if (toast != null) {
                                    toast.show();
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Plain download, with no autoplay. Without a bound cache service it
                            // is sent as a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false);
                            }
                            else {
                                Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                // Stream and Play take the same path through playTrack.
                case 14:
                case 15:
                    // Stream or play
                    playTrack(itemID);

                    // Log analytics
                    Analytics.logEvent(getActivityType(), "Play", "Podcast39688");

                    result = true;
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, Stop and Rewind act on the player only when the chosen row is the
                        // service's current track of this playlist. For another row, Pause and
                        // Stop do nothing.
                        boolean isOnCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID));
                        if (isOnCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent service = new Intent(audioService.getPauseAction(), null, Podcast39688.this, audioService.getClass());
                            startService(service);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isOnCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID));
                        if (isOnCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent service = new Intent(audioService.getStopAction(), null, Podcast39688.this, audioService.getClass());
                            startService(service);
                        }
                    }
                    result = true;
                    break;
                case 18:
                    // Rewind
                    if (audioService != null && playlist != null) {
                        // Rewind seeks the playing track to 0 and clears its saved progress. For
                        // any other row it only clears the saved progress, which playTrack would
                        // otherwise pass as SEEK_TO.
                        boolean isOnCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID));
                        boolean needsUpdate = false;
                        if (isOnCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemID), 0);
                            }
                            needsUpdate = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemID), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            // Without a bound cache service, the DELETE action is sent to
                            // AudioCacheService as an intent instead.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }
        // The parent sees only items with id -1 or a group this switch did not handle.
        return result || super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved dialog, status and refresh state, reads an optional
     * auto-play track and then obtains the playlist. When the manager is idle, an expandable
     * playlist is loaded asynchronously, and any other playlist is built at once from the track
     * arrays and shown. When the manager is busy, its broadcasts will deliver the playlist, and
     * only the refresh state is prepared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call parent method
        super.onCreate(savedInstanceState);
        // All four receivers register through this manager, so only broadcasts sent inside this
        // process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set action bar title
        setActivityTitle(R.string.Podcast39688_activity_title);
        // Setup UI
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info fetch was running. needTrackInfo then makes
            // the load below pass a maximum age of 0 instead of one day.
            needTrackInfo = (pendingItem != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Refresh state is restored so the menu can show progress again and keep or drop the
            // refresh item as before.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names a track to play once the audio service connects or the
            // list refreshes; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load playlist in background
        if (!Podcast39688_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable check uses the track type and file arrays; an expandable playlist
            // goes through the manager so it can be saved and refreshed.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39688_track_types, R.array.Podcast39688_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Load playlist
                int delay = (needTrackInfo || showingTrackInfo ? 0 : 24 * 60) * 60000;
                loadPlaylist(delay);
            }
            else {
                // Not expandable: the playlist is built here from the four track arrays, with no
                // manager round trip or broadcast involved.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast39688/podcast_playlist_407387_214224_39688";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Podcast39688_track_files,
                        R.array.Podcast39688_track_titles,
                        R.array.Podcast39688_track_descriptions,
                        R.array.Podcast39688_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688_Episode";
                playlist = playlistExpander.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes the expandable and refresh flags; after recreation the
            // saved values stay.
            if (savedInstanceState == null) {
                // Check if playlist needs expanding
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39688_track_types, R.array.Podcast39688_track_files);
            }
            // Check if playlist was being expanded
            if (Podcast39688_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember current rotation
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Stores the display rotation as it was when the activity was created.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Id 3 is the indeterminate progress shown while track info is fetched. Cancelling it cancels
     * pendingTask, clears the pending item and removes the dialog, but only when a task is set. Id
     * 2 is the track info dialog built around trackInfoView, and both its OK and cancel paths
     * clear showingTrackInfo so onSaveInstanceState records it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel task and dismiss dialog
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time the dialog is created, so later lookups go
                // to the views of the current dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                result = alertDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }
    // Create menu for this activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file and insert actions into action bar
        MenuInflater menuInflater = getMenuInflater();
        // Share is pinned to the action bar when canShareOptions is true and removed otherwise.
        // The refresh item stays only when needRefresh holds, and a refresh that began before the
        // menu existed gets its progress now.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (canShareOptions) {
            // Show "Share" action in action bar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            // Remove "Share" action from action bar
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Get refresh menu item and show progress bar if needed
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshProgress();
            }
        }
        else {
            // Remove refresh menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // createOptionsMenu is the parent's own method, given the inflater as well as the menu.
        return super.createOptionsMenu(menuInflater, menu);
    }
    // Perform any final cleanup before an activity is destroyed
    @Override
    public void onDestroy() {
        // Cancel track info task, if any
        if (pendingTask != null) {
            // Cancels any running track info fetch, then drops the pending item and the service
            // reference.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Call super method
        super.onDestroy();
    }

    // Handle the user's selection of an action menu option item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh, share, go to current track, stop and the repeat choices are handled here. Every
        // other item goes to the parent.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                result = true;
                break;
            // Saving the row first lets refreshList scroll back to it once the expanded playlist
            // arrives.
            case R.id.refresh:
                // Save position so we can return to same place after refresh
                saveListPosition();
                // Reread playlist
                expandPlaylist();
                // Log analytics
                Analytics.logEvent(getActivityType(), "Refresh", "Podcast39688");
                result = true;
                break;
            case R.id.share:
                // Get description of what user is listening to
                String description = "";
                // Share prefers what the active service is playing: its now-playing text unless it
                // equals the no_track string, then the current item's uri. Otherwise the
                // playlist's current item is described, and as a last resort the app name is used.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                }

                // Share what user is listening to
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                result = true;
                break;
            case R.id.goto_current_track:
                // Show current track
                if (playlist != null && audioService != null) {
                    boolean isOnCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // The break inside this if leaves the switch. The no_current_track toast shows
                    // only when there is no service, no playlist, a different playlist or no
                    // current index.
                    if (isOnCurrentPlaylist && currentIndex != -1) {
                        Intent episode = new Intent(this, Podcast39688_Episode.class);
                        episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episode.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39688_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episode);
                        result = true;
                        break;
                    }
                }
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
                result = true;
                break;
            case R.id.stop:
                // Stop player
                if (audioService != null) {
                    // Stop is sent to the service whichever playlist it holds.
                    Intent service = new Intent(audioService.getStopAction(), null, Podcast39688.this, audioService.getClass());
                    startService(service);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off:
                {
                    break;
                }
            case R.id.shuffle_mode_on:
                {
                    break;
                }
            // The repeat menu items pass a null message, so unlike the repeat button they show no
            // toast, and they do nothing without a playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Turn repeat off
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Reapeat all songs
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat one track
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list row each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        // Call parent method
        super.onPause();

        // Save scroll position, if necessary
        saveListPosition();
        // retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared on every
        // pause.
        retainingInstance = false;
    }

    /**
     * For id 3, starts the fetch that suits pendingItem: assets through a file descriptor from
     * getAssets, other non-live items through RemoteInfoTask on the uri, and live streams through
     * Downloader. A live stream whose uri equals lastBadHtml gets empty info at once. For id 2,
     * copies the track fields into trackInfoView and hides each section whose text is null or
     * empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Prepare dialog
        super.onPrepareDialog(id, dialog);

        if (id == 3) {
            // Get item waiting for track info
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    pendingItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfoDialog(audioItem, trackInfo);
                        }
                    };
                    // Example: with folder "f" and uri "a.mp3", the asset opened is "f/a.mp3"; a
                    // null or empty folder opens the uri as it is.
                    if (audioItem.isAsset()) {
                        // Get track info
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String filename = uri;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + uri;
                            }
                            task.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e) {
                            // A missing asset ends the fetch. Pending state is cleared, and after
                            // this call returns the progress dialog is removed and an error naming
                            // the uri is shown.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // Show alert using handler so it is in the UI thread
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        AlertDialog alert = new AlertDialog.Builder(Podcast39688.this)
                                                .setTitle(R.string.track_download_failed_dialog_title)
                                                .setMessage(getString(R.string.metadata_error_description, audioItem.uri))
                                                .setPositiveButton(android.R.string.ok, null)
                                                .create();
                                        if (alert != null) {
                                            alert.show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Get track info
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        // Each fetch is kept in pendingTask so the progress dialog's cancel and
                        // onDestroy can stop it. Its listener hands the result to
                        // showTrackInfoDialog.
                        task.execute(audioItem.uri);
                    }
                }
                else {
                    // Only fetch info if address is not the last bad one
                    String html = audioItem.uri;
                    if (isNewHtml(html)) {
                        // Get track info
                        pendingItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfoDialog(audioItem, trackInfo);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        // A known bad address is not fetched again; the dialog opens with the item
                        // title and no listener block.
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfoDialog(audioItem, trackInfo);
                    }
                }
            }
            else {
                // Show alert using handler so it is in the UI thread
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            AlertDialog alert = new AlertDialog.Builder(Podcast39688.this)
                                    .setTitle(R.string.track_download_failed_dialog_title)
                                    .setMessage(R.string.track_download_no_track)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            if (alert != null) {
                                alert.show();
                            }
                        }
                    });
                }
            }
        }
        else if (id == 2) {
            // Each section is shown only when its text is non-empty. GONE takes hidden rows out of
            // the layout, so no blank gap is left.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title is replaced by the track_has_no_title text rather than
                    // hidden.
                    titleText.setText((trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    final ScrollView scrollView;
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; before layout there is no content height to scroll into.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    // Set scroll position
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service holds this playlist and it has a
     * current index. audioConnection invalidates the menu, so this is checked again after binding.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isVisible = false;

            if (playlist != null && audioService != null) {
                boolean isOnCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isOnCurrentPlaylist && currentIndex != -1) {
                    isVisible = true;
                }
            }
            item.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestStoragePermissionThenSet. On a grant, the
     * item at index pendingMode is set as the matching sound; a refusal does nothing more. The
     * pending request is cleared in every case, including codes passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check which request we're responding to
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setItemAsSound(pendingMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setItemAsSound(pendingMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setItemAsSound(pendingMode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Let super class handle request
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingRequestCode = -1;
        pendingMode = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status decides how to refresh on return:
     * EXPANDED expands from the resources again, SAVED reloads the saved file with a one-day
     * maximum age, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        // Call parent method
        super.onRestart();

        // Check if playlist can be updated
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast39688_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand playlist again
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Restore instance data saved in onSaveInstanceState()
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Let parent restore instance data first
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Call super method
        super.onResume();
    }

    /**
     * retainingInstance marks that a configuration change is under way; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Prepare to support orientation change
        retainingInstance = true;
        // Call super method
        return super.onRetainCustomNonConfigurationInstance();
    }
    // Save important data about activity instance so it
    // is in same state when activity recreated
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Let parent save instance data first
        super.onSaveInstanceState(outState);

        // Save data needed to restore activity
        AudioItem audioItem = pendingItem;
        // The keys here match the ones onCreate reads, including "LastBad7Html".
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Get scroll position
                scrollY = scrollView.getScrollY();
                // Save data
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Save refresh data
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service with the START action and player type 2, and
     * both starts and binds the cache service. Being started as well as bound keeps the cache
     * service running after onStop unbinds it. If the cache service is still bound, its cache
     * files are selected and merged again. Then the four receivers are registered.
     */
    @Override
    public void onStart() {
        // Call parent method
        super.onStart();

        // Get play mode
        playerMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Start audio service
            serviceBinding = true;
            Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            // Start cache service, if necessary ...
            cacheBinding = true;
            Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(service);
            // ... then bind to service
            bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (cacheService != null) {
                // Make sure latest cache and playlist are loaded
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39688_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            // Listen to broadcast from cache service so UI can get updated
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so a broadcast naming a different category
            // is not delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            // Listen to broadcast from audio service so UI can get updated
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listen to broadcast from ringtone setter
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Listen to broadcast from playlist service so UI can get updated
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39688.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    // Perform any final cleanup before an activity is stopped
    @Override
    public void onStop() {
        // Call super method
        super.onStop();

        // Save playlist, if necessary
        if (playlistExpandable
         && !Podcast39688_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, and an expansion
            // saves by itself through SAVE_AFTER_EXPANDING.
            savePlaylist();
        }

        // Cancel task that updates cache state
        if (cacheTask != null) {
            // Cancelling lets CacheStateTask stop between items and skip its redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Close connection to service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Remove cache state from adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter drops its cache before the cache connection is released.
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Save cache
        AudioCacheService.requestSaveCache(this, cacheService);
        // requestSaveCache receives cacheService before this block sets the field to null.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Unregister broadcast receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Empty references to UI objects so UI can be garbage collected
        titleView = null;
        // With seekBar null, progressUpdater and POSITION_CHANGED stop touching the seek bar, and
        // titleView is looked up again on the next status text.
        seekBar = null;
        // stopRefreshing also clears refreshing, so a rebuilt menu does not start the progress
        // again.
        stopRefreshing();
    }

    // Callbacks
    //

    // Cache service callbacks
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef, selects "audio_cache.dat" and merges
        // "Podcast39688_cache.dat" into it. It marks the audio service active when it holds this
        // playlist, gives the adapter the cache and starts a CacheStateTask to bring entries in
        // line.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get service and setup cache
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Make sure latest cache and playlist are loaded
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39688_cache.dat");

            // Mark audio service active if it plays this playlist
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // Update UI
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Update cache state in background thread
            cacheTask = new CacheStateTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // After a lost connection only the bound flag and the adapter's cache are cleared;
        // cacheService keeps its last reference.
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            adapterData = null;
            // Update UI
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Player service callbacks
    private ServiceConnection audioConnection = new ServiceConnection() {
        // A service with no playlist, or an empty one, takes this playlist. A service holding the
        // same playlist keeps its own instance, and this screen adopts it, so both share one
        // current index and playback state. A service holding another playlist is left alone. Then
        // the cache task runs and any auto-play request is carried out.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get service and setup playlist
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                // Get service playlist
                Playlist oldPlaylist = audioService.getPlaylist();

                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Mark service as active
                    audioService.setActive(true);
                }
                else {
                    // Use service playlist if it is the same playlist
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 2;
                        // Mark service as active
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // Update cache state in background task
                cacheTask = new CacheStateTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Unlike refreshList, auto-play here does not check whether the service is stopped
                // or paused before starting the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update menu
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

}
