/*
 * Drives one podcast episode screen: it shows the episode's details from a shared playlist and
 * turns play, pause, seek, stream, download, cancel, delete, rewind and share actions into calls
 * or intents for a bound audio playback service and a bound audio cache service. Both services are
 * bound in onStart and released in onStop, and three local broadcast receivers, registered and
 * unregistered in the same pair of callbacks, feed playback state, position, cache status and
 * download progress back into the status text, seek bar, progress bar, buttons and menus. The
 * shown episode is fixed by trackIndex, which showTrack sets and which getCurrentFileUri turns
 * into the URI used to match broadcasts and cache entries. Because binding is asynchronous, the
 * refresh paths tolerate a null service and are repeated in the connection callbacks.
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
 * Activity for displaying an episode and playing the episode's audio.
 */
public class Podcast24861_Episode extends AndromoActivity {
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private variables
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private LocalBroadcastManager broadcastManager;

    // Item preferences
    private static boolean downloadsEnabled = true;
    /**
     * Read only by onCreateOptionsMenu: when false the share item is removed from the menu instead
     * of being pinned to the action bar with its icon.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the Play context item; onStart replaces this default with
     * the stored preference each time the screen becomes visible, while the Stream context item
     * always passes STREAM regardless.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // Ad display settings
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    // The ID of the podcast this episode came from
    int podcastId = -1;

    // Header colour
    private int headerColor;
    /**
     * Current tint for the control icons and texts; applyTextColor overwrites it, and this
     * starting value survives only when a -1 request cannot resolve the toolbar theme.
     */
    private int textColor = -536870913;

    // Context menu items
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu ids, all distinct, added by onCreateContextMenu through addMenuItem and matched
     * in onContextItemSelected; a new id that repeats an existing one would be skipped by
     * addMenuItem and handled by the wrong case.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // UI elements
    private MenuItem gotoCurrentTrackItem;
    /**
     * Options menu items cached by onCreateOptionsMenu; they stay null until the menu is built,
     * and every visibility update skips a null item, so refreshes before the menu exists do
     * nothing.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views looked up lazily by the helpers that use them; statusText and seekBar are cleared in
     * onStop and found again on their next use.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Visibility the blink timer applies next to the current-time text; flipped after every tick
     * so the text alternates.
     */
    private boolean blinkVisible;

    // The playlist for this podcast
    private Playlist playlist;

    // The current track index from the playlist (-1 if no track selected)
    private int trackIndex = -1;

    // Audio service connection
    private boolean serviceBindRequested;
    /**
     * True from a successful onServiceConnected until onStop or a disconnect; serviceBindRequested
     * keeps onStart from issuing a second bind while one is still pending.
     */
    private boolean audioServiceConnected;
    /**
     * Null while unbound, so uses either test it first or run behind isPlayingThisTrack or
     * isPlayingThisPlaylist, which return false when it is null.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * non-null field means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Caching service connection
    private boolean cacheBindRequested;
    /**
     * Same bound and requested pair as for the audio service, but for the cache service; onStart
     * reselects the cache instead of rebinding when it is already bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    // Async file downloader receiver
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Used to restore the status text after a delay
    private final Handler handler = new Handler();

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Button click listener for pause button.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    final class PauseClickListener implements View.OnClickListener {
        /**
         * Installed on the pause button in onCreate and on the whole control bar by
         * updatePlayPauseButtons while this track is playing.
         */
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Supplies the start position for play requests and the saved progress; returns 0 when the bar
     * cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * A pause from this screen is ignored unless the service holds this same playlist and is on
     * the shown track, so another episode's playback is never paused from here. The cache entry is
     * marked PAUSED before the PAUSE command goes out.
     */
    private void pausePlayback() {
        // Send pause command to audio service
        if (audioService != null && playlist != null) {

            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
            if (isCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }

                // The command travels through startService rather than the binder, so it reaches
                // the service's start handling whether or not this activity is currently bound.
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns the shown track's URI, or an empty string when no playlist is set or trackIndex has
     * no item; the broadcast handlers compare incoming URIs against this value.
     */
    private String getCurrentFileUri() {
        String fromUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fromUri = item.uri;
            }
        }
        return fromUri;
    }

    /**
     * The bar lives in the inflated control layout, so it is looked up on first use and a missing
     * view makes the call a no-op.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The go-to-current-track item should be visible only when the service is playing this
     * playlist and the playlist's current index differs from the shown one, e.g. current index 3
     * while index 1 is displayed. The menu is invalidated only on an actual change, avoiding
     * needless rebuilds.
     */
    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem == null)
            return;

        boolean currentState = gotoCurrentTrackItem.isVisible();
        boolean requiredState = false;

        if (audioService != null && trackIndex != -1) {
            if (isPlayingThisPlaylist() && !isCurrentTrackIndex()) {
                requiredState = true;
            }
        }

        if (currentState != requiredState) {
            gotoCurrentTrackItem.setVisible(requiredState);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown track; with no cache service
     * or no playlist all three are hidden. supportInvalidateOptionsMenu runs only when at least
     * one visibility actually changed.
     */
    private void updateCacheMenuItems() {
        boolean needOptionsMenuRefresh = false;

        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needOptionsMenuRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needOptionsMenuRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needOptionsMenuRefresh = true;
            }

            if (needOptionsMenuRefresh) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String fromUri = getCurrentFileUri();
        AudioItem item = playlist.getItem(trackIndex);
        boolean requiredState;
        // Downloadable means a remote item with no local copy yet; Download also needs a status
        // isDownloadable accepts, and Cancel needs DOWNLOADING. Example: remote item, no file,
        // status QUEUED shows neither Download nor Cancel here.
        boolean downloadable = item != null && item.isRemote() && !audioCacheService.hasLocalFile(fromUri);

        if (downloadItem != null) {
            requiredState = downloadable && isDownloadable(fromUri);
            if (downloadItem.isVisible() != requiredState) {
                downloadItem.setVisible(requiredState);
                needOptionsMenuRefresh = true;
            }
        }
        if (cancelDownloadItem != null) {
            requiredState = downloadable && isDownloading(fromUri);
            if (cancelDownloadItem.isVisible() != requiredState) {
                cancelDownloadItem.setVisible(requiredState);
                needOptionsMenuRefresh = true;
            }
        }
        if (deleteItem != null) {
            // Delete is offered for any remote item that already has a local file, whatever its
            // download or playback status.
            requiredState = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());
            if (deleteItem.isVisible() != requiredState) {
                deleteItem.setVisible(requiredState);
                needOptionsMenuRefresh = true;
            }
        }

        if (needOptionsMenuRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called to start playback of the current track
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void playCurrentTrack(PlayMode mode) {
        // Chooses how to play the shown track: assets and local files play directly, remote items
        // play from the cache when a local copy exists, otherwise they stream in STREAM mode or
        // download with autoplay in any other mode, and live-stream items are left alone. Each
        // play request carries the track index, player type 2 and the seek bar position.
        String message;
        Intent intent;
        CacheItem.CacheStatus status;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The bound service is switched to this playlist with autoplay before the PLAY
                // command is sent; when it is not bound yet, only the intent reaches it.
                audioService.setPlaylist(playlist);
                // Player type 2 is the same value sent in the PLAYER_TYPE extras and checked by
                // AudioServiceReceiver and onServiceConnected to recognise this screen's kind of
                // player.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Assets and local files need no cache check and always report PLAYING.
                if (item.isAsset() || item.isLocalFile()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes SEEK_TO and is also saved as cached progress,
                    // so showing this track later restores the same point through
                    // updateProgressFor.
                    int seekPositionSecs = getSeekPosition();

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPositionSecs);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPositionSecs);
                    }

                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlaybackService(intent);
                } else if (item.isLiveStream()) {
                    // nothing to play for this item
                } else if (item.isRemote()) {
                    // Audio stream: play if cached, otherwise stream or download
                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekPositionSecs = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPositionSecs);
                            audioCacheService.setProgress(item.uri, seekPositionSecs);

                            // Starts as PLAYING for a cached copy, but shows STREAMING when the
                            // service is already on this track and streaming it.
                            status = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                            updateStatusText(status);
                            startPlaybackService(intent);
                        } else {
                            // STREAM mode plays the remote URI without caching it first; any other
                            // mode goes to the download branch below.
                            if (mode == PlayMode.STREAM) {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPositionSecs = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPositionSecs);
                                audioCacheService.setProgress(item.uri, seekPositionSecs);

                                // Mirror of the cached case: STREAMING unless the service already
                                // plays this track from a local file.
                                status = CacheItem.CacheStatus.STREAMING;
                                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)) {
                                    if (audioService.isPlayingLocalFile()) {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                updateStatusText(status);
                                startPlaybackService(intent);
                            } else if (isDownloadable(item.uri)) {
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    // See if external storage is available (required for caching)
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Download and automatically play when complete
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // The seek position is saved before the download with
                                        // autoplay starts; a false return from startDownload is
                                        // reported in a long toast.
                                        if (!audioCacheService.startDownload(fromUri, true)) {
                                            message = getString(R.string.error_unable_to_start_download);
                                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        message = getString(R.string.error_external_storage_not_available);
                                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {   // audio caching service not available
                        // Without a bound cache service remote items cannot be checked, so nothing
                        // plays and a toast reports it.
                        message = getString(R.string.error_unable_to_access_cache);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label. The view is looked
     * up lazily and a missing view makes this a no-op.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        String message = "";

        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
                message = status.getLabel(this);
            statusText.setText(message);
        }
    }

    /**
     * Writes free text such as buffering, deletion or download progress, bypassing status labels;
     * any later updateStatusText overwrites it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Play and pause get opposite visibility, and the whole control bar gets the listener of the
     * visible button, so a tap on the bar does what the shown button would do.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        /* Clicking anywhere on the control bar alternates between play and pause */
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Puts the bar back at zero and the time text at 0:00; used whenever playback of this track
     * stops or another player takes over.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows the cache service's recorded status for the URI; without the service the text is left
     * unchanged.
     */
    private void updateStatusFor(String fromUri) {
        CacheItem.CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fromUri);
            updateStatusText(status);
        }
    }

    /**
     * Applies the saved position only if it is above zero. A position of zero or none resets the
     * seek bar to the start.
     */
    private void updateProgressFor(String fromUri) {
        int seconds;
        // Nothing changes while the cache service is unbound; cacheConnection repeats the call
        // after binding when the service is not on this track.
        if (audioCacheService != null) {
            seconds = audioCacheService.getProgress(fromUri);
            if (seconds > 0 && getSeekBar() != null) {
                seekBar.setProgress(seconds);
                setCurrentTimeText(TimeFormatter.format(seconds));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * True only when the service holds the same playlist and its track index equals the shown one;
     * no playback state is checked, so paused or stopped also count.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Looser test: same playlist, any track; rewind and stop use it, so they act on whichever
     * track of this podcast the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Lazy lookup used before touching the seekBar field; callers test the returned view and then
     * use the field, which now holds that same view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns NONE while the cache service is unbound; showTrack uses it to decide whether to keep
     * the download progress bar.
     */
    private CacheItem.CacheStatus getCacheItemStatus(String fromUri) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fromUri);
        }
        return status;
    }

    /**
     * A null or empty URI never matches, so the empty string returned with no shown track cannot
     * equal an empty or missing extra.
     */
    private boolean isCurrentTrack(String fromFileUri) {
        return (fromFileUri != null && fromFileUri.length() > 0) && fromFileUri.equals(getCurrentFileUri());
    }

    /**
     * Compares the playlist's own current index, not the service's trackIndex, with the shown
     * index.
     */
    private boolean isCurrentTrackIndex() {
        return  playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, so NONE,
     * CANCELLED, ERROR, STREAMING and PAUSED all return true; with no cache service it returns
     * false.
     */
    private boolean isDownloadable(String fromFileUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fromFileUri);

        return !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING
                || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
    }
    /**
     * Used for the cancel items of the context and options menus; updateCacheMenuItems uses the
     * narrower isDownloading instead.
     */
    private boolean isQueuedOrDownloading(String fromFileUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fromFileUri);

        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }
    private boolean isDownloading(String fromFileUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fromFileUri);

        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Skips an id already present, so each id appears at most once however many conditions try to
     * add it.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int textId) {
        // Don't add the item if it already exists
        if (menu.findItem(menuItem) == null) {
            menu.add(0, menuItem, 0, textId);
        }
    }

    /**
     * Starts the service with the command and binds if not connected; the UI then refreshes in
     * onServiceConnected, or right away when already connected. A started service keeps running
     * after onStop unbinds, which lets playback continue off screen.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Prefers the cache's recorded status and falls back to the default only for NONE or an
     * unbound cache; e.g. a track marked DOWNLOADED stays DOWNLOADED while it plays, while an
     * unrecorded one shows the default PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus dflt) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fromUri);
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = dflt;
        }
        return status;
    }

    // Blinks the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time text by blinkVisible and then flips it;
        // stopBlinking forces the text back to visible.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position to the seek bar and reposts itself every 1000 ms while the
        // service plays; once paused or stopped it stops reposting, and refreshPlaybackUi starts
        // it again. A non-positive position shows 0:00.
        @Override
        public void run() {
            int seconds;
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The position is applied only when the service is on this playlist and shown
                    // track; other tracks leave the bar untouched.
                    boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex;
                    if (isCurrent) {
                        seconds = audioService.getPosition();
                        if (seconds > 0) {
                            seekBar.setProgress(seconds);
                            setCurrentTimeText(TimeFormatter.format(seconds));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // Reposting depends only on the service playing, so the loop keeps running
                    // while another track plays, just without moving this bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the timer and makes the time text visible so it cannot stay hidden mid-blink; skipped
     * while the text view has not been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Rebuilds the seek bar and times from the service: for the shown track with a prepared player
     * it uses the live position and duration, otherwise the cached progress. With no bound service
     * it only re-finds the seek bar. It also reinstalls the seek listener and sets the play and
     * pause buttons.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh on each call instead of trusting the field, which onStop clears.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
            String timeString;
            int duration;
            // Live values are used only when the player is prepared and on this exact track;
            // otherwise the service's position could belong to another episode.
            if (audioService.isPrepared() && isCurrentTrack) {
                duration = audioService.getDuration();
                // Maximum and position both come from the service, and user drags send the
                // progress back to seekTo unchanged, so the bar works in the service's own
                // position units.
                seekBar.setMax(duration);

                int seconds = audioService.getPosition();
                if (seconds > 0) {
                    seekBar.setProgress(seconds);
                    timeString = TimeFormatter.format(seconds);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                duration = audioService.getDuration();
                timeString = duration > 0 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(timeString);

                // Restarts the once-a-second updater only while actually playing; a paused track
                // keeps a still bar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Restore the saved position, or reset progress bar to 0
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Saved progress needs both the cache service and a shown item; otherwise the bar
                // is zeroed and the time text is left as it was.
                if (audioCacheService != null && item != null) {
                    int seconds = audioCacheService.getProgress(item.uri);
                    if (seconds > 0) {
                        seekBar.setProgress(seconds);
                        timeString = TimeFormatter.format(seconds);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on each refresh. Only user drags act: the
            // service seeks only when it is on this track, but the time text and cached progress
            // update either way, so a drag on an idle track sets where the next play starts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        if (fromUser && audioService != null) {
                            boolean isCurrent = playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;
                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

            // Pause shows only when the service plays this very track; another track playing
            // leaves the play button visible here.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder exposes the service through serviceRef; a null result returns early and
        // leaves audioServiceConnected false, so later code treats the service as absent.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null)
                return;

            audioServiceConnected = true;

            // Update the user interface
            refreshPlaybackUi();

            // Reconciles playlists: an empty service adopts this one; the same playlist makes this
            // screen take the service's instance so both share current index and state; a
            // different playlist is replaced only when it is not preparing, playing or paused, so
            // active playback of another podcast continues.
            if (playlist != null) {
                Playlist podcastPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist set in service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // There is a current playlist in the AudioService
                    if (podcastPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Use the AudioService playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Not playing / paused so switch to our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The go-to-current-track and cache items depend on the service, so the options
                // menu is rebuilt now that it is available.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown item, the time text starts blinking to
                // mark the paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        // Update UI for the current track if paused
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else { // no playlist set, check if needed by checking service state
                // With no playlist on screen, the service's playlist is taken over only for player
                // type 2 when its activity class name equals this class name or this class name
                // contains its owner name; the screen then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // Podcast playlist running on service so need to show controls
                    if (audioService.getPlayerType() == 2) {
                        String ownClassName = Podcast24861_Episode.this.getClass().getName();
                        if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Select the "activity" cache and initialise with any saved items
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The bound flag is set even when the reference is null, which keeps onStart from
            // binding again until onStop clears it.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's saved entries are
                // merged into it; onStart repeats the same pair when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24861_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // Get position for current item if it's different from the service item
                        boolean updatePosition = audioService == null
                                || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        // Saved progress is applied only when the service is not on this track;
                        // otherwise refreshPlaybackUi and the updater already drive the seek bar.
                        if (updatePosition) {
                            updateProgressFor(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // -----------------------------------------------------------------------------------------------------------------
    // Description: Button click listener for play button
    // -----------------------------------------------------------------------------------------------------------------
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays with the preference mode and logs a play event; reached from the play button and
         * from the control bar while nothing plays on this track.
         */
        @Override
        public final void onClick(View v) {
            playCurrentTrack(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24861");
        }
    }
    /**
     * Created once and shared, so updatePlayPauseButtons can swap the same instances on the
     * control bar.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Routes the audio service's local broadcasts onto this screen: state changes drive buttons,
     * blinking, progress and status text; position updates move the seek bar and save progress;
     * track changes follow the service to another episode of this playlist; errors show the ERROR
     * status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheItem.CacheStatus status;
            String fromUri;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Any state for another player type, a missing item, or a track other than the
                // shown one resets this screen to idle, e.g. the service moving to index 4 while
                // index 2 is shown zeroes the bar and shows play.
                if (type != 2 || playlist == null || item == null
                        || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
                    // Some other player is playing
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }

                // Enum valueOf throws if the STATE extra is missing or is not an exact
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);

                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                // Playing refreshes from the service and ends blinking; the status keeps a
                // recorded cache state such as DOWNLOADED, otherwise it shows PLAYING.
                if (state == AudioService.PlaybackState.Playing) {
                    refreshPlaybackUi();
                    stopBlinking();
                    status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                    updateStatusText(status);
                } else if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    updateStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                    updateStatusText(status);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    // During preparation a remote item without a local copy shows buffering;
                    // cached or local items leave the status text as it was.
                    stopBlinking();

                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) { // first check if audio data is cached
                            if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Only a playing state rechecks the go-to-current-track item.
                if (state == AudioService.PlaybackState.Playing) {
                    updateGotoCurrentTrackItem();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by the FILE extra against the shown URI; the position is displayed and
                // saved as cached progress, so leaving and returning restores it.
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentTrack(fromUri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field, which is read through the outer instance; the
                // screen follows the service to the new track only while it plays this playlist.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlayingThisPlaylist() && trackIndex != Podcast24861_Episode.this.trackIndex)
                    showTrack(trackIndex);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while a service is bound.
                if (audioService != null) {
                    status = CacheItem.CacheStatus.ERROR;
                    updateStatusText(status);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts about the shown URI: finished or already cached downloads,
     * deletion, cancellation, errors and status changes update the status text, download bar and
     * cache menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheItem.CacheStatus status;
            String fromUri;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast24861_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {            // downloading the current file
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way; both hide the bar and
                // mark the file DOWNLOADED.
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {            // the downloaded file is this file
                        hideDownloadProgress();
                        updateCacheMenuItems();

                        status = CacheItem.CacheStatus.DOWNLOADED;
                        updateStatusText(status);

                        // Store the status, together with the playback position if known
                        if (audioCacheService != null && playlist != null) {
                            // A value of -1 means no position is known because the service is not
                            // on this track. In that case only the status is stored.
                            int seekPosition = -1;
                            if (isPlayingThisTrack()) {
                                seekPosition = audioService.getPosition();
                            }

                            if (seekPosition != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {            // the downloaded file is this file
                        // The deleted notice stays for 4500 ms, then the status is recomputed:
                        // PLAYING or PAUSED from the service when it is playing or paused,
                        // otherwise the cache status; the cache menu items refresh at that moment
                        // too.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24861_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) { // cancelled download of the file
                        status = CacheItem.CacheStatus.CANCELLED;
                        updateStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {            // download error of the file
                        // A non-empty error message is shown formatted into the error string;
                        // otherwise the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            status = CacheItem.CacheStatus.ERROR;
                            updateStatusText(status);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the URI in FILE rather than FROM_URI, and the STATUS extra
                // must be an exact CacheStatus name or valueOf throws.
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {            // the status of this file changed
                        String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusString != null) {
                            status = CacheItem.CacheStatus.valueOf(statusString);
                            updateStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown URI from the file
     * downloader's broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            long progressBytes;
            long totalBytes;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // With a known total the text shows done of total and the bar is visible
                        // until progress reaches the total; with total 0 only the downloaded
                        // amount is shown and the bar is left alone. Example: progress equal to
                        // total hides the bar.
                        if (totalBytes > 0) {
                            int progress;
                            int totalSeconds;

                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through the same conversion before becoming the
                            // bar's value and maximum.
                            progress = TimeFormatter.toProgressUnits(progressBytes);
                            totalSeconds = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalSeconds);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility((progress < totalSeconds) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Progress also refreshes the cache items, so Cancel appears once the
                        // cache reports DOWNLOADING.
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Displays information on the specified episode
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void showTrack(int index) {
        // Makes index the shown track, fills the episode fields from its item, then re-syncs
        // status, download bar, duration, saved position, menus and playback state. With no
        // playlist, or when getItem returns null, the display is left as it was.
        String title = "";
        String desc = "";
        String date = "";
        TextView tv;

        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        // Set before any helper runs, because getCurrentFileUri and the cache and menu updates
        // below all read it.
        trackIndex = index;

        title = item.title;
        desc = item.description;

        // Episode published date
        if (item.date != null && item.date.length() > 0) {
            // Use relative dates
            Date episodeDate = DateParser.parse(item.date);
            // The date is shown relative to now at minute granularity with abbreviated units and
            // month; when DateParser cannot parse it the raw string is shown.
            Date nowDate = new Date();
            if (episodeDate != null) {
                CharSequence dateString;
                dateString = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(),
                        nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = dateString.toString();

            } else {
                date = item.date;
            }
        }

        tv = (TextView)findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }

        // Track X of Y
        tv = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown one-based: index 0 in a 12-item playlist is formatted from 1 and 12.
            String tracks = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(tracks);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        // Date
        tv = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (tv != null) {
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        // Description
        tv = (TextView)findViewById(R.id.description_text);
        if (tv != null) {
            // A null description falls back to the no-description string; an empty one is shown as
            // it is.
            if (desc == null) {
                desc = getString(R.string.no_description);
            }
            tv.setText(desc);
        }

        // Artist(s) if available
        String artist = "";
        TextView ah = (TextView)findViewById(R.id.artist_heading);
        View hr = findViewById(R.id.artist_line);
        tv = (TextView)findViewById(R.id.artist_text);

        if (artist.length() > 0) { // set artist details and make visible
            if (ah != null)
                ah.setVisibility(View.VISIBLE);
            if (hr != null)
                hr.setVisibility(View.VISIBLE);
            if (tv != null) {
                tv.setText(artist);
                tv.setVisibility(View.VISIBLE);
            }
        } else { // ensure hidden if no artist details
            if (ah != null)
                ah.setVisibility(View.GONE);
            if (hr != null)
                hr.setVisibility(View.GONE);
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        // Update display for this episode
        CacheItem.CacheStatus status;
        String fromUri = item.uri;

        // Status
        updateStatusFor(fromUri);

        // Download progress
        status = getCacheItemStatus(fromUri);
        // The download bar stays only while the cache reports DOWNLOADING, so switching tracks
        // hides a bar left from the previous one.
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Duration
        if (item.duration > 0) {
            String timeString = TimeFormatter.formatSeconds(item.duration);
            setTotalTimeText(timeString);

            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                // Set from the item's duration here; refreshPlaybackUi later replaces the maximum
                // with the service duration when the service is prepared on this track.
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Saved position
        updateProgressFor(fromUri);

        // Menu items
        updateGotoCurrentTrackItem();

        // Caching options menu
        updateCacheMenuItems();

        // Playback state
        syncPlaybackState();


        // Logs one show-track event per display, named with the podcast's activity name and the
        // episode title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
                "Show Track", title);
    }

    /**
     * Applies the service's current playback state to the screen as STATE_CHANGED does, but
     * without checking player type or track; nothing happens while the service is unbound.
     */
    private void syncPlaybackState() {
        String fromUri;
        CacheItem.CacheStatus status;

        // Check playback status and enable / disable seekbar if applicable
        if (audioService == null)
            return;

        // Update play / pause button status
        updatePlayPauseButtons(audioService.isPlaying());

        // Each state sets blinking and status the same way as the matching STATE_CHANGED branch,
        // so both paths leave the screen alike.
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            stopBlinking();

            fromUri = getCurrentFileUri();
            status = resolveCacheStatus(fromUri, CacheItem.CacheStatus.PLAYING);
            updateStatusText(status);

        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            updateStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();

            fromUri = getCurrentFileUri();
            status = resolveCacheStatus(fromUri, CacheItem.CacheStatus.STOPPED);
            updateStatusText(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) { // set status to Buffering if not a local cached file
                    if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // Description: Returns current activity title
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24861_activity_title);
    }

    // Description: Returns the class names of the activity menu
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Returns the screen name
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final void applyThemeColors(int headerColor, int textColor) {
        // -1 leaves the header backgrounds unchanged; any other value is stored and painted on the
        // control bar and the episode header.
        if (headerColor != -1) {
            this.headerColor = headerColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.headerColor);
            }
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(this.headerColor);
            }
        }

        applyTextColor(textColor);
    }

    private void applyTextColor(int textColor) {
        // -1 means use the text colour of the toolbar theme
        if (textColor == -1) {
            // Resolves the toolbar theme's text colour; a zero theme id leaves textColor at its
            // previous value.
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The colour tints the play and pause icons with SRC_IN and colours the time, status,
        // track and date texts.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Determines whether this page shows ads.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final boolean shouldShowAds() {
        // Ad permission comes from the static gate shared by every instance of this activity.
        return adPolicy.isAllowed(this, "none");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Sets the content layout.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Loads the ad into the content ad layout
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Handle back button presses by finishing the activity.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and context menus and looks up the podcast
        // index; playlist loading and service binding are left to onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setActivityTitle(R.string.Podcast24861_activity_title);

        // Inflate controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the control bar all open the same context menu on long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        if (podcastId == -1) {
            // Looked up once per instance and used in the analytics name built by showTrack.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861");
        }

        // The restored index is picked up by onStart, which shows it once the playlist has been
        // fetched.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // Get the playlist from the PlaylistManager (if set and not already set by the savedInstanceState)
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24861_PlaylistManager.getCurrentPlaylist();
                showTrack(itemIndex);
            }
        }

        // Ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Audio playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 applies the toolbar theme's text colour to the newly inflated controls.
        applyTextColor(-1);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called when the activity will start interacting with the user
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called when the system is about to start resuming a previous activity.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPause() {
        super.onPause();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called when the activity is becoming visible to the user
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart() {
        // Fetches the playlist, shows the restored, intent or existing track, reloads the play
        // mode, binds both services and registers the three receivers; onStop undoes each of these
        // steps.
        super.onStart();

        if (playlist == null) {
           playlist = Podcast24861_PlaylistManager.getCurrentPlaylist();
        }

        // Update the user interface
        if (playlist != null) {
            // Activity interface
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // A track index from the launching intent is used only when no track has been
                    // shown or restored.
                    int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (itemIndex != -1) {
                        showTrack(itemIndex);
                    }
                }
            }
        }

        // Reload the play mode preference
        playMode = PodcastPreferences.getPlayMode(this);

        // Binding alone creates the service if needed; playback commands later start it through
        // startPlaybackService. The request flag prevents a second bind while this one is pending.
        if (!audioServiceConnected && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Initialise the audio cache with the service
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT marks the binding as important to this client.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // Already bound: the cache is reselected and this podcast's file merged again, as
            // cacheConnection does on first binding.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24861_cache.dat");
            }
        }

        // Register for service state changes
        final IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
        serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
        serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
        serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
        serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
        serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Each receiver is registered only while its field is null, matching onStop which
        // unregisters and nulls it, so repeated onStart calls never register twice.
        if (audioServiceReceiver == null) {
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Register for download events
        final IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
        downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
        downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
        downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

        if (fileDownloaderReceiver == null) {
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        // Register for file caching events
        final IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
        cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
        cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

        if (audioCacheReceiver == null) {
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Right after creation or onStop the service field is null, so this only re-finds the seek
        // bar; onServiceConnected runs it again with the service.
        refreshPlaybackUi();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called when the activity is no longer visible to the user, because another activity has
    //      been resumed and is covering this one.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStop() {
        // Saves the cache, unbinds both services and unregisters all receivers, resetting the
        // bound and requested flags so the next onStart binds again.
        super.onStop();

        // Requested before the unbind below clears audioCacheService, so the bound instance is
        // still passed.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached views are dropped; the helpers find them again on the next use.
        statusText = null;
        seekBar = null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called before the activity is destroyed by the system
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        // onStop does not stop the blink timer, so it is stopped here before the activity goes
        // away.
        blinkTimer.stop();
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called to retrieve per-instance state before it is killed with the intention of
    //      re-creating the instance later. Must save member state.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the shown track index survives recreation, under the key Track read back in
        // onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Save state
        savedInstanceState.putInt("Track", trackIndex);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called to restore per-instance state.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called when this is a new intent - for example when returning to an already open activity.
    //      Should update any visible controls.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onNewIntent(Intent newIntent) {
        // A reused activity takes the new intent, switches to the manager's current playlist when
        // there is one, and shows the requested track; without an index the shown track stays,
        // even if the playlist was swapped.
        if (newIntent != null) {
            // Update current intent to the new incoming one
            setIntent(newIntent);

           Playlist podcastPlaylist = Podcast24861_PlaylistManager.getCurrentPlaylist();
           if (podcastPlaylist != null) {
               playlist = podcastPlaylist;
           }

            int itemIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (itemIndex != -1) {
                showTrack(itemIndex);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Populates the context menu options
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Builds the context menu from the shown track's cache and playback state; only the title
        // is set while the cache service or the playlist is missing.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        CacheItem.CacheStatus status;
        if (audioCacheService != null && playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not cached: download items when allowed, cancel while queued or
            // downloading, stream unless already streaming, downloading, downloaded, playing or
            // paused, plus pause and stop for the active track.
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUri())) { // audio file but not cached
                if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {

                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                status = audioCacheService.getStatus(getCurrentFileUri());
                if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Cached, local or asset items: with no service, isPlayingThisTrack is false, so
                // the play item is always added and the second test is never reached.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears whenever the bar is past zero; its handler acts only when the service
            // holds this playlist.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Called when a context menu option has been selected.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that return true end there; the cases that break (stream, play, and
        // download-and-play with a found item) reach the play analytics event after the switch.
        String fromUri;
        Intent intent;
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code each time keeps pending intents from separate
                        // requests distinct, since PendingIntent matching includes the request
                        // code.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast24861.buildPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode);

                        // With the cache service bound the call is direct; otherwise a DOWNLOAD
                        // intent carries the URI, the autoplay flag and the pending intent to the
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            fromUri = getCurrentFileUri();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    fromUri = getCurrentFileUri();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case MENU_STREAM:
                playCurrentTrack(PlayMode.STREAM);
                break;
            case MENU_PLAY:
                playCurrentTrack(playMode);
                break;
            case MENU_PAUSE:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlayingThisPlaylist()) {
                    // Send stop command to audio service
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_REWIND:
                if (isPlayingThisPlaylist()) {
                    // Rewinds whatever track of this playlist the service holds, clears the
                    // current item's saved progress, and zeroes this bar only when that is the
                    // shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            audioCacheService.setProgress(rewindItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                // Deletion goes straight to the bound cache service, or through a DELETE intent
                // when unbound; the DELETED broadcast then updates the screen.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    fromUri = getCurrentFileUri();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Logged for stream, play and download-and-play alike.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24861");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes the cached items each time the menu is invalidated; go-to-current-track shows
        // when the service holds this playlist and its current index is set and differs from the
        // shown one.
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            }
        }

        // Downloads disabled, or no cache service or playlist, hides all three cache items;
        // otherwise Cancel uses queued-or-downloading here, whereas updateCacheMenuItems uses
        // downloading only.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        } else {
            String fromUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.hasLocalFile(fromUri);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && isDownloadable(fromUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Populates the options menu
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items are kept for the visibility updates, which skip them until this has
        // run.
        MenuInflater blowfly = getMenuInflater();
        blowfly.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class gets the inflater and menu, and its result is returned as this method's
        // result, which decides whether the menu is displayed.
        return super.createOptionsMenu(blowfly, menu);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description: Performs the required action when an options menu item is selected.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        String podcastTitle;
        String episodeTitle;
        String episodeText;
        Intent intent;
        String fromUri;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; a toast explains when there is no current
                // track or no playlist.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                // The share text is the podcast title, or with a shown item its title, an optional
                // parenthesised part and the item URI, placed into the listening-to string.
                // Example: title Grace, artist Ep 5, empty album and a parseable date give Grace
                // (Ep 5, date) followed by the URI.
                episodeText = "";
                podcastTitle = getTitle().toString();
                message = podcastTitle;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        episodeTitle = audioItem.title;
                        String trackNumber = audioItem.artist;
                        String duration = audioItem.album;
                        String publishedDate = audioItem.date;
                        // Here the item's artist serves as the number and its album as the
                        // duration; each part is added only when non-empty, and the date only when
                        // it parses.
                        boolean haveNumber = trackNumber != null && trackNumber.length() > 0;
                        boolean haveDuration = duration != null && duration.length() > 0;
                        boolean havePublishedDate = publishedDate != null && publishedDate.length() > 0;
                        if (haveNumber || haveDuration || havePublishedDate) {
                            episodeTitle = episodeTitle + " (";

                            if (haveNumber) {
                                episodeTitle = episodeTitle + trackNumber;
                                if (haveDuration) {
                                    episodeTitle = episodeTitle + ", " + duration;
                                }
                                if (havePublishedDate) {
                                    Date pubDate = DateParser.parse(publishedDate);
                                    if (pubDate != null) {
                                        episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDuration) {
                                episodeTitle = episodeTitle + duration;
                                if (havePublishedDate) {
                                    Date pubDate = DateParser.parse(publishedDate);
                                    if (pubDate != null) {
                                        episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (havePublishedDate) {
                                Date pubDate = DateParser.parse(publishedDate);
                                if (pubDate != null) {
                                    episodeTitle = episodeTitle + DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle += ")";
                        }
                        episodeText = episodeTitle + " ";
                        episodeText += audioItem.uri;
                    }
                    message = episodeText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(intent);
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    fromUri = getCurrentFileUri();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    fromUri = getCurrentFileUri();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            audioCacheService.setProgress(rewindItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop applies to any track of this playlist on the service, not only the shown
                // one.
                if (isPlayingThisPlaylist()) {
                    // Send stop command to audio service
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                // Changed preferences take effect when this screen returns, because onStart
                // reloads playMode.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
