/*
 * Shows one podcast episode from a playlist and controls its playback and local download. The
 * activity binds to an audio playback service and an audio cache service in onStart and unbinds
 * both in onStop. In the same pair of callbacks it registers and unregisters three local broadcast
 * receivers, which update the status text, seek bar, download bar and menu items when a broadcast
 * names the shown track's URI. showTrack sets trackIndex, redraws every view from the playlist
 * item and then syncs with the service if bound. Commands reach a bound service by direct calls,
 * or an unbound one through started-service intents that carry action strings and extras.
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
 * Two track notions coexist: trackIndex is the episode on screen, while the playlist's current
 * index and the service's trackIndex describe what the player is on. Most helpers below compare
 * these to decide whether a control acts on the displayed episode or only on saved cache state.
 */
public class Podcast39493_Episode extends AndromoActivity {

	// analytics
	int analyticsId = -1;

	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
	 * false the item is removed from the menu.
	 */
	private boolean shareEnabled = true;

	// for startBlinking() and stopBlinking() to show that we're waiting for buffering
	private boolean blinkVisible;

	// current track index
	private int trackIndex = -1;

	// user settings
	private PlayMode playMode = PlayMode.STREAM;

	// playlist
	private Playlist playlist;

	// audio service
	private AudioService audioService;
	/**
	 * Set when bindService has been called for the audio service and cleared in onStop; together
	 * with serviceConnected it keeps onStart from issuing a second bind while the first connection
	 * is still on its way.
	 */
	private boolean audioBindPending;
	/**
	 * Each receiver is non-null only between onStart and onStop; onStart registers one only when
	 * the field is null, which keeps every receiver registered at most once.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	// audio cache service
	private AudioCacheService cacheService;

	// play/cache binding status
	private boolean serviceConnected;
	/**
	 * Set by the cache connection callback before the service reference is checked, so it can be
	 * true while cacheService is null; cacheBindPending guards onStart the same way
	 * audioBindPending does.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;

	// UI
	private TextView totalTimeView;
	/**
	 * Views are looked up lazily by the setters that use them; onStop clears statusView and
	 * seekBar, so those two are looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView statusView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Options menu
	private MenuItem goToTrackItem;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
	 * visibility update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Changed only when applyThemeColors receives a background colour other than -1.
	 */
	private int backgroundColor;
	/**
	 * Replaced by applyTheme, either with the given colour or with the toolbar theme's text
	 * colour.
	 */
	private int tintColor = 0xdfffffff; // text color for controls
	/**
	 * Static, so the setting is shared by every instance; it gates the download entries in the
	 * context menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;

	// Handler for delayed status updates
	private final Handler handler = new Handler();

	// Click listeners for play/pause
	private PlayClickListener playClick = new PlayClickListener();
	/**
	 * Single listener instances, so updatePlayButtons can swap them on the buttons container and
	 * one tap target alternates between play and pause.
	 */
	private PauseClickListener pauseClick = new PauseClickListener();

	// Advertising
	private static AdGate adGate = new AdGate();

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Service connections
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; if that reference is already cleared
			// the callback returns early and serviceConnected stays false.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();

			if (audioService == null)
				return;

			serviceConnected = true;

			// Runs before the playlist reconciliation below, so it compares the service against
			// the activity's own playlist at this moment.
			setupSeekBar();

			// Our playlist
			if (playlist != null) {
				// If the service has the same playlist, use its instance
				Playlist svcPlaylist = audioService.getPlaylist();
				// Outcomes: the service's list matches ours and its instance is adopted; the
				// service has a different list that is not preparing, playing or paused, or has
				// none, and ours replaces it; or it has a different active list and both are left
				// as they are.
				boolean useSvcPlaylist = false;
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// The service has a playlist
					if (playlist.isSamePlaylist(svcPlaylist))
						useSvcPlaylist = true;
					else if (svcPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							svcPlaylist.playbackState != AudioService.PlaybackState.Playing &&
							svcPlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// but it isn't active - set the playlist directly
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else {
					// The service has no playlist - set it directly
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Adopting the service's instance means later reads of the current index and
				// current item see the list the service is playing from.
				if (useSvcPlaylist)
					playlist = svcPlaylist;

				// Rebuilding the menu lets onPrepareOptionsMenu decide go-to-track visibility now
				// that the service's playlist is known.
				supportInvalidateOptionsMenu();

				// if playback is paused on this track, stop the progress indicator blinking
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					// Blinking stops only when the service is paused on the same item that the
					// shown playlist's current index points to.
					AudioItem track = playlist.getCurrentItem();
					if (track != null) {
						if (track.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
			}
			else {
				// If we've got no playlist, check if the service has one
				Playlist svcPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's list only when it
				// is non-empty, has player type 2 and its ownerName equals or is a substring of
				// this class's full name; showTrack then shows the service's current index.
				if (svcPlaylist != null && svcPlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					// If our activity name matches the one stored in the playlist, use it
					String activityClass = getClass().getName();
					if (activityClass.equals(svcPlaylist.ownerName) ||
							activityClass.contains(svcPlaylist.ownerName)) {
						playlist = svcPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the reference and flag are cleared; onStop unbinds only while serviceConnected
			// is true, so after this callback it skips unbindService.
			serviceConnected = false;
			audioService = null;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder-reference pattern as the audio connection, but cacheBound is set before
			// the null check.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				// These two calls, in this order, are repeated in onStart when the service is
				// already bound, so every return to the screen selects the shared cache file and
				// then loads this podcast's file.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39493_cache.dat");
				if (playlist != null) {
					// show status for current track
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						refreshStatus(track.uri);
						// Saved progress is applied only when the service is not on this track;
						// when it is, setupSeekBar has already shown the live position and
						// overwriting it with the cached value would move the bar backwards.
						boolean sameTrack = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex;
						if (sameTrack == false)
							refreshProgress(track.uri);
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheService = null;
		}

	};

	// blink timer for buffering
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// flip on/off to show we're waiting
			if (currentTimeView != null) {
				// Each tick applies blinkVisible and then flips it, so successive ticks alternate
				// visible and invisible; stopBlinking leaves the view in whichever state the last
				// tick set.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Prefers the cache's status for uri and falls back to the given status when the cache is
	 * unbound or reports NONE. Example: playing a track whose cache status is DOWNLOADED shows the
	 * DOWNLOADED label, while one with NONE shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus status) {
		CacheItem.CacheStatus s = ((cacheService != null) ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE);
		return s != CacheItem.CacheStatus.NONE ? s : status;
	}


	/**
	 * A textColor of -1 means use the toolbar theme's text colour; if that theme attribute
	 * resolves to 0, tintColor keeps its previous value. The tint is applied to the play and pause
	 * icons as an SRC_IN filter, which replaces their own colours, and as text colour to the five
	 * text views.
	 */
	private void applyTheme(int textColor) {
		if (textColor == -1) {
			// reset color to the default theme value
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				tintColor = textColor;
			}
		}
		else
			tintColor = textColor;

		// set text and icon colors
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(tintColor);

		TextView buffering = (TextView)findViewById(R.id.status_text);
		if (buffering != null)
			buffering.setTextColor(tintColor);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(tintColor);

		TextView track = (TextView)findViewById(R.id.track_text);
		if (track != null)
			track.setTextColor(tintColor);
		
		TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null)
			date.setTextColor(tintColor);
	}

	/**
	 * A backColor of -1 leaves both bar backgrounds as they are; textColor is passed on to
	 * applyTheme, where -1 likewise means the theme default.
	 */
	@Override
	protected final void applyThemeColors(int backColor, int textColor) {
		// Episode topbar
		if (backColor != -1) {
			backgroundColor = backColor;
			LinearLayout episodeTop = (LinearLayout)findViewById(R.id.music_controls);
			if (episodeTop != null)
				episodeTop.setBackgroundColor(backgroundColor);
			
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(backgroundColor);
		}

		// All text
		applyTheme(textColor);
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		// The list of activity class names comes from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast39493_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		// Whether ads show is left to the shared static AdGate.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		// onCreate also calls AdLoader.loadBanner on the same panel, apart from this override.
		super.loadAds();
		// Save a reference to the ad layout
		LinearLayout adPanel = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adPanel);
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 11:
			// Play and download
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					// RequestCodes.next supplies the request code; pending intents that differ
					// only in their extras count as the same pending intent unless the request
					// code differs.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent =
							Podcast39493.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);

					// With the cache bound the download is started by a direct call; otherwise the
					// DOWNLOAD action is sent as a started-service intent carrying the URI, the
					// autoplay flag and the same pending intent.
					if (cacheService != null) {
						cacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pendingIntent);
					}
					else {
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					break;
				}
			}
			// Reached when there is no playlist or no item at trackIndex, so nothing is started
			// and no analytics event is logged.
			return true;

		case 12:
			// Download
			if (cacheService != null) {
				cacheService.startDownload(getCurrentUri(), false);
				return true;
			}
			// Unbound path: a started-service DOWNLOAD intent with AUTOPLAY false, the intent form
			// of the direct startDownload call above.
			Intent dl = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
			dl.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
			dl.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
			startService(dl);
			return true;

		case 13:
			// Cancel download
			if (cacheService != null) {
				// Without a bound cache service nothing is cancelled; no intent fallback exists
				// for this case.
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case 14:
			// Stream
			playWithMode(PlayMode.STREAM);
			break;

		case 15:
			// Play from cache or stream, user preference
			playWithMode(playMode);
			break;

		case 16:
			// Pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;

		case 17:
			// Stop
			if (isPlaylistActive()) {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 18:
			// Rewind
			if (isPlaylistActive()) {
				// Seeks the service to 0 and stores 0 as the cache progress, so the saved resume
				// point matches; the on-screen seek bar is reset only when the displayed track is
				// the one the service is on.
				audioService.seekTo(0);
				// save progress in the cache item (zero)
				if (cacheService != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null)
						cacheService.setProgress(track.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case 19:
			// Delete from local storage
			if (cacheService != null)
				cacheService.deleteItem(getCurrentUri());
			else {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		// Reached only by the cases that break out of the switch rather than returning.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast39493");
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// broadcastManager must be set here, before onStart registers receivers with it.
		super.onCreate(savedInstanceState);

		// Get notified when audio broadcasts are sent
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Display the correct title
		setActivityTitle(R.string.Podcast39493_activity_title);

		// Inflate the music controls
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the episode_controls layout; setInflatedId(-1) gives the
		// inflated view no id, and a null inflate result hides the stub.
		if (controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			controls.setInflatedId(-1);
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}

		// Play/pause controls
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Long-pressing either button or their container opens the menu built in
		// onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			// Enable long-press on both play/pause buttons
			registerForContextMenu(buttonsView);
		}

		// The analytics index is resolved once per instance and then reused by showTrack's event.
		if (analyticsId == -1) {
			analyticsId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493");
		}

		// The index comes from the "Track" key written by onSaveInstanceState; showTrack needs a
		// playlist, and onStart fetches one from the playlist manager and shows trackIndex then,
		// so a restored index is displayed there if not here.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Only with a playlist and no restored index does the TRACK_INDEX extra choose the track;
		// showTrack returns without changes when getItem finds nothing for that index.
		if (playlist != null && trackIndex == -1) {
		    // Set vars from the intent
		    Intent intent = getIntent();
			if (intent != null) {
				int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// Set vars from the playlist manager
				playlist = Podcast39493_PlaylistManager.getCurrentPlaylist();
				showTrack(intentIndex);
			}
		}

		// Ads
		// Find the ad panel, then load ads
		LinearLayout adPanel = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adPanel);
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the default text color
		applyTheme(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			// This branch covers a downloadable episode with no local copy yet, where the choices
			// depend on its download state.
			if (track != null && track.isDownloadable() && cacheService.hasLocalFile(getCurrentUri()) == false) {
				// Download, download and play
				if (Podcast39493_Episode.downloadsEnabled && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Stream - not downloaded or downloading
				boolean show = true;
				CacheItem.CacheStatus status = getCacheStatus(getCurrentUri());
				if (status == CacheItem.CacheStatus.STREAMING ||
						status == CacheItem.CacheStatus.DOWNLOADING ||
						status == CacheItem.CacheStatus.DOWNLOADED ||
						status == CacheItem.CacheStatus.PLAYING ||
						status == CacheItem.CacheStatus.PAUSED) {
					show = false;
				}
				if (show)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// Pause
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				// Stop
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null) {
				// Play
				if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false)
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else {
				// Play
				if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false)
					addMenuItem(menu, 15, R.string.audio_context_menu_play);

				// Pause
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				// Stop
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete from local storage
			if (cacheService.hasLocalFile(getCurrentUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Skips an id already in the menu, so a choice requested by more than one branch appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it no longer toggles the time view once the activity is
		// destroyed.
		stopBlinking();
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist intentPlaylist = Podcast39493_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
				playlist = intentPlaylist;
			int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentIndex != -1)
				showTrack(intentIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {

		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentUri());
			return true;

		case R.id.delete:
			if (cacheService != null)
				cacheService.deleteItem(getCurrentUri());
			else {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;

		case R.id.download:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentUri(), false);
			}
			else {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index, or shows a toast when that index is -1; a
				// missing playlist gets its own toast.
				int index = playlist.getCurrentIndex();
				if (index != -1)
					showTrack(index);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return true;

		case R.id.preferences:
			Intent pi = new Intent(this, PodcastPreferences.class);
			startActivity(pi);
			return true;

		case R.id.rewind:
			if (isPlaylistActive()) {
				// Same rewind steps as context item 18: service to 0, cache progress to 0, and the
				// visible bar reset only for the track the service is on.
				audioService.seekTo(0);
				// save progress in the cache item (zero)
				if (cacheService != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null)
						cacheService.setProgress(track.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.share:
			// make the current track's title and URI into the intent text
			String text = "";
			// The activity title is the fallback text when there is no playlist.
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					String trackTitle = track.title;
					String author = track.artist;
					String album = track.album;
					String pubDate = track.date;
					boolean hasAuthor = (author != null && author.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

					// Extras are wrapped in parentheses and joined with commas, with the date
					// formatted only if DateParser parses it. Example: title "Ep 1", artist "A",
					// album "B" and no date give "Ep 1 (A, B) " followed by the URI.
					if (hasAuthor || hasAlbum || hasPubDate) {
						trackTitle += " (";
						if (hasAuthor) {
							trackTitle += author;
							if (hasAlbum)
								trackTitle += ", " + album;
							if (hasPubDate) {
								// parse the date
								Date date = DateParser.parse(pubDate);
								if (date != null)
									trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasAlbum) {
							trackTitle += album;
							if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null)
									trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasPubDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null)
								trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						trackTitle += ")";
					}
					
					trackTitle += " ";
					text = trackTitle + track.uri;
					
				}
				// When a playlist exists but no item is found at trackIndex, text is still empty,
				// so the shared title becomes empty rather than the activity title.
				title = text;
			}

			// start the Share activity
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The assembled text is inserted into the listening_to format string and sent as plain
			// text to any app that accepts ACTION_SEND.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(intent);
			return true;

		case R.id.stop:
			if (isPlaylistActive()) {
				Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(svc);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				// validate track number
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(svcPlaylist);
				int index = playlist.getCurrentIndex();
				goToTrackItem.setVisible(sameList && index != -1 && index != trackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}

		if (Podcast39493_Episode.downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable() && cacheService.hasLocalFile(uri) == false);

			// Download
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && isDownloadable(uri));

			// Cancel download
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));

			// Delete
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentUri()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);		
	}

	@Override
	public void onStart() {
		super.onStart();

        // Set vars from the playlist manager, if we don't have a playlist yet
		if (playlist == null)
			playlist = Podcast39493_PlaylistManager.getCurrentPlaylist();

		// Show intent track index if we've got one
		if (playlist != null) {
			// An index already held by the activity (restored or shown before) takes priority over
			// the intent's TRACK_INDEX extra.
			int index = -1;
			if (trackIndex != -1)
				index = trackIndex;
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentIndex != -1)
						index = intentIndex;
				}
			}
			if (index != -1)
				showTrack(index);
		}

		// user preferences
		playMode = PodcastPreferences.getPlayMode(this);

		// bind to the audio service
		if (serviceConnected == false && audioBindPending == false) {
			// The START intent carries player type 2; BIND_AUTO_CREATE creates the service if
			// needed, and the connection callback finishes setup.
			audioBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// start audio cache service
		if (cacheBound == false && cacheBindPending == false) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			cacheBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast39493_cache.dat");
		}

		// Listen for local broadcasts
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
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
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Returns early while the audio service is not yet connected; the connection callback runs
		// it again once it is.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// save cache
		AudioCacheService.requestSaveCache(this, cacheService);

		// Flags are cleared with the unbind so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// stop listening for local broadcasts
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

		// drop cached views
		statusView = null;
		seekBar = null;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every branch acts only when the broadcast's URI equals the shown track's URI (the
			// FILE extra for STATUS_CHANGE, FROM_URI for the others), so events about other
			// episodes are ignored; LOADED instead checks the two cache file names.
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast39493_cache.dat"))
						updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
					updateCacheMenuItems();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentUri())) {

					// A finished or already-cached download hides the progress bar and shows
					// DOWNLOADED. If the service is on this track its position is stored with the
					// status, for example position 90000 gives setProgressWithStatus(uri, 90000,
					// DOWNLOADED); otherwise only the status changes.
					hideDownloadProgress();
					updateCacheMenuItems();

					showStatus(CacheItem.CacheStatus.DOWNLOADED);

					// Update existing cache item's progress with DOWNLOADED status
					if (uri != null && cacheService != null && playlist != null) {
						// Current position (-1 if there's no audio service on this track)
						int seekPosition = (isCurrentTrackPlaying() ? audioService.getPosition() : -1);
						if (seekPosition != -1)
							cacheService.setProgressWithStatus(uri,
									seekPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {

					// The deleted message shows at once with a toast; after 4500 ms the runnable
					// restores a status from the service state (playing, paused) or from the cache
					// and refreshes the menu.
					showStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								// After a few seconds, restore the current playback state
								if (audioService != null) {
									if (audioService.isPlaying())
										showStatus(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										showStatus(CacheItem.CacheStatus.PAUSED);
									else if (cacheService != null)
										showStatus(cacheService.getStatus(getCurrentUri()));
								}
								else if (cacheService != null)
									showStatus(cacheService.getStatus(getCurrentUri()));

								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast39493_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A cancelled download shows CANCELLED and refreshes the menu; the download
					// bar is hidden by the downloader receiver's cancel broadcast.
					showStatus(CacheItem.CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A non-empty error message is shown inside the error_message format;
					// otherwise the generic ERROR label is used.
					String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
						showStatusMessage(context.getString(R.string.error_message, error));
					else
						showStatus(CacheItem.CacheStatus.ERROR);
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentUri())) {
					String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusText != null) {
						// statusText must be the exact name of a CacheStatus constant; any other
						// string makes valueOf throw IllegalArgumentException.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusText);
						showStatus(cacheStatus);
						updateCacheMenuItems();
					}
				}
			}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// STATE_CHANGED applies to this screen only when it comes from player type 2, a
			// playlist exists, its current index is the displayed index, and the broadcast item
			// matches its current item; otherwise the controls reset to the play button with the
			// time blinking.
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem track = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				if (playerType != 2 ||
						playlist == null || track == null ||
						playlist.getCurrentIndex() != trackIndex || track.isSameAs(playlist.getCurrentItem()) == false) {
					// Not our track - reset the controls
					resetSeekBar();
					updatePlayButtons(false);
					startBlinking();
				}
				else {
					// Same valueOf rule as for cache statuses: stateText must name a PlaybackState
					// constant. Playing sets up the seek bar (which starts the one-second updater)
					// and resolves the label through the cache; Paused stops blinking; Stopped
					// resets the bar; Preparing shows buffering unless a local copy exists.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					updatePlayButtons(state == AudioService.PlaybackState.Playing);

					CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();
						newStatus = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
						showStatus(newStatus);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						newStatus = CacheItem.CacheStatus.PAUSED;
						showStatus(newStatus);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						newStatus = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
						showStatus(newStatus);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							// Show buffering status unless we're playing from cache
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (cacheService == null || cacheService.hasLocalFile(item.uri) == false)
									showStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Only a Playing state can change whether go-to-track should appear.
					if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing)
						updateGotoTrackVisibility();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// The position moves the visible bar and is also stored as the cache progress, so
				// the resume point follows playback even if the screen closes.
				if (isCurrentFile(uri)) {
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					if (cacheService != null)
						cacheService.setProgress(uri, seekPosition);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track while it plays this playlist, so the screen
				// shows what is playing.
				int svcTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Now playing
				if (isPlaylistActive() && svcTrackIndex != trackIndex)
					showTrack(svcTrackIndex);
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// error
				if (audioService != null)
					showStatus(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Play starts in the user's preferred mode, the same path as context item 15.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			// The media controls play path
			playWithMode(playMode);

			// Analytics
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39493");
		}

	}

	/**
	 * Does nothing unless the service is positioned on the displayed track.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only PROGRESS, CANCELLED and ERROR are handled, and each only for the shown track's
			// URI.
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// update download progress
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
		
					// With a known total the text shows "x of y" and the bar gets int units from
					// TimeFormatter.toProgressUnits; with total 0 or less only the downloaded
					// amount is shown and the bar is left as is.
					if (totalBytes > 0) {
						String format = context.getString(R.string.downloading_x_of_y_bytesize);
						String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, format);
						showStatusMessage(progress);
						int dlBytes = TimeFormatter.toProgressUnits(progressBytes);
						int totBytes = TimeFormatter.toProgressUnits(totalBytes);
						
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totBytes);
							downloadProgress.setProgress(dlBytes);
							// The bar stays visible until the downloaded units reach the total:
							// for example 5 of 10 units shows half full, 10 of 10 hides it.
							downloadProgress.setVisibility(dlBytes < totBytes ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String format = context.getString(R.string.downloading_x_bytesize);
						String progress = TimeFormatter.formatProgress(context, progressBytes, format);
						showStatusMessage(progress);
					}
		
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					showStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
						showStatusMessage(context.getString(R.string.error_message, error));
					else
						showStatus(CacheItem.CacheStatus.ERROR);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}

	}

	/**
	 * 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no such item.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem curItem = playlist.getItem(trackIndex);
			if (curItem != null)
				return curItem.uri;
		}
		return "";
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}

	/**
	 * True when the playlist's current index is the displayed one, without asking the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True whenever the service holds this playlist and is positioned on the displayed track,
	 * whether playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
	}

	/**
	 * False when the cache is unbound; otherwise true for every status except queued, downloading,
	 * downloaded and playing, so NONE, PAUSED, CANCELLED and ERROR allow a new download.
	 */
	private boolean isDownloadable(String uri) {
		if (cacheService == null)
			return false;
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING;
	}
	private boolean isDownloading(String uri) {
		if (cacheService == null)
			return false;
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null)
			return false;
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private CacheItem.CacheStatus getCacheStatus(String uri) {
		return (cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE);
	}

	/**
	 * Finds the seek bar once and caches it; setupSeekBar looks it up afresh instead.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Same condition as isCurrentTrackPlaying; the cache status is set to PAUSED before the intent
	 * so the label changes before the service reports.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex) {
			// Set status to show play button, then send pause action
			if (cacheService != null)
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The parameter shadows the field, so context item 14 can force streaming. Routes: local or
	 * asset files play directly; a non-live downloadable track plays from its cached file, streams
	 * in STREAM mode, or else starts a download. Any other track gets no PLAY intent here.
	 */
	private void playWithMode(PlayMode playMode) {
		if (playlist == null || playlist.isValidIndex(trackIndex) == false)
			return;

		// The PLAY intent carries only an index, so when bound the service is given this playlist
		// and activated first.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem track = playlist.getItem(trackIndex);
		if (track == null)
			return;

		if (track.isLocalFile() || track.isAsset()) {
			// Local or streamed from previous play - start the music service that plays it
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// Playback resumes from the seek bar position, which is also saved so a restart
			// resumes there.
			int seekPosition = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

			// save progress to cache so we can restart
			if (cacheService != null)
				cacheService.setProgress(track.uri, seekPosition);

			showStatus(CacheItem.CacheStatus.PLAYING);

			startAudioService(intent);
		}
		else if (track.isLiveStream() == false && track.isDownloadable()) {
			if (cacheService != null) {
				// A cached local copy is played instead of the remote file whatever the play mode
				// is.
				if (cacheService.hasLocalFile(track.uri)) {
					// Start the music service that plays the local cache file
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

					// save progress to cache so we can restart
					cacheService.setProgress(track.uri, seekPosition);

					// Notify user of status
					CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
					if (audioService != null) {
						// The label becomes STREAMING when the service is already streaming this
						// same file.
						if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							status = CacheItem.CacheStatus.STREAMING;
					}
					showStatus(status);

					startAudioService(intent);
				}
				else if (playMode == PlayMode.STREAM) {
					// Start the music service that streams the file
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

					// save progress to cache so we can restart
					cacheService.setProgress(track.uri, seekPosition);

					// Notify user of status
					CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
					if (audioService != null) {
						// Conversely the label becomes PLAYING when the service is already playing
						// this file from local storage.
						if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
							status = CacheItem.CacheStatus.PLAYING;
					}
					showStatus(status);

					startAudioService(intent);

				}
				else if (isDownloadable(track.uri)) {
					String uri = track.uri;
					if (uri != null && uri.length() > 0) {
						// Starting a download needs external storage; the resume point is saved
						// first so playback after the download can start there.
						if (StorageUtils.isExternalStorageAvailable()) {
							// It's neither local nor cached, and it's not in
							// the queue - start the download
							cacheService.setProgress(track.uri, getSeekPosition());

							if (cacheService.startDownload(uri, true) == false)
								Toast.makeText(this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	private void showStatus(CacheItem.CacheStatus status) {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			// STOPPED and READY clear the status text; every other status shows its label.
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
				statusView.setText(status.getLabel(this));
			else
				statusView.setText("");
		}
	}

	private void showStatusMessage(String message) {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);
	}

	private void refreshStatus(String uri) {
		// Does nothing when the cache is unbound, leaving the old text in place.
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(uri);
			showStatus(status);
		}
	}

	/**
	 * A saved progress of 0 or less resets the seek bar and time text to the start.
	 */
	private void refreshProgress(String uri) {
		if (cacheService != null) {
			// When the cache is unbound nothing changes, unlike a saved progress of zero, which
			// resets the display.
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
			else {
				resetSeekBar();
			}
		}
	}

	private void resetSeekBar() {
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		// The time text is reset even when no seek bar is found.
		setCurrentTime("0:00");
	}

	private void setupSeekBar() {
		// Always looks the view up afresh, which also refills the field that onStop cleared.
		// Returning early while unbound leaves the listener and button updates to the connection
		// callback.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;

		// With the service prepared on this track, the bar's range is the service duration and its
		// position is live; the one-second updater starts only while playing.
		if (audioService.isPrepared() && sameTrack) {
			// init seek bar
			seekBar.setMax(audioService.getDuration());
			String timeText;
			int currentPosition = audioService.getPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				timeText = TimeFormatter.format(currentPosition);
			}
			else {
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTime(timeText);
			int audioDuration = audioService.getDuration();
			setTotalTime(audioDuration > 0 ? TimeFormatter.format(audioDuration) : "0:00");
			if (audioService.isPlaying())
				// start progress indicator updater
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else {
			// not playing - show saved progress for now
			AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && track != null) {
				int progress = cacheService.getProgress(track.uri);
				String timeText;
				if (progress > 0) {
					seekBar.setProgress(progress);
					timeText = TimeFormatter.format(progress);
				}
				else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
			}
			else
				seekBar.setProgress(0);
		}

		// Update playback position
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A user drag seeks the service only when it is on this track, but the cache
				// progress is updated either way, so the next play resumes from the dragged
				// position.
				if (fromUser && audioService != null) {
					boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
					if (sameTrack)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
					// update seekPosition
					if (cacheService != null)
						cacheService.setProgress(getCurrentUri(), progress);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		// set play/pause button
		updatePlayButtons(audioService.isPlaying() && sameTrack);
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing; after a pause it updates the
	 * display once more and does not repost, and it stops after onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (audioService.trackIndex == trackIndex);
					if (sameTrack) {
						// Set seekbar and current time text
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// keep updating only while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Caching currentTimeView here is also what lets startBlinking and the blink timer reach the
	 * view.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * getItem validates the index, so trackIndex changes only to an index that has an item. Views
	 * are filled from the item, then status, download bar, duration and progress are refreshed,
	 * and finally the menu and the service state are synced.
	 */
	private void showTrack(int index) {

		if (playlist == null)
			return;

		AudioItem track = playlist.getItem(index);
		if (track == null)
			return;

		// We know the index is valid
		trackIndex = index;

		String title = track.title;
		String description = track.description;
		String artist = "";

		String date = "";
		// Parsed dates are shown relative to now at minute resolution with abbreviated units; an
		// unparseable date is shown as its raw text.
		if (track.date != null && track.date.length() > 0) {
			Date pubDate = DateParser.parse(track.date);
			Date now = new Date();
			if (pubDate != null)
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = track.date;
		}

		// Show track details
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is shown one-based: trackIndex 2 in a 10-item playlist passes 3 and 10
			// to the x_of_y format.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackView != null)
			trackView.setVisibility(View.GONE);

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else if (dateView != null)
			dateView.setVisibility(View.GONE);

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description shows the no_description text instead.
			String descriptionText = (description != null) ? description : getString(R.string.no_description);
			descriptionView.setText(descriptionText);
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistView != null)
				artistView.setVisibility(View.GONE);
		}

		refreshStatus(track.uri);

		// The download bar is hidden unless this track is downloading, so a bar left over from
		// another episode disappears.
		boolean isDownloading = getCacheStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING;
		if (!isDownloading)
			hideDownloadProgress();

		// duration is in seconds, going by formatSeconds, and the seek bar range is that times
		// 1000, for example 125 gives a max of 125000; a duration of 0 or less keeps the previous
		// range and total.
		if (track.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(track.duration));
			if (getSeekBar() != null)
				seekBar.setMax(track.duration * 1000);
		}

		// Runs after the max is set, because a SeekBar clamps setProgress to its current max.
		refreshProgress(track.uri);

		// Update UI for this track
		updateGotoTrackVisibility();
		updateCacheMenuItems();
		// Runs last so the service's live state overrides the cached status and progress shown
		// above.
		syncWithService();

		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) +
				")", "Show Track", title);

	}

	/**
	 * Starting the service before binding delivers the PLAY action; once connected, only the seek
	 * bar needs setting up for the new track.
	 */
	private void startAudioService(Intent intent) {
		// Start AudioService, and bind to it if we aren't connected yet
		startService(intent);

		if (serviceConnected == false) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			setupSeekBar();
	}

	private void startBlinking() {
		// Does nothing until setCurrentTime has cached the time view, and leaves the view visible
		// when blinking starts.
		if (blinker == null || currentTimeView == null)
			return;
		blinker.start();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void stopBlinking() {
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Uses the same per-state handling as the STATE_CHANGED broadcast, but reads the state
	 * directly from the bound service; it returns at once when unbound.
	 */
	private void syncWithService() {
		if (audioService == null)
			return;

		// Play/Pause buttons
		boolean playing = audioService.isPlaying();
		updatePlayButtons(playing);

		// status
		AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();
			status = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
			showStatus(status);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();
			status = CacheItem.CacheStatus.PAUSED;
			showStatus(status);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			status = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
			showStatus(status);
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Show buffering status unless we're playing from cache
				if (item != null && item.isDownloadable())
					if (cacheService == null || cacheService.hasLocalFile(item.uri) == false)
						showStatusMessage(getString(R.string.buffering));
			}
		}
	}

	/**
	 * A visibility is changed, and the menu invalidated, only when it differs from the current
	 * one, so frequent broadcasts such as download progress do not rebuild the menu each time.
	 */
	private void updateCacheMenuItems() {
		// We need to get notified about this stuff instead of doing it
		// every time the context menu is shown....
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable() && cacheService.hasLocalFile(uri) == false);

			// Download
			if (downloadItem != null) {
				boolean show = downloadable && isDownloadable(uri);
				boolean visible = downloadItem.isVisible();
				if (visible != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}

			// Cancel download
			if (cancelDownloadItem != null) {
				// Cancel here appears only while downloading, not while queued.
				boolean show = downloadable && isDownloading(uri);
				boolean visible = cancelDownloadItem.isVisible();
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}

			// Delete
			if (deleteItem != null) {
				boolean show = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentUri());
				boolean visible = deleteItem.isVisible();
				if (visible != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		}
		else {
			// Download
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}

			// Cancel download
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}

			// Delete
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		// invalidate menu if visibility changed
        if (invalidate)
        	supportInvalidateOptionsMenu();
	}

	/**
	 * Go-to-track appears when the service plays this playlist and its current index differs from
	 * the displayed one; the menu is invalidated only on a change.
	 */
	private void updateGotoTrackVisibility() {
		// if the playlist is active and not the current track, show menu item to seek
		if (goToTrackItem != null) {
			boolean show = false;
			boolean visible = goToTrackItem.isVisible();
			if (audioService != null && trackIndex != -1)
				if (isPlaylistActive() && !isCurrentTrack())
					show = true;
			if (visible != show) {
				goToTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The buttons are looked up lazily because this can run before onCreate's lookups succeed. The
	 * container's click swaps between the pause and play listeners, and exactly one of the two
	 * buttons is visible.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			// Set play/pause onClick
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		}

		// Show/hide pause button if we're/not playing
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

}
