/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart resolves the playlist and track, binds the audio
 * service and the cache service, and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both services and unregisters the receivers. User actions from the play and pause
 * buttons, the context menu and the options menu either call the bound services directly or, when
 * a service is not bound, send start-service intents with the same extras. Broadcasts from the
 * player, the downloader and the cache are matched against the displayed episode's URI and update
 * the seek bar, status text, buttons and menu visibility. The playlist, trackIndex and the two
 * service references are the shared state that most handlers read.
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
 * Activity for one episode screen; it overrides the AndromoActivity hooks for theming, layout, ads
 * and titles, and hands final options-menu setup to the base class's createOptionsMenu.
 */
public class Podcast24880_Episode extends AndromoActivity
{
	/**
	 * Position of this screen among the app's activities, looked up once in onCreate and used only
	 * for the analytics label in showTrack; -1 means it has not been looked up yet.
	 */
	int podcastIndex = -1;
	/**
	 * Index of the displayed episode in playlist; -1 means none. It is saved under "Track" in
	 * onSaveInstanceState and compared with the service's trackIndex to decide whether the player
	 * is on this episode.
	 */
	private int trackIndex = -1;

	/**
	 * Static, so shared by every instance; when false, the Download and Download-and-play entries
	 * are not offered and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * Mode used by the play button for an uncached downloadable episode: STREAM plays it from its
	 * URI, any other mode starts a download instead. It is reloaded from preferences on every
	 * onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Main-thread handler used to restore the status text 4500 ms after a delete broadcast.
	 */
	final private Handler handler = new Handler();

	/**
	 * Tint for the control icons and texts; it keeps this initial value when the toolbar theme
	 * attribute cannot be resolved.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Toolbar color from applyThemeColors, also painted on the controls bar and the episode
	 * header.
	 */
	private int headerColor;

	/**
	 * In-process broadcast bus used to register and unregister the three receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The shared playlist, taken from Podcast24880_PlaylistManager or from the audio service; most
	 * methods do nothing while it is null.
	 */
	private Playlist playlist;

	/**
	 * Options-menu items, null until onCreateOptionsMenu runs; their visibility is changed in
	 * place and then applied through supportInvalidateOptionsMenu.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Views found lazily on first use; seekBar and statusTextView are cleared in onStop so they
	 * are looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView statusTextView;
	private ProgressBar downloadProgress;

	/**
	 * Play and pause are shown one at a time by updateControlButtons, which switches buttonsView's
	 * click listener between the two listeners in the same way.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Bound player service; null until audioConnection connects and again after onStop or a
	 * disconnect. audioServiceBinding marks a bind request in flight so onStart does not bind
	 * twice, and serviceConnected is true only between connect and unbind.
	 */
	private AudioService audioService;
	private boolean audioServiceBinding;
	private boolean serviceConnected;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Bound cache service with the same rules: cacheBindPending blocks a second bind while one is
	 * in flight, and cacheBound tracks an established connection.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBindPending;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Receiver for downloader progress, cancel and error broadcasts, registered in onStart and
	 * removed in onStop.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Static gate consulted by shouldShowAds, shared by every instance.
	 */
	private static AdGate licenseChecker = new AdGate();


	/**
	 * Prefers a known cache status over the playback fallback: the cache's answer wins unless it
	 * is NONE or the cache is unbound. For example, a DOWNLOADED file that starts playing still
	 * shows DOWNLOADED, while a file the cache has no entry for shows the given PLAYING or
	 * STOPPED.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCache != null) status = audioCache.getStatus(filename);
		if (status != CacheItem.CacheStatus.NONE) fallback = status;
		return fallback;
	}

	/**
	 * A value of -1 for either color means it was not supplied: a -1 toolbar color leaves the
	 * backgrounds alone, and a -1 title color makes applyThemeColor resolve the tint from the
	 * theme.
	 */
	@Override
	protected void applyThemeColors(int toolbarColor, int titleColor) {
		if (toolbarColor != -1) {
			headerColor = toolbarColor;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

			if (musicControls != null) musicControls.setBackgroundColor(headerColor);
			if (episodeHeader != null) episodeHeader.setBackgroundColor(headerColor);
		}
		applyThemeColor(titleColor);
	}

	private void applyThemeColor(int toolbarTitleColor) {

		// When the toolbar_theme attribute resolves to 0, themeColor keeps its previous value.
		if (toolbarTitleColor == -1) {
			// Resolve the title color from the toolbar theme
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			// Use the given color
			themeColor = toolbarTitleColor;
		}

		// Each lookup is null-checked because the controls come from an inflated stub and may be
		// absent from the layout.
		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView curTime = (TextView) this.findViewById(R.id.time_current);
		if (curTime != null) curTime.setTextColor(themeColor);

		TextView status = (TextView) this.findViewById(R.id.status_text);
		if (status != null) status.setTextColor(themeColor);

		TextView totTime = (TextView) this.findViewById(R.id.time_total);
		if (totTime != null) totTime.setTextColor(themeColor);

		TextView text = (TextView) this.findViewById(R.id.track_text);
		if (text != null) text.setTextColor(themeColor);
		text = (TextView) this.findViewById(R.id.date_text);
		if (text != null) text.setTextColor(themeColor);
	}

	@Override
	protected boolean isHomeActivity() {
		return true;
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24880_activity_title);
	}

	/**
	 * Whether ads appear depends entirely on the gate's answer for this activity.
	 */
	@Override
	protected boolean shouldShowAds() {
		return licenseChecker.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the base class's ads first, then a banner into this layout's contentAdLayout.
	 */
	@Override
	public void loadAds() {
		super.loadAds();

		// Show the ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	/**
	 * Reacts to cache broadcasts. Apart from LOADED, each branch acts only when the broadcast's
	 * URI extra equals the displayed episode's URI, so events for other episodes are ignored;
	 * empty URIs are rejected first because getCurrentFileUri returns an empty string when no
	 * track is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// LOADED is matched by cache file name rather than by URI, and it refreshes the menu
			// only for the two cache files selected and merged in onStart.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast24880_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// DOWNLOADING changes only which download entries apply, so only the menu is
				// refreshed.
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
						|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE both end a download for this episode: the
				// progress bar is hidden and the status switches to DOWNLOADED.
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					// Save the player position while we're here
					if (fileUri != null) {
						// When a download completes, the player position is saved along with the
						// DOWNLOADED status. A position of -1, meaning no service is on this track, saves
						// the status alone.
						if (audioCache != null && playlist != null) {
							int seekPosition = -1;
							if (isPlayingThisTrack()) seekPosition = audioService.getPosition();
							if (seekPosition != -1) {
								audioCache.setProgressWithStatus(fileUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
							}
							else {
								audioCache.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// A delete of this episode shows a temporary deleted message before the real
				// status returns.
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {

					setStatusText(context.getString(R.string.status_deleted));

					// Restore the status text after a short delay
					if (handler != null) {
						// After 4500 ms the status is recomputed: a live playing or paused service
						// state wins; otherwise the cache's status for the current URI is shown.
						// With no cache bound, only the menu is refreshed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									}
									else {
										if (audioCache != null) {
											showCacheStatus(audioCache.getStatus(getCurrentFileUri()));
										}
									}
								}
								else {
									if (audioCache != null) {
										showCacheStatus(audioCache.getStatus(getCurrentFileUri()));
									}
								}

								updateMenuItems();
							}
						}, 4500L);
					}

					Toast.makeText(
							Podcast24880_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				// This branch shows the cancelled label but does not hide the progress bar; the
				// downloader's own CANCELLED branch does that.
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {
					// A non-empty error message is shown as formatted text; otherwise the generic
					// ERROR label is used.
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {
					// STATUS must hold the exact name of a CacheStatus constant, because
					// Enum.valueOf throws IllegalArgumentException for any other string; a missing
					// STATUS is ignored.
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

	/**
	 * Mirrors downloader progress for the displayed episode into the status text and progress bar;
	 * broadcasts for other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {
					// Missing extras default to 0, so an unknown total falls through to the
					// message that shows only the byte count.
					long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					if (bytesTotal > 0) {
						String status = TimeFormatter.formatProgress(
								context,
								bytesDownloaded,
								bytesTotal,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(status);
						// Both counts go through the same toProgressUnits conversion so that
						// setMax and setProgress share one scale; the bar hides itself once step
						// reaches max, so equal step and max give GONE.
						int step = TimeFormatter.toProgressUnits(bytesDownloaded);
						int max = TimeFormatter.toProgressUnits(bytesTotal);
						// The progress bar is found lazily because this receiver can fire before
						// anything else has looked it up.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(step);
							downloadProgress.setVisibility(step < max ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// Without a positive total, only the downloaded amount can be shown, and
						// the progress bar is left as it was.
						String status = TimeFormatter.formatProgress(
								context,
								bytesDownloaded,
								context.getString(R.string.downloading_x_bytesize));
						setStatusText(status);
					}

					// Called on every progress tick, but updateMenuItems invalidates the menu only
					// when a visibility actually changes.
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {
					// A cancelled download hides the bar so that partial progress is not left on
					// screen.
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles player broadcasts. A state change is applied only when it comes from player type 2
	 * and concerns this playlist's current item while that item is the displayed track; any other
	 * state change returns this screen to its idle look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			int filetype;

			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				// STATE must name a PlaybackState constant; valueOf throws on a null or unknown
				// value once the guard below passes.
				String stateValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				filetype = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// All of these must hold: player type 2, a playlist, a CURRENT_ITEM extra, the
				// playlist's current index equal to the displayed track, and the item matching the
				// playlist's current item.
				if (filetype == 2 && playlist != null &&
						currentItem != null && playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

					updateControlButtons(state == AudioService.PlaybackState.Playing);

					// Playing re-reads position and duration from the service and restarts the
					// periodic progress updates; the status prefers a cache label such as
					// DOWNLOADED over PLAYING.
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlaybackState();
						startBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						// Of these states, only Paused stops the blinking current-time label.
						stopBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped zeros the bar and shows the cache's label, falling back to
						// STOPPED, which showCacheStatus renders as empty text.
						resetProgress();
						startBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						// Preparing shows the buffering text only for a downloadable episode with
						// no local copy, or when the cache is unbound; otherwise the status text
						// is left unchanged.
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (audioCache == null || !audioCache.hasLocalFile(item.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto-current-track item is re-evaluated only on Playing.
					if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					// Another track, playlist or player type is active, so this screen shows a
					// zeroed seek bar and the play button.
					resetProgress();

					updateControlButtons(false);

					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored. For this file, the seek bar, the time
				// label and the cache's saved progress all take the new position, so a later
				// restoreSavedProgress resumes from it.
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(fileUri)) {
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					// getSeekBar fills the seekBar field when it is null, which is why seekBar can
					// be used directly afterwards.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}

					if (audioCache != null) audioCache.setProgress(fileUri, seekPosition);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex shadows the field, so the outer field is named explicitly;
				// the screen follows the service to a new track only when the service plays this
				// playlist and the index differs from the one shown.
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (isServiceOnPlaylist() && trackIndex != Podcast24880_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// The error label is shown only while a service is bound, and the error is not
				// matched to a URI.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Handles the context menu entries built in onCreateContextMenu, identified by the fixed ids
	 * 11 to 19. Cache actions use the bound service when it is available and otherwise send an
	 * equivalent start-service intent, except cancel, which does nothing without a bound cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;

		switch (item.getItemId()) {
		case 11:	// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code keeps this PendingIntent apart from ones created
					// earlier with equal intents for the same target.
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = Podcast24880.createPlayPendingIntent(
							Podcast24880_Episode.this,
							playlist,
							trackIndex,
							audioItem.title,
							requestCode);
					if (audioCache != null) {
						audioCache.startDownloadWithAutoplay(
								getCurrentFileUri(),
								false,
								true,
								playIntent);
					}
					else {
						// When the cache is not bound, the DOWNLOAD action carries the same URI,
						// autoplay flag and play intent as extras.
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}

					// Log the action in analytics
					Analytics.logEvent("Podcast Episode", "Play", "Podcast24880");
				}
			}
			return true;

		case 12:	// Download
			if (audioCache != null) {
				audioCache.startDownload(getCurrentFileUri(), false);
			}
			else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13:	// Cancel download
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			return true;

		case 14:	// Stream current file
			// Streams regardless of the preferred play mode.
			playEpisode(PlayMode.STREAM);

			// Log the action in analytics
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24880");
			return true;

		case 15:	// Play current file
			// Uses the mode from preferences, so an uncached episode may start a download instead
			// of playing.
			playEpisode(playerMode);

			// Log the action in analytics
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24880");
			return true;

		case 16:	// Pause current file
			// Pause is sent only when the service is on this very track.
			if (isPlayingThisTrack()) {
				pauseTrack();
			}
			return true;

		case 17:	// Stop playback
			// Stop applies to whichever track the service plays, as long as it is on this
			// playlist.
			if (isServiceOnPlaylist()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 18:	// Rewind to beginning
			if (isServiceOnPlaylist()) {
				// Rewind resets the service position and the cache's saved progress for the
				// playlist's current item; the seek bar and time label are reset only when the
				// service is on the displayed track.
				audioService.seekTo(0);

				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null) {
					if (isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

		case 19:	// Delete
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentFileUri());
			}
			else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Starts the player with the given intent and makes sure this screen is bound to it.
	 * startService keeps the player running apart from this screen's binding. The bind happens
	 * only when not yet connected; an existing connection refreshes the seek bar and buttons at
	 * once, because no new onServiceConnected will arrive.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackState();
		}
	}

	/**
	 * Builds the view: it inflates the controls stub, wires the buttons and context menus, finds
	 * this activity's index, restores the saved track, loads a banner and applies the theme tint.
	 * Services and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title of the activity
		setActivityTitle(R.string.Podcast24880_activity_title);

		// Inflate the media controls include layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is given episode_controls before inflation, and an inflated id of -1
		// (View.NO_ID) keeps the ids declared in that layout; if inflation returns null, the stub
		// is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Wire up the buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// Both buttons and the surrounding buttons view open the context menu on long press; a
		// short click on a button goes to the play or pause listener.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Look up the index of this activity
		if (podcastIndex == -1) {
			podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880");
		}

		// Restore the state from the saved instance bundle
		if (savedInstanceState != null) {
			// The "Track" key is written by onSaveInstanceState; the track is shown here only if a
			// playlist is already set, otherwise onStart shows it after loading the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Show the track?
		if (playlist != null && trackIndex == -1) {
			// The launching intent's TRACK_INDEX is used when no saved track exists; a missing
			// extra gives -1.
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast24880_PlaylistManager.getCurrentPlaylist();

				showTrack(trackIndex);
			}
		}

		// Show ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Set the stream type to music, so that the hardware volume controls work correctly
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show themed controls
		applyThemeColor(-1);
	}

	/**
	 * Adds an entry only if the menu has no item with that id yet, so repeated calls for the same
	 * code never create duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuCode, int menuText) {
		if (menu.findItem(menuCode) == null) {
			menu.add(0, menuCode, 0, menuText);
		}
	}

	/**
	 * Builds the context menu from the current cache and player state; nothing beyond the header
	 * is added unless the cache service is bound and a playlist is set. Downloadable episodes
	 * without a local copy get download, cancel, stream, pause and stop choices as their states
	 * allow, while other episodes get play, pause and stop. Rewind and delete are then checked for
	 * either kind.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo information) {
		super.onCreateContextMenu(menu, v, information);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isDownloadable() && audioCache.hasLocalFile(getCurrentFileUri()) == false) {
				// Download entries appear only when canStartDownload allows it, that is, no
				// download is queued, running or finished and the file is not marked PLAYING.
				if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the cache reports none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED for the file.
				boolean canStream = audioCache != null &&
						(audioCache.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.STREAMING &&
								audioCache.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADING &&
								audioCache.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADED &&
								audioCache.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.PLAYING &&
								audioCache.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.PAUSED);
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() &&
						(audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					if (!isPlayingThisTrack() ||
							audioService.isPlaying() == false) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingThisTrack() ||
							audioService.isPlaying() == false) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() &&
							(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered whenever the seek bar is past 0; the action itself then requires
			// the service to be on this playlist.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete requires a local copy of the displayed episode.
			if (audioCache.hasLocalFile(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the options menu and keeps references to the items whose visibility changes later,
	 * so updateMenuItems and updateGotoTrackItem can toggle them without inflating the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Only include the Share action if sharing is enabled
		if (shareEnabled) {
			// Share is made an always-visible toolbar action with a share icon.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Stops the blink timer before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Handles a relaunch of the existing instance: setIntent makes later getIntent calls in
	 * onStart see the new extras, the manager's current playlist replaces the old one only when
	 * one exists, and a TRACK_INDEX extra switches the displayed episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		if (intent != null) {
			setIntent(intent);

			Playlist pl = Podcast24880_PlaylistManager.getCurrentPlaylist();

			if (pl != null) {
				playlist = pl;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Handles the options menu; download, cancel, rewind, delete and stop mirror the context menu
	 * actions with the same fallbacks.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;

		switch (item.getItemId()) {

		case R.id.goto_current_track:	// Switch to the current track
			String message;
			// Jumps to the playlist's current track; a Toast explains when there is no playlist or
			// no current track (index -1).
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
					return true;
				}
				else {
					message = getString(R.string.no_current_track);
				}
			}
			else {
				message = getString(R.string.error_no_playlist);
			}

			Toast.makeText(
					Podcast24880_Episode.this,
					message,
					Toast.LENGTH_LONG).show();
			return true;

		case R.id.preferences:	// Show the preferences
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

			case R.id.download:	// Download the file
				if (audioCache != null) {
					audioCache.startDownload(getCurrentFileUri(), false);
				}
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:	// Cancel the download
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFileUri());
				}
				return true;

			case R.id.rewind:	// Rewind to the beginning
				if (isServiceOnPlaylist()) {
					audioService.seekTo(0);

					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case R.id.share:	// Share the current audio track
				// Builds the shared text from the title, an optional parenthesised artist, album
				// and formatted date, then a space and the URI. For example, title "T", artist
				// "A", no album and a parseable date give "T (A, date) uri"; a date that fails to
				// parse is dropped, but the parentheses remain.
				String content = "";

				// The window title is the subject only when there is no playlist; with a playlist,
				// subject becomes the built content, which stays empty if the displayed index has
				// no item.
				String subject = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						content = currentItem.title;

						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;

						boolean has_artist = (artist != null && artist.length() > 0);
						boolean has_album = (album != null && album.length() > 0);
						boolean has_date = (date != null && date.length() > 0);

						if (has_artist || has_album || has_date) {
							content += " (";

							if (has_artist) {
								content += artist;
								if (has_album) {
									content += ", " + album;
								}
								if (has_date) {
									Date publicationDate = DateParser.parse(date);
									if (publicationDate != null) {
										content += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (has_album) {
								content += album;
								if (has_date) {
									Date publicationDate = DateParser.parse(date);
									if (publicationDate != null) {
										content += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (has_date) {
								Date publicationDate = DateParser.parse(date);
								if (publicationDate != null) {
									content += DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							content += ")";
						}

						content += " ";

						content += currentItem.uri;
					}

					subject = content;
				}

				// Sent as a plain-text ACTION_SEND without a chooser, wrapped in the listening_to
				// string.
				intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT,
						getString(
								R.string.listening_to,
								subject));

				startActivity(intent);
				return true;

			case R.id.delete:	// Delete the file from the cache
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentFileUri());
				}
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.stop:	// Stop
				if (isServiceOnPlaylist()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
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
	 * Recomputes the visibility of each tracked item whenever the menu is prepared, which
	 * supportInvalidateOptionsMenu triggers. Goto is visible only when the service plays this
	 * playlist, the playlist has a current track, and that track is not the one shown. Download,
	 * cancel and delete are all hidden when downloads are disabled, the cache is unbound or there
	 * is no playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean serviceOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(serviceOnPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCache != null && playlist != null) {
			String filename = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// canCache means a downloadable episode with no local copy yet; download also needs a
			// state where a download can start, and cancel needs QUEUED or DOWNLOADING.
			boolean canCache = (audioItem != null && audioItem.isDownloadable() && audioCache.hasLocalFile(filename) == false);
			if (downloadItem != null) {
				downloadItem.setVisible(canCache && canStartDownload(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCache.hasLocalFile(getCurrentFileUri()));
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

		// Save the position of the track being displayed
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Receives the player service and syncs playlists on connect. An empty service takes this
	 * playlist; an equal playlist is replaced by the service's own instance so both work on one
	 * object; a different playlist is replaced only when the service is not preparing, playing or
	 * paused. Without a playlist of its own, the screen adopts the service's playlist when player
	 * type 2 holds it and it belongs to this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// serviceRef.get() may yield null, in which case the connection is ignored and
			// serviceConnected stays false.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			if (audioService == null) return;

			serviceConnected = true;

			refreshPlaybackState();

			if (playlist != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(loadedPlaylist)) {
					playlist = loadedPlaylist;
				}
				else {
					// The playback state is read from the service's loaded playlist, not from the
					// service.
					AudioService.PlaybackState state = loadedPlaylist.playbackState;
					if (state != AudioService.PlaybackState.Preparing &&
							state != AudioService.PlaybackState.Playing &&
							state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The goto item depends on the service's playlist, so the menu is rebuilt after
				// syncing.
				supportInvalidateOptionsMenu();

				// If the service is paused on the displayed track, blinking is stopped, matching
				// the Paused handling in AudioServiceReceiver.
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (item.isSameAs(currentItem)) {
							stopBlinking();
						}
					}
				}
			}
			else {
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist != null) {
					if (loadedPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String ownClassName = Podcast24880_Episode.this.getClass().getName();
						// Ownership is checked by exact activity class name, or by the owner name
						// appearing within this class name.
						if (ownClassName.equals(loadedPlaylist.activityClassName) || ownClassName.contains(loadedPlaylist.ownerName)) {
							playlist = loadedPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears the service reference; later callers check audioService for null.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Receives the cache service, selects audio_cache.dat and then merges Podcast24880_cache.dat
	 * into it, in that order, before showing the displayed episode's status. Saved progress is
	 * restored only if the player is not on this track, so the stored position does not overwrite
	 * a live one.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// cacheBound is set even when the reference is null, so onStop still unbinds the
			// connection.
			audioCache = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

			cacheBound = true;

			if (audioCache != null) {
				audioCache.selectCache("audio_cache.dat");

				audioCache.loadAndMerge("Podcast24880_cache.dat");

				if (playlist != null) {

					// Show status of current episode
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						boolean currentFilePlaying = false;
						if (audioService != null) {
							currentFilePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							if (currentFilePlaying && audioService.trackIndex != trackIndex) {
								currentFilePlaying = false;
							}
						}
						if (!currentFilePlaying) {
							restoreSavedProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Shows the cache's status label for the file; does nothing while the cache is unbound.
	 */
	private void refreshCacheStatus(String filename) {
		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(filename);
			showCacheStatus(status);
		}
	}

	/**
	 * Blink phase, flipped on every tick of blinkTask.
	 */
	private boolean titleBlinkOn;
	private void stopBlinking() {
		if (blinkTask != null) blinkTask.stop();
	}

	/**
	 * Starts blinking only once setCurrentTime has found currentTimeView, and makes the label
	 * visible right after starting.
	 */
	private void startBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.start();

				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts playback of the displayed episode by one of three routes. Local files, assets and
	 * live streams are played directly. A downloadable episode plays from its cached copy when one
	 * exists; otherwise it is streamed in STREAM mode or, in any other mode, downloaded if
	 * canStartDownload allows. Each route first stores the seek bar position in the cache while
	 * one is bound, and the play routes also send it as SEEK_TO.
	 */
	private void playEpisode(PlayMode playerMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// A bound service is given this playlist, player type 2 and autoplay before the PLAY
			// intent arrives.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

					if (audioCache != null) {
						audioCache.setProgress(item.uri, seekPosition);
					}

					showCacheStatus(CacheItem.CacheStatus.PLAYING);

					// Start or resume playback of the stream
					startAudioIntent(intent);
				}
				else if (!item.isLiveStream() && item.isDownloadable()) {
					// A downloadable episode needs the bound cache; without it, only an error
					// Toast is shown.
					if (audioCache != null) {
						if (audioCache.hasLocalFile(item.uri)) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

							audioCache.setProgress(item.uri, seekPosition);

							// The status is STREAMING only if the service is already on this file
							// and streaming it; otherwise it is PLAYING.
							showCacheStatus(
									audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
											CacheItem.CacheStatus.STREAMING :
											CacheItem.CacheStatus.PLAYING);

							// Start or resume playback of the local file from the cache
							startAudioIntent(intent);
						}
						else {

							// In STREAM mode the item is played from its URI; the label becomes
							// PLAYING only if the service is already on this file from a local
							// copy.
							if (playerMode == PlayMode.STREAM) {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

								audioCache.setProgress(item.uri, seekPosition);

								showCacheStatus(
										audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
												CacheItem.CacheStatus.PLAYING :
												CacheItem.CacheStatus.STREAMING);

								// Start or resume playback of the stream
								startAudioIntent(intent);
							}
							else if (canStartDownload(item.uri)) {
								// Other modes download instead of playing; nothing happens if a
								// download is queued, running or finished, or if the file is
								// marked PLAYING.
								String filename = item.uri;
								if (filename != null && filename.length() > 0) {
									// Downloads need external storage, and each failure path only
									// shows a Toast.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCache.setProgress(item.uri, getSeekPosition());
										if (!audioCache.startDownload(filename, true)) {
											Toast.makeText(
													Podcast24880_Episode.this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(
												Podcast24880_Episode.this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {
						Toast.makeText(
								Podcast24880_Episode.this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Plays with the preferred mode and logs the action, like context entry 15.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playEpisode(playerMode);


			// Log the action in analytics
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24880");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pauseTrack();
		}
	}

	/**
	 * Returns the current seek bar value, or 0 when the bar cannot be found; it is used as the
	 * start position for playback.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Shows exactly one of play and pause, and points the buttons view's click at the matching
	 * action: pause while playing, play otherwise.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns true unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
	 * returns false while the cache is unbound. STREAMING, PAUSED and ERROR all allow a new
	 * download.
	 */
	private boolean canStartDownload(String filename) {
		if (audioCache == null) return false;
		CacheItem.CacheStatus status = audioCache.getStatus(filename);
		return (status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Makes trackIndex the displayed episode and refills the screen from its AudioItem (title,
	 * position, date, description, status, total time and saved progress), then refreshes the
	 * menus and playback controls. An index with no item changes nothing, including trackIndex.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String time = "";
				// A parseable date becomes a relative span at minute resolution; an unparseable
				// one is shown as the raw string.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();

					if (date != null) {
						CharSequence s = DateUtils.getRelativeTimeSpanString(
								date.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						time = s.toString();
					}
					else {
						time = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) titleView.setText(title);

				TextView text = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// x_of_y receives the one-based position and the playlist size, so index 0 in
					// a 12-item playlist passes 1 and 12.
					String trackText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
					if (text != null) {
						text.setText(trackText);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (text != null) text.setVisibility(View.GONE);
				}

				text = (TextView) findViewById(R.id.date_text);
				if (time != null && time.length() > 0) {
					if (text != null) {
						text.setText(time);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (text != null) text.setVisibility(View.GONE);
				}

				String artist = "";

				text = (TextView) findViewById(R.id.description_text);
				if (text != null) {
					// A null description is replaced by the no_description text; an empty one is
					// shown as it is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					text.setText(description);
				}

				text = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				if (artist.length() > 0) {
					if (text != null) text.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (text != null) text.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (artistText !=null) artistText.setVisibility(View.GONE);
				}

				CacheItem.CacheStatus status;

				refreshCacheStatus(item.uri);

				// The download progress bar stays visible only while the cache reports
				// DOWNLOADING; a later PROGRESS broadcast shows it again.
				status = getCacheStatus(item.uri);
				if (status != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Set the total time of the seek bar
				if (item.duration > 0) {
					// item.duration is in seconds, as formatSeconds shows, while the seek bar
					// counts it times 1000, so a 90-second episode gets a max of 90000; a
					// non-positive duration leaves the previous max and total unchanged.
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Saved progress then sets the bar position, and updatePlaybackUi afterwards
				// applies the live service state.
				restoreSavedProgress(item.uri);

				updateGotoTrackItem();
				updateMenuItems();
				updatePlaybackUi();


				// Log action in analytics
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", item.title);
			}
		}
	}

	/**
	 * Runs each time the screen becomes visible. It loads the shared playlist if none is set,
	 * shows the saved or intent track, reloads the play mode, binds the player and cache services
	 * unless a bind is connected or pending, registers the three receivers, and finally refreshes
	 * the seek bar. When the cache is already bound, it reselects and merges the cache files
	 * instead of binding again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24880_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// Ensure track is shown
			int localTrackIndex = -1;
			if (trackIndex != -1) {
				localTrackIndex = trackIndex;
				showTrack(localTrackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					localTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (localTrackIndex != -1) {
						showTrack(localTrackIndex);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getPlayMode(this);

		if (!serviceConnected && !audioServiceBinding) {
			audioServiceBinding = true;

			// Binding with BIND_AUTO_CREATE creates the player if needed; startService is left to
			// startAudioIntent when playback begins.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;

			// The cache service is both started and bound; BIND_IMPORTANT asks for it to be
			// treated as important to this client.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			if (cacheBound) {
				if (audioCache != null) {
					audioCache.selectCache("audio_cache.dat");
					audioCache.loadAndMerge("Podcast24880_cache.dat");
				}
			}
		}

		// Receivers are created only when null, and onStop nulls them after unregistering, so each
		// start registers a single instance of each.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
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

		// Runs after the bind requests, so with no connected service it returns early and the
		// connection callback refreshes later.
		refreshPlaybackState();
	}

	/**
	 * Undoes onStart: it asks for the cache to be saved, unbinds both services, unregisters all
	 * three receivers and drops the cached view references. Binding flags are reset only for
	 * connections that were established.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Called before the cache reference is cleared below.
		AudioCacheService.requestSaveCache(this, audioCache);

		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCache = null;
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

		// seekBar and statusTextView are looked up again on next use.
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * Lazily finds the seek bar and stores it in the field, so callers may use seekBar directly
	 * after a non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches to this one,
	 * whatever track it is on.
	 */
	private boolean isServiceOnPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the displayed track with the playlist's own current index, not with the service's
	 * track.
	 */
	private boolean isOnCurrentTrack() {
		return playlist != null &&
				playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service is on this playlist and its trackIndex equals the displayed one; it
	 * does not check that audio is actually playing.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	/**
	 * Marks the displayed file PAUSED in the cache before sending PAUSE, but only when the service
	 * is on this exact track; otherwise it does nothing.
	 */
	private void pauseTrack() {
		if (audioService != null && playlist != null) {
			boolean currentFilePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (currentFilePlaying && audioService.trackIndex != trackIndex) {
				currentFilePlaying = false;
			}

			if (currentFilePlaying) {
				if (audioCache != null) {
					audioCache.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
				}

				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Null and empty URIs never match, so broadcasts without a file are ignored even when no track
	 * is shown and getCurrentFileUri returns an empty string.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 &&
				fileUri.equals(
						getCurrentFileUri());
	}

	/**
	 * Returns the displayed episode's URI, or an empty string when there is no playlist or no item
	 * at trackIndex.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			return (item != null ? item.uri : "");
		}
		return "";
	}

	/**
	 * Returns NONE when the cache is unbound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename) {
		return audioCache != null ? audioCache.getStatus(filename) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Looks the bar up lazily, then hides it with GONE so that it takes no layout space.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Shares statusTextView with showCacheStatus, so whichever runs last decides the text.
	 */
	private void setStatusText(String status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(status);
		}
	}


	/**
	 * Each tick flips the current-time label between visible and invisible; ticks do nothing until
	 * the label has been found.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Syncs the seek bar, time labels and buttons with the player. When the service is prepared
	 * and on the displayed track, the bar mirrors the live position and duration and, while
	 * playing, progressUpdater is scheduled; otherwise the cache's saved progress is shown. It
	 * also installs the seek bar listener, and returns early when there is no seek bar or no bound
	 * service.
	 */
	private void refreshPlaybackState() {

		// The seek bar is looked up again here on every call, replacing any cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null) return;

		boolean isCurrentTrack = false;
		if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
				audioService.trackIndex == trackIndex) {
			isCurrentTrack = true;
		}

		if (audioService.isPrepared() && isCurrentTrack) {
			// Here the bar's max is the service duration, so progress from getPosition and max
			// stay on one scale.
			seekBar.setMax(audioService.getDuration());

			int seekPosition = audioService.getPosition();
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalDuration = audioService.getDuration();

			setTotalTime(totalDuration > 0 ? TimeFormatter.format(totalDuration) : "0:00");

			// Starts the one-second refresh loop; progressUpdater reposts itself while playback
			// continues.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem currentItem = null;
			if (playlist != null) currentItem = playlist.getItem(trackIndex);
			if (audioCache != null && currentItem != null) {
				int seekPosition = audioCache.getProgress(currentItem.uri);
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					String time = "0:00";
					setCurrentTime(time);
				}
			}
			else {
				seekBar.setProgress(0);
			}
		}

		// A user drag seeks the player only when it is on this track, but the time label and the
		// cache's saved position follow the drag either way, so the next play starts from there.
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							boolean currentFilePlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							if (currentFilePlaying && audioService.trackIndex != trackIndex) {
								currentFilePlaying = false;
							}

							if (currentFilePlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));

							if (audioCache != null) {
								audioCache.setProgress(getCurrentFileUri(), progress);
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

		// Pause is shown only when the service is playing and is on the displayed track.
		updateControlButtons(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * Applies the service's current state the same way AudioServiceReceiver applies a state
	 * broadcast, and is called from showTrack. Preparing and any other state return without
	 * changing the status label, and the buttons follow the service's isPlaying even if it plays
	 * another track.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) return;

		updateControlButtons(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheStatus status = null;
		if (state == AudioService.PlaybackState.Playing) {
			refreshPlaybackState();
			startBlinking();

			status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();
			status = CacheItem.CacheStatus.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					if (audioCache == null || !audioCache.hasLocalFile(item.uri)) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		else {
			return;
		}

		showCacheStatus(status);
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its own label from
	 * getLabel.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			String status_text = "";
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
				status_text = status.getLabel(this);
			}
			statusTextView.setText(status_text);
		}
	}

	/**
	 * Moves the bar to the cache's saved position for the file; does nothing while the cache is
	 * unbound.
	 */
	private void restoreSavedProgress(String filename) {
		if (audioCache != null) {
			int seekPosition = audioCache.getProgress(filename);
			// Only positive saved positions are applied; 0 resets the seek bar to the start.
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else {
				resetProgress();
			}
		}
	}

	/**
	 * Refreshes the bar from the player once a second, but only while the service is on the
	 * displayed track. It reposts itself only while playing, so the first tick after a pause or
	 * stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean currentFilePlaying = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					currentFilePlaying = true;
				}
				if (currentFilePlaying && audioService.trackIndex != trackIndex) {
					currentFilePlaying = false;
				}

				if (currentFilePlaying) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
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

	/**
	 * Zeros the bar and shows 0:00; the label is set even if the bar is missing.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Updates the download, cancel and delete items in place and invalidates the menu only when a
	 * visibility changed, so frequent progress broadcasts do not rebuild the menu each time. Here,
	 * cancel is visible only while the cache reports DOWNLOADING.
	 */
	private void updateMenuItems() {
		boolean menuItemsChanged = false;

		if (audioCache != null && playlist != null) {
			String filename = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canCache = (audioItem != null && audioItem.isDownloadable() && audioCache.hasLocalFile(filename) == false);
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = (canCache && canStartDownload(filename));
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuItemsChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = (canCache && isDownloading(filename));
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					menuItemsChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = (audioItem != null && audioItem.isDownloadable() && audioCache.hasLocalFile(getCurrentFileUri()));
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					menuItemsChanged = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuItemsChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuItemsChanged = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuItemsChanged = true;
				}
			}
		}

		if (menuItemsChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Unlike isQueuedOrDownloading, a QUEUED file does not count.
	 */
	private boolean isDownloading(String filename) {
		return audioCache != null &&
				audioCache.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String filename) {
		if (audioCache == null) return false;
		CacheItem.CacheStatus status = audioCache.getStatus(filename);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Goto-current-track is visible only when the service is on this playlist, a track is
	 * displayed, and the playlist's current index differs from it; the menu is invalidated only
	 * when that visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = (audioService != null &&
					trackIndex != -1 &&
					isServiceOnPlaylist() &&
					!isOnCurrentTrack());
			if (oldVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
}
