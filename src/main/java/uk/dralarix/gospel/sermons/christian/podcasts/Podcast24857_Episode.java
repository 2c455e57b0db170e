/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * cancel, rewind, share or delete it. In onStart the activity binds an audio playback service and
 * an audio cache service and registers three local broadcast receivers; onStop undoes all of
 * these. The connection callbacks and receivers share the playlist, trackIndex, seek bar and
 * status text, and each event is matched against the file URI of the episode on screen. loadTrack
 * fills the views for one index, and playTrack picks a PLAY intent or a download from the item
 * type, cache state and play mode.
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

public class Podcast24857_Episode extends AndromoActivity {
	/**
	 * Static, so every instance shares it. When false, onCreateContextMenu leaves out the two
	 * download entries and onPrepareOptionsMenu hides the download, cancel and delete options
	 * items.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Static gate shared by all instances; shouldShowAds asks it with the placement name "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Stays -1 until onCreate looks it up; loadTrack puts the resolved activity name into the
	 * analytics event label.
	 */
	int activityIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * May be swapped for the playlist object held by the audio service when both describe the same
	 * playlist, so current index and playback state are read from one shared instance.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, or -1 when none is loaded. loadTrack sets it only after
	 * playlist.getItem returns an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. If that reference yields null the
			// callback returns here and serviceBound stays false, so onStop will not try to
			// unbind.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;

			// Runs before the playlist is reconciled below, so it compares trackIndex with
			// whatever playlist the service holds at this moment.
			bindSeekBar();

			// Reconciles the two playlists. An empty service gets ours and player type 2. The same
			// playlist makes us adopt the service's instance so its current index is shared. A
			// different playlist replaces the service's only when it is not preparing, playing or
			// paused, which leaves playback of another playlist running.
			if (playlist != null) {
				Playlist playlistPlaying = audioService.getPlaylist();
				if (playlistPlaying == null || playlistPlaying.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(playlistPlaying)) {
						playlist = playlistPlaying;
					} else {
						if (playlistPlaying.playbackState != AudioService.PlaybackState.Preparing && playlistPlaying.playbackState != AudioService.PlaybackState.Playing && playlistPlaying.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// audioService is now set, so the options menu is rebuilt and onPrepareOptionsMenu
				// can show the go-to-current-track item.
				supportInvalidateOptionsMenu();
				// When the shown track is the playlist's current one and the service is paused on
				// that same item, the current time starts blinking, as it does for a Paused state
				// broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
			} else {
				// Without a playlist of our own, the service's playlist is adopted only if it has
				// items, player type 2, and an owner name equal to or contained in this class
				// name. For example an owner named "a.B" matches a class named "a.B_Episode"
				// through contains; the playlist's current index is then loaded.
				Playlist playlistPlaying = audioService.getPlaylist();
				if (playlistPlaying != null && playlistPlaying.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						final String currentClass = Podcast24857_Episode.this.getClass().getName();
						final String sourceClass = playlistPlaying.ownerName;
						if (currentClass.equals(sourceClass) || currentClass.contains(playlistPlaying.ownerName)) {
							playlist = playlistPlaying;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service process goes away; clearing audioService makes the null
			// checks across the activity treat playback as unavailable.
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * True only between a successful onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound;
	/**
	 * Set when bindService is called and cleared in onStop; onStart checks it so a bind still in
	 * flight is not requested twice.
	 */
	private boolean serviceBindRequested;
	/**
	 * Created with the activity, so the delayed status restore after a delete runs on the same
	 * thread as the views.
	 */
	private final Handler handler = new Handler();
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView statusTextView;
	private SeekBar seekBar;
	private MenuItem gotoTrackItem;
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts; setThemeColor
	 * replaces it.
	 */
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Flipped on every blinker tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Same lifecycle as serviceBound and serviceBindRequested, but for the cache service.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			if (cacheService != null) {
				// Selects the shared cache file and merges this podcast's own cache file into it;
				// onStart repeats the same two calls in this order when the service is already
				// bound.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24857_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// When the audio service is already on this track, the saved cache
						// position is not applied, so it cannot overwrite the live position that
						// bindSeekBar set from the player.
						boolean skipCacheStatus = false;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
								skipCacheStatus = true;
							}
						}

						if (!skipCacheStatus) {
							updateProgressFromCache(item.uri);
						}
					}
					// Download, cancel and delete visibility depends on the cache service, which
					// has only now become available.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}

	};
	/**
	 * Null until cacheConnection connects and again after onStop or a disconnect; most callers
	 * check it before use.
	 */
	private AudioCacheService cacheService;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Default until onStart reads the preference; the play button and the plain Play context entry
	 * pass it to playTrack, while the Stream entry forces STREAM.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Each receiver field is non-null only between onStart, which registers it, and onStop, which
	 * unregisters and clears it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Only applyThemeColors sets it, and only from a primary color other than -1.
	 */
	private int backgroundColor;
	/**
	 * One instance of each listener; updateControls swaps them onto the buttons container so a tap
	 * anywhere on it pauses while playing and plays otherwise.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE,
	 * CANCELLED or ERROR allow a new download. False when no cache service is bound.
	 */
	private boolean canDownload(String fileUri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Only DOWNLOADING counts. updateMenuItems uses this for the cancel item, while
	 * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading, so a QUEUED file shows
	 * cancel only there.
	 */
	private boolean isDownloading(String fileUri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * A null or empty URI never matches, so a broadcast without a file extra cannot be taken for
	 * the shown track.
	 */
	private boolean isCurrentFile(String fileUri) {
		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
			return true;
		}
		return false;
	}

	/**
	 * NONE stands in for the status when the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fileUri) {
		if (cacheService != null) {
			return cacheService.getStatus(fileUri);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Falls back whenever the cache has no status for the file. For example, with status NONE
	 * while playing the label shows PLAYING; with DOWNLOADED the cache status wins.
	 */
	private CacheItem.CacheStatus getCacheStatusOr(String fileUri, CacheItem.CacheStatus defaultStatus) {
		final CacheItem.CacheStatus statusFromService = (cacheService != null) ? cacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
		return (statusFromService != CacheItem.CacheStatus.NONE) ? statusFromService : defaultStatus;
	}

	/**
	 * Looks the status view up once and keeps it; onStop clears the reference so the next call
	 * finds it again.
	 */
	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}

	private void updateCacheStatus(String fileUri) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
			setStatusFromCache(status);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	private void setStatusFromCache(CacheItem.CacheStatus status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}

	private void updateProgressFromCache(String fileUri) {
		if (cacheService != null) {
			// getSeekBar finds and stores the bar, so the seekBar field used in the branch below
			// is set whenever the check passes.
			int progress = cacheService.getProgress(fileUri);
			// A saved progress of 0 resets the seek bar to the start.
			// Progress is in milliseconds.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Does nothing when there is no playlist or getItem finds no item at the index, so trackIndex
	 * only changes for a real item. Otherwise it fills the title, number, date, description and
	 * artist views, then the cache status, seek bar, menus and playback controls, and logs a Show
	 * Track event.
	 */
	private void loadTrack(int trackIndexToLoad) {
		String trackTitle;
		String trackDescription;
		String dateText;
		String artistText;
		String pubDate;

		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndexToLoad);
			if (audioItem != null) {
				trackIndex = trackIndexToLoad;
				trackTitle = audioItem.title;
				trackDescription = audioItem.description;
				pubDate = audioItem.date;

				// Set to empty and not filled from the item, so the branch below hides the artist
				// heading, line and text.
				artistText = "";

				dateText = "";
				if (pubDate != null && pubDate.length() > 0) {
					Date date = DateParser.parse(pubDate);
					Date now = new Date();
					if (date != null) {
						// Relative phrase with a minimum resolution of 60000 ms, one minute, using
						// abbreviated units and month names. A date that DateParser cannot parse
						// is shown as the raw string.
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = pubDate;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackTitle);
				}

				TextView trackNumberView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a 12-item playlist fills the x_of_y string with
					// 1 and 12.
					String trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackNumberView != null) {
						trackNumberView.setText(trackNumber);
						trackNumberView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackNumberView != null) {
						trackNumberView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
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

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artistText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(audioItem.uri);
				final CacheItem.CacheStatus status = getCacheStatus(audioItem.uri);

				// A progress bar left from another track is hidden unless this file is
				// downloading; PROGRESS broadcasts show it again.
				if (status != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Item durations are in seconds and the seek bar works in milliseconds, so 1800 s
				// gives a max of 1,800,000. A duration of 0 or less leaves the total time and max
				// as they were.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// The saved position is applied first; syncPlaybackState then calls bindSeekBar
				// while playing, which replaces it with the live position.
				updateProgressFromCache(audioItem.uri);

				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityIndex) + ")", "Show Track", trackTitle);
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track and does not consult the
	 * service.
	 */
	private boolean isOnCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlayingThisPlaylist: the service's trackIndex must also equal the shown
	 * track.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Acts only when the service is on this playlist and the shown track. The cache is marked
	 * PAUSED before the PAUSE intent is sent, so the stored status is already updated when the
	 * service broadcasts its state.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (isPlayingThisPlaylist && audioService.trackIndex == trackIndex) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
				}

				Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Position in milliseconds as shown by the seek bar, or 0 when the bar is not found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns the URI of the item at trackIndex, the track on screen, not the playlist's current
	 * item; an empty string when there is no playlist or item.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	/**
	 * Lazy lookup; unlike bindSeekBar it reuses the stored reference when one exists.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * The item should show only when the service is bound, a track is loaded, the service plays
	 * this playlist and the shown track differs from the playlist's current one. enable holds the
	 * present visibility, so enable equal to disable means it is wrong: visible while it should
	 * hide, or hidden while it should show.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean enable = gotoTrackItem.isVisible();
			boolean disable = audioService == null || trackIndex == -1 || !isPlayingThisPlaylist() || isOnCurrentTrack();
			if (enable == disable) {
				enable = !disable;
				gotoTrackItem.setVisible(enable);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * isOnDemand is true for a downloadable item not yet cached. Each of the three items is
	 * changed only when its visibility differs from the wanted one, and the menu is invalidated
	 * once at the end if anything changed.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean isOnDemand = item != null && item.isDownloadable() && !cacheService.isCached(fileUri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean enabled = isOnDemand && canDownload(fileUri);
				if (visible != enabled) {
					downloadItem.setVisible(enabled);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean enabled = isOnDemand && isDownloading(fileUri);
				if (visible != enabled) {
					cancelDownloadItem.setVisible(enabled);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean enabled = item != null && item.isDownloadable() && cacheService.isCached(getCurrentFileUri());
				if (visible != enabled) {
					deleteItem.setVisible(enabled);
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

	/**
	 * Playing shows pause and hides play, and routes taps on the buttons container to pause; not
	 * playing does the reverse.
	 */
	private void updateControls(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps the service state to controls, blinking and status text. Playing and Stopped fall back
	 * to PLAYING or STOPPED when the cache has no status. Preparing shows buffering only for a
	 * downloadable item that is not cached, then returns without touching the status, as does any
	 * other state.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		updateControls(audioService.isPlaying());

		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		AudioService.PlaybackState playbackState = audioService.getState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			bindSeekBar();
			stopBlinking();

			final String fileUri = getCurrentFileUri();
			status = getCacheStatusOr(fileUri, CacheItem.CacheStatus.PLAYING);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			status = CacheItem.CacheStatus.PAUSED;
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();

			final String fileUri = getCurrentFileUri();
			status = getCacheStatusOr(fileUri, CacheItem.CacheStatus.STOPPED);
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isDownloadable()) {
						if (cacheService == null || !cacheService.isCached(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			return;
		} else {
			return;
		}

		setStatusFromCache(status);
	}

	/**
	 * Used whenever the shown track is not the one playing, so the bar and time start from 0:00.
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
	 * blinker is a field initialiser declared below; it only toggles the current time view once
	 * that view has been found.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Uses the play mode read from preferences in onStart.
			playTrack(playerMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24857");
		}

	}

	/**
	 * Receives playback events from the audio service through the local broadcast manager. Apart
	 * from ERROR and the ignored now-playing text, each event is applied only when it concerns the
	 * shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// A state change applies only for player type 2, when the shown track is the
				// playlist's current one and the broadcast item is that same item; any other state
				// change resets the bar and controls and stops blinking.
				if (playerType == 2 && playlist != null) {
					if (currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
						AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
						updateControls(state == AudioService.PlaybackState.Playing);

						CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
						if (state == AudioService.PlaybackState.Playing) {
							bindSeekBar();
							stopBlinking();

							final String fileUri = getCurrentFileUri();
							status = getCacheStatusOr(fileUri, CacheItem.CacheStatus.PLAYING);
						} else if (state == AudioService.PlaybackState.Paused) {
							startBlinking();
							status = CacheItem.CacheStatus.PAUSED;
						} else if (state == AudioService.PlaybackState.Stopped) {
							resetProgress();
							stopBlinking();

							final String fileUri = getCurrentFileUri();
							status = getCacheStatusOr(fileUri, CacheItem.CacheStatus.STOPPED);
						} else {
							if (state == AudioService.PlaybackState.Preparing) {
								stopBlinking();
								if (playlist != null) {
									final AudioItem item = playlist.getItem(trackIndex);
									if (item != null) {
										if (item.isDownloadable()) {
											if (cacheService == null || !cacheService.isCached(item.uri)) {
												setStatusMessage(getString(R.string.buffering));
											}
										}
									}
								}
							}
							return;
						}

						setStatusFromCache(status);
						// After a Playing state the go-to item is rechecked, since the track
						// playing may differ from the one shown.
						if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
							updateGotoTrackItem();
						}
					} else {
						resetProgress();
						updateControls(false);
						stopBlinking();
					}
				} else {
					resetProgress();
					updateControls(false);
					stopBlinking();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Only the shown file's position is applied. It is also written to the cache, so
				// reopening the episode later starts the seek bar at the same point.
				final String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				if (isCurrentFile(fileUri)) {
					final int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}

					if (cacheService != null) {
						cacheService.setProgress(fileUri, seekPosition);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for now-playing text
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// The local variable shadows the field. A new track is loaded only when the
				// service plays this playlist and the index differs from the one shown, which
				// follows the service as it moves through the playlist.
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (isPlayingThisPlaylist() && trackIndex != Podcast24857_Episode.this.trackIndex) {
					Podcast24857_Episode.this.loadTrack(trackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Without a bound service the error is not shown.
				if (audioService != null) {
					setStatusFromCache(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives downloader progress, cancel and error events for the shown file and mirrors them in
	 * the status text, progress bar and menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known size the bar is determinate and hides once progress reaches
					// total; with an unknown size of 0 only the byte count is shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same conversion, so max and progress
						// stay in one unit.
						int progressK = TimeFormatter.toProgressUnits(progressBytes);
						int totalK = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalK);
							downloadProgress.setProgress(progressK);
							downloadProgress.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromCache(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Lazily finds the download bar, as the PROGRESS handler does, before hiding it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Receives cache service events. All but LOADED are filtered to the shown file, and each
	 * updates the status and the menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Reacts only to the two cache files that this activity selects and merges.
				if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast24857_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);

					// The download is recorded together with the service's playback position. A
					// position of -1, meaning no service on this track, records only the status.
					if (Podcast24857_Episode.this.cacheService != null && playlist != null) {
						int position = -1;
						if (isPlayingCurrentTrack()) {
							position = Podcast24857_Episode.this.audioService.getPosition();
						}

						if (position != -1) {
							Podcast24857_Episode.this.cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							Podcast24857_Episode.this.cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The deleted message stays for 4500 ms. After that the status comes from the
					// service if it is playing or paused, otherwise from the cache, and the menu
					// items are refreshed because delete and download visibility changed.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (Podcast24857_Episode.this.audioService != null) {
									if (Podcast24857_Episode.this.audioService.isPlaying()) {
										setStatusFromCache(CacheItem.CacheStatus.PLAYING);
									} else if (Podcast24857_Episode.this.audioService.isPaused()) {
										setStatusFromCache(CacheItem.CacheStatus.PAUSED);
									} else if (Podcast24857_Episode.this.cacheService != null) {
										setStatusFromCache(Podcast24857_Episode.this.cacheService.getStatus(getCurrentFileUri()));
									}
								} else if (Podcast24857_Episode.this.cacheService != null) {
									setStatusFromCache(Podcast24857_Episode.this.cacheService.getStatus(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast24857_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromCache(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file in the FILE extra, not FROM_URI as the other cache
				// actions do.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusString != null) {
						final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						setStatusFromCache(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Starting the service first keeps it running after this activity unbinds. If not yet bound, a
	 * bind is requested and onServiceConnected will set up the seek bar; if already bound, the
	 * seek bar is resynced at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			bindSeekBar();
		}
	}

	/**
	 * Needs a playlist and a valid trackIndex. Local files and assets play directly. A
	 * downloadable item that is not a live stream needs the cache service: a cached copy plays, an
	 * uncached one streams in STREAM mode or otherwise starts a download when canDownload allows.
	 * Items matching neither branch get no intent here.
	 */
	private void playTrack(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
		// refers to the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocalFile() || item.isAsset()) {
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			// Playback starts at the position shown on the seek bar, and the same position is
			// saved to the cache for the file.
			int seekTo = getSeekPosition();
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
			if (cacheService != null) {
				cacheService.setProgress(item.uri, seekTo);
			}

			setStatusFromCache(CacheItem.CacheStatus.PLAYING);
			startAudioService(serviceIntent);
		} else if (!item.isLiveStream() && item.isDownloadable()) {
			if (cacheService != null) {
				final String fileUri = item.uri;
				if (cacheService.isCached(item.uri)) {
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					cacheService.setProgress(item.uri, seekTo);

					// STREAMING is shown only when the service's current item is this file and it
					// is streaming; otherwise PLAYING.
					setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					startAudioService(serviceIntent);
				} else {
					if (mode == PlayMode.STREAM) {
						Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
						cacheService.setProgress(item.uri, seekTo);

						// The reverse of the cached case: PLAYING only when the service is already
						// playing this file from a local copy, otherwise STREAMING.
						setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
						startAudioService(serviceIntent);
					} else if (canDownload(fileUri)) {
						if (fileUri != null && fileUri.length() > 0) {
							// Downloads need external storage. The seek position is saved first so
							// playback can resume there; the true argument differs from the menu
							// Download action, which passes false.
							if (StorageUtils.isExternalStorageAvailable()) {
								cacheService.setProgress(item.uri, getSeekPosition());

								if (!cacheService.startDownload(fileUri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only stops when the current time view has been found, and leaves it visible so a pause that
	 * ended mid-blink does not hide the time.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		// Decided by the shared ad gate for the placement name "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24857_activity_title);
	}

	/**
	 * A primary color of -1 leaves the backgrounds alone; the accent color goes to setThemeColor,
	 * where -1 means deriving the color from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			backgroundColor = primaryColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(backgroundColor);
			}

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(backgroundColor);
			}
		}

		setThemeColor(accentColor);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	/**
	 * The activity is finished before the default handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids 11 to 19 match those that onCreateContextMenu adds. Play, Stream and
	 * Download-and-play break out of the switch and reach the Play analytics event at the end; the
	 * other cases return early without logging.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 15: {
				// play
				playTrack(playerMode);
				break;
			}

			case 14: {
				// stream
				playTrack(PlayMode.STREAM);
				break;
			}

			case 16: {
				// pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}

			case 17: {
				// stop
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			}

			// Seeks the service to 0 and clears the saved position of the playlist's current item;
			// the seek bar resets only when the shown track is the one playing, so a different
			// shown track keeps its own position.
			case 18: {
				// rewind
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}

			// With the cache service bound the download starts directly; otherwise a DOWNLOAD
			// intent starts the service with the file and autoplay off.
			case 12: {
				// download
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFileUri(), false);
				} else {
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}

			case 11: {
				// download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code per call keeps pending intents for different
						// downloads apart; the intent built from the playlist, index and title is
						// handed to the cache service as the autoplay action for this download.
						int id = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast24857.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, id);
						if (cacheService != null) {
							cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
						} else {
							Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(serviceIntent);
						}
						break;
					}
				}
				return true;
			}

			case 13: {
				// cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}

			case 19: {
				// delete
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFileUri());
				} else {
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24857");
		return true;
	}

	/**
	 * Inflates the playback controls, attaches click listeners and context menus to the play,
	 * pause and buttons views, and resolves activityIndex. Playlist and track loading are left to
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24857_activity_title);

		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With -1 the inflated controls keep the id they have in their own layout.
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		if (activityIndex == -1) {
			activityIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24857");
		}

		// The restored index is kept in trackIndex; onStart, which fetches the playlist from the
		// manager, loads it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast24857_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the accent from the toolbar theme's text color.
		setThemeColor(-1);
	}

	/**
	 * Skips an id the menu already holds, so repeated calls cannot add duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}

	/**
	 * Entries are built only when both the cache service and the playlist exist. A downloadable,
	 * uncached item gets download, cancel, stream, pause and stop entries as they apply; any other
	 * item gets play, pause and stop. Rewind needs progress above 0 and delete needs a cached
	 * file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFileUri())) {
				if (downloadsEnabled) {
					if (canDownload(getCurrentFileUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String fileUri = getCurrentFileUri();
				boolean canStreamItem = false;
				if (cacheService != null) {
					CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canStreamItem = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
				}

				if (canStreamItem) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

			    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

				    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}

				}
			}

			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.isCached(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}

	}

	/**
	 * The go-to, download, cancel and delete items are kept as fields so the update methods can
	 * toggle them without a menu argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy() {
		// Stops the pause blink before the activity goes away.
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Adopts the manager's current playlist when it has one and loads TRACK_INDEX when present;
	 * without that extra the shown track stays.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast24857_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFileUri());
				} else {
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFileUri(), false);
				} else {
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			// Shows the playlist's current item, or a toast when there is no current item or no
			// playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences: {
				Intent showPreferences = new Intent(this, PodcastPreferences.class);
				startActivity(showPreferences);
				return true;
			}
			case R.id.rewind:
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// Builds "title (artist, album, date) uri" from the parts present. For example title
			// T, artist A and no album give "T (A, formatted date) " followed by the URI. Without
			// a playlist the activity title is shared instead.
			case R.id.share: {
				String shareThis = "";
				String article = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasPubDate) {
									Date pivotDate = DateParser.parse(pubDate);
									if (pivotDate != null) {
										title += ", " + DateUtils.formatDateTime(this, pivotDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasPubDate) {
									Date pivotDate = DateParser.parse(pubDate);
									if (pivotDate != null) {
										title += ", " + DateUtils.formatDateTime(this, pivotDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date pivotDate = DateParser.parse(pubDate);
								if (pivotDate != null) {
									title += DateUtils.formatDateTime(this, pivotDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						shareThis = title + audioItem.uri;
					}
					article = shareThis;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, article));
				startActivity(shareIntent);
				return true;
			}
			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is prepared. The go-to item shows only while the
	 * service plays this playlist and its current index is set and differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlayingThisPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean isOnDemand = item != null && item.isDownloadable() && !cacheService.isCached(fileUri);
			if (downloadItem != null) {
				downloadItem.setVisible(isOnDemand && canDownload(fileUri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isOnDemand && isQueuedOrDownloading(fileUri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFileUri()));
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
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate so the same episode is shown after recreation.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are loaded first, then the play mode is read, the
	 * audio service is bound without being started, the cache service is started and bound,
	 * receivers are registered, and the seek bar is bound last.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24857_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies on return.
		playerMode = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			bindService(serviceIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24857_cache.dat");
		}

		if (audioServiceReceiver == null) {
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

		bindSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs before the fields are cleared below, so the current cache service reference is
		// still passed in.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached view references are dropped so the next start looks them up again.
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * Refreshes the seek bar once per second while playing. It re-posts itself only while playing,
	 * so a paused player gets one refresh and the loop stops; other tracks of the service are not
	 * shown on the bar.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean seekToThisTrack = isPlayingThisPlaylist() && audioService.trackIndex == trackIndex;
					if (seekToThisTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * With -1 the color comes from the toolbar theme's text color; when that attribute is missing,
	 * themeId is 0 and the previous themeColor stays. The result tints the icons and text views
	 * below.
	 */
	private void setThemeColor(int accentColor) {
		if (accentColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				Context primaryColor = ThemeUtils.getThemedContext(this, themeId);
				themeColor = ThemeUtils.getTextColor(primaryColor);
			}
		} else {
			themeColor = accentColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(themeColor);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(themeColor);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(themeColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(themeColor);
		}
	}

	// toggles the current time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is null until setCurrentTime or a similar lookup finds it; until then
			// ticks do nothing and blinkVisible does not change.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Always looks the bar up again, unlike getSeekBar. When the service is prepared on this
	 * track, max, position and total time come from the player; otherwise the position saved in
	 * the cache is shown. A new change listener is attached each time, and the controls show pause
	 * only when the service plays this track.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean seekToThisTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && seekToThisTrack) {
				// The service reports durations in milliseconds, the same unit loadTrack reaches
				// by multiplying seconds by 1000.
				int maxDuration = audioService.getDuration();
				seekBar.setMax(maxDuration);
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-per-second loop of seekUpdater.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if (cacheService == null || item == null) {
					seekBar.setProgress(0);
				} else {
					int position = cacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
					// Only user drags count, so setProgress calls from the updater and broadcasts
					// do not send seeks back to the service.
					if (fromUser && audioService != null) {
						boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean seekToThisTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
						if (seekToThisTrack) {
							// Only the playing track is seeked; on another track the chosen
							// position is just saved to the cache and becomes the SEEK_TO of the
							// next play.
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));

						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seek) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seek) {
				}

			});

			updateControls(audioService.isPlaying() && seekToThisTrack);
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Pauses only when the service is on the shown track.
			pausePlayback();
		}

	}
}
