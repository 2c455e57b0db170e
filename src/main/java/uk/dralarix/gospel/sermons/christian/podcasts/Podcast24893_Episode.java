/*
 * Shows one podcast episode from a shared Playlist and drives its playback and offline caching
 * through two bound services, AudioService and AudioCacheService. onStart fetches the playlist
 * from Podcast24893_PlaylistManager, picks the track from saved state or the launching Intent,
 * binds both services and registers three LocalBroadcastManager receivers; onStop saves the cache,
 * unbinds, unregisters and drops cached views. Button clicks, the context menu and the options
 * menu become direct service calls or, while a service is unbound, Intents sent with startService.
 * Broadcasts from the services come back through the receivers and, filtered by the uri of the
 * track on screen, update the status text, seek bar, play and pause buttons and menu items.
 * trackIndex, playlist and the two service references are shared state that nearly every method
 * reads and that the connection callbacks and lifecycle methods rewrite.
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
 * Hooks of the AndromoActivity base class are overridden further down for the title, layout, theme
 * colours and ads; the base class also provides createOptionsMenu, setActivityTitle and loadAds,
 * which are called from here.
 */
public class Podcast24893_Episode extends AndromoActivity {
	// ==================================================
	// Static Constants
	// ==================================================

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Together with MENU_DOWNLOAD_AND_PLAY above, these ids are added by onCreateContextMenu and
	 * dispatched by onContextItemSelected; they must all differ, because addMenuItem skips an id
	 * that is already in the menu.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	// ==================================================
	// Static Fields
	// ==================================================
	
	private static AndromoActivity.AdGate adHelper;
	/**
	 * Only read in this class: it gates the Download and Download-and-play context items and, in
	 * onPrepareOptionsMenu, the download, cancel and delete options items.
	 */
	private static boolean downloadEnabled = true;

	static {
		// Created once when the class loads, so every instance of this screen asks the same AdGate
		// in shouldShowAds.
		adHelper = new AndromoActivity.AdGate();
	}

	// ==================================================
	// Inner / Nested Classes
	// ==================================================

	final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(final View v) {
			// pausePlayback sends PAUSE only when the audio service is on this playlist and this
			// track, so a click while another track plays does nothing.
			pausePlayback();
		}	
	}

	final class PlayClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(final View v) {
			// playerMode is read again from PodcastPreferences on every onStart, so a changed
			// preference applies after returning to this screen. The analytics event is logged
			// whether or not playEpisode started anything.
			playEpisode(playerMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24893");
		}	
	}

	// ==================================================
	// Fields
	// ==================================================

	int podcastId = -1;
	/**
	 * Null until cacheServiceConnection delivers the service and again after onStop unbinds;
	 * callers test it and then either skip the step or send a DOWNLOAD or DELETE Intent instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null, so a non-null field means the receiver is
	 * registered.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * One instance of each click listener; setPlayPauseVisibility swaps them on buttonsView so a
	 * tap on the button area pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only after onServiceConnected received a non-null service; cleared by
	 * onServiceDisconnected and onStop. startAndBindService and onStart test it to avoid binding a
	 * second time.
	 */
	private boolean audioServiceBound;
	/**
	 * On connect, reconciles this screen's playlist with the service's: a matching playlist is
	 * replaced by the service's object, an idle or empty service is given ours, and a busy service
	 * on another playlist is left alone. Without a local playlist, the service's playlist is
	 * adopted when this activity owns it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The service is reached through the binder's serviceRef; a null result returns early,
			// leaving audioServiceBound false and servicePending still true.
			final ServiceBinder binder = (ServiceBinder) service;			
			audioService = (AudioService) binder.serviceRef.get();
			
			if (audioService == null) {
				return;
			}
			
			audioServiceBound = true;
			bindPlaybackControls();
			
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
	
				// A playlist the service is Preparing, Playing or Paused is not replaced here;
				// only an empty service or one in any other state receives this screen's playlist.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if ((playlist.isSamePlaylist(servicePlaylist)) == true) {
						// After this assignment both sides share one Playlist object, so
						// getCurrentIndex and playbackState read later by this screen are the
						// service's own values.
						playlist = servicePlaylist;
					}
					else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
							(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
							(servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
						// The service seems to be in a non-playing state, just load the new playlist
						audioService.setPlaylist(playlist);
						// The value 2 is the same player type sent as PLAYER_TYPE in the PLAY and
						// START intents and required by the STATE_CHANGED receiver and by the
						// takeover check below.
						audioService.playerType = 2;
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Makes onPrepareOptionsMenu run again now that audioService is set, so the
				// go-to-current-track item reflects the service's playlist.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					// When the screen shows the playlist's current track and the service is paused
					// on that same item, blinking resumes so the paused state is visible again
					// after rebinding.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							final AudioItem item = playlist.getCurrentItem();
							
							if (item != null) {
								if (item.isSameAs(audioService.getCurrentItem())) {
									startBlinking();				
								}					
							}
						}
					}
				}
				// Returning here keeps the takeover path below for the case where this screen had
				// no playlist yet.
				return;
			}

			// No playlist provided; take over the service's playlist if it was started from this activity.
			final Playlist servicePlaylist = audioService.getPlaylist();
			
			if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
				// Takeover needs player type 2 and a service playlist whose activityClassName
				// equals this class's name or whose ownerName occurs inside it; the screen then
				// shows the service's current index.
				if (audioService.getPlayerType() == 2) {
					String savedClassName = getClass().getName();
					
					if ((savedClassName.equals(servicePlaylist.activityClassName)) ||
							(savedClassName.contains(servicePlaylist.ownerName))) {
						
						// Set the local playlist and display the current track
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}				
				}				
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Clearing the reference makes the null checks elsewhere treat playback as
			// unavailable; servicePending keeps whatever value it had.
			audioServiceBound = false;
			audioService = null;
		}
	};
	/**
	 * Default until onStart replaces it with the PodcastPreferences play mode; playEpisode uses it
	 * to choose between streaming and downloading an uncached item.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private boolean shareEnabled = true;
	/**
	 * -1 means no track is shown. showTrack sets it only when the playlist has an item at that
	 * index, and onSaveInstanceState stores it under "Track" for onCreate to read back.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	
	/**
	 * Set before bindService so onStart does not issue a second bind while the first connection is
	 * still pending; reset only in onStop.
	 */
	private boolean servicePending;
	/**
	 * Created with the activity, so it posts to the thread that built it; used for the delayed
	 * status refresh after a downloaded file is deleted.
	 */
	private final Handler handler = new Handler();
	private boolean cacheServiceBound;
	private boolean cacheServicePending;
	/**
	 * On connect, loads the cache files, then shows the cache status of the track on screen and,
	 * unless the audio service is already on this exact track, restores its saved position.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				// The shared audio_cache.dat is selected before this podcast's own file is merged
				// into it; onStart repeats the same pair when the service is already bound.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24893_cache.dat");
			
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null) {
						updateCacheStatus(item.uri);
						
						boolean isCurrentPlaylist = false;
						
						if (audioService != null){ // Is this the currently playing list?
							isCurrentPlaylist = 
									(playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
						}
						
						// Skipped when the service is on this playlist at this index, so the saved
						// value does not overwrite the live position that bindPlaybackControls and
						// progressUpdater display.
						if (isCurrentPlaylist == false) {
							restoreProgress(item.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;			
		}
	};
	/**
	 * ARGB white with alpha 0xDF, used until applyThemeColor sets a toolbar or theme colour; it
	 * tints the play and pause icons and the time, status, track and date texts.
	 */
	private int textColor = 0xDFFFFFFF;
	private TextView statusText;
	/**
	 * Flipped on each blink tick; stopBlinking does not reset it, so the next blinking run can
	 * begin from either phase.
	 */
	private boolean statusBlinkOn;
	private View buttonsView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;
	private MenuItem downloadItem;
	private MenuItem gotoTrackItem;
	private int headerColor;

	// Toggles the current time text on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Each tick shows the text when statusBlinkOn is true and hides it otherwise, then
			// flips the flag; nothing happens before currentTimeText has been looked up.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});
	
	/**
	 * Polls the service once a second: it reposts itself on the seek bar with a 1000 ms delay only
	 * while isPlaying is still true, so a pause or stop ends the loop, and a null seekBar (as
	 * after onStop) or a missing or idle service ends it at once.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (seekBar == null) {
				return;
			}
			else if ((audioService == null) || ((audioService.isPlaying() || audioService.isPaused()) == false)) {
				return;
			}
			
			boolean isCurrentPlaylist = false;
			
			// The bar and time text change only when the service is on this playlist at the shown
			// index; otherwise the loop keeps running while playback lasts but leaves them alone.
			if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) { // Is this the currently playing list?
				isCurrentPlaylist = (audioService.trackIndex == trackIndex);
			}
			
			if (isCurrentPlaylist) {
				final int position = audioService.getPosition();

				// A position of 0 or less shows the start, "0:00".
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	// ==================================================
	// Methods
	// ==================================================

	private CacheItem.CacheStatus resolveCacheStatus(final String uri, final CacheItem.CacheStatus fallback) {
		// Prefers the cache's own status for uri and uses fallback when the cache service is
		// unbound or reports NONE. Example: a downloaded episode that starts playing still reads
		// DOWNLOADED, while an uncached one reads the fallback PLAYING.
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		return status != CacheItem.CacheStatus.NONE ? status : fallback;
	}

	/**
	 * A toolbarTextColor of -1 means no colour was given: the text colour of the theme named by
	 * the toolbar_theme attribute is used, and if that attribute does not resolve, textColor keeps
	 * its previous value. onCreate passes -1; applyThemeColors passes on the colour it received.
	 */
	private void applyThemeColor(final int toolbarTextColor) {
		int textColorToUse = toolbarTextColor;
		if (textColorToUse == -1) {
			final int themeTextResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeTextResId != 0) {
				textColorToUse = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeTextResId));
				textColor = textColorToUse;
			}
		}
		else {
			textColor = textColorToUse;
		}
		
		// Icons are tinted with SRC_IN so their shape keeps its alpha while taking textColor; each
		// view is looked up fresh and skipped when the layout lacks it.
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
        
        if (playImageView != null) {
        	playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        
        if (pauseImageView != null) {
        	pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeTextView != null) {
        	currentTimeTextView.setTextColor(textColor);
        }
        
        final TextView statusTextView = (TextView) findViewById(R.id.status_text);
        
        if (statusTextView != null) {
        	statusTextView.setTextColor(textColor);
        }
        
        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeTextView != null) {
        	totalTimeTextView.setTextColor(textColor);
        }
        
        final TextView trackTextView = (TextView) findViewById(R.id.track_text);
        
        if (trackTextView != null) {
        	trackTextView.setTextColor(textColor);
        }
        
        final TextView dateTextView = (TextView) findViewById(R.id.date_text);
        
        if (dateTextView != null) {
        	dateTextView.setTextColor(textColor);
        }
	}

	/**
	 * startService delivers the intent's action even when already bound. Binding happens once: if
	 * already bound there will be no new connection callback, so the controls are refreshed here
	 * directly.
	 */
	private void startAndBindService(final Intent intent) {
		startService(intent);

		if (audioServiceBound == false) {
			servicePending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			bindPlaybackControls();
		}
	}

	/**
	 * Adds the item only when its id is not in the menu yet, so calling it twice for one id leaves
	 * a single entry.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	/**
	 * STOPPED and READY blank the text instead of showing a label; other statuses show their own
	 * label. The TextView is looked up lazily because onStop clears statusText.
	 */
	private void setStatusText(final CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)){
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing without a playlist or when trackIndex is not a valid index. Local files and
	 * assets play at once; a remote, downloadable, non-live item needs the cache service and then
	 * plays from the cache, streams, or starts a download depending on cache state and playMode.
	 * An item matching neither branch starts nothing.
	 */
	private void playEpisode(final PlayMode playMode) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			
			// The playlist, player type and autoplay flag are set on a bound service before the
			// PLAY intent is sent; an unbound service receives only the intent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if ((item.isLocalFile()) || (item.isAsset())) {
					final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);						
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The start position comes from the seek bar, which holds the restored or
					// user-dragged position, and is also saved as this uri's progress.
					final int seekTo = getSeekProgress();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAndBindService(intent);
				}
				else if (item.isLiveStream() == false && item.isDownloadable()) {
					
					if (audioCacheService != null) {				
						if (audioCacheService.hasLocalFile(item.uri)){
						 
		        			// Already in the cache
		                	final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		                	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);						
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							final int seekTo = getSeekProgress();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							
							CacheItem.CacheStatus currentStatus;
							
							// The label reads STREAMING when the service is already streaming this
							// very track, otherwise PLAYING.
							if ((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								currentStatus = CacheItem.CacheStatus.STREAMING;
							}
							else {
								currentStatus = CacheItem.CacheStatus.PLAYING;
							}
							
							setStatusText(currentStatus);
							startAndBindService(intent);
						}
						else {

		        			// With no local copy, STREAM mode plays the remote uri; the label
		        			// reads PLAYING only if the service is already playing this track from
		        			// a local file.
		        			if (playMode == PlayMode.STREAM) {
			        			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        			
			        			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);						
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								final int seekTo = getSeekProgress();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);

								CacheItem.CacheStatus currentStatus;
								
								if ((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
									currentStatus = CacheItem.CacheStatus.PLAYING;
								}
								else {
									currentStatus = CacheItem.CacheStatus.STREAMING;
								}
								
								setStatusText(currentStatus);
								startAndBindService(intent);
							}
		        			else if (isDownloadable(item.uri)) {
								// Download mode: a download starts only when isDownloadable allows
								// it, meaning the uri is not queued, downloading, downloaded or
								// playing; an empty uri stops here silently and missing external
								// storage stops here with a toast.
								final String uri = item.uri;
								
				                if ((uri != null) && (uri.length() > 0)) {
				                	final boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
				                	
				                	if (isExternalStorageAvailable == false) {
				            			final Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
				            			
				            			toast.show();
				                	}
				                	else {
				                		// Saving the bar position first lets restoreProgress put
				                		// the bar back at this point when the track is shown
				                		// again.
				                		audioCacheService.setProgress(item.uri, getSeekProgress());
				                		final boolean result = audioCacheService.startDownload(uri, true);
				                	
					                	// A false result from startDownload is reported with a
					                	// toast; any status text is left to the cache broadcasts.
					                	if (result == false) {
					                		final Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
					                		
					                		toast.show();
					                	}
				                	}
				                }
							}
						}
					}
					else {
			            // A remote item cannot be played or downloaded here until the cache
			            // service is bound; the user gets a toast instead.
			            final Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
			            
			            toast.show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and the shared buttons area gets the
	 * listener for the opposite action: pause while playing, play otherwise. Views are looked up
	 * lazily on first use.
	 */
	private void setPlayPauseVisibility(final boolean isPlaying) {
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
	 * Returns false without a cache service and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
	 * true for any other status. For example an uri whose last download was CANCELLED or ended in
	 * ERROR may be downloaded again.
	 */
	private boolean isDownloadable(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		
		final CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(uri); // Check the current status

		return ((currentStatus == CacheItem.CacheStatus.QUEUED) || (currentStatus == CacheItem.CacheStatus.DOWNLOADING) ||
				(currentStatus == CacheItem.CacheStatus.DOWNLOADED) || (currentStatus == CacheItem.CacheStatus.PLAYING)) ? false : true;			
	}

	/**
	 * Ignores an index with no item, leaving trackIndex and the views unchanged. Otherwise it
	 * fills the title, "x of y", date, description and artist views, then the status, download
	 * bar, duration and saved position, and last refreshes menus and play state from the service.
	 */
	private void showTrack(final int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				
		    	final String titleString = item.title;
		    	final String descriptionString = item.description;
		    	
		    	final boolean hasDate = ((item.date != null) && (item.date.length() > 0));
		    	String dateString = "";
	        	
	        	if (hasDate == true) {
	        		// A parseable date is shown relative to now at one-minute resolution with
	        		// abbreviated units and month; an unparseable one is shown as the raw string.
	        		final Date parsedDate = DateParser.parse(item.date);
	        		final Date now = new Date();
	        		
	        		if (parsedDate != null) {
	        			dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), 1000 * 60, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	        		}
	        		else {
	        			dateString = item.date;
	        		}
	        	}	        	
	        	
				final TextView titleTextView = (TextView) findViewById(R.id.title_text);
				
				if (titleTextView != null) {
					titleTextView.setText(titleString);
				}
				
				final TextView trackTextView = (TextView) findViewById(R.id.track_text);
				
	            if ((trackIndex != -1) && playlist != null) {
	            	// Positions are shown one-based: trackIndex 2 in a 10-item playlist formats
	            	// x_of_y with 3 and 10.
	            	final String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

	            	if (trackTextView != null) {
	            		trackTextView.setText(trackString);
	            		trackTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else if (trackTextView != null) {
	            	trackTextView.setVisibility(View.GONE);
	            }
	            
				final TextView dateTextView = (TextView) findViewById(R.id.date_text);
				
	            if ((dateString == null) || (dateString.length() == 0)) {
	            	if (dateTextView != null) {
	            		dateTextView.setVisibility(View.GONE);
	            	}
	            }
	            else if (dateTextView != null) {
	            	dateTextView.setText(dateString);
	            	dateTextView.setVisibility(View.VISIBLE);
	            }
					            
				final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				
				if (descriptionTextView != null) {
					// A null description falls back to the no_description string; an empty one is
					// shown as it is.
					descriptionTextView.setText((descriptionString == null) ? getString(R.string.no_description) : descriptionString);
				}
				
				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				// The artist is a local empty string here, so the else branch hides the artist
				// heading, line and text.
				final String artist = "";
				
				if (artist.length() > 0) {
					if (artistHeading != null) {				
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {				
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null) {				
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {				
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {				
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistTextView != null) {				
						artistTextView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);
				
				// A download bar left over from another track is hidden unless this uri is itself
				// DOWNLOADING.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				final int duration = item.duration;
				
				// item.duration is taken as seconds and the bar as milliseconds, so 300 gives a
				// max of 300000; a duration of 0 or less leaves the total text and bar max
				// unchanged.
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(duration));
					
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}
				
				// Restores the saved position for this uri. A saved value of 0 resets the bar to
				// the start.
				restoreProgress(item.uri);
				
				// Menus and play state are refreshed last, once trackIndex and the views already
				// show the new track.
				updateGotoTrackItem();
				updateMenuItems();
				updatePlaybackState();
				
				// The analytics category names the podcast's activity through podcastId, which
				// onCreate resolves from the Podcast24893 class name.
				final String eventCategory = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
        		Analytics.logEvent(eventCategory, "Show Track", titleString);
			}
		}
	}

	/**
	 * True only for DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isDownloading(String currentFileUri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(currentFileUri); // Check the current status
		return (currentStatus == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Like isDownloading but also true for QUEUED, so a waiting download can be cancelled too.
	 */
	private boolean isQueuedOrDownloading(String currentFileUri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(currentFileUri); // Check the current status
		return ((currentStatus == CacheItem.CacheStatus.QUEUED) || (currentStatus == CacheItem.CacheStatus.DOWNLOADING));
	}

	/**
	 * A null or empty uri never matches, so broadcasts lacking the uri extra, or a screen with no
	 * track, are ignored.
	 */
	private boolean isCurrentTrack(final String uri) {
		return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUri());
	}

	/**
	 * Returns NONE while the cache service is unbound, which makes showTrack hide the download
	 * bar.
	 */
	private CacheItem.CacheStatus getCacheStatus(final String currentFileUri) {
		
		if (audioCacheService != null) {
			return audioCacheService.getStatus(currentFileUri);
		}
		else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * Shows free text such as download progress, buffering or an error message; a later
	 * setStatusText call replaces it.
	 */
	private void setStatusMessage(final String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}
	}	

	private void updateCacheStatus(final String uri) {
		if (audioCacheService != null) {
			final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			
			setStatusText(status);
		}
	}

	/**
	 * A saved position above 0 sets the bar and time text; 0 or less resets both to the start;
	 * with no cache service nothing changes.
	 */
	private void restoreProgress(final String uri) {
		if (audioCacheService != null) {
			final int savedSeekPosition = audioCacheService.getProgress(uri);
			
			if (savedSeekPosition > 0) {
				
				if (getSeekBar() != null) {
					
					seekBar.setProgress(savedSeekPosition);
					setCurrentTimeText(TimeFormatter.format(savedSeekPosition));
				}				
			}			
			else {
				resetProgress();
			}
		}
	}

	private void setTotalTimeText(final String totalTimeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
        	totalTimeText.setText(totalTimeString);
		}
	}

	private void setCurrentTimeText(final String currentTimeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);								
		}
		
		if (currentTimeText != null) {
        	currentTimeText.setText(currentTimeString);
		}
	}

	/**
	 * Looked up lazily; onStop clears seekBar so the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	/**
	 * True when the service's playlist is the same as this screen's, whichever track either side
	 * is on.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares the playlist's current index with the shown track; once the service's playlist has
	 * been adopted this is the service's current index.
	 */
	private boolean isCurrentTrackSelected() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * The strictest check: same playlist and the service's trackIndex equal to the shown one.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null) && (playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
	}

	/**
	 * Acts only under the same condition as isPlayingCurrentTrack. PAUSED is written to the cache
	 * first, then PAUSE is sent with startService; the buttons are updated by the STATE_CHANGED
	 * receiver, not here.
	 */
	private void pausePlayback() {
		boolean isPlaying = false;
		
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex)) {
			isPlaying = true;
		}
		
		if (isPlaying == true) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			}
			
			startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));			
		}
	}

	/**
	 * The seek bar's progress, or 0 when the bar is missing.
	 */
	private int getSeekProgress() {
		int result = 0;

		if (getSeekBar() != null) {
			result = seekBar.getProgress();																
		}
		
		return result;
	}

	/**
	 * Returns the empty string when there is no playlist or no item at trackIndex; the broadcast
	 * handlers require a non-empty uri, so nothing matches it.
	 */
	private String getCurrentFileUri() {
		String uri = "";
		
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);				
			
			if (item != null) {
				uri = item.uri;
			}
		}
		
		return uri;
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
	 * Shows the go-to-current-track item only when the service is on this playlist, a track is
	 * shown and it is not the playlist's current one; the menu is invalidated only when visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			final boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = ((audioService != null) && (trackIndex != -1) && (isPlayingThisPlaylist()) && (isCurrentTrackSelected() == false) ? true : false);
			
			if (visible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies visibility rules like onPrepareOptionsMenu for download, cancel and delete, but
	 * changes only the items whose visibility differs and invalidates the menu once at the end;
	 * here cancel depends on isDownloading alone.
	 */
	private void updateMenuItems() {
		boolean invalidateMenu = false;
		
		if ((audioCacheService != null) && (playlist != null)) {
			String currentFileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			// Download-type means a downloadable item with no local copy; download then also needs
			// isDownloadable, and delete needs a local copy instead.
			final boolean isDownloadableType = (item != null) && (item.isDownloadable()) && (audioCacheService.hasLocalFile(currentFileUri) == false);
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				final boolean newVisible = (isDownloadableType && isDownloadable(currentFileUri)) ? true : false;
				
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				final boolean newVisible = (isDownloadableType && isDownloading(currentFileUri)) ? true : false;
				
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
	    	if (deleteItem != null) {
	    		boolean visible = deleteItem.isVisible();
	    		boolean newVisible = ((item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri())) ? true : false;
	    		
	    		if (visible != newVisible) {
	    			deleteItem.setVisible(newVisible);
					invalidateMenu = true;
	    		}
	    	}
		}
		else {
			// Without the cache service or a playlist, all three items are hidden.
			if ((downloadItem != null) && (downloadItem.isVisible() == true)) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible() == true)) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
	    	if ((deleteItem != null) && (deleteItem.isVisible() == true)) {
	    		deleteItem.setVisible(false);
				invalidateMenu = true;
	    	}			
		}
		
		if (invalidateMenu == true) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Maps the service's state onto the buttons, blinking and status text, the same way the
	 * STATE_CHANGED receiver does for broadcasts; nothing happens while unbound.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			// Update the playback controls
			
			setPlayPauseVisibility(audioService.isPlaying());
			
			final AudioService.PlaybackState state = audioService.getState();
			
			// Playing: rebinding starts the progress loop, blinking stops, and the status shows
			// the cache status or PLAYING.
			if (state == AudioService.PlaybackState.Playing) {
				bindPlaybackControls();
				stopBlinking();
				final String uri = getCurrentFileUri();
				setStatusText(resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				// Paused: the blinking time text marks the pause.
				startBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				
				// Stopped: the bar and time go back to the start and the status shows the cache
				// status or STOPPED.
				resetProgress();
				
				stopBlinking();
				final String uri = getCurrentFileUri();
				setStatusText(resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED));
	
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				
				stopBlinking();
				
				if (playlist != null) {				
					final AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null) {				
						// Preparing: "buffering" appears only for a downloadable item with no
						// local copy; otherwise the status text is left as it is.
						if ((item.isDownloadable()) && ((audioCacheService == null) || (audioCacheService.hasLocalFile(item.uri) == false))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}				
		}	
	}

	/**
	 * The time text is reset to "0:00" even when no seek bar is found.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");				
	}

	/**
	 * Looks the seek bar up fresh on each call; nothing happens without a bar or a bound audio
	 * service. When the service is prepared and on this track the bar shows its live duration and
	 * position and the progress loop starts; otherwise the cache's saved progress is shown. The
	 * seek listener is reattached every time.
	 */
	private void bindPlaybackControls() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if ((seekBar != null) && (audioService != null)) {
			
			boolean isCurrentPlaylist = false;

			if (((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.trackIndex == trackIndex)) { // Is this the currently playing list?
				isCurrentPlaylist = true;
			}
			
			if (audioService.isPrepared() && isCurrentPlaylist) {
				// The bar's max is replaced by the service's duration, in the same units as
				// getPosition.
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				
				if (position > 0) {
					
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				final int duration = audioService.getDuration();
				setTotalTimeText((duration > 0) ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the once-a-second loop; progressUpdater then keeps rescheduling
					// itself while playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}			
			}
			else {
				AudioItem item = null;
				
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				
				// Not on this track: the saved position for this uri is shown, or the start when
				// none is saved; with no cache service or item only the bar is zeroed and the time
				// text is left alone.
				if ((audioCacheService != null) && (item != null)) {
					final int savedPosition = audioCacheService.getProgress(item.uri);

					if (savedPosition > 0) {
						
						seekBar.setProgress(savedPosition);
						setCurrentTimeText(TimeFormatter.format(savedPosition));
					}	
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track; the
					// time text and saved progress change either way, so a drag before playing
					// sets where playEpisode will start through getSeekProgress.
					if (fromUser && (audioService != null)) {
						boolean isCurrentPlaylist = false;
						
						if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex)) { // Is this the currently playing list?
							isCurrentPlaylist = true;
						}
						
						if (isCurrentPlaylist) {
							audioService.seekTo(progress);
						}
	        			
	        			setCurrentTimeText(TimeFormatter.format(progress));
	        			
	        			if (audioCacheService != null) {        			
	        				audioCacheService.setProgress(getCurrentFileUri(), progress);
	        			}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});

			setPlayPauseVisibility(audioService.isPlaying() && (isCurrentPlaylist)); // Always indicates PAUSED if the current track doesn't match state
    	}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Acts only once currentTimeText has been looked up, and leaves it visible so stopping
		// during the hidden phase does not leave the time blank.
		if ((blinkTimer != null) && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// ==================================================
	// Overridden Methods
	// ==================================================

	@Override
	protected final void applyThemeColors(final int toolbarBackgroundColor, final int toolbarTextColor) {
		// A background of -1 leaves the controls and header backgrounds unchanged; the text colour
		// is applied in both cases.
		if (toolbarBackgroundColor != -1) {
			headerColor = toolbarBackgroundColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(headerColor);
			}
			final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(headerColor);
			}
		}
		applyThemeColor(toolbarTextColor);
	}

	@Override
	protected final boolean isHomeActivity() {
		// Reports this screen as a home activity to the base class.
		return true;
	}

	@Override
	public final String[] getActivityClasses() {		
		// The base class receives the activity class list from the activity_000_classes resource
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24893_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads show when the shared AdGate allows them for this activity under the fixed key
		// "none".
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		// The base class's loading runs first, then a banner goes into contentAdLayout; onCreate
		// also loads a banner into the same layout.
		super.loadAds();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		// finish is called before the base class handles the back press.
		finish();
		super.onBackPressed();
	}

	/**
	 * Actions that return true skip the analytics call at the end; MENU_STREAM, MENU_PLAY and a
	 * MENU_DOWNLOAD_AND_PLAY that found its item break out and log "Play". Unknown ids go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent = null;
		
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_AND_PLAY:

			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null) {
		
					int requestCode = RequestCodes.next();
					// The PendingIntent built from the playlist, track index and title is handed
					// to the cache service with the autoplay flag, by direct call when bound or in
					// the DOWNLOAD intent's AUTOPLAY_INTENT extra otherwise.
					final PendingIntent intentPending = Podcast24893.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
										
				 	if (audioCacheService != null) {
						audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, intentPending);
					}
					else {
						// Unbound fallback: the same request goes to AudioCacheService as a
						// DOWNLOAD intent with FROM_URI and AUTOPLAY extras.
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intentPending);
						startService(intent);
					}
					break;
				}
			}
			
			return true;
		case MENU_DOWNLOAD:
			
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUri(), false);
			}
			else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			
			return true;
		case MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case MENU_STREAM:
			playEpisode(PlayMode.STREAM);
			break;
		case MENU_PLAY:
			playEpisode(playerMode);
			break;
		case MENU_PAUSE:
			// Pause is sent only when the service is on this exact track.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case MENU_STOP:
			// Stop needs only the same playlist, so it stops whichever of its tracks is playing.
			if (isPlayingThisPlaylist()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case MENU_REWIND:
			if (isPlayingThisPlaylist()) {
				// Rewind seeks the service to 0 and zeroes the saved progress of the playlist's
				// current item, which may differ from the shown track; the bar is zeroed only when
				// the shown track is the one playing.
				audioService.seekTo(0);
				
				if (audioCacheService != null) {
					if (playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
				}

				if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {				
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUri());
			}
			else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24893");
		
		return true;
	}

	/**
	 * Sets up the controls stub and buttons, resolves podcastId and restores trackIndex; binding,
	 * receivers and showing the track happen in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast24893_activity_title);
		
		// The music_controls stub is inflated with episode_controls; if inflation yields no view
		// the stub is hidden.
		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		
		if (controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps whatever id the root of episode_controls declares instead of overriding
			// it.
			controls.setInflatedId(ViewStub.NO_ID);
			
			final View layout = controls.inflate();
			
			if (layout == null) {
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long presses on play, pause and the buttons area open the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1) {
			// podcastId is looked up by the Podcast24893 class name only while it is still -1.
			podcastId = AppUtils.getActivityIndex(this, Podcast24893.class.getName());	
		}
		
		if (savedInstanceState != null) {
			// The restored index is kept so onStart shows the same track after recreation; getInt
			// gives 0 if the key is missing.
			trackIndex = savedInstanceState.getInt("Track");
			
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		
		if ((playlist != null) && (trackIndex == -1)) {
			
			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24893_PlaylistManager.getCurrentPlaylist();
				
				showTrack(index);
			}
		}
		
    	final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyThemeColor take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Builds the items from cache and playback state each time the menu opens. A downloadable item
	 * without a local copy gets download, cancel, stream, pause and stop as they apply; other
	 * items get play, pause and stop. Rewind appears when the bar is past 0 and delete when a
	 * local copy exists; without a cache service or playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if ((item != null) && item.isDownloadable() && (audioCacheService.hasLocalFile(getCurrentFileUri()) == false)) {
				if (downloadEnabled) {
					if (isDownloadable(getCurrentFileUri()) == true) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
								
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				final String currentFileUri = getCurrentFileUri();
				boolean isStreamable = false;
				
				if (audioCacheService != null) {
					final CacheItem.CacheStatus status = audioCacheService.getStatus(currentFileUri);
					
					// Streaming is offered unless the uri is already streaming, downloading,
					// downloaded, playing or paused.
					isStreamable =
						(status != CacheItem.CacheStatus.STREAMING) &&
						(status != CacheItem.CacheStatus.DOWNLOADING) &&
						(status != CacheItem.CacheStatus.DOWNLOADED) &&
						(status != CacheItem.CacheStatus.PLAYING) &&
						(status != CacheItem.CacheStatus.PAUSED);
				}
				
				if (isStreamable == true) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if ((isPlayingCurrentTrack()) && (audioService.isPlaying() == true)) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				
				if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {
				// With no service isPlayingCurrentTrack is false, so the condition short-circuits
				// before audioService is used and play is always offered in this branch.
				if ((isPlayingCurrentTrack() == false) || (audioService.isPlaying() == false)) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {			
				if ((isPlayingCurrentTrack() == false) || (audioService.isPlaying() == false)) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				
				if ((isPlayingCurrentTrack()) && (audioService.isPlaying() == true)) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				
				if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			
			// A missing seek bar or one at 0 adds no rewind item.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}
			}
			
			if (audioCacheService.hasLocalFile(getCurrentFileUri()) == true) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items for updateMenuItems and
	 * updateGotoTrackItem. Share is pinned to the action bar with its icon when shareEnabled,
	 * otherwise removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	
		if (shareEnabled == true) {
	    	final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {				
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The base class completes the menu and its result is returned.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped so it no longer toggles currentTimeText after the activity is
		// gone.
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Takes the manager's current playlist if there is one, keeping the old one otherwise, and
	 * shows TRACK_INDEX when given. setIntent makes a later onStart read this intent, though
	 * onStart uses it only while trackIndex is -1.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);

			final Playlist newPlaylist = Podcast24893_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	/**
	 * Options actions mirror the context menu: cache actions go to the bound service or, for
	 * delete and download, to AudioCacheService intents, while cancel does nothing when unbound.
	 * Handled ids return true and unknown ones go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent = null;
		
		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUri());
			}
			else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			break;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUri(), false);
			}
			else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			
			break;
		case R.id.goto_current_track:

			if (playlist != null) {
				// Jumps to the playlist's current index, with a toast when there is none or when
				// there is no playlist.
				final int currentIndex = playlist.getCurrentIndex();
				
				if (currentIndex != -1) {
					showTrack(currentIndex);
				}
				else {
					final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
					
					toast.show();
				}
			}
			else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				
				toast.show();
			}

			break;
		case R.id.preferences:
			// The play mode chosen in PodcastPreferences is read by onStart when this screen
			// starts again.
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);

			break;			
		case R.id.stop:
			if (isPlayingThisPlaylist()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			
			break;
		case R.id.rewind:
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null) {
					if (playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
				}

				if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {				
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			
			break;
		case R.id.share:
			// The share text is the title, then any artist, album and parseable date in
			// parentheses, then the uri. Examples: artist A and album B with no date give "T (A,
			// B) uri"; only a parseable date gives "T (<date>) uri"; an unparseable date is left
			// out.
			String shareText = "";
			String sharedSubject = getTitle().toString();
			
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null) {
		        	final String titleString = audioItem.title;
		        	final String artistString = audioItem.artist;
		        	final String albumString = audioItem.album;
		        	final String dateString = audioItem.date;
		        	final boolean hasArtist = (artistString != null) && (artistString.length() > 0) ? true : false;
		        	final boolean hasAlbum = (albumString != null) && (albumString.length() > 0) ? true : false;
		        	final boolean hasDate= (dateString != null) && (dateString.length() > 0) ? true : false;
		        	
		        	shareText = titleString;
		        	
		        	if (hasArtist || hasAlbum || hasDate) {
		        		shareText += " (";
		        		
		        		if (hasArtist) {
		        			shareText += artistString;
		        			
		        			if (hasAlbum) {
		        				shareText += ", " + albumString;
		        			}
		        			
		        			if (hasDate) {
		        				final Date parsedDate = DateParser.parse(dateString);
		        				
		        				if (parsedDate != null) {
		        					shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
		        							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		        			}
		        		}
		        		else if (hasAlbum) {
		        			shareText += albumString;
		        			
		        			if (hasDate) {
		        				final Date parsedDate = DateParser.parse(dateString);
		        				
		        				if (parsedDate != null) {
		        					shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
		        							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		        			}
		        		}
		        		else if (hasDate) {
		        			final Date parsedDate = DateParser.parse(dateString);
		        			
		        			if (parsedDate != null) {
		        				shareText += DateUtils.formatDateTime(this, parsedDate.getTime(), 
		        						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        			}
		        		}
		        		
		        		shareText += ")";
		        	}
	        		
	        		shareText += " ";
	        		shareText += audioItem.uri;
				}
				
				// Whenever a playlist exists this replaces the activity title as the subject,
				// which is formatted into listening_to for EXTRA_TEXT.
				sharedSubject = shareText;
			}
			
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedSubject));
			startActivity(intent);

			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes the managed items each time the menu is about to show. Goto shows when the
	 * service is on this playlist with a current index other than the shown one. Download, cancel
	 * and delete need downloadEnabled, the cache service and a playlist; cancel here also covers
	 * QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Update the visibility of the menu items
		
    	if (gotoTrackItem != null) {
    		if ((playlist != null) && (audioService != null)) {
        		final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		final int currentIndex = playlist.getCurrentIndex();
        		gotoTrackItem.setVisible(isCurrentPlaylist && (currentIndex != -1) && (currentIndex != trackIndex) ? true : false);
    		}
    		else {
    			gotoTrackItem.setVisible(false);
    		}
    	}
		
		if ((downloadEnabled == true) && (audioCacheService != null) && (playlist != null)) {
			final String currentFileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isDownloadableType = (item != null) && (item.isDownloadable()) && (audioCacheService.hasLocalFile(currentFileUri) == false);
			
			if (downloadItem != null) {
	    		downloadItem.setVisible((isDownloadableType == true) && (isDownloadable(currentFileUri)));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((isDownloadableType == true) && isQueuedOrDownloading(currentFileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && (item.isDownloadable()) && (audioCacheService.hasLocalFile(getCurrentFileUri())));
			}
		}
		else {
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The playlist and track are set up before binding, so the connection callbacks see the shown
	 * trackIndex. A track kept from before wins over the Intent's TRACK_INDEX.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24893_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			
			int index = -1;

			if (trackIndex != -1) {
				index = trackIndex;
			
				showTrack(index);				
			}
			else {
				final Intent intent = getIntent();
				
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		// Refreshed on every start so a changed preference applies to the next play.
		playerMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, with a START intent; playEpisode starts it through
		// startAndBindService. The cache service below is both started and bound.
		if ((audioServiceBound == false) && (servicePending == false)) {
			servicePending = true;
			final Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);			
		}
		
		if ((cacheServiceBound == false) && (cacheServicePending == false)) {
			cacheServicePending = true;
			final Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);			
			startService(startIntent);
			// BIND_ADJUST_WITH_ACTIVITY lets the system weigh the cache service's process
			// importance by whether this activity is visible.
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);	
		}
		else if ((cacheServiceBound == true) && (audioCacheService != null)) { // The service is already running (and bound). Load the audio cache for the current activity.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24893_cache.dat");
		}

		if (audioServiceReceiver == null) {
			// Local broadcasts from the audio service; the receiver itself filters out states for
			// other players or tracks.
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			fileDownloaderReceiver = new FileDownloaderReceiver();
			
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioCacheReceiver = new AudioCacheServiceReceiver();
			
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// Binding is asynchronous and audioService is null until the connection arrives, so this
		// call only looks up the seek bar; onServiceConnected calls it again.
		bindPlaybackControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The cache is saved before the service reference is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinding resets the pending flag as well, so the next onStart binds again.
		if (audioServiceBound == true) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			servicePending = false;
			audioService = null;
		}
		
		if (cacheServiceBound == true) {
			unbindService(cacheServiceConnection);
	    	cacheServiceBound = false;
	    	cacheServicePending = false;
	    	audioCacheService = null;
		}

    	if (audioServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	
    	if (fileDownloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}
    	
    	if (audioCacheReceiver != null) {
    		broadcastManager.unregisterReceiver(audioCacheReceiver);
    		audioCacheReceiver= null;
    	}
    	
    	// Views are dropped so the lazy getters find them again after a restart; the progress loop
    	// ends at its next run because seekBar is null.
    	statusText = null;
    	seekBar = null;
	}

	// ==================================================
	// Broadcast Receivers
	// ==================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Each branch acts only when the uri extra is non-empty and equals the shown track's uri.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
	    		final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast24893_cache.dat")) {
						updateMenuItems();										
					}
				}
			}			
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	
            	if ((fromFileUri != null) && (fromFileUri.length() > 0)) {
                	if (fromFileUri.equals(getCurrentFileUri())) {
                		updateMenuItems();
                	}
            	}				
			}					
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {			
				String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	
            	if ((fromFileUri != null) && (fromFileUri.length() > 0)) {
                	if (fromFileUri.equals(getCurrentFileUri())) {
                		hideDownloadProgress();
                	
                		updateMenuItems();
                		
                		setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                		
                		// The position is stored together with the DOWNLOADED status when a
                		// service is on this track. pos stays -1 without one, and then only the status
                		// changes.
                		if (audioCacheService != null && playlist != null) {		                			
		                	int pos = -1;
		                	
		                	if (isPlayingCurrentTrack()) {
		                		pos = audioService.getPosition();
		                	}
		                	
		                	if (pos != -1) {
		                		audioCacheService.setProgressWithStatus(fromFileUri, pos, CacheItem.CacheStatus.DOWNLOADED);
		                	}
		                	else {
		                		audioCacheService.setStatus(fromFileUri, CacheItem.CacheStatus.DOWNLOADED);
		                	}		                			                	
                		}
                	}
            	}
			}				
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
            	final String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	
            	if ((fromFileUri != null) && (fromFileUri.length() > 0)) {
            		final String file = getCurrentFileUri();
            		
                	if (fromFileUri.equals(file)) {
                		// The deleted message stays for 4.5 seconds, then the status is rebuilt
                		// from the service state or the cache status and the menus are refreshed.
                		setStatusMessage(context.getString(R.string.status_deleted));
						
                		if (handler != null) {
    						handler.postDelayed(new Runnable() {

    							@Override
    							public void run() {
    								if (audioService != null) {
    				                	if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
    				                	}
    				                	else if (audioService.isPaused()) {
    				                		setStatusText(CacheItem.CacheStatus.PAUSED);
    				                	}
    				                	else {
    										if (audioCacheService != null) {
												setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
    										}
    				                	}				                	
    								}
    								else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
										}										
    								}					                	
                                	updateMenuItems();
    							}
						    }, 4500L);
                		}
                		
                		final Toast toast = Toast.makeText(Podcast24893_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);            		
                		toast.show();
                	}                							
    			}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
            	if ((fromFileUri != null) && (fromFileUri.length() > 0)) {
            		if (fromFileUri.equals(getCurrentFileUri())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						
						updateMenuItems();
            		}
            	}							
			}				
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
            	if ((fromFileUri != null) && (fromFileUri.length() > 0)) {
            		if (fromFileUri.equals(getCurrentFileUri())) {
        				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

		            	if ((errorMessage != null) && (errorMessage.length() > 0)) {
		            		setStatusMessage(context.getString(R.string.error_message, errorMessage));
		            	}
		            	else {
		            		setStatusText(CacheItem.CacheStatus.ERROR);
		            	}
						
						updateMenuItems();
            		}
            	}				
			}										
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
	    		
		    	if ((fromUri != null) && (fromUri.length() > 0)) {
		    		final String file = getCurrentFileUri();
		    		
		        	if (fromUri.equals(file)) {
		        		final String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
		        		
		        		if (statusName != null) {
		        			// A status name that is not a CacheStatus constant makes valueOf throw
		        			// IllegalArgumentException.
		        			CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
		        			
		        			setStatusText(status);
							
							updateMenuItems();
		        		}
		        	}
		    	}					
			}					
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Download broadcasts for the shown track update the status text, the download bar and the
		 * menus.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
	    	final String action = intent.getAction();
	    	
	    	if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {            		
				String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	
            	if ((fromFileUri != null) && (fromFileUri.length() > 0)) {
                	if (fromFileUri.equals(getCurrentFileUri())) {
                		long currentProgress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);	
                		long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
            			
            			// With a known total the text shows "x of y" and the bar gets both values
            			// converted by toProgressUnits to the int values a ProgressBar takes; with
            			// no total only "x" is shown and the bar is left as it is.
            			if (totalBytes > 0L) {
            				String messageFormat = context.getString(R.string.downloading_x_of_y_bytesize);		                		
            				String message = TimeFormatter.formatProgress(context, currentProgress, totalBytes, messageFormat);
            				
            				setStatusMessage(message);	    			
            				
	            			int scaledProgress = TimeFormatter.toProgressUnits(currentProgress);		                		
	            			int scaledTotalBytes = TimeFormatter.toProgressUnits(totalBytes);
	            			
	            			updateDownloadProgress(scaledTotalBytes, scaledProgress);
            			}
            			else {
            				String messageFormat = context.getString(R.string.downloading_x_bytesize);		                		
            				String message = TimeFormatter.formatProgress(context, currentProgress, messageFormat);
            				
            				setStatusMessage(message);
            			}
		            	
                		updateMenuItems();
                	}
            	}					
			}					
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
            	if ((fromFileUri != null) && (fromFileUri.length() > 0)) {
            		if (fromFileUri.equals(getCurrentFileUri())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						
						updateMenuItems();
            		}
            	}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
            	if ((fromFileUri != null) && (fromFileUri.length() > 0)) {
            		if (fromFileUri.equals(getCurrentFileUri())) {
        				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

		            	if ((errorMessage != null) && (errorMessage.length() > 0)) {
		            		setStatusMessage(context.getString(R.string.error_message, errorMessage));
		            	}
		            	else {
		            		setStatusText(CacheItem.CacheStatus.ERROR);
		            	}

						hideDownloadProgress();
						
						updateMenuItems();
            		}
            	}
			}
		}

		private void updateDownloadProgress(final int scaledTotalBytes, final int scaledProgress) {
			if (downloadProgress == null) {
				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			}
			
			if (downloadProgress != null) {
				downloadProgress.setMax(scaledTotalBytes);
				downloadProgress.setProgress(scaledProgress);
				// The bar shows while progress is below the total and hides when they meet, e.g.
				// 50 of 100 visible, 100 of 100 gone.
				downloadProgress.setVisibility(scaledProgress < scaledTotalBytes ? View.VISIBLE : View.GONE);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * STATE_CHANGED acts only for player type 2 when the screen shows the playlist's current
		 * index and the broadcast item is that item; any other state broadcast resets this screen
		 * to a stopped look.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
					
					// An unknown state name makes valueOf throw IllegalArgumentException.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state); 

					setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						bindPlaybackControls();
						stopBlinking();
						String uri = getCurrentFileUri();
						CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						String uri = getCurrentFileUri();
						CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						
						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							
							if (item != null) {				
								if ((item.isDownloadable()) && ((audioCacheService == null) || (audioCacheService.hasLocalFile(item.uri) == false))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-current-track item is rechecked once playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					resetProgress();
					setPlayPauseVisibility(false);
					stopBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// A position for the shown track moves the bar and time text and is saved in the
				// cache for that uri.
				String fromFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
            	
            	if (isCurrentTrack(fromFileUri)) {	
            		int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
	    			
	    			if (getSeekBar() != null) {
	    				seekBar.setProgress(position);
	    				String timeFormat = TimeFormatter.format(position);
						setCurrentTimeText(timeFormat);
	    			}
	    			
	    			if (audioCacheService != null) {        			
	    				audioCacheService.setProgress(fromFileUri, position);
	    			}
            	}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				
				// The screen follows the service to its new track unless it already shows that
				// index or the service is on another playlist.
				if (isPlayingThisPlaylist() && index != trackIndex) {
					showTrack(index);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
		    		setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
}
