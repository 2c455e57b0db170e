/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete or share it. On start the activity loads the track, binds to
 * AudioService for playback and to AudioCacheService for downloaded files and saved positions, and
 * registers three local broadcast receivers. On stop it saves the cache, unbinds both services and
 * unregisters those receivers. Playback requests go to AudioService as start-service intents
 * tagged with player type 2. The service answers with state, position and track broadcasts, which
 * drive the buttons, the seek bar, the blinking time text and the status line. Most UI helpers
 * look their views up lazily and tolerate a missing view, and most actions first check that the
 * bound service, the playlist and trackIndex refer to the same item.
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
 * Episode activity for the Podcast app
 * 
 * Displays episode information and provides audio playback controls.
 */
public class Podcast39675_Episode extends AndromoActivity {

	/**
	 * Index of this activity among the app's activities, resolved once in onCreate; -1 means not
	 * yet looked up. loadTrack uses it to name the activity in its analytics event.
	 */
	int themeIndex = -1;
	/**
	 * Background color received by applyThemeColors; it is stored only when the caller passes
	 * something other than -1.
	 */
	private int backgroundColor;
	/**
	 * Color that applyTint puts on the controls and texts; it keeps this initial value when the
	 * theme has no toolbar_theme attribute.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Playlist whose item at trackIndex is displayed. It comes from Podcast39675_PlaylistManager,
	 * or is replaced by the AudioService's own instance when isSamePlaylist matches, so
	 * getCurrentIndex then reflects what the service is on.
	 */
	private Playlist playlist;
	/**
	 * Index of the displayed item in playlist, or -1 until loadTrack succeeds. It is saved under
	 * "Track" across recreation and compared with the service's trackIndex to decide whether this
	 * screen owns playback.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean shareEnabled = true;
	/**
	 * How a remote file that is not cached gets played: STREAM plays it directly, any other mode
	 * downloads it first with autoplay. onStart reloads it from PodcastPreferences every time.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Created once in onStart and reused for every bind and unbind of AudioService.
	 */
	private ServiceConnection audioConnection;
	/**
	 * True only between onServiceConnected and an unbind or disconnect; it decides whether
	 * startAndBindAudio binds and whether onStop unbinds.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set when bindService is called and cleared in onStop, so a second onStart does not bind
	 * again while a connection is still pending.
	 */
	private boolean audioBindRequested;
	/**
	 * Bound AudioService, or null before connection, after onStop or after a disconnect; callers
	 * check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Created once in onStart and reused for every bind and unbind of AudioCacheService.
	 */
	private ServiceConnection cacheConnection;
	private AudioCacheService audioCacheService;
	/**
	 * Counterpart of audioServiceConnected for the cache service; set in onServiceConnected even
	 * when the binder's reference yields null.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set before the cache service is started and bound, so repeated onStart calls skip the bind
	 * while one is pending.
	 */
	private boolean cacheBindRequested;

	/**
	 * The views below are looked up lazily with findViewById and then cached; onStop clears
	 * statusText and seekBar so the next lookup finds the current views.
	 */
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Options-menu items captured in onCreateOptionsMenu; they stay null until the menu exists, so
	 * every visibility update checks them first.
	 */
	private MenuItem gotoCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	/**
	 * Shown only while FileDownloader progress broadcasts for the displayed file report less than
	 * the total.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Shared by all instances; shouldShowAds asks it whether ads may appear.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	/**
	 * Static and not changed anywhere here; it gates the download entries of both menus.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Receivers are registered with this manager in onStart, then unregistered and nulled in
	 * onStop, so each start registers fresh instances.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Next visibility the blink runnable gives the current-time text; it flips on every tick.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity, so posted runnables such as the delayed status refresh after a
	 * deletion run on the main thread.
	 */
	private final Handler handler = new Handler();
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Inflates the playback controls, wires the play and pause buttons and their context menus,
	 * resolves the theme index, loads the banner ad and routes the volume keys to the music
	 * stream. Loading the track and binding the services happen later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get instance of the broadcast manager
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        // The same string resource is returned by getActivityTitle.
        int titleID = R.string.Podcast39675_activity_title;
        setActivityTitle(titleID);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		
		// Inflate ViewStub before get view!
		if (controls != null) {
			// The stub gets the episode controls layout at runtime; setInflatedId(-1), which is
			// View.NO_ID, keeps the ids defined inside that layout on the inflated view so the
			// lookups below find them.
			controls.setLayoutResource(R.layout.episode_controls);
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			// If inflation yields no view the stub is hidden, and the later lookups simply find no
			// buttons.
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}
		
		// Play, pause and the buttons container all register for the context menu, so a long press
		// on any of them opens the menu built in onCreateContextMenu.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener( this.playClickListener);
			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		// Register buttons layout container for context menu.
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}

		// Resolved only once per instance, from the fully qualified name of the podcast activity.
		if (this.themeIndex == -1) {
			this.themeIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675");
		}

		// Restores the index saved by onSaveInstanceState; onStart then reloads that index because
		// trackIndex is no longer -1.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				loadTrack(this.trackIndex);
			}
		}

		if (this.playlist != null && this.trackIndex == -1) {
			// Find which item should be loaded from intent
			Intent intent = getIntent();
			if (intent != null) {
				int loadIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast39675_PlaylistManager
						.getCurrentPlaylist();
				loadTrack(loadIndex);
			}
		}

		// Load main ad
		LinearLayout v = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner goes into contentAdLayout; loadAds reloads it the same way.
		AdLoader.loadBanner(this, v);
		
		// Volume keys control the music stream while this screen is in front, even when nothing
		// plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyTint take the text color of the toolbar theme.
		applyTint(-1);
	}

	/**
	 * Plays the displayed track with the preferred play mode, then logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playCurrentTrack(Podcast39675_Episode.this.playMode);

			// Analytics
			Analytics.logEvent("Podcast Episode", ANALYTICS_ACTION_PLAY, "Podcast39675");

		}
	}

	/**
	 * Used by the play button and, while the play button is the visible one, by the buttons
	 * container as well.
	 */
	private View.OnClickListener playClickListener = new PlayClickListener();

	/**
	 * The pause request is sent only if the service is on this screen's track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	private View.OnClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Each tick toggles the current-time text, so it blinks while paused. For example, starting
	 * with blinkVisible false, the first tick hides the text and the second shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Started when the service reports Paused, and when a new connection finds the service paused
	 * on the displayed item.
	 */
	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Stops the blinker and forces the time text back to visible so it never stays hidden; it does
	 * nothing while the time view has not been looked up yet.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.timeCurrentText != null) {
			this.blinker.stop();
			this.timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the AudioService broadcasts registered in onStart: state changes, position updates,
	 * track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// STATE_CHANGED carries the state name, the player type and the item the service is
			// on.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent
						.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// Check whether this service is in use
				if (playerType == 2
						&& Podcast39675_Episode.this.playlist != null
						&& currentItem != null
						&& Podcast39675_Episode.this.playlist
								.getCurrentIndex() == Podcast39675_Episode.this.trackIndex
						&& currentItem.isSameAs(Podcast39675_Episode.this.playlist.getCurrentItem())) {

					// Update button and progress state
					AudioService.PlaybackState audioState = AudioService.PlaybackState
							.valueOf(state);
					updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);

					// Playing: refresh the seek bar from the service and show the cache status,
					// falling back to PLAYING when the cache reports NONE.
					if (audioState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlinking();
						updateStatusText(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (audioState == AudioService.PlaybackState.Paused) {
						// Paused: the time text blinks and the status shows PAUSED whatever the
						// cache holds.
						startBlinking();
						updateStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (audioState == AudioService.PlaybackState.Stopped) {
						// Stopped: the position returns to 0:00, and the status line is cleared
						// unless the cache holds a status other than NONE, because STOPPED clears
						// the text.
						resetProgress();
						stopBlinking();
						updateStatusText(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (audioState == AudioService.PlaybackState.Preparing) {
						// Preparing: "buffering" appears only for a remote item with no local
						// copy, so a cached file prepares without it.
						stopBlinking();
						// show buffering message if file is streaming
						if (Podcast39675_Episode.this.playlist != null) {
							AudioItem item = Podcast39675_Episode.this.playlist
									.getItem(Podcast39675_Episode.this.trackIndex);
							if (item != null && item.isRemote()
									&& (Podcast39675_Episode.this.audioCacheService == null
											|| !Podcast39675_Episode.this.audioCacheService
													.hasLocalFile(item.uri))) {
								setStatusMessage(Podcast39675_Episode.this
										.getString(R.string.buffering));
							}
						}
					}

					// The service only changes track while playing, so this is where the
					// go-to-current item may need to change.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					// Reset progress and set buttons to paused mode
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// A position update applies only when its file is the displayed item; the same
				// position is written to the cache so the episode later resumes there.
				String filename = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					// getSeekBar looks the view up when needed, and the seekBar field is then read
					// directly.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService
								.setProgress(filename, seekPosition);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now playing text is not shown on this screen
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to a new track only when the service plays this
				// playlist and the index differs from the one shown. loadTrack ignores an index
				// with no item, such as the default -1.
				int trackIndex = intent.getIntExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (isPlaylistPlaying() && trackIndex != Podcast39675_Episode.this.trackIndex) {
					loadTrack(trackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts; every branch except LOADED acts only when the
	 * broadcast's URI equals the displayed item's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// update menu
				String filename = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					// LOADED refreshes the menu only for the two cache file names that onStart
					// passes to selectCache and loadAndMerge.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast39675_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// update menu
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// update menu
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// A finished download, or one that was already cached, ends the progress
						// bar, refreshes the menu and marks the item DOWNLOADED.
						hideDownloadProgress();
						updateCacheMenuItems();
						updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// -1 means no audio service is on this track. The cache entry then only gets
							// the DOWNLOADED status, without a position.
							int currentPosition = -1;
							// When the service is playing this track, its current position is
							// stored together with the DOWNLOADED status, so playback later
							// resumes from there.
							if (isPlayingThisTrack()) {
								currentPosition = audioService
										.getPosition();
							}
							// update cache item accordingly to current
							if (currentPosition != -1) {
								audioCacheService
										.setProgressWithStatus(
												fromUri, currentPosition,
												CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri,
										CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// update status on timer
						setStatusMessage(context
								.getString(R.string.status_deleted));
						// The deletion message stays for 4500 ms. After that the status line is
						// rebuilt from the playback state, or from the cache when nothing is
						// playing or paused, and the menu is refreshed.
						if (handler != null) {
							handler.postDelayed(
									new Runnable() {
										@Override
										public void run() {
											if (audioService != null) {
												if (audioService
														.isPlaying()) {
													updateStatusText(CacheItem.CacheStatus.PLAYING);
												} else if (audioService
														.isPaused()) {
													updateStatusText(CacheItem.CacheStatus.PAUSED);
												} else {
													if (audioCacheService != null) {
														updateStatusText(audioCacheService
																.getStatus(getCurrentFileUri()));
													}
												}
											} else {
												if (audioCacheService != null) {
													updateStatusText(audioCacheService
															.getStatus(getCurrentFileUri()));
												}
											}
											updateCacheMenuItems();
										}
									}, 4500);
						}
						// The user also gets a long toast saying the downloaded file was removed.
						Toast.makeText(
								Podcast39675_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// A cancelled cache download shows CANCELLED and updates the menu entries.
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// A non-empty error message from the service is shown through the
						// error_message format string; otherwise the generic ERROR label appears.
						String errorMessage = intent
								.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file with the FILE extra rather than FROM_URI, and its
				// STATUS extra must be a CacheStatus constant name for valueOf.
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// update menu
						String status = intent
								.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

						if (status != null) {
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus
									.valueOf(status);
							updateStatusText(cacheStatus);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts for the displayed file: byte progress, cancellation and
	 * errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// make sure that broadcast is for the current activity
					if (fromUri.equals(getCurrentFileUri())) {
						long progress = intent.getLongExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long outOf = intent.getLongExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the bar is scaled
						// through TimeFormatter.toProgressUnits; the bar hides once the converted
						// progress reaches the converted total. With a total of 0 or less, only
						// the bytes received so far appear and the bar is left as it is.
						if (outOf > 0) {
							setStatusMessage(TimeFormatter
									.formatProgress(context,
											progress,
											outOf,
											context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressUnits = TimeFormatter.toProgressUnits(progress);
							int outOfUnits = TimeFormatter.toProgressUnits(outOf);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(outOfUnits);
								downloadProgress
										.setProgress(progressUnits);
								downloadProgress
										.setVisibility(progressUnits < outOfUnits ? View.VISIBLE
												: View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context,
									progress,
									context.getString(R.string.downloading_x_bytesize)));
						}
						// Runs on every progress broadcast, so the download entry hides and cancel
						// appears once the cache reports DOWNLOADING.
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String errorMessage = intent
								.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Download shows when the item is remote, not cached and canDownload allows it. Cancel shows
	 * when the item is remote, not cached and DOWNLOADING. Delete shows when the item is remote
	 * and cached. Without the cache service or the playlist all three are hidden. The menu is
	 * invalidated only when a visibility really changed, which avoids redrawing on every progress
	 * broadcast.
	 */
	private void updateCacheMenuItems() {
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null) {
			String currentUri = getCurrentFileUri();
			// determine whether download is allowed
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadAllowed = item != null
					&& item.isRemote()
					&& !audioCacheService.hasLocalFile(currentUri);
			if (downloadMenuItem != null) {
				boolean currVisible = downloadMenuItem.isVisible();
				boolean showDownload = downloadAllowed
						&& canDownload(currentUri);
				if (currVisible != showDownload) {
					menuChanged = true;
					downloadMenuItem.setVisible(showDownload);
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean currVisible = cancelDownloadMenuItem.isVisible();
				boolean showCancel = downloadAllowed
						&& isDownloading(currentUri);
				if (currVisible != showCancel) {
					menuChanged = true;
					cancelDownloadMenuItem.setVisible(showCancel);
				}
			}
			if (deleteMenuItem != null) {
				boolean currVisible = deleteMenuItem.isVisible();
				boolean showDelete = item != null && item.isRemote()
						&& audioCacheService
								.hasLocalFile(getCurrentFileUri());
				if (currVisible != showDelete) {
					menuChanged = true;
					deleteMenuItem.setVisible(showDelete);
				}
			}
		} else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				menuChanged = true;
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null
					&& cancelDownloadMenuItem.isVisible()) {
				menuChanged = true;
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				menuChanged = true;
				deleteMenuItem.setVisible(false);
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Each setter finds its view on first use and does nothing if the layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if (this.timeCurrentText == null) {
			this.timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (this.timeCurrentText != null) {
			this.timeCurrentText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.timeTotalText == null) {
			this.timeTotalText = (TextView) findViewById(R.id.time_total);
		}

		if (this.timeTotalText != null) {
			this.timeTotalText.setText(text);
		}
	}

	private void setStatusMessage(String message) {
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(message);
		}
	}

	/**
	 * Returns null when the layout has no seek bar; callers check before use.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * Prefers the cache's status for the URI; NONE, or an unbound cache service, gives
	 * defaultStatus. For example, a file the cache reports as DOWNLOADED keeps that label while
	 * playing, while a file with status NONE shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String currentUri,
			CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(currentUri);
		}
		if (cacheStatus == CacheItem.CacheStatus.NONE) {
			cacheStatus = defaultStatus;
		}
		return cacheStatus;
	}

	/**
	 * STOPPED and READY clear the line; every other status shows its label.
	 */
	private void updateStatusText(CacheItem.CacheStatus cacheStatus) {
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			// remove message if status is no longer useful
			if (cacheStatus == CacheItem.CacheStatus.STOPPED
					|| cacheStatus == CacheItem.CacheStatus.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * When bound, the service first receives this playlist and player type 2 and is made active.
	 * Local files and assets, and remote files already cached, are played through a PLAY intent. A
	 * remote file not in the cache is streamed when playerMode is STREAM and downloaded with
	 * autoplay otherwise. Live streams are left alone.
	 */
	private void playCurrentTrack(PlayMode playerMode) {
		if (this.playlist == null) {
			return;
		}
		// Without a valid index there is nothing to play, so no playback is requested.
		if (!this.playlist.isValidIndex(this.trackIndex)) {
			// nothing to play yet
			return;
		}
		// If the service is not bound yet, the PLAY intent alone starts it and startAndBindAudio
		// binds afterwards.
		if (this.audioService == null) {
			// no audio service yet
		} else {
			// Set and load the playlist from this activity
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
		}
		AudioItem item = this.playlist.getItem(this.trackIndex);
		if (item == null) {
			return;
		}
		// File can play locally
		if (item.isLocalFile() || item.isAsset()) {
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
					this.trackIndex);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
					2);
			// The PLAY intent carries the index, the player type and the seek bar position, so the
			// service resumes where the bar stands; the same position is stored in the cache for
			// this URI.
			int seekPosition = getSeekPosition();
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			// make sure cache service is updated
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri,
						seekPosition);
			}
			updateStatusText(CacheItem.CacheStatus.PLAYING);
			startAndBindAudio(audioIntent);
		} else if (item.isLiveStream()) {
			// do nothing
		} else if (item.isRemote()) {
			// A remote item needs the cache service to tell whether a local copy exists, so
			// without it playback stops here with a toast.
			if (audioCacheService == null) {
				Toast.makeText(this,
						R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
				return;
			}
			// If file is already in the cache, don't add it again
			if (audioCacheService.hasLocalFile(item.uri)) {
				Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
				audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
						this.trackIndex);
				audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
						2);
				int localSeekPosition = getSeekPosition();
				audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
						localSeekPosition);
				// make sure cache service is updated
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri,
							localSeekPosition);
				}
				// A cached file is labelled STREAMING only while the service is still streaming
				// this same file; otherwise it is labelled PLAYING.
				updateStatusText(audioService != null
						&& isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isStreaming()
						? CacheItem.CacheStatus.STREAMING
						: CacheItem.CacheStatus.PLAYING);
				startAndBindAudio(audioIntent);
			} else {
				// File must be downloaded
				if (playerMode == PlayMode.STREAM) {
					Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							this.trackIndex);
					audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
							2);
					int localSeekPosition = getSeekPosition();
					audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
							localSeekPosition);
					// make sure cache service is updated
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri,
								localSeekPosition);
					}
					// The reverse of the case above: an uncached file is labelled PLAYING only if
					// the service already plays it from a local file, and STREAMING otherwise.
					updateStatusText(audioService != null
							&& isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isPlayingLocalFile()
							? CacheItem.CacheStatus.PLAYING
							: CacheItem.CacheStatus.STREAMING);
					startAndBindAudio(audioIntent);
				} else {
					// Check if this file can be downloaded
					if (canDownload(item.uri)) {
						// In download-first mode the seek position goes to the cache before the
						// download starts, and startDownload is asked to autoplay when it
						// finishes; a file that canDownload rejects gets no reaction.
						String cacheKey = item.uri;
						if (cacheKey != null && cacheKey.length() > 0) {
							// Downloads need external storage; without it the user gets a toast
							// and nothing starts.
							if (!StorageUtils.isExternalStorageAvailable()) {
								Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							} else {
								// synchronize progress with cache
								audioCacheService.setProgress(item.uri, getSeekPosition());
								// can download file
								if (!audioCacheService.startDownload(cacheKey, true)) {
									Toast.makeText(this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Downloading is allowed unless the file is queued, downloading, downloaded or playing; NONE
	 * and every other status allow it. With no cache service bound nothing can be downloaded.
	 */
	private boolean canDownload(String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Only DOWNLOADING counts here; isQueuedOrDownloading also counts QUEUED.
	 */
	private boolean isDownloading(String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Null or empty names never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String file) {
		if (file == null || file.length() <= 0) {
			return false;
		}
		String currentFile = getCurrentFileUri();
		return file.equals(currentFile);
	}

	/**
	 * Returns the seek bar progress, or 0 when there is no seek bar; this is the resume point sent
	 * with PLAY and stored in the cache.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * URI of the displayed item, used as the cache key in every service call and broadcast
	 * comparison; it is an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = this.playlist
					.getItem(this.trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Returns NONE while the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String file) {
		if (this.audioCacheService != null) {
			return audioCacheService.getStatus(file);
		}
		return CacheItem.CacheStatus.NONE;
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cache's status for the key; it does nothing while the cache service is unbound.
	 */
	private void refreshStatus(String cacheKey) {
		if (this.audioCacheService != null) {
			this.updateStatusText(this.audioCacheService.getStatus(cacheKey));
		}
	}

	private void updateProgressFromCache(String cacheKey) {
		if (this.audioCacheService != null) {
			// The value is used as milliseconds, like the seek bar. 0 or less resets the current
			// position to the start.
			int seekSeconds = this.audioCacheService.getProgress(cacheKey);
			if (seekSeconds > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekSeconds);
					setCurrentTimeText(TimeFormatter.format(seekSeconds));
				}
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Go-to-current is visible when the service is bound, a track is shown, the service plays this
	 * playlist and the playlist's current index is another track. The menu is invalidated only
	 * when that visibility flips.
	 */
	private void updateGotoCurrentItem() {
		if (this.gotoCurrentMenuItem != null) {
			boolean isVisible = gotoCurrentMenuItem.isVisible();
			boolean mustDisplay = audioService != null
					&& this.trackIndex != -1 && isPlaylistPlaying()
					&& !isCurrentTrack();
			if (isVisible != mustDisplay) {
				gotoCurrentMenuItem.setVisible(mustDisplay);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches with this one,
	 * whichever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's current index with the displayed index; once the service's playlist
	 * instance has been adopted, that index follows the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist
				.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlaylistPlaying: the service must also be on the displayed index.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Tint the playback controls and the info texts
	 * 
	 * @param color Color to apply, or -1 for the color of the toolbar theme
	 */
	private void applyTint(int color) {
		// Remember selected tint color, or get tint color from theme
		if (color == -1) {
			// Load color from theme attributes
			int themeAccentId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			// A value of 0 means the theme has no toolbar_theme attribute, and the previous
			// tintColor is kept.
			if (themeAccentId != 0) {
				this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAccentId));
			}
		} else {
			this.tintColor = color;
		}
		// Tint play and pause buttons
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN replaces the icon's colors with the tint while keeping the icon's alpha
			// shape.
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(this.tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.tintColor);
		}
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(this.tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.tintColor);
		}
	}

	/**
	 * true shows pause and hides play, false does the opposite. The buttons container gets the
	 * matching click listener, so a tap anywhere in it triggers whichever action the visible
	 * button stands for.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener( showPauseButton ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(showPauseButton ? View.GONE
					: View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton
					.setVisibility(showPauseButton ? View.VISIBLE
							: View.GONE);
		}
	}

	/**
	 * Fills in the title, the "n of total" line, the relative date, the description, the status,
	 * the duration and the saved position, then refreshes the menus and syncs the controls with
	 * the service. An index with no item leaves both the screen and trackIndex unchanged.
	 */
	private void loadTrack(int trackIndex) {
		if (this.playlist == null) {
			return;
		}
		AudioItem item = this.playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		this.trackIndex = trackIndex;
		String currentTitle = item.title;
		String currentDescription = item.description;
		String currentDate = "";
		String currentArtist = "";
		if (item.date != null) {
			if (item.date.length() > 0) {
				// A date that DateParser understands is shown relative to now, in minute steps
				// with abbreviations; an unparseable string is shown as it is.
				Date itemDate = DateParser.parse(item.date);
				Date currentSystemDate = new Date();
				if (itemDate != null) {
					currentDate = DateUtils.getRelativeTimeSpanString(
							itemDate.getTime(), currentSystemDate.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE
									| DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					currentDate = item.date;
				}
			}
		}
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(currentTitle);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);

		if ((this.trackIndex != -1) && (this.playlist != null)) {
			// The index is zero-based, so the first of 12 episodes passes 1 and 12 to x_of_y.
			String episodeTitle = getString(R.string.x_of_y, this.trackIndex + 1,
						this.playlist.size());
			if (trackText != null) {
				trackText.setText(episodeTitle);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (currentDate != null && currentDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(currentDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView infoText = (TextView) findViewById(R.id.description_text);
		if (infoText != null) {
			// A missing description is replaced by the no_description string; an empty one is
			// shown as empty.
			if (currentDescription == null) {
				currentDescription = getString(R.string.no_description);
			}
			infoText.setText( currentDescription);
		}

		// Hide artist info if empty
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (currentArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(currentArtist);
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

		// The status line takes the cache's status for this item's URI.
		refreshStatus(item.uri);

		// hide download progress view, if not downloading
		if (getCacheStatus(( item.uri)) != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// The duration is in seconds while the seek bar holds milliseconds, hence the factor 1000:
		// 95 seconds gives a maximum of 95000. Without a duration the previous maximum stays until
		// setupSeekBar reads one from the service.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Restores the position saved in the cache, or 0:00 when none is saved.
		updateProgressFromCache(( item.uri));

		updateGotoCurrentItem();
		updateCacheMenuItems();
		syncWithAudioService();

		// Each successful load logs a show-track event with the activity name found through
		// themeIndex and the item title.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.themeIndex) + ")", ANALYTICS_ACTION_SHOW, currentTitle); 
	}

	/**
	 * Matches the buttons, seek bar, blinking and status line to the state the service reports. It
	 * reads that state directly, with the same per-state handling as the STATE_CHANGED receiver
	 * but without that receiver's track match.
	 */
	private void syncWithAudioService() {
		if (this.audioService == null) {
			return;
		}

		// Set button state
		updatePlayPauseButtons(this.audioService.isPlaying());

		// Update progress UI
		AudioService.PlaybackState audioState = this.audioService.getState();

		if (audioState == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFileUri(),
					CacheItem.CacheStatus.PLAYING));
		} else if (audioState == AudioService.PlaybackState.Paused) {
			startBlinking();
			updateStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (audioState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFileUri(),
					CacheItem.CacheStatus.STOPPED));
		} else if (audioState == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			// show buffering message if file is streaming
			if (this.playlist != null) {
				AudioItem item = this.playlist
						.getItem(this.trackIndex);
				if (item != null
						&& item.isRemote()
						&& (this.audioCacheService == null || !this.audioCacheService
								.hasLocalFile(item.uri))) {
					setStatusMessage(this
							.getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Sets the bar to 0 and the time text to 0:00.
	 */
	private void resetProgress() {

		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again, since onStop clears the field. Service values are used
	 * only when the service is prepared and on this track; otherwise the position saved in the
	 * cache is shown. The method then installs the drag listener and sets the play and pause
	 * buttons.
	 */
	private void setupSeekBar() {

		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null || this.audioService == null) {
			return;
		}

		// check whether this activity is playing
		boolean activityIsPlaying = (this.playlist != null && this.playlist
				.isSamePlaylist(this.audioService.getPlaylist()))
				&& this.audioService.trackIndex == this.trackIndex;

		if (this.audioService.isPrepared() && activityIsPlaying) {
			// use service progress
			this.seekBar.setMax(this.audioService.getDuration());
			int seekSeconds = this.audioService.getPosition();
			if (seekSeconds > 0) {
				this.seekBar.setProgress(seekSeconds);
				setCurrentTimeText(TimeFormatter.format(seekSeconds));
			} else {
				this.seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int serviceSeconds = this.audioService.getDuration();
			// A duration of 0 or less shows 0:00 as the total.
			if (serviceSeconds > 0) {
				setTotalTimeText(TimeFormatter.format(serviceSeconds));
			} else
				setTotalTimeText("0:00");

			// Starts the once-a-second refresh; progressUpdater reschedules itself while playback
			// continues.
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000);
			}
		} else {
			// use cached progress
			AudioItem item = null;
			if (this.playlist != null) {
				item = this.playlist.getItem(this.trackIndex);
			}
			if (this.audioCacheService != null && item != null) {
				int progressSeconds = this.audioCacheService.getProgress(item.uri);
				// A cached progress of 0 or less shows the start.
				if (progressSeconds > 0) {
					this.seekBar.setProgress(progressSeconds);
					setCurrentTimeText(TimeFormatter.format(progressSeconds));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				this.seekBar.setProgress(0);
			}
		}

		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek; programmatic setProgress calls from the updater and from
				// broadcasts arrive with fromUser false and are ignored.
				if (fromUser && Podcast39675_Episode.this.audioService != null) {
					// check whether this activity is playing
					boolean activityIsPlaying = (Podcast39675_Episode.this.playlist != null && Podcast39675_Episode.this.playlist
							.isSamePlaylist(Podcast39675_Episode.this.audioService
									.getPlaylist()))
							&& Podcast39675_Episode.this.audioService.trackIndex == Podcast39675_Episode.this.trackIndex;

					// A drag on a track the service is not playing only moves the bar and stores
					// the position, so the next play starts there.
					if (activityIsPlaying) {
						Podcast39675_Episode.this.audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
					// make sure cache service is synchronized
					if (Podcast39675_Episode.this.audioCacheService != null) {
						Podcast39675_Episode.this.audioCacheService.setProgress(
								Podcast39675_Episode.this.getCurrentFileUri(),
								progress);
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

		// set play and pause buttons accordingly:
		boolean audioIsPlaying = this.audioService != null
				&& this.audioService.isPlaying();
		// The pause button shows only when the service is playing this very track.
		updatePlayPauseButtons(audioIsPlaying && activityIsPlaying);
	}

	// Updates the seek bar once per second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Returns quietly once onStop has cleared the seek bar or the service is unbound.
			if (Podcast39675_Episode.this.seekBar == null
					|| Podcast39675_Episode.this.audioService == null)
				return;

			// A paused service still gets one position refresh, so the bar shows where playback
			// paused.
			if (Podcast39675_Episode.this.audioService.isPlaying()
					|| Podcast39675_Episode.this.audioService.isPaused()) {

				// check whether this activity is playing
				boolean activityIsPlaying = (Podcast39675_Episode.this.playlist != null && Podcast39675_Episode.this.playlist
						.isSamePlaylist(Podcast39675_Episode.this.audioService
								.getPlaylist()))
						&& Podcast39675_Episode.this.audioService.trackIndex == Podcast39675_Episode.this.trackIndex;

				if (activityIsPlaying) {
					int seekSeconds = Podcast39675_Episode.this.audioService
							.getPosition();
					if (seekSeconds > 0) {
						Podcast39675_Episode.this.seekBar
								.setProgress(seekSeconds);
						setCurrentTimeText(TimeFormatter
								.format(seekSeconds));
					} else {
						Podcast39675_Episode.this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Reschedules only while playing, so pausing or stopping ends the chain until
				// setupSeekBar starts it again.
				if (Podcast39675_Episode.this.audioService.isPlaying()) {
					Podcast39675_Episode.this.seekBar
							.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * startService delivers the PLAY intent and keeps the service running by itself. Binding
	 * follows only when no connection exists yet; otherwise the seek bar is refreshed at once.
	 */
	private void startAndBindAudio(Intent audioIntent) {
		startService(audioIntent);
		if (!this.audioServiceConnected) {
			this.audioBindRequested = true;
			bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * The file is marked PAUSED in the cache before PAUSE is sent, so the cache status matches
	 * even before the service broadcasts. Other tracks are never paused from here.
	 */
	private void pausePlayback() {
		// pause only if this episode is active
		if (this.audioService != null && this.playlist != null) {
			// check whether this activity is playing
			boolean activityIsPlaying = (this.playlist != null && this.playlist
					.isSamePlaylist(this.audioService.getPlaylist()))
					&& this.audioService.trackIndex == this.trackIndex;
			if (activityIsPlaying) {
				if (this.audioCacheService != null) {
					this.audioCacheService.setStatus(getCurrentFileUri(),
							CacheItem.CacheStatus.PAUSED);
				}

				Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
		}
	}

	private final static String ANALYTICS_ACTION_PLAY = "Play";
	private final static String ANALYTICS_ACTION_SHOW = "Show Track";

	@Override
	protected boolean isHomeActivity() {
		return true;
	}

	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast39675_activity_title); 
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Whether ads appear is decided by the shared adGate.
	 */
	@Override
	protected boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Reloads the banner in contentAdLayout after the base class loads its ads.
	 */
	@Override
	public void loadAds() {
		super.loadAds();

		// Reload ads
		LinearLayout v = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, v);

	}

	/**
	 * A background of -1 leaves the control backgrounds untouched. The primary color becomes the
	 * tint, where -1 again means the toolbar theme's text color.
	 */
	@Override
	protected void applyThemeColors(int backgroundColor, int colorPrimary) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			// Set control backgrounds
			LinearLayout mainControls = ((LinearLayout) findViewById(R.id.music_controls));
			if (mainControls != null) {
				mainControls.setBackgroundColor(this.backgroundColor);
			}
			LinearLayout episodeHeader = ((LinearLayout) findViewById(R.id.episode_header));
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.backgroundColor);
			}
		}
		applyTint(colorPrimary);
	}

	/**
	 * Item ids for the long-press menu; they only need to differ from one another, because
	 * onContextItemSelected switches on them.
	 */
	final private int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
	final private int AUDIO_CONTEXT_MENU_STREAM = 14;
	final private int AUDIO_CONTEXT_MENU_NONRESUMING_PLAY = 15;
	private final static int AUDIO_CONTEXT_MENU_PAUSE = 16;
	private final static int AUDIO_CONTEXT_MENU_STOP = 17;
	private final static int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final static int AUDIO_CONTEXT_MENU_DELETE = 19;
	private final static int AUDIO_CONTEXT_MENU_REWIND = 18;
	private final static int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

	/**
	 * For a remote file without a local copy the menu offers download-and-play and download when
	 * allowed, cancel while queued or downloading, stream unless the file is streaming,
	 * downloading, downloaded, playing or paused, and pause or stop when the service is on this
	 * track. For a local or cached file it offers play, pause and stop. Rewind and delete follow
	 * below. Nothing is offered without the cache service or the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title); 

		if (this.audioCacheService != null && this.playlist != null) {
			// Check to see if file can be downloaded
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null && item.isRemote()
					&& !this.audioCacheService.hasLocalFile(getCurrentFileUri())) {
				// file cannot be played locally
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					// Download and play
					addMenuItemIfAbsent(menu,
								AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);

					// Download only
					addMenuItemIfAbsent(menu,
								AUDIO_CONTEXT_MENU_DOWNLOAD,
								R.string.audio_context_menu_download); 
				}

				if (isQueuedOrDownloading(getCurrentFileUri())) {
					// Cancel download
					addMenuItemIfAbsent(menu,
								AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD,
								R.string.audio_context_menu_cancel_download); 

				}

				// hide stream option if the file is being played, paused,
				// streamed or downloaded
				CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentFileUri());
				// PAUSED also hides Stream, so a paused remote track is resumed through the play
				// buttons rather than started again.
				boolean canStream = (audioCacheService != null
						&& cacheStatus != CacheItem.CacheStatus.STREAMING
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
						&& cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED);

				if (canStream) {
					// Stream
					addMenuItemIfAbsent(menu,
								AUDIO_CONTEXT_MENU_STREAM,
								R.string.audio_context_menu_stream); 
				}

				if (isPlayingThisTrack() 
						&& audioService.isPlaying()) {
					// Pause
					addMenuItemIfAbsent(menu,
								AUDIO_CONTEXT_MENU_PAUSE,
								R.string.audio_context_menu_pause); 
				}

				if (isPlayingThisTrack() 
						&& (audioService.isPlaying() || audioService
										.isPaused())) {
					// Stop
					addMenuItemIfAbsent(menu, AUDIO_CONTEXT_MENU_STOP,
								R.string.audio_context_menu_stop); 
				}

			} else {
				// file is local or already cached
				if (audioService == null) {
					// With no service bound, isPlayingThisTrack is false, so only play is offered.
					if (!isPlayingThisTrack()
							|| !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu,
									AUDIO_CONTEXT_MENU_NONRESUMING_PLAY,
									R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingThisTrack()
							|| !audioService.isPlaying()) {
						// play
						addMenuItemIfAbsent(menu,
									AUDIO_CONTEXT_MENU_NONRESUMING_PLAY,
									R.string.audio_context_menu_play);
					}

					if (isPlayingThisTrack() 
							&& audioService.isPlaying()) {
						// Pause
						addMenuItemIfAbsent(menu,
									AUDIO_CONTEXT_MENU_PAUSE,
									R.string.audio_context_menu_pause);
					}

					if (isPlayingThisTrack() 
							&& (audioService.isPlaying() || audioService
											.isPaused())) {
						// Stop
						addMenuItemIfAbsent(menu,
									AUDIO_CONTEXT_MENU_STOP,
									R.string.audio_context_menu_stop);
					}
				}

			}
			// Rewind appears once the seek bar has moved past 0, whether or not the service is on
			// this track.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, AUDIO_CONTEXT_MENU_REWIND,
							R.string.audio_context_menu_rewind);
			}
			// Delete appears whenever the cache reports a local copy for the displayed file.
			if (this.audioCacheService.hasLocalFile(getCurrentFileUri())) {
				addMenuItemIfAbsent(menu, AUDIO_CONTEXT_MENU_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only when no item with that id exists yet, so no entry appears twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * The play actions break out of the switch to log a play event; every other handled item
	 * returns true at once, and unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		Intent downloadIntent;
		switch (item.getItemId()) {
		case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (this.playlist != null) {
				AudioItem downloadItem = this.playlist
						.getItem(this.trackIndex);
				if (downloadItem != null) {
					// A fresh request code keeps this PendingIntent distinct from others built for
					// the same component.
					int requestCode = RequestCodes.next();
					PendingIntent playPendingIntent = Podcast39675
								.buildPlayPendingIntent(this, this.playlist,
								this.trackIndex, downloadItem.title, requestCode);
					// Make sure cache service is bound
					if (this.audioCacheService != null) {
						// With the cache service bound, the download starts directly with
						// autoplay; otherwise the same request goes out as a DOWNLOAD intent
						// carrying the URI, the autoplay flag and the play intent.
						this.audioCacheService.startDownloadWithAutoplay(
								getCurrentFileUri(), false, true, playPendingIntent);
					} else {
						// Use intent to start download
						downloadIntent = new Intent(
								"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								getCurrentFileUri());
						downloadIntent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
								true);
						downloadIntent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
								playPendingIntent);

						startService(downloadIntent);
					}
					// Only a request that was actually made reaches this break and the analytics
					// below; a missing playlist or item returns true without logging.
					break;
				}
			}
			return true;
		case AUDIO_CONTEXT_MENU_DOWNLOAD:
			if (this.audioCacheService != null) {
				this.audioCacheService.startDownload(this.getCurrentFileUri(),
						false /* do not autoPlay */);
			} else {
				// use intent to start download
				downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent
						.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								getCurrentFileUri());
				downloadIntent
						.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

				startService(downloadIntent);
			}
			return true;
		case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case AUDIO_CONTEXT_MENU_STREAM:
		case AUDIO_CONTEXT_MENU_NONRESUMING_PLAY:
			// Play passes the preferred mode, so an uncached remote file may be downloaded first;
			// Stream passes STREAM, so it is streamed.
			playCurrentTrack(item.getItemId() == AUDIO_CONTEXT_MENU_NONRESUMING_PLAY ? playMode
							: PlayMode.STREAM);
			break;

		case AUDIO_CONTEXT_MENU_PAUSE:
			if (isPlayingThisTrack()) {
				pausePlayback();
			}
			return true;

		case AUDIO_CONTEXT_MENU_STOP:
			// Stop acts whenever the service is on this playlist, even when it is on another
			// track.
			if (isPlaylistPlaying()) {
				Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			return true;
		case AUDIO_CONTEXT_MENU_REWIND:
			// Seeks the service to 0 and clears the saved position of the playlist's current item,
			// which is the track the service plays. The seek bar is reset only when that is the
			// displayed track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (this.audioCacheService != null && this.playlist != null) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.audioCacheService.setProgress(
								 currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					 seekBar.setProgress(0);
					 setCurrentTimeText("0:00");
				}
			}
			return true;
		case AUDIO_CONTEXT_MENU_DELETE:
			if (audioCacheService != null) {
				this.audioCacheService.deleteItem(getCurrentFileUri());
			} else {
				// Use intent to start delete
				Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent
						.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

				startService(deleteIntent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		// Analytics for the play actions
		Analytics.logEvent("Podcast Episode", ANALYTICS_ACTION_PLAY, "Podcast39675");
		return true;
	}

	/**
	 * Keeps the menu items that later visibility updates change, and pins share to the action bar
	 * with its icon unless sharing is disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		this.downloadMenuItem = menu.findItem(R.id.download);
		this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		this.deleteMenuItem = menu.findItem(R.id.delete);
		if (this.shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // always
				if (shareMenuItem != null) {
						shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// With sharing disabled the item is removed rather than hidden.
			menu.removeItem(R.id.share);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Handle item selection
		switch (item.getItemId()) {
		// Same rewind as the context menu's: service to 0, cached position cleared, bar reset only
		// for the displayed track.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (this.audioCacheService != null && this.playlist != null) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.audioCacheService.setProgress(
								 currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					 seekBar.setProgress(0);
					 setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.stop:
		    if (isPlaylistPlaying()) {
		        Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
		        		getApplicationContext(), AudioService.class);
		        startService(audioIntent);
		    }
            return true;
		case R.id.download:
			if (this.audioCacheService != null) {
				this.audioCacheService.startDownload(this.getCurrentFileUri(),
						false /* do not autoPlay */);
			} else {
				// use intent to start download
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				this.audioCacheService.deleteItem(getCurrentFileUri());
			} else {
				// Use intent to start delete
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
						getCurrentFileUri());
				startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		// Jumps to the playlist's current track; -1 means there is none and a toast says so.
		case R.id.goto_current_track:
			if (this.playlist != null) {
				int currentTrack = this.playlist
						.getCurrentIndex();
				// check if there is a current track
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				} else {
					Toast
								.makeText(this, R.string.no_current_track,
										Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;
		// Builds the title, then artist, album and date in parentheses for whichever of them
		// exist, then a space and the item URI, and sends it as plain text inside the listening_to
		// string through ACTION_SEND. For example, an item with artist and album but no date
		// yields the title, then "(artist, album)", then the URI.
		case R.id.share:
			// Collect the metadata to build the message
			String text = "";
			String title = this.getTitle().toString();
			if (this.playlist != null) {
				AudioItem shareItem = this.playlist
						.getItem(this.trackIndex);
				if (shareItem != null) {
					title = shareItem.title;
					// Get subtitle text
					String artist = shareItem.artist;
					String album = shareItem.album;
					String date = shareItem.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {

							title += artist;

							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								Date itemDate = DateParser
										.parse(date);
								// A date that DateParser cannot parse is left out of the text.
								if (itemDate != null) {
									title += ", "
											+ DateUtils
													.formatDateTime(
												 this, itemDate
														.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
								}
							}

						} else if (hasAlbum) {
							// just display album and/or date
							title += album;
							if (hasDate) {
								Date itemDate = DateParser
										.parse(date);
								if (itemDate != null) {
									title += ", "
											+ DateUtils
													.formatDateTime(
												 this, itemDate
														.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							// just display date
							Date itemDate = DateParser.parse(date);
							if (itemDate != null) {
								title += DateUtils
										.formatDateTime(
										 this, itemDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					title += " ";
					title += shareItem.uri;
					text = title;
				}
				title = text;
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, this
					.getString(R.string.listening_to, title));
			startActivity(sendIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Recomputes go-to-current and the three cache items each time the menu is prepared.
	 * Go-to-current shows when the service holds this playlist and its current index is set and
	 * differs from the displayed one. Cancel here shows while the file is queued or downloading.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Handle item visibility
		if (this.gotoCurrentMenuItem != null) {
			if (this.playlist != null && audioService != null) {
				boolean tracksMatch = this.playlist.isSamePlaylist(
						 this.audioService.getPlaylist());
				int currentTrackIndex = this.playlist
						.getCurrentIndex();
				this.gotoCurrentMenuItem.setVisible(tracksMatch
						&& currentTrackIndex != -1
						&& currentTrackIndex != this.trackIndex);
			} else {
				this.gotoCurrentMenuItem.setVisible(false);
			}
		}

		// Download, cancel and delete need downloadEnabled, the cache service and the playlist;
		// without any one of them all three are hidden.
		if (!downloadEnabled || this.audioCacheService == null
				|| this.playlist == null) {
			if (this.downloadMenuItem != null) {
				this.downloadMenuItem.setVisible(false);
			}
			if (this.cancelDownloadMenuItem != null) {
				this.cancelDownloadMenuItem.setVisible(false);
			}
			if (this.deleteMenuItem != null) {
				this.deleteMenuItem.setVisible(false);
			}
		} else {
			// determine whether download is allowed
			String fileUri = getCurrentFileUri();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean downloadAllowed = item != null
					&& item.isRemote()
					&& !this.audioCacheService.hasLocalFile(fileUri);

			if (this.downloadMenuItem != null) {

				this.downloadMenuItem.setVisible(downloadAllowed
						&& canDownload(fileUri));
			}
			if (this.cancelDownloadMenuItem != null) {
				this.cancelDownloadMenuItem
						.setVisible(downloadAllowed && 
									isQueuedOrDownloading(fileUri));
			}
			if (this.deleteMenuItem != null) {
				this.deleteMenuItem
						.setVisible(item != null && item.isRemote()
								&& audioCacheService
										.hasLocalFile(getCurrentFileUri()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stops the blink timer before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		this.blinker.stop();
		super.onDestroy();
	}

	/**
	 * Saves the cache through requestSaveCache, unbinds both services, unregisters the receivers
	 * and drops cached views. The flags reset here let the next onStart bind and register again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Update audio cache-on-disk
		AudioCacheService.requestSaveCache(this, this.audioCacheService);

		if (this.audioServiceConnected) {
			unbindService(this.audioConnection);
			this.audioServiceConnected = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}
		if (this.cacheServiceBound) {
			unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.audioCacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		// These views are looked up again after a restart.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * Loads the playlist and track, reads the play mode, binds AudioService, starts and binds
	 * AudioCacheService, registers the three broadcast receivers, then refreshes the seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (this.playlist == null) {
			this.playlist = Podcast39675_PlaylistManager
					.getCurrentPlaylist();
		}
		if (this.playlist != null) {
			int trkIndex = this.trackIndex;
			// A restored or earlier shown index wins over the intent's TRACK_INDEX; if both are -1
			// the screen stays empty.
			if (trkIndex != -1) {
				loadTrack(trkIndex);
			} else {
				// Find which item should be loaded from intent
				Intent intent = getIntent();
				if (intent != null) {
					trkIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trkIndex != -1) {
						loadTrack(trkIndex);
					}
				}
			}
		}

		// Retrieve download and playback preferences (do this at every activity
		// load)
		this.playMode = PodcastPreferences.getPlayMode(this);

		if (this.audioConnection == null) {
			// Built once and reused for every later bind.
			this.audioConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name,
						IBinder binder) {
					// retrieve audio service instance
					Podcast39675_Episode.this.audioService = (AudioService) ((ServiceBinder) binder)
								.serviceRef.get();
					// If the binder's reference yields null, the connection is ignored and
					// audioServiceConnected stays false.
					if (Podcast39675_Episode.this.audioService == null) {
						return;
					}

					Podcast39675_Episode.this.audioServiceConnected = true;

					// Synchronize playlist with another audio player if active
					Podcast39675_Episode.this.setupSeekBar();
					if (Podcast39675_Episode.this.playlist != null) {
						Playlist audioPlaylist = Podcast39675_Episode.this.audioService
								.getPlaylist();
						// An idle service with no playlist takes this one. If it already holds the
						// same playlist, that instance is adopted so the current index and state
						// come from the service. A different playlist is replaced only when it is
						// not preparing, playing or paused, so another screen's playback is not
						// interrupted.
						if (audioPlaylist == null
								|| audioPlaylist.size() == 0) {
							Podcast39675_Episode.this.audioService
									.setPlaylist(
											Podcast39675_Episode.this.playlist);
							Podcast39675_Episode.this.audioService.playerType = 2;
						} else {
							if (Podcast39675_Episode.this.playlist
									.isSamePlaylist(audioPlaylist)) {
								// audio service is active on this playlist
								Podcast39675_Episode.this.playlist = audioPlaylist;
							} else {
								boolean albumRequiresPlaylist = (audioPlaylist.playbackState == AudioService.PlaybackState.Preparing
										|| audioPlaylist.playbackState == AudioService.PlaybackState.Playing || audioPlaylist.playbackState == AudioService.PlaybackState.Paused);
								if (!albumRequiresPlaylist) {
									Podcast39675_Episode.this.audioService
											.setPlaylist(
													Podcast39675_Episode.this.playlist);
									Podcast39675_Episode.this.audioService.playerType = 2;
								}
							}
						}
						// The menu is rebuilt because go-to-current depends on the service's
						// playlist; then, if the service is paused on the displayed item, the time
						// text starts blinking.
						Podcast39675_Episode.this
								.supportInvalidateOptionsMenu();
						// If the service is playing this item,
						// ensure the UI matches
						if (Podcast39675_Episode.this.audioService != null
								&& Podcast39675_Episode.this.playlist
										.getCurrentIndex() == Podcast39675_Episode.this.trackIndex
								&& Podcast39675_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem item = Podcast39675_Episode.this.playlist
									.getCurrentItem();
							if (item != null
									&& item.isSameAs(Podcast39675_Episode.this.audioService
											.getCurrentItem())) {
								startBlinking();
							}
						}
					} else {
						// Retrieve existing playlist from audio service
						Playlist audioPlaylist = Podcast39675_Episode.this.audioService
								.getPlaylist();
						// A screen with no playlist adopts the service's playlist only when the
						// service reports player type 2 and the playlist owner's name equals, or
						// is contained in, this class name; it then shows the playlist's current
						// track.
						if (audioPlaylist != null
								&& audioPlaylist.size() > 0
								&& Podcast39675_Episode.this.audioService
										.getPlayerType() == 2) {
							// ignore other players
							String className = Podcast39675_Episode.this.getClass().getName();
							if (className.equals( audioPlaylist.ownerName) ||
									className.contains(audioPlaylist.ownerName)) {
								Podcast39675_Episode.this.playlist = audioPlaylist;
								loadTrack(Podcast39675_Episode.this.playlist
										.getCurrentIndex());
							}
						}
					}
				}

				// Clears the service and its flag, so null checks elsewhere treat playback as
				// unavailable.
				@Override
				public void onServiceDisconnected(ComponentName name) {
					Podcast39675_Episode.this.audioServiceConnected = false;
					Podcast39675_Episode.this.audioService = null;
				}

			};
		}

		// Binds with a START action and player type 2; BIND_AUTO_CREATE creates the service when
		// needed, and a started service only follows from the PLAY intents.
		if (!this.audioServiceConnected && !this.audioBindRequested) {
			this.audioBindRequested = true;
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
					2);
			bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.cacheConnection == null) {
			this.cacheConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name,
						IBinder binder) {
					// retrieve cache service instance
					Podcast39675_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
								.serviceRef
								.get();
					Podcast39675_Episode.this.cacheServiceBound = true;

					if (Podcast39675_Episode.this.audioCacheService != null) {
						// Calls selectCache and then loadAndMerge with the two cache file names
						// that the LOADED handler watches for.
						Podcast39675_Episode.this.audioCacheService
								.selectCache("audio_cache.dat");
						Podcast39675_Episode.this.audioCacheService
								.loadAndMerge("Podcast39675_cache.dat");

						// update progress and status info
						if (Podcast39675_Episode.this.playlist != null) {
							AudioItem item = Podcast39675_Episode.this.playlist
									.getItem(Podcast39675_Episode.this.trackIndex);
							if (item != null) {
								refreshStatus(item.uri);

								// Reset progress only if the audio service
								// isn't concurrently updating
								boolean activityIsPlaying = Podcast39675_Episode.this.audioService != null
										&& (Podcast39675_Episode.this.playlist != null && Podcast39675_Episode.this.playlist
												.isSamePlaylist(Podcast39675_Episode.this.audioService
														.getPlaylist()))
										&& Podcast39675_Episode.this.audioService.trackIndex == Podcast39675_Episode.this.trackIndex;

								if (!activityIsPlaying)
									updateProgressFromCache(item.uri);
							}
							updateCacheMenuItems();
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					Podcast39675_Episode.this.cacheServiceBound = false;
					Podcast39675_Episode.this.audioCacheService = null;
				}
			};
		}

		if (!this.cacheServiceBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// start the service so that it is not destroyed when the view
			// unbinds
			startService(cacheIntent);
			// load the cache service
			bindService(cacheIntent, this.cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Already bound: the cache selection runs again so the service uses this screen's
			// cache files.
			if (this.cacheServiceBound && this.audioCacheService != null) {
				this.audioCacheService.selectCache("audio_cache.dat");
				this.audioCacheService.loadAndMerge("Podcast39675_cache.dat");
			}
		}

		// Register for broadcasts from audio service
		if (this.audioServiceReceiver == null) {
			// The audio receiver takes state, now-playing text, position, track and error
			// broadcasts; the now-playing text is accepted but not shown.
			IntentFilter audioFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
						audioFilter);
			}
		}

		// Register for broadcasts from file downloader
		if (this.fileDownloaderReceiver == null) {
			// Download progress, cancellation and errors come from the file downloader; completion
			// is handled by the cache receiver's DOWNLOADED branch.
			IntentFilter fileFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver,
						fileFilter);
			}
		}

		// Register for broadcasts from audio cache
		if (this.audioCacheReceiver == null) {
			// The cache filter takes downloaded, status change, already-in-cache, deleted,
			// cancelled and error broadcasts.
			IntentFilter cacheFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioCacheReceiver,
						cacheFilter);
			}
		}

		// Refreshes the seek bar in case the service is already bound; otherwise setupSeekBar
		// returns early and onServiceConnected calls it again.
		setupSeekBar();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * A new intent to the running activity switches to the manager's current playlist, if there is
	 * one, and shows TRACK_INDEX; -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist intentPlaylist = Podcast39675_PlaylistManager
					.getCurrentPlaylist();
			if (intentPlaylist != null) {
				this.playlist = intentPlaylist;
			}
        	// Load current track
			int loadIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (loadIndex != -1) {
				loadTrack(loadIndex);
			}
		}
	}
	 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the displayed index so that a recreated activity reads it back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", this.trackIndex);
	}

    @Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onResume() {
		super.onResume();
	}
}
