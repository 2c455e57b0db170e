/*
 * Shows one podcast episode's details and controls its playback and download from an activity
 * screen. It binds to AudioService for playback and AudioCacheService for per-file status,
 * progress and downloads in onStart, unbinds both in onStop, and receives their local broadcasts
 * through three inner receivers registered and unregistered in the same pair of callbacks. The
 * shown track is the pair playlist plus trackIndex; loadTrack fills the views from it, and most
 * other methods compare it with the service's playlist and trackIndex to decide whether live
 * playback or cached progress drives the seek bar, buttons and status line. Play requests go
 * through playTrack, which either sends a PLAY intent to the audio service or starts a download.
 * Menus and receivers keep the download, cancel, delete and go-to-track items in step with the
 * cache status.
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
 * Keeps at most one bind per service: audioBindRequested and audioServiceConnected guard the audio
 * bind, cacheBindRequested and cacheServiceBound guard the cache bind, and onStop clears them
 * after unbinding so the next onStart binds afresh.
 */
public class Podcast24710_Episode extends AndromoActivity {
	/**
	 * Static, so it holds for every instance; when false, onCreateContextMenu offers no download
	 * items and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Static, so one gate decides ad display for every instance of this screen through
	 * shouldShowAds.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	/** The play button for playing audio tracks. */
	private ImageButton playButton;
	/** The pause button for pausing audio tracks. */
	private ImageButton pauseButton;
	/** The container for the play/pause buttons. */
	private View buttonsView;
	/** A text view to display the current status. */
	private TextView statusText;
	/** A progress bar to display progress while downloading. */
	private ProgressBar downloadProgress;
	/** A seek bar to track progress and change playback position. */
	private SeekBar seekBar;
	/** A text view to display the current time position. */
	private TextView currentTimeText;
	/** A text view to display the total time. */
	private TextView totalTimeText;
	/** The requested podcast ID. */
	int podcastId = -1;
	/**
	 * Last header color given to applyThemeColors; it is painted on the controls and episode
	 * header backgrounds.
	 */
	private int headerColor;
	/** The accent color used for text and controls. */
	private int accentColor = 0xdfffffff;

	/**
	 * Passing -1 resolves the toolbar theme's text color and keeps it in accentColor; if the theme
	 * defines no toolbar theme, the previous accentColor stays. The color then tints the play and
	 * pause icons with SRC_IN, which keeps only their shape, and colors the time, status, track
	 * and date texts; any of these views missing from the layout is skipped.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			// Resolve from the theme and store it
			int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				int themeResId = ThemeUtils.resolveAttribute(this, toolbarThemeAttr);
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(accentColor);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}
	/**
	 * Starting the service before binding keeps it running after onStop unbinds. Binding is
	 * requested only while not connected; when already connected the seek bar is refreshed here
	 * instead, because onServiceConnected, which normally does that, will not run again.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	/**
	 * Utility method to add a menu item if it doesn't already exist in the context menu.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
		// Adds with group 0 and order 0; an id already present is left as it is, so two calls for
		// one id yield one item.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResId);
		}
	}
	/**
	 * STOPPED and READY clear the status line instead of showing a label; every other status shows
	 * its own label. The text view is looked up lazily because onStop clears the cached reference.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED ||
					status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	/**
	 * Shows download progress in {@link #downloadProgress}, which is hidden once the download
	 * is complete.
	 * 
	 * @param progress Progress so far.
	 * @param total Total to download.
	 */
	private void updateDownloadProgress(int progress, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			// Example: 40 of 100 keeps the bar visible at 40; 100 of 100, or any progress past the
			// total, hides it.
			if (progress < total) {
				downloadProgress.setVisibility(View.VISIBLE);
			} else {
				downloadProgress.setVisibility(View.GONE);
			}
		}
	}
	private void updateCacheStatus(String filename, CacheItem.CacheStatus status) {
		// Quietly skipped without a file name, a bound cache service or a playlist.
		if (filename == null || audioCacheService == null || playlist == null) {
			return;
		}
		// -1 stands for "no position". Without the audio service on this track, only the status is
		// stored.
		int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
		if (progress != -1) {
			audioCacheService.setProgressWithStatus(filename, progress, status);
		} else {
			audioCacheService.setStatus(filename, status);
		}
	}
	/**
	 * Prefers the cache's own status over the playback default. Example: a downloaded file that
	 * starts playing reports DOWNLOADED rather than PLAYING; a file the cache reports as NONE, or
	 * any file while the cache is unbound, gets the default.
	 */
	private CacheItem.CacheStatus getCacheStatusOrDefault(String filename,
			CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = audioCacheService != null
				? audioCacheService.getStatus(filename)
				: CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		}
		return defaultStatus;
	}
	/**
	 * Set whenever bindService is issued for the audio service; onStart checks it so a pending
	 * bind is not repeated, and onStop clears it after unbinding.
	 */
	private boolean audioBindRequested;
	/**
	 * True from the moment onServiceConnected receives a live service until onServiceDisconnected
	 * or onStop.
	 */
	private boolean audioServiceConnected;
	/**
	 * The bound audio service; null before connection, after disconnection and after onStop.
	 */
	private AudioService audioService;
	/** Maintains the playlist used for this episode. */
	private Playlist playlist;
	/** Identifies the track to be played in the saved playlist. */
	private int trackIndex = -1;
	/** Receives audio service broadcasts. */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receiver for download progress, cancel and error broadcasts; registered in onStart,
	 * unregistered and cleared in onStop.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * True from the cache connection's onServiceConnected until disconnection or onStop; onStart
	 * uses it to reselect and merge the cache files instead of binding again.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * The bound cache service holding per-URL status, progress and local files; null while
	 * unbound.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Receiver for cache broadcasts; same lifetime as the other two receivers.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Driven by state broadcasts for the shown track. Playing refreshes the seek bar from the
	 * service and starts blinking; Paused stops blinking so the time holds still; Stopped resets
	 * to 0:00; Preparing shows buffering only for a downloadable item with no local copy.
	 * Play/pause follows state == Playing rather than asking the service.
	 */
	private void handlePlaybackState(AudioService.PlaybackState state) {
		// Set play/pause
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		// State
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (state == AudioService.PlaybackState.Playing) {
			// Reset and start timer and set time indicator
			setupSeekBar();
			// Blinking time indicator
			startBlinking();
			// Status
			status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			// Blinking time indicator
			stopBlinking();
			// Status
			status = CacheItem.CacheStatus.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			// Reset progress
			resetProgress();
			// Blinking time indicator
			startBlinking();
			// Status
			status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
		} else if (state == AudioService.PlaybackState.Preparing) {
			// Blinking time indicator
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					boolean isLocal = audioCacheService != null &&
							audioCacheService.hasLocalFile(item.uri);
					if (!isLocal) {
						// Set status message
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		// NONE means no branch chose a status, as with Preparing, so the status line is left as it
		// was.
		if (status != CacheItem.CacheStatus.NONE) {
			showCacheStatus(status);
		}
	}

	/**
	 * Starts playback of the current track, streaming or downloading it depending on the
	 * requested play mode.
	 */
	private void playTrack(PlayMode playMode) {
		// Nothing happens without a playlist or with an index outside it.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Hand the playlist to the audio service
		if (audioService != null) {
			// The service resolves TRACK_INDEX against this playlist, so it is set before the PLAY
			// intent below; while not yet bound, onServiceConnected reconciles the playlists
			// instead.
			audioService.setPlaylist(playlist);
			// Player type 2 is the value the state receiver and the reconnect path in
			// onServiceConnected require before treating playback as this screen's.
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// Three routes: local files, assets and live streams go straight to the service;
		// downloadable items play from the cache when a local copy exists, else stream or download
		// according to playMode. An item matching none of these tests does nothing.
		if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
			// Not downloadable; handles stream-only or local
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// Provide current seek position so AudioService can resume
			int seekTo = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
			// Persist UI progress into the audio cache
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekTo);
			}
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			startAndBindAudio(intent);
		} else if (item.isDownloadable()) {
			// Downloadable items need the cache to know whether a local copy exists, so without it
			// the user only sees an error toast.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			// Downloadable audio item
			boolean isLocal = audioCacheService.hasLocalFile(item.uri);
			if (isLocal) {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				// Provide current seek position so AudioService can resume from a local file
				int seekTo = getSeekPosition();
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				// Persist UI progress into the audio cache
				audioCacheService.setProgress(item.uri, seekTo);
				// Optimistically reflect playing/streaming; handlePlaybackState handles service state
				CacheItem.CacheStatus optimisticStatus = CacheItem.CacheStatus.PLAYING;
				if (audioService != null) {
					AudioService service = audioService;
					// If the service is already streaming this very file, the status reads
					// STREAMING rather than PLAYING even though a local copy now exists.
					if (isCurrentFile(service.getCurrentItem().uri) && service.isStreaming()) {
						optimisticStatus = CacheItem.CacheStatus.STREAMING;
					}
				}
				showCacheStatus(optimisticStatus);
				startAndBindAudio(intent);
			} else {
				// Not cached locally yet; decide what to do based on the requested play mode
				if (playMode == PlayMode.STREAM) { // Stream (always stream)
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// Provide current seek position so AudioService can resume from a remote file
					int seekTo = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					// Persist UI progress into the audio cache
					audioCacheService.setProgress(item.uri, seekTo);
					// Optimistically reflect STREAMING; handlePlaybackState clarifies when service broadcasts
					CacheItem.CacheStatus optimisticStatus = CacheItem.CacheStatus.STREAMING;
					if (audioService != null) {
						AudioService service = audioService;
						// The reverse case: the service already plays this file from a local copy,
						// so PLAYING is shown instead of STREAMING.
						if (isCurrentFile(service.getCurrentItem().uri) && service.isPlayingLocalFile()) {
							optimisticStatus = CacheItem.CacheStatus.PLAYING;
						}
					}
					showCacheStatus(optimisticStatus);
					startAndBindAudio(intent);
				} else {
					// Download, then play
					if (!canStartDownload(item.uri)) {
						return;
					}
					// Not downloaded
					String url = item.uri;
					if (url != null && url.length() > 0) {
						// Attempt to download the file
						if (StorageUtils.isExternalStorageAvailable()) {
							// Set progress for the current file
							int seekTo = getSeekPosition();
							audioCacheService.setProgress(item.uri, seekTo);
							// Start download
							boolean started = audioCacheService.startDownload(url, true);
							if (!started) {
								Toast.makeText(this, R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the surrounding buttons container at the
	 * matching listener, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		// Buttons view container (overlay)
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		// Play button
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		// Pause button
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
    private boolean shareEnabled = true;
    /**
     * Example: a NONE or CANCELLED file may start, a QUEUED one may not. With no cache service
     * nothing can start.
     */
    private boolean canStartDownload(String url) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	CacheItem.CacheStatus status = audioCacheService.getStatus(url);
    	boolean canStart = status != CacheItem.CacheStatus.QUEUED &&
    		status != CacheItem.CacheStatus.DOWNLOADING &&
    		status != CacheItem.CacheStatus.DOWNLOADED &&
    		status != CacheItem.CacheStatus.PLAYING;
    	return canStart;
    }
    /**
     * Sets trackIndex only after an item is found, so an invalid index leaves the previous track
     * shown. It refreshes every view from the item, then lets cache and service state set
     * progress, status, buttons and menu items; syncPlaybackState runs last so the service's state
     * decides the final buttons, status and progress.
     */
    private void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		this.trackIndex = trackIndex;
		String title = item.title;
		String notes = item.description;
		String dateText = "";
		// A parsed date shows relative to now with minute resolution and abbreviated units; an
		// unparseable date string is shown as it stands.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.date;
			}
		}
		// Title
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The index is zero-based, so the first of 12 tracks formats x_of_y with 1 and 12.
			String positionText = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
			if (trackText != null) {
				trackText.setText(positionText);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		// Empty date text hides the date row rather than leaving a blank line.
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		// Description
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description text; an empty one is shown as empty.
			descriptionTextView.setText(notes==null ? getString(R.string.no_description) : notes);
		}
		// Artist
		String artist = "";
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistCredits = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistCredits != null) {
				artistCredits.setText(artist);
				artistCredits.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistCredits != null) {
				artistCredits.setVisibility(View.GONE);
			}
		}

		refreshCacheStatus(item.uri);
		// The download bar stays only while this file is downloading; a bar left over from another
		// track is hidden.
		if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		// Duration
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
		    if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Restore any cached progress
		restoreCachedProgress(item.uri);
		updateGotoTrackVisibility();
		updateMenuItems();
		syncPlaybackState();

		// Log
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }
    /**
     * Every URL reads as NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String url) {
		return audioCacheService != null
				? audioCacheService.getStatus(url)
				: CacheItem.CacheStatus.NONE;
    }
    private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheItem.CacheStatus.DOWNLOADING;
    }
    /** Returns true if the current track is queued or downloading. */
    private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING;
    }
    private boolean isCurrentFile(String file) {
    	// getCurrentUrl gives an empty string when no item is shown, and empty input is rejected
    	// here, so that state never counts as a match.
    	return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }
    private void refreshCacheStatus(String url) {
		// Does nothing while the cache service is unbound.
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(url);
			showCacheStatus(status);
		}
    }
    /**
     * A stored progress of 0 or less resets the bar and time text to the start.
     */
    private void restoreCachedProgress(String url) {
		// Without the cache service the bar and time text are left as they are.
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(url);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
	    		setCurrentTime(TimeFormatter.format(progress));
			} else {
				resetProgress();
			}
		}
    }
    // Handler for delayed status updates
    private final Handler handler = new Handler();
    /**
     * On connection the screen and the service agree on one playlist: a matching service playlist
     * is adopted so the current index and playback state come from the service; a service with no
     * or an empty playlist, or an idle one holding a different playlist, receives this screen's
     * playlist; a preparing, playing or paused service keeps its own.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference can be empty; then the connection stays unmarked and nothing
            // else happens.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// may be null
            if (audioService == null) {
            	return;
            }
			audioServiceConnected = true;
			setupSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Playing files from same playlist or currently loading a playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// Playing files from a different playlist and not currently loading
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Refresh menu
				supportInvalidateOptionsMenu();
				// Stop blinking if paused and viewing the current track
				if (isCurrentTrack() && audioService.state == AudioService.PlaybackState.Paused) {
					// Blinking stops only when the playlist's current item is the very item the
					// service holds, not merely the same index.
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (playlistItem.isSameAs(serviceItem)) {
							stopBlinking();
						}
					}
				}
			} else {
				// Reconnect to the playlist the service is playing
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen reattaches to the service's playlist
				// only for player type 2 and when this class name equals the playlist's activity
				// class name or contains its owner name, and then shows the service's current
				// track.
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) ||
							className.contains(servicePlaylist.ownerName)) {
						// Reestablish link to playlist and load the current track
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away; Android calls onServiceConnected again if
            // the service comes back while the binding remains.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache first selects audio_cache.dat and then loads and merges
            // Podcast24710_cache.dat, before any status or progress of the shown track is read;
            // onStart repeats the same pair when already bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24710_cache.dat");
            	if (playlist != null) {
	            	AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null) {
	            		refreshCacheStatus(item.uri);
	            		// When the audio service is on this track its live position owns the seek
	            		// bar, so cached progress is restored only otherwise.
	            		boolean fromService = audioService != null &&
	            				playlist.isSamePlaylist(audioService.getPlaylist()) &&
	            				audioService.trackIndex == trackIndex;
	            		if (!fromService) {
	            			restoreCachedProgress(item.uri);
	            		}
	            	}
	            	updateMenuItems();
            	}
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The service reference is dropped so every later use sees the unbound case.
            audioCacheService = null;
		}
    };

    /** Animation running timer for blinking the time position. */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time text between visible and invisible; nothing happens until
			// setCurrentTime has found the view.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    });
    /** When true, show blinking time. */
    private boolean blinkVisible;

    /**
     * Updates the seek bar and current time display once a second during playback.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
		    // Runs only while the service is playing or paused; when paused it updates once and
		    // does not reschedule, so the loop ends until setupSeekBar posts it again.
		    if (seekBar != null && audioService != null &&
		    		(audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistLoaded = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrack = playlistLoaded &&
						audioService.trackIndex == trackIndex;
				// Positions belonging to another track or playlist are ignored, leaving this
				// track's bar as it is.
				if (currentTrack) {
					int position = audioService.getPosition();
					// A position of 0 or less shows as 0:00.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// Wait one second, then simulate a "tick"
					seekBar.postDelayed(this, 1000);
				}
		    }
		}
    };
    /**
     * True when the service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistLoaded() {
    	return audioService != null && playlist != null &&
    			playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private boolean isCurrentTrack() {
    	// Compares with the playlist's own current index, which follows the service once
    	// onServiceConnected has adopted the service's playlist.
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    private boolean isPlayingCurrentTrack() {
    	// Stricter than isPlaylistLoaded: the service's track index must also equal the shown
    	// track. It says nothing about whether audio is actually playing or paused.
    	return audioService != null && playlist != null &&
    			playlist.isSamePlaylist(audioService.getPlaylist()) &&
    			audioService.trackIndex == trackIndex;
    }
    /** Pause playback. */
    private void pausePlayback() {
		// Only the shown track can be paused from here; the cache is marked PAUSED before the
		// PAUSE intent is sent, so the stored status already reads PAUSED when the service reacts.
		if (isPlaylistLoaded()) {
			boolean currentTrack = audioService.trackIndex == trackIndex;
			if (currentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
				}
				// tell service to pause
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
    }
    /** The play click listener. */
    final class PlayClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		// Uses the playMode read from preferences in onStart.
    		playTrack(playMode);

    		// Log
    		Analytics.logEvent("Podcast Episode", "Play", "Podcast24710");
    	}
    }
    /** The pause click listener. */
    final class PauseClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		pausePlayback();
    	}
    }
    /**
     * 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
	    if (getSeekBar() != null) {
			return seekBar.getProgress();
	    } else {
	    	return 0;
	    }
    }
    /**
     * Empty string when there is no playlist or no item at trackIndex; callers use the result as
     * the cache key of the shown track.
     */
    private String getCurrentUrl() {
    	if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
    	}
    	return "";
    }
    /** The play click listener. */
    private PlayClickListener playClickListener = new PlayClickListener();
    /** The pause click listener. */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Hides the download progress bar.
     */
    private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
    }
    /** Resets the progress display for a new track. */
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
     * Always looks the seek bar up again, unlike getSeekBar. A prepared service on this track
     * supplies maximum, position and total time and starts the one-second updater while playing;
     * otherwise the cached progress of the shown item is used, or 0. It then replaces the change
     * listener and syncs the play/pause buttons.
     */
    private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar == null || audioService == null) {
	    	return;
	    }
	    boolean isPlaylistLoaded = playlist != null &&
	    		playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentTrack = isPlaylistLoaded &&
				audioService.trackIndex == trackIndex;
    	if (audioService.isPrepared() && isCurrentTrack) {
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
			setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
    		if (audioService.isPlaying()) {
    			// Update the progress indicator
    		    seekBar.postDelayed(progressUpdater, 1000);
    		}
    	} else {
    		// Restore non-current track UI progress
    		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    		if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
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
	    // Only user drags act: the service seeks only when it plays this track, while the time
	    // text and cached progress follow the drag for any track, so a later play of this track
	    // resumes from the dragged point through getSeekPosition.
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean playlistLoaded = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentTrack = playlistLoaded &&
							audioService.trackIndex == trackIndex;
					if (currentTrack) {
						audioService.seekTo(progress);
					}
				    setCurrentTime(TimeFormatter.format(progress));
				    if (audioCacheService != null) {
				    	audioCacheService.setProgress(getCurrentUrl(), progress);
				    }
				}
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
	    });
		// Pause shows only when the service is playing this very track.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }
	private void setStatusMessage(String msg) {
		if (statusText == null) {
			// Found lazily because onStop clears the field.
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(msg);
		}
	}
	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}
	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}
	private SeekBar getSeekBar() {
		// Found lazily; onStop clears the field so the view is found again after a restart.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
    private void stopBlinking() {
		if (blinkAnimator != null) {
			blinkAnimator.stop();
		}
    }
    private void startBlinking() {
	    // Needs currentTimeText, which only setCurrentTime looks up; before any time text is set,
	    // nothing blinks.
	    if (blinkAnimator != null && currentTimeText != null) {
			blinkAnimator.start();
			// Start with the time indicator visible
			currentTimeText.setVisibility(View.VISIBLE);
	    }
    }
	/** The play mode used when play is pressed. */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Options items kept from onCreateOptionsMenu so their visibility can change without
	 * rebuilding the menu; null until the menu exists.
	 */
	private MenuItem gotoTrackItem;
	/** The download menu item. */
	private MenuItem downloadItem;
	/** The cancel-download item for cancelling downloads. */
	private MenuItem cancelDownloadItem;
	/** The delete item for removing downloaded files. */
	private MenuItem deleteItem;

	/**
	 * Visible only when bound, a track is shown, the service holds this playlist and the shown
	 * track is not the playlist's current one; the menu is invalidated only when visibility
	 * actually changes.
	 */
	private void updateGotoTrackVisibility() {
		// Show "goto current track" if loaded and not the current track
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean requestedVisible = false;
			if (audioService != null) {
				if (trackIndex != -1) {
					if (isPlaylistLoaded()) {
						if (!isCurrentTrack()) {
							requestedVisible = true;
						}
					}
				}
			}
			if (visible != requestedVisible) {
				gotoTrackItem.setVisible(requestedVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	/**
	 * Recomputes download, cancel and delete visibility for the shown URL and invalidates the menu
	 * once, only if any of them changed. Without cache service or playlist all three are hidden.
	 * Download needs a downloadable item with no local copy that canStartDownload allows; cancel
	 * needs such an item to be downloading; delete needs a downloadable item with a local copy.
	 */
	private void updateMenuItems() {
		boolean dirty = false;
		if (audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null &&
					item.isDownloadable() && !audioCacheService.hasLocalFile(currentUrl);
			// Download
			if (downloadItem != null) {
				boolean requestedVisible = canDownload && canStartDownload(currentUrl);
				boolean visible = downloadItem.isVisible();
				if (visible != requestedVisible) {
					downloadItem.setVisible(requestedVisible);
					dirty = true;
				}
			}
			// Cancel-download
			if (cancelDownloadItem != null) {
				boolean requestedVisible = canDownload && isDownloading(currentUrl);
				boolean visible = cancelDownloadItem.isVisible();
				if (visible != requestedVisible) {
					cancelDownloadItem.setVisible(requestedVisible);
					dirty = true;
				}
			}
			// Delete
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean requestedVisible = item != null && item.isDownloadable() &&
						audioCacheService.hasLocalFile(getCurrentUrl());
				if (visible != requestedVisible) {
					deleteItem.setVisible(requestedVisible);
					dirty = true;
				}
			}
		} else {
			// Download
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				dirty = true;
			}
			// Cancel-download
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				dirty = true;
			}
			// Delete
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				dirty = true;
			}
		}
		if (dirty) {
			supportInvalidateOptionsMenu();
		}
	}
	/**
	 * Mirrors handlePlaybackState but reads the state from the service, as the last step of
	 * loadTrack; play/pause follows isPlaying(), nothing happens while unbound, and Preparing or
	 * any unlisted state returns before the status line is touched.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			// Set play/pause
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			return;
		}

		AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (state == AudioService.PlaybackState.Playing) {
			// Reset and start timer and set time indicator
			setupSeekBar();
			// Blinking time indicator
			startBlinking();
			// Status
			status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			// Blinking time indicator
			stopBlinking();
			// Status
			status = CacheItem.CacheStatus.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			// Reset progress
			resetProgress();
			// Blinking time indicator
			startBlinking();
			// Status
			status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
		} else if (state == AudioService.PlaybackState.Preparing) {
			// Blinking time indicator
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					boolean isLocal = audioCacheService != null &&
							audioCacheService.hasLocalFile(item.uri);
					if (!isLocal) {
						// Set status message
						setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			} else {
				return;
			}
		} else {
			return;
		}
		if (status != CacheItem.CacheStatus.NONE) {
			showCacheStatus(status);
		}
	}
	/**
	 * Broadcast receiver to respond to status updates broadcast by the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
						0);
				AudioItem item = intent.getParcelableExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// The state applies only for player type 2 and only when the playlist's current
				// index is the shown track and the broadcast item is that playlist's current item;
				// otherwise the view takes the stopped look: 0:00, play button and blinking.
				if (playerType == 2 &&
						playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem())) {
					// stateName must match a PlaybackState constant; valueOf throws for any other
					// value, null included.
					handlePlaybackState(AudioService.PlaybackState.valueOf(stateName));
					if (AudioService.PlaybackState.valueOf(stateName) ==
						AudioService.PlaybackState.Playing) {
						// Make sure "go to current track" is enabled
						updateGotoTrackVisibility();
					}
				} else {
					// Reset progress
					resetProgress();
					updatePlayPauseButtons(false);
					// Blinking time indicator
					startBlinking();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts name the file rather than the index, so they match on URL
				// and also keep the cache's progress current; a missing position counts as 0.
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
				    if (getSeekBar() != null) {
						seekBar.setProgress(position);
					    setCurrentTime(TimeFormatter.format(position));
				    }
				    // Store the UI progress in the audio cache
				    if (audioCacheService != null) {
				    	audioCacheService.setProgress(uri, position);
				    }
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// A track change is followed only when the service plays this screen's playlist,
				// so the screen moves along with playback.
				if (index != trackIndex && isPlaylistLoaded()) {
					loadTrack(index);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound to the audio service.
				if (audioService != null) {
    				showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	/**
	 * Broadcast receiver to respond to status updates broadcast by the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Progress for any other URL, or with no URL, is ignored.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						long progress = intent.getLongExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
						// With a known total the text shows bytes of total and the bar advances;
						// an unknown total of 0 shows only the bytes received and leaves the bar
						// as it was.
						if (total > 0) {
							String progressText = TimeFormatter.formatProgress(context,
									progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(progressText);
							// Byte counts are longs, so they pass through toProgressUnits to reach
							// the int-based updateDownloadProgress.
							updateDownloadProgress(TimeFormatter.toProgressUnits(progress),
									TimeFormatter.toProgressUnits(total));
						} else {
							String progressText = TimeFormatter.formatProgress(context, progress,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(progressText);
						}
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						// Refresh the UI
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String error = intent.getStringExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						// A supplied message replaces the status label; otherwise the generic
						// ERROR label appears.
						if (error != null && error.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, error));
						} else {
		    				showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
	    				hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Handles cache broadcasts; apart from LOADED, each action applies only when its URI equals
	 * the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// LOADED matters only for the two cache files this screen selects and merges.
				if (filename != null && (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast24710_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Called when starting the download
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Called when the file is available in the cache
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// Refresh the UI
					hideDownloadProgress();
					updateMenuItems();
					// Both DOWNLOADED and ALREADY_IN_CACHE end here; the status is shown, then
					// stored through updateCacheStatus, which also saves the live position when
					// the service is on this track.
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					// Update cache status
					updateCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// Called when the downloaded file was deleted
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// The deleted notice is temporary: 4500 ms later it gives way to PLAYING or
					// PAUSED from the service, or else the cache's status for whatever URL is
					// shown then, and the menus are refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Restore the regular status after a short delay
						final Runnable deletedStatusClearer = new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									// Service already playing
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
								}
	    						updateMenuItems();
							}
						};
						handler.postDelayed(deletedStatusClearer, 4500);
					}
					// The toast uses the activity as its context rather than the receiver's
					// context.
					Toast.makeText(Podcast24710_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);	
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String error = intent.getStringExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
	    				showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusName != null) {
						// statusName must name a CacheStatus constant; valueOf throws otherwise.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Created in onCreate and used to register and unregister the three receivers, so only
	 * broadcasts from inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Called when applying theme colors to the episode header and controls.
	 * 
	 * @param toolbarColor
	 *            The header background color, or -1 to leave it unchanged.
	 * @param statusBarColor
	 *            The accent color, or -1 to resolve it from the theme.
	 */
	@Override
	protected final void applyThemeColors(int toolbarColor, int statusBarColor) {
		if (toolbarColor != -1) {
			headerColor = toolbarColor;

			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(headerColor);
			}
			LinearLayout podcastTitleView = (LinearLayout)findViewById(R.id.episode_header);
			if (podcastTitleView != null) {
				podcastTitleView.setBackgroundColor(headerColor);
			}
		}
		// statusBarColor becomes the accent color; -1 lets applyAccentColor resolve it from the
		// theme.
		applyAccentColor(statusBarColor);
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24710_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared static gate, so the decision is common to all instances of this screen.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// After the base loading, a banner goes into contentAdLayout; onCreate also loads a banner
		// into the same layout.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem) {
		int itemId = contextItem.getItemId();

		Intent intent;
		// Ids 11 to 19 match those added in onCreateContextMenu. Plain download, cancel, pause,
		// stop, rewind and delete return at once; download with autoplay, stream and play break
		// out to log a Play event and then return true.
		switch (itemId) {
			case 12: // Download
				// Bound, the cache is called directly; unbound, a DOWNLOAD intent carrying the URL
				// with autoplay off starts the service, so the request still reaches it.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: { // Download with autoplay
				if (playlist == null) {
					return true;
				}
				AudioItem item = playlist.getItem(trackIndex);
				if (item == null) {
					return true;
				}
				// A fresh request code per call, since Android treats pending intents with equal
				// intents and request codes as the same one.
				int requestCode = RequestCodes.next();
				String title = item.title;
				// The pending intent for this playlist, track and title goes to the cache service,
				// directly or as the AUTOPLAY_INTENT extra, to play the episode once downloaded.
				PendingIntent playIntent = Podcast24710.createPlayPendingIntent(this, playlist,
						trackIndex, title, requestCode);
				if (audioCacheService != null) {
					// Download and then load and play the episode
					audioCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true,
							playIntent);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					// Download and then load and play the episode
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
					startService(intent);
				}
				break;
			}
			case 13: // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case 14: // Stream
				playTrack(PlayMode.STREAM);
				break;
			case 15: // Play
				playTrack(playMode);
				break;
			case 16: // Pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // Stop
				if (isPlaylistLoaded()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18: // Rewind
				// Rewind seeks the service to 0 and zeroes the cached progress of the playlist's
				// current item, which may differ from the shown one; the bar resets only when the
				// service is on the shown track.
				if (isPlaylistLoaded()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19: // Delete
				// Delete the file
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUrl());
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(contextItem);
		}

	    // Log
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24710");

	    return true;
	}
	/**
	 * Called when creating the activity; sets up the controls and loads the requested track.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set title
		setActivityTitle(R.string.Podcast24710_activity_title);
		// The controls come from a ViewStub inflated with episode_controls; NO_ID keeps the
		// inflated root's own layout id instead of giving it the stub's id.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsInflated = controlsStub.inflate();
			if (controlsInflated == null) {
				// Failed to inflate
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Get the play/pause buttons and configure them
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			// A long press on play, pause or the container opens the menu built in
			// onCreateContextMenu.
			playButton.setOnClickListener(playClickListener);
			// Play context menu for the play item
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			// Pause context menu for the pause item
			registerForContextMenu(pauseButton);
		}
		// Context menu for the buttons container
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Set the podcast ID
		if (podcastId == -1) {
			// Load the podcast ID based on the class name
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710");
		}
		if (bundle != null) {
			// Bundle.getInt gives 0 when the key is absent; onSaveInstanceState always writes it.
			trackIndex = bundle.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
        // Load the track requested by the intent
        if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
		    if (intent != null) {
				int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast24710_PlaylistManager.getCurrentPlaylist();
				loadTrack(requestedTrack);
			}
        }

	    // Load the ad layout
	    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	    // Set the volume control stream (for hardware volume buttons)
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // -1 makes the accent come from the toolbar theme.
	    applyAccentColor(-1);
	}
	/**
	 * Called each time the context menu is shown; adds the items that apply to the current track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// For a downloadable item with no local copy the menu offers download, cancel, stream,
		// pause and stop by cache and playback status; otherwise play, pause and stop by playback
		// alone. Rewind and delete are added in both cases when progress or a local file exists.
		// Without cache service or playlist the menu shows only its title.
		if (audioCacheService != null && playlist != null) {
			AudioItem activeItem = playlist.getItem(trackIndex);
			if (activeItem != null && activeItem.isDownloadable() &&
					!audioCacheService.hasLocalFile(getCurrentUrl())) {
				// Click Play (download and play)
				if (Podcast24710_Episode.downloadsEnabled &&
						canStartDownload(getCurrentUrl())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					// Click Save (download only)
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					// Cancel
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus status = getCacheStatus(getCurrentUrl());
				// Check the cache status to activate menu items
				boolean notStreamingOrDownloading = audioCacheService != null &&
						status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						// Also exclude handled states
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED;
				if (notStreamingOrDownloading) {
					// Click Stream (stream but no save)
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					// Click Pause
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused())) {
					// Stop
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// isPlayingCurrentTrack is false while unbound, so the second test is never
				// reached and play is always offered.
				if (audioService == null) {
					// Click Play
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Click Play
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						// Click Pause
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() &&
							(audioService.isPlaying() || audioService.isPaused())) {
						// Stop
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only once progress has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Clear progress (only show when started)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasLocalFile(getCurrentUrl())) {
				// Delete
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	/**
	 * Inflates the episode options menu and keeps references to the items whose visibility
	 * changes with the track state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keeps the four items whose visibility depends on state; onPrepareOptionsMenu and the
		// update methods change them later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When enabled, share stays an always-shown action with its icon; otherwise it is removed
		// from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Set the option to always be displayed
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					// Set the icon
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Returns what the base class's createOptionsMenu gives for this inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}
	@Override
	public void onDestroy() {
		// Stops the blink timer so it no longer changes the time view after the activity is gone.
		blinkAnimator.stop();
		super.onDestroy();
	}
	/**
	 * Called when a new intent is delivered to the existing activity instance; loads the
	 * requested track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Replace intent with the new intent
		if (intent != null) {
			// setIntent makes later getIntent calls, such as in onStart, see this intent.
			setIntent(intent);
			
	        // Load the playlist if set
	        Playlist servicePlaylist = Podcast24710_PlaylistManager.getCurrentPlaylist();
			// The manager's current playlist replaces the held one only when present; a missing
			// TRACK_INDEX of -1 keeps the shown track.
			if (servicePlaylist != null) {
		        playlist = servicePlaylist;
			}
	        
			// Load the track
			int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (requestedTrack != -1) {
				loadTrack(requestedTrack);
			}
		}
	}
	/**
	 * Called when an options menu item is selected. Returns true if handled here; otherwise the
	 * base class handles it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Share and preferences leave the switch with an intent that is started at the end; every
		// other handled item returns true directly, and unknown items go to the base class.
		switch (item.getItemId()) {
	    	case R.id.rewind: {
				// Same handling as context item 18.
				if (isPlaylistLoaded()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
	    		return true;
	    	}
	    	case R.id.stop: {
	    		if (isPlaylistLoaded()) {
			    	intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
			    			getApplicationContext(), AudioService.class);
			        startService(intent);
		    	}
	    		return true;
	    	}
	    	case R.id.goto_current_track:
	    		// Loads the playlist's current track; without a playlist, or with no current index
	    		// of -1, a toast says which is missing.
	    		int requestedMessageResId = R.string.error_no_playlist;
	    		if (playlist != null) {
		    		int currentIndex = playlist.getCurrentIndex();
			    	if (currentIndex != -1) {
			    		loadTrack(currentIndex);
			    		return true;
			    	} else {
						requestedMessageResId = R.string.no_current_track;
			    	}
	    		}
				Toast.makeText(this, requestedMessageResId, Toast.LENGTH_LONG).show();
	    		return true;
	    	// Audio controls
	    	case R.id.download:
	    		if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
	    		return true;
	    	case R.id.cancel_download:
	    		if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());	
				}
	    		return true;
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUrl());
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			}
	    	// Settings/share
			case R.id.share: {
				// The subject defaults to the window title; with a playlist it becomes the track
				// text, which is empty if no item is at trackIndex. Example: title T, artist A,
				// album B and a parseable date D give T (A, B, D) followed by the URI; only album
				// B gives T (B) and the URI; none of the three gives T and the URI.
				String subject = getTitle().toString();
				if (playlist != null) {
					String shareText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String trackTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						// Original date value
						String pubDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							trackTitle += " (";
							if (hasArtist) {
								trackTitle += artist;
								if (hasAlbum) {
									trackTitle += ", " + album;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									// An unparseable date adds nothing, so the parentheses keep
									// only the other parts.
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this,
												date.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								trackTitle += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this,
												date.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									trackTitle += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						String url = audioItem.uri;
						trackTitle += url;
						shareText = trackTitle;
					}
					subject = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The sent text is the listening_to string formatted with the subject.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				break;
			}
	    	case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
	    		break;
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	    startActivity(intent);
	    return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track shows only when the service holds this playlist, the playlist has a
		// current index and it differs from the shown track.
		if (gotoTrackItem != null) {
			boolean playlistLoaded = audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
			if (playlist != null && audioService != null) {
				// Goto current track
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistLoaded && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Same rules as updateMenuItems, except that cancel also shows for queued files, all three
		// also depend on downloadsEnabled, and the items are set each time rather than only on
		// change.
		if (Podcast24710_Episode.downloadsEnabled &&
				audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null &&
					item.isDownloadable() && !audioCacheService.hasLocalFile(currentUrl);
			if (downloadItem != null) {
				boolean requestedVisible = canDownload && canStartDownload(currentUrl);
				downloadItem.setVisible(requestedVisible);
			}
			if (cancelDownloadItem != null) {
				boolean requestedVisible = canDownload && isQueuedOrDownloading(currentUrl);
				cancelDownloadItem.setVisible(requestedVisible);
			}
			if (deleteItem != null) {
				boolean requestedVisible = item != null && item.isDownloadable() &&
						audioCacheService.hasLocalFile(getCurrentUrl());
				deleteItem.setVisible(requestedVisible);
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
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Saves the current track index so it can be restored in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the track to reload.
		outState.putInt("Track", trackIndex);
	}
	/**
	 * Called when the activity is shown to the user.
	 */
	@Override
	public void onStart() {
		super.onStart();
        // Load the playlist if set
		if (playlist == null) {
			playlist = Podcast24710_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				// Re-use the current track index
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (requestedTrack != -1) {
						loadTrack(requestedTrack);
					}
				}
			}
		}
		// Load user settings
		playMode = PodcastPreferences.getPlayMode(this);
		// Bind to the audio service
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
		    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
		    		getApplicationContext(), AudioService.class);
		    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, with BIND_IMPORTANT; when still bound
		// from earlier, the two cache files are selected and merged again instead.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// Load the cache
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Start the service
			startService(intent);
			// Bind to the service
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// Load the cache
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24710_cache.dat");
		}
		// Each receiver is registered once per start; onStop unregisters it and clears the field
		// so the next start registers a new one.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
			// Register for local broadcasts
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			// Register for local broadcasts
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			// Register for local broadcasts
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheServiceFilter);
			}
		}
		// Runs last so the seek bar reflects a service that is already connected; otherwise
		// onServiceConnected repeats it.
		setupSeekBar();
	}
	/**
	 * Called when the activity is no longer visible to the user; saves the cache, unbinds the
	 * services and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		// The cache save is requested before unbinding, while the service reference is still set.
		super.onStop();
		// Save the audio cache (if the service exists)
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Unbind audio service
		if (audioServiceConnected) {
			// Unbinding goes with clearing both flags and the reference so onStart can bind again.
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		// Unbind cache service
		if (cacheServiceBound) {
			// Same pairing for the cache service.
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		// Unregister audio service receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister file downloader receiver
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// Unregister audio cache service receiver
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cached views are dropped so setStatusMessage, showCacheStatus and getSeekBar look them
		// up again.
		statusText = null;
		seekBar = null;
	}
	@Override
	public void onBackPressed() {
		// Finishes the activity before the base class handles back.
		finish();
		super.onBackPressed();
	}
}
