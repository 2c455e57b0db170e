/*
 * Runs the screen for one podcast episode. It shows the track's title, date, description and
 * playback position, and lets the user play, pause, stream, download or delete that track. onStart
 * binds to AudioService and AudioCacheService, and onStop unbinds them. The connection callbacks,
 * three local broadcast receivers and the UI handlers all share the playlist, currentTrack,
 * audioService and cacheService fields, and any of these may be null while a binding is pending.
 * Playback requests go to AudioService as intents and downloads go to the cache service; both
 * services report back through broadcasts that update the seek bar, play/pause buttons, status
 * line and menus. Positions are mirrored into the cache so a later play can start where the user
 * left off.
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

public class Podcast24773_Episode extends AndromoActivity
{
	/**
	 * Gates the download, cancel and delete options in onPrepareOptionsMenu and the download
	 * entries of the context menu; nothing in this class assigns it.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Stays -1 until onCreate looks up this podcast's activity index; showTrack uses it to build
	 * the analytics label.
	 */
	int podcastId = -1;

	/**
	 * Static, so every instance of this screen shares one gate; shouldShowAds asks it about the
	 * fixed id below.
	 */
	private static AndromoActivity.AdGate licenseChecker = new AndromoActivity.AdGate();

	@Override
	protected final boolean shouldShowAds() {
		String id = "none";
		return licenseChecker.isAllowed(this, id);
	}

	/**
	 * The playlist whose tracks this screen shows. It stays null until it is taken from
	 * Podcast24773_PlaylistManager or adopted from the bound AudioService. When both describe the
	 * same playlist, the field is replaced by the service's own instance so that both sides see
	 * one current index.
	 */
	private Playlist playlist;
	/**
	 * Index of the track on screen, -1 when none. showTrack sets it only after getItem returns an
	 * item, and onCreate restores it from the saved "Track" key.
	 */
	private int currentTrack = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShare = false;

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	/**
	 * Flipped on each blink tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int backgroundColor;

	/**
	 * Ids for entries that onCreateContextMenu adds in code and onContextItemSelected matches;
	 * addMenuItem skips an id the menu already holds.
	 */
	private static final int MENUITEM_PLAY_AND_DOWNLOAD = 11;
	private static final int MENUITEM_DOWNLOAD = 12;
	private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENUITEM_STREAM = 14;
	private static final int MENUITEM_PLAY_TRACK = 15;
	private static final int MENUITEM_PAUSE_TRACK = 16;
	private static final int MENUITEM_STOP_TRACK = 17;
	private static final int MENUITEM_REWIND_TRACK = 18;
	private static final int MENUITEM_DELETE_FILE = 19;

	/**
	 * Created on the thread that builds the activity; the DELETED handler uses it to post the
	 * delayed status refresh back to the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * These are captured in onCreateOptionsMenu and are null until the options menu has been
	 * created, which is why every update method checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * View references are looked up lazily on first use; onStop clears statusText and seekBar so
	 * they are found again after a restart.
	 */
	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Replaced from PodcastPreferences in onStart. In startPlayback it decides whether a track
	 * that is not downloaded streams at once (STREAM) or is downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Default tint, overwritten by applyColors when a theme or caller supplies a colour.
	 */
	private int textColor = 0xdfffffff;

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}

	/**
	 * Runs the base ad loading first, then places a banner into this layout's contentAdLayout.
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts playback in the preferred mode and records a "Play" analytics event for each click.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) {
			startPlayback(playMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24773");
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}

	}

	/**
	 * Acts only when the service holds this screen's playlist and is on the shown track, so
	 * pausing from here never touches another track. The cache is marked PAUSED before the PAUSE
	 * intent is sent, so the stored status changes even before the service reports back.
	 */
	private void pausePlayback() {
		// Pause track from AudioService, only if it is the track shown here
		boolean isPlayingCurrentTrack = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack);

		if (isPlayingCurrentTrack) {
			// update status on cache
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}

			{
				Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
				startService(i);
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;


	/**
	 * Reports NONE while the cache service is not bound, so callers treat an unbound cache like an
	 * unknown file.
	 */
	private CacheItem.CacheStatus getCacheState(String fileUrl) {
		if (cacheService != null) {		
			return cacheService.getStatus(fileUrl);
		}
		return CacheItem.CacheStatus.NONE;
	}


	/**
	 * Looks views up lazily and swaps the two buttons: for example, isPlaying true hides play,
	 * shows pause, and makes a tap anywhere on the buttons area pause. isPlaying false does the
	 * reverse.
	 */
	private void updatePlayButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ?  View.VISIBLE : View.GONE);
		}
	}

	/**
	 * serviceConnected is true between onServiceConnected and disconnect or onStop. The
	 * "requested" flags stop onStart from issuing a second bindService before the first one
	 * connects; onStop resets both pairs.
	 */
	private boolean serviceConnected;
	private boolean audioBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Receives the AudioService through the binder's reference. If that reference is already empty
	 * the flags stay unset, so the next onStart binds again.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
			audioService = binder.serviceRef.get();
			if (audioService == null) {
				return;
			}

			serviceConnected = true;

			// Draws the seek bar and buttons from the service before the playlists are reconciled
			// below.
			refreshPlaybackUi();
			
			// The screen has a playlist, so there are three cases. An empty service takes this
			// playlist. A matching one is adopted from the service so both share one object. A
			// different one replaces the service's only when that playlist is not preparing,
			// playing or paused, so active playback elsewhere carries on.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
	 				// same playlist as current playlist
					playlist = servicePlaylist;					
				} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// The goto-current-track item depends on the service's playlist, so the menu is
				// rebuilt once the service is known.
				supportInvalidateOptionsMenu();

				// If the service is paused on the very track shown here, the current-time label
				// stops blinking.
				if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// What playlist is being played?
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the screen adopts the service's only when that
				// playlist is non-empty, has player type 2, and names this class exactly or by an
				// ownerName fragment contained in the class name. It then shows the service's
				// current track.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = getClass().getName();
					if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
						// Current playlist MATCHES class or classNameFragment
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * On connect it selects the shared cache file and merges this podcast's cache file into it,
	 * then shows the current track's stored status and refreshes the menus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
			cacheService = binder.serviceRef.get();
			cacheBound = true;

			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24773_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {

						// display file status
						updateCacheStatus(item.uri);
						
						// When the service is on this track, refreshPlaybackUi and the position
						// broadcasts supply the progress. Otherwise the saved position is read
						// from the cache.
						boolean trackInSync = (audioService != null 
								&& playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& audioService.trackIndex == currentTrack);
						if (!trackInSync) {
							updateProgressFromCache(item.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Reacts to AudioService broadcasts while the screen is started; onStart registers it with the
	 * local broadcast manager and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioItem item;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				// playback state changed

				String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				// Player type defaults to 0 when absent, which fails the type-2 check below and
				// resets the controls.
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				// The update is applied only when the broadcast is for type 2, carries an item,
				// and that item is the playlist's current item at the shown index. Example: the
				// screen shows track 3 while the service plays track 1, so the progress resets,
				// the play button shows and the time blinks.
				if (playerType != 2 || playlist == null || item == null
						|| playlist.getCurrentIndex() != currentTrack || !item.isSameAs(playlist.getCurrentItem())) {
					
					// Not playing this track - reset the controls
					resetProgress();
					updatePlayButtons(false);
					startBlink();
					
				} else {
					
					// The state extra must be the exact name of a PlaybackState constant;
					// Enum.valueOf throws on any other or on null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					CacheItem.CacheStatus status = null;

					updatePlayButtons(state == AudioService.PlaybackState.Playing);
					
					if (state == AudioService.PlaybackState.Playing) {
						// playing a track from AudioService
						refreshPlaybackUi();
						
						startBlink();
						// resolveCacheStatus keeps a status the cache already knows, such as
						// DOWNLOADED, and falls back to PLAYING only when the cache reports NONE.
						status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
						
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();
						status = CacheItem.CacheStatus.PAUSED;
						
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
						
					} else if (state == AudioService.PlaybackState.Preparing) {
						// preparing track from AudioService
						startBlink();
						
						// Set status line
						if (playlist != null) {
							item = playlist.getItem(currentTrack);
							// The buffering message appears only when the track has to come over
							// the network: it is downloadable and has no local copy, or the cache
							// cannot be asked.
							if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
				            }
						}
					}

					if (status != null) {
						showCacheStatus(status);
					}

					// The goto-current-track item is re-evaluated only when playback is running.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only to the shown file and is also written to the cache,
				// so it survives leaving the screen. It uses the same unit as the seek bar maximum
				// that showTrack sets in milliseconds.
				String fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(fileUrl)) {
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}

					if (cacheService != null) {
						cacheService.setProgress(fileUrl, seekPosition);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now playing text is not shown on this screen
				
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The screen follows the service to the new track only while the service plays
				// this playlist; a broadcast with no index brings -1.
				if (trackIndex != currentTrack && isPlayingPlaylist()) {
					showTrack(trackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				
				// A playback error is shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
				
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Zeroes the seek bar and current-time label; the total time and the cached position are left
	 * untouched.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);			
		}
		setCurrentTime("0:00");
	}

	/**
	 * Shows download progress for the shown file only; broadcasts whose FROM_URI is null, empty or
	 * another file are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long downloadedBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known total, both the byte text and the bar are shown, and the bar
					// hides once the downloaded units reach the total. For example, 3 of 10 units
					// shows the bar at 3/10 and 10 of 10 hides it. With a total of 0 only the
					// downloaded amount is shown and the bar is left unchanged.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same converter so the bar's progress and
						// max stay in one unit.
						int downloadedMb = TimeFormatter.toProgressUnits(downloadedBytes);
						int totalMb = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalMb);
							downloadProgress.setProgress(downloadedMb);
							downloadProgress.setVisibility(downloadedMb < totalMb ? View.VISIBLE : View.GONE);
						}

					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// A running download changes which of download, cancel and delete are offered.
					updateMenuItems();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A cancelled download of the shown file clears the bar and shows CANCELLED.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);					
					hideDownloadProgress();
					updateMenuItems();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// The service's own message is shown when present; otherwise the generic ERROR
					// label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);										
					}
					hideDownloadProgress();
					updateMenuItems();
				}

			} 
		}
	}
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Reacts to cache service broadcasts, each filtered to the shown file by URI or to one of the
	 * two cache files by name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fileUrl;
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two cache files this screen selects and merges count as relevant loads.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24773_cache.dat"))) {
					// enable/disable menu items according to status
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
					// enable/disable menu items according to status
					updateMenuItems();
				}		
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Treats a finished download and a file found already cached the same way: the bar
				// is hidden, DOWNLOADED is shown, and the status is stored in the cache.
				fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
					hideDownloadProgress();

					updateMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					if (fileUrl != null && cacheService != null && playlist != null) {
						// -1 means the service is not playing this track; then only the status is
						// stored and the saved position stays as it was.
						int seekPosition = -1;
						if (isCurrentTrackPlaying()) {
							seekPosition = audioService.getPosition(); 
						}
						// A known position is stored together with the status. For example, if the
						// service is at 65000 on this track, progress 65000 and DOWNLOADED are
						// saved; otherwise only the status changes.
						if (seekPosition != -1) {
							cacheService.setProgressWithStatus(fileUrl, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
					// "Deleted" stays on the status line for 4.5 seconds. The posted runnable then
					// replaces it with the live status: playing or paused from the service,
					// otherwise whatever the cache reports.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() 
						{
							public void run() {

								if (audioService != null)
								{
									if (audioService.isPlaying()) {
				            			showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
				            			showCacheStatus(CacheItem.CacheStatus.PAUSED);
				            		} else if (cacheService != null) {
				            			showCacheStatus(cacheService.getStatus(getCurrentFile()));
			            			}
								}
								else if (cacheService != null) {
			            			showCacheStatus(cacheService.getStatus(getCurrentFile()));
								}
								
								updateMenuItems();
							}
						}, 4500L);
					}
					// Shown with the activity as context so the toast belongs to this screen
					// rather than the receiver's context.
					Toast.makeText(Podcast24773_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					
					updateMenuItems();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {

					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
 						showCacheStatus(CacheItem.CacheStatus.ERROR);					
					}
					
					updateMenuItems();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				fileUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
					// The status extra must name a CacheStatus constant, since Enum.valueOf throws
					// on any other string; a missing extra is skipped.
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusString != null) {
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

						showCacheStatus(status);
						
						updateMenuItems();
					}
				}
			} 
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Looks the status view up on first use, or again after onStop has cleared it, and does
	 * nothing if the layout lacks it.
	 */
	private void setStatusMessage(String messageText) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(messageText);
		}
	}
	
	/**
	 * Uses the same lazy lookup as the progress handler so it works before any progress has
	 * arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A null or empty URL never counts as current, so the empty string getCurrentFile returns
	 * without a track never matches a broadcast.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile());
	}

	/**
	 * True when the service holds this screen's playlist, whichever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/**
	 * The strictest check: the service holds this playlist and its trackIndex equals the shown
	 * track.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
	}

	/**
	 * False while unbound. Otherwise a download is offered unless the file is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; for example, NONE, CANCELLED or ERROR all allow it.
	 */
	private boolean canDownload(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fileUrl);
		boolean result = false;

		if ((status != CacheItem.CacheStatus.QUEUED)
									&& (status != CacheItem.CacheStatus.DOWNLOADING)
									&& (status != CacheItem.CacheStatus.DOWNLOADED)
									&& (status != CacheItem.CacheStatus.PLAYING)) {
			result = true;
		} 
		return result;
	}

	/**
	 * Used by onPrepareOptionsMenu and the context menu to decide whether cancel is offered.
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fileUrl);

		boolean result = false;
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
			result = true;
		} 

		return result;
	}

	/**
	 * Narrower than isQueuedOrDownloading: a QUEUED file returns false. updateMenuItems uses this
	 * check for its cancel item.
	 */
	private boolean isDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fileUrl);

		boolean result = false;
		if (status == CacheItem.CacheStatus.DOWNLOADING) {
			result = true;
		} 

		return result;
	}

	/**
	 * Shows the cached status of the given file; nothing changes while the cache is unbound.
	 */
	private void updateCacheStatus(String fileUrl) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(fileUrl);
			showCacheStatus(status);
		}
	}

	/**
	 * A positive saved position is restored to the bar and label; zero or a missing seek bar
	 * resets to 0:00. While the cache is unbound nothing changes.
	 */
	private void updateProgressFromCache(String fileUrl) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(fileUrl);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else {
				resetProgress();
			}
		}
	}
	
	/**
	 * STOPPED and READY blank the status line; every other status shows its label text.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
    			statusText.setText("");
    		} else {
    			statusText.setText(status.getLabel(this));            				
    		}
		}
	}

	/**
	 * Both time setters look their view up lazily and ignore a layout without it.
	 */
	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Stops the timer only; the label keeps whichever visibility the last tick gave it.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Requires timeCurrent to have been looked up already, and makes the label visible at the
	 * start so blinking begins from a shown state.
	 */
	private void startBlink() {
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; onDestroy stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Re-posts itself every 1000 ms through the seek bar while the service is playing, so it stops
	 * on pause or stop, or when onStop clears seekBar. The bar moves only when the service is on
	 * the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// update seekbar and time display
				if ((playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentTrack) {
					int currentPos = audioService.getPosition();
					if (currentPos > 0) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
 
	private SeekBar seekBar;
	
	/**
	 * Lazily finds the seek bar again after onStop has cleared it; callers then use the field
	 * directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Always looks the seek bar up again. When the service is prepared on the shown track, the
	 * bar's max and position come from the service. Otherwise the position comes from the cache
	 * and the max is left as showTrack set it. Example: a service duration of 1800000 sets the bar
	 * max to 1800000, and a position of 0 shows 0:00.
	 */
	private void refreshPlaybackUi() {
		// set seek bar according to service
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		
		boolean trackInSync = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentTrack;
		
		if (audioService.isPrepared() && trackInSync) {
			seekBar.setMax(audioService.getDuration());
			int currentPos = audioService.getPosition();
			if (currentPos > 0) {
				seekBar.setProgress(currentPos);
				setCurrentTime(TimeFormatter.format(currentPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			int totalTime = audioService.getDuration();
			if (totalTime > 0) {
				setTotalTime(TimeFormatter.format(totalTime));
			} else {
				setTotalTime("0:00");
			}
			
			// Starts the one-second position updates only while audio is actually playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
 		} else {
 			AudioItem item = null;
 			if (playlist != null) {
 				item = playlist.getItem(currentTrack);
 			}
 			if (cacheService != null && item != null) {
 				int seekPosition = cacheService.getProgress(item.uri);
 				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
 			} else {
 				seekBar.setProgress(0);
 			}
 		}

		// Replaces the listener on every refresh, so there is only ever one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags count. The service seeks only when it is on this track, but the
				// position is always saved to the cache, so a later play sends it as SEEK_TO
				// through getSeekPosition.
				if (fromUser && audioService != null) {
					boolean trackInSync = (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentTrack;
					if (trackInSync) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));

					if (cacheService != null) {
						cacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		// The pause button shows only when the service is playing and on this very track.
		updatePlayButtons(audioService.isPlaying() && trackInSync);

	}

	/**
	 * The service is always started so it outlives the binding. It is bound only when not
	 * connected yet, and in that case onServiceConnected refreshes the UI later; a connected
	 * screen refreshes at once.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Does nothing without a playlist or with an invalid shown index. Local files and assets play
	 * directly. A downloadable track that is not a live stream plays from its cached copy if there
	 * is one, otherwise it streams in STREAM mode or, in any other mode, is downloaded.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
        
		// Start playlist and play from current track
        if (audioService != null) {
            // The playlist and autoplay go to the service before the PLAY intent; when the service
            // is not bound yet, the intent's track index is all it gets from here.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
		
		AudioItem item = playlist.getItem(currentTrack);
		if (item != null) {
			if (item.isLocalFile() || item.isAsset()) {
				// Play audio file directly
				Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

				// The seek bar position is both sent as SEEK_TO and saved to the cache, so the
				// cache agrees with where playback starts.
				int seekPos = getSeekPosition();
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
				if (cacheService != null) {
					cacheService.setProgress(item.uri, seekPos);
				}

				showCacheStatus(CacheItem.CacheStatus.PLAYING);
				startAndBind(i);

			} else if (!item.isLiveStream() && item.isDownloadable()) {
				if (cacheService == null) {
					// Whether a file is cached can only be answered by the bound cache service, so
					// without it the user is told and nothing plays.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				} else if (cacheService.hasLocalFile(item.uri)) {
					// play from already downloaded file

					Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					int seekPos = getSeekPosition();
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
					cacheService.setProgress(item.uri, seekPos);

					CacheItem.CacheStatus status = null;
					// The label is chosen by whether the service is already on this file from a
					// local copy: PLAYING if not, STREAMING if so.
					if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingLocalFile()) {
						// not currently playing from cache
						status = CacheItem.CacheStatus.PLAYING;
					} else {
						// currently playing from cache
						status = CacheItem.CacheStatus.STREAMING;
					}

					showCacheStatus(status);
					startAndBind(i);

				} else {
					// File is not downloaded

					if (playMode == PlayMode.STREAM) {
						// Start streaming immediately

						Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						
						int seekPos = getSeekPosition();

						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
						cacheService.setProgress(item.uri, seekPos);

						CacheItem.CacheStatus status = null;
						// The label is chosen by whether the service is already streaming this
						// file: STREAMING if not, PLAYING if so.
						if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()) {
							// not currently streaming
							status = CacheItem.CacheStatus.STREAMING;
						} else {
							// currently streaming
							status = CacheItem.CacheStatus.PLAYING;
						}

						showCacheStatus(status);
						startAndBind(i);

					} else if (canDownload(item.uri)) {
						// The download is started only when the status allows it and the item has
						// a URI.
						String fromUri = item.uri;
						
						if (fromUri != null && fromUri.length() > 0) {
		                	// External storage available
		                	if (StorageUtils.isExternalStorageAvailable()) {
		                		// Start downloading
		                		cacheService.setProgress(item.uri, getSeekPosition());

		                		// The position is saved before the download starts, so the stored
		                		// progress matches the seek bar. A false return from startDownload
		                		// is reported with a toast.
		                		boolean started = cacheService.startDownload(fromUri, true);

		                		if (!started) {
		                    		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();			                			
		                		}
		                	} else {
			    				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();			                		
		                	}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at the shown index; the URI
	 * checks elsewhere treat that as no file.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * An index with no item leaves the previous track on screen. Otherwise the screen fills the
	 * title, position label, date, description and artist row. It then restores cached status and
	 * progress, updates the menus, syncs with the service and logs a "Show Track" event.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item == null) {
			return; // invalid track index
		}

		currentTrack = trackIndex;
		
		String title = item.title;
		String description = item.description;

		String dateString = "";
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date nowDate = new Date();
			if (date != null) {
				// The date is shown relative to now, with a resolution of one minute (60000 ms)
				// and abbreviated months; a date DateParser cannot read is shown as raw text.
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();  
			} else {
				dateString = item.date;
			}
		}

		// Set title
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		// Set track info
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// The label is one-based: index 0 of a 5-track playlist shows 1 and 5 in the "x of y"
			// string.
			String trackDisplay = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			
			if (trackText != null) {
				trackText.setText(trackDisplay);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);					
		}

		// set date
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateText != null) {
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null) {
			dateText.setVisibility(View.GONE);
		}

		// description
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}

		// Artist info
		String artistDisplay = "";
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artistDisplay.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}

			if (artistText != null) {
				artistText.setText(artistDisplay);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// set initial progress
		updateCacheStatus(item.uri);
		// The progress bar stays visible only while this file is DOWNLOADING; a file in any other
		// state hides a bar left over from a previous track.
		if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		} 

		// set total time
		if (item.duration > 0) {
			// A duration of 0 or less leaves the total time and bar max unchanged. For example, 90
			// seconds gives a bar max of 90000 ms.
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000); // item.duration is seconds, seekBar.setMax() milliseconds
			}
		}
		updateProgressFromCache(item.uri);

		updateGotoTrackItem();
		updateMenuItems();
		syncWithService();

   		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
 	}

	/**
	 * Mirrors the service's current state onto the buttons, blink and status line, in the same way
	 * the STATE_CHANGED handler does. It does nothing while the service is unbound.
	 */
	private void syncWithService() {

		if (audioService != null) {
			// Update play/pause buttons
			updatePlayButtons(audioService.isPlaying());

			// update cache status according to service state
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus status = null;
				
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				startBlink();
				status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
				
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				status = CacheItem.CacheStatus.PAUSED;
				
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
				
			} else if (state == AudioService.PlaybackState.Preparing) {
				// While preparing, at most the buffering message is set; the early return skips
				// the cache status below so the message is not overwritten.
				startBlink();

				// Set status line
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
	            	}				
				}
				return;				
			}

			if (status != null) {
				showCacheStatus(status);
			}
		}	
	}

	/**
	 * Example: when the cache says DOWNLOADED and the default is PLAYING, the result is
	 * DOWNLOADED. When the cache is unbound or reports NONE, it is PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (cacheService != null) {
			 status = cacheService.getStatus(file);
		}
		return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
	}

 	/**
 	 * Shows the goto item when the service plays this playlist on a track other than the shown
 	 * one. The menu is invalidated only when the visibility actually changes.
 	 */
 	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean show = false;
			
			boolean result = audioService != null && currentTrack != -1 && isPlayingPlaylist() && !isCurrentTrack();
			
			if (result) {
				show = true;
			}

 			if (isVisible != show) {
 				gotoTrackItem.setVisible(show);
 				supportInvalidateOptionsMenu();
 			}
		}
	}
	
	/**
	 * Shows download and cancel only for a downloadable file with no local copy, and delete only
	 * for a cached one. Everything is hidden without a cache or playlist. Visibility is set only
	 * when it changes, and the menu is rebuilt at most once per call.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
			
		if (cacheService != null && playlist != null) {

			String fileUrl = getCurrentFile();
			boolean isStreamable = false;
			AudioItem item = playlist.getItem(currentTrack);

			if (item != null) {
				// Download and cancel options apply only to a downloadable item that has no
				// local copy yet.
				isStreamable = item.isDownloadable() && !cacheService.hasLocalFile(fileUrl);
			}

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean show = isStreamable && canDownload(fileUrl);
				if (isVisible != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean show = isStreamable && isDownloading(fileUrl);
				if (isVisible != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean show = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFile());
				if (isVisible != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only the shown track index is saved; onCreate reads it back under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", currentTrack);
	}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24773_activity_title);
	}


	/**
	 * A backColor of -1 leaves the backgrounds alone. A textColor of -1 lets applyColors resolve
	 * the colour from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int backColor, int textColor) {
		if (backColor != -1) {
			backgroundColor = backColor;
			View musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
			View episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(backgroundColor);
			}
		}
		applyColors(textColor);
	}
	
	/**
	 * With -1, the text colour is taken from the toolbar theme. If that attribute resolves to 0,
	 * the previous this.textColor is kept. SRC_IN tints the button icons so their shapes take the
	 * text colour.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveAttribute(this, attr)));

				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

			ImageView play_button = (ImageView) findViewById(R.id.play);
			if (play_button != null) {
				play_button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
			}
		
			ImageView pause_button = (ImageView) findViewById(R.id.pause);
			if (pause_button != null) {
				pause_button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
			}
		
			TextView timeCurrent = (TextView) findViewById(R.id.time_current);
			if (timeCurrent != null) {
				timeCurrent.setTextColor(this.textColor);
			}
		
			TextView statusText = (TextView) findViewById(R.id.status_text);
			if (statusText != null) {
				statusText.setTextColor(this.textColor);
			}
		
			TextView timeTotal = (TextView) findViewById(R.id.time_total);
			if (timeTotal != null) {
				timeTotal.setTextColor(this.textColor);
			}
		
			TextView track_text = (TextView) findViewById(R.id.track_text);
			if (track_text != null) {
				track_text.setTextColor(this.textColor);
			}
		
			TextView date_text = (TextView) findViewById(R.id.date_text);
			if (date_text != null) {
				date_text.setTextColor(this.textColor);
			}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Inflates the episode controls into the stub, wires the play and pause clicks, and registers
	 * the buttons for the long-press context menu. It then restores or loads the track, loads the
	 * banner, routes the volume keys to the music stream and applies the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);		

		setActivityTitle(R.string.Podcast24773_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated root keeps the id it has in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				// Hide the music controls layout if inflation failed
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		// The lookup runs only while the id is still unset.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24773");
		}


		// A saved track is restored only if a playlist already exists; otherwise onStart shows it
		// once the playlist is loaded.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}		

		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24773_PlaylistManager.getCurrentPlaylist(); 
				showTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		applyColors(-1);
	}

	/**
	 * Adopts the manager's current playlist if there is one, and shows the intent's track; an
	 * intent without a TRACK_INDEX changes nothing on screen.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast24773_PlaylistManager.getCurrentPlaylist(); 
			if (playlist != null) {
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * The order matters. The playlist and track are shown first, then the play mode is read, both
	 * services are bound, the receivers are registered, and finally the UI is refreshed from
	 * whatever service is already connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24773_PlaylistManager.getCurrentPlaylist(); 
		}

		if (playlist != null) {
			int trackIndex = -1;

			// A track already on screen wins over the launching intent's index.
			if (currentTrack != -1) {
				trackIndex = currentTrack;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// connect to AudioService, if not already connected
		if (!serviceConnected && !audioBindRequested) {
			// The audio service is only bound here, not started; BIND_AUTO_CREATE keeps it alive
			// for as long as the binding lasts.
			audioBindRequested = true;
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound so it keeps running after onStop unbinds.
		// An already bound cache just reselects the shared file and merges this podcast's file
		// again.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// connect to AudioCacheService, if not already connected
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);

			startService(i);

			// BIND_IMPORTANT asks the platform to treat the bound cache service as important to
			// this foreground client.
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24773_cache.dat");
		}

		// Create and register receivers, if did not register already
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered once per start and is set back to null in
			// onStop, so restarts register it again exactly once.
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Refresh seek bar and play buttons from the service
		refreshPlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop() {
		// The cache is asked to save before the unbinding below clears cacheService.
		super.onStop();

		// Persist local cache data
		AudioCacheService.requestSaveCache(this, cacheService);

		// Flags are reset together with the unbinding so the next onStart binds afresh.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these views makes the lazy lookups find them again after the screen restarts.
		if (statusText != null) {
			statusText = null;
		}
		
		if (seekBar != null) {
			seekBar = null;
		}
	}

	/**
	 * Stops the blink runnable before teardown so it no longer toggles the label.
	 */
	@Override
	public void onDestroy() {
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Finishes the activity before handing back to the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Keeps references to the four items the update methods toggle. The share item is forced into
	 * the action bar with its icon when showShare is set, and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// A list of the actions to possibly add to the overflow menu
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			// Find the share menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				// Always show the share item as an action
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// Ensure a valid icon is set
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Recomputes visibility on every menu preparation. The goto item is hidden when the playlist's
	 * current index is -1. Download, cancel and delete follow the same rules as updateMenuItems,
	 * except that cancel also shows for QUEUED files.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean forCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean notCurrentTrack = false;
				int currentItem = playlist.getCurrentIndex();
				if (currentItem != -1) {
					notCurrentTrack = currentItem != currentTrack;
				}
				gotoTrackItem.setVisible(forCurrentPlaylist && notCurrentTrack); 
			}
		}
		
		// downloadEnabled, a bound cache and a playlist are all required before any
		// download-related item can appear.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String fileUrl = getCurrentFile();
			boolean isStreamable = false;
			AudioItem item = playlist.getItem(currentTrack);

			if (item != null) {
				isStreamable = item.isDownloadable() && !cacheService.hasLocalFile(fileUrl);
			}

			if (downloadItem != null) {
				downloadItem.setVisible(isStreamable && canDownload(fileUrl));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(fileUrl));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFile()));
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId()) {

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.share:
				// The share text is built from the track. For example, title "Ep", artist "A", no
				// album and a readable date give "Ep (A, <formatted date>) " followed by the URI,
				// placed into the listening_to string.
				String fileUrl = "";
				String episodeTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// The parenthesised part appears only when at least one of artist, album
						// or date is present; an unparseable date adds nothing.
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";

							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album; 
								}
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									title += dateValue != null ? ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "";
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									title += dateValue != null ? ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "";
								}
							} else if (hasDate) {
								Date dateValue = DateParser.parse(date);
								title += dateValue != null ? DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "";
							}
							title += ")";
						}
						title += " ";
						fileUrl = title + audioItem.uri;
					}
					
					episodeTitle = fileUrl;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
				startActivity(intent);

				return true;

			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index, which may differ from the shown
					// track; -1 means nothing is current.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();			                								
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			                
				}
				return true;
				
			case R.id.rewind:
				// Rewind track from AudioService
				if (isPlayingPlaylist()) {
					 // The service seeks to 0 and the cached position of the playlist's current
					 // item is cleared. The seek bar resets only when that item is the track on
					 // screen.
					 audioService.seekTo(0);

					 if (cacheService != null && playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								cacheService.setProgress(audioItem.uri, 0);
							}
					 }

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;

			case R.id.stop:
				// Stop the AudioService
				if (isPlayingPlaylist()) {
					// Stop playback
					Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					// STOP goes out as a service intent, and only while the service plays this
					// playlist.
					startService(i);
				}

				return true;

			case R.id.download:
				// A bound cache is called directly; otherwise the request goes to the cache
				// service as a DOWNLOAD intent with autoplay off.
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				} else {
					Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(i);
				}

				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					// Cancelling needs the bound cache; without one, the request is dropped.
					cacheService.cancelDownload(getCurrentFile());
				}

				return true;

			case R.id.delete:
				// Like download, deletion falls back to a DELETE intent when the cache is not
				// bound.
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
				} else {
					Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(i);
				}

				return true;
				

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Adds the item only if the menu does not contain it yet
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
		// Adds the entry only if the menu has no item with that id yet, so a later branch cannot
		// duplicate an entry an earlier one added.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  // Only the header is set unless both the cache and the playlist are available.
	  super.onCreateContextMenu(menu, v, menuInfo);

	  if (menu == null) return;
	  
	  menu.setHeaderTitle(R.string.audio_context_menu_title);

	  if (cacheService != null && playlist != null) {
		  AudioItem item = playlist.getItem(currentTrack);

		  // For a remote file with no local copy, download, cancel, stream, pause and stop entries
		  // are offered as the status allows.
		  if (item != null && item.isDownloadable() && !cacheService.hasLocalFile(getCurrentFile())) {
			  // Remote file without local copy: offer to download or stream

			  if (downloadEnabled && canDownload(getCurrentFile())) {
				  // Not yet downloading, allow download
				  addMenuItem(menu, MENUITEM_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
				  // Download and download-and-play are offered together, and only when canDownload
				  // allows it.
				  addMenuItem(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
			  }

			  if (isQueuedOrDownloading(getCurrentFile())) {
				  addMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			  }

				CacheItem.CacheStatus status;
				boolean canStream = false;
				if (cacheService != null) {
					status = cacheService.getStatus(getCurrentFile());

					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					if (status != CacheItem.CacheStatus.STREAMING 
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING 
								&& status != CacheItem.CacheStatus.PAUSED) {
						canStream = true;
					}
				}

				if (canStream) {
					addMenuItem(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream); // No downloaded file - offer to stream
				}

				// Pause is offered only when the service is playing the shown track itself.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					// If playing, offer to pause
					addMenuItem(menu, MENUITEM_PAUSE_TRACK, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					// If paused or playing, offer to stop 
					addMenuItem(menu, MENUITEM_STOP_TRACK, R.string.audio_context_menu_stop);
				}

		  } else if (audioService == null) {
			  // If not playing, offer to play
			  if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				  // With no service bound, isCurrentTrackPlaying is false, so the play entry is
				  // always added and the service is never dereferenced.
				  addMenuItem(menu, MENUITEM_PLAY_TRACK, R.string.audio_context_menu_play);
			  }
		  } else {
			  // If not playing, offer to play
			  if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				  // For local or cached files, play is offered unless the shown track is already
				  // playing.
				  addMenuItem(menu, MENUITEM_PLAY_TRACK, R.string.audio_context_menu_play);
			  }

			  // If playing, offer to pause
			  if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				  addMenuItem(menu, MENUITEM_PAUSE_TRACK, R.string.audio_context_menu_pause);
			  }

			  // If paused or playing, offer to stop 
			  if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				  addMenuItem(menu, MENUITEM_STOP_TRACK, R.string.audio_context_menu_stop);
			  }
		  }

		  // Rewind is offered only when the bar shows a position past 0.
		  if (seekBar != null && seekBar.getProgress() > 0) {
			  // rewind, if current progress is not zero
			  addMenuItem(menu, MENUITEM_REWIND_TRACK, R.string.audio_context_menu_rewind);
		  }

		  // Delete is offered whenever a local copy exists, for any branch above.
		  if (cacheService.hasLocalFile(getCurrentFile())) {
			  addMenuItem(menu, MENUITEM_DELETE_FILE, R.string.audio_context_menu_delete);
		  }
	  }
	}
	
	/**
	 * Entries that start playback break out of the switch to log a "Play" event. Every other entry
	 * returns at once. Download-and-play breaks only when the shown item exists, so it logs only
	 * then.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

	  // the user has long-clicked on buttons
	  switch (item.getItemId()) {
	  	case MENUITEM_PLAY_AND_DOWNLOAD:
	  		if (playlist != null) {
	  			AudioItem audioItem = playlist.getItem(currentTrack);
	  			
	  			if (audioItem != null) {

	  				int id = RequestCodes.next();
		  			// A PendingIntent for this playlist and track is built with a request code
		  			// from RequestCodes.next() and handed to the download so it can start playback
		  			// when done.
		  			PendingIntent pendingIntent = Podcast24773.createPlayPendingIntent(this, playlist, currentTrack, audioItem.title, id);

	  				// Without a bound cache, the same request is sent as a DOWNLOAD intent with
	  				// autoplay on and the PendingIntent attached.
	  				if (cacheService != null) {
	  					cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
	  				} else {
						Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(i);
	  				}
	  				break;
	  			}
	  		}
	  		return true;
	  		
	  	// Uses the preferred mode, so a file that is not downloaded streams only in STREAM mode.
	  	case MENUITEM_PLAY_TRACK:
	  		startPlayback(playMode);
	  		break;
	  		
	  	case MENUITEM_PAUSE_TRACK:
	  		// Pause track from AudioService
	  		if (isCurrentTrackPlaying()) {
	  			pausePlayback();
	  		}	  		
	  		return true;

	  	case MENUITEM_STOP_TRACK:
	  		// Stop track from AudioService
	  		if (isPlayingPlaylist()) {
				Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(i);
	  		}
	  		return true;

	  	// The same rewind steps as the options-menu rewind: the service seeks to 0, the cached
	  	// position is cleared, and the bar resets when the service is on the shown track.
	  	case MENUITEM_REWIND_TRACK:
			// Rewind track from AudioService
			if (isPlayingPlaylist()) {
				 audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
	  		return true;
	  		
	  	case MENUITEM_DOWNLOAD:

	  		if (cacheService != null) {
				cacheService.startDownload(getCurrentFile(), false);
	  		} else {
				Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(i);
	  		}
	  		return true;
	  	case MENUITEM_CANCEL_DOWNLOAD:
	  		if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
	  		return true;
	  	// Forces streaming regardless of the preferred play mode.
	  	case MENUITEM_STREAM:
	  		startPlayback(PlayMode.STREAM);
	  		break;
		  case MENUITEM_DELETE_FILE:
	  		if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
	  		} else {
		  		Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(i);
	  		}
	  		return true;
	  	default:
	  		return super.onContextItemSelected(item);
	  }

	  // Analytics
	  Analytics.logEvent("Podcast Episode", "Play", "Podcast24773");
	  // Reached only by the entries that break out of the switch, after the analytics event is
	  // logged.
	  return true;
	}	
}
