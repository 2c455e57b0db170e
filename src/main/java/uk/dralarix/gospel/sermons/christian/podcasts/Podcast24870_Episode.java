/*
 * Shows one episode from a playlist, with play and pause buttons, a seek bar, status text and
 * download actions. Playback is driven by intents to AudioService, and downloads go through
 * AudioCacheService. Both services are bound in onStart and unbound in onStop; while bound, their
 * references feed most status and menu decisions, and while unbound most commands fall back to
 * startService intents or do nothing. The shown item is the shared playlist plus trackIndex, and
 * loadTrack switches it and refreshes the views. Three local broadcast receivers, registered in
 * onStart and removed in onStop, push player state, download progress and cache status into the
 * same views, filtered to the shown track's URI.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Plays a single audio item.
 */
public class Podcast24870_Episode extends AndromoActivity {
	/**
	 * Index into the shared activity list, resolved in onCreate while still -1;
	 * AppUtils.getActivityName uses it to build analytics labels.
	 */
	int episodeId = -1;
	/**
	 * Position of the shown item within playlist, -1 until loadTrack accepts an index. It is saved
	 * under "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean showShare = true;

	/**
	 * Mode used by the play button and the Play context item; it starts as STREAM and is replaced
	 * from PodcastPreferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	private static final boolean DOWNLOADS_ENABLED = true;
	/**
	 * Consulted by shouldShowAds with the group id "none".
	 */
	private static final AndromoActivity.AdGate AD_POLICY = new AndromoActivity.AdGate();
	/**
	 * These codes serve as context-menu item IDs, both in the addMenuItem calls and in the
	 * onContextItemSelected switch. Each must stay distinct from the others and from any ID the
	 * superclass handles.
	 */
	private static final int REQUEST_DOWNLOAD_AND_PLAY = 11;
	private static final int REQUEST_DOWNLOAD = 12;
	private static final int REQUEST_CANCEL_DOWNLOAD = 13;
	private static final int REQUEST_STREAM = 14;
	private static final int REQUEST_PLAY = 15;
	private static final int REQUEST_PAUSE = 16;
	private static final int REQUEST_STOP = 17;
	private static final int REQUEST_REWIND = 18;
	private static final int REQUEST_DELETE = 19;

	/**
	 * Shared playlist, normally taken from Podcast24870_PlaylistManager. When the service's
	 * playlist matches it, onServiceConnected swaps this reference for the service's own instance,
	 * so current-index changes made by the service are seen here.
	 */
	private Playlist playlist;

	/**
	 * Set in onCreateOptionsMenu and null before the options menu exists; every method that
	 * touches these items checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * View references cached lazily through findViewById. statusText and seekBar are cleared in
	 * onStop so they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private LocalBroadcastManager localBroadcastManager;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * audioConnected is true only between onServiceConnected and the unbind in onStop.
	 * audioBindRequested marks a bind already issued, so onStart does not bind a second time
	 * before the callback arrives.
	 */
	private boolean audioConnected;
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Same pair of flags as for the audio service, used for the cache service binding.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Runs the delayed status restore after the shown track's file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped by the blink runnable on each tick, alternating the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Last non-white accent colour applied to the controls and header backgrounds.
	 */
	private int accentColor;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask leaves 0xDFFFFFFF: white with the alpha byte lowered
	 * from 0xFF to 0xDF. applyThemeColor replaces it in onCreate.
	 */
	private int themeColor = Color.WHITE & 0xDFFFFFFF;

	/**
	 * Handles the audio service binding and reconciles this screen's playlist with whatever
	 * playlist the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference that may already be cleared. In
			// that case the connection is ignored and audioConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}

			audioConnected = true;

			setupSeekBar();

			if (playlist != null) {
				// Use active playlist if it matches requested list
				Playlist audioServiceList = audioService.getPlaylist();
				// An empty service gets this playlist outright. A matching service playlist
				// replaces the local reference, so both sides share one object. A different
				// playlist is replaced only when its state is none of Preparing, Playing or
				// Paused, so another list in use keeps playing.
				if (audioServiceList == null || audioServiceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.matches(audioServiceList)) {
					playlist = audioServiceList;
				}
				else if (!(audioServiceList.playbackState == PlaybackState.Preparing
						|| audioServiceList.playbackState == PlaybackState.Playing
						|| audioServiceList.playbackState == PlaybackState.Paused)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The go-to-track and download items depend on whether the playlists now match, so
				// the options menu is rebuilt.
				supportInvalidateOptionsMenu();

				// The current-time label is held steady only when the service is paused on exactly
				// the item shown here; any other combination leaves the blinking as it was.
				if (audioService == null
						|| playlist.getCurrentIndex() != trackIndex
						|| audioService.state != PlaybackState.Paused) {
					return;
				}

				AudioItem currentItem = playlist.getCurrentItem();
				if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
					stopBlinking();
				}
				return;
			}

			// This local variable shadows the field. The field is assigned only after the
			// player-type and ownership checks below pass.
			Playlist playlist = audioService.getPlaylist();
			if (playlist == null || playlist.size() <= 0) {
				return;
			}

			// Only take over the service's playlist when it was started by this player type
			if (audioService.getPlayerType() != 2) {
				return;
			}

			// The service's playlist belongs to this screen when activityClassName equals this
			// class name or ownerName is a substring of it. loadTrack then shows the service's
			// current index.
			String className = Podcast24870_Episode.this.getClass().getName();
			if (className.equals(playlist.activityClassName)
					|| className.contains(playlist.ownerName)) {
				Podcast24870_Episode.this.playlist = playlist;
				loadTrack(Podcast24870_Episode.this.playlist.getCurrentIndex());
				return;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing audioService sends the null checks throughout this class down their unbound
			// paths.
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Handles the cache service binding. It loads the cache files, then fills in the status, saved
	 * progress and download items for the shown track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Marked connected even when the reference is null, which still stops onStart from
			// binding again.
			cacheServiceConnected = true;

			if (audioCacheService == null) {
				return;
			}

			// The shared cache file is selected first and this podcast's file is merged into it.
			// onStart repeats the same pair when the service is already bound.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24870_cache.dat");

			// Update status from cache, if we didn't already from the broadcast
			if (playlist == null) {
				return;
			}

			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				refreshCacheStatus(track.uri);

				// When the player is already on this track, its live position comes from
				// setupSeekBar and the updater, so the saved progress is not written over it.
				boolean isCurrentItem = audioService != null
						&& playlist.matches(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;

				if (!isCurrentItem) {
					restoreSeekProgress(track.uri);
				}
			}
			// The download, cancel and delete items depend on the cache status, which was unknown
			// before binding.
			updateCacheMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick toggles the current-time label's visibility; startBlinking and stopBlinking start
	 * and stop the timer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible
						? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and copies its position to the seek bar when
	 * it holds the shown track. Rescheduling stops as soon as the service is not playing, so
	 * setupSeekBar must post it again when playback resumes.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {

				boolean isCurrentItem = playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;

				if (isCurrentItem) {
					int currentPosition = audioService.getPosition();
					// A position of zero or below is shown as an empty bar and 0:00.
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Adds an item only if its ID is absent, so repeated calls with the same ID leave a single
	 * entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, textId);
		}
	}

	/**
	 * Prefers the cache's status for the file. NONE, or having no bound cache service, yields the
	 * given default. Example: with the file DOWNLOADED in the cache and a default of PLAYING, the
	 * result is DOWNLOADED.
	 */
	private CacheStatus pickCacheState(String fileUri, CacheStatus defaultStatus) {
		CacheStatus cacheStatus = audioCacheService != null
				? audioCacheService.getStatus(fileUri)
				: CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : defaultStatus;
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void showCacheStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			boolean clearStatus = (status == CacheStatus.STOPPED
					|| status == CacheStatus.READY);
			statusText.setText(clearStatus ? "" : status.getLabel(this));
		}
	}

	private void showStatus(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Returns "" when there is no playlist or the index has no item. Broadcast URI checks then
	 * never match, because they require a non-empty URI.
	 */
	private String getCurrentTrackUri() {
		String uri = "";
		AudioItem item = playlist != null
				? playlist.getItem(trackIndex)
				: null;
		if (item != null) {
			uri = item.uri;
		}
		return uri;
	}

	private CacheStatus getCacheState(String fileUri) {
		return (audioCacheService != null)
				? audioCacheService.getStatus(fileUri)
				: CacheStatus.NONE;
	}

	/**
	 * A null or empty URI never counts as the current track, even when the current track's URI is
	 * also empty.
	 */
	private boolean isCurrentTrack(String fileUri) {
		String currentUri = getCurrentTrackUri();
		return fileUri != null && fileUri.length() > 0
				&& fileUri.equals(currentUri);
	}

	/**
	 * Without a bound cache service these checks report false, so download and cancel options stay
	 * hidden.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
		return (cacheStatus == CacheStatus.QUEUED
				|| cacheStatus == CacheStatus.DOWNLOADING);
	}

	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
		return (cacheStatus == CacheStatus.DOWNLOADING);
	}

	/**
	 * Allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example
	 * NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String fileUri) {
		// Don't download if file is already in queue or downloaded
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
		return cacheStatus != CacheStatus.QUEUED
				&& cacheStatus != CacheStatus.DOWNLOADING
				&& cacheStatus != CacheStatus.DOWNLOADED
				&& cacheStatus != CacheStatus.PLAYING;
	}

	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding buttons view gets the
	 * listener for the opposite action, so tapping anywhere on it pauses while playing and plays
	 * otherwise.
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
			buttonsView.setOnClickListener(isPlaying
				? pauseClickListener
				: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Called when the shown track is not downloading, or when a download finishes, is cancelled or
	 * fails.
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
	 * Does nothing while the cache service is unbound; the status text then keeps its previous
	 * value.
	 */
	private void refreshCacheStatus(String fileUri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(fileUri));
		}
	}

	/**
	 * Only positive saved progress moves the bar; 0 resets it to the start.
	 */
	private void restoreSeekProgress(String fileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUri);
			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else {
				resetSeekBar();
			}
		}
	}

	/**
	 * True when the service is playing from this playlist, whatever the track; isTrackPlaying adds
	 * the track index check.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index, which the service advances, with the shown track.
	 */
	private boolean isCurrentTrackSelected() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isTrackPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * The seek bar supplies the start position for playback, so a drag made while nothing plays
	 * sets where playback begins.
	 */
	private int getSeekPosition() {
		int position = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	private void pausePlayback() {

		// Only issue pause command to current track
		boolean isCurrentItem = audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;

		// The cache records PAUSED for this URI before the PAUSE action is sent to the service;
		// the buttons change when the service's state broadcast arrives.
		if (isCurrentItem) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentTrackUri(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
					null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Chooses a source in this order: a local file or asset plays directly; a live or
	 * non-downloadable track does nothing; a file already in the cache plays locally; STREAM mode
	 * plays the remote URI; any other mode queues a download. Every play path sends the seek bar
	 * position as SEEK_TO and stores it as the track's saved progress.
	 */
	private void playEpisode(PlayMode playMode) {
		Intent intent;

		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// A bound service gets this playlist with autoplay on. An unbound service receives only
		// the intent's track index, seek position and player type.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		final AudioItem track = playlist.getItem(trackIndex);
		if (track == null) {
			return;
		}
		// Local and asset tracks play without the cache service, so the progress write here is
		// guarded. The later branches run only after the cache null check below.
		if (track.isLocalFile() || track.isAsset()) {
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
					null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			int seekPosition = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) audioCacheService.setProgress(track.uri, seekPosition);

			showCacheStatus(CacheStatus.PLAYING);

			startAudioService(intent);
			return;
		}

		if (track.isLiveStream() || !track.isDownloadable()) {
			return;
		}

		// Submit item to cache service
		if (audioCacheService == null) {
			Toast.makeText(this,
					R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Play file if already in cache
		if (audioCacheService.hasLocalFile(track.uri)) {
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
					null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			int seekPosition = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(track.uri, seekPosition);

			// The label shows STREAMING when the service is already streaming this same track, and
			// PLAYING otherwise.
			CacheStatus cacheStatus = (audioService != null
					&& isCurrentTrack(audioService.getCurrentItem().uri)
					&& audioService.isStreaming())
					? CacheStatus.STREAMING
					: CacheStatus.PLAYING;
			showCacheStatus(cacheStatus);

			startAudioService(intent);
			return;
		}

		// Use player directly if we're streaming
		if (playMode == PlayMode.STREAM) {
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
					null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			int seekPosition = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(track.uri, seekPosition);

			// The reverse of the cached case: PLAYING when the service is already playing a local
			// copy of this track, and STREAMING otherwise.
			CacheStatus cacheStatus = (audioService != null
					&& isCurrentTrack(audioService.getCurrentItem().uri)
					&& audioService.isPlayingLocalFile())
					? CacheStatus.PLAYING
					: CacheStatus.STREAMING;
			showCacheStatus(cacheStatus);

			startAudioService(intent);
			return;
		}

		// Reached only in a non-STREAM mode for a remote file that is not cached yet. A track
		// already queued, downloading, downloaded or playing starts nothing new.
		if (!canDownload(track.uri)) {
			return;
		}

		String downloadUri = track.uri;
		if (downloadUri != null && downloadUri.length() > 0) {
			if (StorageUtils.isExternalStorageAvailable()) {
				// The seek position is saved for the URI before startDownload is called with true;
				// the plain Download actions pass false.
				int seekPosition = getSeekPosition();
				audioCacheService.setProgress(track.uri, seekPosition);

				boolean success = audioCacheService.startDownload(downloadUri, true);

				// Display error on failure
				if (!success) {
					Toast.makeText(this,
							R.string.error_unable_to_start_download,
							Toast.LENGTH_LONG)
						.show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_external_storage_not_available,
						Toast.LENGTH_LONG)
					.show();
			}
		}
	}

	/**
	 * startService comes first. Binding follows only when not yet connected, because an existing
	 * connection will not call onServiceConnected again; in that case the seek bar is set up
	 * directly.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	/**
	 * Update progress bar, buttons, and track details to match newly
	 * selected track.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		// An index with no item leaves trackIndex and every view unchanged.
		AudioItem track = playlist.getItem(trackIndex);
		if (track == null) {
			return;
		}

		this.trackIndex = trackIndex;

		String title = track.title;
		String description = track.description;
		String artist = "";
		// A parseable date becomes a span relative to now, in minute resolution with abbreviated
		// units. A date that fails to parse is shown as its raw text.
		if (track.date != null && track.date.length() > 0) {
			Date date = DateParser.parse(track.date);
			Date now = new Date();
			if (date != null) {
				artist = DateUtils.getRelativeTimeSpanString(
						date.getTime(),
						now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				artist = track.date;
			}
		}

		// Title
		TextView trackText = (TextView) findViewById(R.id.title_text);
		if (trackText != null) {
			trackText.setText(title);
		}

		// X of Y
		trackText = (TextView) findViewById(R.id.track_text);
		// The string resource gets the one-based position and the playlist size, so index 0 in a
		// 12-item list passes 1 and 12.
		if (this.trackIndex != -1 && playlist != null) {
			String trackDetails = getString(R.string.x_of_y,
					this.trackIndex + 1,
					playlist.size());

			if (trackText != null) {
				trackText.setText(trackDetails);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		// Relative date
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (artist != null && artist.length() > 0) {
			if (dateText != null) {
				dateText.setText(artist);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		// Description
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description falls back to the no_description string.
			descriptionText.setText((description != null) ? description : getString(R.string.no_description));
		}

		// Artist
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistSeparator = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if ("".length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistSeparator != null) {
				artistSeparator.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistSeparator != null) {
				artistSeparator.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		refreshCacheStatus(track.uri);
		// The download bar stays only while this track is DOWNLOADING; the downloader's progress
		// broadcasts show it again.
		if (getCacheState(track.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// duration is in seconds while the seek bar counts milliseconds, so 90 seconds gives a max
		// of 90000. The int product stays in range up to 2,147,483 seconds. A track with no
		// positive duration keeps the previous max and total time.
		if (track.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(track.duration));

			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				seekBar.setMax(track.duration * 1000);
			}
		}

		// Restore saved seek progress
		restoreSeekProgress(track.uri);

		// Show 'Go to current track' if another track of the playing playlist is current
		updateGotoTrackItem();
		updateCacheMenuItems();
		// Does nothing while the service is unbound; onServiceConnected later brings the controls
		// up to date through setupSeekBar.
		syncPlayerState();

		// Logged on every load, including the reloads done in onStart.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
	}

	/**
	 * Visible when the service is bound, a track is shown, the service plays this playlist and
	 * that playlist's current index is another track. The menu is invalidated only when the
	 * visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean shouldShow = (audioService != null
					&& trackIndex != -1
					&& isPlaylistPlaying()
					&& !isCurrentTrackSelected());

			boolean showItem = gotoTrackItem.isVisible();
			if (showItem != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Here isCached means downloadable but not yet stored locally. Download also needs
	 * canDownload, cancel needs an active DOWNLOADING status, and delete needs a stored local
	 * copy. Each flag is compared with the item's current visibility, and the menu is invalidated
	 * once if at least one changed.
	 */
	private void updateCacheMenuItems() {
		boolean menuUpdated = false;

		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentTrackUri();

			AudioItem track = playlist.getItem(trackIndex);
			boolean isCached = track != null && track.isDownloadable();
			boolean isLocalFile = audioCacheService.hasLocalFile(fileUri);
			isCached = isCached && !isLocalFile;

			if (downloadItem != null) {
				boolean showItem = downloadItem.isVisible();
				boolean shouldShow = isCached && canDownload(fileUri);
				if (showItem != shouldShow) {
					downloadItem.setVisible(shouldShow);
					menuUpdated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean showItem = cancelDownloadItem.isVisible();
				boolean shouldShow = isCached && isDownloading(fileUri);
				if (showItem != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					menuUpdated = true;
				}
			}
			if (deleteItem != null) {
				boolean showItem = deleteItem.isVisible();
				isLocalFile = audioCacheService.hasLocalFile(getCurrentTrackUri());
				boolean shouldShow = track != null && track.isDownloadable() && isLocalFile;
				if (showItem != shouldShow) {
					deleteItem.setVisible(shouldShow);
					menuUpdated = true;
				}
			}
		}
		else {
			// With no cache service or no playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuUpdated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuUpdated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuUpdated = true;
			}
		}
		if (menuUpdated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Mirrors the service's state on screen. Playing sets up the bar, blinks and shows the cache
	 * status or PLAYING. Paused stops blinking and shows PAUSED. Stopped resets the bar and shows
	 * the cache status or STOPPED. Preparing blinks and may show buffering. Any other state
	 * changes only the buttons. The STATE_CHANGED receiver holds the same branches.
	 */
	private void syncPlayerState() {
		if (audioService == null) {
			return;
		}

		boolean isPlaying = audioService.isPlaying();

		updatePlayPauseButtons(isPlaying);

		PlaybackState playbackState = audioService.getState();
		if (playbackState == PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();

			CacheStatus cacheStatus = pickCacheState(getCurrentTrackUri(), CacheStatus.PLAYING);
			showCacheStatus(cacheStatus);
			return;
		}

		if (playbackState == PlaybackState.Paused) {
			stopBlinking();

			CacheStatus cacheStatus = CacheStatus.PAUSED;
			showCacheStatus(cacheStatus);
			return;
		}

		if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();

			CacheStatus cacheStatus = pickCacheState(getCurrentTrackUri(), CacheStatus.STOPPED);
			showCacheStatus(cacheStatus);
			return;
		}

		if (playbackState == PlaybackState.Preparing) {
			startBlinking();

			// Show stream buffer status on cancellable or non-local files
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null && track.isDownloadable()
						&& (audioCacheService == null
							|| !audioCacheService.hasLocalFile(track.uri))) {
					String status = getString(R.string.buffering);
					showStatus(status);
				}
			}
			return;
		}
	}

	/**
	 * Used when playback stops or the screen is not on the playing track.
	 */
	private void resetSeekBar() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is looked up afresh each time because onStop clears the field. When the service
	 * is prepared and on the shown track, the bar takes the service's duration and position, and
	 * the one-second updater starts if it is playing. Otherwise the bar shows the cache's saved
	 * progress for the track, or 0.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		boolean playlistsMatch = playlist != null
				&& playlist.matches(audioService.getPlaylist());
		boolean isTrackPlaying = playlistsMatch
				&& audioService.trackIndex == trackIndex;

		if (audioService.isPrepared() && isTrackPlaying) {
			seekBar.setMax(audioService.getDuration());

			int currentPosition = audioService.getPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTime((duration > 0)
					? TimeFormatter.format(duration)
					: "0:00");

			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
		else {
			AudioItem track = (playlist != null)
					? playlist.getItem(trackIndex)
					: null;

			// Restore saved progress when this track is not the one loaded in the player
			if (audioCacheService != null && track != null) {
				int progress = audioCacheService.getProgress(track.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				// Without a cache service or a track, the bar resets but the label keeps its
				// previous text.
				seekBar.setProgress(0);
			}
		}

		// Seek and update the current time label when the user drags
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Only user drags act; setProgress calls from the updater and receivers arrive
				// with fromTouch false. With the service bound, the progress is saved for the
				// shown track even when the player holds another one, so the drag sets where
				// playback will start.
				if (fromTouch && audioService != null) {
					boolean playlistsMatch = playlist != null
							&& playlist.matches(audioService.getPlaylist());
					boolean isCurrentItem = playlistsMatch
							&& audioService.trackIndex == trackIndex;

					// Only seek the player when it holds this track
					if (isCurrentItem) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentTrackUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The pause button shows only when the service plays and holds this track.
		boolean isPlaying = audioService.isPlaying() && isTrackPlaying;
		updatePlayPauseButtons(isPlaying);
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Starts only after currentTimeText has been looked up, and leaves the label visible at the
	 * start of blinking.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * White means the theme decides: the toolbar_theme attribute is resolved and that theme's text
	 * colour is used. If the attribute is missing, themeColor keeps its previous value. Any other
	 * colour is used as given. The result tints both buttons and five text views.
	 */
	private void applyThemeColor(int color) {
		if (color == 0xFFFFFFFF) {
			int attrValue = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attrValue != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrValue));
				this.themeColor = color;
			}
		}
		else {
			this.themeColor = color;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(themeColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(themeColor);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(themeColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(themeColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(themeColor);
		}
	}

	@Override
	protected final void applyThemeColors(int svgColor, int foregroundColor) {
		// White keeps the layouts' own backgrounds; any other colour becomes the accent for the
		// controls and the header.
		if (svgColor != Color.WHITE) {
			accentColor = svgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(accentColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(accentColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	@Override
	protected final boolean shouldShowAds() {
		String groupId = "none";
		return AD_POLICY.isAllowed(this, groupId);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		// The content banner is loaded here as well as in onCreate.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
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
		return getString(R.string.Podcast24870_activity_title);
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the long-press menu built in onCreateContextMenu. Most actions return true at once.
	 * Only Play, Stream and Download-and-Play with a track present break out of the switch and
	 * reach the analytics event at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case REQUEST_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// The PendingIntent built for this track goes to the cache service as its
						// autoplay intent, either through a direct call or as the AUTOPLAY_INTENT
						// extra.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast24870.createPlayPendingIntent(
								Podcast24870_Episode.this, playlist, trackIndex, track.title,
								requestCode);

						if (audioCacheService != null) {
							audioCacheService.startDownloadWithAutoplay(getCurrentTrackUri(),
									false, true, pendingIntent);
						}
						else {
							// Without a bound cache service, the request goes out as a DOWNLOAD
							// intent carrying the same URI and autoplay data.
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;

			case REQUEST_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentTrackUri(), false);
				}
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case REQUEST_STREAM:
			case REQUEST_PLAY:
				// Stream forces STREAM mode. Play uses the mode read from preferences, which may
				// queue a download instead.
				PlayMode playMode = (item.getItemId() == REQUEST_STREAM)
						? PlayMode.STREAM : playerMode;
				playEpisode(playMode);
				break;

			case REQUEST_PAUSE:
				if (isTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case REQUEST_STOP:
				if (isPlaylistPlaying()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
							null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;

			case REQUEST_REWIND:
				if (isPlaylistPlaying()) {
					// Rewind acts on the playlist's current item, which is the one the service
					// plays, and sets that item's saved progress to 0. The seek bar resets only
					// when that item is the shown track.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case REQUEST_CANCEL_DOWNLOAD:
				// Cancel has no fallback intent; while the cache service is unbound it does
				// nothing.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentTrackUri());
				}
				return true;

			case REQUEST_DELETE:
				// Delete uses the bound service or, while unbound, a DELETE intent carrying the
				// URI.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentTrackUri());
				}
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast24870");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24870_activity_title);

		// The controls are inflated into the stub with NO_ID, so the inflated layout keeps its own
		// ID. If inflation yields nothing, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each button gets its click listener and also opens the context menu on long press.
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
		// Resolved once, from the activity list entry for the podcast's class name.
		if (episodeId == -1) {
			episodeId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24870");
		}

		// Restore active track when returning from other activities
		if (savedInstanceState != null) {
			// "Track" matches the key written by onSaveInstanceState. The track is loaded here
			// only if a playlist is already held; otherwise onStart loads it.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// With a playlist but no saved track, the playlist is re-read from the manager and the
		// launching intent's TRACK_INDEX is loaded.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24870_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing white makes applyThemeColor take the toolbar theme's text colour.
		applyThemeColor(Color.WHITE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or a playlist, the menu shows only its header.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem track = playlist.getItem(trackIndex);
		boolean isCacheable = track != null && track.isDownloadable();
		boolean isLocalFile = audioCacheService.hasLocalFile(getCurrentTrackUri());
		// Same isCached rule as updateCacheMenuItems: downloadable but with no local copy.
		boolean isCached = isCacheable && !isLocalFile;

		// Audio context menu:
		// ===================================================
		// Download and Play
		// Download
		// [Cancel download]
		// [Stream]
		// Play
		// Pause
		// Stop
		// Rewind
		// Delete

		if (isCached) {
			if (DOWNLOADS_ENABLED && canDownload(getCurrentTrackUri())) {
				addMenuItem(menu, REQUEST_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, REQUEST_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentTrackUri())) {
				addMenuItem(menu, REQUEST_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			CacheStatus cacheStatus = getCacheState(getCurrentTrackUri());
			// Stream is offered only when the status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED.
			boolean canStream = cacheStatus != CacheStatus.STREAMING
					&& cacheStatus != CacheStatus.DOWNLOADING
					&& cacheStatus != CacheStatus.DOWNLOADED
					&& cacheStatus != CacheStatus.PLAYING
					&& cacheStatus != CacheStatus.PAUSED;
			if (canStream) {
				addMenuItem(menu, REQUEST_STREAM, R.string.audio_context_menu_stream);
			}
			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, REQUEST_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, REQUEST_STOP, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null) {
			if (!isTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, REQUEST_PLAY, R.string.audio_context_menu_play);
			}
		}
		else {
			// For a track that is local or not downloadable, Play appears unless this track is
			// playing, Pause appears while it plays, and Stop appears while it plays or is paused.
			if (!(isTrackPlaying() && audioService.isPlaying())) {
				addMenuItem(menu, REQUEST_PLAY, R.string.audio_context_menu_play);
			}
			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, REQUEST_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, REQUEST_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Uses the seekBar field directly, so Rewind appears only once the bar has been looked up
		// and shows progress above zero.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, REQUEST_REWIND, R.string.audio_context_menu_rewind);
		}

		// Delete is offered whenever the file is stored locally
		if (audioCacheService.hasLocalFile(getCurrentTrackUri())) {
			addMenuItem(menu, REQUEST_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References kept for the visibility updates in updateGotoTrackItem, updateCacheMenuItems
		// and onPrepareOptionsMenu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.download:
				// Same download request as the context menu's Download, without autoplay.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentTrackUri(), false);
				}
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentTrackUri());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentTrackUri());
				}
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
					startService(intent);
				}
				return true;

			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current item; -1 means the playlist has none, which
					// is reported by a toast.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					}
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
							null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.share:
				// Builds "title (artist, album, date) uri" and leaves out absent parts. Title
				// "Hope", artist "A", no album and a parsed date give "Hope (A, <formatted date>)
				// <uri>". A date that fails to parse adds nothing. The result is wrapped in the
				// listening_to string and sent as plain text.
				String shareText = getTitle().toString();

				if (playlist != null) {
					String title = "";
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						title = track.title;
						String artist = track.artist;
						String album = track.album;
						String date = track.date;
						String url = track.uri;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// Title (artist, album, date) uri
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += ", " + DateUtils.formatDateTime(this,
												parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else {
								if (hasAlbum) {
									title += album;
									if (hasDate) {
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null) {
											title += ", " + DateUtils.formatDateTime(this,
													parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += DateUtils.formatDateTime(this,
												parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							title += ")";
						}
						title += " ";
						title = title + url;
					}
					shareText = title;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;

			case R.id.preferences:
				intent = new Intent(Podcast24870_Episode.this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Same rule as updateGotoTrackItem, recomputed whenever the menu is prepared.
		if (gotoTrackItem != null) {
			boolean isVisible = playlist != null && audioService != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.getCurrentIndex() != -1;
			int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : trackIndex;
			isVisible = isVisible && currentIndex != trackIndex;
			gotoTrackItem.setVisible(isVisible);
		}

		// Recomputes all three download items on each prepare. Unlike updateCacheMenuItems, the
		// cancel item here also shows for QUEUED.
		if (DOWNLOADS_ENABLED && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentTrackUri();

			AudioItem track = playlist.getItem(trackIndex);
			boolean isCached = track != null && track.isDownloadable()
					&& !audioCacheService.hasLocalFile(fileUri);

			if (downloadItem != null) {
				boolean showItem = isCached && canDownload(fileUri);
				downloadItem.setVisible(showItem);
			}
			if (cancelDownloadItem != null) {
				boolean showItem = isCached && isQueuedOrDownloading(fileUri);
				cancelDownloadItem.setVisible(showItem);
			}
			if (deleteItem != null) {
				boolean isLocalFile = audioCacheService.hasLocalFile(getCurrentTrackUri());
				boolean showItem = track != null && track.isDownloadable() && isLocalFile;
				deleteItem.setVisible(showItem);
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
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the stored one, so later getIntent calls see its
			// TRACK_INDEX. The manager's playlist replaces the held one only when it is non-null.
			setIntent(intent);

			Playlist playlist = Podcast24870_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it no longer touches the label once the activity is gone.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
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
		// Read back as "Track" in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A playlist is taken from the manager only when none is held. An already chosen track is
		// reloaded to refresh its views; otherwise the launching intent's TRACK_INDEX is used.
		if (playlist == null) {
			playlist = Podcast24870_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index;
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Read on each start, so a change made in PodcastPreferences applies on return.
		playerMode = PodcastPreferences.getPlayMode(this);

		// The START bind carries player type 2. audioBindRequested stays true until onStop resets
		// it, so repeated starts do not bind twice.
		if (!audioConnected && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps
			// running between the unbind in onStop and the next bind.
			startService(intent);

			int serviceFlags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(intent, audioCacheConnection, serviceFlags);
		}
		else if (cacheServiceConnected && audioCacheService != null) {
			// Assume cache is already loaded; just merge playlists
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24870_cache.dat");
		}

		// Each receiver is registered only while its field is null. onStop unregisters and clears
		// them, so registrations never stack.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		// Aligns the bar with the service if it is already bound; otherwise the method returns
		// early and onServiceConnected runs it again.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache is saved before the service references below are cleared.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioConnected) {
			// The flags are reset together with the unbind so that onStart binds again.
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceConnected) {
			unbindService(audioCacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Views found lazily are forgotten, so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Attached to the pause button and, while playing, to the surrounding buttons view.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playEpisode(playerMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24870");
		}
	}

	/**
	 * Reacts to player broadcasts: state changes, position updates, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// The broadcast counts only when it comes from player type 2, its item is the
				// playlist's current item and that item is the shown track. Otherwise the screen
				// shows this track as not playing.
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {

					// stateExtra must be the exact name of a PlaybackState constant; Enum.valueOf
					// throws NullPointerException for null and IllegalArgumentException for any
					// other name.
					PlaybackState playbackState = PlaybackState.valueOf(stateExtra);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);

					if (playbackState == PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();

						CacheStatus cacheStatus = pickCacheState(getCurrentTrackUri(), CacheStatus.PLAYING);
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == PlaybackState.Paused) {
						stopBlinking();

						CacheStatus cacheStatus = CacheStatus.PAUSED;
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();

						CacheStatus cacheStatus = pickCacheState(getCurrentTrackUri(), CacheStatus.STOPPED);
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == PlaybackState.Preparing) {
						startBlinking();

						// Show stream buffer status on cancellable or non-local files
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null && track.isDownloadable()
									&& (audioCacheService == null
											|| !audioCacheService.hasLocalFile(track.uri))) {
								String status = getString(R.string.buffering);
								showStatus(status);
							}
						}
					}

					// Update 'Go to current track' menu item
					PlaybackState state = PlaybackState.valueOf(stateExtra);
					// The go-to-track item is refreshed only when the new state is Playing.
					if (state == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Position updates for other files are ignored. For the shown file, both the bar
				// and the saved progress follow the player.
				if (isCurrentTrack(fileUri)) {
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, seekPosition);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int currentIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// When the service advances within this playlist, the screen follows it to the new
				// index.
				if (isPlaylistPlaying() && currentIndex != trackIndex) {
					loadTrack(currentIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					CacheStatus cacheStatus = CacheStatus.ERROR;
					showCacheStatus(cacheStatus);
				}
			}
		}
	}

	/**
	 * Handles download progress, cancellation and errors from the file downloader, filtered to the
	 * shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long fileSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known size, the text shows bytes of total and the bar is scaled
					// through toProgressUnits; the bar hides once scaled progress reaches the
					// scaled max. A size of 0 means unknown, so only the byte count is shown and
					// the bar is left untouched.
					if (fileSize > 0) {
						String format = context.getString(R.string.downloading_x_of_y_bytesize);
						String progressDetails = TimeFormatter.formatProgress(context, progress, fileSize, format);
						showStatus(progressDetails);

						int scaledProgress = TimeFormatter.toProgressUnits(progress);
						int scaledMax = TimeFormatter.toProgressUnits(fileSize);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledMax);
							downloadProgress.setProgress(scaledProgress);

							boolean isFinished = (scaledProgress >= scaledMax);
							downloadProgress.setVisibility(isFinished ? View.GONE : View.VISIBLE);
						}
					}
					else {
						String format = context.getString(R.string.downloading_x_bytesize);
						String progressDetails = TimeFormatter.formatProgress(context, progress, format);
						showStatus(progressDetails);
					}
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
					CacheStatus cacheStatus = CacheStatus.CANCELLED;
					showCacheStatus(cacheStatus);

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty message is shown inside the error_message string; otherwise the
					// generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else {
						CacheStatus cacheStatus = CacheStatus.ERROR;
						showCacheStatus(cacheStatus);
					}

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Applies cache broadcasts for the shown track to the status text and the download menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (cacheFilename != null
						&& (cacheFilename.equals("audio_cache.dat")
								|| cacheFilename.equals("Podcast24870_cache.dat"))) {
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null
						&& fileUri.length() > 0
						&& fileUri.equals(getCurrentTrackUri())) {
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					   || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null
						&& fileUri.length() > 0
						&& fileUri.equals(getCurrentTrackUri())) {
					// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar hides,
					// the menu updates and DOWNLOADED is shown and stored.
					hideDownloadProgress();
					updateCacheMenuItems();

					CacheStatus cacheStatus = CacheStatus.DOWNLOADED;
					showCacheStatus(cacheStatus);

					// Update status in cache
					if (fileUri != null && audioCacheService != null && playlist != null) {
						// After a download completes, the player's position is stored along with
						// DOWNLOADED status. Without the player on this track only the status is set.
						int seekPosition = isTrackPlaying()
								? audioService.getPosition()
								: -1;
						if (seekPosition != -1) {
							audioCacheService.setProgressWithStatus(fileUri, seekPosition, CacheStatus.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
					// The deleted text stays for 4500 ms. The runnable then restores a status:
					// PLAYING or PAUSED from a bound service, otherwise the cache's status for the
					// current URI, and refreshes the menu items.
					String deletedMessage = context.getString(R.string.status_deleted);
					showStatus(deletedMessage);

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										CacheStatus cacheStatus = CacheStatus.PLAYING;
										showCacheStatus(cacheStatus);
									}
									else if (audioService.isPaused()) {
										CacheStatus cacheStatus = CacheStatus.PAUSED;
										showCacheStatus(cacheStatus);
									}
									else if (audioCacheService != null) {
										CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentTrackUri());
										showCacheStatus(cacheStatus);
									}
								}
								else if (audioCacheService != null) {
									CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentTrackUri());
									showCacheStatus(cacheStatus);
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast24870_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
					CacheStatus cacheStatus = CacheStatus.CANCELLED;
					showCacheStatus(cacheStatus);
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else {
						CacheStatus cacheStatus = CacheStatus.ERROR;
						showCacheStatus(cacheStatus);
					}
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
					String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

					if (statusText != null) {
						// STATUS must name a CacheStatus constant exactly, since valueOf throws
						// for any other non-null string.
						CacheStatus cacheStatus = CacheStatus.valueOf(statusText);
						showCacheStatus(cacheStatus);
						updateCacheMenuItems();
					}
				}
			}
		}
	}
}
