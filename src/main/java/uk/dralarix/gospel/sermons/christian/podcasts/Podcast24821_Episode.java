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
 * Activity that shows and plays a single episode of the Podcast24821 playlist, with
 * download, cache and delete options for remote files.
 */
public class Podcast24821_Episode extends AndromoActivity
{
	/*
	 * Static variables
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Static, so one ad gate is shared by every instance of this activity.
	 */
	private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
	
	// Audio/cache services
	private boolean audioBindRequested, serviceBound;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean cacheServiceBound, cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	// Blinker
	private boolean adTextVisible;
	
	private int headerColor;
	
	private LocalBroadcastManager localBroadcastManager;
	
	// Playlist currently being presented
	private Playlist playlist;
	
	// Controller
	private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * -1 until onCreate looks up this podcast's activity index.
	 */
	int podcastId = -1;
	
	/**
	 * -1 means no track is shown. Any other value is an index into playlist.
	 */
	private int trackIndex = -1;
	
	private boolean shareEnabled = true;	// sharing
	
	/**
	 * Holds this default until onStart reads the preference.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * A Handler made without a looper uses the constructing thread's looper, so posted runnables
	 * run on that thread.
	 */
	private final Handler handler = new Handler();
	
	// Color applied to the playback controls and labels
	private int accentColor = 0xdfffffff;
	
	// Play track listener
	private PlayClickListener playClickListener = new PlayClickListener();
	
	/**
	 * Pause track listener
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Connects to the audio service 
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is reached through serviceReference. If that yields null, the connection
			// stays unbound and nothing else runs.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			
			if (audioService == null)
			{
				return;
			}
			else
			{
				serviceBound = true;
				// syncSeekBar runs before the playlist exchange below, so its track comparison
				// uses the playlist this activity held before binding.
				syncSeekBar();
				
				// Service already running and binding - get and select playlist
				if (playlist != null)
				{
					// Get playlist from service only if it's the same as ours
					Playlist servicePlaylist = audioService.getPlaylist();
					// A non-empty service playlist that matches ours replaces our instance, so the
					// current index and state read below come from the service. A different
					// playlist is only displaced when it is not Preparing, Playing or Paused. A
					// missing or empty one is always replaced.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.matches(servicePlaylist))
							playlist = servicePlaylist;
						else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							// The service has another playlist that is idle. Hand it the current playlist
							audioService.setPlaylist(playlist);
							// Player type 2 is the same value this class sends as PLAYER_TYPE in
							// its intents and requires on STATE_CHANGED broadcasts. Changing one
							// without the others makes this activity ignore its own playback.
							audioService.playerType = 2;
						}
					}
					// If no playlist provided, this playlist becomes the current one
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
					
					if (audioService != null)
					{
						// A track that is paused in the service when the screen returns gets the
						// blinking time label, as a Paused broadcast would give. The isSameAs
						// check keeps a different item at the same index from blinking.
						if (playlist.getCurrentIndex() == trackIndex)
						{
							if (audioService.state == AudioService.PlaybackState.Paused)
							{
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null)
								{
									AudioItem newItem = audioService.getCurrentItem();
									
									if (currentItem.isSameAs(newItem))
										startBlinking();
								}
							}
						}
					}
				}
				else
				{
					/*
					 * Check if the service is in possession of a playlist owned
					 * by this activity and, if so, go to that track.
					 */
					Playlist serviceList = audioService.getPlaylist();
					
					// With no playlist of its own, the activity takes over the service playlist
					// only if its player type is 2 and it names this class as owner, either by the
					// full class name or by ownerName appearing in it.
					if (serviceList != null && serviceList.size() > 0)
					{
						if (audioService.getPlayerType() == 2)
						{
							String className = Podcast24821_Episode.this.getClass().getName();
							
							if (className.equals(serviceList.activityClassName) || className.contains(serviceList.ownerName))
							{
								playlist = serviceList;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Clearing the reference here makes every null check stop using a service whose
			// connection was lost.
			serviceBound = false;
			audioService = null;
		}
		
	};
	
	/**
	 * Connects to the audio cache service 
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			
			// The shared cache is selected before this list's own cache file is merged in. onStart
			// repeats the same pair of calls when the service is already bound.
			if (audioCacheService != null)
			{
				// Always consult local cache
				audioCacheService.selectCache("audio_cache.dat");
				
				// Pick up any unused cache information from the last session
				audioCacheService.loadAndMerge("Podcast24821_cache.dat");
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						// Update controls on cache service binding
						updateCacheStatus(audioItem.uri);
						
						// Do not update progress value if service is playing this item
						boolean playlistActive = false;
						// While the service plays this very track, its live position is newer than
						// the stored progress, so the stored value is only applied otherwise.
						if (audioService != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							
							if (playlist.matches(servicePlaylist))
							{
								if (audioService.trackIndex == trackIndex)
									playlistActive = true;
							}
						}
						
						if (!playlistActive)
							updateProgressFromCache(audioItem.uri);
					}
					
					// Menu items that depend on cache state could not be decided before the cache
					// service was bound.
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
		
	};
	
	// Toggles the visibility of the current time label
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentText != null)
			{
				// adTextVisible starts false, so the first tick hides the label and each later
				// tick flips it.
				timeCurrentText.setVisibility(adTextVisible ? View.VISIBLE : View.INVISIBLE);
				adTextVisible = !adTextVisible;
			}
		}
	});
	
	/**
	 * Moves the seek bar along with the playback position.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				// Ensure we are playing current item
				if ((audioService.isPlaying() || audioService.isPaused()))
				{
					boolean playlistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
					boolean currentTrack = (playlistActive && audioService.trackIndex == trackIndex);
					
					if (currentTrack)
					{
						// Positions are in milliseconds, matching the bar maximum set from
						// getDuration or from duration times 1000.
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
					
					// Rescheduling only while playing lets the loop end by itself on pause or
					// stop. syncSeekBar posts it again when playback is running.
					if (audioService.isPlaying())
					{
						int delay = 1000;
						
						/* Keep moving the seek bar */
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};
	
	/**
	 * Resolves a cache status for a given URI. Uses the cache service if available; otherwise returns the default status.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus cacheStatus;
		
		if (audioCacheService != null)
			cacheStatus = audioCacheService.getStatus(uri);
		else
			cacheStatus = CacheItem.CacheStatus.NONE;
		
		// NONE from the cache service means it has no record, so the caller's default is used. For
		// example, NONE with a default of PLAYING gives PLAYING, while DOWNLOADED is returned as
		// is.
		if (cacheStatus != CacheItem.CacheStatus.NONE)
			return cacheStatus;
		
		return defaultStatus;
	}
	
	/**
	 * Applies theme color to views with custom styling that doesn't respond to Toolbar_TextAppearance.
	 */
	private void applyColorTheme(int theme)
	{
		// -1 means the color is taken from the toolbar theme
		if (theme == 0xffffffff)
		{
			// As an int, 0xffffffff equals -1, so opaque white cannot be requested as a plain
			// colour. If the attribute does not resolve, accentColor keeps its previous value,
			// which starts at 0xdfffffff.
			int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Podcast24821_Episode.this, attrId));
				accentColor = theme;
			}
		}
		else
			accentColor = theme;
		
		// Set up play button
		ImageView imageView = ((ImageView) findViewById(R.id.play));
		
		// Each view may be absent from the layout, so each one is checked for null.
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		// Set up pause button
		imageView = ((ImageView) findViewById(R.id.pause));
		
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		// Set up time_current
		TextView textView = ((TextView) findViewById(R.id.time_current));
		if (textView != null)
			textView.setTextColor(accentColor);
		
		// Set up status_text
		textView = ((TextView) findViewById(R.id.status_text));
		if (textView != null)
			textView.setTextColor(accentColor);
		
		// Set up time_total
		textView = ((TextView) findViewById(R.id.time_total));
		if (textView != null)
			textView.setTextColor(accentColor);
		
		// Set up track_text
		textView = ((TextView) findViewById(R.id.track_text));
		if (textView != null)
			textView.setTextColor(accentColor);
		
		// Set up date_text
		textView = ((TextView) findViewById(R.id.date_text));
		if (textView != null)
			textView.setTextColor(accentColor);
	}
	
	/**
	 * Begins playback when callback occurs 
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			startPlayback(playMode);
			
			
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24821");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Pause the current playback if the service is playing the selected track.
	 */
	private void pausePlayback()
	{
		// Pause only applies when the service holds this playlist and is on the shown track.
		// Otherwise nothing happens.
		boolean playlistActive = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
		
		if (playlistActive)
		{
			// The cache entry is marked PAUSED before the PAUSE intent is sent, so status reads
			// made before the service's broadcast already see it.
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Starts the audio service with the given intent and binds to it if not bound yet.
	 */
	private void startAudioIntent(Intent intent)
	{
		// The service is started as well as bound so that it keeps playing after onStop unbinds.
		startService(intent);
		
		// When not yet bound, syncSeekBar is left to onServiceConnected, which calls it once the
		// service exists. audioBindRequested keeps onStart from binding a second time.
		if (!serviceBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		
		syncSeekBar();
	}
	
	/**
	 * Starts playback. Remote files are played from the cache if present, streamed, or downloaded depending on the play mode.
	 */
	private void startPlayback(PlayMode playMode)
	{
		// Get the selected playlist if it is available
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hand the playlist to the service
			if (audioService != null)
			{
				// The playlist goes to the service before the PLAY intent, so TRACK_INDEX refers
				// to it. If the service is not bound yet, onServiceConnected hands it over
				// instead, unless the service is busy with another playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			// Live streams, and items that are neither asset, local nor remote, fall through with
			// no action.
			if (audioItem != null)
			{
				// Media on assets or local files
				if (audioItem.isAsset() || audioItem.isLocalFile())
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The seek bar position becomes the start point and is also stored as cached
					// progress. For example, a bar at 95000 starts playback 95 seconds in.
					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					
					if (audioCacheService != null)
						audioCacheService.setProgress(audioItem.uri, seekPosition);
					
					updateStatusText(CacheItem.CacheStatus.PLAYING);
					
					startAudioIntent(intent);
				}
				// Media on remote server
				else if (!audioItem.isLiveStream() && audioItem.isRemote())
				{
					if (audioCacheService != null)
					{
						// Play from the local cache if file exists
						if (audioCacheService.hasLocalFile(audioItem.uri))
						{
							// A cached copy is played locally whatever the play mode is.
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							
							audioCacheService.setProgress(audioItem.uri, seekPosition);
							
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							
							// STREAMING is still shown if the service is already streaming this
							// same file, even though a local copy now exists.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								status = CacheItem.CacheStatus.STREAMING;
							
							updateStatusText(status);
							
							startAudioIntent(intent);
						}
						else
						{
							// STREAM mode plays straight from the remote URI. Any other mode
							// downloads first.
							if (playMode == PlayMode.STREAM)
							{
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
								
								audioCacheService.setProgress(audioItem.uri, seekPosition);
								
								CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
								
								// Conversely, PLAYING is shown when the service already plays this
								// file from the cache.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
									status = CacheItem.CacheStatus.PLAYING;
								
								updateStatusText(status);
								
								startAudioIntent(intent);
							}
							// Download and play
							else
							{
								// Can download?
								if (canDownload(audioItem.uri))
								{
									String fileUri = audioItem.uri;
									// A null or empty URI is skipped without any message.
									if (fileUri != null && fileUri.length() > 0)
									{
										// External storage must be available for the download
										if (StorageUtils.isExternalStorageAvailable())
										{	
											// Progress is stored before the download starts, so
											// the bar position is kept with the cache entry.
											audioCacheService.setProgress(audioItem.uri, getSeekPosition());
											// A false result from startDownload is reported only
											// through this toast.
											if (!audioCacheService.startDownload(fileUri, true))
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										// Display message and stop processing
										else
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}       
	}
	
	/**
	 * Updates the control buttons as necessary.
	 */
	private void updateControlButtons(boolean playing)
	{
		// Fetch action buttons if necessary
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		// Assign callback
		if (buttonsView != null)
			buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Set the header colors and the theme color of the controls.
	 */
	@Override
	protected final void applyThemeColors(int headerBg, int theme)
	{
		// -1 keeps the current header backgrounds, and only the control colours are applied.
		if (headerBg != -1)
		{
			headerColor = headerBg;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			
			if (musicControls != null)
				musicControls.setBackgroundColor(headerColor);
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(headerColor);
		}
		
		// Set up theme colors
		applyColorTheme(theme);
	}
	
	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}
	
	/**
	 * Return the activity classes.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Return the screen name
	 */
	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}
	
	/**
	 * Return the title of the activity
	 */
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24821_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return adPolicy.isAllowed(this, "none");
	}
	
	/**
	 * Set the content area view
	 */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Load the ad
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));	
	}
	
	/**
	 * Finish up on back pressed.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		
		super.onBackPressed();
	}
	
	/**
	 * Handle selection for the context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		
		// The ids 11 to 19 are the ones onCreateContextMenu adds with addMenuItem, and the two
		// must stay in step.
		switch (item.getItemId())
		{   
			// Download and play
			case 11:
			{
				if (playlist != null)
				{
					AudioItem dlAudioItem = playlist.getItem(trackIndex);
					// A fresh request code keeps this PendingIntent distinct from earlier ones,
					// because PendingIntents that differ only in their extras are treated as the
					// same.
					if (dlAudioItem != null)
					{
						// Generate a unique request code for this autoplay operation 
						int requestCode = RequestCodes.next();
						
						// Create a pending intent used to play when the download is done
						PendingIntent playbackIntent = Podcast24821.playPendingIntent(this, playlist, trackIndex, dlAudioItem.title, requestCode);
						
						// Without a bound cache service, the request goes as a DOWNLOAD intent
						// carrying the same URI, autoplay flag and PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playbackIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playbackIntent);
							startService(downloadIntent);
						}
						
						break;
					}
				}
				
				return true;
			}
			
			// Download
			case 12:
			{
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUri(), false);
					return true;
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
					
					return true;
				}
			}
			
			// Cancel download
			case 13:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				
				return true;
			}
			
			// Stream
			case 14:
				startPlayback(PlayMode.STREAM);
				break;
			
			// Play with the default play mode
			case 15:
				startPlayback(playMode);
				break;
			
			// Pause
			case 16:
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			
			// Stop
			case 17:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				
				return true;
			
			// Rewind
			case 18:
				// isPlaylistActive guarantees that audioService is non-null for seekTo.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						
						// The stored progress is reset as well, otherwise syncSeekBar would
						// restore the old position from the cache.
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					
					// The bar only mirrors the service position when the shown track is the one
					// playing.
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				return true;
			
			// Delete
			case 19:
			{
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentFileUri());
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				
				return true;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		
		// Reached only from case 11 when an item exists, and from cases 14 and 15. Every other
		// case returns earlier.
		Analytics.logEvent(getActivityType(), "Play", "Podcast24821");
		
		return true;
	}
	
	/**
	 * On create.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set title by resource identifier
		setActivityTitle(R.string.Podcast24821_activity_title);
		
		// Add the music header controls 
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// NO_ID lets the inflated layout keep its own root id instead of taking the stub's id.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View mediaView = stub.inflate();
			
			// Remove if inflate failed
			if (mediaView == null)
				stub.setVisibility(View.GONE);
		}
		
		// Get play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		// A long press on play, pause or the button area opens the menu built in
		// onCreateContextMenu.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		// Get pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// Get buttons
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// Get the index of the Podcast24821 activity
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, Podcast24821.class.getName());
		
		// Check if we are being restored from a saved state
		if (savedInstanceState != null)
		{
			// Selected track
			trackIndex = savedInstanceState.getInt("Track");
			// The "Track" key is written in onSaveInstanceState. If there is no playlist yet,
			// onStart shows the track once it has one.
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		// Playlist could have been set by activity
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast24821_PlaylistManager.getCurrentPlaylist();
				
				showTrack(track);
			}
		}
		
		// Set up the ad layout
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Set volume control appropriate to the audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Apply theme color
		applyColorTheme(0xffffffff);
	}
	
	/**
	 * Create the context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Build a context menu depending on circumstances
		if (audioCacheService != null && playlist != null)
		{
			// Three cases follow: a remote file with no local copy, no audio service, and
			// everything else.
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			// Remote file not cached yet
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUri()))
			{
				// Download options allowed?
				if (downloadsEnabled && canDownload(getCurrentFileUri()))
				{
					// Download options need downloadsEnabled and a cache status other than QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING.
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				
				// Stream menu item, unless the item is already streaming, downloading or in use
				String currentFileUri = getCurrentFileUri();
				CacheItem.CacheStatus status;
				boolean canStream;
				// Stream is offered only while the entry is in none of the five listed states, so
				// an active stream, download or playback gets no second stream entry.
				if (audioCacheService != null && (status = audioCacheService.getStatus(currentFileUri)) != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED)
					canStream = true;
				else
					canStream = false;
				
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream); 
				
				// Pause action
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				// Stop action
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				
				// Pause action
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				// Stop action
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			
			// Rewind only appears once the bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			
			// Delete
			if (audioCacheService.hasLocalFile(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Create the options menu, which is specified in XML.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Set up menu variables to affect later
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		// The items are kept so that onPrepareOptionsMenu and updateMenuItems can show or hide
		// them later.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Enable share
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					// Set the item to a share icon
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
	 * Called when activity is destroyed.
	 */
	@Override 
	public void onDestroy()
	{ 
		blinker.stop();
		// Destroy super activity
		super.onDestroy();
	}
	
	/**
	 * We may receive a new intent from a notification. Set the new intent and
	 * then take the current playlist. If a track index is supplied, select the track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes the new TRACK_INDEX visible to getIntent in onStart.
			setIntent(intent);
			
			Playlist newPlaylist = Podcast24821_PlaylistManager.getCurrentPlaylist();
			
			// A null from the playlist manager keeps the current playlist.
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			
			// Only show track if valid is specified
			if (track != -1)
				showTrack(track);
		}
	}
	
	/**
	 * Take action for an item in the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		// Only share breaks out to the startActivity call below. All other cases return on their
		// own.
		switch (item.getItemId())
		{    
			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			}
			
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						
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
				
			case R.id.download:
			{
				if (audioCacheService != null)
				{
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
			}
				
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				
				return true;
			}
			
			case R.id.delete:
			{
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
			}
			
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					
					// -1 means the playlist has no current track.
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
						return true;
					}
					else
					{
						Toast.makeText(Podcast24821_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else
					Toast.makeText(Podcast24821_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				return true;
			}
			    
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				
				return true;
			}
			
			case R.id.share:
			{
				// Example: title "Ep 3", artist "A", album "B" and no date give "Ep 3 (A, B) "
				// followed by the file URI. With no playlist, the text stays the activity title.
				String subject = "";
				String text = getTitle().toString(); 
				
				if (playlist != null)
				{                                   
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{	
						String audioTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						
						// Empty strings count as missing, the same as null.
						boolean artistValid = (artist != null && artist.length() > 0);
						boolean albumValid = (album != null && album.length() > 0);
						boolean dateValid = (date != null && date.length() > 0);
						
						// Add parenthetical
						if (artistValid || albumValid || dateValid)
						{
							audioTitle += " (";
							
							if (artistValid)
							{
								audioTitle += artist;
								
								if (albumValid)
									audioTitle += ", " + album;
								
								Date savedDate;
								
								if (dateValid)
								{
									savedDate = DateParser.parse(date);
									
									if (savedDate != null)
										audioTitle += ", " + DateUtils.formatDateTime(this, savedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else
							{
								if (albumValid)
								{
									audioTitle += album;
									
									Date savedDate;
									
									if (dateValid)
									{
										savedDate = DateParser.parse(date);
										
										if (savedDate != null)
											audioTitle += ", " + DateUtils.formatDateTime(this, savedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							
							if (dateValid && !artistValid && !albumValid)
							{
								Date d = DateParser.parse(date);
								
								if (d != null)
								{
									audioTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							
							audioTitle += ")";
						}
						
						audioTitle += " ";
						
						subject = audioTitle + audioItem.uri;
					}
					
					text = subject;
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// listening_to receives the text as its format argument.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				
				break;
			}
			
			default:
				return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
		return true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Get the menu ready for use.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			// Go to current track is offered only when the service holds this playlist and the
			// playlist's current track is set and differs from the shown one.
			if (playlist != null && audioService != null)
			{
				boolean playlistActive = playlist.matches(audioService.getPlaylist());
				int playlistCurrentTrack = playlist.getCurrentIndex();
				
				gotoCurrentTrackItem.setVisible(playlistActive && playlistCurrentTrack != -1 && playlistCurrentTrack != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}
		
		// Handle changes to Download, Cancel Download, and Delete menu items
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String currentFileUri = getCurrentFileUri();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel only apply to remote items that have no local copy yet.
			boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.hasLocalFile(currentFileUri));
			
			// Download menu item
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(currentFileUri));
			
			// Cancel download menu item
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileUri));
			
			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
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
	protected void onRestoreInstanceState(Bundle state) 
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override 
	public void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * Saves the selected track.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// Read back under the same key in onCreate. A value of -1 is saved when no track is shown.
		state.putInt("Track", trackIndex);
	}

	/**
	 * The activity is in the process of starting. We try to get a hold of a playlist, bind to the services, and register
	 * receivers for service events that we will be interested in while the activity is running.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Track priority is the track already shown, then TRACK_INDEX from the current intent. -1
		// shows nothing new.
		int track = trackIndex;
		
		// We could have been in the background - try to get the same playlist
		if (playlist == null)
			playlist = Podcast24821_PlaylistManager.getCurrentPlaylist();

		// Try to load the current track, as we could be reloading
		if (playlist != null)
		{
			// Loading into a certain track?
			if (trackIndex != -1)
				track = trackIndex;
			else
			{
				Intent intent = getIntent();
				if (intent != null)
					track = intent.getIntExtra("TRACK_INDEX", -1);
			}
			
			if (track != -1)
			{
				showTrack(track);
			}
		}
		
		// Get any play mode setting that might have been set recently
		playMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to the audio service
		if (!serviceBound && !audioBindRequested)
		{
			// The flag blocks a second bindService before onServiceConnected, and onStop clears
			// it. The audio service is only bound here, and startAudioIntent starts it when
			// playback begins.
			audioBindRequested = true;
			
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started as well as bound, so it is not destroyed when this activity
        // unbinds in onStop.
        if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
			// Start and bind the cache service
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT asks for the service to be kept at this activity's process importance
			// while bound.
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// Always consult local cache
			audioCacheService.selectCache("audio_cache.dat");
			
			// Pick up any unused cache information from the last session
			audioCacheService.loadAndMerge("Podcast24821_cache.dat");
		}
		
		// Start the service broadcast receiver if needed
		if (audioServiceReceiver == null)
		{
			// Dynamically register for the update broadcast
	        IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    // These are local broadcasts within this process. Each receiver is registered once per
		    // start, and onStop unregisters and nulls it so the next onStart registers again.
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		// File downloader broadcasts
		if (fileDownloaderReceiver == null)
		{
			// Dynamically register for the update broadcast
	        IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    fileDownloaderReceiver = new FileDownloaderReceiver();
		    if (fileDownloaderReceiver != null)
		    	localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
        
        // Cache status broadcast
        if (audioCacheReceiver == null)
        {
        	// Dynamically register for the update broadcast
	        IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
	        filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
	        filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null)
	        	localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		
		// This also runs before the service is bound, and onServiceConnected calls it again once
		// the service is available.
		syncSeekBar();
	}
	
	/**
	 * Called once the activity is no longer visible. Saves the cache, unbinds from the services and
	 * unregisters the receivers.
	 */
	@Override 
	public void onStop()
	{ 
		super.onStop();
		
		// The save is requested before the unbinding below, while audioCacheService is still set.
		// It is null if the cache service was never bound.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbind from the audio status service
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing the request flags lets the next onStart bind again.
			audioBindRequested = false;
			audioService = null;
		}
		
		// Unbind from the audio cache service
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		// Unregister as a receiver of the service
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister as a receiver of the file downloader
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		// Unregister as a receiver of the audio cache service
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The view references are dropped, so the next use looks them up again.
		statusText = null;
		seekBar = null;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Utility methods, update controller, etc.
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Adds a menu item with a given identifier and title unless the menu
	 * already has one with that identifier.
	 */
	private static void addMenuItem (ContextMenu menu, int id, int titleId)
	{
		// An id that is already in the menu is not added again.
		MenuItem item = menu.findItem(id);
		
		if (item == null)
			menu.add(0, id, 0, titleId);
	}
	
	/** 
	 * Set the status text to a given value 
	 */
	private void setStatusText(String line)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(line);
	}
	
	/**
	 * Init cache status
	 */
	private void updateCacheStatus(String fileUri)
	{
		if (audioCacheService != null)
			updateStatusText(audioCacheService.getStatus(fileUri));
	}
	
	/**
	 * Update status text by cache status; stopped and ready show no text
	 */
	private void updateStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			// STOPPED and READY clear the label instead of showing a word.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				setStatusText("");
			else
				setStatusText(status.getLabel(this));
		}
	}
	
	/**
	 * Update the progress bar and time label based on data from the cache service.
	 */
	private void updateProgressFromCache(String fileUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileUri);
			
			// A stored progress of 0 or less resets the bar to the start.
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else
			{
				resetProgress();
			}
		}
	}
	
	/**
	 * Sets total time label
	 */
	private void setTotalTimeText(String value)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView) findViewById(R.id.time_total);
		
		if (timeTotalText != null)
			timeTotalText.setText(value);
	}
	
	/** 
	 * Sets the current time label 
	 */
	private void setCurrentTimeText(String value)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		
		if (timeCurrentText != null)
			timeCurrentText.setText(value);
	}
	
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * Get the current track, then load it into the seek bar.
	 */
	private void syncSeekBar()
	{
		// The view is always looked up again, since onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null)
		{
			boolean playlistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
			boolean currentTrack = (playlistActive && audioService.trackIndex == trackIndex);
			
			// Sync seek bar to audio player
			if (audioService.isPrepared() && currentTrack)
			{
				// The maximum and the progress share one unit with formatMillis, so getDuration is
				// taken as milliseconds.
				seekBar.setMax(audioService.getDuration());
				
				int currentPosition = audioService.getPosition();
				
				// Sync current position
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				// Sync total time
				int totalTime = audioService.getDuration();
				setTotalTimeText((totalTime > 0) ? TimeFormatter.format(totalTime) : "0:00");
				
				// Start time-updates if playing as well
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);   
			}
			else
			{
				// When this track is not playing, the bar shows the progress stored in the cache
				// for the shown file, or 0.
				AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				
				// Not playing, sync to cached progress value
				if (audioCacheService != null && audioItem != null)
				{
					int progress = audioCacheService.getProgress(audioItem.uri);
					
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
				else
					seekBar.setProgress(0);
			}
			
			// Supply behavior when user moves the seek bar themselves
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Only drags by the user seek or store progress. The setProgress calls elsewhere
				// pass fromUser as false, so they never feed back into the service.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Update audio player progress position
					if (fromUser && audioService != null)
					{
						boolean playlistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
						// Dragging a track that is not playing still moves the label and stores
						// the position, so a later play starts from there.
						boolean currentTrack = (playlistActive && audioService.trackIndex == trackIndex);
						
						// Modify progress
						if (currentTrack)
							audioService.seekTo(progress);
						
						// Update local text field
						setCurrentTimeText(TimeFormatter.format(progress));
						
						// Synchronize progress if needed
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
			
			// Control buttons
			updateControlButtons(audioService.isPlaying() && currentTrack);
		}
	}
	
	/**
	 * Returns whether the service holds this playlist.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			return true;
		else
			return false;
	}
	
	/**
	 * Is the playlist's current track the selected one?
	 */
	private boolean isCurrentTrack()
	{
		if (playlist != null && playlist.getCurrentIndex() == trackIndex)
			return true;
		else
			return false;
	}
	
	/**
	 * Is the service on the selected track of this playlist? 
	 */
	private boolean isPlayingCurrentTrack()
	{
		if (audioService == null)
			return false;
		
		// Check if we are playing our current item
		boolean playlistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
		boolean currentTrack = (playlistActive && audioService.trackIndex == trackIndex);
		
		return currentTrack;
	}
	
	/** 
	 * Get the seek position 
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}
	
	/**
	 * Get the currently selected file.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			if (audioItem != null)
				return audioItem.uri;
		}
		
		// An empty string, never null, stands for no selected item. isCurrentFile and the
		// receivers reject empty URIs, so it never matches a broadcast.
		return "";
	}
	
	/**
	 * Have we a proper state to download the given item? Ensure that the cache
	 * service exists, and that the item is in the right state to download.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		
		// Other states, such as PAUSED, STREAMING or ERROR, still allow a download.
		return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
	}
	
	/**
	 * Get the status of an item referenced by name.
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(uri);
		else
			return CacheItem.CacheStatus.NONE;
	}
	
	/** 
	 * Is the URI queued and/or downloading? 
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Is the URI downloading? 
	 */
	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		return (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Is the given URI the currently selected file?
	 */
	private boolean isCurrentFile(String uri)
	{
		String currentFile = getCurrentFileUri();
		
		if (uri != null && uri.length() > 0 && uri.equals(currentFile))
			return true;
		else
			return false;
	}
	
	/**
	 * Start blinking the current time label
	 */
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}
	
	/**
	 * Stop blinking the current time label and leave it visible
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentText != null)
		{
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set all the menu items based on state and availability of data.
	 */
	private void updateMenuItems ()
	{
		// supportInvalidateOptionsMenu only runs when some visibility actually changed, so
		// frequent progress broadcasts don't keep rebuilding the menu.
		boolean changed = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String currentFileUri = getCurrentFileUri();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.hasLocalFile(currentFileUri));
			
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = (isDownloadable && canDownload(currentFileUri));
				
				if (visible != newVisible)
				{
					changed = true;
					downloadItem.setVisible(newVisible);
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = (isDownloadable && isDownloading(currentFileUri));
				
				if (visible != newVisible)
				{
					changed = true;
					cancelDownloadItem.setVisible(newVisible);
				}
			}
			
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = (audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
				
				if (visible != newVisible)
				{
					changed = true;
					deleteItem.setVisible(newVisible);
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{ 
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		if (changed)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Select a given track
	 */
	private void showTrack(int newTrack)
	{
		String trackText;
		
		// Make sure we have a playlist
		if (playlist == null)
			return;
		
		// Make sure we have a valid track from this 
		AudioItem audioItem = playlist.getItem(newTrack);
		// An index with no item leaves trackIndex and the screen unchanged.
		if (audioItem == null)
			return;
		
		trackIndex = newTrack;
		
		String title = audioItem.title;
		String description = audioItem.description;
		String date = "";
		
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			// Convert date to relative time
			Date d = DateParser.parse(audioItem.date);
			final Date now = new Date();
			
			// A date that parses is shown relative to now at minute resolution. One that does not
			// parse is shown as stored.
			if (d != null)
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = audioItem.date;
		}
		
		// New title
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);
		
		// Set up playlist track #
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// trackIndex is 0-based, so index 0 of 5 items passes 1 and 5 to x_of_y.
			int count = (trackIndex + 1);
			int total = playlist.size();
			trackText = getString(R.string.x_of_y, count, total);
			
			if (textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		
		// Spit out the date
		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		
		// Set the description
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
			textView.setText((description == null) ? getString(R.string.no_description) : description);
		
		// Audio file information
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		
		// Show this area if we have artist information
		String artistInformation = "";
		if (artistInformation.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			
			if (artistText != null)
			{
				artistText.setText(artistInformation);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		// Hide these elements if we have no artist information
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		String fileUri = audioItem.uri;
		
		// Determine heading based on cache status
		updateCacheStatus(fileUri);
		
		// The download bar is hidden unless this file is downloading, and progress broadcasts show
		// it again.
		if (getCacheStatus(fileUri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		if (audioItem.duration > 0)
		{
			// duration is in seconds, while the bar works in milliseconds: 90 s gives a maximum of
			// 90000.
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
			
			// The seek bar works in milliseconds
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}
		updateProgressFromCache(fileUri);
		
		// Go to track might appear different
		updateGotoTrackItem();
		
		updateMenuItems();
		
		updatePlaybackUi();
		
		
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}
	
	/**
	 * Clear the progress bar and reset the associated text labels.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
	}
	
	/** 
	 * Hide the Download Progress bar from view 
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Update the "Go to current track" item on the menu, based on current state.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			// Shown only while the service holds this playlist and its current track differs from
			// the shown one.
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			
			if (visible != newVisible)
			{
				gotoCurrentTrackItem.setVisible(newVisible);
				
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Update the interface for playback if needed.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			// Update the controls
			updateControlButtons(audioService.isPlaying());
			
			// This state handling matches STATE_CHANGED in AudioServiceReceiver, and the two
			// should be kept in step.
			AudioService.PlaybackState state = audioService.getState();
			
			// Use the appropriate cache status method for the state we are in
			CacheItem.CacheStatus status = null;
			
			// Playing
			if (state == AudioService.PlaybackState.Playing)
			{
				syncSeekBar();
				stopBlinking();
				
				status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
			}
			// Paused
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				
				// Paused shows PAUSED whatever the cache reports.
				status = CacheItem.CacheStatus.PAUSED;
			}
			// Stopped
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				
				status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
			}
			// Audio preparing
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						// Not cached? Show buffering message
						if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)))
							setStatusText(getString(R.string.buffering));
					}
				}
				
				// Preparing returns before updateStatusText, so the buffering text, if set, is not
				// overwritten.
				return;
			}
			// Other states
			else
				return;
			
			updateStatusText(status);
		}
	}
	
	/**
	 * Receives playback updates from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String stateBroadcast = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				// The default 0 never equals 2, so a broadcast without PLAYER_TYPE is treated as
				// coming from another player.
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem playingItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				// Make sure the audio item is the expected one
				if (playerType == 2 && playlist != null && playingItem != null && playlist.getCurrentIndex() == trackIndex && playingItem.isSameAs(playlist.getCurrentItem()))
				{
					// stateBroadcast must be the name of a PlaybackState constant, since valueOf
					// throws for any other string, including null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateBroadcast);
					
					// Disable or enable controls
					boolean playing = (state == AudioService.PlaybackState.Playing);
					updateControlButtons(playing);
					
					// Get status of current item
					CacheItem.CacheStatus status = null;
					
					// Playing
					if (state == AudioService.PlaybackState.Playing)
					{
						syncSeekBar();
						stopBlinking();
						
						status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
					}
					// Paused
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						
						status = CacheItem.CacheStatus.PAUSED;
					}
					// Stopped
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						
						status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
					}
					// Audio preparing
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							
							if (audioItem != null)
							{
								// Not cached? Show buffering message
								if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)))
									setStatusText(getString(R.string.buffering));
							}
						}
						
						return;
					}
					// Other states
					else
						return;
					
					updateStatusText(status);
					
					if (AudioService.PlaybackState.valueOf(stateBroadcast) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
					
					return;
				}
				// Broadcast for another item
				else
				{
					// A state change for another player, track or item resets this screen to idle
					// controls with no blinking.
					resetProgress();
					updateControlButtons(false);
					stopBlinking();
					
					return;
				}
			}
			// Sync music progress updates
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				
				// Not updating correct page
				if (!isCurrentFile(fileUri))
					return;
				
				// The position also goes into the cache, so it outlasts this screen.
				int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
				
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				
				if (audioCacheService != null)
					audioCacheService.setProgress(fileUri, seekPosition);
			}
			// Now playing text changes are not shown
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			// Update track text
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// showTrack leaves the screen unchanged when the index has no item.
				int receivedTrack = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				
				// Update if needed
				if (receivedTrack != trackIndex && isPlaylistActive())
					showTrack(receivedTrack);
			}
			// Error delivered by audio service
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Update info about bytes downloaded
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					long bytesRead = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					
					// totalBytes 0 means the size is unknown. Only the byte count is then shown,
					// and the bar is not touched.
					if (totalBytes > 0)
					{
						// Update text status
						setStatusText(TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both values are scaled the same way, because ProgressBar takes int
						// values while the byte counts are long.
						int progress = TimeFormatter.toProgressUnits(bytesRead);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						
						// Show download progress bar
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							// Once progress reaches max, the bar is hidden.
							downloadProgress.setProgress(progress);
							
							// Hide the download progress bar when we are completely downloaded
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusText(TimeFormatter.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
					
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Receives updates from the cache service, most interestingly, notifications that a track
	 * has finished downloading.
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
				
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24821_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				// Download started for the selected audio item
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
					updateMenuItems();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				// Download completed to the file or cache in question
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Hide progress bar when done
					hideDownloadProgress();
					
					// Update menu
					updateMenuItems();
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
					
				    if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// -1 stands for no audio service on this track. In that case only the
						// status changes and the stored progress is kept.
						int progress = -1;
						if (isPlayingCurrentTrack())
							progress = audioService.getPosition();
						
						if (progress != -1)
							audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
		    }
		    else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
		    	
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
		    	{
		    		setStatusText(context.getString(R.string.status_deleted));
		    		
		    		// After 4500 ms, the deleted text gives way to the playing, paused or cached
		    		// status, whichever applies at that moment.
		    		if (handler != null)
		    		{
		    			// Restore the regular status text after a while
		    			handler.postDelayed(new Runnable()
		    			{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheItem.CacheStatus.PAUSED);
									else if (audioCacheService != null)
										updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
								}
								else if (audioCacheService != null)
									updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
								
								updateMenuItems();
							}
		    			}, 4500);
		    		}
		    		
		    		Toast.makeText(Podcast24821_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		    	}
		    }
		    else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				// Download cancelled for the file in question
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
		    }
		    else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
		        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				// Error for the file in question
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					
					if (message != null && message.length() > 0)
						setStatusText(context.getString(R.string.error_message, message));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);
					
					updateMenuItems();
				}
			}
		    else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					
					if (status != null)
					{
						// status must be a CacheStatus constant name, since valueOf throws
						// otherwise.
						CacheItem.CacheStatus statusType = CacheItem.CacheStatus.valueOf(status);
						
						updateStatusText(statusType);
						updateMenuItems();
					}
				}
			}
		}
	}
}
