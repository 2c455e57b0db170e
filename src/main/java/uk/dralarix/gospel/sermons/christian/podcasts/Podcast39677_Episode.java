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
 * Shows one podcast episode and drives its playback through AudioService and its download through
 * AudioCacheService, both bound between onStart and onStop. The displayed track is trackIndex in
 * playlist, which can differ from the track the service is playing.
 */
public class Podcast39677_Episode extends AndromoActivity {

    /** Constant for enabling or disabling file downloads. */
    private static final boolean DOWNLOADS_ENABLED = true;

    private static AndromoActivity.AdGate AD_CONFIG = new AndromoActivity.AdGate();

    /**
     * -1 until onCreate resolves it; showTrack uses its theme name in the Show Track analytics
     * category.
     */
    int uiTheme = -1;

    /**
     * audioBound is set only by a connect with a non-null service and cleared by onStop or a
     * disconnect. audioBindPending keeps onStart from binding again while a bind is in flight.
     */
    private boolean audioBound;
    private boolean audioBindPending;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * -1 means no track shown. showTrack sets it only to indexes that have an item, and onCreate
     * may restore it from saved state.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    private boolean showShare = true;
    private PlayMode playerType = PlayMode.STREAM;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private final Handler handler = new Handler();
    private boolean pulseVisible;
    /**
     * Kept when neither a custom colour nor the theme attribute supplies one.
     */
    private int accentColor = 0xDFFFFFFF;
    private int backgroundColor;
    /** Progress bar for displaying the download progress. */
    private ProgressBar downloadProgress;

    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener
            implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            play(playerType);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast39677");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener
            implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service arrives through serviceReference; if get() yields null, the callback
            // returns before marking anything bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null) return;

            audioBound = true;

            refreshPlayerUi();

            if (Podcast39677_Episode.this.playlist != null) {

                // Get the playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();

                // Reconciles this activity's playlist with the service's. An empty service takes
                // this playlist. An equal one replaces the activity's copy. A different one is
                // left alone while preparing, playing or paused, and replaced otherwise.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Let the service know about the current playlist and player type
                    audioService.setPlaylist(Podcast39677_Episode.this.playlist);
                    // 2 is the player type this activity also sends in its START and PLAY intents
                    // and expects back in STATE_CHANGED broadcasts, so these values must stay in
                    // step.
                    audioService.playerType = 2;
                } else if (Podcast39677_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on the activity reads indexes and state from the same Playlist
                    // instance the service updates.
                    Podcast39677_Episode.this.playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // The playlist of the show is different from the one in the service
                    // and the service is currently playing; don't do anything
                } else {
                    // The playlist of the show is different from the one in the service
                    // and the service is not playing, so it's OK to replace the playlist
                    // with the one for the current show

                    // Reset the player type and the playlist
                    audioService.setPlaylist(Podcast39677_Episode.this.playlist);
                    audioService.playerType = 2;
                }

                // Update the options menu, because whether audio is currently playing
                // could have changed, so the "go to current track" menu item status
                // might need updating
                supportInvalidateOptionsMenu();

                // The labelled block lets the null check on the displayed item leave early with
                // break sync. When the playlist's current index is the displayed track, the
                // service is paused and both items match, the blinking time display is stopped so
                // the paused time stays still.
                sync:
                if (audioService != null) {
                    if (Podcast39677_Episode.this.playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem displayedItem = Podcast39677_Episode.this.playlist.getCurrentItem();

                        if (displayedItem == null) break sync;

                        AudioItem playingItem = audioService.getCurrentItem();

                        if (displayedItem.isSameAs(playingItem)) {
                            // The displayed track is the paused one
                            stopPulse();
                        }
                    }
                }
            } else {
                // Get the playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();

                // With no playlist of its own, the activity adopts the service's non-empty
                // playlist. This happens only when that playlist was started with player type 2
                // and names this activity, either as the exact class name or by containing its
                // prefix.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // Check the player type
                    if (audioService.getPlayerType() == 2) {
                        // Get the current activity class name
                        String currentActivityClassName = getClass().getName();

                        if (currentActivityClassName.equals(servicePlaylist.activityClassName) ||
                                currentActivityClassName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;

                            // Show the current playing track
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // cacheBound is set before the null check, so onStop still unbinds this connection
            // even when the service reference came back empty.
            cacheBound = true;

            if (audioCacheService == null) return;

            // Uses the same two cache file names as the repeat in onStart and the check in the
            // LOADED broadcast handler; change them together.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39677_cache.dat");

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    // Update the cache status display
                    updateCacheStatus(item.uri);

                    boolean samePlaylist =
                            audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;

                    // Stored progress is shown only when the service is not already on this
                    // playlist and track. Otherwise refreshPlayerUi shows the live position, and
                    // this must not overwrite it.
                    if (audioService == null || !samePlaylist) {
                        // Update the playback position display
                        updateProgress(item.uri);
                    }
                }

                // Update the status of the control menu items
                updateMenuItems();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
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
        return getString(R.string.Podcast39677_activity_title);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // Load the ad
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * A bgColor of -1 leaves the header and controls backgrounds unchanged. fgColor is passed on,
     * where -1 means take the theme's accent.
     */
    @Override
    protected final void applyThemeColors(int bgColor, int fgColor) {
        if (bgColor != -1) {
            // Set the background color of the music controls
            backgroundColor = bgColor;

            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }

            final LinearLayout episodeHeader =
                    (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(backgroundColor);
            }
        }

        // Apply text color
        applyColors(fgColor);
    }

    @Override
    protected final boolean shouldShowAds() {
        return AD_CONFIG.isAllowed(this, "none");
    }

    /**
     * Tints play and pause and colours the time, status, track and date texts with the accent. A
     * value of -1 reads the toolbar_theme attribute; if that does not resolve, accentColor keeps
     * its previous value.
     */
    private void applyColors(int appTheme) {
        // Set the accent color (used for various controls)
        if (appTheme != -1) {
            // Set a custom accent color
            accentColor = appTheme;
        } else {
            // Get the default accent color resource ID
            int accentColorAttrRes = ThemeUtils.resolveAttribute(
                    this, R.attr.toolbar_theme);

            // Theme attribute resolved?
            if (accentColorAttrRes != 0) {
                // Get the accent color from the theme data
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, accentColorAttrRes));
            }
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * The service is started so it keeps running on its own. Binding follows only when not yet
     * bound; otherwise the UI is refreshed at once, since no connect callback will come.
     */
    private void startPlayback(Intent intent) {
        // Start the audio service
        startService(intent);

        // Bind to the audio service if not already bound
        if (!audioBound) {
            audioBindPending = true;

            // Bind to the audio service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the navigation title
        setActivityTitle(R.string.Podcast39677_activity_title);

        // Set the layout resource for inflation
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID keeps the id given in the inflated layout instead of overriding it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);

            // Set the ID for the root view
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                // Make sure the view stub is not visible
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups run after inflate() so views from the inflated layout can be found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        if (uiTheme == -1) {
            uiTheme = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39677");
        }

        // Only the index is restored here; playlist is still null at this point, so onStart shows
        // the track.
        if (savedInstanceState != null) {
            // Restore the track index
            trackIndex = savedInstanceState.getInt("Track");

            // Check the playlist
            if (playlist != null && trackIndex != -1) {
                // Show the track at the specified index
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Get the intent that requested the show
            Intent intent = getIntent();

            if (intent != null) {
                // Get the track index from the intent
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Retrieve the last loaded playlist
                playlist = Podcast39677_PlaylistManager.getCurrentPlaylist();

                // Show the track at the specified index
                showTrack(trackIndex);
            }
        }

        // Load the ad
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Set play/pause controls to adjust stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default text color
        applyColors(-1);
    }

    /**
     * Builds the context menu for the play, pause and buttons views. It needs both the cache
     * service and a playlist; without them only the header title is set. Item ids 11 to 19 must
     * match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null) return;
        if (playlist == null) return;

        // Get the audio item
        AudioItem item = playlist.getItem(trackIndex);

        // Download choices appear only for a downloadable track with no local copy yet. Other
        // tracks go to the play, pause and stop branches below.
        if (item != null && item.isDownloadable() &&
                !audioCacheService.hasLocalFile(getCurrentFileUri())) {
            if (DOWNLOADS_ENABLED && isDownloadable(getCurrentFileUri())) {
                // Add download and play option
                addMenuItem(menu, 11,
                        R.string.audio_context_menu_download_and_play);

                // Add download option
                addMenuItem(menu, 12,
                        R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri())) {
                // Add cancel download option
                addMenuItem(menu, 13,
                        R.string.audio_context_menu_cancel_download);
            }

            // Get the cache status of the current track
            CacheItem.CacheStatus status = getCacheStatus(getCurrentFileUri());

            // Show the stream option if the status is not STREAMING, DOWNLOADING, DOWNLOADED,
            // PLAYING or PAUSED
            boolean showStreamOption =
                    audioCacheService != null &&
                            status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;

            if (showStreamOption) {
                // Add stream option
                addMenuItem(menu, 14,
                        R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                // Add pause option
                addMenuItem(menu, 16,
                        R.string.audio_context_menu_pause);
            }

            // Playing the current track?
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                // Add stop option
                addMenuItem(menu, 17,
                        R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // Player is not active
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                // Add play option
                addMenuItem(menu, 15,
                        R.string.audio_context_menu_play);
            }
        } else {
            // Player is active

            // Currently playing the current track?
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                // Add play option
                addMenuItem(menu, 15,
                        R.string.audio_context_menu_play);
            }

            // Playing the current track?
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                // Add pause option
                addMenuItem(menu, 16,
                        R.string.audio_context_menu_pause);
            }

            // Playing the current track?
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                // Add stop option
                addMenuItem(menu, 17,
                        R.string.audio_context_menu_stop);
            }
        }

        // The current progress position is not at the beginning?
        if (seekBar != null && seekBar.getProgress() > 0) {
            // Add rewind option
            addMenuItem(menu, 18,
                    R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
            // Add delete option
            addMenuItem(menu, 19,
                    R.string.audio_context_menu_delete);
        }
    }

    /**
     * Skips ids that are already present, so repeated calls for the same id add only one entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Handles the context menu ids added in onCreateContextMenu; any other id goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist == null) return true;

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem == null) return true;

                // A fresh request code keeps this PendingIntent from being matched with an earlier
                // one built from an equal intent, so each download keeps its own autoplay target.
                int autoplayCode = RequestCodes.next();

                PendingIntent autoplayIntent = Podcast39677.createPlayPendingIntent(
                        this, playlist, trackIndex, audioItem.title, autoplayCode);

                // Uses the bound service directly. Otherwise the same request goes out as a
                // DOWNLOAD intent that starts the cache service, which also works before the
                // binding completes.
                if (audioCacheService != null) {
                    audioCacheService.startDownloadWithAutoplay(
                            getCurrentFileUri(), false, true, autoplayIntent);
                } else {
                    // Create an intent for downloading the audio file
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // Start the download service
                    startService(intent);
                }

                // Cases that break instead of returning (download and play, stream, play) reach
                // the Play analytics event after the switch; all others return directly.
                break;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                    return true;
                }

                // Create an intent for downloading the audio file
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                // Start the download service
                startService(intent);
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14: // Stream
                play(PlayMode.STREAM);
                break;
            case 15: // Play
                play(playerType);

                break;
            case 16: // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            case 17: // Stop
                if (isPlayingPlaylist()) {
                    // Stop playing the podcast
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            // Rewind seeks the service whenever it holds this playlist, even if it is on another
            // track, and resets the stored progress of the playlist's current item. The seek bar
            // is reset only when the displayed track is the playing one.
            case 18: // Rewind
                if (isPlayingPlaylist()) {
                    // Tell the audio service to seek to the beginning of the track
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem activeItem = playlist.getCurrentItem();

                        if (activeItem != null) {
                            // Set the progress to start of the track as well
                            audioCacheService.setProgress(activeItem.uri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingCurrentTrack()) {
                        // Reset the seek bar
                        seekBar.setProgress(0);

                        // Update the current time display to "0:00"
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    // Create an intent for deleting the audio file
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    // Start the download service
                    startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Log an analytics event
        Analytics.logEvent("Podcast Episode", "Play", "Podcast39677");

        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get a reference to the "go to current track" menu item
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            // Show the share menu item
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // Always show the item as an action
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    // Always show the item as an action
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Don't show the share menu item
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The go-to item is visible only when the service holds this playlist and the playlist's
     * current index is set and differs from the displayed track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Is the "go to current track" menu item available?
        if (gotoTrackItem != null) {
            // Is the playlist attached and reachable?
            if (playlist != null && audioService != null) {
                // The saved playlist is the same playlist as the one playing in the service?
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Get the current track
                int currentTrackIndex = playlist.getCurrentIndex();

                // The current track is valid and not the displayed one?
                boolean currentTrackPlaying =
                        currentTrackIndex != -1 && currentTrackIndex != trackIndex;

                // Show the "go to current track" menu item?
                gotoTrackItem.setVisible(samePlaylist && currentTrackPlaying);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete can be shown only with downloads enabled, a bound cache
        // service and a playlist; otherwise all three are hidden.
        if (DOWNLOADS_ENABLED && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();

            // Get the audio item
            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadTrack = item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(
                        downloadTrack && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(
                        downloadTrack && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() &&
                        audioCacheService.hasLocalFile(getCurrentFileUri()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    // Create an intent for deleting the audio file
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    // Start the download service
                    startService(intent);
                }

                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    // Start the download service
                    startService(intent);
                }

                return true;
            case R.id.goto_current_track:
                // Is the saved playlist attached and reachable?
                if (playlist != null) {
                    // Get the current track
                    int currentTrackIndex = playlist.getCurrentIndex();

                    // The current track is valid?
                    if (currentTrackIndex != -1) {
                        // Show the current track
                        showTrack(currentTrackIndex);
                    } else {
                        // Tell the user that there is no current track
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Tell the user that the saved playlist could not be determined
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                // Start the preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    // Tell the audio service to seek to the beginning of the track
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem activeItem = playlist.getCurrentItem();

                        if (activeItem != null) {
                            // Set the progress to start of the track as well
                            audioCacheService.setProgress(activeItem.uri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingCurrentTrack()) {
                        // Reset the seek bar
                        seekBar.setProgress(0);

                        // Update the current time display to "0:00"
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.share:
                // Builds the shared text as the title, an optional parenthesised suffix, a space
                // and the stream URI. With artist, album and date present it reads like "Title
                // (Artist, Album, <date>) uri". With only a date, the date follows the parenthesis
                // without a comma. A date DateParser cannot parse is left out.
                String body = "";

                // Get the title of this activity
                String subject = getTitle().toString();

                // Is the saved playlist attached and reachable?
                if (playlist != null) {
                    // Get the audio attributes
                    audioItem = playlist.getItem(trackIndex);

                    // Has a track index been specified?
                    if (audioItem != null) {
                        String title = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        // Has the artist tag been specified?
                        boolean hasArtist = (artist != null && artist.length() > 0);

                        // Has the album tag been specified?
                        boolean hasAlbum = (album != null && album.length() > 0);

                        // Has the date string been specified?
                        boolean hasDate = (date != null && date.length() > 0);

                        // Either the artist, album or date has been specified?
                        if (hasArtist || hasAlbum || hasDate) {
                            // Add open parentheses to the title
                            String text = title + " (";

                            if (hasArtist) {
                                // Append the artist
                                text += artist;

                                // Has the album tag been specified?
                                if (hasAlbum) {
                                    text += ", " + album;
                                }

                                // Has the date string been specified?
                                if (hasDate) {
                                    // Parse the date string
                                    Date d = DateParser.parse(date);

                                    if (d != null) {
                                        // Append the date string
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                // Append the album tag
                                text += album;

                                // Has the date string been specified?
                                if (hasDate) {
                                    // Parse the date string
                                    Date d = DateParser.parse(date);

                                    if (d != null) {
                                        // Append the date string
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // Parse the date string
                                Date d = DateParser.parse(date);

                                if (d != null) {
                                    // Append the date string
                                    text += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            // Append the closing parentheses to the title
                            title = text + ")";
                        }

                        body = title + " ";

                        // Append the stream URI
                        body += audioItem.uri;
                    }

                    subject = body;
                }

                // Initialize the share intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped by the listening_to string resource, with subject as its
                // argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);
                return true;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    // Stop playing the podcast
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only the track index survives recreation, under the key "Track"; onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track index
        savedInstanceState.putInt("Track", trackIndex);
    }


    /**
     * Called when an intent reaches this existing instance. The manager's playlist replaces the
     * current one only when it is non-null. The track is shown only when the intent carries a
     * TRACK_INDEX other than -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Associate the new intent with this activity
            setIntent(intent);

            // Try retrieving the new playing playlist from the playlist manager
            Playlist list = Podcast39677_PlaylistManager.getCurrentPlaylist();

            if (list != null) {
                // Use the playlist in the playlist manager
                playlist = list;
            }

            // Get the track index
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                // Show the track at the specified index
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Binding, cache selection and all three receivers are set up here and torn down in onStop, so
     * each start pairs with one stop. The player type preference is read on every start, so a
     * change made in PodcastPreferences applies on return.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Use the playlist if it has already been created
        if (playlist == null) {
            playlist = Podcast39677_PlaylistManager.getCurrentPlaylist();
        }

        // Check the playlist
        if (playlist != null) {
            // A restored or earlier trackIndex takes precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                // Show the track at the specified index
                showTrack(trackIndex);
            } else {
                // Get the intent that requested the show
                Intent intent = getIntent();

                if (intent != null) {
                    // Get the track index from the intent
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        // Show the track at the specified index
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Get the podcast player type preference
        playerType = PodcastPreferences.getPlayMode(this);

        // Are we not already bound or pending binding?
        if (!audioBound && !audioBindPending) {
            // The pending flag is set before bindService so a second onStart before
            // onServiceConnected does not bind again.
            audioBindPending = true;

            // Create the intent for starting the audio service
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // Bind to the audio service
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Are we not already bound or pending binding?
        if (!cacheBound && !cacheBindPending) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, until it is stopped. BIND_IMPORTANT asks the system to treat it as
            // important to this client while bound.
            cacheBindPending = true;

            // Create the intent for starting the audio cache service
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // Start the service
            startService(intent);

            // Bind to the audio cache service
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // While already bound, onServiceConnected does not run again, so the cache files are
            // selected here instead.
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39677_cache.dat");
            }
        }

        // Receivers are created and registered only when absent. onStop unregisters them and sets
        // them to null, so each start registers every receiver once.
        if (audioReceiver == null) {
            // Create an intent filter for playback messages from the service
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the audio service receiver
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                // Register the receiver with the broadcast manager
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            // Create an intent filter for messages from the download service
            IntentFilter downloadFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");

            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");

            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the file downloader service receiver
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                // Register the receiver with the broadcast manager
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            // Create an intent filter for messages from the audio cache service
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the audio cache service receiver
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                // Register the receiver with the broadcast manager
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Try refreshing the player UI
        refreshPlayerUi();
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
     * Requests the cache save first, while audioCacheService is still set, then unbinds both
     * services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Request a cache save operation
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding clears the flags and the service reference together, so later calls see the
        // activity as unbound.
        if (audioBound) {
            // Unbind from the service
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;

            audioService = null;
        }

        if (cacheBound) {
            // Unbind from the audio cache service
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;

            audioCacheService = null;
        }

        if (audioReceiver != null) {
            // Unregister the broadcast receiver
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            // Unregister the broadcast receiver
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            // Unregister the broadcast receiver
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so later lookups go through findViewById again.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        stopPulse();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finish the activity
        finish();

        // Call the base implementation
        super.onBackPressed();
    }

    private CacheItem.CacheStatus getCacheStatus(String uri) {
        return audioCacheService != null ?
                audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Null or empty URIs never match, so with no track shown the result is always false.
     */
    private boolean isCurrentTrack(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Queued counts as in progress here; isDownloading below accepts only DOWNLOADING. Both return
     * false while the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A new download is allowed unless the track is queued, downloading, downloaded or playing;
     * NONE, STREAMING, PAUSED and the rest allow it. Returns false while the cache service is not
     * bound.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Receives FileDownloader broadcasts and reacts only to those whose FROM_URI equals the
     * displayed track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the download progress parameters
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long downloaded = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);

                    long total = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

                    // With a known total, the message shows the downloaded amount of the total and
                    // the progress bar is scaled. With an unknown total only the byte count is
                    // shown and the bar is left as it is.
                    if (total > 0) {
                        // Transform the percentage downloaded into a message for the user
                        String status = TimeFormatter.formatProgress(context, downloaded, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));

                        // Set the status message
                        setStatusMessage(status);

                        final int existing = TimeFormatter.toProgressUnits(downloaded);
                        final int max = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(existing);
                            // The bar hides itself once the formatted downloaded size reaches the
                            // formatted total.
                            downloadProgress.setVisibility(existing < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Transform the size downloaded into a message for the user
                        String status = TimeFormatter.formatProgress(context,
                                downloaded, context.getString(R.string.downloading_x_bytesize));

                        // Set the status message
                        setStatusMessage(status);
                    }

                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // Set the status text
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    // The error message is defined?
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Transform the error message into a message for the user
                        String message = context.getString(R.string.error_message, errorMessage);

                        // Set the status message
                        setStatusMessage(message);
                    } else {
                        // Set the status text
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        // Hide the download progress view
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Receives AudioCache broadcasts. Every branch except LOADED acts only when the URI extra
     * equals the displayed track. STATUS_CHANGE carries the URI in the FILE extra; the others use
     * FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Is this a load message for the current podcast cache?
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast39677_cache.dat"))) {
                    // Update the status of the control menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // Update the status of the control menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();

                    // Update the status of the control menu items
                    updateMenuItems();

                    // Set the status for the current track
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;

                    if (audioCacheService != null && playlist != null) {
                        // Get the current playback position
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

                        // When a service is on this track, DOWNLOADED is recorded along with its current
                        // position. -1 stands for no service on this track, and then only the status is
                        // stored.
                        if (position != -1) {
                            // Set the playback position and downloaded status
                            audioCacheService.setProgressWithStatus(uri, position, status);
                        } else {
                            // Set the downloaded status
                            audioCacheService.setStatus(uri, status);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Reset the current status text after a delay
                    if (handler != null) {
                        // After 4.5 s the status line falls back to the live state: Playing or
                        // Paused from the service, otherwise the cache status of the displayed
                        // track. The handler was created with the activity on the main thread, so
                        // the runnable runs there.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Audio service instance exists?
                                if (audioService != null) {
                                    // Current track playing?
                                    if (audioService.isPlaying()) {
                                        // Set the status text to "Playing"
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        // Set the status text to "Paused"
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheStatus status =
                                                audioCacheService.getStatus(getCurrentFileUri());

                                        // Set the status text to the cache item status
                                        setStatusText(status);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheItem.CacheStatus status =
                                            audioCacheService.getStatus(getCurrentFileUri());

                                    // Set the status text to the cache item status
                                    setStatusText(status);
                                }

                                // Update the status of the control menu items
                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    // Display a message for the user
                    Toast.makeText(Podcast39677_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    // The error message is defined?
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Transform the error message into a message for the user
                        String message = context.getString(R.string.error_message, errorMessage);

                        // Set the status message
                        setStatusMessage(message);
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Does the URI match the active track?
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusName != null) {
                        // statusName must be a CacheStatus constant name; Enum.valueOf throws
                        // IllegalArgumentException for any other string.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);

                        setStatusText(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Redraws the seek bar and times and reattaches the seek listener. It needs the seek bar and a
     * bound audio service; without either it returns and leaves the controls as they are. The seek
     * bar is looked up again each time because onStop clears the field.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;
        if (audioService == null) return;

        boolean samePlaylist =
                playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());

        boolean sameTrack =
                samePlaylist &&
                        audioService.trackIndex == trackIndex;

        // Live values come from the service only when it is prepared and on this playlist and
        // track; otherwise the cached position is shown. While playing, progressUpdater starts one
        // second later and then keeps itself going.
        if (audioService.isPrepared() && sameTrack) {
            // Set the maximum value of the seek bar
            seekBar.setMax(audioService.getDuration());

            String timeString;

            int position = audioService.getPosition();

            if (position > 0) {
                seekBar.setProgress(position);

                timeString = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }

            setCurrentTime(timeString);

            int duration = audioService.getDuration();

            // Set the total time string
            timeString = duration > 0 ? TimeFormatter.format(duration) : "0:00";
            setTotalTime(timeString);

            // Is media already playing?
            if (audioService.isPlaying()) {
                // Update the seek bar one second from now
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Without a bound cache service or an item, the bar goes to 0. The total time is left
            // untouched on this path.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

            if (audioCacheService != null && item != null) {
                int cacheProgress = audioCacheService.getProgress(item.uri);

                String timeString;

                // Position known?
                if (cacheProgress > 0) {
                    // Set the seek bar progress
                    seekBar.setProgress(cacheProgress);

                    timeString = TimeFormatter.format(cacheProgress);
                } else {
                    // Reset the seek bar progress
                    seekBar.setProgress(0);

                    timeString = "0:00";
                }

                // Set the current playback position time
                setCurrentTime(timeString);
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the previous one on each refresh.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(
                    SeekBar seekBar, int progress, boolean fromUser) {
                // The change originated with the user?
                if (fromUser && audioService != null) {
                    boolean samePlaylist =
                            playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean sameTrack =
                            samePlaylist &&
                                    audioService.trackIndex == trackIndex;

                    // User drags seek the service only when it is on the displayed track. In every
                    // case the position is stored for the displayed track, and play() later passes
                    // it as SEEK_TO via getSeekPosition.
                    if (sameTrack) {
                        // Set the current track position
                        audioService.seekTo(progress);
                    }

                    // Set the current time
                    setCurrentTime(TimeFormatter.format(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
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

        // Is playback in progress?
        boolean playing = audioService.isPlaying() && sameTrack;

        // The pause button is shown only when the service is playing the displayed track.
        setPlayButtonState(playing);
    }

    private boolean isCurrentTrackSelected() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause, and makes a tap on the buttons area do the opposite of
     * the current state.
     */
    private void setPlayButtonState(boolean playing) {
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
     * Blinking needs the current-time view, which setCurrentTime looks up; the view is made
     * visible as blinking starts.
     */
    private void startPulse() {
        if (pulser != null && currentTimeView != null) {
            pulser.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopPulse() {
        if (pulser != null) {
            pulser.stop();
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible.
     */
    private BlinkTimer pulser = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(pulseVisible ? View.VISIBLE : View.INVISIBLE);
                pulseVisible = !pulseVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar once a second. It reposts itself only while playing, so after a pause
     * it runs once more and stops. It also stops once onStop clears seekBar or the audio service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                if (isPlayingCurrentTrack()) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Keep updating once a second while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state and player type
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // The local playerType shadows the activity field and holds the broadcast's value,
                // 0 when missing. The UI follows the broadcast only for player type 2, and only
                // when the displayed track is also the playlist's current item. Any other
                // broadcast resets the controls to not playing.
                int playerType = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // Get the current audio item
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Is the playback handled by a podcast player and is it the displayed track?
                boolean updateUiState = playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem());

                // Update the UI state or not?
                if (updateUiState) {
                    // Get the state enum
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);

                    // state must name a PlaybackState constant; Enum.valueOf throws for null or
                    // for any other string.
                    setPlayButtonState(playbackState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus status;

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlayerUi();
                        startPulse();

                        // Find the status
                        status = findStatus(
                                getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);

                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopPulse();

                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();

                        startPulse();

                        // Find the status
                        status = findStatus(
                                getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                    } else {
                        if (playbackState == AudioService.PlaybackState.Preparing) {
                            startPulse();

                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);

                                if (item != null && item.isDownloadable()) {
                                    if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // Preparing and any other state return here, so neither the status text
                        // nor the go-to menu item is updated. The buffering text appears only for
                        // a downloadable track with no local copy.
                        return;
                    }

                    // Set the text of the status text view
                    setStatusText(status);

                    // The go-to menu item is reconsidered only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    // A broadcast for another player type or track means the displayed track is
                    // not playing, so its progress and play button are reset.
                    resetProgress();

                    setPlayButtonState(false);

                    startPulse();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the URI of the audio file and track position
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Position updates for other URIs are ignored, and so are all of them while no
                // track is shown.
                if (isCurrentTrack(uri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);

                        // Update the current time
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED falls through with no action.
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                    // Position changed?
                    if (isPlayingPlaylist() && position != trackIndex) {
                        // Update the current track text field
                        showTrack(position);
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                    if (audioService != null) {
                        // Display the error status
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Cache status wins over the playback default unless it is NONE or no cache service is bound.
     * For example, a DOWNLOADED track that starts playing shows DOWNLOADED, while a NONE track
     * shows PLAYING.
     */
    private CacheItem.CacheStatus findStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        // Get the cache item status
        CacheItem.CacheStatus status = audioCacheService != null ?
                audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;

        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }

        return status;
    }

    /**
     * Plays the displayed track and does nothing without a playlist or with an invalid index. The
     * paths are tried in order. A local or downloaded item plays at once. A downloadable item with
     * a cached file plays that file. In STREAM mode the item streams. Otherwise it is downloaded
     * with startDownload(uri, true). Each path first stores the seek bar position as the item's
     * progress so playback can start from it.
     */
    private void play(PlayMode playerType) {
        // Do we have a valid playlist and track index?
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // Is the service bound?
            if (audioService != null) {
                // Let the service know about the current playlist and player type
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
                // the right list; this can only happen once bound.
                audioService.setActive(true);
            }

            // Get the audio item
            AudioItem item = playlist.getItem(trackIndex);

            if (item == null) return;

            // This path needs no cache service; the seek position is stored only if one is bound.
            if (item.isLocalFile() || item.isAsset()) {
                // Create the intent for playing the stream
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);

                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                // Get the current track seek progress position if any
                int seekTo = getSeekPosition();

                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekTo);
                }

                // Set the status of the item to playing
                setStatusText(CacheItem.CacheStatus.PLAYING);

                startPlayback(intent);
            } else if (!item.isLiveStream() && item.isDownloadable()) {
                if (audioCacheService != null) {
                    // Everything inside this branch uses audioCacheService without further checks,
                    // because the enclosing test guarantees it is bound.
                    if (audioCacheService.hasLocalFile(item.uri)) {
                        // Create the intent for playing the stream
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        // Get the current track seek progress position if any
                        int seekTo = getSeekPosition();

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                        audioCacheService.setProgress(item.uri, seekTo);

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

                        // STREAMING is shown instead of PLAYING when the service is already
                        // streaming this same track.
                        if (audioService != null &&
                                isCurrentTrack(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        }

                        // Set the status of the item
                        setStatusText(status);

                        startPlayback(intent);

                        return;
                    } else if (playerType == PlayMode.STREAM) {
                        // Create the intent for playing the stream
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        // Get the current track seek progress position if any
                        int seekTo = getSeekPosition();

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                        audioCacheService.setProgress(item.uri, seekTo);

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;

                        // PLAYING is shown instead of STREAMING when the service is already
                        // playing this track from a local file.
                        if (audioService != null &&
                                isCurrentTrack(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingLocalFile()) {
                            status = CacheItem.CacheStatus.PLAYING;
                        }

                        // Set the status of the item
                        setStatusText(status);

                        startPlayback(intent);

                        return;
                    } else {
                        // Download the track and play when downloaded
                        if (isDownloadable(item.uri)) {
                            // Is there a valid URI defined?
                            if (item.uri != null && item.uri.length() > 0) {
                                // External storage available?
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Get the current track seek progress position if any
                                    int seekTo = getSeekPosition();

                                    // The position is stored before the download is requested, as
                                    // in the other paths.
                                    audioCacheService.setProgress(item.uri, seekTo);

                                    // Download the file and start playback
                                    if (!audioCacheService.startDownload(item.uri, true)) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 0 when the seek bar is not available, which means playing from the start.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();

        return seekBar != null ? seekBar.getProgress() : 0;
    }

    /**
     * Acts only when the service is on the displayed track. The cache is marked PAUSED before the
     * PAUSE intent goes out.
     */
    private void pausePlayback() {
        // Is the current track playing?
        if (isPlayingCurrentTrack()) {
            String uri = getCurrentFileUri();

            // Do we have an audio cache object?
            if (audioCacheService != null) {
                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
            }

            // Pause the current track
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Update the current time display to "0:00"
        setCurrentTime("0:00");
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, including -1. The URI checks
     * in the receivers reject empty strings, so "" never matches a broadcast.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            // Set the text
            statusView.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the line; every other status shows its label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                // Set the text
                statusView.setText("");
            } else {
                // Set the text
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows the go-to item only while the service is on this playlist and the playlist's current
     * track differs from the displayed one. The menu is invalidated only on an actual change.
     */
    private void updateGotoMenu() {
        // Is the "go to current track" menu item available?
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();

            boolean shouldShow = audioService != null && trackIndex != -1 &&
                    isPlayingPlaylist() && !isCurrentTrackSelected();

            if (visible != shouldShow) {
                // Show the "go to current track" menu item
                gotoTrackItem.setVisible(shouldShow);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings download, cancel and delete visibility in line with the cache state. The menu is
     * invalidated once, and only if something changed.
     */
    private void updateMenuItems() {
        boolean update = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();

            // Get the audio item
            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadTrack = item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();

                boolean shouldShow = downloadTrack && isDownloadable(uri);

                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();

                boolean shouldShow = downloadTrack && isDownloading(uri);

                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();

                boolean shouldShow = item != null && item.isDownloadable() &&
                        audioCacheService.hasLocalFile(getCurrentFileUri());

                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    update = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);

            // Position known?
            if (progress > 0) {
                // Only positive stored positions reach this point; 0 or less resets the seek bar
                // and time to the start below.
                SeekBar seekBar = getSeekBar();

                if (seekBar != null) {
                    // Set the seek bar progress
                    seekBar.setProgress(progress);

                    // Set the current playback position
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            // Get the cache item status
            CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(uri);

            // Set the text of the status text view
            setStatusText(currentStatus);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Displays the item at index and makes it the current trackIndex. With no playlist or no item
     * at that index, everything stays unchanged, including trackIndex.
     */
    private void showTrack(int index) {
        // Do we have a valid playlist?
        if (playlist != null) {
            // Get the requested audio item
            AudioItem item = playlist.getItem(index);

            // Does the requested audio item exist?
            if (item != null) {
                trackIndex = index;

                // Get the title of the track
                String title = item.title;

                // Get the description of the track
                String description = item.description;

                // Get the date of the track
                String dateString = "";
                // Parsable dates show as relative spans at minute resolution; an unparsable date
                // is shown as its raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateString =
                                DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                        DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                        .toString();
                    } else {
                        dateString = item.date;
                    }
                }

                // Set the title
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);

                // Show the track position?
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: index 0 in a list of 12 passes 1 and 12 to
                    // x_of_y.
                    String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    // Set the text and show the text view
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the text view
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);

                // Show the date?
                if (dateString != null && dateString.length() > 0) {
                    // Set the date string and show the text view
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the text view
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(description != null ? description :
                            getString(R.string.no_description));
                }

                // Get the artist
                String artist = "";

                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                // Has an artist been specified?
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

                updateCacheStatus(item.uri);

                CacheItem.CacheStatus status = getCacheStatus(item.uri);
                // The download bar stays visible only while this track is downloading, so
                // switching tracks hides a bar left from another one.
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration known?
                if (item.duration > 0) {
                    // Set the total playback duration
                    String timeString = TimeFormatter.formatSeconds(item.duration);

                    setTotalTime(timeString);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        // item.duration is multiplied by 1000 for the seek bar maximum, e.g. 90
                        // becomes 90000. The int product overflows for durations above 2,147,483.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateProgress(item.uri);

                // Update the "go to current track" menu item
                updateGotoMenu();

                // Update the status of menu items
                updateMenuItems();

                syncPlayerState();

                String themeString =
                        AppUtils.getActivityName(this, uiTheme);
                String category =
                        "Podcast (" + themeString + ")";
                Analytics.logEvent(category, "Show Track", title);
            }
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling using the state read directly from the service. Does
     * nothing while unbound.
     */
    private void syncPlayerState() {
        // The audio service instance is not null?
        if (audioService != null) {
            // Set the state of the play button
            setPlayButtonState(audioService.isPlaying());

            CacheItem.CacheStatus status;

            // Get the state from the audio service
            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                refreshPlayerUi();
                startPulse();

                // Find the status
                status = findStatus(
                        getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);

            } else if (state == AudioService.PlaybackState.Paused) {
                stopPulse();

                status = CacheItem.CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();

                startPulse();

                // Find the status
                status = findStatus(
                        getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    startPulse();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null && item.isDownloadable()) {
                            if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Preparing and other states return without setting the status text.
                return;
            }

            // Set the text of the status text view
            setStatusText(status);
        }
    }
}
