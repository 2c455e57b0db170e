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

public class Podcast39687_Episode extends AndromoActivity
{
	int preferenceId = -1;
	
	private Playlist playlist = null;
	private int trackIndex = -1; // Index of the current track, -1 if not selected
	
	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false; // True while waiting for the service connection to complete

	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false; // True while waiting for the service connection to complete
	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private static boolean downloadEnabled = true;
	private static AdGate settingsHelper = new AdGate();
	
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private boolean timeVisible;

	private LocalBroadcastManager broadcastManager;
	
	private boolean shareVisible = true; // Change code to hide if not required
	
	private BlinkTimer blinkTimer;
	private PlayMode playerType = PlayMode.STREAM; // Set from PodcastPreferences.getPlayMode() when activity starts
	
	private final Handler handler = new Handler();
	private Runnable progressUpdater; // A task to update the seek bar with the current play position
	
	private int accentColor = 0xDFFFFFFF; // Default accent colour until one is applied
	private int headerColor; // Colour used to display the episode header
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/** Applies given colour to the controls */
	@Override
	protected void applyThemeColors(int headerCol, int accentCol)
	{
		// -1 keeps the current header colour. Any other value is applied to both header bars.
		if (headerCol != -1)
		{
			headerColor = headerCol;
			
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls); 
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(headerColor);

			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null)
				episodeHeaderLayout.setBackgroundColor(headerColor);
		}
		
		applyColor(accentCol);
	}
	@Override
	protected boolean isHomeActivity() { return true; }
	
	/** Returns the array of activity classes loaded from a resource array for the List of Activities menu item */
	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/** Returns the name of this screen type */
	@Override
	protected String getActivityType() { return "Podcast Episode"; }
	
	/** Returns the Activity's title */
	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast39687_activity_title);
	}
	                  
	/** Indicates whether the App can show Ads */
	@Override
	protected boolean shouldShowAds() { return settingsHelper.isAllowed(this, "none"); }
	                                                                
	/** This method is called when the Activity is created, requiring the layout to be inflated */
	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}
	                                                                                                 
	/** This method is called only when ads are to be shown.  Override to load ads. */                                                                                                                   
	@Override
	public void loadAds()
	{
		super.loadAds();
	                                                                                                                               
		AdLoader.loadBanner(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);
	}
	                
	/** Applies colour settings */
	private void applyColor(int colorCode)
	{
		// -1 takes the accent from the toolbar theme. When the theme gives none, the previous
		// accent stays, initially 0xDFFFFFFF.
		if (colorCode == -1)
		{
			// Set accent colour from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
			accentColor = colorCode;
		
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		// SRC_IN tints only the icon's opaque pixels, keeping its shape.
		if (playImageView != null)
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current); 
		if (timeCurrentTextView != null)
			timeCurrentTextView.setTextColor(accentColor);
		
		TextView statusTextView = (TextView)findViewById(R.id.status_text); 
		if (statusTextView != null)
		statusTextView.setTextColor(accentColor);
		
		TextView timeTotalTextView = (TextView)findViewById(R.id.time_total); 
		if (timeTotalTextView != null)
			timeTotalTextView.setTextColor(accentColor);
		
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(accentColor);

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(accentColor);
	}
	
	/** Called when the activity is created */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast39687_activity_title);
		
		// Each tick flips the current-time view between visible and invisible. It runs while
		// stopped or preparing and stops once playing or paused.
		blinkTimer = new BlinkTimer
		(
			new Runnable()
			{
				public void run()
				{
					if (timeCurrentText != null)
					{
						timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			}
		);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated root with the id given in episode_controls instead of
			// overriding it.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View inflatedContentView = musicControlsStub.inflate();
	
			if (inflatedContentView == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play); 
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the controls opens the play and download context menu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause); 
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
			
		// Initialise the audio player progress updater
		progressUpdater = new Runnable()
		{
			public void run()
			{
				if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isSameTrack = (audioService.trackIndex == trackIndex);
					
					// Update the seek bar
					if (isSamePlaylist && isSameTrack)
					{
						int position = audioService.getPosition();
						// A zero or negative position shows as 0:00 rather than being formatted.
						if (position > 0)
						{
							seekBar.setProgress(position);
							String currentTime = TimeFormatter.format(position);
							setCurrentTimeText(currentTime);
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				
					if (audioService != null && audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000); // Call again at 1 sec intervals while audio is playing
				}
			}
		};

		// Loaded once per instance. showTrack uses it for the analytics source label.
		if (preferenceId == -1)
			preferenceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687");
		
		// Restore the saved instance state, if any
		if (savedInstanceState != null)
		{
			// Bundle.getInt returns 0, not -1, when "Track" is absent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		// If a playlist is set but no track index was restored, read playlist from Podcast39687_PlaylistManager and track index from intent
		if (playlist != null && trackIndex == -1)
		{
			// Read the initial track index value from the activity intent
	    	Intent intent = getIntent();
	    	if (intent != null)
	    	{
	    		int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39687_PlaylistManager.getCurrentPlaylist();
				showTrack(newIndex);
	    	}
		}

		AdLoader.loadBanner(
			Podcast39687_Episode.this,
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyColor(-1);
	}
	
	/** Called when the activity is to be destroyed */
	public void onDestroy()
	{
		stopBlinking();
		super.onDestroy();
	}

	/** Closes the activity when Back is pressed */
	@Override
	public void onBackPressed()
	{
		finish();
		
		super.onBackPressed();
	}
	
	/** This method is called when the activity is about to be put into the background	*/
	public void onPause()
	{
		super.onPause();
	}
	
	/** This method is called when the activity is about to be displayed to the user */
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Saves the current track index */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back into trackIndex in onCreate. onStart then shows that track once the playlist
		// is available.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/** This method is called when the app is about to start to be visible to the user	*/
	public void onStart()
	{
		super.onStart();
		
		// Restore playlist from Podcast39687_PlaylistManager, if it was not initialised in onCreate()
		if (playlist == null)
		{
			playlist = Podcast39687_PlaylistManager.getCurrentPlaylist();
		}
		
		// If the playlist is initialised, show the saved track or the track requested by the activity intent
		if (playlist != null)
		{
			// If the track index was restored from a saved instance, show that track
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				// If the Intent has a track index, show that track
		    	Intent intent = getIntent();
		    	if (intent != null)
		    	{
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newIndex != -1)
						showTrack(newIndex);
		    	}
			}
		}
		
		// Read on every start, so a change made in PodcastPreferences takes effect on return.
		playerType = PodcastPreferences.getPlayMode(this);

		// If not already bound with the AudioService, bind now

		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2); // Playlist player
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// If not already bound with the AudioCacheService, bind now
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			startService(serviceIntent);
			// BIND_IMPORTANT asks the system to rank the service's importance with this client's.
			bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast39687_cache.dat");
		}
		
		// Register listener for state changed broadcasts from the AudioService
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register listener for state changed broadcasts from the FileDownloader
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Create and register the broadcast receiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		
		// Register listener for cache change broadcasts from the AudioCacheService
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// On the first start the service is not connected yet, so this returns at once. The
		// connection callback calls it again.
		bindPlaybackUi();
	}

	/** Unbinds the services and unregisters the broadcast receivers */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Called before unbinding, while the cache service reference is still set. It may be null
		// if the connection never completed.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Clearing both flags and the reference lets the next onStart bind again.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		
		// Dropped so they are looked up afresh when the activity returns. The getters and status
		// setters re-find them on demand.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	
		// Check for a cached version and display the appropriate context menu items
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Items with a local copy, or not marked downloadable, get plain playback controls.
			// The rest get download, cancel and stream choices.
			if (item == null || !item.isDownloadable() || audioCacheService.hasLocalFile(getCurrentUri()))
			{
				// Add Play and Pause items if applicable
				if (audioService != null)
				{
					if (isTrackPlaying() == false || audioService.isPlaying() == false)
					{
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
					if (isTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// Without a bound AudioService only Play is offered.
					if (isTrackPlaying() == false || audioService.isPlaying() == false)
					{
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
				}
			}
			else if (audioCacheService != null)
			{
				// Check if the current URI is in the cache already with either downloaded, streaming, playing, etc.
				if (downloadEnabled && isDownloadable(getCurrentUri()))
				{
					addMenuItem(menu, CONTEXT_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (IsQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = true;
				if (audioCacheService != null)
				{
					CacheStatus itemStatus = audioCacheService.getStatus(getCurrentUri());
					// Stream is hidden while the cache already holds or uses the file.
					if (itemStatus == CacheStatus.STREAMING || itemStatus == CacheStatus.DOWNLOADING || itemStatus == CacheStatus.DOWNLOADED || itemStatus == CacheStatus.PLAYING || itemStatus == CacheStatus.PAUSED)
						canStream = false;
				}
				if (canStream)
				{
					addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
				}
				if (isTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			}
			
			// Add a Rewind item
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
			}
			
			// Add Delete Download item
			if (audioCacheService.hasLocalFile(getCurrentUri()))
			{
				addMenuItem(menu, CONTEXT_DELETE_FILE, R.string.audio_context_menu_delete);
			}
		}
	}
		
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId)
	{
		// The same ID is added once even if several branches ask for it. Group and order are both
		// 0.
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, resourceId);
	}

	/** Intercept new intent requests for this activity (instead of restarting) */
	@Override
	public void onNewIntent(Intent intent)
	{
		// The running activity is reused. The new intent replaces the old one so later onStart
		// calls read its TRACK_INDEX. The playlist changes only when the manager holds one.
		if (intent != null)
		{
			setIntent(intent);

			Playlist loadedPlaylist = Podcast39687_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
				playlist = loadedPlaylist;

			// If the Intent has a track index, show that track
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1)
				showTrack(newIndex);
		}
	}
	
	/** Callback for selected context menu item */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent serviceIntent = null;
		
		switch (item.getItemId())
		{
			case CONTEXT_PLAY:
				playTrack(playerType);
				Analytics.logEvent("Podcast Episode", "Play", "Podcast39687");
				handled = true;
				break;
			case CONTEXT_STREAM:
				playTrack(PlayMode.STREAM);
				Analytics.logEvent("Podcast Episode", "Play", "Podcast39687");
				handled = true;
				break;
			case CONTEXT_PAUSE:
				if (isTrackPlaying())
					pausePlayback();
				handled = true;
				break;
			case CONTEXT_STOP:
				// STOP is sent only when the service is on this activity's playlist.
				if (isPlaylistPlaying())
				{
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				handled = true;
				break;
			case CONTEXT_REWIND:
				if (isPlaylistPlaying())
				{
					// Rewinding also stores 0 as the saved progress, so the next play starts from
					// the beginning.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null)
							audioCacheService.setProgress(playlistItem.uri, 0);
					}
					if (getSeekBar() != null && isTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
			case CONTEXT_PLAY_AND_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						// A fresh request code keeps this PendingIntent from being merged with an
						// earlier one, which Android does when both the request code and the
						// intent match.
						int requestCode = RequestCodes.next();
						final PendingIntent autoPlayIntent = Podcast39687.createPlayPendingIntent(Podcast39687_Episode.this, playlist, trackIndex, trackItem.title, requestCode);
						// The bound service is called directly. Otherwise the DOWNLOAD action
						// starts the service with the same values as extras.
						if (audioCacheService != null)
							audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, autoPlayIntent);
						else
						{
							serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true); // Auto-play the downloaded file
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent); // Intent to start activity to play the downloaded file
							startService(serviceIntent);
						}
						Analytics.logEvent("Podcast Episode", "Play", "Podcast39687");
					}
				}
				handled = true;
				break;
			case CONTEXT_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentUri(), false);
				else
				{
					// Start the AudioCacheService to start the download
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false); // If true, auto-play the downloaded file
					startService(serviceIntent);
				}
				handled = true;
				break;
			case CONTEXT_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				handled = true;
				break;
			case CONTEXT_DELETE_FILE:
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentUri());
				else
				{
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
				handled = true;
				break;
		}
		
		if (!handled)
			handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
	/**
	 * IDs matched in onContextItemSelected. Any other ID goes to the superclass.
	 */
	private static final int CONTEXT_PLAY_AND_DOWNLOAD = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE_FILE = 19;
	
	/** Called when the Options Menu is created */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// shareVisible is true unless changed in code. False removes Share from the menu.
		if (shareVisible)
		{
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
			menu.removeItem(R.id.share);
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/** Callback for selected options menu item */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent serviceIntent = null;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				int msgId = -1;
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
						showTrack(currentIndex);
					else
						msgId = R.string.no_current_track;
				}
				else
					msgId = R.string.error_no_playlist;
				if (msgId != -1)
					Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
			case R.id.download:
			{
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentUri(), false);
				else
				{
					// Start the AudioCacheService to start the download
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false); // If true, auto-play the downloaded file
					startService(serviceIntent);
				}
			}
			handled = true;
			break;
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
			}
			handled = true;
			break;
			case R.id.delete:
			{
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentUri());
				else
				{
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",  getCurrentUri());
					startService(serviceIntent);
				}
			}
			handled = true;
			break;
			case R.id.rewind:
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null)
							audioCacheService.setProgress(playlistItem.uri, 0);
					}
					if (getSeekBar() != null && isTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			handled = true;
			break;
			case R.id.stop:
			{
				if (isPlaylistPlaying())
				{
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
			}
			handled = true;
			break;
			case R.id.share:
				
				// Share text is the title, then whichever of artist, album and parsed date exist,
				// comma-separated in brackets, then the URI: "Title (Artist, Album, date) uri". A
				// date that fails to parse is left out. With no playlist the activity title is
				// shared, and with no displayed item the text stays empty.
				String shareMessage = "";
				String activityTitle = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem citem = playlist.getItem(trackIndex);
					if (citem != null)
					{
						String episodeTitle = citem.title;
						String subTitle = citem.artist;
                        String segTitle = citem.album;
						String timeStamp = citem.date;
							
						boolean hasSubTitle = (subTitle != null && subTitle.length() > 0);
						boolean hasSegTitle = (segTitle != null && segTitle.length() > 0);
						boolean hasTimeStamp = (timeStamp != null && timeStamp.length() > 0);

							if (hasSubTitle || hasSegTitle || hasTimeStamp)
							{
								episodeTitle += " (";
								if (hasSubTitle)
								{
									episodeTitle += subTitle;
									if (hasSegTitle)
									{
										episodeTitle += ", " + segTitle;
									}
									if (hasTimeStamp)
									{
										Date timeStampDate = DateParser.parse(timeStamp);
										if (timeStampDate != null)
											episodeTitle += ", " + DateUtils.formatDateTime(this, timeStampDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasSegTitle)
								{
									episodeTitle += segTitle;
									if (hasTimeStamp)
									{
										Date timeStampDate = DateParser.parse(timeStamp);
										if (timeStampDate != null)
											episodeTitle += ", " + DateUtils.formatDateTime(this, timeStampDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasTimeStamp)
								{
									Date timeStampDate = DateParser.parse(timeStamp);
									if (timeStampDate != null)
										episodeTitle += DateUtils.formatDateTime(this, timeStampDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								episodeTitle += ")";
							}
							episodeTitle += " ";
							episodeTitle += citem.uri;
						shareMessage = episodeTitle;
					}
				}
				else
					shareMessage = activityTitle;
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The message is wrapped in the listening_to string before sending.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
				startActivity(shareIntent);
				
			handled = true;
			break;
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
			}
			handled = true;
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	/** This method is called just before the options menu is displayed */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto Current Track is shown only when the service holds this playlist with a current
		// track other than the displayed one.
		if (gotoTrackItem != null)
		{
			if (playlist == null || audioService == null)
			{
				gotoTrackItem.setVisible(false);
			}
			else
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}
		}
		
		// Download items need downloading enabled and a bound cache; download and cancel also a
		// displayed downloadable item not yet stored locally, delete one stored locally.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();

			// If the current URI is marked as downloadable and not already downloaded, display Downloads menu items
			boolean downloadable = false;
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null && playlistItem.isDownloadable() && !audioCacheService.hasLocalFile(uri))
			{
				downloadable = true;
			}
			
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && IsQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(playlistItem != null && playlistItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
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
	
	/** Enables/disables menu items */
	private void updateMenuItems() 
	{
		// The menu is invalidated only when a visibility actually changed, since invalidation
		// rebuilds the menu through onPrepareOptionsMenu.
		boolean refresh = false;

		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			boolean downloadable = false;
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null && playlistItem.isDownloadable() && !audioCacheService.hasLocalFile(uri))
			{
				downloadable = true;
			}
			
			if (downloadItem != null)
			{
				boolean enableDownload = downloadable && isDownloadable(uri);
				if (downloadItem.isVisible() != enableDownload)
				{
					downloadItem.setVisible(enableDownload);
					refresh = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				// Unlike onPrepareOptionsMenu, this shows Cancel only while downloading, not while
				// queued.
				boolean enableDownload = downloadable && isDownloading(uri);
				if (cancelDownloadItem.isVisible() != enableDownload)
				{
					cancelDownloadItem.setVisible(enableDownload);
					refresh = true;
				}
			}

			if (deleteItem != null)
			{
				boolean enableDownload = playlistItem != null && playlistItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
				if (deleteItem.isVisible() != enableDownload)
				{
					deleteItem.setVisible(enableDownload);
					refresh = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refresh = true;
			}
		}
	
		if (refresh) supportInvalidateOptionsMenu();
	}
	
	/** This method is called when the service connection is established */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			if (audioService == null)
				return; // Unable to get service instance
			
			audioBound = true;
			
			// Update the UI according to the current playback state
			bindPlaybackUi();
	
			// Assign the playlist set from the intent
			if (playlist != null)
			{
				// If a track is currently playing, check if this activity's playlist is the same
				Playlist audioPlaylist = audioService.getPlaylist();

				// Decides whether the service takes this activity's playlist. An empty or idle
				// service playlist is replaced. A matching one is adopted here so both sides share
				// one instance and one current index. A different playlist that is preparing,
				// playing or paused is left alone.
				boolean usePlaylist = false;
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					// AudioService has no set playlist so use this activity's playlist
					usePlaylist = true;
				}
				else
				{
					// AudioService current playlist is initialised
					if (playlist.isSamePlaylist(audioPlaylist))
						playlist = audioPlaylist;
					else if (audioPlaylist.playbackState == PlaybackState.Preparing || audioPlaylist.playbackState == PlaybackState.Playing || audioPlaylist.playbackState == PlaybackState.Paused)
						usePlaylist = false; // Playing a different track - don't change the service playlist 
					else
					{
						// AudioService is idle, so give it this activity's playlist
						usePlaylist = true;
					}
				}

				if (usePlaylist)
				{
					// No playlist is set or there is a current playlist which doesn't match this activity's playlist - use this activity's playlist
					
					audioService.setPlaylist(playlist);
					// 2 marks the playlist player, the same value sent as PLAYER_TYPE when binding
					// and when playing.
					audioService.playerType = 2;
				}
				
				// Refresh the options menu
				supportInvalidateOptionsMenu();
				
				// If this file is currently playing, the track index is the same as the playlist index and audio is paused, update the UI now
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.state ==  PlaybackState.Paused)
					{
						AudioItem selectedItem = playlist.getCurrentItem();
						if (selectedItem != null && selectedItem.isSameAs(audioService.getCurrentItem()))
						{
							stopBlinking();
						}
					}
				}
			}
			else
			{
				// No playlist set from activity intent so check service playlist
				Playlist audioPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist only
				// when the playlist player is active and the playlist names this activity's class
				// or package.
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) // Marked as a PLAYLIST activity
				{
					// Check if this activity matches the current Preparing/Playing playlist
					String activityClassName = getClass().getName();
					if (activityClassName.equals(audioPlaylist.activityClassName) || activityClassName.contains(audioPlaylist.ownerName))
					{
						playlist = audioPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	
		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;

			audioService = null;
		}
	};
	
	/** This method is called when the service connection is established with the AudioCacheService */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// Selects the shared cache file and merges in this podcast's own cache file.
				// onStart repeats this when the connection already exists, since no new connection
				// callback fires then.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast39687_cache.dat");
				
				if (playlist != null)
				{
					// Show the cached status and restore previous progress
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						updateCacheStatus(playlistItem.uri);

						// Don't restore progress if AudioService is busy playing the same track
						boolean isSamePlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isSameTrack = (audioService != null && audioService.trackIndex == trackIndex);
						// Restoring saved progress while the service plays this same track would
						// overwrite the live position on the seek bar, so it is skipped then.
						if (!(isSamePlaylist && isSameTrack))
							restoreProgress(playlistItem.uri);
					}
	
					// Update the Downloads menu items for the current status
					updateMenuItems();
				}
			}
		}
	
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			audioCacheService = null;
		}
	};

	/** Update the file status from the cache */
	private void updateCacheStatus(String forUri)
	{
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(forUri);
			updateStatusText(status);
		}
	}
	
	/** Restore playback progress from saved cache data */
	private void restoreProgress(String forUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(forUri);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				String currentTime = TimeFormatter.format(progress);
				setCurrentTimeText(currentTime);
			}
			else
			{
				resetSeekBar();
			}
		}
	}
	
	/** Sets the total time as seconds or hours:minutes:seconds */
	private void setTotalTimeText(String timeStr)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(timeStr);
	}
	
	/** Sets the current time as seconds or hours:minutes:seconds */
	private void setCurrentTimeText(String timeStr)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(timeStr);
	}
	
	/** Returns the seek bar, looking it up if needed */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/** Returns true if the playing playlist is the same as the displayed playlist */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/** Returns true if the current track index of the playlist matches the displayed track */
	private boolean isCurrentTrackSelected()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
		
	/** Returns true if this track is playing */
	private boolean isTrackPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}
	
	/** Returns true if the given URI is the displayed track */
	private boolean isCurrentTrack(String uri)
	{
		// getCurrentUri returns an empty string when no track is displayed, so a null or empty URI
		// never counts as a match.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}
	
	/** Stop blinking the current time */
	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}
	
	/** Start blinking the current time */
	private void startBlinking()
	{
		if (blinkTimer != null && timeCurrentText != null)
		{
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/** Initialise single tap listener for Play button for the associated file */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			playTrack(playerType);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39687");
		}
	};
	
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	};
	
	/** Updates the statusText according to the given CacheStatus */
	private void updateStatusText(CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY show no text. Every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(Podcast39687_Episode.this));
		}
	}
	
	/** Updates the UI according to the current AudioService playback state */
	private void updatePlaybackState()
	{
		if (audioService != null)
		{
			CacheStatus newStatus;
			
			// Update the play & pause buttons and status text
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
			
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing)
			{
				bindPlaybackUi();
				stopBlinking();
				// A known cache state such as DOWNLOADED or STREAMING replaces the generic PLAYING
				// label.
				newStatus = getEffectiveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
			}
			else if (state == PlaybackState.Paused)
			{
				stopBlinking();
				newStatus = CacheStatus.PAUSED;
			}
			else if (state == PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlinking();
				newStatus = getEffectiveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
			}
			else if (state == PlaybackState.Preparing)
			{
				// Preparing returns before updateStatusText. "Buffering" appears only for a
				// downloadable item with no local file, and otherwise the previous text stays.
				startBlinking();
				
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
				return;
			}
			else
				return;

			updateStatusText(newStatus);
		}
	}
	
	/** Updates the UI controls from bound AudioService state */
	private void bindPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;
		
		boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean sameItem = (audioService.trackIndex == trackIndex);
		boolean bindPlaying = (samePlaylist && sameItem);

		// Initialise the seek bar and play & pause buttons from the service
		if (audioService.isPrepared() && bindPlaying)
		{
			// Initialise the seek bar for the current duration and position
			
			int duration = audioService.getDuration();
			// The service reports duration and position in milliseconds, the same unit showTrack
			// uses for the maximum.
			seekBar.setMax(duration); // seek bar range is in msecs
			
			int position = audioService.getPosition();
			if (position > 0)
			{
				seekBar.setProgress(position);
				String currentTime = TimeFormatter.format(position);
				setCurrentTimeText(currentTime);
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			if (duration > 0)
			{
				String totalTime = TimeFormatter.format(duration);
				setTotalTimeText(totalTime);
			}
			else
				setTotalTimeText("0:00");

			if (audioService.isPlaying())
			{
				// Track is playing - start the progress updater for 1 sec from now
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			// Audio is not ready - initialise the seek bar with the saved progress
			
			AudioItem currentItem = null;
			if (playlist != null)
				currentItem = playlist.getItem(trackIndex);
			
			if (audioCacheService != null && currentItem != null)
			{
				int progress = audioCacheService.getProgress(currentItem.uri);
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					String currentTime = TimeFormatter.format(progress);
					setCurrentTimeText(currentTime);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
				seekBar.setProgress(0);
		}

		// Start tracking seek progress changes
		seekBar.setOnSeekBarChangeListener
		(
			new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// setProgress calls from the updater and the receivers also fire this
					// callback, but with fromUser false, so only drags by the user seek or save.
					if (fromUser && audioService != null)
					{
						boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isSameTrack = (audioService != null && audioService.trackIndex == trackIndex);
						// Dragging on a track the service is not playing only saves the position
						// as that track's progress. The service moves only when it plays this very
						// track.
						if (isSamePlaylist && isSameTrack)
						{
							// Set the audio player's position
							audioService.seekTo(progress);
						}

						String currentTime = TimeFormatter.format(progress);
						setCurrentTimeText(currentTime);
						
						// Save progress
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}
	
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
	
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);
		
		// Shows Pause only when the service is playing this displayed track.
		updatePlayPauseButtons(bindPlaying && audioService.isPlaying());
	}

	/** Activates play or pause button according to playback state */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
		{
			// Tapping anywhere in the button area does what the visible button would do.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/** Resets the seek bar and the current time */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/** Set the statusText text */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	/** Hides the download progress bar */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/** Enables or disables the Goto Current Track menu item according to playlist */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			// Visible only for a displayed track of the playing playlist that is not the
			// playlist's current track.
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrackSelected());
			if (gotoTrackItem.isVisible() != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/** Returns true if the file is not yet queued, downloading, downloaded or playing */
	private boolean isDownloadable(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(uri);
		// PAUSED, STREAMING, CANCELLED, ERROR and NONE all count as downloadable. With no bound
		// cache service, nothing is downloadable.
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING)
			return false;

		return true;
	}
	
	/** Returns true if the file is queued or being downloaded */
	private boolean IsQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(uri);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
			return true;

		return false;
	}
	
	/** Returns true if the given file is being downloaded */
	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(uri);
		if (status == CacheStatus.DOWNLOADING)
			return true;

		return false;
	}
	
	/** Returns the URI of the displayed track */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		// An empty string means no displayed track. Receivers compare incoming URIs against this
		// value.
		return "";
	}
	
	/** Returns the cache status of the given file */
	private CacheStatus getCacheStatus(String uri)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(uri);
		return CacheStatus.NONE;
	}
	
	/** Returns the new status if not NONE, otherwise returns ifNone */
	private CacheStatus getEffectiveCacheStatus(String uri, CacheStatus ifNone)
	{
		// Example: a file with no cache entry while stopped yields STOPPED, which shows as blank
		// text. A DOWNLOADED entry yields DOWNLOADED.
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(uri);
		if (status != CacheStatus.NONE)
			return status;
		return ifNone;
	}
	
	/** Returns the current slider seek position */
	private int getSeekProgress()
	{
		int millisecs = 0;
		SeekBar currentSeekBar = getSeekBar();
		// The value is in milliseconds, the unit used for SEEK_TO and saved progress.
		if (currentSeekBar != null)
			millisecs = seekBar.getProgress();
		return millisecs;
	}

	/** Starts playback from the current play position */
	private void playTrack(PlayMode playMode)
	{
		// Nothing plays when no track is displayed or the index lies outside the playlist.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
		if (audioService != null)
		{
			// The playlist is handed to the service before the PLAY intent, so TRACK_INDEX refers
			// to this playlist. When the service is not yet bound, the intent is still sent.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		Intent serviceIntent = null;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		// Local and stub items play directly. Every PLAY path sends the seek bar position in
		// milliseconds as SEEK_TO and stores the same value as the item's saved progress.
		if (item.isLocalFile() || item.isAsset())
		{
			// Start the AudioService for local audio
			serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekProgress();
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekTo);

			updateStatusText(CacheStatus.PLAYING);
			startAndBind(serviceIntent);
		}
		else if (!item.isLiveStream() && item.isDownloadable())
		{
			if (audioCacheService != null)
			{
				if (audioCacheService.hasLocalFile(item.uri))
				{
					// File is already available in local cache
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
					CacheStatus newStatus = CacheStatus.PLAYING;
					// A cached file still shows STREAMING if the service is already streaming this
					// same track.
					if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri))
					{
						if (audioService.isStreaming())
							newStatus = CacheStatus.STREAMING;
					}

					updateStatusText(newStatus);
					startAndBind(serviceIntent);
				}
				else if (playMode == PlayMode.STREAM)
				{
					// Stream the file
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
					// A streamed track shows PLAYING when the service already plays it from the
					// cache.
					CacheStatus newStatus = CacheStatus.STREAMING;
					if (audioService != null)
					{
						if (isCurrentTrack(audioService.getCurrentItem().uri))
						{
							if (audioService.isPlayingLocalFile())
								newStatus = CacheStatus.PLAYING;
						}
					}
					
					updateStatusText(newStatus);
					startAndBind(serviceIntent);
				}
				else
				{
					// If file is available for downloads, start the file download service
					String fromUri = item.uri;
					// Skipped without a message when the item is already queued, downloading,
					// downloaded or playing, or has no URI.
					if (isDownloadable(fromUri) && fromUri != null && fromUri.length() > 0)
					{
						if (StorageUtils.isExternalStorageAvailable())
						{
							// The current seek position is stored against the URI before the
							// download starts.
							audioCacheService.setProgress(item.uri, getSeekProgress());
	
							// Start AudioCacheService to download the file
							if (!audioCacheService.startDownload(fromUri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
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
				// Unable to access the AudioCacheService
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/** Display the selected track */
	private void showTrack(int index)
	{
		// With no playlist or an invalid index, trackIndex and the display stay unchanged.
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		
		trackIndex = index;

		String title = item.title;
		String description = item.description;		
		String date = "";
		// The date is shown relative to now at minute resolution. An unparseable date is shown as
		// its raw text.
		if (item.date != null && item.date.length() > 0)
		{
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null)
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.date;
		}

		// Show the title
		TextView titleTextView = (TextView)findViewById(R.id.title_text); 
		if (titleTextView != null)
			titleTextView.setText(title);
						
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// Show the track position, e.g. 3 of 99
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackString);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		}

		// Show the description or the text for no description
		TextView descriptionControl = (TextView)findViewById(R.id.description_text); 
		if (descriptionControl != null)
			descriptionControl.setText((description == null) ? getString(R.string.no_description) : description);

		// Show artist, if there is one

		TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text); 
		if ("".length() > 0)
		{
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.VISIBLE);

			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);
			
			if (artistTextView != null)
			{
				artistTextView.setText("");
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.GONE);

			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		// Display file cache status
		updateCacheStatus(item.uri);
		
		// Hide the downloading progress bar if appropriate
		if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		// Update the total play time and the seek bar range
		if (item.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000); // seek bar range is in msecs
		}
		
		// Load previous playback progress from the audio cache and show the current play time
		restoreProgress(item.uri);
		
		// The menu and playback state are refreshed last, after trackIndex and the URI-dependent
		// views are set.
		updateGotoTrackItem();
		updateMenuItems();
		updatePlaybackState();
		
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, preferenceId) + ")", "Show Track", title);
	}

	/** Pauses playback of current track and sets the CacheStatus to PAUSED */
	private void pausePlayback()
	{
		// Acts only when the service plays this displayed track. The cache is marked PAUSED before
		// the service is told to pause.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			// Pause cache progress
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}
	
	/** Starts the service before binding */
	private void startAndBind(Intent serviceIntent)
	{
		// Started before binding, so playback continues after onStop unbinds. When already bound,
		// the controls refresh at once instead.
		startService(serviceIntent);
		
		// Bind to the AudioService if not already bound
		if (!audioBound)
		{
            audioBindRequested = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			bindPlaybackUi();
	}

	/** Broadcast receiver for changes to the playback state of the AudioService */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				// Respond to audio state change
				String playbackStateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int broadcastPlayerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem broadcastItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// Only a playlist-player broadcast for an item that is both current in the
				// playlist and displayed here drives the controls. Any other state broadcast
				// resets this screen to the idle look.
				if (broadcastPlayerType == 2 && playlist != null && broadcastItem != null && playlist.getCurrentIndex() == trackIndex && broadcastItem.isSameAs(playlist.getCurrentItem()))
				{
					// Show playing or paused state
					boolean playing = (PlaybackState.valueOf(playbackStateStr) == PlaybackState.Playing);
					updatePlayPauseButtons(playing);
					
					CacheStatus newStatus;
					PlaybackState state = PlaybackState.valueOf(playbackStateStr);
					if (state == PlaybackState.Playing)
					{
						bindPlaybackUi();
						stopBlinking();
						newStatus = getEffectiveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
					}
					else if (state == PlaybackState.Paused)
					{
						stopBlinking();
						newStatus = CacheStatus.PAUSED;
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						newStatus = getEffectiveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
					}
					else if (state == PlaybackState.Preparing)
					{
						startBlinking();
						
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri)))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
						return;
					}
					else
						return;
		
					updateStatusText(newStatus);
					
					// Only a change to Playing can make the Goto Current Track item differ from
					// what it showed.
					PlaybackState newState = PlaybackState.valueOf(playbackStateStr);
					if (newState == PlaybackState.Playing)
					{
						// Update the Goto Current Track menu item
						updateGotoTrackItem();
					}
				}
				else
				{
					// A different track or playlist is active
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentTrack(uri))
				{
					// Update the seek bar with the new play time
					int seekToPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekToPosition);
						
						String currentTime = TimeFormatter.format(seekToPosition);
						setCurrentTimeText(currentTime);
					}
					
					if (audioCacheService != null)
						audioCacheService.setProgress(uri, seekToPosition);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// Changed to a different track - if the new track index is different, show it
				int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// An index of -1 or one outside the playlist is ignored by showTrack.
				if (isPlaylistPlaying() && newTrackIndex != trackIndex)
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the AudioService is bound.
				if (audioService != null)
				{
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/** Broadcast receiver for download progress changes */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
						if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// Update the download progress bar
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// ProgressBar takes int values, so the long byte counts are scaled to
					// kilobytes. The bar hides once progress reaches the total. When the total is
					// unknown (0), only the byte count is shown as text.
					if (totalBytes > 0)
					{
						// Show the download progress as text
						String progressMessage = TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressMessage);
						
						// Show the progress bar in kilobytes
						int kilobytes = TimeFormatter.toProgressUnits(progress);
						int totalKB = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(kilobytes);
							downloadProgress.setVisibility(kilobytes < totalKB ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Show the downloaded bytes as text
						String progressMessage = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressMessage);
					}
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
						if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					updateStatusText(CacheStatus.CANCELLED);
	
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
						if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
						updateStatusText(CacheStatus.ERROR);
	
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/** Broadcast receiver for changes to the playback cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				// The saved cache data has been loaded into the current cache
				String cacheName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (cacheName != null)
				{
					// Reacts only to the two cache files this screen selects and merges.
					if (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast39687_cache.dat"))
					{
						// Enable/disable download menu items as necessary for the given file
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Downloading started for the current track
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						// Enable/disable download menu items as necessary for the given file
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// File has been downloaded to cache
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						// Update UI according to current controls
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheStatus.DOWNLOADED);
						
						// Save the downloaded status together with the current play position
						if (uri != null && audioCacheService != null && playlist != null)
						{
							// -1 means no AudioService is on this track. Then only the DOWNLOADED status
							// is stored and the saved progress is kept.
							int savePoint = -1;
							if (isTrackPlaying())
								savePoint = audioService.getPosition();
							if (savePoint != -1)
								audioCacheService.setProgressWithStatus(uri, savePoint, CacheStatus.DOWNLOADED);
							else
								audioCacheService.setStatus(uri,  CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				// Update the UI for the newly deleted file
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						setStatusMessage(context.getString(R.string.status_deleted));
	
						if (handler != null)
						{
							// The "deleted" message stays for 4.5 s. Then the status is recomputed
							// from the service's playing or paused state, or else from the cache.
							handler.postDelayed
							(
								new Runnable()
								{
									public void run()
									{
										// Show appropriate cached file status of the deleted file
										if (audioService != null)
										{
											if (audioService.isPlaying())
												updateStatusText(CacheStatus.PLAYING);
											else if (audioService.isPaused())
												updateStatusText(CacheStatus.PAUSED);
											else if (audioCacheService != null)
												updateStatusText(audioCacheService.getStatus(getCurrentUri()));
										}
										else if (audioCacheService != null)
											updateStatusText(audioCacheService.getStatus(getCurrentUri()));
										
										// Enable/disable download menu items as necessary for the given file
										updateMenuItems();
									}
								},
								4500
							);
						}
						Toast.makeText(Podcast39687_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Update the UI for the cancelled download
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						updateStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// Update the UI for the errored file
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
							updateStatusText(CacheStatus.ERROR);
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Update the UI according to the cache change
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (uri != null && uri.length() > 0)
				{
					// If status changed for the current file - show status in UI
					if (uri.equals(getCurrentUri()))
					{
						// Show current cached file playback status
						String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusStr != null)
						{
							// The STATUS extra must name a CacheStatus constant, because valueOf
							// accepts nothing else.
							CacheStatus status = CacheStatus.valueOf(statusStr);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
