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

public class Podcast39494_Episode extends AndromoActivity
{
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_AUTOPLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	// Show "download" and "cancel download"? [true - yes, false - no]
	private static boolean downloadsEnabled = true;
	
	private static AndromoActivity.AdGate			adChecker = new AndromoActivity.AdGate();
	
	// Playback mode
	private PlayMode playbackMode = PlayMode.STREAM;
	
	// Tint color
	private int tintColor = 0xdfffffff;

	// View elements
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private View buttonsView;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean audioBound;
	private boolean audioBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean timeBlinkVisible;
	
	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	// The playlist currently displayed
	private Playlist playlist;

	// Id of this podcast activity
	int storedId = -1;

	// The track index in the playlist currently displayed
	private int trackIndex = -1;
	
	// Header color
	private int headerColor;

	// Reference to audio service and receiver
	private AudioService audioService;
	private AudioCacheService audioCache;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Option to show share button
	private boolean showShare = true;

	private final Handler handler = new Handler();
	
	/**
	 * A headerColor of -1 leaves the header backgrounds untouched. The icon tint is applied either
	 * way.
	 */
	@Override
	protected final void applyThemeColors(int headerColor, int iconTint)
	{
		// Update header color (only if specified)
		if (headerColor != -1)
		{
			this.headerColor = headerColor;
			
			// Set header background
			LinearLayout lineartLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (lineartLayout != null)
				lineartLayout.setBackgroundColor(this.headerColor);
			
			// Set episode header background
			LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null)
				episodeHeaderLayout.setBackgroundColor(headerColor);
		}
		
		// Update icon tint
		applyTint(iconTint);	
	}
	
	// Handle play button clicks
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			playItem(playbackMode);

			
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39494");
		}
	};
	private PlayClickListener playClickListener = new PlayClickListener();

	// Handle pause button clicks
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get AudioService reference
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// If the binder yields no service, the method returns before audioBound is set.
			if (audioService == null)
				return;

			// Set flag
			audioBound = true;
			
			// Update UI
			setupSeekBar();
			
			// Check we have a playlist
			if (playlist != null)
			{
				// Get current playlist from service
				Playlist servicePlaylist = audioService.getPlaylist();

				// Check we can play
				boolean playPlaylist = false;
				// Takes over the service only when its playlist is empty, or when the service is
				// not preparing, playing or paused on some other playlist. If the service holds
				// the same playlist, this page adopts the service's instance so its current index
				// and state are shared.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
					playPlaylist = true;
				else if (playlist.isSamePlaylist(servicePlaylist))
					playlist = servicePlaylist;
				else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
					playPlaylist = true;
				
				// Replace service playlist if we we can
				if (playPlaylist)
				{
					audioService.setPlaylist(playlist);
					// Player type 2 marks playback started from this page. STATE_CHANGED
					// broadcasts with any other PLAYER_TYPE reset the controls instead of updating
					// them.
					audioService.playerType = 2;
				}
				
				// Update menu items
				supportInvalidateOptionsMenu();				
				
				// Does this page and the audio service activity relate to the same playlist?
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					// Check if paused
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						// Is this the file we are paused at?
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
			}
			else
			{
				// Get current playlist from service
				Playlist servicePlaylist = audioService.getPlaylist();

				// Does the current service playlist relate to this page?
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String ownClassName = Podcast39494_Episode.this.getClass().getName();
						// With no playlist yet, the page attaches to the service's playlist only
						// if it was started by player type 2 and names this class, either exactly
						// or by a tag contained in the class name.
						if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.ownerName))
						{
							// Use service playlist
							playlist = servicePlaylist;

							// Display track details
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Clear flag
			audioBound = false;
			
			// Remove reference to AudioService
			audioService = null;
		}
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get AudioCacheService reference
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			
			// Set bound flag
			cacheBound = true;
			
			if (audioCache != null)
			{
				// Select persistent cache
				audioCache.selectCache("audio_cache.dat");
				
				// Load podcast cache
				audioCache.loadAndMerge("Podcast39494_cache.dat");
				
				if (playlist != null)
				{
					// Get current track from playlist
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Refresh download status
						refreshCacheStatus(audioItem.uri);
						
						// Restore download progress (only if we are not actively playing)
						boolean restoreProgress = true;
						if (audioService != null)
						{
							Playlist audioPlaylist = audioService.getPlaylist();
							// When the service is on this same track, the live position from the
							// service owns the seek bar, so the saved progress is not written over
							// it.
							if (playlist.isSamePlaylist(audioPlaylist) && audioService.trackIndex == trackIndex)
								restoreProgress = false;
						}
						
						if (restoreProgress)
							// Restore previous progress
							restoreProgress(audioItem.uri);
					}
					
					// Update menu items
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Clear flag
			cacheBound = false;
						
			// Remove reference to AudioCacheService
			audioCache = null;
		}
	};
	
	// Handle file download notifications
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get action
			String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Get the from URI
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Empty or null URIs are rejected before the comparison, so a page with no current
				// track never matches a download.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Obtain the latest progress and display
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown. Only the byte count downloaded so
					// far is shown, and the bar is not touched.
					if (totalBytes > 0)
					{
						// Update status message to show download progress
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Show and update progress
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						// Both byte counts are converted by the same function so max and progress
						// stay on one scale.
						int total = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar disappears once progress reaches the total, even before a
							// DOWNLOADED broadcast arrives.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Update status message to show download progress
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// Update menu items
					updateMenuItems();					
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Get the from URI
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Update cache state
					setStatusState(CacheItem.CacheStatus.CANCELLED);

					// Hide progress
					hideDownloadProgress();

					// Update menu items
					updateMenuItems();					
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Get the from URI
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Get the error message
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						// Show error message
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						// Update cache state
						setStatusState(CacheItem.CacheStatus.ERROR);

					// Hide progress
					hideDownloadProgress();
					
					// Update menu items
					updateMenuItems();
				}
			}
		}
	}

	// Handle audio service notifications
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		  String action = intent.getAction();
		  
		  // The STATE extra must be an exact PlaybackState name. valueOf throws on an unknown name
		  // or a null.
		  if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
		  {
			  // Get playback state
			  String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
			  
			  // Get the player type
			  int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
			  
			  // Get the current item
			  AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
			  
			  // If not streaming or does not relate to this audio playlist use default reset state
			  if (playerType != 2 ||
					  playlist == null ||
					  audioItem == null ||
					  playlist.getCurrentIndex() != trackIndex ||
					  !audioItem.isSameAs(playlist.getCurrentItem()))
			  {
				  // Reset controls
				  resetSeekBar();
				  // Reached when the broadcast is not from player type 2, or does not concern the
				  // track this page shows. The controls then go back to their idle look.
				  setPlayPauseState(false);
				  startBlinking();
				  return;
			  }
			  
			  // Check player state
			  AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
			  
			  // Update state of play / pause buttons
			  setPlayPauseState(audioState == AudioService.PlaybackState.Playing);
			  
			  // Update status state for current track
			  CacheItem.CacheStatus status;
			  if (audioState == AudioService.PlaybackState.Playing)
			  {
				  // Configure seek bar
				  setupSeekBar();	
				  
				  // The cache status wins over PLAYING when one exists. For example, a DOWNLOADING
				  // entry stays on screen while the file plays.
				  startBlinking();
				  
				  // Set state to case of playing
				  status = stateOrDefault(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
			  }
			  else if (audioState == AudioService.PlaybackState.Paused)
			  {
				  stopBlinking();
				  
				  // Set state to case of paused
				  status = CacheItem.CacheStatus.PAUSED;
			  }
			  else if (audioState == AudioService.PlaybackState.Stopped)
			  {
				  // Reset seek bar
				  resetSeekBar();

				  startBlinking();

				  // Set state to case of stopped
				  status = stateOrDefault(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
			  }
			  else
			  {
				  // Preparing, and any other state, returns here without calling setStatusState. A
				  // "buffering" message set here therefore survives until the next state change.
				  if (audioState == AudioService.PlaybackState.Preparing)
				  {
					  startBlinking();

					  // Is it the current item?
					  if (playlist != null)
					  {
						// Check item preparing
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							// Check if we are streaming
							if (currentItem.isRemote() && (audioCache == null || !audioCache.isCached(currentItem.uri)))
								// Set status to buffering
								setStatusMessage(getString(R.string.buffering));
						}
					  }
				  }
				  
				  // Done
				  return;
			  }
				
			  // Set the status
			  setStatusState(status);
			  
			  // Update goto button if we have started playing
			  if (audioState == AudioService.PlaybackState.Playing)
				updateGotoTrackItem();
		  }
		  else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
		  {
			// Get the file
			String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
			// POSITION_CHANGED is matched on the file URL, not the track index, so positions for
			// other files are ignored. The position is in milliseconds.
			if (isCurrentFile(file))
			{
				// Read the seek position
				int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

				// Update progress indicator
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				
				// Update current track progress
				if (audioCache != null)
					audioCache.setProgress(file, seekPosition);
			}
		  }
		  else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
		  {
			  // Read the track index
			  int ti = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
			  // Redraws only when the service moved to a different index, which avoids re-running
			  // showTrack and its analytics event for the same track.
			  if (isPlayingThisPlaylist() && ti != trackIndex)
				  // Display the corresponding track
				  showTrack(ti);
		  }
		  else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
		  {
				// Show error state
				if (audioService != null)
					setStatusState(CacheItem.CacheStatus.ERROR);
		  }
		}
	};
	
	// Handle AudioCache notifications
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get action
			String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				// Get filename
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null)
				{
					// Only the two cache files this page loads in onServiceConnected trigger a
					// menu refresh.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39494_cache.dat"))
					{
						// Refresh menu
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Get the from URI
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Update menu
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Get the from URI
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Update state
					hideDownloadProgress();
					
					// Refresh menu to get rid of "Cancel download"
					updateMenuItems();
					
					// Update cache state
					setStatusState(CacheItem.CacheStatus.DOWNLOADED);

					// seekPosition stays -1 when no audio service is on this track, or when the service
					// reports -1. In that case only the status is stored and the saved progress is
					// left as it was.
					if (fromUri != null && audioCache != null && playlist != null)
					{
						// Update status and progress
						int seekPosition = -1;
						if (isPlayingCurrentTrack())
							seekPosition = audioService.getPosition();
						if (seekPosition != -1)
							audioCache.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				// Get the from URI
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Notify the user
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// Refresh the status after a delay
					if (handler != null)
					{
						// The "deleted" message stays for 4.5 s before being replaced by the live
						// state. The runnable reads the service and cache fields when it runs, so
						// it copes with them having been cleared by onStop in the meantime.
						handler.postDelayed(
							new Runnable()
							{
								public void run()
								{
									// Check current status
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatusState(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatusState(CacheItem.CacheStatus.PAUSED);
										else if (audioCache != null)
											setStatusState(audioCache.getStatus(getCurrentFileUrl()));	
									}
									else if (audioCache != null)
										setStatusState(audioCache.getStatus(getCurrentFileUrl()));

									// Update menu items
									updateMenuItems();
								}
							}
							, 4500);
					}
					
					// The toast is shown at once, independent of the delayed status refresh above.
					Toast.makeText(Podcast39494_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Get the from URI
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Update cache state
					setStatusState(CacheItem.CacheStatus.CANCELLED);

					// Update menu items
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// Get the from URI
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Get the error message
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						// Show error message
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						// Update cache state
						setStatusState(CacheItem.CacheStatus.ERROR);

					// Update menu items
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Get the file
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl()))
				{
					// Get the status string
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					// The STATUS extra must be an exact CacheStatus name. valueOf throws
					// otherwise.
					if (statusString != null)
					{
						// Get the status
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						
						// Update status
						setStatusState(status);
						
						// Update menu items
						updateMenuItems();
					}
				}
			}
		}
	};
	
	// Blink timer
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			public void run()
			{
				// Update UI
				if (currentTimeView != null)
				{
					// Each tick shows the view if the flag is set and hides it otherwise, then
					// flips the flag. Because the flag starts false, the first tick hides the
					// time.
					currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		}
	);

	// Time updater
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Runs only while the service is playing or paused. While paused it updates once and
			// does not reschedule, so the seek bar freezes on the paused position.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isPlayingFile = false;
				// Progress is drawn only when the service is on this playlist and this track
				// index. Otherwise another track's position would show on this page.
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
					isPlayingFile = true;

				if (isPlayingFile)
				{
					// Get progress
					int position = audioService.getPosition();
					// A position of 0 or less is shown as the start, 0:00.
					if (position > 0)
					{
						// Update seek bar
						seekBar.setProgress(position);
						
						// Update time view
						setCurrentTime(TimeFormatter.format(position));	
					}
					else
					{
						// Reset seek bar
						seekBar.setProgress(0);
						
						// Update time view
						setCurrentTime("0:00");
					}						
				}
					
				// Check if we are playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	// Start and bind to a service
	private void startAndBind(Intent intent)
	{
		// Start service
		startService(intent);
		
		// Bind audio service
		if (!audioBound)
		{
			// The flag is set before bindService so onStart does not issue a second bind while
			// this one is pending.
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Configure seek bar
			setupSeekBar();
		}
	}

	/**
	 * Returns the cache status for the URL, or defaultState when there is no cache or the status
	 * is NONE. For example, NONE with default PLAYING gives PLAYING, while a DOWNLOADED entry is
	 * kept.
	 */
	private CacheItem.CacheStatus stateOrDefault(String fileUrl, CacheItem.CacheStatus defaultState)
	{
		// Get current cache status
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCache != null)
			status = audioCache.getStatus(fileUrl);
		
		// If no status then use default state
		if (status == CacheItem.CacheStatus.NONE)
			status = defaultState;
		
		return status;
	}

	/**
	 * An iconTint of -1 means "use the theme". If the theme attribute does not resolve (0), the
	 * previous tint is kept, which starts as 0xdfffffff.
	 */
	private void applyTint(int iconTint)
	{
		// Check if we need to use default tint
		if (iconTint == -1)
		{
			// Get theme-specific toolbar theme set in style
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			
			// Check if set
			if (toolbarTheme != 0)
			{
				// Get tint colour for the toolbar theme
				this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}				
		}
		else
			this.tintColor = iconTint;
		
		// Tint icons color
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		// SRC_IN paints the tint through the icon's own alpha, so the shape is kept and only its
		// colour changes.
		if (playIcon != null)
			playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

		// Tint text
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.tintColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(this.tintColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.tintColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(this.tintColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(this.tintColor);
	}
	
	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast39494_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return adChecker.isAllowed(this,"none");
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
		
		// Request a leaderboard ad for this page
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Get broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set toolbar title
		setActivityTitle(R.string.Podcast39494_activity_title);
		
		// Inflate controls view stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Configure inflation parameters
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated root with the id declared in its own layout rather than
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);

			// Inflate the view stub
			if (stub.inflate() == null)
				// Hide the view stub if it could not be inflated
				stub.setVisibility(View.GONE);
		}

		// Play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// The play, pause and buttons views are all registered for the context menu, so a long
		// press on any of them opens the same playback menu.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			
			// Register controls for context menu
			registerForContextMenu(playButton);
		}
		
		// Pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			
			// Register controls for context menu
			registerForContextMenu(pauseButton);
		}
		
		// Get buttons view
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			// Register controls for context menu
			registerForContextMenu(buttonsView);
		}

		// id
		if (storedId == -1)
			storedId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39494");

		// Check for restored state
		if (savedInstanceState != null)
		{
			// Restore current track
			trackIndex = savedInstanceState.getInt("Track");

			// Show track details
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Set up playlist
		if (playlist != null && trackIndex == -1)
		{
			// Get track index from intent
			Intent intent = getIntent();
			// A TRACK_INDEX extra of -1 or out of range leaves nothing displayed, because
			// showTrack ignores indexes with no item.
			if (intent != null)
			{
				// Get the track index
				int ti = intent.getIntExtra("TRACK_INDEX", -1);
				
				// Obtain a copy of the current playlist
				playlist =  Podcast39494_PlaylistManager.getCurrentPlaylist();
				
				// Show track details
				showTrack(ti);
			}
		}
		
		// Show leaderboard ad
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust music volume while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		applyTint(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The whole menu depends on the cache service. With no bound cache the menu shows only its
		// title.
		if (audioCache != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			// This branch covers a remote file that is not cached yet, so it is either streamed or
			// downloaded.
			if (currentItem != null && currentItem.isRemote() && !audioCache.isCached(getCurrentFileUrl()))
			{
				// Streaming
				if (downloadsEnabled && canStartDownload(getCurrentFileUrl()))
				{
					addMenuItem(menu, MENU_DOWNLOAD_AND_AUTOPLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl()))
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				// Check the cache record for the current file to see if we are not about to stream simultaneously with an existing player
				CacheItem.CacheStatus status;
				// Streaming is offered only when the cache record shows no other stream, download
				// or player already using this file.
				boolean canStream = false;
				if (audioCache != null)
				{
					status = audioCache.getStatus(getCurrentFileUrl());
					if (status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING &&
							status != CacheItem.CacheStatus.PAUSED)
						canStream = true;
				}
				
				// Stream
				if (canStream)
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				
				// isPlayingCurrentTrack is false whenever audioService is null, so audioService is
				// only dereferenced after it has been checked.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				// Not streaming or downloading
				if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				// The service is bound and the file is local or cached: Play is offered unless
				// this track is already playing.
				if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
			
			// Rewind appears only once the seek bar has moved off the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			
			if (audioCache.isCached(getCurrentFileUrl()))
			{
				// Cached
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	// Add a context menu item unless it is already present
	private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResourceId)
	{
		// Menu ids 11 to 19 are added at most once each, even when several branches ask for the
		// same item.
		if (menu.findItem(menuItemId) == null)
			menu.add(0, menuItemId, 0, titleResourceId);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Cases that break, rather than return, fall through to the analytics event below: stream,
		// play, and download-and-play when the track exists.
		switch (item.getItemId())
		{
		case MENU_STREAM:
			playItem(PlayMode.STREAM);
			break;
		case MENU_DOWNLOAD_AND_AUTOPLAY:
			
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Create a pending intent to auto-play the file
					int requestCode = RequestCodes.next();
					// A new request code is used so this PendingIntent does not match an earlier
					// one for the same intent, since extras are not compared.
					PendingIntent autoplayIntent = Podcast39494.createPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					
					// When the cache service is bound it is called directly. Otherwise the same
					// request is sent as a service intent, which starts the service if needed.
					if (audioCache != null)
						// Start download with auto-play
						audioCache.startDownloadWithAutoplay(getCurrentFileUrl(), false, true, autoplayIntent);
					else
					{
						// Download only
						Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
						
						// Enable auto-play and supply pending intent
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
						
						startService(downloadIntent);
					}
					break;
				}					
			}
			// Reached when there is no playlist or no item at trackIndex. Nothing is downloaded
			// and no event is tracked.
			return true;
		case MENU_DOWNLOAD:
			if (audioCache != null)
				audioCache.startDownload(getCurrentFileUrl(), false);
			else
			{
				// Start download without auto-play
				Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case MENU_CANCEL_DOWNLOAD:
			if (audioCache != null)
				// Cancel download
				audioCache.cancelDownload(getCurrentFileUrl());
			return true;
		case MENU_PLAY:
			playItem(playbackMode);
			break;
		case MENU_PAUSE:
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;
		case MENU_STOP:
			// Stop acts on the whole playlist, so it applies even when the service is on another
			// track of this playlist.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case MENU_REWIND:
			if (isPlayingThisPlaylist())
			{
				// Seek to 0
				audioService.seekTo(0);
				
				// Update current track progress
				if (audioCache != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCache.setProgress(audioItem.uri, 0);
				}
				
				// Update progress
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case MENU_DELETE:
			if (audioCache != null)
				// Delete specified item
				audioCache.deleteItem(getCurrentFileUrl());
			else
			{
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		Analytics.logEvent("Podcast Episode", "Play", "Podcast39494");
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate menu
		MenuInflater inflater = getMenuInflater();
		// The download, cancel and delete items are kept in fields so updateMenuItems can change
		// their visibility later without a new menu.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Get goto track item
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		// Get download items
		downloadItem = menu.findItem(R.id.download);
		// Any of these may be null if the menu resource lacks the item. Every later use checks for
		// that.
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Configure share button
		if (showShare)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// Always show the share button on the app bar
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// Remove share menu item
			menu.removeItem(R.id.share);
		}
		
		// Return combined result
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public void onDestroy()
	{
		// Call superclass method
		blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			
			// Obtain a copy of the current playlist
			Playlist p = Podcast39494_PlaylistManager.getCurrentPlaylist();
			// Keeps the existing playlist when the manager has none.
			if (p != null)
				playlist = p;
			
			int ti = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra the displayed track does not change.
			if (ti != -1)
				showTrack(ti);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		switch (item.getItemId())
		{
		case R.id.cancel_download:
			if (audioCache != null)
				// Cancel download
				audioCache.cancelDownload(getCurrentFileUrl());
			return true;
		case R.id.delete:
			if (audioCache != null)
				// Delete specified item
				audioCache.deleteItem(getCurrentFileUrl());
			else
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (audioCache != null)
				// Start download without auto-play
				audioCache.startDownload(getCurrentFileUrl(), false);
			else
			{
				// Start download without auto-play
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this,PodcastPreferences.class);
			break;
		case R.id.share:
			// Create the subject
			String subject = "";
			// The activity title is used only when there is no playlist. With a playlist, the
			// subject built below replaces it.
			String trackTitle = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean haveArtist = (artist != null && artist.length() > 0);
					boolean haveAlbum = (album != null && album.length() > 0);
					boolean haveDate = (date != null && date.length() > 0);
					// Produces "title (artist, album, date) url", leaving out missing parts. For
					// example, "Ep 4", artist "Choir", no album and a parseable date give "Ep 4
					// (Choir, <abbreviated date>) <url>". A date that fails to parse is dropped.
					if (haveArtist || haveAlbum || haveDate)
					{
						title += " (";
						if (haveArtist)
						{
							title += artist;
							if (haveAlbum)
								title += ", " + album;
							if (haveDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (haveAlbum)
						{
							title += album;
							if (haveDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (haveDate)
						{
							Date d = DateParser.parse(date);
							if (d != null)
								title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						title += ")";
					}
					subject = title + " " + audioItem.uri;
				}
				trackTitle = subject;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
			startActivity(intent);
			return true;

		case R.id.goto_current_track:
			String message = null;
			if (playlist != null)
			{
				// Get the current track index
				int ti = playlist.getCurrentIndex();
				// A current index of -1 means the playlist has no track in progress, so the user
				// gets a toast instead.
				if (ti != -1)
				{
					// Show track details
					showTrack(ti);
					return true;
				}
				else
					message = getString(R.string.no_current_track);
			}
			else
				message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return true;

		case R.id.rewind:
			if (isPlayingThisPlaylist())
			{
				// Seek to 0
				audioService.seekTo(0);
				
				// Update current track progress
				if (audioCache != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCache.setProgress(audioItem.uri, 0);
				}
				
				// Update progress
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlayingThisPlaylist())
			{
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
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

	@Override
  public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			// Go to current track appears only while the service plays this playlist and its
			// current track differs from the one on screen.
			boolean playlistIsPlaying = false;
			if (playlist != null && audioService != null)
			{
				// Is the playlist this activity belongs to being played?
				playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Get current playlist track
				int currentTrack = playlist.getCurrentIndex();
				
				// Hide / show goto option
				gotoTrackItem.setVisible(playlistIsPlaying && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
				// Hide goto option
				gotoTrackItem.setVisible(false);
		}
		
		// Dynamically add/remove menu item according to whether the current track is
		// available to download, download in progress or is cached
		if (downloadsEnabled && audioCache != null && playlist != null)
		{
			String currentFileUrl = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download and cancel depend on the track being remote and not yet cached.
			boolean showDownload = currentItem != null && currentItem.isRemote() && !audioCache.isCached(currentFileUrl);

			if (downloadItem != null)
				downloadItem.setVisible(showDownload && canStartDownload(currentFileUrl));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(currentFileUrl));
			if (deleteItem != null)
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCache.isCached(getCurrentFileUrl()));			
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Call superclass method
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		// Call superclass method
		super.onResume();
	}

	/**
	 * trackIndex is saved under "Track" and read back in onCreate, so a recreated page shows the
	 * same episode.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Call superclass method
		super.onSaveInstanceState(savedInstanceState);
		
		// Save current track
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onStart()
	{
		int ti;

		// A trackIndex already set, from saved state or an earlier start, takes precedence over
		// the intent's TRACK_INDEX.
		super.onStart();

		// Obtain a copy of the current playlist
		if (playlist == null)
			playlist = Podcast39494_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			// Is there saved state?
			if (trackIndex != -1)
				// Show saved track
				showTrack(trackIndex);
			else
			{
				// Get track index from intent
				Intent i = getIntent();
				if (i != null)
				{
					// Get the track index
					ti = i.getIntExtra("TRACK_INDEX", -1);
					// Show track details
					if (ti != -1)
						showTrack(ti);
				}
			}		
		}

		// Get player preference
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to audio service
		if (!audioBound && !audioBindRequested)
		{
			// The audio service is bound but not started here, so it is created on demand and only
			// lives past unbind if something else started it. It is started explicitly in
			// startAndBind before playback.
			audioBindRequested = true;

			// Start service intent
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			// PLAYER_TYPE 2 tells the service this binding comes from an episode page.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start and bind to audio cache service
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding so it outlives the binding released in
			// onStop, for example while a download continues.
			startService(intent);
			
			// When the cache is already bound, the cache files are reselected and merged so a
			// restart picks up changes made elsewhere.
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCache != null)
		{
			// Select persistent cache
			audioCache.selectCache("audio_cache.dat");
			
			// Load podcast cache
			audioCache.loadAndMerge("Podcast39494_cache.dat");
		}
		
		// Register to receive notifications from audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// A receiver field is non-null exactly while that receiver is registered. onStop
			// clears it so each start registers once.
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register to receive notifications from file downloader
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		// Register to receive notifications from audio cache
		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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
		
		// Configure seek bar
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		// The cache is saved before the connection is dropped, while audioCache may still hold the
		// reference.
		super.onStop();
		
		// Save audio cache
		AudioCacheService.requestSaveCache(this, audioCache);
		
		// Remove the audio service connection
		if (audioBound)
		{
			// Unbinding through the flags keeps unbindService from being called for a connection
			// that never completed. Resetting the requested flags lets the next onStart bind
			// again.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		// Remove the audio cache service connection
		if (cacheBound)
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}
		
		// Unregister from notifications from audio service
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister from notifications from file downloader and audio cache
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
		
		// Dispose of references
		statusView = null;
		// These views are looked up again lazily by setStatusMessage, setStatusState and
		// getSeekBar.
		seekBar = null;
	}
	
	/**
	 * A download is refused without a cache, and for files that are queued, downloading, already
	 * downloaded or playing. Every other status, including NONE, CANCELLED and ERROR, allows it.
	 */
	private boolean canStartDownload(String fileUrl)
	{
		if (audioCache == null)
			return false;
		CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
		return status != CacheItem.CacheStatus.QUEUED &&
					 status != CacheItem.CacheStatus.DOWNLOADING &&
					 status != CacheItem.CacheStatus.DOWNLOADED &&
					 status != CacheItem.CacheStatus.PLAYING;
	}
	
	private void hideDownloadProgress()
	{
		// Hide progress
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Draws everything for track ti. An index with no item leaves the page and trackIndex
	 * unchanged.
	 */
	private void showTrack(int ti)
	{
		// Check we have a playlist
		if (playlist != null)
		{
			// Get current track from playlist
			AudioItem audioItem = playlist.getItem(ti);
			if (audioItem != null)
			{
				// trackIndex is assigned below before the cache status and progress calls, because
				// getCurrentFileUrl reads it.
				String title = audioItem.title;
				String description = audioItem.description;

				// Update the state
				trackIndex = ti;

				// Parse and format the date
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					// Parse the date
					Date episodeDate = DateParser.parse(audioItem.date);

					// Get current date and time
					Date now = new Date();

					// Check if we were able to parse the date string
					if (episodeDate != null)
						date = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						// Use original date string
						date = audioItem.date;
				}

				// Set audio item title
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);
				
				// Hide and show track number
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Display is 1-based. Index 2 of a 10-item playlist shows as "3 of 10".
					String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}
				
				// Hide and show date
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}
				
				// Set audio item scrolling text
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
					textView.setText((description != null ? description : getString(R.string.no_description)));
				
				// Show and hide artist
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artistName);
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
				
				// Refresh status
				refreshCacheStatus(audioItem.uri);
				
				// Check if file is not downloading
				if (getCacheState(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
					// Hide progress
					hideDownloadProgress();
				
				// The item's duration is in seconds and the seek bar works in milliseconds, so 90
				// s gives a max of 90000. A duration of 0 or less leaves the old total and max in
				// place.
				if (audioItem.duration > 0)
				{
					// Set track time
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					
					// Update seek bar
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}
				
				// Restore progress
				restoreProgress(audioItem.uri);
				
				// Update menu items
				updateGotoTrackItem();
				updateMenuItems();
				
				// Sync with playback state
				syncPlaybackState();

				// Page views
				Analytics.logEvent("Podcast" + " (" + AppUtils.getActivityName(this, storedId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True only when the service holds this playlist and is on the track shown here.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isCurrentTrack()
	{
		return (playlist != null && (playlist.getCurrentIndex() == trackIndex));
	}

	private boolean isQueuedOrDownloading(String fileUrl)
	{
		if (audioCache == null)
			return false;
		CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	private boolean isDownloading(String fileUrl)
	{
		if (audioCache == null)
			return false;
		CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Does nothing for a missing playlist or a disabled track. Otherwise the service is given this
	 * playlist before any PLAY intent, so the TRACK_INDEX extra refers to this page's list.
	 */
	private void playItem(PlayMode playbackMode)
	{
		// Check the current track is enabled
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
		// Hand this playlist to the audio service
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		// Get the current track
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			// Local files and assets play directly, starting from the seek bar's position so a
			// paused or rewound position is kept.
			if (audioItem.isLocalFile() || audioItem.isAsset())
			{
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				
				// Seek to current progress
				int seekPosition = getSeekProgress();
				// The start position is also written to the cache so it survives if the page is
				// recreated before playback reports a position.
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
				if (audioCache != null)
					audioCache.setProgress(audioItem.uri, seekPosition);

				// Correct state (in case we were paused)
				setStatusState(CacheItem.CacheStatus.PLAYING);
				
				startAndBind(intent);
			}
			else if (!audioItem.isLiveStream() && audioItem.isRemote())
			{
				// Check there is an audio cache
				if (audioCache != null)
				{
					// Check the file is downloaded
					if (audioCache.isCached(audioItem.uri))
					{
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

						// Seek to current progress
						int seekPosition = getSeekProgress();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
						audioCache.setProgress(audioItem.uri, seekPosition);

						// Correct state (in case we were paused)
						setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
						
						startAndBind(intent);
					}
					else
					{
						// The track is not cached. In stream mode it plays from the network; in
						// any other mode a download is started instead, when allowed.
						if (playbackMode == PlayMode.STREAM)
						{
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							// Seek to current progress
							int seekPosition = getSeekProgress();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							audioCache.setProgress(audioItem.uri, seekPosition);

							// Correct state (in case we were paused)
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
							
							// Stream
							startAndBind(intent);
						}
						else
						{
							// No, is it downloading or cached?
							if (canStartDownload(audioItem.uri))
							{
							  // Check that an item is selected that can be downloaded
							  String fromUri = audioItem.uri;
							  // A download needs a non-empty URL and writable external storage.
							  // Each failure is reported with a toast.
							  if (fromUri != null && fromUri.length() > 0)
							  {
								  // Check media is available for writing
								  if (StorageUtils.isExternalStorageAvailable())
								  {
										// Save current progress
										audioCache.setProgress(audioItem.uri, getSeekProgress());
										
										// Start download
									  if (!audioCache.startDownload(fromUri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								  }
								  else
									  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							  }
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
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Callers test for empty before
	 * comparing.
	 */
	private String getCurrentFileUrl()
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
	 * Returns 0 when the seek bar view is not found, so playback starts from the beginning.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	/**
	 * Pauses only when the service is on this playlist and this track, so the page cannot pause
	 * another episode.
	 */
	private void pausePlayback()
	{
		if (audioService == null)
			return;

		if (playlist == null)
			return;

		// Check if this playlist is playing
		boolean isCurrentTrackPlaying = false;
		// The cache is marked PAUSED before the PAUSE intent is sent, so the status is already set
		// when the state broadcast arrives.
		if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
			isCurrentTrackPlaying = true;
		
		if (isCurrentTrackPlaying)
		{
			// Get audio cache current record
			if (audioCache != null)
				audioCache.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
			
			// Pause
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void resetSeekBar()
	{
		// Reset progress
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		
		// Reset time
		setCurrentTime("0:00");
	}
	
	private void setupSeekBar()
	{
		// Initialise seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up again on every call because onStop clears the field.
		if (seekBar != null && audioService != null)
		{
			boolean isPlayingCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
			// Live values from the service are used only when it is prepared and on this track.
			// Otherwise the saved progress for this file is shown.
			if (audioService.isPrepared() && isPlayingCurrentTrack)
			{
				// Set maximum
				seekBar.setMax(audioService.getDuration());
				
				// Get progress
				int position = audioService.getPosition();
				if (position > 0)
				{
					// Update seek bar
					seekBar.setProgress(position);
					
					// Update time view
					setCurrentTime(TimeFormatter.format(position));	
				}
				else
				{
					// Reset seek bar
					seekBar.setProgress(0);
					
					// Update time view
					setCurrentTime("0:00");
				}						

				// Configure total time view
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				
				// Check if we are playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Restore saved play position
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);
				if (audioCache != null && audioItem != null)
				{
					// Get play position
					int seekPosition = audioCache.getProgress(audioItem.uri);
					// A saved position of 0 or less shows the start.
					if (seekPosition > 0)
					{
						// Update seek bar
						seekBar.setProgress(seekPosition);
						
						// Update time view
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						// Reset seek bar
						seekBar.setProgress(0);
						
						// Update time view
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Reset seek bar
					seekBar.setProgress(0);
				}
			}
				
			// Add seek bar listener
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					// Only user drags seek the player, and only when this track is playing. The
					// position is still saved to the cache so a later play resumes from it.
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Did the user change the progress?
						if (fromUser && audioService != null)
						{
							// Is the files in the playlist playing?
							boolean isPlayingFile = false;
							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
								isPlayingFile = true;
							if (isPlayingFile)
								audioService.seekTo(progress);

							// Update progress indicator
							setCurrentTime(TimeFormatter.format(progress));								
							
							// Update current track progress
							if (audioCache != null)
								audioCache.setProgress(getCurrentFileUrl(), progress);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
			
			// Update state of play / pause buttons
			setPlayPauseState(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}
	
	private void setStatusMessage(String message)
	{
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);
	}

	private void setStatusState(CacheItem.CacheStatus state)
	{
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
		{
			// STOPPED and READY show an empty status line. Every other status shows its label.
			if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY)
				// Do not display any message
				statusView.setText("");
			else
				// Set message to state string
				statusView.setText(state.getLabel(this));
		}
	}
	
	private void refreshCacheStatus(String fileUrl)
	{
		if (audioCache != null)
		{			
			// Notify the user of the state
			setStatusState(audioCache.getStatus(fileUrl));
		}
	}
	
	private CacheItem.CacheStatus getCacheState(String fileUrl)
	{
		CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
		
		if (audioCache != null)
			state = audioCache.getStatus(fileUrl);
		
		return state;
	}
	
	private void restoreProgress(String fileUrl)
	{
		// Restore progress
		if (audioCache != null)
		{
			int seekPosition = audioCache.getProgress(fileUrl);
			if (seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else
			{
				resetSeekBar();
			}
		}
	}
	
	/**
	 * Null or empty URLs never count as the current file.
	 */
	private boolean isCurrentFile(String fileUrl)
	{
		if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
			return true;
		return false;
	}
	
	private void updateGotoTrackItem()
	{
		// Goto track menu item
		if (gotoTrackItem != null)
		{
			// Get visible state
			boolean visible = gotoTrackItem.isVisible();
			
			// Calculate new state
			boolean newState = false;
			// The item is shown only when this playlist is playing on a track other than the one
			// displayed. The menu is invalidated only when visibility actually changes.
			if (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack())
				newState = true;
			
			// Update visible state if changed
			if (visible != newState)
			{
				gotoTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets the visibility of the download, cancel and delete items. The menu is rebuilt only if at
	 * least one of them changed. Without a cache or playlist, all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean update = false;
		if (audioCache != null && playlist != null)
		{
			String fileUrl = getCurrentFileUrl();

			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean showDownload = currentItem != null && currentItem.isRemote() && !audioCache.isCached(fileUrl);

			boolean visible;
			boolean newStatus;
			
			// Dynamically show/hide download
			if (downloadItem != null)
			{
				visible = downloadItem.isVisible();
				newStatus = showDownload && canStartDownload(fileUrl);
				if (visible != newStatus)
				{
					downloadItem.setVisible(newStatus);
					update = true;
				}
			}
			
			// Dynamically show/hide cancel download
			if (cancelDownloadItem != null)
			{
				visible = cancelDownloadItem.isVisible();
				newStatus = showDownload && isDownloading(fileUrl);
				if (visible != newStatus)
				{
					cancelDownloadItem.setVisible(newStatus);
					update = true;
				}
			}
			
			// Dynamically show/hide delete
			if (deleteItem != null)
			{
				visible = deleteItem.isVisible();
				newStatus = currentItem != null && currentItem.isRemote() && audioCache.isCached(getCurrentFileUrl());
				if (visible != newStatus)
				{
					deleteItem.setVisible(newStatus);
					update = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				update = true;
			}
		}
			
		if (update)
			// Force menu to update if download item's visibility has changed
			supportInvalidateOptionsMenu();						
	}

	private void setPlayPauseState(boolean playing)
	{
		
		// Set the view to the correct state
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		// Show only the relevant button
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// The whole buttons area acts as one toggle. While playing a tap pauses, otherwise a tap
		// plays.
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Brings the controls into line with the service's current state. The handling of each state
	 * follows the STATE_CHANGED branch of AudioServiceReceiver.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
			return;
		
		setPlayPauseState(audioService.isPlaying());
		
		// Get the current state
		AudioService.PlaybackState playbackState = audioService.getState();
		
		if (playbackState == AudioService.PlaybackState.Playing)
		{
			// Configure seek bar
			setupSeekBar();
			
			startBlinking();
			
			// Set status
			setStatusState(stateOrDefault(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
		}
		else if (playbackState == AudioService.PlaybackState.Paused)
		{
			stopBlinking();
			
			// Set status
			setStatusState(CacheItem.CacheStatus.PAUSED);
		}
		else if (playbackState == AudioService.PlaybackState.Stopped)
		{
			// Reset seek bar
			resetSeekBar();
			
			startBlinking();
			
			// Set status
			setStatusState(stateOrDefault(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
		}
		else if (playbackState == AudioService.PlaybackState.Preparing)
		{
			startBlinking();

			// Is it the current item?
			if (playlist != null)
			{
				// Check item preparing
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					// Check if we are streaming
					if (currentItem.isRemote() && (audioCache == null || !audioCache.isCached(currentItem.uri)))
						// Set status to buffering
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	// Starts the blink timer of the current time view
	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	// Stops the blink timer and leaves the current time view visible
	private void startBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
}
