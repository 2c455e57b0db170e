/*
 * Drives the screen for one podcast episode: title, date and description, play and pause controls,
 * a seek bar, a status line, a download progress bar and menus to download, cancel, delete,
 * stream, rewind or share. In onStart it binds an audio playback service and an audio cache
 * service and registers three local broadcast receivers; onStop unbinds and unregisters them, so
 * both service fields are null while the screen is stopped and most helpers check them first. The
 * shared state is the playlist and trackIndex, from which getCurrentUrl derives the episode URL.
 * Broadcast handlers compare incoming URLs against it to ignore other episodes, then push changes
 * into the views through loadTrack, updatePlaybackState, updateStatusText and updateMenuItems.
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

public class Podcast24872_Episode extends AndromoActivity
{
	/**
	 * Intent extra key for the episode index, read in onCreate, onNewIntent and onStart; saved
	 * instance state uses the separate key "Track".
	 */
	private static final String KEY_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Stored only when applyThemeColors receives a primary color other than -1, and then used as
	 * the background of the controls and header.
	 */
	private int headerColor;
	/**
	 * Flipped on each blinker tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeTextVisible;
	/**
	 * Stays -1 until onCreate looks it up; loadTrack uses it only to build the analytics category
	 * name.
	 */
	int podcastIndex = -1;
	/**
	 * Position of the shown episode in playlist; -1 means none is loaded. loadTrack assigns it
	 * only after the playlist returns a non-null item for the index.
	 */
	private int trackIndex = -1;
	/**
	 * Checked in onCreateOptionsMenu; while true the share item is kept and pinned to the action
	 * bar, otherwise it is removed from the menu.
	 */
	private boolean showShareOption = true;
	/**
	 * Starts as STREAM and is replaced from the preferences in every onStart. startPlayback uses
	 * it only for downloadable items with no local copy, to choose between streaming and
	 * downloading first.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed restore of the status line after a "deleted" notice.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance; it gates the download entries in both the context
	 * menu and onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	private AudioService audioService;
	/**
	 * True from a successful onServiceConnected until onServiceDisconnected or onStop;
	 * bindAudioService binds only while it is false.
	 */
	private boolean serviceConnected;
	/**
	 * Set when a bind is issued and cleared in onStop, so onStart does not issue a second bind
	 * while the first is still pending.
	 */
	private boolean bindingRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Counterpart of bindingRequested for the cache service, reset in onStop.
	 */
	private boolean cacheBindingRequested;
	/**
	 * Set in the cache connection callback even when the service reference is null, so onStop
	 * still unbinds that connection.
	 */
	private boolean cacheBound;
	/**
	 * Episode list shared with the playlist manager. When it matches the service's list, the
	 * service's own instance replaces it, so its current index and playback state follow real
	 * playback.
	 */
	private Playlist playlist;

	/**
	 * Answers NONE while the cache service is unbound, so callers treat an unbound cache as
	 * "nothing recorded".
	 */
	private CacheStatus getCacheStatus(String url)
	{
		if (audioCacheService != null) {
			return audioCacheService.getStatus(url);
		} else {
			return CacheStatus.NONE;
		}
	}

	/**
	 * Rejects null and empty names first; with no episode loaded getCurrentUrl returns "", so no
	 * broadcast can match.
	 */
	private boolean isCurrentFile(String currentFile)
	{
		return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentUrl());
	}

	/**
	 * False while the cache service is unbound; used for the cancel-download entry in the context
	 * menu and the options menu.
	 */
	private boolean isQueuedOrDownloading(String url)
	{
		if (audioCacheService == null) {
			return false;
		}
		final CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Narrower than isQueuedOrDownloading: a QUEUED item returns false here, which updateMenuItems
	 * relies on for its cancel item.
	 */
	private boolean isDownloading(String url)
	{
		if (audioCacheService == null) {
			return false;
		}
		final CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * False while the cache is unbound. Otherwise any status other than QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String url)
	{
		if (audioCacheService == null) {
			return false;
		}
		final CacheStatus status = audioCacheService.getStatus(url);
		return status != CacheStatus.QUEUED
			&& status != CacheStatus.DOWNLOADING
			&& status != CacheStatus.DOWNLOADED
			&& status != CacheStatus.PLAYING;
	}

	/**
	 * Looks up the views lazily and shows exactly one of the play and pause buttons. The whole
	 * buttons container gets the matching listener, so a tap anywhere on it pauses while playing
	 * and plays otherwise.
	 */
	private void updateControls(final boolean isPlaying)
	{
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
	 * Color used for the icon tints and text; it keeps this starting value when applyColors(-1)
	 * cannot resolve the toolbar theme attribute.
	 */
	private int themeColor = 0xdfffffff;

	/**
	 * A color of -1 means "take the text color of the toolbar theme"; if that attribute resolves
	 * to 0, the previous themeColor stays. Any other value is used directly. The icons are tinted
	 * with SRC_IN, so only their shapes take the color.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(themeColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(themeColor);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(themeColor);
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

	/**
	 * Acts only when the service holds this playlist at this track, the same test as
	 * isTrackPlaying. The cache is marked PAUSED first, then a PAUSE action is delivered to the
	 * audio service through startService.
	 */
	private void pausePlayback()
	{
		final boolean isTrackPlaying = audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.trackIndex == trackIndex;

		if (isTrackPlaying) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Compares the playlist's current index, which tracks playback once the service's playlist has
	 * been adopted, with the shown episode; updateGotoButton uses the negation.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Despite the name it ignores the playback state: it is true whenever the service holds this
	 * playlist at this track, whether playing, paused or stopped. Callers combine it with
	 * isPlaying or isPaused where that matters.
	 */
	private boolean isTrackPlaying()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.trackIndex == trackIndex;
	}

	/**
	 * True when the service holds this playlist, whatever track or state; stop and rewind require
	 * it.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Recomputes the download, cancel and delete options items, changes only those whose
	 * visibility differs and invalidates the menu once if any changed. Example: a downloadable
	 * item with no local file and status NONE shows download and hides cancel and delete.
	 */
	private void updateMenuItems()
	{
		boolean update = false;
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// An item with a local file counts as not downloadable, so download and cancel are
			// hidden once the file is cached.
			boolean isDownlodable = item != null
				&& item.isDownloadable()
				&& !audioCacheService.hasLocalFile(url);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean canBeDownloaded = isDownlodable && canDownload(url);
				if (visible != canBeDownloaded) {
					downloadItem.setVisible(canBeDownloaded);
					update = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean isDownloading = isDownlodable && isDownloading(url);
				if (visible != isDownloading) {
					cancelDownloadItem.setVisible(isDownloading);
					update = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete shows only for downloadable items whose file is in the cache.
				boolean hasLocalFile = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUrl());
				if (visible != hasLocalFile) {
					deleteItem.setVisible(hasLocalFile);
					update = true;
				}
			}
		} else {
			// Without a cache service or a playlist, every download-related item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update = true;
			}
		}
		if (update) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Pulls the current state straight from the bound service, whereas updatePlaybackState
	 * receives it from a broadcast. Playing refreshes the seek bar; Paused starts the blinking
	 * time; Stopped resets to 0:00.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null) {
			updateControls(audioService.isPlaying());
			final PlaybackState state = audioService.getState();
			CacheStatus status;
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				// A status recorded in the cache, such as DOWNLOADED, takes precedence over the
				// generic PLAYING label.
				status = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				status = CacheStatus.PAUSED;
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				status = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item == null
						|| !item.isDownloadable()
						|| (audioCacheService != null && audioCacheService.hasLocalFile(item.uri))) {
					} else {
						showStatus(getString(R.string.buffering));
					}
				}
				return;
			} else {
				return;
			}
			updateStatusText(status);
		}
	}

	/**
	 * Starts playback in the preferred mode and logs a play event each time it is tapped.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24872");
		}
	}

	/**
	 * Pauses only if the service is on this track; otherwise pausePlayback does nothing.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Created once; updateControls swaps these same instances onto the buttons container as the
	 * playing state changes.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Keeps the service only if the binder's reference is still alive; on a null reference it
	 * returns before serviceConnected is set.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;

			// Runs before the playlists are reconciled, so it compares against the playlist as it
			// stands at connection time.
			setupSeekBar();

			// Reconciles playlists. An empty service list receives ours; a matching list replaces
			// ours so both share one instance. A different list is replaced only if it is not
			// preparing, playing or paused, so another podcast's active playback is left alone.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
				} else if (serviceList.playbackState != PlaybackState.Preparing
					&& serviceList.playbackState != PlaybackState.Playing
					&& serviceList.playbackState != PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// When the service's current index is this track and it is paused, the time starts
				// blinking, but only if the service's item is the same as the playlist's current
				// item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item == null || !item.isSameAs(audioService.getCurrentItem())) {
							return;
						}
						startBlinking();
					}
				}
			} else {
				// With no playlist yet, the service's list is adopted only when its player type is
				// 2 and it belongs to this screen by exact class name or by containing its owner
				// name. Its current index then becomes the shown track.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = getClass().getName();
						if (className.equals(serviceList.activityClassName)
							|| className.contains(serviceList.ownerName)) {
							playlist = serviceList;
							int serviceTrackIndex = playlist.getCurrentIndex();
							loadTrack(serviceTrackIndex);
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// cacheBound is set before the null check so that onStop unbinds even when the
			// reference turned out empty.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			if (audioCacheService == null) {
				return;
			}
			// Selects the shared cache and then merges this podcast's own cache file into it;
			// onStart repeats the same two calls when the service is already bound.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24872_cache.dat");
			if (playlist == null) {
				return;
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				updateCacheStatus(item.uri);
				// The saved progress is shown only when this track is not the one loaded in the
				// player; otherwise setupSeekBar already shows the live position.
				boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if (!playing) {
					updateCacheProgress(item.uri);
				}
			}

			// Runs even when the playlist has no item at trackIndex; it then hides the download
			// items.
			updateMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Category string used for this screen.
	 */
	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24872_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Static, so one gate object is shared by every instance of this screen.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads are shown only when the gate allows them for the "none" key.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	/**
	 * A primary color of -1 leaves the backgrounds as they are. themeHeaderColor is forwarded
	 * unchanged, so -1 there makes applyColors resolve the color from the theme.
	 */
	@Override
	protected final void applyThemeColors(int primaryColor, int themeHeaderColor)
	{
		if (primaryColor != -1) {
			headerColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(headerColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(headerColor);
			}
		}
		applyColors(themeHeaderColor);
	}

	/**
	 * Handles playback broadcasts: STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
	 * NOW_PLAYING_TEXT_CHANGED is registered too but falls through every branch with no effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// A state change is applied only if it comes from player type 2, carries an item,
				// the playlist's current index is this track and the item matches. Otherwise the
				// screen resets to idle; for example, another player's Playing broadcast leaves
				// this screen at 0:00 with the play button showing.
				if (playerId != 2
					|| playlist == null
					|| item == null
					|| playlist.getCurrentIndex() != trackIndex
					|| !item.isSameAs(playlist.getCurrentItem())) {

					resetSeekBar();
					updateControls(false);
					stopBlinking();
				} else {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState and NullPointerException for a missing extra.
					updatePlaybackState(PlaybackState.valueOf(stateName));
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						// A track that has just started playing can change whether the
						// go-to-current-track item applies.
						updateGotoButton();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Position updates for other files are dropped; a match moves the bar and is also
				// saved in the cache so reopening the episode resumes there.
				if (!isCurrentFile(fileName)) {
					return;
				}
				int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				if (audioCacheService != null) {
					audioCacheService.setProgress(fileName, position);
				}
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Follows the service to its new track only while it plays this playlist and the
				// index differs from the shown one.
				if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
					int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
					if (isPlaylistPlaying() && index != trackIndex) {
						loadTrack(index);
					}
				} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
					// Errors are ignored while the audio service is not bound.
					if (audioService == null) {
						return;
					}
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache events. Every branch except LOADED acts only when the event's URL equals the
	 * shown episode's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null) {
					// Only the shared cache file and this podcast's cache file affect the menu.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24872_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// A finished or already cached download hides the progress bar, refreshes
						// the menu, and saves DOWNLOADED together with the live position when the
						// service is on this track.
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheStatus.DOWNLOADED);
						saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// Shows the deleted notice and a long toast at once. After 4500 ms the
						// usual status returns: PLAYING or PAUSED from the service if bound,
						// otherwise the cache's recorded status.
						showStatus(context.getString(R.string.status_deleted));
						if (handler != null) {
							// Restore the regular status text after the "deleted" notice has been shown
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
										}
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast24872_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						updateStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						// A non-empty error message from the cache is shown inside the
						// error_message format; otherwise the generic ERROR label is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatus(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUrl())) {
						String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusText != null) {
							// The extra must be an exact CacheStatus constant name; valueOf throws
							// IllegalArgumentException for anything else.
							CacheStatus status = CacheStatus.valueOf(statusText);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the base class's ads and then a banner into the content ad layout.
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * finish is called before the default back handling.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * List of activity classes, read from a string-array resource.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Moves the bar once a second while the service plays, rescheduling itself through
	 * seekBar.postDelayed. It stops rescheduling once playback pauses or stops, and ends on its
	 * next tick after onStop clears seekBar. While another track plays it keeps ticking without
	 * moving the bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (!audioService.isPlaying() && !audioService.isPaused()) {
					return;
				}
				final boolean isSamePlaylist = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean isTrackPlaying = isSamePlaylist && audioService.trackIndex == trackIndex;

				if (isTrackPlaying) {
					int position = audioService.getPosition();
					// A zero or negative position shows 0:00 rather than a formatted time.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// Toggles the current time text on each tick while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks keep them from being registered twice.
	 */
	private Podcast24872_Episode.AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast24872_Episode.AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Options items cached by onCreateOptionsMenu so visibility can be changed later without the
	 * Menu object.
	 */
	private MenuItem gotoCurrentTrackItem;
	private TextView statusText;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * View references looked up lazily on first use; onStop clears statusText and seekBar so the
	 * next access finds them again.
	 */
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	/**
	 * Puts the bar back to 0 and the time text to 0:00; the time text is reset even when no seek
	 * bar exists.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Starts the blink timer whose runnable toggles the current-time text.
	 */
	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the time text has been looked up. Otherwise it stops the timer and forces
	 * the text visible so it is not left hidden on an off phase.
	 */
	private void stopBlinking()
	{
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Always looks the bar up again. When the service is prepared on this track, max and position
	 * come from the service and the once-a-second updater is started if playing. Otherwise the
	 * position comes from the cache's saved progress.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isSamePlaylist = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean isTrackPlaying = isSamePlaylist && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && isTrackPlaying) {
				// Max comes from the service's duration, in the same units as getPosition and the
				// positions in broadcasts.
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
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
			// A fresh listener is installed on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on this track, but
					// the position is always saved in the cache, so a later play sends it as
					// SEEK_TO.
					if (fromUser && audioService != null) {
						boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex;
						if (playing) {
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
			// The pause button shows only when the service is playing and is on this track.
			updateControls(audioService.isPlaying() && isTrackPlaying);
		}
	}

	/**
	 * Handles download progress, cancellation and errors. DOWNLOADED is registered too but no
	 * branch handles it here; the cache receiver handles its own DOWNLOADED broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Progress for other URLs, or with no URL, is ignored.
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
				// With a known total, an "x of y" text and the progress bar are shown. If the
				// total is 0 or less, only the byte count is shown and the bar is left as it was.
				if (totalBytes > 0) {
					showStatus(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					// The progress bar takes ints, so both byte counts are converted with
					// TimeFormatter.toKilobytes before use.
					showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
				} else {
					showStatus(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				// Download progress can move an item between downloadable and downloading, so the
				// menu is refreshed on every progress event.
				updateMenuItems();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						updateStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatus(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The item shows when the service holds this playlist, an episode is loaded and the playlist's
	 * current index differs from it. Example: the service plays index 3 while index 5 is shown, so
	 * the item is visible and selecting it loads index 3.
	 */
	private void updateGotoButton()
	{
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean canBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (visible != canBeVisible) {
				gotoCurrentTrackItem.setVisible(canBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looks the bar up lazily; hiding is skipped if the layout has no bar.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets max before progress so the value is measured against the new total. Once current
	 * reaches total the bar hides; for example 500 of 500 gives GONE.
	 */
	private void showDownloadProgress(int current, int total)
	{
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(current);
			downloadProgress.setVisibility(current < total ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Updates the total-time text if the layout provides it.
	 */
	private void setTotalTime(final String text)
	{
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Updates the current-time text, the same view the blinker toggles.
	 */
	private void setCurrentTime(final String text)
	{
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Returns 0 when there is no bar; startPlayback sends this value as the start position.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Finds the bar lazily; it can be null when the layout has none.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex, which makes every URL
	 * comparison in the receivers fail.
	 */
	private String getCurrentUrl()
	{
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Does nothing when the playlist is null or has no item at the index. Otherwise trackIndex is
	 * set first, because every later helper reads the episode through getCurrentUrl.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String date = "";
		// A parsed date is shown relative to now, abbreviated and with minute resolution; an
		// unparseable date string is shown as is.
		if (item.date != null && item.date.length() > 0) {
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex == -1 || playlist == null) {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		} else {
			// The text is one-based: index 0 in a 12-item playlist is formatted with 1 and 12.
			String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackInfo);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (date == null || date.length() <= 0) {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A missing description shows the no_description resource text instead.
			String descriptionSafe = description == null ? getString(R.string.no_description) : description;
			descriptionTextView.setText(descriptionSafe);
		}
		TextView artistTitle = (TextView) findViewById(R.id.artist_heading);
		View artistDivider = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);

		// artist is set to an empty string here, so the artist heading, divider and text take the
		// hidden branch.
		String artist = "";
		if (artist.length() > 0) {
			if (artistTitle != null) {
				artistTitle.setVisibility(View.VISIBLE);
			}
			if (artistDivider != null) {
				artistDivider.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistTitle != null) {
				artistTitle.setVisibility(View.GONE);
			}
			if (artistDivider != null) {
				artistDivider.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		updateCacheStatus(item.uri);
		CacheStatus status = getCacheStatus(item.uri);
		// The download progress bar stays only while this episode is downloading.
		if (status != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		// item.duration is formatted as seconds, so the bar's max is scaled by 1000; a 90-second
		// item gives a max of 90000. Items with no positive duration keep the previous max.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Runs last: cached progress, then the menus, then syncPlaybackState, so live service
		// state overrides cached status and position.
		updateCacheProgress(item.uri);
		updateGotoButton();
		updateMenuItems();
		syncPlaybackState();

		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", title);
	}

	/**
	 * With no cache service nothing changes; a saved progress of 0 or less resets the bar to 0:00.
	 */
	private void updateCacheProgress(String fileName)
	{
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Shows the cache's recorded status for the URL; nothing changes while the cache is unbound.
	 */
	private void updateCacheStatus(String fileName)
	{
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileName);
			updateStatusText(status);
		}
	}

	/**
	 * Writes free text to the status line, bypassing the CacheStatus labels.
	 */
	private void showStatus(String text)
	{
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void updateStatusText(CacheStatus status)
	{
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY blank the status line; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * NONE means the cache has nothing recorded, so the fallback is used. Example: while playing,
	 * a cached DOWNLOADED status wins over PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String url, CacheStatus defaultStatus)
	{
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(url) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : defaultStatus;
	}

	/**
	 * When the audio service is on this track, its position is saved along with the status; -1 marks "no
	 * service", and then only the status is stored.
	 */
	private void saveCacheStatus(String url, CacheStatus status)
	{
		if (url != null && audioCacheService != null && playlist != null) {
			// isTrackPlaying also guarantees audioService is non-null before getPosition is
			// called.
			int currentPosition = isTrackPlaying() ? audioService.getPosition() : -1;
			if (currentPosition != -1) {
				audioCacheService.setProgressWithStatus(url, currentPosition, status);
				return;
			}
			audioCacheService.setStatus(url, status);
		}
	}

	/**
	 * Applies a state received by broadcast. Unlike syncPlaybackState, the controls show pause
	 * only for exactly Playing, and an unbound cache counts as no local file, so buffering is
	 * shown.
	 */
	private void updatePlaybackState(PlaybackState state)
	{
		updateControls(state == PlaybackState.Playing);
		CacheStatus status;
		if (state == PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
			status = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
		} else if (state == PlaybackState.Paused) {
			startBlinking();
			status = CacheStatus.PAUSED;
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			status = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
		} else {
			if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null
						&& trackItem.isDownloadable()
						&& (audioCacheService == null || !audioCacheService.hasLocalFile(trackItem.uri))) {
						showStatus(getString(R.string.buffering));
					}
				}
			}
			// Preparing and unknown states leave the status text unchanged.
			return;
		}
		updateStatusText(status);
	}

	/**
	 * Sends the service this playlist and autoplay before the play intent. Local files and assets
	 * play at once; live streams and non-downloadable items take the empty branch. Downloadable
	 * items play from the cache if present, stream in STREAM mode, or otherwise start a download.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		Intent playIntent;
		if (item.isLocalFile() || item.isAsset()) {
			playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// The bar position is both sent as SEEK_TO and saved in the cache, so playback resumes
			// where the bar stands.
			int seekPosition = getSeekPosition();
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			updateStatusText(CacheStatus.PLAYING);
			bindAudioService(playIntent);
		} else if (item.isLiveStream() || !item.isDownloadable()) {
		} else {
			if (audioCacheService != null) {
				boolean hasFile = audioCacheService.hasLocalFile(item.uri);
				if (hasFile) {
					playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);

					// The label is STREAMING when the service is already streaming this same file,
					// PLAYING otherwise.
					boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
					updateStatusText(playing ? CacheStatus.STREAMING : CacheStatus.PLAYING);
					bindAudioService(playIntent);
				} else if (playMode == PlayMode.STREAM) {
					playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);

					// The reverse of the cached case: the label is PLAYING when the service is
					// already on a local copy of this file, otherwise STREAMING.
					boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
					updateStatusText(playing ? CacheStatus.PLAYING : CacheStatus.STREAMING);
					bindAudioService(playIntent);
				} else if (canDownload(item.uri) && item.uri != null && item.uri.length() > 0) {
					// Downloads need external storage; otherwise a toast is shown and nothing is
					// queued.
					if (StorageUtils.isExternalStorageAvailable()) {
						int seekPosition = getSeekPosition();
						audioCacheService.setProgress(item.uri, seekPosition);
						// A refused download start is reported with a toast and no status change.
						boolean started = audioCacheService.startDownload(item.uri, true);
						if (!started) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// A downloadable item cannot be played or downloaded while the cache service is
				// unbound, so a toast is shown instead.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The service is always started with the intent. It is bound only if not yet connected, and
	 * then onServiceConnected sets up the seek bar; if already connected the bar is refreshed at
	 * once.
	 */
	private void bindAudioService(Intent playIntent)
	{
		startService(playIntent);

		if (!serviceConnected) {
			bindingRequested = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Handles the context-menu ids added in onCreateContextMenu. Ids 11, 14 and 15 break out to
	 * log a play event; the others return before logging.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;

		switch (menuItem.getItemId()) {
			case 11:
				if (playlist == null) {
					return true;
				}
				AudioItem item = playlist.getItem(trackIndex);
				if (item == null) {
					return true;
				}
				// Download-and-play builds a pending play intent with a fresh request code,
				// handing it to the bound cache service or, if unbound, to a DOWNLOAD intent with
				// autoplay extras.
				int notifyRequestCode = RequestCodes.next();
				PendingIntent autoplayIntent = Podcast24872.createPlayPendingIntent(this, playlist, trackIndex, item.title, notifyRequestCode);
				if (audioCacheService != null) {
					audioCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, autoplayIntent);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(intent);
				}
				break;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case 14:
				startPlayback(PlayMode.STREAM);
				break;
			case 15:
				startPlayback(playMode);
				break;
			case 16:
				if (isTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current item. The bar resets only when the service is on the shown track.
			case 18:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						boolean playing = isTrackPlaying();
						if (playing) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUrl());
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24872");
		return true;
	}

	/**
	 * Inflates the controls into the stub and registers play, pause and the buttons container for
	 * the context menu, so a long press opens it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24872_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// -1 (View.NO_ID) makes the inflated view keep the id from its own layout instead of
			// taking the stub's id.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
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
		if (podcastIndex == -1) {
			podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872");
		}
		if (savedInstanceState != null) {
			// The saved index is kept in trackIndex, and onStart loads it once the playlist has
			// been fetched.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra(KEY_TRACK_INDEX, -1);
				playlist = Podcast24872_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 resolves the icon and text color from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Adds the item only if its id is absent, so a branch that reaches the same id twice does not
	 * duplicate it.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int titleResId)
	{
		MenuItem foundItem = contextMenu.findItem(id);
		if (foundItem == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	/**
	 * Builds the menu from current state; with no cache service or playlist only the header is
	 * set. Items with a local copy or not downloadable get play, pause and stop. Others get
	 * download, cancel, stream, pause and stop. Rewind and delete follow.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		if (contextMenu == null) {
			return;
		}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null
				&& item.isDownloadable()
				&& !audioCacheService.hasLocalFile(getCurrentUrl());
			if (!isDownloadable) {
				// Play is offered unless this track is the service's and is actually playing.
				if (audioService == null || !isTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
				// isTrackPlaying is checked first because it also guarantees audioService is
				// non-null before isPlaying is called.
				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (downloadEnabled
					&& canDownload(getCurrentUrl())) {
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean isStreamable = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(getCurrentUrl());
					// Streaming is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					isStreamable = status != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
				}
				if (isStreamable) {
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}
				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasLocalFile(getCurrentUrl())) {
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Stores the items that updateMenuItems, updateGotoButton and onPrepareOptionsMenu change
	 * later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareOption) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Stops the blink timer so it does not keep toggling a view of a destroyed screen.
	 */
	@Override
	public void onDestroy()
	{
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Adopts the manager's current playlist if there is one, then loads the requested index; an
	 * intent without the index keeps the current episode.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
			Playlist intentPlaylist = Podcast24872_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null) {
				playlist = intentPlaylist;
			}
			int index = intent.getIntExtra(KEY_TRACK_INDEX, -1);
			if (index == -1) {
				return;
			}
			loadTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		switch (itemId) {
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case R.id.download:
				Intent downloadIntent;
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.delete:
				Intent deleteIntent;
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUrl());
				} else {
					deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index, which follows playback when the
					// service's playlist was adopted; -1 means nothing is current.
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
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Builds "title (artist, album, date) url"; for example an item with only an artist
			// gives "title (artist) url". Dates that fail to parse are dropped. Without a playlist
			// the screen title is shared; with a playlist but no item, the text is empty.
			case R.id.share:
				String track_desc = "";
				String title = getTitle().toString();
				Intent shareIntent;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String track = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							String details = track + " (";
							if (hasArtist) {
								details = details + artist;
								if (hasAlbum) {
									details = details + ", " + album;
								}
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										details = details + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										details = details + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									details = details + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							track = details + ")";
						}
						track_desc = track + " ";
						track_desc = track_desc + audioItem.uri;
					}
					title = track_desc;
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				String text = getString(R.string.listening_to, title);
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				return true;
			// The stop action is sent only while the service holds this playlist.
			case R.id.stop:
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes every item each time the menu is prepared. Unlike updateMenuItems, cancel is
	 * shown for queued downloads too, and every download item hides when downloadEnabled is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				// Example: playlist index 3, shown track 5, same playlist, so the item is visible.
				gotoCurrentTrackItem.setVisible(isSame && playlistIndex != -1 && playlistIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null
				&& item.isDownloadable()
				&& !audioCacheService.hasLocalFile(url);
			if (downloadItem != null) {
				boolean canDownload = isDownloadable && canDownload(url);
				downloadItem.setVisible(canDownload);
			}
			if (cancelDownloadItem != null) {
				boolean isDownloading = isDownloadable && isQueuedOrDownloading(url);
				cancelDownloadItem.setVisible(isDownloading);
			}
			if (deleteItem != null) {
				boolean hasCachedFile = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUrl());
				deleteItem.setVisible(hasCachedFile);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Saved under "Track" and read back in onCreate.
		bundle.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist, loads the saved or requested episode and reads the play mode, so
	 * preference changes apply on every return. It then binds both services if needed, registers
	 * the receivers and refreshes the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24872_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra(KEY_TRACK_INDEX, -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, with auto-create, not started; bindAudioService
		// starts it when playback is requested.
		if (!serviceConnected && !bindingRequested) {
			bindingRequested = true;

			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and bound as important, so it keeps running for downloads
		// after this screen unbinds.
		if (!cacheBound && !cacheBindingRequested) {
			cacheBindingRequested = true;
			Intent cacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24872_cache.dat");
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
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved before the reference is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Flags reset with the unbind, so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindingRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindingRequested = false;
			audioCacheService = null;
		}
		// Each receiver is nulled after unregistering so onStart registers a fresh one.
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
		// Cached views are dropped, which also ends the once-a-second updater on its next tick.
		statusText = null;
		seekBar = null;
	}
}
