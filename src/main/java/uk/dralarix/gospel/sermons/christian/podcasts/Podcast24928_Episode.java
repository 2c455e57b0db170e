/*
 * Shows one podcast episode from a shared playlist and controls its playback, streaming and
 * download through two bound services: an audio service and an audio cache service. onStart gets
 * the playlist, loads the track into the views, binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. Views are updated in two ways: by pulling state (syncWithService, setupSeekBar and
 * the one-second progressUpdater loop) and by pushed broadcasts, which are ignored unless they
 * concern the viewed item. The fields playlist and trackIndex choose the viewed item. Seeks,
 * pauses and progress changes are compared with the audio service's playlist and track index
 * before they touch playback.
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

/**
 * A home activity whose title, layout, ads and theme colours come from the overridden hooks below.
 * Its state lives in instance fields that are filled lazily by findViewById or by service
 * callbacks, so almost every access checks for null first.
 */
public class Podcast24928_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance of the activity. When false, onCreateContextMenu
     * and onPrepareOptionsMenu keep the download entries hidden.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One gate shared by all instances. It is consulted by shouldShowAds each time ads are
     * considered.
     */
    private static AdGate adGate = new AdGate();

    /**
     * Set when a bind to the audio service has been requested and cleared in onStop. It stops
     * onStart from issuing a second bind while the first connection is still pending.
     */
    private boolean audioBindStarted;
    private AudioService audioService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindStarted marks a requested cache bind. cacheServiceBound is set once the connection
     * callback has run. onStop clears both, so the next onStart binds again.
     */
    private boolean cacheBindStarted;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Flipped by each blinker tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible;
    /**
     * Set only when the binder yields a live service. startAndBindAudio and onStart read it to
     * decide whether binding is still needed.
     */
    private boolean audioServiceConnected;

    private int headerColor;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Looked up once in onCreate if still -1. loadTrack uses it to build the analytics screen
     * name.
     */
    int podcastId = -1;

    /**
     * The playlist this page shows. It may be replaced by the service's own instance when both
     * describe the same playlist, so index and state changes made by the service show up here.
     */
    private Playlist playlist;
    /**
     * Filled by onCreateOptionsMenu and null before the menu exists. This is why every visibility
     * update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Index of the viewed item in playlist, or -1 before any track is loaded. loadTrack sets it
     * only when the item exists. It is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private View buttonsView;

    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    /**
     * Starts as STREAM and is replaced from the preferences in each onStart. The play button and
     * the play context item pass it to playEpisode.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created on the thread that builds the activity. It delays the status restore after a
     * deletion.
     */
    private final Handler handler = new Handler();

    /**
     * Replaced by applyColors with either the given text colour or the toolbar theme's text
     * colour. It is then applied to the play and pause icons and to the time, status, track and
     * date texts.
     */
    private int accentColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts playback, streaming or a download of the viewed item in the current playMode. It logs
     * the play event after the request has been issued.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24928");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Receives the audio service binding. It decides whether this page adopts the service's
     * playlist or hands its own playlist to the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. When that reference yields null, the
            // connection is ignored and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;

            // Sets up the seek bar before the playlist is reconciled, so the bar and the
            // play/pause buttons reflect whatever the service already holds.
            setupSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    // When the service already holds the same playlist, its instance is taken
                    // over. Otherwise the service's list is replaced only if it is not Preparing,
                    // Playing or Paused, so active playback of another list is not cut off.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else if ((currentPlaylist.playbackState != PlaybackState.Preparing) && (currentPlaylist.playbackState != PlaybackState.Playing) && (currentPlaylist.playbackState != PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Reload the options menu so it reflects the connected service.
                supportInvalidateOptionsMenu();
                // The blinking time display is stopped only when the viewed track is the
                // playlist's current one and the service is paused on that very item.
                if (audioService != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
                                stopBlinking();
                        }
                    }
                }
            } else {
                // Check whether activity should connect to current playlist to display progress etc
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
                    int audioPlayerType = audioService.getPlayerType();
                    if (audioPlayerType == 2) {
                        // With no playlist of its own, the page attaches to the service's playlist
                        // only if the player type is 2 and the list names this activity's class,
                        // or its owner name appears in the class name. It then shows the
                        // playlist's current track.
                        String callerClass = Podcast24928_Episode.this.getClass().getName();
                        if (callerClass.equals(currentPlaylist.activityClassName) || callerClass.contains(currentPlaylist.ownerName)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the reference so the playback checks, which all require a non-null audioService,
        // treat playback as absent.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the cache as bound even when the reference yields null. In that case nothing
            // is loaded, and audioCacheService stays null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and then merges this podcast's own cache file into
                // it. onStart repeats the same two calls in the same order when already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24928_cache.dat");
                // Show the cached state of the active item.
                if (playlist != null) {
                    AudioItem activeItem = playlist.getItem(trackIndex);
                    if (activeItem != null) {
                        refreshCacheStatus(activeItem.uri);
                        // Saved progress from the cache is applied only when the service is not on
                        // this exact track. When it is, setupSeekBar shows the live position
                        // instead.
                        boolean matches = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (!matches) {
                            updateCacheProgress(activeItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles broadcasts from the audio service: state, position, track changes and errors. It
     * uses them to keep the controls in step with playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The state is applied only for player type 2, and only when the viewed track is
                // the playlist's current one and is the same item the broadcast names. Any other
                // state change shows this page as idle.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // stateValue must be the name of a PlaybackState constant. Enum.valueOf throws
                    // for an unknown name and for null.
                    PlaybackState state = PlaybackState.valueOf(stateValue);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    CacheStatus cacheStatus = null;
                    if (state == PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        // While playing, the cache's own status, such as STREAMING or DOWNLOADED,
                        // is preferred. PLAYING is shown only when the cache reports NONE or is
                        // not bound.
                        cacheStatus = resolveCacheStatus(uri, CacheStatus.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        cacheStatus = CacheStatus.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String uri = getCurrentUri();
                        cacheStatus = resolveCacheStatus(uri, CacheStatus.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        // Show the buffering text when the item is not cached locally
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                boolean isCached = (audioCacheService != null) && audioCacheService.hasLocalFile(item.uri);
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (cacheStatus != null) {
                        showCacheStatus(cacheStatus);
                    }
                    // After Playing, the goto-current-track item is refreshed. Here the viewed
                    // track is the current one, so updateGotoCurrentItem hides it.
                    if (PlaybackState.valueOf(stateValue) == PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // The broadcast concerns another item or player, so the page resets its
                    // progress, offers Play and blinks the time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // A position update is applied only for the viewed item. It moves the bar and the
                // time text, and it records the position in the cache so a later play resumes
                // there.
                if (isCurrentItem(uri)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field. When this page's playlist is the one
                // playing and the service moved to another index, that track is loaded so the page
                // follows playback.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlaylistPlaying() && trackIndex != Podcast24928_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // A playback error is shown as the ERROR cache status only while the service is
                // bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Each per-item branch requires a non-empty FROM_URI equal
     * to the viewed item's uri. An empty current uri from getCurrentUri therefore never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (cacheFile != null) {
                    // Menu entries are refreshed when either of the two cache files chosen in the
                    // cache connection finishes loading.
                    if (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast24928_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        // A finished or already-cached download hides the progress bar and marks
                        // the item DOWNLOADED. If the service is on this track, the live position
                        // is stored together with the status so playback can resume there.
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheStatus.DOWNLOADED);
                        if ((fromUrl != null) && (audioCacheService != null) && (playlist != null)) {
                            // -1 means no live position. In that case only the status is stored,
                            // and any saved progress is left as it was.
                            int seekPosition = -1;
                            if (isCurrentTrackPlaying()) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCacheService.setProgressWithStatus(fromUrl, seekPosition, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        // The deletion message stays for 4500 ms. The delayed task then shows
                        // PLAYING or PAUSED from the service, or else the cache's status for the
                        // current uri, and refreshes the menu.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            showCacheStatus(CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            showCacheStatus(CacheStatus.PAUSED);
                                        else if (audioCacheService != null)
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, independent of the delayed status restore.
                        Toast.makeText(Podcast24928_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        // A non-empty error text from the broadcast is shown inside the
                        // error_message string. Without one, the generic ERROR status label is
                        // used.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the uri in the FILE extra, not in FROM_URI as the other
                // cache broadcasts do.
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusName != null) {
                            // statusName must name a CacheStatus constant, because valueOf throws
                            // on any other text.
                            final CacheStatus status = CacheStatus.valueOf(statusName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the viewed item: byte progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        long downloadSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows downloaded of total bytes and the bar
                        // gets both values converted by toProgressUnits. With a total of 0, only
                        // the downloaded size is shown and the bar is left as it was.
                        if (totalSize > 0) {
                            String downloadProgressString = TimeFormatter.formatProgress(context, downloadSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(downloadProgressString);
                            int downloadKb = TimeFormatter.toProgressUnits(downloadSize);
                            int totalKb = TimeFormatter.toProgressUnits(totalSize);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(downloadKb);
                                // The bar hides itself once the converted downloaded value reaches
                                // the converted total. For example, equal values of 500 and 500
                                // give GONE.
                                downloadProgress.setVisibility((downloadKb < totalKb) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String downloadProgressString = TimeFormatter.formatProgress(context, downloadSize, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(downloadProgressString);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        // A cancelled download hides the bar, so no stale partial progress remains
                        // on screen.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Ignore notifications for other items
                    if (fromUrl.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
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

    /**
     * Each tick flips the current-time text between visible and invisible. The tick does nothing
     * until currentTimeText has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the bar while the service is playing or paused. It updates
     * the bar only when the service is on this playlist and track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null) {
                if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean matches = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (audioService.trackIndex == trackIndex);
                    if (matches) {
                        int progress = audioService.getPosition();
                        // A position of 0 or less is shown as the start, "0:00".
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // Reposts itself every 1000 ms only while playing. The loop ends after a
                    // pause, a stop, or onStop clearing seekBar, and setupSeekBar restarts it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * Returns the cache's status for uri unless it is NONE, or the cache is unbound, in which case
	 * fallback is returned. For example, DOWNLOADED stays DOWNLOADED, while NONE with fallback
	 * PLAYING gives PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback) {
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
		if (status != CacheStatus.NONE) {
			return status;
		}
		return fallback;
	}

    /**
     * Fixes the accent colour and tints the play and pause icons and the time, status, track and
     * date texts with it. Views that are missing from the layout are skipped.
     */
    private void applyColors(int textColor) {
        // onCreate passes -1, which as an int equals 0xFFFFFFFF, so that call takes the colour
        // from the toolbar theme. If no toolbar theme resolves, accentColor keeps its previous
        // value.
        if (textColor == 0xFFFFFFFF) {
            // derive the color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    // Starts the audio service and binds to it unless already connected.
    private void startAndBindAudio(Intent intent) {
        // startService delivers the intent's action to the service even when already bound.
        // Binding is requested only once, and an existing connection just refreshes the seek bar.
        startService(intent);
        if (!audioServiceConnected) {
            audioBindStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    // Plays the current episode from the cache or by streaming, or starts a download,
    // depending on the cache state and the requested mode.
    private void playEpisode(PlayMode mode) {
        // Nothing happens without a playlist and a valid trackIndex.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // The service is given this playlist, player type 2 and the active flag before the
            // PLAY intent, so the TRACK_INDEX extra refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files, assets and live streams are played directly. Only remote items go
                // through the cache checks below.
                if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            // A remote item already in the cache is played from the bar's
                            // position, which is also saved as the item's progress. The status
                            // reads STREAMING only if the service is already streaming this same
                            // item.
                            if (audioCacheService.hasLocalFile(item.uri)) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                showCacheStatus(((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                                startAndBindAudio(intent);
                                return;
                            }
                            // In STREAM mode an uncached remote item is played straight from its
                            // uri. The status reads PLAYING only if the service is already playing
                            // this item from a local file.
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                showCacheStatus(((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startAndBindAudio(intent);
                                return;
                            }
                            // In any other mode, a download with autoplay is started for the item,
                            // provided its cache status allows one and external storage is
                            // available. The bar's position is saved first so playback can resume
                            // there.
                            if (isDownloadable(item.uri)) {
                                String uri = item.uri;
                                if ((uri != null) && (uri.length() > 0)) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.startDownload(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without a bound cache service a remote item can be neither looked up
                            // nor downloaded, so the user is only told.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Direct items still record their start position in the cache when it is
                    // bound.
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    showCacheStatus(CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }

    @Override
    protected final void applyThemeColors(int headerColor, int textColor) {
        // A headerColor of -1 leaves both header backgrounds unchanged. The text colour is applied
        // in either case.
        if (headerColor != -1) {
            this.headerColor = headerColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.headerColor);
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.headerColor);
        }
        applyColors(textColor);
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
        return getString(R.string.Podcast24928_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads a banner into the content ad area after the base class's own ad loading.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The ids 11 to 19 are the ones onCreateContextMenu adds. Play, stream and
        // download-and-play break out to the analytics log at the end, while the other cases
        // return directly.
        switch (item.getItemId()) {
            case 15: // play
                playEpisode(playMode);
                break;

            case 14: // stream
                playEpisode(PlayMode.STREAM);
                break;

            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    // When the cache service is not bound yet, the download is requested with a
                    // DOWNLOAD intent. AUTOPLAY is false, so the file is only stored.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntents that differ only in extras are treated as the
                        // same.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24928.createPlayPendingIntent(Podcast24928_Episode.this, playlist, trackIndex, trackItem.title, requestCode);
                        // The autoplay intent is handed to the cache service, directly or as an
                        // extra, so playback can start once the download is done.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex. It returns
                // without logging.
                return true;

            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 16: // pause
                // Pause is sent only when the service holds this playlist at the viewed track.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            case 17: // stop
                // Stop applies to whatever track of this playlist the service is on, not only the
                // viewed one.
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case 18: // rewind
                if (isPlaylistPlaying()) {
                    // Rewind seeks the service to 0 and clears the saved progress of the
                    // playlist's current item. The bar is reset only if the service is on the
                    // viewed track.
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setProgress(currentTrack.uri, 0);
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Logged only for the cases that break out of the switch: play, stream and
        // download-and-play.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24928");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are registered and unregistered through this manager in onStart and
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24928_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the episode controls into the music_controls stub. An inflated id of -1 is
            // View.NO_ID, so the inflated root keeps its own id. The stub is hidden if inflation
            // yields nothing.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Registering the play and pause buttons and the button area for context menus lets a long
        // press show the episode actions from onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // The index of the parent podcast activity is resolved by its class name and used later in
        // analytics screen names.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24928");
        }

        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex. onStart loads it once a playlist has been
            // obtained.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
                loadTrack(trackIndex);
        }

        if ((playlist != null) && (trackIndex == -1)) {
            final Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24928_PlaylistManager.getCurrentPlaylist();

                loadTrack(newTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Ensure that if the phone's volume buttons are used, it applies to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the theme-derived text colour in applyColors.
        applyColors(-1);
    }

    /**
     * Adds the entry only if the id is not already in the menu, so an action is never listed
     * twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int resId) {
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, resId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The header and entries are added only for a non-null menu.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are offered only when the cache service is bound and a playlist is present.
        // Otherwise the menu holds just the header title.
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote downloadable items that are not yet stored locally.
            if ((item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentUri())) {
                // Download entries need downloads enabled and a cache status other than QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                // Stream is offered unless the item is already streaming, downloading, downloaded,
                // playing or paused. A NONE status, for example, still offers it.
                boolean canStream = true;
                CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : null;
                if (status == CacheItem.CacheStatus.STREAMING ||
                    status == CacheItem.CacheStatus.DOWNLOADING ||
                    status == CacheItem.CacheStatus.DOWNLOADED ||
                    status == CacheItem.CacheStatus.PLAYING ||
                    status == CacheItem.CacheStatus.PAUSED) {
                    canStream = false;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // For cached or non-downloadable items, Play is offered unless the viewed
                    // track is the one the service is playing. Pause and Stop follow the service's
                    // state on that track.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the bar has moved past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the viewed item has a local file.
            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These items are kept so updateMenuItems and updateGotoCurrentItem can toggle them later
        // without a lookup.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled, the share item is always shown as an action with the share icon.
        // Otherwise it is removed from the menu.
        if (shareEnabled) {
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

    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer runs against this activity's views after
        // destruction.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stores the new intent so later getIntent calls in onStart read its TRACK_INDEX.
            setIntent(intent);

            // Takes the manager's current playlist when there is one. A TRACK_INDEX of -1 leaves
            // the viewed track as it was.
            Playlist currentPlaylist = Podcast24928_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setProgress(currentTrack.uri, 0);
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Jumps to the playlist's current track. It gives a toast when the playlist has no
            // current index or there is no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    // current track is invalid
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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

            case R.id.share:
                // The share text is built from the current item's title, artist, album and date

                String itemTitle = "";
                String albumName = "";
                String artist = "";
                String entryDate = "";

                // The activity title is the share text only when there is no playlist. With a
                // playlist, the item text replaces it, even when that text is empty.
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        itemTitle = trackItem.title;
                        if (trackItem.artist != null)
                            artist = trackItem.artist;
                        if (trackItem.album != null)
                            albumName = trackItem.album;
                        if (trackItem.date != null)
                            entryDate = trackItem.date;

                        boolean showArtist = (artist != null) && (artist.length() > 0);
                        boolean showAlbum = (albumName != null) && (albumName.length() > 0);
                        boolean showDate = (entryDate != null) && (entryDate.length() > 0);

                        // Builds "title (artist, album, date) uri" from the parts that are
                        // present. For example, title T, artist A, no album and a parsable date D
                        // give "T (A, D) uri". With no parts, the result is "T uri".
                        if (showArtist || showAlbum || showDate) {
                            itemTitle += " (";
                            Date itemDate;
                            if (showArtist) {
                                itemTitle += artist;
                                if (showAlbum)
                                    itemTitle += ", " + albumName;
                                if (showDate) {
                                    // A date that DateParser cannot parse is left out of the text.
                                    itemDate = DateParser.parse(entryDate);
                                    if (itemDate != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (showAlbum) {
                                itemTitle += albumName;
                                if (showDate) {
                                    itemDate = DateParser.parse(entryDate);
                                    if (itemDate != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (showDate) {
                                Date date = DateParser.parse(entryDate);
                                if (date != null)
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        itemTitle += trackItem.uri;
                    }
                    activityTitle = itemTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The share text is wrapped in the listening_to string and sent as plain text
                // through the system share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(Podcast24928_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is visible only when the service holds this playlist and its current
        // index is set and differs from the viewed track.
        if (gotoCurrentTrackItem != null) {
            // Detect whether the page being viewed contains the music that is being played
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canGoto = false;
                int currentIndex = playlist.getCurrentIndex();
                if (isPlaying && (currentIndex != -1) && (currentIndex != trackIndex))
                    canGoto = true;
                gotoCurrentTrackItem.setVisible(canGoto);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download and cancel are offered only for remote downloadable items not stored yet.
        // Delete is offered only when a local file exists. Without downloads, the cache service or
        // a playlist, all three are hidden.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(uri)) {
                if (downloadItem != null)
                    downloadItem.setVisible(isDownloadable(uri));
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(isQueuedOrDownloading(uri));
                if (deleteItem != null)
                    deleteItem.setVisible(audioCacheService.hasLocalFile(getCurrentUri()));
            } else {
                if (downloadItem != null)
                    downloadItem.setVisible(false);
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(false);
                if (deleteItem != null)
                    deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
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
        super.onSaveInstanceState(outState);

        // Stored under "Track", the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An existing playlist is kept. Only a missing one is fetched from the playlist manager.
        if (playlist == null) {
            playlist = Podcast24928_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // The saved or previously viewed index wins. Otherwise the TRACK_INDEX from the launch
            // intent is used when present.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference changed while the activity was away takes effect.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with a START action and player type 2. It is not started
        // here, so until playEpisode calls startService it runs only while bound.
        if (!audioServiceConnected && !audioBindStarted) {
            audioBindStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the download / caching service
        if (!cacheServiceBound && !cacheBindStarted) {
            // Started and bound, so the cache service keeps running after this activity unbinds in
            // onStop. BIND_IMPORTANT raises its priority while bound.
            cacheBindStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24928_cache.dat");
            }
        }

        // Register to receive callbacks from the music service when the user changes tracks or status
        if (audioServiceReceiver == null) {
            // Receivers are created only when null. onStop sets them back to null, so each start
            // registers exactly one of each.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register to receive download progress callbacks from the file downloader
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Reads the seek bar from the service's state or from the saved cache progress, whichever
        // applies to the viewed track.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Tell the cache service to save any unsaved changes.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // The bound flags and started flags are cleared together, so the next onStart binds again.
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindStarted = false;
            audioService = null;
        }

        // Unbind from the Audio Cache service
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindStarted = false;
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

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Views cached in fields are dropped. Lookups made after the restart use the current
        // layout, and the progressUpdater loop ends on its next tick.
        statusText = null;
        seekBar = null;
    }

    /**
     * A download may start unless the uri is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. It
     * returns false when the cache service is unbound.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheStatus status = audioCacheService.getStatus(uri);
        final boolean isDownloadable =
            status != CacheStatus.QUEUED && 
            status != CacheStatus.DOWNLOADING && 
            status != CacheStatus.DOWNLOADED &&
            status != CacheStatus.PLAYING;
        return isDownloadable;
    }

    /**
     * True for QUEUED or DOWNLOADING. It decides when Cancel Download is offered in the context
     * and options menus.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheStatus status = audioCacheService.getStatus(uri);
        final boolean isDownloadableOrQueued =
            status == CacheStatus.QUEUED || 
            status == CacheStatus.DOWNLOADING;
        return isDownloadableOrQueued;
    }

    /**
     * True only while actually downloading. updateMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Null and empty uris never count as the viewed item, even though getCurrentUri returns ""
     * when no item is loaded.
     */
    private boolean isCurrentItem(String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
    }
    
    /**
     * Makes the given index the viewed track and fills every view from its item. It then pulls
     * cache and service state. Out-of-range indexes, where getItem gives null, leave everything
     * unchanged.
     */
    private void loadTrack(final int trackIndex) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                final String itemTitle = item.title;
                final String itemDescription = item.description;

                final String itemArtist = "";
                String itemPubDate = "";
                // A parsable date is shown relative to now, to the minute. An unparsable date is
                // shown as the raw text, and an empty one hides the date row.
                if ((item.date != null) && (item.date.length() > 0)) {
                    final Date itemDate = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (itemDate != null) {
                        itemPubDate = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        itemPubDate = item.date;
                    }
                }

                final TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(itemTitle);
                }

                final TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The position is shown as 1-based. For example, index 0 in a 5-item playlist
                    // shows x_of_y with 1 and 5.
                    final String trackNumberText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNumberText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                final TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((itemPubDate != null) && (itemPubDate.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(itemPubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

                final TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string.
                    descriptionText.setText((itemDescription == null) ? getString(R.string.no_description) : itemDescription);
                }

                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (itemArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(itemArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Cache status is shown first. The download bar stays visible only while the item
                // is DOWNLOADING.
                refreshCacheStatus(item.uri);

                final CacheStatus status = getCacheStatus(item.uri);
                if (status != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The total time is formatted from item.duration in seconds. The bar maximum is
                // scaled by 1000, so 90 gives 90000. Durations of 0 or less leave both unchanged.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Saved progress is applied before syncWithService, so a live service state on
                // this track overrides it.
                updateCacheProgress(item.uri);

                updateGotoCurrentItem();
                updateMenuItems();

                syncWithService();

                String screenName = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
                Analytics.logEvent(screenName, "Show Track", itemTitle);
            }
        }
    }

    /**
     * Unlike the service call, it returns NONE when the cache service is not bound.
     */
    private CacheStatus getCacheStatus(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Looks up the status view on first use and stores it in statusText, which onStop clears.
     */
    private void setStatusMessage(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status text.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * Only a saved position above 0 is applied; otherwise the bar is reset to the start.
     */
    private void updateCacheProgress(String uri) {
        // Does nothing at all while the cache service is unbound.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    // Looks up the seek bar once and keeps it
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True when the service holds this page's playlist, whichever of its tracks it is on.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the viewed track with the playlist's own current index, without consulting the
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service is on this playlist and exactly on the viewed track, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
            (audioService.trackIndex == trackIndex);
    }

    /**
     * Pauses only when the service is on the viewed track of this playlist. PAUSED is written to
     * the cache before the PAUSE action is sent.
     */
    private void pausePlayback() {
        boolean isLoaded = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
            (audioService.trackIndex == trackIndex);
        if (!isLoaded)
            return;

        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
        }

        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Returns the bar's progress, or 0 when the bar view does not exist.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The broadcast handlers
     * require non-empty uris, so an empty one matches none.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                uri = item.uri;
        }
        return uri;
    }

    /**
     * Recomputes the visibility of download, cancel and delete. The menu is invalidated only when
     * a visibility actually changes, which avoids needless rebuilds on every progress broadcast.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(uri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = downloadable && isDownloadable(uri);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = downloadable && isDownloading(uri);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = (item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks up the download bar lazily and hides it when it exists.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The goto item shows when the service holds this playlist and the viewed track differs from
     * the playlist's current one. The menu is invalidated only on a change.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = audioService != null && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Refreshes the controls from the audio service's current playback state.
    private void syncWithService() {
        // Maps the service's state onto the time blinking and the status text, in the same way as
        // the STATE_CHANGED broadcast does. Without a bound service nothing changes.
        if (audioService == null) {
            return;
        }

        // Update the play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying());

        CacheStatus cacheStatus = null;
        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
			String uri = getCurrentUri();
			cacheStatus = resolveCacheStatus(uri, CacheStatus.PLAYING);
        } else if (state == PlaybackState.Paused) {
            stopBlinking();
            cacheStatus = CacheStatus.PAUSED;
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
			String uri = getCurrentUri();
			cacheStatus = resolveCacheStatus(uri, CacheStatus.STOPPED);
        } else if (state == PlaybackState.Preparing) {
            // While preparing, the buffering text is shown only for downloadable items not cached
            // locally. Other items keep their current status.
            startBlinking();
            // Show the buffering text when the item is not cached locally
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable()) {
                    boolean isCached = (audioCacheService != null) && audioCacheService.hasLocalFile(item.uri);
                    if (!isCached) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

        if (cacheStatus != null) {
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other status shows its own label.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
    }

    /**
     * Starts the blink timer only once the current-time view has been looked up. The view is made
     * visible immediately so a start never begins hidden.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Moves the bar to 0 and shows "0:00". A missing bar still updates the time text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void setupSeekBar() {
        // Always looks the bar up again, unlike getSeekBar, so the listener and values below go to
        // the bar in the current layout.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex);
            // When the service is prepared on this exact track, the maximum, position and total
            // time come from the service, and the one-second updater starts if it is playing.
            if (audioService.isPrepared() && isPlaying) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
				// A duration of 0 or less is shown as "0:00".
				int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the bar shows the cache's saved position for the viewed item. If there
                // is no cache or no item, it starts at 0.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (item != null)) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A user drag seeks the service only if it is on this track. The new position is
            // always shown and saved in the cache, so the next play starts from it through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.trackIndex == trackIndex);
                        if (isPlaying)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
        }
    }

    // Shows either the play or the pause button and routes clicks on the button area accordingly.
    private void updatePlayPauseButtons(boolean playing) {
        // Looks up the buttons lazily. Hides one of play and pause and makes a tap on the button
        // area pause while playing and play otherwise.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
}
