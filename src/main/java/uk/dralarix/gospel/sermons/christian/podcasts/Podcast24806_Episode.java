/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: an audio player service and an audio cache service. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it; in
 * between, the receivers push player state, playback position, download progress and cache status
 * back into the screen. loadTrack fills the texts and seek bar for the selected index and then
 * aligns buttons and menus with the player. playWithMode chooses between playing a local or cached
 * file, streaming, or starting a download. Most actions only reach the player when it holds this
 * same playlist, and often only when it is on the shown track; the saved position in the cache
 * service is kept current so a later play resumes from the seek bar.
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
 * Activity for a single episode. Its state lives in the fields below and is rebuilt on each
 * onStart from the playlist manager, the launching intent and the two bound services.
 */
public class Podcast24806_Episode extends AndromoActivity {
	/**
	 * Gates the download entries. When false, onPrepareOptionsMenu hides Download, Cancel and
	 * Delete, and the context menu leaves out Download and Play and Download.
	 */
	private static boolean offlineEnabled = true;
	/**
	 * Shared by every instance; shouldShowAds asks it whether ads may appear on this screen.
	 */
	private static AndromoActivity.AdGate prefsHelper = new AndromoActivity.AdGate();
	/**
	 * Index of this podcast among the app's activities. onCreate resolves it while it is still -1,
	 * and loadTrack uses it to name the analytics category for Show Track events.
	 */
	int podcastId = -1;
	/**
	 * Playlist index of the episode on screen; -1 means none has been loaded. It is saved under
	 * the key Track so a recreated activity reopens the same episode.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Default until onStart reads the stored preference. The Play button and the context Play
	 * entry use this mode, while the Stream entry forces STREAM for that one press.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Posts the delayed status restore after a deletion broadcast, on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Taken from the playlist manager, or swapped for the service's own instance when both
	 * describe the same playlist, so the current index and playback state are read from one shared
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Colour applied to the play and pause icons and the header texts. It keeps its previous value
	 * when the theme has no toolbar theme attribute.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int accentColor;
	/**
	 * Flipped on every blink tick: the time text is shown when this is true and hidden when it is
	 * false.
	 */
	private boolean statusBlinkVisible;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Options menu entries captured in onCreateOptionsMenu. They are null until the menu is first
	 * built, so every update method checks for null before touching them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * View references are looked up lazily. onStop clears seekBar and statusText so they are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	/**
	 * Created in the constructor and stopped in onDestroy; while it runs, the current time text
	 * blinks.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Each receiver exists only between onStart and onStop, so a null field means that receiver is
	 * not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Both listeners are reused; updatePlayPauseButtons points the buttons view at whichever one
	 * matches the play state.
	 */
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();
	/**
	 * Bound player, or null while unbound. Almost every playback check starts by testing this
	 * reference.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set while a bind request is in flight, so onStart and startAndBindService do not send a
	 * second bind before onServiceConnected arrives. onStop resets it together with serviceBound.
	 */
	private boolean serviceBindPending;
	/**
	 * Reconciles this screen's playlist with whatever the player already holds once the bind
	 * completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service. If that reference yields null, the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService == null) return;
			serviceBound = true;
			// The seek bar is filled from the player first, because the player may already be
			// playing this episode.
			setupSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is simply replaced with this one and tagged
				// with player type 2, the value every hand-off in this class uses.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance keeps the current index and playback
						// state in a single object shared with the player.
						playlist = servicePlaylist;
					} else {
						// Leave another active playlist in the service.
						if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
							// A different playlist in the service is replaced only when it is not
							// preparing, playing or paused, so opening this screen leaves active
							// playback of another playlist in place.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu(); // The current playlist may have changed.
				if (audioService != null) {
					// Is this track selected?
					if (playlist.getCurrentIndex() == trackIndex) {
						// If already paused, fix the now playing text.
						if (audioService.state == PlaybackState.Paused) {
							// When the shown track is the playlist's current one and the player is
							// paused on the same item, the blink is stopped so the time text no
							// longer flashes.
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								if (currentItem.isSameAs(audioService.getCurrentItem())) {
									stopStatusBlink();
								}
							}
						}
					}
				}
			} else {
				// Without a playlist of its own, the screen takes over the service's playlist only
				// when the player reports type 2 and the playlist's activity class name equals
				// this class name, or this class name contains the playlist's owner name. It then
				// shows that playlist's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					// If the service playlist is an episodes playlist, use it.
					if (audioService.getPlayerType() == 2) {
						String packageName = Podcast24806_Episode.this.getClass().getName();
						if (packageName.equals(servicePlaylist.activityClassName) || packageName.contains(servicePlaylist.ownerName)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes every later check treat the player as absent until it
			// reconnects.
			serviceBound = false;
			audioService = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Connects to the cache service, which keeps a status and a saved playback position for each
	 * URI.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// cacheBound is set even when the reference is null, so onStop still unbinds.
			cacheBound = true;
			if (audioCacheService != null) {
				// Select the cache and merge in the podcast cache.
				audioCacheService.selectCache("audio_cache.dat");
				// The same select-then-merge pair runs in onStart when the service is already
				// bound: the shared cache file is selected, then the podcast's own cache file is
				// merged in.
				audioCacheService.loadAndMerge("Podcast24806_cache.dat");
				if (playlist!= null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// The status line for the shown episode is refreshed as soon as cache data
						// is available.
						refreshCacheStatus(item.uri);
						// The saved position is applied only when the player is not on this track.
						// Otherwise setupSeekBar already shows the live position, which the saved
						// value would overwrite.
						boolean playingTrack = (
							audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex);
						if (!playingTrack) refreshDownloadProgress(item.uri);
					}
					// Menu entries depend on cache status, so they are recomputed now that the
					// status is known.
					updateCacheMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// With the reference cleared, the download and delete actions fall back to sending
			// intents, and cancel does nothing.
			audioCacheService = null;
		}
	};
	
	/**
	 * The blink runnable is built here so the timer exists before any lifecycle call. Each run
	 * flips the visibility of the current time text and does nothing until that view has been
	 * found.
	 */
	public Podcast24806_Episode() {
		super();
		// Initialize the blink timer.
		blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeText != null) {
						currentTimeText.setVisibility(
							statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						statusBlinkVisible = !statusBlinkVisible;
					}
				}
			}
		);
	}
	
	@Override
	protected final boolean isHomeActivity() {
		return true;
	}
	
	@Override
	public final String[] getActivityClasses() {
		// The list of activity classes comes from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void applyThemeColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			this.accentColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.accentColor);
			}
			LinearLayout textLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (textLayout != null) {
				textLayout.setBackgroundColor(this.accentColor);
			}
		}
		applyTintColor(accentColor);
	}
	
	@Override
	protected final String getActivityType() {
		// Label that the base class receives as this screen's activity type.
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24806_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows the key none for this activity.
		return Podcast24806_Episode.prefsHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Adds the banner to the content ad layout after the base class has loaded its ads.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Returns the cache service's status unless that status is NONE or the service is unbound; in
	 * those cases the caller's default is returned. For example, during playback PLAYING is shown
	 * unless the cache reports its own status, such as STREAMING.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		return status != CacheStatus.NONE ? status : defaultStatus;
	}
	
	/**
	 * A tint of -1 is resolved from the toolbar theme's text colour. If the theme lacks that
	 * attribute, the stored tint is kept.
	 */
	private void applyTintColor(int tintColor) {
		// Set tint color.
		if (tintColor == -1) {
			int tintAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (tintAttribute != 0) {
				int tintThemeStyle = ThemeUtils.resolveAttribute(this, tintAttribute);
				// The text colour is read from a context themed with the toolbar style, so the
				// controls match the toolbar's text.
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tintThemeStyle));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}
		// Apply tint color.
		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces each icon's colour with the tint and keeps the icon's shape.
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView)this.findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
        textView = (TextView)this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
		textView = (TextView)this.findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}
	
	/**
	 * Always starts the service so the given action intent reaches it. Binding happens only if the
	 * activity is not yet bound; otherwise the seek bar is refreshed at once, because no
	 * onServiceConnected call will follow.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindPending = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Keeps the same id from being added twice while one menu is being built.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResId);
		}
	}

	@Override
	public void onBackPressed() {
		// finish runs first, then the base class handles the back press.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: // Download and Play.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// The pending intent lets the cache service start playback of this track
						// once the download finishes. Its request code comes from
						// RequestCodes.next.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast24806.createPlayPendingIntent(
							Podcast24806_Episode.this,
							playlist,
							trackIndex,
							currentItem.title,
							requestCode
						);
						// With the cache service bound, the download is started directly.
						// Otherwise the same request travels in a DOWNLOAD intent that carries the
						// URI, the autoplay flag and the play intent as extras.
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithAutoplay(
									getCurrentFileUri(),
									false,
									true,
									playIntent);
						} else {
							Intent cacheIntent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							// Provide access to the pending intent to play the downloaded file.
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
							startService(cacheIntent);
						}
						// Break is reached only when the item exists, so that path logs the Play
						// event below; a missing playlist or item returns without logging.
						break;
					}
				}
				return true;
			case 12: // Download.
				// Download without autoplay: the bound call passes false, and the intent fallback
				// sets AUTOPLAY to false.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUri(), false);
				} else {
					Intent cacheIntent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			case 13: // Cancel Download.
				// Cancelling needs the bound service; while it is unbound, this entry does
				// nothing.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 14: // Play in Stream mode.
				// Forces streaming for this press only; the stored play mode is not changed.
				playWithMode(PlayMode.STREAM);
				break;
			case 15: // Play.
				playWithMode(playMode);
				break;
			case 16: // Pause.
				// Only pause if this track is the one the service is playing.
				if (isCurrentTrackPlaying()) {
					// Pause is sent only when the player holds this playlist and is on the shown
					// track.
					pausePlayback();
				}
				return true;
			case 17: // Stop.
				// Only stop the service if it is playing the correct playlist.
				if (isServicePlayingPlaylist()) {
					// Stop is sent as an intent to the player, and only when the player holds this
					// playlist, whatever track it is on.
					Intent stopIntent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18: // Rewind.
				// Only seek if we are currently in control of the playlist.
				if (isServicePlayingPlaylist()) {
					// The player seeks to 0, and the cache drops the saved position of the
					// playlist's current item, which is the item the player is on.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					// Only update the seek bar if we are currently in the selected track.
					if (getSeekBar() == null || !isCurrentTrackPlaying()) {
						return true;
					}
					seekBar.setProgress(0);
					// The bar and the time text are moved to the start only when the rewound track
					// is the one on screen.
					setCurrentTime("0:00");
				}
				return true;
			case 19: // Delete downloaded file.
				if (audioCacheService != null) {
					// Delete goes through the service when it is bound, otherwise through a DELETE
					// intent. The screen updates when the DELETED broadcast arrives.
					audioCacheService.deleteItem(getCurrentFileUri());
				} else {
					Intent cacheIntent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(cacheIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by Download and Play with an existing item, by Stream, and by Play.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24806");
		return true;
	}
	
	/**
	 * Inflates the controls, wires the play, pause and buttons views to click listeners and the
	 * context menu, resolves the podcast index, restores the saved track index and applies the
	 * theme tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24806_activity_title);
		// The controls stub is replaced by the episode controls layout. setInflatedId(-1) lets the
		// inflated view keep its own id, so later lookups by R.id.play and R.id.pause find the
		// buttons.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				// When inflation yields nothing, the stub is hidden.
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			// A long press on any of the three views opens the same context menu, built in
			// onCreateContextMenu.
			this.registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			this.registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			this.registerForContextMenu(buttonsView);
		}
		if (podcastId == -1) {
			// Resolved from the class name of the podcast's list activity.
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806");
		}
		if (savedInstanceState != null) {
			// Restores the index saved in onSaveInstanceState; onStart loads the track once a
			// playlist is available.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				// First, try to get the track index.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The current shared playlist replaces any held one before the track from the
				// intent is loaded.
				playlist = Podcast24806_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Volume keys control media playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A tint of -1 resolves the colour from the toolbar theme.
		applyTintColor(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) return;
		AudioItem item = playlist.getItem(trackIndex);
		// Download, cancel, stream, pause and stop apply to downloadable items that have no local
		// copy yet.
		if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUri())) {
			// Download entries require offline mode and a status other than queued, downloading,
			// downloaded or playing.
			if (offlineEnabled && isDownloadable(getCurrentFileUri())) {
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// Stream is offered only when the item is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean showStreamOption = false;
			if (audioCacheService != null) {
				CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
				showStreamOption = status != CacheStatus.STREAMING &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING &&
					status != CacheStatus.PAUSED;
			}
			if (showStreamOption) {
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}
			// Pause needs the player to be on this exact track and playing; Stop accepts playing
			// or paused.
			if (isCurrentTrackPlaying()) {
				if (audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
			}
			if (isCurrentTrackPlaying()) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else if (audioService == null) {
			// Additional checks for the currently playing song.
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				// Play is offered unless this track is the one playing.
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			// Local or non-downloadable items get Play unless this track is playing, plus Pause
			// and Stop under the same rules as above.
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentTrackPlaying()) {
				if (audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
			}
			if (isCurrentTrackPlaying()) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
        // Rewind appears in every branch once the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        // audioCacheService is non-null here, because the method returned earlier when it was
        // null.
        if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Captures the entries that later updates toggle. The share entry is pinned to the action
		// bar with its icon, or removed when sharing is off.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public void onDestroy() {
        // Stops the blink timer so its runnable no longer touches the view once the activity is
        // gone.
        blinkTimer.stop();
        super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Reuses this instance for a new request. The manager's playlist replaces the current one
		// when present, and the track from TRACK_INDEX is loaded; without that extra, the previous
		// track stays on screen.
		if (intent == null) return;
		setIntent(intent);
		Playlist sharedPlaylist = Podcast24806_PlaylistManager.getCurrentPlaylist();
		if (sharedPlaylist != null) {
			playlist = sharedPlaylist;
		}
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1) {
			loadTrack(trackIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Jumps to the playlist's current track, or shows a toast explaining why it cannot: no
			// current track, or no playlist.
			case R.id.goto_current_track:
				int toastResId;
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
						return true;
					} else {
						toastResId = R.string.no_current_track;
					}
				} else {
					toastResId = R.string.error_no_playlist;
				}
				Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				// Preferences and share break out of the switch to reach the startActivity call at
				// the end.
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.download:
				if (audioCacheService != null) {
					// Same download path as the context menu Download entry, without autoplay.
					audioCacheService.startDownload(getCurrentFileUri(), false);
				} else {
					Intent cacheIntent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUri());
				} else {
					Intent cacheIntent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(cacheIntent);
				}
				return true;
			case R.id.rewind:
				// Only seek if we are currently in control of the playlist.
				if (isServicePlayingPlaylist()) {
					// Same steps as the context menu Rewind entry.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					// Only update the seek bar if we are currently in the selected track.
					if (getSeekBar() == null || !isCurrentTrackPlaying()) {
						return true;
					}
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;
			case R.id.share:
				// Builds the text Title (parts) URI. The parenthesised part lists whichever of
				// artist, album and date exist, in that order. For title T, artist A and album B
				// with no date, the text is T (A, B), followed by a space and the URI.
				String shareString = "";
				String albumTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						shareString = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String dateText = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateText != null && dateText.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							// Title [Artist, Album, Date | Artist, Date | Album, Date | Date]
							shareString += " (";
							if (hasArtist) {
								shareString += artist;
								if (hasAlbum) {
									shareString += ", " + album;
								}
								if (hasDate) {
									// Skip the date if it cannot be parsed.
									Date dateObject = DateParser.parse(dateText);
									// A date that DateParser cannot parse is left out, and the
									// other parts stay.
									if (dateObject != null) {
										shareString += ", " +
										DateUtils.formatDateTime(
											this,
											dateObject.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL
										);
									}
								}
							} else if (hasAlbum) {
								shareString += album;
								if (hasDate) {
									// Skip the date if it cannot be parsed.
									Date dateObject = DateParser.parse(dateText);
									if (dateObject != null) {
										shareString += ", " +
										DateUtils.formatDateTime(
											this,
											dateObject.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL
										);
									}
								}
							} else if (hasDate) {
								// Skip the date if it cannot be parsed.
								Date dateObject = DateParser.parse(dateText);
								if (dateObject != null) {
									shareString += DateUtils.formatDateTime(
										this,
										dateObject.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL
									);
								}
							}
							shareString += ")";
						}
						shareString += " ";
						shareString += currentItem.uri;
					}
					// With a playlist, the composed text replaces the activity title used as the
					// fallback.
					albumTitle = shareString;
				}
				// Share the now playing episode using the standard dialog.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped by the listening_to string and sent with ACTION_SEND as
				// plain text, which opens the system share chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, albumTitle));
				break;
			case R.id.stop:
				// Only stop if we are currently in control of the playlist.
				if (isServicePlayingPlaylist()) {
					Intent playIntent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
					startService(playIntent);
				}
				return true;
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
		// Don't show Go to current track if we are already at the current track of the active playlist.
		if (gotoTrackItem != null) {
			// Go to current track appears only when the player holds this playlist and that
			// playlist's current index is set and differs from the shown track.
			if (playlist != null && audioService != null) {
				boolean mayShowCurrentTrack = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					// Do not show current track if the current track of this playlist is "none".
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1 && currentIndex != trackIndex) {
						mayShowCurrentTrack = true;
					}
				}
				gotoTrackItem.setVisible(mayShowCurrentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// itemExists means the item is downloadable and has no local copy yet. Download also needs
		// a downloadable status, Cancel needs queued or downloading, and Delete needs a local
		// copy.
		if (offlineEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean itemExists = false;
			if (item != null && item.isDownloadable()) {
				if (!audioCacheService.hasLocalFile(uri)) {
					itemExists = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(itemExists && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(itemExists && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				boolean showDelete = false;
				if (item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri())) {
					showDelete = true;
				}
				deleteItem.setVisible(showDelete);
			}
		} else {
			// Without offline mode, the cache service or a playlist, every cache entry is hidden.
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under Track and read back in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Restores the playlist and track, reads the play mode, binds both services and registers the
	 * three receivers; onStop undoes the binds and the registrations.
	 */
	@Override
	public void onStart() {
        super.onStart();
		// Is there no playlist instance?
		if (playlist == null) {
			playlist = Podcast24806_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex = 0;
			// A known track index wins. Otherwise the intent's TRACK_INDEX is used, and nothing
			// loads when neither is set.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		// Load the preferences.
		playMode = PodcastPreferences.getPlayMode(this);
		Intent intent;
		// The pending flag stops a second bind while the first is still connecting. The player is
		// bound but not started here; startAndBindService starts it when playback is requested.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT gives it the same importance as this activity.
			cacheBindPending = true;
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// Autocreate when bound.
			bindService(
				intent,
				audioCacheServiceConnection,
				BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound) {
			// When already bound, the cache files are selected and merged again on each start.
			if (audioCacheService != null) {
				// Select the cache and merge in the podcast cache.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24806_cache.dat");
			}
		}
		// Register audio broadcasters.
		if (audioReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track and error.
			// LocalBroadcastManager delivers only within this process.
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
		// Register file downloader broadcasters.
		if (downloaderReceiver == null) {
			// Progress, cancel and error events come from the file downloader and are matched to
			// the shown episode by URI.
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
		// Register audio cache broadcasters.
		if (cacheReceiver == null) {
			// Cache events: downloaded, status change, already in cache, deleted, cancelled and
			// error.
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
		// Set default seek bar values to handle case where service is already playing.
		setupSeekBar();
	}
	
	@Override
	public void onStop() {
        // Cache changes are saved first, while audioCacheService still holds the reference that is
        // cleared below.
        super.onStop();
		AudioCacheService.requestSaveCache(this, audioCacheService); // Save cache changes.
		// Unbind from the audio service.
		if (serviceBound) {
			// Flags and references are reset together so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}
		// Unbind from the audio cache service.
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			// Receivers are unregistered and nulled so onStart registers fresh ones.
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
		// Cleared views are found again lazily after a restart.
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * False when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean queuedOrDownloading = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				queuedOrDownloading = true;
			}
		}
		return queuedOrDownloading;
	}
	
	/**
	 * True only with a bound cache service and a status other than queued, downloading, downloaded
	 * or playing. Paused or failed items can therefore be downloaded again.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			downloadable = status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
		}
		return downloadable;
	}
	
	/**
	 * Counts only an active download, unlike isQueuedOrDownloading, which also accepts queued.
	 */
	private boolean isDownloading(String uri) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			if (status == CacheStatus.DOWNLOADING) {
				downloading = true;
			}
		}
		return downloading;
	}
	
    /**
     * NONE when the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String uri) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        return status;
    }
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the episode at the given index. An index with no item is ignored, and trackIndex keeps
	 * its value. The method fills the texts, then the status, duration, saved position, menus and
	 * play state, and finally logs a Show Track event.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		this.trackIndex = trackIndex;
		String title = item.title;
		String status = item.description;
		String dateText = "";
		if (item.date != null && item.date.length() > 0) {
			// A parsable date becomes a span relative to now, abbreviated, with minute resolution.
			// An unparsable date is shown as given.
			Date dateObject = DateParser.parse(item.date);
			Date currentDate = new Date();
			if (dateObject != null) {
				dateText = DateUtils.getRelativeTimeSpanString(
					dateObject.getTime(),
					currentDate.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE |
					DateUtils.FORMAT_ABBREV_MONTH
				).toString();
			} else {
				dateText = item.date;
			}
		}
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
        textView = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Shown one-based: index 2 in a 10-item playlist reads 3 of 10 through the x_of_y
            // string.
            String trackText = getString(
            	R.string.x_of_y,
            	this.trackIndex + 1,
            	playlist.size()
            );
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
		textView = (TextView)findViewById(R.id.date_text);
		// The date row is hidden when there is no date text.
		if (dateText != null && dateText.length() > 0) {
			if (textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			String description = status;
			// A missing description shows the no_description text.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			textView.setText(description);
		}
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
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
		refreshCacheStatus(item.uri);
		// The download bar stays visible only while this item is downloading.
		if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Update Total Time Text.
		if (item.duration > 0) {
			// item.duration is in seconds, as formatSeconds takes it, while the seek bar counts
			// thousandths: 90 seconds gives a maximum of 90000.
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Applies the saved position, or resets to 0:00 when none is saved.
		refreshDownloadProgress(item.uri);
		updateGotoTrackItem();
		updateCacheMenuItems();
		// Last, the buttons, blink and status are aligned with the player's current state.
		syncPlaybackState();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}
	
	private boolean isServicePlayingPlaylist() {
		// True when the bound player holds a playlist that isSamePlaylist accepts as this one,
		// whatever track it is on.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isCurrentTrackSelected() {
		// Compares the playlist's current index with the shown track, without asking the player.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isCurrentTrackPlaying() {
		// Stricter than isServicePlayingPlaylist: the player must also be on the shown track.
		boolean playingTrack = (
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex);
		return playingTrack;
	}
	
	/**
	 * Marks the item PAUSED in the cache, then sends the PAUSE action to the player.
	 */
	private void pausePlayback() {
		// Only pause the playlist if this track is active.
		boolean playingTrack = (
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex);
		if (playingTrack) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
				null,
				getApplicationContext(),
				AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Starts playback of the shown track. It returns early when the index is invalid, the item is
	 * missing, or a remote item is a live stream or not downloadable.
	 */
	private void playWithMode(PlayMode playMode) {
		if (
			playlist == null ||
			!playlist.isValidIndex(trackIndex)
		) return;
		Intent intent;
		if (audioService != null) {
			// The player receives this playlist with autoplay before the item checks below, so it
			// switches playlists even if nothing is then played.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		// Local files and assets play at once from the bar's position, and that position is also
		// saved in the cache.
		if (item.isLocalFile() || item.isAsset()) {
			intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
				null,
				getApplicationContext(),
				AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// The position is the seek bar's progress, so a bar dragged before playing sets the
			// start point.
			int seekPosition = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			showCacheStatus(CacheStatus.PLAYING);
			startAndBindService(intent);
		} else {
			// Remote items need to be downloadable and not a live stream; otherwise nothing
			// happens.
			if (item.isLiveStream() || !item.isDownloadable()) {
				return;
			}
			if (audioCacheService != null) {
				// A cached copy plays with the PLAY action. STREAMING is shown only when the
				// player is already streaming this same file.
				if (audioCacheService.hasLocalFile(item.uri)) {
					intent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
						null,
						getApplicationContext(),
						AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);
					boolean cachedPlaying = false;
					if (audioService != null) {
						cachedPlaying = isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
					}
					showCacheStatus(cachedPlaying ? CacheStatus.STREAMING : CacheStatus.PLAYING);
					startAndBindService(intent);
				} else {
					// With no local copy in stream mode, the file plays from the network. PLAYING
					// is shown only when the player already plays a local copy of this file.
					if (playMode == PlayMode.STREAM) {
						intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						boolean cachedPlaying = false;
						if (audioService != null) {
							cachedPlaying = isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
						}
						showCacheStatus(cachedPlaying ? CacheStatus.PLAYING : CacheStatus.STREAMING);
						startAndBindService(intent);
					} else if (isDownloadable(item.uri)) {
						// No file downloaded yet. Is there a URI?
						String uri = item.uri;
						// Otherwise the file is downloaded, with the position saved first. The
						// download needs a non-empty URI and external storage.
						if (uri != null && uri.length() > 0) {
							// Do we have external storage?
							if (StorageUtils.isExternalStorageAvailable()) {
								// Store the current position before downloading.
								audioCacheService.setProgress(item.uri, getSeekPosition());
								// Passes true where the plain Download entries pass false; a false
								// result means the download could not start, and a toast says so.
								if (!audioCacheService.startDownload(uri, true)) {
									Toast.makeText(
										this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG
									).show();
								}
							} else {
								Toast.makeText(
									this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG
								).show();
							}
						}
					}
				}
			} else {
				// Remote items can be neither played nor downloaded without the cache service.
				Toast.makeText(
					this,
					R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG
				).show();
			}
		}
	}
	
	/**
	 * 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				uri = item.uri;
			}
		}
		return uri;
	}
	
	private boolean isCurrentFile(String uri) {
		// Null or empty URIs never match, so the empty fallback of getCurrentFileUri cannot equal
		// an empty broadcast URI.
		boolean isCurrentFile = (
			uri != null &&
			uri.length() > 0 &&
			uri.equals(getCurrentFileUri()));
		return isCurrentFile;
	}

	private void refreshCacheStatus(String filename) {
		// Nothing changes while the cache service is unbound.
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(filename));
		}
	}
	
	/**
	 * Shows the saved position from the cache service. A saved value of 0 resets the seek bar to
	 * the start.
	 */
	private void refreshDownloadProgress(String filename) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			// Saved values come from the setProgress calls made on seeks, rewinds, position
			// broadcasts, play requests and downloads.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else {
				resetPlaybackPosition();
			}
		}
	}

	/**
	 * Moves the bar to the start and shows 0:00 even when the bar view is missing.
	 */
	private void resetPlaybackPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Always finds the bar again. It then shows either the player's live position, when the player
	 * is prepared on this track, or the cached position. Finally it installs the drag listener and
	 * sets the buttons; nothing happens without the bar or the player.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
				playingTrack = true;
			}
			// Is the service running the correct playlist?
			if (audioService.isPrepared() && playingTrack) {
				// The maximum comes from the player and replaces the item duration set by
				// loadTrack.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// Get end time.
				int duration = audioService.getDuration();
				String totalTime;
				// A duration of 0 or less shows 0:00 as the total.
				if (duration <= 0) {
					totalTime = "0:00";
				} else {
					totalTime = TimeFormatter.format(duration);
				}
				setTotalTime(totalTime);
				// Update progress if playing.
				if (audioService.isPlaying()) {
					// Starts the once-a-second refresh loop, but only while playing.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (
					audioCacheService != null && currentItem != null
				) {
					// The saved position stands in for the live one when the player is elsewhere.
					int cachedPosition = audioCacheService.getProgress(currentItem.uri);
					if (cachedPosition > 0) {
						seekBar.setProgress(cachedPosition);
						setCurrentTime(TimeFormatter.format(cachedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without cache data, the bar returns to 0 but the time text is left as it
					// was.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act. The player seeks when it is on this track, and the
						// position is saved in the cache either way, so a later play starts from
						// it.
						if (fromUser && audioService != null) {
							boolean playingTrack = false;
							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
								playingTrack = true;
							}
							if (playingTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				}
			);
			// Pause is shown only when the player is playing and on this track.
			updatePlayPauseButtons(audioService.isPlaying() && playingTrack);
		}
	}
	
	/**
	 * Refresh loop: each run copies the player's position to the bar while the player is on this
	 * track, and reposts itself after 1000 ms only while playing, so a pause ends the loop.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean playingTrack = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
						playingTrack = true;
					}
					if (playingTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// Reposted even when the player is on another track, as long as it plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Lazy lookup; returns null when the layout has no seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * Writes free text into the status line, replacing any cache status label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY show an empty line; every other status shows its label.
	 */
	private void showCacheStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			String statusMessage;
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusMessage = "";
			} else {
				statusMessage = status.getLabel(this);
			}
			statusText.setText(statusMessage);
		}
	}
	
	/**
	 * Shows exactly one of play and pause, and points the buttons view's click at the matching
	 * action, so a tap pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Needs the time text to exist; it is made visible at once so the blink starts from a shown
	 * state.
	 */
	private void startStatusBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopStatusBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	private void updateGotoTrackItem() {
		// Show go to current track only if the service plays this playlist and another track is current.
		if (gotoTrackItem != null) {
			// The menu is invalidated only when visibility actually changes, which avoids a
			// rebuild on every track load.
			boolean beShowing = gotoTrackItem.isVisible();
			boolean shouldShow = false;
			if (
				audioService != null &&
				trackIndex != -1 &&
				isServicePlayingPlaylist() &&
				!isCurrentTrackSelected()
			) {
				shouldShow = true;
			}
			if (beShowing != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the visibility of Download, Cancel and Delete, and invalidates the menu once if
	 * any of them changed. Without the cache service or a playlist, all three are hidden.
	 */
	private void updateCacheMenuItems() {
		if (audioCacheService == null || playlist == null) {
			boolean invalidateMenu = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
			if (invalidateMenu) {
				supportInvalidateOptionsMenu();
			}
			return;
		}
		String uri = getCurrentFileUri();
		boolean itemExists = false;
		AudioItem item = playlist.getItem(trackIndex);
		// itemExists means the item is downloadable and not yet stored locally.
		if (item != null && item.isDownloadable()) {
			if (!audioCacheService.hasLocalFile(uri)) {
				itemExists = true;
			}
		}
		boolean invalidateMenu = false;
		if (downloadItem != null) {
			boolean beShowing = downloadItem.isVisible();
			boolean shouldShow = false;
			if (itemExists && isDownloadable(uri)) {
				shouldShow = true;
			}
			if (beShowing != shouldShow) {
				downloadItem.setVisible(shouldShow);
				invalidateMenu = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean beShowing = cancelDownloadItem.isVisible();
			boolean shouldShow = false;
			// Here Cancel needs an active download; onPrepareOptionsMenu, which runs after the
			// invalidate, also accepts queued.
			if (itemExists && isDownloading(uri)) {
				shouldShow = true;
			}
			if (beShowing != shouldShow) {
				cancelDownloadItem.setVisible(shouldShow);
				invalidateMenu = true;
			}
		}
		if (deleteItem != null) {
			boolean beShowing = deleteItem.isVisible();
			boolean shouldShow = false;
			if (item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri())) {
				shouldShow = true;
			}
			if (beShowing != shouldShow) {
				deleteItem.setVisible(shouldShow);
				invalidateMenu = true;
			}
		}
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state from the
	 * bound player.
	 */
	private void syncPlaybackState() {
		// Enforce current state.
		if (audioService == null) return;
		updatePlayPauseButtons(audioService.isPlaying());
		PlaybackState playbackState = audioService.getState();
        if (playbackState == PlaybackState.Playing) {
            setupSeekBar();
            startStatusBlink();
            // Playing shows the cache status when the cache reports one, and PLAYING otherwise.
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            stopStatusBlink();
            showCacheStatus(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            // Stopped resets the bar to the start and blinks the time.
            resetPlaybackPosition();
            startStatusBlink();
            showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            startStatusBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Show buffering for cacheable items that have not completed downloading.
				if (
					item != null && item.isDownloadable() && (
						audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))
				) {
					// Buffering is shown only for downloadable items that have no local copy.
					setStatusMessage(getString(R.string.buffering));
				}
			}
        }
	}
	
	/**
	 * Reacts to file downloader broadcasts for the shown episode only, matched by FROM_URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long fileSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
						// With a known size, the text shows x of y, and the progress bar fills in
						// the converted units and hides once progress reaches the total. With an
						// unknown size of 0, only the downloaded amount is shown.
						if (fileSize > 0) {
							setStatusMessage(
								TimeFormatter.formatProgress(
									context,
									bytesDownloaded,
									fileSize,
									context.getString(R.string.downloading_x_of_y_bytesize)
								)
							);
							int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
							int total = TimeFormatter.toProgressUnits(fileSize);
							// Show download progress.
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(
								TimeFormatter.formatProgress(
									context,
									bytesDownloaded,
									context.getString(R.string.downloading_x_bytesize)
								)
							);
						}
						// Cancel and Download visibility depend on status, so they are recomputed
						// on each progress event.
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						// A cancelled download clears the progress bar and restores the menu
						// entries.
						showCacheStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						// A provided message is wrapped in error_message; otherwise the generic
						// ERROR label is shown.
						if (message != null && message.length() > 0) {
							setStatusMessage(
								context.getString(
									R.string.error_message,
									message
								)
							);
						} else {
							showCacheStatus(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
		
	}
	
	/**
	 * Reacts to player broadcasts about state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				// Only process if this track is active.
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem newItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// This screen owns the event only when the player type is 2, the playlist's
				// current index is the shown track, and the broadcast item is that current item.
				boolean playingTrack = (
					playerType == 2 &&
					playlist != null && 
					newItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					newItem.isSameAs(playlist.getCurrentItem())
				);
				if (playingTrack) {
					// state must name a PlaybackState constant; valueOf throws on null or on an
					// unknown name.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						setupSeekBar();
						startStatusBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopStatusBlink();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetPlaybackPosition();
						startStatusBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// Show buffering for cacheable items that have not completed downloading.
							if (
								item != null && item.isDownloadable() && (
									audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))
							) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing returns before the menu update below.
						return;
					}
					// Even if the state did not change, we may have switched the active song.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						// After a Playing state, the go-to-current-track entry is checked again,
						// since the active track may have changed.
						updateGotoTrackItem();
					}
				} else {
					resetPlaybackPosition(); // Use default seekbar values.
					updatePlayPauseButtons(false); // Enable play button.
					// The time blinks while another track or playlist is active.
					startStatusBlink();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position is read from the FILE extra; the bar and the saved position follow it
				// only for the shown file.
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, position);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The screen follows the player to its new track only when the player holds this
				// playlist.
				if (trackIndex != Podcast24806_Episode.this.trackIndex && Podcast24806_Episode.this.isServicePlayingPlaylist()) {
					loadTrack(trackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// The error label is shown only while the player is bound.
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
		
	}
	
	/**
	 * Reacts to cache broadcasts for the shown episode, matched by URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast24806_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUri())) {
						updateCacheMenuItems();
					}
				}
			} else if (
				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
			) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						// Completion hides the download bar, updates the menus and shows
						// DOWNLOADED.
						hideDownloadProgress();
						updateCacheMenuItems();
						showCacheStatus(CacheStatus.DOWNLOADED);
						// We are done with this item - update cache progress.
						if (audioCacheService != null && playlist != null) {
							// Store the player position with the status when the audio service is
							// on this track.
							int seekTo = -1;
							// A seekTo of -1 means the audio service is not on this track. In that
							// case only the status is stored and the saved position is left as it
							// was.
							if (isCurrentTrackPlaying()) {
								// The position is captured only when the player is on this track.
								seekTo = audioService.getPosition();
							}
							if (seekTo != -1) {
								audioCacheService.setProgressWithStatus(uri, seekTo, CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						// The deleted message stays for 4500 ms. After that, the status is
						// restored from the player when it is playing or paused, and from the
						// cache otherwise.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										// Re-enforce current state.
										if (audioService != null) {
											if (audioService.isPlaying()) {
												showCacheStatus(CacheStatus.PLAYING);
											} else if (audioService.isPaused()) {
												showCacheStatus(CacheStatus.PAUSED);
											} else {
												if (audioCacheService != null) {
													showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
												}
											}
										} else if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
										}
										updateCacheMenuItems();
									}
								},
								4500
							);
						}
						// The toast confirms the deletion while the status line still shows the
						// deleted message.
						Toast.makeText(
							Podcast24806_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG
						).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						// A cancelled cache download shows CANCELLED and restores the menu
						// entries.
						showCacheStatus(CacheStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(
								context.getString(
									R.string.error_message,
									message
								)
							);
						} else {
							showCacheStatus(CacheStatus.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUri())) {
						String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusName != null) {
							// statusName must be a CacheStatus constant name; valueOf throws
							// otherwise.
							CacheStatus status = CacheStatus.valueOf(statusName);
							showCacheStatus(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Tap on the play button or the buttons view: plays with the stored mode, then logs a Play
	 * event whether or not playback started.
	 */
	final class PlayClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24806");
		}
		
	}
	
	/**
	 * Tap on the pause button: pauses only when the player is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
		
	}
	
}
