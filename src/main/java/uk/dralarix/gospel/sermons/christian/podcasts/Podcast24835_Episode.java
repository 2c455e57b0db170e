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

public class Podcast24835_Episode extends AndromoActivity {
	
	/**
	 * -1 until onCreate resolves it; used to name the source in analytics.
	 */
	int sourceId = -1;
	
	/** Index of the current track in the playlist */
	private int trackIndex = -1;
	
	/** Flag indicating whether the Share menu item should be shown in the action bar */
	private boolean showShareItem = true;
	
	/** Color of the header section in the now-playing area. */
	private int headerColor;
	
	/** Audio playback mode indicating how the audio should play. */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	/** Play button */
	private ImageButton playButton;
	/** Pause button */
	private ImageButton pauseButton;
	
	/** Container view for the playback controls and associated context-sensitive menu */
	private View buttonsView;
	
	/** Context menu items (having the integer ID value specified) */
	private static final int MENU_PLAY_STREAM         = 14;
	/**
	 * These IDs must stay distinct; onContextItemSelected dispatches on them and hands any other
	 * ID to the superclass.
	 */
	private static final int MENU_PLAY                = 15;
	private static final int MENU_PAUSE               = 16;
	private static final int MENU_STOP                = 17;
	private static final int MENU_RESTART             = 18;
	private static final int MENU_CACHE               = 12;
	private static final int MENU_CANCEL_DOWNLOAD     = 13;
	private static final int MENU_DELETE              = 19;
	private static final int MENU_DOWNLOAD_AND_PLAY   = 11;
	
	/** Application theme color (int) to use for UI elements like fonts and icons */
	private int themeColor = -536870913;
	
	/** Text view in the now-playing section showing elapsed time */
	private TextView currentTimeText;
	/** Text view in the now-playing section showing total duration */
	private TextView totalTimeText;
	/** Text view in the now-playing section showing download/cache status instead of the time text. */
	private TextView statusText;
	
	/** Handler used to post background UI update tasks. */
	private final Handler uiHandler = new Handler();
	
	/** Playlist of audio items */
	private Playlist playlist;
	
	/** Item in the options menu to go to the current track in the playlist */
	private MenuItem gotoTrackItem;
	
	/** Item in the options menu to download the current track */
	private MenuItem downloadItem;
	/** Item in the options menu to cancel any active download for the current track */
	private MenuItem cancelDownloadItem;
	/** Item in the options menu to delete a downloaded copy of the current track */
	private MenuItem deleteItem;
	
	/** Seek-bar to control playback position */
	private SeekBar seekBar;

	/** Progress bar to show download status */
	private ProgressBar downloadProgress;
	
	/** Configuration value indicating whether offline downloads and the related UI are enabled. */
	private static boolean downloadsEnabled = true;
	
	/**
	 * This holds the visibility the next blinker tick will apply; each tick flips it.
	 */
	private boolean blinkVisible;
	
	/** Blinker animation to show when the clip is paused */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The time text is found lazily, so early ticks may have no view to toggle.
			if (currentTimeText != null) {
				// Toggle the visibility of the current time text
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/** Broadcast manager */
	private LocalBroadcastManager broadcastManager;
	
	/** Receiver for audio service events */
	private AudioServiceReceiver audioReceiver;
	
	/** Receiver for file downloader events */
	private FileDownloaderReceiver downloaderReceiver;
	
	/** Receiver for audio cache events */
	private AudioCacheServiceReceiver cacheReceiver;
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isAllowed(this, "none");
	}

	/** Constraint that limits showing ads based on the UI mode. */
	private static AdGate adPolicy = new AdGate();
	
	@Override
	protected final boolean isHomeActivity() { return true; }
	
	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24835_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
		// Load an ad into the added ad view
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the action bar title
		setActivityTitle(R.string.Podcast24835_activity_title);
		
		// Inflate the playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			
			// An inflated ID of -1, View.NO_ID, keeps the layout root's own ID.
			stub.setInflatedId(-1);
		
			// Inflate the playback controls
			View view = stub.inflate();
			
			if (view == null) {
				// If the stub somehow failed to inflate view, hide it
				stub.setVisibility(View.GONE);
			}
		}
		
		// Get the button controls
		if (playButton == null) {
			// Find play button
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			// Set click listeners
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the same context menu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			// Find pause button
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			// Set click listeners
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// Get the button status area view and register it for a context menu
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Determine the source of this activity only once
		if (sourceId == -1) {
			// The source ID is looked up once; -1 marks it as not yet known.
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835");
		}
		
		// Check if the activity was re-started after a configuration change (screen rotation, etc)
		if (savedInstanceState != null) {
			// Get the current track index from the saved state data
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					// If the playlist is good, go to saved track
					showTrack(trackIndex);
				}
			}
		}
		
		// Check if we need to get the track info
		if ((playlist != null) && (trackIndex == -1)) {
			// Get the track index from the activity intent
			Intent intent = getIntent();
			if (intent != null) {
				int idx = intent.getIntExtra("TRACK_INDEX", -1);
				// Get the playlist
				playlist = Podcast24835_PlaylistManager.getCurrentPlaylist();
				// Show the requested track
				showTrack(idx);
			}
		}
		
		// Load an ad into the added ad view
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		
		// Ensure that media volume buttons change the audio volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Apply the default color
		applyThemeColor(-1);
	}
	
	/**
	 * A header color of -1 leaves the current header color in place; the theme color is always
	 * applied.
	 */
	@Override
	protected final void applyThemeColors(final int headerColor, final int themeColor) {
		// The header color is only present if applied
		if (headerColor != -1) {
			// Apply the new header color where relevant
			this.headerColor = headerColor;
			
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.headerColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.headerColor);
			}
		}
		// Apply the given text color
		applyThemeColor(themeColor);
	}
	
	/**
	 * Applies the current theme color to text and icons (except tool and action bar icons).
	 * @param themeColor The desired text color, or -1 to use the toolbar theme color.
	 */
	private void applyThemeColor(int themeColor) {
		// -1 asks for the toolbar theme's color. If that attribute does not resolve, the
		// previously stored theme color is reused.
		if (themeColor == -1) {
			// Get the toolbar theme color for the current theme
			final int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				this.themeColor = themeColor;
			}
		} else {
			// Save the theme color for resets
			this.themeColor = themeColor;
		}
		
		// Set the button color
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		
		// Set text colors
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
	}

	/**
	 * The playlist is replaced only when the manager returns one. The track changes only when the
	 * intent carries TRACK_INDEX.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Check if we have data to use
		if (intent != null) {
			// Save the new intent
			setIntent(intent);
			// Reset the playlist
			Playlist newPlaylist = Podcast24835_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			// Ensure the track from the intent is showing
			int idx = intent.getIntExtra("TRACK_INDEX", -1);
			if (idx != -1) {
				showTrack(idx);
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Checks whether the current track index matches that in the playlist.
	 * @return True if the visible track in this screen matches the one in the playlist.
	 */
	private boolean isCurrentTrackSelected() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isPlayingThisTrack() {
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.trackIndex == trackIndex));
	}
	
	/**
	 * Pausing only happens when the service is on this playlist and this track. The cache status
	 * is set to PAUSED before the pause request is sent.
	 */
	private void pausePlayback() {
		if ((audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
		    (audioService.trackIndex == trackIndex)) {
			// Update the status text
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			// Create an audio pause intent
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}
	
	/**
	 * Plays the currently-selected track in this activity. This will select
	 * the most appropriate method to use when playing the file depending on
	 * the type of file and the requested output mode.
	 * @param outputMode Desired output mode for the track.
	 */
	private void playEpisode(PlayMode outputMode) {
		// Make sure we have a playlist and valid index
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
			// Invalid playlist or index
			return;
		}
		
		// The service gets this activity's playlist and player type 2 before any play request, and
		// is told to start playing once loaded.
		if (audioService != null) {
			// Ensure the playlist in the audio service is set and is from this activity
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		// Get the current track
		AudioItem currentTrack = playlist.getItem(trackIndex);
		if (currentTrack == null) {
			return;
		}
		
		// Remote or locked tracks bypass the cache entirely and are handed straight to the player,
		// starting at the seek bar position.
		if (currentTrack.isLocalFile() ||
			currentTrack.isAsset()) {
			// Force playback of the selected track
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// Determine the seek range
			int seekPos = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			
			if (audioCacheService != null) {
				// The start position is also recorded as the remembered progress, so a later
				// restoreProgress shows the same point.
				audioCacheService.setProgress(currentTrack.uri, seekPos);
			}
			
			// Update the status text
			updateStatusText(CacheStatus.PLAYING);
			// Start the player; let the state broadcast update the UI
			startAudioService(intent);
			return;
		}
		
		// Local and non-cacheable tracks get no action here; every branch below needs a cache
		// service.
		if (currentTrack.isLiveStream() ||
			 (!currentTrack.isDownloadable())) {
			// Nothing to do for local or non-cacheable tracks
			return;
		}
		
		if (audioCacheService == null) {
			// Error
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// If the file is centrally cached, play immediately, regardless of the output mode.
		if (audioCacheService.hasLocalFile(currentTrack.uri)) {
			// A copy already in the cache plays at once, whatever the playback mode.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// Determine the seek range
			int seekPos = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			
			audioCacheService.setProgress(currentTrack.uri, seekPos);
			
			// Update the status text
			CacheStatus newStatus =
					((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
						CacheStatus.STREAMING :
						CacheStatus.PLAYING;
			updateStatusText(newStatus);
			// Start the player; let the state broadcast update the UI
			startAudioService(intent);
			return;
		}
		
		// Stream mode plays at once even without a cached copy. The label says PLAYING only if the
		// service is already on this track from a local file.
		if (outputMode == PlayMode.STREAM) {
			// For streaming, play immediately
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// Determine the seek range
			int seekPos = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			
			audioCacheService.setProgress(currentTrack.uri, seekPos);
			
			// Update the status text
			CacheStatus newStatus =
					((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ?
						CacheStatus.PLAYING :
						CacheStatus.STREAMING;
			updateStatusText(newStatus);
			// Start the player; let the state broadcast update the UI
			startAudioService(intent);
			return;
		}
		
		// This is the non-stream mode for an uncached file. It starts a download with autoplay
		// instead of playing. canDownload is false while the file is queued, downloading,
		// downloaded or playing, and when no cache service is connected.
		if (canDownload(currentTrack.uri)) {
			// Just download the file, nothing more.
			String uri = currentTrack.uri;
			if ((uri != null) && (uri.length() > 0)) {
				if (StorageUtils.isExternalStorageAvailable()) {
					// Set the initial progress
					audioCacheService.setProgress(currentTrack.uri, getSeekPosition());
					
					// Start the download and autoplay
					boolean downloadStarted = audioCacheService.startDownload(uri, true);
					
					// A refused download only shows a toast; nothing falls back to streaming.
					if (!downloadStarted) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// The toast is reached only when external storage is unavailable. An empty or null
				// URI ends silently.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Shows the given track of the playlist and updates the whole episode display.
	 * @param index Index of the track in the playlist.
	 */
	private void showTrack(int index) {
		// A null playlist or an index with no item returns before trackIndex changes, so the
		// previous track stays shown.
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		
		String title = item.title;
		String description = item.description;
		String dateText = "";
		if ((item.date != null) && (item.date.length() > 0)) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				// The date is shown relative to now with minute resolution, such as "5 min. ago".
				// A date the parser cannot read is shown as the raw text.
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.date;
			}
		}
		
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if ((trackIndex != -1) && (playlist != null)) {
			// The label is one-based: index 0 of a 5-item playlist reads "1 of 5".
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		} else if (trackView != null) {
			trackView.setVisibility(View.GONE);
		}
		
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if ((dateText != null) && (dateText.length() > 0)) {
			if (dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if (dateView != null) {
			dateView.setVisibility(View.GONE);
		}
		
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);
		}
		
		// The artist section is only shown for a non-empty artist text
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		if ("".length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText("");
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}
		
		updateStatusFor(item.uri);
		// The download bar stays only while this track is downloading, so a bar left from another
		// track is hidden.
		if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		// A duration of 0 or below leaves the total time and seek bar max unchanged.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// The bar counts in the same unit as the playback positions put on it elsewhere,
				// so item.duration is scaled by 1000. For example, 90 becomes a max of 90000.
				seekBar.setMax(item.duration * 1000);
			}
		}
		restoreProgress(item.uri);
		
		updateGotoTrackMenu();
		updateMenuItems();
		refreshPlaybackUi();
		
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
	}
	
	/**
	 * Refreshes the user interface to show the play/pause status,
	 * progress bar and status text for the current track selection.
	 */
	private void refreshPlaybackUi() {
		// This repeats the per-state handling in AudioServiceReceiver for STATE_CHANGED, using the
		// service's current state instead of a broadcast. Keep both in step.
		if (audioService == null) {
			return;
		}
		
		// Update play/pause buttons
		updatePlayPauseButtons(audioService.isPlaying());
		
		// Get the current state
		AudioService.PlaybackState audioState = audioService.getState();
		
		// Check the new state
		if (audioState == AudioService.PlaybackState.Playing) {
			// Make sure the time/progress controls are updated
			setupSeekBar();
	        stopBlinking();
	        
			// Update the status text
	        updateStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
		} else if (audioState == AudioService.PlaybackState.Paused) {
	        startBlinking();
	        
			// Update the status text
	        updateStatusText(CacheStatus.PAUSED);
		} else if (audioState == AudioService.PlaybackState.Stopped) {
			// Reset the progress bars
	        resetProgress();
	        stopBlinking();
	        
			// Update the status text
	        updateStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
		} else if (audioState == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			
			if (playlist != null) {
				// Get the track
				final AudioItem currentTrack = playlist.getItem(trackIndex);
				// Buffering is shown only for a cacheable track with no cached copy; other
				// Preparing cases leave the status text unchanged.
				if ((currentTrack != null) && currentTrack.isDownloadable() &&
					((audioCacheService == null) || !audioCacheService.hasLocalFile(currentTrack.uri))) {
					// Streaming a file that is not cached yet, so show the buffering status
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Ensure we have the controls
		if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
	        buttonsView = findViewById(R.id.buttons);
		}
		
		// Update the buttons
		if (buttonsView != null) {
			// The whole buttons area toggles with the visible button: tapping it pauses while
			// playing and plays otherwise.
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
	 * Checks if the given file is in the middle of downloading.
	 * @param filePath Path of an audio file.
	 * @return False if the cache service is not connected or if the file is not downloading.
	 */
	private boolean isDownloading(String filePath) {
		if (audioCacheService == null) {
			// Not connected to the cache service
			return false;
		} else {
			// Check if the cache service has the file downloading
			return (audioCacheService.getStatus(filePath) == CacheStatus.DOWNLOADING);
		}
	}
	
	/**
	 * Checks whether the file is queued or downloading in the audio cache service.
	 * @param filePath Path of an audio file
	 * @return False if the cache service is not connected or the file is in another state.
	 */
	private boolean isQueuedOrDownloading(String filePath) {
		if (audioCacheService == null) {
			// Not connected to the cache service
			return false;
		} else {
			// Check if the cache service has the file queued or downloading
			CacheItem.CacheStatus status = audioCacheService.getStatus(filePath);
			return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
		}
	}
	
	/**
	 * An empty or null path never counts as current. Without this, an empty path would match the
	 * empty string getCurrentFile returns when nothing is selected.
	 */
	private boolean isCurrentTrack(String filePath) {
		return ((filePath != null) && (filePath.length() > 0) &&
				filePath.equals(getCurrentFile()));
	}
	
	/**
	 * Gets the download status for a file stored at the given URI.
	 * @param filePath Path of an audio file
	 * @return The status associated with the file, or NONE if the cache service is not connected.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filePath) {
		// Callers get NONE instead of null while no cache service is connected.
		return (audioCacheService != null) ?
				audioCacheService.getStatus(filePath) :
				CacheItem.CacheStatus.NONE;
	}
	
	/**
	 * Determines whether the file can be downloaded.
	 * @param filePath Path of the file to check.
	 * @return True if a download operation can be started for the given file.
	 */
	private boolean canDownload(String filePath) {
		// Make sure we have a cache available
		if (audioCacheService == null) {
			// Cannot download if we cannot read the cache
			return false;
		}
		
		// Check the status
		CacheItem.CacheStatus status = audioCacheService.getStatus(filePath);
		// If the file is queued/downloading, we cannot start a new request
		return ((status != CacheItem.CacheStatus.QUEUED     ) &&
				(status != CacheItem.CacheStatus.DOWNLOADING) &&
				(status != CacheItem.CacheStatus.DOWNLOADED ) &&
				(status != CacheItem.CacheStatus.PLAYING    ));
	}
	
	/**
	 * Updates the status text based on a change in the status of the episode.
	 * @param status New status of the current episode.
	 */
	private void updateStatusText(CacheStatus status) {
		// Get the text view to use
        if (statusText == null) {
        	statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text instead of showing a label.
            if ((status != CacheStatus.STOPPED) && (status != CacheStatus.READY)) {
            	// Set the status message
            	statusText.setText(status.getLabel(this));
            } else {
            	// Clear the status
            	statusText.setText("");
            }
        }
	}
	
	/**
	 * Broadcast receiver used to follow file downloads.
	 */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
    			// Get the file path
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    			// Only events for the track on screen are shown. A null or empty URI never
    			// matches, even though getCurrentFile returns an empty string when no track is
    			// selected.
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
    				// Get the progress values
    				long downloadedBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
    				long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
    				// Format the progress string
    				if (totalBytes > 0) {
	    				String progressText = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
	    				setStatusMessage(progressText);
	    				
	    				// Update the progress bar
	    				int kbytesDownloaded = TimeFormatter.toProgressUnits(downloadedBytes);
	    				// Both byte counts go through the same helper, so max and progress stay in
	    				// one unit and fit the int range ProgressBar takes.
	    				int kbytesTotal = TimeFormatter.toProgressUnits(totalBytes);
	    				if (downloadProgress == null) {
	    					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    				}
	    				if (downloadProgress != null) {
	    					downloadProgress.setMax(kbytesTotal);
	    					downloadProgress.setProgress(kbytesDownloaded);
	    					// The bar hides itself once downloaded reaches the total. For example,
	    					// 2048 of 4096 KB shows it at half; 4096 of 4096 hides it.
	    					downloadProgress.setVisibility((kbytesDownloaded < kbytesTotal) ? View.VISIBLE : View.GONE);
	    				}
    				} else {
    					// A total of 0 means the size is unknown. Only the downloaded amount is
    					// shown, and the bar is left as it was.
    					String progressText = TimeFormatter.formatProgress(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
	    				setStatusMessage(progressText);
    				}
    				
    				updateMenuItems();
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			// Get the file path
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
    				updateStatusText(CacheStatus.CANCELLED);
    				hideDownloadProgress();
    				updateMenuItems();
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
    			// Get the file path
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
    				// Get the error message (optional)
    				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
    				if ((errorMessage != null) && (errorMessage.length() > 0)) {
	    				setStatusMessage(context.getString(R.string.error_message, errorMessage));
    				} else {
    					// Show the standard status
    					updateStatusText(CacheStatus.ERROR);
    				}
    				
    				hideDownloadProgress();
    				updateMenuItems();
    			}
    		}
    	}
    }
    
	/**
	 * Broadcast receiver used to follow the audio cache service.
	 */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// The shared cache and this feed's cache file both trigger a menu refresh, matching
    		// the two files selected and merged on connect.
    		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
    			// Get the cache file name
    			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
    			if ((filename != null) && (filename.equals("audio_cache.dat") ||
    				(filename.equals("Podcast24835_cache.dat")))) {
    				// Update the UI, since new info is available
    				updateMenuItems();
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			// Get the file path
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
    				updateMenuItems();
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			// Get the file path
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
    				hideDownloadProgress();
    				// Update the options menu
    				updateMenuItems();
    				// Update the status text
	                updateStatusText(CacheStatus.DOWNLOADED);
	                
	                // Update the progress of the item
	                if ((audioCacheService != null) && (playlist != null)) {
	                	// Check if we are currently playing this file
	                	int currPosition = -1;
	                	if (isPlayingThisTrack()) {
	                		currPosition = audioService.getPosition();
	                	}
	                	
	                	// A position of -1 means the audio service is not on this track; only the
	                	// status is changed then.
	                	if (currPosition != -1) {
	                		// Update the progress with the known status
	                		audioCacheService.setProgressWithStatus(fromUri, currPosition, CacheStatus.DOWNLOADED);
	                	} else {
	                		audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
	                	}
	                }
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
    			// Get the file path
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
    				setStatusMessage(context.getString(R.string.status_deleted));
    				
    				// Restore the status text after a few seconds
    				if (uiHandler != null) {
	    				// The deleted message stays for 4.5 seconds, then the status is rebuilt
	    				// from the service state, or from the cache if nothing is playing or
	    				// paused.
	    				uiHandler.postDelayed(new Runnable() {
	    					@Override
	    					public void run() {
			    				// Update the status to show details
			    				if (audioService != null) {
				                    if (audioService.isPlaying()) {
				                    	updateStatusText(CacheStatus.PLAYING);
				                    } else if (audioService.isPaused()) {
				                    	updateStatusText(CacheStatus.PAUSED);
				                    } else if (audioCacheService != null) {
			                    		updateStatusText(audioCacheService.getStatus(getCurrentFile()));
				                    }
			                    } else if (audioCacheService != null) {
		                    		updateStatusText(audioCacheService.getStatus(getCurrentFile()));
			                    }
			                    
			                    // Enable menu items as appropriate; we just deleted.
			                    updateMenuItems();
	    					}
	    				}, 4500L);
    				}
    				
    				// Show a notification
    				Toast.makeText(Podcast24835_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
    			// Get the file path
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
    				updateStatusText(CacheStatus.CANCELLED);
    				updateMenuItems();
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
    			// Get the file path
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
    				// Get the error message (optional)
    				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
    				if ((errorMessage != null) && (errorMessage.length() > 0)) {
	    				setStatusMessage(context.getString(R.string.error_message, errorMessage));
    				} else {
    					// Show the standard status
    					updateStatusText(CacheStatus.ERROR);
    				}
    				
    				updateMenuItems();
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			// Get the file path
    			String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
    			if ((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentFile())) {
    				// Get the status
    				String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
    				if (statusText != null) {
	    				// The STATUS extra must name a CacheStatus constant; null is filtered
	    				// above, but an unknown name makes valueOf throw.
	    				CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
	    				updateStatusText(status);
	    				updateMenuItems();
    				}
    			}
    		}
    	}
    }
    

	/**
	 * This mirrors onPrepareOptionsMenu, but menu invalidation is requested only when a visibility
	 * actually changed, since it runs on every progress broadcast.
	 */
	private void updateMenuItems() {
        boolean updatedOptions = false;
    	if ((audioCacheService != null) && (playlist != null)) {
	        // Enable download and cancellation options, as necessary
    		final String uri = getCurrentFile();
	        AudioItem item = playlist.getItem(trackIndex);
	        boolean isCacheable = ((item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(uri));
	        if (downloadItem != null) {
	        	boolean showDownload = (
	        			isCacheable &&
	        			canDownload(uri));
	        	// Comparing with the current visibility avoids rebuilding the menu when nothing
	        	// changes.
	        	if (downloadItem.isVisible() != showDownload) {
	        		downloadItem.setVisible(showDownload);
	        		updatedOptions = true;
	        	}
	        }
	        if (cancelDownloadItem != null) {
	        	boolean showCancelDownload = (
	        			isCacheable &&
	        			isDownloading(uri));
	        	if (cancelDownloadItem.isVisible() != showCancelDownload) {
	        		cancelDownloadItem.setVisible(showCancelDownload);
	        		updatedOptions = true;
	        	}
	        }
	        if (deleteItem != null) {
	        	boolean showDelete = (
	        			item != null && item.isDownloadable() &&
	        			audioCacheService.hasLocalFile(getCurrentFile()));
	        	if (deleteItem.isVisible() != showDelete) {
	        		deleteItem.setVisible(showDelete);
	        		updatedOptions = true;
	        	}
	        }
    	} else {
    		// Hide all relevant menu items, since some resource is not available
    		if ((downloadItem != null) && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			updatedOptions = true;
    		}
    		if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			updatedOptions = true;
    		}
    		if ((deleteItem != null) && deleteItem.isVisible()) {
    			deleteItem.setVisible(false);
    			updatedOptions = true;
    		}
    	}
    	// Apply updates to options menu, if needed
        if (updatedOptions) {
        	supportInvalidateOptionsMenu();
        }
	}
	
	/**
	 * Shows the remembered progress of a file, if any.
	 * @param filePath URI of the file.
	 */
	private void restoreProgress(String filePath) {
		// Get the remembered progress of this file, if possible
		if (audioCacheService != null) {
			// Progress of 0 or below resets the bar and time text to the start.
			int progress = audioCacheService.getProgress(filePath);

			// Update the UI
			if ((progress > 0) && (getSeekBar() != null)) {
	        	// Update the seek bar
	        	seekBar.setProgress(progress);
	        	
	        	// Update the current time text
	        	setCurrentTime(TimeFormatter.format(progress));
			} else {
	        	resetProgress();
			}
		}
	}
	
	/**
	 * Set on connect and cleared on disconnect or in onStop. It tells onStart whether to reload
	 * the caches rather than bind again.
	 */
	private boolean cacheBound;
	/**
	 * Set as soon as a bind is sent, so a second onStart before the connection arrives does not
	 * bind twice. onStop clears it.
	 */
	private boolean cacheBindRequested;
	
	/**
	 * Connection to the audio cache service. Once connected, the cache files
	 * are loaded and the display is updated for the current track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		    cacheBound = true;
		    if (audioCacheService != null) {
		    	// The shared cache is selected first, then this feed's file is loaded and merged.
		    	// The LOADED broadcast is checked against both names.
		    	audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24835_cache.dat");
				
				// Update the display to reflect the cache status for the loaded/merged files
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Update the UI based on the current status of the track
						updateStatusFor(currentItem.uri);
						// If the current track is not the one playing in the audio service, show its
						// remembered progress, if any
						boolean isCurrentTrackPlayingForThisPlaylist =
								((audioService != null) && 
								 playlist.isSamePlaylist(audioService.getPlaylist()) &&
								 (audioService.trackIndex == trackIndex));
						// Remembered progress is shown only when the service is not already
						// playing this track. Otherwise setupSeekBar shows the live position.
						if (!isCurrentTrackPlayingForThisPlaylist) {
							restoreProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
		    }
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
		    cacheBound = false;
		    audioCacheService = null;
		}
	};
	
	/** Connected audio cache service, if any. */
	private AudioCacheService audioCacheService;

	/** Button click listener that handles pausing an episode. */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}
	
	/** Button click listener that handles playing an episode. */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playEpisode(playbackMode);
			
			// Track the click
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24835");
		}
	}
	
	/** Listener instance used to play the episode when the user clicks the play button area */
	private PlayClickListener playClickListener = new PlayClickListener();
	/** Listener instance used to pause the episode when the user clicks the pause button area */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * The seek bar is looked up again on every call because onStop clears the field.
	 */
	private void setupSeekBar() {
		// Get the updated seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a bar or a connected service nothing is set up. setupSeekBar runs again from
        // onServiceConnected.
        if ((seekBar != null) && (audioService != null)) {
        	// Only act on the playing track if both the playlist and track match those of the audio service.
        	boolean isCurrentTrack = (
        			(playlist != null) &&
        			playlist.isSamePlaylist(audioService.getPlaylist()) &&
        			(audioService.trackIndex == trackIndex));
    		
	       	// Show the current position and limit, if appropriate
        	if (audioService.isPrepared() && isCurrentTrack) {
	     		// Once prepared, the service's own duration replaces the max derived from
	     		// item.duration in showTrack.
	     		seekBar.setMax(audioService.getDuration());
	     		
	     		// Set the progress if it has any meaning
	     		int currPos = audioService.getPosition();
	     		String currTimeText;
				// A position of 0 or below shows the start, 0:00.
				if (currPos > 0) {
					seekBar.setProgress(currPos);
					currTimeText = TimeFormatter.format(currPos);
				} else {
					seekBar.setProgress(0);
					currTimeText = "0:00";
				}
				setCurrentTime(currTimeText);
				
				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.format(duration) : "0:00");
				
				if (audioService.isPlaying()) {
			        // Start the seekbar progress updater
			        seekBar.postDelayed(progressUpdater, 1000L);
	     		}
        	} else {
        		// Use the current cached status, if possible
        		AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
        		// If the service is not on this track or not prepared, the cache's remembered
        		// progress is shown instead.
        		if ((audioCacheService != null) && (currentItem != null)) {
        			int progress = audioCacheService.getProgress(currentItem.uri);
		     		// Set the progress if it has any meaning
		     		String currTimeText;
					if (progress > 0) {
						seekBar.setProgress(progress);
						currTimeText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						currTimeText = "0:00";
					}
					setCurrentTime(currTimeText);
        		} else {
        			// Use reasonable progress if we have no other info
					seekBar.setProgress(0);
        		}
        	}
        	
	        // The listener is replaced on every setupSeekBar call, so it always reads the current
	        // playlist and trackIndex.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags act. Progress set from code (updater, broadcasts, restore)
					// must not seek or loop back into the service.
					if (fromUser && (audioService != null)) {
			        	boolean isCurrentTrack = (
			        			(playlist != null) &&
			        			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			        			(audioService.trackIndex == trackIndex));
						
		        		// Dragging on a track that is not playing only moves the bar. The
		        		// remembered progress below is still updated, so the next play starts from
		        		// the dragged point through getSeekPosition.
		        		if (isCurrentTrack) {
		        			// Only seek when we are tracking the currently playing clip
		        			audioService.seekTo(progress);
		        		}
		        		setCurrentTime(TimeFormatter.format(progress));
		        		
		        		// Update the remembered progress
		        		if (audioCacheService != null) {
		        			audioCacheService.setProgress(getCurrentFile(), progress);
		        		}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
	        
			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
	}
    
    /** Starts blinking the current time text. */
    private void startBlinking() {
    	if (blinker != null) {
    		blinker.start();
    	}
    }
    
    /** Stops blinking and shows the current time text. */
    private void stopBlinking() {
    	// The time text is left visible when blinking stops, whichever phase the blinker was in.
    	if ((blinker != null) && (currentTimeText != null)) {
    		blinker.stop();
    		currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
   /**
    * Retrieves the current seekable position value.
    * @return The seek bar progress, or 0 if there is no seek bar.
    */
	private int getSeekPosition() {
        // Seek positions come from the bar, in milliseconds; 0 when there is no bar.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Retrieves the URI of the current audio item, if any.
	 * @return The URI of the current audio item, if any. Otherwise, an empty string.
	 */
	private String getCurrentFile() {
        if (playlist != null) {
        	AudioItem currentItem = playlist.getItem(trackIndex);
        	if (currentItem != null) {
        		return currentItem.uri;
        	}
        }
        // An empty string, not null, when there is no playlist or the index has no item. Callers
        // compare against it, and the checks above reject empty paths.
        return "";
	}
	
	/**
	 * Finds and saves the seek (progress) bar widget.
	 * @return The seek bar instance referenced by this activity.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/** Resets the seekbar progress to the beginning and sets the time label to zero. */
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	
		if (seekBar != null) {
        	seekBar.setProgress(0);
		}
    	
        setCurrentTime("0:00");
    }
	
    /** Hides the download progress bar. */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/** Shows the status or message text in the area where status field is located. */
	private void setStatusMessage(String messageText) {
		// Get text field
        if (statusText == null) {
        	statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
        	statusText.setText(messageText);
        }
	}
	
	/**
	 * Updates the status text to reflect the current download/cache status of the given file.
	 */
	private void updateStatusFor(String filePath) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getStatus(filePath));
		}
	}
	
	/** Sets the total time in the time indicator. */
	private void setTotalTime(String totalTimePositionText) {
		// Find timer UI elements
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTimePositionText);
		}
	}
    
    /**
     * Sets the current time in the now-playing display.
     * @param currTimeText The text to set indicating the current track time.
     */
    private void setCurrentTime(String currTimeText) {
		// Find timer UI elements
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currTimeText);
		}
    }
	
    /**
     * Runnable that updates the slider during playback to show the current time in the track.
     */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Check if we have the controls
			if ((seekBar != null) && (audioService != null) &&
				(audioService.isPlaying() || audioService.isPaused())) {
	        	// Determine whether the current track is the active track
				boolean isCurrentTrack = (
	        			(playlist != null) &&
	        			playlist.isSamePlaylist(audioService.getPlaylist()) &&
	        			(audioService.trackIndex == trackIndex));
				// The bar moves only for this screen's track. For another track the loop still
				// runs while the service plays, but leaves the bar alone.
				if (isCurrentTrack) {
					int currPos = audioService.getPosition();
					// Show the current position, if meaningful
			        if (currPos > 0) {
			        	seekBar.setProgress(currPos);
			        	setCurrentTime(TimeFormatter.format(currPos));
			        } else {
			        	// Restart
			        	seekBar.setProgress(0);
			        	setCurrentTime("0:00");
			        }
				}
				// The updater reschedules itself every second only while playing. A paused service
				// gets one last refresh and the loop ends; setupSeekBar restarts it.
				if (audioService.isPlaying()) {
			        // Re-check and repeat again later
			        seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};
	
	/**
	 * Broadcast receiver used to identify when the audio service state changes,
	 * and when the playback position or track changes.
	 */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Only the actions added in onStart reach this receiver.
    		if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
    			// Get the audio state
				String stateText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				
				// Only player type 2 counts, the same value set in playEpisode and when binding.
				// The event must also be for this playlist's current index and item while that
				// index is on screen.
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				// Get the current audio item (or null)
				AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				// Check if this is a playback state change on the current track in this activity
				if ((playerType == 2) &&
					(playlist != null) &&
					(currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					currentItem.isSameAs(playlist.getCurrentItem())) {
			        
					// The STATE extra must hold the exact name of an AudioService.PlaybackState constant; valueOf
					// throws on a null or unknown name.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateText);
					
			        // Update the play/pause buttons
			        updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);
					
					// Check the new state
					if (audioState == AudioService.PlaybackState.Playing) {
						// Make sure the time/progress controls are updated
						setupSeekBar();
				        stopBlinking();
				        
						// Update the status text
				        updateStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if (audioState == AudioService.PlaybackState.Paused) {
				        startBlinking();
				        
						// Update the status text
				        updateStatusText(CacheStatus.PAUSED);
					} else if (audioState == AudioService.PlaybackState.Stopped) {
						// Reset the progress bars
				        resetProgress();
				        stopBlinking();
				        
						// Update the status text
				        updateStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
					} else if (audioState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						
						if (playlist != null) {
							// Get the track
							final AudioItem currentTrack = playlist.getItem(trackIndex);
							if ((currentTrack != null) && currentTrack.isDownloadable() &&
								((audioCacheService == null) || !audioCacheService.hasLocalFile(currentTrack.uri))) {
								// Streaming a file that is not cached yet, so show the buffering status
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
			        
			        // Check if we need to update the options menu
			        if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
				        updateGotoTrackMenu();
			        }
				} else {
			        // Not the current track; reset state
			        resetProgress();
			        
			        // A state change for any other track or player resets this screen to a stopped
			        // look, so the controls never show another track's progress.
			        updatePlayPauseButtons(false);
			        
			        stopBlinking();
				}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Only positions for the track on screen are shown and remembered.
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Make sure the position belongs to the current track
				if (isCurrentTrack(fileName)) {
					// Get the updated playback position
					int progressMsec = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					
					// Update the UI
					if (getSeekBar() != null) {
						// Positions arrive in milliseconds, the unit the seek bar uses.
						seekBar.setProgress(progressMsec);
						setCurrentTime(TimeFormatter.format(progressMsec));
					}
					
					// Update the persisted progress
	        		if (audioCacheService != null) {
	        			audioCacheService.setProgress(fileName, progressMsec);
	        		}
				}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
    			// Check if the track has changed vs. this activity's track
    			int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
    			// A track change in the service moves this screen to that track. The same index is
    			// ignored, and -1 or an index outside the playlist leaves the screen as it is.
    			if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
    				// Show the associated track
    				showTrack(newTrackIndex);
    			}
    		} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
    			// Make sure we have a valid player
    			if (audioService != null) {
    				updateStatusText(CacheStatus.ERROR);
    			}
    		}
    	}
    }
    
	/**
	 * Gets the status of a file from the cache service, falling back to the default status.
	 * @param filePath Path of a file to check.
	 * @param defaultStatus Default status value if no better information is available.
	 * @return The cached status, or the default status if the cache knows none.
	 */
	private CacheStatus resolveStatus(String filePath,
		CacheItem.CacheStatus defaultStatus) {
		// Get the status from the central cache service, if possible
		CacheItem.CacheStatus status = (audioCacheService != null) ?
			audioCacheService.getStatus(filePath) :
			CacheItem.CacheStatus.NONE;
		
		// A NONE status means the cache knows nothing, so the caller's default is used. For
		// example, DOWNLOADED is kept over a default of PLAYING, while NONE with a default of
		// STOPPED gives STOPPED.
		return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// Check if we actually have a menu
    	if (menu == null) {
    		return;
    	}
    	
    	// Set the header
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	// Check for an active cache service
    	if ((audioCacheService != null) && (playlist != null)) {
	        AudioItem item = playlist.getItem(trackIndex);
	        if ((item != null) &&
	        	item.isDownloadable() &&
	        	!audioCacheService.hasLocalFile(getCurrentFile())) {
		    	// Download entries need the downloads setting and a file that is not queued,
		    	// downloading, downloaded or playing.
		    	if (downloadsEnabled && canDownload(getCurrentFile())) {
	    			addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
	    			addMenuItem(menu, MENU_CACHE, R.string.audio_context_menu_download);
		    	}
		    	
		    	if (isQueuedOrDownloading(getCurrentFile())) {
		    		addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
		    	}
		    	
    			String filePath = getCurrentFile();
    			
    	        boolean showPlayStream = false;
    	    	if (audioCacheService != null) {
    	    		CacheItem.CacheStatus localStatus = audioCacheService.getStatus(filePath);
    	    		// Stream is offered only when the file is not already streaming, downloading,
    	    		// downloaded, playing or paused.
    	    		showPlayStream = (
    	    				(localStatus != CacheStatus.STREAMING   ) &&
    	    				(localStatus != CacheStatus.DOWNLOADING ) &&
    	    				(localStatus != CacheStatus.DOWNLOADED  ) &&
    	    				(localStatus != CacheStatus.PLAYING     ) &&
    	    				(localStatus != CacheStatus.PAUSED      ));
    	    	}

		    	if (showPlayStream) {
		    		addMenuItem(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
		    	}
		    	// Add pause button
	    		if (isPlayingThisTrack() && audioService.isPlaying()) {
	    			addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
	    		}
	    		// Add stop button
	    		if (isPlayingThisTrack() &&
	    			(audioService.isPlaying() ||
	    			audioService.isPaused())) {
	    			addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
	    		}
	        } else if (audioService == null) {
	    		// Add normal play button
	    		if (!isPlayingThisTrack() || !audioService.isPlaying()) {
	    			addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	    		}
	    	} else {
	    		// Add play button
	    		if (!isPlayingThisTrack() || !audioService.isPlaying()) {
	    			addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	    		}
	    		// Add pause button
	    		if (isPlayingThisTrack() && audioService.isPlaying()) {
	    			addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
	    		}
	    		// Add stop button
	    		if (isPlayingThisTrack() &&
	    			(audioService.isPlaying() ||
	    			audioService.isPaused())) {
	    			addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
	    		}
	    	}
	    	
	    	// Rewind is offered only when the bar is past the start.
	    	if ((seekBar != null) && (seekBar.getProgress() > 0)) {
		    	addMenuItem(menu, MENU_RESTART, R.string.audio_context_menu_rewind);
	    	}
	    	
	        if (audioCacheService.hasLocalFile(getCurrentFile())) {
	        	addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
	        }
    	}
    }
	
	/**
	 * Cases that end in break fall through to the analytics event after the switch; cases that
	 * return skip it. Moving a case from one form to the other changes what gets logged.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
    	switch (item.getItemId()) {
	    case MENU_DOWNLOAD_AND_PLAY:
	    	if (playlist != null) {
		    	// Get the current track
		    	AudioItem currentTrack = playlist.getItem(trackIndex);
		    	if (currentTrack != null) {
		    		// Get a unique request ID for the play request
		    		final int playNext = RequestCodes.next();
		    		
		    		// Each download-and-play request gets a new request code, so its pending
		    		// intent is not merged with an earlier one.
		    		PendingIntent result = Podcast24835.createPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, playNext);
		    		
		    		if (audioCacheService != null) {
		    			// Autoplay the selected file upon download
		    			audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, result);
		    		} else {
		    			// Fallback to sending the action to download the file
				        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			  	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
			  	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
			  	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", result);
				        startService(intent);
		    		}
		    		break;
		    	}
	    	}
	        return true;
	    case MENU_CACHE:
	    	if (audioCacheService != null) {
	    		// Cache the current file, if not busy or already cached
	    		audioCacheService.startDownload(getCurrentFile(), false);
	    		return true;
	    	}
	    	// Fallback to sending the action to download the file
	        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
  	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
  	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
	        startService(intent);
	        return true;
	    case MENU_CANCEL_DOWNLOAD:
	    	if (audioCacheService != null) {
		        audioCacheService.cancelDownload(getCurrentFile());
	    	}
	    	return true;
		case MENU_PLAY_STREAM:
	    	// Play the current track as a stream
	    	playEpisode(PlayMode.STREAM);
	        break;
		case MENU_PLAY:
	    	playEpisode(playbackMode);
	    	break;
		case MENU_PAUSE:
			// Pause the current track
			if (isPlayingThisTrack()) {
				pausePlayback();
			}
	        return true;
		case MENU_STOP:
			// Check if we are playing this playlist
	    	if (isPlayingThisPlaylist()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	  	    	startService(intent);
			}
	        return true;
		case MENU_RESTART:
			// Check if we are playing this playlist
	    	if (isPlayingThisPlaylist()) {
	    		// Rewind the file
	    		audioService.seekTo(0);
	    		
	    		// Reset the progress
	    		if ((audioCacheService != null) && (playlist != null)) {
	    			// Record the progress change
	    			AudioItem currentItem = playlist.getCurrentItem();
	    			if (currentItem != null) {
	    				audioCacheService.setProgress(currentItem.uri, 0);
	    			}
	    		}
	    		
	    		if ((getSeekBar() != null) && isPlayingThisTrack()) {
	        		seekBar.setProgress(0);
        			setCurrentTime("0:00");
	    		}
	    	}
			return true;
	    case MENU_DELETE:
	    	if (audioCacheService != null) {
		        audioCacheService.deleteItem(getCurrentFile());
		        return true;
	    	}
    		// Fallback on delete action to remove the file
	        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
  	    	startService(intent);
	        return true;
	    default:
	    	return super.onContextItemSelected(item);
		}
    	
        // Track the click
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24835");
        return true;
    }

    /**
     * Adds a single item if it is not in the menu yet.
     * @param menu Menu to which the item will be added, if needed.
     * @param itemId ID for the menu item.
     * @param textResId Resource ID for the menu item title.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textResId) {
		// The check keeps an item ID from being added twice to the same menu.
		if (menu.findItem(itemId) == null) {
	    	menu.add(Menu.NONE, itemId, Menu.NONE, textResId);
		}
    }
    
	/**
	 * Same pairing as the cache flags: bound means connected, requested means a bind is pending or
	 * done.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	
	/**
	 * Starts the audio service with the given intent and binds it, if not already bound.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		// Bind the service
        if (!audioBound) {
        	// The service is always started first. It is bound only if not yet bound; when already
        	// bound the seek bar is refreshed at once instead of waiting for onServiceConnected.
        	audioBindRequested = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        	return;
        }
        setupSeekBar();
	}
	
	/** Connected audio service, if any. */
	private AudioService audioService;
	
	/** Handles creating and destroying the audio service connection. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            // The binder holds the service through a reference that can be empty. Then the
            // connection is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				// No point continuing
				return;
			}
			audioBound = true;

            setupSeekBar();
            
            if (playlist != null) {
            	Playlist loadedPlaylist = audioService.getPlaylist();
    			if ((loadedPlaylist != null) && (loadedPlaylist.size() != 0)) {
    				// The service's playlist wins when it is the same one, so its state and
    				// current index are kept. A different playlist is replaced only when it is not
    				// Preparing, Playing or Paused, so another screen's playback is not cut off. A
    				// null or empty service playlist is always replaced.
    				if (playlist.isSamePlaylist(loadedPlaylist)) {
    					playlist = loadedPlaylist;
    				} else if ((loadedPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
    						(loadedPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
    						(loadedPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
        				// Replace the loaded playlist with the activity one
        				audioService.setPlaylist(playlist);
        				audioService.playerType = 2;
    				}
    			} else {
    				// OK to replace with the one from the activity
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    			}
    			
    			// Invalidate because we need to enable/disable the GoTo menu
    			supportInvalidateOptionsMenu();
    			
    			// Check if we are the current, paused track
    			if ((audioService != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(audioService.state == AudioService.PlaybackState.Paused)) {
    				// Blinking resumes only if the paused service item is the same as this
    				// playlist's current item shown here.
    				AudioItem currentItem = playlist.getCurrentItem();
					if ((currentItem != null) &&
						currentItem.isSameAs(audioService.getCurrentItem())) {
				        startBlinking();
					}
    			}
    			return;
            }
            
        	// Look at the persisted playlist in the audio service
            Playlist loadedPlaylist = audioService.getPlaylist();
            // With no playlist of its own, this screen adopts the service's playlist only for
            // player type 2 whose activity name or ID name matches this class, then shows that
            // playlist's current track.
            if ((loadedPlaylist != null) &&
            	(loadedPlaylist.size() > 0) &&
            	(audioService.getPlayerType() == 2)) {
            	final String className = Podcast24835_Episode.this.getClass().getName();
				// The activity name must match exactly; the ID name only needs to be contained in
				// the class name.
				if (className.equals(loadedPlaylist.activityClassName) ||
					className.contains(loadedPlaylist.ownerName)) {
	            	playlist = loadedPlaylist;
	            	// Show the current track of the loaded playlist
	            	showTrack(playlist.getCurrentIndex());
            	}
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
		    audioBound = false;
			audioService = null;
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
	    	// Load the static playlist
			playlist = Podcast24835_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
        	// Load the current track, if possible
        	if (this.trackIndex != -1) {
        		// A remembered track index wins over the intent, so returning to the screen keeps
        		// the last shown track.
        		showTrack(trackIndex);
        	} else {
        		Intent intent = getIntent();
        		if (intent != null) {
        			int idx = intent.getIntExtra("TRACK_INDEX", -1);
        			if (idx != -1) {
        				showTrack(idx);
        			}
        		}
        	}
        }

    	// Get the desired playback mode
    	playbackMode = PodcastPreferences.getPlayMode(this);
        
        // Bind the audio service
        if (!audioBound &&
        	!audioBindRequested) {
        	// The bind is sent once per start; onStop clears both flags.
        	audioBindRequested = true;
	        
	        // The audio service is only bound here. It is started by startAudioService when the
	        // user plays, or by other play requests.
	        Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
	        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	        
	        bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Bind the audio cache service
        if (!cacheBound &&
        	!cacheBindRequested) {
        	cacheBindRequested = true;
        	
	        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        // The cache service is started as well as bound, so it is not tied only to this
	        // binding.
	        startService(intent);
	        
	        bindService(intent, cacheConnection, Context.BIND_DEBUG_UNBIND | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && (audioCacheService != null)) {
        	// Reload the cache files
			audioCacheService.selectCache("audio_cache.dat");
			// The order is the same as on connect: select the shared cache, then load and merge
			// this feed's file.
			audioCacheService.loadAndMerge("Podcast24835_cache.dat");
        }
        
        // Setup the receiver of audio service events
        if (audioReceiver == null) {
	        IntentFilter progressIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
	        progressIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        progressIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
	        progressIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
	        progressIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
	        progressIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	    		broadcastManager.registerReceiver(audioReceiver, progressIntentFilter);
	        }
        }
        
        // Setup the receiver of file downloader events
        if (downloaderReceiver == null) {
	        IntentFilter downloadIntentFilter =
	            new IntentFilter(
			    		"uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
	        downloadIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
	        downloadIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
	        downloadIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
	        downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	    		broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
	        }
        }
        
        // Setup the receiver of audio cache events
        if (cacheReceiver == null) {
	        final IntentFilter intentFilter =
	            new IntentFilter(
			    		"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	    		broadcastManager.registerReceiver(cacheReceiver, intentFilter);
	        }
        }

        // Update the controls and the timer
        setupSeekBar();
	}
	
	@Override
    public void onStop() {
        super.onStop();
        
        // The cache is saved before the service is unbound, because audioCacheService is set to
        // null just below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        
        // Disconnect from the audio service
        if (audioBound) {
        	unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        	audioService = null;
        }
        
        // Disconnect from the audio cache service
        if (cacheBound) {
        	unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        	audioCacheService = null;
        }
        
        // Audio service events
        if (audioReceiver != null) {
        	// Receivers are nulled after unregistering so onStart registers new ones.
        	broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }

        // Downloader events
        if (downloaderReceiver != null) {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
        	broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        // Make sure we find the controls again next time we are visible
        statusText = null;
        // Cleared with the other views so the next onStart finds fresh views; the getters look
        // them up again when null.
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
    
    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }
    
    /** Called when the user presses the back button. */
    @Override
    public void onBackPressed() {
        finish();
        
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under "Track" and read back in onCreate when the screen is recreated.
        super.onSaveInstanceState(outState);
        // Save the current track index
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // Show the share icon, unless disabled
    	if (showShareItem) {
	        MenuItem share = menu.findItem(R.id.share);
	        if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					// Use the standard share icon
					share.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
    	} else {
    		// Remove the item entirely
	        menu.removeItem(R.id.share);
    	}
		
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        
        // Preferences and share end in break, so they reach startActivity(intent) below. Every
        // other case returns first, so intent is only read on those two paths.
        switch (item.getItemId()) {
        case R.id.cancel_download:
        	if (audioCacheService != null) {
		        audioCacheService.cancelDownload(getCurrentFile());
        	}
            return true;
        case R.id.delete:
        	if (audioCacheService != null) {
		        audioCacheService.deleteItem(getCurrentFile());
        	} else {
        		// Fallback on delete action to remove the file
		        Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
	  	    	startService(deleteIntent);
        	}
            return true;
        case R.id.download:
        	if (audioCacheService != null) {
        		// Cache the current file, if not busy or already cached
        		audioCacheService.startDownload(getCurrentFile(), false);
        	} else {
        		// Fallback to sending the action to download the file
		        Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
		        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
		        startService(downloadIntent);
        	}
            return true;
        case R.id.goto_current_track:
        	if (playlist != null) {
	        	int currentIndex = playlist.getCurrentIndex();
	        	// A current index of -1 means the playlist has no current track.
	        	if (currentIndex != -1) {
	        		showTrack(currentIndex);
	        		return true;
	        	}
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
            return true;
        case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
            break;
        case R.id.rewind:
			// Check if we are playing this playlist
	    	if (isPlayingThisPlaylist()) {
	    		// Rewind the file
	    		audioService.seekTo(0);
	    		
	    		// Reset the progress
	    		if ((audioCacheService != null) && (playlist != null)) {
	    			// Record the progress change
	    			AudioItem currentItem = playlist.getCurrentItem();
	    			if (currentItem != null) {
	    				audioCacheService.setProgress(currentItem.uri, 0);
	    			}
	    		}
	    		
	    		if ((getSeekBar() != null) && isPlayingThisTrack()) {
	        		seekBar.setProgress(0);
        			setCurrentTime("0:00");
	    		}
	    	}
            return true;
        case R.id.share: {
        	String message = "";
        	// The screen title is shared only when there is no playlist. With a playlist but no
        	// item at trackIndex, shareText becomes the empty message.
        	String shareText = getTitle().toString();
        	
			if (playlist != null) {
				// Get the current track
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					String trackTitle = track.title;
					String trackArtist = track.artist;
					String trackAlbum = track.album;
					String trackDateText = track.date;
					
					boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
					boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
					boolean hasDate = (trackDateText != null) && (trackDateText.length() > 0);
					// The details go in parentheses after the title, joined by ", " in the order
					// artist, album, date; a date that cannot be parsed is dropped. For example,
					// title T, artist A and album B give "T (A, B) " followed by the URI.
					if (hasArtist || hasAlbum || hasDate) {
						String trackDetail = "";
						if (hasArtist) {
							trackDetail += trackArtist;
							if (hasAlbum) {
								trackDetail += ", " + trackAlbum;
							}
							
							if (hasDate) {
								Date trackDate = DateParser.parse(trackDateText);
								if (trackDate != null) {
									trackDetail += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							trackDetail += trackAlbum;
							
							if (hasDate) {
								Date trackDate = DateParser.parse(trackDateText);
								if (trackDate != null) {
									trackDetail += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date trackDate = DateParser.parse(trackDateText);
							if (trackDate != null) {
								trackDetail += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						// Use the track detail in parentheses
						trackTitle += " (" + trackDetail + ")";
					}

					String trackMessage = "";
					trackMessage += trackTitle + ' ';
					trackMessage += track.uri;

					message = trackMessage;
				}
				shareText = message;
			}
			
			// Prepare the share intent
	        intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            break;
        }
        case R.id.stop:
			// Check if we are playing this playlist
	    	if (isPlayingThisPlaylist()) {
	  	    	startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
        
        startActivity(intent);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoTrackItem != null) {
	    	if ((playlist != null) && (audioService != null)) {
	    		// Only show if we are in the context of the playing playlist
	        	boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int currentIndex = playlist.getCurrentIndex();
	        	// Shown only when the service plays this playlist and its current track is another
	        	// one. For example, a current index of 3 with 1 on screen shows it; 3 with 3 hides
	        	// it.
	        	gotoTrackItem.setVisible(isCurrentPlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
	    	} else {
	    		gotoTrackItem.setVisible(false);
	    	}
    	}
    	
    	// Download, cancel and delete need the downloads setting, a connected cache and a
    	// playlist. Otherwise all three are hidden.
    	if (downloadsEnabled &&
    		(audioCacheService != null) && (playlist != null)) {
	        // Enable download and cancellation options, as necessary
    		final String uri = getCurrentFile();
	        AudioItem item = playlist.getItem(trackIndex);
	        boolean isCacheable = ((item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(uri));
	        
	        if (downloadItem != null) {
	        	downloadItem.setVisible(
	        			isCacheable &&
	        			canDownload(uri));
	        }
	        if (cancelDownloadItem != null) {
	        	cancelDownloadItem.setVisible(
	        			isCacheable &&
	        			isQueuedOrDownloading(uri));
	        }
	        if (deleteItem != null) {
	        	deleteItem.setVisible(
	        			item != null && item.isDownloadable() &&
	        			audioCacheService.hasLocalFile(getCurrentFile()));
	        }
    	} else {
	        // Hide download, cancellation and delete options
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
    
    /**
     * Updates the "Go to current track" option based on whether another track
     * of the playing playlist is the current one.
     */
    private void updateGotoTrackMenu() {
    	if (gotoTrackItem != null) {
    		boolean wasVisible = gotoTrackItem.isVisible();
        	boolean isVisible =
        			(audioService != null) &&
        			(trackIndex != -1) &&
        			isPlayingThisPlaylist() &&
        			!isCurrentTrackSelected();
        	// The menu is invalidated only when visibility flips.
        	if (wasVisible != isVisible) {
        		gotoTrackItem.setVisible(isVisible);
        		supportInvalidateOptionsMenu();
        	}
    	}
    }
}
