/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download or delete its audio. In onStart it binds to AudioService for playback and to
 * AudioCacheService for downloads and stored progress, and it registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. The
 * receivers, the service connections and the user's clicks all update the same view fields, so the
 * status text, seek bar, play/pause buttons and menu items follow the services' state. The shown
 * episode is held as trackIndex into playlist, and showTrack is the single place that changes it
 * and redraws the episode details. Requests and broadcasts tagged with player type 2 belong to
 * this kind of screen.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

public class Podcast24781_Episode extends AndromoActivity {

    /**
     * When false, the context menu leaves out its download entries and onPrepareOptionsMenu hides
     * the download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true;
	
	/**
	 * Static, so every instance of this screen asks the same gate object.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	
	/**
	 * Ads are shown only when the shared gate allows them for this activity; the literal "none" is
	 * passed through as given.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the
	 * receivers. Local broadcasts stay inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Starts at -1 and is looked up once in onCreate; showTrack uses it to name this screen in its
     * analytics event.
     */
    int sessionId = -1;
	
    /**
     * Set as soon as a bind to AudioService is asked for, so onStart does not bind again while the
     * connection is still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested;
	/**
	 * Index into playlist of the episode on screen, with -1 meaning none chosen yet. It is saved
	 * under "Track" and read back in onCreate, and showTrack changes it only when the playlist has
	 * an item at the new index.
	 */
	private int trackIndex = -1;

    /**
     * Applies the header colour only when it is not -1, painting both the controls bar and the
     * episode header. The tint is always passed on, where -1 means the theme's colour.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int tintColor) {
        if (headerColor != -1) {
            this.headerColor = headerColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.headerColor);

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) episodeHeader.setBackgroundColor(this.headerColor);
        }

        applyTintColor(tintColor);
    }

    /**
     * Resolves the tint and then applies it to the play and pause icons and to the five text views
     * in the header and controls. Each view is looked up by id and skipped when it is not in the
     * layout.
     */
    private void applyTintColor(int color) {
        // -1 takes the colour from the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // If the theme has no toolbar_theme attribute, the lookup gives 0 and the tintColor
            // field keeps its earlier value, which is still applied below.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape from its own alpha and replaces the colour of every
        // visible pixel with the tint.
        if (playView != null) playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(tintColor);

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(tintColor);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(tintColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(tintColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(tintColor);
    }

    /**
     * True keeps the share item and shows it as an action; false removes it in
     * onCreateOptionsMenu.
     */
    private boolean showShareOption = true;
    /**
     * The play button and the context menu's "play" entry use this mode. onStart reloads it from
     * the preferences, so a change made there takes effect on return.
     */
    private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Null until onStart, onNewIntent or the service connection supplies one. When the service is
	 * already playing an equal playlist, this field is switched to the service's own instance so
	 * both see the same current index and state.
	 */
	private Playlist playlist;
    /**
     * These four menu items are cached by onCreateOptionsMenu and stay null until the menu exists,
     * so every updater checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * These views are looked up lazily on first use. onStop clears statusView and seekBar so the
     * next start looks them up again.
     */
    private View     buttonsView;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private SeekBar  seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blink tick to alternate the current-time label between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn;
    private int     headerColor;
    /**
     * Starting tint, kept whenever applyTintColor gets -1 and cannot resolve a toolbar text
     * colour.
     */
    private int     tintColor = -536870913;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the delayed
     * status restore after a delete, run on the UI thread.
     */
    private final Handler handler = new Handler();

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	/**
	 * The class list comes from a string array resource and is not built in code.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	/**
	 * True only after onServiceConnected got a non-null AudioService, and until it disconnects or
	 * onStop unbinds. startAndBindService reads it to decide whether another bind is needed.
	 */
	private boolean serviceConnected;
	private AudioService audioService;

	/**
	 * Set on every cache connection, even when the binder yields no service object; onStop uses it
	 * to decide whether to unbind.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the base activity's ads and then a banner into the content ad holder.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		
		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adHolder);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24781_activity_title);
	}

	@Override
	public void onBackPressed() {
        finish();
		super.onBackPressed();
	}

	/**
	 * Both listeners are created once so setPlayControlsVisible can swap the click handler of the
	 * whole button area between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Plays the selected track in the preferred mode and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24781");
        }
    }

    /**
     * Pauses only if the service is on this screen's track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Adds an entry only when no item with that id exists yet, so the several code paths in
     * onCreateContextMenu can ask for the same id without making duplicates.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int itemName) {
        MenuItem existingItem = menu.findItem(menuId);
        if (existingItem == null) {
            menu.add(Menu.NONE, menuId, 0, itemName);
        }
    }

	/**
	 * Wires up the controls and their context menus, resolves the session index, restores the
	 * saved track, loads a banner, sends the volume keys to the media stream and applies the theme
	 * tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Activity title - short, rest in header and track
		setActivityTitle(R.string.Podcast24781_activity_title);

        // Inflate the playback controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the episode_controls layout. If inflating yields no view, the
        // stub is hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id given in its own layout
            // rather than taking a new one.
            controls.setInflatedId(-1);
            View maybe = controls.inflate();
            if (maybe == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are found after inflation, since they live in the controls layout. Registering
        // them for a context menu lets a long press open the playback menu.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The whole button area also opens the context menu, and setPlayControlsVisible later
        // gives it the play or pause click listener.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Resolved only once, by looking up this screen's index from a fixed class name.
        if (sessionId == -1) {
            sessionId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24781");
        }
		
		// If we have state, use it
		if (savedInstanceState != null) {
			// onSaveInstanceState always writes this key, so the restored value is the index that
			// was shown, which may be -1.
			trackIndex = savedInstanceState.getInt("Track");

			// If playlist present, and track was selected
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// No track has been specified, yet, and a playlist has been specified
		if (playlist != null && trackIndex == -1) {

			// If intent supplies a track
			Intent intent = getIntent();
			// The intent's TRACK_INDEX extra, or -1 when absent, is shown against the playlist
			// manager's current playlist, which replaces the field.
			if (intent != null) {

				// Use track from intent
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Use last active playlist
				playlist = Podcast24781_PlaylistManager.getCurrentPlaylist();

				// showTrack ignores an index for which the playlist returns no item, so trackIndex
				// stays unchanged in that case.
				showTrack(intentTrackIndex);
			}
		}

        // The banner is requested here as well as in loadAds; both use the same contentAdLayout
        // holder.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The tint is applied after the controls have been inflated, because before that the play,
        // pause and time views do not exist to be tinted.
        applyTintColor(-1);
	}

    /**
     * STOPPED and READY clear the status line; every other status shows its own label.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {

            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusView.setText("");
            }
            else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts playback of the shown track in one of three ways. A local file or asset is played
     * directly. A remote, non-live item is played from its cached copy if one exists, otherwise
     * streamed in STREAM mode, otherwise downloaded with a call that plays it afterwards. Items
     * outside these cases, and a call with no cache service for a remote item, do not start
     * playback.
     */
    private void playWithMode(PlayMode playMode) {

        // Does nothing without a playlist or when trackIndex is not a valid index in it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // Set the playlist, which may be the same as last time
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            // Each play intent below targets AudioService explicitly, carries the track index,
            // player type 2 and the seek bar position as SEEK_TO, and is sent by
            // startAndBindService.
            AudioItem playItem = playlist.getItem(trackIndex);
            if (playItem != null) {

                // Local files and assets need no cache, so the cache service is optional here and
                // only records the start position when it is bound.
                if (playItem.isLocalFile() || playItem.isAsset()) {
                    Intent streamIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The seek bar counts milliseconds, since showTrack sets its maximum to
                    // duration times 1000. For example, with the bar at 600000, playback resumes
                    // ten minutes in.
                    int seekTo = getSeekPosition();
                    streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) audioCacheService.setProgress(playItem.uri, seekTo);
                    showCacheStatus(CacheStatus.PLAYING);
                    startAndBindService(streamIntent);
                }
                else if (!playItem.isLiveStream() && playItem.isRemote()) { // Must be Podcast, and must have audio cache
                    // Remote items need the cache service to know whether a local copy exists;
                    // without it the user gets the "unable to access cache" toast.
                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(playItem.uri)) {
                            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(playItem.uri, seekTo);
                            // Shows STREAMING if the service is still streaming this same file,
                            // even though a local copy now exists; otherwise shows PLAYING.
                            CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
                                    CacheStatus.STREAMING : CacheStatus.PLAYING;
                            showCacheStatus(status);
                            startAndBindService(playIntent);
                        }
                        else if (playMode == PlayMode.STREAM) {
                            // There is no local copy and the mode is STREAM, so the service plays
                            // the remote item directly and the position is saved in the cache.
                            Intent streamIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(playItem.uri, seekTo);
                            // Shows PLAYING only if the service is already playing a local copy of
                            // this same file; otherwise shows STREAMING.
                            CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ?
                                    CacheStatus.PLAYING : CacheStatus.STREAMING;
                            showCacheStatus(status);
                            startAndBindService(streamIntent);
                        }
                        else if (isDownloadable(playItem.uri)) {
                            // Any other mode downloads first, but only when the cache status is
                            // not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and only when the
                            // item has a non-empty uri and external storage is available.
                            String fileUrl = playItem.uri;
                            if (fileUrl != null && fileUrl.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(playItem.uri, getSeekPosition());
                                    // The current seek position is stored first so playback after
                                    // the download can start from it. A false return from
                                    // startDownload shows an error toast.
                                    if (!audioCacheService.startDownload(fileUrl, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // The cache service is not bound yet, for example right after onStart, so
                        // a remote item cannot be checked or played.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    /**
     * Copies the service's current playback state into the buttons, seek bar, blink and status
     * line. showTrack calls it last so a newly shown track reflects the service at once, without
     * waiting for the next broadcast.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            setPlayControlsVisible(audioService.isPlaying());

            // The mapping below matches the STATE_CHANGED branch of AudioServiceReceiver, but it
            // reads the state from the service directly.
            AudioService.PlaybackState playbackState = audioService.getState();

            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();

                // A stored cache status takes precedence; PLAYING is used only when the cache
                // reports NONE or is unbound.
                CacheStatus status = cacheStatusFor(getCurrentUrl(), CacheStatus.PLAYING);
                showCacheStatus(status);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();

                showCacheStatus(CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();

                CacheStatus status = cacheStatusFor(getCurrentUrl(), CacheStatus.STOPPED);
                showCacheStatus(status);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();

                // Streaming audio
                if (playlist != null) {
                    // The buffering text appears only for a remote item with no local copy. An
                    // unbound cache service counts as "no local copy".
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote() &&
                            (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The service is always started, so playback can continue after this screen unbinds. It is
     * bound only when not yet connected; when already connected, onServiceConnected will not run
     * again, so the seek bar is refreshed here instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceConnected) {
            bindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Receives AudioService when it is bound. It reconciles this screen's playlist with the
     * service's, refreshes the seek bar and menu, and resumes the paused-state blink.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the service. A
            // null reference leaves serviceConnected false and skips all setup.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null) return;

            serviceConnected = true;

            setupSeekBar();

            // Three cases decide whose playlist wins. If the service has none or an empty one, it
            // takes ours. If it has a different one that is preparing, playing or paused, it is
            // left alone so its playback is not interrupted. If it has the same one, this screen
            // adopts the service's instance.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                // No active playlist - use this one
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Playing different list
                else if (!playlist.isSamePlaylist(activePlaylist)) {
                    if (    activePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            activePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            activePlaylist.playbackState != AudioService.PlaybackState.Paused    ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    // Same list - use the service's copy
                    playlist = activePlaylist;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu recomputes "go to current
                // track" and the download items against the newly bound service.
                supportInvalidateOptionsMenu(); // Full refresh

                if (audioService != null) {
                    // Starts blinking the time label only when the service is paused on the very
                    // track shown here.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem pausedItem = playlist.getCurrentItem();
                            if (pausedItem != null && pausedItem.isSameAs(audioService.getCurrentItem())) {

                                // Paused at same track
                                startBlink();
                            }
                        }
                    }
                }

            }
            else {
                // Display what's playing
                Playlist activePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen shows what the service is playing, but
                // only for player type 2 and only when the playlist belongs to this activity,
                // either by exact class name or by the owner name appearing in the class name.
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {

                        String activityName = getClass().getName();

                        if (activityName.equals(activePlaylist.activityClassName) || activityName.contains(activePlaylist.ownerName)) {
                            playlist = activePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the service reference so every null check in this class treats playback as
        // unavailable until the next bind.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Receives AudioCacheService. It chooses the cache files, shows the stored status of the shown
     * track and restores its saved position unless the service is already playing that track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service){
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared "audio_cache.dat" and merges in this podcast's own cache
                // file, the same pair onStart selects when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24781_cache.dat");

                if (playlist != null) {
                    AudioItem firstItem = playlist.getItem(trackIndex);
                    if (firstItem != null) {
                        updateCacheStatus(firstItem.uri);
                        // When the service is on this track, the seek bar takes its live position
                        // from setupSeekBar and the position broadcasts, so the stored value is
                        // not applied.
                        boolean isTrackPlaying = audioService != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        if (!isTrackPlaying) {
                            updateProgressFromCache(firstItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles AudioService's local broadcasts: state changes, position ticks, track changes and
     * errors. State and position updates apply only when they concern the track on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");

                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // A state broadcast counts only when it comes from player type 2 and carries an
                // item equal to the playlist's current item, and only when that current index is
                // the one shown. Any other broadcast resets the controls.
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Playing the selected track
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                    // throws for any other value, including null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    boolean isPlaying = (playbackState == AudioService.PlaybackState.Playing);

                    setPlayControlsVisible(isPlaying);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();

                        CacheStatus status = cacheStatusFor(getCurrentUrl(), CacheStatus.PLAYING);
                        showCacheStatus(status);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();

                        showCacheStatus(CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();

                        CacheStatus status = cacheStatusFor(getCurrentUrl(), CacheStatus.STOPPED);
                        showCacheStatus(status);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        // Streaming audio
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null && currentTrack.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.hasLocalFile(currentTrack.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // A track starting to play may change whether "go to current track" should be
                    // offered.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                // Other player, no playlist or another track
                else {
                    // Another player, another playlist or another track is active, so this screen
                    // shows play, a zero position and no blinking.
                    resetProgress();
                    setPlayControlsVisible(false);
                    stopBlink();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are matched by file URL rather than by index, so ticks for other
                // files are ignored.
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (isCurrentFile(fileUrl)) {

                    // The position is in milliseconds, the same unit as the seek bar, and is also
                    // stored as cache progress so reopening the episode restores it.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

                // The service moved to another track; this screen follows only when its playlist
                // is the service's active one and the index actually changed.
                int trackIntentIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                if (trackIntentIndex != trackIndex && isPlaylistActive()) {
                    showTrack(trackIntentIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles the file downloader's progress, cancel and error broadcasts for the shown track's
     * URL, updating the status line, progress bar and menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every branch first checks that FROM_URI is non-empty and equal to the shown track's
            // URL, so downloads of other episodes do not touch this screen.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // A known total shows "x of y" and a progress bar; a total of 0 means the size
                    // is unknown and only the amount received is shown.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both values are converted with the same TimeFormatter method before
                        // being given to the ProgressBar, which takes int values.
                        int progressKb = TimeFormatter.toProgressUnits(progress);
                        int totalKb = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // Example: 300 of 1200 units keeps the bar visible at a quarter; at
                            // 1200 of 1200 the bar is hidden.
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // Total unknown, using progress only
                        setStatusText(TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menu items are refreshed on every progress tick so download and cancel
                    // reflect the current cache state.
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {

                    // A non-empty message from the downloader is shown inside the error_message
                    // string; otherwise the generic ERROR label is used.
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts for the shown track: download finished or already
     * cached, deleted, status change, cancel and error.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only loads of either cache file that this screen selects trigger a menu refresh.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (
                        filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24781_cache.dat")) ) {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    // Stores DOWNLOADED together with the live position when the service is
                    // playing this track, so the saved progress is not lost.
                    storeCacheStatus(fileUrl, CacheStatus.DOWNLOADED);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // File already downloaded
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    storeCacheStatus(fileUrl, CacheStatus.DOWNLOADED);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {

                    // The "deleted" text stays for 4.5 seconds before the real status is restored.
                    setStatusText(context.getString(R.string.status_deleted));

                    // The runnable reads the service fields when it runs, not when it is posted.
                    // Either service may have been unbound by then, which is why each one is
                    // null-checked again.
                    if (handler != null) handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            // A live playing or paused state takes precedence over the cache's
                            // stored status.
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    showCacheStatus(CacheStatus.PLAYING);
                                }
                                else if (audioService.isPaused()) {
                                    showCacheStatus(CacheStatus.PAUSED);
                                }
                                else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                }
                            }
                            else {
                                if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                }
                            }

                            updateMenuItems();
                        }
                    }, 4500);

                    Toast.makeText(Podcast24781_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast carries the URL in the FILE extra, unlike the other cache
                // broadcasts, which use FROM_URI.
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {

                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must be a CacheStatus constant name, or valueOf throws.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {

                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Returns the stored status, using defaultStatus in place of NONE. Example: a track with no
     * cache entry while playing yields PLAYING, while a downloaded one yields the stored status.
     */
    private CacheStatus cacheStatusFor(String url, CacheStatus defaultStatus) {
        CacheStatus status = (audioCacheService != null) ?
                audioCacheService.getStatus(url) : CacheStatus.NONE;

        return (status == CacheStatus.NONE) ? defaultStatus : status;
    }

    // Stores the status, with the current playback position when known
    private void storeCacheStatus(String url, CacheStatus status) {
        if (url != null && audioCacheService != null && playlist != null) {
            // -1 means no live position. A position is only available when the service is on this
            // playlist and track, paused or playing; otherwise only the status is written.
            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgressWithStatus(url, position, status);
                return;
            }
            audioCacheService.setStatus(url, status);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its previous text.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(url);
            showCacheStatus(status);
        }
    }

    /**
     * Shows the saved position for a URL. A saved value of 0 or less, or a missing seek bar,
     * resets the bar and the label to 0:00.
     */
    private void updateProgressFromCache(String url) {

        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else {
                resetProgress();
            }
        }
    }

    /**
     * Each tick alternates the current-time label. blinkOn starts false, so the first tick hides
     * the label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Does nothing until currentTimeView has been looked up by setCurrentTimeText, so
                // the first blink may be skipped.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Used while playback is paused on this track.
     */
    private void startBlink() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * The timer is stopped only once currentTimeView exists; the label is then forced visible so
     * it does not stay hidden halfway through a blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// onCreate reads this back to restore the shown track after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

    /**
     * Looked up lazily, like the other views, and hidden with GONE so it takes up no space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

	@Override
	public void onStart() {
		// Fetches the playlist if needed, redraws the track, reloads the play mode, binds both
		// services, registers the receivers and refreshes the seek bar. The binds complete later,
		// in the connection callbacks.
		super.onStart();

        // Became active from null
        if (playlist == null) {
            // A fresh instance, or one whose playlist was never set, takes the playlist manager's
            // current playlist.
            playlist = Podcast24781_PlaylistManager.getCurrentPlaylist();
        }

		// Playlist became active after track selection
		if (playlist != null) {

            int previousTrackIndex;

			// A kept or restored trackIndex takes precedence over the intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				previousTrackIndex = trackIndex;
				showTrack(previousTrackIndex);
			} else {
                // Check intent for track index, if any
                Intent intent = getIntent();
                if (intent != null) {
                    previousTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (previousTrackIndex != -1) {
                        showTrack(previousTrackIndex);
                    }
                }
			}
		}

        // Reread on every start so a play mode changed in the preferences screen applies when the
        // user returns.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to AudioService if necessary
        if (!serviceConnected && !bindRequested) {
            // This path only binds and does not start AudioService, unlike startAndBindService;
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCache if necessary
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to treat the service as being as important
            // as this activity.
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && audioCacheService != null) {
            // Already bound from an earlier start, so no connection callback will follow; the
            // cache files are reselected here instead.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24781_cache.dat");
        }

        // Register for broadcasts from the services
        if (audioServiceReceiver == null) {
            // NOW_PLAYING_TEXT_CHANGED is part of the filter, but AudioServiceReceiver has no
            // branch for it, so it changes nothing on this screen.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver field is non-null exactly while that receiver is registered, which is
            // what onStop checks before unregistering.
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
            if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // The AudioService bind is usually still pending at this point, so setupSeekBar does
        // nothing until onServiceConnected calls it again.
        setupSeekBar();
    }

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    @Override
    public void onStop() {
        super.onStop();

        // Saving must come before the cache reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceConnected) {
            // The flags are reset together with the unbind so the next onStart binds again; the
            // services themselves keep running if they were started.
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(audioCacheConnection);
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

        // Cleared so the next start finds these views again instead of keeping the old references.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onDestroy() {
		// Stops the blink callbacks before the activity is destroyed so they stop toggling the
		// label of a finished screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the intent makes later getIntent calls, such as the one in onStart, see the
            // new TRACK_INDEX.
            setIntent(intent);

            // Update selected playlist, if any, replacing last active playlist
            Playlist intentPlaylist = Podcast24781_PlaylistManager.getCurrentPlaylist();
            // The manager's current playlist replaces ours only when it is non-null.
            if (intentPlaylist != null) playlist = intentPlaylist;

            // Select the requested track, if any
            int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
	}

	/**
	 * Switches the screen to a new track and redraws title, position in list, date, description,
	 * artist row, cache status, duration, saved position and menus. It then syncs with the service
	 * and logs the view. An index with no item leaves everything unchanged.
	 */
	private void showTrack(int trackIndex) {

		if (playlist != null) {
			AudioItem currentTrack = playlist.getItem(trackIndex);

			if (currentTrack != null) {
				// The field is assigned before anything else, since every helper called below
				// reads trackIndex to find the current URL.
				this.trackIndex = trackIndex;

                String title = currentTrack.title;
                String description = currentTrack.description;

                String dateRelative = "";
                String dateString = currentTrack.date;
                if (dateString != null && dateString.length() > 0) {
                    // A parsed date is shown relative to now with minute resolution and
                    // abbreviated units and months; an unparseable string is shown as given.
                    Date date = DateParser.parse(dateString);

                    final long periodMilliseconds = DateUtils.MINUTE_IN_MILLIS;
                    Date now = new Date();
                    if (date != null) {
                        dateRelative = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), now.getTime(), periodMilliseconds,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    }
                    else {
                        dateRelative = dateString;
                    }
                }

                // Show track details

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) titleView.setText(title);

                TextView track_text = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex == -1 || playlist == null) {

                    // No current track

                    if (track_text != null) track_text.setVisibility(View.GONE);
                }
                else {
                    // The position is shown one-based, so trackIndex 0 in a 12-item playlist is
                    // formatted from the values 1 and 12.
                    String trackText = getString(R.string.x_of_y,
                            (this.trackIndex + 1), playlist.size());

                    if (track_text != null) {
                        track_text.setText(trackText);
                        track_text.setVisibility(View.VISIBLE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateRelative == null || dateRelative.length() == 0) {
                    if (dateView != null) dateView.setVisibility(View.GONE);
                }
                else {
                    if (dateView != null) {
                        dateView.setText(dateRelative);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {

                    // Only a null description is replaced with the "no description" text; an empty
                    // string is shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }

					descriptionView.setText(description);
				}

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

				String artist = "";
				if (artist != null && artist.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

                // Show cache status - may still be downloading won't have a progress bar
                updateCacheStatus(currentTrack.uri);

                // The progress bar stays only while a download is running, because the
                // downloader's progress broadcasts keep it current then.
                if (getCacheStatus(currentTrack.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Seek bar maximum
                if (currentTrack.duration > 0) {
                    // Duration is in whole seconds while the seek bar counts milliseconds.
                    // Example: 1800 gives a bar maximum of 1,800,000. A duration of 0 leaves the
                    // previous maximum and total text in place.
                    setTotalTimeText(TimeFormatter.formatSeconds(currentTrack.duration));
                    if (getSeekBar() != null) seekBar.setMax(currentTrack.duration * 1000);
                }
                // Copy cached progress to UI
                updateProgressFromCache(currentTrack.uri);

                updateGotoTrackItem();
                updateMenuItems();
                // Runs after the cache-based progress so a live service position, when this track
                // is playing, replaces the stored one.
                syncPlaybackState();
				
                // The event category is built from the activity name looked up by sessionId, and
                // the label is the track title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sessionId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * NONE is returned while the cache service is unbound, the same value used for an unknown URL.
	 */
	private CacheStatus getCacheStatus(String url) {
        return (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheStatus.NONE;
    }

	private boolean isDownloading(String url) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
    }

    /**
     * True for both a waiting and a running download, which is when a cancel makes sense.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(url);
        return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, for
     * example NONE, PAUSED or CANCELLED. An unbound cache service always gives false.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    private void setStatusText(String text) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) statusView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * True means playback is active: pause is shown, play is hidden, and a tap on the button area
     * pauses. False reverses all three.
     */
    private void setPlayControlsVisible(boolean value) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) buttonsView.setOnClickListener(value ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(value ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True when the service is playing, or holding, a playlist equal to ours, whatever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrackSelected() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds our playlist and is on the shown track. It does not check
     * whether it is playing, so a paused track also counts.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
    }

    /**
     * Sends a pause only when the service is on this playlist and track, and marks the cache entry
     * PAUSED first so the stored status matches.
     */
    private void pausePlayback() {
        boolean mediaService = (
                audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
        if (mediaService) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);
            // Pause is sent as an action through startService rather than as a call on the bound
            // service.
            startService(intent);
        }
    }

    /**
     * Returns 0 when there is no seek bar, which starts playback from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Shows "go to current track" only when the service is on this playlist but its current track
     * is a different one. The menu is rebuilt only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean enabled = gotoCurrentTrackItem.isVisible();

            // Only show when another track of this playlist is the current one
            boolean playlistActive =
                    (audioService != null) &&
                    (trackIndex != -1) &&
                    isPlaylistActive() &&
                    !isCurrentTrackSelected();

            if (enabled != playlistActive) {
                gotoCurrentTrackItem.setVisible(playlistActive);
                supportInvalidateOptionsMenu();
            }
        }
    }

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; the item's uri itself is
	 * returned as it is.
	 */
	private String getCurrentUrl() {
		String fileUrl = "";

        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) fileUrl = currentTrack.uri;
        }

        return fileUrl;
	}

    /**
     * Null and empty URLs never match, so broadcasts without a file do not affect the shown track.
     */
    private boolean isCurrentFile(String fileUrl) {
        return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl()));
    }

    /**
     * Recomputes the visibility of download, cancel and delete, and rebuilds the menu only when
     * one of them changed. Without the cache service or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        // Update option menu download items
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {

            String url = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);

            // A download is only offered for a remote item without a local copy; the download and
            // cancel items also need the matching cache status.
            boolean isDownloadable = (currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.hasLocalFile(url));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enabled = isDownloadable && isDownloadable(url);
                if (visible != enabled) {
                    downloadItem.setVisible(enabled);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel shows only during an active download; a queued item does not show it
                // here, unlike in onPrepareOptionsMenu.
                boolean enabled = isDownloadable && isDownloading(url);
                if (visible != enabled) {
                    cancelDownloadItem.setVisible(enabled);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete shows only for a remote item whose local copy exists.
                boolean enabled = currentItem != null && currentItem.isRemote() && audioCacheService.hasLocalFile(getCurrentUrl());
                if (visible != enabled) {
                    deleteItem.setVisible(enabled);
                    changed = true;
                }
            }
        }
        else {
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

        // Rebuilding the menu triggers onPrepareOptionsMenu, which applies its own visibility
        // rules on top.
        if (changed) supportInvalidateOptionsMenu();
    }

    /**
     * Sets the bar and the time label to the start; the total time is left as it was.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void setupSeekBar() {
        // The seek bar is always looked up again here. Nothing below runs until both the bar and
        // the service exist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Decides whether the bar shows the service's live position or the position saved in
            // the cache for this track.
            boolean isTrackPlaying = playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

            if (audioService.isPrepared() && isTrackPlaying) {
                // The live path applies only once the service is prepared on this track; its
                // duration and position are in milliseconds.
                seekBar.setMax(audioService.getDuration());

                final int position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int total = audioService.getDuration();

                setTotalTimeText(total > 0 ? TimeFormatter.format(total) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second position poll, which reposts itself for as long as the
                    // service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && track != null) {

                    // When not live, the bar shows the progress saved in the cache for this track,
                    // or 0:00.
                    int progress = audioCacheService.getProgress(track.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Replaces any earlier listener. Only drags made by the user are handled; programmatic
            // setProgress calls pass fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isTrackPlaying = (playlist != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex));

                        // A drag seeks the service only when it is on this track. Otherwise the
                        // new position is just stored, and a later play sends it as SEEK_TO.
                        if (isTrackPlaying) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));

                        if (audioCacheService != null) {
                            // Stored for the shown track's URL so the chosen position survives
                            // leaving the screen.
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            // Pause is shown only when the service is playing this very track.
            setPlayControlsVisible(audioService.isPlaying() && isTrackPlaying);
        }
    }

	/**
	 * Polls the service once a second and moves the bar and label while this track plays. It stops
	 * reposting when playback is paused or stopped, and setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			// May not be seeking, but maybe waited for preparation
			if (seekBar != null && audioService != null) {
				// Playing or paused both update the position, so a paused track still shows where
				// it stopped.
				boolean seeking = (audioService.isPlaying() || audioService.isPaused());

				if (seeking) {
                    boolean mediaService = (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            audioService.trackIndex == trackIndex;

                    if (mediaService) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
					
					// Reposting only while playing ends the loop by itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Builds the long-press menu from the track's cache status and the service state, and adds
     * each entry at most once. Nothing is added unless both the cache service and a playlist are
     * available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The first branch handles a remote track with no local copy: download choices, cancel,
        // stream, pause and stop. The other branches handle a local copy or a non-remote item with
        // play, pause and stop.
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.hasLocalFile(getCurrentUrl())) {
                // Download choices also need downloads enabled and a status that permits
                // downloading.
                if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentUrl();
                CacheStatus status;
                // Streaming is offered only when the track is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamable = audioCacheService != null
                        && (status = audioCacheService.getStatus(url)) != CacheStatus.STREAMING
                        && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                        && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                if (streamable) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service on this track and playing; stop also accepts paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any local copy, whichever branch was taken above.
            if (audioCacheService.hasLocalFile(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out the context-menu choices whose ids onCreateContextMenu assigned.
     * Download-and-play, stream and play break out of the switch to log a play event; every other
     * choice returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code per call keeps each pending play intent separate
                        // from earlier ones, so their extras are not merged.
                        int requestCode = RequestCodes.next();
                        // The pending intent plays this playlist at this track once the download
                        // finishes.
                        PendingIntent playIntent = Podcast24781.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent, carrying
                            // AUTOPLAY and the pending intent as extras.
                            audioCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, playIntent);
                            break;
                        }
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                // Reached only without a playlist or item; it returns without logging a play
                // event.
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                    return true;
                }
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 14: // stream
                // Streams regardless of the preferred mode; "play" below uses the preference.
                playWithMode(PlayMode.STREAM);
                break;
            case 15: // play
                playWithMode(playMode);
                break;
            case 16: // pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive()) {
                    // Rewind acts on the service's active playlist. The stored progress reset goes
                    // to the playlist's current item, and the bar is reset only when that is the
                    // shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                    return true;
                }
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the cases that break reach this point, so it logs play-type choices alone.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24781");
        return true;
    }

    /**
     * Inflates the episode menu, caches the four items the updaters toggle, and either shows share
     * as an action or removes it. Visibility is then decided in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // findItem returns null for an id missing from the menu resource, and every user of these
        // fields checks for that.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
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

        // Finishes through the base activity's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Carries out option-menu choices. Preferences and share build an intent and break to
     * startActivity; every other case returns directly. Download and delete fall back to a service
     * intent when the cache service is unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.goto_current_track: {
                int message;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which leads to a toast instead
                    // of a jump.
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    message = R.string.no_current_track;
                } else {
                    message = R.string.error_no_playlist;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // The share text is the title, optionally followed by details in brackets, then
                // the item's uri. Example: title "Sermon", author "Ann", album "Series", no date
                // gives "Sermon (Ann, Series)" and then the uri.
                String shareText = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String author = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        // Details are author, album and date, joined by ", ". An unparseable date
                        // is left out.
                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasAuthor) {
                                details = details + author;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            // The title is only replaced when at least one detail field is
                            // non-empty.
                            title = details + ")";
                        }
                        shareText = title + " " + currentItem.uri;
                    }
                    // With a playlist, the subject becomes the share text, even when no item was
                    // found and it is empty; the window title is used only without a playlist.
                    subject = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sends plain text through the system chooser flow of ACTION_SEND, wrapped in the
                // listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;
            }
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the preferences and share cases reach this point, each with its own intent.
        startActivity(intent);
        return true;
    }

    /**
     * Recomputes item visibility each time the menu is shown, after the base menu setup.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // "Go to current track" is visible when the service is on this playlist and its
                // current index exists and differs from the shown one.
                gotoCurrentTrackItem.setVisible(active && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Same download rules as updateMenuItems, except that cancel also shows while the item
            // is queued and all three items also depend on downloadsEnabled.
            boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.hasLocalFile(url);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.hasLocalFile(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        // The base class applies its own menu preparation last.
        return super.onPrepareOptionsMenu(menu);
    }
}
