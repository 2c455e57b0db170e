/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting for it through two bound services, an audio player and an audio cache. The
 * playlist is either built at once from resource arrays or loaded and expanded in the background
 * by a playlist manager service. That service's results, like the player's and the cache's state
 * changes, arrive as local broadcasts handled by inner receivers that replace the shared playlist
 * field and refresh the adapter. onStart binds the services and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so code that needs a service checks for a null
 * reference first. Track info is fetched by background tasks behind a progress dialog, and a
 * background cache-sync task brings cache entries in line with the files on disk and the player
 * state.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Acts as the adapter's item click, context menu and cache listener, so row taps and long presses
 * come back to onItemClick and onCreateItemContextMenu here.
 */
public class Podcast24830 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Static, so it holds for every instance; when false the two download entries are left out of
	 * the item context menu, while cancel, stream and playback entries are still offered.
	 */
	private static boolean cacheMenuEnabled = true;
	/**
	 * Static ad gate asked by shouldShowAds with the placement name "none".
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
	/**
	 * Contents of the track info dialog, filled by fillTrackInfo and written to and read back from
	 * the saved instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; it is set back to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose track info is being fetched while the progress dialog (id 3) is up;
	 * onPrepareDialog reads it to pick a task, and it is saved as GettingTrackInfo so that a
	 * recreated activity loads its playlist with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running track info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared by isNewMetadata with a live stream's uri; when they are equal no download task
	 * starts and empty info is shown instead.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the track info dialog (id 2) should be showing; its OK and cancel listeners clear
	 * it, and onCreate uses it to choose max age 0 for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text put in the track title view, restored from the saved state in onCreate.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Latest cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot cacheState;
	/**
	 * When set and no explicit autoplay track is pending, the first track plays once both the
	 * service and the playlist are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the track lists come from resources that the playlist manager must expand; it gates
	 * background loading, saving on stop and reloading on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	/**
	 * Records a refresh animation asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean progressRunning;
	/**
	 * Set when a non-configuration instance is handed over and cleared again in onPause.
	 */
	private boolean retained;
	private MenuItem refreshMenuItem;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Last position reported through onPositionChanged other than -1.
	 */
	private int lastAudioPosition;
	/**
	 * Index passed to AppUtils.getAppName by the two share fallbacks; it starts at -1.
	 */
	int selectedIndex;
	/**
	 * Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the track index it is
	 * for, kept across the permission dialogs and the settings screen; -1 means none.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayMode playerType;
	/**
	 * One reused toast, so repeat-mode messages replace each other instead of queueing.
	 */
	private Toast toast;
	private int unsetFlagX;
	private int unsetFlagY;
	private AudioService audioService;
	/**
	 * serviceBinding marks a bind call in flight, so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound, serviceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Switches for the context menu's ringtone, notification, alarm and share actions and for the
	 * share action in the app bar.
	 */
	private boolean ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled, showShareAction;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Visibility the blink timer applies to the current-time view on its next run.
	 */
	private boolean titleBlinkVisible;
	private AudioCacheService audioCacheService;
	/**
	 * Same bound and in-flight pair as for the audio service, here for the cache service.
	 */
	private boolean audioCacheBound, audioCacheBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the activity;
	 * track info results reach the UI through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int rotation;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none, and it goes back to -1 once
	 * used.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkTimer titleBlinkTask;
	private Runnable progressRunnable;
	/**
	 * Sets the defaults and builds the service connections and runnables, which reach the
	 * activity's fields through Podcast24830.this.
	 */
	public Podcast24830() {
		super();
		handler = new Handler();
		rotation = -1;
		selectedIndex = -1;
		toast = null;
		playerType = PlayMode.STREAM;
		unsetFlagX = -536870913;
		unsetFlagY = -536870913;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		showShareAction = true;
		titleBlinkVisible = false;
		autoPlayTrack = -1;
		audioServiceConnection = new ServiceConnection() {
			// Runs on bind: stores the service, reconciles the two playlists, starts a cache sync
			// and then performs any pending autoplay.
			@Override
			public void onServiceConnected(final ComponentName className, final IBinder service) {
				// The binder hands out the service through serviceRef; the cast expects an
				// AudioService behind it.
				final ServiceBinder audioServiceBinder = (ServiceBinder) service;
				Podcast24830.this.audioService = (AudioService) audioServiceBinder.serviceRef.get();
				Podcast24830.this.serviceBound = true;
				// Three cases: the service has no playlist, so it takes this one; it holds the
				// same playlist, so this activity adopts the service's copy; or it holds another
				// playlist, which is left playing untouched.
				if (Podcast24830.this.playlist != null && Podcast24830.this.audioService != null) {
					final Playlist audioPlaylist = Podcast24830.this.audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.size() == 0) {
						Podcast24830.this.audioService.setPlaylist(Podcast24830.this.playlist);
						Podcast24830.this.audioService.playerType = 2;
						Podcast24830.this.audioService.setActive(Podcast24830.isCachingSupported());
					} else if (Podcast24830.this.playlist.isSamePlaylist(audioPlaylist)) {
						// Adopting the service's instance lets the list show the service's current
						// index and playback state, and the adapter is switched to that same
						// instance.
						Podcast24830.this.playlist = audioPlaylist;
						Podcast24830.this.audioService.playerType = 2;
						Podcast24830.this.audioService.setActive(Podcast24830.isCachingSupported());
						final PlaylistAdapter adapter = (PlaylistAdapter) Podcast24830.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
					// Status reconciliation needs both the playlist and the service, which are now
					// present.
					Podcast24830.this.startCacheSync();
					// An explicit track from the intent wins over the generic autoplay of track 0,
					// and both flags are cleared so the play runs once; with no playlist yet,
					// refreshList does this later.
					if (Podcast24830.this.autoPlayTrack >= 0) {
						Podcast24830.this.playTrack(Podcast24830.this.autoPlayTrack);
						Podcast24830.this.autoPlayTrack = -1;
						Podcast24830.this.autoPlayPending = false;
					} else if (Podcast24830.this.autoPlayPending) {
						Podcast24830.this.playTrack(0);
						Podcast24830.this.autoPlayPending = false;
					}
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
				// go-to-current-track item.
				Podcast24830.this.supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy
				// sets it to null.
				Podcast24830.this.serviceBound = false;
			}
		};
		cacheServiceConnection = new ServiceConnection() {
			// Runs on bind: stores the cache service, selects and merges its cache files, and
			// hands it to the adapter before starting a cache sync.
			@Override
			public void onServiceConnected(final ComponentName className, final IBinder service) {
				final ServiceBinder cacheServiceBinder = (ServiceBinder) service;
				Podcast24830.this.audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
				Podcast24830.this.audioCacheBound = true;
				// Selects the store named audio_cache.dat before loading and merging
				// Podcast24830_cache.dat; onStart repeats this same pair when the service is
				// already bound.
				Podcast24830.this.audioCacheService.selectCache("audio_cache.dat");
				Podcast24830.this.audioCacheService.loadAndMerge("Podcast24830_cache.dat");
				// When the player is already on this playlist it is marked active again.
				if (Podcast24830.this.audioService != null && Podcast24830.this.playlist != null && Podcast24830.this.playlist.isSamePlaylist(Podcast24830.this.audioService.getPlaylist())) {
					Podcast24830.this.audioService.setActive(true);
				}
				// The adapter gets the cache so rows can show download and progress state.
				final PlaylistAdapter adapter = (PlaylistAdapter) Podcast24830.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCache(Podcast24830.this.audioCacheService);
				}
				Podcast24830.this.startCacheSync();
			}

			@Override
			public void onServiceDisconnected(final ComponentName componentName) {
				// Drops the cache snapshot and detaches the cache from the adapter so no row keeps
				// reading the lost service.
				Podcast24830.this.audioCacheBound = false;
				Podcast24830.this.cacheState = null;
				final PlaylistAdapter adapter = (PlaylistAdapter) Podcast24830.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCache(null);
				}
			}
		};
		// Each run flips the current-time view between visible and invisible; with the flag
		// starting false, the first run hides it.
		titleBlinkTask = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (Podcast24830.this.timeCurrentView != null) {
					Podcast24830.this.timeCurrentView.setVisibility(Podcast24830.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					Podcast24830.this.titleBlinkVisible = !Podcast24830.this.titleBlinkVisible;
				}
			}
		});
		// Keeps the seek bar and elapsed time in step with the player while it plays; it stops by
		// itself when the service or the seek bar is gone.
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (Podcast24830.this.audioService != null) {
					if (Podcast24830.this.seekBar != null) {
						final int pos = Podcast24830.this.audioService.getPosition();
						// A position of -1 means the player has none, so the label shows 0:00.
						if (pos != -1) {
							Podcast24830.this.seekBar.setProgress(pos);
							Podcast24830.this.setCurrentTimeText(Podcast24830.formatTime(pos));
						} else {
							Podcast24830.this.seekBar.setProgress(pos);
							Podcast24830.this.setCurrentTimeText("0:00");
						}
						// Reposts itself every 1000 ms only while playing, so a pause or stop ends
						// the loop until something posts it again.
						if (Podcast24830.this.audioService.isPlaying()) {
							Podcast24830.this.seekBar.postDelayed(Podcast24830.this.progressRunnable, 1000L);
						}
						return;
					}
				}
			}
		};
	}
	/**
	 * Opens the episode screen for the tapped row behind an interstitial; only the index travels
	 * in the intent, while the playlist itself is handed over through
	 * Podcast24830_PlaylistManager.setCurrentPlaylist.
	 */
	@Override
	public void onItemClick(final int selectedIndex) {
		if (selectedIndex < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast24830_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", selectedIndex);
		Podcast24830_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Stores the reported value unless it is -1.
	 */
	@Override
	protected void onPositionChanged(final int volume, final int max) {
		if (volume != -1) {
			lastAudioPosition = volume;
		}
	}

	/**
	 * Builds a row's context menu: the group id names the action and the item id carries the row
	 * index, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int selectedIndex) {
		if (playlist == null || !playlist.isValidIndex(selectedIndex)) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(selectedIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without a bound cache service only the share entry can be added.
		if (audioCacheService != null) {
			// The row counts as current only when the player holds this same playlist and the
			// playlist's cursor is on this row.
			final boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(selectedIndex);
			// Remote items with no local copy get the download and stream choices and take their
			// playback state from the service; local or cached items use the branch below.
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri)) {
				if (Podcast24830.cacheMenuEnabled) {
					final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(audioItem.uri);
					// Download is offered only when the item is not already queued, downloading,
					// downloaded or playing.
					final boolean canCache = cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
					if (canCache) {
						// Download and play is also withheld while the item is streaming; plain
						// download stays available.
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, selectedIndex, 0, R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered only while a download is running.
				if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(13, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				final CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				final boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(14, selectedIndex, 0, R.string.audio_context_menu_stream);
				}
				// Pause and stop need the service to be on this very track.
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, selectedIndex, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, selectedIndex, 0, R.string.audio_context_menu_stop);
					// Rewind appears only once playback has moved past position 0.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, selectedIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					// For a row that is not current, rewind appears when the cache holds saved
					// progress above 0, so it resets that bookmark.
					menu.add(18, selectedIndex, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// Local and cached items read the state stored on the playlist rather than asking
				// the service.
				final AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is hidden only while this row is current and playing.
				if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, selectedIndex, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					// Pause covers Preparing as well as Playing.
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, selectedIndex, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, selectedIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, selectedIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, selectedIndex, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only when a downloaded file exists for the item.
				if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
					menu.add(19, selectedIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added whether or not the cache service is bound.
		if (shareEnabled) {
			menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean isHomeActivity() {
		return false;
	}

	@Override
	public String[] getActivityClasses() {
		// List of activity classes read from the activity_000_classes string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitle() {
		return this.getString(R.string.Podcast24830_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		// Ads show only when the shared gate allows them for placement "none".
		return Podcast24830.adHelper.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		// Loads the banner into the contentAdLayout container after the base class has set up its
		// ads.
		final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings; when the
		// right was granted the stored request is resumed, otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
					this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionItem);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons; play, pause and stop go to the service as intents, while
	 * prev and next only move the local cursor when another playlist is playing.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int viewId = v.getId();
		if (viewId == R.id.play) {
			if (this.audioService != null) {
				// The playlist is handed to the service first so the track index in the intent
				// refers to it.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				final Intent msgIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Plays from the playlist's current index, or from 0 when there is no playlist.
				msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				msgIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				this.startService(msgIntent);
				Analytics.logEvent("Podcast", "Play", "Podcast24830");
			}
		} else if (viewId == R.id.pause) {
			if (this.audioService != null) {
				final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			if (this.isPlayingThisPlaylist()) {
				final Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(prevIntent);
			} else if (this.playlist != null) {
				// The service is not playing this playlist, so only the cursor moves and the rows
				// are redrawn to show it.
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(nextIntent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
			// each step; with no playlist it starts from OFF.
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Runs the action picked in a row's context menu: the group id selects the action and the item
	 * id is the row index set in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int selectedIndex = item.getItemId();
		// -1 is not a row index, so the item is left to the base class.
		if (selectedIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: {
				// Groups 1 to 3 set a ringtone, notification or alarm sound; without the
				// write-settings right the settings screen is asked for first, and the request
				// resumes in onActivityResult.
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(1, selectedIndex);
					} else {
						this.requestWriteSettings(1, selectedIndex);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(2, selectedIndex);
					} else {
						this.requestWriteSettings(2, selectedIndex);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(3, selectedIndex);
					} else {
						this.requestWriteSettings(3, selectedIndex);
					}
				}
				break;
			}
			// Shares a text built from the selected item, falling back to the app name for
			// selectedIndex when that text is empty.
			case 4: {
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						final AudioItem selectedAudio = this.playlist.getItem(selectedIndex);
						if (selectedAudio != null) {
							String shareSubject = this.buildNowPlayingText(selectedAudio);
							if (shareSubject.length() == 0) {
								final String selectedTitle = AppUtils.getAppName(this, this.selectedIndex);
								shareSubject = this.getString(R.string.listening_to, selectedTitle);
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareSubject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			// Downloads a remote, non-live item and plays it when done; a pending intent with a
			// fresh request code carries the play request for the cache service to fire.
			case 11: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						final PendingIntent pendingIntent = Podcast24830.createPlayPendingIntent(this, this.playlist, selectedIndex, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (this.audioCacheService != null) {
								// With the cache bound it is called directly, otherwise the same
								// request is sent as a DOWNLOAD intent that also starts the
								// service.
								this.audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
							} else {
								final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(cacheIntent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24830");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only, with AUTOPLAY false; live streams and local items are skipped.
			case 12: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(audioItem.uri, false);
						} else {
							final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Cancel works only while the cache service is bound, since no intent fallback exists
			// for it.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedIndex);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Stream and play share one path; playTrack resumes from any saved cache progress.
			case 14:
			case 15: {
				this.playTrack(selectedIndex);
				Analytics.logEvent("Podcast", "Play", "Podcast24830");
				break;
			}
			// Pause and stop are sent only when the selected row is the one the service is playing
			// from this playlist.
			case 16: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex)) {
					this.audioService.playerType = 2;
					this.audioService.setActive(true);
					final Intent pauseTrackIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseTrackIntent);
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex)) {
					this.audioService.playerType = 2;
					this.audioService.setActive(true);
					final Intent stopTrackIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopTrackIntent);
				}
				break;
			}
			// Rewind seeks the player to 0 when the row is current, and in either case sets the
			// saved cache progress to 0 so a later play starts from the beginning.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean suc = false;
					final boolean selectedIsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex);
					if (selectedIsCurrent) {
						this.audioService.playerType = 2;
						this.audioService.setActive(true);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
						}
						suc = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
						suc = true;
					}
					// Rows are redrawn only when something was actually reset.
					if (suc) {
						final RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the downloaded file, directly or through a DELETE intent when the cache is
			// not bound.
			case 19: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedIndex);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(audioItem.uri);
						} else {
							final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Keeps the item for onPrepareDialog and opens the progress dialog, which starts the
			// track info task.
			case 6: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedIndex);
					if (audioItem != null) {
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			}
			// Unknown groups go to the base class; every handled group returns true below.
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, and then either builds the
	 * playlist from resources or starts a background load, unless the playlist manager is already
	 * busy.
	 */
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Podcast24830_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Set when a track info fetch was pending at save time.
		boolean foundState = false;
		if (savedState != null) {
			this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			this.lastBad7Html = savedState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				foundState = true;
			}
			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState.getString("TrackInfoDescription");
			// A missing key restores scroll offset 0.
			this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedState.getString("StatusText");
			if (this.statusText != null) {
				// Puts the restored status text back into the track title view.
				this.setStatusText(this.statusText);
			}
			// Restores the flags the options menu needs to show the refresh action and its
			// animation.
			this.progressRunning = savedState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// Tracks named in the AutoPlayTrack extra are played once the service and playlist are
			// ready.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of track 0 is off on every start, so only an explicit track from the intent
		// plays automatically.
		this.autoPlayPending = false;
		// A load already in progress would deliver its playlist through the broadcast receiver, so
		// a second one is not started.
		if (!Podcast24830_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24830_track_types, R.array.Podcast24830_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				final boolean temp = this.showingTrackInfo || foundState;
				// Max age 0 when the track info dialog was showing or a fetch was pending,
				// otherwise one day, is sent with the load request.
				final long maxAge = temp ? 0L : DateUtils.DAY_IN_MILLIS;
				this.loadPlaylist(maxAge);
			} else {
				// Resource playlists are built right away, so the list is filled in this call with
				// no broadcast round trip.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Podcast24830/podcast_playlist_407387_214224_24830";
				final Playlist.PlaylistExpander builder = playlistExpander.fromResources(this, R.array.Podcast24830_track_files, R.array.Podcast24830_track_titles, R.array.Podcast24830_track_descriptions, R.array.Podcast24830_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = this.currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830_Episode";
				this.playlist = builder.build();
				this.refreshList();
			}
		} else {
			if (savedState == null) {
				// Only a fresh start recomputes these flags; after recreation the saved values
				// stand.
				this.playlistExpandable = (this.needRefresh = Playlist.isExpandable(this, R.array.Podcast24830_track_types, R.array.Podcast24830_track_files));
			}
			// If an expansion is running, the refresh animation is shown, deferred until the menu
			// exists when needed.
			if (Podcast24830_PlaylistManager.isExpanding(this)) {
				this.showRefreshAnimation();
			}
		}
		// Stream 3 is the music stream, so the volume keys adjust playback volume on this screen.
		this.setVolumeControlStream(3);
		final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
		final WindowManager wm = (WindowManager) this.getSystemService("window");
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress dialog shown while that info is
	 * fetched; onPrepareDialog fills or starts each one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						Podcast24830.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Podcast24830.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog so the next
						// showDialog(3) rebuilds it; with no task running the dialog is only
						// dismissed.
						if (Podcast24830.this.currentTask != null) {
							Podcast24830.this.currentTask.cancel(true);
							Podcast24830.this.currentTask = null;
							Podcast24830.this.pendingItem = null;
							Podcast24830.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Inflates the menu and keeps or removes the share and refresh items according to the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Value 2 asks for the share action to appear in the app bar at all times.
		if (this.showShareAction) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			// The refresh item is kept so showRefreshAnimation and stopRefreshAnimation can expand
			// and collapse its action view.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning) {
				// An animation asked for before the menu existed is started now, and this call
				// clears progressRunning.
				this.showRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels any track info task and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; entries that open a screen set intent, started at the end, and all
	 * others set handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent = null;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (this.playlist != null && this.audioService != null) {
					final boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					final int currentTrack = this.playlist.getCurrentIndex();
					// Opens the episode screen only when the player is on this playlist and it has
					// a current track; otherwise the toast below runs.
					if (isPlayingThisPlaylist && currentTrack != -1) {
						intent = new Intent(this, Podcast24830_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast24830_PlaylistManager.setCurrentPlaylist(this.playlist);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the scroll position before a manual refresh so the rebuilt list can scroll
			// back to it.
			case R.id.refresh: {
				this.savePosition();
				this.expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24830");
				handled = true;
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			case R.id.share: {
				String shareMessage = "";
				// While the service is active the message is the now-playing text followed by the
				// item's uri, with a space between them when both are present.
				if (this.audioService != null && this.audioService.isActive()) {
					final String nowPlayingTitle = this.audioService.getNowPlayingText();
					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(this.getString(R.string.no_track))) {
						shareMessage = this.getString(R.string.listening_to, nowPlayingTitle);
					}
					final AudioItem currentAudioItem = this.audioService.getCurrentItem();
					if (currentAudioItem != null) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += currentAudioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// Without an active service the playlist's current item is used.
					shareMessage = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				// Falls back to the app name when nothing else produced text.
				if (shareMessage.length() == 0) {
					final String selectedTitle = AppUtils.getAppName(this, this.selectedIndex);
					shareMessage = this.getString(R.string.listening_to, selectedTitle);
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;
			}
			// The three repeat items set the mode without a toast and do nothing when no playlist
			// is loaded.
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.shuffle_mode_on: {
				break;
			}
		}
		if (intent != null) {
			this.startActivity(intent);
			handled = true;
		}
		// Unhandled items go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and playback cursor on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.savePosition();
		this.retained = false;
	}

	/**
	 * Fills dialog 2 from the stored fields, or for dialog 3 starts the task that fetches the
	 * pending item's info.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section below has a heading, a line and a text view, all shown when the field
			// has text and all hidden when it is null or empty.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title is replaced by the track_has_no_title string.
					titleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out its
							// content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Podcast24830.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams fetch stream info, assets read their file descriptor, and remote files
			// fetch their metadata; each result goes through showTrackInfo.
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream whose uri equals lastBad7Html gets empty info at once rather
					// than a new download.
					if (this.isNewMetadata(audioItem.uri)) {
						this.pendingItem = audioItem;
						final TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
						final Downloader task = new Downloader(callback);
						this.currentTask = task;
						task.execute(audioItem.uri);
					} else {
						// showTrackInfo clears the task and pending item and posts the UI change.
						this.showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					this.pendingItem = audioItem;
					final MetadataCallback callback = new MetadataCallback(this, audioItem);
					if (audioItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.currentTask = assetTask;
						try {
							final String fileName = audioItem.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							// The playlist folder prefixes the asset name, so folder "audio" and
							// uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens
							// "a.mp3".
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(this.getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened the fetch is abandoned and the
							// dialog still shows, with empty info.
							this.currentTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new ShowTrackRunnable(this, audioItem));
							}
						}
					} else {
						// Any other item is fetched from its uri by a RemoteInfoTask.
						final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						this.currentTask = remoteTask;
						remoteTask.execute(audioItem.uri);
					}
				}
			} else if (this.handler != null) {
				// Without a pending item, as after a cancel, the progress dialog is simply
				// removed.
				final TrackInfoFailureRunnable onFailureRunnable = new TrackInfoFailureRunnable(this);
				this.handler.post(onFailureRunnable);
			}
		}
	}

	/**
	 * Shows go-to-current-track only while the player holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem goToTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (goToTrackMenuItem != null) {
			boolean visible = false;
			if (this.playlist != null && this.audioService != null) {
				final boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				final int currentTrack = this.playlist.getCurrentIndex();
				visible = (playingThisPlaylist && currentTrack != -1);
			}
			goToTrackMenuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission; a grant (result 0) sets the sound,
	 * and the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
		switch (requestCode) {
			case 1: {
				if (results.length > 0 && results[0] == 0) {
					this.setAsSound(this.pendingPermissionItem, 1);
				}
				break;
			}
			case 2: {
				if (results.length > 0 && results[0] == 0) {
					this.setAsSound(this.pendingPermissionItem, 2);
				}
				break;
			}
			case 3: {
				if (results.length > 0 && results[0] == 0) {
					// Request 3 maps to sound type 4, the alarm, matching soundTypeName.
					this.setAsSound(this.pendingPermissionItem, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
			}
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * On return to the screen an expandable playlist is expanded again or reloaded with a one-day
	 * max age, depending on the status the manager recorded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.reset();
			final PlaylistStatus playlistStatus = Podcast24830_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is handing state across.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields, the pending fetch and the refresh flags that onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		// Only a pending fetch is saved, so a null key tells onCreate none was in progress.
		if (this.pendingItem != null) {
			state.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		state.putString("LastBad7Html", this.lastBad7Html);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		state.putBoolean("NeedRefreshAction", this.needRefresh);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services and registers the four local receivers; onStop undoes each step, so
	 * every start sets them up again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayMode(this);
		// The start intent doubles as the bind intent; BIND_AUTO_CREATE creates the service if it
		// is not running.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent serviceStartIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			serviceStartIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			this.bindService(serviceStartIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.audioCacheBound && !this.audioCacheBinding) {
			this.audioCacheBinding = true;
			final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			this.startService(cacheIntent);
			this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.audioCacheBound && this.audioCacheService != null) {
			// Already bound, so only the cache files are reselected and merged again.
			this.audioCacheService.selectCache("audio_cache.dat");
			this.audioCacheService.loadAndMerge("Podcast24830_cache.dat");
		}
		// Each receiver is registered only when its field is null; onStop resets the fields so the
		// next start registers again.
		if (this.audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
			}
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist, stops the cache sync, unbinds both services and unregisters every
	 * receiver registered in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if (this.playlistExpandable && !Podcast24830_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// The adapter drops the cache before the cache service goes away.
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		// The cache save is requested before unbinding, while audioCacheService still holds the
		// bound reference.
		AudioCacheService.requestSaveCache(this, this.audioCacheService);
		if (this.audioCacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.audioCacheBound = false;
			this.audioCacheBinding = false;
			this.audioCacheService = null;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Views are cleared so the next use looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Collapses the refresh action view and clears any deferred animation request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRunning = false;
	}

	/**
	 * The manager reads the playlist from its static slot and writes it to
	 * Podcast24830_playlist.json.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.action.SAVE", null, this, Podcast24830_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24830_playlist.json");
		Podcast24830_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Wraps the play intent in a service PendingIntent with the caller's request code; distinct
	 * codes stop equal intents from sharing one PendingIntent.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String trackTitle, final int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds the PLAY intent for the audio service with the track, the playlist id and a nested
	 * PendingIntent that runs the manager's load of Podcast24830_playlist.json.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String trackTitle) {
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24830_PlaylistManager.getActionPrefix());
		// The title extra is added only when it is non-empty.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
		}
		final Intent loadIntent = Podcast24830_PlaylistManager.createLoadIntent(context, "Podcast24830_playlist.json");
		final PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Builds the share text: title, then album, artist and formatted date in parentheses, then the
	 * uri; for title "Grace", album "Series" and uri "u" it yields "Grace (Series) u", wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			final String uiTitle = audioItem.title;
			if (uiTitle != null && uiTitle.length() > 0) {
				String mediaText = uiTitle;
				final String mediaAlbum = audioItem.album;
				final String mediaArtist = audioItem.artist;
				final String mediaYear = audioItem.date;
				final boolean hasAlbum = mediaAlbum != null && mediaAlbum.length() > 0;
				final boolean hasArtist = mediaArtist != null && mediaArtist.length() > 0;
				final boolean hasYear = mediaYear != null && mediaYear.length() > 0;
				// Parentheses appear only when at least one of album, artist or date is present,
				// and the parts are joined with ", ".
				if (hasAlbum || hasArtist || hasYear) {
					mediaText += " (";
					if (hasAlbum) {
						mediaText += mediaAlbum;
						if (hasArtist) {
							mediaText = mediaText + ", " + mediaArtist;
						}
						if (hasYear) {
							// The date string is parsed and shown as an abbreviated date.
							final Date yearDate = DateParser.parse(mediaYear);
							mediaText = mediaText + ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						mediaText += mediaArtist;
						if (hasYear) {
							final Date yearDate = DateParser.parse(mediaYear);
							mediaText = mediaText + ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						final Date yearDate = DateParser.parse(mediaYear);
						mediaText += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					mediaText += ")";
				}
				if (mediaText.length() > 0) {
					mediaText += " ";
				}
				mediaText += audioItem.uri;
				nowPlayingText = mediaText;
			} else {
				// Without a title only the uri is used; with neither, an empty text goes into the
				// listening_to string.
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Asks the manager to load Podcast24830_playlist.json no older than maxAgeMillis; the result
	 * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.action.LOAD", null, this, Podcast24830_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24830_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value (-1 positive, -2
	 * negative).
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
		dialog.show();
	}

	/**
	 * Clears the fetch state at once, then on the handler swaps the progress dialog for the info
	 * dialog filled from the item and the stream info.
	 */
	private void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 streamInfo) {
		this.currentTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast24830.this.removeDialog(3);
					Podcast24830.this.fillTrackInfo(pendingItem, streamInfo);
					Podcast24830.this.trackInfoScrollY = 0;
					Podcast24830.this.showingTrackInfo = true;
					Podcast24830.this.showDialog(2);
					Podcast24830.this.isNewMetadata(pendingItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the dialog fields: with stream info the title gains the song title and the stream
	 * section lists status, listeners and bitrate; without it only title and description are set.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final TrackInfo2 streamInfo) {
		String info;
		// Compared by reference with TrackInfo2.empty(), which the callers here pass when there is
		// no stream info.
		if (streamInfo != null && streamInfo != TrackInfo2.empty()) {
			final String nl = System.getProperty("line.separator");
			// For item title "T" and song title "S" the title becomes "T", a blank line and "S";
			// an empty song title leaves "T".
			this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + nl + nl + streamInfo.getSongTitle() : audioItem.title;
			info = new StringBuilder()
					.append(this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
					.append(this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(nl)
					.append(this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(nl)
					.append(this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(nl)
					.append(this.getString(R.string.metadata_bitrate, streamInfo.bitrate)).toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			info = "";
		}
		this.trackInfoShoutcast = info;
		// Artist, album and year are set to empty strings, so onPrepareDialog hides those
		// sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores it under REPEAT_MODE, and
	 * shows toastText when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		// Stored in a shared preferences file named after SoundBoardActivity rather than in this
		// activity's own preferences.
		final SharedPreferences prefs = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
			// The toast is created once and reused, so a quick second tap replaces the first
			// message.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastText);
				this.toast.show();
			}
		}
	}

	/**
	 * False for a null uri or one equal to lastBad7Html, true otherwise.
	 */
	private boolean isNewMetadata(final String mediaUrl) {
		boolean isNew = true;
		if (mediaUrl == null || mediaUrl.equals(this.lastBad7Html)) {
			isNew = false;
		}
		return isNew;
	}

	/**
	 * True only with a bound cache service, a non-empty file name and a file present at the
	 * service's path for it.
	 */
	private boolean cachedFileExists(final String fileName) {
		AudioCacheService service = this.audioCacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}

	private static String formatTime(final int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Stores the text for saving and looks the title view up lazily, since onStop and playTrack
	 * set it to null.
	 */
	private void setStatusText(final String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	// Points the audio service at the given playlist, carrying over its current track and state.
	private void syncServicePlaylist(final Playlist playlist) {
		// Does nothing until both the service and the new playlist exist.
		if (this.audioService != null && playlist != null) {
			final Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist matches the current one, the index search is skipped
				// and only state and the playlist handover follow.
				if (!audioServicePlaylist.matches(this.playlist)) {
					// A different playlist on the service is left playing, and this one is not
					// handed over.
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept when the same item sits there in the new list;
					// otherwise the item is looked up by identity, then by uri, and stays unset if
					// neither finds it.
					int indexToPlay = audioServicePlaylist.getCurrentIndex();
					if (indexToPlay == -1 || !AudioItem.areSame(playlist.getItem(indexToPlay), this.audioService.getCurrentItem())) {
						final AudioItem currentTrack = this.audioService.getCurrentItem();
						if (currentTrack != null) {
							indexToPlay = playlist.indexOf(currentTrack);
							if (indexToPlay == -1) {
								indexToPlay = playlist.indexOfUri(currentTrack.uri);
							}
						} else {
							indexToPlay = -1;
						}
					}
					// An index of -1 or one past the end leaves the cursor unchanged.
					if (playlist.isValidIndex(indexToPlay)) {
						playlist.setCurrentIndex(indexToPlay);
					}
				}
				// The playback state is copied so list rows show the service's real state.
				playlist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Sets a sound when storage writing is already allowed, otherwise asks for the permission and
	 * finishes in onRequestPermissionsResult under the same request code.
	 */
	private void requestRingtonePermission(final int request, final int selectedIndex) {
		this.pendingPermissionRequest = request;
		this.pendingPermissionItem = selectedIndex;
		// A result other than 0 means the permission is not granted.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			final boolean canShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			// When a rationale is due, a confirm dialog explains first and only OK sends the
			// request.
			if (canShowRequest) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							// The negative button (-2), any other button and cancelling all drop
							// the pending request.
							case -2: {
								Podcast24830.this.pendingPermissionRequest = -1;
								Podcast24830.this.pendingPermissionItem = -1;
								break;
							}
							// The positive button (-1) asks for the permission, using the stored
							// request as the request code.
							case -1: {
								ActivityCompat.requestPermissions(Podcast24830.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast24830.this.pendingPermissionRequest);
								break;
							}
							default: {
								Podcast24830.this.pendingPermissionRequest = -1;
								Podcast24830.this.pendingPermissionItem = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Podcast24830.this.pendingPermissionRequest = -1;
						Podcast24830.this.pendingPermissionItem = -1;
					}
				});
			} else {
				// No rationale needed, so the request goes out directly.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			}
			return;
		}
		// The permission is present; the request maps to a sound type, with alarm becoming 4, and
		// the pending state is cleared below.
		switch (request) {
			case 1: {
				this.setAsSound(selectedIndex, 1);
				break;
			}
			case 2: {
				this.setAsSound(selectedIndex, 2);
				break;
			}
			case 3: {
				this.setAsSound(selectedIndex, 4);
				break;
			}
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * Explains the need for the write-settings right, then opens the system settings page for this
	 * package; the answer comes back to onActivityResult under code 50.
	 */
	private void requestWriteSettings(final int request, final int selectedIndex) {
		this.pendingPermissionRequest = request;
		this.pendingPermissionItem = selectedIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case -2: {
						Podcast24830.this.pendingPermissionRequest = -1;
						Podcast24830.this.pendingPermissionItem = -1;
						break;
					}
					case -1: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						Podcast24830.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Podcast24830.this.pendingPermissionRequest = -1;
						Podcast24830.this.pendingPermissionItem = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				Podcast24830.this.pendingPermissionRequest = -1;
				Podcast24830.this.pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Checks storage, playlist and item and then asks SetRingtoneService to set the track as the
	 * sound type given (1, 2 or 4), toasting the reason when it cannot.
	 */
	private void setAsSound(final int selectedIndex, final int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem track = null;
				if (this.playlist.isValidIndex(selectedIndex)) {
					track = this.playlist.getItem(selectedIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == 1) {
						// Only the ringtone type (1) is refused on devices without telephony;
						// notification and alarm sounds are still set.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the sound type.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the cursor to index, hands the playlist to the service and starts playback there,
	 * resuming from the cache's saved progress when there is one.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// The item comes from the adapter, so without an adapter or a service nothing plays.
		final AudioItem audioItem = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (this.audioCacheService != null) {
				final int seekTo = this.audioCacheService.getProgress(audioItem.uri);
				// Progress 0 or more is passed as SEEK_TO; a negative value starts the track
				// normally.
				if (seekTo >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				}
			}
			this.startService(intent);
			// The title view is looked up again on the next status update.
			this.trackTitleView = null;
			// Binding with the play intent brings onServiceConnected once the service is up.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String soundTypeName(final int type) {
		int typeId = 0;
		switch (type) {
			case 1: {
				typeId = R.string.ringtone;
				break;
			}
			case 2: {
				typeId = R.string.notification_sound;
				break;
			}
			case 4: {
				typeId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return this.getString(typeId);
	}

	/**
	 * Looks the time view up lazily, like setStatusText.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Constant true, passed to setActive when the service takes this playlist.
	 */
	private static boolean isCachingSupported() {
		return true;
	}

	/**
	 * Repeat mode given to every playlist the manager delivers.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Starts a new reconciliation task on each call; onStop cancels only the one stored here.
	 */
	private void startCacheSync() {
		this.cacheSyncTask = new CacheSyncTask();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
			playing = true;
		}
		return playing;
	}

	/**
	 * Before API 23 the right is assumed; from 23 the system is asked.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Phone type 0 means the device has no telephony; with no TelephonyManager, telephony is
	 * assumed.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * True only when external storage reports the mounted state.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return "mounted".equals(state);
	}

	/**
	 * Asks the manager to expand the resource track lists into a playlist and save it; the result
	 * returns as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast24830_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24830/podcast_playlist_407387_214224_24830";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = this.currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830_Episode";
		// The seed playlist uses the same path, source, modes and item class as the resource build
		// in onCreate, but without the resource tracks.
		Podcast24830_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24830_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24830_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24830_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24830_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24830_playlist.json");
		// Saving after expansion is why the EXPANDED handler does not call savePlaylist.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAnimation();
	}

	/**
	 * With the refresh item present the animation starts now; without it progressRunning records
	 * the request for onCreateOptionsMenu.
	 */
	private void showRefreshAnimation() {
		boolean handled = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			handled = false;
		}
		this.progressRunning = handled;
	}

	/**
	 * Creates the adapter once and afterwards only swaps in the new playlist and cache, then
	 * restores the scroll position and runs any pending autoplay.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast24830);
			this.recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
				if (this.audioCacheService != null) {
					adapter.setCache(this.audioCacheService);
				}
			}
		}
		this.restoreScrollPosition();
		if (this.playlist != null && this.audioService != null) {
			// The explicit track plays only when the player is stopped, or paused on another
			// playlist, and is cleared even when it does not play.
			if (this.autoPlayTrack >= 0) {
				final boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a pending autoplay the flag is left as it is.
				if (!this.autoPlayPending) {
					return;
				}
				final boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Starts at SEQUENTIAL; the fallbacks below run only when mode is null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row index that savePosition stored under listIndex, or to row 0.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int scrollTo = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(scrollTo);
			}
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's playback state and current
	 * track.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int scrollTo = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with a row taller than the screen, so 0 is
			// stored instead.
			if (scrollTo == -1) {
				scrollTo = 0;
			}
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollTo);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs off the main thread over the shared playlist and cache fields and returns whether
		 * any cache entry changed.
		 */
		@Override
		protected Object doInBackground(final Object[] params) {
			AudioCacheService cacheService = Podcast24830.this.audioCacheService;
			final Playlist currentPlaylist = Podcast24830.this.playlist;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				// Without usable external storage every available entry is marked unavailable,
				// because the file check below is skipped.
				final boolean manageCache = StorageUtils.isExternalStorageAvailable();
				final boolean resumeQueued = StorageUtils.isDownloadAllowed();
				if (Podcast24830.this.audioService != null) {
					final boolean isCurrentPlaylist = Podcast24830.this.playlist.isSamePlaylist(Podcast24830.this.audioService.getPlaylist());
					// When the player is on another playlist, AudioItem.empty() stands in, so no
					// row is treated as current.
					final AudioItem currentAudioItem = isCurrentPlaylist ? Podcast24830.this.audioService.getCurrentItem() : AudioItem.empty();
					final int size = Podcast24830.this.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						final AudioItem audioItem = Podcast24830.this.playlist.getItem(i);
						if (audioItem != null) {
							final String mediaUrl = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							if (cacheService.isCached(mediaUrl)) {
								final CacheItem cacheItem = cacheService.getItem(mediaUrl);
								// An entry marked available whose file is missing becomes
								// unavailable; for example, a deleted download flips to false and
								// the list is redrawn.
								if (cacheItem.available) {
									if (!(manageCache && Podcast24830.this.cachedFileExists(cacheItem.fileName))) {
										cacheService.setAvailable(mediaUrl, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// A downloaded entry not yet marked available becomes
									// available if its file exists, or goes back to NONE if not.
									if (manageCache && Podcast24830.this.cachedFileExists(cacheItem.fileName)) {
										cacheService.setAvailable(mediaUrl, true);
									} else {
										cacheService.setStatus(mediaUrl, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads restart when downloads are allowed, for remote
								// non-live items only; this alone does not set changed.
								if (resumeQueued && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.startDownload(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									// PLAYING or STREAMING left on an item the player is not on
									// becomes STOPPED.
									cacheService.setStatus(mediaUrl, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item then takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (Podcast24830.this.audioService.isPlaying()) {
									AudioCacheService audioCacheService;
									CacheItem.CacheStatus newStatus;
									if (Podcast24830.this.audioService.isStreaming()) {
										audioCacheService = cacheService;
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										audioCacheService = cacheService;
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
									audioCacheService.setStatus(mediaUrl, newStatus);
									changed = true;
								} else if (Podcast24830.this.audioService.isPaused()) {
									cacheService.setStatus(mediaUrl, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player only file availability is reconciled; the continue
					// statements skip entries needing no change.
					final int itemCount = Podcast24830.this.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
						final AudioItem audioItem = Podcast24830.this.playlist.getItem(i);
						if (audioItem != null) {
							final String mediaUrl = audioItem.uri;
							if (cacheService.isCached(mediaUrl)) {
								final CacheItem cacheItem = cacheService.getItem(mediaUrl);
								if (cacheItem.available) {
									if (manageCache && Podcast24830.this.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setAvailable(mediaUrl, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (manageCache && Podcast24830.this.cachedFileExists(cacheItem.fileName)) {
										cacheService.setAvailable(mediaUrl, true);
									} else {
										cacheService.setStatus(mediaUrl, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Returned as a Boolean so onPostExecute can decide whether to redraw.
			return changed;
		}
		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && Podcast24830.this.recyclerView != null) {
				final RecyclerView.Adapter adapter = Podcast24830.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * Passes stream info to showTrackInfo through a weak reference, so a running task does not
	 * keep a finished activity reachable.
	 */
	static class TrackInfoCallback implements TrackInfoTask.Listener {
		private final WeakReference<Podcast24830> activityReference;
		private final AudioItem audioItem;
		TrackInfoCallback(final Podcast24830 activity, final AudioItem audioItem) {
			super();
			this.activityReference = new WeakReference<Podcast24830>(activity);
			this.audioItem = audioItem;
		}
		@Override
		public void onTrackInfo(final TrackInfo2 trackInfo) {
			final Podcast24830 activity = this.activityReference.get();
			if (activity != null) {
				activity.showTrackInfo(this.audioItem, trackInfo);
			}
		}
	}
	/**
	 * Used for file metadata; it shows the dialog with empty stream info, so only the item's own
	 * title and description appear.
	 */
	static class MetadataCallback implements TrackInfoTask.Listener {
		private final WeakReference<Podcast24830> activityReference;
		private final AudioItem audioItem;
		MetadataCallback(final Podcast24830 activity, final AudioItem audioItem) {
			super();
			this.activityReference = new WeakReference<Podcast24830>(activity);
			this.audioItem = audioItem;
		}
		@Override
		public void onTrackInfo(final TrackInfo2 trackInfo) {
			final Podcast24830 activity = this.activityReference.get();
			if (activity != null) {
				activity.showTrackInfo(this.audioItem, TrackInfo2.empty());
			}
		}
	}
	/**
	 * Posted when an asset cannot be opened, so the dialog still appears with the item's own
	 * fields.
	 */
	static class ShowTrackRunnable implements Runnable {
		private final WeakReference<Podcast24830> activityReference;
		private final AudioItem audioItem;
		ShowTrackRunnable(final Podcast24830 activity, final AudioItem audioItem) {
			super();
			this.activityReference = new WeakReference<Podcast24830>(activity);
			this.audioItem = audioItem;
		}
		@Override
		public void run() {
			final Podcast24830 activity = this.activityReference.get();
			if (activity != null) {
				activity.showTrackInfo(this.audioItem, TrackInfo2.empty());
			}
		}
	}
	/**
	 * Removes the progress dialog when no item was pending.
	 */
	static class TrackInfoFailureRunnable implements Runnable {
		private final WeakReference<Podcast24830> activityReference;
		TrackInfoFailureRunnable(final Podcast24830 activity) {
			super();
			this.activityReference = new WeakReference<Podcast24830>(activity);
		}
		@Override
		public void run() {
			final Podcast24830 activity = this.activityReference.get();
			if (activity != null) {
				activity.removeDialog(3);
			}
		}
	}
	/**
	 * Handles player broadcasts, ignoring all of them unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Podcast24830.this.isPlayingThisPlaylist()) {
				return;
			}
			// A state change only redraws the rows; the state and player type extras are read but
			// not applied here.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				final String newState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = Podcast24830.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and time label when the seek bar exists.
				if (Podcast24830.this.seekBar != null) {
					final int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					Podcast24830.this.seekBar.setProgress(progress);
					Podcast24830.this.setCurrentTimeText(Podcast24830.formatTime(progress));
					return;
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// An error broadcast puts its message in the status line.
				final String toastText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (toastText != null) {
					Podcast24830.this.setStatusText(toastText);
				}
			}
		}
	}
	/**
	 * Receives the playlist manager's results and swaps the delivered playlist into the screen and
	 * the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist counts as playing it.
				final boolean playlistPlaying = Podcast24830.this.audioService != null && (Podcast24830.this.audioService.getPlaylist() == null || Podcast24830.this.audioService.getPlaylist().isSamePlaylist(Podcast24830.this.playlist));
				final Playlist.RepeatMode repeatMode = Podcast24830.defaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Podcast24830.this.currentShuffleMode();
				final Playlist playlist = Podcast24830_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// The delivered playlist replaces this screen's one and gets the default
					// repeat and current shuffle mode.
					Podcast24830.this.playlist = playlist;
					Podcast24830.this.playlist.repeatMode = repeatMode;
					Podcast24830.this.playlist.shuffleMode = shuffleMode;
					// The cursor is synced to the player before the rows are refreshed, so the
					// list shows the right current track.
					Podcast24830.this.syncServicePlaylist(Podcast24830.this.playlist);
					Podcast24830.this.refreshList();
					// A loaded playlist is written back to storage.
					Podcast24830.this.savePlaylist();
					if (playlistPlaying) {
						Podcast24830.this.audioService.setPlaylist(Podcast24830.this.playlist);
						Podcast24830.this.audioService.playerType = 2;
					}
					Podcast24830.this.supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so one is built by expanding the resources.
				Podcast24830.this.expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playlistPlaying = Podcast24830.this.audioService != null && (Podcast24830.this.audioService.getPlaylist() == null || Podcast24830.this.audioService.getPlaylist().isSamePlaylist(Podcast24830.this.playlist));
				final Playlist.RepeatMode repeatMode = Podcast24830.defaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Podcast24830.this.currentShuffleMode();
				final Playlist playlist = Podcast24830_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast24830.this.playlist = playlist;
					Podcast24830.this.playlist.repeatMode = repeatMode;
					Podcast24830.this.playlist.shuffleMode = shuffleMode;
					Podcast24830.this.syncServicePlaylist(Podcast24830.this.playlist);
					Podcast24830.this.refreshList();
					if (playlistPlaying) {
						Podcast24830.this.audioService.setPlaylist(Podcast24830.this.playlist);
						Podcast24830.this.audioService.playerType = 2;
					}
					Podcast24830.this.supportInvalidateOptionsMenu();
				}
				// The refresh animation ends whether or not a playlist came back.
				Podcast24830.this.stopRefreshAnimation();
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must name a PlaylistStatus constant; valueOf throws for any
					// other text.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							Podcast24830.this.stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
	/**
	 * Handles cache broadcasts: redraws rows on status changes and when either cache file loads,
	 * and toasts deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = Podcast24830.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String mediaUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (mediaUrl != null && mediaUrl.length() > 0 && Podcast24830.this.playlist != null) {
					Podcast24830.this.playlist.indexOfUri(mediaUrl);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				final String mediaUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// The deletion toast shows only when the deleted uri belongs to this playlist.
				if (mediaUrl != null && mediaUrl.length() > 0 && Podcast24830.this.playlist != null && Podcast24830.this.playlist.indexOfUri(mediaUrl) != -1) {
					Toast.makeText(Podcast24830.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two files selected in the connection callback start a new cache sync.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24830_cache.dat"))) {
					Podcast24830.this.startCacheSync();
					final RecyclerView.Adapter adapter = Podcast24830.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				final String toastText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Errors are toasted only when the message is non-empty.
				if (toastText != null && toastText.length() > 0) {
					Toast.makeText(Podcast24830.this, toastText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
}
