/*
 * Drives one podcast episode screen: it shows a playlist track and lets the user play, pause,
 * seek, stream, download or delete it, keeping the display in step with a playback service and a
 * cache service. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of it, so service references and receivers exist only between those two calls.
 * The ServiceConnection callbacks settle which playlist the playback service and this screen
 * share. showTrack then redraws title, date, times, status and menus for trackIndex. User actions
 * reach the services by direct calls when bound or by start intents when not, and the receivers
 * turn service broadcasts back into status text, seek position, buttons and menu visibility,
 * filtered to the shown track's file.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Podcast Episode Activity for playing audio.
 */
public class Podcast24864_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by every instance of this screen; when false, the download entries
	 * are left out of the context menu and hidden in the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Resolved once in onCreate while it is still -1, from the activity index of the podcast
	 * class; it is used only to name this podcast in the "Show Track" analytics label.
	 */
	int sourceId = -1; 					// Source ID for this podcast
	/**
	 * Holds the header color passed to applyThemeColors, which paints both the controls bar and
	 * the episode header with it.
	 */
	private int headerColor; 			// Header color for theming
	/**
	 * Starting accent for icons and labels; applyColors overwrites it with a passed color or the
	 * toolbar theme's text color, and keeps the previous value only when the theme attribute does
	 * not resolve.
	 */
	private int accentColor = 0xDFFFFFFF; // Semi-transparent white

	/**
	 * AudioService class instance.
	 */
	private AudioService audioService;

	/**
	 * Local broadcast manager for the service broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A receiver for broadcasts from the AudioService.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * A receiver for broadcasts from the file downloader.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * AudioCacheService class instance.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * A receiver for broadcasts from the AudioCacheService.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Decides whether ads are shown.
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

	/**
	 * The list of tracks to be played.
	 */
	private Playlist playlist;

	/**
	 * The AudioService status.
	 */
	private boolean serviceBindRequested, serviceBound;

	/**
	 * The AudioCacheService status.
	 */
	private boolean cacheBound;

	/**
	 * The AudioCacheService status.
	 */
	private boolean cacheBindRequested;

	/**
	 * The current playlist track being shown.
	 */
	private int trackIndex = -1;

	/**
	 * Player type.
	 */
	private static final int PLAYER_TYPE = 2;

	/**
	 * Switch for showing the menu option "Share".
	 */
	private boolean showShareOption = true;

	/**
	 * Play mode currently selected in Settings.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Handler for delayed refresh of status text after download is deleted.
	 */
	private final Handler handler = new Handler();

	/*
     * Active UI components.
     */
	private MenuItem gotoCurrentItem;
	/**
	 * Options menu items, filled by onCreateOptionsMenu; they stay null until the menu is first
	 * built, and the visibility helpers skip any null item.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Views cached on first lookup by the getters and setters below; onStop clears statusText and
	 * seekBar, so the next start looks them up again.
	 */
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private View buttonsView;

	/**
	 * Exactly one of the two is made visible by updatePlayButtons, depending on whether the shown
	 * track is playing.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * Created once in onCreate; updatePlayButtons also puts one of them on the whole buttons area,
	 * so a tap anywhere on it plays or pauses to match the visible button.
	 */
	private PlayClickListener playListener;
	private PauseClickListener pauseListener;


	/**
	 * Connection to the playback service. After connecting it decides whose playlist is used: the
	 * service takes this screen's list when it has none or is idle, this screen takes the
	 * service's list when both describe the same playlist, and an active session on a different
	 * playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If the binder's reference yields no service, the callback returns without marking
			// the service bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) return;

			serviceBound = true;
			setupSeekBar();  //  must be connected first, in order to query state
			if (playlist != null) {
				Playlist pl = audioService.getPlaylist();
				// The service has nothing loaded, so it is handed this playlist and tagged with
				// PLAYER_TYPE, which the state broadcast check below compares against.
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
				} else if (playlist.isSamePlaylist(pl)) {
					// From here on, this screen and the service share one Playlist object.
					playlist = pl;  //  use already loaded list
				} else if (pl.playbackState != AudioService.PlaybackState.Preparing &&
						pl.playbackState != AudioService.PlaybackState.Playing &&
						pl.playbackState != AudioService.PlaybackState.Paused) {
					//  tell service to switch to this playlist
					audioService.setPlaylist(playlist);
					// The service's list is replaced only when it is not preparing, playing or
					// paused, so a running session on another playlist is never interrupted from
					// this screen.
					audioService.playerType = PLAYER_TYPE;
				}
				// Rebuilds the options menu so the goto-current-track entry reflects the playlist
				// that was just settled.
				supportInvalidateOptionsMenu();

				//  If the shown track is the paused one, blink the time display.
				if (audioService != null &&
						(playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused)) {
					AudioItem playItem = playlist.getCurrentItem();
					// Both the index and the item must match, so a pause on another playlist at
					// the same index does not make this screen blink.
					if (playItem != null && playItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no local playlist, the service's list is adopted only if it is non-empty,
				// was started with this PLAYER_TYPE and belongs to this class, by exact class name
				// or by the owner name appearing in it; its current track is then shown.
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() > 0 &&
						audioService.getPlayerType() == PLAYER_TYPE) {
					String ownClassName = getClass().getName();
					if (ownClassName.equals(pl.activityClassName) ||
							ownClassName.contains(pl.ownerName)) {
						playlist = pl;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// On disconnection only the bound flag and reference are cleared; serviceBindRequested
			// stays true, so onStart does not issue a second bind.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the cache service. Each connection selects the shared cache, merges this
	 * podcast's cache file into it, and then refreshes the status, stored progress and menu
	 * entries for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Set even when the reference is null, so onStop still unbinds this connection.
			cacheBound = true;

			if (audioCacheService != null) {
				// The same two calls are repeated in onStart when a binding is still live, so both
				// cache files are loaded on every start.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24864_cache.dat");
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						//  Set the status for the selected track.
						refreshCacheStatus(selectedItem.uri);

						//  Set the progress for the selected track, unless the playlist is currently playing it.
						boolean isCurrentPlaying = playlist != null && audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex;
						// Stored progress is skipped for the track the service is playing, because
						// its live position arrives through POSITION_CHANGED broadcasts instead.
						if (!isCurrentPlaying) {
							updateProgress(selectedItem.uri);
						}
					}
					// Runs on every connection, so the download, cancel and delete entries appear
					// as soon as the cache can answer for the shown file.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Broadcast receiver that receives messages from the AudioService that may require updating this activity,
	 * such as audio finished playing, options button clicked, etc.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver	{
		/**
		 * Dispatches on the action string; only actions added to this receiver's filter in onStart
		 * reach this method.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				//  The purpose of all this player state is to update the 'call-to-action' button (Play or Pause),
				//  as well as other UI elements that reflect the player state.
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				// When the extra is absent the default 0 is used, which differs from PLAYER_TYPE,
				// so such a broadcast takes the reset path below.
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// A broadcast about another player, with no playlist or item, or about a track
				// other than the shown one puts this screen in its idle look (bar at 0:00, Play
				// button, no blinking), since the service state does not describe the shown track.
				if (playerType != PLAYER_TYPE ||
						playlist == null || currentItem == null ||
						playlist.getCurrentIndex() != trackIndex ||
						!currentItem.isSameAs(playlist.getCurrentItem()))
				{
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					return;
				}

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState and NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				// The Pause button is shown only for Playing; Paused, Stopped and Preparing all
				// show Play.
				updatePlayButtons(playerState == AudioService.PlaybackState.Playing);

				CacheStatus cacheStatus;
				if (playerState == AudioService.PlaybackState.Playing) {
					//  Playing
					setupSeekBar();
					stopBlinking();
					// The cache's own status for the file wins, for example DOWNLOADED or
					// STREAMING; PLAYING is used only when the cache reports NONE or is not bound.
					cacheStatus = getCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
				} else if (playerState == AudioService.PlaybackState.Paused) {
					//  Paused
					startBlinking();
					// Paused is shown whatever the cache holds, and the time display starts
					// blinking.
					cacheStatus = CacheStatus.PAUSED;
				} else if (playerState == AudioService.PlaybackState.Stopped) {
					//  Stopped
					resetProgress();
					stopBlinking();
					// As with Playing, the cache status wins, and STOPPED is used only for NONE;
					// setStatusText then shows no label for STOPPED.
					cacheStatus = getCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
				} else if (playerState == AudioService.PlaybackState.Preparing) {
					//  Preparing playback
					stopBlinking();
					if (playlist != null &&
					    (currentItem = playlist.getItem(trackIndex)) != null &&
						currentItem.isDownloadable() &&
						(audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri)))
					{
						// Buffering is shown only for a downloadable item without a local copy; a
						// local file prepares without it. Preparing returns early so the status is
						// not overwritten.
						setStatusMessage(getString(R.string.buffering));
					}
					return;
				} else {
					// Any other playback state leaves the display unchanged.
					return;
				}
				setStatusText(cacheStatus);
				playerState = AudioService.PlaybackState.valueOf(state);
				if (playerState == AudioService.PlaybackState.Playing) {
					// Here the shown track is the playlist's current one, so updateGotoItem
					// computes the goto entry as hidden and hides it if it was visible.
					updateGotoItem();
				}	
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// The position is applied only when the broadcast names the shown file; it moves
				// the bar and is also stored in the cache for resuming later.
				if (isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// The field can be used directly because getSeekBar stores the view it
						// finds into seekBar.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekPosition);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//  Nothing to update for the now playing text.
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				//  The service may have moved ahead to the next track.
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The local trackIndex shadows the field, hence the qualified name; the screen
				// follows the service to its new track only when the service plays this screen's
				// playlist and the index actually changed.
				if (isPlaylistPlaying() && trackIndex != Podcast24864_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// The error is shown only while the playback service is bound; otherwise the
				// broadcast is ignored.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Turns cache-service broadcasts into status text and menu changes, each filtered to the shown
	 * track by comparing the FROM_URI or FILE extra with getCurrentFile.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Menus are refreshed only when one of the two cache files this screen selects and
			// merges has finished loading.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
										fileName.equals("Podcast24864_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String sourceFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A missing or empty extra never matches, even when no track is shown.
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE share one path: hide the byte progress bar,
				// refresh the menus, show Downloaded, then persist the status.
				final String sourceFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);

					String filename = sourceFile;
					if (filename != null && audioCacheService != null && playlist != null) {
						// -1 stands for no audio service on this track. In that case only the status is
						// stored, without a position.
						int position = isCurrentPlaying() ? audioService.getPosition() : -1;
						// With the service on this track, the live position is saved together with
						// the status; otherwise only setStatus is called.
						if (position != -1) {
							audioCacheService.setProgressWithStatus(filename, position, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(filename, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				final String sourceFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile())) {
					// A deleted message is shown at once and replaced 4500 ms (4.5 seconds) later
					// by the runnable below.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The runnable reads the fields when it runs, not when it is posted, so if
						// onStop has unbound both services by then it only refreshes the menus,
						// which hides all three download entries.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								//  Show the playback status if the audio service is active, otherwise the cache status
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										// When the service is bound but neither playing nor
										// paused, the cache's status for the file is shown
										// instead.
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}

					// The toast appears immediately, independently of the delayed status refresh.
					Toast.makeText(Podcast24864_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String sourceFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				final String sourceFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile())) {
					// Error text supplied by the service takes precedence over the generic Error
					// label.
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI;
				// CacheStatus.valueOf throws for a name that is not a CacheStatus.
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (status != null) {
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						setStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows the raw download of the shown file; unlike the cache broadcasts, these carry byte
	 * counts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Only show the progress bar if it's the currently selected track that's being downloaded.
				final String sourceFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile())) {
					long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// With a positive total, for example 3,000,000 of 10,000,000 bytes, an x-of-y
					// message and the progress bar are shown; with a total of 0, the default when
					// the extra is absent, only the downloaded amount is shown and the bar is left
					// as it was.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through the same conversion, so the bar's max and
						// progress use one unit.
						int doneKb = TimeFormatter.toProgressUnits(bytesDownloaded);
						int totalKb = TimeFormatter.toProgressUnits(totalBytes);
						showDownloadProgress(doneKb, totalKb);
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String sourceFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					// Cancelled and failed downloads both hide the bar, so it never shows a stale
					// fraction.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				final String sourceFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * The same text is the category of this screen's Play analytics events.
	 */
	@Override
	protected final String getActivityType() { return "Podcast Episode"; }

	@Override
	protected final String getActivityTitle() { return getString(R.string.Podcast24864_activity_title); }

	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected final boolean isHomeActivity() { return true; }

	/**
	 * Update theme colors.
	 *
	 * @param headerColor
	 *            The themed header color, or -1 to leave it unchanged.
	 * @param accentColor
	 *            The accent color, or -1 to use the toolbar theme's color.
	 */
	@Override
	protected final void applyThemeColors(int headerColor, int accentColor) {
		// With -1 the header and controls keep their colors, but the accent is still applied
		// below.
		if (headerColor != -1) {
			this.headerColor = headerColor;
			// Each layout is looked up by id and skipped if the current layout does not contain
			// it.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.headerColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.headerColor);
			}
		}
		applyColors(accentColor);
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
		// onCreate loads a banner into the same container as well.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles ids 11 to 19 added by onCreateContextMenu. Cases that return skip analytics; cases
	 * that break out of the switch (11 with a selected item, 14 and 15) reach the Play event
	 * logged at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case 11:  //  Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						// A fresh request code for each pending intent keeps it from being matched
						// to an earlier one that has the same intent.
						final int requestCode = RequestCodes.next();
						final PendingIntent pendingIntent = Podcast24864.createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
						} else {
							// When the cache service is not bound, the same request is sent as a
							// DOWNLOAD start intent with the URI, the autoplay flag and the play
							// pending intent as extras.
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				// Without a playlist or a selected item nothing is started and no event is logged.
				return true;

			case 12:  //  Download only
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:  //  Cancel Download
				// Cancelling only works while the cache service is bound; there is no intent path.
				if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFile());
				return true;

			case 14:  //  Force Stream playback even if file has been downloaded
				// Id 14 streams even when the play mode setting says otherwise.
				playWithMode(PlayMode.STREAM);
				break;

			case 15:  //  Play with current play mode setting
				playWithMode(playMode);
				break;

			case 16:  //  Pause playback
				// Pausing acts only when the service is on this exact track.
				if (isCurrentPlaying()) pausePlayback();
				return true;

			case 17:  //  Stop playback
				// Stopping acts whenever the service holds this playlist, even if it is playing a
				// different track of it.
				if (isPlaylistPlaying()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:  //  Rewind playback to start
				if (isPlaylistPlaying()) {
					// Rewinding seeks the service to 0, stores 0 for the playlist's current item,
					// and resets the bar only when the shown track is the one playing.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					//  Also reset the seek bar if this track is the one playing.
					if (getSeekBar() != null) {
						if (isCurrentPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;

			case 19:  //  Delete
				// Deletion falls back to a DELETE start intent when the cache service is not
				// bound.
				if (audioCacheService != null) audioCacheService.deleteItem(getCurrentFile());
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast24864");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24864_activity_title);

		// Infate the layout from episode_controls.xml.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout is put into the stub at runtime; if inflation yields no view,
			// the stub is hidden.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View infatedStub = stub.inflate();
			if (infatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

		playListener = new PlayClickListener();
		pauseListener = new PauseClickListener();

		// Buttons are looked up only if not yet cached, and each is registered for the context
		// menu so a long press opens the episode actions.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Look up the source ID for this podcast if it isn't set yet.
		if (sourceId == -1) {
			// Computed only once, because sourceId keeps its value for the life of the instance.
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864");
		}
		if (savedInstanceState != null) {
			// Restores the index saved in onSaveInstanceState; the track is shown here only if a
			// playlist is already set, otherwise onStart shows it after loading the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// The local variable shadows the field; showTrack sets the field only if the
				// playlist returns an item for that index.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24864_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyColors take the accent from the toolbar theme.
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		// Rebuilt on every long press from the current state; unless the cache service is bound
		// and a playlist is set, the menu gets only its header.
		if (contextMenu == null) return;
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem selectedItem = playlist.getItem(trackIndex);
			// The first branch covers a downloadable track with no local copy and offers download,
			// cancel and stream; the second covers a track that can be played as it is.
			if (selectedItem != null && selectedItem.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFile())) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheStatus cacheStatus;
				// Streaming is offered only when the cache reports none of streaming, downloading,
				// downloaded, playing or paused; a CANCELLED or ERROR item, for example, can still
				// be streamed.
				boolean canStream = audioCacheService != null &&
						(cacheStatus = audioCacheService.getStatus(getCurrentFile())) != CacheStatus.STREAMING &&
						 cacheStatus != CacheStatus.DOWNLOADING &&
						 cacheStatus != CacheStatus.DOWNLOADED &&
						 cacheStatus != CacheStatus.PLAYING &&
						 cacheStatus != CacheStatus.PAUSED;
				if (canStream) {
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Play is offered unless this exact track is playing right now, so a paused track
				// offers Play to resume.
				if (audioService == null || (!isCurrentPlaying() || !audioService.isPlaying())) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears once the bar has moved past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete appears whenever a local copy exists, in either branch.
			if (audioCacheService.hasLocalFile(getCurrentFile())) {
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * An id already present in the menu is skipped, so repeated adds never create duplicate
	 * entries.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int title) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(ContextMenu.NONE, id, ContextMenu.NONE, title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	    // Find options menu items.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		// These references are kept so later visibility updates need no menu lookup.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Change the share option to a shortcut with an icon.
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the Share option from the menu.
			menu.removeItem(R.id.share);
		}

		// The base class finishes building the menu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// The blink timer is stopped before the activity is torn down.
		blinker.stop();
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the old one, so a later getIntent in onStart reads its
			// TRACK_INDEX; the manager's playlist is taken only if it has one.
			this.setIntent(intent);
			Playlist pl = Podcast24864_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// -1, the default when the extra is absent, keeps the current track on screen.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId())
		{
		case R.id.cancel_download:
			if (audioCacheService != null) {
				// Cancelling only works while the cache service is bound.
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
			
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
			
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
						
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index; -1 means nothing is current and a toast
				// explains that instead.
				int playlistPosition = playlist.getCurrentIndex();
				if (playlistPosition != -1) {
					showTrack(playlistPosition);
					return true;
				}
				Toast.makeText(Podcast24864_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Podcast24864_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;			
		
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.rewind:
			// Same steps as context item 18: seek the service to 0, store 0 for the current item,
			// reset the bar only for the playing track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				//  Also reset the seek bar if this track is the one playing.
				if (getSeekBar() != null) {
					if (isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
			
		case R.id.share: {
				// Builds "title (artist, album, date) uri" with separators only between parts that
				// exist; for example title Grace, artist Ann, album Hymns and a parsable date give
				// "Grace (Ann, Hymns, <date>) <uri>", while only an album gives "Grace (Hymns)
				// <uri>".
				String text = "";
				String title = getTitle().toString();
				
				// With no playlist the screen title is shared instead of track details.
				if (playlist == null) {
					text = title;
				} else {
					AudioItem sermon = playlist.getItem(trackIndex);
					if (sermon != null) {
						String sermonTitle = sermon.title;
						String artist = sermon.artist;
						String album = sermon.album;
						String displayText = sermonTitle;
						String sermonDate = sermon.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = sermonDate != null && sermonDate.length() > 0;
					
						if (hasArtist || hasAlbum || hasDate) {
							displayText += " (";
							if (hasArtist) {
								displayText += artist;
								if (hasAlbum) {
									displayText += ", " + album;
								}
								if (hasDate) {
									// A date that DateParser cannot parse is left out; a parsed
									// one is shown as an abbreviated date.
									Date date = DateParser.parse(sermonDate);
									if (date != null) {
										displayText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								displayText += album;
								if (hasDate) {
									Date date = DateParser.parse(sermonDate);
									if (date != null) {
										displayText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(sermonDate);
								if (date != null) {
									displayText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							displayText += ")";
						}
						displayText += " ";	
						displayText += sermon.uri;		
						text = displayText;
					}
				}
				// A plain-text ACTION_SEND lets any sharing app receive the text, wrapped in the
				// listening_to string.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(intent);
			}
			return true;
			
		case R.id.stop:
			if (isPlaylistPlaying()) {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Evaluated each time the menu is prepared: goto is visible only when the service holds
		// the same playlist, that playlist has a current index, and it differs from the shown
		// track.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistPosition = playlist.getCurrentIndex();
				
				boolean isVisible = samePlaylist &&
						playlistPosition != -1 &&
						playlistPosition != trackIndex;
				gotoCurrentItem.setVisible(isVisible);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
				
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem selectedItem = playlist.getItem(trackIndex);
			// A track can be downloaded only if it is downloadable and has no local copy; the
			// download entry also needs a status that allows a new download, and cancel needs
			// queued or downloading.
			boolean canDownload = selectedItem != null && selectedItem.isDownloadable() &&
					!audioCacheService.hasLocalFile(filename);
	                
            if (downloadItem != null) {
            	downloadItem.setVisible( canDownload && canDownload(filename));
            }         
          
            if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(filename));
            }
          
            if (deleteItem != null) {
            	// Delete needs a downloadable track that already has a local copy.
            	deleteItem.setVisible(selectedItem != null && selectedItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile()));
            }
		} else {
            // Without a bound cache service or a playlist, or with downloads disabled, all three
            // entries are hidden.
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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state (in the Bundle object).
		super.onSaveInstanceState(savedInstanceState);

		// Saved even when it is -1; onCreate reads it back under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The playlist is loaded from the manager only when none is set, so a list adopted from
		// the service survives stop and start.
		if (playlist == null) {
			playlist = Podcast24864_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// Re-showing redraws with whatever services are bound now; on a first start none are,
			// so status and progress are filled in later by the connection callbacks.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Reread on every start so a change made in the preferences screen takes effect on return.
		playMode = PodcastPreferences.getPlayMode(this);

		// The requested flag keeps a second bind from being issued before the first connection
		// arrives; the PLAYER_TYPE extra tags the start intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; the two flags are distinct bits, so adding them equals combining them with
			// OR.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE +
					Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			// With a binding still live, the cache files are selected and merged just as the
			// connection callback does.
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24864_cache.dat");
			}
		}
		
		// Receivers are registered only when absent; onStop unregisters and clears them, so each
		// start registers a fresh set. An action handled in onReceive must also be added to its
		// filter here to be delivered.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");		
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
	
		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");		
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");		
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
	
		// Finds the bar for this start; with the service usually not bound yet, audioConnection
		// calls setupSeekBar again once it connects.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is asked to save before unbinding, and the reference passed may be null.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// The bound and requested flags are reset together, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		
		// Dropping these views makes the lazy getters look them up again after a restart.
		statusText = null;
		
		seekBar = null;
	}

	/**
	 * Set icon and label colors; -1 takes the color from the toolbar theme.
	 */
	private void applyColors(int color) {
    	if (color == -1) {
    		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    		// 0 means the theme attribute did not resolve, and the accent keeps its previous
    		// value.
    		if (theme != 0) {
    			color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
    			accentColor = color;
    		}
    	} else accentColor = color;

    	ImageView play = (ImageView) findViewById(R.id.play);
    	if (play != null) {
    		// SRC_IN draws the accent color in the shape of the icon, so the icon shows in that
    		// single color.
    		play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pause = (ImageView) findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}

    	TextView timeText = (TextView) findViewById(R.id.time_current);
    	if (timeText != null) {
    		timeText.setTextColor(accentColor);
    	}
    	TextView statusText = (TextView) findViewById(R.id.status_text);
    	if (statusText != null) {
    		statusText.setTextColor(accentColor);
    	}
    	timeText = (TextView) findViewById(R.id.time_total);
    	if (timeText != null) {
    		timeText.setTextColor(accentColor);
    	}
    	timeText = (TextView) findViewById(R.id.track_text);
    	if (timeText != null) {
    		timeText.setTextColor(accentColor);
    	}
    	timeText = (TextView) findViewById(R.id.date_text);
    	if (timeText != null) {
    		timeText.setTextColor(accentColor);
    	}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the play mode read in onStart, so a click always follows the current
			// preference.
			playWithMode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24864");
		}
	}

	final class PauseClickListener implements View.OnClickListener	{
		@Override
		public void onClick(View v)	{
			pausePlayback();
		}
	} 

	/**
	 * The service is started before binding so it keeps running on its own; if already bound only
	 * the bar is refreshed.
	 */
	private void startAndBind(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			//  We choose not to show a status for Stopped (no user interaction).
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void playWithMode(PlayMode playMode) {
		//  We won't actually attempt to play if there are no valid items.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// When bound, the service gets this playlist and autoplay before the PLAY intent, whose
		// TRACK_INDEX indexes this same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(true);
		}

		AudioItem selectedItem = playlist.getItem(trackIndex);
		if (selectedItem != null) {
			// Three cases: local or asset files play directly; downloadable non-live items play
			// from cache, stream, or download first; any other item matches neither branch and
			// nothing is sent.
			if (selectedItem.isLocalFile() || selectedItem.isAsset()) {
				//  Play a local or downloaded file
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);

				int progress = getSeekPosition();  //  If not seeking, progress will be 0
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);

				//  Record progress for use in resuming play.
				if (audioCacheService != null) {
					audioCacheService.setProgress(selectedItem.uri, progress);
				}

				setStatusText(CacheStatus.PLAYING);

				startAndBind(intent);
			}
			else if (!selectedItem.isLiveStream() && selectedItem.isDownloadable()) {
				//  Stream
				if (audioCacheService != null) {
					//  Play an item in the audio cache file
					if (audioCacheService.hasLocalFile(selectedItem.uri)) {
						// A cached copy exists, so playback starts from it at the bar position,
						// whatever the play mode is.
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);

						int progress = getSeekPosition();  //  If not seeking, progress will be 0
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);

						//  Record progress for use in resuming play.
						audioCacheService.setProgress(selectedItem.uri, progress);

						// Streaming is shown only if the service's current item is this file and
						// it reports streaming; otherwise Playing.
						CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING  : CacheStatus.PLAYING;
						setStatusText(status);

						startAndBind(intent);
					}
					else if (playMode == PlayMode.STREAM) {
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);

						int progress = getSeekPosition();  //  If not seeking, progress will be 0
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);

						//  Record progress for use in resuming play.
						audioCacheService.setProgress(selectedItem.uri, progress);

						// The opposite choice: Playing only if the service is already playing this
						// file from local storage, otherwise Streaming.
						CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING  : CacheStatus.STREAMING;
						setStatusText(status);

						startAndBind(intent);
					} else {
						//  Start a download with the 'Autoplay when done' option set.
						if (canDownload(selectedItem.uri)) {
							// In download mode the bar position is stored first, so play after the
							// download can resume from it.
							String file = selectedItem.uri;
							if (file != null && file.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									int position = getSeekPosition();
									audioCacheService.setProgress(selectedItem.uri, position);
									// A false return from startDownload is reported with a toast.
									if (!audioCacheService.startDownload(file, true)) {
										Toast.makeText(Podcast24864_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast24864_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				} else {
					//  The cache service is not available
					Toast.makeText(Podcast24864_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
		
	private void updatePlayButtons(boolean isPlaying) {			
		// Get the button views.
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
			// The whole buttons area acts as the visible button, pausing while playing and playing
			// otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
	
		if (playButton != null) {		
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {		
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns false when the cache service is not bound; otherwise a download is allowed for every
	 * status except queued, downloading, downloaded and playing, for example NONE, CANCELLED or
	 * ERROR.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) return false;
		CacheStatus status = audioCacheService.getStatus(file);
		return  status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
	}
	
	/**
	 * Only DOWNLOADING counts here, not QUEUED; updateMenuItems uses this for the cancel entry.
	 */
	private boolean isDownloading(String getFilename) {
		if (audioCacheService == null) return false;
		CacheStatus status = audioCacheService.getStatus(getFilename);
		return status == CacheStatus.DOWNLOADING;
	}
	
	private boolean isQueuedOrDownloading(String getFilename) {
		if (audioCacheService == null) return false;
		CacheStatus status = audioCacheService.getStatus(getFilename);
		return  status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Set the track to be played in the UI.
	 */
	private void showTrack(int trackIndex) {
		// Nothing changes for a missing playlist, and the field is updated only after an item is
		// found, so an out-of-range index leaves the previous track on screen.
		if (playlist == null) return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		this.trackIndex = trackIndex;

		String trackName = item.title;
		String description = item.description;

		String artistName = "";

		String strDate = "";
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date currentTime = new Date();
			if (date != null) {
				// A parsed date is shown relative to now at minute resolution in abbreviated form;
				// a date that cannot be parsed is shown as the raw string.
				strDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentTime.getTime(),
						DateUtils.MINUTE_IN_MILLIS, 
						DateUtils.FORMAT_ABBREV_RELATIVE
						| DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				strDate = item.date;
			}
		}
		
		String trackNumberText;
		
		// Display the track title.
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(trackName);
		}

		// Display the track number and total tracks, i.e. 1 of 10
        int trackOf = this.trackIndex;
        int tracksTotal;
        
        if (trackIndex != -1 && playlist != null) {
        	tracksTotal = playlist.size();
            // Index 0 of a 10-item list shows "1 of 10" through the x_of_y string.
            trackNumberText = getString(R.string.x_of_y, trackOf + 1, tracksTotal);
            textView = (TextView) findViewById(R.id.track_text);
            if (textView != null) {
            	textView.setText(trackNumberText);
            	textView.setVisibility(View.VISIBLE);
            }
        } else {
        	textView = (TextView) findViewById(R.id.track_text);
            if (textView != null) {
            	textView.setVisibility(View.GONE);
            }
        }

        // Display the sermon date, if available
        textView = (TextView) findViewById(R.id.date_text);
        if (strDate != null && strDate.length() > 0) {
	        if (textView != null) {
				textView.setText(strDate);
	        	textView.setVisibility(View.VISIBLE);
	        }
        } else {
        	if (textView != null) {
        		textView.setVisibility(View.GONE);
        	}
        }

		// Show the sermon description
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description is replaced by the no_description text.
			textView.setText(description != null ? description : getString(R.string.no_description));
		}
		
		TextView artistTextHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		
		// Display the artist
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		// artistName is set to an empty string above, so this takes the else branch and hides the
		// artist heading, line and text.
		if (artistName != null && artistName.length() > 0) {
	        if (artistTextHeading != null) {
				artistTextHeading.setVisibility(View.VISIBLE);
	        }
	        if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
	        }
			if (artistTextView != null) {
				artistTextView.setText(artistName);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistTextHeading != null) {
				artistTextHeading.setVisibility(View.GONE);
			}
	        if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
	        }
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		
		refreshCacheStatus(item.uri);
		
		// Hide the download progress unless the shown item is being downloaded.
		if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Show the total time
		int totalSeconds = item.duration;
		// The duration is in seconds and the bar in milliseconds: 1800 seconds gives a max of
		// 1,800,000; the int product overflows above 2,147,483 seconds. A duration of 0 or less
		// leaves the total text and max as they were.
		if (totalSeconds > 0) {	
			setTotalTimeText(TimeFormatter.formatSeconds(totalSeconds));		
			
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				seekBar.setMax(totalSeconds * 1000);
			}
		}
		
		// Stored progress applies only when it is above 0. A 0 resets the seek bar to the start.
		updateProgress(item.uri);
		
		//  Enable or disable the 'goto current track' options menu item
		updateGotoItem();
		// Menus and play buttons are refreshed last, after trackIndex and the views reflect the
		// new track.
		updateMenuItems();
		updatePlaybackState();

		// The analytics category names this podcast through the activity name for sourceId.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(Podcast24864_Episode.this, sourceId) + ")", "Show Track", trackName);
	}

	/**
	 * NONE stands in whenever the cache service is not bound.
	 */
	private CacheStatus getCacheState(String file) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(file);
		}
		return CacheStatus.NONE;
	}

	/**
	 * A null or empty name never matches, even when no track is shown.
	 */
	private boolean isCurrentFile(String getFilename) {
		return getFilename != null && getFilename.length() > 0 && getFilename.equals(getCurrentFile());
	}

	/**
	 * Shows free text such as buffering or byte progress, unlike setStatusText, which shows a
	 * CacheStatus label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void refreshCacheStatus(String file) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(file));
		}
	}

	/**
	 * A stored progress of 0 or less resets the bar to the start; when the cache service is not
	 * bound nothing changes.
	 */
	private void updateProgress(String filename) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Both time setters look their view up on first use and silently do nothing if the layout
	 * lacks it.
	 */
	private void setTotalTimeText(String string) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(string);
		}
	}

	private void setCurrentTimeText(String string) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(string);
		}
	}

	/**
	 * Caches the lookup so callers may read the seekBar field directly after a non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);		
		}
		return seekBar;
	}

	private TextView timeTotal;

	private TextView timeCurrent;

	/**
	 * True for any track of this playlist held by the service, not only the shown one.
	 */
	private boolean isPlaylistPlaying() {
		return audioService!= null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Uses only the playlist's own current index and does not consult the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null &&
			   playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True only when the service holds this playlist and is on the shown track.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex) {
			if (audioCacheService != null)
			{
				// PAUSED is written to the cache before the PAUSE intent, so the cache reads
				// paused even before the service broadcasts its new state.
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private int getSeekPosition() {
		// Falls back to 0 when the bar is absent, which makes a play request start from the
		// beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns the shown item's URI, or an empty string when no item is shown; every receiver
	 * compares broadcast files against this value.
	 */
	private String getCurrentFile() {
		String getFilename = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				getFilename = item.uri;
			}
		}
		return getFilename;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void showDownloadProgress(int currentKb, int totalKb) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(totalKb);
			downloadProgress.setProgress(currentKb);
			// The bar shows only while the download is incomplete: 512 of 1024 is visible, 1024 of
			// 1024 hides it.
			downloadProgress.setVisibility(currentKb < totalKb ? View.VISIBLE : View.GONE);
		}
	}

	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean prev = gotoCurrentItem.isVisible();
			// Visible when the service plays this playlist but its current index is not the shown
			// track; the menu is invalidated only when visibility actually changes.
			boolean visible = audioService != null &&
					trackIndex != -1 &&
					isPlaylistPlaying() &&
					!isCurrentTrack();
			if (prev != visible) {
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateMenuItems() {
		// Collects all visibility changes and invalidates the options menu at most once, and only
		// when something changed.
		boolean updated = false;
		if (audioCacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem selectedItem = playlist.getItem(trackIndex);
			boolean canDownload = selectedItem != null && selectedItem.isDownloadable() &&
					!audioCacheService.hasLocalFile(file);
			if (downloadItem != null) {
				boolean prev = downloadItem.isVisible();
				boolean cur = canDownload && canDownload(file);
				if (prev != cur) {
					downloadItem.setVisible(cur);
					updated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean prev = cancelDownloadItem.isVisible();
				// Here cancel depends on DOWNLOADING alone, while onPrepareOptionsMenu also counts
				// QUEUED.
				boolean cur = canDownload && isDownloading(file);
				if (prev != cur) {
					cancelDownloadItem.setVisible(cur);
					updated = true;
				}
			}
			if (deleteItem != null) {
				boolean prev = deleteItem.isVisible();
				boolean cur = selectedItem != null && selectedItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile());
				if (prev != cur) {
					deleteItem.setVisible(cur);
					updated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Falls back to the given default when the cache is not bound or reports NONE; for example, a
	 * file unknown to the cache while playing yields PLAYING.
	 */
	private CacheStatus getCacheStatus(String location, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(location);
		}
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Applies the same state-to-display mapping as the STATE_CHANGED branch, but reads the state
	 * directly from the bound service; it does nothing when the service is not bound.
	 */
	private void updatePlaybackState() {
		if (audioService == null) {
			return;
		}

		updatePlayButtons(audioService.isPlaying());

		CacheStatus cacheState;
		AudioService.PlaybackState currentState = audioService.getState();
		if (currentState == AudioService.PlaybackState.Playing) {
			//  Playing
			setupSeekBar();
			stopBlinking();
			cacheState = getCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
		} else if (currentState == AudioService.PlaybackState.Paused) {
			//  Paused
			startBlinking();
			cacheState = CacheStatus.PAUSED;
		} else if (currentState == AudioService.PlaybackState.Stopped) {
			//  Stopped
			resetProgress();
			stopBlinking();
			cacheState = getCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
		} else if (currentState == AudioService.PlaybackState.Preparing) {
			// Preparing playback
			stopBlinking();
			AudioItem selectedItem;
			if (playlist != null &&
					(selectedItem = playlist.getItem(trackIndex)) != null &&
					selectedItem.isDownloadable() &&
					(audioCacheService == null || !audioCacheService.hasLocalFile(selectedItem.uri)))
			{
				setStatusMessage(getString(R.string.buffering));
			}
			return;
		} else {
			return;
		}
		setStatusText(cacheState);
	}

	/**
	 * Polls the service about once a second while it plays; the loop stops rescheduling when
	 * playback pauses or stops, or when onStop has cleared the seekBar field or the service
	 * reference.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			//  Poor man's 'binding'
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				//  Only update the seek position if this track is the one in the service.
				boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				// The bar is moved only while the service is on the shown track of this playlist,
				// so another track's position never appears here.
				boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
				if (sameTrack) {
					//  Update seek position.
					int seek = audioService.getPosition();
					// A position of 0 or less shows the start as 0:00.
					if (seek > 0) {
						seekBar.setProgress(seek);
						String seekTime = TimeFormatter.format(seek);
						setCurrentTimeText(seekTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				if (audioService.isPlaying()) {
					//  Loop if playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void resetProgress() {
		// Looks the bar up itself when needed, so the reset also works after onStop has cleared
		// the field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setupSeekBar() {
		// Looked up anew on each call instead of using the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
			// If the service is not prepared or is on another track, the stored cache progress is
			// shown; otherwise the live duration and position are used.
			if (!audioService.isPrepared() || !sameTrack) {
				AudioItem selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && selectedItem != null) {
					int progress = audioCacheService.getProgress(selectedItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			} else {
				// The max comes from the service's duration, in the same unit as the positions it
				// reports.
				seekBar.setMax(audioService.getDuration());

				int seek = audioService.getPosition();
				if (seek > 0) {
					seekBar.setProgress(seek);
					String seekTime = TimeFormatter.format(seek);
					setCurrentTimeText(seekTime);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.format(duration));					
				} else {
					setTotalTimeText("0:00");					
				}
				
				// Keep updating the seek bar while playing.
				if (audioService.isPlaying()) {
					// Starts the once-a-second poll that progressUpdater keeps going while
					// playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			
			// Monitor the SeekBar for changes from the user.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {				
				// Only user drags act here; setProgress calls from broadcasts and the poll arrive
				// with fromUser false, so they never feed back into seekTo.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// If the user has changed the progress bar, update the current time display.
					if (fromUser) {
						if (audioService != null) {
							boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
							// Seeks only when the service is on this track; otherwise the chosen
							// position is just stored, and getSeekPosition later sends it as
							// SEEK_TO when play starts.
							if (sameTrack) {
								// Seek to the position the user touched.
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
							
							// The listener is replaced each time setupSeekBar runs, so only one is
							// ever attached.
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }			
			});

			// The Pause button shows only when the service is playing the shown track.
			updatePlayButtons(audioService != null && audioService.isPlaying() && sameTrack);
		}
	}

	private void startBlinking() {
		// The blink runnable only toggles the time view, so a blink started before the view is
		// cached shows no effect.
		if (blinker != null) {
			blinker.start();
		}
	}
	
	private void stopBlinking() {
		// Stopping also forces the time visible, so blinking never leaves it hidden; this requires
		// timeCurrent to have been looked up.
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		} 
	}
	
	/**
	 * Flipped on every blink tick, alternating the time display between visible and invisible.
	 */
	private boolean blinkState;

	/**
	 * Blinks the current time display.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable(){
		@Override
		public void run() {
			// Ticks before the time view is cached are skipped without flipping the state.
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkState ? View.VISIBLE: View.INVISIBLE);
				blinkState = !blinkState;
			}
		}    	
    });

}
