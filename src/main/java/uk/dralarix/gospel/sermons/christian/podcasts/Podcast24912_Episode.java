/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel, delete or share it. In onStart the activity binds an audio playback service
 * and an audio cache service, and in onStop it drops both, so audioService and cacheService are
 * null outside those periods. Three local broadcast receivers, registered in onStart, feed
 * playback state, position, track changes and download progress into the same helpers that user
 * actions use: updateStatusText, updateDownloadMenuItems and the seek bar and time-text setters.
 * The displayed episode is playlist.getItem(trackIndex), and its uri, from getCurrentSource, is
 * the key for all cache status and saved-position lookups and for matching broadcasts.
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
 * Extends AndromoActivity and overrides its hooks for layout, theme colors, ads, title and type,
 * then adds the player and download screen on top of the base lifecycle.
 */
public class Podcast24912_Episode extends AndromoActivity
{
	/**
	 * Static switch read only by onCreateContextMenu and onPrepareOptionsMenu. When it is false
	 * those two places hide the download actions. updateDownloadMenuItems does not consult it.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Shared by all instances of this activity; shouldShowAds asks it whether ads may be shown
	 * here.
	 */
	private static AndromoActivity.AdGate actionHelper = new AndromoActivity.AdGate();

	/**
	 * Index of this podcast among the app's activities, resolved once in onCreate and used to name
	 * the analytics event in showTrack.
	 */
	int podcastId = -1;
	/**
	 * Stays -1 until showTrack accepts an index for which the playlist returns an item.
	 * onSaveInstanceState saves it under "Track", and onCreate reads it back.
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;

	/**
	 * Replaced by the stored preference in every onStart. For an uncached downloadable item,
	 * playWithMode uses it to choose between streaming and download-then-play.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * audioBound becomes true only once onServiceConnected gets a non-null service.
	 * audioBindPending marks a bind request in flight, so a second onStart does not issue a second
	 * bindService.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	private AudioService audioService;
	private Playlist playlist;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same pair of flags for the cache service connection, cleared together in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService cacheService;

	/**
	 * Options menu items captured in onCreateOptionsMenu. They are null until the menu exists, so
	 * every visibility update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Phase of the current-time blink; the blinkTimer task flips it on each tick.
	 */
	private boolean blinkOn;
	/**
	 * Posts the delayed status restore that follows a cache DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint for icons and texts. applyThemeColors(-1) in onCreate replaces it when the
	 * toolbar theme attribute resolves.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int headerColor;

	/**
	 * Single listener instances, reused so updatePlayPauseButtons can swap the buttons container's
	 * click handler between them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener((byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener((byte) 0);

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected final void applyThemeColors(int headerColor, int themeColor)
	{
		// -1 means no header color was supplied; the control bar and episode header then keep
		// their layout backgrounds.
		if (headerColor != -1)
		{
			this.headerColor = headerColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.headerColor);

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(this.headerColor);
		}

		applyThemeColors(themeColor);
	}

	private void applyThemeColors(int themeColor)
	{
		// With -1 the text color of the toolbar theme is used. If that attribute resolves to 0,
		// the field keeps its current value, which starts as the default above.
		if (themeColor == -1)
		{
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.themeColor = themeColor;
			}
		}
		else
		{
			this.themeColor = themeColor;
		}

		// Tints the play and pause icons and colors the time, status, track and date texts. Each
		// step is skipped when its view is absent from the layout.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.themeColor);

		text = (TextView) findViewById(R.id.status_text);
		if (text != null)
			text.setTextColor(this.themeColor);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(this.themeColor);

		text = (TextView) findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(this.themeColor);

		text = (TextView) findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(this.themeColor);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return actionHelper.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24912_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		// Puts the banner into contentAdLayout after the base class loads its ads; onCreate loads
		// a banner into the same layout directly as well.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onBackPressed()
	{
		// Close activity
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Playlist playlist;
		AudioItem audioItem;
		Intent intent;

		// Ids 11 to 19 are exactly those added by onCreateContextMenu, so the two methods must
		// change together. Any other id goes to the superclass.
		switch (item.getItemId())
		{
		// Download and play
		case 11:
			playlist = this.playlist;
			if (playlist == null)
				return true;

			audioItem = playlist.getItem(trackIndex);
			if (audioItem == null)
				return true;

			String title = audioItem.title;

			// A fresh request code keeps this PendingIntent distinct from ones made earlier for
			// other tracks. Otherwise the system could reuse an earlier intent and its extras.
			int requestCode = RequestCodes.next();
			PendingIntent playIntent = Podcast24912.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);

			// With the cache service bound, the download starts directly. Otherwise the same
			// request goes out as a DOWNLOAD intent carrying the autoplay flag and the play
			// PendingIntent, and startService also brings the service up.
			if (cacheService != null)
			{
				cacheService.startDownloadWithAutoplay(getCurrentSource(), false, true, playIntent);
			}
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);

				startService(intent);
			}

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24912");
			return true;

		// Download
		case 12:
			// Same two routes as item 11, but with the autoplay flag false and no play intent.
			if (cacheService != null)
			{
				cacheService.startDownload(getCurrentSource(), false);
			}
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

				startService(intent);
			}

			return true;

		// Cancel download
		case 13:
			// Cancelling needs the bound service; without it the item does nothing.
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentSource());
			return true;

		// Stream
		case 14:
			playWithMode(PlayMode.STREAM);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24912");
			return true;

		// Play
		case 15:
			// Uses the preferred play mode, unlike item 14, which always streams.
			playWithMode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24912");
			return true;

		// Pause
		case 16:
			if (isTrackPlaying())
				pausePlayback();
			return true;

		// Stop
		case 17:
			// Stop is sent as an intent to the audio service, and only when that service holds
			// this activity's playlist.
			if (isPlaylistActive())
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// Rewind
		case 18:
			// Rewind moves the player to 0 ms and sets the saved cache position of the playlist's
			// current item to 0. The seek bar and time text are reset only when the displayed
			// track is the one loaded in the player, because otherwise they show the displayed
			// track's own saved position.
			if (isPlaylistActive())
			{
				audioService.seekTo(0);

				if (cacheService != null && this.playlist != null)
				{
					audioItem = this.playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setProgress(audioItem.uri, 0);
				}

				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		// Delete
		case 19:
			if (cacheService != null)
				cacheService.deleteItem(getCurrentSource());
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());

				startService(intent);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call the superclass
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24912_activity_title);

		// The controls come from a ViewStub. setInflatedId(-1), View.NO_ID, leaves the inflated
		// root with the id from its own layout, and a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// The button fields may already be set, so each is looked up only while still null. The
		// play, pause and buttons views all open the same context menu on long press.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Get Podcast ID
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912");

		// Restores the index saved in onSaveInstanceState. showTrack runs here only if a playlist
		// is already held; otherwise onStart shows the restored index once it loads the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// If we have a playlist and no specific track is being shown - show the requested track
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast24912_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Get the container layout into which we will put the ads
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		// Load the ad into the layout
		AdLoader.loadBanner(this, layout);

		// Let the hardware volume buttons control the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 selects the toolbar theme's text color for the icons and texts.
		applyThemeColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// The header title is set even without bound services. The method then returns before
		// adding items, so the menu shows no actions until both the cache service and a playlist
		// exist.
		if (menu == null)
			return;

		// Set the context menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add context menu items
		if (cacheService == null || playlist == null)
			return;

		// Tracks that are not downloadable, or already have a local copy, get play, pause and stop
		// items; the rest get download, cancel and stream items. For example, a downloadable
		// episode with status QUEUED gets Cancel download (13) but not Download (12), since
		// canDownload excludes QUEUED.
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null || !audioItem.isDownloadable() || cacheService.hasLocalFile(getCurrentSource()))
		{
			// Play
			if (audioService == null)
			{
				// With no audio service, isTrackPlaying() is false, so the condition
				// short-circuits before audioService is touched and Play is added.
				if (!isTrackPlaying() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isTrackPlaying() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

				// Pause
				if (isTrackPlaying() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

				// Stop
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			if (downloadsEnabled && canDownload(getCurrentSource()))
			{
				// Download and play
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);

				// Download
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}

			// Cancel download
			if (isQueuedOrDownloading(getCurrentSource()))
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

			// Stream
			if (cacheService != null)
			{
				CacheStatus status = cacheService.getStatus(getCurrentSource());
				// Stream is offered only when the cache reports this file as none of streaming,
				// downloading, downloaded, playing or paused.
				boolean currentFileCachedOrDownloading = (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED
						|| status == CacheStatus.PLAYING || status == CacheStatus.PAUSED);
				if (!currentFileCachedOrDownloading)
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}

			// Pause
			if (isTrackPlaying() && audioService.isPlaying())
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

			// Stop
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
		}

		// Rewind
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

		// Delete
		if (cacheService.hasLocalFile(getCurrentSource()))
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
	}

	/**
	 * Adds the item only when no item with that id is already in the menu, so an id never appears
	 * twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleId);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Storing the new intent makes later getIntent() calls, such as the one in onStart, see
		// its TRACK_INDEX. A missing index (-1) leaves the shown track unchanged.
		if (intent != null)
		{
			// Replace the intent that initially opened this activity with the new one
			setIntent(intent);

			// Get the current playlist
			Playlist playlist = Podcast24912_PlaylistManager.getCurrentPlaylist();
			// A null current playlist keeps the one already held.
			if (playlist != null)
				this.playlist = playlist;

			// Show the requested track
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept in fields so updateDownloadMenuItems and updateGotoTrackItem can change visibility
		// outside onPrepareOptionsMenu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled, the share item is forced into the action bar with a share icon;
		// otherwise it is removed from the menu.
		if (showShareAction)
		{
			// Find the share menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer before the activity is torn down.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle view selection
		switch (item.getItemId())
		{
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.goto_current_track:
			if (playlist != null)
			{
				// A -1 index means the playlist has no current track, and a toast is shown instead
				// of moving.
				int gotoTrackIndex = playlist.getCurrentIndex();
				if (gotoTrackIndex != -1)
					showTrack(gotoTrackIndex);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;

		case R.id.download:
			if (cacheService != null)
				cacheService.startDownload(getCurrentSource(), false);
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentSource());
			return true;

		case R.id.share:
			// The text is the title, then an optional parenthesised list of artist, album and
			// formatted date, then a space and the item uri. For example, artist A, no album and a
			// parsable date give "T (A, d) uri", where d is the abbreviated date; a date that
			// fails to parse is dropped. Without a playlist the activity title is shared; with a
			// playlist but no item at trackIndex the name stays empty.
			String trackName = "";
			String activityTitle = getTitle().toString();

			// Compose the text as: Title (Artist, Album, Date) URL
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					trackName = audioItem.title;

					String artist = audioItem.artist;
					String album = audioItem.album;
					String dateStr = audioItem.date;
					boolean isArtist = (artist != null && artist.length() > 0);
					boolean isAlbum = (album != null && album.length() > 0);
					boolean isDate = (dateStr != null && dateStr.length() > 0);
					if (isArtist || isAlbum || isDate)
					{
						trackName += " (";
						if (isArtist)
						{
							trackName += artist;
							if (isAlbum)
								trackName += ", " + album;
							if (isDate)
							{
								Date date = DateParser.parse(dateStr);
								if (date != null)
									trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (isAlbum)
						{
							trackName += album;
							if (isDate)
							{
								Date date = DateParser.parse(dateStr);
								if (date != null)
									trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (isDate)
						{
							Date date = DateParser.parse(dateStr);
							if (date != null)
								trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						trackName += ")";
					}
					trackName += " ";
					trackName += audioItem.uri;
				}
			}
			else
				trackName = activityTitle;

			// ACTION_SEND with text/plain lets the user pick any app that accepts shared text; the
			// composed name is inserted through the listening_to string resource.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackName));
			startActivity(intent);
			return true;

		// Same steps as context menu item 18.
		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);

				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setProgress(audioItem.uri, 0);
				}

				SeekBar seekBar = getSeekBar();
				if (seekBar != null && isTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		// Same two routes as context menu item 19.
		case R.id.delete:
			if (cacheService != null)
				cacheService.deleteItem(getCurrentSource());
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentSource());

				startService(intent);
			}
			return true;

		// Same as context menu item 17.
		case R.id.stop:
			if (isPlaylistActive())
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		// Call the superclass
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		// Call the superclass
		super.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto Current Track shows only when the service holds this playlist and the playlist's
		// current index is set and differs from the displayed track.
		if (gotoTrackItem != null)
		{
			// Enable or disable the Goto Current Track menu item
			if (playlist == null || audioService == null)
			{
				gotoTrackItem.setVisible(false);
			}
			else
			{
				boolean isGotoMode = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean isCurrentTrack = (currentTrackIndex != -1 && currentTrackIndex != trackIndex);
				gotoTrackItem.setVisible(isGotoMode && isCurrentTrack);
			}
		}

		// Enable or disable the download and delete menu items
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String currentSource = getCurrentSource();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null && audioItem.isDownloadable() && !cacheService.hasLocalFile(currentSource));

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(currentSource));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentSource));

			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.hasLocalFile(getCurrentSource()));
		}
		else
		{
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
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Call the superclass to save any view hierarchy
		super.onSaveInstanceState(savedInstanceState);

		// Remember the displayed track
		savedInstanceState.putInt("Track", this.trackIndex);
	}

	@Override
	public void onStart()
	{
		// Call the superclass
		super.onStart();

		// The playlist is taken from the playlist manager only when none is held, so a held one,
		// possibly the service's instance, is kept across stops.
		if (playlist == null)
			playlist = Podcast24912_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			// A known trackIndex, restored or shown before, wins over the launching intent's
			// TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				// Show the requested track
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Bind the audio service
		if (!audioBound && !audioBindPending)
		{
			// Set before bindService so a repeated onStart before the connection arrives does not
			// bind twice. The PLAYER_TYPE value 2 is the same value this activity writes into the
			// service and checks in broadcasts.
			audioBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind the cache service
		if (!cacheBound && !cacheBindPending)
		{
			// The cache service is both started and bound, so it keeps running past this binding.
			// BIND_IMPORTANT asks the system to treat it with its client's importance.
			cacheBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24912_cache.dat");
		}

		// Receivers go to the local broadcast manager, so they hear only broadcasts sent inside
		// this app. Each is created once per start and unregistered and cleared in onStop.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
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
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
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
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Runs right after binding is requested. Until the audio service connects it only
		// refetches the seek bar, and onServiceConnected calls it again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		// Call the superclass
		super.onStop();

		// Save the cache
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbinding and clearing the pending flag let the next onStart bind afresh. The reference
		// is dropped here because onServiceDisconnected is not called for an explicit unbind. The
		// cache save just above runs first, while cacheService is still set.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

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

		// Cached views are cleared so later helpers call findViewById again.
		statusText = null;
		seekBar = null;
	}

	private void pausePlayback()
	{
		// Pauses only when the player holds this playlist and this exact track. The cache status
		// becomes PAUSED before the PAUSE intent is sent.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentSource(), CacheStatus.PAUSED);

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(String audioFile)
	{
		if (cacheService != null)
			return cacheService.getStatus(audioFile);
		return CacheStatus.NONE;
	}

	/**
	 * Does nothing without the cache service, leaving the status text as it was.
	 */
	private void updateCacheStatus(String audioFile)
	{
		if (cacheService != null)
		{
			CacheStatus cacheStatus = cacheService.getStatus(audioFile);
			updateStatusText(cacheStatus);
		}
	}

	/**
	 * Turns cache broadcasts into status text and menu changes. Every branch except LOADED acts
	 * only when the broadcast's uri equals the displayed episode's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Only react to the caches used by this activity
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24912_cache.dat")))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// A DOWNLOADING broadcast for this file only refreshes the download menu items.
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentSource()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
				{
					hideDownloadProgress();
					updateDownloadMenuItems();
					updateStatusText(CacheStatus.DOWNLOADED);

					// Store the new status, with the playback position when one is known
					if (fromUri != null && cacheService != null && playlist != null)
					{
						// The player position is stored only when this track is the one loaded;
						// otherwise -1 selects the status-only update, and the saved position
						// stays as it was.
						int seekPosition;
						if (isTrackPlaying())
							seekPosition = audioService.getPosition();
						else
							seekPosition = -1;
						if (seekPosition != -1)
							cacheService.setProgressWithStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
				{
					// Shows a deleted message, then after the delay replaces it with the live
					// player state when the audio service is bound, else with the cache status.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// Show the current status again after a delay
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										updateStatusText(CacheStatus.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheStatus.PAUSED);
									else if (cacheService != null)
										updateStatusText(cacheService.getStatus(getCurrentSource()));
								}
								else if (cacheService != null)
									updateStatusText(cacheService.getStatus(getCurrentSource()));
								updateDownloadMenuItems();
							}
						}, 4500); // 4.5 seconds
					}
					Toast.makeText(Podcast24912_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
				{
					updateStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheStatus.ERROR);
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentSource()))
				{
					String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusStr != null)
					{
						// The extra carries an enum constant name; valueOf throws
						// IllegalArgumentException for any other name.
						CacheStatus status = CacheStatus.valueOf(statusStr);
						updateStatusText(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The view is looked up lazily because onStop clears the field.
	 */
	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	private void updateStatusText(CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY show an empty status; every other status shows its own label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Turns file download broadcasts for the displayed episode into status text and the download
	 * progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
				{
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known total, the text shows bytes done and total and the bar is
					// filled; with total 0 only the bytes so far are shown and the bar is left
					// alone.
					if (totalBytes > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Scale the byte counts to fit the progress bar's int range
						int progressInt = TimeFormatter.toProgressUnits(progressBytes);
						int totalInt = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							// The bar hides once progress reaches the total, for example at 5 of 5
							// units.
							downloadProgress.setVisibility((progressInt < totalInt ? View.VISIBLE : View.GONE));
						}
					}
					else
					{
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
				{
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheStatus.ERROR);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Switches the display to the given track. An index with no item leaves everything unchanged,
	 * trackIndex included. Texts are set first, then cache status, seek bar range and saved
	 * position, menu items and play state, so the later steps see the new trackIndex.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// Display the new track
				this.trackIndex = trackIndex;

				// Get track data to display
				String titleStr = audioItem.title;
				String descriptionStr = audioItem.description;

				String relativeTimeStr = "";
				// Dates are shown relative to now, at minute granularity at the finest. A date
				// that does not parse is shown as the raw string.
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (date != null)
						relativeTimeStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						relativeTimeStr = audioItem.date;
				}

				TextView text;

				// Update the display
				text = (TextView) findViewById(R.id.title_text);
				if (text != null)
				{
					text.setText(titleStr);
				}
				text = (TextView) findViewById(R.id.track_text);
				// Shown as position of total with a 1-based position: index 0 in a playlist of 12
				// is formatted with 1 and 12.
				if (this.trackIndex != -1 && playlist != null)
				{
					String trackStr = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (text != null)
					{
						text.setText(trackStr);
						text.setVisibility(View.VISIBLE);
					}
				}
				else if (text != null)
				{
					text.setVisibility(View.GONE);
				}
				text = (TextView) findViewById(R.id.date_text);
				if (relativeTimeStr == null || relativeTimeStr.length() <= 0)
				{
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else
				{
					if (text != null)
					{
						text.setText(relativeTimeStr);
						text.setVisibility(View.VISIBLE);
					}
				}

				// A null description shows the no_description string.
				text = (TextView) findViewById(R.id.description_text);
				if (text != null)
					text.setText((descriptionStr == null ? getString(R.string.no_description) : descriptionStr));

				// Show artist if a value is available, else hide it
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String content = "";
				if (content.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(content);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// The download bar stays visible only while this item is downloading.
				updateCacheStatus(audioItem.uri);
				if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// duration is in seconds and the seek bar works in milliseconds, so 125 s gives a
				// maximum of 125000. A duration of 0 or less leaves the previous total text and
				// maximum.
				if (audioItem.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}

				// Restored after the maximum is set, because setProgress clamps to the current
				// maximum.
				restoreSavedProgress(audioItem.uri);

				updateGotoTrackItem();

				updateDownloadMenuItems();

				// Brings buttons and status in line with the player once the new track's texts are
				// in place.
				syncPlaybackState();

				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", titleStr);
			}
		}
	}

	/**
	 * Visible when the player holds this playlist and the displayed track is not the playlist's
	 * current one. Visibility changes, and the menu is invalidated, only when the value differs.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean previousVisibility = gotoTrackItem.isVisible();
			boolean isGotoMode = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isTrackSelected());
			if (previousVisibility != isGotoMode)
			{
				gotoTrackItem.setVisible(isGotoMode);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same rules as onPrepareOptionsMenu, except that downloadsEnabled is not checked and Cancel
	 * shows only while DOWNLOADING, not while QUEUED.
	 */
	private void updateDownloadMenuItems()
	{
		// Local copies keep one service and playlist pair for all the checks below.
		AudioCacheService service = cacheService;
		Playlist playlist = this.playlist;
		if (service != null && playlist != null)
		{
			String currentSource = getCurrentSource();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null && audioItem.isDownloadable() && !cacheService.hasLocalFile(currentSource));
			boolean refreshMenu = false;

			if (downloadItem != null)
			{
				boolean previousVisibility = downloadItem.isVisible();
				boolean isDownloadingEnabled = isDownloadable && canDownload(currentSource);
				if (previousVisibility != isDownloadingEnabled)
				{
					downloadItem.setVisible(isDownloadingEnabled);
					refreshMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean previousVisibility = cancelDownloadItem.isVisible();
				boolean isDownloadingEnabled = isDownloadable && isDownloading(currentSource);
				if (previousVisibility != isDownloadingEnabled)
				{
					cancelDownloadItem.setVisible(isDownloadingEnabled);
					refreshMenu = true;
				}
			}

			if (deleteItem != null)
			{
				boolean previousVisibility = deleteItem.isVisible();
				boolean isDeletingEnabled = (audioItem != null && audioItem.isDownloadable() && cacheService.hasLocalFile(getCurrentSource()));
				if (previousVisibility != isDeletingEnabled)
				{
					deleteItem.setVisible(isDeletingEnabled);
					refreshMenu = true;
				}
			}

			// The menu is invalidated only if some item changed, so onPrepareOptionsMenu reruns
			// once.
			if (refreshMenu)
				supportInvalidateOptionsMenu();
		}
		else
		{
			boolean refreshMenu = false;

			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refreshMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refreshMenu = true;
			}

			if (refreshMenu)
				supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reads the player state directly with the same mapping as the STATE_CHANGED handler. Playing
	 * refreshes the seek bar and blinks, Paused stops blinking, Stopped resets the seek bar; the
	 * cache's own status wins over the PLAYING and STOPPED fallbacks unless it is NONE. Preparing
	 * and any other state return without updating the status text; Preparing first shows buffering
	 * for an uncached downloadable item.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			CacheStatus status;
			if (state == PlaybackState.Playing)
			{
				refreshPlaybackUi();
				startBlinking();
				status = resolveCacheStatus(getCurrentSource(), CacheStatus.PLAYING);
			}
			else if (state == PlaybackState.Paused)
			{
				stopBlinking();
				status = CacheStatus.PAUSED;
			}
			else if (state == PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlinking();
				status = resolveCacheStatus(getCurrentSource(), CacheStatus.STOPPED);
			}
			else
			{
				if (state == PlaybackState.Preparing)
				{
					startBlinking();

					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null && playlistItem.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(playlistItem.uri)))
							setStatusText(getString(R.string.buffering));
					}
				}
				return;
			}

			updateStatusText(status);
		}
	}

	/**
	 * Puts the bar and the time text back to the start.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True when the player holds this activity's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True when the displayed track is the playlist's current index.
	 */
	private boolean isTrackSelected()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the player holds this playlist and is on the displayed track.
	 */
	private boolean isTrackPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Exactly one of play and pause is visible. The container's click handler matches the visible
	 * button, so a tap anywhere on it does the same.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
		if (pauseButton != null)
			pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
	}

	final class PlayClickListener implements View.OnClickListener
	{
		private PlayClickListener()
		{
		}

		/**
		 * Only delegates to the private constructor; the byte is ignored.
		 */
		PlayClickListener(byte unused)
		{
			this();
		}

		@Override
		public final void onClick(View view)
		{
			playWithMode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24912");
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		private PauseClickListener()
		{
		}

		PauseClickListener(byte unused)
		{
			this();
		}

		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * A single track index selects the displayed item. When there is no playlist or no item, the
	 * result is empty, and isCurrentFile never matches it.
	 */
	private String getCurrentSource()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}

		return "";
	}

	/**
	 * Empty or null names never match, so broadcasts without a uri are ignored.
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentSource()));
	}

	/**
	 * Receives the service object through ServiceBinder.serviceRef. If that yields null, the
	 * method returns and audioBound stays false.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null)
				return;
			audioBound = true;

			refreshPlaybackUi();

			// If a playlist is held then associate it with the service
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An absent or empty service playlist takes this one. The same playlist makes this
				// activity adopt the service's instance so both share current index and state. A
				// different playlist is replaced only when it is not preparing, playing or paused,
				// so playback the user started elsewhere keeps going.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Use the service's copy of the playlist
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
				{
					// The service holds another playlist that is not in use, so replace it
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// If this track is the paused current item, blinking stops.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
				{
					AudioItem playlistAudioItem = playlist.getCurrentItem();
					if (playlistAudioItem != null && playlistAudioItem.isSameAs(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// With no playlist held, the activity adopts the service's playlist only if it was
				// set with player type 2 and names this class, by full class name or owner name,
				// and then shows its current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activityName = Podcast24912_Episode.this.getClass().getName();
					if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.ownerName))
					{
						playlist = servicePlaylist;

						// Show the episode in the content display
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// cacheBound is set even when the reference is null. When the service is present, the
			// shared audio_cache.dat is selected, this podcast's file is merged into it, and the
			// displayed track's status is shown.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (cacheService != null)
			{
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24912_cache.dat");

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateCacheStatus(audioItem.uri);

						// Only restore the saved position when this track is not the one loaded in the player
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex)
							restoreSavedProgress(audioItem.uri);
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * The PLAY intent is always delivered through startService; binding is the second step.
	 */
	private void connectAudioService(Intent intent)
	{
		// Start the service so it keeps running after this activity unbinds
		startService(intent);

		// When already bound, no new onServiceConnected arrives, so the UI is refreshed directly.
		if (!audioBound)
		{
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			audioBindPending = true;
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	/**
	 * Plays the displayed track. The service first gets this playlist, so the TRACK_INDEX in the
	 * PLAY intent refers to it. Local files, assets, and downloadable items that are cached or in
	 * STREAM mode get a PLAY intent whose SEEK_TO is the seek bar position, also saved as cache
	 * progress. In any other mode an uncached downloadable item is downloaded through
	 * startDownload(url, true).
	 */
	private void playWithMode(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isLocalFile() || audioItem.isAsset())
				{
					// Local files can be played immediately
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekToPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToPosition); // Seek to last played position, which may be 0
					if (cacheService != null)
						cacheService.setProgress(audioItem.uri, seekToPosition);
					updateStatusText(CacheStatus.PLAYING);

					connectAudioService(intent);
				}
				else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
				{
					if (cacheService != null)
					{
						if (cacheService.hasLocalFile(audioItem.uri))
						{
							// The file is already cached
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekToPosition = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToPosition); // Seek to last played position, which may be 0
							cacheService.setProgress(audioItem.uri, seekToPosition);
							// STREAMING is shown only when the player's current item is this file
							// and the player reports streaming.
							updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING));

							connectAudioService(intent);
						}
						else if (mode == PlayMode.STREAM)
						{
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekToPosition = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToPosition); // Seek to last played position, which may be 0
							cacheService.setProgress(audioItem.uri, seekToPosition);
							// PLAYING is shown only when the player's current item is this file
							// and it is playing a local file; otherwise STREAMING.
							updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING));

							connectAudioService(intent);
						}
						else if (canDownload(audioItem.uri))
						{
							// Download the file and play it when done
							String url = audioItem.uri;
							if (url != null && url.length() > 0)
							{
								// A download needs external storage. The seek bar position is
								// saved as progress before the download starts, and a false result
								// from startDownload shows a toast.
								if (StorageUtils.isExternalStorageAvailable())
								{
									cacheService.setProgress(audioItem.uri, getSeekPosition());
									boolean success = cacheService.startDownload(url, true);
									if (!success)
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * False without the cache service. Any status other than QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING allows a new download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String url)
	{
		if (cacheService == null)
			return false;

		CacheStatus status = cacheService.getStatus(url);
		return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
	}

	private boolean isDownloading(String file)
	{
		if (cacheService == null)
			return false;
		// Only DOWNLOADING counts here; QUEUED does not.
		CacheStatus status = cacheService.getStatus(file);
		return (status == CacheStatus.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String file)
	{
		if (cacheService == null)
			return false;

		// Counts both waiting and active downloads, for the context menu's Cancel item and
		// onPrepareOptionsMenu.
		CacheStatus status = cacheService.getStatus(file);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}

	private void hideDownloadProgress()
	{
		// Looked up lazily, like the other cached views.
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Saved positions are milliseconds, matching the seek bar. Without the cache service nothing
	 * changes.
	 */
	private void restoreSavedProgress(String audioFile)
	{
		if (cacheService != null)
		{
			int previousProgress = cacheService.getProgress(audioFile);
			// A saved position of 0 or less resets the seek bar to the start.
			if (previousProgress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(previousProgress);
				setCurrentTimeText(TimeFormatter.format(previousProgress));
			}
			else
			{
				resetSeekBar();
			}
		}
	}

	/**
	 * Turns player broadcasts into play and pause buttons, status text, seek bar position and
	 * track changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String newStateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// A state change counts only if it comes from player type 2 and carries an item
				// equal to the playlist's current item, and the displayed track is that current
				// index. Any other state change resets the seek bar and shows Play, since the
				// broadcast is about another item or player.
				if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()))
				{
					PlaybackState state = PlaybackState.valueOf(newStateStr);

					CacheStatus status;
					boolean isPlaying = (state == PlaybackState.Playing);
					updatePlayPauseButtons(isPlaying);
					if (state == PlaybackState.Playing)
					{
						refreshPlaybackUi();
						startBlinking();
						status = resolveCacheStatus(getCurrentSource(), CacheStatus.PLAYING);
					}
					else if (state == PlaybackState.Paused)
					{
						stopBlinking();
						status = CacheStatus.PAUSED;
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						status = resolveCacheStatus(getCurrentSource(), CacheStatus.STOPPED);
					}
					else if (state == PlaybackState.Preparing)
					{
						startBlinking();

						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(playlistItem.uri)))
								setStatusText(getString(R.string.buffering));
						}
						return;
					}
					else
						return;

					// Goto Current Track is rechecked only when playback starts.
					updateStatusText(status);

					if (PlaybackState.valueOf(newStateStr) == PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(file))
				{
					// The position is in milliseconds. It is both shown and saved as this file's
					// progress, so a later showTrack or a restart resumes from it.
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					// Update the seekBar
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

					// Save the updated position
					if (cacheService != null)
					{
						cacheService.setProgress(file, seekPosition);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the player to its new track only while the player holds this playlist.
				int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (isPlaylistActive() && newTrackIndex != trackIndex)
				{
					// Move to the item that is now playing
					showTrack(newTrackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
					updateStatusText(CacheStatus.ERROR);
			}
		}
	}

	private void startBlinking()
	{
		// Needs currentTimeText to have been looked up already; when the timer starts, the text is
		// made visible.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	// Returns the cached status of the file, or the given status when the cache has none
	private CacheStatus resolveCacheStatus(String path, CacheStatus fallbackStatus)
	{
		// With no cache service the status is NONE, so the fallback is returned.
		CacheStatus status = (cacheService != null ? cacheService.getStatus(path) : CacheStatus.NONE);
		return (status != CacheStatus.NONE ? status : fallbackStatus);
	}

	/**
	 * Each tick shows the time text when blinkOn is true and hides it otherwise, then flips the
	 * flag, so the text alternates between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the visibility of the current time
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the player while it plays or is paused. The seek bar follows only when the player
	 * holds this exact track. It reposts itself after 1000 ms only while playing, so a pause ends
	 * the loop until refreshPlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Update the seek bar's position if the currently-playing audio item is the one selected
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
				{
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
				}

				// Run again in 1 second
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Milliseconds from the seek bar, or 0 when the bar is not found; playWithMode sends it as
	 * SEEK_TO.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		if (getSeekBar() != null)
			seekPosition = seekBar.getProgress();
		return seekPosition;
	}

	/**
	 * Refetches the seek bar on every call and does nothing more until the audio service is bound.
	 * If the player has this episode prepared, its duration and position drive the bar and the
	 * updater is scheduled; otherwise the bar shows the cache's saved position.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean isSameAsCurrentEpisode = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
			boolean isInWorkingUsePosition = (audioService.isPrepared() && isSameAsCurrentEpisode);

			if (isInWorkingUsePosition)
			{
				// A media file is loaded, so use the player's values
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
				// A duration of 0 or less shows "0:00" as the total.
				setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Use the position saved in the cache
				AudioItem audioItem = null;

				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if (cacheService != null && audioItem != null)
				{
					int seekPosition = cacheService.getProgress(audioItem.uri);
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

			// The listener is set anew on each call. A user drag seeks the player only when it
			// holds this track, but the position is saved as progress either way, so the next play
			// starts from there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
						if (cacheService != null)
							cacheService.setProgress(getCurrentSource(), progress);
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

			// Pause is shown only when the player is playing this very episode.
			updatePlayPauseButtons((audioService.isPlaying() && isSameAsCurrentEpisode));
		}
	}

	private void setTotalTimeText(String msg)
	{
		// Looked up lazily and kept across calls; onStop does not clear it.
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(msg);
	}

	private void setCurrentTimeText(String msg)
	{
		// startBlinking and the blink task use this same field, so it must be filled before
		// blinking starts.
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(msg);
	}

	private SeekBar getSeekBar()
	{
		// Callers test getSeekBar() and then use the seekBar field, which this call has just
		// filled.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
}
