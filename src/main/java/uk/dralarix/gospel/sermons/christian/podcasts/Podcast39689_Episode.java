/*
 * Shows one episode of a podcast playlist and lets the user play it, stream it or download it for
 * offline use. In onStart it binds an audio playback service and an audio cache service, and it
 * registers local broadcast receivers for the player, the file downloader and the cache; onStop
 * saves the cache and undoes all of these. The broadcasts and service callbacks keep the play and
 * pause buttons, seek bar, time labels, status line and option-menu items in step with what the
 * services report. The episode shown is the item at trackIndex in the current playlist, and
 * showTrack redraws the page whenever that index changes. Each track's playback position is also
 * stored in the cache service, so reopening a track puts the seek bar back where it stopped.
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
 * All of the state below is read and written by lifecycle methods, service connections, broadcast
 * receivers and click handlers. The platform calls all of these on the main thread, so the fields
 * need no locking. Most view fields are looked up lazily and may still be null at any point.
 */
public class Podcast39689_Episode extends AndromoActivity {
	/**
	 * Static, so one value covers every instance. It gates the download entries in the context
	 * menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by every instance of this screen. shouldShowAds asks it whether ads are allowed for
	 * the key "none".
	 */
	private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();

	/**
	 * Stays -1 until onCreate looks up this podcast's activity index. showTrack uses it only to
	 * name the activity in its analytics event.
	 */
	int sourceId = -1;
	/**
	 * Position of the shown episode in playlist, or -1 before one is chosen. It is saved under
	 * "Track" and compared with audioService.trackIndex and playlist.getCurrentIndex() to decide
	 * whether this page shows the track the player holds.
	 */
	private int trackIndex = -1;
	/**
	 * Counts in the same units as audioService.getPosition(). showTrack sets its maximum to the
	 * item duration in seconds times 1000, so a 90-second item gives a maximum of 90000. onStop
	 * clears it, and later code looks it up again.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	
	private TextView statusView;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Header color from the theme. applyThemeColors keeps the previous value when it is passed -1.
	 */
	private int headerColor;
	/**
	 * Tint for the buttons and time labels. It keeps this starting value unless a theme color or a
	 * toolbar text color replaces it in applyColors.
	 */
	private int accentColor = -536870913;
	
	/**
	 * True only between a successful onServiceConnected and onStop or a disconnect. audioService
	 * is usable only while this holds.
	 */
	private boolean serviceConnected;
	private boolean cacheBound;
	/**
	 * Set when bindService is called, so that onStart does not bind a second time while a
	 * connection is still on its way. onStop clears these flags together with the bound flags.
	 */
	private boolean audioBindPending;
	private boolean cacheBindPending;
	/**
	 * The playlist this page shows. When it matches the playlist the service holds, it is swapped
	 * for the service's instance, so both sides share one current index and playback state.
	 */
	private Playlist playlist;
	
	private AudioService audioService;
	private boolean showShareOption = true;
	private AudioCacheService cacheService;
	
	/**
	 * Captured in onCreateOptionsMenu. They stay null until the options menu has been built, so
	 * every later use checks them first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	
	/**
	 * Decides whether Play streams or downloads an episode that is not cached. onStart reloads it
	 * from the podcast preferences each time.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
	 * A null receiver therefore means it is not registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Runs the delayed status refresh that follows a delete broadcast.
	 */
	private final Handler handler = new Handler();
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * Handles broadcasts from the audio cache. Apart from LOADED, every branch acts only when the
	 * URI or file extra equals getCurrentFile(), so events for other episodes leave this page
	 * alone.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// LOADED counts only for the two cache files that onStart and the cache connection
				// select and merge. Either one can change whether the shown file exists locally,
				// so the menu items are recomputed.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast39689_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// When a download of this episode starts, the menu items are refreshed so Download
				// gives way to Cancel download.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Both DOWNLOADED and ALREADY_IN_CACHE mean the file is now local. Each hides the
				// download bar, shows DOWNLOADED and stores that status, together with the play
				// position when the player is on this track.
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					updateCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					setStatusMessage(context.getString(R.string.status_deleted));

					// The "deleted" message stays on screen for 4.5 seconds. After that the
					// runnable shows the real state: playing or paused from the player when it is
					// bound, otherwise the cache's status for this file.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Fields are read when the runnable runs, not when it is posted.
								// If onStop has unbound both services in the meantime, only the
								// menu items are refreshed.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentFile()));
								}
								
								updateMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast39689_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty error text from the cache is shown inside the error_message
					// string. Without one, the generic ERROR label is shown.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						String statusValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusValue != null) {
							// The STATUS extra must be the exact name of a CacheStatus constant,
							// because valueOf accepts nothing else. Unlike the other branches,
							// this one matches the FILE extra rather than FROM_URI.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, each filtered to the
	 * episode on this page.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// When the total size is known, the status line shows "x of y" and the
					// determinate bar is updated; both byte counts go through toProgressUnits
					// before they reach the ProgressBar's int range. With an unknown total of 0,
					// only the bytes received so far are shown and the bar is left as it was.
					if (totalBytes > 0) {
						String formattedDownloaded = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(formattedDownloaded);
						updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
					} else {
						String formattedDownloaded = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(formattedDownloaded);
					}
					
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
	
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Handles broadcasts from the audio service: play state, position, track change and error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				// A state change applies to this page only when all of these hold: it comes from
				// player type 2, the playlist exists, the playlist's current index is this page's
				// track, and the broadcast item is the same as the playlist's current item. The
				// STATE extra must name a PlaybackState constant.
				if ((playerType == 2) && (playlist != null) && (item != null) && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					applyPlaybackState(AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					// In every other case the player is busy with something else. The page then
					// shows this track as idle: the bar is back at zero, Play is visible and the
					// time label blinks.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// A position update for this file moves the bar and the time label. It also stores
				// the position in the cache, so the track resumes from here later.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
			        if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
			        }
			        
			        if (cacheService != null) {
			        	cacheService.setProgress(file, position);
			        }
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				
				// A track change in the service of this playlist moves this screen to the new track.
				if (isPlaylistPlaying() && newTrackIndex != trackIndex) {
					// Show a different track than originally set
					showTrack(newTrackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Player errors are shown only while the service is bound, and they are not
				// filtered by file.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

    /**
     * The Play button uses the preferred playMode, while the context menu can force streaming.
     * Each click logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
			play(playMode);
			
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39689");
		}
    }

    final class PauseClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
			pausePlayback();
		}
    }
    
	/**
	 * Links this page with the audio service once the bind completes, and settles which playlist
	 * both of them use.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			
			// The binder holds the service through serviceRef, and get() may return null. In that
			// case the connection is not marked as made, so the next onStart tries again.
			if (audioService == null) {
				return;
			}

			serviceConnected = true;
			updateSeekBar();

			// There are three cases. If the service has no playlist, it gets this one along with
			// player type 2. If it holds an equal playlist, this page adopts the service's
			// instance. If it holds a different one, it is replaced only when it is not preparing,
			// playing or paused, so other audio that is active keeps going.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// Set playlist in the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
				} else {
					if (serviceList.playbackState != AudioService.PlaybackState.Preparing
							&& serviceList.playbackState != AudioService.PlaybackState.Playing
							&& serviceList.playbackState != AudioService.PlaybackState.Paused) {
						// Set playlist in service anyway
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// The go-to-track item depends on the service's playlist, so the options menu is
				// rebuilt.
				supportInvalidateOptionsMenu();
				
				// When the service is paused on this very track, the time label stops blinking so
				// the paused position stays visible.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// With no playlist yet, this page can take over the service's playlist when it
				// belongs to player type 2 and was started by this activity class. The class name
				// must equal activityClassName or contain ownerName. The page then shows the
				// service's current track.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
					String myClassName = Podcast39689_Episode.this.getClass().getName();
					if (myClassName.equals(serviceList.activityClassName) || myClassName.contains(serviceList.ownerName)) {
						playlist = serviceList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Links this page with the cache service and, once it is available, refreshes the status and
	 * saved position of the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			
			// Marked as bound even when serviceRef yields null, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null) {
				// The shared cache is selected first and this podcast's own cache file is merged
				// after it. onStart repeats the same pair of calls when the service is already
				// bound.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39689_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						if (audioService != null) {
							Playlist serviceList = audioService.getPlaylist();
							// The saved position is restored only when the player is not on this
							// track. When it is, the bar follows the live position from
							// updateSeekBar and the position broadcasts instead.
							boolean isPlaying = playlist.matches(serviceList) && audioService.trackIndex == trackIndex;
							if (!isPlaying) {
								restoreProgress(item.uri);
							}
						} else {
							restoreProgress(item.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been disconnected -- that is, its process crashed.
			cacheBound = false;
			cacheService = null;
		}
	};
	
	/**
	 * Each tick flips the current-time label between visible and invisible, so the label blinks
	 * while the track is idle, preparing or playing. BlinkTimer sets the tick interval.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * The visibility that the next blink tick applies. It starts false, so the first tick hides
	 * the label.
	 */
	private boolean titleVisible;
	
	// Schedules the progress updater at one second intervals
	private Runnable progressUpdater = new Runnable() {
		// Does nothing unless the bar exists, the service is bound, and the player is playing or
		// paused.
		public void run() {
	        if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
	        	// The bar and label are updated only when the player holds this playlist at this
	        	// page's index. A position of 0 or less shows "0:00".
	        	boolean isPlaying = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	        	if (isPlaying) {
		        	int position = audioService.getPosition();
		        	if (position > 0) {
		        		seekBar.setProgress(position);
		        		setCurrentTime(TimeFormatter.format(position));
		        	} else {
		        		seekBar.setProgress(0);
		        		setCurrentTime("0:00");
		        	}
	        	}

	        	// The runnable re-posts itself only while audio is playing. After a pause the loop
	        	// ends at this tick, and updateSeekBar starts it again.
	        	if (audioService.isPlaying()) {
		        	// Repeat the update after one second
		        	seekBar.postDelayed(progressUpdater, 1000);
	        	}
	        }
	    }
	};

	/**
	 * A header color of -1 leaves the header backgrounds as they are. The accent color, including
	 * -1, is always passed on to applyColors.
	 */
	@Override
	protected void applyThemeColors(int headerColor, int accentColor) {
		if (headerColor != -1) {
			this.headerColor = headerColor;
			LinearLayout linearLayout;
			linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.headerColor);
			}
			
			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.headerColor);
			}
		}
		
		applyColors(accentColor);
	}
	
	private void applyColors(int accentColor) {
		// An accent of -1 asks for the toolbar theme's text color. If the theme attribute resolves
		// to 0, the stored accentColor stays unchanged and is used as the tint.
		if (accentColor == -1) {
			// Look for toolbar theme color
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		
		// Tint everything
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
        	// SRC_IN keeps the icon's shape but replaces every pixel's color with the accent.
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
	}
    
    @Override
    protected boolean isHomeActivity() {
    	return true;
    }
    
    @Override
    protected boolean shouldShowAds() {
        // Whether ads appear here is left to the shared AdGate, asked with the key "none".
        return sharedHelper.isAllowed(this, "none");
    }
    
    @Override
    protected String getActivityTitle() {
    	return getString(R.string.Podcast39689_activity_title);
    }
    
    @Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
    @Override
    protected String getActivityType() {
    	return "Podcast Episode";
    }
    
    @Override
    protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * On top of the base class ads, a banner is loaded into contentAdLayout. onCreate also loads
     * that banner directly.
     */
    @Override
    public void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
	/**
	 * finish() runs before the base handler, so the activity always closes on Back, and the base
	 * back handling still runs after it.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    /**
     * Stream, Play and Download-and-play with an item end in break and reach the Play analytics
     * event. Every other handled id returns true straight away, and unknown ids go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	Intent intent;
    	    	
        switch (menuItem.getItemId()) {
		case AUDIO_CONTEXT_MENU_STREAM:
			play(PlayMode.STREAM);
			break;
		case AUDIO_CONTEXT_MENU_PLAY:
			play(playMode);
			break;
		case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// A fresh request code keeps this PendingIntent from matching an earlier one
					// built from an equal intent, so each download gets its own autoplay target.
					int requestCode = RequestCodes.next();
					String description = item.title;
					
					PendingIntent pendingIntent = Podcast39689.createPlayPendingIntent(this, playlist, trackIndex, description, requestCode);
	
					// The bound service is called directly. Without it, the cache service is
					// started with a DOWNLOAD intent that carries the same URI, the autoplay flag
					// and the PendingIntent.
					if (cacheService != null) {
						cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
					} else {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					// This break reaches the analytics call. If there is no playlist or no item,
					// the case returns true without logging.
					break;
				}
			}
			return true;
		case AUDIO_CONTEXT_MENU_DOWNLOAD:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case AUDIO_CONTEXT_MENU_PAUSE:
			// Pausing applies only when the player holds this page's track.
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case AUDIO_CONTEXT_MENU_STOP:
			// Stop applies to whatever track of this playlist the player has, not just the one
			// shown.
			if (isPlaylistPlaying()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case AUDIO_CONTEXT_MENU_REWIND:
			// The player is rewound and the saved position of the playlist's current item is
			// cleared; that item may not be the one shown. The bar here is reset only when the
			// shown track is the one playing.
			if (isPlaylistPlaying()) {
	        	audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						cacheService.setProgress(item.uri, 0);
					}
				}
				
	        	if (getSeekBar() != null && isCurrentTrackPlaying()) {
	        		seekBar.setProgress(0);
	        		setCurrentTime("0:00");
	        	}
			}
			return true;
		case AUDIO_CONTEXT_MENU_DELETE:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			} else {
		        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
		        startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
        }
        
        // Only reached by the cases that break out of the switch.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast39689");
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process, and registration in onStart depends on
        // this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set activity title
    	setActivityTitle(R.string.Podcast39689_activity_title);
    	
    	// The player controls are inflated into the music_controls stub. If inflation returns
    	// null, the stub is hidden instead.
    	ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    	if (controlsStub != null) {
    		controlsStub.setLayoutResource(R.layout.episode_controls);
    		// -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
    		controlsStub.setInflatedId(-1);
    		View controlsView = controlsStub.inflate();
    		if (controlsView == null) {
    			controlsStub.setVisibility(View.GONE);
    		}
    	}

        // Each button gets its click listener and is also registered for the long-press context
        // menu built in onCreateContextMenu.
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(playListener);
        	registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseListener);
        	registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
        }
        
        // Look up the source id
        if (sourceId == -1) {
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39689");
		}

        // The restored index is what onStart passes to showTrack once it has loaded the playlist.
        if (savedInstanceState != null) {
        	// Restore state
        	trackIndex = savedInstanceState.getInt("Track");
            
            if (playlist != null) {
	            // Restore display
            	if (trackIndex != -1) {
            		showTrack(trackIndex);
            	}
            }
        }
        
        if (playlist != null && trackIndex == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
	        	int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast39689_PlaylistManager.getCurrentPlaylist();
	        	showTrack(newTrackIndex);
	        }
        }
        
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Use the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyColors take the accent from the toolbar theme.
		applyColors(-1);
    }

    /**
     * Skips an id that the menu already contains, so an entry is never listed twice.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int titleId) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(0, id, 0, titleId);
		}
	}
    
    /**
     * Entries are added only when both the cache service and the playlist are present; otherwise
     * the menu has just its header. Downloadable tracks that are not stored locally get download,
     * cancel, stream, pause and stop. All other tracks get play, pause and stop. Rewind and Delete
     * are added at the end for both kinds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		
		if (contextMenu == null) {
			return;
		}
		
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// An item counts as downloadable-not-local when it is downloadable and the cache has no
		// local file for getCurrentFile().
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && item.isDownloadable() && !cacheService.hasLocalFile(getCurrentFile())) {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}


		        String fromUri = getCurrentFile();
		        boolean streamable = false;
		        if (cacheService != null) {
			        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
					// Stream is offered only when the status is none of STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED. For example, QUEUED or CANCELLED still allow
					// it.
					streamable = ((status != CacheItem.CacheStatus.STREAMING)
								&& (status != CacheItem.CacheStatus.DOWNLOADING)
								&& (status != CacheItem.CacheStatus.DOWNLOADED)
								&& (status != CacheItem.CacheStatus.PLAYING)
								&& (status != CacheItem.CacheStatus.PAUSED));
		        }
				if (streamable) {
					addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				
				// isCurrentTrackPlaying is true only with a bound service, so audioService is
				// never null when its methods are called here.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service bound, isCurrentTrackPlaying() is false. The first test then
				// short-circuits, so Play is added without audioService being touched.
				if (audioService == null) {
					if ((!isCurrentTrackPlaying() || !audioService.isPlaying())) {
						addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if ((!isCurrentTrackPlaying() || !audioService.isPlaying())) {
						addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears only when the bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			
			if (cacheService.hasLocalFile(getCurrentFile())) {
				addMenuItem(contextMenu, AUDIO_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
    
    /**
     * The download, cancel, delete and go-to-track items are kept in fields so that later code can
     * show or hide them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the share item always shows in the action bar with the share
        // icon; otherwise it is taken out of the menu.
        if (showShareOption) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        } else {
        	menu.removeItem(R.id.share);
        }

        // The final result comes from the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public void onDestroy() {
    	stopBlinking();
    	super.onDestroy();
    }
    
	/**
	 * setIntent makes the later getIntent() calls in onStart see the new extras. The playlist is
	 * replaced only when the manager has one, and a TRACK_INDEX of -1 keeps the page as it is.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Called when the activity is restarted
		// The intent that was used to launch the activity is the intent returned by getIntent()
        if (intent != null) {
			setIntent(intent);
			
			// Restore playlist
			Playlist newList = Podcast39689_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				playlist = newList;
			}
			
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}
	
    /**
     * Each handled item returns true. Download, delete, rewind and stop repeat the matching
     * context-menu actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	int messageId;
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				
				// A current index of -1 means the playlist has no track selected. The user then
				// gets the no_current_track message, and the error_no_playlist message when there
				// is no playlist at all.
				if (currentIndex == -1) {
					messageId = R.string.no_current_track;
				} else {
					// Show page for current track
					showTrack(currentIndex);
					return true;
				}
			} else {
				messageId = R.string.error_no_playlist;
			}
			
			Toast.makeText(Podcast39689_Episode.this, messageId, Toast.LENGTH_LONG).show();
			return true;
        case R.id.download:
	        if (cacheService != null) {
				cacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
            return true;
        case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
        	return true;
        case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			} else {
		        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
		        startService(intent);
			}
        	return true;
        case R.id.rewind:
        	if (isPlaylistPlaying()) {
	        	audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				
	        	if (getSeekBar() != null && isCurrentTrackPlaying()) {
	        		seekBar.setProgress(0);
	        		setCurrentTime("0:00");
	        	}
        	}
        	return true;
        case R.id.stop:
        	if (isPlaylistPlaying()) {
        		intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    			startService(intent);
        	}
        	return true;
        // The text sent is the track title, then an optional group with artist, album and date in
        // brackets, then the item URI. For example, title "T" with artist "A" and no album gives
        // "T (A, <date>) <uri>". Album "B" alone gives "T (B) <uri>", and with none of the three
        // it is "T <uri>".
        case R.id.share:
        	String subject = "";
        	String body = getTitle().toString();
        	if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String trackTitle = audioItem.title;
	            	String artist = audioItem.artist;
	            	String album = audioItem.album;
	            	String dateString = audioItem.date;

	        		boolean hasArtist = (artist != null) && (artist.length() > 0);
	        		boolean hasAlbum = (album != null) && (album.length() > 0);
	        		boolean hasDate = (dateString != null) && (dateString.length() > 0);

	            	// A date is added only when DateParser can parse it. It is then formatted as
	            	// an abbreviated date in the device locale.
	            	if (hasArtist || hasAlbum || hasDate) {
		            	trackTitle += " (";
		            	if (hasArtist) {
		            		trackTitle += artist;
		            		if (hasAlbum) {
		            			trackTitle += ", " + album;
		            		}
		            		if (hasDate) {
		        				Date date = DateParser.parse(dateString);
		        				if (date != null) {
		        					trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		            		}
		            	} else if (hasAlbum) {
		            		trackTitle += album;
		            		if (hasDate) {
		        				Date date = DateParser.parse(dateString);
		        				if (date != null) {
		        					trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		            		}
		            	} else if (hasDate) {
        					Date date = DateParser.parse(dateString);
	        				if (date != null) {
	        					trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        				}
		            	}
		            	trackTitle += ")";
	            	}
	        			
	            	trackTitle += " ";
	            	trackTitle += audioItem.uri;
	            	
	            	subject = trackTitle;
				}
				// Whenever a playlist exists, the shared text is the subject built above instead
				// of the activity title.
				body = subject;
        	}
        	
        	intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text goes through the listening_to string and into a plain-text ACTION_SEND, so
			// the user picks the app to share with.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, body));
			startActivity(intent);
			return true;
        case R.id.preferences:
        	intent = new Intent(this, PodcastPreferences.class);
        	startActivity(intent);
        	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
    	super.onPause();
    }
    
    /**
     * Go to current track is shown only when the service holds this playlist, that playlist has a
     * current index, and the index differs from this page. Download is shown for a downloadable
     * file that is not local and whose status allows it. Cancel is shown while the file is queued
     * or downloading, and Delete once the file is local.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean currentlyPlaying = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(currentlyPlaying && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}
    	
		if (downloadsEnabled && (cacheService != null) && playlist != null) {
	        String uri = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// A current item that is null hides Download, Cancel and Delete alike.
			boolean downloadable = (currentItem != null) && currentItem.isDownloadable() && !cacheService.hasLocalFile(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
 			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && (isQueuedOrDownloading(uri)));
 			}
			if (deleteItem != null) {
				deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable() && cacheService.hasLocalFile(getCurrentFile()));
 			}
		} else {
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
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This method is called after onStart()
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Only the track index survives recreation, under "Track". The playlist is fetched again from
	 * the playlist manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save the user's current state
		super.onSaveInstanceState(savedInstanceState);
		
        savedInstanceState.putInt("Track", trackIndex);
	}
	
	 /**
	  * The order is: load the playlist and show a track, read the play mode, bind the audio
	  * service, start and bind the cache service, register the three receivers, and finally sync
	  * the seek bar. showTrack usually runs before the cache connects, so the cache connection
	  * later refreshes the status and position.
	  */
	 @Override
	 public void onStart() {
         super.onStart();
         
         if (playlist == null) {
			playlist = Podcast39689_PlaylistManager.getCurrentPlaylist();
		}
		// A saved or already set trackIndex wins. Otherwise the intent's TRACK_INDEX is used, and
		// -1 shows nothing.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
		        Intent intent = getIntent();
		        if (intent != null) {
		        	int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (newTrackIndex != -1) {
		        		showTrack(newTrackIndex);
		        	}
		        }
			}
		}
		
		// Read on every start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getPlayMode(this);
		
        // The bind intent carries player type 2. Callbacks then arrive in audioConnection.
        if (!serviceConnected && !audioBindPending) {
	    	audioBindPending = true;
	    	Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
	    	serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // startService comes before bindService, so the cache service keeps running after onStop
        // unbinds it. BIND_IMPORTANT raises the bound service's priority while this screen uses
        // it.
        if (!cacheBound && !cacheBindPending) {
        	cacheBindPending = true;
	    	Intent cacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    	startService(cacheServiceIntent);
	    	bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
			// When the service is already bound, both cache files are selected and merged again in
			// the same order as in the connection callback.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast39689_cache.dat");
		}
        
        // Register receiver for broadcasts from the service
        if (audioReceiver == null) {
			// The category filter matters: an intent must carry every category that its filter
			// lacks, so a broadcast with extra categories does not reach these receivers.
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
        }
        
        // Register receiver for file downloader requests
        if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
        }
        
        // Register receiver for audio cache broadcasts
        if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
        }

        // Syncs the bar with the player when it is already bound. Otherwise the bar is filled from
        // saved progress once the cache is bound.
        updateSeekBar();
	}

	/**
	 * Everything that onStart set up is torn down here, so the next onStart finds the flags
	 * cleared and binds and registers again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Runs before the cache service is unbound and nulled below, while the reference can still
		// be passed on.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// The pending flags are cleared along with the bound flags, so the next onStart is not
		// blocked from binding.
		if (serviceConnected) {
			// Detach our existing connection.
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
	        audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

        // Dropped so that the next access looks them up again from the current layout.
        statusView = null;
        seekBar = null;
	}
	
	/**
	 * Redraws the whole page for one index. An index with no item changes nothing, and trackIndex
	 * keeps its old value.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;

            	String trackTitle = item.title;
            	String description = item.description;
            	String trackDate = "";
            	// A parseable date is shown relative to now, with months and relative units
            	// abbreviated. An unparseable one is shown as the raw string, and a missing date
            	// hides the label.
            	if ((item.date != null) && (item.date.length() > 0)) {
    				Date dt = DateParser.parse(item.date);
    				Date today = new Date();
    				if (dt != null) {
		            	trackDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    				} else {
    					trackDate = item.date;
    				}
            	}

				TextView textView;

				textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackTitle);
				}

				textView = (TextView) findViewById(R.id.track_text);
				String trackNumberText = null;
				if (trackIndex != -1 && playlist != null) {
					// The label shows a 1-based position, so index 0 in a 12-item playlist gives
					// the arguments 1 and 12.
					trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				}
				if (trackNumberText != null) {
					if (textView != null) {
						textView.setText(trackNumberText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
		        }
				
				textView = (TextView) findViewById(R.id.date_text);
				if (trackDate != null && trackDate.length() > 0) {
					if (textView != null) {
						textView.setText(trackDate);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
		        }

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText((description == null) ? getString(R.string.no_description) : description);
				}
				
				String artist = "";
				
				TextView textLabelView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				if ((artist != null) && (artist.length() > 0)) {
					if (textLabelView != null) {
						textLabelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabelView != null) {
						textLabelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Shows the cache status when the cache is bound; otherwise the status line is
				// left as it was.
				refreshStatus(item.uri);

				CacheItem.CacheStatus status = getCacheStatus(item.uri);
				// The download bar stays only while this track itself is downloading, so a bar
				// left over from another episode is hidden.
				if (status != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// The bar's maximum is the duration in seconds times 1000. For a duration of 0 or
				// less, both the total time label and the maximum keep their earlier values.
				if (item.duration > 0) {
					String duration = TimeFormatter.formatSeconds(item.duration);
					setTotalTime(duration);
		        	if (getSeekBar() != null) {
		        		seekBar.setMax(item.duration * 1000);
		        	}
				}
				
				restoreProgress(item.uri);
				
				updateGoToTrackItem();
				updateMenuItems();
				
				// Button and status state come last, after position and menus, and follow the
				// player's state when it is bound.
				syncWithService();
				
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", trackTitle);
			}
		}
	}

	/**
	 * Context menu ids run from Menu.NONE + 11 to Menu.NONE + 19. Each must stay distinct for the
	 * switch in onContextItemSelected.
	 */
	private static final int FIRST_CONTEXT_MENU_ID = Menu.NONE;

    private static final int AUDIO_CONTEXT_MENU_STREAM = FIRST_CONTEXT_MENU_ID + 14;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = FIRST_CONTEXT_MENU_ID + 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = FIRST_CONTEXT_MENU_ID + 13;
	private static final int AUDIO_CONTEXT_MENU_PAUSE = FIRST_CONTEXT_MENU_ID + 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = FIRST_CONTEXT_MENU_ID + 17;
    private static final int AUDIO_CONTEXT_MENU_REWIND = FIRST_CONTEXT_MENU_ID + 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = FIRST_CONTEXT_MENU_ID + 19;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = FIRST_CONTEXT_MENU_ID + 11;
	private static final int AUDIO_CONTEXT_MENU_PLAY = FIRST_CONTEXT_MENU_ID + 15;

	/**
	 * Falls back to defaultStatus when the cache is not bound or reports NONE. With an unbound
	 * cache and PLAYING as the default the result is PLAYING, while a cache reporting DOWNLOADED
	 * gives DOWNLOADED.
	 */
	private CacheItem.CacheStatus getStatusOrDefault(String uri, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		if (status == CacheItem.CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	// Stores the status, together with the current playback position when one is known
	private void updateCacheStatus(String uri, CacheItem.CacheStatus status) {
		// Nothing is stored without a URI, a bound cache and a playlist.
		if (uri != null && cacheService != null && playlist != null) {
			int position;
			if (isCurrentTrackPlaying()) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			// A position of -1 means there is no audio service on this track to ask. In that case only the
			// status is stored and the saved progress is left as it was.
			if (position != -1) {
				cacheService.setProgressWithStatus(uri, position, status);
				return;
			}
			cacheService.setStatus(uri, status);
		}
	}

	/**
	 * Applies a state taken from a STATE_CHANGED broadcast. syncWithService does the same with the
	 * state it reads from the service. Playing and Stopped prefer the cache's status, Paused
	 * always shows PAUSED, and Preparing shows "buffering" only for a downloadable file that is
	 * not local.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		boolean playing = (state == AudioService.PlaybackState.Playing);
		updatePlayPauseButtons(playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlinking();
			
			String uri  = getCurrentFile();
			CacheItem.CacheStatus statusToShow = getStatusOrDefault(uri, CacheItem.CacheStatus.PLAYING);
			setStatusText(statusToShow);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();
			
			CacheItem.CacheStatus statusToShow = CacheItem.CacheStatus.PAUSED;
			setStatusText(statusToShow);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			
			String uri = getCurrentFile();
			CacheItem.CacheStatus statusToShow = getStatusOrDefault(uri, CacheItem.CacheStatus.STOPPED);
			setStatusText(statusToShow);
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// A null cacheService counts as no local file, so "buffering" is shown.
				if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Plays the shown track. There are three routes: local files and assets play directly, cached
	 * downloads play from the cache, and uncached downloads either stream or download depending on
	 * requestedMode. A live stream or a remote item that cannot be downloaded sends no play intent
	 * from here.
	 */
	private void play(PlayMode requestedMode) {
		// An invalid or -1 index does nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist with autoplay before any play intent is sent, so
			// TRACK_INDEX in that intent refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and assets go straight to the player without any cache check.
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The bar's current position becomes the start point, and it is also stored as
					// the track's progress.
					int seekTo = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					
					if (cacheService != null) cacheService.setProgress(item.uri, seekTo);
					setStatusText(CacheItem.CacheStatus.PLAYING);

					bindAudioService(intent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					// Remote downloadable items need the cache service to tell whether a local
					// copy exists. Without it, the user only gets a toast.
					if (cacheService != null) {
						String uri = item.uri;
						
						// A local copy plays through the same PLAY intent as a local file.
						if (cacheService.hasLocalFile(uri)) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							
							cacheService.setProgress(item.uri, seekTo);
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								status = CacheItem.CacheStatus.STREAMING;
							}
							setStatusText(status);

							bindAudioService(intent);
						} else {
							// Streaming plays the remote file at once. The download route instead
							// stores the start position first, so playback after the download can
							// begin there.
							if (requestedMode == PlayMode.STREAM) {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
								
								cacheService.setProgress(item.uri, seekTo);
								CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									status = CacheItem.CacheStatus.PLAYING;
								}
								setStatusText(status);

								bindAudioService(intent);
								return;
							} else if (canDownload(uri) && (uri != null && uri.length() > 0)) {
								// The download starts only when the status allows it, the URI is
								// non-empty and external storage is available. A failed start or
								// missing storage is reported in a toast.
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setProgress(item.uri, getSeekPosition());
									if (!cacheService.startDownload(uri, true)) {
										Toast.makeText(Podcast39689_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast39689_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(Podcast39689_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * STOPPED and READY blank the status line; every other status shows its label.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusView == null) {
	        statusView = (TextView) findViewById(R.id.status_text);
		}
        if (statusView != null) {
        	if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
        		statusView.setText("");
        	} else {
        		statusView.setText(status.getLabel(this));
        	}
        }
	}

	private void setStatusMessage(String message) {
		if (statusView == null) {
	        statusView = (TextView) findViewById(R.id.status_text);
		}
        if (statusView != null) {
	       	statusView.setText(message);
        }
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
        if (totalTimeView != null) {
        	totalTimeView.setText(timeString);
        }
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
        	currentTimeView.setText(timeString);
        }
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The bar hides once current reaches max. For example, 50 of 100 shows it and 100 of 100 hides
	 * it.
	 */
	private void updateDownloadProgress(int current, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(current);
			downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * True when the service holds an equal playlist, whatever track or state the player is in.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Only checks the playlist's own current index against this page; the service is not asked.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds this playlist at this page's index, even if it is paused or
	 * stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}
	
	/**
	 * Only an active download counts, and a queued one does not.
	 */
	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Both a queued and an active download count, so Cancel is offered for either.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Only pauses when the player is on this page's track.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			boolean isPlaying = (playlist != null) && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if (isPlaying) {
				if (cacheService != null) {
					// The cache is marked PAUSED before the PAUSE intent goes out, so status reads
					// in between already see the pause.
					cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}
		        
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}

	private void refreshStatus(String uri) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(uri);
			setStatusText(status);
		}
	}

	/**
	 * NONE stands for both "unbound" and "no status".
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri) {
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * The time label is set to "0:00" even when the bar is missing.
	 */
	private void resetProgress() {
        if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
        	seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
	}

	/**
	 * Progress is restored only when more than zero is saved; an unstarted track resets the bar to
	 * the start.
	 */
	private void restoreProgress(String uri) {
		// Does nothing when the cache is unbound. A saved value of 0, or a missing bar, resets to
		// the start.
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * The buttons follow the player's isPlaying(), whatever track the player holds. The status
	 * line and the blinking then follow the player's state in the same way as applyPlaybackState.
	 */
	private void syncWithService() {
		if (audioService != null) {
		    boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		    
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				
				String uri  = getCurrentFile();
				CacheItem.CacheStatus statusToShow = getStatusOrDefault(uri, CacheItem.CacheStatus.PLAYING);
				setStatusText(statusToShow);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				
				CacheItem.CacheStatus statusToShow = CacheItem.CacheStatus.PAUSED;
				setStatusText(statusToShow);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				
				String uri = getCurrentFile();
				CacheItem.CacheStatus statusToShow = getStatusOrDefault(uri, CacheItem.CacheStatus.STOPPED);
				setStatusText(statusToShow);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}

			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
        }
	    if (buttonsView != null) {
	    	// The whole button area toggles too: its click pauses while playing and plays
	    	// otherwise.
	    	buttonsView.setOnClickListener(isPlaying ?  pauseListener : playListener);
	    }
		if (playButton != null) {
		    playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
		    pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void bindAudioService(Intent serviceIntent) {
		// startService delivers the action intent even when the service is already bound. Binding
		// with the same intent happens only while no connection exists.
		startService(serviceIntent);
		
		if (!serviceConnected) {
	    	audioBindPending = true;
	        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
        	updateSeekBar();
		}
	}
	
	/**
	 * Blocks a new download while the file is queued, downloading, already downloaded or playing.
	 * PAUSED or CANCELLED allow it.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return (status != CacheItem.CacheStatus.QUEUED)
			&& (status != CacheItem.CacheStatus.DOWNLOADING)
			&& (status != CacheItem.CacheStatus.DOWNLOADED)
			&& (status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * An empty or null URI never counts as the current file, so events for a page with no item are
	 * ignored.
	 */
	private boolean isCurrentFile(String fromUri) {
		return ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()));
	}

	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * The bar is always looked up again, because onStop nulls it. When the player has this track
	 * prepared, the bar, both time labels and the one-second updater follow the player. Otherwise
	 * the bar shows the cache's saved progress. The seek listener is installed again on every
	 * call.
	 */
	private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
        	boolean isPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
            // isPrepared is required so that getDuration and getPosition are read only after the
            // player has loaded media.
            if (audioService.isPrepared() && isPlaying) {
            	seekBar.setMax(audioService.getDuration());
            	int position = audioService.getPosition();
            	if (position > 0) {
            		seekBar.setProgress(position);
            		setCurrentTime(TimeFormatter.format(position));
            	} else {
            		seekBar.setProgress(0);
            		setCurrentTime("0:00");
            	}
            	
            	int duration = audioService.getDuration();
            	String timeString = "0:00";
            	if (duration > 0) {
            		timeString = TimeFormatter.format(duration);
            	}
            	setTotalTime(timeString);
        	   	
        	   	if (audioService.isPlaying()) {
        	   		// Start the progress updater running at one second intervals
	        	   	seekBar.postDelayed(progressUpdater, 1000);
        	   	}
            } else {
            	// Without a bound cache or an item, only the bar is reset, and the time label is
            	// left as it was.
            	AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				
				if (cacheService != null && item != null) {
            		int progress = cacheService.getProgress(item.uri);
            		if (progress > 0) {
            			seekBar.setProgress(progress);
                 		setCurrentTime(TimeFormatter.format(progress));
            		} else {
            			seekBar.setProgress(0);
                 		setCurrentTime("0:00");
            		}
            	} else {
            		seekBar.setProgress(0);
            	}
            }
        	
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    @Override
			    public void onStopTrackingTouch(SeekBar seekBar) {
			    }

			    @Override
			    public void onStartTrackingTouch(SeekBar seekBar) {
			    }
		
			    @Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			        // Programmatic changes are ignored. A user's drag seeks the player only when
			        // it is on this track, but it always saves the position, and a later Play
			        // starts from that value through getSeekPosition.
			        if (fromUser && audioService != null) {
			        	boolean isPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
                        if (isPlaying) {
                        	// Seek only when this track is the one in the player
                        	audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        
                        if (cacheService != null) {
                        	cacheService.setProgress(getCurrentFile(), progress);
                        }
			        }
			    }
			});
        	
        	// Pause is shown only when the player is playing and is on this page's track.
        	updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
        }
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The menu is invalidated only when the item's visibility actually changes, which avoids
	 * rebuilding it on every Playing broadcast.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean visible = goToTrackItem.isVisible();
			boolean action = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
			if (visible != action) {
				goToTrackItem.setVisible(action);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Each item is changed only when its visibility differs from the new value. The menu is
	 * invalidated once at the end if anything changed. Here Cancel is tied to an active download
	 * only.
	 */
	private void updateMenuItems() {
		boolean updated = false;
		if ((cacheService != null) && (playlist != null)) {
	        String uri = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = (currentItem != null) && currentItem.isDownloadable() && !cacheService.hasLocalFile(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean action = (downloadable && canDownload(uri));
				if (visible != action) {
					downloadItem.setVisible(action);
					updated = true;
				}
 			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean action = (downloadable && isDownloading(uri));
				if (visible != action) {
					cancelDownloadItem.setVisible(action);
					updated = true;
				}
 			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean action = ((currentItem != null) && currentItem.isDownloadable() && cacheService.hasLocalFile(getCurrentFile()));
				if (visible != action) {
					deleteItem.setVisible(action);
					updated = true;
				}
 			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
 			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
 			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
 			}
		}
		
		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Blinking starts only after setCurrentTime has looked up the label at least once. The label
	 * is set visible right after start.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stopping does not reset the label's visibility, so it keeps its state from the last tick.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}
	
}
