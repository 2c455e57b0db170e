/*
 * Shows one episode from the shared podcast playlist and lets the user play, pause, stream,
 * download, delete, rewind or share it. In onStart it binds to AudioService for playback and to
 * AudioCacheService for stored positions and download status, and it registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so the service fields are null while the screen is stopped. currentTrack is the index
 * of the shown item, and most handlers compare that item's uri (getCurrentFilename) with the uri a
 * broadcast carries to decide whether the event concerns this screen. showTrack redraws the text,
 * status, seek bar and menus whenever the shown index changes.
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
 * Provides UI to play an Episode.
 */
public class Podcast24780_Episode extends AndromoActivity {
	/**
	 * Static, so every instance shares it. It gates the download and cancel entries in both the
	 * options menu (onPrepareOptionsMenu) and the context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One gate shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/** Whether the share menu item is shown */
	private boolean shareEnabled = true;

	/** Activity index, used for analytics */
	int episodeId = -1;
	/**
	 * The list of episodes shown here. It is taken from Podcast24780_PlaylistManager in onStart,
	 * onCreate or onNewIntent. onServiceConnected may swap it for the service's own Playlist
	 * object when both describe the same playlist, so the service and this screen can end up
	 * sharing one instance.
	 */
	private Playlist playlist;

	/**
	 * These are looked up in onCreateOptionsMenu and stay null until the menu exists, so every
	 * updater checks them for null before touching visibility.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/** localBroadcastManager is used for UI updates */
	private LocalBroadcastManager localBroadcastManager;

	/** downloadProgress bar */
	private ProgressBar downloadProgress;

	/** seekBar for current playing track */
	private SeekBar seekBar;

	/** currentTimeView is the current playing position */
	private TextView currentTimeView;

	/** totalTimeView is the total length of current track */
	private TextView totalTimeView;

	/** statusView is the place to print status */
	private TextView statusView;

	/** play button */
	private ImageButton playButton;

	/** pause button */
	private ImageButton pauseButton;

	/** buttons: area holding the play and pause buttons. Has a context menu. */
	private View buttonsView;


	/** index of the shown track */
	private int currentTrack = -1;

	/** Default play item. Read from Preferences in onStart. */
	private PlayMode playMode = PlayMode.STREAM;

	/** A uiHandler to update the screen. */
	private final Handler uiHandler = new Handler();

	/** currentTimeView is either visible or not in the blink timer */
	private boolean timeBlinkVisible;

	/** Default color for toolbar buttons */
	private int toolbarColor = ~0x20000000;

	/** playClickListener starts playback */
	private PlayClickListener playClickListener = new PlayClickListener();

	/** pauseClickListener pauses playback */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts playback with the preferred playMode. setPlayPauseVisible installs it on the play
	 * button and also on the buttons area whenever nothing is playing.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override public final void onClick(View v) {
			playTrack(playMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24780");
		}
	}

	/**
	 * Pauses playback. It is installed on the pause button, and on the buttons area while playing,
	 * so a tap anywhere in that area matches the visible button.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * audioServiceBinding is set as soon as bindService is requested, and audioServiceBound once
	 * the connection arrives. onStart checks both so it does not bind twice while a connection is
	 * pending, and onStop clears both.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;

	/**
	 * Only stored when applyThemeColors receives a colour other than white.
	 */
	private int layoutColor;

	private AudioService audioService;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceRef, whose get() may yield null. In that
			// case the method returns early, audioServiceBound stays false, and onStop will not
			// unbind this connection.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			if (audioService == null) {
				return;
			}

			audioServiceBound = true;

			// Draws the seek bar from the service's state first. It uses the service's duration
			// and position only when the service is on this playlist and track; otherwise it uses
			// the cached progress.
			bindSeekBar();

			// share the local playlist with the service
			if (playlist != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no tracks, it adopts this playlist. Player type 2 tags it as
				// this screen's playlist, and the STATE_CHANGED handler ignores any state change
				// that does not carry that type.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

				}
				else {
					// service has playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// service playlist is same as this
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.playbackState != PlaybackState.Preparing
							&& servicePlaylist.playbackState != PlaybackState.Playing
							&& servicePlaylist.playbackState != PlaybackState.Paused) {
						// service playlist is different than this, and service is not playing
						audioService.setPlaylist(playlist);
						// A different playlist only replaces the service's playlist when the
						// service is not preparing, playing or paused, so audio started from
						// another screen keeps running.
						audioService.playerType = 2;

					}
				}

				// Rebuilds the options menu so the goto-current and cache entries reflect the
				// newly connected service.
				supportInvalidateOptionsMenu();

				// If the service is paused on this exact item, update the blink state.
				if (audioService != null) {
					// When the service is paused on the shown item, the time text stops blinking
					// and stays steady, matching the Paused branch of the state receiver.
					if (playlist.getCurrentIndex() == currentTrack
							&& audioService.state == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
				// Returns so the branch below, which only applies when this screen had no
				// playlist, does not run.
				return;
			}

			// if playlist is null, check if there is already a playlist in the service
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no local playlist, the screen adopts the service's playlist if it is non-empty
			// and carries player type 2.
			if (servicePlaylist != null && servicePlaylist.size() > 0) {

				// check if playlist is same as this podcast
				if (audioService.getPlayerType() == 2) {
					String p2name = Podcast24780_Episode.this.getClass().getName();

					// The service playlist belongs to this screen when its activityClassName
					// equals this class name, or when its id appears inside this class name.
					if (p2name.equals(servicePlaylist.activityClassName)
							|| p2name.contains(servicePlaylist.id)) {

						playlist = servicePlaylist;

						// Shows whatever track the service's playlist marks as current.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}

		}

		// The service was lost unexpectedly. The flags are reset so the next onStart binds again.
		@Override public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private boolean audioCacheBound;
	private boolean audioCacheBinding;

	private AudioCacheService audioCacheService;

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			// The bound flag is set before the null check, so onStop will unbind this connection
			// even if the reference came back null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				// Selects the shared cache file and merges the per-podcast file into it. onStart
				// repeats this pair when the service is already bound on restart.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24780_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);

					if (item != null) {
						updateCacheStatus(item.uri);

						// If the audio service is playing this track, keep the position set by the audio
						// service and don't reset position from cache
						boolean audioServicePlayed = false;
						// If the audio service is on this playlist and on the shown index, its
						// live position is kept. Otherwise the position stored in the cache is
						// shown.
						if (audioService != null) {
							audioServicePlayed =
									playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
						}

						if (!audioServicePlayed) {
							updateProgress(item.uri);
						}
					}
					// The cache service is now available, so the download, cancel and delete menu
					// entries can be computed.
					updateCacheMenuItems();
				}
			}
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/** blinkTimer */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each run flips the current-time text between visible and invisible. timeBlinkVisible
		// holds the visibility to apply on the next run.
		@Override public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/** FileDownloaderReceiver gets download broadcasts for UI updates */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Handles the downloader's PROGRESS, CANCELLED and ERROR actions for the shown track only.
		 * The DOWNLOADED action it is also registered for matches no branch here; completion is
		 * handled by AudioCacheServiceReceiver instead.
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String downloadFrom =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A missing or empty uri is rejected before the comparison, so only progress for
				// the shown item's uri updates this screen.
				if (downloadFrom == null || downloadFrom.length() <= 0 || !downloadFrom
						.equals(
								getCurrentFilename())) {
					return;
				}

				long bytesCopied = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES",
						0);

				long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
				// When the total size is known, the screen shows "x of y" text and a progress bar.
				// Otherwise it shows only the byte count and leaves the bar untouched.
				if (totalBytes > 0) {
					// bytes downloaded / total bytes
					setStatusMessage(
							TimeFormatter.formatProgress(context, bytesCopied, totalBytes, context
									.getString(R.string.downloading_x_of_y_bytesize)));
					// Both counts go through the same conversion, so the bar's maximum and
					// progress stay in proportion.
					int countKb = TimeFormatter.toProgressUnits(bytesCopied);
					int totalKb = TimeFormatter.toProgressUnits(totalBytes);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(totalKb);
						downloadProgress.setProgress(countKb);
						// The bar hides itself once the count reaches the total. For example, 400
						// of 1000 units stays visible, while 1000 of 1000 is gone.
						downloadProgress.setVisibility(countKb < totalKb ? View.VISIBLE : View.GONE);
					}
				}
				else {
					// bytes only
					setStatusMessage(
							TimeFormatter.formatProgress(context, bytesCopied, context
									.getString(R.string.downloading_x_bytesize)));
				}

				// A download in progress changes which of download, cancel and delete should be
				// offered.
				updateCacheMenuItems();

			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String downloadFrom = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom
						.equals(
								getCurrentFilename())) {

					// The download was cancelled, so the status is set to cancelled and the
					// progress bar is hidden.
					setStatusText(CacheStatus.CANCELLED);

					hideDownloadProgress();

					updateCacheMenuItems();
				}

			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {

				String downloadFrom =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadFrom == null || downloadFrom.length() <= 0 || !downloadFrom
						.equals(
								getCurrentFilename())) {
					return;
				}

				String errorMessage =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// A message from the downloader is shown verbatim inside the error_message
				// template. Without one, the generic ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(
							context.getString(R.string.error_message, errorMessage));
				}
				else {
					setStatusText(CacheStatus.ERROR);
				}

				hideDownloadProgress();

				updateCacheMenuItems();
			}
		}
	}

	private FileDownloaderReceiver fileDownloaderReceiver;

	/** AudioServiceReceiver receives broadcasts from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Mirrors AudioService broadcasts onto this screen: play/pause buttons, blink, seek bar,
		 * status text and track changes.
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int player = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// If the state changed event is not for the current playlist and current track ...
				if (player != 2 || playlist == null || audioItem == null
						|| playlist.getCurrentIndex() != currentTrack || !audioItem
								.isSameAs(playlist.getCurrentItem())) {

					// Any state change for another player type, another track or another item puts
					// this screen back at 0:00, shows the play button and blinks the time, because
					// the shown track is not what is playing.
					resetProgress();
					setPlayPauseVisible(false);
					startBlink();
					return;
				}

				// The STATE extra must name a PlaybackState constant; valueOf throws
				// IllegalArgumentException for any other string.
				boolean isPlaying = PlaybackState.valueOf(state) == PlaybackState.Playing;
				// Change the Play or Pause button
				setPlayPauseVisible(isPlaying);

				CacheStatus status;

				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					bindSeekBar();
					startBlink();
					// While playing, a stored cache status such as DOWNLOADED takes precedence
					// over the plain PLAYING label; see resolveCacheStatus.
					status = resolveCacheStatus(getCurrentFilename(), CacheStatus.PLAYING);

				}
				else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
					stopBlink();
					// A paused track shows a steady, non-blinking time.
					status = CacheStatus.PAUSED;

				}
				else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
					resetProgress();
					startBlink();
					// Stopped resets the bar to 0:00 and falls back to the STOPPED status when the
					// cache has none. setStatusText blanks the text for STOPPED.
					status = resolveCacheStatus(getCurrentFilename(), CacheStatus.STOPPED);

				}
				else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
					startBlink();

					// Put up a status buffering message if not downloaded
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null && item.isRemote()
								&& (audioCacheService == null || !audioCacheService
										.hasLocalFile(item.uri))) {

							// The buffering text appears only for a remote item with no local
							// copy, or when the cache service is unavailable to say otherwise.
							setStatusMessage(getString(R.string.buffering));
						}
					}
					// Returns early so the buffering text is not overwritten by setStatusText
					// below.
					return;
				}
				else {
					// States other than the four above leave the screen unchanged.
					return;
				}

				setStatusText(status);

				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					// Only a transition to Playing can make the goto-current entry change, so it
					// is rechecked only then.
					updateGotoCurrentVisibility();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

				String audioFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Position updates for any file other than the shown one are ignored.
				if (!isCurrentTrack(audioFilename)) {
					return;
				}

				int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					// Positions share the seek bar's unit. showTrack sets the bar's max to
					// duration * 1000, so a 60-second track spans 0 to 60000.
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}

				if (audioCacheService != null) {
					// Saving each position into the cache lets updateProgress and bindSeekBar
					// restore it the next time this track is shown.
					audioCacheService.setProgress(audioFilename, position);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track only while the service plays this
				// playlist and the index really changed.
				if (trackIndex != currentTrack && isPlayingThisPlaylist()) { showTrack(trackIndex); }
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {

				// A playback error is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/** AudioCacheServiceReceiver receives broadcasts when the audio cache changes */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String audioFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (audioFilename != null && (audioFilename.equals("audio_cache.dat") || audioFilename
						.equals("Podcast24780_cache.dat"))) {

					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String downloadFrom =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom
						.equals(
								getCurrentFilename())) {
					updateCacheMenuItems();
				}

			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {

				String downloadFrom =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom
						.equals(
								getCurrentFilename())) {

					// The shown file is now fully cached: the progress bar is hidden, the menu is
					// refreshed and the status shows as downloaded.
					hideDownloadProgress();

					updateCacheMenuItems();

					setStatusText(CacheStatus.DOWNLOADED);

					// Update the cache position and status
					if (downloadFrom != null) {
						int position = -1;
						CacheStatus status = CacheStatus.DOWNLOADED;
						if (audioCacheService != null && playlist != null) {
							// If the service is playing this exact track, its live position is
							// saved together with the DOWNLOADED status. Otherwise position stays
							// -1 and only the status is stored.
							if (isPlayingCurrentTrack()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setProgressWithStatus(downloadFrom, position, status);
							}
							else {
								audioCacheService.setStatus(downloadFrom, status);
							}
						}
					}
				}

			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String downloadFrom =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom
						.equals(
								getCurrentFilename())) {
					// Display a deleted status and then revert after 4.5 seconds
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							@Override public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									}
									else {
										if (audioCacheService != null) {
											setStatusText(
													audioCacheService.getStatus(getCurrentFilename()));
										}
									}
								}
								else {
									if (audioCacheService != null) {
										setStatusText(
												audioCacheService.getStatus(getCurrentFilename()));
									}
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					// The toast confirms the deletion while the status line shows the temporary
					// deleted text.
					Toast.makeText(Podcast24780_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String downloadFrom =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom
						.equals(
								getCurrentFilename())) {

					setStatusText(CacheStatus.CANCELLED);

					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {

				String downloadFrom =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom
						.equals(
								getCurrentFilename())) {

					String errorMessage =
							intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(
								context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheStatus.ERROR);
					}

					updateCacheMenuItems();
				}

			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String downloadFrom =
						intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom
						.equals(
								getCurrentFilename())) {

					// The STATUS extra must name a CacheStatus constant, because valueOf throws
					// otherwise. A missing extra is skipped.
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusString != null) {
						CacheStatus status = CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Returns the cache's stored status for the file unless it is NONE or the cache service is
	 * unbound. For example, stored DOWNLOADED with fallback PLAYING gives DOWNLOADED, and stored
	 * NONE gives PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String filename, CacheStatus fallback) {
		CacheStatus status = (audioCacheService != null) ?
				audioCacheService.getStatus(filename) : CacheStatus.NONE;
		return (status != CacheStatus.NONE) ? status : fallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class onCreate is expected to set the content layout (see setContentLayout), so
		// the views below can be found after it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24780_activity_title);

		// Replace the music_controls ViewStub with the episode_controls layout, if possible.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is swapped to inflate the episode controls. With NO_ID, the inflated root
			// keeps the id from its own layout instead of taking one from the stub.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) { stub.setVisibility(View.GONE); }
		}

		// Each view is registered for a context menu, so a long press on play, pause or the
		// buttons area opens onCreateContextMenu.
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			registerForContextMenu(playButton);
		}

		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
		if (buttonsView != null) { registerForContextMenu(buttonsView); }

		// The activity index is looked up once. showTrack uses it to name the analytics category.
		if (episodeId == -1) {
			episodeId = AppUtils.getActivityIndex(this,
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780");
		}

		// Only the index is restored here. onStart loads the playlist and calls showTrack for any
		// currentTrack other than -1.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) { showTrack(currentTrack); }
		}

		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {

				int track = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast24780_PlaylistManager.getCurrentPlaylist();

				showTrack(track);
			}
		}

		// ADS
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing white asks applyToolbarColor to take the colour from the toolbar theme.
		applyToolbarColor(Color.WHITE);
	}

	/** Apply color scheme */
	@Override
	protected final void applyThemeColors(int layoutColor, int baseColor) {
		// Apply the layout color
		if (layoutColor != Color.WHITE) {
			// White means no layout colour was supplied, so the backgrounds stay as they are. Any
			// other colour is stored and painted on the controls and header.
			this.layoutColor = layoutColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) { musicControls.setBackgroundColor(this.layoutColor); }

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) { episodeHeader.setBackgroundColor(this.layoutColor); }
		}

		// The base colour always goes to applyToolbarColor, which also treats white as "use the
		// theme".
		applyToolbarColor(baseColor);
	}

	/** Apply color to toolbar buttons */
	private void applyToolbarColor(int toolbarColor) {

		// WHITE (-1) means no color was given, so take it from the toolbar theme
		if (toolbarColor == Color.WHITE) {
			// A zero result means the theme sets no toolbar theme. In that case the previous
			// toolbarColor, initially the field's default, is kept.
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.toolbarColor = toolbarColor;
			}
		}
		else {
			this.toolbarColor = toolbarColor;
		}

		// Tint the play and pause icons
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		// SRC_IN replaces the icon's colour while keeping its shape.
		if (playIcon != null) { playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN); }
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) { pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN); }

		// Put the toolbar color on the texts
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) { currentTime.setTextColor(this.toolbarColor); }

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) { statusTextView.setTextColor(this.toolbarColor); }

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) { totalTime.setTextColor(this.toolbarColor); }

		TextView trackNumber = (TextView) findViewById(R.id.track_text);
		if (trackNumber != null) { trackNumber.setTextColor(this.toolbarColor); }

		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) { date.setTextColor(this.toolbarColor); }
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24780_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows them for this activity.
		return adGate.isAllowed(this, "none");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The cache menu items are kept in fields so the updater methods can toggle them without
		// waiting for onPrepareOptionsMenu.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Menus
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item is pinned to the action bar with a share icon. Otherwise
		// it is removed from the menu.
		if (shareEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The base class finishes menu creation with the same inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// gotoCurrentItem menu item
		if (gotoCurrentItem != null) {
			// The goto-current entry is shown only when the service holds this playlist, the
			// playlist has a current index, and that index is not the shown one. For example,
			// showing track 2 while track 5 plays makes it visible.
			if (playlist == null || audioService == null) {
				gotoCurrentItem.setVisible(false);
			}
			else {
				boolean isplaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int playerTrack = playlist.getCurrentIndex();
				gotoCurrentItem
						.setVisible(isplaying && playerTrack != -1 && playerTrack != currentTrack);
			}
		}

		// Download menu items
		if (!downloadEnabled || audioCacheService == null || playlist == null) {

			// Without downloads enabled, a bound cache or a playlist, none of download, cancel or
			// delete makes sense, so all three are hidden.
			if (downloadItem != null) { downloadItem.setVisible(false); }
			if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
			if (deleteItem != null) { deleteItem.setVisible(false); }

		}
		else {

			String fromUri = getCurrentFilename();

			AudioItem currentItem = playlist.getItem(currentTrack);
			// Only a remote item that has no local copy yet can be downloaded or cancelled.
			boolean isDownloadable =
					(currentItem != null) && currentItem.isRemote() && !audioCacheService
							.hasLocalFile(fromUri);

			if (downloadItem != null) {
				// Download is offered only when the cached status is not QUEUED, DOWNLOADING,
				// DOWNLOADED or PLAYING.
				downloadItem.setVisible(isDownloadable && isDownloadable(fromUri));
			}
			if (cancelDownloadItem != null) {
				// Cancel is offered while the item is queued or downloading.
				cancelDownloadItem.setVisible(
						isDownloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				// Delete appears for remote items that already have a local file.
				deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && audioCacheService.hasLocalFile(
						getCurrentFilename()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.cancel_download:
				if (audioCacheService != null) {
					// Cancelling needs a bound cache service. When it is unbound, nothing happens.
					audioCacheService.cancelDownload(getCurrentFilename());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFilename());
				}
				else {
					// Start the cache service and have it delete the file
					Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
					startService(deleteIntent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null) {
					// The fallback intent below carries AUTOPLAY false, matching the false passed
					// on this direct call.
					audioCacheService.startDownload(getCurrentFilename(), false);
				}
				else {
					// Start the cache service and have it queue up the download
					Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case R.id.goto_current_track: {
				int messageId;
				if (playlist != null) {
					// A playlist with a current index jumps the screen to it. Otherwise a toast
					// explains why nothing changed.
					int playerTrack = playlist.getCurrentIndex();
					if (playerTrack != -1) {
						showTrack(playerTrack);
						return true;
					}
					messageId = R.string.no_current_track;
				}
				else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.preferences:
				// Preferences and share break out of the switch and reach startActivity at the
				// end; every other case returns directly.
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.rewind:
				if (isPlayingThisPlaylist()) {
					// Rewinds the service's track to 0 and stores 0 in the cache. The bar is reset
					// only if the shown track is the one playing.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) { audioCacheService.setProgress(audioItem.uri, 0); }
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;

			case R.id.share: {
				// Without a playlist, the share text falls back to the activity title.
				String shareText = "";
				String listeningTo = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						String title = currentItem.title;
						String author = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// Add the details in parentheses after the title
						if (hasAuthor || hasAlbum || hasDate) {
							String details = title + " (";
							if (hasAuthor) {
								details = details + author;
								if (hasAlbum) {
									details = details + ", " + album;
								}
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date parsed = DateParser.parse(date);
								if (parsed != null) {
									details = details + DateUtils.formatDateTime(this, parsed.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = details + ")";
						}
						// The item's uri follows the title, so the shared text links to the
						// episode.
						shareText = title + " " + currentItem.uri;
					}
					listeningTo = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The final text goes through the listening_to string template.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
				break;
			}

			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					// Stop is sent only when the service plays this playlist, so audio from
					// another screen is not stopped.
					startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

			// Ids 11 to 19 match the ones added in onCreateContextMenu. Cases that break out of
			// the switch fall through to the play analytics event.
			case 11: // download and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(currentTrack);
					if (trackItem != null) {

						// Generate a unique requestCode to use as an ID for autoplay pendingIntent
						int requestCode = RequestCodes.next();

						// Set up the pendingIntent to resume track to autoplay
						PendingIntent autoplayPendingIntent =
								Podcast24780.createPlayPendingIntent(this, playlist,
										currentTrack, trackItem.title, requestCode);

						// Let the audio cache service handle the download and playback.
						if (audioCacheService != null) {
							// The cache service downloads the file and fires the PendingIntent to
							// start playback. The fallback intent carries the same PendingIntent
							// as an extra.
							audioCacheService.startDownloadWithAutoplay(getCurrentFilename(), false, true,
									autoplayPendingIntent);
						}
						else {
							// Start the cache service and have it queue up the download
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
									autoplayPendingIntent);

							startService(intent);
						}
						// Break logs a play event. With no playlist or item, the method returns
						// without logging.
						break;
					}
				}
				return true;

			case 12: // download
				// Let the audio cache service handle the download.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFilename(), false);
				}
				else {
					// Start the cache service and have it queue up the download
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFilename());
				}
				return true;

			case 14: // stream
				// Stream ignores the preferred play mode and always asks for streaming.
				playTrack(PlayMode.STREAM);
				break;

			case 15: // play
				playTrack(playMode);
				break;

			case 16: // pause
				// Pause only acts when the service is playing the shown track.
				if (isPlayingCurrentTrack()) { pausePlayback(); }
				return true;

			case 17: // stop
				// Stop the service
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;

			case 18: // rewind
				// Same rewind logic as the options menu: seek the service to 0, store 0, and reset
				// the bar only for the playing track.
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) { audioCacheService.setProgress(audioItem.uri, 0); }
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;

			case 19: // delete
				// Delete follows the same path as the options menu, starting the cache service
				// with a DELETE action when it is unbound.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFilename());
				}
				else {
					// Start the cache service and have it delete the file
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// * Episode Play
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24780");

		return true;
	}

	/** Add a menu item */
	private static void addMenuItem(ContextMenu menu, int id, int stringResource) {

		// Check that menu item is not already there
		MenuItem existing = menu.findItem(id);
		// Adds an item only if its id is not already in the menu, so items already present are not
		// duplicated.
		if (existing == null) { menu.add(Menu.NONE, id, Menu.NONE, stringResource); }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Only the header is set unless both the cache service and a playlist are present.
		if (menu == null) { return; }

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {

			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean isDownloadable =
					(currentItem != null) && currentItem.isRemote() && !audioCacheService
							.hasLocalFile(getCurrentFilename());

			// A remote item without a local copy gets the download, cancel and stream entries. A
			// local or already cached item gets play instead.
			if (isDownloadable)
			{
				// Download and download-and-play need downloads enabled and a status outside
				// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
				if (downloadEnabled && isDownloadable(getCurrentFilename())) {

					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);

					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFilename())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered unless cache status is
				// STREAMING, DOWNLOADING, DOWNLOADED, PLAYING, or PAUSED
				boolean isLoadable = false;
				String fromUri = getCurrentFilename();
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(fromUri);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					if (status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED) {
						isLoadable = true;
					}
				}

				if (isLoadable) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				// Add a pause menu item if this track is playing
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				// Add a stop menu item if we're playing now and not stopped
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}

			}
			else
			{
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				}
				else {

					// Add a play menu item if not playing something
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}

					// Add a pause menu item if this track is playing
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					// Add a stop menu item if we're playing now and not stopped
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}

				}
			}

			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			// Add a delete item if local file exists
			if (audioCacheService.hasLocalFile(getCurrentFilename())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/** Save our own state */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the index is saved. The playlist is fetched again from the playlist manager in
		// onStart.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Called when the activity becomes visible. */
	@Override
	public void onStart() {
		super.onStart();

		// The playlist is loaded on the first start. Later starts keep the one already held, which
		// may be the service's.
		if (playlist == null) { playlist = Podcast24780_PlaylistManager.getCurrentPlaylist(); }

		if (playlist != null) {
			// A known index is redrawn. Otherwise the TRACK_INDEX extra chooses the track, and -1
			// leaves the screen blank.
			if (currentTrack != -1) {
				showTrack(currentTrack);

			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) { showTrack(track); }
				}
			}
		}

		// Refresh the default play item from preferences
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the Audio Service. The specific instance of Audio Service bound to is known in
		// audioServiceConnection.onServiceConnected() when passed the binder
		if (!audioServiceBound && !audioServiceBinding) {
			// Marks the bind as pending so a second onStart before the connection arrives does not
			// bind again.
			audioServiceBinding = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 is attached to the start intent, the same tag used when this screen
			// hands its playlist to the service.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind to the Audio Cache Service. The specific instance is known in
		// audioCacheConnection.onServiceConnected() when passed the binder
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_ADJUST_WITH_ACTIVITY lets its priority follow this activity's
			// visibility.
			startService(intent);
			bindService(intent, audioCacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else {
			// if the cache service is already bound, reload the caches
			if (audioCacheBound && audioCacheService != null) {
				// If already bound, the caches are reloaded, just as the connection callback does
				// on the first bind.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24780_cache.dat");
			}
		}

		// Register for audio service broadcasts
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

		// Register for file downloader broadcasts
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// Register for audio cache broadcasts
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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

		// Redraws the seek bar for the shown track. If the service is not yet connected, this
		// finds the view and leaves it unchanged.
		bindSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/** Save cache and release services when user leaves activity */
	@Override
	public void onStop() {
		super.onStop();

		// Save the cache
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind from the Audio Service
		if (audioServiceBound) {
			// Flags and the reference are cleared after unbinding, so the next onStart binds
			// again.
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		// Unbind from the Audio Cache Service
		if (audioCacheBound) {
			unbindService(audioCacheConnection);

			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			// Receivers are unregistered so broadcasts no longer reach a stopped screen.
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

		// The cached views are dropped so they are looked up again. A null seekBar also makes
		// seekUpdater return without rescheduling, which ends its one-second loop.
		this.statusView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped before teardown so its runnable stops touching the time view.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stores the new intent so later getIntent calls (for example in onStart) see its
			// TRACK_INDEX.
			setIntent(intent);

			// If there is a playlist, use it
			Playlist newPlaylist = Podcast24780_PlaylistManager.getCurrentPlaylist();
			// The manager's current playlist replaces the held one only when it exists.
			if (newPlaylist != null) { this.playlist = newPlaylist; }

			// Get the track index extra and show that track
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) { showTrack(trackIndex); }
		}
	}

	/** Start the audio service with the intent and bind to it if not bound yet */
	private void startAudioService(Intent intent) {
		// The service is started, not only bound, so playback survives unbinding in onStop. If a
		// connection exists, bindSeekBar restarts the position updates; otherwise binding is
		// requested.
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		bindSeekBar();
	}

	/** Play the current track, streaming, from the local file or by downloading it first */
	private void playTrack(PlayMode mode) {
		// Chooses how to play the shown item. Local files and assets play directly. Remote
		// non-live items play from cache if downloaded, or stream in STREAM mode, or otherwise
		// download first.
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent, so its TRACK_INDEX refers
				// to the same list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {

							// Play the downloaded file
							if (audioCacheService.hasLocalFile(item.uri)) {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								// Playback resumes from the bar's current position, and the same
								// position is stored in the cache so both agree.
								int seekPosition = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								// Shows STREAMING only if the service is already on this uri and
								// streaming; otherwise PLAYING.
								setStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
										&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
								startAudioService(intent);
								return;
							}

							// Stream the file
							if (mode == PlayMode.STREAM) {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								// Shows PLAYING if the service is already playing this uri from a
								// local file; otherwise STREAMING.
								setStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
								startAudioService(intent);
								return;
							}

							// Download the file first
							if (isDownloadable(item.uri)) {
								String fromUri = item.uri;
								if (fromUri != null && fromUri.length() > 0) {
									// The download needs external storage. Without it a toast is
									// shown and nothing is queued.
									if (StorageUtils.isExternalStorageAvailable()) {
										// The current bar position is stored first, so playback
										// after the download can start from there.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.startDownload(fromUri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else {
							// A remote item cannot be played without the cache service, so the
							// user is told instead.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					// Play the local file or resource
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					setStatusText(CacheStatus.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/** Set up to show new track */
	private void showTrack(int trackIndex) {
		// Without a playlist there is nothing to show. An index with no item leaves the screen and
		// currentTrack unchanged.
		if (playlist == null) {
			return;
		}

		AudioItem currentItem = playlist.getItem(trackIndex);

		if (currentItem != null) {

			// 1. Get data for track
			this.currentTrack = trackIndex;
			String audioTitle = currentItem.title;
			String audioDescription = currentItem.description;

			String audioDate = "";
			if (currentItem.date != null && currentItem.date.length() > 0) {
				Date date = DateParser.parse(currentItem.date);
				Date now = new Date();
				if (date != null) {
					// Parsed dates show relative to now at minute resolution. A date that cannot
					// be parsed is shown as given.
					audioDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else {
					audioDate = currentItem.date;
				}
			}

			// 2. Show track index, max tracks, title and description
			TextView titleView = (TextView) findViewById(R.id.title_text);
			if (titleView != null) { titleView.setText(audioTitle); }

			TextView trackView = (TextView) findViewById(R.id.track_text);
			if (currentTrack != -1 && playlist != null) {
				// The track label is one-based. For example, index 0 in a 10-item list shows the
				// values 1 and 10.
				String numberString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
				if (trackView != null) {
					trackView.setText(numberString);
					trackView.setVisibility(View.VISIBLE);
				}
			}
			else if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}

			// * Show date of episode
			TextView dateView = (TextView) findViewById(R.id.date_text);
			if (audioDate != null && audioDate.length() > 0) {
				if (dateView != null) {
					dateView.setText(audioDate);
					dateView.setVisibility(View.VISIBLE);
				}
			}
			else if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}

			// * Show description
			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			if (descriptionView != null) {
				// A null description shows the no_description text instead of an empty view.
				descriptionView.setText((audioDescription == null)
						? getString(R.string.no_description) : audioDescription);
			}

			// * Artist goes under textView artist_heading, view artist_line and textView artist_text
			String audioArtist = "";
			TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) findViewById(R.id.artist_text);

			if (audioArtist.length() > 0) {
				if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
				if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
				if (artistTextView != null) {
					artistTextView.setText(audioArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
				if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
				if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
			}

			// 3. Show the cache status
			String fromUri = currentItem.uri;
			// Status comes from the cache service, and is left as it was if that service is
			// unbound.
			updateCacheStatus(fromUri);

			// Hide the download progress unless this track is downloading
			CacheStatus status = getCacheStatus(fromUri);
			// The progress bar stays only when the shown track is the one downloading.
			if (status != CacheStatus.DOWNLOADING) {
				hideDownloadProgress();
			}

			// 4. Maybe set total time on seek bar
			int duration = currentItem.duration;
			// Duration is in seconds, while the bar counts in thousandths. For example, 1800
			// seconds gives a max of 1800000. A zero or unknown duration leaves the total time and
			// max as they were.
			if (duration > 0) {
				setTimeTotal(TimeFormatter.formatSeconds(duration));
				if (getSeekBar() != null) { seekBar.setMax(duration * 1000); }
			}
			// 5. Show the progress stored in the cache
			updateProgress(fromUri);

			// 6. Maybe show or hide goto current track
			updateGotoCurrentVisibility();

			// 7. Maybe show or hide download item
			updateCacheMenuItems();

			// 8. Show play or pause, visibility needs set for current track
			updatePlaybackUi();

			// * Episode Show Track
			Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track",
					audioTitle);
		}
	}

	/** Show the cache status in the status text */
	private void setStatusText(CacheStatus status) {

		// The status view is looked up lazily and again after onStop clears it.
		if (statusView == null) { statusView = (TextView) findViewById(R.id.status_text); }
		if (statusView != null) {

			// STOPPED and READY show an empty status line; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) {

		if (statusView == null) { statusView = (TextView) findViewById(R.id.status_text); }
		if (statusView != null) {

			statusView.setText(message);
		}
	}

	/** Show the stored cache status */
	private void updateCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fromUri));
		}
	}

	/** Update progress from the AudioCache stored progress for this file */
	private void updateProgress(String fromUri) {
		if (audioCacheService != null) {

			// A stored position of 0 or less resets the bar and time to 0:00.
			int position = audioCacheService.getProgress(fromUri);
			// A stored position of 0 or less resets the bar to the start.
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else {
				resetProgress();
			}
		}
	}

	/** Set time field at end of seek bar */
	private void setTimeTotal(String timeString) {
		// The text views are looked up on first use and then kept.
		if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
		if (totalTimeView != null) { totalTimeView.setText(timeString); }
	}

	/** Set current time field shown under seek bar */
	private void setTimeCurrent(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) { currentTimeView.setText(timeString); }
	}

	/** Get the seek bar, or null if it is not in the layout */
	private SeekBar getSeekBar() {
		if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
		return seekBar;
	}

	/** Check if audio service is playing this playlist */
	private boolean isPlayingThisPlaylist() {
		// True when the service holds a playlist that isSamePlaylist considers equal to this one,
		// whatever track it is on.
		return audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist());
	}

	/** check if this page shows the current player track */
	private boolean isCurrentTrackIndex() {
		// Compares the playlist's own current index with the shown index. It does not consult the
		// service's trackIndex.
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/** Check if audio service is playing the current track of this playlist */
	private boolean isPlayingCurrentTrack() {
		// Stricter than isPlayingThisPlaylist: the service must also be on the shown index.
		return audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
	}

	/** Check if the file is the one of the shown track */
	private boolean isCurrentTrack(String fromUri) {
		// Missing or empty uris never match the shown track.
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename());
	}

	/** Pause the player */
	private void pausePlayback() {
		// Uses the same check as isPlayingCurrentTrack. The cache is marked PAUSED before the
		// PAUSE intent is sent, so the stored status changes without waiting for the service
		// broadcast.
		if (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {

			// Set the cache to Paused
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFilename(),
						CacheStatus.PAUSED);
			}

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	/** get the seek position, or 0 if there is no seek bar */
	private int getSeekPosition() {
		int seekPosition = 0;
		// Reads the bar's position, or 0 when the layout has no seek bar.
		if (getSeekBar() != null) { seekPosition = seekBar.getProgress(); }
		return seekPosition;
	}

	/** Return NONE if not known */
	private CacheStatus getCacheStatus(String fromUri) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			// Returns NONE when the cache service is unbound.
			status = audioCacheService.getStatus(fromUri);
		}
		return status;
	}

	/** Check if the cache item is downloadable now, that is not already queued, downloading or downloaded */
	private boolean isDownloadable(String fromUri) {
		boolean result = false;
		if (audioCacheService != null) {
			// Anything other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING counts as
			// downloadable. With no cache service the result is false.
			CacheStatus status = audioCacheService.getStatus(fromUri);
			// If already queued or downloading then it's not downloadable
			// If it's downloaded or playing, don't even show the download menu item
			if (status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING) {
				result = true;
			}
		}

		return result;
	}

	/** Check if the cache item is downloading */
	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		// DOWNLOADING only. Unlike isQueuedOrDownloading, a queued item does not count.
		return audioCacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING;
	}

	/** Check if the cache item is queued or downloading. In this case we support Cancel */
	private boolean isQueuedOrDownloading(String fromUri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fromUri);
			// Used wherever a cancel entry is offered.
			if (status == CacheStatus.QUEUED
					|| status == CacheStatus.DOWNLOADING) {
				result = true;
			}
		}

		return result;
	}

	/** Get the current filename, or an empty string */
	private String getCurrentFilename() {
		// Returns an empty string when there is no playlist or no item at the shown index.
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) { result = item.uri; }
		}

		return result;
	}

	/** Hide download progress bar */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) { downloadProgress.setVisibility(View.GONE); }
	}

	/** Show the Menu Go To Currently Playing Track only if the service plays another track of this playlist */
	private void updateGotoCurrentVisibility() {
		if (gotoCurrentItem != null) {
			// The menu is invalidated only when visibility actually changes, which avoids
			// rebuilding it on every call.
			boolean previouslyVisible = gotoCurrentItem.isVisible();
			boolean newVisible =
					(audioService != null && currentTrack != -1 && isPlayingThisPlaylist() && !isCurrentTrackIndex());
			if (previouslyVisible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/** Set the cache menu items */
	private void updateCacheMenuItems() {
		// Applies the same rules as onPrepareOptionsMenu, except that cancel uses isDownloading.
		// The menu is invalidated once at the end if any item changed.
		boolean invalidateOptionsMenu = false;
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFilename();
			AudioItem audioItem = playlist.getItem(currentTrack);
			boolean isDownloadable = (audioItem != null) && audioItem.isRemote()
					&& !audioCacheService
					.hasLocalFile(fromUri);

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				// Download needs a remote item with no local file and a status outside QUEUED,
				// DOWNLOADING, DOWNLOADED and PLAYING.
				boolean newVisible =
						isDownloadable && isDownloadable(
								fromUri);
				if (wasVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean newVisible =
						isDownloadable && isDownloading(fromUri);
				if (wasVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean newVisible = (audioItem != null) && audioItem.isRemote() && audioCacheService
						.hasLocalFile(getCurrentFilename());
				if (wasVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
		}
		else {
			// Without a cache service or playlist, any visible cache item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
		}

		if (invalidateOptionsMenu) { supportInvalidateOptionsMenu(); }
	}

	/** Update user interface playback controls and status */
	private void updatePlaybackUi() {
		// Reads the state straight from the service, following the same branches as the
		// STATE_CHANGED handler. It does nothing while the service is unbound.
		if (audioService != null) {
			setPlayPauseVisible(audioService.isPlaying());

			PlaybackState state = audioService.getState();

			CacheStatus status;

			if (state == PlaybackState.Playing) {
				bindSeekBar();
				startBlink();
				status = resolveCacheStatus(getCurrentFilename(), CacheStatus.PLAYING);
			}
			else if (state == PlaybackState.Paused) {
				stopBlink();
				status = CacheStatus.PAUSED;
			}
			else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				status = resolveCacheStatus(getCurrentFilename(), CacheStatus.STOPPED);
			}
			else if (state == PlaybackState.Preparing) {
				startBlink();
				// Put up a status buffering message if not downloaded
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null && item.isRemote() && (audioCacheService == null
							|| !audioCacheService.hasLocalFile(item.uri))) {
						// As in the receiver, buffering is shown only for a remote item with no
						// local copy, and the early return keeps that text.
						setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			}
			else {
				return;
			}

			setStatusText(status);
		}
	}

	/** Reset the current progress to 0 position. */
	private void resetProgress() {
		// The bar is looked up if needed. The time text resets even when the layout has no bar.
		if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
		if (seekBar != null) { seekBar.setProgress(0); }
		setTimeCurrent("0:00");
	}

	/**
	 * Set up the seek bar from the audio service, or from the cache if the service is not playing
	 * this track.
	 */
	private void bindSeekBar() {
		// The bar is looked up on every call. bindSeekBar needs both the bar and a connected
		// service to do anything.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			boolean audioServicePlayed = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == currentTrack) {
				audioServicePlayed = true;
			}

			// Live values are used only if the service has prepared media and is on this playlist
			// and index. Otherwise the cached progress is shown.
			if (audioService.isPrepared() && audioServicePlayed) {
				// The max comes from the service here, replacing the duration * 1000 value set by
				// showTrack.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				String currentTimeString = "0:00";
				if (position > 0) {
					seekBar.setProgress(position);
					currentTimeString = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
				}
				setTimeCurrent(currentTimeString);

				currentTimeString = "0:00";
				int duration = audioService.getDuration();
				if (duration > 0) {
					currentTimeString = TimeFormatter.format(duration);
				}
				setTimeTotal(currentTimeString);

				// Starts the one-second seekUpdater loop while the service is playing.
				if (audioService.isPlaying()) { seekBar.postDelayed(seekUpdater, 1000); }
			}
			else {
				// Audio service is not playing this podcast
				AudioItem item = null;
				if (playlist != null) { item = playlist.getItem(currentTrack); }

				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					String currentTimeString = "0:00";

					if (progress > 0) {
						seekBar.setProgress(progress);
						currentTimeString = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(0);
					}
					setTimeCurrent(currentTimeString);
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces any earlier one each time this runs.
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			// The pause button shows only when the service plays this exact track.
			setPlayPauseVisible(audioService.isPlaying()
					&& audioServicePlayed);
		}
	}

	/** Set visibility of play or pause button */
	private void setPlayPauseVisible(boolean playing) {
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }

		// Swap the click listener on the parent view so that the right listener is always in effect
		if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		// Show either play or pause button
		if (playButton != null) { playButton.setVisibility(playing ? View.GONE : View.VISIBLE); }
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/** Seek bar change listener */
	final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Only user drags are handled. Changes made by setProgress in code pass fromUser false
			// and are ignored.
			if (fromUser && audioService != null) {

				boolean audioServicePlayed = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == currentTrack) {
					audioServicePlayed = true;
				}

				// The service seeks only when it plays the shown track. Otherwise the new position
				// is just stored, and getSeekPosition uses it on the next play.
				if (audioServicePlayed) { audioService.seekTo(progress); }

				String currentString = TimeFormatter.format(progress);
				setTimeCurrent(currentString);

				// Update the progress into the cache
				if (audioCacheService != null) {
					// Every drag position is saved to the cache for the shown uri.
					audioCacheService.setProgress(getCurrentFilename(), progress);
				}
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/** Update progress */
	private Runnable seekUpdater = new Runnable() {
		@Override public final void run() {
			// The loop runs only while the bar exists and the service is playing or paused.
			// Nulling the bar in onStop ends it.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService
					.isPaused())) {

				boolean audioServicePlayed = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == currentTrack) {
					audioServicePlayed = true;
				}

				if (audioServicePlayed) {
					// Positions are copied only for the shown track, so the bar does not show
					// another track's time.
					int progress = audioService.getPosition();

					String currentString;
					if (progress > 0) {
						seekBar.setProgress(progress);
						currentString = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(0);
						currentString = "0:00";
					}
					setTimeCurrent(currentString);
				}

				// Keep updating every second while the audio service is playing
				if (audioService.isPlaying()) {
					// Reschedules itself every 1000 ms while playing. Once paused or stopped it is
					// not posted again, until bindSeekBar starts it anew.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	private void stopBlink() {
		if (blinkTimer != null) { blinkTimer.stop(); }
	}

	private void startBlink() {
		// Blinking needs the time view to have been found already. The view is made visible so
		// each blink cycle starts from a shown state.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
