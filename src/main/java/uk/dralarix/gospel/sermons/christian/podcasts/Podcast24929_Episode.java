/*
 * Shows one episode of a podcast playlist and drives its playback and offline download. Track
 * details come from a Playlist taken from Podcast24929_PlaylistManager or adopted from
 * AudioService. Playback and cache commands go to AudioService and AudioCacheService, through the
 * bound instances when connected or through startService intents otherwise. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so service broadcasts reach this page only between those two calls. loadTrack fills the page for
 * trackIndex, and the seek bar, status text, play/pause buttons and menu items then follow service
 * state and broadcasts matched against the track's URI.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Episode screen for one track of the current playlist. Most handlers check audioService and
 * audioCacheService for null first, because both are set only while bound (between
 * onServiceConnected and onStop or onServiceDisconnected). The code falls back to startService
 * intents, or does nothing, when a service is not bound.
 */
public class Podcast24929_Episode extends AndromoActivity {

    /**
     * Activity index looked up once in onCreate. -1 means not yet resolved. loadTrack uses it to
     * name the screen in its analytics event.
     */
    int colorTheme = -1;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen. -1 means none. It is changed only by loadTrack
     * (when the index has an item) and by state restore in onCreate. getCurrentFileUri, and
     * therefore every broadcast match, depends on it.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Static, so the setting is shared by every instance of this activity. When false,
     * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu
     * leaves out the two download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Play mode used by the play button and the context menu "play" entry. onStart reloads it from
     * PodcastPreferences on every start, so a change made on the preferences screen applies on
     * return.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when bindService has been called but onServiceConnected has not yet run. It stops
     * onStart from issuing a second bind while one is pending. onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same pending-bind guard as serviceBindRequested, here for the cache service.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;

    /**
     * Static gate shared by all instances. shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdGate licenseChecker = new AndromoActivity.AdGate();
    /**
     * Handler created with the activity, so it posts to the thread that built it. The DELETED
     * handler uses it to restore the status text after a delay.
     */
    private final Handler uiHandler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private int backgroundColor;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private FileDownloaderReceiver downloaderReceiver;
    private ProgressBar downloadProgress;

    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Next visibility the blink tick will apply to the current-time text. It is flipped on every
     * tick.
     */
    private boolean timeVisible;
    /**
     * Each tick alternates the current-time text between visible and invisible, starting with
     * whatever timeVisible holds. startBlink and stopBlink start and stop the timer as the
     * playback state changes. onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Tint for the controls and header texts. applyTint replaces it unless white is passed and the
     * toolbar theme attribute is missing, in which case the previous value stays.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Colours the play and pause icons with SRC_IN and sets the text colour of the five header and
     * time texts. White is the "no override" value: it takes the text colour of the theme named by
     * R.attr.toolbar_theme instead. Any view missing from the layout is skipped.
     */
    private void applyTint(int color) {
        // Check for overriding color
        if (color == Color.WHITE) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            tintColor = color;
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    @Override
    protected void applyThemeColors(int color, int tintColor) {
        if (color != Color.WHITE) {
            backgroundColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        applyTint(tintColor);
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
        return getString(R.string.Podcast24929_activity_title);
    }

    /**
     * Returns whatever the shared AdGate decides for this activity.
     */
    @Override
    protected boolean shouldShowAds() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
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
     * startService keeps the service running on its own and delivers the PLAY intent. If the
     * service is already bound, the seek bar is refreshed now. Otherwise a bind is requested, and
     * audioConnection.onServiceConnected runs setupSeekBar once it connects.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (serviceBound) {
            setupSeekBar();
        } else {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True only for a non-empty name equal to the URI of the shown track. Because
     * getCurrentFileUri returns an empty string when there is no track, broadcasts never match
     * while nothing is loaded.
     */
    private boolean isCurrentFile(String filename) {

        if (filename != null && filename.length() > 0) {
            String value = getCurrentFileUri();
            if (filename.equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts the shown track in one of three ways. A local file or asset plays directly. A
     * downloadable, non-live item with a cached copy plays from it. A downloadable item without a
     * cached copy streams in STREAM mode, or in the other mode is queued for download if its cache
     * status allows. Each play path passes the seek bar position as SEEK_TO and saves it as the
     * item's progress first.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service is given this playlist and player type 2 before the PLAY intent, so the
            // TRACK_INDEX extra refers to this playlist. When the service is not bound yet, only
            // the intent is sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Local and asset items need no cache lookup, so their status is shown as PLAYING
                // right away.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekTo);
                    showCacheStatus(CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // Shows STREAMING only when the service is already on this same file
                            // and streaming it; otherwise PLAYING, since the cached copy will be
                            // used.
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                    ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            startAudioService(intent);
                        } else {
                            // STREAM mode plays the remote URI without first downloading it.
                            if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                // The inverse of the cached-copy case: PLAYING only if the service
                                // is already playing a local copy of this file, otherwise
                                // STREAMING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startAudioService(intent);
                            } else if (canDownload(item.uri)) {
                                String fileUrl = item.uri;
                                if (fileUrl != null && fileUrl.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // The progress is saved before the download starts, so the
                                        // position survives until playback begins. A false result
                                        // from startDownload is reported with a toast, and nothing
                                        // else is changed.
                                        if (!audioCacheService.startDownload(fileUrl, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Download branch: the item is downloadable and has no local copy yet. An item
                // with a local copy, or one that cannot be downloaded, goes to the branches below
                // that offer plain play.
                if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUri())) {
                    if (downloadEnabled && canDownload(getCurrentFileUri())) {
                        addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String audioName = getCurrentFileUri();
                    boolean canStream = false;
                    CacheStatus cacheStatus;
                    // Streaming is offered only when the cache reports none of the listed busy or
                    // finished statuses. For example QUEUED or CANCELLED gives a stream entry,
                    // while DOWNLOADED or PAUSED does not.
                    if (audioCacheService == null || (cacheStatus = audioCacheService.getStatus(audioName)) == CacheStatus.STREAMING
                            || cacheStatus == CacheStatus.DOWNLOADING || cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING
                            || cacheStatus == CacheStatus.PAUSED) {
                        canStream = false;
                    } else {
                        canStream = true;
                    }

                    if (canStream) {
                        addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService == null) {
                    // Offer to play local file
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind appears only once the seek bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered whenever a local copy exists, whichever branch ran above.
                if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
                    addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * findItem runs before add, so calling this more than once with the same id leaves a single
     * entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu contextMenu, int menuItemId, int title) {
        MenuItem menuItem = contextMenu.findItem(menuItemId);
        if (menuItem == null) {
            contextMenu.add(Menu.NONE, menuItemId, Menu.NONE, title);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }
                // A fresh request code per call keeps this PendingIntent distinct from others
                // built for earlier tracks, since Android treats PendingIntents with the same
                // request code and equal intents as the same one.
                int requestCode = RequestCodes.next();
                PendingIntent playIntent = Podcast24929.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playIntent);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                break;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case 14:
                playEpisode(PlayMode.STREAM);
                break;
            // Plain play uses the user's preferred mode, the same as the play button.
            case 15:
                playEpisode(streamMode);
                break;
            case 16: {
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Rewind only acts when the service holds this playlist. The saved progress reset goes
            // to the playlist's current item, while the seek bar is reset only if the service is
            // on the shown track.
            case 18: {
                if (isServiceOnCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            // Ids not handled here go to the base activity, so its own context entries keep
            // working.
            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24929");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24929_activity_title);

        // The controls come from a ViewStub that is inflated with episode_controls. -1 leaves the
        // inflated view with the id its layout gives it. If inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub inflation, so any of these views supplied by the inflated
        // layout are found. Registering them for a context menu makes a long press open the menu
        // built in onCreateContextMenu.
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

        // Resolved only while still -1, so a value already set is kept.
        if (colorTheme == -1) {
            colorTheme = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24929");
        }

        // The saved index is restored here so that onStart, which loads trackIndex when it is not
        // -1, shows the same track after recreation instead of the intent's track.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
                Playlist currentPlaylist = Podcast24929_PlaylistManager.getCurrentPlaylist();
                playlist = currentPlaylist;
                loadTrack(trackToShow);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // White means "no override", so the initial tint comes from the toolbar theme.
        applyTint(Color.WHITE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current track
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only fetched when missing, so a playlist adopted from the service or from onNewIntent is
        // kept across restarts.
        if (playlist == null) {
            Playlist currentPlaylist = Podcast24929_PlaylistManager.getCurrentPlaylist();
            playlist = currentPlaylist;
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToShow != -1) {
                        loadTrack(trackToShow);
                    }
                }
            }
        }

        streamMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound, not started, here. START plus player type 2 is the bind
        // intent, and a PLAY intent later starts it for real through startAudioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT, so it runs beyond this
        // binding, for example to finish downloads. When already bound, the cache files are
        // reselected and merged directly, the same steps its onServiceConnected takes.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24929_cache.dat");
        }

        // Each receiver is created and registered only if missing. onStop unregisters it and sets
        // it to null, so each start registers exactly one instance.
        if (audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Runs now with whatever is bound. audioConnection calls it again once the audio service
        // connects.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbind below, while audioCacheService may still refer to the bound
        // service.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the lazy lookups find the views again on the next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);

            Playlist currentPlaylist = Podcast24929_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackToShow = newIntent.getIntExtra("TRACK_INDEX", -1);

            if (trackToShow != -1) {
                loadTrack(trackToShow);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentItem.setVisible(false);
            } else {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
        }

        // Without the cache service, without a playlist, or with downloads disabled, all three
        // download items are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String audioName = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(audioName);

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(audioName));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(audioName));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));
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

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(Podcast24929_Episode.this, PodcastPreferences.class));
                return true;
            }
            // Jumps the page to the track the playlist marks as current, or reports by toast that
            // there is none or that no playlist is loaded.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int gotoTrack = playlist.getCurrentIndex();

                    if (gotoTrack != -1) {
                        loadTrack(gotoTrack);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isServiceOnCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.share: {
                // Builds the share text as title, an optional parenthesised "artist, album, date"
                // part, a space and the item URI. For example a title "Sermon" with artist "A", no
                // album and a parsable date gives "Sermon (A, <short date>) <uri>". An unparsable
                // date is left out, and the comma is added only before parts that follow another.
                String audioLink = "";
                String entryTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        entryTitle = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        // The parentheses are added when any of artist, album or date is
                        // non-empty, even if the date alone fails to parse, which leaves "()".
                        if (hasArtist || hasAlbum || hasPubDate) {
                            entryTitle += " (";
                            Date date;
                            if (hasArtist) {
                                entryTitle += artist;
                                if (hasAlbum) {
                                    entryTitle += ", " + album;
                                }
                                if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        entryTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                entryTitle += album;
                                if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        entryTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    entryTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            entryTitle += ")";
                        }
                        // The space separates the title part from the URI in the shared text.
                        entryTitle += " ";
                        audioLink = entryTitle + audioItem.uri;
                    }
                    entryTitle = audioLink;
                }

                // A plain-text ACTION_SEND intent, so the user chooses the receiving app. The text
                // goes into the listening_to format string.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, entryTitle));
                startActivity(sendIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Plays the shown track in the preferred mode and logs a play event. Created once as a field
     * and reused by the play button and the buttons area.
     */
    final class PlayClickListener implements View.OnClickListener {

        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            playEpisode(streamMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24929");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Field initializers run before onCreate, so both listeners exist when onCreate and
     * setPlayPauseVisible attach them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Only has an effect while the cache service is bound; otherwise the status text keeps its
     * current value.
     */
    private void refreshStatus(String audioFileName) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getStatus(audioFileName);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * Falls back to defaultStatus when the cache has nothing to report. For example NONE with
     * default PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED. Without the cache service
     * the default is always used.
     */
    private CacheStatus resolveCacheStatus(String audioFileName, CacheStatus defaultStatus) {
        CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(audioFileName) : CacheStatus.NONE;
        if (cacheStatus == CacheStatus.NONE) {
            cacheStatus = defaultStatus;
        }
        return cacheStatus;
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
     * Sets the three download items' visibility and invalidates the menu only when one of them
     * actually changed, so frequent progress broadcasts do not rebuild the menu each time. Cancel
     * here is shown only for DOWNLOADING. onPrepareOptionsMenu, which runs after an invalidation,
     * also shows it for QUEUED.
     */
    private void updateDownloadMenuItems() {
        boolean needMenuRefresh = false;

        if (audioCacheService != null && playlist != null) {
            String audioName = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(audioName);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = canDownload && canDownload(audioName);
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    needMenuRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = canDownload && isDownloading(audioName);
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needMenuRefresh = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    needMenuRefresh = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needMenuRefresh = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needMenuRefresh = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needMenuRefresh = true;
            }
        }

        if (needMenuRefresh) {
            supportInvalidateOptionsMenu();
        }

    }

    /**
     * DOWNLOADING only. QUEUED counts here as not downloading.
     */
    private boolean isDownloading(String audioName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(audioName);
        return cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * Counts a queued item as in progress too, so it can be cancelled before its transfer begins.
     */
    private boolean isQueuedOrDownloading(String audioName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(audioName);
        return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * False while the cache service is unbound. Otherwise true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String audioName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(audioName);
        return !(cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING || cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING);
    }

    /**
     * True when the bound service holds the same playlist, whichever track it is on.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares against the playlist's own current index, not the service's.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Like isServiceOnCurrentPlaylist, but also requires the service's track index to equal the
     * shown track.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Pauses only when the service is on the shown track of this playlist, so the pause button
     * cannot pause a different track. The cache status is set to PAUSED before the PAUSE intent is
     * sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (audioService.trackIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * NONE stands in for every file while the cache service is not bound.
     */
    private CacheStatus getCacheStatus(String audioName) {
        CacheStatus cacheStatus;

        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(audioName);
        } else {
            cacheStatus = CacheStatus.NONE;
        }

        return cacheStatus;
    }

    /**
     * STOPPED and READY leave the status text empty. Every other status shows its own label.
     */
    private void showCacheStatus(CacheStatus cacheStatus) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            String strStatus;
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                strStatus = "";
            } else {
                strStatus = cacheStatus.getLabel(this);
            }

            statusText.setText(strStatus);
        }

    }

    /**
     * Sets free text such as buffering, deleted or error messages, bypassing the status labels.
     */
    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Restores the cached playback position of a file onto the seek bar, in milliseconds. It is
     * called after the bar's max is set, since SeekBar clamps progress to max.
     */
    private void updateSavedProgress(String audioName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(audioName);
            // Only a positive saved position is applied. Zero or none resets the seek bar to
            // the start.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * "Go to current" is shown when the service holds this playlist, a track is shown, and the
     * playlist's current index is a different track. The menu is invalidated only on an actual
     * change.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean wasVisible = false;

            if (gotoCurrentItem.isVisible()) {
                wasVisible = true;
            }

            boolean isCurrentPlaylist = audioService != null && trackIndex != -1 && isServiceOnCurrentPlaylist();

            boolean visible = isCurrentPlaylist && !isCurrentTrack();
            if (wasVisible != visible) {
                gotoCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looked up lazily and cached in the field; a missing view is skipped.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Lazy lookup. onStop clears the field, so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Resets both the bar and the current-time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar from the service when it is prepared on the shown track. In that case
     * max, position and total time come from the service, and the one-second progressUpdater
     * starts if playing. Otherwise the bar shows the cached progress of the shown item. It then
     * installs the drag listener and sets play/pause. Nothing happens until both the bar and the
     * audio service exist.
     */
    private void setupSeekBar() {

        // Always a fresh lookup, unlike getSeekBar, so a bar re-created since the last call is
        // picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    String currentTime = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                String totalTimeText = totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00";
                setTotalTime(totalTimeText);

                // Starts the once-a-second refresh chain; progressUpdater reposts itself while
                // playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a service on this track, the bar shows the position saved in the cache,
                // or 0 when none is saved. The current-time text is left unchanged when the cache
                // or the item is missing.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    // get progress from cache service
                    int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
                    // Only user drags act. A drag seeks the service only when it is on the shown
                    // track, but the time text and the saved cache progress are updated either
                    // way. A later play then starts from the dragged spot, since playEpisode sends
                    // the bar position as SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (sameTrack) {
                            audioService.seekTo(newProgress);
                        }

                        String currentTime = TimeFormatter.format(newProgress);
                        setCurrentTime(currentTime);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), newProgress);
                        }
                    }
                }
            });

            // The pause button appears only when the service is playing the shown track.
            setPlayPauseVisible(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * true shows the pause button and makes a tap on the buttons area pause; false shows play and
     * makes that tap play. The two buttons are never both visible.
     */
    private void setPlayPauseVisible(boolean status) {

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
            buttonsView.setOnClickListener(status ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(status ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(status ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes the bar and time from the service while it plays or is paused on the shown track,
     * then reposts itself after 1000 ms only while still playing. A pause therefore ends the chain
     * after one last update, and setupSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                if (sameTrack) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTime(currentTime);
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
    };

    /**
     * On connect, selects the shared cache file and merges this podcast's cache into it, then
     * refreshes the shown track's status and menu items. The cached progress is applied only when
     * the service is not on this track, since setupSeekBar already shows the live position in that
     * case.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24929_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        boolean sameTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                        if (!sameTrack) {
                            updateSavedProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * On connect, reconciles playlists between this page and the service, refreshes the seek bar
     * and the menu, and with no playlist of its own adopts the service's when it belongs to this
     * activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // A binder whose reference yields null leaves the service unbound in this activity's
            // flags.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this playlist. If the service holds the same playlist,
                // its instance is adopted so the current index and state come from the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState == PlaybackState.Preparing || servicePlaylist.playbackState == PlaybackState.Playing
                        || servicePlaylist.playbackState == PlaybackState.Paused) {
                    // Don't set the playlist if it's not the current one, and the service is in a state where it needs it
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Refreshes the options menu, so onPrepareOptionsMenu recomputes "go to current"
                // now that the service is known.
                supportInvalidateOptionsMenu();

                // When the shown track is the playlist's current one and the service is paused on
                // that same item, the current-time blink stops.
                if (audioService != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else {
                // The service's playlist is adopted only if it has items, uses player type 2, and
                // names this activity class or an owner contained in the class name. Its current
                // track is then loaded.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClass = Podcast24929_Episode.this.getClass().getName();
                    if (activityClass.equals(servicePlaylist.activityClassName) || activityClass.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the playback broadcasts registered in onStart. The handlers update only the shown
     * track and ignore events for other files or other playlists.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // State changes apply only for player type 2 and only when the broadcast item is
                // the playlist's current item and that is the track on screen. Any other state
                // change resets the bar, shows play and starts the blink.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant, as
                    // valueOf requires.
                    PlaybackState playbackState = PlaybackState.valueOf(state);

                    setPlayPauseVisible(playbackState == PlaybackState.Playing);

                    // While playing, the cache status wins unless it is NONE, so a DOWNLOADING
                    // file still shows as downloading. While stopped, STOPPED is the default,
                    // which showCacheStatus displays as empty.
                    if (playbackState == PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();

                        CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
                        showCacheStatus(cacheStatus);
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlink();
                        showCacheStatus(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();

                        startBlink();

                        CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
                        showCacheStatus(cacheStatus);
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    if (playbackState == PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates are saved into the cache for the shown file, so the next visit
                // resumes from there. currentPositionMs defaults to 0 when the extra is missing.
                if (isCurrentFile(audioName)) {
                    int currentPositionMs = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPositionMs);
                        String currentTime = TimeFormatter.format(currentPositionMs);
                        setCurrentTime(currentTime);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioName, currentPositionMs);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored here
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to another track only when it is on this playlist and the
                // index differs from the one shown. An index of -1 leaves the page unchanged,
                // since loadTrack ignores indexes without an item.
                if (isServiceOnCurrentPlaylist() && newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts. Each handler checks that the URI in the broadcast equals the
     * shown track's URI before touching the page.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24929_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        hideDownloadProgress();

                        updateDownloadMenuItems();

                        showCacheStatus(CacheStatus.DOWNLOADED);

                        // The progress is stored with the DOWNLOADED status so a later play from
                        // the new local copy can resume where the stream was.
                        if (audioCacheService != null && playlist != null) {
                            // -1 means no audio service is on this track. In that case only the DOWNLOADED
                            // status is stored, and no position is recorded with it.
                            int currentPosition = -1;
                            if (isPlayingThisTrack()) {
                                currentPosition = audioService.getPosition();
                            }
                            if (currentPosition != -1) {
                                audioCacheService.setProgressWithStatus(audioName, currentPosition, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(audioName, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            // Shows the deleted message for 4500 ms, then replaces it with the
                            // live state: PLAYING or PAUSED from the service, otherwise the cache
                            // status. The menu items are refreshed after that.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        Toast toast = Toast.makeText(Podcast24929_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusName != null) {
                            // The STATUS extra must be the exact name of a CacheStatus constant,
                            // since valueOf throws otherwise.
                            CacheStatus cacheStatus = CacheStatus.valueOf(statusName);
                            showCacheStatus(cacheStatus);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives downloader progress, cancel and error broadcasts for the shown file. It updates the
     * status text and the progress bar, which onStart filters for alongside the cache events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        long currentBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // A positive total shows "x of y" and a determinate bar. The bar hides
                        // itself once current reaches max, for example 100 of 100 units. A total
                        // of 0 means the size is unknown, so only the bytes received are shown and
                        // the bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, currentBytes, totalBytes, context
                                    .getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts are converted by the same function, so current and
                            // max stay in the same units for the ProgressBar's int range.
                            int currentProgress = TimeFormatter.toProgressUnits(currentBytes);
                            int maxProgress = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxProgress);
                                downloadProgress.setProgress(currentProgress);
                                downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();

                        updateDownloadMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String audioName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (audioName != null && audioName.length() > 0) {
                    String currentItem = getCurrentFileUri();
                    if (audioName.equals(currentItem)) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();

                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * URI of the item at trackIndex, or an empty string when there is no playlist or no item. It
     * is the key for every cache call and broadcast match in this class.
     */
    private String getCurrentFileUri() {
        String audioName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                audioName = item.uri;
            }
        }

        return audioName;
    }

    /**
     * Milliseconds from the seek bar, since its max is set to duration times 1000; 0 when the bar
     * is absent.
     */
    private int getSeekPosition() {
        int position;

        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        } else {
            position = 0;
        }

        return position;
    }

    /**
     * Shows the track at the given index: title, "n of size", publication date, description, cache
     * status, duration and saved position. It then syncs the menu and player state. An index with
     * no item in the playlist leaves the page and trackIndex unchanged.
     */
    private void loadTrack(final int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The parameter shadows the field; it becomes the shown track only after its item
                // is known to exist.
                this.trackIndex = trackIndex;

                Date pubDate;
                String title = item.title;
                String description = item.description;
                String entryPubDate = "";
                if (item.date != null && item.date.length() > 0) {
                    pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        // A parsable date is shown relative to now at minute resolution with
                        // abbreviated months; an unparsable one is shown as stored.
                        entryPubDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH
                                | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        entryPubDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Shown as one-based: trackIndex 0 in a playlist of 5 passes 1 and 5 to the
                    // x_of_y string.
                    String trackOfSize = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackOfSize);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView datePublishedText = (TextView) findViewById(R.id.date_text);
                if (entryPubDate != null && entryPubDate.length() > 0) {
                    if (datePublishedText != null) {
                        datePublishedText.setText(entryPubDate);
                        datePublishedText.setVisibility(View.VISIBLE);
                    }
                } else if (datePublishedText != null) {
                    datePublishedText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }

                    descriptionText.setText(description);
                }

                String authorName = "";

                TextView authorHeading = (TextView) findViewById(R.id.artist_heading);
                View authorLine = findViewById(R.id.artist_line);

                TextView authorText = (TextView) findViewById(R.id.artist_text);
                if (authorName.length() > 0) {
                    if (authorHeading != null) {
                        authorHeading.setVisibility(View.VISIBLE);
                    }

                    if (authorLine != null) {
                        authorLine.setVisibility(View.VISIBLE);
                    }

                    if (authorText != null) {
                        authorText.setText(authorName);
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

                // The download bar stays visible only while the new track is still downloading, so
                // a previous track's bar is not left behind.
                refreshStatus(item.uri);
                CacheStatus cacheStatus = getCacheStatus(item.uri);

                if (cacheStatus != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                if (item.duration > 0) {
                    String totalTime = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(totalTime);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        // item.duration is in seconds and the bar works in milliseconds: 1800 s
                        // gives a max of 1800000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Runs after setMax so the saved position is not clamped by the previous track's
                // smaller max.
                updateSavedProgress(item.uri);

                updateGotoCurrentItem();
                updateDownloadMenuItems();

                // Play/pause and status are synced last, after every field they read has been set
                // for the new track.
                syncPlayerState();

                String themeName = AppUtils.getActivityName(this, colorTheme);

                Analytics.logEvent("Podcast (" + themeName + ")", "Show Track", title);
            }
        }

    }

    /**
     * Needs the time view to have been looked up already; otherwise nothing happens. The text is
     * made visible at once so the blink starts from a shown state.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping the timer does not reset the text's visibility, so it stays as the last tick left
     * it.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Applies the service's current state to the controls after a track load, with the same
     * per-state steps as the STATE_CHANGED handler. Unlike that handler, it does not check that
     * the service is on the shown track.
     */
    private void syncPlayerState() {
        if (audioService == null) {
            return;
        }
        setPlayPauseVisible(audioService.isPlaying());

        CacheStatus cacheStatus;
        PlaybackState state = audioService.getState();

        if (state == PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
        } else if (state == PlaybackState.Paused) {
            stopBlink();
            cacheStatus = CacheStatus.PAUSED;
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
        } else if (state == PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
            // Preparing returns before showCacheStatus so the buffering text is not overwritten.
            // States other than the four handled return without changing the status.
            return;
        } else {
            return;
        }
        showCacheStatus(cacheStatus);
    }

}
