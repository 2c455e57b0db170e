/*
 * Shows one podcast episode with controls to play, pause, seek, stream, download, delete and share
 * it. onStart fetches the playlist, loads the track, binds the audio playback and audio cache
 * services and registers three local broadcast receivers; onStop saves the cache and undoes the
 * binding and registration, so handlers must cope with either service field being null. Broadcasts
 * are matched against the URI getCurrentUri derives from playlist and trackIndex before they
 * update status text, seek bar, buttons or menus. User actions call a bound service directly or
 * fall back to startService intents, and positions are saved per URI.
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

public class Podcast24811_Episode extends AndromoActivity {

	/**
	 * Reacts to audio cache broadcasts. Except for LOADED, which names a cache file, each branch
	 * compares the broadcast's URI with getCurrentUri and ignores events for any other episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two cache files this activity loads, when the cache service connects or
				// on a later onStart, trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24811_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// getCurrentUri returns an empty string when no track is shown, and the length
				// check rejects an empty extra, so an empty value cannot match.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					// DOWNLOADED and ALREADY_IN_CACHE end in the same display: progress bar
					// hidden, menus refreshed and the DOWNLOADED label shown.
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
					
					// The downloaded status is also written back to the cache service, so later
					// getStatus calls and menu checks see it.
					if (fromUri != null && audioCacheService != null && playlist != null) {
						int position = -1;
						// Position stays -1 when no audio service is bound or it is not on this
						// track. In that case only the status is saved.
						if (isPlayingThisTrack()) position = audioService.getPosition();
						// When the service is on this track, its live position is stored with the
						// status so restoreProgress can later resume there; at 125000 ms, for
						// example, the cache keeps 125000 alongside DOWNLOADED.
						if (position != -1) audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						else audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED); 
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The deleted message replaces the status text first; the delayed runnable
					// below swaps it back to a live status.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// After 4.5 s the status shows PLAYING or PAUSED when the bound audio service
					// is in that state, otherwise the cache's status for the URI. If neither
					// service is bound, the deleted message stays and only the menus refresh.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) updateStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused()) updateStatusText(CacheItem.CacheStatus.PAUSED);
									else if (audioCacheService != null) updateStatusText(audioCacheService.getStatus(getCurrentUri()));
								} else if (audioCacheService != null) updateStatusText(audioCacheService.getStatus(getCurrentUri()));
								updateMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast24811_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty error message from the broadcast is shown through the
					// error_message format; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else updateStatusText(CacheItem.CacheStatus.ERROR);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			    // STATUS_CHANGE carries the URI under the FILE extra rather than FROM_URI, unlike
			    // the other cache actions.
			    String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
			    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
			        String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
			        if (status != null) {
    			        // The STATUS extra must be the exact name of a CacheStatus constant;
    			        // Enum.valueOf throws IllegalArgumentException for any other text.
    			        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
    			        updateStatusText(cacheStatus);
    			        updateMenuItems();
			        }
			    }
			}
		}
	}

	/**
	 * Reacts to playback service broadcasts. State changes drive the buttons, blinking and status;
	 * position changes move the seek bar and save progress; track changes make the page follow the
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				// A missing PLAYER_TYPE extra reads as 0, which fails the check for 2 below and
				// resets the controls.
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// Both tests are needed: the playlist's current index must equal trackIndex and
				// the broadcast item must match the playlist's current item. A broadcast for
				// another item at the same index therefore counts as another track.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// stateName must name a PlaybackState constant, or valueOf throws.
					AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(currentState == AudioService.PlaybackState.Playing);

					// Stays null for Preparing and any other state, so the existing status text is
					// kept.
					CacheItem.CacheStatus newStatus = null;
					
					// While playing, the seek bar is resynced from the service and the time
					// blinks. The status prefers the cache's own status for the URI and falls back
					// to PLAYING only when the cache reports NONE or is unbound.
					if (currentState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();
						newStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
					} else if (currentState == AudioService.PlaybackState.Paused) {
						// Paused is the only state here that stops the blink timer.
						stopBlinking();
						newStatus = CacheItem.CacheStatus.PAUSED;
					} else if (currentState == AudioService.PlaybackState.Stopped) {
						// Stopped clears the seek bar to zero, with STOPPED as the fallback
						// status, which updateStatusText shows as empty text.
						resetProgress();
						startBlinking();
						newStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
					} else if (currentState == AudioService.PlaybackState.Preparing) {
						// For a remote item the cache does not hold, or when the cache service is
						// unbound, a buffering message is shown; a local or cached item keeps its
						// previous status text.
						startBlinking();
						AudioItem item = null;
						if (playlist != null) item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
					
					if (newStatus != null) updateStatusText(newStatus);
					
					// Only on Playing is the go-to-track menu item re-evaluated against the
					// service's current index.
					if (currentState == AudioService.PlaybackState.Playing) updateGotoTrackVisibility();
				} else {
					// A state change for another track or player resets the seek bar, shows Play
					// and starts blinking.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// POSITION_CHANGED is matched by URI rather than by playlist index. The reported
				// millisecond position is both displayed and saved in the cache service as this
				// episode's progress.
				if (isCurrentTrack(fromUri)) {
					int msec = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(msec);
						setCurrentTimeText(TimeFormatter.format(msec));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fromUri, msec);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing for this activity
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. The track is loaded only when the index differs from
				// the one shown and the service still uses this playlist, so the page follows
				// playback onto another episode.
				int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isServiceOnThisPlaylist()) loadTrack(index);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the audio service is bound, whichever track
				// failed.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	
	// If this is the same file as what is displayed in this activity, update the state, messages, and menu.
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    /**
	     * Each branch filters on FROM_URI like the cache receiver. PROGRESS keeps the text and
	     * progress bar in step, while CANCELLED and ERROR also hide the bar.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	            	long downloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
	                long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
	                // With a known total, the text shows downloaded of total and the bar is
	                // scaled. A total of 0 or less takes the else branch, which shows only the
	                // downloaded amount and leaves the bar as it was.
	                if (total > 0) {
	                    setStatusMessage(TimeFormatter.formatProgress(
	                    		context,
	                            downloaded, total,
	                            context.getString(R.string.downloading_x_of_y_bytesize)));
	                    // ProgressBar takes int values while the byte counts are long, so both
	                    // counts go through the same toProgressUnits conversion to keep max and
	                    // progress comparable.
	                    int kDownloaded = TimeFormatter.toProgressUnits(downloaded);
	                    int kTotal = TimeFormatter.toProgressUnits(total);
	                    // The bar is looked up lazily and cached in a field that
	                    // hideDownloadProgress also uses.
	                    if (downloadProgress == null) {
	                    	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                    }
	                    if (downloadProgress != null) {
	                    	downloadProgress.setMax(kTotal);
	                    	downloadProgress.setProgress(kDownloaded);
	                    	// The bar hides once the converted counts meet: with kDownloaded 500
	                    	// and kTotal 500 it is GONE, and at 499 it is VISIBLE.
	                    	downloadProgress.setVisibility((kDownloaded < kTotal ? View.VISIBLE : View.GONE));
	                    }
	                }
	                else {
	                    setStatusMessage(TimeFormatter.formatProgress(
	                    		context,
	                            downloaded,
	                            context.getString(R.string.downloading_x_bytesize)));
	                }
	                
	                // Menu visibility is recomputed on every progress update; updateMenuItems
	                // invalidates the menu only when a visibility actually changes.
	                updateMenuItems();
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	                // Unlike the cache receiver's CANCELLED branch, this one also hides the
	                // download progress bar.
	                updateStatusText(CacheItem.CacheStatus.CANCELLED);
	                hideDownloadProgress();
	                updateMenuItems();
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
	                if (errorMessage != null && errorMessage.length() > 0) setStatusMessage(context.getString(R.string.error_message, errorMessage));
	                else updateStatusText(CacheItem.CacheStatus.ERROR);
	                hideDownloadProgress();
	                updateMenuItems();
	            }
	        }
	    }
	}

	/**
	 * Set on the pause button and, while playing, on the whole buttons area by
	 * updatePlayPauseButtons.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Plays using playMode, which onStart reads from preferences, then logs a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playEpisode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24811");
		}
	}

	/**
	 * Gates the download, cancel and delete items in both the context menu and the options menu.
	 * It is static, so every instance of the activity shares it.
	 */
	static private boolean downloadEnabled = true;
	
	/**
	 * One AdGate shared by all instances; shouldShowAds asks it whether ads may appear.
	 */
	static private AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();
	
	// Add a context menu item unless it already exists
	static private void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
		// The findItem check keeps each id to one entry even if the same id is offered twice.
		if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, titleResId);
	}

	/**
	 * Null until cacheConnection connects and again after onStop. While it is null, download
	 * actions fall back to service intents and menu items hide.
	 */
	private AudioCacheService audioCacheService = null;
	private boolean cacheServiceConnected = false;
	/**
	 * Set when onStart begins a bind, so a second onStart before the connection arrives does not
	 * bind again. onStop clears it once the service has connected.
	 */
	private boolean cacheBindPending = false;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Same guard for the audio service. It is set by onStart and startAudioService and cleared by
	 * onStop after a connection.
	 */
	private boolean serviceBindPending;
	private AudioService audioService = null;
	private boolean audioServiceConnected = false;
	private AudioServiceReceiver audioServiceReceiver;
	
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Flipped on each blink tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible;
	// Toggles the current time text on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Does nothing until currentTimeText has been looked up, which happens in
		// setCurrentTimeText.
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * View references are found lazily with findViewById and cached; onStop drops statusText and
	 * seekBar so they are looked up again.
	 */
	private View buttonsView;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int headerColor;
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves the activity index; loadTrack uses it to name the podcast
	 * in analytics.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown episode in playlist. It stays -1 until loadTrack finds an item or saved
	 * state restores it, and getCurrentUri and the track comparisons read it.
	 */
	private int trackIndex = -1;
	/**
	 * Replaced by applyTextColor and used to tint the icons and texts.
	 */
	private int textColor = 0xdfffffff;
	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, so each user checks for
	 * null.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private MenuItem gotoTrackItem;
	/**
	 * When true, the share item is shown as an action with an icon; otherwise it is removed from
	 * the menu.
	 */
	private boolean showShareOption = true;
	/**
	 * Used as the default until onStart reads the preference. The play button and context id 15
	 * pass it to playEpisode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Handles local, in-process broadcasts. It is set in onCreate, before onStart registers the
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created on the thread that builds the activity; used to delay the status refresh after a
	 * deletion.
	 */
	private final Handler handler = new Handler();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	// Keeps the seek bar and current time in step with the service while playing
	private Runnable progressUpdater = new Runnable() {
		// Copies the service position to the seek bar and time text while the service is playing
		// or paused on this track. It then reposts itself every 1000 ms only while playing, so a
		// pause ends the loop after one more update; positions of 0 or less show as 0:00.
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Matches on the service's own trackIndex, not on the playlist's current index.
				boolean serviceOnTrackIndex = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if (serviceOnTrackIndex) {
					int curPosition = audioService.getPosition();
					if (curPosition > 0) {
						seekBar.setProgress(curPosition);
						setCurrentTimeText(TimeFormatter.format(curPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Connects the activity to the audio playback service and reconciles playlists. The activity
	 * adopts the service's playlist, hands its own to an idle service, or, when created without
	 * one, takes the service's if it was started from this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The binder wraps a reference to the service; if get() returns null, nothing is
			// marked connected.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) return;
			
			audioServiceConnected = true;
			// Resyncs the seek bar from the newly bound service.
			setupSeekBar();
			
			if (playlist != null) {
				// Check to see if the service has playing state on one of our tracks
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist equal to ours is adopted, so both share one object.
				// A different one is replaced only when it is not Preparing, Playing or Paused,
				// which leaves playback started elsewhere running. An empty or missing one is
				// replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Yes, see if this service playlist is the same
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service's playlist is the same, so sync up with its state
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// The service is on a different playlist that is not playing or paused, just set the playlist to ours
						audioService.setPlaylist(playlist);
						// Player type 2 is the value this activity also passes in its intents, and
						// AudioServiceReceiver requires it before it updates the controls.
						audioService.playerType = 2;
					}
				} else {
					// Nothing is playing in the service, just store the playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The options menu is rebuilt so the go-to-track item reflects the service's
				// playlist.
				supportInvalidateOptionsMenu();

				// If the service is paused on this activity's track and on the same item, blinking
				// stops, as in the Paused branch of the state broadcast.
				if (audioService != null) {
					// Are we on this Activity's track?
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						
						// Are these actually the same URI?
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
			} else {
				// We weren't created with a Playlist, see if the service has one we like
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts the service's non-empty
				// playlist only for player type 2. The playlist's owner must also match this class
				// by exact name or by containment; then its current track is loaded.
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					int playerType = audioService.getPlayerType();

					if (playerType == 2) {
						// See if this is the playlist that was started from this activity
						String activityClassName = Podcast24811_Episode.this.getClass().getName();
						if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
							// This is the activity the service was started from, keep it
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this when the service's process is lost, not after unbindService;
			// onStop clears the same fields itself.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Connects to the audio cache service, reloads the cache files and then restores the shown
	 * track's status, position and menus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceConnected = true;
			
			if (audioCacheService != null) {
				// The shared file is merged first, then this podcast's own cache is loaded. The
				// same pair is reloaded on a later onStart and recognised by the LOADED broadcast.
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.loadCache("Podcast24811_cache.dat");
				// If the service is already playing a track, don't overwrite its position
				if (playlist != null) {
					// Defaults to restoring the saved position. This is turned off when the audio
					// service is already on this playlist and track, so its live position is not
					// overwritten by an older saved one.
					boolean reset = true;
					
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						// Update the status text to match the current output of the audio cache
						refreshCacheStatus(playlistItem.uri);
						
						// audioService may still be null here, because the two services connect
						// independently.
						if (audioService != null) {
							Playlist serviceList = audioService.getPlaylist();
							// Same Playlist and same Track?
							if (playlist.isSamePlaylist(serviceList) && audioService.trackIndex == trackIndex) {
								// Yes, dont reset to Cache position
								reset = false;
							}
						}
						
						if (reset) {
							// Try to restore to the last position
							restoreProgress(playlistItem.uri);
						}
					}
			
					// Show or hide menu items based on the current cache status of the File
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};
	
	// For restyling the UI
	@Override
	protected void applyThemeColors(int bgColor, int textColor) {
		// A background colour of -1 leaves the header backgrounds as they are; the text colour is
		// applied either way.
		if (bgColor != -1) {
			headerColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(headerColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) layout.setBackgroundColor(headerColor);
		}
		applyTextColor(textColor);
	}

	private void applyTextColor(int color) {
		// -1 means the colour is derived from the toolbar theme attribute. If that attribute
		// resolves to 0, textColor keeps its current value.
		if (color == -1) {
			// Resolve the toolbar theme
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				// Use the color associated with the toolbar theme (icons, labels, etc.)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			textColor = color;
		}	
		
		ImageView icon = (ImageView)findViewById(R.id.play);
		// SRC_IN paints the icon's opaque pixels in the text colour, keeping its shape.
		if (icon != null) icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null) text.setTextColor(textColor);
		text = (TextView)findViewById(R.id.status_text);
		if (text != null) text.setTextColor(textColor);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) text.setTextColor(textColor);
		text = (TextView)findViewById(R.id.track_text);
		if (text != null) text.setTextColor(textColor);
		text = (TextView)findViewById(R.id.date_text);
		if (text != null) text.setTextColor(textColor);
	}

	// Start the service and bind to it if not yet connected
	private void startAudioService(Intent intent) {
		// startService keeps the service running independently of binding. A bind is requested
		// only when not connected; an existing connection gets its seek bar resynced right away,
		// because onServiceConnected will not run again.
		startService(intent);
		
		if (!audioServiceConnected) {
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}		
	}
	
	@Override
	protected boolean isHomeActivity() {
		return true;
	}
	
	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}
	
	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24811_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		return adsHelper.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Ids are the context menu entries added in onCreateContextMenu. Cases that break instead
		// of returning (11 with an item, 14 and 15) go on to log a Play event below.
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					// Each download gets a fresh request code for the PendingIntent that starts
					// playback once the file arrives.
					int requestCode = RequestCodes.next();
					// Create the PendingIntent to be used on download completion to call autoplay
					PendingIntent automationIntent = Podcast24811.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
					// With the cache service bound, the download starts directly; otherwise a
					// DOWNLOAD intent starts the service with AUTOPLAY true and the same
					// PendingIntent.
					if (audioCacheService != null) audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, automationIntent);
					else {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", automationIntent);
						startService(intent);
					}
					// Breaking only when the item exists lets the Play event be logged; without a
					// playlist or item, the case returns without doing anything.
					break;
				}
			}
			return true;
		case 12:
			if (audioCacheService != null) {
				// Plain download without autoplay, through the bound service or a DOWNLOAD intent
				// with AUTOPLAY false.
				audioCacheService.startDownload(getCurrentUri(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			// Cancel works only through the bound service; when it is unbound, the selection has
			// no effect.
			if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentUri());
			return true;
		case 14:
			// 14 forces streaming whatever the preference says, while 15 uses playMode from
			// preferences.
			playEpisode(PlayMode.STREAM);
			break;
		case 15:
			playEpisode(playMode);
			break;
		case 16:
			// Just pause, don't stop
			if (isPlayingThisTrack()) pausePlayback();
			return true;
		// Stop goes as a STOP intent, and only when the service is on this playlist, whichever
		// track it plays.
		case 17:
			// Intent-based
			if (isServiceOnThisPlaylist()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Rewind seeks the service to 0 and clears the saved progress of the playlist's current
		// item. The seek bar is reset only when the service is on this track.
		case 18:
			if (isServiceOnThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						audioCacheService.setProgress(playlistItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:
			// Delete goes through the bound service or a DELETE intent; the DELETED broadcast then
			// updates the status and menus.
			if (audioCacheService != null) audioCacheService.deleteItem(getCurrentUri());
			else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24811");
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onStart registers the receivers and onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24811_activity_title);

		// The controls layout is inflated into the music_controls stub; NO_ID keeps whatever id
		// the inflated root has in its own layout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				// There was no area to inflate the subcontrols
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are wired for clicks and for long-press context menus;
		// updatePlayPauseButtons later decides which of the two is visible.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

		// Resolved once; a value other than -1 is kept.
		if (podcastId == -1) podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24811");
		
		// The restored index is read again in onStart, which loads it once the playlist has been
		// fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
		}
		// With a playlist but no track yet, the playlist is refreshed from the playlist manager
		// and the intent's TRACK_INDEX is loaded.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24811_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply standard colours
		applyTextColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Entries are added only when the cache service is bound and a playlist exists; otherwise
		// the menu has just the header title. Remote episodes not yet cached get download and
		// stream choices, and local or cached ones get play choices.
		if (audioCacheService != null && playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
				// Download choices need downloading enabled and canDownload, so they are absent
				// while queued, downloading, downloaded or playing.
				if (downloadEnabled) {
					if (canDownload(getCurrentUri())) {
						// Download & Play
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						// Download
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
				}
				// Cancel Download
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentUri())) {
					// Stream
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingThisTrack compares only playlist and track index, so the service's
				// playing and paused states are checked separately.
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					// Pause
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					// Stop
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Is this playlist the service's and is it playing the track?
				if (audioService == null) {
					// With no audio service, isPlayingThisTrack is false, so this condition
					// short-circuits before audioService is read and Play is added.
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						// Play
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						// Play
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						// Pause
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						// Stop
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the seek bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0) addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			// Delete is offered for any cached URI, in either branch above.
			if (audioCacheService.isCached(getCurrentUri())) addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept in fields so updateMenuItems and onPrepareOptionsMenu can toggle
		// them later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

	    if (showShareOption) {
	        MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null) {
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null) {
	                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
	    } else {
	        menu.removeItem(R.id.share);
        }

		// The base class finishes building the menu and supplies the return value.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped so its runnable stops touching the views of a destroyed
		// activity.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The new intent replaces getIntent for later reads. The playlist is refreshed from the
		// playlist manager only when it returns one, and a TRACK_INDEX other than -1 is loaded.
		if (intent != null) {
			this.setIntent(intent);
			Playlist activityPlaylist = Podcast24811_PlaylistManager.getCurrentPlaylist();
			if (activityPlaylist != null) playlist = activityPlaylist;
			
			// This local shadows the field; loadTrack sets the field itself.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) loadTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Cases that break build an intent that startActivity launches at the end; all others
		// return directly.
		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentUri());
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUri(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			// Jumps to the playlist's current index; -1 there means nothing is current, and a
			// toast says so.
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
				} else {
				    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(Podcast24811_Episode.this, PodcastPreferences.class);
			break;
		case R.id.rewind:
			if (isServiceOnThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						audioCacheService.setProgress(playlistItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.share:
            // The subject starts as the activity title and becomes the built text when a playlist
            // exists. It ends up inside the listening_to string as EXTRA_TEXT.
            String subject = "";
			String shareText = "";
            subject = getTitle().toString();
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					shareText = playlistItem.title;
					
					boolean hasArtist = playlistItem.artist != null && playlistItem.artist.length() > 0;
					boolean hasAlbum = playlistItem.album != null && playlistItem.album.length() > 0;
					boolean hasPubDate = playlistItem.date != null && playlistItem.date.length() > 0;
					// The bracket lists artist, album and date separated by commas. For title T,
					// artist A, album B and a parsable date D, the text becomes T (A, B, D)
					// followed by the URI; with only an album and date it is T (B, D).
					if (hasArtist || hasAlbum || hasPubDate) {
						shareText += " (";
						if (hasArtist) {
							shareText += playlistItem.artist;
							if (hasAlbum) shareText += ", " + playlistItem.album;
							if (hasPubDate) {
								// Dates that DateParser.parse cannot read give null and are left
								// out.
								Date date = DateParser.parse(playlistItem.date);
								if (date != null) shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						} else {
							if (hasAlbum) {
								shareText += playlistItem.album;
								if (hasPubDate) {
									Date date = DateParser.parse(playlistItem.date);
									if (date != null) shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						// A date alone gets no leading comma, giving T (D) followed by the URI.
						if (hasPubDate && !hasArtist && !hasAlbum) {
							Date date = DateParser.parse(playlistItem.date);
							if (date != null) shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						shareText += ")";
					}
					shareText += " ";
					shareText += playlistItem.uri;
				}
				subject = shareText;
			}
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
			break;
		case R.id.stop:
			// Intent-based
			if (isServiceOnThisPlaylist()) {
				// Stop is sent as an intent only when the service is on this playlist.
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		// Reached only by the preferences and share cases, which set intent before breaking.
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

 	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-track item is visible when the service uses this playlist and the playlist's
		// current index is set and differs from the shown track.
		if (gotoTrackItem != null) {
			boolean onCurrentTrack = false;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean serviceOnPlaylist = playlist.isSamePlaylist(servicePlaylist);
				int serviceTrack = playlist.getCurrentIndex();
				onCurrentTrack = serviceOnPlaylist && serviceTrack != -1 && serviceTrack != trackIndex;
			}
			gotoTrackItem.setVisible(onCurrentTrack);
		}
		// Download items follow the same rules as updateMenuItems, except that cancel is shown
		// while queued as well as while downloading.
		if (downloadEnabled) {
			// Audio Cache Menu Items
			if (audioCacheService != null && playlist != null) {
				String currentUri = getCurrentUri();

				boolean canDownload = false;
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(currentUri)) {
					canDownload = true;
				}
				if (downloadItem != null) {
				    downloadItem.setVisible(canDownload && canDownload(currentUri));
				}
				if (cancelDownloadItem != null) {
				    cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
				}
				if (deleteItem != null) {
				    deleteItem.setVisible(playlistItem != null && playlistItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
				}
			} else {
				if (downloadItem != null) downloadItem.setVisible(false);
				if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
				if (deleteItem != null) deleteItem.setVisible(false);
			}
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
    		if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
    		if (deleteItem != null) deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under Track, the key onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Playlist and track are set up first; the service connections arrive later on the main
		// thread and sync with them.
		super.onStart();

		// A playlist kept from an earlier start is reused; otherwise it comes from the playlist
		// manager.
		if (playlist == null) playlist = Podcast24811_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) loadTrack(index);
				}
			}
		}
		
		// Play mode is reread on every start, so preference changes take effect when the user
		// returns.
		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is bound with BIND_AUTO_CREATE but not started here; startAudioService
		// starts it when playback begins. The START intent carries player type 2.
		if (!audioServiceConnected && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheServiceConnected && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected && audioCacheService != null) {
			// When still connected, the cache files are reloaded just as the connection callback
			// does.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.loadCache("Podcast24811_cache.dat");
		}
		
		// Receivers are created and registered only when absent. onStop unregisters them and sets
		// the fields back to null, so the next start registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
		    IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
		    downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
		    downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
		    downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
		    downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    fileDownloaderReceiver = new FileDownloaderReceiver();
		    if (fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
		}

		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
		}
		
		// Until the audio service connects, this only looks up the seek bar; onServiceConnected
		// calls it again.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cache state is saved while the service reference is still held; it is cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinding happens only after a connection, and the pending flags are cleared so the next
		// onStart binds again.
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			serviceBindPending = false;
			audioService = null;
		}
		
		if (cacheServiceConnected) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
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
			audioCacheReceiver = null;
		}
		
		// Drop the cached views so they are looked up again
		statusText = null;
		// Both views are found again after the next start, because setStatusMessage,
		// updateStatusText, getSeekBar and setupSeekBar look them up when null.
		seekBar = null;
	}

	/**
	 * Downloads are allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
	 * ERROR or CANCELLED give true, DOWNLOADING gives false, and an unbound cache gives false.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		boolean canDownload = (status != CacheItem.CacheStatus.QUEUED 
			&& status != CacheItem.CacheStatus.DOWNLOADING 
			&& status != CacheItem.CacheStatus.DOWNLOADED 
			&& status != CacheItem.CacheStatus.PLAYING);
		return canDownload;
	}

	/**
	 * Returns the seek bar's progress in milliseconds, or 0 when the view is missing; playEpisode
	 * sends it as the start position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. The broadcast
	 * checks reject empty URIs, so that value matches nothing.
	 */
	private String getCurrentUri() {
		String fromUri = "";
		if (playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null) fromUri = playlistItem.uri;
		}
		return fromUri;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Compares the playlist's current index, not the service's trackIndex.
	 */
	private boolean isCurrentPlaylistTrack() {
		boolean sameTrack = false;
		if (playlist != null) sameTrack = playlist.getCurrentIndex() == trackIndex;
		return sameTrack;
	}

	/**
	 * Null or empty URIs return false.
	 */
	private boolean isCurrentTrack(String fromUri) {
		boolean isCurrentTrack = false;
		if (fromUri != null && fromUri.length() > 0) {
			String uri = getCurrentUri();
			isCurrentTrack = fromUri.equals(uri);
		}
		return isCurrentTrack;
	}

	/**
	 * Only DOWNLOADING counts; updateMenuItems uses this for the cancel item.
	 */
	private boolean isDownloading(String fromUri) {
		boolean isDownloading = false;
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		isDownloading = status == CacheItem.CacheStatus.DOWNLOADING;
		return isDownloading;
	}

	/**
	 * True when the service holds this playlist and its trackIndex equals ours, whether playing,
	 * paused or stopped; callers check isPlaying separately.
	 */
	private boolean isPlayingThisTrack() {
		boolean playing = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			playing = audioService.trackIndex == trackIndex;
		}
		return playing;
	}

	/**
	 * True for QUEUED or DOWNLOADING; the context menu and onPrepareOptionsMenu use it for the
	 * cancel item.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		boolean isQueued = false;
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		isQueued = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING); 
		return isQueued;
	}

	private boolean isServiceOnThisPlaylist() {
		boolean state = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			state = playlist.isSamePlaylist(servicePlaylist);
		}
		return state;
	}

	/**
	 * Streaming is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or
	 * PAUSED; an unbound cache gives false.
	 */
	private boolean canStream(String fromUri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
			if (status != CacheItem.CacheStatus.STREAMING
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING
					&& status != CacheItem.CacheStatus.PAUSED)
				return true;
		}
		return false;
	}

	/**
	 * Shows the item at index: title, position in the list, date, description, status, duration
	 * and saved position, then refreshes the menus and controls. Nothing changes, trackIndex
	 * included, when there is no playlist or no item at index.
	 */
	private void loadTrack(int index) {
		int trackCount = -1;
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				String title = item.title;
				String description = item.description;
				String mediaTitle = "";
				String pubDate = "";
				// A parsable date becomes abbreviated relative text measured from now; an
				// unparsable one is shown as stored.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else pubDate = item.date;
				}

				// trackIndex changes only here, after the item is known to exist.
				trackIndex = index;
				TextView text = (TextView)findViewById(R.id.title_text);
				if (text != null) text.setText(title);
				
				// Which track # we are playing on the list
				text =(TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					trackCount = playlist.size();
					// The position is shown one-based: index 0 in a playlist of 10 gives the
					// x_of_y text with 1 and 10.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, trackCount);
					if (text != null) {
						text.setText(trackText);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) text.setVisibility(View.GONE);
				}

				text = (TextView)findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (text != null) {
						text.setText(pubDate);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) text.setVisibility(View.GONE);
				}
				
				text = (TextView)findViewById(R.id.description_text);
				if (text != null) {
					text.setText(description == null ? getString(R.string.no_description) : description);
				}
				
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				text = (TextView)findViewById(R.id.artist_text);
				if (mediaTitle.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mediaTitle);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				// Status text for this track
				refreshCacheStatus(item.uri);
				
				// The download progress bar stays only while this URI is DOWNLOADING.
				if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Duration is in seconds and the seek bar works in milliseconds, so 1800 gives a
				// max of 1800000. With no duration, the previous max and total time stay.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					// The max is set before the saved position is restored below, so SeekBar does
					// not clamp that position to an older, smaller max.
					if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
				}
				// Restore the saved position
				restoreProgress(item.uri);
				
				updateGotoTrackVisibility();
				updateMenuItems();
				// updateControls applies the service's current state to the new page without
				// waiting for a state broadcast.
				updateControls();
				
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Acts only when the service is on this playlist and track; the cache is marked PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		// Don't send an intent if we aren't playing this episode already
		if (audioService != null && playlist != null) {
			boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean playingThisTrack = playingThisPlaylist && audioService.trackIndex == trackIndex;
			if (playingThisTrack) {
				if (audioCacheService != null) audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
				Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	private void playEpisode(PlayMode playMode) {
		// Nothing happens without a playlist or a valid trackIndex. Local and asset items play
		// directly. Remote items that are not live streams play from the cache if it holds them,
		// stream in STREAM mode, or are downloaded otherwise.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			Intent intent;

			// Set up the service with this playlist
			if (audioService != null) {
				// The bound service is given this playlist and autoplay directly, so it already
				// holds the playlist when the PLAY intent is delivered.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					
					// The seek bar position is both the start position and the saved progress, so
					// playback resumes where the bar shows.
					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekPosition);	

					// PLAYING is shown at once; later state broadcasts replace it.
					updateStatusText(CacheItem.CacheStatus.PLAYING);
					
					// startAudioService starts the service and binds if needed.
					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					// Check the audio cache to see if we already have the file cached
					if (audioCacheService != null) {
						String uri = item.uri;
						if (audioCacheService.isCached(uri)) {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
	
							if (audioService != null) {				    
	                            CacheItem.CacheStatus status = null;
	                            // A cached file shows STREAMING only when the service is already
	                            // streaming this very URI, otherwise PLAYING.
	                            if (isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
	                                status = CacheItem.CacheStatus.STREAMING;
	                            } else {
	                                status = CacheItem.CacheStatus.PLAYING;
	                            }
	          
	                            updateStatusText(status);
	                        } else {
	                            updateStatusText(CacheItem.CacheStatus.PLAYING);
	                        }

							startAudioService(intent);
						} else {
							// In STREAM mode, an uncached remote item plays over the network. The
							// status is PLAYING only when the service is already playing this URI
							// from a local file.
							if (playMode == PlayMode.STREAM) {
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								
								int seekPosition = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								
                                if (audioService != null) {             
                                    CacheItem.CacheStatus status = null;
                                    if (isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    } else {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    }
                                    
                                    updateStatusText(status);
                                } else {
                                    updateStatusText(CacheItem.CacheStatus.STREAMING);
                                }

								startAudioService(intent);
							} else if (canDownload(item.uri)) {
								// Outside STREAM mode, an uncached item is downloaded instead of
								// played, provided canDownload allows it.
								String fromUri = item.uri;
								if (fromUri != null && fromUri.length() > 0) {
									// External storage must be available. The position is saved
									// first so playback can resume from it after the download.
									if (StorageUtils.isExternalStorageAvailable()) {
										// Remember the seek position so we can pick up where we left off when the download is complete
										audioCacheService.setProgress(item.uri, getSeekPosition());

										// A false return from startDownload is reported by a
										// toast, as is missing storage.
										if (!audioCacheService.startDownload(fromUri, true))
											Toast.makeText(Podcast24811_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									} else Toast.makeText(Podcast24811_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Remote items need the cache service, even to stream; when it is unbound,
						// only a toast appears.
						Toast.makeText(Podcast24811_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows the cache's status for the URI; nothing happens when the cache is unbound.
	 */
	private void refreshCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus state = audioCacheService.getStatus(fromUri);
			updateStatusText(state);
		}
	}

	/**
	 * A saved position above 0 moves the seek bar and time, for example 65000 ms formatted by
	 * TimeFormatter. 0, or a missing seek bar, resets both to zero, and an unbound cache leaves
	 * the display alone.
	 */
	private void restoreProgress(String fromUri) {
		if (audioCacheService != null) {
			int msec = audioCacheService.getProgress(fromUri);
			if (msec > 0 && getSeekBar() != null) {
				seekBar.setProgress(msec);
				setCurrentTimeText(TimeFormatter.format(msec));
			} else {
				resetProgress();
			}
		}
	}
	
	/**
	 * Looks up and caches the time view on first use; startBlinking depends on this field being
	 * set.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(text);
	}

	/**
	 * Writes raw text into the status view, for messages that have no CacheStatus label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setupSeekBar() {
		// The view is looked up on every call rather than reusing the cached field. Everything
		// else needs the audio service; without it, the view is only stored.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean serviceOnThisPlaylist = false;
			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist(); 
				serviceOnThisPlaylist = playlist.isSamePlaylist(audioPlaylist);
			}
			boolean serviceOnTrackIndex = serviceOnThisPlaylist && audioService.trackIndex == trackIndex;
			// Live values are used only when the service has prepared this very track; otherwise
			// the cache's saved position is shown.
			boolean loaded = audioService.isPrepared();

			// Set up the progress indicator & timer (which is tied to the progress bar)
			if (loaded && serviceOnTrackIndex) {
				// Max and total time come from the service's duration in milliseconds; a duration
				// of 0 or less shows 0:00 as the total.
				int max = audioService.getDuration();
				seekBar.setMax(max);

				int curPosition = audioService.getPosition();
				if (curPosition > 0) {
					seekBar.setProgress(curPosition);
					setCurrentTimeText(TimeFormatter.format(curPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				max = audioService.getDuration();
				setTotalTime(max > 0 ? TimeFormatter.format(max) : "0:00");

				// progressUpdater is started only while playing and then keeps itself going.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Without a live track, the seek bar shows the cache's saved position for this
				// URI, or 0; without the cache, only the bar is zeroed.
				AudioItem item = null;
				if (playlist != null) item = playlist.getItem(trackIndex);
				if (audioCacheService != null && item != null) {
					int msec = audioCacheService.getProgress(item.uri);
					if (msec > 0) {
						seekBar.setProgress(msec);
						setCurrentTimeText(TimeFormatter.format(msec));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track, but
					// the time text and saved progress follow the drag either way: a drag to 30000
					// while another episode plays saves 30000 for this one. Nothing happens when
					// the audio service is unbound.
					if (fromUser) {
						if (audioService != null) {
							boolean serviceOnThisPlaylist = false;
							if (playlist != null) {
								Playlist audioPlaylist = audioService.getPlaylist(); 
								serviceOnThisPlaylist = playlist.isSamePlaylist(audioPlaylist);
							}
							boolean serviceOnTrackIndex = serviceOnThisPlaylist && audioService.trackIndex == trackIndex;
							if (serviceOnTrackIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
							if (audioCacheService != null) audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do Nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do Nothing
				}
			});

			// Pause is shown only when the service is playing this track.
			boolean serviceOnTrack = serviceOnThisPlaylist && audioService.isPlaying() && audioService.trackIndex == trackIndex;
			updatePlayPauseButtons(serviceOnTrack);
		}
	}

	/**
	 * Shares the lazily found downloadProgress field with FileDownloaderReceiver.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	// Show the cache status as the status text
	private void updateStatusText(CacheItem.CacheStatus cacheState) {
		// STOPPED and READY show an empty status; every other status shows its label from
		// getLabel.
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
		    if (cacheState == CacheItem.CacheStatus.STOPPED || cacheState == CacheItem.CacheStatus.READY)
		        statusText.setText("");
		    else statusText.setText(cacheState.getLabel(this));
		}
	}

	/**
	 * The item is visible when the service uses this playlist and the playlist's current index
	 * differs from trackIndex. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean onCurrentTrack = false;
			if (audioService != null && trackIndex != -1 && isServiceOnThisPlaylist()) onCurrentTrack = !isCurrentPlaylistTrack();
			if (visible != onCurrentTrack) {
				gotoTrackItem.setVisible(onCurrentTrack);
				// Force a new menu to be built
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility, then invalidates the menu once at the
	 * end, and only if some item changed. Cancel here needs DOWNLOADING specifically, and with no
	 * cache or playlist all three are hidden.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();

			boolean canDownload = false;
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isCached(currentUri)) {
				canDownload = true;
			}
			if (downloadItem != null) {
				boolean currentValue = downloadItem.isVisible();
				boolean newValue = canDownload && canDownload(currentUri);
				if (currentValue != newValue) {
					downloadItem.setVisible(newValue);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentValue = cancelDownloadItem.isVisible();
				boolean newValue = canDownload && isDownloading(currentUri);
				if (currentValue != newValue) {
					cancelDownloadItem.setVisible(newValue);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean currentValue = deleteItem.isVisible();
				boolean newValue = playlistItem != null && playlistItem.isRemote() && audioCacheService.isCached(getCurrentUri());
				if (currentValue != newValue) {
					deleteItem.setVisible(newValue);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			// Force a new menu to be built
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns NONE when the cache is unbound, so loadTrack then hides the download bar.
	 */
	private CacheItem.CacheStatus getCacheState(String fromUri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fromUri);
		} else return CacheItem.CacheStatus.NONE;
	}
	
	/**
	 * The cache's status wins unless it is NONE. With DOWNLOADED in the cache and PLAYING as
	 * default, DOWNLOADED is returned; with NONE or no cache, the default is returned.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus state;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(fromUri);
			if (state == CacheItem.CacheStatus.NONE) state = defaultStatus;
		} else state = defaultStatus;
		return state;
	}
	
	private void stopBlinking() {
		if (blinkTimer != null) blinkTimer.stop();
	}

	/**
	 * Does nothing until setCurrentTimeText has found the time view; the view is made visible as
	 * blinking starts.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the service's current state the way AudioServiceReceiver applies a STATE_CHANGED
	 * broadcast, but without checking that the service is on this track. Nothing happens when the
	 * service is unbound.
	 */
	private void updateControls() {		
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus cacheStatus = null;
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();
				cacheStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				cacheStatus = CacheItem.CacheStatus.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				cacheStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			if (cacheStatus != null) updateStatusText(cacheStatus);
		}
	}
	
	/**
	 * Zeros the seek bar and time text, finding the seek bar again if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Play and pause get opposite visibility, and a tap on the buttons area pauses while playing
	 * and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
}
