/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, share or delete it. In onStart the activity binds to an audio player service
 * and an audio cache service and registers three local broadcast receivers; onStop releases all of
 * them. Service callbacks, broadcasts and user actions all lead into the same helpers, which
 * redraw the play/pause buttons, status line, seek bar and menus. The shown track is the index
 * trackIndex into playlist, and loadTrack is the only method that changes it and refreshes every
 * view. Playback positions are stored in the cache service per track URI, so the seek bar can show
 * a saved position while the player is on another track.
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

public class Podcast39548_Episode extends AndromoActivity {
	/**
	 * Index of this podcast among the app's activities. It is looked up once in onCreate and used
	 * only to name the podcast in the analytics event sent by loadTrack.
	 */
	int podcastId = -1;

	/**
	 * Index of the shown track in playlist. It stays -1 until loadTrack accepts an index that has
	 * an item, and it is saved under "Track" so the shown track survives recreation.
	 */
	private int trackIndex = -1;
	private int headerColor;
	/**
	 * Flipped on each blink timer tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkState;
	private boolean showShareAction = true;
	/**
	 * Static and set true here, so whether the download, cancel and delete entries appear depends
	 * only on the cache state of the shown file.
	 */
	private static boolean downloadsEnabled = true;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced in every onStart by the stored preference. The play button and context entry 15
	 * pass it to playTrack, which uses it to choose between streaming and downloading an uncached
	 * file.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Can be replaced by the player service's own instance when both describe the same list, so
	 * the current index and playback state are read from one object.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * playerConnected is true only from a successful onServiceConnected until onStop or a
	 * disconnect. playerBindRequested stops onStart from calling bindService again while a bind is
	 * still pending. The two cache flags below work the same way.
	 */
	private boolean playerConnected;
	private boolean playerBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Main-thread handler, used to restore the status line a few seconds after a deletion notice.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private SeekBar seekBar;
	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private ProgressBar downloadProgress;

	/** Menu Items */
	private MenuItem gotoCurrentItem;
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, so every helper that
	 * touches them checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private int textColor = 0xdfffffff;

	/**
	 * Shared by every instance of this activity; shouldShowAds asks it with the "none" key.
	 */
	private static AdGate adHelper = new AdGate();

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast39548_activity_title);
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

	/**
	 * A background of -1 leaves the header colors as they are; any other value paints both the
	 * controls bar and the episode header. The text color is then passed on to applyThemeColor,
	 * where -1 likewise means "take it from the toolbar theme".
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int primaryTextColor) {
		if (backgroundColor != -1) {
			this.headerColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.headerColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.headerColor);
			}
		}

		applyThemeColor(primaryTextColor);
	}

	/**
	 * Apply theme colors to episode header
	 *
	 * @param primaryColor Primary text color
	 */
	private void applyThemeColor(int primaryColor) {
		// With -1 the color is read from the themed context of the toolbar_theme attribute. If
		// that attribute resolves to 0, textColor keeps its previous value.
		if (primaryColor == -1) {
			// get theme colors
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			// override theme colors
			this.textColor = primaryColor;
		}

		// apply the primary color ...
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			// SRC_IN replaces the icon's opaque pixels with the text color and keeps its shape and
			// transparency.
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.textColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if ( statusText != null) {
			statusText.setTextColor(this.textColor);
		}
		timeText = (TextView)findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(this.textColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.textColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.textColor);
		}
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before anything else, because onStart registers and onStop unregisters all
		// receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast39548_activity_title);

		// Inflate the music controls, hide the stub if nothing was inflated
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this.playClickListener);
			// Registering the buttons for context menus makes a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39548");
		}

		// The index read from "Track" is shown later: onStart fetches the playlist and calls
		// loadTrack with it when it is not -1.
		if (savedInstanceState != null) {
			// Get track number
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			// get selected track from intent
			Intent i = getIntent();
			if (i != null) {
				int index = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39548_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// Ads
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);

		// make the device update the correct stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 applies the toolbar theme's text color to the controls and header texts.
		applyThemeColor(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist p = Podcast39548_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A restored trackIndex takes priority over the intent's TRACK_INDEX. Both lead to
		// loadTrack, which redraws the episode once the playlist is known.
		if (playlist == null) {
			playlist = Podcast39548_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// get play mode
		playMode = PodcastPreferences.getPlayMode(this);

		// The player is bound with the START action and player type 2. BIND_AUTO_CREATE creates
		// the service if it is not running, and the requested flag stops a second bind while the
		// first is still pending.
		if (!this.playerConnected && !this.playerBindRequested) {
			this.playerBindRequested = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START");
			intent.setClass(getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;

			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises its priority while this activity is bound.
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START");
			i.setClass(getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			// When the cache is already bound, this selects the shared cache file again and merges
			// this podcast's file into it, so statuses and progress from both are visible.
			if (this.cacheBound && (this.cacheService != null)) {
				this.cacheService.selectCache("audio_cache.dat");
				this.cacheService.loadAndMerge("Podcast39548_cache.dat");
			}
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and nulls the field. That pairing keeps each receiver registered at most
		// once per started period.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Does nothing until audioService is set; onServiceConnected calls it again once the
		// player is bound.
		updateSeekBar();
	}
	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding, while cacheService still refers to the bound
		// service.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbinding also clears the requested flags, so the next onStart binds again.
		if (playerConnected) {
			unbindService(playerConnection);
			playerConnected = false;
			playerBindRequested = false;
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

		// These views are forgotten, so the helpers look them up again by id the next time they
		// are needed.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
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
		// Stops the blink timer, so its runnable no longer touches the time text after the
		// activity is gone.
		this.blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so a recreated activity shows the same track.
		outState.putInt("Track", trackIndex);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service. If that reference yields null, the
			// method returns early and playerConnected stays false.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			if (audioService == null) {
				return;
			}

			playerConnected = true;

			// set and register a listener
			updateSeekBar();

			// Change current playlist if needed
			if (playlist != null) {
				// There are three cases. If the player has no list or an empty one, this playlist
				// is installed. If it holds the same list, its instance replaces ours. If it holds
				// another list, that list is replaced only when it is not preparing, playing or
				// paused, so active playback from elsewhere continues.
				Playlist currentList = audioService.getPlaylist();
				if ((currentList == null) || (currentList.size() == 0)) {
					// Set the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					// It is possible that the service may be playing files from this podcast ...
					if (playlist.isSamePlaylist(currentList)) {
						// Use the current playlist
						playlist = currentList;
					}
					else {
						// Files from another podcast are loaded ... use this podcast unless they are active
						PlaybackState state = currentList.playbackState;
						if ((state != PlaybackState.Preparing) &&
								(state != PlaybackState.Playing) &&
								(state != PlaybackState.Paused)) {
							// Set the current playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// Rebuilds the options menu, so the go-to-current entry reflects the player's
				// list.
				supportInvalidateOptionsMenu();

				// Check if the track is paused
				if ((audioService != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						(audioService.state == PlaybackState.Paused)){
					// When the player is paused on the shown item, stopBlinking starts the blink
					// timer, so the current time flashes.
					AudioItem item = playlist.getCurrentItem();
					if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
						stopBlinking();
					}
				}
			}
			else {
				// Check if the current list can be used
				Playlist currentList = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts the player's list if it has
				// items and player type 2, and if either its activityClassName equals this class
				// name or this class name contains its id. The player's current index then becomes
				// the shown track.
				if ((currentList != null) && (currentList.size() > 0) &&
						(audioService.getPlayerType() == 2)) {
					// check if the current list matches this podcast
					String currentPodcast = currentList.activityClassName;
					String currentListId = currentList.id;
					String podcastName = Podcast39548_Episode.this.getClass().getName();

					if ((podcastName.equals(currentPodcast)) || (podcastName.contains(currentListId))) {
						playlist = currentList;

						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Until the service connects again, audioService is null, and every helper treats the
			// playlist as not playing.
			playerConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// cacheBound is set even when the reference yields null; everything below checks
			// cacheService itself.
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			if (cacheService != null) {
				// Same cache selection as in onStart: the shared cache file first, then this
				// podcast's file merged in.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39548_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// If not playing set the progress
						if ((audioService == null) ||
								!playlist.isSamePlaylist(audioService.getPlaylist()) ||
								(audioService.trackIndex != trackIndex)) {
							updateProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * A click plays the shown track in the preferred mode and records a Play analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// play with the current play mode
			playTrack(playMode);

			//Analytics
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39548");
		}
	};

	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Pauses only when the player is on the shown track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// show specific items
		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		// The share entry is forced onto the action bar with its own icon; when sharing is off it
		// is removed from the menu.
		if (showShareAction) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is visible only when the player holds this playlist, the playlist has a
		// current index, and that index differs from the shown track. For example, with the player
		// at index 4 it shows while index 2 is displayed and hides while index 4 is displayed.
		if (this.gotoCurrentItem != null) {
			if (playlist != null) {
				if ((audioService != null)) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
					int current = playlist.getCurrentIndex();
					this.gotoCurrentItem.setVisible(isPlayingList && (current != -1) && (current != trackIndex));
				}
				else {
					this.gotoCurrentItem.setVisible(false);
				}
			}
			else {
				this.gotoCurrentItem.setVisible(false);
			}
		}

		// Download shows for a downloadable, uncached file that canDownload allows, and cancel
		// shows while it is QUEUED or DOWNLOADING. Delete shows only for a downloadable file that
		// is cached. Without a bound cache or a playlist, all three are hidden.
		if (downloadsEnabled) {
			if ((cacheService != null) && (playlist != null)) {
				String filename = getCurrentFile();
				AudioItem item = playlist.getItem(trackIndex);
				boolean isDownloadable = (item != null) && item.isDownloadable();
				if (isDownloadable && !cacheService.isCached(filename)) {
					if (this.downloadItem != null) {
						this.downloadItem.setVisible(canDownload(filename));
					}
					if (this.cancelDownloadItem != null) {
						this.cancelDownloadItem.setVisible(isQueuedOrDownloading(filename));
					}
					if (this.deleteItem != null) {
						this.deleteItem.setVisible(false);
					}
				}
				else {
					if (this.downloadItem != null) {
						this.downloadItem.setVisible(false);
					}
					if (this.cancelDownloadItem != null) {
						this.cancelDownloadItem.setVisible(false);
					}
					if (this.deleteItem != null) {
						this.deleteItem.setVisible(
								isDownloadable &&
								cacheService.isCached(getCurrentFile()));
					}
				}
			}
			else {
				if (this.downloadItem != null) {
					this.downloadItem.setVisible(false);
				}
				if (this.cancelDownloadItem != null) {
					this.cancelDownloadItem.setVisible(false);
				}
				if (this.deleteItem != null) {
					this.deleteItem.setVisible(false);
				}
			}
		}
		else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.rewind:
			// Rewind seeks the player's current track to 0 whenever this playlist is the one
			// playing, even if another of its tracks is shown. The playing item's stored progress
			// is reset too, but the seek bar only when the shown track is that item.
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);

				// Save progress
				if ((cacheService != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				SeekBar seek = getSeekBar();
				if ((seek != null) && isPlayingThisTrack()) {
					seek.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			// Stop is sent as a STOP intent to the player service rather than as a direct call.
			if (isPlayingThisPlaylist()) {
				startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class); 
			startActivity(preferencesIntent);
			return true;
		case R.id.download:
			// Without a bound cache, the request goes out as a DOWNLOAD intent to the cache
			// service with AUTOPLAY false, naming the file in FROM_URI.
			if (cacheService != null) {
				cacheService.startDownload(getCurrentFile(), false);
			}
			else {
				Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
				i.setClass(getApplicationContext(), AudioCacheService.class);
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			}
			else {
				Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE");
				i.setClass(getApplicationContext(), AudioCacheService.class);
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(i);
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index; -1 means it has none, and a toast says
				// so.
				int current = playlist.getCurrentIndex();
				if (current != -1) {
					loadTrack(current);
				}
				else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
			}

			return true;
		case R.id.share:
		{
			// The shared text starts from the activity title. With a playlist, it becomes the
			// track title plus optional details and the URI, or an empty string when the index has
			// no item.
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					title = track.title;

					// Add extra info to title if it exists
					String artistName = track.artist;
					String albumName = track.album;
					String dateString = track.date;
					boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
					boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
					boolean hasDate = ((dateString != null) && (dateString.length() > 0));
					if (hasArtist || hasAlbum || hasDate) {
						// For example, with artist "A", album "B" and a parseable date, this gives
						// "T (A, B, <date>) <uri>"; with only album "B" it gives "T (B) <uri>". A
						// date that fails to parse is left out, so a track whose only detail is
						// such a date gets "T () <uri>".
						title += " (";

						if (hasArtist) {
							title += artistName;
							if (hasAlbum) {
								title += ", " + albumName;
							}
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum){
							title += albumName;
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate) {
							Date date = DateParser.parse(dateString);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						title += ")";
					}

					// Full name
					title += " " + track.uri;
				}
				else {
					title = "";
				}
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The built title fills the listening_to format string and goes to any app that
			// accepts ACTION_SEND with plain text.
			sharingIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
			startActivity(sharingIntent);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;

		// These ids match the entries added in onCreateContextMenu: 15 play in the preferred mode,
		// 14 stream, 11 download and play, 12 download, 13 cancel, 16 pause, 17 stop, 18 rewind,
		// 19 delete. Only 15, 14 and an 11 that finds its item break out to the analytics event
		// below; every other case returns directly.
		switch (item.getItemId()) {
		case 15:
			playTrack(this.playMode);
			break;
		case 14:
			playTrack(PlayMode.STREAM);
			break;
		case 11:
			if (playlist != null) {
				AudioItem shownItem = playlist.getItem(trackIndex);
				if (shownItem != null) {
					// A fresh request code keeps this PendingIntent apart from earlier ones;
					// PendingIntents built with the same intent and code would be shared.
					int RequestCode = RequestCodes.next();

					// The pending play carries the playlist, index and title, so the cache service
					// can start playback of this track when the download finishes.
					PendingIntent playIntent =
							Podcast39548.buildPendingPlay(this,
							playlist, trackIndex, shownItem.title, RequestCode);

					if (cacheService != null) {
						cacheService.startDownloadWithAutoplay(getCurrentFile(),
								false, true, playIntent);
					}
					else {
						i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
						i.setClass(this.getApplicationContext(), AudioCacheService.class);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
						startService(i);
					}
					break;
				}
			}
			// Reached when there is no playlist or no item at trackIndex; nothing is downloaded
			// and no analytics event is sent.
			return true;
		case 12:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentFile(), false);
			}
			else {
				i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
				i.setClass(getApplicationContext(), AudioCacheService.class);
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		case 16:
			// Pause applies only when the player is on the shown track.
			if (isPlayingThisTrack()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlayingThisPlaylist()) {
				i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 18:
			// Same rewind as the options menu: it seeks the player's current track and resets its
			// stored progress.
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);

				// Save progress
				if ((cacheService != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				SeekBar seek = getSeekBar();
				if ((seek != null) && this.isPlayingThisTrack()) {
					seek.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			}
			else {
				Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE");
				deleteIntent.setClass(getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}


		// Analytics
		Analytics.logEvent("Podcast Episode", "Play", "Podcast39548");

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View menuView, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, menuView, menuInfo);

		// super may leave the menu empty; everything below needs a non-null menu.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Apart from the header, entries are offered only when both the cache service and the
		// playlist are available.
		if ((cacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null) && item.isDownloadable();

			if (!isDownloadable || cacheService.isCached(getCurrentFile())) {
				if (audioService == null) {
					if (!isPlayingThisTrack() ||
							!audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				}
				else {
					// With a bound player, play is offered unless the shown track is playing,
					// pause while it plays, and stop while it plays or is paused.
					if (!isPlayingThisTrack() ||
							!audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() &&
							(audioService.isPlaying() ||
							audioService.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				// For an uncached downloadable file, download and download-and-play appear
				// together when canDownload allows, and cancel appears while the file is queued or
				// downloading.
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered unless the file is already active or available
				String filename = getCurrentFile();
				if (cacheService != null) {
					CacheStatus status = cacheService.getStatus(filename);
					if ((status != CacheStatus.STREAMING) &&
							(status != CacheStatus.DOWNLOADING) &&
							(status != CacheStatus.DOWNLOADED) &&
							(status != CacheStatus.PLAYING) &&
							(status != CacheStatus.PAUSED)) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}
				}

				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() &&
						(audioService.isPlaying() ||
							audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}

			// Rewind option ...
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached file, whichever branch above ran.
			if ((cacheService != null) && (cacheService.isCached(getCurrentFile()))) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Add a menu item
	 *
	 * @param menu The context menu to add the item to
	 * @param id Id of the item
	 * @param titleResourceId String resource to use
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
		// An id is added only if the menu does not already hold it.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResourceId);
		}
	}

	private void updateGotoItem() {
		if (this.gotoCurrentItem != null) {
			boolean wasVisible = this.gotoCurrentItem.isVisible();
			// Visible when the player holds this playlist, a track is shown, and the playlist's
			// current index differs from it. The menu is invalidated only when visibility changes,
			// which avoids needless rebuilds.
			boolean isVisible = (this.audioService != null) &&
					(trackIndex != -1) &&
					isPlayingThisPlaylist() &&
					!isCurrentTrack();

			if (wasVisible != isVisible) {
				this.gotoCurrentItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Update menu items
	 */
	private void updateMenuItems() {
		// Collects whether any item's visibility changed, so the options menu is invalidated once
		// at the end and only when needed.
		boolean invalidate = false;

		if ((this.cacheService != null) && (this.playlist != null)) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null) && item.isDownloadable();

			// When the file is not downloadable or is already cached, download and cancel are
			// hidden and delete follows the cached state.
			if (!isDownloadable || cacheService.isCached(filename)) {
				if (downloadItem != null) {
					if (downloadItem.isVisible()) {
						downloadItem.setVisible(false);
						invalidate = true;
					}
				}

				if (cancelDownloadItem != null) {
					if (cancelDownloadItem.isVisible()) {
						cancelDownloadItem.setVisible(false);
						invalidate = true;
					}
				}

				if (deleteItem != null) {
					boolean shouldBeVisibleNow = isDownloadable && cacheService.isCached(getCurrentFile());
					if (deleteItem.isVisible() != shouldBeVisibleNow) {
						deleteItem.setVisible(shouldBeVisibleNow);
						invalidate = true;
					}
				}
			}
			else {
				// This branch runs only for a downloadable file that is not cached. Download
				// follows canDownload, cancel is shown only while it is DOWNLOADING, and delete
				// resolves to hidden because isCached is false here.
				if (this.downloadItem != null) {
					boolean isVisible = this.downloadItem.isVisible();
					boolean shouldBeVisibleNow = isDownloadable && canDownload(filename);
					if (isVisible != shouldBeVisibleNow) {
						this.downloadItem.setVisible(shouldBeVisibleNow);
						invalidate = true;
					}
				}
				if (this.cancelDownloadItem != null) {
					boolean isVisible = this.cancelDownloadItem.isVisible();
					boolean shouldBeVisibleNow = isDownloadable && isDownloading(filename);
					if (isVisible != shouldBeVisibleNow) {
						this.cancelDownloadItem.setVisible(shouldBeVisibleNow);
						invalidate = true;
					}
				}
				if (deleteItem != null) {
					boolean isVisible = this.deleteItem.isVisible();
					boolean shouldBeVisibleNow = isDownloadable &&
							cacheService.isCached(getCurrentFile());
					if (isVisible != shouldBeVisibleNow) {
						this.deleteItem.setVisible(shouldBeVisibleNow);
						invalidate = true;
					}
				}
			}
		}
		else {
			// Without a bound cache or a playlist, all three items are hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Update play / pause button
	 *
	 * @param isPlaying True if music is playing
	 */
	private void setPlayingView(boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			// A tap on the button area pauses while playing and plays otherwise, matching the
			// visible button.
			this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
		}

		if (this.playButton != null) {
			// Exactly one of play and pause is visible: pause while playing, play otherwise.
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void syncWithService() {
		// Mirrors the player's state into the buttons and status line. Callers include loadTrack
		// and a successful service connection.
		if (this.audioService != null) {
			// set play / pause button
			setPlayingView(audioService.isPlaying());

			// set status ...
			PlaybackState state = this.audioService.getState();

			if (state == PlaybackState.Playing) {
				updateSeekBar();
				// startBlinking stops the blink timer and shows the time steadily, while
				// stopBlinking starts it. So Playing, Stopped and Preparing show a steady time,
				// and Paused makes it flash.
				startBlinking();

				String filename = getCurrentFile();
				// The cache status wins if it knows the file, for example STREAMING. If it reports
				// NONE, or no cache is bound, PLAYING is shown.
				CacheStatus status = getCacheStatusOr(filename, CacheStatus.PLAYING);
				showStatus(status);
			}
			else if (state == PlaybackState.Paused) {
				stopBlinking();
				showStatus(CacheStatus.PAUSED);
			}
			else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();

				String filename = getCurrentFile();
				CacheStatus status = getCacheStatusOr(filename, CacheStatus.STOPPED);
				showStatus(status);
			}
			else if (state == PlaybackState.Preparing) {
				startBlinking();

				// Show buffering message ...
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// The buffering message appears only for downloadable tracks that are not
						// cached yet, which are the ones being fetched over the network.
						if (track.isDownloadable() &&
								((cacheService == null) ||
								!cacheService.isCached(track.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Get the file of the selected track
	 *
	 * @return Filename of the selected track or an empty string
	 */
	private String getCurrentFile() {
		// This URI is the key for every cache status and progress lookup and for matching
		// broadcasts to the shown track. It is empty when there is no playlist or no item at
		// trackIndex.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Reset playback position
	 */
	private void resetProgress() {
		// Zeroes the seek bar and the current-time text, without touching the stored progress.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}

	/**
	 * Get the seek position that should be taken over to the player
	 *
	 * @return Position in a current file
	 */
	private int getSeekPosition() {
		// The seek bar's progress becomes the SEEK_TO value and the stored progress in playTrack,
		// so playback resumes where the bar stands. The result is 0 when the bar is missing.
		SeekBar seek = getSeekBar();
		if (seek != null) {
			return seek.getProgress();
		}

		return 0;
	}

	private void showStatus(CacheStatus status) {
		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			// STOPPED and READY clear the line; every other status shows its own label.
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				this.statusText.setText("");
			}
			else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Set the current time
	 *
	 * @param curTime Time to show
	 */
	private void setCurrentTime(String curTime) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (this.currentTimeText != null) {
			this.currentTimeText.setText(curTime);
		}
	}

	/**
	 * Set the total time
	 *
	 * @param totalTime Duration to show
	 */
	private void setTotalTime(String totalTime) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (this.totalTimeText != null) {
			this.totalTimeText.setText(totalTime);
		}
	}

	private void hideDownloadProgress() {
		// Hides the download progress bar, looking it up by id on first use.
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setStatusMessage(String message) {
		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			this.statusText.setText(message);
		}
	}

	/**
	 * Load the track info for the given track
	 */
	private void loadTrack(int index) {
		String titleText = "";
		String publishDateText = "";
		String description = "";

		if (playlist != null) {
			// An index with no item leaves everything unchanged, including trackIndex.
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				titleText = item.title;
				description = item.description;
				if ((item.date != null) && (item.date.length() > 0)) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						// A parseable date becomes a span relative to now, at minute resolution
						// and in abbreviated form; a date that fails to parse is shown exactly as
						// stored.
						publishDateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						publishDateText = item.date;
					}
				}

				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(titleText);
				}

				textView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1) {
					if (playlist != null) {
						// The shown position is 1-based: index 0 in a 12-item playlist passes 1
						// and 12 to the x_of_y format.
						String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
						if (textView != null) {
							textView.setText(trackText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// No playlist found
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.date_text);
				if ((publishDateText != null) && (publishDateText.length() > 0)) {
					if (textView != null) {
						textView.setText(publishDateText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description text; an empty description is
					// shown as it is.
					String descriptionText = (description == null) ? getString(R.string.no_description) : description;
					textView.setText(descriptionText);
				}

				textView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				String artistStringBuilder = "";
				if (artistStringBuilder.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artistStringBuilder);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Update download status
				updateCacheStatus(item.uri);

				CacheStatus status = getCacheStatus(item.uri);
				// The download progress bar stays only while the file is DOWNLOADING; progress
				// broadcasts update it.
				if (status != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Update total time
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					SeekBar seek = getSeekBar();
					if (seek != null) {
						seek.setMax(item.duration * 1000);
					}
				}

				// Update progress
				updateProgress(item.uri);

				// Order matters here: the menus depend on the new trackIndex and cache status set
				// above.
				updateGotoItem();
				updateMenuItems();
				syncWithService();


				// Analytics
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
						"Show Track", titleText);
			}
		}
	}

	private CacheStatus getCacheStatus(String uri) {
		// Without a bound cache, every file reports NONE.
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		}
		return CacheStatus.NONE;
	}

	private CacheStatus getCacheStatusOr(String uri, CacheStatus defaultStatus) {
		// Returns defaultStatus when the cache is unbound or reports NONE. For example, a file the
		// cache does not know shows PLAYING while playing, whereas one it reports as STREAMING
		// keeps that status.
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}

		if (status == CacheStatus.NONE) {
			return defaultStatus;
		}

		return status;
	}

	private boolean isDownloading(String uri) {
		// True only for DOWNLOADING; a QUEUED file does not count.
		if (cacheService == null) {
			return false;
		}

		return cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}

		CacheStatus status = cacheService.getStatus(uri);
		return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
	}

	private boolean canDownload(String uri) {
		// False without a bound cache. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED
		// and PLAYING allows a new download, for example NONE, CANCELLED or ERROR.
		if (cacheService == null) {
			return false;
		}

		CacheStatus status = cacheService.getStatus(uri);
		return (status != CacheStatus.QUEUED) &&
				(status != CacheStatus.DOWNLOADING) &&
				(status != CacheStatus.DOWNLOADED) &&
				(status != CacheStatus.PLAYING);
	}

	private void updateCacheStatus(String filename) {
		// Shows the cache's status label for the file; without a bound cache the status line keeps
		// its current text.
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(filename);

			showStatus(status);
		}
	}

	private boolean isCurrentFile(String filename) {
		// Requires a non-empty name, so a broadcast with a missing or empty file extra never
		// matches the shown track.
		return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile());
	}

	private boolean isCurrentTrack() {
		// Compares with the playlist's current index, not with the player's.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isPlayingThisTrack () {
		// True when the player holds this playlist and sits on the shown index. It says nothing
		// about whether audio is actually playing.
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.trackIndex == trackIndex);
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Update the progress
	 *
	 * @param filename Filename associated with the progress
	 */
	private void updateProgress(String filename) {
		// Without a bound cache, the seek bar and time text keep their values.
		if (cacheService != null) {
			int progress = cacheService.getProgress(filename);
			// A stored position of 0 or less resets the seek bar and time text to zero.
			if (progress > 0) {
				SeekBar seek = getSeekBar();
				if (seek != null) {
					seek.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else {
				resetProgress();
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is always looked up again here, which also refills the field that onStop
		// cleared.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			// Check if this playlist is playing
			boolean otherPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

			// Check if requested track is playing
			boolean trackIsPlaying = otherPlaying && (audioService.trackIndex == trackIndex);

			// When the player is prepared on the shown track, the bar takes the player's duration
			// as its maximum and the player's position as its value.
			if (audioService.isPrepared() &&
					trackIsPlaying) {
				// set current position
				int duration = 0;
				seekBar.setMax(audioService.getDuration());

				int currentTimeMillis = audioService.getPosition();
				if (currentTimeMillis > 0) {
					seekBar.setProgress(currentTimeMillis);
					setCurrentTime(TimeFormatter.format(currentTimeMillis));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();

				if (duration > 0) {
					setTotalTime(TimeFormatter.format(duration));
				}
				else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// The one-second updater is scheduled only while audio is playing; it then
					// keeps rescheduling itself.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// Otherwise the bar shows the stored position of the shown track from the cache,
				// or 0 when there is none.
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
				}

				if ((cacheService != null) && (track != null)) {
					int progress = cacheService.getProgress(track.uri);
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
					seekBar.setProgress(0);
				}
			}

			// The listener is installed again on every call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act: setProgress calls made from code report fromUser false,
					// so they neither seek nor store.
					if (fromUser) {
						if (audioService != null) {
							// Check if this playlist is playing
							boolean otherPlaying = (playlist != null) &&
									playlist.isSamePlaylist(audioService.getPlaylist());

							// Check if requested track is playing
							boolean trackIsPlaying = otherPlaying &&
									(audioService.trackIndex == trackIndex);

							if (trackIsPlaying) {
								// The player seeks only when it is on the shown track; otherwise
								// the drag just moves the stored resume point, which
								// getSeekPosition hands to the next play.
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));

							if (cacheService != null) {
								cacheService.setProgress(getCurrentFile(), progress);
							}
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

			// Shows pause only when audio plays and the player is on the shown track.
			setPlayingView(audioService.isPlaying() && trackIsPlaying);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Runs while the player is playing or paused. The bar moves only when the player is on
			// the shown track.
			if ((seekBar != null) && (audioService != null) &&
					(audioService.isPlaying() || audioService.isPaused())) {
				// Check if this playlist is playing
				boolean otherPlaying = (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist());

				// Check if requested track is playing
				boolean trackIsPlaying = otherPlaying &&
						(audioService.trackIndex == trackIndex);

				if (trackIsPlaying) {
					int currentTimeMillis = audioService.getPosition();

					if (currentTimeMillis > 0) {
						seekBar.setProgress(currentTimeMillis);
						setCurrentTime(TimeFormatter.format(currentTimeMillis));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Reschedules itself each second while playing. A pause ends the cycle, and a
				// later updateSeekBar during playback starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private void playTrack(PlayMode playMode) {
		// Does nothing unless there is a playlist and trackIndex is valid for it.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			// Hand the playlist to the player service
			if (audioService != null) {
				// The player gets this playlist and is made active before any PLAY intent is sent,
				// so the track index in the intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				Intent serviceIntent;

				// Local files and assets always play directly, starting from the seek bar's
				// position, which is also stored as the track's progress.
				if (item.isLocalFile() || item.isAsset()) {
					serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPos);
					}

					showStatus(CacheStatus.PLAYING);
					startAndBind(serviceIntent);
				}
				else if (!item.isLiveStream() && item.isDownloadable()) {
					if (cacheService != null) {
						// A cached file is played at once. The status shows STREAMING if the
						// player is already streaming this same file, and PLAYING otherwise.
						if (cacheService.isCached(item.uri)) {
							// Play cached file

							// Set service
							serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
							cacheService.setProgress(item.uri, seekPos);

							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()) {
								showStatus(CacheStatus.STREAMING);
							}
							else {
								showStatus(CacheStatus.PLAYING);
							}

							startAndBind(serviceIntent);
						}
						else {
							// Stream or download file
							if (playMode == PlayMode.STREAM) {
								// Set service
								serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
								cacheService.setProgress(item.uri, seekPos);

								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isPlayingLocalFile()) {
									showStatus(CacheStatus.PLAYING);
								}
								else {
									showStatus(CacheStatus.STREAMING);
								}

								startAndBind(serviceIntent);
							}
							else {
								// In the other mode the file is downloaded instead. This needs
								// canDownload to allow it, a non-empty URI and available external
								// storage. The seek position is stored first, and a failed start
								// shows a toast. startDownload gets true as its second argument,
								// where the plain download menu entry passes false.
								if (canDownload(item.uri)) {
									// Start the download
									String fromFile = item.uri;
									if ((fromFile != null) && (fromFile.length() > 0)) {
										if (StorageUtils.isExternalStorageAvailable()) {
											int seekPos = getSeekPosition();
											cacheService.setProgress(item.uri, seekPos);
											if (!cacheService.startDownload(fromFile, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else {
						// Downloadable items cannot be played at all without a bound cache
						// service.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void startAndBind(Intent serviceIntent) {
		// Starting the service keeps it running after the activity unbinds. Binding happens only
		// while not connected, and a connected player instead gets its seek bar refreshed.
		startService(serviceIntent);
		if (!playerConnected) {
			playerBindRequested = true;
			bindService(serviceIntent,
					this.playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	private void pausePlayback() {
		// Acts only when the player is on the shown track of this playlist.
		if ((audioService != null) &&
				(playlist != null)) {
			boolean otherPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean trackIsPlaying = otherPlaying &&
					(audioService.trackIndex == trackIndex);

			if (trackIsPlaying) {
				if (cacheService != null) {
					// The cache status is set to PAUSED before the PAUSE intent is sent, so the
					// file's status already reads paused.
					cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
						this.getApplicationContext(), AudioService.class));
			}
		}
	}

	private void startBlinking() {
		// Stops the blink timer and leaves the current time steadily visible; it does nothing
		// while the time text has not been looked up.
		if (this.blinker != null &&
				(currentTimeText != null)) {
			this.blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		// Starts the blink timer, so the current time flashes.
		if (blinker != null) {
			blinker.start();
		}
	}

    /**
     * Each tick shows or hides the current-time text according to blinkState and then flips it;
     * the tick rate is set by BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkState ? View.VISIBLE :
					View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch reacts only to broadcasts whose FROM_URI equals the shown file.
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known total, the status line shows a formatted "x of y" and the
					// progress bar is scaled to the total. With an unknown total, only the
					// downloaded amount is shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar disappears once progress reaches the total.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					showStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();

					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty error text from the broadcast is shown inside error_message;
					// otherwise the generic ERROR label is shown.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();

					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED refreshes the menus only for the shared cache file or this podcast's cache
			// file.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if ((filename != null) &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast39548_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A finished download hides the progress bar, refreshes the menus, and shows
				// DOWNLOADED.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheStatus.DOWNLOADED);

					if ((fromUri != null) &&
							(cacheService != null) &&
							(playlist != null)) {
						// Mark as downloaded
						int duration;
						// When a player is on this track, its current position is stored along with the
						// DOWNLOADED status. The value -1 marks the case with no player on this track, where
						// only the status is written.
						if (isPlayingThisTrack()) {
							duration = audioService.getPosition();
						}
						else {
							duration = -1;
						}
						if (duration != -1) {
							cacheService.setProgressWithStatus(fromUri, duration, CacheStatus.DOWNLOADED);
						}
						else {
							cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A file that is already in the cache is handled exactly like a finished download.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheStatus.DOWNLOADED);

					if ((fromUri != null) &&
							(cacheService != null) &&
							(playlist != null)) {
						// Mark as downloaded
						int duration;
						if (isPlayingThisTrack()) {
							duration = audioService.getPosition();
						}
						else {
							duration = -1;
						}
						if (duration != -1) {
							cacheService.setProgressWithStatus(fromUri, duration, CacheStatus.DOWNLOADED);
						}
						else {
							cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A deletion notice stays on screen for 4500 ms. After that the status line
				// returns to the player's state, or to the cache status when the player is idle or
				// unbound.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										showStatus(CacheStatus.PAUSED);
									}
									else if (cacheService != null) {
										showStatus(cacheService.getStatus(getCurrentFile()));
									}
								}
								else if (cacheService != null) {
									showStatus(cacheService.getStatus(getCurrentFile()));
								}

								updateMenuItems();
							}
						}, 4500);
					}
					// A toast confirms the deletion, independent of the status line.
					Toast.makeText(Podcast39548_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					showStatus(CacheStatus.CANCELLED);

					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file in FILE, not FROM_URI. Enum.valueOf throws for a
				// status name that matches no CacheStatus constant.
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusName != null) {
						CacheStatus status = CacheStatus.valueOf(statusName);
						showStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the player's state, position, track and error broadcasts;
			// NOW_PLAYING_TEXT_CHANGED is ignored.
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// Applied only for player type 2, when the broadcast item matches the playlist's
				// current item and that current index is the shown track.
				if ((playerType == 2) && (playlist != null) && (item != null) &&
						(playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem())) {
					PlaybackState state = PlaybackState.valueOf(stateName);
					setPlayingView(state == PlaybackState.Playing);

					// set status ...
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();

						String filename = getCurrentFile();
						CacheStatus cacheStatus = getCacheStatusOr(filename, CacheStatus.PLAYING);
						showStatus(cacheStatus);
					}
					else if (state == PlaybackState.Paused) {
						stopBlinking();
						showStatus(CacheStatus.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();

						String filename = getCurrentFile();
						CacheStatus cacheStatus = getCacheStatusOr(filename, CacheStatus.STOPPED);
						showStatus(cacheStatus);
					}
					else if (state == PlaybackState.Preparing) {
						startBlinking();

						// Show buffering message ...
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								if (track.isDownloadable() &&
										((cacheService == null) ||
										!cacheService.isCached(track.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Only a change to Playing refreshes the go-to-current item.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else {
					// Any state broadcast for another player type, item or track puts the view in
					// its idle form: position 0, play button, steady time.
					resetProgress();
					setPlayingView(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				// Live positions for the shown file move the seek bar and are stored as its
				// progress, so the saved resume point tracks playback.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					
					SeekBar seek = getSeekBar();
					if (seek != null) {
						seek.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(filename, position);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not used
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Follows the player to its new track while it plays this playlist; broadcasts
				// naming the track already shown are ignored.
				if (isPlayingThisPlaylist() && track != trackIndex) {
					loadTrack(track);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// A player error is shown only while the player is bound.
				if (audioService != null) {
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

}
