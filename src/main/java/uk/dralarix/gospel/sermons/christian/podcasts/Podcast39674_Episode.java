/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, rewind or delete it. The activity binds to AudioService for playback and to
 * AudioCacheService for downloaded files and saved positions. It binds in onStart and unbinds in
 * onStop, so either reference can be null at any time and every caller checks it. Local broadcasts
 * from the player, the cache and the downloader reach three receivers, which match the episode's
 * URI and refresh the status line, seek bar, play/pause buttons and menus. The playlist and
 * trackIndex together pick the shown episode, and loadTrack redraws the page whenever that
 * changes.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

public class Podcast39674_Episode extends AndromoActivity {
    /**
     * Controls the download and download-and-play context entries and the download, cancel and
     * delete options items. It is static and never reassigned in this class, so it is true for
     * every instance.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads may appear on this activity.
     */
    static private AdGate helper = new AdGate();
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Stays -1 until onCreate looks up this podcast's position among the app's activities.
     * loadTrack passes it to AppUtils to get the name used in the analytics event.
     */
    int podcastIndex = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before any track is loaded. loadTrack
     * sets it only when the index has an item. It is saved under the key Track so a recreated
     * activity reopens the same episode.
     */
    private int trackIndex = -1;
    /**
     * Options menu entries captured in onCreateOptionsMenu. They stay null until the menu is first
     * built, so every visibility update checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * These view references are looked up lazily on first use and then cached. onStop clears
     * statusText and seekBar so they are found again when the activity returns.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, the share entry is forced into the action bar with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShare = true;
    /**
     * Used until onStart reads the user's preference. The play button and context entry 15 pass it
     * to playWithMode, which plays directly in STREAM mode and queues a download first in any
     * other mode.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler used to replace the deleted message with the real status a few seconds
     * after a delete broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Colour for the play/pause icons and the time, status, track and date texts. applyTint
     * replaces it with the link colour or the toolbar theme's text colour.
     */
    private int tintColor = 0xDFFFFFFF;
    private int backgroundColor;
    /**
     * Visibility the next blink tick gives the current-time text; it flips on every tick.
     */
    private boolean blinkVisible;

    /**
     * These flags stop onStart and startPlayerService from issuing a second bindService while one
     * is pending or already connected. onStop resets both.
     */
    private boolean audioService_binding = false;
    private boolean audioService_connected = false;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop, so it is null
     * whenever the activity is not bound.
     */
    private AudioService audioService;

    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop.
     * The null checks in onStart prevent registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache binding flags follow the same pattern as the audio ones: binding is set while a bind
     * is pending, bound once connected, and onStop clears both.
     */
    private boolean cache_bound = false;
    private boolean cache_binding = false;
    private AudioCacheService cacheService;

    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Shared listener instances, so updatePlayPauseButtons can swap the tap handler of the buttons
     * area between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Prefers whatever the cache records for the file and uses the fallback only when the cache
     * has no entry or is not bound. For example, a downloaded file that starts playing shows
     * DOWNLOADED rather than PLAYING. A streamed file with no cache entry shows the fallback
     * PLAYING.
     */
    private CacheStatus resolveStatus(String filePath, CacheStatus fallback) {
        CacheStatus cStatus = cacheService != null ? cacheService.getStatus(filePath) : CacheStatus.NONE;
        return (cStatus != CacheStatus.NONE) ? cStatus : fallback;
    }

    /**
     * A colour of -1 means no explicit colour: the tint comes from the text colour of the
     * toolbar_theme attribute. If that attribute resolves to 0, the previous tintColor is kept.
     * Icons are filtered with SRC_IN, so they take the colour within their own shape.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            this.tintColor = color;
        }

        // Each view may be absent from the inflated layout, so every one is null-checked before it
        // is tinted.
        View playImage = findViewById(R.id.play);
        if (playImage != null) {
            ((ImageView) playImage).setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        View pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            ((ImageView) pauseImage).setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        View timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            ((TextView) timeCurrent).setTextColor(this.tintColor);
        }

        View statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            ((TextView) statusTextView).setTextColor(this.tintColor);
        }

        View timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            ((TextView) timeTotal).setTextColor(this.tintColor);
        }

        View trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            ((TextView) trackText).setTextColor(this.tintColor);
        }

        View dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            ((TextView) dateText).setTextColor(this.tintColor);
        }
    }

    /**
     * Runs on each BlinkTimer tick and toggles the time text, which makes it flash while the
     * player is playing, preparing or stopped. It does nothing until the time text has been looked
     * up.
     */
    private void blinkTimerTask() {
        if (currentTimeText != null) {
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }

    /**
     * The Runnable only forwards to blinkTimerTask, so the toggle logic stays in the activity
     * where it can reach the views.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            blinkTimerTask();
        }
    });

    /**
     * Starts the player with the given PLAY intent so it keeps running after this activity
     * unbinds, then binds with the same intent if not yet connected. When already connected, the
     * seek bar is refreshed at once. Otherwise onServiceConnected refreshes it once binding
     * completes.
     */
    private void startPlayerService(Intent intent) {
        startService(intent);

        if (!audioService_connected) {
            audioService_binding = true;
            bindService(intent, audioService_connection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private ServiceConnection audioService_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes from the binder's serviceRef. If that reference is
            // cleared, nothing else happens and the activity behaves as unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService == null) {
                return;
            }

            audioService_connected = true;

            // The seek bar can only show the player's live position once the service is known, so
            // it is set up before the playlist is reconciled.
            setupSeekBar();

            // Reconciles this page's playlist with the service's. An empty service takes ours. An
            // equal one replaces ours, so both share one object and its current index. A different
            // one is replaced only when it is not preparing, playing or paused, so opening another
            // episode never interrupts audio in use.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The player type is set with every hand-over. STATE_CHANGED handling and the
                    // adopt branch below compare against this same value 2.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    // Replace the service playlist unless it is preparing, playing or paused
                    if (servicePlaylist.playbackState == PlaybackState.Preparing ||
                            servicePlaylist.playbackState == PlaybackState.Playing ||
                            servicePlaylist.playbackState == PlaybackState.Paused) {
                        // Do not load new playlist
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu visibility depends on whether this playlist is now the active one, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the player is paused at the current track and the current item matches
                // the current URI the track has been loaded
                if (audioService != null) {
                    // When the service is paused on the very track this page shows, the time text
                    // should stay still, so blinking stops.
                    if ((playlist.getCurrentIndex() == trackIndex) &&
                            (audioService.state == PlaybackState.Paused)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // If the playlist has not been defined and is active for a podcast and this
                // episode use the active playlist if it matches the class name
                Playlist servicePlaylist = audioService.getPlaylist();

                // With no playlist of its own, the page adopts the service's playlist and current
                // track. It does so only for player type 2, and only when the playlist names this
                // class or its id appears in this class's name.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = getClass().getName();

                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.id)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service is gone, so later checks treat the page as unbound until onStart binds
            // again.
            audioService_connected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheService_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Selects the shared cache file and merges this podcast's own cache file into it
            // before any status is read. The statuses and saved positions below therefore come
            // from both files.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cache_bound = true;

            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39674_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // The saved position is copied to the seek bar only when the player is not
                        // on this track. If it is, the live position drawn by setupSeekBar must
                        // not be overwritten by an older saved one.
                        boolean isPlayingThisTrack = audioService != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.trackIndex == trackIndex);

                        if (!isPlayingThisTrack) {
                            updateDownloadProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes every cache-dependent menu and status check fall back
            // to its no-cache branch.
            cache_bound = false;
            cacheService = null;
        }
    };

    /**
     * The go-to-current-track entry shows only when the service is bound, a track is loaded, this
     * playlist is the service's, and its current track is a different episode. The menu is
     * invalidated only when visibility actually changes, to avoid needless redraws.
     */
    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean isVisible;

            isVisible = (audioService != null) &&
                    (trackIndex != -1) &&
                    isPlaylistActive() &&
                    !isAtCurrentTrack();

            if (visible != isVisible) {
                gotoTrackItem.setVisible(isVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * A download can start only when the cache is bound and the file is not queued, downloading,
     * downloaded or playing. Any other status, including NONE, allows it; with no cache bound the
     * answer is false.
     */
    private boolean canDownload(String filePath) {
        if (cacheService == null) {
            return (false);
        } else {
            CacheStatus status = cacheService.getStatus(filePath);

            return (status != CacheStatus.QUEUED) &&
                    (status != CacheStatus.DOWNLOADING) &&
                    (status != CacheStatus.DOWNLOADED) &&
                    (status != CacheStatus.PLAYING);
        }
    }

    /**
     * True for a file waiting in the download queue as well as one being downloaded. Used where a
     * cancel option should also cover queued files.
     */
    private boolean isQueuedOrDownloading(String filePath) {
        if (cacheService == null) {
            return (false);
        } else {
            CacheStatus status = cacheService.getStatus(filePath);

            return (status == CacheStatus.QUEUED) ||
                    (status == CacheStatus.DOWNLOADING);
        }
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file does not count.
     */
    private boolean isDownloading(String filePath) {
        if (cacheService == null) {
            return (false);
        } else {
            CacheStatus status = cacheService.getStatus(filePath);

            return (status == CacheStatus.DOWNLOADING);
        }
    }

    /**
     * Sets the visibility of the download, cancel and delete items from the cache state of the
     * shown episode. A remote episode with no local copy shows download when canDownload allows it
     * and cancel while it downloads. Delete shows only once a local copy of a remote episode
     * exists. Without a cache or playlist all three are hidden, and the menu is invalidated only
     * if something changed.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if ((cacheService != null) && (playlist != null)) {
            String filePath = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isPodcastFile = ((item != null) && item.isRemote()) &&
                    !cacheService.hasLocalFile(filePath);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean isVisible = isPodcastFile && canDownload(filePath);

                if (visible != isVisible) {
                    downloadItem.setVisible(isVisible);

                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean isVisible = isPodcastFile && isDownloading(filePath);

                if (visible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);

                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean isVisible = (item != null) && item.isRemote() && cacheService.hasLocalFile(getCurrentUrl());

                if (visible != isVisible) {
                    deleteItem.setVisible(isVisible);

                    changed = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);

                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);

                    changed = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);

                    changed = true;
                }
            }
        }

        // Invalidation makes the system call onPrepareOptionsMenu, which recomputes the same items
        // from current state.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the URI of the shown track, or an empty string when there is no playlist or no item
     * at trackIndex. Broadcast handlers first require their own path to be non-empty, so the empty
     * result never matches one.
     */
    private String getCurrentUrl() {
        String url = "";

        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                url = track.uri;
            }
        }

        return (url);
    }

    /**
     * playPressed true means audio is playing: the pause icon shows and a tap on the buttons area
     * pauses. False shows play, and a tap plays. Exactly one of the two icons is visible after
     * each call.
     */
    private void updatePlayPauseButtons(boolean playPressed) {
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
            View.OnClickListener onClickListener = playPressed ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(onClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playPressed ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playPressed ? View.VISIBLE : View.GONE);
        }
    }

    private void updateCacheStatus(String filePath) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(filePath));
        }
    }

    /**
     * STOPPED and READY clear the status line, because neither needs a label. Every other status
     * shows its own text from CacheStatus.getLabel.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as buffering, deleted or a download byte count, bypassing the status
     * labels.
     */
    private void showStatus(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Reads the playback position the cache saved for the file and puts it on the seek bar and the
     * current-time text. A position of 0 or less resets both to zero. For example, a saved 65000
     * moves the bar to 65000 and sets the time text to TimeFormatter.format(65000).
     */
    private void updateDownloadProgress(String filePath) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(filePath);

            if (progress > 0) {
                SeekBar seekBar = getSeekBar();

                if (seekBar != null) {
                    seekBar.setProgress(progress);

                    String seekPosition = TimeFormatter.format(progress);
                    setCurrentTime(seekPosition);
                }
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Lazily finds the seek bar; it returns null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True when the service is bound and holds a playlist equal to this page's, whichever track it
     * is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the shown track with the playlist's own current index. That index follows the
     * service once onServiceConnected has made both share one playlist object.
     */
    private boolean isAtCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist and its track index is the shown one, whatever the
     * playback state. Callers add isPlaying or isPaused when they need more.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex);
    }

    /**
     * Needs currentTimeText to be looked up already; before that, nothing starts. The text is made
     * visible straight away, because stopBlinking can leave it hidden from the last tick.
     */
    private void startBlinking() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.start();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Calls getSeekBar for its lookup side effect, then reads the cached field. It returns 0 when
     * the layout has no seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Acts only when the service is on this very track, so pausing from one episode page never
     * pauses another episode. The cache status is set to PAUSED first, then a PAUSE action is sent
     * to the service through startService.
     */
    private void pausePlayback() {
        boolean isPlayingThisTrack = (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.trackIndex == trackIndex);

        if (isPlayingThisTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);

            startService(intent);
        }
    }

    /**
     * Chooses how to play the shown track. Local files and assets play directly. For a remote
     * track that is not live, a cached copy plays directly, STREAM mode plays from the network,
     * and any other mode queues a download instead. Each PLAY intent carries the track index,
     * player type 2 and the seek bar position as SEEK_TO. That position is also saved in the cache
     * so the episode resumes there later.
     */
    private void playWithMode(PlayMode playMode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent is sent, so the
                // TRACK_INDEX extra refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if ((item.isLocalFile() || item.isAsset())) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }

                    // The status is shown immediately rather than waiting for the player's
                    // STATE_CHANGED broadcast.
                    showCacheStatus(CacheStatus.PLAYING);

                    startPlayerService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // For a remote track only the cache can tell whether a local copy exists.
                    // Without a bound cache, playback is refused with a message.
                    if (cacheService == null) {
                        Toast.makeText(Podcast39674_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else {
                        if (cacheService.hasLocalFile(item.uri)) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);

                            if (audioService != null) {
                                // If the service is already streaming this same URI, the label
                                // stays STREAMING even though a local copy now exists.
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    showCacheStatus(CacheStatus.STREAMING);
                                } else {
                                    showCacheStatus(CacheStatus.PLAYING);
                                }
                            } else {
                                showCacheStatus(CacheStatus.PLAYING);
                            }

                            startPlayerService(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);

                            if (audioService != null) {
                                // The reverse case: if the service is already playing this URI
                                // from a local file, the label says PLAYING rather than STREAMING.
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                    showCacheStatus(CacheStatus.PLAYING);
                                } else {
                                    showCacheStatus(CacheStatus.STREAMING);
                                }
                            } else {
                                showCacheStatus(CacheStatus.STREAMING);
                            }

                            startPlayerService(intent);
                        } else if (canDownload(item.uri)) {
                            String filePath = item.uri;

                            if (filePath != null && filePath.length() > 0) {
                                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();

                                if (externalStorageAvailable) {
                                    int seekPosition = getSeekPosition();
                                    boolean queued;

                                    cacheService.setProgress(item.uri, seekPosition);
                                    queued = cacheService.startDownload(filePath, true);

                                    if (!queued) {
                                        Toast.makeText(Podcast39674_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast39674_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the track at the given index the shown one and redraws the page from it: title, date,
     * playlist position, description, cache status, duration, saved position, menus and player
     * state. An index with no item changes nothing, trackIndex included. syncPlayerState runs
     * last, so the live player state overrides the saved values drawn before it.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateStr = "";

                // A parseable date becomes an abbreviated relative span such as 3 days ago, at
                // minute resolution. An unparseable date is shown as given, and an empty date
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date current = new Date();

                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), current.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                String trackText = "";

                TextView trackTextView = (TextView) findViewById(R.id.track_text);

                if (this.trackIndex != -1 && playlist != null) {
                    // The position is 1-based: index 0 in a 12-item playlist gives x_of_y with 1
                    // and 12.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, this.playlist.size());

                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);

                if (dateStr != null && dateStr.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateStr);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }

                    descriptionText.setText(description);
                }

                String artistTextString = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                if (artistTextString.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artistTextString);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                // The download bar stays only while this file is actively downloading. Otherwise
                // it is hidden, so a bar left over from another episode does not remain.
                boolean showDownloadProgress = (getCacheStatus(item.uri) == CacheStatus.DOWNLOADING);

                if (!showDownloadProgress) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds and the seek bar works in milliseconds, so a
                // duration of 125 sets a maximum of 125000. When the duration is 0 or less, the
                // old maximum and total time stay until setupSeekBar reads them from the player.
                if (item.duration > 0) {
                    String totalTime = TimeFormatter.formatSeconds(item.duration);
                    int totalSeconds = item.duration;

                    setTotalTime(totalTime);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(totalSeconds * 1000);
                    }
                }

                // The saved position is drawn after the maximum is set, because SeekBar clamps
                // progress to its current maximum.
                updateDownloadProgress(item.uri);

                updateGotoTrackVisibility();
                updateMenuItems();

                // The player's actual state wins over the saved values drawn above, so a track
                // that is playing shows its live status and buttons.
                syncPlayerState();

                // Show the loaded track in the analytics trace
                String podcastTitle = AppUtils.getActivityName(this, podcastIndex);

                Analytics.logEvent("Podcast (" + podcastTitle + ")", "Show Track", title);
            }
        }
    }

    /**
     * Null or empty names never match, so a broadcast that carries no file is ignored even while
     * getCurrentUrl is also empty.
     */
    private boolean isCurrentFile(String fileName) {
        boolean isCurrent;

        if (fileName == null || fileName.length() == 0) {
            isCurrent = false;
        } else {
            isCurrent = fileName.equals(getCurrentUrl());
        }

        return (isCurrent);
    }

    /**
     * Adds the item only if that id is absent, so adding the same id twice leaves one entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResourceId);
        }
    }

    /**
     * Draws the buttons, blink state and status from the bound service's current state. Preparing
     * shows a buffering message for remote tracks with no local copy, then returns before
     * showCacheStatus so that message is not replaced. Any other state also returns without
     * touching the status, and with no service bound nothing changes.
     */
    private void syncPlayerState() {
        CacheStatus status = CacheStatus.NONE;

        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                setupSeekBar();

                startBlinking();

                String filePath = getCurrentUrl();
                status = resolveStatus(filePath, CacheStatus.PLAYING);
            } else if (state == PlaybackState.Paused) {
                stopBlinking();

                status = CacheStatus.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                // Stopped resets the bar and time to zero and blinks the time. The label prefers
                // the cache status, for example DOWNLOADED, over STOPPED.
                resetProgress();

                startBlinking();

                String filePath = getCurrentUrl();
                status = resolveStatus(filePath, CacheStatus.STOPPED);
            } else if (state == PlaybackState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote()) {
                        if ((cacheService == null) || !cacheService.hasLocalFile(audioItem.uri)) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                }

                return;
            } else {
                return;
            }

            showCacheStatus(status);
        }
    }

    /**
     * Returns NONE when the cache is not bound, the same value the cache reports for an unknown
     * file.
     */
    private CacheStatus getCacheStatus(String filePath) {
        CacheStatus status;

        if (cacheService != null) {
            status = cacheService.getStatus(filePath);
        } else {
            status = CacheStatus.NONE;
        }

        return (status);
    }

    /**
     * Used whenever the player is not on this track or has stopped; it puts the bar at 0 and the
     * time text at 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Reacts only to drags by the user, not to setProgress calls made in this class. The player is
     * sought only if it is on this track. Otherwise the position is just saved in the cache, and
     * playWithMode later reads it from the bar as SEEK_TO. Nothing happens while the audio service
     * is unbound.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    // Only seek the player when it is playing this track
                    boolean isPlayingThisTrack = (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.trackIndex == trackIndex);

                    if (isPlayingThisTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUrl(), progress);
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
    };

    /**
     * Always looks up the seek bar again, since onStop clears it. When the player is prepared and
     * on this track, the bar takes its maximum, position and total time from the player, and
     * progressUpdater is scheduled one second later while it plays. Otherwise the bar shows the
     * position saved in the cache for the shown track, or zero. The listener and the play/pause
     * buttons are set only once the audio service is bound.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                // Check if the playlist matches what is playing
                boolean isPlayingThisTrack = (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (audioService.trackIndex == trackIndex);

                if (audioService.isPrepared() && isPlayingThisTrack) {
                    int totalTimeMS = audioService.getDuration();

                    seekBar.setMax(totalTimeMS);

                    int seekPosition = audioService.getPosition();
                    String seekPositionString;

                    // A position of 0 or less shows 0:00 instead of formatting a zero or negative
                    // value.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);

                        seekPositionString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);

                        seekPositionString = "0:00";
                    }

                    setCurrentTime(seekPositionString);

                    String totalTimeString;
                    int totalTime = audioService.getDuration();

                    if (totalTime > 0) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }

                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying()) {
                        // The first progress update is posted through the seek bar's message
                        // queue. From then on progressUpdater keeps itself going while playback
                        // lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    AudioItem item;

                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    } else {
                        item = null;
                    }

                    if (cacheService != null && item != null) {
                        int seekPosition = cacheService.getProgress(item.uri);
                        String seekPositionString;

                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);

                            seekPositionString = TimeFormatter.format(seekPosition);
                        } else {
                            seekBar.setProgress(0);

                            seekPositionString = "0:00";
                        }

                        setCurrentTime(seekPositionString);
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // The listener is attached only here, after the service is bound, so drags before
                // binding do not seek or save anything.
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

                boolean play = audioService.isPlaying() && isPlayingThisTrack;
                updatePlayPauseButtons(play);
            }
        }
    }

    /**
     * Polls the player once a second through the seek bar's message queue. It reschedules itself
     * only while playing, so a pause or stop ends the chain, and setupSeekBar starts a new one on
     * the next play. The bar moves only when the player is on this track, so another episode
     * playing leaves this page alone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    // Check if the playlist matches what is playing
                    boolean isPlayingThisTrack = (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.trackIndex == trackIndex);

                    if (isPlayingThisTrack) {
                        int seekPosition = audioService.getPosition();

                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);

                            String seekPositionString = TimeFormatter.format(seekPosition);
                            setCurrentTime(seekPositionString);
                        } else {
                            seekBar.setProgress(0);

                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Hides the download bar without resetting its values; the next PROGRESS broadcast sets them
     * again.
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
     * Ads appear only when the shared AdGate allows them for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return helper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39674_activity_title);
    }

    /**
     * Reads the activity class list from resources; the base activity decides how it is used.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Analytics
    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * A titleColor of -1 leaves the backgrounds alone; any other colour fills the controls bar and
     * the episode header. The link colour then goes to applyTint, where -1 means use the toolbar
     * theme's text colour.
     */
    @Override
    protected final void applyThemeColors(int titleColor, int linkColor) {
        if (titleColor != -1) {
            backgroundColor = titleColor;

            View musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                ((LinearLayout) musicControls).setBackgroundColor(backgroundColor);
            }

            View episodeHeader = findViewById(R.id.episode_header);

            if (episodeHeader != null) {
                ((LinearLayout) episodeHeader).setBackgroundColor(backgroundColor);
            }
        }

        applyTint(linkColor);
    }

    /**
     * The banner goes into contentAdLayout after the base class has done its own ad setup.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, adViewLayout);
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles the context menu built in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that
     * return log nothing. Only the cases that break reach the Play analytics event at the end: 14,
     * 15, and 11 when a track is shown.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // A fresh request code from RequestCodes gives each autoplay PendingIntent
                        // its own identity for this episode.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast39674.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // With the cache bound, the download with autoplay starts directly.
                        // Otherwise the same request goes to the cache service as a DOWNLOAD
                        // intent carrying FROM_URI, AUTOPLAY and the PendingIntent as
                        // AUTOPLAY_INTENT.
                        if (this.cacheService != null) {
                            this.cacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, playPendingIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(intent);
                        }

                        break;
                    }
                }

                return true;
            }
            case 12: {
                if (this.cacheService != null) {
                    // A plain download without autoplay. When unbound, the request is sent to the
                    // cache service with AUTOPLAY set to false.
                    this.cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            }
            case 13: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            }
            case 14: {
                this.playWithMode(PlayMode.STREAM);

                break;
            }
            case 15: {
                // Play follows the user's play mode, unlike entry 14, which always streams.
                this.playWithMode(this.playMode);

                break;
            }
            case 16: {
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }

                return true;
            }
            case 17: {
                // Stop is sent only when the service holds this playlist, so it never stops audio
                // from another source.
                if (this.isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            }
            // Seeks the player to 0 and clears the saved position of the playlist's current item.
            // The bar on this page resets only when the player is on the shown track.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);

                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (this.isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            }
            // Deletes the local copy of the shown episode, directly when bound or through a DELETE
            // intent to the cache service. The DELETED broadcast then updates the page.
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(getCurrentUrl());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    this.startService(intent);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }


        Analytics.logEvent("Podcast Episode", "Play", "Podcast39674");

        return true;
    }

    /**
     * Inflates the episode controls into the music_controls stub and connects the play, pause and
     * buttons views to their click listeners and to the context menu opened by a long press. It
     * also finds this podcast's index. Track loading here is attempted only when a playlist is
     * already set; onStart loads from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Podcast39674_activity_title);

        ViewStub secondaryViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (secondaryViewStub != null) {
            secondaryViewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id of the inflated layout's root rather than giving it the stub's
            // id, so R.id.play and similar ids are found inside it.
            secondaryViewStub.setInflatedId(View.NO_ID);

            View view = secondaryViewStub.inflate();
            if (view == null) {
                secondaryViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // Registering the buttons for the context menu makes a long press open the stream,
            // download, rewind and delete choices built in onCreateContextMenu.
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

        if (podcastIndex == -1) {
            podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674");
        }

        if (savedInstanceState != null) {
            // The saved Track index is restored first; onStart reloads that track once the
            // playlist is known.
            this.trackIndex = savedInstanceState.getInt("Track");

            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                this.playlist = Podcast39674_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        final LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, adViewLayout);

        // The hardware volume keys on this page adjust the music stream used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Until the theme colours arrive through applyThemeColors, the tint comes from the toolbar
        // theme.
        applyTint(-1);
    }

    /**
     * Builds the menu afresh for each long press from the current cache and player state, and adds
     * nothing when the cache or playlist is missing. A remote episode with no local copy gets
     * download, cancel, stream, pause and stop entries; a local or cached one gets play, pause and
     * stop. Rewind appears once the bar is past zero, and delete once a local copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        boolean canDownload;
        String filePath;

        if (this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            boolean isPodcastFile = ((item != null) && item.isRemote()) &&
                    !this.cacheService.hasLocalFile(getCurrentUrl());

            if (isPodcastFile) {
                if (downloadsEnabled) {
                    canDownload = canDownload(getCurrentUrl());

                    if (canDownload) {
                        addMenuItem(menu, 11,
                                R.string.audio_context_menu_download_and_play);

                        addMenuItem(menu, 12,
                                R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                filePath = getCurrentUrl();

                CacheStatus status;

                // Streaming follows its own rule, separate from canDownload. It is hidden while
                // streaming, downloading, downloaded, playing or paused, but still offered while
                // only queued.
                canDownload = cacheService != null &&

                        ((status = cacheService.getStatus(filePath)) != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED
                        );

                if (canDownload) {
                    addMenuItem(menu, 14,
                            R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // With no service bound, play is always offered: isPlayingThisTrack is false, so
                // the check short-circuits before audioService is used.
                if (this.audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless this track is playing right now. Pause needs it
                    // playing, and stop needs it playing or paused.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15,
                                R.string.audio_context_menu_play);
                    }

                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16,
                                R.string.audio_context_menu_pause);
                    }

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar shows a position past zero, whether live or
            // saved.
            if (seekBar != null) {
                int seekPosition = seekBar.getProgress();
                if (seekPosition > 0) {
                    addMenuItem(menu, 18,
                            R.string.audio_context_menu_rewind);
                }
            }

            if (cacheService.hasLocalFile(getCurrentUrl())) {
                addMenuItem(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The blink timer is stopped so it no longer toggles a view of a finished activity.
     */
    @Override
    public void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new episode. The new intent replaces the old one, so later
     * getIntent calls such as the one in onStart see it. The playlist manager's current playlist
     * replaces ours only if it exists, and a missing TRACK_INDEX leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);

            Playlist playlist = Podcast39674_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Handles action bar entries. Each case breaks so the item is reported as handled, and unknown
     * ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                break;
            }
            // Jumps the page to the playlist's current track. It shows a message instead when
            // there is no playlist or the current index is -1.
            case R.id.goto_current_track: {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    int selectedIndex = playlist.getCurrentIndex();

                    if (selectedIndex != -1) {
                        this.loadTrack(selectedIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            // Builds the share text from the title, then in parentheses whichever of artist, album
            // and parsed date are present, joined by commas, then the URI. For example, title T,
            // artist A, album B and no date give T (A, B) followed by a space and the URI. Without
            // a playlist, the activity title is shared. With a playlist but no item at trackIndex,
            // the shared name is empty.
            case R.id.share: {
                String playlistName = getTitle().toString();
                String shareText = "";

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        String title = trackItem.title;
                        String artistStr = trackItem.artist;
                        String albumStr = trackItem.album;
                        String dateStr = trackItem.date;
                        boolean hasArtist = (artistStr != null) && artistStr.length() > 0;
                        boolean hasAlbum = (albumStr != null) && albumStr.length() > 0;
                        boolean hasDate = (dateStr != null) && dateStr.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artistStr;

                                if (hasAlbum) {
                                    title += ", " + albumStr;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);

                                    if (date != null) {
                                        // Dates here use an abbreviated calendar date, unlike the
                                        // relative span shown on the page.
                                        String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        title += ", " + formattedDate;
                                    }
                                }
                            } else if (hasAlbum) {
                                title += albumStr;

                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);

                                    if (date != null) {
                                        String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        title += ", " + formattedDate;
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateStr);

                                if (date != null) {
                                    String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    title += formattedDate;
                                }
                            }

                            // When only a date is present and it fails to parse, the parentheses
                            // stay empty.
                            title += ")";
                        }

                        shareText = title + " " + trackItem.uri;
                    }

                    playlistName = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, playlistName));
                startActivity(intent);

                break;
            }
            // Same behaviour as context entry 18: the player and the saved position go to 0, and
            // the bar resets only for the shown track.
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);

                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (this.isPlayingThisTrack()) {
                            this.seekBar.setProgress(0);

                            setCurrentTime("0:00");
                        }
                    }
                }

                break;
            }
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                break;
            }
            case R.id.cancel_download: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUrl());
                }

                break;
            }
            // Starts a plain download of the shown episode, directly when the cache is bound and
            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case R.id.download: {
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentUrl(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                break;
            }
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(getCurrentUrl());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    this.startService(intent);
                }

                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is about to show, including after supportInvalidateOptionsMenu, and
     * sets the go-to, download, cancel and delete items every time. Go-to shows when this playlist
     * is active and its current index is neither -1 nor the shown track. Here cancel also stays
     * visible while a download is only queued, and downloadsEnabled can hide all three download
     * items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean isVisible = active && (currentTrack != -1) && (currentTrack != trackIndex);

                gotoTrackItem.setVisible(isVisible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && this.cacheService != null && this.playlist != null) {
            String filePath = getCurrentUrl();
            AudioItem item = this.playlist.getItem(trackIndex);
            boolean isPodcastFile = ((item != null) && item.isRemote()) &&
                    !this.cacheService.hasLocalFile(filePath);

            if (this.downloadItem != null) {
                downloadItem.setVisible(isPodcastFile && canDownload(filePath));
            }

            if (this.cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isPodcastFile && isQueuedOrDownloading(filePath));
            }

            if (this.deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && cacheService.hasLocalFile(getCurrentUrl()));
            }
        } else {
            if (this.downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return (result);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The shown track index is saved so onCreate can restore it under the same Track key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Restores what onStop released. The playlist comes from the playlist manager if it is not
     * set. The track is reloaded from trackIndex, or from the intent's TRACK_INDEX on first start.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (this.playlist == null) {
            this.playlist = Podcast39674_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            int trackIndex;

            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // The play mode preference is read again on every start, so a change made in the
        // preferences screen applies when the user returns.
        this.playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound here but not started; startPlayerService starts it when
        // playback begins.
        if (!audioService_connected && !audioService_binding) {
            audioService_binding = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(),
                    AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioService_connection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If the binding
        // survived, the cache files are selected and merged again, as in onServiceConnected.
        if (!cache_bound && !cache_binding) {
            cache_binding = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheService_connection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            if (cache_bound && cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39674_cache.dat");
            }
        }

        // The player's state, position, track and error broadcasts arrive through
        // LocalBroadcastManager, so only this app's broadcasts reach the page.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Downloader broadcasts carry byte progress for the file being fetched;
        // FileDownloaderReceiver matches them against the shown episode.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Cache broadcasts report downloads, deletions, cancellations, errors and status changes
        // for a file by its URI.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // The audio service is not connected yet at this point, so this call only looks up the
        // seek bar again. The full setup happens in onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the binding is dropped, while cacheService may still
        // be set.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding and resetting both flags lets the next onStart bind again from scratch.
        if (audioService_connected) {
            unbindService(audioService_connection);
            audioService_connected = false;
            audioService_binding = false;
            audioService = null;
        }

        if (cache_bound) {
            unbindService(cacheService_connection);
            cache_bound = false;
            cache_binding = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        // The cached views are dropped so the lazy lookups run again after the activity returns.
        statusText = null;
        seekBar = null;
    }

    /**
     * Plays the shown track with the user's play mode and logs a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast39674");
        }
    }

    /**
     * Pauses only if the player is on the shown track; pausePlayback checks this.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Keeps the page in step with the player's broadcasts about state, position, track and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A state change counts only when it comes from player type 2 for the track this
                // page shows. The playlist's current index must equal trackIndex, and the
                // broadcast item must match the playlist's current item. Any other broadcast means
                // the player is busy elsewhere, so the page falls back to the play button, a
                // zeroed bar and a blinking time.
                if ((playerType == 2) &&
                        (playlist != null) &&
                        (currentItem != null) &&
                        playlist.getCurrentIndex() == trackIndex &&
                        (currentItem.isSameAs(playlist.getCurrentItem()))) {

                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown name.
                    PlaybackState state = PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons(state == PlaybackState.Playing);

                    if (state == PlaybackState.Playing) {
                        setupSeekBar();

                        startBlinking();

                        showCacheStatus(resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();

                        showCacheStatus(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();

                        startBlinking();

                        showCacheStatus(resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null && audioItem.isRemote()) {
                                if ((cacheService == null) || !cacheService.hasLocalFile(audioItem.uri)) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-current-track entry is rechecked only when playback starts.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        updateGotoTrackVisibility();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);

                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown track's URI. Each one moves the bar and
                // the time and also saves the position in the cache, so leaving mid-episode keeps
                // the last reported spot.
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (isCurrentFile(filePath)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);

                        String seekPositionString = TimeFormatter.format(seekPosition);
                        setCurrentTime(seekPositionString);
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(filePath, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this playlist, the page follows it.
                // The same index is ignored, which avoids a needless redraw.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                if (isPlaylistActive() && trackIndex != Podcast39674_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // A player error is shown only while bound, as the generic ERROR label.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for the shown episode. Each file branch first requires a
     * non-empty path equal to getCurrentUrl.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A load notice for either of this page's two cache files can change what the cache
            // knows, so the menu items are refreshed.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if ((cacheFileName != null) &&
                        (cacheFileName.equals("audio_cache.dat") ||
                                cacheFileName.equals("Podcast39674_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // When a download finishes or the file is already cached, the bar is hidden and
                // the status becomes DOWNLOADED. If the player is on this track, the position is
                // stored together with the status. A position of -1 stores the status alone.
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    // The audio item has been added to the cache
                    hideDownloadProgress();

                    updateMenuItems();

                    showCacheStatus(CacheStatus.DOWNLOADED);

                    if ((cacheService != null) && (playlist != null)) {
                        if (isPlayingThisTrack()) {
                            int seekPosition = audioService.getPosition();

                            if (seekPosition != -1) {
                                cacheService.setProgressWithStatus(filePath, seekPosition, CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(filePath, CacheStatus.DOWNLOADED);
                            }
                        } else {
                            cacheService.setStatus(filePath, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    // Shows a deleted message and, 4500 milliseconds later, replaces it with the
                    // real status. That status is PLAYING or PAUSED from the player if bound, or
                    // otherwise the cache's status for the file. The menu is refreshed at the same
                    // time, so the message stays readable for that interval.
                    showStatus(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheStatus status;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        status = CacheStatus.PLAYING;
                                        showCacheStatus(status);
                                    } else if (audioService.isPaused()) {
                                        status = CacheStatus.PAUSED;
                                        showCacheStatus(status);
                                    } else if (cacheService != null) {
                                        status = cacheService.getStatus(getCurrentUrl());
                                        showCacheStatus(status);
                                    }
                                } else {
                                    if (cacheService != null) {
                                        status = cacheService.getStatus(getCurrentUrl());
                                        showCacheStatus(status);
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(
                            Podcast39674_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // A cancelled download shows CANCELLED, and the menu brings back the download
                // entry.
                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // A non-empty ERROR_MESSAGE is shown through the error_message format; otherwise
                // the generic ERROR label appears.
                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // The STATUS extra must name a CacheStatus constant; valueOf throws for an unknown
                // name, while a null one is skipped.
                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusString != null) {
                        CacheStatus status = CacheStatus.valueOf(statusString);

                        showCacheStatus(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows live download progress for the shown episode and clears it on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

                    // With a known total, the text shows bytes done of the total. The bar converts
                    // both values with toProgressUnits so maximum and progress share one scale,
                    // and it hides once progress reaches the total. With an unknown total of 0,
                    // only the byte count is shown and the bar is left as it is.
                    if (totalBytes > 0) {
                        String statusText = TimeFormatter.formatProgress(
                                context, progressBytes, totalBytes, context.getString(
                                        R.string.downloading_x_of_y_bytesize));

                        showStatus(statusText);

                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int totalSize = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(progress);

                            downloadProgress.setVisibility(progress < totalSize ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String statusText = TimeFormatter.formatProgress(
                                context, progressBytes, context.getString(
                                        R.string.downloading_x_bytesize));

                        showStatus(statusText);
                    }

                    // Each progress tick refreshes the menu, so cancel appears as soon as the
                    // download is reported as running.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    // On cancel the bar is hidden and the menu offers download again.
                    showCacheStatus(CacheStatus.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // A download error shows the supplied message or the generic ERROR label, then
                // hides the bar and refreshes the menu.
                if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }
}
