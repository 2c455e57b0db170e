/*
 * Shows one episode from a shared podcast playlist and lets the user play, pause, seek, stream,
 * download, delete and share it. Playback runs in AudioService and downloads in AudioCacheService.
 * onStart binds both and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters them, so the service fields are null outside that window and the code
 * checks them before use. trackIndex picks the shown item of playlist: showTrack sets it and
 * redraws text, seek bar, status and menus, and the receivers and service connections call back
 * into the same helpers when playback state, position, track or cache status change. The cache
 * service also keeps a position per URL, written on seeks, position broadcasts and play, and read
 * back when the shown track is not the one playing.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * One screen per episode. Its state lives in fields shared by the UI helpers, the two
 * ServiceConnection objects and the broadcast receivers, all of which run on the main thread.
 */
public class Podcast24840_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by every instance. onCreateContextMenu and onPrepareOptionsMenu read
	 * it to decide whether download entries may appear; updateDownloadMenu does not read it.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static ad gate consulted by shouldShowAds.
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack passes it
	 * to AppUtils.getActivityName to label analytics events.
	 */
	int styleIndex = -1;
	/**
	 * Index into playlist of the episode on screen. -1 means nothing is shown yet. getCurrentUrl
	 * and most checks compare it with the service's trackIndex or the playlist's current index.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share entry.
	 */
	private boolean shareEnabled = true;
	/**
	 * Default mode for the play button. onStart overwrites it from PodcastPreferences each time
	 * the activity starts.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Set in audioConnection once the binder yields a live service. It is cleared in
	 * onServiceDisconnected and onStop.
	 */
	private AudioService audioService;
	/**
	 * True only between a successful audio connection and onStop or a disconnect.
	 * startAudioService uses it to choose between binding and refreshing the seek bar.
	 */
	private boolean serviceBound;
	/**
	 * Set before each audio bindService call so onStart does not bind a second time while a
	 * connection is pending. It is reset in onStop only when the bind had completed.
	 */
	private boolean audioBindRequested;
	/**
	 * Cache service reference, non-null only between cacheConnection and onStop or a disconnect.
	 * When it is null, status queries fall back to NONE and menu actions fall back to start
	 * intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Guards the cache bind in onStart the same way audioBindRequested guards the audio bind.
	 */
	private boolean cacheBindRequested;
	/**
	 * Episode list on screen. It can be replaced by the service's own instance when both describe
	 * the same playlist, so the two share current index and playback state.
	 */
	private Playlist playlist;

	/**
	 * Main-thread handler used by the DELETED branch to restore the normal status text after a
	 * delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * Colour applied to the play and pause icons and the time, status, track and date texts.
	 * applyAccentColor overwrites it.
	 */
	private int accentColor = 0xDFFFFFFF;

	// Views
	private ImageButton playButton;
	/**
	 * The play and pause buttons are looked up lazily and cached. Exactly one of them is visible
	 * at a time, as set by updatePlayPauseButtons.
	 */
	private ImageButton pauseButton;
	/**
	 * Container of both buttons. Its click listener is swapped between play and pause so a tap
	 * anywhere on it follows the current state.
	 */
	private View buttonsView;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	/**
	 * Byte progress of a running download. It is shown by FileDownloaderReceiver and hidden when
	 * the download ends or another track is shown.
	 */
	private ProgressBar downloadProgress;

	// Menu items
	private MenuItem gotoCurrentItem;
	/**
	 * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is
	 * inflated, so the update methods check each one.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop. The null check in onStart therefore stops double registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * LocalBroadcastManager obtained in onCreate. Both registration and unregistration go through
	 * it, so the receivers only see in-process broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Adds a context-menu entry only once. onCreateContextMenu can reach the same id on more than
	 * one path, so this check keeps the entry from appearing twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItem,
			int stringId) {
		// Only add the item if the menu does not contain it yet.
		if (menu.findItem(menuItem) == null) {
			menu.add(0, menuItem, 0, stringId);
		}
	}

	/**
	 * Without a bound cache service, every URL is reported as NONE.
	 */
	private CacheStatus getCacheStatus(String uri) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		return status;
	}

	/**
	 * Reads the seek bar through getSeekBar so the view is looked up if the cached reference was
	 * cleared in onStop. It returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the URI of the item at trackIndex, or "" when there is no playlist or the index
	 * finds no item. Callers treat "" as "no current track".
	 */
	private String getCurrentUrl() {
		String url = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				url = item.uri;
			}
		}
		return url;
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
	 * Null and empty URLs never match, so broadcasts without a file name are ignored even while no
	 * track is shown.
	 */
	private boolean isCurrentTrack(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	/**
	 * Used for the cancel entries. A URL that is only queued also counts, unlike isDownloading.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(url);
		return status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * True only when the service holds the same playlist and its track index equals the one on
	 * screen. A null service or playlist gives false.
	 */
	private boolean isPlayingThisTrack() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;
		}
		return isPlaying;
	}

	/**
	 * A URL can be downloaded unless it is already queued, downloading, downloaded or playing. The
	 * cache service must be bound, otherwise the answer is false.
	 */
	private boolean isDownloadable(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(url);
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/**
	 * Runs only when this page shows the track the service is playing. The cache status is marked
	 * PAUSED before the PAUSE intent is sent, so the status survives even if the service reports
	 * later.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;
			if (isPlaying) {
				if (cacheService != null) {
					String url = getCurrentUrl();
					cacheService.setStatus(url, CacheStatus.PAUSED);
				}
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * True when the bound service is working on the same playlist as this page, whatever track it
	 * is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's current index, which the service advances, with the track on screen.
	 */
	private boolean isCurrentTrackIndex() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	/**
	 * Prefers the cache's own status and falls back to defaultStatus when the cache reports NONE
	 * or is unbound. For example, a streamed item with no cache entry resolves to PLAYING, while a
	 * DOWNLOADED item keeps DOWNLOADED.
	 */
	private CacheStatus resolveCacheStatus(String url, CacheStatus defaultStatus) {
		CacheStatus cs = this.cacheService != null
				? this.cacheService.getStatus(url)
				: CacheStatus.NONE;
		return cs != CacheStatus.NONE ? cs : defaultStatus;
	}

	/**
	 * Looks up the current-time view lazily and tolerates layouts without it. The blink timer only
	 * acts once this reference is set.
	 */
	private void showCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void showTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Shows the position stored in the cache for a track that is not playing. A stored position of
	 * 0 or less, or no seek bar, resets the display to 0:00. Nothing happens while the cache is
	 * unbound.
	 */
	private void restoreProgress(String url) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(url);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				String timeText = TimeFormatter.format(progress);
				showCurrentTime(timeText);
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Free-text variant of showStatus. It is used for buffering, deleted and error messages that
	 * have no CacheStatus label.
	 */
	private void showStatusText(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * Shows the cache status of url. No update is made while the cache service is unbound.
	 */
	private void updateCacheStatus(String url) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(url);
			showStatus(status);
		}
	}

	/**
	 * Makes newTrackIndex the shown episode. If the index finds no item, nothing changes,
	 * including trackIndex. trackIndex is assigned before any helper runs because getCurrentUrl,
	 * the menu updates and syncPlaybackState all read it.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;
				String title = item.title;
				String description = item.description;
				String publishedDate = "";
				// A date that DateParser can read becomes a relative span measured against now,
				// with minute resolution. A date it cannot read is shown as given, and a missing
				// date hides the view.
				if (item.date != null && item.date.length() > 0) {
					Date dt = DateParser.parse(item.date);
					Date now = new Date();
					if (dt != null) {
						publishedDate = DateUtils.getRelativeTimeSpanString(
								dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						publishedDate = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				// Positions are shown 1-based. Index 0 of a 12-item playlist is passed to x_of_y
				// as 1 and 12.
				if (trackIndex != -1 && playlist != null) {
					String trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackNumber);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (publishedDate != null && publishedDate.length() > 0) {
					if (textView != null) {
						textView.setText(publishedDate);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description string, while an empty one is
					// shown as empty.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					textView.setText(description);
				}
				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				// The artist value here is always the empty string, so the else branch below hides
				// the artist heading, line and text.
				String artist = "";
				if (artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(item.uri);
				// The byte progress bar only stays up while this track is actually downloading.
				// Switching tracks otherwise hides a bar left over from another item.
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Only a positive duration updates the total time and seek-bar range. It is scaled
				// by 1000, so a duration of 90 gives a maximum of 90000. With no duration, the
				// previous track's range stays until updateSeekBar reads it from the service.
				if (item.duration > 0) {
					String totalTime = TimeFormatter.formatSeconds(item.duration);
					showTotalTime(totalTime);
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Stored progress is restored first; syncPlaybackState then overrides it from the
				// live service when this track is playing.
				restoreProgress(item.uri);
				updateGotoTrackMenu();
				updateDownloadMenu();


				syncPlaybackState();



				// Logs a Show Track event labelled with the activity name resolved from styleIndex
				// and the episode title.
				String activityTitle = AppUtils.getActivityName(this, styleIndex);
				Analytics.logEvent("Podcast (" + activityTitle
						+ ")", "Show Track", title);
			}
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache.
	 * supportInvalidateOptionsMenu is called only when some visibility actually changed, so
	 * repeated progress broadcasts do not rebuild the menu each time.
	 */
	private void updateDownloadMenu() {
		// Without the cache service or a playlist, all three items are hidden.
		if (cacheService == null || playlist == null) {
			boolean menuChanged = false;
			if (downloadItem != null && downloadItem.isVisible() == true) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible() == true) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible() == true) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
			return;
		}


		String url = getCurrentUrl();
		AudioItem item = playlist.getItem(trackIndex);
		// Only remote items with no local copy count as downloadable. The delete item below needs
		// a remote item with a local copy instead.
		boolean downloadable = item != null
				&& item.isRemote() && !cacheService.hasLocalFile(url);
		boolean menuChanged = false;

		// Download shows for a remote, uncached item whose status allows a new download. Cancel
		// shows for the same item only while it is downloading.
		if (downloadItem != null) {
			boolean previousVisible = downloadItem.isVisible();
			boolean visible = downloadable && isDownloadable(url);
			if (previousVisible != visible) {
				downloadItem.setVisible(visible);
				menuChanged = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean previousVisible = cancelDownloadItem.isVisible();
			boolean visible = downloadable && isDownloading(url);
			if (previousVisible != visible) {
				cancelDownloadItem.setVisible(visible);
				menuChanged = true;
			}
		}
		// Delete needs a remote item that has a local file, the reverse of the downloadable test.
		if (deleteItem != null) {
			boolean previousVisible = deleteItem.isVisible();
			boolean visible = item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentUrl());
			if (previousVisible != visible) {
				deleteItem.setVisible(visible);
				menuChanged = true;
			}
		}
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}


	/**
	 * The go-to-current-track item is visible when the service plays this playlist but its current
	 * index is not the track shown here. For example, with track 3 shown and the service on track
	 * 5, it becomes visible.
	 */
	private void updateGotoTrackMenu() {
		boolean enabled = false;
		if (gotoCurrentItem != null) {
			boolean previousEnabled = gotoCurrentItem.isVisible();
			enabled = audioService != null && trackIndex != -1
					&& isPlaylistActive()
					&& !isCurrentTrackIndex();
			if (previousEnabled != enabled) {
				gotoCurrentItem.setVisible(enabled);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings buttons, seek bar, blink state and status text into line with the bound service's
	 * current state. It does nothing before the audio service connects.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}

		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState playbackState = audioService.getState();

		// Each state mirrors the STATE_CHANGED handling in AudioServiceReceiver. Playing and
		// Stopped call startBlinking, which stops the timer and leaves the time visible; Paused
		// calls stopBlinking, which starts the flashing.
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlinking();
			showStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			stopBlinking();
			showStatus(CacheStatus.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			showStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					boolean isCached = cacheService != null
							&& cacheService.hasLocalFile(item.uri);
					if (!isCached) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Reloads the seek bar view each time, then either shows the cache's stored position when the
	 * service is not prepared or is on another track, or takes duration and position from the
	 * service. It also installs the listener that turns user drags into seeks.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean isCurrentTrack = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		// Another track playing, or an unprepared player, must not drive this page's seek bar, so
		// the stored per-URL progress is shown instead.
		if (!audioService.isPrepared() || !isCurrentTrack) {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			if (cacheService != null && item != null) {
				int position = cacheService.getProgress(item.uri);
				if(position > 0) {
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					showCurrentTime(timeText);
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		} else {
			// The seek bar range is taken from the service's duration here, replacing the scaled
			// item duration set in showTrack.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				String timeText = TimeFormatter.format(position);
				showCurrentTime(timeText);
			} else {
				seekBar.setProgress(0);
				showCurrentTime("0:00");
			}

			int totalDuration = audioService.getDuration();
			String totalTimeText = totalDuration > 0 ? TimeFormatter.format(totalDuration): "0:00";
			showTotalTime(totalTimeText);

			// Starts the one-second refresh loop only while audio is actually playing.
			// progressUpdater keeps reposting itself from then on.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		// User drags seek the player only when this page shows the playing track. The chosen
		// position is always written to the cache, so a later play starts from it.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean isCurrent = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex;
					if (isCurrent) {
						audioService.seekTo(progress);
					}
					String timeText = TimeFormatter.format(progress);
					showCurrentTime(timeText);
					if(cacheService != null) {
						cacheService.setProgress(getCurrentUrl(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		// The pause button appears only when the service is playing and the track it plays is the
		// one shown here.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * Visibility flag flipped on each blink-timer tick.
	 */
	private boolean blinkOn;

	/**
	 * Shows the pause button while playing and the play button otherwise. The container's click
	 * listener is switched to match, so a tap on it toggles the state.
	 */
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
			View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Connection to AudioService. On connect it refreshes the seek bar and reconciles this page's
	 * playlist with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			// A binder whose service reference is already gone leaves serviceBound false, so the
			// next startAudioService binds again.
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();
			if (playlist != null) {

				// If the service has no playlist, this page's playlist is handed over. If it holds
				// the same one, its instance is adopted so both share state. A different playlist
				// is replaced only when it is not preparing, playing or paused, so other playback
				// is not cut off.
				Playlist sharedPlaylist = audioService.getPlaylist();
				if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(sharedPlaylist)) {
					playlist = sharedPlaylist;
				} else if (sharedPlaylist.playbackState != AudioService.PlaybackState.Preparing
						&& sharedPlaylist.playbackState != AudioService.PlaybackState.Playing
						&& sharedPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();


				// When the service is paused on the track shown here, stopBlinking is called,
				// which starts the blink timer so the current time flashes.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem headItem = playlist.getCurrentItem();
					if (headItem != null && headItem.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// No playlist yet: adopt the service's playlist if it
				// belongs to this activity.
				Playlist sharedPlaylist = audioService.getPlaylist();
				if (sharedPlaylist != null && sharedPlaylist.size() > 0) {
					// The service's playlist is only adopted when its player type is 2, the value
					// this activity puts into its own PLAY and START intents. The playlist must
					// also name this activity's class, or an owner name that the class name
					// contains.
					if (audioService.getPlayerType() == 2) {
						String className = Podcast24840_Episode.this.getClass().getName();
						if (className.equals(sharedPlaylist.activityClassName)
								|| className.contains(sharedPlaylist.ownerName)) {
							playlist = sharedPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to AudioCacheService. The shared cache file is selected first and this podcast's
	 * own cache file is merged into it. After that, the status and stored progress of the shown
	 * track can be read.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24840_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean showingCurrentTrack = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						// The stored position is only restored when the shown track is not the one
						// playing. Otherwise the live position from the service is kept.
						if (!showingCurrentTrack) {
							restoreProgress(item.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Plays in the current playMode and logs a Play analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24840");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}

	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Clears the seek bar and time text to 0:00. It is used whenever the page stops tracking the
	 * service's playback.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		showCurrentTime("0:00");
	}

	/**
	 * Handles playback broadcasts from AudioService: state changes, position updates, track
	 * changes and errors. Each branch checks that the broadcast concerns the track on screen
	 * before touching the UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// The broadcast only counts for this page when it comes from player type 2 and the
				// playlist's current index is the shown track. Its item must also match the
				// playlist's current item.
				boolean visible = (playerType == 2)
						&& playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem());
				// If it is not the same track, playlist or media source as the
				// broadcast, reset the user interface.
				if (!visible) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				} else {
					// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						showStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));
						updateGotoTrackMenu();
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						showStatus(CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						showStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));
					} else if(playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem i = playlist.getItem(trackIndex);
							if (i != null && i.isRemote()) {
								boolean isCached = cacheService != null
										&& cacheService.hasLocalFile(i.uri);
								if (!isCached) {
									showStatusText(getString(
											R.string.buffering));
								}
							}
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// If the broadcast does not relate to the current track,
				// don't update the user interface.
				if (!isCurrentTrack(filename)) {
					return;
				}
				// A missing SEEK_POSITION extra reads as 0. The position is also saved to the
				// cache so the track can resume from it later.
				int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					showCurrentTime(timeText);
				}
				if (cacheService != null) {
					cacheService.setProgress(filename, seekPosition);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for this broadcast.
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// If a different track has been selected from the playlist.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Each tick toggles the current-time view between visible and invisible. Nothing happens until
	 * currentTimeText has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE
						: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Starts the blink timer, so the current time flashes. syncPlaybackState and the receiver call
	 * it for the Paused state.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the blink timer and forces the time visible, so it cannot stay hidden after an odd
	 * number of ticks. This is skipped when the time view has not been looked up yet.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles cache-service broadcasts. Every branch acts only when the broadcast's URI equals the
	 * shown track's URL, so events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (filename.equals(currentUrl)) {
						updateDownloadMenu();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: progress is hidden, menus are
				// refreshed and the status becomes DOWNLOADED.
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (filename.equals(currentUrl)) {
						hideDownloadProgress();
						updateDownloadMenu();
						showStatus(CacheStatus.DOWNLOADED);

						if(filename != null && cacheService != null && playlist != null) {
							// -1 marks "no audio service on this track". In that case only the
							// status becomes DOWNLOADED and the stored progress is left as it was.
							int progress = -1;
							if(isPlayingThisTrack()) {
								progress = audioService.getPosition();
							}
							if(progress != -1) {
								// When this track is playing, its live position is stored together
								// with the new status, so the saved progress matches where
								// playback is.
								cacheService.setProgressWithStatus(filename, progress, CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(filename, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (filename.equals(currentUrl)) {
						// The deleted message stays for 4500 ms. The delayed task then shows
						// PLAYING or PAUSED from the service, or else the cache's status for the
						// URL, and refreshes the menu.
						String status = context.getString(R.string.status_deleted);
						showStatusText(status);
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									CacheStatus afs = CacheStatus.NONE;
									if (audioService != null) {
										if (audioService.isPlaying()) {
											afs = CacheStatus.PLAYING;
											showStatus(afs);
										} else if (audioService.isPaused()) {
											afs = CacheStatus.PAUSED;
											showStatus(afs);
										} else if (cacheService != null) {
											afs = cacheService.getStatus(getCurrentUrl());
											showStatus(afs);
										}
									} else if (cacheService != null) {
										afs = cacheService.getStatus(getCurrentUrl());
										showStatus(afs);
									}
									updateDownloadMenu();
								}
							}, 4500);
						}
						String message = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast24840_Episode.this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (filename.equals(currentUrl)) {
						showStatus(CacheStatus.CANCELLED);
						updateDownloadMenu();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {


				// A non-empty ERROR_MESSAGE extra is shown through the error_message string.
				// Without one, the generic ERROR label is used.
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (filename.equals(currentUrl)) {
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusText(context.getString(
									R.string.error_message, errorMessage));
						} else {
							showStatus(CacheStatus.ERROR);
						}
						updateDownloadMenu();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// LOADED carries a cache file name rather than a URI. Only the two files this
				// activity selects and merges trigger a menu refresh.
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Update the menu when one of this activity's cache files
				// is loaded.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast24840_cache.dat"))) {
					updateDownloadMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE uses the FILE extra instead of FROM_URI, and CacheStatus.valueOf
				// throws if STATUS names no constant.
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (filename != null && filename.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (filename.equals(currentUrl)) {
						String statusValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusValue != null) {
							CacheStatus status = CacheStatus.valueOf(statusValue);
							showStatus(status);
							updateDownloadMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts for byte progress, cancellation and errors of the shown
	 * track's download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename == null) {
					return;
				} else if (filename.length() == 0) {
					return;
				}
				String currentUrl = getCurrentUrl();
				if (filename.equals(currentUrl) == false) {
					return;
				}
				long position = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
				// With a known total, the text shows position out of total and the bar is scaled
				// through TimeFormatter.toProgressUnits. The bar hides once the scaled position
				// reaches the scaled total. With a total of 0, only the bytes received are shown.
				if (total > 0) {
					String position_x_of_y = TimeFormatter.formatProgress(
							context, position, total, context.getString(R.string.downloading_x_of_y_bytesize));
					showStatusText(position_x_of_y);
					int positionPercent = TimeFormatter.toProgressUnits(position);
					int totalPercent = TimeFormatter.toProgressUnits(total);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(totalPercent);
						downloadProgress.setProgress(positionPercent);
						downloadProgress.setVisibility(positionPercent < totalPercent ? View.VISIBLE : View.GONE);
					}
				} else {
					String positionText = TimeFormatter.formatProgress(context, position, context.getString(R.string.downloading_x_bytesize));
					showStatusText(positionText);
				}
				updateDownloadMenu();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename == null) {
					return;
				} else if (filename.length() == 0) {
					return;
				}
				String currentUrl = getCurrentUrl();
				if (filename.equals(currentUrl) == false) {
					return;
				}
				showStatus(CacheStatus.CANCELLED);
				hideDownloadProgress();
				updateDownloadMenu();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename == null) {
					return;
				} else if (filename.length() == 0) {
					return;
				}
				String currentUrl = getCurrentUrl();
				if (filename.equals(currentUrl) == false) {
					return;
				}
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					showStatusText(context.getString(
							R.string.error_message, errorMessage));
				} else {
					showStatus(CacheStatus.ERROR);
				}
				hideDownloadProgress();
				updateDownloadMenu();
			}
		}
	}

	/**
	 * Refreshes the seek bar and time once per second from the service. It stops rescheduling
	 * itself when playback is no longer playing and returns early if onStop cleared the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isCurrent = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;
				// While another track plays, the loop keeps running without touching this page's
				// seek bar.
				if (isCurrent) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						showCurrentTime(timeText);
					} else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * STOPPED and READY show an empty status. Every other status shows the label returned by
	 * CacheStatus.getLabel.
	 */
	private void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// An empty status is shown for these two because nothing is happening worth reporting.
			CharSequence text = status == CacheStatus.STOPPED
					|| status == CacheStatus.READY ? "" : status.getLabel(this);
			statusText.setText(text);
		}
	}

	/**
	 * Starts the shown track. Local files and assets are played directly. Remote, non-live items
	 * are played from the cache when a local copy exists, streamed in STREAM mode, and otherwise
	 * downloaded. A remote live stream matches neither branch.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service is given this page's playlist and told to auto-play before the PLAY
			// intent is sent. This replaces whatever playlist it held.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {

				if(item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The current seek position travels with the PLAY intent as SEEK_TO and is
					// also stored in the cache. A position dragged before pressing play is
					// therefore where playback starts.
					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPosition);
					}
					showStatus(CacheStatus.PLAYING);
					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.hasLocalFile(item.uri)) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							// Shows STREAMING when the service is already streaming this same URL,
							// and PLAYING otherwise.
							showStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()
									? CacheStatus.STREAMING
									: CacheStatus.PLAYING);
							startAudioService(intent);
						} else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							// In stream mode, shows PLAYING when the service is already playing
							// this URL from a local file, and STREAMING otherwise.
							showStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
									? CacheStatus.PLAYING
									: CacheStatus.STREAMING);
							startAudioService(intent);
						} else if (isDownloadable(item.uri)) {
							String currentUrl = item.uri;
							if (currentUrl == null || currentUrl.length() == 0) {
								return;
							}

							if (!StorageUtils.isExternalStorageAvailable()) {
								Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								return;
							}

							cacheService.setProgress(item.uri, getSeekPosition());
							if (!cacheService.startDownload(currentUrl, true)) {
								Toast.makeText(this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						}
					} else {
						// A remote item cannot be played while the cache service is unbound, so
						// the user gets a toast instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * startService keeps the audio service running on its own. The bind is requested only if the
	 * page is not bound yet; when it is, the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24840_activity_title);

		// Inflates the episode controls into the music_controls stub. With View.NO_ID the inflated
		// view keeps its own id, and the stub is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Long-press on the buttons or their container opens the context menu built in
		// onCreateContextMenu.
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

		if (styleIndex == -1) {
			styleIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24840");
		}

		// The track index saved under Track in onSaveInstanceState is restored here. Without a
		// playlist it is only drawn later in onStart.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// The TRACK_INDEX extra is read only when a playlist already exists and no index was
		// restored. The playlist is replaced from Podcast24840_PlaylistManager first.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24840_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 is the int value of Color.WHITE, so this takes applyAccentColor's branch that derives
		// the colour from the toolbar theme.
		applyAccentColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);


		// Entries are only offered once the cache service is bound and a playlist exists, because
		// every choice needs the item's cache state.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote()
					&& !cacheService.hasLocalFile(getCurrentUrl());
			// Uncached remote items get download, cancel and stream entries as their cache status
			// allows, plus pause and stop when this track is the one playing.
			if (downloadable) {
				if (downloadEnabled && isDownloadable(getCurrentUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}


				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String uri = getCurrentUrl();
				boolean isStreamable = false;
				if (cacheService != null) {
					CacheStatus status = cacheService.getStatus(uri);
					// Streaming is offered only when the cache reports none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
					isStreamable = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED);
				}
				if (isStreamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {


				// With no audio service, isPlayingThisTrack is false, so the condition is true and
				// Play is always added.
				if (audioService == null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {


					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind needs a seek bar that is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}


			// Delete is offered whenever a local copy exists, for remote and non-remote items
			// alike.
			if (cacheService.hasLocalFile(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids 11 to 19 match those added in onCreateContextMenu.
		switch (item.getItemId()) {
			case 15: { // play
				playTrack(playMode);
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24840");
				return true;

			}
			// Download without autoplay. If the cache service is not bound, the request goes to
			// AudioCacheService as a start intent carrying the same URI and an AUTOPLAY flag of
			// false.
			case 12: { // download
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUrl(), false);
				} else {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// Download and play builds a PendingIntent, with a code from RequestCodes.next,
			// through Podcast24840.createPlayPendingIntent for this playlist and track. The cache
			// service is given it to play when the download completes, either directly or through
			// the AUTOPLAY_INTENT extra.
			case 11: { // download and play
				if (playlist != null) {

					AudioItem summary = playlist.getItem(trackIndex);
					if(summary != null) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast24840.createPlayPendingIntent(this, playlist, trackIndex, summary.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, pendingIntent);
						} else {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						Analytics.logEvent("Podcast Episode", "Play", "Podcast24840");
					}
				}


				return true;
			}
			case 14: { // stream
				playTrack(PlayMode.STREAM);
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24840");
				return true;
			}
			case 19: { // delete
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUrl());
				} else {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it the choice does nothing.
			case 13: { // cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			// Stop is sent only when the service holds this page's playlist, whatever track it is
			// on.
			case 17: { // stop
				if (isPlaylistActive()) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 16: { // pause
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			}
			// Rewind seeks the service to 0 and clears the stored progress of the playlist's
			// current item. The seek bar is reset only if this page shows the playing track.
			case 18: { // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem headItem = playlist.getCurrentItem();
						if (headItem != null) {
							cacheService.setProgress(headItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				return true;
			}
		}


		return super.onContextItemSelected(item);
	}

	/**
	 * Keeps references to the download, cancel, delete and go-to-current items so the update
	 * methods can toggle them later. Until this runs, those fields are null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24840_activity_title);
	}

	/**
	 * Handles the options menu; download, cancel, delete, stop and rewind follow the same rules as
	 * their context-menu counterparts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Jumps to the playlist's current index. An index of -1 means no current track, and
			// the user gets a toast instead.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this,
								R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.download: {
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUrl(), false);
				} else {
					Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUrl());
				} else {
					Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startService(startIntent);
				}
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.share: {
				String textToShare = "";
				String url = "";
				String sharedVia = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						textToShare = audioItem.title;
						url = audioItem.uri;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String publishedDate = audioItem.date;
						boolean hasArtist = artist != null && artist
								.length() > 0;
						boolean hasAlbum = album != null && album
								.length() > 0;
						boolean hasPublishedDate = publishedDate != null && publishedDate.length() > 0;
						if (hasArtist || hasAlbum || hasPublishedDate) {
							textToShare += " (";
							if (hasArtist) {
								textToShare += artist;
								if (hasAlbum) {
									textToShare += ", " + album;
								}
								if (hasPublishedDate) {
									// A date that DateParser cannot read is left out of the text,
									// though the parentheses still appear.
									Date dt = DateParser.parse(publishedDate);
									if (dt != null) {
										String dateText = DateUtils.formatDateTime(this, dt.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										textToShare += ", " + dateText;
									}
								}
							} else if (hasAlbum) {
								textToShare += album;
								if (hasPublishedDate) {
									Date dt = DateParser.parse(publishedDate);
									if (dt != null) {
										String dateText = DateUtils.formatDateTime(this, dt.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										textToShare += ", " + dateText;
									}
								}
							} else if (hasPublishedDate) {
								Date dt = DateParser.parse(publishedDate);
								if (dt != null) {
									String dateText = DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									textToShare += dateText;
								}
							}
							textToShare += ")";
						}
						textToShare += " ";
						textToShare += url;
					}
					sharedVia = textToShare;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The assembled text is wrapped by the listening_to string and sent through an
				// ACTION_SEND chooser as plain text.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedVia));
				startActivity(sendIntent);
				return true;
			}
			// Same steps as the context-menu rewind with id 18.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem headItem = playlist.getCurrentItem();
						if (headItem != null) {
							cacheService.setProgress(headItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}	
				}
				return true;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves trackIndex under Track, which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it no longer runs after the activity is destroyed.
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Reuses the activity for a new episode. The playlist is refreshed from the manager, and the
	 * TRACK_INDEX extra is shown if present; -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist sharedPlaylist = Podcast24840_PlaylistManager.getCurrentPlaylist();
			if (sharedPlaylist != null) {
				playlist = sharedPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Restores the shown track, reloads the play mode, binds both services if needed and registers
	 * the receivers. The seek bar is then refreshed from whatever is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast24840_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int newTrackIndex = -1;
			// An index kept from before a stop takes priority over the launching intent's
			// TRACK_INDEX.
			if (this.trackIndex != -1) {
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);
		// The audio service is bound but not started here. It is only started by startAudioService
		// when the user plays.
		if (!serviceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					Podcast24840_Episode.this.getApplicationContext(),
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, with BIND_IMPORTANT. If it is already
		// bound, the two cache files are selected and merged again so the data is current after a
		// restart.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					Podcast24840_Episode.this.getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else {
			if (cacheBound && cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24840_cache.dat");
			}
		}
		// The filter covers every action AudioServiceReceiver handles, including
		// NOW_PLAYING_TEXT_CHANGED, which it ignores.
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			iFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			iFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			iFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(
						downloadReceiver, fileDownloaderFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(
						cacheReceiver, cacheFilter);
			}
		}
		// Runs before either service has connected on a fresh start. It returns early when
		// audioService is null, and the connection callback calls it again.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves the cache through AudioCacheService.requestSaveCache, unbinds both services, resets
	 * their bind flags and unregisters the receivers. The cached statusText and seekBar are
	 * cleared so the next use looks the views up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSaveCache(this, cacheService);
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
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
		statusText = null;
		seekBar = null;
	}

	/**
	 * Recomputes item visibility each time the menu is shown. Unlike updateDownloadMenu, this
	 * respects downloadEnabled and also shows cancel for queued items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// The go-to item needs the service on this playlist with a current index that is
				// set and differs from the shown track.
				boolean isEnabled = isActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				gotoCurrentItem.setVisible(isEnabled);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}


		if (downloadEnabled && cacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !cacheService.hasLocalFile(url);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentUrl()));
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

	/**
	 * Closes the activity before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	/**
	 * Reports this activity as a home activity to the base class.
	 */
	@Override
	protected boolean isHomeActivity() {
		return true;
	}

	/**
	 * Whether ads may show is decided by the static ad gate, using "none" as its second argument.
	 */
	@Override
	protected boolean shouldShowAds() {
		return adHelper.isAllowed(this,
				"none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * The header areas take the theme's primary colour unless it is white, in which case their
	 * current background is kept. The accent colour is applied in every case.
	 */
	@Override
	protected void applyThemeColors(int primaryColour, int accentColour) {
		if (primaryColour != android.graphics.Color.WHITE) {
			headerColor = primaryColour;
			LinearLayout headerView = (LinearLayout) findViewById(R.id.music_controls);
			if (headerView != null) {
				headerView.setBackgroundColor(headerColor);
			}
			headerView = (LinearLayout) findViewById(R.id.episode_header);
			if (headerView != null) {
				headerView.setBackgroundColor(headerColor);
			}
		}
		applyAccentColor(accentColour);
	}

	private int headerColor;

	/**
	 * White, which is the -1 passed from onCreate, is replaced by the text colour of the toolbar
	 * theme when that attribute resolves to a style. Otherwise the previous accentColor is kept.
	 * Any other value becomes the accent directly.
	 */
	private void applyAccentColor(int primaryColour) {
		if (primaryColour == android.graphics.Color.WHITE) {
			int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				primaryColour = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
				this.accentColor = primaryColour;
			}
		} else {
			this.accentColor = primaryColour;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
}
