/*
 * Drives the screen for one podcast episode: it shows the episode chosen from a shared playlist,
 * starts and pauses playback through AudioService, and requests downloads and deletions from
 * AudioCacheService. Both services are bound in onStart and unbound in onStop. Their references
 * stay null until the matching ServiceConnection callback runs, so nearly every method checks for
 * null before using them. Three local broadcast receivers, registered in onStart and unregistered
 * in onStop, push player state, playback position, cache status and byte progress back into the
 * seek bar, status text, play/pause buttons and menu items. The episode shown is always
 * playlist.getItem(trackIndex), and loadTrack is the single place that changes trackIndex to a new
 * episode and redraws the screen from it.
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
 * The base activity calls the protected overrides further down (type, title, layout, ads, theme
 * colors) to set up the common screen. This class fills in the episode-specific views and the
 * player and cache wiring.
 */
public class Podcast24876_Episode extends AndromoActivity {
    /**
     * Handles broadcasts from the audio service about playback state, position, track changes and
     * errors. It reads and updates the activity's fields directly, so it only acts on this
     * activity's playlist and shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Player type 2 is the value this activity writes into the service (see
                // onServiceConnected and playTrack). The state is applied only when that player
                // reports on this playlist, the playlist's current index is the shown track, and
                // the broadcast item matches that entry. Any other combination falls through to
                // the idle reset below.
                if (playerType == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws if the extra is null or names no constant, so the
                    // service must send an exact PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // While playing, the seek bar is re-read from the service, which also
                    // schedules the once-a-second updater. A cache status such as DOWNLOADED is
                    // preferred over the plain PLAYING label.
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // A stopped player has no position, so the bar and the time text return to
                        // the start.
                        resetProgress();
                        startBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(trackIndex);
                            if (current != null && current.isDownloadable() &&
                                    (audioCacheService == null ||
                                            !audioCacheService.hasLocalFile(current.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // check if show current item is enabled
                    state = AudioService.PlaybackState.valueOf(stateString);
                    // Only a playing state can leave the playlist's current item different from
                    // the shown one, so only then is the "go to current track" menu item
                    // re-evaluated.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // Another player, playlist or track is active, so this screen shows its
                    // episode as idle.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts name the file they belong to. Updates for any other episode
                // are ignored, so moving to a different track never makes its bar jump.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(uri)) {
                    // Positions are in milliseconds, the same unit as the seek bar's max set in
                    // loadTrack and setupSeekBar.
                    int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    if (audioCacheService != null) {
                        // Each position is also stored in the cache, so a later playTrack or
                        // refreshDownloadProgress resumes from it.
                        audioCacheService.setProgress(uri, pos);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown on this screen
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field, so the comparison uses the activity's field
                // through the qualified name. The screen follows the service to the new track only
                // when the service is playing this activity's playlist.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && trackIndex != Podcast24876_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while bound to the service, since the later
                // restore paths read its state.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache events: cache loaded, download started, finished, deleted, cancelled, failed,
     * and status changes. Apart from LOADED, each branch acts only when the broadcast's file URI
     * equals the file of the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // These are the same two cache files that the cache connection and onStart select
                // and merge. Once either one loads, hasLocalFile answers can change, so the menu
                // visibility is recomputed.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24876_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        // A finished or already-cached download replaces whatever status was
                        // shown, and the byte progress bar is no longer needed.
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            // Stays -1 while the audio service is not on this track. Only the status is then
                            // changed, so the stored playback position is kept.
                            int progress = -1;
                            // isTrackPlaying means the service sits on this playlist and track, so
                            // its position really belongs to this file.
                            if (isTrackPlaying()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, progress,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The "deleted" message stays for 4.5 seconds, then is replaced by a
                        // status worked out again from the player or the cache.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The delayed runnable checks both services for null again, because
                            // they may have been unbound in onStop before it runs.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        // A live player state wins over the stored cache status,
                                        // because the cache may still hold the status from before
                                        // the deletion.
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24876_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A specific error text from the service is preferred. Without one, the
                        // generic ERROR label is shown instead.
                        String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // The status arrives as an enum name. valueOf throws for an unknown name,
                        // and a null extra is skipped here.
                        String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusStr != null) {
                            CacheItem.CacheStatus cacheStatus =
                                    CacheItem.CacheStatus.valueOf(statusStr);
                            showCacheStatus(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives byte-level progress, cancel and error events from the file downloader for whichever
     * file it is fetching. Only events for the shown episode's URI change the screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        long bytesSoFar = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // A positive total means the size is known: the status shows "x of y" and
                        // the progress bar is filled. When the total is 0 (missing extra or
                        // unknown length), only the bytes so far are shown and the bar is left as
                        // it was.
                        if (totalBytes > 0) {
                            String sizeStr = TimeFormatter.formatProgress(context, bytesSoFar, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(sizeStr);

                            // Both byte counts pass through the same conversion, so the bar's
                            // progress and max are in the same units and keep their ratio.
                            int progress = TimeFormatter.toProgressUnits(bytesSoFar);
                            int total = TimeFormatter.toProgressUnits(totalBytes);
                            showDownloadProgress(progress, total);

                        } else {
                            String sizeStr = TimeFormatter.formatProgress(context, bytesSoFar,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(sizeStr);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        // A failed download keeps its message or label, but the progress bar is
                        // hidden so it doesn't suggest the download is still going.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the shown track with the play mode read from preferences in onStart, then logs a Play
     * analytics event. It is attached to the play button and, while not playing, to the buttons
     * container.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);


            Analytics.logEvent("Podcast Episode", "Play",
                    "Podcast24876");
        }
    }

    /**
     * Pauses only when the service is on this track (see pausePlayback). It is attached to the
     * pause button and, while playing, to the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Shared by every instance of this screen. shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdGate licenseChecker = new AndromoActivity.AdGate();

    /**
     * Gates the download entries in both the context menu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    // Ids for context menu items, not resources
    private static final int MenuIdDownloadAndPlay = 11;
    /**
     * These values are passed as item ids to addMenuItemIfMissing and matched in
     * onContextItemSelected, so each must be unique within the context menu.
     */
    private static final int MenuIdDownload = 12;
    private static final int MenuIdCancelDownload = 13;
    private static final int MenuIdStream = 14;
    private static final int MenuIdPlay = 15;
    private static final int MenuIdPause = 16;
    private static final int MenuIdStop = 17;
    private static final int MenuIdRewind = 18;
    private static final int MenuIdDelete = 19;

    /**
     * Saved by applyThemeColors and reused as the background of the header and the controls bar.
     */
    private int headerColor;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is
     * created, and every visibility update checks for that.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views found lazily by their getters. seekBar and statusText are cleared in onStop so they
     * are looked up again on the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private boolean audioServiceBound;
    /**
     * Set as soon as a bind is issued, so onStart does not bind a second time while the connection
     * is still pending. onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same lifecycle as audioService: set by cacheConnection and cleared on disconnect or in
     * onStop.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;
    /**
     * Plays the same role for the cache service as audioBindRequested does for the audio service.
     */
    private boolean cacheBindRequested;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stays -1 until onCreate resolves it. loadTrack uses it to name the activity in analytics
     * events.
     */
    int episodeId = -1;

    /**
     * The shown episode is playlist.getItem(trackIndex), and -1 means none is loaded.
     * playlist.getCurrentIndex() is a different value: the entry the player treats as current.
     */
    private Playlist playlist;
    private int trackIndex = -1;

    private boolean shareEnabled = true;

    /**
     * STREAM until onStart reads the user's preference. playTrack uses it to decide between
     * streaming and downloading a file that is not cached.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private BlinkTimer blinker;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible;

    /**
     * Created during construction, so it posts to that thread's looper. It is used for the delayed
     * status restore after a deletion.
     */
    private final Handler handler = new Handler();

    /**
     * Re-posts itself on the seek bar every second while the service plays this track, keeping the
     * bar and the time text current.
     */
    private Runnable progressUpdater;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private int tintColor = -536870913;

    /**
     * The constructor builds the callbacks that capture this activity's fields. The fields
     * themselves are filled in later by the lifecycle methods.
     */
    public Podcast24876_Episode() {
        super();

        // When the service is paused, the bar is updated once but not re-posted. When it is
        // neither playing nor paused, nothing happens and the chain ends.
        progressUpdater = new Runnable() {
            public void run() {
                if (seekBar != null && audioService != null) {
                    if (audioService.isPlaying() ||
                            audioService.isPaused()) {
                        // The position is shown only if the service is on this playlist and track,
                        // so another episode's playback never moves this bar.
                        boolean currentlyPlaying =
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.trackIndex == trackIndex;

                        if (currentlyPlaying) {
                            int pos = audioService.getPosition();
                            // A position of 0 or less is shown as the start, for example right
                            // after preparing.
                            if (pos > 0) {
                                seekBar.setProgress(pos);
                                setCurrentTimeText(TimeFormatter.format(pos));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            // Posting on the seek bar ties the repeat to that view's message
                            // queue.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        // Binds the screen to the audio service and reconciles the two playlists: the one this
        // screen holds and the one the service holds.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // If the service reference inside the binder is gone, the connection is ignored
                // and audioServiceBound stays false.
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioService = (AudioService) serviceBinder.serviceRef.get();
                if (audioService == null) return;

                audioServiceBound = true;

                // The seek bar is set up first, so a track already playing shows its position
                // right away.
                setupSeekBar();

                if (playlist != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current != null && current.size() != 0) {
                        // For the same playlist, the service's instance is adopted so its current
                        // index and state are shared. A different playlist is replaced only when
                        // it isn't preparing, playing or paused, so another screen's active
                        // playback is never cut off.
                        if (playlist.isSamePlaylist(current)) {
                            playlist = current;
                        } else {
                            if (current.playbackState != AudioService.PlaybackState.Preparing &&
                                current.playbackState != AudioService.PlaybackState.Playing &&
                                current.playbackState != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // A service with an empty playlist, or none at all, simply takes this
                        // screen's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The "go to current track" entry depends on the service's playlist, so the
                    // options menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on exactly this track, the blinking stops, as it
                    // does in the paused branch of the receiver.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                } else {
                    // With no playlist of its own, the screen adopts the service's playlist when
                    // player type 2 owns it and its owner matches this class name (exactly, or
                    // through ownerName). It then shows that playlist's current track.
                    Playlist current = audioService.getPlaylist();
                    if (current != null && current.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        String key = getClass().getName();
                        if (key.equals(current.activityClassName) || key.contains(current.ownerName)) {
                            playlist = current;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                audioServiceBound = false;
                audioService = null;
            }
        };

        // Each tick toggles the current-time text between visible and invisible. startBlink and
        // stopBlink control the timer.
        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Binds the cache service, selects the shared cache, merges this podcast's own cache file,
        // and then refreshes the shown track's status and stored position.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                cacheServiceBound = true;

                if (audioCacheService != null) {
                    // The order matters: the shared cache is selected first, then the
                    // podcast-specific file is merged into it.
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24876_cache.dat");

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            refreshCacheStatus(item.uri);

                            boolean restored = false;
                            // If the audio service is already on this track, setupSeekBar has
                            // already shown the live position. Restoring the stored position would
                            // overwrite it, so that step is skipped.
                            if (audioService != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.trackIndex == trackIndex) {
                                    restored = true;
                                }
                            }

                            if (!restored) {
                                refreshDownloadProgress(item.uri);
                            }
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        TextView statusText = getStatusText();
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Example: playing a file the cache marks DOWNLOADED shows "DOWNLOADED". When the cache says
     * NONE, or is not bound, the fallback (PLAYING or STOPPED) is shown instead.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUri);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Plays the shown track by one of four routes. An asset or local file is played directly. A
     * downloadable, non-live item with a cached copy is played from that copy. Without a copy,
     * STREAM mode streams it, and any other mode starts a download.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service takes this playlist before the PLAY intent is sent, so the TRACK_INDEX
            // extra refers to this playlist. Autoplay is switched on before the intent arrives.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isAsset() || item.isLocalFile()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // Playback resumes where the seek bar sits. For example, a bar at 90000 sends
                    // SEEK_TO 90000, which is 1:30. The same value is stored in the cache.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }

                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // Even with a local copy, the label reads STREAMING if the service is
                            // still streaming this same file.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }

                            showCacheStatus(status);
                            startAudioService(intent);
                        } else {
                            // No local copy exists: STREAM mode plays from the network, and the
                            // other mode below downloads first.
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);

                                // The reverse of the case above: if the service is already playing
                                // this file from a local file, the label is PLAYING.
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                                if (audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingLocalFile()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }

                                showCacheStatus(status);
                                startAudioService(intent);
                            } else {
                                // canStartDownload rules out starting again while the file is
                                // queued, downloading, downloaded or playing.
                                if (canStartDownload(item.uri)) {
                                    String fileUri = item.uri;
                                    if (fileUri != null && fileUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The current bar position is stored before the
                                            // download starts, so playback after the download can
                                            // resume there. The second argument is true here,
                                            // while the plain Download menu entries pass false.
                                            audioCacheService.setProgress(item.uri,
                                                    getSeekPosition());
                                            if (!audioCacheService.startDownload(fileUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * startService keeps the service running beyond the binding. A bind is issued only when not
     * yet bound. If already bound, the seek bar is refreshed now; otherwise onServiceConnected
     * does that later.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        boolean result = audioServiceBound;
        if (!result) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Lazily finds the seek bar. onStop clears the field, so the next call looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private TextView getStatusText() {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        return statusText;
    }

    private void setCurrentTimeText(String time) {
        TextView time_current = getCurrentTimeText();
        if (time_current != null) {
            time_current.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        TextView time_total = getTotalTimeText();
        if (time_total != null) {
            time_total.setText(time);
        }
    }

    /**
     * An index with no item leaves trackIndex and the screen unchanged. Otherwise it fills in
     * title, position, date, description, cache status, duration and stored position, then syncs
     * the menus and the player state.
     */
    private void loadTrack(int index) {
        boolean fetched = false;
        AudioItem item = null;

        if (playlist != null) {
            item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                fetched = true;
            }
        }

        if (!fetched) {
            return;
        }

        String title = item.title;
        String description = item.description;
        String datePublished = "";

        // A parsed date becomes relative text such as "5 min. ago" (minute resolution,
        // abbreviated). A date that fails to parse is shown as its raw string.
        if (item.date != null && item.date.length() > 0) {
            Date datePub = null;
            datePub = DateParser.parse(item.date);
            Date now = new Date();

            if (datePub != null) {
                datePublished = DateUtils.getRelativeTimeSpanString(datePub.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                datePublished = item.date;
            }
        }

        TextView title_text = (TextView)findViewById(R.id.title_text);
        if (title_text != null) title_text.setText(title);

        TextView track_text = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown 1-based: index 2 in a playlist of 10 gives x = 3 and y = 10.
            String trackInfo = getString(R.string.x_of_y,
                    trackIndex +1, playlist.size());
            if (track_text != null) {
                track_text.setText(trackInfo);
                track_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (track_text != null) {
                track_text.setVisibility(View.GONE);
            }
        }

        TextView date_text = (TextView)findViewById(R.id.date_text);
        if (datePublished != null && datePublished.length() > 0) {
            if (date_text != null) {
                date_text.setText(datePublished);
                date_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (date_text != null) {
                date_text.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows a placeholder string. An empty one is shown as it is.
            descriptionText.setText(description == null ?
                    getString(R.string.no_description) : description);
        }

        TextView artist_heading = (TextView)findViewById(R.id.artist_heading);
        View artist_line = findViewById(R.id.artist_line);

        TextView artist_text = (TextView)findViewById(R.id.artist_text);
        // The artist is set to an empty string, so the artist heading, line and text are all
        // hidden.
        String artist = "";
        if (artist.length() > 0) {
            if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
            if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
            if (artist_text != null) {
                artist_text.setText("");
                artist_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (artist_heading != null) artist_heading.setVisibility(View.GONE);
            if (artist_line != null) artist_line.setVisibility(View.GONE);
            if (artist_text != null) artist_text.setVisibility(View.GONE);
        }

        refreshCacheStatus(item.uri);

        // The byte progress bar stays only while the cache reports DOWNLOADING. An unbound cache
        // gives NONE, so the bar is hidden.
        CacheItem.CacheStatus status = getCacheStatus(item.uri);
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        int duration = item.duration;
        // Example: 1800 seconds sets the bar's max to 1,800,000 ms. A duration of 0 or less leaves
        // both the max and the total text as they were.
        if (duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(duration));
            // duration is in seconds, the seek bar in milliseconds
            if (getSeekBar() != null) {
                getSeekBar().setMax(duration * 1000);
            }
        }

        // Restores the stored position. syncPlayerState, called after it, may then override the
        // bar from a live service.
        refreshDownloadProgress(item.uri);

        updateGotoCurrentItem();
        updateMenuItems();

        syncPlayerState();

        // The event category names this screen by its episode index, and the action records the
        // title shown.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")",
                "Show Track", title);
    }

    /**
     * Empty and null URIs never match. With no item shown, getCurrentFile returns "", so this
     * returns false for every broadcast.
     */
    private boolean isCurrentFile(String fileUri) {
        if (fileUri == null || fileUri.length() == 0) return false;
        if (fileUri.equals(getCurrentFile())) return true;
        return false;
    }

    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            result = audioCacheService.getStatus(fromUri);
        }
        return result;
    }

    /**
     * Writes free text into the status line, such as byte progress, errors or "buffering". A later
     * showCacheStatus call replaces it.
     */
    private void setStatusMessage(String message) {
        TextView statusText = getStatusText();
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void refreshCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            showCacheStatus(status);
        }
    }

    /**
     * Puts the playback position stored in the cache for this uri, in milliseconds, on the seek
     * bar. A value of 0 or less resets the bar to the start.
     */
    private void refreshDownloadProgress(String fromUri) {
        if (audioCacheService != null) {
            // With the cache unbound, the bar is left untouched rather than reset.
            int progress = -1;

            progress = audioCacheService.getProgress(fromUri);

            if (progress > 0) {
                SeekBar bar = getSeekBar();
                if (bar != null) {
                    bar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Returns false when the cache is unbound, or when the file is queued, downloading, downloaded
     * or playing. Any other status, such as NONE, STREAMING, PAUSED, CANCELLED or ERROR, allows a
     * new download.
     */
    private boolean canStartDownload(String fromUri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        if (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING)
            return true;
        return false;
    }

    /**
     * Used for the Cancel entries. A queued download counts here, unlike in isDownloading.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        if (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING)
            return true;
        return false;
    }

    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) return false;
        if (audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING)
            return true;
        return false;
    }

    /**
     * The bar hides itself once progress reaches the max. For example, 5 of 5 units becomes GONE,
     * while 3 of 5 stays visible.
     */
    private void showDownloadProgress(int currentProgress, int maxProgress) {
        getDownloadProgress();
        if (downloadProgress != null) {
            downloadProgress.setMax(maxProgress);
            downloadProgress.setProgress(currentProgress);
            downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds this same playlist, whatever track or state it is in.
     */
    private boolean isPlaylistActive() {
        if (audioService == null) return false;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) return true;
        return false;
    }

    /**
     * Compares the playlist's current index, not the service's, with the shown track.
     */
    private boolean isTrackCurrent() {
        if (playlist == null) return false;
        if (playlist.getCurrentIndex() == trackIndex) return true;
        return false;
    }

    /**
     * True when the service is on this playlist and on the shown track, whether playing, paused or
     * stopped.
     */
    private boolean isTrackPlaying() {
        if (audioService == null) return false;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex)
            return true;
        return false;
    }

    /**
     * Does nothing unless the service is on this exact track. PAUSED is written to the cache
     * before the PAUSE action is sent. The buttons change only when the resulting STATE_CHANGED
     * broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService == null) return;

        boolean currentlyPlaying =
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
        if (!currentlyPlaying) return;

        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
        }

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(),
                AudioService.class);
        startService(intent);
    }

    /**
     * Returns 0 when the seek bar is not in the layout, so playback then starts from the
     * beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return getSeekBar().getProgress();
        }
        return 0;
    }

    /**
     * Returns an empty string rather than null when no item is shown. The equals checks in the
     * receivers rely on never getting null here.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Shows either play or pause, never both. The container's click listener is switched to match,
     * so tapping the controls area toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the seek bar up again on every call, then fills it from the live service when that
     * service is prepared and on this track. Otherwise it uses the position stored in the cache,
     * and as a last resort 0.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentlyPlaying =
                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;

            // Here the max comes from the service in milliseconds. It replaces the item-based max
            // that loadTrack set.
            if (audioService.isPrepared() && currentlyPlaying) {
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                String durationStr = duration > 0 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(durationStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // set progress based on audio cache or 0
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A user drag seeks the service only when the service is on this track. Otherwise the
            // new position is only stored in the cache, so the next playTrack starts there.
            // Nothing happens at all while the audio service is unbound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean currentlyPlaying =
                                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;

                            if (currentlyPlaying) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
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

            // Shows the pause button only when the service is actually playing this track.
            updatePlayPauseButtons(audioService.isPlaying() && currentlyPlaying);
        }
    }

    private TextView getTotalTimeText() {
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        return totalTimeText;
    }

    private TextView getCurrentTimeText() {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        return currentTimeText;
    }

    private ProgressBar getDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Does nothing until currentTimeText has been found by getCurrentTimeText. It forces the text
     * visible, so a blink never starts in the hidden phase.
     */
    private void startBlink() {
        if (blinker == null || currentTimeText == null) return;

        blinker.start();
        currentTimeText.setVisibility(View.VISIBLE);
    }

    private void hideDownloadProgress() {
        ProgressBar downloadProgress = getDownloadProgress();
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service holds this playlist, and
     * the playlist's current item is another track. The menu is invalidated only when the value
     * actually changes.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean currentValue = gotoCurrentItem.isVisible();
            boolean newValue = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isTrackCurrent();

            if (currentValue != newValue) {
                gotoCurrentItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete entries. The menu is invalidated only if one
     * changed, which in turn runs onPrepareOptionsMenu and its own visibility rules.
     */
    private void updateMenuItems() {
        boolean needsMenuUpdate = false;

        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(fromUri);

            if (downloadItem != null) {
                boolean curValue = downloadItem.isVisible();
                boolean newValue = isDownloadable && canStartDownload(fromUri);
                if (curValue != newValue) {
                    downloadItem.setVisible(newValue);
                    needsMenuUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean curValue = cancelDownloadItem.isVisible();
                boolean newValue = isDownloadable && isDownloading(fromUri);
                if (curValue != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    needsMenuUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean curValue = deleteItem.isVisible();
                // Delete needs a downloadable item whose file is already stored locally. That is
                // why the download and delete entries are never shown together.
                boolean newValue = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile());
                if (curValue != newValue) {
                    deleteItem.setVisible(newValue);
                    needsMenuUpdate = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsMenuUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsMenuUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsMenuUpdate = true;
            }
        }

        if (needsMenuUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Aligns the buttons, seek bar, blinking and status with the service's current state. It
     * follows the same state branches as AudioServiceReceiver and is called after every loadTrack.
     */
    private void syncPlayerState() {
        // sync ui with player state
        boolean playing = false;
        if (audioService != null) {
            playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            AudioService.PlaybackState playerState = audioService.getState();
            if (playerState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();

                showCacheStatus(resolveCacheStatus(getCurrentFile(),
                        CacheItem.CacheStatus.PLAYING));
            } else if (playerState == AudioService.PlaybackState.Paused) {
                stopBlink();

                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (playerState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();

                showCacheStatus(resolveCacheStatus(getCurrentFile(),
                        CacheItem.CacheStatus.STOPPED));
            } else if (playerState == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null && current.isDownloadable() &&
                            (audioCacheService == null ||
                                    !audioCacheService.hasLocalFile(current.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24876_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Ads depend on the shared AdGate's answer for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * An actionBarColor of -1 leaves the header and controls backgrounds unchanged. The status bar
     * color is passed on as the icon and text tint.
     */
    @Override
    protected final void applyThemeColors(int actionBarColor, int statusBarColor) {
        if (actionBarColor != -1) {
            headerColor = actionBarColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(headerColor);
            }

            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(headerColor);
            }
        }

        applyTintColor(statusBarColor);
    }

    /**
     * A tint of -1 means the text color of the toolbar theme is used. If that theme attribute is
     * missing (0), the previous tintColor stays. The result is applied to the play/pause icons and
     * to the time, status, track and date texts.
     */
    private void applyTintColor(int tint) {

        if (tint == -1) {
            int toolbartheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbartheme != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbartheme));
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }

        // apply tint to icons

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(tintColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the playback controls, wires up the buttons and their context menus, resolves the
     * episode index, and loads a track from saved state or the launch intent before onStart binds
     * the services.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24876_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(-1) is View.NO_ID, so the inflated root keeps the id from its own
            // layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (episodeId == -1) {
            episodeId = AppUtils.getActivityIndex(this,
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24876");
        }

        if (savedInstanceState != null) {
            // Restores the track saved under "Track" by onSaveInstanceState. onStart then loads it
            // once the playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int _trackindex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24876_PlaylistManager.getCurrentPlaylist();
                loadTrack(_trackindex);
            }
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyTintColor(-1);
    } // onCreate

    /**
     * Gets the playlist, reloads the shown track from the field or from the intent's TRACK_INDEX,
     * reads the play mode, binds both services, registers the three receivers, and sets up the
     * seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24876_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int tIndex = -1;
            if (trackIndex != -1) {
                tIndex = trackIndex;
                loadTrack(tIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    tIndex = intent.getIntExtra("TRACK_INDEX",
                            -1);
                    if (tIndex != -1) {
                        loadTrack(tIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here with a START action. PLAY intents in playTrack
        // start it.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is both started and bound. BIND_ADJUST_WITH_ACTIVITY ties its
            // process priority to this activity's visibility.
            startService(intent);

            bindService(intent, cacheConnection,
                    BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else {
            // When the cache service is already bound, the same two cache files are selected and
            // merged again.
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24876_cache.dat");
                }
            }
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so each start cycle registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        setupSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the shown track, which onCreate reads back under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Asks the cache to save, unbinds both services, and resets the bound and requested flags so
     * the next onStart binds again. It also unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer touches the time text once the activity is gone.
        stopBlink();
        super.onDestroy();
    }

    /**
     * A new launch of this activity adopts the playlist manager's current playlist, when there is
     * one, and shows TRACK_INDEX from the new intent. An index of -1 leaves the shown track as it
     * was.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist _playlist = Podcast24876_PlaylistManager.getCurrentPlaylist();
            if (_playlist != null) {
                playlist = _playlist;
            }

            int index = -1;
            index = intent.getIntExtra("TRACK_INDEX",
                    -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Entries are added only while the cache service is bound and a playlist exists. A
     * downloadable file with no local copy gets download, cancel and stream entries. Other items
     * get play, pause and stop. Rewind and delete are added on top of either set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isDownloadable()
                    && !audioCacheService.hasLocalFile(getCurrentFile())) {
                if (downloadEnabled && canStartDownload(getCurrentFile())) {
                    addMenuItemIfMissing(menu, MenuIdDownloadAndPlay,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, MenuIdDownload,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, MenuIdCancelDownload,
                            R.string.audio_context_menu_cancel_download);
                }
                boolean streamable = true;
                String fromUri = getCurrentFile();
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
                    // Streaming is offered only when the file isn't already streaming,
                    // downloading, downloaded, playing or paused.
                    if (cacheStatus == CacheItem.CacheStatus.STREAMING ||
                            cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                            cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                            cacheStatus == CacheItem.CacheStatus.PLAYING ||
                            cacheStatus == CacheItem.CacheStatus.PAUSED)
                        streamable = false;
                }
                if (streamable) {
                    addMenuItemIfMissing(menu, MenuIdStream, R.string.audio_context_menu_stream);
                }
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MenuIdPause, R.string.audio_context_menu_pause);
                }
                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MenuIdStop, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // With the service unbound, isTrackPlaying returns false, so the condition is
                    // true and Play is added without touching audioService.
                    if (!(isTrackPlaying() && audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, MenuIdPlay, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MenuIdPlay, R.string.audio_context_menu_play);
                    }
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MenuIdPause, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, MenuIdStop, R.string.audio_context_menu_stop);
                    }
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, MenuIdRewind, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService != null && audioCacheService.hasLocalFile(getCurrentFile())) {
                addMenuItemIfMissing(menu, MenuIdDelete, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that return true skip the analytics call. Play, Stream, and Download-and-play (when an
     * item exists) break out of the switch instead and log a Play event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case MenuIdStop: {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case MenuIdPause: {
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case MenuIdPlay: {
                playTrack(playMode);
                break;
            }
            case MenuIdRewind: {
                if (isPlaylistActive()) {
                    // Seeks whichever track the service is on back to the start and resets the
                    // stored position of the playlist's current item. The bar is reset only if
                    // that track is the one shown.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        if (currentTrackItem != null) {
                            audioCacheService.setProgress(currentTrackItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isTrackPlaying()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case MenuIdStream: {
                playTrack(PlayMode.STREAM);
                break;
            }
            case MenuIdDownloadAndPlay: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code from RequestCodes.next() goes to the builder, along
                        // with the playlist, the track and its title, for the intent that plays
                        // the episode once the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast24876.buildPlayPendingIntent(this, playlist,
                                trackIndex, currentItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFile(),
                                    false, true, pendingIntent);
                        } else {
                            // Without a bound cache service, the same download-and-autoplay
                            // request is sent to it as a start intent.
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    getCurrentFile());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case MenuIdDownload: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case MenuIdCancelDownload: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case MenuIdDelete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play",
                "Podcast24876");
        return true;
    }

    /**
     * Keeps the download, cancel, delete and go-to items so later code can toggle them. The share
     * item is either forced into the action bar with its icon or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: showing track 2 while the playlist's current index is 5 makes the item
                // visible, and choosing it loads track 5. An index of -1 or 2 hides it.
                int _current = playlist.getCurrentIndex(); // the current index of the playlist (not the service)
                boolean visible = isActive && (_current != -1 && _current != trackIndex);
                gotoCurrentItem.setVisible(visible);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Same rules as updateMenuItems, except that Cancel here also covers a queued download.
        // The entries are hidden whenever downloads are disabled, the cache is unbound, or no
        // playlist exists.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(fromUri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canStartDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Behaves exactly like the Rewind entry of the context menu.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        if (currentTrackItem != null) {
                            audioCacheService.setProgress(currentTrackItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isTrackPlaying()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            // Jumps to the playlist's current index. A toast explains when there is no current
            // track or no playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int _current = playlist.getCurrentIndex();
                    if (_current != -1) {
                        loadTrack(_current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.share: return onShareMenuItemSelected();
            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares "title (artist, album, date) uri", leaving out parts that are missing or a date that
     * fails to parse. Example: title "T", artist "A", no album and a parsed date give "T (A,
     * <date>) <uri>". Without a playlist, the activity title is shared instead.
     */
    private boolean onShareMenuItemSelected() {
        String text = "";
        String name = getTitle().toString();

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(pubDate);
                        if (date != null) {
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title += ")";
                }
                text = title + " " + item.uri; // fileUri
            }
            name = text;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
        startActivity(shareIntent);

        return true;
    }

    /**
     * The value passed as groupId is used as the item id, both for the lookup and for menu.add, in
     * group 0 with order 0.
     */
    private static void addMenuItemIfMissing (ContextMenu menu, int groupId, int itemResId) {
        // prevent duplicate menu items when context menu is re-opened
        MenuItem item = menu.findItem(groupId);
        if (item == null) {
            menu.add(0, groupId, 0, itemResId);
        }
    }

}
