/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, time and
 * status labels, and menus to stream, download, cancel, delete, rewind and share. In onStart the
 * activity binds to AudioService for playback and to AudioCacheService for downloaded copies and
 * saved play positions, and it registers three local broadcast receivers; onStop undoes all of
 * this. User actions become service calls or service intents, and the services answer with
 * broadcasts that update the status text, seek bar, blinking time label and menu visibility. The
 * playlist, trackIndex and the two service references are shared by all of these paths. Both
 * service references stay null until their connection callbacks run, so most methods check them
 * first.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The screen state is the pair (playlist, trackIndex). Whether the player service is on that same
 * pair is checked again and again through isSamePlaylist plus a trackIndex comparison, because the
 * service may be playing another track or another playlist. All receivers, listeners and
 * connection callbacks are inner classes that read and write these fields directly.
 */
public class Podcast24906_Episode extends AndromoActivity {

    // Player type value used by the AudioService for podcasts
    private static final int PLAYER_TYPE_PODCAST = 2;

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids 11 to 19 are used only for items built in onCreateContextMenu and handled in
     * onContextItemSelected. The options menu uses R.id resources instead, so these numbers only
     * need to be distinct from each other within the context menu.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Created when the activity is constructed, so its posts run on that thread's looper. Its only
     * use is the 4500 ms delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * A value of -1 means not resolved yet. onCreate then looks the index up by class name, and
     * loadTrack passes it to AppUtils.getActivityName to build the analytics event name.
     */
    int podcastId = -1;

    // Player state values
    private Playlist playlist;
    /**
     * A value of -1 means no track is shown. loadTrack changes it only when the playlist has an
     * item at the new index. onSaveInstanceState stores it under "Track", and it is compared
     * against audioService.trackIndex to decide whether the player is on the displayed episode.
     */
    private int trackIndex = -1;
    /**
     * Tint for the buttons and text. It is replaced by applyThemeColor, either with the color
     * passed in or with the toolbar theme's text color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * The play mode used by the play button and the Play context item. onStart replaces the STREAM
     * default with the value from PodcastPreferences. Any mode other than STREAM makes
     * startPlayback download an uncached remote file instead of streaming it.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    // Player service interface
    private AudioService audioService;
    /**
     * Set only once onServiceConnected gets a non-null service.
     */
    private boolean playerServiceConnected;
    /**
     * Set before bindService is called, so onStart and startPlayerService do not issue a second
     * bind while the first is still pending. onStop clears both flags, so the next onStart binds
     * again.
     */
    private boolean serviceBindRequested;

    // Cache service interface
    private AudioCacheService cacheService;
    /**
     * Same pairing as the player flags: cacheServiceBound is set by the connection callback,
     * cacheBindRequested when the bind is issued, and onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    // Control refs
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons. updatePlayPauseButtons swaps its click
     * listener, so a tap anywhere on it plays or pauses to match the visible button.
     */
    private View buttonsView;
    private TextView totalTimeText;
    private TextView statusText;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * The visibility to apply to the current-time label on the next blink tick.
     */
    private boolean blinkVisible;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private SeekBar seekBar;

    /**
     * Filled in by onCreateOptionsMenu and null before the menu exists. updateGotoMenuItem,
     * updateDownloadMenuItems and onPrepareOptionsMenu all check for null before using them.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Kept from applyThemeColors when a background color other than -1 is supplied.
     */
    private int layoutBackgroundColor;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static, so it is shared by every instance. It gates the Download entries in the context menu
     * and all three download-related options items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = true;

    /**
     * Toggles the current time label on each tick, so it blinks while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is looked up lazily by setCurrentTimeText, so ticks before that do
            // nothing.
            if (currentTimeText != null) {
                // The current flag is applied and then flipped, so successive ticks alternate
                // visible and invisible. stopBlinking forces the label back to visible so it never
                // stays hidden.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Determines whether the file at a given URI is in a state where Download is offered.
     * @param fileUri URI of file to test for downloadability
     * @return boolean true if downloading is allowed
     */
    private boolean canDownload(String fileUri) {
        // The field is read once, so the null check and the getStatus call use the same reference.
        AudioCacheService cacheService = this.cacheService;

        // With no bound cache service the status is unknown, so Download is not offered.
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
        // Any other status allows a download. For example NONE (never cached), CANCELLED or ERROR
        // (a failed or cancelled earlier attempt) all let the user download the file again.
        return (status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Determines whether the file at a given URI is currently being downloaded.
     * @param fileUri URI of file to test for in-progress download state
     * @return boolean true if downloading is in progress
     */
    private boolean isDownloading(String fileUri) {
        AudioCacheService cacheService = this.cacheService;

        if (cacheService == null) {
            return false;
        }

        // Only DOWNLOADING counts. A QUEUED file returns false here, unlike isQueuedOrDownloading.
        return (cacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Determines whether the file at a given track URI is in Download Queued or Downloading state.
     * @param fileUri URI of file to test
     * @return boolean true if the file is in Download Queued or Downloading state
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        AudioCacheService cacheService = this.cacheService;

        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
        return (status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Gets the cache status for a given file URI.
     * @param fileUri URI of file to retrieve status for
     * @return CacheStatus value for the specified file
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUri) {
        AudioCacheService cacheService = this.cacheService;

        if (cacheService != null) {
            return cacheService.getStatus(fileUri);
        }

        // loadTrack relies on this NONE result when unbound: NONE is not DOWNLOADING, so the
        // download progress bar is hidden.
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns the seek progress bar for the audio
     * @return SeekBar control ref
     */
    private SeekBar getSeekBar() {
        // onStop nulls the cached reference, so the view is looked up again after a restart.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Retrieves the file URI for the audio file at the current index in the active playlist.
     * @return String playlist URI value if it can be retrieved, otherwise ""
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            // If there is no playlist, or no item at trackIndex, the result is "". isCurrentFile
            // and every broadcast check reject empty URIs, so "" never matches an incoming
            // broadcast.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Retrieves the current seek bar position.
     * @return int seek position if valid, otherwise 0
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            // getSeekBar has just filled the seekBar field, so the field is read directly. The
            // value uses the seek bar's units: loadTrack sets the max to item.duration * 1000, so
            // a 90-second item gives a max of 90000.
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * True only for a non-empty URI equal to the displayed item's URI. A null or "" URI never
     * matches, even when no track is loaded and getCurrentFileUri also returns "".
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }

    /**
     * Applies the specified text color to all dynamic text in the player interface.
     * @param color int Color to apply
     */
    private void applyThemeColor(int color) {
        // -1 means no color was given. onCreate always passes -1, and applyThemeColors forwards
        // its text color, which may be -1. If the toolbar theme attribute does not resolve,
        // accentColor keeps its previous value.
        if (color == -1) {
            // If undefined color was passed in, look up theme toolbar color
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        ImageView controlView = findViewById(R.id.play);
        if (controlView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its pixels with the accent
            // color.
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The current-time, status, total-time, track-number and date labels all get the same
        // accent color. Any view missing from the layout is skipped.
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Binds to and starts the audio service playback task.
     * @param intent Intent to launch with
     */
    private void startPlayerService(Intent intent) {
        // Start the service, in case it isn't already running
        startService(intent);

        // Bind to it, if we aren't currently bound
        if (!playerServiceConnected) {
            // Marked before binding so onStart does not bind a second time while this bind is
            // pending. Once connected, onServiceConnected calls setupSeekBar itself.
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Already bound: the connection callback will not fire again, so the seek bar is
            // refreshed here instead.
            setupSeekBar();
        }
    }

    /**
     * Adds an item with the given id and resource id menu text to the context menu if it doesn't already exist.
     * @param menu ContextMenu for the list item context menu
     * @param menuId int id of the menu item
     * @param resourceId int resource id of the menu string
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int resourceId) {
        // Items are added only if absent, so calling this twice with the same id does not create a
        // duplicate entry.
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, resourceId);
        }
    }

    /**
     * Updates the status TextView control to display the specified cache status.
     * @param status CacheStatus value to set
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY show a blank status. Every other status shows its own label, for
            // example PAUSED or DOWNLOADED.
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Launches audio playback for the item at the current index.
     * @param mode PlayMode value to resolve the player mode
     */
    private void startPlayback(PlayMode mode) {
        // Does nothing unless a playlist is loaded and trackIndex is valid in it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // When bound, the service is given this playlist and the podcast player type before
            // the PLAY intent is sent, so the TRACK_INDEX extra refers to this playlist. When it
            // is not bound yet, onServiceConnected settles which playlist the service holds.
            if (audioService != null) {
                // Set current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PODCAST;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and bundled assets need no cache check: they are played directly.
                if (item.isLocalFile() || item.isAsset()) {
                    // These files are played directly by the AudioService
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

                    // Playback starts from wherever the seek bar shows, which may be a position
                    // restored from the cache. The same position is saved as the file's cached
                    // progress.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }

                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlayerService(intent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    // For remote files, check if playback should be from cache
                    if (cacheService != null) {
                        // A remote file with a cached local copy is played from that copy through
                        // the same PLAY intent. It runs whatever the play mode is.
                        if (cacheService.hasLocalFile(item.uri)) {
                            // For locally-cached files, launch playback in AudioService
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);

                            // Determine the current cache status
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            // The label starts as PLAYING but becomes STREAMING when the service
                            // is already on this file and is streaming it rather than playing the
                            // cached copy.
                            if (audioService != null) {
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                            updateStatusText(status);
                            startPlayerService(intent);
                        }
                        else if (mode == PlayMode.STREAM) {
                            // Uncached remote file in STREAM mode: played over the network. The
                            // label becomes PLAYING if the service reports it is already playing
                            // this file from a local copy.
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);

                            // Determine the current cache status
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            if (audioService != null) {
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            updateStatusText(status);
                            startPlayerService(intent);
                        }
                        else if (canDownload(item.uri)) {
                            // Any mode other than STREAM, with the file not cached: the playback
                            // position is saved and a download is started or queued. If
                            // canDownload is false, for example because the file is already QUEUED
                            // or DOWNLOADING, nothing happens. Live streams, and remote items in
                            // no branch at all, fall through with no action.
                            String fileUri = item.uri;
                            if (fileUri != null && fileUri.length() > 0) {
                                // Before downloading, verify that external storage is ready for use.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Start (or queue) the download
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    // A false result from startDownload is reported to the user
                                    // with a toast, and nothing else changes.
                                    if (!cacheService.startDownload(fileUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Remote files need the cache service to decide between the cached copy,
                        // streaming and downloading. Without it, only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Gets whether the player service has this playlist loaded
     * @return boolean true if the service playlist matches this one
     */
    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whatever track it is on.
        return (audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Gets whether the player service is on this playlist and on the displayed track
     * @return boolean true if the displayed track is the player's track, otherwise false
     */
    private boolean isPlayingCurrentTrack() {
        // Stricter than isPlaylistActive: the service must also be on the displayed track. For
        // example, if the service is on track 2 and track 4 is shown, this is false while
        // isPlaylistActive is true.
        return (audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
    }

    /**
     * Whether current track is also current playlist track
     */
    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index without asking the service. Once
        // onServiceConnected has adopted the service's playlist instance, that index follows the
        // player.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Pauses playback of the current audio track.
     */
    private void pausePlayback() {
        // Pauses only when the service is on this playlist and this track. A pause tapped while
        // another episode is playing is ignored. The cache status is set to PAUSED before the
        // PAUSE intent is sent.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Hides the contextual progress control.
     */
    private void hideDownloadProgress() {
        // The progress view is looked up on first use, then hidden.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Updates UI visibility for the 'Go To Current Track' option menu item
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            // Shown when the service is playing this playlist but on a different track from the
            // one displayed. For example, the player is on track 3 while track 5 is shown. The
            // menu is invalidated only when the visibility actually changes, since this runs on
            // many broadcasts.
            boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (visible != shouldShow) {
                gotoCurrentItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates visibility of Download/Cancel/Delete menu items relative to the cache status of the current file.
     */
    private void updateDownloadMenuItems() {
        // Collects whether any item changed, so the menu is invalidated at most once per call.
        boolean needsInvalidateOptionsMenu = false;

        if (cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and Cancel apply only to remote items that have no local copy yet.
            boolean showForRemoteFile = (item != null && item.isRemote() && !cacheService.hasLocalFile(fileUri));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Download needs a status that canDownload accepts. Cancel below needs DOWNLOADING
                // exactly, so a QUEUED file shows neither here.
                boolean shouldShow = (showForRemoteFile && canDownload(fileUri));
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    needsInvalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldShow = (showForRemoteFile && isDownloading(fileUri));
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    needsInvalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is shown once a remote item has a local copy.
                boolean shouldShow = (item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFileUri()));
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    needsInvalidateOptionsMenu = true;
                }
            }
        }
        else {
            // Without a cache service or a playlist, nothing is known about the file, so all three
            // items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidateOptionsMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidateOptionsMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidateOptionsMenu = true;
            }
        }

        if (needsInvalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the audio player control UI based on the player service's playback state.
     */
    private void syncPlaybackState() {
        // Rebuilds the controls from the service's current state. The mapping is the same as for
        // the STATE_CHANGED broadcast: Playing starts the seek bar, Paused blinks the time,
        // Stopped resets progress, and Preparing may show Buffering.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState serviceState = audioService.getState();
            if (serviceState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                // The cache status takes priority, so a cached or streaming file shows DOWNLOADED
                // or STREAMING rather than a plain PLAYING.
                updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (serviceState == AudioService.PlaybackState.Paused) {
                startBlinking();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (serviceState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (serviceState == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()
                        && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
                        // Buffering is shown only for remote items with no local copy, since only
                        // those load over the network.
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resolves the cache status for the specified file, returning the resolved status.
     * If no status can be retrieved, the specified fallback status will be used.
     *
     * @param fileUri    URI of file to query for status
     * @param fallbackStatus Fallback status to use
     * @return CacheStatus value for the specified URI, or fallback if no value is available
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus fallbackStatus) {
        // For example, a bound cache reporting DOWNLOADED returns DOWNLOADED. An unbound cache, or
        // a cache that reports NONE, returns the fallback.
        CacheItem.CacheStatus status = (cacheService != null
                ? cacheService.getStatus(fileUri)
                : CacheItem.CacheStatus.NONE);

        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }

        return fallbackStatus;
    }

    /**
     * Sets the progress seekbar position to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // The label is reset together with the bar so the two stay in step.
        setCurrentTimeText("0:00");
    }

    /**
     * Shows the details of the track at the given playlist index.
     * @param trackIndex int index of the track in the playlist
     */
    private void loadTrack(int trackIndex) {
        // If the playlist has no item at the index, nothing changes, including this.trackIndex.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;

                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // Parsed dates are shown relative to now, abbreviated and at minute
                        // resolution. If parsing fails the raw date string is shown, and an empty
                        // date hides the date label.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = item.date;
                    }
                }

                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The label is 1-based: index 0 in a 12-item playlist is shown with the values
                    // 1 and 12.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string instead of an empty view.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }

                // The artist section is shown only when an artist name is set
                String artist = "";
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                // The progress bar stays visible only while this file is DOWNLOADING. Otherwise it
                // is hidden, including when the cache service is unbound.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The duration is multiplied by 1000 to match the seek bar's units: duration 90
                // gives a max of 90000. A duration of 0 or less leaves the total-time text and the
                // max as they were.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The saved position is shown first. syncPlaybackState then overwrites it with the
                // live position if the player is on this track.
                updateProgressFromCache(item.uri);

                updateGotoMenuItem();
                updateDownloadMenuItems();
                syncPlaybackState();

                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Runs when the bind from onStart or startPlayerService completes. It reconciles this screen's
     * playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder yields no service, the method returns and playerServiceConnected stays
            // false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            playerServiceConnected = true;
            setupSeekBar();

            if (playlist != null) {
                // We were provided with a playlist to sync
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist is given this one so that playback can start.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Set the playlist to start audio playback
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Use the service's instance of the same playlist
                    playlist = audioPlaylist;
                }
                else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && audioPlaylist.playbackState != AudioService.PlaybackState.Playing
                        && audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // If the active player is not playing, replace the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                }

                // The go-to-current and download items depend on the service playlist, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // After reconnecting to a player that is paused on this very track, the time label
                // starts blinking so the paused state shows.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem lastItem = playlist.getCurrentItem();
                    if (lastItem != null && lastItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
            else {
                // We were re-opened without a provided playlist
                // If there is an active Podcast playlist, sync to it
                Playlist audioPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is a podcast playlist owned by this activity. Ownership means the class name
                // equals activityClassName or contains ownerName. It then loads the service's
                // current track.
                if (audioPlaylist != null
                        && audioPlaylist.size() > 0
                        && audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
                    String className = getClass().getName();
                    if (className.equals(audioPlaylist.activityClassName)
                            || className.contains(audioPlaylist.ownerName)) {
                        playlist = audioPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared. serviceBindRequested is left as it is.
            playerServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Set up UI to match current player state/playback progress
     */
    private void setupSeekBar() {
        // Setup for initial display of seek position and duration, when applicable
        seekBar = findViewById(R.id.seekbar);
        // Needs both the view and a bound player. Before the player connects, onServiceConnected
        // calls this again.
        if (seekBar != null && audioService != null) {
            final boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
            // Live position and duration are used only when the player is prepared and on this
            // track. Otherwise the cached position is shown.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                // If track is playing, restart the progress watcher
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop, which re-arms itself while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Not the player's track: the saved position for this file is shown. With no cache
                // service the bar is zeroed.
                AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);

                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Install seek change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. Programmatic setProgress calls from the updater
                    // and receivers do not cause a seek.
                    if (fromUser && audioService != null) {
                        // If the active playlist maps to the current playlist, seek through the track
                        boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrentTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
                        // Seeks the player only if it is on this track. Otherwise the new position
                        // is just shown and saved, and startPlayback later passes it as SEEK_TO
                        // through getSeekPosition.
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // The pause button shows only when the player is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Resets the current time counter label
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Updates the timer label for the total time of the active audio track.
     * @param text String value to set for the duration
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Updates the status display to display a particular message.
     * @param message String text of the status message
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Unbound cache: nothing changes. A saved position of 0, or a missing seek bar, resets the
     * display to 0:00.
     */
    private void updateProgressFromCache(String fileUri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else {
                resetProgress();
            }
        }
    }

    /**
     * Updates the download status UI to reflect the status of the file at the specified URI.
     * @param fileUri URI of file whose progress to query
     */
    private void updateCacheStatus(String fileUri) {
        if (cacheService != null) {
            updateStatusText(cacheService.getStatus(fileUri));
        }
    }

    /**
     * Runnable for updating current time display while audio is playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs while the player is playing or paused. It re-posts itself every 1000 ms only
            // while playing, so a paused player gets a single final update.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Validate that the current position displayed is for the current player state
                boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                // The bar is updated only when the player is on this track, so a different track's
                // position is never drawn here.
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // If still playing, re-arm the progress watch timer
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Handles player broadcasts: state changes, position ticks, track changes and errors.
     * NOW_PLAYING_TEXT_CHANGED is also in its filter but has no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // The state applies to this screen only for the podcast player type, when the
                // playlist's current index is the displayed track and the broadcast item matches
                // that entry. Any other state broadcast resets the controls.
                if (playerType == PLAYER_TYPE_PODCAST && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()
                                && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Playing may mean the player moved to another track, so the go-to-current
                    // item is re-evaluated.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                }
                else {
                    // Not this podcast track's player state; reset the UI to match
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Positions are applied only for the displayed file. They are also stored in the
                // cache, so reopening the episode resumes there.
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    SeekBar progressControl = getSeekBar();
                    if (progressControl != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fileUri, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // When the player moves on within this playlist, the screen follows it to the new
                // track. The comparison with the outer trackIndex avoids reloading the same track.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && trackIndex != Podcast24906_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Error broadcasts update the status only while the player service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reports progress, cancellation and errors from the file downloader for the displayed file
     * only. The DOWNLOADED action is in its filter but has no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total, the status reads "x of y" and the progress bar is scaled
                    // with toProgressUnits. The bar hides itself once progress reaches the total.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // Without a known total, only the bytes downloaded so far are shown and
                        // the progress bar is left as it is.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                           && fileUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A non-empty error message from the broadcast is shown. Otherwise the generic
                // ERROR label is used.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service events for the displayed file: load, download progress, completion,
     * deletion, cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files that this activity selects and merges in onStart or on
                // cache connect trigger a menu refresh.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast24906_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                           && fileUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A download that finishes and a file found already cached are treated the same
                // way: progress hidden, menus refreshed, status set to DOWNLOADED.
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                           && fileUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if (cacheService != null && playlist != null) {
                        // If the file is playing right now, the live position is saved with the
                        // DOWNLOADED status. A position of -1 is treated as invalid, so only the
                        // status is written.
                        if (isPlayingCurrentTrack()) {
                            // Capture the current play progress if now cached; don't disturb state if invalid
                            int currentPosition = audioService.getPosition();
                            if (currentPosition != -1) {
                                cacheService.setProgressWithStatus(fileUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                cacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                        else {
                            cacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The Deleted message stays for 4500 ms, then the status reverts to the
                        // player state (PLAYING or PAUSED) or to the cache's status for the file.
                        handler.postDelayed(new Runnable() { public void run() {
                            // Restore the status display after showing the deletion
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                else if (audioService.isPaused()) {
                                    updateStatusText(CacheItem.CacheStatus.PAUSED);
                                }
                                else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                }
                            }
                            else if (cacheService != null) {
                                updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                            }

                            updateDownloadMenuItems();
                        }}, 4500);
                    }

                    Toast.makeText(Podcast24906_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                           && fileUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                           && fileUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fileUri != null && fileUri.length() > 0
                           && fileUri.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        // The status name is mapped back to the enum and shown. The menus are
                        // refreshed because Download, Cancel and Delete depend on it.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        updateStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Play uses the preferred mode from onStart, so it may stream, play a cached copy or start a
     * download.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(streamMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24906");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Called with true only when the player is playing. The play and pause buttons are mutually
     * exclusive, and the container's listener follows the button that is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeText has been looked up. Otherwise it stops the timer and
     * forces the label visible, so it never ends up hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheServiceBound is set even if the binder yields null, so later code still checks
            // cacheService itself.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // Explicitly load the audio cache file we're using here
                cacheService.selectCache("audio_cache.dat");
                // The shared cache is selected, then this podcast's own cache file is merged into
                // it. The receiver's LOADED branch listens for exactly these two file names.
                cacheService.loadAndMerge("Podcast24906_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);

                        // Show the saved play position unless this track is the one loaded in the player
                        boolean updateProgressIndicator = true;
                        if (audioService != null) {
                            boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrack = (audioService.trackIndex == trackIndex);
                            // The saved position is skipped only when the player holds this
                            // playlist and is on this track. For example, if the player is on
                            // track 1 and track 3 is shown, track 3's saved position is displayed.
                            updateProgressIndicator = !isActivePlaylist || !isCurrentTrack;
                        }

                        if (updateProgressIndicator) {
                            updateProgressFromCache(currentItem.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }

    };

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        // -1 means no background color. The text color is still applied through applyThemeColor,
        // which treats -1 the same way.
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(layoutBackgroundColor);
            }

            // Set header background color
            view = findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Podcast24906_activity_title); }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads are shown here is decided by the shared static AdGate with the argument
        // "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // This layout holds the music_controls ViewStub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Loads the banner ad for this screen.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Cases that return true skip the trailing analytics call. Download-and-play with an item,
     * Stream and Play use break and log a "Play" event before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        // Each download-and-play gets a fresh request code, so its PendingIntent
                        // does not collide with earlier ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24906.createPlayPendingIntent(this, playlist, trackIndex, episode.title, requestCode);

                        if (cacheService != null) {
                            // When bound, the download is started directly with the autoplay
                            // intent. Otherwise an equivalent DOWNLOAD intent is sent to start the
                            // cache service.
                            cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
                        }
                        else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }

                // Reached only without a playlist or an item. The request is consumed without a
                // download and without logging.
                return true;
            }

            case MENU_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUri(), false);
                }
                else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancel has no intent-based route: without a bound cache service it does nothing.
            case MENU_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case MENU_STREAM: {
                startPlayback(PlayMode.STREAM);
                break;
            }

            case MENU_PLAY: {
                startPlayback(streamMode);
                break;
            }

            case MENU_PAUSE: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }

            // Stop is sent only if the player holds this playlist, whatever track it is on.
            case MENU_STOP: {
                // 'Stop' menu item
                if (isPlaylistActive()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case MENU_REWIND: {
                // 'Rewind' menu item
                if (isPlaylistActive()) {
                    // Rewind restarts the player's current track, which may differ from the
                    // displayed one. The saved progress is zeroed for the playlist's current item,
                    // and the displayed bar is reset only if the player is on this track.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setProgress(currentTrack.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            // Bound: delete directly. Unbound: send a DELETE intent so the cache service starts
            // and deletes the file.
            case MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24906");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24906_activity_title);

        // The controls layout is swapped into the ViewStub. With setInflatedId(View.NO_ID) the
        // inflated root keeps its own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // The play and pause buttons, and the container below, also open the context menu on
            // long press.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The podcast's index is resolved from its activity class name and is then used by
        // loadTrack's analytics call.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906");
        }

        if (savedInstanceState != null) {
            // After recreation, the saved track is restored. getInt returns 0 if the key is
            // absent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24906_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Hardware volume keys adjust the media stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor take the toolbar theme's text color.
        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from Podcast24906_PlaylistManager when the activity did not already
        // have one.
        if (playlist == null) {
            // Load current playlist from storage
            playlist = Podcast24906_PlaylistManager.getCurrentPlaylist();
        }

        // A restored or current trackIndex takes priority. Otherwise the TRACK_INDEX extra from
        // the launch intent is used, and -1 loads nothing.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read preference and resolve the play mode
        streamMode = PodcastPreferences.getPlayMode(this);

        // Binds only if neither bound nor pending. The START intent carries the podcast player
        // type, and BIND_AUTO_CREATE creates the service if needed.
        if (!playerServiceConnected && !serviceBindRequested) {
            serviceBindRequested = true;

            // BIND_AUTO_CREATE starts the service if it isn't running
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // Start the service so that it will be available past the life of this activity
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // startService is called before binding so the cache keeps running after this activity
            // unbinds in onStop.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Explicitly load the audio cache file we're using here
            cacheService.selectCache("audio_cache.dat");
            // Already bound from before: the cache selection is repeated, since cacheConnection's
            // callback will not run again.
            cacheService.loadAndMerge("Podcast24906_cache.dat");
        }

        // Set up audio service broadcast receivers
        if (audioServiceReceiver == null) {
            // Each receiver is registered only if not already registered. The same three are
            // unregistered and nulled in onStop, so each start/stop cycle registers them once.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up downloader service broadcast receivers
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Set up cache service broadcast receivers
        if (cacheServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, serviceFilter);
            }
        }

        // Runs before the player may have connected. onServiceConnected repeats it once the
        // service is available.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache to save before the reference is cleared below. cacheService may already
        // be null here.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding clears both flags, so the next onStart binds afresh.
        if (playerServiceConnected) {
            unbindService(audioConnection);
            playerServiceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Release audio service broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release file download broadcast receiver
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Release cache download broadcast receiver
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Drop cached view references
        statusText = null;
        // View references are dropped so they are looked up again after restart.
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Restored in onCreate. -1 means no track was shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View listView, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, listView, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The menu is built only with a bound cache and a playlist, since nearly every item
        // depends on the file's cache status.
        if (cacheService != null && playlist != null) {
            // Construct context menu, showing only relevant items
            AudioItem item = playlist.getItem(trackIndex);
            // Remote file without a local copy: offer download, cancel, stream, pause and stop
            // depending on state.
            if (item != null && item.isRemote()
                    && !cacheService.hasLocalFile(getCurrentFileUri())) {

                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status = getCacheStatus(getCurrentFileUri());
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused. For example, a CANCELLED or NONE file offers Stream.
                boolean allowStreamingMenuItem = (status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED);

                if (allowStreamingMenuItem) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause only while the player is playing this track. Stop also while it is paused
                // on this track.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // Local or cached file: Play whenever this track is not the one playing, plus
                // Pause and Stop when the player is on it.
                if (audioService != null) {
                    // If this file isn't currently playing, offer to play it.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // audioService is null, so this file isn't playing; offer to play
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind appears only when the bar shows a position past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete applies to any file with a local copy, in either branch above.
            if (cacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let the update methods show or hide items later without waiting for a
        // menu rebuild.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base activity's createOptionsMenu is called with the inflater to finish the menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cases that return handle the action themselves. Share and Preferences break to the shared
     * startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            // Jumps to the playlist's current track. -1 means there is none, and a toast explains
            // that.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            // Same behavior as the Rewind context item: the player's current track is restarted
            // and its saved progress zeroed.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.download: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUri());
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            case R.id.share: {
                String userMessage = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    int currentIndex = trackIndex;
                    AudioItem item = playlist.getItem(currentIndex);
                    if (item != null) {
                        String episodeTitle = item.title;
                        String episodeArtist = item.artist;
                        String episodeAlbum = item.album;
                        String episodePubDate = item.date;
                        boolean hasArtist = (episodeArtist != null && episodeArtist.length() > 0);
                        boolean hasAlbum = (episodeAlbum != null && episodeAlbum.length() > 0);
                        boolean hasDate = (episodePubDate != null && episodePubDate.length() > 0);
                        // The title gains a parenthesised suffix built from artist, album and date
                        // in that order. For example, "Ep" with artist "A" and album "B" becomes
                        // "Ep (A, B)". A date that fails to parse is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            episodeTitle = episodeTitle + " (";
                            if (hasArtist) {
                                episodeTitle = episodeTitle + episodeArtist;

                                if (hasAlbum) {
                                    episodeTitle = episodeTitle + ", " + episodeAlbum;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(episodePubDate);
                                    if (date != null) {
                                        episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                episodeTitle = episodeTitle + episodeAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(episodePubDate);
                                    if (date != null) {
                                        episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(episodePubDate);
                                if (date != null) {
                                    episodeTitle = episodeTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            episodeTitle = episodeTitle + ")";
                        }

                        // The message is the decorated title, a space, then the episode URI.
                        userMessage = episodeTitle + " ";
                        userMessage = userMessage + item.uri;
                    }

                    // With a playlist, the window title is replaced by this message, which is ""
                    // when no item exists at trackIndex.
                    title = userMessage;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }

        startActivity(intent);
        return true;
    }

    /**
     * Visibility is recomputed on every preparation of the menu, independently of the update
     * helpers that triggered it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update visibility of Go To Current Track menu item
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Visible only when the player holds this playlist and its current index is set
                // and differs from the shown track.
                gotoCurrentItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showForRemoteFile = (item != null && item.isRemote() && !cacheService.hasLocalFile(fileUri));

            if (downloadItem != null) {
                downloadItem.setVisible(showForRemoteFile && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateDownloadMenuItems, this also shows Cancel for a QUEUED file.
                cancelDownloadItem.setVisible(showForRemoteFile && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFileUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped so its callbacks do not keep running after the activity is
        // destroyed.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls in onStart see the new TRACK_INDEX. The
            // playlist is replaced only when the manager has one, and -1 leaves the shown track
            // unchanged.
            setIntent(intent);

            Playlist currentPlaylist = Podcast24906_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }
}
