/*
 * Shows one podcast episode from a playlist and lets the user play, stream, download, cancel,
 * rewind or delete it. On start it takes the playlist from Podcast39577_PlaylistManager, draws the
 * chosen track and binds two services: AudioService for playback and AudioCacheService for local
 * copies, stored statuses and saved positions. It then registers three local broadcast receivers
 * that keep the seek bar, time labels, status line, play/pause buttons and menus in step with
 * those services and the file downloader. showTrack is the central redraw; the service connection
 * callbacks and receivers call it or the smaller update helpers. onStop saves the cache, unbinds,
 * unregisters and clears cached views, so service references are only usable between onStart and
 * onStop.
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

public class Podcast39577_Episode extends AndromoActivity {

    /**
     * Bundle key that holds trackIndex. onSaveInstanceState writes it and onCreate reads it back.
     */
    private static final String SAVED_INSTANCE_TRACK = "Track";

    /**
     * Static, so every instance shares it. It gates the download entries of the context menu and
     * the download, cancel and delete items when the options menu is prepared.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance; shouldShowAds only asks it whether ads are allowed.
     */
    private static AdGate adHelper = new AdGate();

    /**
     * Set before bindService so onStart and startAudioService don't bind twice while a connection
     * is pending. onStop clears it only when the service had actually connected.
     */
    private boolean serviceBindRequested;

    /**
     * Null until onServiceConnected resolves the binder, and set back to null on disconnect and in
     * onStop. Every use in this class is guarded by a null check or by a helper that checks it.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * True once cacheConnection has connected, even when the binder yielded no service; onStop
     * uses it to decide whether to unbind.
     */
    private boolean cacheBound;

    /**
     * Keeps onStart from starting and binding the cache service again while a bind is still
     * pending.
     */
    private boolean cacheBindRequested;

    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Holds the visibility the next blink tick applies to the current-time label; each tick flips
     * it, so the label alternates between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Last layout color that applyThemeColors gave to the controls and header panels.
     */
    private int layoutColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stays -1 until onCreate looks up this podcast's activity index; showTrack puts it into the
     * analytics label.
     */
    int podcastIndex = -1;

    /**
     * Index in playlist of the episode on screen; -1 means none yet. showTrack sets it only after
     * finding an item at that index, and onCreate restores it from saved state.
     */
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item as an always-shown action; when false it
     * removes that item.
     */
    private boolean shareEnabled = true;

    /**
     * This screen's playlist. It may be swapped for the service's own instance when both describe
     * the same playlist, so that the current index and playback state are shared with the service.
     */
    private Playlist playlist;

    /**
     * The four menu items are null until onCreateOptionsMenu finds them. updateMenuItems,
     * updateGotoCurrentItem and onPrepareOptionsMenu toggle their visibility.
     */
    private MenuItem gotoCurrentItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Looked up lazily by the downloader receiver and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView timeTotalView;

    private TextView statusTextView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * True only between a successful onServiceConnected and the next disconnect or onStop.
     * startAudioService uses it to choose between binding and refreshing the seek bar directly.
     */
    private boolean serviceConnected;

    /**
     * Play mode for the play button and the "play" context entry. onStart reloads it from
     * PodcastPreferences each time the screen becomes visible.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Created with the activity on the main thread; the DELETED handler uses it to post a delayed
     * status restore.
     */
    private final Handler handler = new Handler();

    /**
     * Color for the play/pause icons and the text labels until applyThemeColor resolves a theme
     * color.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * One listener of each kind. updatePlayButtons swaps them on the buttons container, so a click
     * there pauses while playing and plays otherwise.
     */
    private PlayClickListener playListener = new PlayClickListener();

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Connects to AudioService and reconciles its playlist with this screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() may yield null. In
            // that case the connection is ignored and serviceConnected stays false.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceConnected = true;
            setupSeekBar();

            // With a playlist of our own there are three cases: the service has none, so it takes
            // ours; the service holds the same playlist, so we adopt its instance; or it holds
            // another playlist, which is replaced only when it is not preparing, playing or
            // paused.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // player type used for podcasts
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    // The check reads the state stored on the service's playlist, not
                    // audioService.state, so an active other playlist is never interrupted by
                    // merely opening this screen.
                    final AudioService.PlaybackState serviceState = servicePlaylist.playbackState;
                    if (serviceState != AudioService.PlaybackState.Preparing &&
                            serviceState != AudioService.PlaybackState.Playing &&
                            serviceState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The service playlist may now match ours, which changes whether "go to current
                // track" should show, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // On reconnecting while this same track is paused, the time label resumes
                    // blinking so the paused state stays visible.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of our own, the service's non-empty podcast playlist (player
                // type 2) is adopted only if it was created for this activity class or its owner
                // name occurs in this class name. The screen then shows the service's current
                // track.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast39577_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the connection state. The seek bar's delayed updater stops on its next
            // run because it requires audioService.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unlike the audio connection, cacheBound is set even when get() yields no service, so
            // onStop still unbinds.
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's own file merged
                // afterwards. onStart repeats the same pair when it finds the cache already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39577_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The stored status is shown right away. The saved position is restored
                        // only when the service is not on this very track; otherwise the live
                        // position from the service is kept.
                        refreshCacheStatus(item.uri);

                        boolean isCurrentTrackPlaying = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (audioService.trackIndex == trackIndex) {
                                    isCurrentTrackPlaying = true;
                                }
                            }
                        }
                        if (!isCurrentTrackPlaying) {
                            updateProgress(item.uri);
                        }
                    }

                    // The menus depend on the cache (local file present, download state), so they
                    // can only be right once the cache service is here.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it. stopBlink forces the label back to
            // visible so it never stays hidden after blinking ends.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling refresh of the seek bar while the service plays or is paused. It re-posts
     * itself every 1000 ms only while playing, so pausing or stopping ends the loop until
     * setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Skipped entirely once seekBar or audioService has been cleared (for example by
            // onStop), which also ends the loop.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrackPlaying = false;
                if (playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (audioService.trackIndex == trackIndex) {
                            isCurrentTrackPlaying = true;
                        }
                    }
                }

                // The bar moves only when the service is on this playlist and this track.
                // Otherwise the bar keeps the cached progress of the episode on screen.
                if (isCurrentTrackPlaying) {
                    final int position = audioService.getPosition();
                    // A position of 0 or less shows as "0:00" rather than going through the
                    // formatter.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles playback broadcasts from AudioService: state changes, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String statText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // State changes apply only to the podcast player type, and only when the
                // playlist's current track is the one on screen and is the item named in the
                // broadcast. For example, viewing track 3 while the playlist's current track is 5
                // falls to the else branch and resets the controls to idle.
                if (playerType == 2 && playlist != null &&
                        currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf needs the extra to name a PlaybackState constant exactly.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statText);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        // resolveCacheStatus prefers the cache's stored status and falls back to
                        // PLAYING only when the cache reports NONE or is not bound.
                        status = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        status = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null ||
                                        !(audioCacheService.hasLocalFile(item.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    updateStatusText(status);
                    // The goto-current item is refreshed only when playback actually starts.
                    if (AudioService.PlaybackState.valueOf(statText) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String path = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(path)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    SeekBar progress = getSeekBar();
                    if (progress != null) {
                        progress.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(path, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only when the service is on this
                // playlist and the index differs from the one shown.
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isServiceOnCurrentPlaylist() && index != trackIndex) {
                    showTrack(index);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while a service is bound; the broadcast is not
                // matched to a file.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Each branch acts only when the broadcast's file equals
     * getCurrentFilePath, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only loads of the shared cache file or this podcast's own cache file refresh the
            // menus.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast39577_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFilePath = getCurrentFilePath();
                    if (fromUri.equals(currentFilePath)) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFilePath = getCurrentFilePath();
                    if (fromUri.equals(currentFilePath)) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            int position = -1;
                            if (isPlayingCurrentTrack()) {
                                position = audioService.getPosition();
                            }
                            // A position of -1 here means no audio service is on this track, so only the
                            // status is stored and any saved progress is left unchanged.
                            if (position != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFilePath = getCurrentFilePath();
                    if (fromUri.equals(currentFilePath)) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getStatus(getCurrentFilePath()));
                                            }
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFilePath()));
                                    }
                                    updateMenuItems();
                                }
                            };
                            // The runnable reads the services when it fires, not when it is
                            // posted, so any rebind in between is picked up.
                            handler.postDelayed(r, 4500);
                        }
                        Toast.makeText(Podcast39577_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFilePath = getCurrentFilePath();
                    if (fromUri.equals(currentFilePath)) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFilePath = getCurrentFilePath();
                    if (fromUri.equals(currentFilePath)) {
                        String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFilePath = getCurrentFilePath();
                    if (fromUri.equals(currentFilePath)) {
                        String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(status);
                            updateStatusText(newStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles byte-level progress, cancellation and errors from the file downloader for the
     * episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFilePath = getCurrentFilePath();
                    if (fromUri.equals(currentFilePath)) {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows "x of y" and the bar uses
                        // toProgressUnits for both values; the bar hides itself once progress
                        // reaches size, e.g. 10 of 10 units becomes GONE. With total 0 (length
                        // unknown) only the running byte count is shown and the bar is untouched.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            final int progress = TimeFormatter.toProgressUnits(progressBytes);
                            final int size = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(size);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < size ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Download state affects which download, cancel and delete items are
                        // valid, so the menus are refreshed on every progress tick.
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * startService is always called so the service keeps running apart from this binding. Binding
     * happens only when not yet connected. An existing connection gets no new onServiceConnected
     * callback, so the seek bar is refreshed directly instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Redraws every view for the item at trackIndex. It returns without changing anything when
     * there is no playlist or no item at that index; otherwise it updates this.trackIndex before
     * drawing. The cache-derived progress and status come first, and syncPlaybackState runs last
     * so that live service state wins.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        final String title = item.title;
        final String description = item.description;
        // artist is fixed empty here, so the branch below always hides the artist heading, line
        // and text.
        final String artist = "";
        String datetime = "";
        // A parsable date is shown relative to now in abbreviated form. An unparsable one is shown
        // raw, and an empty or missing date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date dt = DateParser.parse(item.date);
            Date now = new Date();
            if (dt != null) {
                datetime = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                datetime = item.date;
            }
        }

        final TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        final TextView trackTextView = (TextView) findViewById(R.id.track_text);
        // Shows a one-based position, e.g. trackIndex 0 in a 12-item playlist passes 1 and 12 to
        // the x_of_y string.
        if (this.trackIndex != -1 && playlist != null) {
            String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(track);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (datetime != null && datetime.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(datetime);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description string; an empty one is shown as is.
            descriptionTextView.setText((description == null ? getString(R.string.no_description) : description));
        }

        final TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        final View artistLineView = findViewById(R.id.artist_line);
        final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        refreshCacheStatus(item.uri);
        // The byte progress bar stays visible only while this item is actually downloading.
        if (getCacheItemStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // item.duration is in seconds and the bar counts milliseconds, e.g. 90 s gives a max of
        // 90000 and a total label from formatSeconds(90). A duration of 0 leaves the previous max
        // and total label in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            final SeekBar progress = getSeekBar();
            if (progress != null) {
                progress.setMax(item.duration * 1000);
            }
        }

        // Restores the cached position; with the cache bound but no saved position the bar resets,
        // and without a cache it is left alone.
        updateProgress(item.uri);

        updateGotoCurrentItem();
        updateMenuItems();
        syncPlaybackState();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(Podcast39577_Episode.this, podcastIndex) + ")", "Show Track",
                            title);
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its own label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        ensureStatusTextView();
        if (statusTextView == null) {
            return;
        }

        String statusText = "";
        if (status != CacheItem.CacheStatus.STOPPED &&
                status != CacheItem.CacheStatus.READY) {
            statusText = status.getLabel(Podcast39577_Episode.this);
        }
        statusTextView.setText(statusText);
    }

    /**
     * Gives NONE when the cache service is not bound, which keeps showTrack's download check from
     * hiding nothing by mistake.
     */
    private CacheItem.CacheStatus getCacheItemStatus(String item) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(item);
        }
        return status;
    }

    private void setStatusText(String text) {
        ensureStatusTextView();
        if (statusTextView == null) {
            return;
        }
        statusTextView.setText(text);
    }

    /**
     * Without a bound cache service the status line keeps its previous text.
     */
    private void refreshCacheStatus(String path) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(path);
            updateStatusText(status);
        }
    }

    /**
     * Only a stored progress above 0 moves the bar. Zero resets the bar to the start; no cache
     * leaves it as it is.
     */
    private void updateProgress(String path) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(path);
            if (progress > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * The time setters silently do nothing when the layout has no such view.
     */
    private void setTotalTime(String timeStr) {
        ensureTotalTimeView();
        if (timeTotalView == null) {
            return;
        }

        timeTotalView.setText(timeStr);
    }

    private void setCurrentTime(String timeStr) {
        ensureCurrentTimeView();
        if (timeCurrentView == null) {
            return;
        }

        timeCurrentView.setText(timeStr);
    }

    /**
     * Returns the lazily found seek bar, which may be null if the layout lacks one.
     */
    private SeekBar getSeekBar() {
        ensureSeekBarView();
        return seekBar;
    }

    /**
     * The ensure helpers each look a view up only while its field is null. onStop clears seekBar
     * and statusTextView so they are found again after a restart.
     */
    private void ensureSeekBarView() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
    }

    private void ensureStatusTextView() {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
    }

    private void ensureTotalTimeView() {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
    }

    private void ensureCurrentTimeView() {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
    }

    /**
     * True only when both the service and this screen hold playlists that isSamePlaylist reports
     * as equal.
     */
    private boolean isServiceOnCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares with the playlist's current index, which may differ from what the service is
     * playing when the playlists differ.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service's track index equals the one on screen, whether playing, paused or
     * stopped; callers add isPlaying or isPaused themselves.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && isServiceOnCurrentPlaylist() &&
                (audioService.trackIndex == trackIndex);
    }

    /**
     * Marks the file PAUSED in the cache before asking the service to pause, so the stored status
     * is right even if the screen closes first. Nothing happens when the service is on another
     * track.
     */
    private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFilePath(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The bar's position becomes the resume point for play requests; 0 when there is no bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return getSeekBar().getProgress();
        }
        return 0;
    }

    /**
     * Gives "" when nothing is shown. The receivers require a non-empty broadcast path, so they
     * never match this empty value.
     */
    private String getCurrentFilePath() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows "go to current track" only when the service is on this playlist and the screen is
     * showing some other track. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean shouldShow = (audioService != null && trackIndex != -1 &&
                    isServiceOnCurrentPlaylist() && !isCurrentTrack());
            if (wasVisible != shouldShow) {
                gotoCurrentItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Changes only items whose visibility differs and rebuilds the menu once at the end. Without a
     * bound cache or a playlist, all three download-related items are hidden.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            final String filePath = getCurrentFilePath();

            AudioItem item = playlist.getItem(trackIndex);
            // canCache means the track can be downloaded and has no local copy yet. Download
            // and cancel require it.
            Boolean canCache = (item != null && item.isDownloadable() && !(audioCacheService.hasLocalFile(filePath)));
            Boolean menuChanged = false;

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldShow = canCache && canDownload(filePath);
                if (wasVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = canCache && isDownloading(filePath);
                if (wasVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete is offered exactly when a downloadable item already has a local copy, the
                // opposite of canCache.
                boolean shouldShow = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFilePath());
                if (wasVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }

            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean menuChanged = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }

            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Download is refused while the file is queued, downloading, already downloaded or playing,
     * and always when the cache is not bound. Any other status, such as NONE or CANCELLED, allows
     * it.
     */
    private boolean canDownload(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filePath);
        if (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING  ||
                status == CacheItem.CacheStatus.DOWNLOADED ||
                status == CacheItem.CacheStatus.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * Used for the cancel entries, which also cover downloads still waiting in the queue.
     */
    private boolean isQueuedOrDownloading(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filePath);
        if (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING) {
            return true;
        }
        return false;
    }

    private boolean isDownloading(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filePath);
        if (status == CacheItem.CacheStatus.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty paths never match, even when getCurrentFilePath itself returns "".
     */
    private boolean isCurrentFile(String filePath) {
        return (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath()));
    }

    /**
     * Applies the service's current state to the buttons, blink and status the same way the
     * STATE_CHANGED handler does, but reads the state directly from the service. showTrack calls
     * it so a freshly drawn track matches playback at once.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            final boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);

            CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                status = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                status = CacheItem.CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                status = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null ||
                                !(audioCacheService.hasLocalFile(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }
            updateStatusText(status);
        }
    }

    /**
     * Puts the bar and the time label back to the start without touching any stored cache
     * progress.
     */
    private void resetProgress() {
        ensureSeekBarView();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again every time instead of lazily, so a view replaced after onStop is
     * picked up. When the service is prepared on this track, the bar tracks live duration and
     * position and the updater is started; otherwise it shows the position saved in the cache.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrackPlaying = false;
            if (isServiceOnCurrentPlaylist() && isPlayingCurrentTrack()) {
                isCurrentTrackPlaying = true;
            }

            if (audioService.isPrepared() && isCurrentTrackPlaying) {
                seekBar.setMax(audioService.getDuration());
                final int seekPosition = audioService.getPosition();
                String timeText = "0:00";
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeText);

                final int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration > 0) {
                    timeText = TimeFormatter.format(duration);
                }
                setTotalTime(timeText);

                // Posting only while playing keeps a paused track from polling; the updater itself
                // re-posts after that.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache or item only the bar resets; the time label keeps its
                    // previous text.
                    seekBar.setProgress(0);
                }
            }

            // Installing a new listener each call replaces the old one, so only one listener is
            // active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            // Only drags by the user count. The service seeks only when it is on
                            // this track, but the position is always saved to the cache, so a
                            // later play resumes there through getSeekProgress.
                            if (fromUser && audioService != null) {
                                boolean isCurrentTrackPlaying = false;

                                if (isServiceOnCurrentPlaylist() && isPlayingCurrentTrack()) {
                                    isCurrentTrackPlaying = true;
                                }
                                if (isCurrentTrackPlaying) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentFilePath(), progress);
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

            // The pause button shows only when the service is playing this track; playback of
            // another track leaves the play button visible.
            updatePlayButtons(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is forced visible so stopping between ticks never leaves it hidden.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks how to play the track on screen. Assets, local files and live streams play directly.
     * Downloadable items play the local copy if one exists, stream in STREAM mode, or otherwise
     * start a download if allowed. Non-downloadable remote items do nothing, and no play intent is
     * sent when the index is invalid.
     */
    private void playTrack(PlayMode mode) {
        if (playlist == null ||  !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist and autoplay before the play intent arrives, so
        // TRACK_INDEX refers to our playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem playItem = playlist.getItem(trackIndex);
        if (playItem == null) {
            return;
        }

        if (playItem.isAsset() || playItem.isLocalFile() || playItem.isLiveStream()) {
            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The bar's position is sent as the start point and also saved in the cache, so a bar
            // dragged to 1:30 before pressing play starts there.
            int seekPosition = getSeekProgress();
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(playItem.uri, seekPosition);
            }
            updateStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioService(i);
        } else if (!playItem.isLiveStream() && playItem.isDownloadable()) {
            if (audioCacheService != null) {
                if (audioCacheService.hasLocalFile(playItem.uri)) {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(playItem.uri, seekPosition);
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                    if (audioService != null) {
                        AudioItem item = audioService.getCurrentItem();
                        // A local copy is available, but if the service is already streaming this
                        // same file the status says STREAMING.
                        if (isCurrentFile(item.uri) && audioService.isStreaming()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        }
                    }
                    updateStatusText(status);
                    startAudioService(i);
                } else if (mode == PlayMode.STREAM) {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(playItem.uri, seekPosition);
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                    if (audioService != null) {
                        AudioItem item = audioService.getCurrentItem();
                        // The reverse case: streaming is requested, but the service is already
                        // playing this file from a local copy, so the status says PLAYING.
                        if (isCurrentFile(item.uri) && audioService.isPlayingLocalFile()) {
                            status = CacheItem.CacheStatus.PLAYING;
                        }
                    }
                    updateStatusText(status);
                    startAudioService(i);
                } else if (canDownload(playItem.uri)) {
                    String url = playItem.uri;
                    if (url != null && url.length() > 0) {
                        // Downloads need external storage. A refused download or missing storage
                        // only shows a toast, and the return skips playback entirely.
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(playItem.uri, getSeekProgress());
                            if (!audioCacheService.startDownload(url, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
            } else {
                // Downloadable items can't be played in any mode without a bound cache service.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * -1 as layoutColor leaves the panels untouched; the theme color is passed on either way.
     */
    @Override
    protected final void applyThemeColors(int layoutColor, int themeColor) {
        if (layoutColor != -1) {
            this.layoutColor = layoutColor;

            final LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(layoutColor);
            }

            final LinearLayout headerPanel = (LinearLayout) findViewById(R.id.episode_header);
            if (headerPanel != null) {
                headerPanel.setBackgroundColor(layoutColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * -1 asks for the text color of the toolbar theme. If the attribute is missing (id 0),
     * accentColor keeps its previous value. The icons are tinted with SRC_IN so only their shape
     * takes the color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }

        final ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        final TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }

        final TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }

        final TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * The cache's stored status wins; the fallback is used only when the cache is not bound or
     * reports NONE. For example, a downloaded episode that starts playing shows DOWNLOADED rather
     * than PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String path, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(path);
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = fallback;
        }

        return status;
    }

    /**
     * Exactly one of play and pause is visible, and the container's click does the opposite of the
     * current state.
     */
    private void updatePlayButtons(boolean playing) {
        ensurePlayButton();
        ensurePauseButton();

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays in the user's preferred mode and logs the play.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(streamMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast39577");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private void ensurePlayButton() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
    }

    private void ensurePauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39577_activity_title);
    }

    /**
     * Ads depend only on the shared gate's answer.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds a banner to the content ad container after the base class has loaded its own ads.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * finish is called before the base handler, so the screen closes even if the base class would
     * do something else.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Item IDs 11 to 19 are the ones onCreateContextMenu adds. Each case falls back to an intent
     * for the cache service when it is not bound, except cancel, which then does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem progressItem) {
        Intent i;
        switch (progressItem.getItemId()) {
            // Download and play: the autoplay pending intent gets a fresh request code from
            // RequestCodes, so it stays distinct from other pending intents built for the same
            // target.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast39577.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFilePath(), false, true, playIntent);
                        } else {
                            i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(i);
                        }

                        Analytics.logEvent("Podcast Episode", "Play", "Podcast39577");
                    }
                }
                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFilePath(), false);
                } else {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            }
            // Cancel only works through a bound cache service.
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            }
            // Stream always forces STREAM mode, whatever the preference says.
            case 14: {
                playTrack(PlayMode.STREAM);

                Analytics.logEvent("Podcast Episode", "Play", "Podcast39577");
                return true;
            }
            case 15: {
                playTrack(streamMode);

                Analytics.logEvent("Podcast Episode", "Play", "Podcast39577");
                return true;
            }
            case 16: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                if (isServiceOnCurrentPlaylist()) {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            }
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item. The bar resets only if the service is on the track on screen.
            case 18: {
                if (isServiceOnCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.uri, 0);
                        }
                    }
                    SeekBar progress = getSeekBar();
                    if (progress != null) {
                        if (isPlayingCurrentTrack()) {
                            progress.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFilePath());
                } else {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                    startService(i);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(progressItem);
        }
    }

    /**
     * Order matters: the controls stub must be inflated before the play and pause buttons can be
     * found and wired.
     */
    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39577_activity_title);

        final ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            controlsViewStub.setInflatedId(-1);
            if (controlsViewStub.inflate() == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        ensurePlayButton();
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        ensurePauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The activity index is resolved once and reused for analytics.
        if (podcastIndex == -1) {
            podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39577");
        }

        // trackIndex is restored here. If the playlist is not yet known, onStart shows the track
        // because trackIndex is no longer -1.
        if (_savedInstanceState != null) {
            trackIndex = _savedInstanceState.getInt(SAVED_INSTANCE_TRACK);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39577_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from current state. Beyond the header it stays empty while the
     * cache service or playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers downloadable items without a local copy, which can be downloaded,
            // cancelled or streamed.
            if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFilePath())) {
                if (downloadEnabled && canDownload(getCurrentFilePath())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFilePath())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // status is reused as a flag: STREAMING means "offer stream", NONE means don't.
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                if (audioCacheService != null) {
                    String filePath = getCurrentFilePath();
                    status = audioCacheService.getStatus(filePath);
                    if (status == CacheItem.CacheStatus.STREAMING ||
                            status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED ||
                            status == CacheItem.CacheStatus.PLAYING ||
                            status == CacheItem.CacheStatus.PAUSED) {
                        status = CacheItem.CacheStatus.NONE;
                    } else {
                        status = CacheItem.CacheStatus.STREAMING;
                    }
                }

                if (status != CacheItem.CacheStatus.NONE) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.hasLocalFile(getCurrentFilePath())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an ID that is already in the menu, so each entry is added once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTitleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, itemTitleResId);
        }
    }

    /**
     * Keeps references to the toggled items so later updates can change their visibility without a
     * new inflation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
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
        } else {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the blink timer so no tick runs against a destroyed activity.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as in onStart, see the new TRACK_INDEX. The
     * playlist is replaced only when the manager has one, and the track is shown only when the
     * intent carries an index.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast39577_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // Jumps to the playlist's current track. A toast explains why when there is no
            // playlist or no current track.
            case R.id.goto_current_track: {
                int msg = R.string.error_no_playlist;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        msg = R.string.no_current_track;
                    }
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFilePath(), false);
                } else {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            }
            // Stop and rewind act only when the service is on this playlist, as in the context
            // menu.
            case R.id.stop: {
                if (isServiceOnCurrentPlaylist()) {
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            }
            case R.id.rewind: {
                if (isServiceOnCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            audioCacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    SeekBar progress = getSeekBar();
                    if (progress != null) {
                        if (isPlayingCurrentTrack()) {
                            progress.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFilePath());
                } else {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                    startService(i);
                }
                return true;
            }
            // Shares the text "title (author, album, date) uri", leaving out missing parts. For
            // example, title "Ep 1", author "A", no album and a parsable date give "Ep 1 (A,
            // <formatted date>) <uri>". Without a playlist, the activity title is shared.
            case R.id.share: {
                String text = "";

                String subj = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String title = trackItem.title;
                        String author = trackItem.artist;
                        String album = trackItem.album;
                        String datetime = trackItem.date;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (datetime != null && datetime.length() > 0);

                        if (hasAuthor || hasAlbum || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasAlbum) {
                                    title += (", " + album);
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(datetime);
                                    if (dt != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dt = DateParser.parse(datetime);
                                    if (dt != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(datetime);
                                if (dt != null) {
                                    title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }

                        title += " ";
                        title += trackItem.uri;

                        text = title;
                    }
                    subj = text;
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT,
                         getString(R.string.listening_to, subj));
                startActivity(i);

                return true;
            }
            // Opens the podcast preferences, where the play mode that onStart reads is kept.
            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility every time the menu is prepared, independently of updateMenuItems.
     * Here the download entries also require downloadEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Go to current track shows when the service holds this playlist and its current
                // track is set and differs from the one on screen.
                gotoCurrentItem.setVisible(same && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String filePath = getCurrentFilePath();

            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = (item != null && item.isDownloadable() && !(audioCacheService.hasLocalFile(filePath)));

            if (downloadItem != null) {
                downloadItem.setVisible(canCache && canDownload(filePath));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(filePath));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFilePath()));
            }
        } else {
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
    protected void onRestoreInstanceState(Bundle _savedInstanceState) {
        super.onRestoreInstanceState(_savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the track index is saved. The playlist itself comes back from the playlist manager in
     * onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle _outState) {
        super.onSaveInstanceState(_outState);
        _outState.putInt(SAVED_INSTANCE_TRACK, trackIndex);
    }

    /**
     * On a fresh start, showTrack runs before either service is bound, so the connection callbacks
     * later fill in status, progress and menus. The audio service is only bound here; it is
     * started when playback is requested.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast39577_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        streamMode = PodcastPreferences.getPlayMode(this);

        Intent intent = null;
        // Both flags are checked so that a bind still pending from earlier is not repeated.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound. BIND_IMPORTANT raises its priority while
        // this screen is bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39577_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters and clears
        // the fields, so every start registers exactly one of each.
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

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Runs at the end so the bar reflects whatever service state is already known at this
        // point.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the service reference is dropped below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds only a connection that completed, then clears both flags so the next onStart
        // binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the lazy lookups fetch fresh views after the activity restarts.
        statusTextView = null;
        seekBar = null;
    }

}
