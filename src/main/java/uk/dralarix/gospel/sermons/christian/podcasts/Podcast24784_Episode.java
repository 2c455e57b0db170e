/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek,
 * download, delete and share it. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop unbinds both services and unregisters the receivers. The
 * service callbacks and the broadcasts all feed the same helpers, which update the status text,
 * seek bar, play and pause buttons and menu items. trackIndex names the displayed item of
 * playlist, and most checks compare it with the service's playlist and track index to decide
 * whether a broadcast or a service state concerns this screen. loadTrack fills the views for an
 * index and then syncs them with whatever the services report.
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

public class Podcast24784_Episode extends AndromoActivity {

    // --- Feature flags ---
    private static boolean downloadEnabled = true;

    // --- Static AdGate controller ---
    private static AndromoActivity.AdGate adController = new AndromoActivity.AdGate();

    // --- Service receivers ---
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A non-null receiver field means that receiver is registered. onStart creates and registers a
     * receiver only while its field is null, and onStop unregisters it and nulls the field, so a
     * second onStart never registers the same receiver twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    // --- Service connections ---
    private boolean audioBindPending;
    /**
     * The pending flags are set just before bindService, so a repeated onStart that arrives before
     * onServiceConnected does not bind again. onStop clears a flag only when that service is
     * bound.
     */
    private boolean cacheBindPending;
    /**
     * Set in cacheConnection.onServiceConnected even when the service reference comes back null,
     * so onStop still unbinds in that case.
     */
    private boolean cacheServiceBound;

    // --- Services ---
    private AudioCacheService audioCacheService;
    /**
     * Follows the same register-in-onStart, unregister-in-onStop rule as the other two receivers.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Null until audioConnection connects with a live reference, and null again after a disconnect
     * or onStop, so callers check it before use.
     */
    private AudioService audioService;

    // --- UI state ---
    private boolean blinkState;
    /**
     * Stored only when applyThemeColors receives a colour other than -1.
     */
    private int backgroundColor;

    // --- Broadcasts ---
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Comes from Podcast24784_PlaylistManager in onStart or onNewIntent, or is replaced by the
     * service's own playlist when audioConnection finds a match. While it is null, loadTrack does
     * nothing and most menu logic shows nothing.
     */
    private Playlist playlist;

    // --- Menu items ---
    private MenuItem gotoCurrentItem;
    /**
     * The option menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so every update method skips a null item.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // --- UI references ---
    private ProgressBar downloadProgress;
    /**
     * getSeekBar fills this field lazily, but setupSeekBar always looks the view up again, and
     * onStop sets the field to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Looked up lazily by updateStatusText and setStatusMessage, and cleared in onStop.
     */
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The whole button area gets the play or pause listener from updatePlayPauseButtons, so
     * tapping anywhere in it toggles playback.
     */
    private View buttonsView;

    /**
     * True only between a successful onServiceConnected with a live service and the next
     * disconnect or onStop. While it is false, startPlaybackService binds again.
     */
    private boolean audioServiceConnected;
    /**
     * -1 means not yet resolved; onCreate looks up the index once. loadTrack passes it to
     * AppUtils.getActivityName for the analytics event.
     */
    int episodeId = -1;

    // --- Current track ---
    private int trackIndex = -1;

    // --- Share menu item ---
    private boolean shareEnabled = true;

    // --- Playback mode ---
    private PlayMode playMode = PlayMode.STREAM;

    // --- Handler/Runnable ---
    private final Handler handler = new Handler();

    // --- Tint color ---
    private int tintColor = 0xdfffffff;

    // --- Click listeners ---
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap them on buttonsView
     * without creating new ones.
     */
    private PauseClickListener pauseListener = new PauseClickListener();

    /** Listen for state changes coming from the AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles state, position, track and error broadcasts from AudioService, and ignores any
         * that do not concern the displayed track.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The broadcast counts as foreign when its player type is not 2, the value
                // startPlayback always sends. It is also foreign when there is no playlist or
                // item, when the playlist's current index is not the shown track, or when the item
                // differs. In any of these cases the seek bar resets to zero and the play button
                // shows.
                if (playerType != 2 || playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                } else {
                    // The STATE extra must hold the exact name of a PlaybackState constant. An
                    // unknown name makes valueOf throw IllegalArgumentException, and a missing one
                    // makes it throw NullPointerException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        // resolveStatus prefers the cache's status. A downloaded file that is
                        // playing keeps showing DOWNLOADED; PLAYING appears only when the cache
                        // reports NONE or is unbound.
                        updateStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        updateStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, a downloadable item shows "buffering" unless the cache
                        // already holds its file locally. A local file needs no buffering message.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        // This return skips the go-to update below, so only a Playing state
                        // reaches updateGotoItem.
                        return;
                    }

                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Positions for any other file are ignored. The position for the shown file goes
                // both to the seek bar and to the cache, so reopening the episode later restores
                // it.
                if (isCurrentTrack(uri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for now-playing text changes.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only while the service plays
                // this screen's playlist. A broadcast for the index already shown does not reload
                // it.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /** Listen for file downloader broadcasts (progress, error, cancelled). */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download progress, cancel and error broadcasts are applied only when their FROM_URI
            // matches the shown track.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // getCurrentUri returns an empty string when nothing is loaded, and the length
                // check keeps such broadcasts from matching it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // A total of 0 means the size is unknown. In that case only the downloaded
                    // byte count is shown and the progress bar is left untouched.
                    if (max > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, max,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same toProgressUnits call before they
                        // reach the int-based ProgressBar, so max and progress stay in one unit.
                        int progressValue = TimeFormatter.toProgressUnits(progress);
                        int maxValue = TimeFormatter.toProgressUnits(max);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            // The bar hides itself once progress reaches max, for example 100 of
                            // 100 units.
                            downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menu items are refreshed so that cancel-download stays in step with the
                    // download state.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    // A cancelled download leaves no progress to show, so the bar is hidden along
                    // with the status update.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /** Listen for audio cache broadcasts (loaded, downloading, downloaded, deleted, etc.). */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to cache events for the shown track by updating its status, menu items and
            // stored progress.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files that cacheConnection selects and merges trigger a menu
                // refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24784_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar
                    // hides, the delete option can appear, and the status reads DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Nothing is stored while the cache service is unbound or no playlist is
                    // loaded.
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for "no audio service on this track". In that case only the
                        // DOWNLOADED status is stored and any saved position is left untouched.
                        int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The "deleted" message stays for 4500 ms. After that the runnable replaces it
                    // with the live status: playing or paused when the service reports so,
                    // otherwise the cache's status for the track.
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
                                        updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    // Without a bound audio service, the cache status alone
                                    // decides the label shown after the delay.
                                    updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, while the status text switches only after the
                    // delay.
                    Toast.makeText(Podcast24784_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI, like the
                // audio service's POSITION_CHANGED broadcast.
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusStr != null) {
                        // The STATUS extra must name a CacheStatus constant exactly, or valueOf
                        // throws.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /** Click listener for the play button. */
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays using the mode read from preferences in onStart, then logs a play event for
         * analytics.
         */
        @Override
        public final void onClick(View view) {
            startPlayback(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24784");
        }
    }

    /** Click listener for the pause button. */
    final class PauseClickListener implements View.OnClickListener {
        /**
         * pausePlayback does nothing unless the service is on this screen's playlist and track.
         */
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /** Service connection to the AudioService. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. If its reference yields null, the connection is
            // ignored and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
            audioServiceConnected = true;

            // The seek bar is set up first so it reflects the service's live position before the
            // playlists are reconciled.
            setupSeekBar();

            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An idle service with no playlist simply takes this screen's playlist and is
                // marked with player type 2.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(audioPlaylist)) {
                    if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            audioPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // With the same playlist, the screen adopts the service's instance, so its
                    // current index and state are read from one object.
                    playlist = audioPlaylist;
                }

                // The options menu is rebuilt so onPrepareOptionsMenu can recompute go-to and
                // download visibility with the service now bound.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown item, the time display is switched to
                // its paused presentation.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // belongs to this player type. The owner must also match, either by exact activity
                // class name or by the class name containing ownerName. It then loads the
                // service's current track.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast24784_Episode.this.getClass().getName();
                        if (className.equals(audioPlaylist.activityClassName) ||
                                className.contains(audioPlaylist.ownerName)) {
                            playlist = audioPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the flag and the reference so that later calls take their unbound branches.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /** Service connection to the AudioCacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder handling as the audio connection, but the bound flag is set even when
            // the reference is null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file first and then merges this podcast's own file into
                // it. onStart repeats the same pair when the service is already bound. These two
                // names are the ones the LOADED broadcast check accepts.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24784_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // When the service is playing this very track, setupSeekBar supplies the
                        // live position, so the stored position is not applied over it.
                        boolean isPlayingTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!isPlayingTrack) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    // Called whenever a playlist exists, even if the shown item is missing, so the
                    // menu reflects the newly bound cache.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /** Get the effective status by checking the AudioCacheService first, falling back to the given status. */
    private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback) {
        // Returns the cache's status unless it is NONE. For example, with fallback PLAYING, a
        // cache status of DOWNLOADED returns DOWNLOADED, while NONE or an unbound cache returns
        // PLAYING.
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /** Apply the dynamic tint color to audio control UI elements. */
    private void applyTintColor(int color) {
        // -1 means the colour is taken from the text colour of the toolbar theme. If that
        // attribute resolves to 0, tintColor keeps its current value.
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            tintColor = color;
        }

        // The play and pause controls are ImageButtons, which extend ImageView, so the colour
        // filter tints their icons with SRC_IN.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(tintColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /** Start the playback service with the appropriate intent, and bind if needed. */
    private void startPlaybackService(Intent intent) {
        // startService keeps the service running after this screen unbinds. Binding happens only
        // while not connected; otherwise no onServiceConnected will follow, so the seek bar is
        // refreshed right away.
        startService(intent);
        if (!audioServiceConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /** Add a context menu item only if it does not already exist. */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
        // The check stops a repeated id from appearing twice when several branches add it. Items
        // go in group 0 with order 0.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /** Update the status text view with the label of a cache status. */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty status line instead of a label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /** Play the current track from a local file, from the cache or as a stream, or start its download. */
    private void startPlayback(PlayMode mode) {
        // Checks run in a fixed order: local files and assets, then live or non-downloadable
        // items, which do nothing. Next comes the cache requirement, then a cached file, then
        // stream mode, and finally a download. Returning early when the index is invalid keeps the
        // later getItem calls within range.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service gets this playlist and becomes active before the PLAY intent, so the
        // TRACK_INDEX in the intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The start position is the seek bar's progress in milliseconds, or 0 without a bar.
            // It is also saved to the cache so the stored progress matches where playback starts.
            int position = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, position);
            }
            updateStatusText(CacheItem.CacheStatus.PLAYING);
            startPlaybackService(intent);
            return;
        }

        // Live streams and items that cannot be downloaded are not started from this screen.
        if (item.isLiveStream() || !item.isDownloadable()) {
            return;
        }

        // Every later path reads the cache, so an unbound cache stops here with a toast.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasLocalFile(item.uri)) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // The label reads STREAMING only when the service is already on this item and reports
            // streaming; otherwise it reads PLAYING.
            updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startPlaybackService(intent);
            return;
        }

        if (mode == PlayMode.STREAM) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // In stream mode the label reads PLAYING only when the service is already on this item
            // from a local file; otherwise it reads STREAMING.
            updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startPlaybackService(intent);
            return;
        }

        // Any other mode downloads the file first.
        if (canDownload(item.uri)) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.startDownload(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Show/hide the play and pause buttons based on the playback state. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The views are looked up on first use because this can run from broadcasts before any
        // earlier lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Exactly one of the play and pause buttons is visible, and the surrounding area is
            // given the matching listener.
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /** Check if the file can be downloaded (not queued, downloading, downloaded or playing). */
    private boolean canDownload(String uri) {
        // An unbound cache means no download can be started. Statuses such as NONE, CANCELLED or
        // ERROR allow one.
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /** Load a track from the playlist by index and update the UI. */
    private void loadTrack(int index) {
        // With no playlist, or an index getItem cannot resolve, trackIndex and the views stay as
        // they were.
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        // trackIndex is updated before the views, because the helpers below read it through
        // getCurrentUri.
        trackIndex = index;
        String author = "";
        String publishedDate = "";
        String title = item.title;
        String description = item.description;

        if (item.date != null && item.date.length() > 0) {
            // A parsed date becomes a relative span measured from now, abbreviated, with minute
            // granularity. A date the parser cannot read is shown as the raw string.
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                publishedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                publishedDate = item.date;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown 1-based: index 0 in a 5-item playlist is formatted with 1 and
            // 5.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }

        // The date row hides when publishedDate is empty, as it is when the item has no date.
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (publishedDate != null && publishedDate.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(publishedDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView descTextView = (TextView) findViewById(R.id.description_text);
        if (descTextView != null) {
            if (description != null) {
                descTextView.setText(description);
            } else {
                // A null description shows the no_description string; an empty one is shown as is.
                descTextView.setText(getString(R.string.no_description));
            }
        }

        TextView authorHeading = (TextView) findViewById(R.id.artist_heading);
        View authorLine = findViewById(R.id.artist_line);
        TextView authorText = (TextView) findViewById(R.id.artist_text);
        if (author.length() > 0) {
            if (authorHeading != null) {
                authorHeading.setVisibility(View.VISIBLE);
            }
            if (authorLine != null) {
                authorLine.setVisibility(View.VISIBLE);
            }
            if (authorText != null) {
                authorText.setText(author);
                authorText.setVisibility(View.VISIBLE);
            }
        } else {
            if (authorHeading != null) {
                authorHeading.setVisibility(View.GONE);
            }
            if (authorLine != null) {
                authorLine.setVisibility(View.GONE);
            }
            if (authorText != null) {
                authorText.setVisibility(View.GONE);
            }
        }

        // The status comes from the cache if it is bound; otherwise the old status text stays.
        updateCacheStatus(item.uri);

        CacheItem.CacheStatus loadStatus = getCacheState(item.uri);
        // The download bar stays visible only while this item is downloading, since a previous
        // track's progress would not apply.
        if (loadStatus != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            SeekBar sb = getSeekBar();
            if (sb != null) {
                // item.duration is in seconds and the seek bar counts milliseconds, so 1800
                // seconds gives a max of 1,800,000.
                sb.setMax(item.duration * 1000);
            }
        }
        // The stored position is applied first, and syncPlaybackState may then override the views
        // with the service's live state.
        updateProgressFromCache(item.uri);

        updateGotoItem();
        updateMenuItems();

        syncPlaybackState();

        // The analytics category includes the activity name looked up from episodeId.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
    }

    /** Check if the file is currently downloading. */
    private boolean isDownloading(String uri) {
        // Only DOWNLOADING counts here, unlike isQueuedOrDownloading, which also accepts QUEUED.
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /** Check if the file is in the download queue or currently downloading. */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /** Check if the given URI is the currently loaded track. */
    private boolean isCurrentTrack(String uri) {
        // An empty or null URI never matches, even when no track is loaded and getCurrentUri
        // returns an empty string.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /** Get the local cache state for a given file. */
    private CacheItem.CacheStatus getCacheState(String uri) {
        if (audioCacheService != null) {
            // Without a bound cache every file reads as NONE.
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /** Set the status text view with a custom text string. */
    private void setStatusMessage(String text) {
        // Same lazy lookup as updateStatusText, but shows free text instead of a status label.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /** Update the status text view from the cache service info. */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            // Nothing is changed while the cache is unbound, so the previous status text remains.
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    /** Update the progress bar and time text from the cache service. */
    private void updateProgressFromCache(String uri) {
        if (audioCacheService != null) {
            // Used when the service is not on this track, so the stored position, in the same
            // milliseconds as the seek bar, stands in for the live one.
            int position = audioCacheService.getProgress(uri);
            // A saved position of 0 resets the bar to the start.
            if (position > 0) {
                SeekBar sb = getSeekBar();
                if (sb != null) {
                    sb.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else {
                resetProgress();
            }
        }
    }

    /** Set the total time text in the UI. */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /** Set the current time text in the UI. */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /** Get the seek bar view, with lazy initialization. */
    private SeekBar getSeekBar() {
        // The view is looked up only while the field is null. onStop nulls it, so a restart gets
        // the current view.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /** Check if the playlist being played is the same as our playlist. */
    private boolean isPlaylistPlaying() {
        // Compares with isSamePlaylist rather than by reference, since the service may hold its
        // own playlist instance.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Check if the playlist's current index is the displayed track. */
    private boolean isCurrentTrackIndex() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /** Check if the current track in the audio service matches this track. */
    private boolean isPlayingThisTrack() {
        // True only when the service holds this playlist and sits on the displayed index, which
        // also guarantees audioService is non-null.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /** Pause the audio playback. */
    private void pausePlayback() {
        // The PAUSED status is written to the cache before the PAUSE intent is sent, so the status
        // reads right at once. Nothing happens when the service is on another track or playlist.
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /** Get the current seek bar progress. */
    private int getSeekPosition() {
        SeekBar sb = getSeekBar();
        // Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
        return sb != null ? sb.getProgress() : 0;
    }

    /** Get the current track URI. */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // Returns an empty string rather than null, so callers can call equals on the result.
        return "";
    }

    /** Hide the download progress bar. */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /** Update the "Go to current item" menu item visibility. */
    private void updateGotoItem() {
        // Before the options menu exists there is nothing to update.
        if (gotoCurrentItem == null) return;

        boolean currentMenuItemVisible = gotoCurrentItem.isVisible();
        boolean newMenuItemVisible = false;

        // The go-to item is worth showing only when the service plays this playlist but its
        // current index is a different track from the one shown.
        if (audioService != null && trackIndex != -1) {
            newMenuItemVisible = isPlaylistPlaying() && !isCurrentTrackIndex();
        }

        // The menu is invalidated only on a real change, to avoid needless rebuilds on every
        // Playing broadcast.
        if (currentMenuItemVisible != newMenuItemVisible) {
            gotoCurrentItem.setVisible(newMenuItemVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /** Update menu item visibility based on cache state. */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel only make sense for a downloadable item whose file is not yet
            // stored locally.
            boolean downloadable = item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                boolean vis = downloadable && canDownload(uri);
                if (downloadItem.isVisible() != vis) {
                    downloadItem.setVisible(vis);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here cancel appears only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean vis = downloadable && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != vis) {
                    cancelDownloadItem.setVisible(vis);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                // Delete is offered exactly when a local copy of a downloadable item exists.
                boolean vis = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
                if (deleteItem.isVisible() != vis) {
                    deleteItem.setVisible(vis);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist, all three download items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        // Invalidation makes the framework call onPrepareOptionsMenu, which recomputes these same
        // items.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /** Sync the playback state UI signals. */
    private void syncPlaybackState() {
        // Applies the service's current state with the same per-state rules as the STATE_CHANGED
        // broadcast, but without checking that the service is on this track.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState audioState = audioService.getState();

            if (audioState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlinking();
                // As in the receiver, a cache status other than NONE takes precedence over
                // PLAYING.
                updateStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (audioState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (audioState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                updateStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (audioState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /** Reset the progress bar and current time. */
    private void resetProgress() {
        SeekBar sb = getSeekBar();
        if (sb != null) {
            sb.setProgress(0);
        }
        // The time text resets along with the bar, so both read zero.
        setCurrentTime("0:00");
    }

    /** Setup the audio seek bar. */
    private void setupSeekBar() {
        // Always looks the view up again rather than using the cached field, because onStop nulls
        // it. Without a bound service it returns before any listener is attached.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isSameFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;

        // Live values are used only when the service is prepared and on this exact track. For any
        // other track its duration and position would be wrong.
        if (audioService.isPrepared() && isSameFile) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Starts the one-second polling loop, which reschedules itself for as long as the
                // service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Otherwise the stored position for the shown item is restored, or the bar is zeroed
            // when there is no cache or item.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is replaced on each call, so only one listener is ever attached to the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled, so the setProgress calls in this class never
                // trigger seeking.
                if (fromUser && audioService != null) {
                    boolean isSamePlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex;
                    if (isSamePlaying) {
                        // Seeks the service only when it is on this track. Otherwise the new
                        // position is only stored and shown, and startPlayback later begins there
                        // through getSeekPosition.
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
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

        // The pause button shows only while the service is playing this track.
        boolean newState = audioService.isPlaying() && isSameFile;
        updatePlayPauseButtons(newState);
    }

    /** Runnable that updates the seek bar progress every second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops when the bar or service is gone, or when the service is neither playing nor
            // paused.
            if (seekBar == null || audioService == null ||
                    (!audioService.isPlaying() && !audioService.isPaused())) {
                return;
            }
            // Only the displayed track updates the bar; other tracks keep the loop alive without
            // touching it.
            boolean isSamePlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    audioService.trackIndex == trackIndex;
            if (isSamePlaying) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // A paused service gets one final update here and no further rescheduling, which ends
            // the loop until setupSeekBar starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /** Timer that blinks the current time text view. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips currentTimeText between visible and invisible and toggles blinkState
            // for the next tick.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected final void applyThemeColors(int bgColor, int tnColor) {
        // -1 means the background is left unchanged, while the tint is still applied, with -1
        // meaning the theme colour.
        if (bgColor != -1) {
            backgroundColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyTintColor(tnColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24784_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static gate.
        return adController.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        // After the base class loads its ads, a banner is also loaded into contentAdLayout.
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        // finish() is called before super, so the activity closes whatever the base back handling
        // would do.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // These ids match the ones onCreateContextMenu adds. Cases that break fall through to the
        // analytics event at the end; cases that return skip it.
        switch (item.getItemId()) {
            // 12 downloads without autoplay. When the cache is unbound, a DOWNLOAD intent starts
            // the service with the same parameters.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // 11 downloads with autoplay. The PendingIntent gets a fresh request code from
            // RequestCodes.next() so it stays distinct from earlier ones, and the service is told
            // to autoplay the track once the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(trackIndex);
                    if (dlItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24784.createPlayPendingIntent(
                                Podcast24784_Episode.this, playlist, trackIndex, dlItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(startIntent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or item, so no download starts and no
                // analytics event is logged.
                return true;
            // 14 always streams, whatever the preferred mode; 15 uses the mode read in onStart.
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                // 16 pauses only when the service is on this track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // 17 sends STOP whenever the service plays this playlist, even if it is on a
                // different track.
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // 18 rewinds the service's current item, clears that item's stored progress, and
                // zeroes the bar only when that item is the one shown.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            audioCacheService.setProgress(rewindItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // 19 deletes the stored file, directly when the cache is bound and through a
                // DELETE intent otherwise.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case 13:
                // 13 cancels only through a bound cache service; when unbound it does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from breaks: 11 with an item, 14 and 15.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24784");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24784_activity_title);

        // Inflates episode_controls into the music_controls stub. NO_ID lets the inflated root
        // keep its own id; if inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Each control is registered for a context menu, so a long press opens the download
            // and playback options built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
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

        if (episodeId == -1) {
            // Resolves this screen's index once, by the fully qualified class name of the podcast
            // activity.
            episodeId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784");
        }

        if (savedInstanceState != null) {
            // Restores the track saved in onSaveInstanceState under "Track". The view is filled
            // here only if a playlist is already set; otherwise onStart loads it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no track yet, the playlist is refreshed from the manager and the
        // intent's TRACK_INDEX is loaded. A missing extra gives -1, which loadTrack cannot
        // resolve.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24784_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTintColor derive the tint from the toolbar theme.
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only the header title is set when the cache is unbound or there is no playlist; every
        // item below needs both.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(getCurrentUri());

            if (downloadable) {
                // Download entries 11 and 12 need the static download flag and a status that
                // canDownload accepts.
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                boolean showPlay = true;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
                    // Stream (14) is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    showPlay = state != CacheItem.CacheStatus.STREAMING &&
                            state != CacheItem.CacheStatus.DOWNLOADING &&
                            state != CacheItem.CacheStatus.DOWNLOADED &&
                            state != CacheItem.CacheStatus.PLAYING &&
                            state != CacheItem.CacheStatus.PAUSED;
                }
                if (showPlay) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause (16) needs the service playing this track, and stop (17) needs it playing
                // or paused there.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // audioService is null in this branch, so isPlayingThisTrack() is false and play
                // (15) is always added without evaluating the second operand.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Rewind (18) appears only once the bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete (19) appears whenever a local file exists, downloadable or not.
            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The menu items are kept so updateGotoItem and updateMenuItems can change their
        // visibility later.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item always shows as an action with its icon; with it off,
        // the item is removed from the menu.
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

        // The inflated menu is handed to the base class's createOptionsMenu, which decides the
        // return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped so its runnable no longer runs after the activity is
        // destroyed.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) return;
        setIntent(intent);
        // Keeps the current playlist when the manager has none. An intent without TRACK_INDEX
        // leaves the shown track unchanged.
        Playlist currentPlaylist = Podcast24784_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
            playlist = currentPlaylist;
        }
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            loadTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handled items return true. Preferences and share break out instead, so that the intent
        // they build is started at the end.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // This local trackIndex hides the field; it holds the playlist's current
                    // index, which loadTrack then makes the shown track.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        if (currentTrackItem != null) {
                            audioCacheService.setProgress(currentTrackItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // The shared text is the title, an optional parenthesised part, a space and the
                // URI. For example, title T with artist A and no date gives "T (A) " followed by
                // the URI. A date that fails to parse is left out.
                String shareTitle = "";
                String activityTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String detailTitle = shareItem.title;
                        String shareAuthor = shareItem.artist;
                        String shareArtist = shareItem.artist;
                        String sharePublished = shareItem.date;

                        boolean hasAuthor = shareAuthor != null && shareAuthor.length() > 0;
                        boolean hasArtist = shareArtist != null && shareArtist.length() > 0;
                        boolean hasPublished = sharePublished != null && sharePublished.length() > 0;

                        if (hasAuthor || hasArtist || hasPublished) {
                            StringBuilder authorDateString = new StringBuilder();
                            Date date;
                            if (hasAuthor) {
                                authorDateString.append(shareAuthor);
                                if (hasArtist) {
                                    authorDateString.append(", ").append(shareArtist);
                                }
                                if (hasPublished) {
                                    date = DateParser.parse(sharePublished);
                                    if (date != null) {
                                        authorDateString.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasArtist) {
                                authorDateString.append(shareArtist);
                                if (hasPublished) {
                                    date = DateParser.parse(sharePublished);
                                    if (date != null) {
                                        authorDateString.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasPublished) {
                                date = DateParser.parse(sharePublished);
                                if (date != null) {
                                    authorDateString.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            detailTitle += " (" + authorDateString + ")";
                        }
                        detailTitle += " ";
                        shareTitle = detailTitle + shareItem.uri;
                    }
                    // With a playlist, the shared text replaces the activity title, and it stays
                    // empty if the shown item is missing. Without a playlist, the activity title
                    // is shared instead.
                    activityTitle = shareTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                break;
            case R.id.stop:
                // Stop sends the STOP intent only while the service plays this screen's playlist.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item shows when the service holds this playlist and the playlist's current
        // index is set and differs from the shown track.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, this also requires the static download flag, and cancel counts
        // QUEUED as well as DOWNLOADING.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key "Track", which onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Picks up the manager's current playlist on the first start, or after a start in which
        // none was available.
        if (playlist == null) {
            playlist = Podcast24784_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known track is reloaded so its views reflect any changes made while the screen was
            // stopped; otherwise the intent's TRACK_INDEX is used.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // The play mode is re-read on every start, so changes made in the preferences screen take
        // effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started. It is started by startPlaybackService
        // when playback begins.
        if (!audioServiceConnected && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, with BIND_IMPORTANT. If it is already
        // bound, the cache files are reselected and merged as in cacheConnection.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24784_cache.dat");
        }

        // The audio receiver listens for the five service actions on the app-local broadcast
        // manager.
        if (audioServiceReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioReceiverFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioReceiverFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        // The cache receiver's filter lists the DOWNLOADED, status-change, already-in-cache,
        // deleted, cancelled and error actions.
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Returns at once while the audio service is still binding. onServiceConnected then calls
        // it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the service reference is dropped below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding happens only when a connection was made; the flags are reset so the next
        // onStart binds again.
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and its field nulled, matching the null checks onStart
        // uses before registering.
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

        // The cached views are cleared so the next lookups find the current views.
        statusText = null;
        seekBar = null;
    }
}
