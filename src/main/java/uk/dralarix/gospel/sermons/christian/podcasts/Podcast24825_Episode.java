/*
 * Shows one podcast episode from a shared playlist and drives its playback, seek position,
 * download and cache status. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so the
 * service fields are null outside that window and each use checks for it. User actions go out as
 * direct service calls or service intents. State comes back through the receivers, which act only
 * when a broadcast names the shown track's URL or index. The seek bar position is stored per URL
 * in the cache service and sent as the start position when playback begins.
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
 * Overrides the AndromoActivity hooks for layout, title, theme colours and ads, and keeps the
 * shown track in trackIndex as an index into playlist.
 */
public class Podcast24825_Episode extends AndromoActivity {
    /**
     * Applies playback broadcasts from AudioService to the controls, seek bar, blink timer and
     * status text. It is registered in onStart and unregistered in onStop, so it only runs while
     * the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A state change is applied only when it concerns the track on screen. Any other
            // change resets the controls to idle, because the shown episode is then not the one
            // playing.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The broadcast must come from player type 2, which is the value this activity
                // gives the service, and the playlist's current index must equal trackIndex. The
                // item carried in the broadcast must also match the playlist's current item, so
                // another podcast that happens to use the same index is ignored.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must be a PlaybackState constant name. valueOf throws for
                    // any other string, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    updateControls(state == AudioService.PlaybackState.Playing);

                    // Update status text
                    if (state == AudioService.PlaybackState.Playing) {
                        // Re-reading the service here sets the bar maximum, the position and the
                        // one-second seekRunnable loop for the newly playing track.
                        syncPlaybackState();
                        startBlink();
                        // A stored cache status beats the plain PLAYING label. For example, a
                        // cache status of DOWNLOADED is shown as DOWNLOADED, while NONE falls back
                        // to PLAYING.
                        CacheItem.CacheStatus status = resolveStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
                        setCacheStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // On stop the bar returns to 0:00 and the time label starts blinking, and
                        // the cache status is shown unless it is NONE, in which case STOPPED
                        // applies and setCacheStatusText blanks the text.
                        resetSeekBar();
                        startBlink();
                        CacheItem.CacheStatus status = resolveStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
                        setCacheStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                // The buffering text appears only for downloadable items that have
                                // no local copy, or when the cache service is not bound, since a
                                // cached file plays without network buffering.
                                if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-current-track menu item is only rechecked once playback has
                    // actually started.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                        updatePlayItemVisibility();
                } else {
                    // Another track or playlist owns the player, so this screen shows a stopped,
                    // idle episode.
                    resetSeekBar();
                    updateControls(false);
                    stopBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Position updates for other files are dropped, so the bar never jumps to another
                // episode's time.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    // Storing each reported position in the cache lets updateProgress and
                    // syncPlaybackState restore the bar when the episode is reopened while not
                    // playing.
                    if (cacheService != null)
                        cacheService.setProgress(filename, position);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only when the service holds this
                // activity's playlist and the index actually changed. The default of -1 from a
                // missing extra differs from any shown index, but showTrack ignores it because
                // getItem finds no item.
                if (index != trackIndex && isPlaylistActive())
                    showTrack(index);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Error broadcasts are shown only while the audio service is bound.
                if (audioService != null) {
                    setCacheStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Pauses only when this screen's track is the service's current track, through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Mirrors cache service events for the shown episode's URL in the status text, the download
     * progress bar and the options menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (filename != null) {
                    // Only the two cache files that cacheConnection selects and merges trigger a
                    // menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24825_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // getCurrentFileUrl returns "" when no item is shown, and the length check
                    // above keeps an empty URI from matching it.
                    if (fromUri.equals(getCurrentFileUrl())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        // A finished download, or one already in the cache, hides the progress bar
                        // and refreshes the menu. This removes Download and shows Delete, because
                        // updateCacheMenuItems bases both on hasLocalFile.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setCacheStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            // -1 means there is no live position. It stays -1 unless the service
                            // is playing this exact track, and isCurrentTrackPlaying also
                            // guarantees audioService is not null before getPosition is called.
                            int seekPosition = -1;

                            if (isCurrentTrackPlaying()) {
                                seekPosition = audioService.getPosition();
                            }

                            if (seekPosition != -1) {
                                // When the episode is playing, the current playback position is
                                // stored together with the DOWNLOADED status. Otherwise only the
                                // status is updated and the stored position stays as it was.
                                cacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        // The deleted message shows for 4500 ms, and then the runnable replaces it
                        // with the live playback state or the stored cache status. It also
                        // refreshes the menu, so Delete disappears and Download reappears.
                        setStatusText(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Playing and paused take priority over the cache's stored
                                    // status, because deleting a file does not stop a stream that
                                    // is already playing.
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setCacheStatusText(CacheItem.CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                                        else if (cacheService != null)
                                            setCacheStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                    } else if (cacheService != null)
                                            setCacheStatusText(cacheService.getStatus(getCurrentFileUrl()));

                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown right away, independent of the delayed status
                        // restore.
                        Toast.makeText(Podcast24825_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        // A cancelled download leaves the episode without a local file, so the
                        // menu is rebuilt to offer Download again.
                        setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // A non-empty message from the cache service is shown inside the
                        // error_message format. Otherwise the generic ERROR label of the cache
                        // status is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setCacheStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache broadcasts, status changes carry the URL in the FILE
                // extra, not in FROM_URI.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusName != null) {
                            // The status name must match a CacheStatus constant, because valueOf
                            // throws on any other non-null string.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            setCacheStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader progress, cancel and error broadcasts for the shown URL into status
     * text and the download_progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long bytesReceived = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // A total of 0 means the length is unknown, so only the received byte
                        // count is shown and the progress bar is left untouched.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, bytesReceived, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts pass through the same TimeFormatter.toProgressUnits
                            // conversion before reaching the ProgressBar's int range, so bar and
                            // max stay on one scale.
                            int progress = TimeFormatter.toProgressUnits(bytesReceived);
                            int max = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches max. For example, if
                                // bytesReceived equals totalBytes, both convert to the same value,
                                // progress < max is false, and the bar becomes GONE.
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Without a total, the downloading_x_bytesize format gets only the
                            // received byte count.
                            setStatusText(TimeFormatter.formatProgress(context, bytesReceived, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setCacheStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays in the mode read from PodcastPreferences in onStart, which defaults to STREAM until
     * then, and logs the play to Analytics.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24825");
        }
    }

    /**
     * -1 means the activity index is not looked up yet. onCreate resolves it once, and showTrack
     * uses it to name the Analytics event list.
     */
    int prefId = -1;

    /**
     * Item ids for the context menu built in onCreateContextMenu and handled in
     * onContextItemSelected. They are separate from the R.id values of the options menu.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Index into playlist of the shown episode. -1 means nothing is shown, and the value is saved
     * under the key "Track" across recreation.
     */
    private int trackIndex = -1;
    private boolean shareVisible = true;
    /**
     * Decides in playEpisode whether an uncached episode is streamed or downloaded first. onStart
     * overwrites the default with the user's preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the flag is shared by every instance. It gates the download items in the context
     * menu and in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    private static AdGate adGate = new AdGate();

    /**
     * Runs the delayed status restore after a delete on the main thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Text and icon tint for the episode views. applyColors replaces it with the toolbar theme
     * colour or with the supplied colour.
     */
    private int textColor = 0xDFFFFFFF;
    private Playlist playlist;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;
    /**
     * serviceBound is true once the connection has delivered a live AudioService.
     * audioBindRequested stops onStart from binding a second time while a bind is still pending.
     * onStop clears both.
     */
    private boolean serviceBound;
    private boolean audioBindRequested;
    /**
     * Same pairing as the audio flags, for AudioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private int bannerColor;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Connects to AudioService and reconciles its playlist with this activity's playlist before
     * the UI is synced.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder holds a reference to the service, and that reference can already be
            // cleared. In that case the activity stays unbound and serviceBound remains false.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            if (audioService == null) return;

            serviceBound = true;

            syncPlaybackState();

            if (playlist != null) {
                Playlist playingPlaylist = audioService.getPlaylist();

                // There are three cases. An empty service gets this playlist. A service holding
                // the same playlist has its own instance adopted, so current indices are shared. A
                // different playlist is replaced only when that playlist is not preparing, playing
                // or paused. A busy foreign playlist is left alone.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    playlist = playingPlaylist;
                } else if (playingPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        playingPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        playingPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu depends on whether the playlists match, so it is rebuilt after
                // the reconciliation.
                supportInvalidateOptionsMenu();

                // When the shown track is the service's paused item, the time label is kept steady
                // instead of blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's playlist only
                // when that playlist belongs to this player type and to this activity. Ownership
                // means that activityClassName equals this class name or that the class name
                // contains ownerName. It then shows the service's current track.
                Playlist playingPlaylist = audioService.getPlaylist();

                if (playingPlaylist != null && playingPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast24825_Episode.this.getClass().getName();

                        if (className.equals(playingPlaylist.activityClassName) || className.contains(playingPlaylist.ownerName)) {
                            playlist = playingPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // cacheBound is set even when the service reference is gone, so onStop still unbinds
            // the connection.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // The shared audio_cache.dat is selected first and Podcast24825_cache.dat is
                // merged into it afterwards. The LOADED receiver watches for exactly these two
                // names.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24825_cache.dat");

                if (playlist != null) {
                    AudioItem playEpisodeItem = playlist.getItem(trackIndex);
                    if (playEpisodeItem != null) {
                        updateCacheStatus(playEpisodeItem.uri);
                        boolean inPlayer = false;

                        // When the service is already on this track, the seek bar follows the live
                        // position from syncPlaybackState and POSITION_CHANGED. The stored
                        // progress is loaded only when the track is not in the player.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.trackIndex == trackIndex) {
                                inPlayer = true;
                            }
                        }

                        if (!inPlayer) {
                            updateProgress(playEpisodeItem.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Returns the cache service's status for the URL, unless that status is NONE or the service is
     * not bound. In those cases the caller's fallback is returned.
     */
    private CacheItem.CacheStatus resolveStatus(String url, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = (cacheService != null) ?
                cacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
        if (status != CacheItem.CacheStatus.NONE) return status;
        return fallback;
    }

    /**
     * 0xFFFFFFFF is treated as a request to use the toolbar theme's text colour. If the theme
     * attribute does not resolve (id 0), the previous textColor is kept. Any other value is
     * applied directly to the two button icons and five text views.
     */
    private void applyColors(int color) {
        if (color == 0xFFFFFFFF) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context colorId = ThemeUtils.getThemedContext(this, themeId);
                textColor = ThemeUtils.getTextColor(colorId);
            }
        } else {
            textColor = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(textColor);
    }

    /**
     * startService keeps playback running after the activity unbinds. Binding happens only when no
     * connection exists yet. When already bound, the UI is synced at once.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackState();
        }
    }

    /**
     * Skips ids already in the menu, so one id never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY blank the status line. Every other status shows its label.
     */
    private void setCacheStatusText(CacheItem.CacheStatus status) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusView.setText("");
            else
                statusView.setText(status.getLabel(this));
        }
    }

    /**
     * Chooses how to start the shown episode. Local files and assets play directly. Live streams
     * and non-downloadable items do nothing. Cached files play from the cache. Uncached files
     * stream in STREAM mode, or otherwise start a download when canDownload allows one. Without a
     * bound cache service only the local and asset path works, and the other paths end in a toast.
     */
    private void playEpisode(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist, player type and autoplay are given to the bound service before any intent
        // is sent, so the PLAY intent's TRACK_INDEX refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        final AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        // Local files and assets do not need the cache service, so they are played before the
        // cache service is checked.
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The seek bar position becomes SEEK_TO and is also stored as progress. A position
            // chosen on the bar while the track is not playing therefore becomes its resume point.
            int position = getSeekProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);

            if (cacheService != null)
                cacheService.setProgress(item.uri, position);
            setCacheStatusText(CacheItem.CacheStatus.PLAYING);

            startPlaybackService(intent);
            return;
        }

        // Live streams and non-downloadable items fall outside both the cache and stream paths, so
        // the method returns without playing.
        if (item.isLiveStream() || !item.isDownloadable())
            return;

        if (cacheService != null) {
            if (cacheService.hasLocalFile(item.uri)) {
                Intent intent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int position = getSeekProgress();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);

                cacheService.setProgress(item.uri, position);
                // The label is STREAMING only when the service is streaming this same file, and
                // PLAYING otherwise.
                CacheItem.CacheStatus runtimeStatus = (audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming())
                        ? CacheItem.CacheStatus.STREAMING
                        : CacheItem.CacheStatus.PLAYING;
                setCacheStatusText(runtimeStatus);

                startPlaybackService(intent);
                return;
            } else if (mode == PlayMode.STREAM) {
                Intent intent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int position = getSeekProgress();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);

                cacheService.setProgress(item.uri, position);
                CacheItem.CacheStatus runtimeStatus = (audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming())
                        ? CacheItem.CacheStatus.PLAYING
                        : CacheItem.CacheStatus.STREAMING;
                setCacheStatusText(runtimeStatus);

                startPlaybackService(intent);
                return;
            } else if (canDownload(item.uri)) {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        int position = getSeekProgress();

                        cacheService.setProgress(item.uri, position);

                        // The seek position is stored before the download starts, so playback
                        // after the download can resume from it. A false return means the download
                        // did not start, and the user is told.
                        boolean downloaded = cacheService.startDownload(url, true);

                        if (!downloaded) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }
        } else {
            // For streamed, cached or downloadable episodes the cache service is required, so an
            // unbound service ends in a toast.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        return;
    }

    /**
     * One flag switches the play and pause icons and re-targets the click listener of the buttons
     * container. A tap on the container then pauses while playing and plays otherwise.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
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

    /**
     * Downloading is allowed unless the URL is already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * It is always false while the cache service is unbound.
     */
    private boolean canDownload(String url) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(url);
        return  status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Makes track_index the shown episode and fills every view from its AudioItem. It then syncs
     * the cache status, stored progress, menus and playback controls. An index with no item leaves
     * trackIndex and the screen unchanged.
     */
    private void showTrack(int track_index) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(track_index);

        if (item == null) return;

        // trackIndex changes only after the item is found to exist, so getCurrentFileUrl and the
        // receivers never point at a missing item.
        trackIndex = track_index;

        String title = item.title;
        String description = item.description;
        String date = "";

        // A parseable date is shown relative to now with abbreviated units. An unparseable date is
        // shown as its raw string, and an empty date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date dateObj = DateParser.parse(item.date);
            Date now = new Date();

            if (dateObj != null) {
                date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);

        if (titleView != null)
            titleView.setText(title);

        // Show "Track X of Y"
        TextView trackView = (TextView) findViewById(R.id.track_text);
        String trackInfo = "";

        // The track line is one-based. For example, trackIndex 0 in a playlist of 12 is passed to
        // x_of_y as 1 and 12.
        if (trackIndex != -1 && playlist != null) {
            trackInfo = getString(
                    R.string.x_of_y,
                    trackIndex + 1,
                    playlist.size()
            );

            if (trackView != null) {
                trackView.setText(trackInfo);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null)
                trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);

        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null)
                dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);

        if (descriptionView != null)
            descriptionView.setText(description != null ? description : getString(R.string.no_description));

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artist = "";

        if (artist.length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);

            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);

            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);

            if (lineView != null)
                lineView.setVisibility(View.GONE);

            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // The download bar is hidden unless this episode is downloading, so a bar left over from a
        // previous track does not remain visible.
        updateCacheStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // Show total time if duration available
        if (item.duration > 0) {
            String total = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(total);
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // Update seekbar with cached progress
        updateProgress(item.uri);

        updatePlayItemVisibility();
        updateCacheMenuItems();
        updatePlaybackUi();

        // The Analytics list id is built from the activity name resolved through prefId, in the
        // form "Podcast (name)".
        String playerTypeDisplayName = AppUtils.getActivityName(this, prefId);
        String eventListId = "Podcast (" + playerTypeDisplayName + ")";
        Analytics.logEvent(eventListId, "Show Track", title);
    }

    /**
     * isDownloading counts only an active DOWNLOADING status. isQueuedOrDownloading below also
     * counts QUEUED, which decides whether Cancel is offered.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(url);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(url);
        return  status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Null and empty URLs never count as current, even when the current URL is also empty.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
    }

    /**
     * Reports NONE while the cache service is unbound, so callers can compare the result without a
     * null check.
     */
    private CacheItem.CacheStatus getCacheStatus(String url) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (cacheService != null)
            status = cacheService.getStatus(url);

        return status;
    }

    /**
     * Free-form status text, such as buffering, byte counts or error messages, bypasses the label
     * mapping of setCacheStatusText.
     */
    private void setStatusText(String text) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(text);
    }

    private void updateCacheStatus(String url) {
        if (cacheService != null) {
            setCacheStatusText(cacheService.getStatus(url));
        }
    }

    /**
     * Only a positive stored position moves the bar; 0 resets the bar to the start.
     */
    private void updateProgress(String url) {
        // With the cache service unbound the bar is left as it is.
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Views are looked up lazily and cached in fields, so each setter works before or after the
     * first lookup and does nothing when the layout lacks the view.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    private void setCurrentTime(String total) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(total);
    }

    /**
     * onStop clears seekBar, so the bar is looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /** True when this activity's playlist is what the service is loaded with. */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** True when the track this activity shows is the playlist's current track. */
    private boolean isCurrentTrack() {
        // This compares the playlist's own current index, whereas isCurrentTrackPlaying compares
        // the service's trackIndex.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /** True when the service's current track is the one this activity shows. */
    private boolean isCurrentTrackPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /** Pause if this activity's track is the service's current track. */
    private void pausePlayback() {
        // The cache status is set to PAUSED before the PAUSE intent is sent, so the stored status
        // already matches when the service's state broadcast arrives.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * The bar's value is the resume point for playEpisode. It is 0 when the bar is missing.
     */
    private int getSeekProgress() {
        int position = 0;

        if (getSeekBar() != null)
            position = seekBar.getProgress();

        return position;
    }

    /**
     * Returns the shown item's URI, or "" when there is no playlist or no item at trackIndex.
     * Receivers compare broadcast URIs against this value.
     */
    private String getCurrentFileUrl() {
        String fileUrl = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileUrl = item.uri;
            }
        }

        return fileUrl;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The go-to-current-track item is visible only while the service holds this playlist and its
     * current track differs from the one shown. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updatePlayItemVisibility() {
        if (goToCurrentTrackItem == null)
            return;
        boolean oldVisibility = goToCurrentTrackItem.isVisible();
        boolean newVisibility =
                audioService != null &&
                        trackIndex != -1 &&
                        isPlaylistActive() &&
                        !isCurrentTrack();

        if (oldVisibility != newVisibility) {
            goToCurrentTrackItem.setVisible(newVisibility);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes Download, Cancel and Delete visibility from the cache state of the shown URL, and
     * invalidates the menu only if one of them changed. Download needs a downloadable, uncached
     * item that canDownload allows. Cancel needs an active download. Delete needs a local file.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;

        if (cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileUrl);

            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = show && canDownload(fileUrl);

                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = show && isDownloading(fileUrl);

                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean newVisibility = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUrl());
                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Alternates each tick, so the current time view is shown on one tick and hidden on the next.
     */
    private boolean blinkState;
    /**
     * Each tick of blinkTimer flips the time view between visible and invisible. It does nothing
     * until currentTimeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                // Blink the current time view.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service position onto the bar once a second. It updates only when the service is
     * on this playlist and track, and reposts itself only while playing, so a pause or stop ends
     * the loop.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

                if (sameTrack) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // The loop continues while the service is playing even if another track is active,
                // though it only moves the bar for the shown track.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Pulls the service's current state and applies the same rules as the STATE_CHANGED branch.
     * Unlike that branch, it does not first check that the service is on this track.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                syncPlaybackState();
                startBlink();
                setCacheStatusText(resolveStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setCacheStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                setCacheStatusText(resolveStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the bar and the time label back to 0:00, looking up the bar if it is not cached yet.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Looks up the bar again and syncs it with the service. If the service is prepared on this
     * track, max, position and total come from the service. Otherwise the position stored in the
     * cache is used. It also attaches the seek listener and sets the play and pause icons.
     */
    private void syncPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

            // isPrepared guards getDuration and getPosition, which are read only for the shown
            // track.
            if (audioService.isPrepared() && sameTrack) {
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

                if (duration > 0) {
                    String total = TimeFormatter.format(duration);
                    setTotalTime(total);
                } else {
                    setTotalTime("0:00");
                }

                // Each call while playing posts another seekRunnable tick one second later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                // Use cached progress for non-playing tracks
                if (cacheService != null && item != null) {
                    int cachedProgress = cacheService.getProgress(item.uri);
                    if (cachedProgress > 0) {
                        seekBar.setProgress(cachedProgress);
                        setCurrentTime(TimeFormatter.format(cachedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or an item, only the bar is reset and the time
                    // label is left unchanged.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar slider) {
                    // Called when touch begins.
                }
                @Override
                public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                    // Only react to changes made by the user.
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

                        // A drag seeks the service only when this track is live. It is always
                        // stored as progress, so for an idle track it becomes the SEEK_TO position
                        // of the next play.
                        if (sameTrack)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));

                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar slider) {
                    // Notification that the user has finished a touch gesture.
                }
            });

            // The pause icon is shown only when the service is playing this exact track.
            updateControls(audioService.isPlaying() && sameTrack);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking needs the time view to be looked up already. The view is forced visible at start so
     * the first tick hides it.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A white background is ignored, so the banner keeps its layout colour. The primary colour
     * always goes to applyColors, where white means the theme colour.
     */
    @Override
    protected void applyThemeColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != 0xFFFFFFFF) {
            bannerColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(bannerColor);

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) layout.setBackgroundColor(bannerColor);
        }

        applyColors(primaryColor);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24825_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        // audio_episode_main holds the ViewStub that onCreate inflates with the episode controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles context menu choices on the play and pause buttons. Each of them acts on the shown
     * track's URL, and some only when the service holds this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String eventListId = "Podcast Episode";

        switch (item.getItemId()) {
            case MENU_PLAY:
                playEpisode(playMode);
                Analytics.logEvent(eventListId, "Play", "Podcast24825");
                break;

            case MENU_PAUSE:
                // Pausing is ignored unless the service is on this track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;

            case MENU_STOP:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                break;

            case MENU_REWIND:
                if (isPlaylistActive()) {
                    // Rewind seeks the service and clears the stored progress of the playlist's
                    // current item. The bar is reset only if that item is also the shown one.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case MENU_DOWNLOAD_AND_PLAY:
                {
                    if (playlist == null)
                        return true;

                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem == null)
                        return true;

                    // Each request gets a new request code, so PendingIntents built for different
                    // download-and-play requests are kept apart.
                    int nextNotificationId = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast24825.createPlayPendingIntent(
                            this, playlist, trackIndex, selectedItem.title, nextNotificationId);

                    // The bound service is called directly. Otherwise the same download with
                    // autoplay is requested through a DOWNLOAD intent that carries the
                    // PendingIntent.
                    if (cacheService != null) {
                        cacheService.startDownloadWithAutoplay(getCurrentFileUrl(), false, true, pendingIntent);
                    } else {
                        // Fallback to Intent-based API if service is not bound
                        Intent intent = new Intent(
                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }

                    Analytics.logEvent(eventListId, "Play", "Podcast24825");
                }
                break;

            case MENU_STREAM:
                playEpisode(PlayMode.STREAM);
                Analytics.logEvent(eventListId, "Play", "Podcast24825");
                break;

            case MENU_DOWNLOAD:
                // Plain download without autoplay. The intent form is used when the cache service
                // is not bound.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case MENU_DELETE_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls stub, hooks up click and context menu handlers, resolves prefId once
     * and restores the saved track index. The playlist itself is usually fetched in onStart, which
     * shows the restored track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24825_activity_title);

        // NO_ID as the inflated id keeps the id that the episode_controls root view has in its
        // layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play, pause and buttons views all open the context menu on long press, and
            // onCreateContextMenu builds it from the current state.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (prefId == -1) {
            prefId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825");
        }

        if (savedInstanceState != null) {
            // The restored index is shown here only if a playlist already exists. Otherwise
            // onStart shows it once the playlist manager supplies one.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24825_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White selects the toolbar theme's text colour for the initial tint.
        applyColors(0xFFFFFFFF);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // This branch covers downloadable items without a local copy. Cached, local, asset and
            // non-downloadable items go to the play branch below.
            if (item != null && item.isDownloadable() && !cacheService.hasLocalFile(getCurrentFileUrl())) {
                if (downloadEnabled) {
                    if (canDownload(getCurrentFileUrl())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is hidden while the episode is already streaming, downloading,
                // downloaded, playing or paused.
                boolean showStream = true;

                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(getCurrentFileUrl());
                    if (status == CacheItem.CacheStatus.STREAMING ||
                            status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED ||
                            status == CacheItem.CacheStatus.PLAYING ||
                            status == CacheItem.CacheStatus.PAUSED) {
                        showStream = false;
                    }
                }

                if (showStream)
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            } else {
                // With no service bound, isCurrentTrackPlaying is false, so the condition
                // short-circuits and Play is always added without touching audioService.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);

                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the bar is past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

            if (cacheService.hasLocalFile(getCurrentFileUrl())) {
                addMenuItem(menu, MENU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateCacheMenuItems and
     * onPrepareOptionsMenu toggle later. Share is pinned to the action bar or removed, depending
     * on shareVisible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareVisible) {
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

    @Override
    public void onDestroy() {
        // Stopping the timer ends the blink ticks, which would otherwise keep touching
        // currentTimeView.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast24825_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current track, and the user is told so with a
                    // toast.
                    int playingIndex = playlist.getCurrentIndex();

                    if (playingIndex != -1)
                        showTrack(playingIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }

                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent downloadIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.share:
                // The activity title is used only when there is no playlist. With a playlist and
                // no item at trackIndex the text becomes empty.
                String text = "";
                text = getTitle().toString();

                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    text = "";

                    if (shareItem != null) {
                        text = shareItem.title;

                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String date = shareItem.date;

                        boolean artistPresent = artist != null && artist.length() > 0;
                        boolean albumPresent = album != null && album.length() > 0;
                        boolean datePresent = date != null && date.length() > 0;

                        // Present fields go in parentheses after the title, separated by commas,
                        // in the order artist, album, date, and the URI follows. For example,
                        // title "T" with artist "A", album "B" and a date that parses gives "T (A,
                        // B, date) uri". A date that does not parse is dropped, so a date-only
                        // entry then gets empty parentheses.
                        if (artistPresent || albumPresent || datePresent) {
                            text += " (";

                            if (artistPresent) {
                                text += artist;

                                if (albumPresent) {
                                    text += ", ";
                                    text += album;
                                }

                                if (datePresent) {
                                    Date dateObj = DateParser.parse(date);

                                    if (dateObj != null) {
                                        String t = DateUtils.formatDateTime(this, dateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", ";
                                        text += t;
                                    }
                                }
                            } else if (albumPresent) {
                                text += album;

                                if (datePresent) {
                                    Date dateObj = DateParser.parse(date);

                                    if (dateObj != null) {
                                        String t = DateUtils.formatDateTime(this, dateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", ";
                                        text += t;
                                    }
                                }
                            } else if (datePresent) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    String t = DateUtils.formatDateTime(this, dateObj.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    text += t;
                                }
                            }

                            text += ")";
                        }

                        text += " " + shareItem.uri;
                    }
                }

                // Plain-text ACTION_SEND carrying the listening_to message, started below without
                // a chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String listeningText = getString(R.string.listening_to, text);
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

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
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                // The go-to item needs the service on this playlist with a current track other
                // than the shown one.
                goToCurrentTrackItem.setVisible(isSame && playingIndex != -1 && playingIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileUrl);

            if (downloadItem != null) {
                downloadItem.setVisible(show && canDownload(fileUrl));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(fileUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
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
        // The index is saved under "Track", which onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is taken from the manager only when none is held, so a playlist adopted
        // from the service stays.
        if (playlist == null)
            playlist = Podcast24825_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // The play mode is reread on every start, so changes made in PodcastPreferences apply
        // after returning.
        playMode = PodcastPreferences.getPlayMode(this);

        // The START intent binds with player type 2 without calling startService. The PLAY path in
        // startPlaybackService starts the service later.
        if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and bound. If it is already bound, the shared and
        // per-podcast cache files are selected and merged again instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24825_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so registrations stay one-to-one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // syncPlaybackState runs once more after registration. If the service is not bound yet,
        // the connection callback syncs again when it arrives.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while cacheService is still set, before the unbind below clears it.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again after the restart, because the layout can be replaced
        // while the activity is stopped.
        statusView = null;
        seekBar = null;
    }

}
