/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services: an audio player service and an audio cache service. onStart takes the
 * playlist from the playlist manager and shows the track from saved state or the TRACK_INDEX
 * extra. It then binds both services and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds and unregisters them. trackIndex is the displayed track, which can
 * differ from the playlist's current index and from the service's track, so most UI checks combine
 * isSamePlaylist with an index comparison. Broadcasts refresh the seek bar, status text and menu
 * items only when their URI matches the displayed track's URI, and buttons and menus turn user
 * actions into service calls or service intents.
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

public class Podcast24878_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by every instance. It gates the download context entries and, in
	 * onPrepareOptionsMenu, the download, cancel and delete option items together.
	 */
	private static boolean downloadAllowed = true;
	/**
	 * Consulted by shouldShowAds with the key "none" to decide whether ads are allowed for this
	 * screen.
	 */
	private static AndromoActivity.AdGate adChecker = new AndromoActivity.AdGate();

	private int themeColor;
	/**
	 * Fallback tint for the play, pause and text views. applyThemeColor replaces it with the
	 * lighter color passed in, or with the toolbar theme's text color.
	 */
	private int statusColor = 0xDFFFFFFF;
	/**
	 * Stays -1 until onCreate resolves it, and is used only to label the analytics event that
	 * showTrack logs.
	 */
	int podcastId = -1;
	/**
	 * Index of the displayed item in playlist, with -1 meaning nothing is shown yet. It is set by
	 * showTrack and by state restored in onCreate, and it is compared against both
	 * playlist.getCurrentIndex() and audioService.trackIndex.
	 */
	private int trackIndex = -1;
	private View buttonsView;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean showShare = true;
	/**
	 * Initial value only. onStart replaces it with the saved preference before any play click can
	 * use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private AudioService audioService;
	private boolean audioServiceBound;
	private Playlist playlist;
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Set when bindService is issued and cleared in onStop, so a second onStart before the
	 * connection arrives does not bind twice. The matching *Bound flag only turns true in
	 * onServiceConnected.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	/**
	 * Toggled on every blink tick, so currentTimeText alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible;
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to four audio service actions. NOW_PLAYING_TEXT_CHANGED is in the filter but
		 * matches no branch, so it is ignored.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// The state applies only when the service reports player type 2 (the value this
				// activity assigns when it installs its playlist), the displayed track is the
				// playlist's current one, and the broadcast item matches that item. Any other
				// state change puts the screen back to its idle look.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the name of a PlaybackState constant, because
					// valueOf throws on an unknown name or on null.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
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
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// isCurrentTrack is false for a null or empty URI, so position updates from a
				// service playing something else are dropped.
				if (isCurrentTrack(fromUri)) {
					int seekProgress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekProgress);
						setCurrentTimeText(TimeFormatter.format(seekProgress));
					}
					if (cacheService != null) {
						// Keeps the latest position in the cache so that reopening the episode
						// later starts the seek bar, and the next play, from here.
						cacheService.setProgress(fromUri, seekProgress);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int i = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Follows the service to a new track unless that track is already shown or the service is on another playlist.
				if (isPlayingCurrentPlaylist() && i != trackIndex) {
					// showTrack moves trackIndex to the service's new index and rebuilds every
					// view for it.
					showTrack(i);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound. The broadcast
				// carries no URI, so it is not matched to a track.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// getCurrentUrl returns "" when no track is shown, and the non-empty check
					// above means such an empty URI can never match.
					if (fromUri.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
						// Records DOWNLOADED in the cache. If the service is on this track, the
						// current playback position is stored with it.
						saveCacheState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						showStatus(context.getString(R.string.status_deleted));
						if (handler != null) {
							// restore the regular status once the "deleted" notice has been shown
							handler.postDelayed(new Runnable() {
								@Override public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											showCacheStatus(CacheItem.CacheStatus.PAUSED);
										}
										else if (cacheService != null) {
											showCacheStatus(cacheService.getStatus(getCurrentUrl()));
										}
									}
									else {
										if (cacheService != null) {
											showCacheStatus(cacheService.getStatus(getCurrentUrl()));
										}
									}
									updateMenuItems();
								}
							}, 4500l);
						}
						Toast.makeText(Podcast24878_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							showStatus(context.getString(R.string.error_message, message));
						}
						else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only loads of the two cache files that this activity selects and merges in
				// cacheConnection and onStart refresh the menu.
				if ("audio_cache.dat".equals(fileName) || "Podcast24878_cache.dat".equals(fileName)) {
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUrl())) {
						String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusStr != null) {
							// The status extra must be the name of a CacheItem.CacheStatus constant.
							// valueOf throws on an unknown name.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
							showCacheStatus(status);
							updateMenuItems();
						}
					}	
				}
			}
		}
	}

	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Tracks byte-level download progress for the displayed track and updates the progress bar and
	 * status line.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
						// A total of 0 means the size is unknown, so only the downloaded byte
						// count is shown and the bar is left untouched.
						if (totalBytes > 0) {
							showStatus(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both values go through the same conversion, so the bar keeps the
							// ratio of bytes received to total bytes within int range.
							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches total. For example,
								// converted values of 500 and 500 give GONE, while 250 and 500
								// keep it visible at half.
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						}
						else {
							showStatus(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							showStatus(context.getString(R.string.error_message, message));
						}
						else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service. If that reference yields null, the
			// connection is ignored and audioServiceBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;

			updateSeekBar();

			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An idle service with no playlist simply receives this activity's playlist and
				// player type 2.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist); 
					audioService.playerType = 2;
				}
				else {
					// same playlist: take over the service's copy to show the correct track number
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					}
					else {
						// start new playlist if not playing
						if (!(currentPlaylist.playbackState == AudioService.PlaybackState.Preparing || currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Rebuilds the options menu so the go-to-track item reflects the service's
				// playlist.
				supportInvalidateOptionsMenu();
				
				// If the service is paused on the displayed track, the time text blinks as it
				// would after a pause made on this screen.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlinking();				
					}
				}
			}
			else {
				// player was started outside this activity
                Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() > 0) {
                	if (audioService.getPlayerType() == 2) {
						String className = Podcast24878_Episode.this.getClass().getName();
                        // The service's playlist is adopted only when it was recorded for this
                        // activity's class, either by exact class name or because the class name
                        // contains the owner name. Its current track is then displayed.
                        if (className.equals(savedPlaylist.activityClassName) || className.contains(savedPlaylist.ownerName)) {
                            playlist = savedPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioBindRequested is left set, so onStart does not bind again until onStop clears
			// both flags.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound turns true even when the service reference is null, and onStop then still
			// unbinds.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			if (cacheService == null) {
				return;
			}
			
			// The cache is selected first and then merged with the podcast-specific file. onStart
			// repeats the same pair when the service is already bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24878_cache.dat");

			// check if playlist track is cached (downloaded or downloading) 
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					updateCacheState(item.uri);
					// show cache progress if not playing
					if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
						updateProgressFromCache(item.uri);
					}
				}
				updateMenuItems();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
	/**
	 * Sets the download, cancel and delete option items from the cache state of the displayed
	 * track. It invalidates the menu only when a visibility actually changes, and then
	 * onPrepareOptionsMenu recomputes the same items, also checking downloadAllowed and queued
	 * items, and has the final say.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String playFromUri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// hasUrl means a remote item with no local copy yet. Only such items can be downloaded
			// or cancelled.
			boolean hasUrl = item != null && item.isRemote() && !cacheService.hasLocalFile(playFromUri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean downloadable = hasUrl && isDownloadable(playFromUri);
				if (visible != downloadable) {
					downloadItem.setVisible(downloadable);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean downloading = hasUrl && isDownloading(playFromUri);
				if (visible != downloading) {
					cancelDownloadItem.setVisible(downloading);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean hasFile = item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentUrl());
				if (visible != hasFile) {
					deleteItem.setVisible(hasFile);
					invalidate = true;
				}
			}
		}
		else {
			// Without the cache service or a playlist, nothing can be downloaded or deleted, so
			// all three items are hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Visibility is forced back on so the time text is not left invisible if blinking stops during
	 * its hidden phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each tick applies the current blinkVisible value and then flips it, so consecutive ticks
	 * alternate the time text between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;				
			}
		}
	});

	/**
	 * Re-posts itself on the seek bar every 1000 ms only while the service is playing. A pause or
	 * stop ends the loop, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
					// The loop keeps running while another track plays, but only the displayed
					// track's position is written to the bar.
					if (sameTrack) {
						int progress = audioService.getPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); 
					}
				}
			}
		}
	};

	/**
	 * The cache status takes precedence and the supplied fallback is used only for NONE. For
	 * example, a track whose cache status is DOWNLOADED keeps showing the downloaded label while
	 * playing, and one with NONE shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String item, CacheItem.CacheStatus cacheState) {
		CacheItem.CacheStatus state = cacheService != null ? cacheService.getStatus(item) : CacheItem.CacheStatus.NONE;
		if (state == CacheItem.CacheStatus.NONE) {
			state = cacheState;
		}
		return state;
	}

	/**
	 * Updates controls & status based on player state 
	 */
	private void syncPlaybackState() {
		// Reads the state directly from the bound service, unlike onPlaybackStateChanged, which
		// uses the state carried by a broadcast. Paused forces the paused label without consulting
		// the cache.
		if (audioService != null) {
			setPlayPauseVisibility(audioService.isPlaying());
			
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheItem.CacheStatus.PAUSED); 
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// show buffering status
						if (item.isRemote()) {
							// Buffering is shown only for remote items that have no local copy,
							// because local playback does not buffer.
							if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
								showStatus(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Updates controls & status for a state reported by the audio service
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
		// Same handling as syncPlaybackState, but driven by the broadcast state. The pause button
		// shows only for Playing.
		setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);

		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
		}
		else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			showCacheStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			showCacheStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
		}
		else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
					showStatus(getString(R.string.buffering));
				}
			}
		}
	}

	private void saveCacheState(String playFromUri, CacheItem.CacheStatus status) {
		// Nothing is stored without a URI, the cache service and a playlist.
		if (playFromUri != null && cacheService != null && playlist != null) {
			// -1 stands for no player on this track. In that case only the status is stored, and the saved
			// position is left unchanged.
			int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
			if (position != -1) {
				cacheService.setProgressWithStatus(playFromUri, position, status);
				return;
			}
			cacheService.setStatus(playFromUri, status);
		}
	}

	/**
	 * The go-to-track item is shown only when the service plays this playlist but the playlist's
	 * current track is not the displayed one.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean itemVisible = gotoTrackItem.isVisible();
			boolean show = audioService != null && trackIndex != -1 && isPlayingCurrentPlaylist() && !isCurrentTrackSelected();
			if (itemVisible != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateSeekBar() {
		// The bar is looked up again on every call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				// Live values from the service are used only when it is prepared on this playlist
				// and this track. Otherwise the cached position for the displayed item is shown.
				if (audioService.isPrepared() && sameTrack) {
					seekBar.setMax(audioService.getDuration());
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					setTotalTimeText(total > 0 ? TimeFormatter.format(total) : "0:00");

					// Starts the once-a-second progressUpdater loop only while actually playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); 
					}
				}
				else {
					AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
					if (cacheService != null && item != null) {
						int progress = cacheService.getProgress(item.uri);
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else {
						// Without cache data the bar is cleared, and the time text keeps whatever
						// it showed before.
						seekBar.setProgress(0);
					}
				}
				// set seek listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// A new listener is installed on every call. Only user drags act: they seek
					// the player only if it is on the displayed track, and they always store the
					// position, so playTrack later resumes from the dragged point.
					@Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
							if (sameTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
							if (cacheService != null) {
								cacheService.setProgress(getCurrentUrl(), progress);
							}
						}
					}
					@Override public void onStartTrackingTouch(SeekBar s) {
					}
					@Override public void onStopTrackingTouch(SeekBar s) {
					}
				});

				// The pause button appears only when the service is playing the displayed track.
				setPlayPauseVisibility(audioService.isPlaying() && sameTrack);
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Views are looked up lazily and cached, because onStop clears some references and these
	 * setters may run before the layout has the views.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void showStatus(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	private int getSeekProgress() {
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	private boolean isCurrentTrack(String item) {
		return item != null && item.length() > 0 && item.equals(getCurrentUrl());
	}
	
	/**
	 * Returns "" rather than null when there is no playlist or the index is out of range, so
	 * callers can pass the result straight to the cache service.
	 */
	private String getCurrentUrl() {
		String playFromUri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				playFromUri = item.uri;
			}
		}
		return playFromUri;
	}
	
	/**
	 * Compares against the playlist's own current index, not the service's track.
	 */
	private boolean isCurrentTrackSelected() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True whenever the service holds the same playlist and its trackIndex is the displayed one,
	 * in any playback state. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Makes index i the displayed track and rebuilds its views. The cache status is shown first
	 * and syncPlaybackState runs last, so a live playback state overrides the cache label. An
	 * index with no item leaves trackIndex unchanged.
	 */
	private void showTrack(int i) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(i);
			if (item != null) {
				String title = item.title, description = item.description;
				trackIndex = i;
				String relativeDate = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					// A date that DateParser cannot parse is shown as its raw string. An empty or
					// missing date hides the date row.
					if (date != null) {
						// convert to relative time string
						relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						relativeDate = item.date; // if nothing is found then display raw output
					}
				}
				
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The numbers passed are one-based: index 0 in a 12-item playlist passes 1 and
					// 12.
					String playlistText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(playlistText);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (relativeDate != null && relativeDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(relativeDate);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistTitle = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				updateCacheState(item.uri);
				// The download bar stays only while the cache reports DOWNLOADING. Progress
				// broadcasts then show it again.
				if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));	
					// item.duration is in seconds, while the bar works in milliseconds, so a 90 s
					// item sets max 90000.
					if (getSeekBar() != null) {
						// multiply by 1000 to ensure correct max time in millis
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateProgressFromCache(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				// The analytics label combines the activity name found through podcastId with the
				// track title.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * visible means playing: the pause button shows and a click on the surrounding buttons area
	 * pauses. Otherwise the play button shows and a click there plays.
	 */
	private void setPlayPauseVisibility(boolean visible) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Every status check returns false while the cache service is unbound.
	 */
	private boolean isDownloading(String playFromUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(playFromUri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	private boolean isQueuedOrDownloading(String playFromUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(playFromUri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Any status other than queued, downloading, downloaded or playing allows a download,
	 * including NONE, ERROR and CANCELLED.
	 */
	private boolean isDownloadable(String playFromUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(playFromUri);
		return !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING
				|| status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Like updateSeekBar, a saved progress of 0 resets the seek bar to the start.
	 */
	private void updateProgressFromCache(String playFromUri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(playFromUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else {
				resetProgress();
			}
		}
	}
	
	private CacheItem.CacheStatus getCacheState(String playFromUri) {
		return cacheService != null ? cacheService.getStatus(playFromUri) : CacheItem.CacheStatus.NONE;
	}
	
	private void updateCacheState(String playFromUri) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(playFromUri);
			showCacheStatus(status);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line. Every other status shows its own label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Prevents duplicate entries when the superclass or an earlier call has already added the same
	 * id.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleRes);
		}
	}
	
	/**
	 * startService always runs, so the service keeps going after this activity unbinds. When
	 * already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAndBindAudio(Intent service) {
		startService(service);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playTrack(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24878");
		}	
	}

	private final PlayClickListener playClickListener = new PlayClickListener();
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}		
	}

	private final PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Plays selected audio
	 * @param playMode defines how to play the audio (Stream or download first)
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist goes to the service before the PLAY intent, so the TRACK_INDEX extra
			// refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// The seek bar position is sent as SEEK_TO and stored in the cache, so playback
				// resumes where the bar shows, even if the user dragged it while stopped.
				if (item.isLocalFile() || item.isAsset()) {
					// set new track and force playback
					Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex); 
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// ensure resume from saved position
					int progress = getSeekProgress();
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, progress);
					}
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					
					startAndBindAudio(i);
				}
				else if (!item.isLiveStream() && item.isRemote()) {
					// select cached track (if exists) or download (if url)
					if (cacheService != null) {
						if (cacheService.hasLocalFile(item.uri)) {
							Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex); 
							audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
							cacheService.setProgress(item.uri, progress);
							// The label reads STREAMING only when the service reports streaming on
							// this same track, and PLAYING otherwise.
							CacheItem.CacheStatus status = audioService != null &&  
									isCurrentTrack(audioService.getCurrentItem().uri) && 
									audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							showCacheStatus(status);

							startAndBindAudio(audioIntent);
						}
						else {
							// Streaming sends the remote URI's index to the service, which plays
							// without waiting for a download. The status is PLAYING only if the
							// service is already playing a local file for this track.
							if (playMode == PlayMode.STREAM) {
								// play directly from URL 
								Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex); 
								i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								// ensure resume from saved position
								int progress = getSeekProgress();
								i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
								cacheService.setProgress(item.uri, progress);
								CacheItem.CacheStatus status = audioService != null &&  
										isCurrentTrack(audioService.getCurrentItem().uri) && 
										audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
								showCacheStatus(status);
								
								startAndBindAudio(i);
							}
							else if (isDownloadable(item.uri)) {
								String playFromUri = item.uri;
								if (playFromUri != null && playFromUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										int progress = getSeekProgress();
										cacheService.setProgress(item.uri, progress);
		
										if (!cacheService.startDownload(playFromUri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}	
							}
						}
					} 
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Pauses the current track if it is the one being played
	 */
	private void pausePlayback() {
		// Nothing happens when the service is on another track or playlist. The cache status is
		// set to PAUSED before the PAUSE intent is sent.
		if (isCurrentTrackPlaying()) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
			}
			
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}
	
	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24878_activity_title);
	}

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return Podcast24878_Episode.adChecker.isAllowed(this, "none");
	}

	@Override protected final boolean isHomeActivity() {
		return true;
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * -1 means no color was extracted. The controls and header then keep their layout background,
	 * while the lighter color still goes to applyThemeColor.
	 */
	@Override protected final void applyThemeColors(int dominantColor, int lighterColor) {
		if (dominantColor != -1) {
			themeColor = dominantColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(themeColor);
			}
			LinearLayout headerView = (LinearLayout)findViewById(R.id.episode_header);
			if (headerView != null) {
				headerView.setBackgroundColor(themeColor);
			}
		}
		applyThemeColor(lighterColor);
	}

	/**
	 * With -1, the text color of the toolbar theme is used. If that theme attribute cannot be
	 * resolved, statusColor keeps its previous value, and in every case that value tints the play,
	 * pause and text views.
	 */
	private void applyThemeColor(int lighterColor) {
		if (lighterColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				lighterColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				statusColor = lighterColor;
			}			
		}
		else {
			statusColor = lighterColor;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(statusColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(statusColor);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(statusColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(statusColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(statusColor);
		}
	}

	/**
	 * Order matters: the playlist and track are restored before binding, so the connection
	 * callbacks see them, and receivers are registered before updateSeekBar. Until the audio
	 * connection arrives, updateSeekBar does nothing because audioService is null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// An existing playlist is kept. Only a missing one is taken from the playlist manager.
		if (playlist == null) {
			Playlist tempPlaylist = Podcast24878_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				playlist = tempPlaylist;
			}
		}
		
		if (playlist != null) {
			// A track already chosen, by restored state or an earlier showTrack, wins over the
			// intent extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int i = intent.getIntExtra("TRACK_INDEX", -1);
					if (i != -1) {
						showTrack(i);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;

				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); // bind only, don't call startService
			}
		}
		if (!cacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;

				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				// start cache service if not running
				startService(intent);
				// The cache service is started before binding, so it survives this activity's
				// unbind in onStop.
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
			}
		}
		else {
			// When already bound, the same cache files are selected and merged again, because the
			// connection callback will not repeat.
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24878_cache.dat");
			}
		}
		
		// Each receiver is created only when its field is null. onStop unregisters the receivers
		// and nulls the fields, so every start registers them exactly once.
		if (audioReceiver == null) {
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

		updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// save cache to disk
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// The cache save request just above runs before the unbind, while cacheService still
		// refers to the bound service.
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		
		// Cleared so the lazy getters look the views up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer before the activity is torn down.
		blinker.stop();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// set new intent so that getIntent() will return correct info
			setIntent(intent);
			// A new launch always takes the manager's current playlist when one exists, replacing
			// the one shown, and then shows the TRACK_INDEX from the new intent.
			Playlist tempPlaylist = Podcast24878_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				playlist = tempPlaylist;
			}

			int i = intent.getIntExtra("TRACK_INDEX", -1);
			if (i != -1) {
				showTrack(i);
			}			
		}
	}

    @Override
    public void onBackPressed() {
        // finish() runs before the superclass handling, so Back always closes this screen.
        finish();
        super.onBackPressed();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers all three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
			
		setActivityTitle(R.string.Podcast24878_activity_title);
		
		// The controls layout is inflated into the stub, and NO_ID lets the inflated root keep its
		// own id. If inflation yields nothing, the stub is hidden.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long presses on the play button, pause button or buttons area open the context menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24878");
		}

		// The restored index is stored here. onStart shows it through showTrack(trackIndex) once a
		// playlist is present.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24878_PlaylistManager.getCurrentPlaylist();
				showTrack(i);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyThemeColor take the tint from the toolbar theme until applyThemeColors
		// supplies a color.
		applyThemeColor(-1);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The saved "Track" key is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save the current track
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Entries depend on whether the displayed item is remote without a local copy (download,
	 * cancel, stream, pause, stop) or already playable (play, pause, stop). Rewind and delete are
	 * added after that choice. Nothing is added while the cache service or playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean hasUrl = item != null && item.isRemote() && ! cacheService.hasLocalFile(getCurrentUrl());
				if (hasUrl) {
					if (downloadAllowed && isDownloadable(getCurrentUrl())) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUrl())) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);	
					}
					boolean streamable = false;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(getCurrentUrl());
						// Streaming is offered only when the cache shows no streaming,
						// downloading, downloaded, playing or paused state for the item.
						if (!(status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING 
								|| status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING 
								|| status == CacheItem.CacheStatus.PAUSED)) {
							streamable = true;
						}
					}
					
					if (streamable) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					// has file: Play
					if (audioService == null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
						}
					}
					else {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
						}
					}
				}

				// Rewind is offered only when the bar shows a position past the start.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
				}

				// Delete is offered whenever a local file exists, whichever branch was taken
				// above.
				if (cacheService.hasLocalFile(getCurrentUrl())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/**
	 * These ids only need to be distinct from each other and from the ids the superclass adds.
	 * They are not in order: rewind is 18 and delete is 19.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;
	private static final int CONTEXT_MENU_ITEM_REWIND = 18;
	
	/**
	 * Unknown ids go to the superclass. Every handled id returns true, even when a needed service
	 * is missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean itemConsumed = false;
		
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_DELETE:
			if (cacheService != null) {
				// With the service bound, the item is deleted directly. Otherwise a DELETE intent
				// starts the service, and the DELETED broadcast then updates this screen.
				cacheService.deleteItem(getCurrentUrl());
			}
			else {
				// delete using intent start - service will be started if it is stopped
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
				startService(intent);				
			}
			itemConsumed = true;
			break;
		case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					// A new request code from RequestCodes keeps this PendingIntent from replacing
					// another one built for a different track.
					int code = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast24878.createPlayPendingIntent(
						this, playlist, trackIndex, trackItem.title, code);
					
					if (cacheService != null) {
						cacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, autoPlayIntent);
					} 
					else {
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
								AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					Analytics.logEvent("Podcast Episode", "Play", "Podcast24878");
				}
			}
			itemConsumed = true;
			break;
		case CONTEXT_MENU_ITEM_DOWNLOAD:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentUrl(), false);
			}
			else {
				// download using intent start - service will be started if it is stopped
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);				
			}
			itemConsumed = true;
			break;
		case CONTEXT_MENU_ITEM_PLAY:
			playTrack(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24878");
			itemConsumed = true;
			break;
		case CONTEXT_MENU_ITEM_STREAM:
			// stream only
			playTrack(PlayMode.STREAM); 
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24878");
			itemConsumed = true;
			break;
		case CONTEXT_MENU_ITEM_PAUSE:
			pausePlayback();
			itemConsumed = true;
			break;
		case CONTEXT_MENU_ITEM_STOP:
			if (isPlayingCurrentPlaylist()) {
				Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			itemConsumed = true;
			break;
		case CONTEXT_MENU_ITEM_REWIND:
			if (isPlayingCurrentPlaylist()) {
				// The service seeks to 0, and 0 is stored for the playlist's current item, the one
				// the service plays. The bar resets only if that item is the displayed one.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}				
			}
			itemConsumed = true;
			break;
		case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());
			}
			itemConsumed = true;
			break;
		}
		if (itemConsumed) {
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * References to the four dynamic items are kept so updateMenuItems and onPrepareOptionsMenu
	 * can change their visibility later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
	
		// share item option whether to show share on ActionBar
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		
		// Delegates to the base class's createOptionsMenu with the same inflater, so its items are
		// added to this menu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Items that launch another screen set i and break, so startActivity runs once at the end. All
	 * other handled items return directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null; // stored for startActivity() at the end

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			String message = "";
			if (playlist != null) {
				int t = playlist.getCurrentIndex();
				// -1 means the playlist has no current track, and a toast explains it instead of
				// changing the view.
				if (t != -1) {
					showTrack(t);
					return true;
				}
				else {
					message = getString(R.string.no_current_track);
				}
			}
			else {
				message = getString(R.string.error_no_playlist);
			}			
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentUrl(), false);
			}
			else {
				// download using intent start - service will be started if it is stopped
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);				
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUrl());
			}
			else {
				// delete using intent start - service will be started if it is stopped
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
				startService(intent);				
			}
			return true;
		case R.id.preferences:
			i = new Intent(this, PodcastPreferences.class);
			break;
		// The shared text is "title (author, album, date) uri", and any missing parts are left
		// out. For example, author A, album B and no date give "Ep (A, B) uri". If only the date
		// is present and it fails to parse, the parentheses stay empty.
		case R.id.share:
			String shareText = "";
			String episodeTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String author = audioItem.artist;
					String novel = audioItem.album;
					String published = audioItem.date;
					
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasNovel = novel != null && novel.length() > 0;
					boolean hasPublished = published != null && published.length() > 0;
					if (hasAuthor || hasNovel || hasPublished) {
						title += " (";
						if (hasAuthor) {
							title += author;
							if (hasNovel) {
								title += ", " + novel;
							}
							if (hasPublished) {
								Date date = DateParser.parse(published);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasNovel) {
							title += novel;
							if (hasPublished) {
								Date date = DateParser.parse(published);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasPublished) {
							Date date = DateParser.parse(published);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					
					shareText = title + " ";
						
					shareText += audioItem.uri;
				}
				// With a playlist but no item at trackIndex, shareText is still empty here, so the
				// empty string replaces the activity title.
				episodeTitle = shareText;
			}
			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
			break;
		// Stop is sent only when the service holds this playlist, and it stops whichever track is
		// playing.
		case R.id.stop:
			if (isPlayingCurrentPlaylist()) {
				Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			return true;		
		// Like the context menu rewind. It breaks rather than returning, so it reaches the final
		// return true with i still null.
		case R.id.rewind:
			if (isPlayingCurrentPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}				
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		if (i != null) {
			startActivity(i);
		}		
		return true;
	}

	/**
	 * Recomputes every dynamic item from scratch on each preparation. Cancel here also covers
	 * queued downloads, and all three download items depend on downloadAllowed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int t = playlist.getCurrentIndex(); // playlist's current track; trackIndex is the displayed track
				// Shown only when the service holds this playlist and the playlist's current track
				// exists and differs from the displayed one.
				gotoTrackItem.setVisible(isPlaylistCurrent && t != -1 && t != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadAllowed && cacheService != null && playlist != null) {
			String playFromUri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasUrl = item != null && item.isRemote() && !cacheService.hasLocalFile(playFromUri);
			if (downloadItem != null) {
				downloadItem.setVisible(hasUrl && isDownloadable(playFromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(hasUrl && isQueuedOrDownloading(playFromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentUrl()));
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

}
