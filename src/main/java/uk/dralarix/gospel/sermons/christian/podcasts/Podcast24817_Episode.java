/*
 * Shows one episode of a podcast playlist (title, relative date, description, position in the
 * list) and drives its playback and offline caching through two bound services. onStart takes the
 * playlist from Podcast24817_PlaylistManager and loads the selected track. It then binds
 * AudioService, starts and binds AudioCacheService, and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. Taps, the options
 * menu and the long-press context menu become direct calls on a bound service, or start intents
 * when it is not bound. Broadcasts from the player, downloader and cache return through the
 * receivers, which compare against the shown track's URI before updating the seek bar, status
 * text, download bar and menus, with playlist and trackIndex as the state every helper reads.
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

/**
 Podcast24817_Episode - Display an episode of a Podcast
 and allow playback using the Podcast's playlist.
 */
public class Podcast24817_Episode extends AndromoActivity
{
	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back
	 * after the activity is recreated.
	 */
	private static final String STATE_TRACK      = "Track";

	// The package of the matching Podcast class:
	private static final String PODCAST_PACKAGE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817";

	// Enables the download commands:
	private static boolean downloadsEnabled = true;
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
	 * the argument "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	// Enables sharing of episodes:
	private boolean shareEnabled = true;

	/**
	 * Position of this podcast among the app's activities, resolved once in onCreate from
	 * PODCAST_PACKAGE; -1 means not yet resolved. loadTrack uses it to build the analytics
	 * category name.
	 */
	int podcastId = -1;

	// The background color for the header and controls:
	private int accentColor;

	/**
	 * Index in playlist of the episode on screen, or -1 when none has been loaded. loadTrack sets
	 * it only after getItem returns an item; onCreate also restores it directly from the saved
	 * bundle.
	 */
	private int trackIndex = -1;
	/**
	 * After the audio service connects this may be replaced by the service's own instance when
	 * both describe the same playlist, so the activity and the player then read one shared current
	 * index and playback state.
	 */
	private Playlist playlist;

	/**
	 * Kept from onCreateOptionsMenu so updateGoToTrackItem, updateMenuItems and
	 * onPrepareOptionsMenu can change visibility later; they stay null until the menu is created,
	 * and every user checks for that.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Views found lazily by the helpers that use them; onStop clears statusTextView and seekBar,
	 * so they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private TextView statusTextView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;

	/**
	 * Only one of the two buttons is visible at a time, and the container's click listener follows
	 * whichever is shown; see updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;


	/**
	 * Set when bindService is called, before onServiceConnected runs; together with
	 * audioServiceBound it keeps onStart from issuing a second bind while the first is still
	 * pending.
	 */
	private boolean audioServiceBindRequested;
	private boolean audioServiceBound;
	private AudioService audioService;

	/**
	 * cacheServiceStarted plays the same role for the cache service as audioServiceBindRequested
	 * does for the player; onStop resets both flags after unbinding.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceStarted;
	private boolean cacheServiceBound;

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers one only
	 * if the field is null, and onStop unregisters it and nulls the field.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Visibility the blink runnable applies on its next tick; it flips after every tick.
	 */
	private boolean statusBlinkVisible;
	/**
	 * Mode used by the play button and by the context menu's play entry; onStart replaces it with
	 * the value from PodcastPreferences.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	/**
	 * Created with the activity, so its delayed runnables run on the thread that constructed it;
	 * used for the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the controls and texts, kept until applyTextColors resolves one from the theme or
	 * receives a toolbar text color.
	 */
	private int tintColor = -536870913;

	/**
	 * Single listener instances, so updatePlayPauseButtons can swap the container's listener
	 * between them on every state change.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/** Android lifecycle. */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		// Must be set before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24817_activity_title);

		// The controls layout is inflated in place of the stub. NO_ID lets the inflated root keep
		// the id from its own layout instead of taking the stub's; if inflation yields nothing the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Initialize player controls:
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Registering the buttons for a context menu makes a long press open onCreateContextMenu,
		// which adds download, stream, rewind and delete choices to play and pause.
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved only while still -1, so a value already set is not looked up again.
		if(podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, PODCAST_PACKAGE);

		// Restores the track shown before the activity was recreated; onStart calls loadTrack with
		// this index once a playlist is available.
		if(savedState != null)
		{
			trackIndex = savedState.getInt(STATE_TRACK);
			if(playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Otherwise the track comes from the launching intent's TRACK_INDEX extra; loadTrack
		// ignores -1 and any index the playlist has no item for.
		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24817_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTextColors to take the color from the toolbar theme.
		applyTextColors(-1);
	}

	/**
	 * Handles a relaunch of the running activity with a new intent. The playlist is replaced only
	 * if the manager has one, and the track changes only when the intent names an index other than
	 * -1; otherwise the current screen stays.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			// Store the new intent for later use:
			setIntent(intent);

			// Always use the playlist from the PlaylistManager:
			Playlist playlist = Podcast24817_PlaylistManager.getCurrentPlaylist();
			if(playlist != null)
				this.playlist = playlist;

			// If a new track index is supplied in the intent, load that track:
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	/**
	 * A background color of -1 means no change: accentColor and the header and controls
	 * backgrounds keep their values. The text color is always passed on, and applyTextColors
	 * treats -1 there as "use the toolbar theme".
	 */
	@Override
	protected final void applyThemeColors(int toolbarBackgroundColor, int toolbarTextColor)
	{
		// If the header and controls have changed, update its color:
		if(toolbarBackgroundColor != -1)
		{
			accentColor = toolbarBackgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(accentColor);

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeader != null)
				episodeHeader.setBackgroundColor(accentColor);
		}

		applyTextColors(toolbarTextColor);
	}

	/** {@inheritDoc} */
	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** {@inheritDoc} */
	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isAllowed(this, "none");
	}

	/** {@inheritDoc} */
	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}

	/** {@inheritDoc} */
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24817_activity_title);
	}

	/** {@inheritDoc} */
	@Override
	public final void loadAds()
	{
		// Loads the banner into the same layout onCreate uses, after the base class's own ad
		// loading.
		super.loadAds();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	/** {@inheritDoc} */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/** Android Activity lifecycle. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Android Activity lifecycle. */
	@Override
	public void onStart()
	{
		super.onStart();

		// Check for a playlist and fix any problem if there isn't one:
		if(playlist == null)
			playlist = Podcast24817_PlaylistManager.getCurrentPlaylist();

		// A restored or previously shown trackIndex wins over the intent's TRACK_INDEX; with
		// neither, nothing is loaded. Reloading on every start refreshes the status, saved
		// position and menus, which may have changed while the activity was stopped.
		if(playlist != null)
		{
			if(trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
						loadTrack(index);
				}
			}
		}

		// Get stream play mode from Preferences:
		streamMode = PodcastPreferences.getPlayMode(this);

		// Bind to the AudioService:
		if(!audioServiceBound && !audioServiceBindRequested)
		{
			// The flag is set before bindService so a repeated onStart before onServiceConnected
			// cannot bind twice; audioServiceBound is set later, in the connection callback.
			audioServiceBindRequested = true;

			// PLAYER_TYPE 2 is the same value this activity sets on the service in playTrack and
			// checks in STATE_CHANGED broadcasts to recognise its own playback.
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start the AudioCacheService:
		if(!cacheServiceBound && !cacheServiceStarted)
		{
			// The cache service is both started and bound. Once started, it keeps running after
			// onStop unbinds, so its downloads go on; BIND_IMPORTANT raises the service's priority
			// while this binding holds.
			cacheServiceStarted = true;

			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound && audioCacheService != null)
		{
			// Load the audio cache and the corresponding Podcast cache:
			audioCacheService.selectCache("audio_cache.dat");
			// When still bound, the caches are reloaded directly in the same select-then-merge
			// order cacheConnection uses, since no new connection callback will come.
			audioCacheService.loadAndMerge("Podcast24817_cache.dat");
		}

		// Listen for audio player events:
		if(audioServiceReceiver == null)
		{
			// Registered with the local broadcast manager, so these receivers hear only broadcasts
			// sent through it inside this app's process.
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Listen for FileDownloader events:
		if(fileDownloaderReceiver == null)
		{
			// Filter for the downloader's progress, cancel and error broadcasts about single
			// files.
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		// Listen for AudioCacheService events:
		if(audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Update UI:
		setupSeekBar();
	}

	/** Android Activity lifecycle. */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/** Android Activity lifecycle. */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/** Android Activity lifecycle. */
	@Override
	public void onStop()
	{
		super.onStop();

		// If the cache is dirty, request a save:
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind from the AudioService:
		if(audioServiceBound)
		{
			// Both the bound and the requested flags are cleared so the next onStart binds again,
			// and audioService is nulled so helpers and listeners treat the player as absent.
			unbindService(audioConnection);

			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}

		// Unbind from the AudioCacheService:
		if(cacheServiceBound)
		{
			// cacheServiceStarted is cleared too, so the next onStart calls startService and
			// bindService again; the started service itself keeps running.
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		// Remove listener for AudioService events:
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove listener for FileDownloader events:
		if(fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Remove listener for AudioCacheService events:
		if(audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Ensure references are cleared:
		statusTextView = null;
		// Clearing seekBar also ends the progressUpdater loop, whose run checks seekBar first;
		// getSeekBar and setupSeekBar look the view up again.
		seekBar = null;
	}

	/** Android Activity lifecycle. */
	@Override
	public void onDestroy()
	{
		// Stops the blink timer so its runnable stops toggling the time view once the activity is
		// gone.
		statusBlinker.stop();
		super.onDestroy();
	}

	/** Android activity lifecycle. */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved even when -1; onStart then falls back to the intent's TRACK_INDEX.
		outState.putInt(STATE_TRACK, trackIndex);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enable the goToTrackItem only if the playlist is
		// currently playing but on a different track:
		if(goToTrackItem != null)
		{
			// Example: the service plays this playlist at index 3 while index 5 is shown, so the
			// item is visible and jumps back to 3. It is hidden when the current index equals
			// trackIndex or is -1, or when the service holds another playlist.
			if(playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlayingTrack = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isPlaylistPlaying && currentPlayingTrack != -1 &&
						currentPlayingTrack != trackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}

		// remote means the episode lives on the network and has no local copy yet; only then can
		// it be downloaded (if canDownload allows) or cancelled (while queued or downloading).
		// Delete needs a remote item that does have a local copy.
		if(downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remote = item != null && item.isRemote() &&
					!audioCacheService.hasLocalFile(uri);

			if(downloadItem != null)
				downloadItem.setVisible(remote && canDownload(uri));
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(uri));
			if(deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() &&
						audioCacheService.hasLocalFile(getCurrentFileUri()));
		}
		else
		{
			// Without downloads enabled, a bound cache service or a playlist, all three cache
			// items are hidden.
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// findItem returns null for an id the menu lacks, which every later user of these fields
		// checks.
		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is forced into the action bar with its icon; with
		// sharing off it is removed from the menu entirely.
		if(shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Returns the base class's result from its own menu setup, handing it the same inflater.
		return super.createOptionsMenu(menuInflater, menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if(id == R.id.preferences)
		{
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);

			return true;
		}
		else if(id == R.id.rewind)
		{
			// If the playlist is currently playing, rewind:
			if(isPlaylistPlaying())
			{
				// Seeks the player to zero and clears the saved position of the item the playlist
				// is currently on, which can differ from the one shown; the bar and time are reset
				// only when the shown track is the one playing.
				audioService.seekTo(0);

				if(audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if(audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}

				if(getSeekBar() != null && isPlayingSelectedTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		}
		else if(id == R.id.stop)
		{
			// Stop is sent as a service intent rather than a direct call, and only while the
			// service holds this playlist; otherwise the item does nothing but still reports
			// handled.
			if(isPlaylistPlaying())
			{
				// Ask the audio service to stop playback:
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		else if(id == R.id.goto_current_track)
		{
			String outputFormat;

			// Loads the playlist's current index; with none, a toast says there is no current
			// track, and without a playlist a different message appears.
			if(playlist != null)
			{
				int currentTrackIndex = playlist.getCurrentIndex();
				if(currentTrackIndex != -1)
				{
					loadTrack(currentTrackIndex);
					return true;
				}

				outputFormat = getString(R.string.no_current_track);
			}
			else
				outputFormat = getString(R.string.error_no_playlist);

			Toast.makeText(this, outputFormat, Toast.LENGTH_LONG).show();

			return true;
		}
		else if(id == R.id.share)
		{
			// With a playlist, the message becomes the track text, or an empty string if there is
			// no item at trackIndex; without a playlist it stays the activity title.
			String trackInfo = "";

			CharSequence title = getTitle();
			String message = title.toString();

			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					String name = audioItem.title;

					String artist = audioItem.artist;
					String album = audioItem.album;
					String releaseDate = audioItem.date;

					// Get the fields:
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

					// Metadata goes in parentheses after the title, joined by commas in the order
					// artist, album, date. Example: title "Ep 1", artist "A", no album, a parsable
					// date gives "Ep 1 (A, <date>)", then a space and the URI. A date for which
					// DateParser returns null is dropped; if it was the only field, the
					// parentheses stay empty.
					if(hasArtist || hasAlbum || hasReleaseDate)
					{
						String metaData = name + " (";

						Date pubDate;

						if(hasArtist)
						{
							metaData += artist;

							if(hasAlbum)
								metaData += ", " + album;

							if(hasReleaseDate)
							{
								pubDate = DateParser.parse(releaseDate);
								if(pubDate != null)
									metaData += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if(hasAlbum)
						{
							metaData += album;

							if(hasReleaseDate)
							{
								pubDate = DateParser.parse(releaseDate);
								if(pubDate != null)
									metaData += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if(hasReleaseDate)
						{
							pubDate = DateParser.parse(releaseDate);
							if(pubDate != null)
								metaData += DateUtils.formatDateTime(this, pubDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}

						metaData += ")";
						name = metaData;
					}

					// Current track:
					trackInfo = name + " ";

					// Current track URL:
					trackInfo += audioItem.uri;
				}

				message = trackInfo;
			}

			// Setup share intent:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The message fills the listening_to string and is offered to any app handling
			// ACTION_SEND for plain text.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));

			startActivity(intent);
			return true;
		}
		else if(id == R.id.download)
		{
			// Download the current track:
			if(audioCacheService != null)
				audioCacheService.startDownload(getCurrentFileUri(), false);
			else
			{
				// Without a bound cache service the download is requested by intent, carrying the
				// track URI and AUTOPLAY false.
				Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		}
		else if(id == R.id.cancel_download)
		{
			// Cancel acts only through the bound service; unbound, nothing happens, though the
			// item still reports handled.
			if(audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		}
		else if(id == R.id.delete)
		{
			if(audioCacheService != null)
				audioCacheService.deleteItem(getCurrentFileUri());
			else
			{
				Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(serviceIntent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the long-press menu from the current cache and player state each time it opens. Ids
	 * 11 to 19 are the ones onContextItemSelected matches.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Only the header is set unless the cache service is bound and a playlist exists.
		if(audioCacheService != null && playlist != null)
		{
			// Only remote files can be downloaded:
			AudioItem audioItem = playlist.getItem(trackIndex);
			// qualifies means remote and not yet cached. addMenuItem skips an id already present,
			// so overlapping conditions below cannot add an entry twice.
			boolean qualifies = audioItem != null && audioItem.isRemote() &&
					!audioCacheService.hasLocalFile(getCurrentFileUri());

			if(qualifies)
			{
				if(downloadsEnabled && canDownload(getCurrentFileUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if(isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				String uri = getCurrentFileUri();

				CacheItem.CacheStatus status;
				boolean canStream = false;
				// Streaming is offered only when the item is in none of the listed states, so an
				// item already streaming, downloading, downloaded, playing or paused gets no
				// stream entry.
				if(audioCacheService != null)
				{
					status = audioCacheService.getStatus(uri);
					canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
							status != CacheItem.CacheStatus.PAUSED;
				}

				if(canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// Both calls rely on isPlayingSelectedTrack being true, which guarantees
				// audioService is non-null before isPlaying or isPaused is called.
				if(isPlayingSelectedTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if(isPlayingSelectedTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// With no player bound, isPlayingSelectedTrack is false, so the condition
				// short-circuits and play is added without calling audioService.
				if(audioService == null)
				{
					if(!isPlayingSelectedTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if(!isPlayingSelectedTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if(isPlayingSelectedTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if(isPlayingSelectedTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears whenever the bar shows progress, but its handler acts only while the
			// service holds this playlist.
			if(seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			if(audioCacheService.hasLocalFile(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 ON_CONTEXT_ITEM_SELECTED - Handle the selection of a context-menu item.

	 Get the item that was selected, take the appropriate action, then
	 return true. Unknown items are passed on to the superclass.
	*/
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();

		switch(menuId)
		{
			// A fresh request code from RequestCodes keeps each play PendingIntent distinct, since
			// PendingIntents with an equal intent and request code count as the same. After the
			// request the case breaks to the Play analytics log; with no playlist or item it
			// returns without logging.
			case 11:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// Assign a request code for the intent:
						int code = RequestCodes.next();

						// Create an Intent with the episode and track information:
						PendingIntent playIntent = Podcast24817.createPlayPendingIntent(this,
								playlist, trackIndex, audioItem.title, code);

						// Download the track and then play it using the pending intent:
						if(audioCacheService != null)
							audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playIntent);
						else
						{
							Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
							startService(serviceIntent);
						}
						break;
					}
				}
				return true;
			case 12:
				// Download the current track:
				if(audioCacheService != null)
					audioCacheService.startDownload(getCurrentFileUri(), false);
				else
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			case 13:
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			// Stream forces STREAM regardless of the preference, while play (15) uses streamMode;
			// both break so the Play analytics event is logged.
			case 14:
				playTrack(PlayMode.STREAM);
				break;
			case 15:
				playTrack(streamMode);
				break;
			case 16:
				// If the selected track is the playing track, pause it:
				if(isPlayingSelectedTrack())
					pausePlayback();
				return true;
			case 17:
				// If the playlist is currently playing, stop it:
				if(isPlaylistPlaying())
				{
					// Ask the audio service to stop playback:
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				// If the playlist is currently playing, rewind:
				if(isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if(audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}

					if(getSeekBar() != null && isPlayingSelectedTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19:
				if(audioCacheService != null)
					audioCacheService.deleteItem(getCurrentFileUri());
				else
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Reached only by the cases that break: 11 after a download request, 14 and 15.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24817");
		return true;
	}

	/**
	 * Connection to the AudioService.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference; if that yields null the connection is
		// ignored and audioServiceBound stays false.
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			if(audioService == null)
				return;

			audioServiceBound = true;

			// Runs before the playlist decision below, so the seek bar is compared against the
			// playlist the service held on arrival.
			setupSeekBar();

			if(playlist != null)
			{
				// Only use the service's playlist if it is the same playlist
				// as the one of this activity:

				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases decide whose playlist wins. An empty service gets ours. The same
				// playlist makes us adopt the service's instance, so both share one current index
				// and state. A different playlist is replaced only while the service is not
				// preparing, playing or paused, so other playback is left running.
				if(servicePlaylist ==  null || servicePlaylist.size() == 0)
				{
					// The service has no playlist, hand it this one:
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
					playlist = servicePlaylist;
				else
				{
					AudioService.PlaybackState state = servicePlaylist.playbackState;
					// Replace the service's playlist unless it is busy:
					if(state != AudioService.PlaybackState.Preparing &&
							state != AudioService.PlaybackState.Playing &&
							state != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the menu because goToTrackItem depends on the service's playlist.
				supportInvalidateOptionsMenu();

				// If we were selected, and are paused on a selected item,
				// start the status blink.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused)
				{
					// The blink starts only when the paused item matches the shown one by both
					// index and item.
					AudioItem item = playlist.getCurrentItem();
					if(item != null && item.isSameAs(audioService.getCurrentItem()))
						startStatusBlink();
				}
			}
			else
			{
				// Take the playlist from the service if it belongs
				// to this activity:

				Playlist servicePlaylist = audioService.getPlaylist();
				// Without our own playlist, the service's is adopted only if it is non-empty, was
				// started with player type 2, and records this activity's class by exact name or
				// by owner name contained in it; loadTrack then shows the service's current track.
				if(servicePlaylist != null && servicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2)
				{
					String activityName = getClass().getName();
					if(activityName.equals(servicePlaylist.activityClassName) ||
							activityName.contains(servicePlaylist.ownerName))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears the reference so helpers treat the player as absent; the binding itself stays
		// registered, and Android calls onServiceConnected again if the service restarts.
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// cacheServiceBound is set even when the reference yields null; the work below needs the
		// service.
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			if(audioCacheService != null)
			{
				// Load the default cache info if it hasn't already happened:
				audioCacheService.selectCache("audio_cache.dat");
				// The shared cache is selected before this podcast's cache is merged into it;
				// onStart runs the same pair for an existing binding.
				audioCacheService.loadAndMerge("Podcast24817_cache.dat");

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						String uri = audioItem.uri;

						// Update the status text:
						refreshCacheStatus(uri);

						// Update the saved position, if not showing
						// the audio service playback for that track:
						boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex;

						// The saved position is restored only when the player is not on this
						// track, so the cached value never overwrites live playback progress on
						// the bar.
						if(!isPlaying)
							refreshCacheProgress(uri);
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Inner class (Runnable) to toggle the VISIBLE and INVISIBLE
	 * visibility of the track-time text-view.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick applies the pending visibility and then flips it, so visible and invisible
		// alternate at the rate BlinkTimer sets.
		public void run()
		{
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Inner class (Runnable) to update seekBar progress
	 * and track time.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Acts only while a bar exists and the service is playing or paused. It updates the bar
		// only for the shown track, but reposts itself every 1000 ms while playing, so the loop
		// ends on its own at pause or stop, or after onStop clears seekBar.
		public void run()
		{
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isSelected = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex;

				// If the currently playing track matches this item,
				// update the progress bar:
				if(isSelected)
				{
					int currentPosition = audioService.getPosition();
					// A position of zero or less shows as 0:00 with the bar at its start.
					if(currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * AudioServiceReceiver is a BroadcastReceiver to handle the
	 * Intent broadcast by the player Service. The player Service
	 * will send updates for Track metadata, playback position, etc.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// Applies only when the broadcast comes from player type 2 and names the item at
				// the playlist's current index, and that index is the shown one. Anything else,
				// such as another player or another track, resets the bar, shows the play button
				// and stops the blink.
				if(playerType == 2 && playlist != null &&
						audioItem != null && playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// Enum valueOf throws IllegalArgumentException for a name that is no
					// PlaybackState constant, and NullPointerException when the STATE extra is
					// missing.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));

					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGoToTrackItem();
				}
				// Show the track is not playing:
				else
				{
					resetPlaybackUi();

					updatePlayPauseButtons(false);

					stopStatusBlink();
				}
			}
			// Update the view if the position is for the current track:
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Matched by file URI; the position is shown and also saved to the cache, so it
				// becomes the resume point for a later play.
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if(isCurrentTrack(filename))
				{
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					if(getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

					if(audioCacheService != null)
						audioCacheService.setProgress(filename, seekPosition);
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update.
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

				// Follows the player to its new track only while it holds this playlist; an index
				// equal to the shown one causes no reload.
				if(newTrackIndex != trackIndex && isPlaylistPlaying())
					loadTrack(newTrackIndex);
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Display an error:
				if(audioService != null)
					setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * FileDownloaderReceiver is a BroadcastReceiver to handle the
	 * Intent broadcast by the FileDownloader Service. The downloader
	 * will send updates for progress, cancelled and error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every branch acts only when FROM_URI equals the shown track's URI; a missing or
			// empty URI never matches, and nothing matches while no track is loaded, since
			// getCurrentFileUri then returns an empty string.
			if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Skip updates that do not pertain to this item:
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known total, the message shows both sizes and the bar gets int values
					// from TimeFormatter.toProgressUnits, since ProgressBar takes ints. With a
					// total of 0 or less only the received size is shown and the bar is left as it
					// was.
					if(total > 0)
					{
						String message = TimeFormatter.formatProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);

						int intProgress = TimeFormatter.toProgressUnits(progress);
						int intTotal = TimeFormatter.toProgressUnits(total);

						showDownloadProgress(intProgress, intTotal);
					}
					else
						setStatusMessage(TimeFormatter.formatProgress(context, progress,
								context.getString(R.string.downloading_x_bytesize)));

					updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);

					hideDownloadProgress();

					updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Display an error:
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);

					hideDownloadProgress();

					updateMenuItems();
				}
			}
		}
	}

	/**
	 * AudioCacheServiceReceiver is a BroadcastReceiver to handle the
	 * Intent broadcast by the AudioCacheService: cache loads, downloads,
	 * deletions, cancellations, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if(filename != null)
				{
					if(filename.equals("audio_cache.dat") ||
							filename.equals("Podcast24817_cache.dat"))
						updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					// Mark the current track download status (for context menu)
					updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Downloaded and already-in-cache are handled alike: the download bar hides, the
				// menus swap download for delete, and DOWNLOADED is stored, with the playing
				// position too when the player is on this track.
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					// Mark the current track download status (for context menu)
					hideDownloadProgress();
					updateMenuItems();

					// Update the status text:
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					saveCacheStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					// The deleted message stays for 4500 ms, then the status is restored from the
					// player's state or, without one, from the cache's status; the runnable reads
					// whichever track is shown at that moment.
					setStatusMessage(context.getString(R.string.status_deleted));
					if(handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								// Restore state:
								if(audioService != null)
								{
									if(audioService.isPlaying())
										setStatusText(CacheItem.CacheStatus.PLAYING);
									else if(audioService.isPaused())
										setStatusText(CacheItem.CacheStatus.PAUSED);
									else if(audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
								}
								else if(audioCacheService != null)
									setStatusText(audioCacheService.getStatus(getCurrentFileUri()));

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast24817_Episode.this, context.getString(R.string.
							downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					// Update the status text and menu:
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// Display an error if it is for the current track:
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					// Update the status text and menu:
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);

					updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Update the status if it is for the current track:
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if(filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileUri()))
				{
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if(statusString != null)
					{
						// Update the status text and menu:
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Plays in the preferred mode and logs a Play event on every click, whether or not playback
	 * could start.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View clickedView)
		{
			playTrack(streamMode);


			Analytics.logEvent("Podcast Episode", "Play", "Podcast24817");
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View clickedView)
		{
			pausePlayback();
		}
	}

	/**
	 * Helper method to load and show an audio episode based on the
	 * podcast's playlist and current play position.
	 */
	private void loadTrack(int index)
	{
		// Returns before changing any state when there is no playlist or no item at index (for
		// example -1), so trackIndex keeps its previous value.
		if(playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(index);
		if(audioItem == null)
			return;

		trackIndex = index;

		String title = audioItem.title;
		String content = audioItem.description;
		String date = "";

		if(audioItem.date != null && audioItem.date.length() > 0)
		{
			// The date shows as a span relative to now at minute resolution with abbreviated words
			// and months; if DateParser returns null the raw date string is shown instead.
			Date pubDate = DateParser.parse(audioItem.date);
			Date curDate = new Date();
			if(pubDate != null)
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
						curDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).
						toString();
			else
				date = audioItem.date;
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if(titleView != null)
			titleView.setText(title);

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null)
		{
			// Numbers are one-based for display: trackIndex 0 in a 12-item playlist fills x_of_y
			// with 1 and 12.
			String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if(trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else if(trackView != null)
			trackView.setVisibility(View.GONE);

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if(date != null && date.length() > 0)
		{
			if(dateView != null)
			{
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else if(dateView != null)
			dateView.setVisibility(View.GONE);

		TextView contentTextView = (TextView) findViewById(R.id.description_text);
		if(contentTextView != null)
		{
			contentTextView.setText(content != null ? content :
					getString(R.string.no_description));
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);

		// A podcast episode has no artist, so the artist views stay hidden:
		String artist = "";

		// artist is always empty here, so this branch always hides the artist heading, line and
		// text.
		if(artist.length() > 0)
		{
			if(artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if(artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if(artistTextView != null)
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if(artistLine != null)
				artistLine.setVisibility(View.GONE);
			if(artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		String uri = audioItem.uri;

		// Update the status text:
		refreshCacheStatus(uri);
		// The download bar is hidden unless the cache reports this URI as downloading; without a
		// bound cache service the status is NONE, so it is hidden then too.
		if(getCacheStatus(uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// The duration is formatted as seconds and scaled by 1000 for the bar, so a 90-second item
		// gets a maximum of 90000. With no duration the previous range stays until setupSeekBar
		// takes one from the player.
		if(audioItem.duration > 0)
		{
			String duration = TimeFormatter.formatSeconds(audioItem.duration);
			setTotalTimeText(duration);

			SeekBar seekBar = getSeekBar();
			if(seekBar != null)
				seekBar.setMax(audioItem.duration * 1000);
		}
		// Restore the saved position:
		refreshCacheProgress(uri);

		// Finishes by syncing menus and the play/pause state with the services, then logs the view
		// under a category built from podcastId.
		updateGoToTrackItem();
		updateMenuItems();

		syncPlaybackState();

		// Record the selection as an analytics event:
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this same playlist, whether or not audio is actually
		// playing.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * ISTRACKSELECTED - Returns true if the selected trackIndex
	 * equals the playlist's current index.
	 */
	private boolean isTrackSelected()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * ISPLAYINGSELECTEDTRACK - Returns true if the audio service is playing
	 * the selected track (trackIndex).
	 */
	private boolean isPlayingSelectedTrack()
	{
		// Like isPlaylistPlaying, it does not check whether audio is playing; it means the player
		// is positioned on the shown track.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private boolean canDownload(String uri)
	{
		// Without a bound cache service nothing can be downloaded. Otherwise any status but
		// queued, downloading, downloaded or playing allows it, so an errored or cancelled item
		// can be tried again.
		if(audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
		}

		return false;
	}

	private boolean isCurrentTrack(String filename)
	{
		return filename != null && filename.length() > 0 &&
				filename.equals(getCurrentFileUri());
	}

	private boolean isDownloading(String uri)
	{
		if(audioCacheService != null)
			return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
		return false;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if(audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
		}

		return false;
	}

	private CacheItem.CacheStatus getCacheStatus(String uri)
	{
		if(audioCacheService != null)
			return audioCacheService.getStatus(uri);
		// Returns NONE while the cache service is not bound.
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Hands our playlist to a bound player with autoplay on, then picks a route by item kind.
	 * Local files and assets play directly. Remote items play directly when cached, stream in
	 * STREAM mode, or else download with startDownload's second argument true (the menus pass
	 * false) if canDownload allows and external storage is available. Live streams take neither
	 * branch, so nothing starts. Each play intent sends the bar's position as SEEK_TO and saves it
	 * to the cache.
	 */
	private void playTrack(PlayMode mode)
	{
		// Start to play:
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.playerType = 2;

				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem == null)
				return;

			boolean local = audioItem.isLocalFile() || audioItem.isAsset();
			boolean remote = !local && !audioItem.isLiveStream() && audioItem.isRemote();
			if(local)
			{
				Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

				int position = getSeekPosition();
				serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
				if(audioCacheService != null)
					audioCacheService.setProgress(audioItem.uri, position);

				setStatusText(CacheItem.CacheStatus.PLAYING);

				startAndBindService(serviceIntent);
			}
			else if(remote)
			{
				if(audioCacheService != null)
				{
					if(audioCacheService.hasLocalFile(audioItem.uri))
					{
						Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

						int position = getSeekPosition();
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
						audioCacheService.setProgress(audioItem.uri, position);

						// Shows STREAMING only if the player is already on this URI and streaming;
						// otherwise PLAYING.
						CacheItem.CacheStatus status = audioService != null &&
								isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
								CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
						setStatusText(status);

						startAndBindService(serviceIntent);
					}
					else
					{
						// Stream or download:
						if(mode == PlayMode.STREAM)
						{
							Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
									null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							int position = getSeekPosition();
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
							audioCacheService.setProgress(audioItem.uri, position);

							// The reverse of the cached case: PLAYING only if the player is
							// already on this URI and playing a local file, otherwise STREAMING.
							CacheItem.CacheStatus status = audioService != null &&
									isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
									CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
							setStatusText(status);

							startAndBindService(serviceIntent);
						}
						else if(canDownload(audioItem.uri))
						{
							String filename = audioItem.uri;
							if(filename != null && filename.length() > 0)
							{
								// The current bar position is saved before the download starts; a
								// failed start or missing external storage shows a toast.
								boolean storageEnabled = StorageUtils.isExternalStorageAvailable();
								if(storageEnabled)
								{
									int position = getSeekPosition();
									audioCacheService.setProgress(audioItem.uri, position);

									boolean ok = audioCacheService.startDownload(filename, true);
									if(!ok)
									{
										String message = getString(R.string.error_unable_to_start_download);
										Toast.makeText(this, message, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									String message;
									message = getString(R.string.error_external_storage_not_available);
									Toast.makeText(this, message, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else
				{
					// Remote playback needs the cache service to tell whether a local copy exists;
					// unbound, only a toast appears.
					String message = getString(R.string.error_unable_to_access_cache);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Starting before binding keeps the player running independently of this activity's binding. A
	 * bind is issued only when not yet bound; when bound, the seek bar is refreshed instead, since
	 * no new connection callback will arrive.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		if(!audioServiceBound)
		{
			audioServiceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			setupSeekBar();
	}

	private void pausePlayback()
	{
		// Pause the selected audio item:
		if(audioService != null && playlist != null)
		{
			// Only the shown track can be paused; the cache marks it PAUSED before the PAUSE
			// intent reaches the player.
			if(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
			{
				if(audioCacheService != null)
					audioCacheService.setStatus(getCurrentFileUri(),
							CacheItem.CacheStatus.PAUSED);

				Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/** Stores the status, with the current play position if there is one, in the cache. */
	private void saveCacheStatus(String uri, CacheItem.CacheStatus status)
	{
		// Nothing is stored without a URI, a bound cache service or a playlist.
		if(uri != null && audioCacheService != null && playlist != null)
		{
			int position;
			// Without the player on this track there is no position, and -1 selects a status-only
			// update.
			if(isPlayingSelectedTrack())
				position = audioService.getPosition();
			else
				position = -1;

			if(position != -1)
				audioCacheService.setProgressWithStatus(uri, position, status);
			else
				audioCacheService.setStatus(uri, status);
		}
	}

	private String getCurrentFileUri()
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}

		// Empty when nothing is loaded; the receivers require a non-empty URI, so no broadcast
		// matches then.
		return "";
	}

	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void refreshCacheStatus(String uri)
	{
		if(audioCacheService != null)
		{
			// Update the status text:
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			setStatusText(status);
		}
	}

	private void refreshCacheProgress(String uri)
	{
		if(audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(uri);
			// A saved position of zero counts as none and resets the bar and time to 0:00; with no
			// bound cache service nothing changes.
			if(progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else
			{
				resetPlaybackUi();
			}
		}
	}

	private int getSeekPosition()
	{
		// Play requests resume from whatever the bar shows, including a position dragged while
		// stopped or restored from the cache.
		if(getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/** Helper method to update the goto menu item's visibility state properly */
	private void updateGoToTrackItem()
	{
		if(goToTrackItem != null)
		{
			// The menu is invalidated only on a real change, so repeated calls with stable
			// visibility cost no menu rebuild.
			boolean visible = goToTrackItem.isVisible();

			boolean status = audioService != null && trackIndex != -1 &&
					isPlaylistPlaying() && !isTrackSelected();

			if(visible != status)
			{
				goToTrackItem.setVisible(status);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateMenuItems()
	{
		// Same rules as onPrepareOptionsMenu, except that cancel shows only while DOWNLOADING, not
		// while QUEUED; the menu is invalidated once, and only if some item changed.
		boolean changed = false;

		if(audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean qualifies = audioItem != null && audioItem.isRemote() &&
					!audioCacheService.hasLocalFile(uri);
			if(downloadItem != null)
			{
				boolean status = qualifies && canDownload(uri);

				if(downloadItem.isVisible() != status)
				{
					downloadItem.setVisible(status);
					changed = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				boolean status = qualifies && isDownloading(uri);

				if(cancelDownloadItem.isVisible() != status)
				{
					cancelDownloadItem.setVisible(status);
					changed = true;
				}
			}

			if(deleteItem != null)
			{
				boolean status = audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());

				if(deleteItem.isVisible() != status)
				{
					deleteItem.setVisible(status);
					changed = true;
				}
			}
		}
		else
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}


		if(changed)
			supportInvalidateOptionsMenu();
	}

	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		// An id already present in the menu is not added again.
		if(menu.findItem(id) == null)
			menu.add(Menu.NONE, id, 0, titleResId);
	}

	/** Shows the given playback state of the selected track. */
	private void onPlaybackStateChanged(AudioService.PlaybackState state)
	{
		// Mirrors syncPlaybackState, but takes the state from a broadcast instead of asking the
		// service.
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		if(state == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();

			stopStatusBlink();

			// Playing and Stopped show the cache's status when it has one, so a downloaded item
			// can show DOWNLOADED rather than PLAYING; see resolveCacheStatus.
			setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
		}
		else if(state == AudioService.PlaybackState.Paused)
		{
			startStatusBlink();

			setStatusText(CacheItem.CacheStatus.PAUSED);
		}
		else if(state == AudioService.PlaybackState.Stopped)
		{
			resetPlaybackUi();

			stopStatusBlink();

			setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
		}
		else if(state == AudioService.PlaybackState.Preparing)
		{
			stopStatusBlink();

			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					// Buffering is shown only for a remote item with no local copy, or when no
					// cache service is bound to tell.
					boolean remote = audioItem.isRemote() && (audioCacheService == null ||
							!audioCacheService.hasLocalFile(audioItem.uri));

					if(remote)
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Shows the audio service's current playback state in the
	 * play/pause buttons, the status text and the time blink.
	 */
	private void syncPlaybackState()
	{
		// Does nothing while the player is unbound; onServiceConnected later calls setupSeekBar,
		// which sets the buttons.
		if(audioService != null)
		{
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);

			// Get the state and show it in the status text:
			AudioService.PlaybackState state = audioService.getState();

			if(state == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();

				stopStatusBlink();

				String fileUri = getCurrentFileUri();
				CacheItem.CacheStatus status = resolveCacheStatus(fileUri, CacheItem.CacheStatus.PLAYING);
				setStatusText(status);
			}
			else if(state == AudioService.PlaybackState.Paused)
			{
				startStatusBlink();

				setStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if(state == AudioService.PlaybackState.Stopped)
			{
				resetPlaybackUi();

				stopStatusBlink();

				String fileUri = getCurrentFileUri();
				CacheItem.CacheStatus status = resolveCacheStatus(fileUri, CacheItem.CacheStatus.STOPPED);
				setStatusText(status);
			}
			else if(state == AudioService.PlaybackState.Preparing)
			{
				stopStatusBlink();

				// Show buffering while a remote file without a local copy is prepared:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						boolean remote = audioItem.isRemote() && (audioCacheService == null ||
								!audioCacheService.hasLocalFile(audioItem.uri));

						if(remote)
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus)
	{
		// Prefer the cached status, if there is one:
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if(audioCacheService != null)
			status = audioCacheService.getStatus(uri);

		// Example: a cache status of DOWNLOADED is returned as is; NONE, or an unbound cache
		// service, yields the given default such as PLAYING.
		if(status != CacheItem.CacheStatus.NONE)
			return status;

		return defaultStatus;
	}

	/** Helper method to show playback state when stopped. */
	private void resetPlaybackUi()
	{
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/** Helper method to setup the display of the cache status/seekbar progress. */
	private void setupSeekBar()
	{
		// Looked up afresh on every call, since onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Without a player nothing is configured, not even the drag listener below.
		if(seekBar == null || audioService == null)
			return;

		boolean isRelatedPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean sameTrack = audioService.trackIndex == trackIndex;
		boolean isSelected = isRelatedPlaylist && sameTrack;

		// When the player is prepared on the shown track, range and position come from it and the
		// once-a-second progressUpdater starts if it is playing. Otherwise the bar shows the
		// resume position saved in the cache.
		if(audioService.isPrepared() && isSelected)
		{
			seekBar.setMax(audioService.getDuration());

			// If the currently playing track matches this item,
			// update the progress bar:
			String timeString;
			int currentPosition = audioService.getPosition();
			if(currentPosition > 0)
			{
				seekBar.setProgress(currentPosition);
				timeString = TimeFormatter.format(currentPosition);
			}
			else
			{
				seekBar.setProgress(0);
				timeString = "0:00";
			}
			setCurrentTimeText(timeString);

			timeString = "0:00";
			int duration = audioService.getDuration();
			if(duration > 0)
				timeString = TimeFormatter.format(duration);
			setTotalTimeText(timeString);

			// If the audio service is playing, start seekBar progress updates:
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			// If the audio service is not playing the selected track,
			// get the resume position from the cache:
			AudioItem audioItem = null;
			if(playlist != null)
				audioItem = playlist.getItem(trackIndex);

			if(audioCacheService != null && audioItem != null)
			{
				String timeString;
				int progress = audioCacheService.getProgress(audioItem.uri);
				if(progress > 0)
				{
					seekBar.setProgress(progress);
					timeString = TimeFormatter.format(progress);
				}
				else
				{
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);
			}
			else
				seekBar.setProgress(0);
		}

		// Replaced on every call. Only user drags act: they seek the player when it is on the
		// shown track, and always update the time text and the saved position, so a drag while
		// stopped sets where the next play starts.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(!fromUser || audioService == null)
					return;

				// Only seek the service if it is playing this track:
				boolean isRelated = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isSelected = isRelated && audioService.trackIndex == trackIndex;

				if(isSelected)
					audioService.seekTo(progress);

				setCurrentTimeText(TimeFormatter.format(progress));

				if(audioCacheService != null)
					audioCacheService.setProgress(getCurrentFileUri(), progress);
			}
		});

		// The pause button shows only when the player is playing the shown track.
		final boolean playing = audioService.isPlaying() && isSelected;
		updatePlayPauseButtons(playing);
	}

	/** Helper method to toggle the Play and Pause buttons. */
	private void updatePlayPauseButtons(boolean showPause)
	{
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		// The whole container toggles too: with pause shown, a tap anywhere in it pauses;
		// otherwise it plays.
		if(buttonsView != null)
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);

		if(playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void setStatusText(CacheItem.CacheStatus status)
	{
		if(statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if(statusTextView != null)
		{
			// Stopped and ready show no text; every other status shows its label.
			if((status == CacheItem.CacheStatus.STOPPED ||
					status == CacheItem.CacheStatus.READY))
				statusTextView.setText("");
			else
				statusTextView.setText(status.getLabel(this));
		}
	}

	private void setStatusMessage(String message)
	{
		if(statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if(statusTextView != null)
			statusTextView.setText(message);
	}

	private void showDownloadProgress(int progress, int total)
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null)
		{
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);

			// Example: 500 of 1000 units shows the bar; 1000 of 1000 hides it, so a finished
			// download clears the bar by itself.
			int visibility = progress < total ? View.VISIBLE : View.GONE;
			downloadProgress.setVisibility(visibility);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(timeText);
    }

	private void setTotalTimeText(String timeText)
	{
		if(timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null)
			timeTotalView.setText(timeText);
	}

	private SeekBar getSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/** Tints the controls and texts; -1 takes the color from the toolbar theme. */
	private void applyTextColors(int color)
	{
		// -1 resolves the toolbar theme's text color; if the theme attribute is missing (resId 0)
		// the previous tintColor is kept. Any other value is used as given.
		if(color == -1)
		{
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(resId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				tintColor = color;
			}
		}
		else
			tintColor = color;

		ImageView view = (ImageView) findViewById(R.id.play);
		if(view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.pause);
		if(view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.status_text);
		if(textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.track_text);
		if(textView != null)
			textView.setTextColor(tintColor);

		textView = (TextView) findViewById(R.id.date_text);
		if(textView != null)
			textView.setTextColor(tintColor);
	}

	private void startStatusBlink()
	{
		if(statusBlinker != null)
			statusBlinker.start();
	}

	private void stopStatusBlink()
	{
		// Acts only once the time view has been found; stopping also forces the time visible in
		// case the blink left it hidden.
		if(statusBlinker != null && timeCurrentView != null)
		{
			statusBlinker.stop();
			// Force the current time to show:
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
}
