/*
 * Shows a single podcast episode from a playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download, delete a downloaded file or share the episode. In onStart the
 * activity binds to AudioService for playback and to AudioCacheService for downloads and per-URI
 * saved status and position, and registers three local broadcast receivers; onStop undoes all of
 * this. showTrack is the central refresh: it sets trackIndex, redraws the episode details, status
 * text, saved progress and menu items, and ends by syncing with the live playback state. The
 * playlist, trackIndex and the two service references are shared by every handler, and the service
 * references are null while unbound, so each helper checks them before use.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * This activity provides a user interface with which the user can pause, resume and stop playback of audio files, or seek within an audio file.
 */
public class Podcast24867_Episode extends AndromoActivity {
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
	 * false it removes the item.
	 */
	private boolean showShareOption = true;
	/**
	 * Mode used by the play button and by context item 15. It is re-read from preferences in every
	 * onStart, so STREAM applies only until then.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Used only to post the delayed status reset after a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so it is shared by every instance; when false, the download entries are left out of
	 * the context menu and hidden in the options menu.
	 */
	private static boolean downloadEnabled = true;
	private static AdGate adHelper = new AdGate();
	
	/**
	 * Stays -1 until onCreate resolves it; it is used only to label the analytics event sent by
	 * showTrack.
	 */
	int podcastId = -1;
	/**
	 * Changed only by showTrack and by restoring saved state. It is compared with
	 * audioService.trackIndex and playlist.getCurrentIndex() to decide whether the service is
	 * working on the episode shown here.
	 */
	private int trackIndex = -1;  // -1 means no specific track
	/**
	 * Set from Podcast24867_PlaylistManager or adopted from the audio service. When both refer to
	 * the same playlist, it is replaced by the service's instance so that both share the current
	 * index.
	 */
	private Playlist playlist;

	// Resources
	private MenuItem gotoCurrentTrackItem;
	/**
	 * The four menu item fields are captured in onCreateOptionsMenu and stay null until the menu
	 * is created, so every visibility update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The view fields below are found lazily by their getters or setters. onStop clears statusText
	 * and seekBar so that they are looked up again afterwards.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Colors
	private int backgroundColor;
	/**
	 * Default icon and text tint; applyColors replaces it with the given tint or with the toolbar
	 * theme's text color.
	 */
	private int tintColor = 0xDFFFFFFF;

	// Service
	private boolean audioServiceConnected;
	private boolean audioServiceBinding;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * Same pair of flags for the cache service; onStop clears both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindingRequested;
	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;

	// Blinking of the current time text
	private boolean blinkVisible;
	/**
	 * Each tick flips the current-time text between visible and invisible. startBlinking forces it
	 * visible again right after starting the timer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Interval between position polls done by progressUpdater while the service plays this track.
	 */
	private static final long POSITION_POLL_DELAY_MILLIS = 1000L;

	/**
	 * An rgb of -1 leaves the background unchanged; otherwise it is applied to the controls panel
	 * and the header. The argb tint is always passed on, and applyColors treats -1 as "use the
	 * toolbar theme's text color".
	 */
	@Override
	protected final void applyThemeColors(int rgb, int argb) {
		if (rgb != -1) {
			backgroundColor = rgb;
			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) panel.setBackgroundColor(backgroundColor);
			panel = (LinearLayout) findViewById(R.id.episode_header);
			if (panel != null) panel.setBackgroundColor(backgroundColor);
		}
		applyColors(argb);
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
		return getString(R.string.Podcast24867_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * With tint -1, the tint comes from the text color of the toolbar theme. If that attribute
	 * resolves to 0, the previous tintColor is kept. The result colors the play and pause icons
	 * with SRC_IN, which replaces the icon color but keeps its shape, and five text views.
	 */
	private void applyColors(int tint) {
		if (tint == -1) {
			int tbThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (tbThemeAttr != 0) {
				Context tbThemeId = ThemeUtils.getThemedContext(this, tbThemeAttr);
				tintColor = ThemeUtils.getTextColor(tbThemeId);
			}
		} else {
			tintColor = tint;
		}
		
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);  // set icon color
		
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);  // set icon color

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(tintColor);
		
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) tv.setTextColor(tintColor);
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(tintColor);

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) tv.setTextColor(tintColor);
		
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) tv.setTextColor(tintColor);
	}

	/**
	 * Handles playback broadcasts from AudioService. Only STATE_CHANGED and TRACK_CHANGED can
	 * switch what the page shows; POSITION_CHANGED and ERROR just update the time, cache progress
	 * and status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				// The service has changed state
				final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// A state is applied as this episode's state only when it comes from player type
				// 2, the playlist's current index is the shown track, and the broadcast item
				// matches that entry. Any other case falls to the else branch, which shows the
				// page as not playing.
				if (playerType == 2
				&& playlist != null
				&& audioItem != null
				&& playlist.getCurrentIndex() == trackIndex
				&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// Enum valueOf needs the exact constant name; a null or unknown string throws
					// instead of being ignored.
					final PlaybackState playbackState = PlaybackState.valueOf(state);
					setPlayPauseVisibility(playbackState == PlaybackState.Playing);

					CacheStatus statusType;

					// On Playing, bindPlayerUi reloads duration and position and starts polling.
					// The status shown prefers the cache's own status, so a DOWNLOADED file still
					// reads as downloaded and not as PLAYING.
					if (playbackState == PlaybackState.Playing) {			
						bindPlayerUi();
						startBlinking();
						statusType = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						statusType = CacheStatus.PAUSED;
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						statusType = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();  // start time display blink
						// Show buffering only while streaming (not when playing a cached file)
						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable() &&
							(cacheService == null || ! cacheService.hasLocalFile(item.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
						return;
					} else return;

					updateStatus(statusType);
					
					// The goto-current item is re-checked only on Playing, because that is when
					// the playlist's current index can differ from the shown track.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoCurrentVisibility();
					}
				} else {
					// Not this episode
					resetProgress();
					setPlayPauseVisibility(false);
					startBlinking();  // start time display blink
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// The service has changed position within the current file
				final String currentFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions are in milliseconds and apply only to the shown file. Each position is
				// also stored in the cache service, so that reopening the episode restores it.
				if (isCurrentFile(currentFile)) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(currentFile, position);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The text that represents what is being played changed
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Follows the service to its new track, but only when it plays this playlist and
				// the index really changed. This avoids redrawing for a track that is already
				// shown.
				if (isServiceOnThisPlaylist() && newIndex != trackIndex) showTrack(newIndex);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * The cache's status wins unless it is NONE. For example, with DOWNLOADED stored for the file
	 * and PLAYING requested, the result is DOWNLOADED; with no cache service, NONE is used, so
	 * PLAYING is returned.
	 */
	private CacheStatus resolveCacheStatus(String currentFile, CacheStatus statusType) {
		final CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(currentFile) : CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : statusType;
	}

	/**
	 * Handles AudioCacheService broadcasts. Every branch except LOADED acts only when the
	 * broadcast URI is non-empty and equals the shown episode's URI, so events for other files are
	 * ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// These two names match the files given to selectCache and loadAndMerge, so the
				// menus are refreshed once the cache data this page relies on is loaded.
				if (filename != null &&
				(filename.equals("audio_cache.dat") || filename.equals("Podcast24867_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
				  ||   "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatus(CacheStatus.DOWNLOADED);
					// Records the DOWNLOADED status in the cache. When the service is on this
					// track, the current playback position is stored with it.
					if (fromUri != null && cacheService != null && playlist != null) {
						// A position of -1 means no service on this track, so only the status is stored
						// and the saved progress is kept.
						int position = (isPlayingThisTrack()) ? audioService.getPosition() : -1;
						if (position != -1) cacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
						else cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatusMessage(context.getString(R.string.status_deleted));  // leaves status text for 4.5 seconds
					// After 4500 ms the status reverts to PLAYING or PAUSED from the audio
					// service, or else to the cache status. The services are read when the
					// runnable runs, and they may have been cleared by onStop in the meantime.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Reset back to other status
								if (audioService != null) {
									if (audioService.isPlaying()) updateStatus(CacheStatus.PLAYING);
									else if (audioService.isPaused()) updateStatus(CacheStatus.PAUSED);
									else if (cacheService != null) updateStatus(cacheService.getStatus(getCurrentFile()));
								} else if (cacheService != null) {
									updateStatus(cacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast confirms the deletion even if the status message is already being
					// replaced.
					Toast.makeText(Podcast24867_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error message from the broadcast is shown as text; otherwise the
				// generic ERROR label is used.
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					} else {
						updateStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file in the FILE extra rather than FROM_URI. The status
				// string is converted with valueOf, so it must be an exact CacheStatus name.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusStr != null) {
						CacheStatus status = CacheStatus.valueOf(statusStr);
						updateStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles byte-level download progress and the end of a download for the shown episode,
	 * keeping the progress bar and status text in step.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long receivedBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known total, the bar becomes determinate. The byte counts are
					// converted to progress units so that they fit the int-based ProgressBar, and
					// the bar hides itself once progress reaches the total, for example when the
					// received bytes equal the total.
					if (totalBytes > 0) {
						showStatusMessage(TimeFormatter.formatProgress(context, receivedBytes, totalBytes, 
							context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(receivedBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(((progress < total) ? View.VISIBLE : View.GONE));
						}
					} else {
						showStatusMessage(TimeFormatter.formatProgress(context, receivedBytes, 
							context.getString(R.string.downloading_x_bytesize)));
					}
					
					// Refreshed on every progress event so that the cancel item appears as soon as
					// the status turns to DOWNLOADING; it invalidates the menu only when a
					// visibility actually changes.
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					} else {
						updateStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Returns 0 without a seek bar. This value becomes SEEK_TO in play requests, so playback
	 * starts where the seek bar shows.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * Does nothing without a cache service. For example, a saved position of 90000 ms puts the
	 * seek bar at 90000 and shows 90000 formatted by TimeFormatter; 0 or a negative value resets
	 * to the start.
	 */
	private void updateProgressFor(String currentFile) {
		if (cacheService != null) {
			int position = cacheService.getProgress(currentFile);
			// A saved position of 0 or less resets the seek bar to the start.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Sets the seek bar to zero and the time text to "0:00", looking up the seek bar if it is not
	 * yet cached.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");  // reset
	}

	/**
	 * Hides the download bar, looking it up first if needed.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The goto-current item is visible only when the service is bound, a track is shown, the
	 * service plays this playlist, and the playlist's current index differs from the shown track.
	 * The menu is invalidated only when visibility changes.
	 */
	private void updateGotoCurrentVisibility() {
		boolean change = false;
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1
				&& isServiceOnThisPlaylist()
				&& ! isCurrentTrack()) ? true : false;
			if (visible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				change = true;
			}
		}
		if (change) supportInvalidateOptionsMenu();
	}

	/**
	 * Download is shown for a remote-downloadable item that has no local file and whose status
	 * allows a new download. Cancel is shown while the status is DOWNLOADING, and delete is shown
	 * when a local file exists. Without a cache service or a playlist, all three are hidden.
	 * onPrepareOptionsMenu sets the same three items again each time the menu is prepared.
	 */
	private void updateMenuItems() {
		boolean change = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean downloadable = (item != null && item.isDownloadable() && ! cacheService.hasLocalFile(currentFile)) ? true : false;
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = (downloadable && isDownloadable(currentFile)) ? true : false;
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					change = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = (downloadable && isDownloading(currentFile)) ? true : false;
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					change = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = (item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFile())) ? true : false;
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					change = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				change = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				change = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				change = true;
			}
		}
		
		if (change) supportInvalidateOptionsMenu();
	}

	/**
	 * Mirrors the STATE_CHANGED handling but reads the state straight from the service; it does
	 * nothing while unbound. The first call uses isPlaying for any track, and in the Playing case
	 * bindPlayerUi then narrows the play/pause buttons to this track.
	 */
	private void syncWithService() {
		if (audioService == null) return;

		setPlayPauseVisibility(audioService.isPlaying());
		final PlaybackState playbackState = audioService.getState();

		CacheStatus statusType = CacheStatus.NONE;

		if (playbackState == PlaybackState.Playing) {
			bindPlayerUi();
			startBlinking();
			statusType = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
		} else if (playbackState == PlaybackState.Paused) {
			stopBlinking();
			statusType = CacheStatus.PAUSED;
		} else if (playbackState == PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			statusType = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
		} else if (playbackState == PlaybackState.Preparing) {
			startBlinking();  // start time display blink
			// Show buffering only while streaming (not when playing a cached file)
			if (playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() &&
				(cacheService == null || ! cacheService.hasLocalFile(item.uri))) {
					showStatusMessage(getString(R.string.buffering));
				}
			}
			return;
		} else return;

		updateStatus(statusType);
	}

	/**
	 * The seek bar is looked up again on every call. The method returns at once without a seek bar
	 * or a bound service. With the service prepared on this track, the bar shows the live duration
	 * and position in milliseconds; otherwise it shows the cached position. Each call also
	 * replaces the seek listener and resets the play/pause buttons.
	 */
	private void bindPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		// Only show playing progress if the service is playing this track
		final boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		final boolean isServiceOnThisTrack = (playlistMatches) && (audioService.trackIndex == trackIndex);
		if (audioService.isPrepared() && isServiceOnThisTrack) {
			// Show real playing progress
			seekBar.setMax(audioService.getDuration());  // Milliseconds
			int seekPos = audioService.getPosition();
			if (seekPos > 0) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");  // reset
			}
			int duration = audioService.getDuration();
			setTotalTimeText((duration > 0) ? TimeFormatter.format(duration) : "0:00");

			// Polling starts only while playing; progressUpdater posts itself again for as long as
			// playback continues.
			if (audioService.isPlaying()) {
				// Start simple polling
				seekBar.postDelayed(progressUpdater, POSITION_POLL_DELAY_MILLIS);
			}
		} else {
			// Just show cached progress
			final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && item != null) {
				int offset = cacheService.getProgress(item.uri);
				if (offset > 0) {
					seekBar.setProgress(offset);
					setCurrentTimeText(TimeFormatter.format(offset));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");  // reset
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// Add seekbar listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(audioService.trackIndex == trackIndex)) {
							audioService.seekTo(value);
						} 
						setCurrentTimeText(TimeFormatter.format(value));
						if (cacheService != null)
							cacheService.setProgress(getCurrentFile(), value);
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

		// Show appropriate button
		setPlayPauseVisibility((audioService.isPlaying()) && isServiceOnThisTrack);
	}

	/**
	 * Runs every POSITION_POLL_DELAY_MILLIS while the service plays this track, and stops posting
	 * itself once playback pauses or stops. After onStop clears seekBar, the null check ends the
	 * loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
	    public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				final boolean isServiceOnThisTrack = (playlistMatches) && (audioService.trackIndex == trackIndex);

				if (isServiceOnThisTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");  // reset
					}
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, POSITION_POLL_DELAY_MILLIS);
			}
		}
	};

	/*
	 * Stops blinking the current time text.
	 */
	private void stopBlinking() {
		if (blinker != null) blinker.stop();
	}

	/*
	 * Blinks the current time text.
	 */
	private void startBlinking() {
		if (blinker != null && timeCurrentText != null) {
			blinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Get the file name for the current position within the playlist.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
	}
	
	/**
	 * Returns false without a cache service. For example, NONE, CANCELLED, ERROR or PAUSED allow a
	 * new download, while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
	 */
	private boolean isDownloadable(String currentFile) {
		if (cacheService == null) return false;
		final CacheStatus status = cacheService.getStatus(currentFile);
		return (
			status != CacheStatus.QUEUED &&
			status != CacheStatus.DOWNLOADING &&
			status != CacheStatus.DOWNLOADED &&
			status != CacheStatus.PLAYING);
	}

	private boolean isDownloading(String currentFile) {
		if (cacheService == null) return false;
		final CacheStatus status = cacheService.getStatus(currentFile);
		return (status == CacheStatus.DOWNLOADING);
	}

	/**
	 * Used for the cancel entries in the context menu and in onPrepareOptionsMenu; unlike
	 * isDownloading, it also matches QUEUED.
	 */
	private boolean isQueuedOrDownloading(String currentFile) {
		if (cacheService == null) return false;
		final CacheStatus status = cacheService.getStatus(currentFile);
		return (
			status == CacheStatus.QUEUED ||
			status == CacheStatus.DOWNLOADING);
	}

	/**
	 * Returns at once for a missing playlist or an invalid index. Otherwise it hands the playlist
	 * to the service as player type 2 with autoplay, and then picks one of these paths: play a
	 * local file or asset; do nothing for live or non-downloadable items; play a cached copy;
	 * stream in STREAM mode; or start a download.
	 */
	private void playEpisode(PlayMode playMode) {
		if (playlist == null || ! playlist.isValidIndex(trackIndex)) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Local files and assets play directly. The seek position is stored in the cache first, so
		// that the saved progress matches the point where the service starts.
		if (item.isLocalFile() || item.isAsset()) {
			// Send intent to start playback
			final Intent iPlay = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
			if (cacheService != null) cacheService.setProgress(item.uri, seekTo);

			updateStatus(CacheStatus.PLAYING);
			startPlaybackService(iPlay);
		} else if (item.isLiveStream() || ! item.isDownloadable()) {
			// Don't do anything
		} else if (cacheService != null) {
			if (cacheService.hasLocalFile(item.uri)) {
				// Send intent to start playback
				final Intent iPlay = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				cacheService.setProgress(item.uri, seekTo);

				// Shows STREAMING if the service is already streaming this same file; otherwise it
				// shows PLAYING for the cached copy.
				updateStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
					? CacheStatus.STREAMING : CacheStatus.PLAYING);
				startPlaybackService(iPlay);
			} else if (playMode == PlayMode.STREAM) {
				// Send intent to start playback
				final Intent iPlay = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				iPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				cacheService.setProgress(item.uri, seekTo);

				updateStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
					? CacheStatus.PLAYING : CacheStatus.STREAMING);
				startPlaybackService(iPlay);
			}
			else if (isDownloadable(item.uri)) {
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						// Download file
						cacheService.setProgress(item.uri, getSeekPosition());
						if (! cacheService.startDownload(fromUri, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();	
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();	
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its own label.
	 */
	private void updateStatus(CacheStatus statusType) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			if (statusType == CacheStatus.STOPPED || statusType == CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(statusType.getLabel(this));
			}
		}			
	}

	/**
	 * Shows free text, such as a buffering, progress or error message, until the next updateStatus
	 * call replaces it.
	 */
	private void showStatusMessage(String msg) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(msg);
	}

	/**
	 * A null or empty name never counts as the current file.
	 */
	private boolean isCurrentFile(String currentFile) {
		return (currentFile != null && currentFile.length() > 0
		&&      currentFile.equals(getCurrentFile()));
	}
	
	private CacheStatus getFileStatus(String currentFile) {
		return (cacheService != null) ? cacheService.getStatus(currentFile) : CacheStatus.NONE;
	}
	
	/**
	 * Callers check the return value and then use the seekBar field directly, which this getter
	 * has just filled.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private void setCurrentTimeText(String currentTimeText) {
		if (timeCurrentText == null) timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setText(currentTimeText);
		}
	}
	
	private void setTotalTimeText(String totalTimeText) {
		if (timeTotalText == null) timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setText(totalTimeText);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saved under "Track"; onCreate reads the same key back into trackIndex.
		bundle.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * The three predicates check, in order: the service plays this playlist; the playlist's
	 * current index is the shown track; and the service is both on this playlist and at this
	 * track.
	 */
	private boolean isServiceOnThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	private boolean isPlayingThisTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	private void pausePlayback() {
		// Acts only when the service is on this track. PAUSED is written to the cache before the
		// PAUSE intent is sent to AudioService.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (cacheService != null) cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			Intent iPause = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(iPause);
		}
	}

	/**
	 * startService keeps the service alive beyond this binding. If the service is not yet
	 * connected, bindService follows and onServiceConnected refreshes the UI; if it is connected,
	 * the UI is refreshed directly.
	 */
	private void startPlaybackService(Intent iPlay) {
		startService(iPlay);
		if (! audioServiceConnected) {
			audioServiceBinding = true;
			bindService(iPlay, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// Already bound
			bindPlayerUi();  // Update playing progress
		}
	}

	// Set play button to shown or hidden
	private void setPlayPauseVisibility(boolean playing) {
		// Get references to buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		
		// Change click behaviour
		if (buttonsView != null) buttonsView.setOnClickListener((playing) ? pauseListener : playListener);  // single click to play/pause

		// Change display
		if (playButton != null) playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays in the mode from preferences and then logs the play event.
			playEpisode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24867");
		}
	}

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Item ids 11 to 19 match those added in onCreateContextMenu. Cases that break out of the
	 * switch reach the analytics log at the end, while cases that return directly skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		Intent iInput;
		switch (mi.getItemId()) {
			// Builds a pending intent with a fresh request code so that the service can start
			// playback once the download finishes. Without a bound cache service, the same request
			// is sent as a DOWNLOAD intent. With no playlist or item, it returns true without
			// logging.
			case 11: {
				// Download and play
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast24867.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
							break;
						}
						// No cacheService - just send Intent for autoplay
						iInput = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(iInput);
						break;
					}
				}
				return true;
			}
			// Starts a download without autoplay, through the bound service or through an intent
			// when unbound.
			case 12:
				// Download
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
					return true;
				}
				// No cacheService - just send Intent for download
				iInput = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(iInput);
				return true;
			// Cancelling needs the bound service; with no service, the click does nothing.
			case 13:
				// Cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14:
				// Stream
				playEpisode(PlayMode.STREAM);
				break;
			case 15:
				// Play
				playEpisode(playMode);
				break;
			case 16:
				// Pause
				if (isPlayingThisTrack()) pausePlayback();
				return true;
			case 17:
				// Stop
				if (isServiceOnThisPlaylist()) {
					iInput = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(iInput);
				}
				return true;
			// Rewinds the service and stores position 0 for the playlist's current item, which may
			// differ from the shown one. The seek bar is reset only when the service is on this
			// track.
			case 18:
				// Rewind
				if (isServiceOnThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentlyPlayingItem = playlist.getCurrentItem();
						if (currentlyPlayingItem != null) {
							cacheService.setProgress(currentlyPlayingItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// Deletes the cached file through the bound service, or with a DELETE intent when
			// unbound.
			case 19:
				// Delete
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
					return true;
				}
				iInput = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(iInput);
				return true;
			default:
				return super.onContextItemSelected(mi);
		}
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24867");
		return true;
	}

	/**
	 * Adds an item only if its id is not present yet, so no entry appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && ! cacheService.hasLocalFile(getCurrentFile())) {
				if (Podcast24867_Episode.downloadEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				final CacheStatus status = getFileStatus(getCurrentFile());
				boolean canStream = (cacheService != null &&
					status != CacheStatus.STREAMING &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING &&
					status != CacheStatus.PAUSED);
				if (canStream) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isPlayingThisTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				if (! isPlayingThisTrack() || ! audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (! isPlayingThisTrack() || ! audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingThisTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind appears once the seek bar is past zero, and delete appears whenever a local
			// copy exists.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (cacheService.hasLocalFile(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references let updateMenuItems and updateGotoCurrentVisibility toggle items later
		// without looking them up again.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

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

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-current is shown when the service plays this playlist, the playlist has a current
		// index other than -1, and that index is not the shown track.
		if (gotoCurrentTrackItem != null) {
			boolean visible;
			if (playlist != null && audioService != null) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = (playlistMatch && currentIndex != -1 && currentIndex != trackIndex) ? true : false;
			}
			else {
				visible = false;
			}
			gotoCurrentTrackItem.setVisible(visible);
		}

		// The download items are recomputed each time the menu is prepared and are hidden entirely
		// when downloads are disabled or the cache service or playlist is missing.
		if (Podcast24867_Episode.downloadEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean downloadable = (item != null && item.isDownloadable() && ! cacheService.hasLocalFile(currentFile)) ? true : false;
			
			if (downloadItem != null) downloadItem.setVisible(downloadable && isDownloadable(currentFile));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
			if (deleteItem != null) deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFile()));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Jumps to the playlist's current track; a toast reports a missing playlist or a
			// missing current index.
			case R.id.goto_current_track:
			{
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			// Builds text of the form title (artist, album, date) followed by the URI. For
			// example, title A with artist B, no album and no date gives "A (B) uri". A date that
			// DateParser cannot parse is left out. Without a playlist, the activity title is
			// shared instead. The text is wrapped in the listening_to string and sent with
			// ACTION_SEND.
			case R.id.share: {
				String listeningTo = getTitle().toString();
				if (playlist != null) {
					String shareText = "";
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						String title = trackItem.title;
						String artist = trackItem.artist;
						String album = trackItem.album;
						String pubDate = trackItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
						if (hasArtist || hasAlbum || hasPubDate) {
							String details = title + " (";
							if (hasArtist) {
								details += artist;
								if (hasAlbum) details += ", " + album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum) {
								details += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null)
									details += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title = details + ")";
						}
						shareText = title + " " + trackItem.uri;
					}
					listeningTo = shareText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
				startActivity(shareIntent);
				return true;
			}

			// Same download path as context item 12, without autoplay.
			case R.id.download:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				} else {
					// No cacheService - send Intent for download
					Intent iInput = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(iInput);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Same behavior as context item 18.
			case R.id.rewind:
				if (isServiceOnThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentlyPlayingItem = playlist.getCurrentItem();
						if (currentlyPlayingItem != null) {
							cacheService.setProgress(currentlyPlayingItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			// The STOP intent is sent only when the service is on this playlist.
			case R.id.stop:
				if (isServiceOnThisPlaylist()) {
					// Stop play
					Intent iStop = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(iStop);
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
				} else {
					Intent iInput = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					iInput.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(iInput);
				}
				return true;

			case R.id.preferences:
				Intent iPrefs = new Intent(this, PodcastPreferences.class);
				startActivity(iPrefs);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns without changing trackIndex when the index has no item. Otherwise it updates the
	 * details, status, download bar, duration, saved progress, goto item and menus in that order.
	 * syncWithService runs last, so the live playback state overrides the cached values shown
	 * before it.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(newTrackIndex);
			if (item == null) return;

			trackIndex = newTrackIndex;
	
			// Update detail
			final String title = item.title;
			final String description = item.description;

			final String dateText;
			// A parseable date becomes a relative span from now with minute resolution; an
			// unparseable one is shown as the raw string.
			if (item.date != null && item.date.length() > 0) {
				Date pubDate = DateParser.parse(item.date);
				Date now = new Date();
				if (pubDate != null) {
					CharSequence ago = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
					dateText = ago.toString();
				} else {
					dateText = item.date;
				}
			} else {
				dateText = "";
			}

			TextView tv = (TextView) findViewById(R.id.title_text);
			if (tv != null) tv.setText(title);

			// Display episode number
			tv = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The number is shown 1-based: trackIndex 0 in a 12-item playlist becomes "1" and
				// "12" in x_of_y.
				setTextAndShow(tv, getString(R.string.x_of_y, trackIndex + 1, playlist.size()));
			} else if (tv != null) {
				tv.setVisibility(View.GONE);
			}
			
			// Display episode date
			tv = (TextView) findViewById(R.id.date_text);
			if (dateText != null && dateText.length() > 0) {
				setTextAndShow(tv, dateText);
			} else if (tv != null) {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) findViewById(R.id.description_text);
			if (tv != null) {
				tv.setText((description == null) ? getString(R.string.no_description) : description);
			}

			String artistName = "";
			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			tv = (TextView) findViewById(R.id.artist_text);
			if (artistName.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(artistName);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			// Current file status
			updateStatusForFile(item.uri);

			// Hide progress bar if not downloading
			if (getFileStatus(item.uri) != CacheStatus.DOWNLOADING) {
				hideDownloadProgress();
			}

			// item.duration is in seconds and the seek bar counts milliseconds; for example, 1800
			// s sets a maximum of 1,800,000.
			if (item.duration > 0) {
				setTotalTimeText(TimeFormatter.formatSeconds(item.duration));  // Seconds
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);  // Milliseconds
				}
			}
			
			// Show saved progress
			updateProgressFor(item.uri);
			
			// Can we go to current track?
			updateGotoCurrentVisibility();
			
			// Update menu items
			updateMenuItems();
			
			// Sync with playback state
			syncWithService();

			Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
		}
	}

	private static void setTextAndShow(TextView tv, String text) {
		if (tv != null) {
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing without a cache service, so the status text keeps its previous value.
	 */
	private void updateStatusForFile(String fileName) {
		if (cacheService != null) {
			updateStatus(cacheService.getStatus(fileName));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Creates the UI once: it inflates the controls into the stub, wires the buttons for
		// clicks and long-press context menus, resolves podcastId and restores trackIndex. The
		// playlist is usually loaded later in onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24867_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, which the later
			// findViewById calls use.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24867");

		if (savedInstanceState != null) {
	    	// The restored index is shown here only if a playlist already exists; otherwise
	    	// onStart shows it once the playlist is loaded.
	    	trackIndex = savedInstanceState.getInt("Track");
	    	
			if (playlist != null) {
				if (trackIndex != -1) showTrack(trackIndex);
			}
    	}
		
    	if (playlist != null && trackIndex == -1) {
    		// Look for intent extras
    		Intent intent = getIntent();
	    	if (intent != null) {
	    		final int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24867_PlaylistManager.getCurrentPlaylist();
				showTrack(requestedTrackIndex);
	    	}
    	}

    	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
    	// The hardware volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Tint comes from the toolbar theme, because -1 means no explicit color was given.
		applyColors(-1);
	}

    @Override
    public void onPause() {
    	super.onPause();
    }

	@Override
	public void onResume() {
	    super.onResume();
	}

    @Override
    public void onDestroy() {
		// Stops the blink timer so that it does not keep toggling a view of a destroyed activity.
		stopBlinking();
		super.onDestroy();
	}
    
    @Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		
    		// Set Playlist
			final Playlist currentPlaylist = Podcast24867_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) playlist = currentPlaylist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) showTrack(trackIndex);
    	}    	
    }

    @Override
    public void onStart() {
    	super.onStart();

		if (playlist == null) playlist = Podcast24867_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent iInput = getIntent();
				if (iInput != null) {
					int trackIndex = iInput.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) showTrack(trackIndex);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service if not yet bound
		if (! audioServiceConnected && ! audioServiceBinding) {
			audioServiceBinding = true;
			// The START action with player type 2 identifies this player to AudioService when
			// binding.
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind the cache service
		if (! cacheServiceBound && ! cacheBindingRequested) {
			cacheBindingRequested = true;
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises its priority while bound.
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			// Already bound, so the same cache selection and merge done in onServiceConnected is
			// repeated here.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24867_cache.dat");
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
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
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
		}

    	bindPlayerUi();
    }
    
    @Override
    public void onStop() {
    	super.onStop();

		// Asks for the cache to be saved before the service reference is cleared below.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Disconnect services
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindingRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these view references makes the lazy getters look them up again, and
		// progressUpdater stops because seekBar is now null.
		statusText = null;
		seekBar = null;
    }

    @Override
    public void onBackPressed() {
    	// Finishes the activity explicitly before the default back handling runs.
    	finish();
        super.onBackPressed();
    }

    /**
     * Takes the service from ServiceBinder.serviceRef. If that yields null, it returns with the
     * connected flag still false. The playlists are then reconciled: an empty service playlist
     * receives ours; the same playlist makes us adopt the service's instance; a different playlist
     * is replaced only if the service is not preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) return;
			audioServiceConnected = true;
			bindPlayerUi();
			
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
				}
				else if (currentPlaylist.playbackState != PlaybackState.Preparing &&
				currentPlaylist.playbackState != PlaybackState.Playing &&
				currentPlaylist.playbackState != PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
					
				// The goto-current and download items depend on the playlist just reconciled, so
				// the menu is rebuilt.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					// Paused on this exact item, so the time text stops blinking and stays steady.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
						final AudioItem item = playlist.getCurrentItem();
						final AudioItem currentItem = audioService.getCurrentItem();
						if (item != null && item.isSameAs(currentItem)) stopBlinking();
					}
				}
			} else {
				// Adopt the service's playlist if it belongs to this Activity
				Playlist audioPlaylist = audioService.getPlaylist();
				// The playlist is adopted only if it belongs to player type 2 and names this
				// activity class or its owner, and the page then jumps to the service's current
				// track.
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String t = Podcast24867_Episode.this.getClass().getName();
					if (t.equals(audioPlaylist.activityClassName) || t.contains(audioPlaylist.ownerName)) {
						playlist = audioPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioServiceBinding is not cleared here; only onStop resets both flags.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connect, it selects the shared cache and merges this podcast's file, then shows the
	 * episode's status. The saved progress is loaded only when the audio service is not on this
	 * track, because otherwise bindPlayerUi shows the live position. Finally the menus are
	 * refreshed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24867_cache.dat");

				// Show track info if playlist is set
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String currentFile = item.uri;
						updateStatusForFile(currentFile);
						if (audioService == null ||
							(! playlist.isSamePlaylist(audioService.getPlaylist())
						  || audioService.trackIndex != trackIndex))
							updateProgressFor(currentFile);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference so every helper falls back to its no-cache behavior until the
			// service reconnects.
			cacheServiceBound = false;
			cacheService = null;
		}
	};
}
