/*
 * Shows one podcast episode from a playlist and controls its playback and offline download through
 * two bound services, AudioService and AudioCacheService. onStart picks up the playlist, shows the
 * track held in currentTrack, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds the services and unregisters the receivers, so the service
 * references are only usable between those two calls. Broadcasts from the player, the cache and
 * the downloader are checked against getCurrentUri() or the track index, then passed to shared
 * helpers such as showStatus, refreshPlaybackUi and updateCacheMenuItems. User actions come from
 * the play and pause buttons, a context menu and the options menu, and end either as direct
 * service calls or as intents started on the services.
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
 * Overrides the AndromoActivity hooks for title, type, layout, ads and theme colors, and keeps all
 * episode state in instance fields. currentTrack is the shown index and can differ from the
 * playlist's current (playing) index.
 */
public class Podcast24943_Episode extends AndromoActivity {
    /**
     * Handles audio service broadcasts for the receiver registered in onStart. Each branch
     * compares the broadcast with the shown track or playlist, so events for other episodes do not
     * change this screen, apart from STATE_CHANGED, which resets the controls when it does not
     * match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // Defaults to 0 when the extra is missing, so such a broadcast never passes the ==
                // 2 test below and takes the reset path instead.
                int senderPlayerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Reacts only when the sender uses player type 2, which this screen assigns to the
                // service in onServiceConnected and startPlayback. The playlist's current index
                // must also equal the shown track, and the broadcast item must match the
                // playlist's current item. Example: showing track 3 while the service plays track
                // 5 fails the index test, so the controls are reset.
                if (senderPlayerType == 2 && Podcast24943_Episode.this.playlist != null && audioItem != null && Podcast24943_Episode.this.playlist.getCurrentIndex() == Podcast24943_Episode.this.currentTrack && audioItem.isSameAs(Podcast24943_Episode.this.playlist.getCurrentItem())) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException if the STATE extra is absent.
                    Podcast24943_Episode.this.onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // While playing, the service's current index can move away from the shown
                        // track, so the goto-current-track menu item is re-evaluated here.
                        Podcast24943_Episode.this.updateGotoItem();
                        return;
                    }
                    return;
                }
                // Any state change for another player, playlist or track leaves this screen
                // looking stopped: the seek bar is at 0, the play button is shown and the time
                // view no longer blinks.
                Podcast24943_Episode.this.resetSeekBar();
                Podcast24943_Episode.this.setPlayButtonVisible(false);
                Podcast24943_Episode.this.stopBlinking();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String positionUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates are matched by URI rather than by index, so only the shown
                // episode's bar moves.
                if (Podcast24943_Episode.this.isCurrentUri(positionUri)) {
                    int newPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up again if onStop cleared the cached reference.
                    if (Podcast24943_Episode.this.getSeekBar() != null) {
                        Podcast24943_Episode.this.seekBar.setProgress(newPosition);
                        Podcast24943_Episode.this.setCurrentTime(TimeFormatter.format(newPosition));
                    }
                    if (Podcast24943_Episode.this.cacheService != null) {
                        // Stores the position per URI so that refreshProgress and
                        // refreshPlaybackUi can restore it later without a playing service.
                        Podcast24943_Episode.this.cacheService.setProgress(positionUri, newPosition);
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                    // Follows a track change only while the service holds this screen's playlist.
                    // The inequality avoids redrawing a track that is already shown.
                    if (isCurrentPlaylistPlaying() && newTrackIndex != Podcast24943_Episode.this.currentTrack) {
                        Podcast24943_Episode.this.showTrack(newTrackIndex);
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) && Podcast24943_Episode.this.audioService != null) {
                    Podcast24943_Episode.this.showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Every branch except LOADED acts only when the broadcast
     * URI equals getCurrentUri(), so work on other episodes leaves this screen untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (cacheFileName != null) {
                    // Refreshes the menu items only when the loaded file is one of the two cache
                    // files that this screen selects and merges in cacheConnection.
                    if (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast24943_cache.dat")) {
                        Podcast24943_Episode.this.updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The non-empty check matters because getCurrentUri() returns "" when no track is
                // shown. Without it, an empty extra would match that "".
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    Podcast24943_Episode.this.updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    // A finished or already-cached download hides the progress bar that
                    // updateDownloadProgress showed. saveCacheStatus then records DOWNLOADED,
                    // together with the live position if this track is the one playing.
                    Podcast24943_Episode.this.hideDownloadProgress();
                    Podcast24943_Episode.this.updateCacheMenuItems();
                    Podcast24943_Episode.this.showStatus(CacheItem.CacheStatus.DOWNLOADED);
                    Podcast24943_Episode.this.saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    // Shows a temporary deleted message right away, and the delayed task below
                    // later replaces it with the real status.
                    Podcast24943_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                    if (Podcast24943_Episode.this.handler != null) {
                        // The task re-reads audioService and cacheService when it runs after 4500
                        // ms, because onStop may have unbound either one in the meantime.
                        Podcast24943_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Priority is playing, then paused, then whatever the cache
                                // reports for the shown URI. If neither service is bound, the
                                // deleted text stays and only the menu items refresh.
                                if (Podcast24943_Episode.this.audioService != null) {
                                    if (Podcast24943_Episode.this.audioService.isPlaying()) {
                                        Podcast24943_Episode.this.showStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (Podcast24943_Episode.this.audioService.isPaused()) {
                                        Podcast24943_Episode.this.showStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (Podcast24943_Episode.this.cacheService != null) {
                                        Podcast24943_Episode.this.showStatus(Podcast24943_Episode.this.cacheService.getStatus(Podcast24943_Episode.this.getCurrentUri()));
                                    }
                                } else if (Podcast24943_Episode.this.cacheService != null) {
                                    Podcast24943_Episode.this.showStatus(Podcast24943_Episode.this.cacheService.getStatus(Podcast24943_Episode.this.getCurrentUri()));
                                }
                                Podcast24943_Episode.this.updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears immediately, independent of the delayed status update.
                    Toast.makeText(Podcast24943_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    Podcast24943_Episode.this.showStatus(CacheItem.CacheStatus.CANCELLED);
                    Podcast24943_Episode.this.updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the generic ERROR label. Otherwise
                    // the service's text is inserted into the error_message format string.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast24943_Episode.this.showStatus(CacheItem.CacheStatus.ERROR);
                    } else {
                        Podcast24943_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    Podcast24943_Episode.this.updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        // CacheStatus.valueOf throws if the broadcast carries a name that is not a
                        // constant of that enum.
                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(statusName);
                        Podcast24943_Episode.this.showStatus(newStatus);
                        Podcast24943_Episode.this.updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the downloader's progress, cancel and error broadcasts for the shown URI and drives
     * the download progress bar and the status text.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    // TOTAL_BYTES is 0 when the size is unknown. In that case only the downloaded
                    // amount is printed and the progress bar is left as it is.
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {
                        Podcast24943_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts pass through toProgressUnits because ProgressBar takes int
                        // values. updateDownloadProgress hides the bar once the progress reaches
                        // the maximum.
                        Podcast24943_Episode.this.updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        Podcast24943_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Runs on every progress tick, but updateCacheMenuItems invalidates the
                    // options menu only when a visibility actually changes.
                    Podcast24943_Episode.this.updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    Podcast24943_Episode.this.showStatus(CacheItem.CacheStatus.CANCELLED);
                    Podcast24943_Episode.this.hideDownloadProgress();
                    Podcast24943_Episode.this.updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24943_Episode.this.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast24943_Episode.this.showStatus(CacheItem.CacheStatus.ERROR);
                    } else {
                        Podcast24943_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    // Cancel and error both hide the bar, so a stale partial progress is not left
                    // on screen.
                    Podcast24943_Episode.this.hideDownloadProgress();
                    Podcast24943_Episode.this.updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Click target used for the pause button, and for the buttons area while playing. The byte
     * constructor only forwards to the private one.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        PauseClickListener(byte b) {
            this();
        }

        @Override
        public final void onClick(View view) {
            // pausePlayback ignores the click unless the service holds this playlist at the shown
            // track.
            Podcast24943_Episode.this.pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        PlayClickListener(byte b) {
            this();
        }

        @Override
        public final void onClick(View view) {
            // Uses the play mode read from preferences in onStart, whereas the context menu's
            // stream entry forces STREAM.
            Podcast24943_Episode.this.startPlayback(Podcast24943_Episode.this.playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24943");
        }
    }

    /**
     * Shared cache that the cache service selects before CACHE_FILENAME is merged into it. Both
     * names are also accepted in the LOADED broadcast.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast24943_cache.dat";
    /**
     * Static, so it is shared by every instance of this screen. shouldShowAds asks it with the tag
     * "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Static and only read in this class. It gates the download entries in both the context menu
     * and the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Set before bindService so that a second onStart does not bind again while a connection is
     * still pending. onStop clears it together with audioBound.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * True once cacheConnection has connected, even when the binder gave no service reference, so
     * onStop still unbinds.
     */
    private boolean cacheBound;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Visibility that the blink task applies on its next tick. It is flipped after each tick.
     */
    private boolean blinkVisible;
    /**
     * Last accent color applied to the controls and header backgrounds by applyThemeColors.
     */
    private int accentColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Cached from onCreateOptionsMenu. These stay null until the menu exists, so every updater
     * checks them for null first.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by hideDownloadProgress and updateDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * Cached view that onStop sets to null. refreshPlaybackUi, getSeekBar and resetSeekBar fetch
     * it again when needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioBound;
    /**
     * -1 until onCreate resolves it. showTrack uses it only to build the analytics label.
     */
    int sourceIndex = -1;
    /**
     * Index of the episode on screen, -1 when none. onSaveInstanceState saves it under "Track",
     * and almost every helper reads the shown item through it.
     */
    private int currentTrack = -1;
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is overwritten from preferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so delayed
     * tasks run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the controls and texts until applyToolbarColor replaces it with a theme-derived or
     * supplied color.
     */
    private int themeColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener((byte) 0);
    private PauseClickListener pauseClickListener = new PauseClickListener((byte) 0);
    private AudioService audioService;
    /**
     * When the binding completes, reconciles this screen's playlist with the one the service
     * already holds, then updates the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service. If that reference is already gone,
            // the connection is ignored and audioBound stays false.
            Podcast24943_Episode.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            if (Podcast24943_Episode.this.audioService == null) {
                return;
            }
            Podcast24943_Episode.this.audioBound = true;
            Podcast24943_Episode.this.refreshPlaybackUi();
            if (Podcast24943_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast24943_Episode.this.audioService.getPlaylist();
                // An empty service takes this playlist. The same playlist in the service replaces
                // the local copy, so both share one object. A different playlist is replaced only
                // if it is not preparing, playing or paused, so other active playback is left
                // running.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast24943_Episode.this.audioService.setPlaylist(Podcast24943_Episode.this.playlist);
                    // Marks the service with the player type that AudioServiceReceiver requires
                    // before it applies state broadcasts.
                    Podcast24943_Episode.this.audioService.playerType = 2;
                } else if (Podcast24943_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Podcast24943_Episode.this.playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    Podcast24943_Episode.this.audioService.setPlaylist(Podcast24943_Episode.this.playlist);
                    Podcast24943_Episode.this.audioService.playerType = 2;
                }
                // Rebuilds the options menu so the goto item reflects the reconciled playlist.
                Podcast24943_Episode.this.supportInvalidateOptionsMenu();
                // If the service is paused on the item this screen shows, the time view starts
                // blinking, as it would after a local pause.
                if (Podcast24943_Episode.this.audioService != null && Podcast24943_Episode.this.playlist.getCurrentIndex() == Podcast24943_Episode.this.currentTrack && Podcast24943_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = Podcast24943_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast24943_Episode.this.audioService.getCurrentItem())) {
                        Podcast24943_Episode.this.startBlinking();
                        return;
                    }
                    return;
                }
                return;
            }
            // With no local playlist, the service's playlist is adopted if it has items, uses
            // player type 2, and was set up by this activity class or by an owner name contained
            // in this class name. Its current track is then shown.
            Playlist servicePlaylist = Podcast24943_Episode.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast24943_Episode.this.audioService.getPlayerType() == 2) {
                String name = Podcast24943_Episode.this.getClass().getName();
                if (name.equals(servicePlaylist.activityClassName) || name.contains(servicePlaylist.ownerName)) {
                    Podcast24943_Episode.this.playlist = servicePlaylist;
                    Podcast24943_Episode.this.showTrack(Podcast24943_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The framework calls this when the service connection is lost. Clearing the reference
            // makes the null checks elsewhere skip service calls.
            Podcast24943_Episode.this.audioBound = false;
            Podcast24943_Episode.this.audioService = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * Once connected, prepares the cache for this podcast and refreshes the status, progress and
     * menu items of the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast24943_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            // Set before the null check so onStop still unbinds even if the binder gave no
            // service.
            Podcast24943_Episode.this.cacheBound = true;
            if (Podcast24943_Episode.this.cacheService != null) {
                // Selects the shared cache, then merges this podcast's cache file. onStart repeats
                // the same pair when the binding already exists.
                Podcast24943_Episode.this.cacheService.selectCache(Podcast24943_Episode.AUDIO_CACHE_FILENAME);
                Podcast24943_Episode.this.cacheService.loadAndMerge(Podcast24943_Episode.CACHE_FILENAME);
                if (Podcast24943_Episode.this.playlist != null) {
                    boolean onServiceTrack = true;
                    // getItem with the current index can give null when nothing is shown; then
                    // only the menu items are refreshed.
                    AudioItem item = Podcast24943_Episode.this.playlist.getItem(Podcast24943_Episode.this.currentTrack);
                    if (item != null) {
                        Podcast24943_Episode.this.refreshCacheStatus(item.uri);
                        // Saved progress is restored only when the service is not on this exact
                        // track. Otherwise the bar follows the live position set by
                        // refreshPlaybackUi and seekUpdater.
                        if (Podcast24943_Episode.this.audioService == null || !Podcast24943_Episode.this.playlist.isSamePlaylist(Podcast24943_Episode.this.audioService.getPlaylist()) || Podcast24943_Episode.this.audioService.trackIndex != Podcast24943_Episode.this.currentTrack) {
                            onServiceTrack = false;
                        }
                        if (!onServiceTrack) {
                            Podcast24943_Episode.this.refreshProgress(item.uri);
                        }
                    }
                    Podcast24943_Episode.this.updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast24943_Episode.this.cacheBound = false;
            Podcast24943_Episode.this.cacheService = null;
        }
    };
    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast24943_Episode.this.currentTimeView != null) {
                // Applies the current flag, then flips it, so successive ticks give visible,
                // invisible, visible and so on.
                Podcast24943_Episode.this.currentTimeView.setVisibility(Podcast24943_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast24943_Episode.this.blinkVisible = !Podcast24943_Episode.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It re-posts itself only while isPlaying is true, so a pause
     * or stop ends the loop after one last draw.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            boolean onServicePlaylist;
            // Paused is accepted as well, so the position is drawn once more after a pause.
            if (Podcast24943_Episode.this.seekBar != null && Podcast24943_Episode.this.audioService != null && (Podcast24943_Episode.this.audioService.isPlaying() || Podcast24943_Episode.this.audioService.isPaused())) {
                boolean onServiceTrack = false;
                if (Podcast24943_Episode.this.playlist == null || !Podcast24943_Episode.this.playlist.isSamePlaylist(Podcast24943_Episode.this.audioService.getPlaylist())) {
                    onServicePlaylist = false;
                } else {
                    onServicePlaylist = true;
                }
                // Only the shown track's bar moves. For another track of the same playlist, the
                // loop keeps running but draws nothing.
                if (onServicePlaylist && Podcast24943_Episode.this.audioService.trackIndex == Podcast24943_Episode.this.currentTrack) {
                    onServiceTrack = true;
                }
                if (onServiceTrack) {
                    int position = Podcast24943_Episode.this.audioService.getPosition();
                    if (position > 0) {
                        Podcast24943_Episode.this.seekBar.setProgress(position);
                        Podcast24943_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Podcast24943_Episode.this.seekBar.setProgress(0);
                        Podcast24943_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast24943_Episode.this.audioService.isPlaying()) {
                    // Re-posts with a 1000 ms delay on the seek bar's message queue.
                    Podcast24943_Episode.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Prefers the cache's status for the URI unless it is NONE. NONE, or no bound cache, gives the
     * fallback. Example: playing a downloaded file shows DOWNLOADED rather than the PLAYING
     * fallback.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = this.cacheService != null ? this.cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Skips ids that are already present, so building the menu again does not duplicate entries.
     * Items go into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from the string array resource activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast24943_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The static gate decides whether ads are shown, using this activity and the tag "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Loads the banner into contentAdLayout after the base class has loaded its ads. onCreate
        // also loads a banner into the same layout.
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the base back handling.
        this.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the entries that onCreateContextMenu adds through addMenuItem, each
        // with its own string title.
        switch(item.getItemId()) {
            // Download and play: a PendingIntent that replays the shown track goes to the cache
            // service with the download request. It is sent directly when bound, or inside a
            // DOWNLOAD intent otherwise.
            case 11:
                if (this.playlist != null) {
                    AudioItem shownItem = this.playlist.getItem(this.currentTrack);
                    if (shownItem != null) {
                        // A fresh request code keeps this PendingIntent from being treated as
                        // equal to one created earlier for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24943.createPlayPendingIntent(this, this.playlist, this.currentTrack, shownItem.title, requestCode);
                        if (this.cacheService != null) {
                            this.cacheService.startDownloadWithAutoplay(this.getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24943");
                        return true;
                    }
                }

                // Returns true even when no item is shown, so the selection is still consumed.
                return true;
            // Download only: the same request as above, but without autoplay or a play intent.
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }

                return true;
            // Cancel works only through a bound cache service. There is no intent fallback, unlike
            // download and delete.
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUri());
                }

                return true;
            // Stream always uses STREAM, whatever the preference says.
            case 14:
                this.startPlayback(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24943");
                return true;
            // Play uses the play mode from preferences, like the play button.
            case 15:
                this.startPlayback(this.playMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24943");
                return true;
            case 16:
                // Pauses only when the service is on this playlist at the shown track.
                if (this.isSelectedTrackPlaying()) {
                    this.pausePlayback();
                }

                return true;
            case 17:
                // STOP is sent whenever the service holds this playlist, even if it is playing a
                // different track than the one shown.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                return true;
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current (playing) item. The visible bar is reset only when that item is the shown
            // track.
            case 18:
                if (this.isCurrentPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isSelectedTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            // Delete works directly through the bound cache or through a DELETE intent. The
            // DELETED broadcast then updates the screen.
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
                    this.startService(deleteIntent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24943_activity_title);

        // The stub is filled with the episode_controls layout before any play or pause button is
        // looked up, because those views live in that layout.
        ViewStub playControls = (ViewStub) this.findViewById(R.id.music_controls);
        if(playControls != null) {
            playControls.setLayoutResource(R.layout.episode_controls);
            playControls.setInflatedId(-1);
            if(playControls.inflate() == null) {
                playControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Long-pressing play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if(this.sourceIndex == -1) {
            // Resolves this screen's position among the app's activities from the class name.
            // showTrack uses the result only for analytics.
            this.sourceIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24943");
        }

        if(bundle != null) {
            // Restores the index that onSaveInstanceState saved. Bundle.getInt gives 0 if the key
            // is absent.
            this.currentTrack = bundle.getInt("Track");
            if(this.playlist != null && this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            }
        }

        if(this.playlist != null && this.currentTrack == -1) {
            Intent startIntent = this.getIntent();
            if(startIntent != null) {
                int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24943_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        this.setVolumeControlStream(3);
        // -1 tells applyToolbarColor to derive the color from the toolbar theme attribute.
        this.applyToolbarColor(-1);
    }

    @Override
    protected final void applyThemeColors(int accent, int theme) {
        if (accent != -1) {
            this.accentColor = accent;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.accentColor);
            }

            LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.accentColor);
            }
        }

        this.applyToolbarColor(theme);
    }

    /**
     * With -1, reads the text color of the toolbar theme and keeps the previous themeColor if that
     * attribute is missing. The resulting color tints the play and pause icons with SRC_IN and
     * colors the time, status, track and date texts.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }

        TextView statusView = (TextView) this.findViewById(R.id.status_text);
        if(statusView != null) {
            statusView.setTextColor(this.themeColor);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.themeColor);
        }

        TextView infoTitle = (TextView) this.findViewById(R.id.track_text);
        if(infoTitle != null) {
            infoTitle.setTextColor(this.themeColor);
        }

        TextView infoSubtitle = (TextView) this.findViewById(R.id.date_text);
        if(infoSubtitle != null) {
            infoSubtitle.setTextColor(this.themeColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {
        super.onCreateContextMenu(menu, view, menuinfo);
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(this.cacheService == null || this.playlist == null) {
            return;
        }

        AudioItem track = this.playlist.getItem(this.currentTrack);
        // This branch covers tracks with no download step: nothing shown, not downloadable, or
        // already stored locally.
        if(track == null || !track.isDownloadable() || this.cacheService.hasLocalFile(this.getCurrentUri())) {
            if(this.audioService == null) {
                // Without the service, isSelectedTrackPlaying is false, so the || short-circuits
                // and play is added without touching audioService.
                if(!this.isSelectedTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if(!this.isSelectedTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Pause appears only while the shown track is the one playing.
                if(this.isSelectedTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop appears while the shown track is playing or paused in the service.
                if(this.isSelectedTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // The download entries need the static switch and a status other than queued,
            // downloading, downloaded or playing.
            if(downloadEnabled && this.canStartDownload(this.getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if(this.isQueuedOrDownloading(this.getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String uri = this.getCurrentUri();
            boolean canStream = false;
            if(this.cacheService != null) {
                CacheItem.CacheStatus status = this.cacheService.getStatus(uri);
                // Streaming is offered only when the track is not already streaming, downloading,
                // downloaded, playing or paused. For example, NONE, CANCELLED or ERROR allow it.
                if(status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
                    canStream = true;
                }
            }

            if(canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isSelectedTrackPlaying is false without the service, so && keeps audioService from
            // being dereferenced when it is null.
            if(this.isSelectedTrackPlaying() && this.audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if(this.isSelectedTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears once the bar shows any progress. This includes saved progress restored
        // for a track that is not playing.
        if(this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered whenever a local copy exists, whichever branch ran above.
        if(this.cacheService.hasLocalFile(this.getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if(this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Ends with the base class's createOptionsMenu helper instead of the framework's
        // onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the base class tears the activity down.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        if(newIntent != null) {
            this.setIntent(newIntent);
            Playlist playlist = Podcast24943_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.share:
                // Builds "title (year, pubDate, date) uri", where the locals year, pubDate and
                // durationString hold the item's artist, album and date. Each part in the
                // parentheses is optional, and the parentheses appear only if at least one part is
                // non-empty. Example: title T, empty artist, album B, unparseable date gives "T
                // (B) " followed by the uri.
                String shareUri = "";
                String shareText = this.getTitle().toString();
                if(this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(this.currentTrack);
                    if(shareItem != null) {
                        String text = shareItem.title;
                        String year = shareItem.artist;
                        String pubDate = shareItem.album;
                        String durationString = shareItem.date;
                        boolean year_valid = year != null && year.length() > 0;
                        boolean pubDate_valid = pubDate != null && pubDate.length() > 0;
                        boolean durationString_valid = durationString != null && durationString.length() > 0;
                        if(year_valid || pubDate_valid || durationString_valid) {
                            text = text + " (";
                            if(year_valid) {
                                text = text + year;
                                if(pubDate_valid) {
                                    text = text + ", " + pubDate;
                                }

                                if(durationString_valid) {
                                    // A date that DateParser cannot read is left out, not shown
                                    // raw.
                                    Date releaseDate = DateParser.parse(durationString);
                                    if(releaseDate != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(pubDate_valid) {
                                text = text + pubDate;
                                if(durationString_valid) {
                                    Date releaseDate = DateParser.parse(durationString);
                                    if(releaseDate != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(durationString_valid) {
                                Date releaseDate = DateParser.parse(durationString);
                                if(releaseDate != null) {
                                    text = text + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            text = text + ")";
                        }

                        text = text + " ";
                        shareUri = text + shareItem.uri;
                    }
                    // Whenever a playlist exists, shareUri replaces the activity title as the text
                    // that is shared.
                    shareText = shareUri;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and offered to any app
                // that accepts plain text.
                shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
                this.startActivity(shareIntent);
                return true;
            // Jumps the screen to the track that the playlist marks as current. -1 means nothing
            // is current, and a toast says so.
            case R.id.goto_current_track:
                int cTrack;
                if(this.playlist != null) {
                    cTrack = this.playlist.getCurrentIndex();
                    if(cTrack != -1) {
                        this.showTrack(cTrack);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
            // Same download request as context entry 12.
            case R.id.download:
                if(this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentUri(), false);
                } else {
                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(playIntent);
                }

                return true;
            case R.id.cancel_download:
                if(this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUri());
                }

                return true;
            case R.id.delete:
                if(this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
                    this.startService(deleteIntent);
                }

                return true;
            case R.id.stop:
                // Same stop rule as context entry 17: any track of this playlist in the service is
                // stopped.
                if(this.isCurrentPlaylistPlaying()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                return true;
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(settingsIntent);
                return true;
            case R.id.rewind:
                // Same rewind steps as context entry 18.
                if(this.isCurrentPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if(this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isSelectedTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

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
        boolean visible;
        boolean visible_download;
        if(this.gotoItem != null) {
            if(this.playlist != null && this.audioService != null) {
                visible = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int current = this.playlist.getCurrentIndex();
                this.gotoItem.setVisible(visible && current != -1 && current != this.currentTrack);
            } else {
                this.gotoItem.setVisible(false);
            }
        }

        // Without the download switch, a cache service or a playlist, none of the download, cancel
        // or delete items can act, so all three are hidden.
        if(!downloadEnabled || this.cacheService == null || this.playlist == null) {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelItem != null) {
                this.cancelItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String uri = this.getCurrentUri();
            AudioItem shownItem = this.playlist.getItem(this.currentTrack);
            // True when the shown item is downloadable and not yet stored locally. Both download
            // and cancel depend on it.
            visible_download = shownItem != null && shownItem.isDownloadable() && !this.cacheService.hasLocalFile(uri);
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(visible_download && this.canStartDownload(uri));
            }

            if(this.cancelItem != null) {
                // Here cancel shows while the download is queued or running.
                this.cancelItem.setVisible(visible_download && this.isQueuedOrDownloading(uri));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(shownItem != null && shownItem.isDownloadable() && this.cacheService.hasLocalFile(this.getCurrentUri()));
            }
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
        // Saves the shown index so onCreate can restore it when the activity is recreated.
        outState.putInt("Track", this.currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();

        int index;
        if(this.playlist == null) {
            this.playlist = Podcast24943_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null) {
            // A track already shown or restored takes precedence over the launching intent's
            // TRACK_INDEX.
            if(this.currentTrack != -1) {
                index = this.currentTrack;
                this.showTrack(index);
            } else {
                Intent playlist = this.getIntent();
                if(playlist != null) {
                    index = playlist.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }

        this.playMode = PodcastPreferences.getPlayMode(this);
        // Binding is asynchronous. audioConnection fills audioService later, so code that runs
        // before then sees null.
        if(!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(playIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if(!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the service stays alive after onStop unbinds, until it
            // is stopped.
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.cacheBound && this.cacheService != null) {
            this.cacheService.selectCache(AUDIO_CACHE_FILENAME);
            this.cacheService.loadAndMerge(CACHE_FILENAME);
        }

        IntentFilter filter;
        // Each receiver is created and registered at most once per start and released in onStop.
        // The null checks prevent a double registration.
        if(this.audioReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // An intent matches only if every category it has is in the filter, so adding DEFAULT
            // does not reject broadcasts that carry no category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.downloadReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloadReceiver = new FileDownloaderReceiver();
            if(this.downloadReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloadReceiver, filter);
            }
        }

        if(this.cacheReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Draws the seek bar from the service if it is already bound. Otherwise the connection
        // callback will call this again.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passes the current reference, which is null if the cache binding never completed.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if(this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.downloadReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // showStatus, setStatusText, getSeekBar and refreshPlaybackUi fetch these views again the
        // next time they are needed.
        this.statusView = null;
        this.seekBar = null;
    }

    /**
     * Gives false without a cache. Otherwise, for example, NONE, CANCELLED or ERROR allow a new
     * download.
     */
    private boolean canStartDownload(String uri) {
        if(this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = this.cacheService.getStatus(uri);
            return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
        }
    }

    /**
     * Gives "" when there is no playlist or no item at currentTrack. Callers that compare URIs
     * check the length first, so "" does not count as a match.
     */
    private String getCurrentUri() {
        if(this.playlist != null) {
            AudioItem shownItem = this.playlist.getItem(this.currentTrack);
            if(shownItem != null) {
                return shownItem.uri;
            }
        }

        return "";
    }

    /**
     * Gives true for both waiting and active downloads. The context menu and onPrepareOptionsMenu
     * use it for the cancel entry.
     */
    private boolean isQueuedOrDownloading(String trackUri) {
        if(this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = this.cacheService.getStatus(trackUri);
            return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued download gives false. updateCacheMenuItems
     * uses it for the cancel item.
     */
    private boolean isDownloading(String trackUri) {
        return this.cacheService == null?false:this.cacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True when the shown track is the playlist's current one. updateGotoItem hides the goto item
     * in that case.
     */
    private boolean isCurrentIndex() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrack;
    }

    /**
     * Checks only that the service holds this playlist, not whether it is actually playing or
     * which track it is on.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Adds the track test to isCurrentPlaylistPlaying: the service must be on the shown index.
     */
    private boolean isSelectedTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.currentTrack;
    }

    /**
     * Marks PAUSED in the cache before sending PAUSE, so the status is stored even before the
     * service broadcasts its state change.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.currentTrack) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(pauseIntent);
        }
    }

    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * STOPPED and READY clear the text, and every other status shows its own label.
     */
    private void showStatus(CacheItem.CacheStatus status) {
        if (this.statusView == null) {
            this.statusView = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusView != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                this.statusView.setText(status.getLabel(this));
            } else {
                this.statusView.setText("");
            }
        }
    }

    /**
     * Makes trackIndex the shown track and redraws everything from it: title, "x of y" label,
     * relative date, description, artist row, status, total time, saved progress, menus and button
     * state. An index without an item changes nothing, not even currentTrack.
     */
    private void showTrack(int trackIndex) {
        String description;
        if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if(audioItem != null) {
                String duration;
                this.currentTrack = trackIndex;
                description = audioItem.title;
                String bands = audioItem.description;
                duration = "";
                if(audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if(date != null) {
                        // Formats an abbreviated relative span to now at minute resolution. An
                        // unparseable date falls back to its raw text.
                        duration = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        duration = audioItem.date;
                    }
                }

                TextView titleView = (TextView) this.findViewById(R.id.title_text);
                if(titleView != null) {
                    titleView.setText(description);
                }

                TextView textView = (TextView) this.findViewById(R.id.track_text);
                if(this.currentTrack != -1 && this.playlist != null) {
                    // The label is 1-based: index 0 in a 12-item playlist is formatted with 1 and
                    // 12.
                    String trackLabel = this.getString(R.string.x_of_y, this.currentTrack + 1, this.playlist.size());
                    if(textView != null) {
                        textView.setText(trackLabel);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if(textView != null) {
                    textView.setVisibility(View.GONE);
                }

                TextView durationView = (TextView) this.findViewById(R.id.date_text);
                if(duration != null && duration.length() > 0) {
                    if(durationView != null) {
                        durationView.setText(duration);
                        durationView.setVisibility(View.VISIBLE);
                    }
                } else if(durationView != null) {
                    durationView.setVisibility(View.GONE);
                }

                TextView descView = (TextView) this.findViewById(R.id.description_text);
                if(descView != null) {
                    if(bands == null) {
                        // A null description shows the no_description string, but an empty one is
                        // shown as empty.
                        bands = this.getString(R.string.no_description);
                    }

                    descView.setText(bands);
                }

                // No artist is configured for this podcast
                String artist = "";
                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.findViewById(R.id.artist_text);
                if(artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                this.refreshCacheStatus(audioItem.uri);
                // The download bar stays visible only while this URI is downloading, so the
                // downloader receiver can keep moving it.
                if(this.getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                if(audioItem.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if(this.getSeekBar() != null) {
                        // The duration is scaled by 1000 to the seek bar's units, so 90 becomes a
                        // maximum of 90000.
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Restores the saved position after the maximum is set, so a large saved value is
                // not clipped by an older maximum.
                this.refreshProgress(audioItem.uri);

                this.updateGotoItem();
                this.updateCacheMenuItems();
                // Applies the service's current state to the buttons, blinking and status for the
                // newly shown track.
                this.updateFromPlaybackState();
                String sourceLabel = AppUtils.getActivityName(this, this.sourceIndex);
                // The analytics category includes the source activity's name, and the label is the
                // track title.
                Analytics.logEvent("Podcast (" + sourceLabel + ")", "Show Track", description);
            }
        }
    }

    /**
     * Gives NONE without a bound cache, which showTrack treats as not downloading.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        return this.cacheService != null ? this.cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void refreshCacheStatus(String uri) {
        if (this.cacheService != null) {
            this.showStatus(this.cacheService.getStatus(uri));
        }
    }

    /**
     * Hides the bar once the progress reaches the maximum. For example, 100 of 100 hides it, while
     * 40 of 100 shows it.
     */
    private void updateDownloadProgress(int progressValue, int maxValue) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(maxValue);
            this.downloadProgress.setProgress(progressValue);
            this.downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Zero or less resets the seek bar to the start.
     */
    private void refreshProgress(String uri) {
        // Without a bound cache, the bar and time text stay unchanged.
        if (this.cacheService != null) {
            int progress = this.cacheService.getProgress(uri);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.format(progress));
            } else {
                this.resetSeekBar();
            }
        }
    }

    /**
     * -1 marks "no audio service on this track". The service's position on this track is saved together with the status.
     */
    private void saveCacheStatus(String uri, CacheItem.CacheStatus status) {
        // Nothing is saved when no playlist is loaded, even if a URI and a cache service are
        // present.
        if (uri != null && this.cacheService != null && this.playlist != null) {
            int seekPos = this.isSelectedTrackPlaying() ? this.audioService.getPosition() : -1;
            if (seekPos != -1) {
                this.cacheService.setProgressWithStatus(uri, seekPos, status);
            } else {
                this.cacheService.setStatus(uri, status);
            }
        }
    }

    /**
     * Applies a state broadcast to the buttons, blinking, seek bar and status. Preparing may only
     * show buffering text, and it and any other unlisted state return without calling showStatus.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        this.setPlayButtonVisible(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheStatus status;
        if (state == AudioService.PlaybackState.Playing) {
            this.refreshPlaybackUi();
            this.stopBlinking();
            // Playing resolves through the cache so that a downloaded or streaming label wins over
            // plain PLAYING.
            status = this.resolveCacheStatus(this.getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            // Paused always shows PAUSED, whatever the cache reports.
            status = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            this.resetSeekBar();
            this.stopBlinking();
            status = this.resolveCacheStatus(this.getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        } else {
            if (state == AudioService.PlaybackState.Preparing) {
                this.stopBlinking();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.currentTrack);
                    // Buffering text appears only for a downloadable track that has no local copy,
                    // or when no cache is bound to say otherwise.
                    if (audioItem != null && audioItem.isDownloadable() && (this.cacheService == null || !this.cacheService.hasLocalFile(audioItem.uri))) {
                        this.setStatusText(this.getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        this.showStatus(status);
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Always writes "0:00" to the time view, even when the seek bar itself is missing.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Uses the same mapping as onPlaybackStateChanged, but reads the state from the service
     * instead of a broadcast. It does nothing until the service is bound.
     */
    private void updateFromPlaybackState() {
        if (this.audioService != null) {
            this.setPlayButtonVisible(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getState();

            CacheItem.CacheStatus status;
            String uri;
            if (state == AudioService.PlaybackState.Playing) {
                this.refreshPlaybackUi();
                this.stopBlinking();
                uri = this.getCurrentUri();
                status = CacheItem.CacheStatus.PLAYING;
                status = this.resolveCacheStatus(uri, status);
                this.showStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                this.startBlinking();
                status = CacheItem.CacheStatus.PAUSED;
                this.showStatus(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                this.resetSeekBar();
                this.stopBlinking();
                uri = this.getCurrentUri();
                status = CacheItem.CacheStatus.STOPPED;
                status = this.resolveCacheStatus(uri, status);
                this.showStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                this.stopBlinking();
                AudioItem possibleValue = null;
                if (this.playlist != null) {
                    possibleValue = this.playlist.getItem(this.currentTrack);
                }

                if (possibleValue != null && possibleValue.isDownloadable()) {
                    boolean isAvailable = this.cacheService != null && this.cacheService.hasLocalFile(possibleValue.uri);
                    if (!isAvailable) {
                        this.setStatusText(this.getString(R.string.buffering));
                    }
                }
            }

        }
    }

    /**
     * The parameter says whether playback is running. True shows pause and sends taps on the
     * buttons area to pause. False shows play and sends them to play.
     */
    private void setPlayButtonVisible(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Free text that bypasses the status labels. It is used for progress, buffering, deleted and
     * error messages.
     */
    private void setStatusText(String status) {
        if (this.statusView == null) {
            this.statusView = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusView != null) {
            this.statusView.setText(status);
        }
    }

    /**
     * Decides how to play the shown track. Local files and live streams play directly. A
     * downloadable remote item plays its cached copy if there is one, streams in STREAM mode, or
     * else starts a download with autoplay. A remote item that is neither live nor downloadable
     * reaches neither branch.
     */
    private void startPlayback(PlayMode playMode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.currentTrack)) {
            // Hands the playlist to a bound service first. If the service is not bound yet, only
            // the PLAY intent's TRACK_INDEX is sent.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoPlay(true);
            }

            AudioItem audioItem = this.playlist.getItem(this.currentTrack);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isLiveStream()) {
                    if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                        if (this.cacheService != null) {
                            if (this.cacheService.hasLocalFile(audioItem.uri)) {
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.currentTrack);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // The bar's current position becomes the start point and is saved.
                                // Example: a bar at 60000 sends SEEK_TO 60000 and stores it for
                                // this URI.
                                int seekPosition = this.getSeekPosition();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                this.cacheService.setProgress(audioItem.uri, seekPosition);
                                CacheItem.CacheStatus status;
                                // A cached file normally shows PLAYING, but STREAMING if the
                                // service is already streaming this same URI.
                                if (this.audioService != null && this.isCurrentUri(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }

                                this.showStatus(status);
                                this.startAndBindAudio(playIntent);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.currentTrack);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = this.getSeekPosition();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                this.cacheService.setProgress(audioItem.uri, seekPosition);
                                CacheItem.CacheStatus status;
                                // A streamed track shows STREAMING, unless the service is already
                                // playing this URI from a local file.
                                if (this.audioService != null && this.isCurrentUri(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                } else {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }

                                this.showStatus(status);
                                this.startAndBindAudio(playIntent);
                            } else if (this.canStartDownload(audioItem.uri)) {
                                String uri = audioItem.uri;
                                boolean autoplay = true;
                                if (uri != null && uri.length() > 0) {
                                    // The start position is saved before the download, so autoplay
                                    // can resume from it. External storage is required.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        this.cacheService.setProgress(audioItem.uri, this.getSeekPosition());
                                        if (!this.cacheService.startDownload(uri, autoplay)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and live streams skip the cache checks. The progress is saved
                    // only when a cache is bound.
                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.currentTrack);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int currentTimePos = this.getSeekPosition();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentTimePos);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(audioItem.uri, currentTimePos);
                    }
                    CacheItem.CacheStatus mediaStatus = CacheItem.CacheStatus.PLAYING;
                    this.showStatus(mediaStatus);
                    this.startAndBindAudio(playIntent);
                }
            }

        }
    }

    /**
     * Starts the service with the intent. If it is not yet bound, it is bound now. Otherwise the
     * controls refresh at once, because no connection callback will follow.
     */
    private void startAndBindAudio(Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.refreshPlaybackUi();
        }

    }

    /**
     * Gives 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Needs a non-empty URI, so an empty extra never matches the "" that getCurrentUri gives when
     * no track is shown.
     */
    private boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
    }

    /**
     * Shows goto when a track is on screen, the service holds this playlist and the shown track is
     * not the current one. The menu is invalidated only when the visibility changes.
     */
    private void updateGotoItem() {
        if (this.gotoItem != null) {
            boolean visible = this.gotoItem.isVisible();
            boolean newVisible = this.audioService != null && this.currentTrack != -1 && this.isCurrentPlaylistPlaying() && !this.isCurrentIndex();
            if (visible != newVisible) {
                this.gotoItem.setVisible(newVisible);
                this.supportInvalidateOptionsMenu();
            }

        }
    }

    /**
     * Toggles the download, cancel and delete items step by step and invalidates the menu once,
     * only if any of them changed.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;
        boolean hasDownloadableItem;
        if (this.cacheService != null && this.playlist != null) {
            String uri = this.getCurrentUri();
            AudioItem audioItem = this.playlist.getItem(this.currentTrack);
            hasDownloadableItem = audioItem != null && audioItem.isDownloadable() && !this.cacheService.hasLocalFile(uri);
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean newVisible = hasDownloadableItem && this.canStartDownload(uri);
                if (visible != newVisible) {
                    this.downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (this.cancelItem != null) {
                boolean visible = this.cancelItem.isVisible();
                // Here cancel follows isDownloading, so it is hidden while a download is only
                // queued.
                boolean newVisible = hasDownloadableItem && this.isDownloading(uri);
                if (visible != newVisible) {
                    this.cancelItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean newVisible = audioItem != null && audioItem.isDownloadable() && this.cacheService.hasLocalFile(this.getCurrentUri());
                if (visible != newVisible) {
                    this.deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            // Without a cache or a playlist, any visible download, cancel or delete item is
            // hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }

            if (this.cancelItem != null && this.cancelItem.isVisible()) {
                this.cancelItem.setVisible(false);
                invalidate = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            this.supportInvalidateOptionsMenu();
        }

    }

    /**
     * Syncs the seek bar with the service. With this exact track prepared, it uses the live
     * position and duration. Otherwise it uses the cache's saved progress. It also installs the
     * seek listener and starts the one-second updater while playing.
     */
    private void refreshPlaybackUi() {
        // Always looked up again, because onStop clears the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean samePlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            boolean sameTrack = samePlaylist && this.audioService.trackIndex == this.currentTrack;
            if (this.audioService.isPrepared() && sameTrack) {
                // The maximum comes from the service's duration, replacing the one showTrack
                // derived from the item's metadata.
                this.seekBar.setMax(this.audioService.getDuration());
                int pos = this.audioService.getPosition();
                if (pos > 0) {
                    this.seekBar.setProgress(pos);
                    this.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                this.setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the seekUpdater loop after one second. The loop then re-posts itself
                    // while playback continues.
                    this.seekBar.postDelayed(this.seekUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(this.currentTrack);
                }

                if (this.cacheService != null && audioItem != null) {
                    int progress = this.cacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache or an item, only the bar is reset, and the time text is left
                    // as it was.
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. On the playing track the service seeks. On any other
                    // track the bar just moves and the position is saved, and startPlayback later
                    // sends it as SEEK_TO.
                    if (fromUser && Podcast24943_Episode.this.audioService != null) {
                        boolean samePlaylist = Podcast24943_Episode.this.playlist != null && Podcast24943_Episode.this.playlist.isSamePlaylist(Podcast24943_Episode.this.audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && Podcast24943_Episode.this.audioService.trackIndex == Podcast24943_Episode.this.currentTrack;
                        if (sameTrack) {
                            Podcast24943_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast24943_Episode.this.setCurrentTime(TimeFormatter.format(progress));
                        if (Podcast24943_Episode.this.cacheService != null) {
                            Podcast24943_Episode.this.cacheService.setProgress(Podcast24943_Episode.this.getCurrentUri(), progress);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons show pause only if the service is playing this exact track.
            boolean isPlaying = this.audioService.isPlaying() && sameTrack;
            this.setPlayButtonVisible(isPlaying);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Needs currentTimeView to have been looked up already. It then forces the view visible, so
     * stopping mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
