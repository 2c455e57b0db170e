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

@SuppressWarnings({ "UnusedDeclaration", "JavadocReference", "UnusedParameters" })
public class Podcast24856_Episode extends AndromoActivity
{
	// Constants
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	private static final String PODCAST_CACHE_FILE_NAME = "Podcast24856_cache.dat";

	// Context menu item ids
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_REWIND = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;

	// Data
	int podcastId = -1;
	private AudioService audioService;
	private boolean serviceConnected;
	private boolean serviceBindRequested;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private int trackIndex = -1;

	private static boolean downloadsEnabled = true; 	// Enables the download options

	// GUI related
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;
	private boolean shareEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private PlayMode playbackMode = PlayMode.STREAM;

	// Cache
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceRequested;
	private AudioCacheServiceReceiver cacheReceiver;

	// Ads
	private static AdGate adGate = new AdGate();

	private boolean blinkVisible;
	private int headerColor;

	private int textColor = 0xdfffffff;

	/**
	 * Starts the specified intent as a service and binds to it.
	 *
	 * @param intent (required) the intent pointing to a service to be started and bound.
	 *
	 * @note If the service is already bound then the seek bar will be updated with service status.
	 */
	private void startAndBindService(final Intent intent)
	{
		// Starting the service before binding keeps it alive after this activity unbinds in
		// onStop.
		startService(intent);
		// When already connected, onServiceConnected will not run again, so the seek bar is
		// refreshed here instead.
		if (!serviceConnected)
		{
			serviceBindRequested = true;
			bindService(intent, _audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Adds a context menu item if it does not exist in the menu.
	 *
	 * @param menu       (required) a context menu reference.
	 * @param itemId     item id.
	 * @param titleResId resource id for the item title.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int itemId, final int titleResId)
	{
		final MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}

	/**
	 * Displays the current podcast file cache status.
	 *
	 * @param status (required) cache status.
	 *
	 * @note Should be run from the UI thread.
	 */
	private void showCacheStatus(final CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Plays the current track.
	 * Local files and files available in the cache are played directly.
	 * Other files are streamed in stream mode, otherwise their download is started.
	 *
	 * @param mode (required) playback mode (stream or download).
	 */
	private void playTrack(PlayMode mode)
	{
		// A trackIndex of -1 or one outside the playlist makes this a no-op.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Always update current playlist at the service
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// The value 2 is also sent as PLAYER_TYPE with every PLAY and START intent, and is
				// checked in onServiceConnected and in the STATE_CHANGED receiver. All of these
				// must change together, or state broadcasts for this screen are treated as foreign
				// and reset the UI.
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			// Get track
			final AudioItem item = playlist.getItem(trackIndex);
			if (item == null)
			{
				return;
			}

			if (item.isLocalFile() || item.isAsset())
			{
				// Playing a local file
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekPosition);
				showCacheStatus(CacheStatus.PLAYING);
				startAndBindService(intent);
			}
			else if (item.isLiveStream() || !item.isDownloadable())
			{
				// Nothing to do for this item
			}
			else
			{
				if (audioCacheService != null)
				{
					// Check cache for a local file
					final boolean isAvailableInCache = audioCacheService.hasLocalFile(item.uri);
					if (isAvailableInCache)
					{
						// Play the local file
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						final int seekPosition = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						// A cached file still being streamed by the service for this track is
						// labelled STREAMING rather than PLAYING.
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
								CacheStatus.STREAMING : CacheStatus.PLAYING);
						startAndBindService(intent);
					}
					else if (mode == PlayMode.STREAM)
					{
						// Stream the remote file
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						final int seekPosition = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						// A cached copy already playing from local storage for this track is
						// labelled PLAYING rather than STREAMING.
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
								CacheStatus.PLAYING : CacheStatus.STREAMING);
						startAndBindService(intent);
					}
					else if (canDownloadFile(item.uri))
					{
						String url = item.uri;
						if (url != null && url.length() > 0)
						{
							final boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
							if (externalStorageAvailable)
							{
								// Start the download

								audioCacheService.setProgress(item.uri, getSeekPosition());

								boolean startedDownload = audioCacheService.startDownload(url, true);
								if (!startedDownload)
								{
									Toast.makeText(
											Podcast24856_Episode.this,
											R.string.error_unable_to_start_download, Toast.LENGTH_LONG
									).show();
								}
							}
							else
							{
								Toast toast = Toast.makeText(
										this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG
								);
								toast.show();
							}
						}
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG
					).show();
				}
			}
		}
	}

	/**
	 * Updates UI controls to reflect the specified state of playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Lazy wrapping of layout controls
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(
					isPlaying ? pauseClickListener : _playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns the status of the cache item of the specified file.
	 *
	 * @param filePath      (required) file path.
	 * @param defaultStatus status returned when the cache has no status for the file.
	 *
	 * @return cache item status.
	 */
	private CacheStatus resolveCacheState(String filePath, CacheStatus defaultStatus)
	{
		// NONE, returned also when the cache service is unbound, is replaced by the caller's
		// default.
		final CacheStatus status = (audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheStatus.NONE);
		return (status == CacheStatus.NONE ? defaultStatus : status);
	}

	/**
	 * Returns true if the specified file can be put on download queue and downloaded.
	 *
	 * @param filePath file path.
	 *
	 * @return true if file download can be started.
	 */
	private boolean canDownloadFile(final String filePath)
	{
		boolean result = false;

		if (audioCacheService != null)
		{
			final CacheStatus status = audioCacheService.getStatus(filePath);
			// When the cache service is unbound, the result is false, so download options stay
			// hidden.
			result = (status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING);
		}

		return result;
	}

	/**
	 * Applies the specified theme color to relevant UI elements.
	 *
	 * @param themeColor new theme color or -1 to use the color of the toolbar theme.
	 */
	private void applyThemeColor(int themeColor)
	{
		// -1 means the text color is taken from the toolbar theme. If the theme attribute does not
		// resolve to a resource, textColor keeps its previous value, initially 0xdfffffff.
		if (themeColor == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				textColor = themeColor;
			}
		}
		else
		{
			textColor = themeColor;
		}

		// Apply theme to play and pause buttons
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView)findViewById(R.id.pause);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply theme to text labels
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(textColor);
		}

		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(textColor);
		}

		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(textColor);
		}

		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(textColor);
		}

		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(textColor);
		}
	}

	/**
	 * Sets custom header and theme colors.
	 *
	 * @param headerColor      header background color or -1 to keep the current one.
	 * @param accentBodyColor  accent body text color.
	 */
	@Override
	protected void applyThemeColors(final int headerColor, final int accentBodyColor)
	{
		// -1 leaves the header and controls background as it was. The accent color is still
		// applied.
		if (headerColor != -1)
		{
			this.headerColor = headerColor;

			// Apply new background color to controls
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.headerColor);
			}

			final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(this.headerColor);
			}
		}

		applyThemeColor(accentBodyColor);
	}

	/**
	 * Returns true if the navigation drawer is enabled.
	 */
	@Override
	protected boolean isHomeActivity()
	{
		return true;
	}

	/**
	 * Returns a complete list of activity class names.
	 */
	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the screen name used for analytics.
	 *
	 * @return screen name.
	 */
	@Override
	protected String getActivityType()
	{
		return "Podcast Episode";
	}

	/**
	 * Returns the main activity title required by AndromoActivity.
	 *
	 * @return activity title as string.
	 */
	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast24856_activity_title);
	}

	/**
	 * Returns true if ads are enabled for this activity.
	 */
	@Override
	protected boolean shouldShowAds()
	{
		return adGate.isAllowed(this, "none");
	}

	/**
	 * Sets layout of the episode page.
	 */
	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the content ad.
	 */
	@Override
	public void loadAds()
	{
		super.loadAds();

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * Called when the user has pressed the Back button on the screen.
	 */
	@Override
	public void onBackPressed()
	{
		// finish is called before super, so the activity ends even if the base class handles Back
		// in another way.
		finish();
		super.onBackPressed();
	}

	/**
	 * Called when an item in the context menu has been selected.
	 *
	 * @param item item which has been selected.
	 *
	 * @return true if the item has been handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		// Only PLAY, STREAM and a DOWNLOAD_AND_PLAY with an existing item leave the switch with
		// break, and so reach the play analytics event below. Every other case returns directly
		// and is not counted as a play.
		switch (item.getItemId())
		{
		case CONTEXT_MENU_ITEM_PLAY:
			playTrack(playbackMode);
			break;

		case CONTEXT_MENU_ITEM_STREAM:
			playTrack(PlayMode.STREAM);
			break;

		case CONTEXT_MENU_ITEM_PAUSE:
			if (isPlayingTrack())
			{
				pausePlayback();
			}
			return true;

		case CONTEXT_MENU_ITEM_STOP:
			if (isPlaylistPlaying())
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case CONTEXT_MENU_ITEM_REWIND:
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isPlayingTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// A fresh request code per call keeps this PendingIntent from being matched
					// to, and overwriting, an earlier autoplay intent for another track.
					final int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast24856.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

					if (audioCacheService != null)
					{
						// Without a bound cache service, the same request is sent as a DOWNLOAD
						// intent that starts the service.
						audioCacheService.startDownloadWithAutoplay(getCurrentFileUrl(), false, true, pendingIntent);
					}
					else
					{
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					// Breaking here rather than returning makes download-and-play count as a play
					// event. When the item or playlist is missing, the case returns without the
					// event.
					break;
				}
			}
			return true;

		case CONTEXT_MENU_ITEM_DOWNLOAD:
			if (audioCacheService != null)
			{
				// Start a single file download
				audioCacheService.startDownload(getCurrentFileUrl(), false);
			}
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;

		case CONTEXT_MENU_ITEM_DELETE:
			if (audioCacheService != null)
			{
				audioCacheService.deleteItem(getCurrentFileUrl());
			}
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		// Register the play event
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24856");
		return true;
	}

	/**
	 * Called when the main activity view is created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24856_activity_title);

		// Load music controls
		final ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			// setInflatedId(View.NO_ID) keeps the ids of the inflated layout's own root. A failed
			// inflate hides the stub.
			musicControlsView.setLayoutResource(R.layout.episode_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			final View musicControls = musicControlsView.inflate();
			if (musicControls == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}

		// Get reference to the Play button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(_playClickListener);
			registerForContextMenu(playButton);
		}

		// Get reference to the Pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Get reference to the buttons
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// The podcast index is looked up once per instance and is later used in the analytics
		// screen name.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24856");
		}

		// Restore data from bundle
		if (savedInstanceState != null)
		{
			// onSaveInstanceState always writes Track, so a restored bundle yields the saved
			// index, including -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// The intent's TRACK_INDEX is used only when no index was restored. onStart repeats this
		// check once the playlist is loaded.
		if (playlist != null && trackIndex == -1)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24856_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Load content ad
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Hardware volume keys adjust the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyThemeColor(-1);
	}

	/**
	 * Called when the context menu is being created.
	 *
	 * @param menu menu context.
	 * @param view menu view.
	 * @param menuInfo menu info.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add only the items that are available
		if (audioCacheService != null && playlist != null)
		{
			final AudioItem track = playlist.getItem(trackIndex);
			// Tracks that can still be downloaded get the download, stream and cache actions.
			// Local, cached or non-downloadable tracks get the play controls instead.
			if (track != null && track.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUrl()))
			{
				// Track can be downloaded
				if (downloadsEnabled && canDownloadFile(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_DOWNLOAD,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				final String fileUrl = getCurrentFileUrl();
				CacheStatus status;
				// status is assigned inside the condition. The null check must stay first, or
				// status is read before it is set. Streaming is offered only while the file is not
				// already streaming, downloading, downloaded, playing or paused.
				final boolean isStreamingAvailable =
						(audioCacheService != null
								&& (status = audioCacheService.getStatus(fileUrl)) != CacheStatus.STREAMING
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING
								&& status != CacheStatus.PAUSED);

				if (isStreamingAvailable)
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_STREAM,
							R.string.audio_context_menu_stream);
				}

				// isPlayingTrack is true only with a bound audioService, so the isPlaying call on
				// the right never sees null.
				if (isPlayingTrack() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_STOP,
							R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService != null)
				{
					if (!isPlayingTrack() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_PLAY,
								R.string.audio_context_menu_play);
					}

					if (isPlayingTrack() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_STOP,
								R.string.audio_context_menu_stop);
					}
				}
				else if (!isPlayingTrack() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_PLAY,
							R.string.audio_context_menu_play);
				}
			}

			// Add progress-dependent items
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_REWIND,
						R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.hasLocalFile(getCurrentFileUrl()))
			{
				addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Creates the options menu for this activity.
	 *
	 * @return true if the menu was created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Called before the activity is destroyed to free resources.
	 */
	@Override
	public void onDestroy()
	{
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * This method is called when a new intent is delivered to the activity.
	 *
	 * @param newIntent (required) new intent.
	 */
	@Override
	public void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			// setIntent makes onStart read the new TRACK_INDEX from getIntent after this.
			setIntent(newIntent);

			// Get the updated playlist
			final Playlist newPlaylist = Podcast24856_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			// Get track index from extras
			final int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Called when the item in the options menu has been selected.
	 *
	 * @param item menu item which has been selected.
	 *
	 * @return true if the item has been handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
		case R.id.share:
		{
			String titleText = getTitle().toString();

			if (playlist != null)
			{
				String trackText = "";

				final AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					trackText = currentItem.title;
					final String artistText = currentItem.artist;
					final boolean hasArtist = (artistText != null && artistText.length() > 0);
					final String albumText = currentItem.album;
					final boolean hasAlbum = (albumText != null && albumText.length() > 0);
					final String dateText = currentItem.date;
					final boolean hasDate = (dateText != null && dateText.length() > 0);

					if (hasArtist || hasAlbum || hasDate)
					{
						// Builds "title (artist, album, date) url" from the fields present. For
						// example, artist and album without a date give "title (artist, album)
						// url", and a date alone gives "title (date) url". A date that does not
						// parse is dropped, but the brackets still stay.
						trackText += " (";
						if (hasArtist)
						{
							trackText += artistText;
							if (hasAlbum)
							{
								trackText += ", ";
								trackText += albumText;
							}
							if (hasDate)
							{
								Date date = DateParser.parse(dateText);
								if (date != null)
								{
									trackText += ", ";
									trackText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum)
						{
							trackText += albumText;
							if (hasDate)
							{
								Date date = DateParser.parse(dateText);
								if (date != null)
								{
									trackText += ", ";
									trackText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(dateText);
							if (date != null)
							{
								trackText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackText += ")";
					}

					// The URL is always appended, separated by one space, even when no details
					// were added.
					trackText += " ";
					trackText += currentItem.uri;
				}

				// With a playlist but no item at trackIndex, the shared text becomes empty. The
				// activity title is shared only when there is no playlist.
				titleText = trackText;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, titleText));
			break;
		}

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;

		case R.id.goto_current_track:
			if (playlist != null)
			{
				final int playingTrackIndex = playlist.getCurrentIndex();
				if (playingTrackIndex != -1)
				{
					showTrack(playingTrackIndex);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.download:
			if (audioCacheService != null)
			{
				audioCacheService.startDownload(getCurrentFileUrl(), false);
			}
			else
			{
				// Start a single file download with cache service
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;

		case R.id.stop:
			if (isPlaylistPlaying())
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null)
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isPlayingTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null)
			{
				audioCacheService.deleteItem(getCurrentFileUrl());
			}
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

		// Only share and preferences break out of the switch. The other cases return, so intent is
		// always assigned when startActivity is reached.
		startActivity(intent);
		return true;
	}

	/**
	 * This method is called when the activity itself is paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Prepares the options menu by making the necessary adjustments.
	 *
	 * @return true if the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToCurrentTrackItem != null)
		{
			// "Go to current track" appears only while the service plays this playlist on a track
			// other than the selected one.
			boolean validSettings = (playlist != null && audioService != null);
			boolean playlistPlaying = (validSettings && playlist.isSamePlaylist(audioService.getPlaylist()));
			int playlistTrackIndex = (validSettings ? playlist.getCurrentIndex() : -1);
			final boolean showGoToCurrentTrack = validSettings
					&& playlistPlaying && playlistTrackIndex != -1
					&& playlistTrackIndex != trackIndex;
			goToCurrentTrackItem.setVisible(showGoToCurrentTrack);
		}

		// Download actions are hidden when downloads are disabled, the cache service is unbound,
		// or there is no playlist.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			// Modify the download options
			final String filePath = getCurrentFileUrl();
			final AudioItem track = playlist.getItem(trackIndex);
			boolean canBeDownloaded = (track != null && track.isDownloadable() && !audioCacheService.hasLocalFile(filePath));
			if (downloadItem != null)
			{
				downloadItem.setVisible(canBeDownloaded && canDownloadFile(filePath));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canBeDownloaded && isQueuedOrDownloading(filePath));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUrl()));
			}
		}
		else
		{
			// Hide download options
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

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * This hook is called whenever an activity is being re-started and its state needs to be restored.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * This method is called when the activity itself is resumed.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate().
	 *
	 * @param outState (required) output state bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	/**
	 * This method is called when the activity itself is started.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast24856_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int trackIndex;

			// The activity's own index wins over the intent extra, so a selection made on this
			// screen survives a stop and start.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				// Get track index from extras
				final Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a change made in the preferences screen applies on return.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// serviceBindRequested blocks a second bindService between the request and
		// onServiceConnected. onStop clears both flags so the next start binds again. The audio
		// service is only bound here; playTrack starts it.
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, _audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. When it is still bound, the cache files are reselected and merged again, as in
		// onServiceConnected.
		if (!cacheServiceBound && !cacheServiceRequested)
		{
			cacheServiceRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, _cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// selectCache must come before loadAndMerge so the podcast cache is merged into the
			// audio cache and not into whatever cache was selected before.
			audioCacheService.selectCache(CACHE_FILE_NAME);
			audioCacheService.loadAndMerge(PODCAST_CACHE_FILE_NAME);
		}

		// Register broadcast receivers of audio, downloader and cache services
		if (audioReceiver == null)
		{
			// Receivers are registered through LocalBroadcastManager, so only broadcasts sent
			// within this process arrive. Each receiver is registered at most once per start and
			// released in onStop.
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * This method is called when the activity itself is stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Store cache contents
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Release the audio service
		if (serviceConnected)
		{
			// Both the connected and the requested flags are reset, because onStart binds only
			// when neither is set.
			unbindService(_audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}

		// Release the cache service
		if (cacheServiceBound)
		{
			unbindService(_cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceRequested = false;
			audioCacheService = null;
		}

		// Release broadcast receivers
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached view references are dropped, so the next access looks the views up again through
		// findViewById.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Sets new current track index in the playlist and shows the track.
	 *
	 * @param newTrackIndex new index of a track in a playlist.
	 */
	private void showTrack(int newTrackIndex)
	{
		if (playlist == null)
		{
			return;
		}

		// An index with no item leaves trackIndex and the whole screen unchanged.
		final AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem != null)
		{
			trackIndex = newTrackIndex;

			String trackText = audioItem.title;
			String descText = audioItem.description;
			String artistText = "";
			String dateText = "";
			if (audioItem.date != null && audioItem.date.length() > 0)
			{
				Date date = DateParser.parse(audioItem.date);
				Date currentDate = new Date();
				if (date != null)
				{
					// The date is shown relative to now, in abbreviated form and at minute
					// resolution. A date that DateParser cannot read is shown as the raw string.
					dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else
				{
					dateText = audioItem.date;
				}
			}

			// Show contents of the audio item on the screen
			final TextView trackTitleText = (TextView)findViewById(R.id.title_text);
			if (trackTitleText != null)
			{
				trackTitleText.setText(trackText);
			}

			final TextView trackNumberText = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null)
			{
				// trackIndex is zero-based and the label is one-based. Index 0 of a 12-item
				// playlist is shown with 1 and 12.
				String trackNumberTextStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackNumberText != null)
				{
					trackNumberText.setText(trackNumberTextStr);
					trackNumberText.setVisibility(View.VISIBLE);
				}
			}
			else if (trackNumberText != null)
			{
				trackNumberText.setVisibility(View.GONE);
			}

			final TextView trackDateText = (TextView)findViewById(R.id.date_text);
			if (dateText != null && dateText.length() > 0)
			{
				if (trackDateText != null)
				{
					trackDateText.setText(dateText);
					trackDateText.setVisibility(View.VISIBLE);
				}
			}
			else if (trackDateText != null)
			{
				trackDateText.setVisibility(View.GONE);
			}

			final TextView trackDescText = (TextView)findViewById(R.id.description_text);
			if (trackDescText != null)
			{
				trackDescText.setText(descText != null ? descText :
						getString(R.string.no_description));
			}

			final TextView trackArtistHeadingText = (TextView)findViewById(R.id.artist_heading);
			final View trackArtistLine = findViewById(R.id.artist_line);
			final TextView trackArtistText = (TextView)findViewById(R.id.artist_text);
			if (artistText.length() > 0)
			{
				if (trackArtistHeadingText != null)
				{
					trackArtistHeadingText.setVisibility(View.VISIBLE);
				}
				if (trackArtistLine != null)
				{
					trackArtistLine.setVisibility(View.VISIBLE);
				}
				if (trackArtistText != null)
				{
					trackArtistText.setText(artistText);
					trackArtistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackArtistHeadingText != null)
				{
					trackArtistHeadingText.setVisibility(View.GONE);
				}
				if (trackArtistLine != null)
				{
					trackArtistLine.setVisibility(View.GONE);
				}
				if (trackArtistText != null)
				{
					trackArtistText.setVisibility(View.GONE);
				}
			}

			// Retrieve cache item status, progress and duration (from audio item) and update user interface
			refreshCacheStatus(audioItem.uri);
			// The download bar stays only while this file is downloading, so a bar left by a
			// previous track is hidden.
			if (getCacheState(audioItem.uri) != CacheStatus.DOWNLOADING)
			{
				hideDownloadProgress();
			}
			// Item duration is in seconds while the seek bar works in milliseconds. For example,
			// 90 s gives a max of 90000. A duration of 0 or less leaves the previous total and max
			// untouched.
			if (audioItem.duration > 0)
			{
				setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
				if (getSeekBar() != null)
				{
					seekBar.setMax(audioItem.duration * 1000);
				}
			}

			restoreProgress(audioItem.uri);

			// Apply current state of goto current track item
			updateGotoTrackItem();

			// Apply current state of download-related items
			updateCacheMenuItems();

			// Apply current state of buttons and progress controls
			syncWithService();


			// Register the screen view
			Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
					"Show Track", audioItem.title);
		}
	}

	/**
	 * Returns true if the specified file is queued or downloading.
	 *
	 * @param filePath (required) file path.
	 *
	 * @return true if file is queued or downloading.
	 */
	private boolean isQueuedOrDownloading(final String filePath)
	{
		boolean result = false;

		if (audioCacheService != null)
		{
			final CacheStatus status = audioCacheService.getStatus(filePath);
			// A null cache service counts as neither queued nor downloading.
			result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}

		return result;
	}

	/**
	 * Returns true if the specified file is in process of download.
	 *
	 * @param fileUrl (required) file URL.
	 *
	 * @return true if file is downloading.
	 */
	private boolean isDownloading(final String fileUrl)
	{
		boolean result = false;

		if (audioCacheService != null)
		{
			result = (audioCacheService.getStatus(fileUrl) == CacheStatus.DOWNLOADING);
		}

		return result;
	}

	/**
	 * Returns true if the specified file is the currently selected track file.
	 *
	 * @param filePath (required) file path.
	 *
	 * @return true if file is the currently selected track file.
	 */
	private boolean isCurrentFile(String filePath)
	{
		boolean result = false;
		// A null or empty path never matches, even when no track is selected and the current URL
		// is "".
		if (filePath != null && filePath.length() > 0)
		{
			final String currentFilePath = getCurrentFileUrl();
			result = filePath.equals(currentFilePath);
		}
		return result;
	}

	/**
	 * Returns the cache item status.
	 *
	 * @param fileUrl (required) file URL.
	 *
	 * @return cache item status
	 */
	private CacheStatus getCacheState(String fileUrl)
	{
		return (audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheStatus.NONE);
	}

	/**
	 * Sets a status message in the status area.
	 *
	 * @param statusStr status message.
	 *
	 * @note Should be run from the UI thread.
	 */
	private void setStatusMessage(String statusStr)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(statusStr);
		}
	}

	/**
	 * Shows the cache status of the specified file.
	 *
	 * @param fileUrl (required) URL of a file.
	 */
	private void refreshCacheStatus(String fileUrl)
	{
		if (audioCacheService != null)
		{
			final CacheStatus status = audioCacheService.getStatus(fileUrl);
			showCacheStatus(status);
		}
	}

	/**
	 * Restores track current progress from cache item.
	 *
	 * @param fileUrl (required) URL of a file.
	 */
	private void restoreProgress(String fileUrl)
	{
		if (audioCacheService != null)
		{
			final int progress = audioCacheService.getProgress(fileUrl);
			// A stored progress of 0 or less resets the seek bar and label to the start.
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	/**
	 * Sets total time label with the specified time.
	 *
	 * @param timeText new time of the kind "0:00".
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(timeText);
		}
	}
	/**
	 * Sets current time label with the specified time.
	 *
	 * @param timeText new time of the kind "0:00".
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Returns the seek bar.
	 *
	 * @return seek bar.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns true if service is connected and current playlist is playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns true if selected track is the currently selected track of the playlist.
	 */
	private boolean isOnCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Returns true if the current playlist is playing and active track is selected.
	 */
	private boolean isPlayingTrack()
	{
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
	}

	/**
	 * Pauses currently playing track if it is current track.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			final boolean pausedTrackIsCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
			if (pausedTrackIsCurrentTrack)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
				}
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Returns the current position of the seek bar.
	 *
	 * @return progress position.
	 */
	private int getSeekPosition()
	{
		int result = 0;
		if (getSeekBar() != null)
		{
			result = seekBar.getProgress();
		}
		return result;
	}

	/**
	 * Returns the URL of the file of the selected track.
	 *
	 * @return URL of the current file.
	 */
	private String getCurrentFileUrl()
	{
		// "" is returned when there is no playlist or no item at trackIndex. Callers pass it to
		// the cache service unchanged.
		String result = "";

		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				result = item.uri;
			}
		}

		return result;
	}

	/**
	 * Hides download progress bar.
	 *
	 * @note Should be run from the UI thread.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates visibility state of the "Go to current track" menu item.
	 */
	private void updateGotoTrackItem()
	{
		// The menu is invalidated only when visibility actually changes, which avoids rebuilding
		// it on every track change.
		boolean gotoTrackMenuItemShown = (goToCurrentTrackItem != null && goToCurrentTrackItem.isVisible());
		boolean newGotoTrackMenuItemShown = false;
		if (audioService != null && trackIndex != -1
				&& isPlaylistPlaying()
				&& !isOnCurrentTrack()
				&& goToCurrentTrackItem != null)
		{
			newGotoTrackMenuItemShown = true;
		}

		if (gotoTrackMenuItemShown != newGotoTrackMenuItemShown)
		{
			goToCurrentTrackItem.setVisible(newGotoTrackMenuItemShown);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Updates visibility of download, cancel download and
	 * delete options menu items based on the status of the cache item.
	 */
	private void updateCacheMenuItems()
	{
		boolean optionsMenuInvalidated = false;

		if (audioCacheService != null && playlist != null)
		{
			final String fileUrl = getCurrentFileUrl();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean canBeDownloaded = (audioItem != null && audioItem.isDownloadable()
					&& !audioCacheService.hasLocalFile(fileUrl));

			boolean itemVisible;

			if (downloadItem != null)
			{
				itemVisible = downloadItem.isVisible();
				boolean newItemVisible = canBeDownloaded && canDownloadFile(fileUrl);
				if (itemVisible != newItemVisible)
				{
					downloadItem.setVisible(newItemVisible);
					optionsMenuInvalidated = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				itemVisible = cancelDownloadItem.isVisible();
				boolean newItemVisible = canBeDownloaded && isDownloading(fileUrl);
				if (itemVisible != newItemVisible)
				{
					cancelDownloadItem.setVisible(newItemVisible);
					optionsMenuInvalidated = true;
				}
			}

			if (deleteItem != null)
			{
				itemVisible = deleteItem.isVisible();
				boolean newItemVisible = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUrl());
				if (itemVisible != newItemVisible)
				{
					deleteItem.setVisible(newItemVisible);
					optionsMenuInvalidated = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				optionsMenuInvalidated = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				optionsMenuInvalidated = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				optionsMenuInvalidated = true;
			}
		}

		// One invalidation covers all three item changes.
		if (optionsMenuInvalidated)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Synchronizes GUI state with the state of service.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			// Show play or pause button
			final boolean isPlaying = audioService.isPlaying();

			updatePlayPauseButtons(isPlaying);

			// Refresh GUI depending on current playback state of the service
			final PlaybackState playbackState = audioService.getState();
			CacheStatus cacheStatus;
			if (playbackState == PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();

				cacheStatus = resolveCacheState(
						getCurrentFileUrl(), CacheStatus.PLAYING);
				showCacheStatus(cacheStatus);
			}
			else if (playbackState == PlaybackState.Paused)
			{
				stopBlinking();

				cacheStatus = CacheStatus.PAUSED;
				showCacheStatus(cacheStatus);
			}
			else if (playbackState == PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();

				cacheStatus = resolveCacheState(
						getCurrentFileUrl(), CacheStatus.STOPPED);
				showCacheStatus(cacheStatus);
			}
			else if (playbackState == PlaybackState.Preparing)
			{
				startBlinking();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable())
					{
						// "Buffering" is shown only for downloadable tracks without a local copy.
						// Cached files prepare without it.
						boolean showBufferingInStatus =
								(audioCacheService == null ||
										audioCacheService.hasLocalFile(item.uri) == false);
						if (showBufferingInStatus)
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar and total duration label with the current values.
	 *
	 * @note Should be called from UI thread.
	 */
	private void updateSeekBar()
	{
		// The seek bar is always looked up again, since onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if (audioService == null)
		{
			return;
		}
		final boolean isCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex);
		if (audioService.isPrepared() && isCurrentTrack)
		{
			// The service duration is already in milliseconds, so it is used unscaled, unlike
			// audioItem.duration in showTrack.
			seekBar.setMax(audioService.getDuration());
			final int seekPosition = audioService.getPosition();
			if (seekPosition > 0)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			final int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

			if (audioService.isPlaying())
			{
				// The first progress tick is posted 1000 ms later. progressUpdater then reposts
				// itself while the service keeps playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			AudioItem track = null;
			if (playlist != null)
			{
				track = playlist.getItem(trackIndex);
			}

			if (audioCacheService != null && track != null)
			{
				final int seekPosition = audioCacheService.getProgress(track.uri);
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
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

		// The listener is replaced on each call. A user drag seeks the service only for the track
		// it is playing. For other tracks only the label and the cached progress change, and
		// playTrack later sends that position as SEEK_TO.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					final boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
					if (isCurrentTrack)
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(getCurrentFileUrl(), progress);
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

		// The Pause button is shown only when the service is playing this screen's track.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * Resets current seek position on seek bar and on current time label.
	 *
	 * @note Should be called from UI thread.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Stops blinking the current time label.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	/**
	 * Starts blinking time label.
	 */
	private void startBlinking()
	{
		// Blinking starts only after currentTimeText has been looked up, which happens in
		// setCurrentTimeText.
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Helper classes

	/**
	 * Click handler for the Play button of the control panel.
	 */
	final private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playTrack(playbackMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24856");
		}
	}
	private PlayClickListener _playClickListener = new PlayClickListener();

	/**
	 * Click handler for the Pause button of the control panel.
	 */
	final private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Audio service connection listener.
	 */
	final private ServiceConnection _audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			// A binder whose reference yields no service leaves serviceConnected false, so the
			// next playTrack tries to bind again.
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService =  (AudioService)binder.serviceRef.get();
			if (audioService == null)
			{
				return;
			}

			serviceConnected = true;

			updateSeekBar();

			if (playlist != null)
			{
				final Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				// The service's playlist wins when it is the same list, so track indexes and
				// playback state agree with the service. An empty service list is replaced with
				// this one. A different list is replaced only while it is not preparing, playing
				// or paused, so opening this screen never interrupts another list's playback.
				if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(serviceCurrentPlaylist))
				{
					// Switch to the service's playlist
					playlist = serviceCurrentPlaylist;
				}
				else
				{
					PlaybackState playbackStatus = serviceCurrentPlaylist.playbackState;
					if (playbackStatus != PlaybackState.Preparing
							&& playbackStatus != PlaybackState.Playing
							&& playbackStatus != PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// Stop blinking if the paused item of the service is the selected track
				boolean setAllowBlinking = (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused);
				if (setAllowBlinking)
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// Show currently playing episode
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's list only if the
				// player type is 2 and the list names this activity class or its source name is
				// contained in the class name. Otherwise the screen stays empty.
				if (currentPlaylist != null && currentPlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						// Check if this class belongs to the current playlist
						String className = Podcast24856_Episode.this.getClass().getName();
						if (className.equals(currentPlaylist.activityClassName)
								|| className.contains(currentPlaylist.ownerName))
						{
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// serviceBindRequested stays set, so onStart does not bind again until onStop resets
			// it.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Runnable for updating progress.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The update chain ends as soon as the service is neither playing nor paused. While
			// paused it updates once and does not repost.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				final boolean isCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex);

				if (isCurrentTrack)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Reposting only while playing means a pause lets the chain end after this tick.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Handler for delayed UI updates.
	 */
	private Handler handler = new Handler();

	/**
	 * Timer that toggles the visibility of the current time label.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Each tick flips the label between visible and invisible. blinkVisible holds the
				// state for the next tick.
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Audio cache service connection listener.
	 */
	private ServiceConnection _cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			// cacheServiceBound is set even when the reference is null. onStart then skips
			// binding, and the cache calls are guarded by the null checks.
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				audioCacheService.selectCache(CACHE_FILE_NAME);
				audioCacheService.loadAndMerge(PODCAST_CACHE_FILE_NAME);

				// Retrieve cache state and progress and update user interface
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						refreshCacheStatus(track.uri);

						// Only restore progress if the selected track is not the one of the service
						final boolean isPlaying = (audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex);
						if (!isPlaying)
						{
							restoreProgress(track.uri);
						}
					}
					updateCacheMenuItems();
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

	/**
	 * Receives broadcasts of the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				// Show state change in the user interface
				final String stateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				boolean setAllowBlinking = false;
				// State changes are applied only when they come from player type 2 and concern the
				// selected track, which is also the playlist's current item. Any other state
				// change resets progress and shows the Play button.
				if (playerType == 2
					&& playlist != null
					&& audioItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& audioItem.isSameAs(playlist.getCurrentItem()))
				{
					setAllowBlinking = true;
				}

				if (setAllowBlinking)
				{
					// Show play or pause button based on state
					final PlaybackState playbackState = PlaybackState.valueOf(stateStr);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);

					// Refresh GUI depending on current playback state of the service
					CacheStatus cacheStatus;
					if (playbackState == PlaybackState.Playing)
					{
						updateSeekBar();
						startBlinking();

						cacheStatus = resolveCacheState(
								getCurrentFileUrl(), CacheStatus.PLAYING);
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == PlaybackState.Paused)
					{
						stopBlinking();

						cacheStatus = CacheStatus.PAUSED;
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();

						cacheStatus = resolveCacheState(
								getCurrentFileUrl(), CacheStatus.STOPPED);
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						startBlinking();

						if (playlist != null)
						{
							final AudioItem track = playlist.getItem(trackIndex);
							if (track != null && track.isDownloadable())
							{
								boolean showBufferingInStatus =
										(audioCacheService == null ||
										audioCacheService.hasLocalFile(track.uri) == false);
								if (showBufferingInStatus)
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Update visibility state of the Goto Current Track item
					// when playback has started.
					if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions for files other than the selected track are ignored. The matching
				// position is also stored as the file's progress in the cache.
				final boolean isPlaying = isCurrentFile(fileUrl);
				if (isPlaying)
				{
					final int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fileUrl, seekPosition);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				final int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							-1);
				if (isPlaylistPlaying() && newTrackIndex != Podcast24856_Episode.this.trackIndex)
				{
					// Show changed track
					showTrack(newTrackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Show error status
				if (audioService != null)
				{
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives broadcasts of the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				final boolean filePlaying = (fromUrl != null && fromUrl.length() > 0 &&
						fromUrl.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					final long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the downloaded byte count is
					// shown and the progress bar is left as it is.
					if (totalBytes > 0)
					{
						final String progressStr = TimeFormatter.formatProgress(
								context,
								progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressStr);

						// Both byte counts go through the same conversion, so the bar's ratio
						// matches the byte ratio within the int range the ProgressBar takes.
						final int progress = TimeFormatter.toProgressUnits(progressBytes);
						final int total = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						final String progressStr = TimeFormatter.formatProgress(
								context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressStr);
					}

					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				final boolean filePlaying = (fromUrl != null && fromUrl.length() > 0 &&
						fromUrl.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					// Show user that download was cancelled
					showCacheStatus(CacheStatus.CANCELLED);

					// Hide download progress bar
					hideDownloadProgress();

					// Change visibility of cancel/download/delete menu items
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				final boolean filePlaying = (fromUrl != null && fromUrl.length() > 0 &&
						fromUrl.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					// Show error details
					final String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorText != null && errorText.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorText));
					}
					else
					{
						showCacheStatus(CacheStatus.ERROR);
					}

					// Hide download progress bar
					hideDownloadProgress();

					// Change visibility of cancel/download/delete menu items
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Receives broadcasts of the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				boolean cacheLoaded = (fileName != null && (fileName.equals(CACHE_FILE_NAME) ||
						fileName.equals(PODCAST_CACHE_FILE_NAME)));
				if (cacheLoaded)
				{
					// Change visibility of cancel/download/delete menu items
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean filePlaying = (fromUrl != null && fromUrl.length() > 0 &&
						fromUrl.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					// Change visibility of cancel/download/delete menu items
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean filePlaying = (fromUrl != null && fromUrl.length() > 0 &&
						fromUrl.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					// Hide download progress bar
					hideDownloadProgress();

					// Change visibility of cancel/download/delete menu items
					updateCacheMenuItems();

					// Change status display to indicate that the download was complete
					showCacheStatus(CacheStatus.DOWNLOADED);

					// Save the current playback position along with the new status
					if (audioCacheService != null && playlist != null)
					{
						// -1 marks the absence of an audio service on this track. In that case only the status
						// is stored and the saved progress is kept.
						final int seekPosition = (isPlayingTrack() ? audioService.getPosition() : -1);
						if (seekPosition != -1)
						{
							audioCacheService.setProgressWithStatus(fromUrl, seekPosition, CacheStatus.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean filePlaying = (fromUrl != null && fromUrl.length() > 0 &&
						fromUrl.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					// Show "deleted" label
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// Restore the status display after a delay
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showCacheStatus(CacheStatus.PAUSED);
									}
									else if (audioCacheService != null)
									{
										final CacheStatus status = audioCacheService.getStatus(
												getCurrentFileUrl());
										showCacheStatus(status);
									}
								}
								else if (audioCacheService != null)
								{
									CacheStatus status = audioCacheService.getStatus(
											getCurrentFileUrl());
									showCacheStatus(status);
								}

								updateCacheMenuItems();
							}
						}, 4500);
					}

					// Show "Local copy deleted" toast message
					Toast toast = Toast.makeText(
							Podcast24856_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean filePlaying = (fromUrl != null && fromUrl.length() > 0 &&
						fromUrl.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					// Show user that download was cancelled
					showCacheStatus(CacheStatus.CANCELLED);

					// Change visibility of cancel/download/delete menu items
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean filePlaying = (fromUrl != null && fromUrl.length() > 0 &&
						fromUrl.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					// Show error details
					final String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						showCacheStatus(CacheStatus.ERROR);
					}

					// Change visibility of cancel/download/delete menu items
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				boolean filePlaying = (fileName != null && fileName.length() > 0 &&
						fileName.equals(getCurrentFileUrl()));
				if (filePlaying)
				{
					final String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (status != null)
					{
						// status must name a CacheStatus constant, or valueOf throws.
						final CacheStatus cacheStatus = CacheStatus.valueOf(status);
						showCacheStatus(cacheStatus);

						updateCacheMenuItems();
					}
				}
			}
		}
	}
}
