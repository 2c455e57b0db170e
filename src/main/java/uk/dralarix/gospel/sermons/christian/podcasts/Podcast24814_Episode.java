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

public class Podcast24814_Episode
extends AndromoActivity
{
	// The AudioService instance
	private AudioService audioService;

	// The AudioCacheService instance
	private AudioCacheService audioCacheService;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// The playlist
	private Playlist playlist;

	// Id for the source feed
	int sourceId = -1;

	// The background color for the header
	private int headerBackgroundColor;

	// Handler for delayed status updates
	private final Handler handler = new Handler();

	// Is the service bound?
	private boolean serviceBound;

	// Is a bind to the audio service pending?
	private boolean serviceBindPending;

	// Is the cache service bound?
	private boolean cacheServiceBound;

	// Is a bind to the cache service pending?
	private boolean cacheBindPending;

	// Should the share option be shown?
	private boolean showShareOption = true;

	// Theme foreground color
	private int themeColor = 0xDFFFFFFF;

	// Current track index within the playlist
	private int currentTrackIndex = -1;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// UI elements
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgressBar;
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Play mode (stream or download-and-play)
	private PlayMode playMode = PlayMode.STREAM;

	// Should we enable downloads?
	private static boolean downloadsEnabled = true;

	// Timer that toggles the visibility of the current time
	private boolean statusBlinkOn;
	/**
	 * Each tick shows the current time when statusBlinkOn is set, hides it otherwise, and then
	 * flips the flag. The text therefore alternates between visible and invisible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeText != null)
					{
						currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
						statusBlinkOn = !statusBlinkOn;
					}
				}
			});

	// Logic to decide when to show the ads
	private static AdGate adGate = new AdGate();

	// File/track browsing context menu entries
	private static final int PLAY_MODE = 15;
	/**
	 * Context menu item ids. Each value must be unique, because onContextItemSelected and
	 * addMenuItemIfAbsent identify entries only by id.
	 */
	private static final int STREAM = 14;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REWIND = 18;
	private static final int DELETE = 19;

	private void clickPlay()
	{
		playWithMode(playMode);
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24814");
	}

	/**
	 * Gets cache state, using default if none was known from the cache
	 * service or the cache service was unable to respond.
	 *
	 * @param uri				URI of the file
	 * @param defaultStatus		Status to use if none was known from the
	 * 							cache service
	 * @return					Cache status
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus defaultStatus)
	{
		// NONE from the service is treated as "unknown", so the caller's default applies. For
		// example, with no status recorded while the service is playing, PLAYING is shown.
		CacheStatus status = audioCacheService != null
				? audioCacheService.getStatus(uri)
				: CacheStatus.NONE;
		if (status != CacheStatus.NONE)
		{
			return status;
		}

		return defaultStatus;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Intialize the local broadcast manager object
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24814_activity_title);

		// Inflate the episode controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own ids, so R.id.play, R.id.pause and R.id.buttons
			// can be found below.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Add a click handler for the play/pause button
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Initialize the record id that identifies the source
		if (sourceId == -1)
		{
			// -1 means the source id has not been resolved yet, so the lookup runs only once per
			// instance.
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24814");
		}

		// Restore from previous state
		if (savedInstanceState != null)
		{
			// Restore instance state
			currentTrackIndex = savedInstanceState.getInt("Track");
			// Re-display the show
			if (playlist != null && currentTrackIndex != -1)
			{
				// The index restored from "Track" is shown again by onStart once a playlist is
				// loaded.
				showTrack(currentTrackIndex);
			}
		}

		// Display the track passed in the intent
		if (playlist != null && currentTrackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// -1 means the intent names no track. showTrack ignores any index for which the
				// playlist has no item.
				int index = intent.getIntExtra(
						"TRACK_INDEX",
						-1);
				playlist = Podcast24814_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// Load ads
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Let the volume controls control the music stream volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the color scheme
		applyThemeColor(-1);
	}

	// Handle the play button click
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			clickPlay();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	// Handle the pause button click
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Handle the result from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				// Get service state
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// Check for the current track
				boolean currentTrack = false;
				// UI state follows the service only for this screen's player type (2, as sent in
				// onStart). The playlist's current index must also be the displayed track, and the
				// service's item must match it. Any other state change is shown as "stopped" for
				// the displayed track.
				if (playerType == 2 && playlist != null && currentItem != null)
				{
					if (playlist.getCurrentIndex() == currentTrackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem()))
					{
						currentTrack = true;
						// valueOf needs the exact name of a PlaybackState constant. A null or
						// unknown STATE extra throws inside onReceive.
						onPlaybackStateChanged(PlaybackState.valueOf(stateName));

						// Refresh the go to current track item once playing
						if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
						{
							updateGoToTrackItem();
							// Returning here skips the stopped handling below. Every other
							// matching state falls through, but currentTrack is already true, so
							// nothing more happens.
							return;
						}
					}
				}

				// This isn't the current track, so treat the
				// service as if it was stopped
				if (!currentTrack)
				{
					resetProgress();
					setPlayPauseVisibility(false);
					startStatusBlink();
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions are applied only for the displayed file. They are also saved per file,
				// so restoreSavedProgress can show them later.
				if (isCurrentFile(file))
				{
					int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file, pos);
					}
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// Show the new track
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// A new index is rendered only when it differs from the shown one. A missing extra
				// gives -1, which showTrack ignores.
				if (trackIndex != currentTrackIndex && isPlaylistActive())
				{
					showTrack(trackIndex);
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// Audio errors change the status only while the service is bound.
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Initializes the current color scheme based on global configuration settings.
	 */
	private void applyThemeColor(int color)
	{
		// Set the new color
		if (color == -1)
		{
			// Get theme color from the toolbar theme
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				// If the toolbar theme attribute does not resolve, the previous themeColor is
				// kept; it starts as 0xDFFFFFFF.
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			themeColor = color;
		}

		// Update icon in header
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN paints the icon's shape in themeColor and keeps its transparency.
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Update icon in header
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Update text in header
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		// Update text in header
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		// Update text in header
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		// Update text in header
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		// Update text in header
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	@Override
	protected void applyThemeColors(int color, int accent)
	{
		// -1 leaves the header background unchanged; only the accent is applied.
		if (color != -1)
		{
			// Update the header background
			headerBackgroundColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(headerBackgroundColor);
			}
			LinearLayout layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(headerBackgroundColor);
			}
		}

		// Apply the theme color
		applyThemeColor(accent);
	}

	@Override
	protected boolean isHomeActivity()
	{
		return true;
	}

	/**
	 * Gets the list of activity class names from the resources.
	 *
	 * @return			- array of activity class names
	 */
	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast24814_activity_title);
	}

	@Override
	protected boolean shouldShowAds()
	{
		// Ask the ad gate whether ads should be shown
		if (adGate.isAllowed(
				this,
				"none"))
		{
			// Show the ads
			return true;
		}

		// Don't show the ads yet
		return false;
	}

	@Override
	protected void setContentLayout()
	{
		// Set the view
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Display ad controls.
	 */
	@Override
	public void loadAds()
	{
		super.loadAds();

		// Display ad controls
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Handle the result from the file downloader service
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Is this progress for the current track?
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Download broadcasts for any file other than the displayed one are ignored. A
				// null or empty URI never matches.
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					// Display progress within current file
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the received byte count is
					// shown.
					if (total > 0)
					{
						updateStatusMessage(
								TimeFormatter.formatProgress(
										context,
										progress,
										total,
										context.getString(R.string.downloading_x_of_y_bytesize)));

						// Set download progress bar
						setDownloadProgress(
							TimeFormatter.toProgressUnits(progress),
							TimeFormatter.toProgressUnits(total));
					}
					else
					{
						updateStatusMessage(
								TimeFormatter.formatProgress(
										context,
										progress,
										context.getString(R.string.downloading_x_bytesize)));
					}

					// Update the menu items
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Is this cancellation for the current track?
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					// Download has been cancelled
					updateStatusText(CacheStatus.CANCELLED);

					// Hide the progress bar
					hideDownloadProgress();

					// Update the menu items
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Is this error for the current track?
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						updateStatusMessage(
								context.getString(
										R.string.error_message,
										message));
					}
					else
					{
						updateStatusText(CacheStatus.ERROR);
					}

					// Hide the progress bar
					hideDownloadProgress();

					// Update the menu items
					updateMenuItems();
				}
			}
		}
	};

	// Handle the result from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				// Refresh the menu items if the cache service or the playlist cache was loaded
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Only the two cache files selected and merged by this screen trigger a menu
				// refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24814_cache.dat")))
				{
					// Make sure the menu items are current
					updateMenuItems();
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Refresh the menu items if the item is for the current track
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					// Make sure the menu items are current
					updateMenuItems();
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					// Hide the progress bar
					hideDownloadProgress();

					// Refresh the menu items
					updateMenuItems();

					// Refresh the status text
					updateStatusText(CacheStatus.DOWNLOADED);

					// Save the status, with the playback position if known
					saveCacheState(fromUri, CacheStatus.DOWNLOADED);
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				// Is this deletion for the current track?
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					// Status message to show
					int endState = R.string.status_deleted;

					// Delete has been carried out
					updateStatusMessage(
							context.getString(endState));

					// Restore the regular status after a delay
					if (handler != null)
					{
						// The "deleted" message stays for 4500 ms before the regular status is
						// restored. The callback reads the service fields when it runs, so if the
						// screen was stopped meanwhile both are null and only the menu refresh
						// takes effect.
						handler.postDelayed(
								new Runnable()
								{
									public void run()
									{
										if (audioService != null)
										{
											if (audioService.isPlaying())
											{
												updateStatusText(CacheStatus.PLAYING);
											}
											else if (audioService.isPaused())
											{
												updateStatusText(CacheStatus.PAUSED);
											}
											else if (audioCacheService != null)
											{
												updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
											}
										}
										else if (audioCacheService != null)
										{
											updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
										}

										// Refresh the menu items
										updateMenuItems();
									}
								},
								4500L);
					}

					// Announce the result
					Toast.makeText(
							Podcast24814_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Is this cancellation for the current track?
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					// Download has been cancelled
					updateStatusText(CacheStatus.CANCELLED);

					// Refresh the menu items
					updateMenuItems();
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// Is this error for the current track?
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						updateStatusMessage(
								context.getString(
										R.string.error_message,
										message));
					}
					else
					{
						updateStatusText(CacheStatus.ERROR);
					}

					// Refresh the menu items
					updateMenuItems();
				}
			}

			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Is this status change for the current track?
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUri()))
				{
					String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusName != null)
					{
						// valueOf throws for a STATUS extra that is not a CacheStatus constant
						// name. A null extra is filtered out above.
						CacheStatus status = CacheStatus.valueOf(statusName);
						updateStatusText(status);

						// Refresh the menu items
						updateMenuItems();
					}
				}
			}
		}
	}

	// Update the service UI when we stop or resume the activity
	private void syncWithService()
	{
		if (audioService != null)
		{
			// Set play/pause button visibility
			setPlayPauseVisibility(audioService.isPlaying());

			// Also update playback state
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing)
			{
				// Refresh the status info
				refreshPlaybackUi();

				startStatusBlink();

				// Show the playing status
				updateStatusText(
						resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING));
			}
			else if (state == PlaybackState.Paused)
			{
				stopStatusBlink();
				updateStatusText(CacheStatus.PAUSED);
			}
			else if (state == PlaybackState.Stopped)
			{
				// Make sure progress is reset
				resetProgress();
				startStatusBlink();
				updateStatusText(
						resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED));
			}
			else if (state == PlaybackState.Preparing)
			{
				// Show buffering status
				startStatusBlink();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null && audioItem.isDownloadable())
					{
						// "Buffering" is shown only for downloadable items that have no local
						// copy; playback from a local file skips it.
						boolean isCached = audioCacheService != null && audioCacheService.hasLocalFile(audioItem.uri);
						if (!isCached)
						{
							updateStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	// Update the UI for a playback state reported by the service
	private void onPlaybackStateChanged(PlaybackState state)
	{
		// Set play/pause button visibility
		setPlayPauseVisibility(state == PlaybackState.Playing);

		// Playing, Stopped and Preparing keep the time blinking, and Paused stops it.
		if (state == PlaybackState.Playing)
		{
			// Refresh the status info
			refreshPlaybackUi();

			startStatusBlink();

			// Show the playing status
			updateStatusText(
					resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING));
		}
		else if (state == PlaybackState.Paused)
		{
			stopStatusBlink();
			updateStatusText(CacheStatus.PAUSED);
		}
		else if (state == PlaybackState.Stopped)
		{
			// Make sure progress is reset
			resetProgress();
			startStatusBlink();
			updateStatusText(
					resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED));
		}
		else if (state == PlaybackState.Preparing)
		{
			// Show buffering status
			startStatusBlink();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem != null && audioItem.isDownloadable())
				{
					boolean isCached = audioCacheService != null && audioCacheService.hasLocalFile(audioItem.uri);
					if (!isCached)
					{
						updateStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// Reset progress to zero
	private void resetProgress()
	{
		// Make sure we have a seek bar
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		// "0:00" is the same text used elsewhere for a zero position.
		setCurrentTimeText("0:00");
	}

	// Refresh the status info
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// Check whether we have the same playlist as the audio service
			boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			// Check if the track on the UI is the service's track
			boolean currentTrack = samePlaylist && audioService.trackIndex == currentTrackIndex;
			// The service's position is used only when it is on this same playlist and track.
			// Otherwise the bar shows the position saved in the cache for the displayed file, or
			// 0.
			if (audioService.isPrepared() && currentTrack)
			{
				// Initial progress
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0
						? TimeFormatter.format(duration)
						: "0:00");

				// Start progress updates
				if (audioService.isPlaying())
				{
					// Starts a one-second refresh loop. progressUpdater posts itself again only
					// while the service is playing, so the loop ends on pause or stop.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Not currently playing (it migt be cached)
				AudioItem audioItem = playlist != null
						? playlist.getItem(currentTrackIndex)
						: null;
				if (audioCacheService != null && audioItem != null)
				{
					int position = audioCacheService.getProgress(audioItem.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Support dragging the seek bar by listening to it
			// (this lets us seek even while playing)
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser filters out the setProgress calls made by this class, so only a
						// drag seeks. The service seeks only when it is on the displayed track.
						// For any other track the time text and saved progress still change, so a
						// later play starts from there.
						if (fromUser && audioService != null)
						{
							// Check whether we have the same show as the service
							boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
							// Check if the track on the UI is the service's track
							boolean currentTrack = samePlaylist && audioService.trackIndex == currentTrackIndex;
							// Seek only if we are on the service's track
							if (currentTrack)
							{
								audioService.seekTo(progress);
							}
							// Update the UI for all files
							setCurrentTimeText(TimeFormatter.format(progress));

							// Save current progress
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

			// Update button visibility
			setPlayPauseVisibility(audioService.isPlaying() && currentTrack);
		}
	}

	// Update progress every second
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Update progress if we have a SeekBar and a service
			if (seekBar != null && audioService != null)
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// Check whether we have the same playlist as the service
					boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					// Check if the track on the UI is the service's track
					boolean currentTrack = samePlaylist && audioService.trackIndex == currentTrackIndex;
					// Only show the position when we are on the service's track
					if (currentTrack)
						{
						// Get current playback position
						int position = audioService.getPosition();
						if (position > 0)
						{
							// Make sure seek bar shows the current position
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							// Reset seek bar
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					// Update control if playing
					if (audioService.isPlaying())
					{
						// Repeat after 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
		}
	};

	// Stop the blink timer and show the current time
	private void startStatusBlink()
	{
		if (statusBlinker != null && currentTimeText != null)
		{
			// Starting the timer makes the time visible first, so the blinking begins from a
			// visible state.
			statusBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Start the blink timer
	private void stopStatusBlink()
	{
		if (statusBlinker != null)
		{
			// Stopping leaves the time with the visibility set by the last tick.
			statusBlinker.stop();
		}
	}

	@Override
	public void onDestroy()
	{
		statusBlinker.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Configure this intent as the activity intent
			setIntent(intent);

			// Make sure we have the right playlist
			Playlist loadedPlaylist = Podcast24814_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
			}

			// Get track index as passed in intent
			int index = intent.getIntExtra(
					"TRACK_INDEX",
					-1);
			// An intent without TRACK_INDEX leaves the displayed track unchanged.
			if (index != -1)
			{
				// Show the newly selected track
				showTrack(index);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set visibility of Go To Current Track based on whether
		// the audio service is active and if there's a current track
		if (goToCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// "Go to current track" is visible only when the service has this playlist and it
				// has a current index other than the displayed one.
				goToCurrentTrackItem.setVisible(
						samePlaylist && currentIndex != -1 && currentIndex != currentTrackIndex);
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Set visibility of download options
		if (!downloadsEnabled || audioCacheService == null || playlist == null)
		{
			// Hide the download options if there is no cache object or
			// if downloads are not enabled
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			// The current track must be downloadable
			String fromUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			boolean downloadable = audioItem != null && audioItem.isDownloadable();
			// Configure download options
			boolean hasLocalFile = audioCacheService.hasLocalFile(fromUri);
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && !hasLocalFile && canDownload(fromUri));
			}
			if (cancelDownloadItem != null)
			{
				// Here a queued download also counts for Cancel, not just one in progress.
				cancelDownloadItem.setVisible(downloadable && !hasLocalFile && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null)
			{
				// Consider only whether the file has been downloaded, not whether
				// we are in the process of downloading
				deleteItem.setVisible(downloadable && audioCacheService.hasLocalFile(getCurrentFileUri()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case STREAM:
				// Stream track
				playWithMode(PlayMode.STREAM);
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24814");
				return true;

			case DOWNLOAD_AND_PLAY:
				// Download track and, when done, switch to play from local file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null)
					{
						// Create a pending intent to start playing on download completion
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast24814.buildDownloadIntent(
								this,
								playlist,
								currentTrackIndex,
								audioItem.title,
								requestCode);
	
						if (audioCacheService != null)
						{
							// Download file in the background and play it from the local copy when done
							audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
						}
						else
						{
							// Start the cache service to download the file and play it from the local copy when done
							Intent downloadIntent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						Analytics.logEvent("Podcast Episode", "Play", "Podcast24814");
					}
				}
				return true;

			case DOWNLOAD:
				// Download track
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					// Start the cache service to download the file
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case CANCEL_DOWNLOAD:
				// Cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case PAUSE:
				if (isCurrentTrackActive())
				{
					// Pause immediately
					pausePlayback();
				}
				return true;

			case PLAY_MODE:
				// Play mode
				playWithMode(playMode);
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24814");
				return true;

			case STOP:
				if (isPlaylistActive())
				{
					// Stop immediately
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;

			case REWIND:
				if (isPlaylistActive())
				{
					// Rewind to the start
					audioService.seekTo(0);

					// Save current progress
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							// The saved position is reset for the playlist's current item, which
							// can differ from the displayed track. The seek bar is reset only when
							// the displayed track is the service's.
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					// Update the UI
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case DELETE:
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					// Start the cache service to delete the file
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			default:
				// Not one of ours; have super handle it
				return super.onContextItemSelected(item);
		}
	}

	// Helper method to add a menu item only if it doesn't already exist
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int resId)
	{
		// The play, pause and buttons views are all registered for this menu, and super may
		// already add items. Checking the id keeps each entry from appearing twice.
		MenuItem existing = menu.findItem(itemId);
		if (existing == null)
		{
			menu.add(0, itemId, 0, resId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
		{
			return;
		}

		// Set a header title so we can distinguish the context menu from other menus
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or a playlist, only the header is shown and no items are added.
		if (audioCacheService == null || playlist == null)
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(currentTrackIndex);

		boolean hasCache = audioItem != null && audioItem.isDownloadable();
		boolean hasLocalFile = audioCacheService.hasLocalFile(getCurrentFileUri());

		if (hasCache && !hasLocalFile)
		{
			// Offer file-specific download options
			if (downloadsEnabled && canDownload(getCurrentFileUri()))
			{
				addMenuItemIfAbsent(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUri()))
			{
				addMenuItemIfAbsent(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			// Determine whether to show stream option
			boolean showStream = true;
			{
				// audioCacheService is known to be non-null here because of the early return
				// above.
				CacheStatus currentStatus = audioCacheService != null
						? audioCacheService.getStatus(getCurrentFileUri())
						: CacheStatus.NONE;

				// Don't offer the option if this track is streaming, downloading, downloaded, playing or paused
				if (currentStatus == CacheStatus.STREAMING ||
					currentStatus == CacheStatus.DOWNLOADING ||
					currentStatus == CacheStatus.DOWNLOADED ||
					currentStatus == CacheStatus.PLAYING ||
					currentStatus == CacheStatus.PAUSED)
				{
					showStream = false;
				}
			}
			if (showStream)
			{
				addMenuItemIfAbsent(menu, STREAM, R.string.audio_context_menu_stream);
			}

			// Offer track-related options
			if (isCurrentTrackActive() && (audioService.isPlaying()))
			{
				addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null)
		{
			// Offer the default play option if this isn't the current track
			if (!isCurrentTrackActive() || !audioService.isPlaying())
			{
				addMenuItemIfAbsent(menu, PLAY_MODE, R.string.audio_context_menu_play);
			}
		}
		else
		{
			// Offer the default play option if this isn't the current track
			if (!isCurrentTrackActive() || !audioService.isPlaying())
			{
				addMenuItemIfAbsent(menu, PLAY_MODE, R.string.audio_context_menu_play);
			}

			// Offer track-related options
			if (isCurrentTrackActive() && (audioService.isPlaying()))
			{
				addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
			}
		}

		// Offer the Rewind option
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItemIfAbsent(menu, REWIND, R.string.audio_context_menu_rewind);
		}

		// Offer the Delete option
		if (audioCacheService.hasLocalFile(getCurrentFileUri()))
		{
			addMenuItemIfAbsent(menu, DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Always call first to save the state of the action views
		super.onSaveInstanceState(outState);

		// Save our own instance state
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reset playlist
		if (playlist == null)
		{
			playlist = Podcast24814_PlaylistManager.getCurrentPlaylist();
		}

		// Display track
		if (playlist != null)
		{
			if (currentTrackIndex != -1)
			{
				// Restore from previous instance state
				showTrack(currentTrackIndex);
			}
			else
			{
				// Get track index as passed in intent
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra(
							"TRACK_INDEX",
							-1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		// Refresh the play mode from the preferences
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service if we haven't done so already
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);
			// The PLAYER_TYPE value must match the one AudioServiceReceiver checks for state
			// changes.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Initialize the cache service if we haven't done so already
		if (!cacheServiceBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it alive after onStop
			// unbinds. The BIND_IMPORTANT flag raises the service's priority while this screen is
			// bound.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			// Make sure content changes are loaded from
			// the current cache file and merged on top
			if (audioCacheService != null)
			{
				// On an onStart while still bound, the same two cache files are reselected and
				// merged again, as in onServiceConnected. This makes changes on disk show up when
				// the screen returns.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24814_cache.dat");
			}
		}

		// Create a new broadcast receiver
		if (audioServiceReceiver == null)
		{
			// Create filter and listen for specific results
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receiver
			if ((audioServiceReceiver = new AudioServiceReceiver()) != null)
			{
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						filter);
			}
		}

		// Create a new broadcast receiver
		if (fileDownloaderReceiver == null)
		{
			// Create filter and listen for specific results
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						fileDownloaderReceiver,
						filter);
			}
		}

		// Create a new broadcast receiver
		if (audioCacheServiceReceiver == null)
		{
			// Create filter and listen for specific results
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the receiver
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						audioCacheServiceReceiver,
						filter);
			}
		}

		// Refresh the playback status
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Ask the cache service to save the cache
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Disconnect the audio service
		if (serviceBound)
		{
			// Resetting both flags lets the next onStart bind again. The service reference is
			// dropped because it must not be used after unbinding.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}

		// Disconnect the cache service
		if (cacheServiceBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		// Remove the broadcast receiver
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove the broadcast receiver
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Remove the broadcast receiver
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The UI is no longer valid
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed()
	{
		// Finish the episode activity
		finish();

		// Continue processing the event
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// Store references to the menu items so we can
		// show/hide them later
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references stay null until the options menu is created. updateMenuItems and
		// updateGoToTrackItem skip null items.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					// Always display the menu option as an icon
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// Set the icon for the share option
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the share button
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Take appropriate action for each action item click
		switch (item.getItemId())
		{
			case R.id.download:
				// Download the track in the background
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					// Start the cache service to download the file
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				// Cancel the download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case R.id.delete:
				// Delete the file
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					// Start the cache service to delete the file
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.goto_current_track:
				// Switch to the current track in the playlist
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						// Switch to this track
						showTrack(index);
					}
					else
					{
						// No current track!
						Toast.makeText(
								this,
								R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// No current playlist!
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				// Pass control to the options activity
				Intent intent = new Intent(
						this,
						PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.rewind:
				if (isPlaylistActive())
				{
					// Rewind to the start
					audioService.seekTo(0);

					// Save current progress
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					// Update the UI
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.share:
				// Share the link to the track that we're listening to
				String title = getTitle().toString();

				// Format the additional recording details
				if (playlist != null)
				{
					// Example share text for title T, artist A, album B and a parseable date D: "T
					// (A, B, D) url". Without an artist it is "T (B, D) url". If only the date is
					// given and it cannot be parsed, the text is "T () url".
					String shareText = "";
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null)
					{
						String text = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean descriptionGiven = artist != null && artist.length() > 0;
						boolean albumGiven = album != null && album.length() > 0;
						boolean dateGiven = date != null && date.length() > 0;

						if (descriptionGiven || albumGiven || dateGiven)
						{
							// Create the details
							text += " (";
							if (descriptionGiven)
							{
								text += artist;
								if (albumGiven)
								{
									// Add album
									text += ", ";
									text += album;
								}
								if (dateGiven)
								{
									// Show both description and date
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										text += ", ";
										text += DateUtils.formatDateTime(
												this,
												parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (albumGiven)
							{
								// Show album
								text += album;
								if (dateGiven)
								{
									// Show both album and date
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										text += ", ";
										text += DateUtils.formatDateTime(
												this,
												parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (dateGiven)
							{
								// Show date
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
								{
									text += DateUtils.formatDateTime(
											this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							text += ")";
						}

						// Add the link
						text += " ";
						text += audioItem.uri;
						shareText = text;
					}
					// If the playlist has no item at the displayed index, the shared title is the
					// empty string.
					title = shareText;
				}

				// Create intent to share the text
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;

			case R.id.stop:
				// Stop the playback
				if (isPlaylistActive())
				{
					// Playlist is active; send intent to stop
					Intent stopIntent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);
					startService(stopIntent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Gets current seek position
	 * @return		Seek position or 0 if the seek bar isn't available
	 */
	private int getSeekPosition()
	{
		// Returns 0 when there is no seek bar, which playback then treats as "start from the
		// beginning".
		int position = 0;
		if (getSeekBar() != null)
		{
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Gets the seek bar object for the current activity.
	 *
	 * @return		Seek bar object or null if the seek bar isn't available.
	 */
	private SeekBar getSeekBar()
	{
		// Get the seek bar UI object
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Helper method that hides the download progress bar
	 *
	 */
	private void hideDownloadProgress()
	{
		// Make sure we have a download progress bar
		if (downloadProgressBar == null)
		{
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}

		// Hide the download progress bar
		if (downloadProgressBar != null)
		{
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Determines whether the playlist shown on the screen is the same as
	 * the audio service's playlist.
	 *
	 * @return			True if the service is bound and has the same playlist
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Determines whether the displayed track is the playlist's current track.
	 *
	 * @return			True if the displayed track is the current track
	 */
	private boolean isCurrentTrack()
	{
		// Compares against the playlist's own current index, not the service's track index.
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	/**
	 * Determines if the pause and stop options should be enabled based
	 * on whether the current track is active.
	 * @return			True if the displayed track is the service's track
	 */
	private boolean isCurrentTrackActive()
	{
		// True only when the service is bound, holds this playlist and is on the displayed track.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == currentTrackIndex;
	}

	/**
	 * Gets the current file name, ignoring whether it's being played or not.
	 *
	 * @return			Filename or empty string if not valid
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		// Callers that compare URIs reject the empty string first, so it never counts as a match.
		return "";
	}

	/**
	 * Gets the cache state associated with a file.
	 *
	 * @param fileUri	File URI
	 * @return			State (status) of the file or CacheStatus.NONE if none
	 */
	private CacheStatus getCacheState(String fileUri)
	{
		return audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
	}

	/**
	 * Determines whether a file is currently being dowwnloaded.
	 *
	 * @param fileUri	File URI
	 * @return			True if a download is in progress for the file's URI,
	 * 					false otherwise
	 */
	private boolean isDownloading(String fileUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileUri);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Determines whether a file is queued for download or downloading.
	 *
	 * @param fileUri	File URI
	 * @return			True if the file is queued for download or there is a
	 * 					download in progress for the file's URI,
	 * 					false otherwise
	 */
	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileUri);
		// QUEUED counts here, while isDownloading counts only DOWNLOADING.
		return status == CacheStatus.QUEUED ||
			   status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Determines whether this file is the same as the current file,
	 * ignoring whether it's being loaded.
	 *
	 * @param fileUri	File URI to check
	 * @return			True if the URI is not empty and matches the
	 * 					current file URI, false otherwise
	 */
	private boolean isCurrentFile(String fileUri)
	{
		if (fileUri == null || fileUri.length() == 0 ||
			!fileUri.equals(getCurrentFileUri()))
		{
			return false;
		}
		return true;
	}

	/**
	 * Shows the play or the pause button and sets the click action of the
	 * buttons area.
	 *
	 * @param playing	True if playback is in progress
	 */
	private void setPlayPauseVisibility(boolean playing)
	{
		// Get the buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		// Clicking on the background plays or pauses
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// Tapping the buttons area acts as the visible button: pause while playing, play
			// otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}

		// Show the matching button
		if (playButton != null)
		{
			playButton.setVisibility(
					playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(
					playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Updates the "go to current track" menu item
	 * based on whether the current track is visible.
	 */
	private void updateGoToTrackItem()
	{
		if (goToCurrentTrackItem == null)
		{
			return;
		}

		boolean goToCurrentTrackNew = audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
		// The menu is invalidated only when visibility actually changes, to avoid needless menu
		// rebuilds on each state broadcast.
		if (goToCurrentTrackItem.isVisible() != goToCurrentTrackNew)
		{
			// Update visibility for menu item
			goToCurrentTrackItem.setVisible(goToCurrentTrackNew);
			// Need to invalidate menu if one of the items changes
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Updates the Download, Cancel Download, and Delete menu items
	 * based on whether the current track is cached.
	 */
	private void updateMenuItems()
	{
		// Check for cache options
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null)
		{
			// The current track must be downloadable
			String fromUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			boolean downloadable = audioItem != null && audioItem.isDownloadable();
			if (downloadable)
			{
				// Configure download options
				boolean hasLocalFile = audioCacheService.hasLocalFile(fromUri);

				if (downloadItem != null)
				{
					// Update visibility for menu item
					boolean downloadNew = downloadable && !hasLocalFile && canDownload(fromUri);
					if (downloadItem.isVisible() != downloadNew)
					{
						downloadItem.setVisible(downloadNew);
						menuChanged = true;
					}
				}
				if (cancelDownloadItem != null)
				{
					// Update visibility for menu item
					boolean cancelDownloadNew = downloadable && !hasLocalFile && isDownloading(fromUri);
					if (cancelDownloadItem.isVisible() != cancelDownloadNew)
					{
						cancelDownloadItem.setVisible(cancelDownloadNew);
						menuChanged = true;
					}
				}
				if (deleteItem != null)
				{
					// Update visibility for menu item
					boolean deleteNew = downloadable && audioCacheService.hasLocalFile(getCurrentFileUri());
					if (deleteItem.isVisible() != deleteNew)
					{
						deleteItem.setVisible(deleteNew);
						menuChanged = true;
					}
				}
			}
			else
			{
				// Cache items disabled
				if (downloadItem != null && downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					menuChanged = true;
				}
				if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
				if (deleteItem != null && deleteItem.isVisible())
				{
					// Hide the Delete option if it's already visible
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}
		else
		{
			// Cache items disabled
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				// Hide the Delete option if it's already visible
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged)
		{
			// Need to invalidate menu if one of the items changes
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Starts the audio service with the given intent and binds to it if
	 * not bound yet.
	 *
	 * @param intent	Intent for the audio service
	 */
	private void startAudioService(Intent intent)
	{
		// The service is started first so it keeps running on its own. If it is not bound yet, the
		// UI refresh waits for onServiceConnected; if it is bound, the UI is refreshed right away.
		startService(intent);
		if (!serviceBound)
		{
			serviceBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		refreshPlaybackUi();
	}

	/**
	 * Starts playback with the specified play mode.
	 *
	 * @param playMode
	 */
	private void playWithMode(PlayMode playMode)
	{
		// Make sure we have a valid playlist
		if (playlist != null && playlist.isValidIndex(currentTrackIndex))
		{
			// Set the playlist and the autoplay status if we have an audio service instance
			if (audioService != null)
			{
				// Set the current playlist in the audio service
				audioService.setPlaylist(playlist);

				// Set the player type
				audioService.playerType = 2;

				// Enable auto-play in the audio service
				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem != null)
			{
				// Live and protected items are always sent to the service for streaming, whatever
				// the play mode or cache state.
				if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream())
				{
					// Stream the audio
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					// Get current seek position (if any)
					int position = getSeekPosition();

					// Set seek position in intent and save in cache
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(audioItem.uri, position);
					}

					// Show the playing status
					updateStatusText(CacheStatus.PLAYING);

					// Start the service
					startAudioService(intent);
				}
				else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
				{
					// Remote storage item
					if (audioCacheService != null)
					{
						// Check whether this item has been downloaded
						if (audioCacheService.hasLocalFile(audioItem.uri))
						{
							// Play the local file
							Intent intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							// Get current seek position (if any)
							int position = getSeekPosition();

							// Set seek position in intent and save in cache
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
							audioCacheService.setProgress(audioItem.uri, position);

							// Set progress to resume
							updateStatusText(
									audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()
											? CacheStatus.STREAMING
											: CacheStatus.PLAYING);

							// Start the service
							startAudioService(intent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							// Stream the audio
							Intent intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							// Get current seek position (if any)
							int position = getSeekPosition();

							// Set seek position in intent and save in cache
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
							audioCacheService.setProgress(audioItem.uri, position);

							// Set progress to resume
							updateStatusText(
									audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isPlayingLocalFile()
											? CacheStatus.PLAYING
											: CacheStatus.STREAMING);

							// Start the service
							startAudioService(intent);
						}
						else if (canDownload(audioItem.uri))
						{
							// Download the track and play it when done
							if (audioItem.uri != null && audioItem.uri.length() > 0)
							{
								// Check whether external storage is available
								if (StorageUtils.isExternalStorageAvailable())
								{
									// Save the seek position so playback can resume there
									audioCacheService.setProgress(audioItem.uri, getSeekPosition());

									// Download file in the background and play it when done
									boolean queued = audioCacheService.startDownload(audioItem.uri, true);
									if (!queued)
									{
										// The download could not be started
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									// External storage is not accessible
									Toast.makeText(
											this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						// The cache is not accessible
						Toast.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pausePlayback()
	{
		// The PAUSED status is stored in the cache before the pause intent is sent.
		if (audioService != null && playlist != null && isCurrentTrackActive())
		{
			// Pause immediately if the current track is active
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
			}

			// Send the pause intent to the service
			Intent pauseIntent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class);
			startService(pauseIntent);
		}
	}

	// Show current episode details
	private void showTrack(int index)
	{
		// Make sure we have a valid playlist
		if (playlist == null)
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null)
		{
			return;
		}

		// The displayed index changes only for an index that has an item; invalid indices leave
		// the screen as it was.
		currentTrackIndex = index;

		// Get audio track properties
		String title = audioItem.title;
		String description = audioItem.description;

		String date = "";
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			Date parsedDate = DateParser.parse(audioItem.date);
			Date currentDate = new Date();
			if (parsedDate != null)
			{
				// Use relative date formatting
				date = DateUtils.getRelativeTimeSpanString(
						parsedDate.getTime(),
						currentDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE |
						DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = audioItem.date;
			}
		}
		// Set up the title heading
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null)
		{
			titleText.setText(title);
		}

		// Set up the track heading
		TextView trackText = (TextView) findViewById(R.id.track_text);
		String trackTextString;
		if (currentTrackIndex != -1 && playlist != null)
		{
			// Set text to x of y
			trackTextString = getString(
					R.string.x_of_y,
					currentTrackIndex + 1,
					playlist.size());
			if (trackText != null)
			{
				// Update and show
				trackText.setText(trackTextString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
			{
				// Hide if we have no track
				trackText.setVisibility(View.GONE);
			}
		}

		// Set up date heading
		TextView dateText = (TextView) findViewById(R.id.date_text);
		String dateTextString = date;
		if (dateTextString != null && dateTextString.length() > 0)
		{
			if (dateText != null)
			{
				// Update and show
				dateText.setText(dateTextString);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
			{
				// Hide if we have no date
				dateText.setVisibility(View.GONE);
			}
		}

		// Set up description heading
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			descriptionText.setText(
				(description == null)
				? getString(R.string.no_description)
				: description);
		}
		String artistTextString = "";

		// Set up artist heading
		TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
		View artistBreak = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artistTextString.length() > 0)
		{
			if (artistHeadingText != null)
			{
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistBreak != null)
			{
				artistBreak.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText(artistTextString);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingText != null)
			{
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistBreak != null)
			{
				artistBreak.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		// Get status for this file and show in status text
		updateCacheStatus(audioItem.uri);

		// Update the progress bar
		CacheStatus status = getCacheState(audioItem.uri);
		// The download bar stays visible only while the displayed file is downloading.
		if (status != CacheStatus.DOWNLOADING)
		{
			// Hide the progress bar if the current track isn't downloading
			hideDownloadProgress();
		}

		// Display the total track time if provided
		if (audioItem.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

			// Also save the track duration in the seek bar
			if (getSeekBar() != null)
			{
				// Item durations are in seconds, but seek positions from the service are in
				// milliseconds. For example, 95 s gives a max of 95000, so a position of 47500
				// puts the thumb halfway.
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Restore saved progress
		restoreSavedProgress(audioItem.uri);

		// Make sure we disable or enable the go to current track menu item based on the current track
		updateGoToTrackItem();

		// Update the state of the menu items
		updateMenuItems();

		// Update the playback controls from the service
		syncWithService();


		// Track in analytics
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
	}

	/**
	 * Determines whether an item can be downloaded.
	 *
	 * @param fileUri	File to check
	 * @return			True if the file can be downloaded, false otherwise.
	 */
	private boolean canDownload(String fileUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileUri);
		// Queued, downloading, downloaded or playing files cannot be downloaded again, and neither
		// can any file while the cache service is unbound.
		if (status == CacheStatus.QUEUED ||
			status == CacheStatus.DOWNLOADING ||
			status == CacheStatus.DOWNLOADED ||
			status == CacheStatus.PLAYING)
		{
			return false;
		}

		return true;
	}
	/**
	 * Updates the progress bar to reflect the progress of an item being downloaded.
	 *
	 * @param progress		Downloaded amount
	 * @param max			Total amount
	 */
	private void setDownloadProgress(int progress, int max)
	{
		// Make sure we have a download progress bar
		if (downloadProgressBar == null)
		{
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}

		// Set the progress bar
		if (downloadProgressBar != null)
		{
			downloadProgressBar.setMax(max);
			downloadProgressBar.setProgress(progress);

			// Hide the progress bar when the download is finished
			downloadProgressBar.setVisibility(
					progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Saves a cache status for a file, along with the playback position
	 * if the audio service knows it.
	 *
	 * @param fileUri	File URI
	 * @param status	Cache status to save
	 */
	private void saveCacheState(String fileUri, CacheStatus status)
	{
		if (fileUri != null && audioCacheService != null && playlist != null)
		{
			// A position of -1 means the audio service is not on this track; in that case only the
			// status is saved. When the service is on this track, its position is stored together
			// with the status.
			int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
			if (position != -1)
			{
				audioCacheService.setProgressWithStatus(fileUri, position, status);
				return;
			}
			audioCacheService.setStatus(fileUri, status);
		}
	}

	/**
	 * Updates status message in the header with a state label from the cache.
	 *
	 * @param status	Cache status
	 */
	private void updateStatusText(CacheStatus status)
	{
		// Get the status text view
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY show no status text at all.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				// Don't show status
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Updates status message in the header with a text message.
	 *
	 * @param text
	 */
	private void updateStatusMessage(String text)
	{
		// Get the status text view
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * Updates the cache status message from the service.
	 *
	 * @param fileUri
	 */
	private void updateCacheStatus(String fileUri)
	{
		// Update text from current cache state
		if (audioCacheService != null)
		{
			updateStatusText(audioCacheService.getStatus(fileUri));
		}
	}
	/**
	 * Restores saved progress (if any) for a file.
	 *
	 * @param fileUri	URI of file to examine
	 */
	private void restoreSavedProgress(String fileUri)
	{
		int milliseconds = audioCacheService != null ?
				audioCacheService.getProgress(fileUri)
				: 0;
		// Only a positive saved position changes the seek bar. A position of 0 resets the display
		// to the start.
		if (milliseconds > 0 &&
			getSeekBar() != null)
		{
			// Update the seek bar if we have saved progress to show
			seekBar.setProgress(milliseconds);
			setCurrentTimeText(TimeFormatter.format(milliseconds));
		}
		else
		{
			resetProgress();
		}
	}

	/**
	 * Sets the total time text for the current track.
	 *
	 * @param text
	 */
	private void setTotalTimeText(String text)
	{
		// Make sure we have a total time text view
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	/**
	 * Sets the current time when the track is being played.  Note: the text
	 * represents the current track position, not the total time.
	 *
	 * @param text
	 */
	private void setCurrentTimeText(String text)
	{
		// Make sure we have a current time text view
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	/**
	 * Connection to the audio playback service.
	 *
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We have a reference to the audio service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null)
			{
				return;
			}

			serviceBound = true;

			// Show the playback state
			refreshPlaybackUi();

			// If we have a playlist, then make sure the audio service is initialized
			if (playlist != null)
			{
				// Get the current show
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, counts as idle and is handed the
				// playlist shown here. playerType is set to the same value this screen sends in
				// its PLAYER_TYPE extras.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					// Service is inactive; give it the playlist shown here
					audioService.setPlaylist(playlist);

					// Set the player type
					audioService.playerType = 2;
				}
				else
				{
					// Work with the playlist object in the service
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						// Work with the current playlist
						playlist = audioServicePlaylist;
					}
					else if (audioServicePlaylist.playbackState != PlaybackState.Preparing &&
							audioServicePlaylist.playbackState != PlaybackState.Playing &&
							audioServicePlaylist.playbackState != PlaybackState.Paused)
					{
						// Switch to the new playlist in the audio service only if not playing or paused
						audioService.setPlaylist(playlist);

						// Set the player type
						audioService.playerType = 2;
					}
				}

				// Update interface
				supportInvalidateOptionsMenu();

				// Update the blink state if the service is paused on the current track
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
						audioService.state == PlaybackState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
					{
						stopStatusBlink();
					}
				}
			}
			else
			{
				// Get the playlist currently in the service
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0)
				{
					// With no playlist of its own, the screen takes over the service's playlist
					// only in service mode 2. The playlist must also belong to this class, either
					// by exact class name or by containing classNameFragment.
					if (audioService.getPlayerType() == 2)
					{
						// Get the calling class name
						String className = getClass().getName();
						if (className.equals(audioServicePlaylist.activityClassName) ||
								className.contains(audioServicePlaylist.ownerName))
						{
							// Get the current playlist
							playlist = audioServicePlaylist;

							// Determine the current track and show it
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the audio cache service.
	 *
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We have a reference to the audio cache but we may not have loaded playlist specific progress
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// This is set even if the binder returned no reference, so onStop still unbinds the
			// connection.
			cacheServiceBound = true;
			if (audioCacheService != null)
			{
				// Set up the audio cache
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24814_cache.dat");

				if (playlist != null)
				{
					// Get the current item
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null)
					{
						// Get status and show it
						updateCacheStatus(audioItem.uri);

						// Restore progress if the audio service isn't on this track
						boolean isCurrent = audioService != null &&
											playlist.isSamePlaylist(audioService.getPlaylist()) &&
											audioService.trackIndex == currentTrackIndex;
						// If the service is already on this track its live position wins. The
						// saved position is shown only for a track the service is not on, so a
						// stale value never overwrites the seek bar.
						if (!isCurrent)
						{
							// Restore progress
							restoreSavedProgress(audioItem.uri);
						}
					}

					// Make sure the menu items are current
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
}
