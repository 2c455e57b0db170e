/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching. In
 * onStart it binds to AudioService for playback and to AudioCacheService for downloads and saved
 * positions, and registers three local broadcast receivers; onStop saves the cache and undoes all
 * of it. The receivers push state, position, download and cache changes into the views. showTrack
 * is the central step: it selects the item by index, fills the texts, then restores the seek
 * position, menus and play state. Play, pause and menu actions call a bound service directly or,
 * when it is unbound, start it with an action intent.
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
 * The lifecycle order matters here. onCreate inflates the controls and wires the listeners.
 * onStart binds the services and registers the receivers. onStop saves the cache and releases the
 * bindings and receivers, so each onStart/onStop pair leaves nothing registered.
 */
public class Podcast39686_Episode extends AndromoActivity
{

	// region Member Variables

	private static boolean downloadEnabled = true;

	/**
	 * Consulted by shouldShowAds with the key "none" to decide whether banners appear.
	 */
	private static AndromoActivity.AdGate featureChecker = new AndromoActivity.AdGate();

	// Service
	private AudioService audioService;
	/**
	 * Set only by cacheConnection and cleared on disconnect and in onStop; every use is
	 * null-checked, because actions can arrive before the bind completes.
	 */
	private AudioCacheService audioCacheService;

	// Booleans
	private boolean audioConnected;
	/**
	 * Set as soon as a bind to the audio service is issued, so a second onStart does not bind
	 * again before onServiceConnected has arrived; onStop clears it after unbinding an established
	 * connection.
	 */
	private boolean audioBindPending;
	/**
	 * Set in onServiceConnected even when the binder's service reference is null, so onStart will
	 * not bind again until onStop resets it.
	 */
	private boolean cacheBound;
	/**
	 * Plays the same role as audioBindPending, for the cache service binding.
	 */
	private boolean cacheBindPending;
	/**
	 * Flipped on each run of the blink runnable; its value decides whether that run shows or hides
	 * the current time text.
	 */
	private boolean blinkVisible;

	/**
	 * A value of -1 means not yet looked up; onCreate resolves it once, and showTrack uses it to
	 * name the podcast in analytics.
	 */
	int podcastId = -1;

	// Broadcast Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Obtained in onCreate and needed before onStart registers the receivers and before onStop
	 * unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Each receiver field is non-null only while registered; onStop unregisters it and sets it to
	 * null, so the next onStart registers a fresh instance.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;

	// Playlist Information
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown; showTrack sets it
	 * only for an index whose item exists, and it is saved under the "Track" key.
	 */
	private int trackIndex = -1;
	/**
	 * onCreateOptionsMenu reads this: true pins the share item as an always-shown action with an
	 * icon, and false removes the share item.
	 */
	private boolean showShareOption = true;
	/**
	 * Used when the user presses play; onStart reloads it from PodcastPreferences, so a preference
	 * change takes effect the next time the screen starts.
	 */
	private PlayMode streamMode = PlayMode.STREAM;

	// Views
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Menu Items
	private MenuItem goToCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	// Handler and Runnables
	private final Handler handler = new Handler();
	/**
	 * The runnable handed to the blink timer flips the current time text between visible and
	 * hidden; startBlinking and stopBlinking stop and start this timer.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggles the visibility of the current time text
			if (currentTimeText != null)
			{
				// Starting with blinkVisible false, the first run hides the text and sets the flag
				// to true, the next run shows it again, and so on while the timer runs.
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Colors
	private int accentColor;
	/**
	 * Tint for the controls and texts; applyThemeColor replaces it with the toolbar text color or
	 * with a color passed in, and keeps this initial value if neither is available.
	 */
	private int textColor = -536870913;

	/**
	 * Shared by the buttons and the buttons area; updateControls swaps which one the buttons area
	 * uses, depending on whether the shown track is playing.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the bind to AudioService completes. It reconciles this screen's playlist with the
	 * one the service holds, and it may adopt the service's playlist when this screen has none.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder exposes the service through serviceRef; if get() returns null the method
			// returns early, leaving audioConnected false and audioService null.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null)
				return;
			audioConnected = true;

			// Called only after audioService is assigned, because refreshPlaybackUi does nothing
			// without it.
			refreshPlaybackUi();

			if (playlist != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, is given this screen's playlist
				// unconditionally; otherwise an equal playlist is shared as the service's own
				// instance, so both read the same current index and playback state.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// See if the playlist currently playing is the same as this activity's playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// The same playlist is getting played
						playlist = servicePlaylist;
					}
					else
					{
						// Only hand over this playlist if the service is not busy with its own one
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							// Player type 2 is the value this screen also puts in its play intents
							// and requires in STATE_CHANGED broadcasts, so the service's updates
							// are matched back to this screen.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Ensure the menu is current
				supportInvalidateOptionsMenu();

				// Restore the paused state if the service is paused on this track
				if (audioService != null)
				{
					// If the service is paused on the same item at the shown index, stopBlinking
					// starts the blink timer, so the current time flashes to mark the paused
					// position.
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							final AudioItem currentAudioItem = playlist.getCurrentItem();
							if (currentAudioItem != null)
							{
								final AudioItem serviceAudioItem = audioService.getCurrentItem();
								if (currentAudioItem.isSameAs(serviceAudioItem))
								{
									stopBlinking();
								}
							}
						}
					}
				}
			}
			else
			{
				// No playlist yet, so see if the service is playing one

				final Playlist servicePlaylist = audioService.getPlaylist();
				// Only a service playing a non-empty playlist of player type 2 is considered, so
				// playlists started by other player types are not taken over.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// See if the playing playlist was started from this activity
					final String podcastClassName = Podcast39686_Episode.this.getClass().getName();
					// The playlist belongs to this screen when its activityClassName equals this
					// class name, or when this class name contains its ownerName; the screen then
					// adopts it and shows its current track.
					if (podcastClassName.equals(servicePlaylist.activityClassName) || podcastClassName.contains(servicePlaylist.ownerName))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only clears the service reference; the bind flags stay as they are until onStop.
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the bind to AudioCacheService completes: it loads the caches, then updates the
	 * status, position and menus for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The shared cache is selected first and the podcast's own cache is merged into it;
			// onStart repeats the same two calls, in the same order, when the service is already
			// bound.
			if (audioCacheService != null)
			{
				// Select the shared cache first
				audioCacheService.selectCache("audio_cache.dat");

				// Now select the cache of this podcast
				audioCacheService.loadAndMerge("Podcast39686_cache.dat");

				if (playlist != null)
				{
					// Update the status text
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// The status line is filled from the cache as soon as the cache becomes
						// available, because showTrack may have run before the bind completed.
						updateCacheStatus(audioItem.uri);

						// Restore the position unless the service is playing this track
						if (audioService == null || playlist.isSamePlaylist(audioService.getPlaylist()) == false)
						{
							// The stored position is restored when there is no audio service or it
							// plays another playlist, and also when it plays this playlist but on
							// a different track; on the same track, the service's live position is
							// kept on the bar.
							restoreProgress(audioItem.uri);
						}
						else if (audioService.trackIndex != trackIndex)
						{
							restoreProgress(audioItem.uri);
						}
					}

					// Update the menus
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// endregion Member Variables

	// region BaseActivity Overrides

	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast39686_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return featureChecker.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	@Override
	protected final void applyThemeColors(final int backgroundColor, final int foregroundColor)
	{
		// A background of -1 leaves the header colors unchanged, but the foreground is still
		// applied; a foreground of -1 makes applyThemeColor fall back to the toolbar theme's text
		// color.
		if (backgroundColor != -1)
		{
			accentColor = backgroundColor;

			// Header Background
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(accentColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(accentColor);
			}
		}

		applyThemeColor(foregroundColor);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	// endregion BaseActivity Overrides

	@Override
	public void onStart()
	{
		// The order matters: the playlist and track come first so that the bind callbacks, when
		// they arrive, have a playlist to reconcile with the service.
		super.onStart();

		// Use the intent that started this activity, or the restored "Track"
		if (playlist == null)
			playlist = Podcast39686_PlaylistManager.getCurrentPlaylist();

		// Track Information
		if (playlist != null)
		{
			// A trackIndex restored by onCreate takes precedence; otherwise the TRACK_INDEX extra
			// of the launching intent picks the track, and -1 or a missing extra shows nothing.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					final int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (requestedTrack != -1)
						showTrack(requestedTrack);
				}
			}
		}

		streamMode = PodcastPreferences.getPlayMode(this);

		// Audio Service Connection
		if (audioConnected == false && !audioBindPending)
		{
			// The bind intent carries player type 2 and the START action; the pending flag blocks
			// a duplicate bind until onStop.
			audioBindPending = true;
			final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Cache Service Connection
		if (!cacheBound && !cacheBindPending)
		{
			// The cache service is started as well as bound, so it can keep running for downloads
			// after this screen unbinds in onStop.
			cacheBindPending = true;

			// Start the service as well as binding to it
			final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);

			// Bind
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// Already bound, for example after the screen was stopped and started without the
			// service disconnecting: the caches are reloaded, because onStart may follow another
			// screen's changes to them.
			if (audioCacheService != null)
			{
				// Select the shared cache first
				audioCacheService.selectCache("audio_cache.dat");

				// Now select the cache of this podcast
				audioCacheService.loadAndMerge("Podcast39686_cache.dat");
			}
		}

		// Broadcast Receivers
		if (audioReceiver == null)
		{
			// Register Broadcast Receiver
			final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers are created only when the field is null; since onStop nulls them, each
			// start registers exactly one instance per filter.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Without a bound audio service this does nothing; audioConnection calls it again once the
		// bind completes.
		refreshPlaybackUi();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles context menu selections
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		Intent intent = null;

		// The ids 11–19 must match those added by onCreateContextMenu. Cases that break rather
		// than return (stream, play, and download-and-play when the item exists) reach the "Play"
		// analytics event below.
		switch (item.getItemId())
		{
		// Stream
		case 14:
			playWithMode(PlayMode.STREAM);
			break;

		// Download
		case 12:
			if (audioCacheService != null)
			{
				// With the cache service bound, the download starts directly; otherwise a DOWNLOAD
				// intent starts the service with the uri and AUTOPLAY false.
				audioCacheService.startDownload(getCurrentFileUri(), false);
			}
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		// Cancel download
		case 13:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;

		// Delete
		case 19:
			if (audioCacheService != null)
			{
				audioCacheService.deleteItem(getCurrentFileUri());
			}
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;

		// Play
		case 15:
			playWithMode(streamMode);
			break;

		// Pause
		case 16:
			// Pause only acts when the service is on this playlist at the shown index.
			if (isPlayingCurrentTrack())
			{
				pausePlayback();
			}
			return true;

		// Rewind
		case 18:
			if (isPlayingPlaylist())
			{
				// The rewind is applied to the service, the playlist's current item has its stored
				// progress set to 0, and the bar is reset only if the service is on the shown
				// track.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null)
				{
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}

				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		// Stop
		case 17:
			if (isPlayingPlaylist())
			{
				// Stop goes through a STOP intent to the service rather than a direct call, and is
				// sent only when the service plays this playlist.
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;

		// Download and play
		case 11:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Create autoplay intent for after the download
					final int flags = RequestCodes.next();
					final PendingIntent autoplayIntent =
							Podcast39686.createPlayPendingIntent(Podcast39686_Episode.this, playlist, trackIndex, audioItem.title, flags);

					// Start the download
					if (audioCacheService != null)
					{
						// Bound: startDownloadWithAutoplay is given the pending intent. Unbound:
						// the same intent travels as the AUTOPLAY_INTENT extra, with AUTOPLAY
						// true.
						audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
					}
					else
					{
						Intent downloadintent =
								new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
						downloadintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						downloadintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(downloadintent);
					}
					// Breaks only when the item exists, so the analytics event is logged just for
					// a download that was actually requested.
					break;
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast39686");

		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast39686_activity_title);

		// Inflate controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The episode controls are inflated in place of the stub; View.NO_ID leaves the
			// inflated root's own id in place, and if inflation yields nothing the stub is hidden.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering for the context menu makes a long press on the button open the menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		// Set the onclick listeners here so we know the button being pressed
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
		{
			registerForContextMenu(buttonsView);
		}

		// The index is resolved once from the podcast's activity class name, and only if it has
		// not been set yet.
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686");

		// Is the activity being recreated?
		if (savedInstanceState != null)
		{
			// The key matches onSaveInstanceState; Bundle.getInt returns 0 if the key is missing.
			// The track is shown only if a playlist is already present.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// With a playlist but no track yet, the intent's TRACK_INDEX selects the track, after the
		// playlist is reloaded from the playlist manager.
		if (playlist != null && trackIndex == -1)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				final int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39686_PlaylistManager.getCurrentPlaylist();
				showTrack(requestedTrack);
			}
		}

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyThemeColor to tint with the toolbar theme's text color.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both the cache service and a playlist, the menu keeps only its header title.
		if (audioCacheService != null && playlist != null)
		{
			final AudioItem audioItem = playlist.getItem(trackIndex);

			// Two cases: a downloadable item with no local copy offers download, stream and
			// control options; anything else, whether a local copy or a non-downloadable item,
			// offers play, pause and stop.
			if (audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()) == false)
			{
				// A download is offered only when the static switch is on and the cache status is
				// not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
				if (Podcast39686_Episode.downloadEnabled && canDownload(getCurrentFileUri()))
				{
					// Download and play automatically
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

					// Download only
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					// Offer cancelling if it is already downloading or queued for download
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean showStream = false;
				final String filename = getCurrentFileUri();
				if (audioCacheService != null)
				{
					final CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
					// Stream is offered only when the file is in none of the active or finished
					// states; for example NONE or CANCELLED shows it, while DOWNLOADING hides it.
					showStream = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING
							&& status != CacheItem.CacheStatus.PAUSED;
				}

				if (showStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Pause appears only when the service is playing the shown track; stop appears
				// when it is playing or paused on it.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					// If it is already playing show the pause option
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					// If it is already playing show the stop option
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// File is available locally so play the local copy
				if (audioService == null)
				{
					// Without the playback service only playing is offered
					if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false)
					{
						// With no service, isPlayingCurrentTrack() is false, so the condition is
						// settled before audioService is dereferenced and Play is added.
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Play is hidden only while the service is actively playing the shown track.
					if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false)
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						// If it is already playing show the pause option
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						// If it is already playing show the stop option
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				// Rewind is offered once the bar has moved past the start.
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// If the file is stored locally - show a delete option
			if (audioCacheService.hasLocalFile(getCurrentFileUri()))
			{
				// Delete is offered whenever the cache reports a local copy, in either branch
				// above.
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The item references are kept so that onPrepareOptionsMenu, updateMenuItems and
		// updateGoToTrackItem can toggle them later; until this menu is built they are null and
		// those methods skip them.
		goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);

		// Download Options
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (showShareOption)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Icon
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the share option
			menu.removeItem(R.id.share);
		}

		// The superclass's createOptionsMenu decides the return value after the episode items are
		// in place.
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// The blink timer is stopped before teardown, since its runnable writes to this screen's
		// current time text.
		blinkHandler.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Update the intent
			setIntent(intent);

			// Get the playlist
			final Playlist intentPlaylist = Podcast39686_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only if the playlist manager has one; otherwise the old
			// playlist stays and the new index is looked up in it.
			if (intentPlaylist != null)
			{
				playlist = intentPlaylist;
			}

			final int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX extra, read as -1, leaves the shown track unchanged.
			if (requestedTrack != -1)
			{
				showTrack(requestedTrack);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;

		switch (item.getItemId())
		{

		case R.id.download:
			if (audioCacheService != null)
			{
				// Mirrors the context menu's download action: a direct call when bound, otherwise
				// a DOWNLOAD intent with AUTOPLAY false.
				audioCacheService.startDownload(getCurrentFileUri(), false);
			}
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;

		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;

		case R.id.delete:
			// A delete likewise uses the bound service when it is available, or else a DELETE
			// intent carrying the uri.
			if (audioCacheService != null)
				audioCacheService.deleteItem(getCurrentFileUri());
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;

		case R.id.stop:
			if (isPlayingPlaylist())
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			if (isPlayingPlaylist())
			{
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null)
				{
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setProgress(audioItem.uri, 0);
				}

				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case R.id.share:
			// The shared text defaults to the activity title. With a playlist it becomes the item
			// text plus uri, or an empty string if no item exists at trackIndex.
			String shareText = "";
			String title = getTitle().toString();

			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					final String audioTitle = audioItem.title;
					final String audioAuthor = audioItem.artist;
					final String audioSeries = audioItem.album;
					final String audioReleased = audioItem.date;

					final boolean hasAuthor = (audioAuthor != null && audioAuthor.length() > 0);
					final boolean hasSeries = (audioSeries != null && audioSeries.length() > 0);
					final boolean hasDate = (audioReleased != null && audioReleased.length() > 0);

					String itemText;
					// The details in brackets are joined with ", " in the order author, series,
					// date. For example, title "T" with author "A", series "S" and no date gives
					// "T (A, S)".
					if (hasAuthor || hasSeries || hasDate)
					{
						itemText = audioTitle + " (";

						if (hasAuthor)
						{
							itemText += audioAuthor;
							if (hasSeries)
							{
								itemText += ", " + audioSeries;
							}

							if (hasDate)
							{
								// The date is added only if DateParser can parse it, and it is
								// formatted as an abbreviated date; an unparsable date is left
								// out, so a date-only item then yields "T ()".
								final Date date = DateParser.parse(audioReleased);
								if (date != null)
									itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasSeries)
						{
							itemText += audioSeries;
							if (hasDate)
							{
								final Date date = DateParser.parse(audioReleased);
								if (date != null)
									itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasDate)
						{
							final Date date = DateParser.parse(audioReleased);
							if (date != null)
								itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}

						itemText += ")";
					}
					else
					{
						// Nothing to add in as additional details
						itemText = audioTitle;
					}

					// Append an additional space
					itemText += " ";

					// The trailing space separates the text from the uri, for example "T (A, S) "
					// followed by the item's uri.
					shareText = itemText + audioItem.uri;
				}

				title = shareText;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The final text is inserted into the listening_to string and sent as plain text
			// through the system share chooser.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(intent);
			return true;

		case R.id.goto_current_track:
		{
			// Without a playlist, the toast reports there is none; with a playlist whose current
			// index is -1, it reports that there is no current track.
			int messageId = R.string.error_no_playlist;

			if (playlist != null)
			{
				int index = playlist.getCurrentIndex();
				if (index != -1)
				{
					// Jumps the screen to the track the playlist marks as current, without
					// changing playback.
					showTrack(index);
					return true;
				}

				messageId = R.string.no_current_track;
			}

			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
		}
			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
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
		// The Go to Current Track item is shown only when the service holds this playlist, the
		// playlist has a current index, and that index is not the shown track.
		if (goToCurrentMenuItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				// Determine whether we are playing the current playlist
				visible = playlist.isSamePlaylist(audioService.getPlaylist());

				// We are playing and that we actually have an active track in the playlist
				// and are not currently on the current track
				int currentIndex = playlist.getCurrentIndex();
				// For example, current index 3 with trackIndex 1 shows the item; current index 1
				// with trackIndex 1, or -1, hides it.
				visible &= (currentIndex != -1 && currentIndex != trackIndex);
				goToCurrentMenuItem.setVisible(visible);
			}
			else
				goToCurrentMenuItem.setVisible(false);
		}

		// Download options
		if (Podcast39686_Episode.downloadEnabled && audioCacheService != null && playlist != null)
		{
			final String filename = getCurrentFileUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);

			// The item supports downloading and is not stored locally
			final boolean downloadable = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(filename) == false;

			if (downloadMenuItem != null)
			{
				// Download is shown for a downloadable item with no local copy whose status still
				// allows a new download.
				downloadMenuItem.setVisible(downloadable && canDownload(filename));
			}

			if (cancelDownloadMenuItem != null)
			{
				// Cancel is shown while that item is QUEUED or DOWNLOADING.
				cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(filename));
			}

			if (deleteMenuItem != null)
			{
				// Delete requires a downloadable item that now has a local copy, so the delete and
				// download items are never shown together.
				deleteMenuItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));
			}
		}
		else
		{
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under "Track" so that onCreate can show the same episode after the activity is
		// recreated.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStop()
	{
		// The cache is saved through requestSaveCache before the service reference is cleared
		// below; called after unbinding, it would receive null.
		super.onStop();

		// Save the cache and the progress
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind from the service
		if (audioConnected)
		{
			// Unbinding resets the connected and pending flags together, so the next onStart binds
			// afresh.
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		// Each receiver is unregistered from the same LocalBroadcastManager it was registered
		// with, then nulled so onStart registers it again.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Dropping these view references makes setStatusText, getSeekBar and refreshPlaybackUi
		// look them up again the next time they are used.
		if (statusText != null)
			statusText = null;

		if (seekBar != null)
			seekBar = null;
	}

	// region Private Methods

	private static void addMenuItem(ContextMenu menu, final int id, final int stringId)
	{
		// Add the option if it is not there yet
		final MenuItem item = menu.findItem(id);
		// Checking findItem first keeps an id from being added twice to the same menu.
		if (item == null)
			menu.add(0, id, 0, stringId);
	}

	/**
	 * A value of -1 means: use the toolbar theme's text color. If the theme attribute resolves to
	 * 0, the stored color is left as it was; any other value is stored and used directly.
	 */
	private void applyThemeColor(int textColor)
	{
		// Use toolbar color
		if (textColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.textColor = textColor;
			}
		}
		else
			this.textColor = textColor;

		// Play Button
		ImageView colorView = (ImageView) findViewById(R.id.play);
		if (colorView != null)
		{
			// SRC_IN replaces the icon's pixels with the tint color, keeping only their shape.
			colorView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause Button
		colorView = (ImageView) findViewById(R.id.pause);
		if (colorView != null)
		{
			colorView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}
	}

	/**
	 * Returns false when the cache service is unbound. Otherwise any status but QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows a new download; for example NONE, PAUSED,
	 * CANCELLED or ERROR returns true.
	 */
	private boolean canDownload(final String filename)
	{
		if (audioCacheService == null)
		{
			// Cannot start a download
			return false;
		}

		// A download can start unless the file is queued, downloading, downloaded or playing
		final CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	private CacheItem.CacheStatus getCacheStatus(final String filename)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(filename);
		// With no cache service, NONE is reported, so showTrack hides the download progress bar.
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * @return String containing the URL to the file
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}

		// An empty string is returned when there is no playlist or no item at trackIndex;
		// isCurrentFile rejects empty names, so broadcasts then match nothing.
		return "";
	}

	/**
	 * Hides the download progress bar
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private boolean isCurrentFile(final String filename)
	{
		// Null or empty names never count as current, even when getCurrentFileUri() is empty too.
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri());
	}

	private boolean isCurrentTrack()
	{
		// Compares the playlist's own current index with the shown index; unlike
		// isPlayingCurrentTrack, it does not consult the service.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isDownloading(final String filename)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		final CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isPlayingCurrentTrack()
	{
		// True only when the service is bound, holds an equal playlist, and sits at the shown
		// index.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(final String filename)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		// The cancel option uses this check, so a file waiting in the queue can be cancelled as
		// well as one that is downloading.
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			// Only pause if we are playing the current playlist
			// and that we actually have an active track in the playlist
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
			{
				// The cache entry is marked PAUSED before the PAUSE intent goes out, so the stored
				// status is already PAUSED when the service acts.
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

				final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void playWithMode(final PlayMode mode)
	{
		// Only start playing if the selected track is currently within valid range.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Ensure the service has prepared the playlist
			if (audioService != null)
			{
				// Set this playlist as the current playlist
				audioService.setPlaylist(playlist);

				audioService.playerType = 2;

				// The playlist is handed to the service before the PLAY intent, and
				// setActive(true) is called, so the intent's TRACK_INDEX refers to this playlist.
				audioService.setActive(true);
			}

			// Get the current item, it will be used a lot
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null)
				return;

			// Assets and local files are played directly. The current seek bar position is sent as
			// SEEK_TO and also stored as the item's progress, so playback resumes where the bar
			// is.
			if (audioItem.isAsset() || audioItem.isLocalFile())
			{
				// Play these items directly
				final Intent intent =
						new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

				final int resumepos = getSeekPosition();
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", resumepos);
				if (audioCacheService != null)
					audioCacheService.setProgress(audioItem.uri, resumepos);

				setStatusText(CacheItem.CacheStatus.PLAYING);

				startAudioService(intent);
			}
			else
			{
				// Local files were handled above, so only remote items reach here; a remote item
				// that is not downloadable starts nothing.
				final boolean local = audioItem.isLocalFile();
				if (local == false && audioItem.isDownloadable())
				{
					if (audioCacheService != null)
					{
						// Is the file available locally?
						if (audioCacheService.hasLocalFile(audioItem.uri))
						{
							final Intent intent =
									new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							final int resumepos = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", resumepos);
							audioCacheService.setProgress(audioItem.uri, resumepos);
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							// A local copy normally shows PLAYING, but shows STREAMING if the
							// service is already streaming this same file.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								status = CacheItem.CacheStatus.STREAMING;
							setStatusText(status);
							startAudioService(intent);
						}
						else if (mode == PlayMode.STREAM)
						{
							final Intent intent =
									new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							final int resumepos = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", resumepos);
							audioCacheService.setProgress(audioItem.uri, resumepos);
							CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
							// Streaming normally shows STREAMING, but shows PLAYING if the service
							// is already playing this file from a local copy.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
								status = CacheItem.CacheStatus.PLAYING;
							setStatusText(status);
							startAudioService(intent);
						}
						else
						{
							// Check if the file is already being downloaded
							if (canDownload(audioItem.uri))
							{
								final String filename = audioItem.uri;
								if (filename != null && filename.length() > 0)
								{
									// First check if there is external storage
									if (StorageUtils.isExternalStorageAvailable())
									{
										// The bar position is stored for this uri before the
										// download starts; startDownload receives true here, where
										// the plain download actions pass false.
										audioCacheService.setProgress(audioItem.uri, getSeekPosition());
										if (audioCacheService.startDownload(filename, true) == false)
										{
											// Inform user that the download was unavailable.
											Toast.makeText(Podcast39686_Episode.this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										// A successful start, or a failed one already reported by
										// its toast, returns here, so the missing-storage toast
										// below is shown only when external storage is
										// unavailable.
										return;
									}

									Toast.makeText(Podcast39686_Episode.this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						// Cache information is not accessible
						Toast.makeText(Podcast39686_Episode.this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The seek bar is looked up again on each call. Nothing happens unless the audio service is
	 * bound, and position data comes from the service only while it is prepared on the shown
	 * track.
	 */
	private void refreshPlaybackUi()
	{
		// Requires an established service connection
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isTrackIndex = audioService.trackIndex == trackIndex;
			boolean isCurrent = isPlaylist && isTrackIndex;

			if (audioService.isPrepared() && isCurrent)
			{
				// The bar's maximum is the service's duration, in the same units as getPosition
				// and seekTo, so bar progress maps directly onto the service position.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				final int maxProgress = audioService.getDuration();
				setTotalTimeText(maxProgress > 0 ? TimeFormatter.format(maxProgress) : "0:00");

				// The updater is scheduled only while playing; it reschedules itself every second
				// for as long as the service keeps playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);

				// If the service is elsewhere, the bar shows this item's stored cache progress, or
				// 0 when none is stored; without a cache service the bar is simply set to 0.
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

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags are handled; programmatic setProgress calls also trigger
					// this callback, but with fromUser false.
					if (fromUser && audioService != null)
					{
						boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isTrackIndex = audioService.trackIndex == trackIndex;
						boolean isCurrent = isPlaylist && isTrackIndex;

						// Only update position if it is actually "playing" the playlist
						if (isCurrent)
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.format(progress));

						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUri(), progress);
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

			boolean isPlaying = audioService.isPlaying();
			// The pause button shows only when the service is playing and is on this track.
			updateControls(isPlaying && isCurrent);
		}
	}

	/**
	 * Restores the progress of an item, where "restores" means seek to the previous position
	 *
	 * @param filename The item to restore progress to
	 */
	private void restoreProgress(final String filename)
	{
		// A stored position of 0 or less resets the seek bar to the start.
		if (audioCacheService != null)
		{
			// Get the current progress information
			final int progress = audioCacheService.getProgress(filename);
			// For example, a stored 90000 moves the bar and label to that position; 0, or a
			// negative value, resets both to the start.
			if (progress > 0)
			{
				// "Restore" the seek position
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
	 * Update all status information
	 */
	private void syncWithService()
	{
		// Pulls the state from the bound service. onPlaybackStateChanged does the same work for a
		// state received in a broadcast, except that the buttons follow isPlaying() here and the
		// broadcast state there.
		if (audioService == null)
		{
			// No service, so cannot get the status information
			return;
		}

		// Get the current playback status
		final boolean isPlaying = audioService.isPlaying();

		// Synchronize the play and pause buttons
		updateControls(isPlaying);

		final AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheStatus status;
		if (state == AudioService.PlaybackState.Playing)
		{
			// The cache status wins over the fallback PLAYING when the cache reports one, for
			// example DOWNLOADED for a local copy.
			refreshPlaybackUi();

			startBlinking();

			status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			// A paused player starts the blink timer through stopBlinking, so the frozen time
			// flashes.
			stopBlinking();

			status = CacheItem.CacheStatus.PAUSED;
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			// A stopped player resets the bar and label to 0:00, and the status falls back to
			// STOPPED, which setStatusText shows as blank.
			resetProgress();

			startBlinking();

			status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();

			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable())
				{
					// "Buffering" is shown only for a downloadable item that has no local copy,
					// because only such items are being streamed while preparing.
					if (audioCacheService == null || audioCacheService.hasLocalFile(audioItem.uri) == false)
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Updates the controls and the status for a playback state reported by the service
	 *
	 * @param state The new playback state
	 */
	private void onPlaybackStateChanged(final AudioService.PlaybackState state)
	{
		// Synchronize the play and pause buttons
		updateControls(state == AudioService.PlaybackState.Playing);

		// Called only for state broadcasts about the shown track; see the STATE_CHANGED handler.
		CacheItem.CacheStatus status;
		if (state == AudioService.PlaybackState.Playing)
		{
			refreshPlaybackUi();

			startBlinking();

			status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlinking();

			status = CacheItem.CacheStatus.PAUSED;
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();

			startBlinking();

			status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();

			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable())
				{
					if (audioCacheService == null || audioCacheService.hasLocalFile(audioItem.uri) == false)
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void resetProgress()
	{
		// The label is reset even when no seek bar is found.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Sets the download progress bar
	 *
	 * @param progress Sets the progress to "progress" of "max".
	 * @param max      The maximum number of downloaded units (the 'total')
	 */
	private void setDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar is visible only while progress is below max: for example 50 of 100 shows it,
			// and 100 of 100 hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Saves the status of an item together with the service's playback position, if there is one
	 *
	 * @param filename The item to update
	 * @param status   The status to store
	 */
	private void saveProgressWithStatus(final String filename, final CacheItem.CacheStatus status)
	{
		// A position of -1 stands for no service on this track; then only the status is stored and the old
		// position is kept.
		if (filename != null && audioCacheService != null && playlist != null)
		{
			// A position is read only when the service is on the shown track; otherwise -1 is
			// used.
			int position;
			if (isPlayingCurrentTrack())
				position = audioService.getPosition();
			else
				position = -1;

			if (position != -1)
			{
				audioCacheService.setProgressWithStatus(filename, position, status);
				return;
			}

			audioCacheService.setStatus(filename, status);
		}
	}

	private void setCurrentTimeText(final String timeText)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(timeText);
	}

	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		// STOPPED and READY clear the text; any other status shows its label from getLabel.
		if (statusText != null)
		{
			// Do not show service state information if the status is ready or stopped
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}

	/**
	 * Sets the status text - unlike setStatusText() this function is used to set the textual information
	 *
	 * @param message String containing the message to display in the status area
	 */
	private void setStatusMessage(final String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	private void setTotalTimeText(final String timeText)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(timeText);
	}

	/**
	 * Sets the 'track' information and updates the interface accordingly.
	 *
	 * @param index Integer value of the index of the selected track
	 */
	private void showTrack(final int index)
	{
		// Nothing changes, not even trackIndex, when there is no playlist or no item at the index,
		// so callers may pass -1 or an out-of-range index safely.
		if (playlist != null)
		{
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				// Set the track index
				trackIndex = index;

				final String title = audioItem.title;
				final String description = audioItem.description;

				String publishedDate = "";
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					final Date dateValue = DateParser.parse(audioItem.date);
					final Date today = new Date();
					if (dateValue != null)
					{
						// A parsable date is shown relative to now with a minimum resolution of
						// one minute, for example "2 days ago"; an unparsable one is shown as the
						// raw string.
						publishedDate = DateUtils.getRelativeTimeSpanString(dateValue.getTime(),
								today.getTime(),
								60L * 1000L,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						publishedDate = audioItem.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);

				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The counter is 1-based: index 0 in a playlist of 5 is formatted with 1 and
					// 5.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null)
				{
					// Do not display the "x of y" text field as there is no relevant information to display
					textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (publishedDate != null && publishedDate.length() > 0)
				{
					// "x ago", information is available so the date/time message is shown
					if (textView != null)
					{
						textView.setText(publishedDate);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Not available, so hide the text field
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.description_text);
				// A null description is replaced by the no_description text; an empty one is shown
				// as it is.
				if (textView != null)
					textView.setText(description == null ? getString(R.string.no_description) : description);

				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				final String authorText = "";
				if (authorText.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(authorText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Cache state
				updateCacheStatus(audioItem.uri);

				// Only keep the download progress bar while the item is downloading
				final CacheItem.CacheStatus status = getCacheStatus(audioItem.uri);
				// The download bar stays visible only while this item is downloading, and progress
				// broadcasts then keep it updated.
				if (status != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Set the total time if it is known
				if (audioItem.duration > 0)
				{
					// The item's duration is in seconds, while the bar works in milliseconds: 90
					// seconds gives a maximum of 90000.
					setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}

				// Restore any stored position information
				restoreProgress(audioItem.uri);

				// The order matters: restoreProgress first places the stored position, then
				// syncWithService may override it, with the live position when playing or with 0
				// when stopped.
				updateGoToTrackItem();
				updateMenuItems();
				syncWithService();

				// The analytics category includes the podcast's activity name, looked up by the
				// index resolved in onCreate.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Stops the blink timer and shows the current time text
	 */
	private void startBlinking()
	{
		// Despite its name, this stops the blink timer and leaves the time text visible; it does
		// nothing until the time text view has been looked up.
		if (blinkHandler != null && currentTimeText != null)
		{
			blinkHandler.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink timer of the current time text
	 */
	private void stopBlinking()
	{
		// Starts the blink timer, which toggles the time text through the runnable defined with
		// blinkHandler.
		if (blinkHandler != null)
			blinkHandler.start();
	}

	/**
	 * Updates the current cache status
	 *
	 * @param filename The item to check/update
	 */
	private void updateCacheStatus(final String filename)
	{
		if (audioCacheService != null)
		{
			// The raw cache status is shown as it is, with no playback fallback.
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			setStatusText(status);
		}
	}

	/**
	 * Shows either the play or the pause button and sets the click listener of the buttons area
	 */
	private void updateControls(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// Tapping anywhere on the buttons area does what the visible button does: pause while
		// playing, play otherwise.
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Enables/Disables the "Go to Current Track" toolbar item
	 */
	private void updateGoToTrackItem()
	{
		if (goToCurrentMenuItem != null)
		{
			boolean visible = goToCurrentMenuItem.isVisible();

			// The item should be shown when the service plays this playlist at a current index
			// other than the shown track.
			final boolean requiresUpdate = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && isCurrentTrack() == false);

			// The menu is invalidated only when the visibility actually flips, so repeated calls
			// do not rebuild it.
			if (visible != requiresUpdate)
			{
				goToCurrentMenuItem.setVisible(requiresUpdate);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Update the visibility of the menu items
	 */
	private void updateMenuItems()
	{
		// Determine if the menu changes
		boolean requiresMenuUpdate = false;

		// Computes the same visibility rules as onPrepareOptionsMenu, but only invalidates the
		// menu when at least one item changed.
		if (audioCacheService != null && playlist != null)
		{
			final String filename = getCurrentFileUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);

			// The item supports downloading and is not stored locally
			final boolean downloadable = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(filename) == false;

			if (downloadMenuItem != null)
			{
				boolean visible = downloadMenuItem.isVisible();
				boolean showDownload = downloadable && canDownload(filename);
				if (visible != showDownload)
				{
					downloadMenuItem.setVisible(showDownload);
					requiresMenuUpdate = true;
				}
			}

			if (cancelDownloadMenuItem != null)
			{
				boolean visible = cancelDownloadMenuItem.isVisible();
				// Here only DOWNLOADING shows cancel; the next onPrepareOptionsMenu pass also
				// shows it for QUEUED items.
				boolean showCancel = downloadable && isDownloading(filename);
				if (visible != showCancel)
				{
					cancelDownloadMenuItem.setVisible(showCancel);
					requiresMenuUpdate = true;
				}
			}

			if (deleteMenuItem != null)
			{
				boolean visible = deleteMenuItem.isVisible();
				boolean showDeleteOption = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri());
				if (visible != showDeleteOption)
				{
					deleteMenuItem.setVisible(showDeleteOption);
					requiresMenuUpdate = true;
				}
			}
		}
		else
		{
			// Without the cache service or a playlist, all three items are hidden, and the menu is
			// rebuilt only if one of them was visible.
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				requiresMenuUpdate = true;
			}

			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				requiresMenuUpdate = true;
			}

			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				requiresMenuUpdate = true;
			}
		}

		// Update the menu accordingly
		if (requiresMenuUpdate)
			supportInvalidateOptionsMenu();
	}

	private void startAudioService(Intent intent)
	{
		// Start the player
		startService(intent);
		// The service is started first, so it keeps playing after an unbind; when not yet
		// connected, the PLAY intent is also used to bind, and audioConnection later refreshes the
		// controls.
		if (audioConnected == false)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	private SeekBar getSeekBar()
	{
		// Lazily re-finds the seek bar, since onStop clears the reference.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		return seekBar;
	}

	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		// Without a seek bar, playback starts from position 0.
		return 0;
	}

	private CacheItem.CacheStatus resolveCacheStatus(final String filename, final CacheItem.CacheStatus fallbackStatus)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

		// For example, NONE from the cache, or no cache service, returns the fallback; DOWNLOADED
		// returns DOWNLOADED.
		if (audioCacheService != null)
			status = audioCacheService.getStatus(filename);

		// Without a cache status use the given one
		if (status == CacheItem.CacheStatus.NONE)
			return fallbackStatus;
		else
			return status;
	}

	/**
	 * Reads the service position once a second and moves the bar and the label, but only for the
	 * shown track.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				boolean updateUI = false;
				// The updater only runs again while playing: on a pause it refreshes once and then
				// stops rescheduling itself.
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isTrackIndex = audioService.trackIndex == trackIndex;
					updateUI = isPlaylist && isTrackIndex;

					if (updateUI)
					{
						int progress = audioService.getPosition();
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// endregion Private methods

	/**
	 * Receives state, position and track updates from the audio player service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// region Public methods

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Dispatches on the action; each branch returns, so one broadcast is handled by one
			// branch.
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// A state is applied only if it comes from player type 2, the playlist's current
				// index is the shown track, and the broadcast's item equals the playlist's current
				// item.
				if (playerType == 2 && playlist != null &&
						audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// PlaybackState.valueOf throws if the STATE extra is null or names no
					// constant.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));

					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
					{
						// On Playing, the Go to Current Track item is re-evaluated, since playback
						// may now be on another track.
						updateGoToTrackItem();
						return;
					}
				}
				else
				{
					// The update is not about the shown track, so reset the interface
					resetProgress();
					// A state for any other player or track sets the screen to the not-playing
					// look, with the bar at 0 and the play button shown.
					updateControls(false);
					startBlinking();
				}

				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(file))
				{
					// The broadcast position is shown on the bar and stored in the cache, so it
					// survives as the item's progress.
					int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(file, progress);
				}

				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// When the service moves to another track of this playlist, the screen follows it
				// to that track.
				if (isPlayingPlaylist() && index != trackIndex)
				{
					showTrack(index);
				}
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound to the audio service.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}

		// endregion Public methods
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View v)
		{
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View v)
		{
			// Plays in the mode loaded from preferences in onStart, then logs the same analytics
			// event as the context menu's play actions.
			playWithMode(streamMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast39686");
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Only progress for the shown file is displayed.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
					long max = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

					// With a known total, the text shows bytes of total and the bar is set; an
					// unknown total, 0 or less, shows only the bytes received.
					if (max > 0)
					{
						final String message = TimeFormatter.formatProgress(context, progress, max,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);
						// Both values go through toProgressUnits before being given to the bar,
						// whose setMax and setProgress take ints.
						setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(max));
					}
					else
					{
						final String message = TimeFormatter.formatProgress(context, progress,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}

					updateMenuItems();
				}

				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}

				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// A non-empty ERROR_MESSAGE is shown in the error_message format; otherwise
					// the generic ERROR label is shown.
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}

				return;
			}
		}
	}

	/**
	 * Reacts to the cache service's broadcasts about the shown file, keeping the status text and
	 * the menu items in step with the cache.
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
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast39686_cache.dat")))
				{
					updateMenuItems();
				}
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateMenuItems();
				}

				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
					// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar is hidden,
					// the menus are updated, and the item is stored as DOWNLOADED, together with
					// the live position when the service is on this track.
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					saveProgressWithStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Inform user that the downloaded file has been deleted
					setStatusMessage(context.getString(R.string.status_deleted));

					// Set a 4.5 seconds timer to reset the status message back to the current status
					if (handler != null)
					{
						// After 4.5 seconds the "deleted" message gives way to the current status:
						// PLAYING or PAUSED from the service if it reports one, otherwise the
						// cache status.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Prefer the state of the playback service, if there is one
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheItem.CacheStatus.PAUSED);
									}
									else if (audioCacheService != null)
									{
										CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
										setStatusText(status);
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
										setStatusText(status);
									}
								}

								// Update the menus in the "deleted" state
								updateMenuItems();
							}
						}, 4500L);
					}

					// The toast appears right away, alongside the status message that the delayed
					// runnable later replaces.
					Toast.makeText(Podcast39686_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					// Clearing the cancelled download re-enables the download menu item.
					updateMenuItems();
				}
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Mirrors the downloader's error branch, but leaves the download bar as it
						// is.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheStatus.ERROR);
					}

					updateMenuItems();
				}

				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri()))
				{
					String statusValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusValue != null)
					{
						// CacheStatus.valueOf throws if the STATUS extra names no constant; a null
						// extra is skipped.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
						setStatusText(status);
						updateMenuItems();
					}
				}

				return;
			}
		}
	}

}
