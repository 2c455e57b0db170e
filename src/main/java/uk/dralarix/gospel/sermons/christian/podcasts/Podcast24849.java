/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and track info
 * for it through two bound services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop saves state and undoes all of it. The
 * episode Playlist is either built straight from resource arrays or, when expandable, loaded and
 * expanded by Podcast24849_PlaylistManager, which hands results back through its static
 * current-playlist slot plus a broadcast. Button, options-menu and per-episode context-menu
 * actions become calls or intents to the services. CacheSyncTask checks cache records against
 * files on disk in the background and redraws the list when anything changed.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import java.util.Date;

/**
 * Implements the list, context-menu and adapter callback interfaces so that PlaylistAdapter rows
 * route taps and menu creation back into this activity.
 */
public class Podcast24849 extends AndromoActivity
	implements View.OnClickListener,
	           EpisodeListeners.ItemClickListener,
	           EpisodeListeners.ContextMenuListener,
	           PlaylistAdapter.AdapterClickListener,
	           PlaylistAdapter.AdapterCacheListener {

	//
	// Audio properties
	//
	private String     statusText;
	/**
	 * The episode list shown and played here. It is replaced when the manager broadcasts a loaded
	 * or expanded playlist, or by the audio service's own instance when the service already holds
	 * the same playlist.
	 */
	private Playlist   playlist;
	/**
	 * Episode whose info is being fetched while progress dialog 3 is up. It is cleared when the
	 * fetch finishes, fails or is cancelled, and is kept across recreation under the
	 * GettingTrackInfo key.
	 */
	private AudioItem  trackInfoItem;
	/**
	 * True while track-info dialog 2 is on screen; onSaveInstanceState reads it to decide whether
	 * to record the dialog's scroll offset.
	 */
	private boolean    showingTrackInfo;
	private PlayMode   playbackMode  = PlayMode.STREAM;
	/**
	 * Last position reported to onPositionChanged; a report of -1 is ignored so the previous value
	 * survives.
	 */
	private int        seekPosition;
	/**
	 * Whether the refresh menu item is kept. It is set when the playlist is expandable, and
	 * onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean    needRefresh;
	/**
	 * Set when the refresh progress was requested before the menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean    startProgress;

	//
	// Services
	//
	private boolean                 audioBound        = false;
	/**
	 * True from bindService until onStop, so a second onStart does not issue another bind while
	 * one is pending.
	 */
	private boolean                 audioBinding      = false;
	private AudioService            audioService;
	private boolean                 cacheBound;
	private boolean                 cacheBinding;
	private AudioCacheService       cacheService;

	/**
	 * Background check of cache records. onStop cancels it, and each updateCacheStatus call
	 * replaces it with a new task.
	 */
	private CacheSyncTask			cacheTask;
	private CacheSnapshot			cacheStatus;

	//
	// Broadcast receivers
	//
	private LocalBroadcastManager   broadcastManager;
	private AudioServiceReceiver    audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver     ringtoneReceiver;

	//
	// Views
	//
	protected RecyclerView        recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem              refreshMenuItem;
	private TextView              titleView;
	private TextView              currentTimeView;
	private SeekBar               seekBar;
	private View                  trackInfoView;

	//
	// Permissions and privileges
	//
	private boolean   ringtoneAllowed   = false;
	private boolean   alarmAllowed      = false;
	private boolean   notificationAllowed = false;

	// Menus
	private boolean   shareInMenu = true;
	private boolean   shareVisible = true;

	private boolean   playlistExpandable;
	/**
	 * Passed to AppUtils.getAppName when share text has to fall back to the app name.
	 */
	int	defaultSelection = -1;

	/**
	 * Ringtone kind waiting on a permission step (1 ringtone, 2 notification, 3 alarm). The same
	 * value is the permission request code, so onRequestPermissionsResult can map the answer back;
	 * -1 means nothing is pending.
	 */
	private int       pendingPermissionRequest = -1;
	/**
	 * Episode index waiting on the same permission step; it is reset to -1 together with
	 * pendingPermissionRequest.
	 */
	private int       pendingTrackIndex        = -1;

	private boolean   autoPlayFirst;
	/**
	 * Episode index from the launch intent's AutoPlayTrack extra. Whichever of the audio
	 * connection or refreshList first has both a playlist and the service consumes it and resets
	 * it to -1.
	 */
	private int       autoPlayTrack = -1;
	/**
	 * Set when a configuration change retains state and cleared again on the next onPause.
	 */
	private boolean   configChanging;

	private int       cachedX = -536870913;
	private int       cachedY = -536870913;
	private Toast     toast = null;
	private static AdGate adPolicy = new AdGate();
	private static boolean downloadEnabled = true;
	private boolean   titleBlinkOn = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int    displayRotation = -1;

	/**
	 * Texts shown in track-info dialog 2; populateTrackInfo fills them and they are saved and
	 * restored across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from saved state; isNewBadHtml compares live-stream URLs against it before a stream
	 * info download is started.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of dialog 2's ScrollView, written in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Receives the AudioService once bindService completes and merges this screen's playlist with
	 * whatever the service already holds, then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef yields the running service instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				// When the service already holds a non-empty copy of this same playlist, its
				// instance is adopted so the list shows the service's current index and state.
				// When it holds nothing, ours is handed over. A different non-empty playlist in
				// the service is left as it is.
				if (current != null && current.size() != 0) {
					if (playlist.isSamePlaylist(current)) {
						playlist = current;
						// Player type 2 is the same value sent as the PLAYER_TYPE extra in onStart
						// and in every play intent from this screen.
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The cache check marks the service's current item as playing or paused, so it
				// runs again once the service is known.
				updateCacheStatus();
				// A requested track index wins over autoPlayFirst; both flags are cleared
				// afterwards so the play happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Rebuilds the options menu so goto_current_track can become visible now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			audioBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService, selects the shared cache file plus this podcast's file, and
	 * gives the adapter access to cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first and this podcast's file is merged into it;
			// the LOADED broadcast for either file name later triggers another cache check.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24849_cache.dat");
			// Reactivates the audio service for this screen when it is playing this playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter reads download state from the service to draw each row.
				adapter.setCache(cacheService);
			}
			updateCacheStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the snapshot and detaches the adapter from the cache so rows stop reading a
			// service that has gone away.
			cacheBound = false;
			cacheStatus = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};

	// Toggles the visibility of the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time label when titleBlinkOn is set and hides it otherwise, then
			// flips the flag, so two ticks make one blink.
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label. It shows 0:00 when the service
	 * reports -1, and reposts itself every second only while the service is playing, so it stops
	 * by itself once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast24849.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Sets up the list, restores saved fields, and either starts a manager load, builds the
	 * playlist at once, or waits for a manager operation already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcasts from the services and the playlist manager are received through this
		// manager in onStart and unregistered in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24849_activity_title);

        //
		//  Create and set up the list view
		//
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Recreate any saved state
		boolean havesaved = false;
		boolean showinginfo = false;
		// Restores the fields written by onSaveInstanceState; the keys in both methods must stay
		// identical, including LastBad7Html.
		if (savedInstanceState != null) {
			havesaved = true;
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			showinginfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// showinginfo also counts an info fetch that was in progress (dialog 3), not only a
			// visible dialog 2.
			showinginfo |= (trackInfoItem != null);

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the saved status text back into the title view.
				setStatusText(statusText);
			}

			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// A missing AutoPlayTrack extra gives -1, meaning no auto-play.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Starts a load only when the manager is idle; when it is already loading or expanding,
		// its broadcast will deliver the playlist to PlaylistManagerReceiver.
		if (!Podcast24849_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast24849_track_types, R.array.Podcast24849_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Maximum age of the saved playlist file passed to LOAD: one day (86,400,000 ms)
				// normally, and 0 when track info was shown or being fetched at recreation.
				long maxMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo) {
					maxMillis = 0;
				} else if (showinginfo) {
					maxMillis = 0;
				}
				loadPlaylist(maxMillis);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, with no manager round trip and no refresh item.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24849/podcast_playlist_407387_214224_24849";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast24849_track_files,
						R.array.Podcast24849_track_titles, R.array.Podcast24849_track_descriptions,
						R.array.Podcast24849_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getPlaybackMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849_Episode";
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// A fresh start while the manager is busy still has to work out playlistExpandable and
			// needRefresh; a recreated activity already got them from saved state.
			if (!havesaved) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Podcast24849_track_types, R.array.Podcast24849_track_files);
				needRefresh = playlistExpandable;
			}
			// Shows the refresh progress now, or marks it pending through startProgress until the
			// menu exists.
			if (Podcast24849_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			// Rotation is recorded when a default display is available; otherwise it stays -1.
			displayRotation = d.getRotation();
		}
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isHomeActivity() {
		return false;
	}

	@Override
	protected String getActivityType() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24849_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		// Delegates to the shared static AdGate with the key "none".
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	public void loadAds() {
		super.loadAds();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onPositionChanged(int position, int extra) {
		// -1 means no position, so the last known one is kept.
		if (position != -1) {
			seekPosition = position;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The play mode preference is read again on every start so changes made in
		// PodcastPreferences apply.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// The START action and PLAYER_TYPE 2 travel on the bind intent; BIND_AUTO_CREATE creates
		// the service when it is not running.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it; BIND_IMPORTANT raises its priority while bound. The application context keeps the
		// started service independent of this activity.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24849_cache.dat");
		}

		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// all four, so each start registers each one exactly once.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is brought up to date from the
	 * manager's status: EXPANDED runs expansion again, SAVED reloads the file with a one-day
	 * maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        //
		//  If this playlist can be expanded, make sure it is up to date
		//
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24849_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxMillis);
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it; the result
	 * arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24849_PlaylistManager.class);
		// The preview carries only settings (path, source, shuffle, repeat, episode class) and is
		// placed in the manager's static slot before the EXPAND request; the track data goes as
		// resource ids in the extras.
		Playlist.PlaylistExpander preview = new Playlist.PlaylistExpander(this);
		preview.path = "Podcast24849/podcast_playlist_407387_214224_24849";
		preview.source = Playlist.PlaylistSource.MANUAL;
		preview.shuffleMode = getPlaybackMode();
		preview.repeatMode = Playlist.RepeatMode.OFF;
		preview.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849_Episode";
		Podcast24849_PlaylistManager.setCurrentPlaylist(preview.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24849_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24849_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24849_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24849_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24849_playlist.json");
		// The manager is asked to save after expanding; the PLAYLIST_EXPANDED handler, unlike the
		// PLAYLIST_LOADED one, does not call savePlaylist.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh progress, which stopRefreshAnimation ends when the expansion
		// broadcast or an ERROR_EXPANDING status arrives.
		updateRefreshItem();
	}

	/**
	 * Asks the manager to read Podcast24849_playlist.json if it is no older than maxage
	 * milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into an expansion.
	 */
	private void loadPlaylist(long maxage) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.action.LOAD", null, this, Podcast24849_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24849_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(intent);
	}

	/**
	 * The playlist is passed through the manager's static slot rather than the intent; it is set
	 * before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.action.SAVE", null, this, Podcast24849_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24849_playlist.json");
		Podcast24849_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Attaches the playlist to the list and runs any pending auto-play; it is called after each
	 * build, load or expansion.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as click, context-menu and cache
		// listener and with the current cacheService, which may still be null; later calls only
		// swap in the new playlist and cache.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast24849));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		// Scrolls back to the row stored by savePosition.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds tighter than ||, this plays when the service is stopped, or
				// paused on a different playlist. For example, when the service is paused on this
				// same playlist, nothing starts and the paused track is kept.
				if (audioService.isStopped() || audioService.isPaused() && !sameplaylist) {
					playTrack(autoPlayTrack);
				}
				// The request is consumed even when no play was started.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameplaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * mode starts as SEQUENTIAL and the fallback chain only runs when it is null, so every
	 * playlist built or loaded here gets SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads the row index under listIndex from this activity's private preferences, defaulting to
	 * row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's playback state and current index in
	 * this activity's private preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as row 0.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist with ours; it gates the
	 * service receiver and the prev and next buttons.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored on every pause so refreshList can restore it later.
		savePosition();
		configChanging = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Podcast24849_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The adapter is detached from the cache before the unbind so rows stop querying a service
		// that is being released.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}
		// The save request goes out while cacheService is still set; the field is nulled only
		// after the unbind below.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound     = false;
			cacheBinding   = false;
			cacheService   = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping titleView makes setStatusText look the view up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes the fields that onCreate reads back; the two methods must use the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while dialog 2 shows; otherwise the key
		// is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackTitle);
		state.putString("TrackInfoAlbum", trackAlbum);
		state.putString("TrackInfoArtist", trackArtist);
		state.putString("TrackInfoYear", trackYear);
		state.putString("TrackInfoShoutcast", trackShoutcast);
		state.putString("TrackInfoDescription", trackDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgress);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs: id 2 shows track info and id 3 is the progress spinner during a fetch. The
	 * framework calls this once per id until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch(dialogId) {
			case 2: { // track info
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear the flag so a later save does not
								// record a scroll offset for a closed dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			} break;
			case 3: { // getting track info
				ProgressDialog progressCircle = new ProgressDialog(this);
				progressCircle.setMessage(getString(R.string.getting_track_info));
				progressCircle.setIndeterminate(true);
				// Cancelling the spinner cancels the running fetch and discards the dialog; when
				// no task is running, nothing happens.
				progressCircle.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressCircle;
			} break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown: for id 2 it fills the fields from the track
	 * strings, and for id 3 it starts the info fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
			case 2: {
				// Each of the five sections shows its heading, rule and text when its string is
				// non-empty and hides all three with GONE otherwise; an empty title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							view.setText(trackTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistheading = trackInfoView.findViewById(R.id.artist_heading);
					View artistline = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistheading != null) {
							artistheading.setVisibility(View.VISIBLE);
						}
						if (artistline != null) {
							artistline.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistheading != null) {
							artistheading.setVisibility(View.GONE);
						}
						if (artistline != null) {
							artistline.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
					View albumheading = trackInfoView.findViewById(R.id.album_heading);
					View albumline = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumheading != null) {
							albumheading.setVisibility(View.VISIBLE);
						}
						if (albumline != null) {
							albumline.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumheading != null) {
							albumheading.setVisibility(View.GONE);
						}
						if (albumline != null) {
							albumline.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					View yearheading = trackInfoView.findViewById(R.id.year_heading);
					View yearline = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearheading != null) {
							yearheading.setVisibility(View.VISIBLE);
						}
						if (yearline != null) {
							yearline.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearheading != null) {
							yearheading.setVisibility(View.GONE);
						}
						if (yearline != null) {
							yearline.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					View shoutcastheading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastline = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastheading != null) {
							shoutcastheading.setVisibility(View.VISIBLE);
						}
						if (shoutcastline != null) {
							shoutcastline.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastheading != null) {
							shoutcastheading.setVisibility(View.GONE);
						}
						if (shoutcastline != null) {
							shoutcastline.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
					View descriptionheading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionline = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionheading != null) {
							descriptionheading.setVisibility(View.VISIBLE);
						}
						if (descriptionline != null) {
							descriptionline.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollview =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// The scroll is posted so it is applied after the newly set
								// description has been laid out.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionheading != null) {
							descriptionheading.setVisibility(View.GONE);
						}
						if (descriptionline != null) {
							descriptionline.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
			} break;
			case 3: {
				// Final copy captured by the callbacks below.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams use Downloader unless their URL matches lastBadHtml, in which
					// case empty info is shown at once. Bundled assets use AssetInfoTask on an
					// asset file descriptor, and any other item uses RemoteInfoTask on its URI.
					// Every route ends in showTrackInfo.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 streamData) {
									showTrackInfo(item, streamData);
								}
							};
							Downloader downloader = new Downloader(callback);
							trackInfoTask = downloader;
							downloader.execute(item.uri);
						} else {
							// TrackInfo2.empty() sends populateTrackInfo down its plain branch, so
							// only title and description are shown.
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 streamData) {
								showTrackInfo(item, streamData);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String sourcepath = item.uri;
								// The playlist folder prefixes the asset path: folder "media" with
								// uri "a.mp3" opens "media/a.mp3"; a null or empty folder opens
								// "a.mp3" as is.
								String assetfolder = playlist != null ? playlist.folder : null;
								if (assetfolder != null && !"".equals(assetfolder)) {
									sourcepath = assetfolder + "/" + sourcepath;
								}
								assetInfoTask.execute(getAssets().openFd(sourcepath));
							} catch (IOException ioe) {
								// When the asset cannot be opened, the fetch state is cleared and
								// the spinner's removal is posted to run after this preparation
								// finishes.
								ioe.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						}
					}
				} else {
					// With no item to fetch, the spinner is removed right after it appears.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			} break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service holds this same playlist and the
		// playlist has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (sameplaylist && index != -1) {
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is always shown in the action bar with the share icon; when shareVisible
		// is false it is removed.
		if (shareVisible) {
			MenuItem shareitem = menu.findItem(R.id.share);
			if (shareitem != null) {
				shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareitem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and its reference is stored for
		// the progress calls; a pending startProgress is replayed now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Share text: while the service is active, "listening to" the now-playing text plus
			// the current URI, for example listening_to("Sermon 1") + " " + uri. Otherwise
			// describeTrack of the playlist's current item is used. Empty text falls back to
			// listening_to with the app name.
			case R.id.share: {
				String action = "";
				if (audioService != null && audioService.isActive()) {
					String nowplaying = audioService.getNowPlayingText();
					if (nowplaying != null && nowplaying.length() > 0
							&& !nowplaying.equals(getString(R.string.no_track))) {
						action = getString(R.string.listening_to, nowplaying);
					}
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (action.length() > 0) {
                            action = action + " ";
                        }
                        action = action + track.uri;
                    }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    action = describeTrack(playlist.getCurrentItem());
				}
				if (action.length() == 0) {
					action = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultSelection));
				}
				Intent shareintent = new Intent(Intent.ACTION_SEND);
				shareintent.setType("text/plain");
				shareintent.putExtra(Intent.EXTRA_TEXT, action);
				startActivity(shareintent);
				handled = true;
			} break;
			// Opens the episode screen for the service's current track; the playlist travels
			// through the manager's static slot and only TRACK_INDEX is an extra.
			case R.id.goto_current_track: {
                boolean valid = false;
                if (playlist != null && audioService != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentindex = playlist.getCurrentIndex();
                    if (matches && currentindex != -1) {
                        valid = true;
                        Intent intent = new Intent(this, Podcast24849_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentindex);
                        Podcast24849_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!valid) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
				handled = true;
			} break;
			case R.id.refresh: {
				// Saving the scroll first matters: the expanded playlist reaches refreshList,
				// which restores the position from the stored listIndex.
				savePosition();
				expandPlaylist();

				Analytics.logEvent("Podcast", "Refresh", "Podcast24849");
				handled = true;
			} break;
			// The repeat items act only when a playlist exists; otherwise they fall through to the
			// base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.shuffle_mode_on:
				break;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
			} break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				// Stop counts as handled even when the service is not bound.
				handled = true;
				break;
		}
		// Items not handled here, including the shuffle entries, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Items come from onCreateItemContextMenu, where the item id is the episode index and the
	 * group id is the action. For example, group 12 with id 5 downloads episode 5.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int group = item.getGroupId();
			switch (group) {
				// The ringtone-type groups act only when allowed. Without WRITE_SETTINGS they ask
				// for it first (answered in onActivityResult with code 50), then for storage
				// permission, and finally call setAsRingtone.
				case 1: { // ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
				} break;
				case 2: { // Notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
				} break;
				case 3: { // Alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
				} break;
				// Builds share text for the chosen episode, falling back to the app name when
				// describeTrack returns an empty string, and toasts when the item or the playlist
				// is missing.
				case 4: { // Share
					if (shareInMenu) {
						String trackdescription = "";
						Intent shareintent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								trackdescription = describeTrack(selectedItem);
								if (trackdescription.length() == 0) {
									trackdescription =
											getString(R.string.listening_to,
                                                    AppUtils.getAppName(this, defaultSelection));
								}
								shareintent = new Intent(Intent.ACTION_SEND);
								shareintent.setType("text/plain");
								shareintent.putExtra(Intent.EXTRA_TEXT, trackdescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareintent != null) {
							startActivity(shareintent);
						}
					}
				} break;
				case 6: { // Show track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							// trackInfoItem must be set before showDialog(3), because
							// onPrepareDialog reads it to choose the fetch.
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
				} break;
				// Download and play applies only to remote, non-live episodes. A fresh request
				// code makes a distinct play PendingIntent that the cache service fires after the
				// download; when the cache is unbound, the same request goes as a DOWNLOAD intent
				// with AUTOPLAY extras.
				case 11: { // download and play
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							int reqCode = RequestCodes.next();
							PendingIntent pi = createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, reqCode);
							if (pi != null) {
								if (cacheService != null) {
									cacheService.startDownloadWithAutoplay(trackItem.uri, false, true, pi);
								} else {
									Intent cacheintent =
											new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
									cacheintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
									cacheintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									cacheintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
									startService(cacheintent);
								}
								Analytics.logEvent("Podcast", "Play", "Podcast24849");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} break;
				// Plain download without auto-play, through the bound service or a DOWNLOAD intent
				// when unbound.
				case 12: { // download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							Intent cacheintent;
							if (cacheService == null) {
								cacheintent =
										new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
												AudioCacheService.class);
								cacheintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
								cacheintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(cacheintent);
							} else {
								cacheService.startDownload(trackItem.uri, false);
							}
						}
					}
				} break;
				// Cancelling needs the bound cache service; otherwise nothing happens.
				case 13: { // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
				} break;
				// Stream (14) and play (15) both go through playTrack, which resumes from the
				// stored cache progress.
				case 14:
				case 15: {
                    playTrack(trackIndex);
					Analytics.logEvent("Podcast", "Play", "Podcast24849");
				} break;
				// Pause acts only when this episode is the current one in the service's copy of
				// this playlist.
				case 16: { // pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent playintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playintent);
					}
				} break;
				case 17: { // stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent playintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playintent);
					}
				} break;
				// Rewind seeks the service to 0 when this is the current track. The stored cache
				// progress is reset to 0 either way, so the next playTrack starts from the
				// beginning, and the list is redrawn.
				case 18: { // rewind
					if (audioService != null && playlist != null) {
						boolean updatelist = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							updatelist = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							updatelist = true;
						}
						if (updatelist) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when unbound.
				case 19: { // delete
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							if (cacheService == null) {
								Intent deleteintent =
										new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
								deleteintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
								startService(deleteintent);
							} else {
								cacheService.deleteItem(trackItem.uri);
							}
						}
					}
				} break;

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its conditions let nothing happen.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen opened by
		// requestWriteSettings; if the grant arrived, the pending ringtone request continues with
		// storage permission, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingTrackIndex != -1) {
					requestStoragePermission(
							pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Player buttons: play, pause and stop go to the audio service as intents, prev and next
	 * either go to the service or move the local cursor, and the repeat indicator cycles the
	 * repeat mode.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewid = v.getId();
			if (viewid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The play request starts at the playlist's current index, or at 0 when there
					// is no playlist.
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					Analytics.logEvent("Podcast", "Play", "Podcast24849");
				}
			} else if (viewid == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewid == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewid == R.id.prev) {
				// When the service is playing this playlist it moves the track; otherwise only the
				// local cursor moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewid == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			} else if (viewid == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming each new mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Any running info fetch is cancelled and the references are dropped before the base
		// teardown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Negative indexes are ignored. Otherwise the episode screen is opened for the tapped row,
	 * with the launch handed to AdLoader.showInterstitial through an IntentLauncher.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24849_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		// The playlist travels through the manager's static slot; only TRACK_INDEX rides on the
		// intent.
		Podcast24849_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds the per-episode menu, with the group id as the action and the item id as the episode
	 * index. Which actions appear depends on whether the episode is remote and uncached, on its
	 * cache status, and on whether it is the service's current track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			String title;
			if (selectedItem != null) {
				title = selectedItem.title;
				menu.setHeaderTitle(title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean isCurrentTrack;
				// Remote, not a local file, and with no local copy in the cache: download, stream
				// and playback actions are offered based on the cache status.
				if (selectedItem != null
						&& selectedItem.isRemote() && !selectedItem.isLocalFile()
						&& !cacheService.hasLocalFile(selectedItem.uri)) {
					// Only offer caching if not already cached
					if (downloadEnabled) {
						boolean canAutoPlay = false;
						String cacheUrl = selectedItem.uri;
						if (cacheService != null) {
							CacheItem.CacheStatus status = cacheService.getStatus(cacheUrl);
							// Download options are hidden while the episode is QUEUED,
							// DOWNLOADING, DOWNLOADED or PLAYING.
							canAutoPlay = status != CacheItem.CacheStatus.QUEUED
									&& status != CacheItem.CacheStatus.DOWNLOADING
									&& status != CacheItem.CacheStatus.DOWNLOADED
									&& status != CacheItem.CacheStatus.PLAYING;
						}

						if (canAutoPlay) {
							// Download and play is also hidden while STREAMING, but a plain
							// download is still offered.
							if (cacheService.getStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = false;
					if (cacheService != null) {
						isDownloading = cacheService.getStatus(selectedItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
					}

					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					String streamUrl = selectedItem.uri;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(streamUrl);
						// Streaming is offered unless the episode is already STREAMING,
						// DOWNLOADING, DOWNLOADED or PLAYING.
						canStream = status != CacheItem.CacheStatus.STREAMING
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}

					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// For the current track, stop appears while playing or paused, and rewind when
					// the service position is above 0. For any other episode, rewind appears when
					// the cache holds progress above 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(selectedItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or cached episodes use the playlist's stored playbackState instead of
					// asking the service.
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					AudioService.PlaybackState status = playlist.playbackState;
					// Play is offered unless this is the current track and it is Playing; pause
					// appears while Playing or Preparing, and stop unless Stopped.
					if (!isCurrentTrack || status != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (status == AudioService.PlaybackState.Playing
								|| status == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (status != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(selectedItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache holds a local file for the episode.
					if (selectedItem != null && cacheService.hasLocalFile(selectedItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for every valid row while shareInMenu is set.
			if (shareInMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds share text as the title, optional details in parentheses, then the URI, all wrapped
	 * in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackdescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String datetime = item.date;
				boolean haveartist = artist != null && artist.length() > 0;
				boolean havealbum = album != null && album.length() > 0;
				boolean havedatetime = datetime != null && datetime.length() > 0;
				// For example, title T with artist A, album B and date D gives "T (A, B, D) uri";
				// without an artist, "T (B, D) uri"; with only a date, "T (D) uri"; with no
				// details, "T uri". Dates are formatted with an abbreviated month.
				if (haveartist || havealbum || havedatetime) {
					title = title + " (";
					if (haveartist) {
						title = title + artist;
						if (havealbum) {
							title = title + ", " + album;
						}
						if (havedatetime) {
							Date date = DateParser.parse(datetime);
							title = title + ", " +
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (havealbum) {
						title = title + album;
						if (havedatetime) {
							Date date = DateParser.parse(datetime);
							title = title + ", " +
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (havedatetime) {
						Date date = DateParser.parse(datetime);
						title = title +
								DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title = title + ")";
				}
				if (title.length() > 0) {
					// The title is non-empty here, so a single space always separates it from the
					// URI.
					title = title + " ";
				}
				title = title + item.uri;
				trackdescription = title;
			} else {
				// Without a title, only the URI is used; an empty or null URI leaves the empty
				// string.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					trackdescription = item.uri;
				}
			}
		}
		// The result is always wrapped in listening_to, even when the description is empty.
		return getString(R.string.listening_to, trackdescription);
	}

	/**
	 * Builds the PLAY intent for AudioService, carrying the track index, player type 2, playlist
	 * id, the manager's action prefix, an optional title, and a PendingIntent for loading the
	 * saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist,
			int trackIndex, final String trackName) {
		Intent constructedIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
				null, context, AudioService.class);
		constructedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		constructedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			constructedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		constructedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24849_PlaylistManager.getActionPrefix());
		if (trackName != null && !trackName.isEmpty()) {
			constructedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackName);
		}
		// The load intent targets Podcast24849_playlist.json, the same file this screen saves to.
		Intent intent = Podcast24849_PlaylistManager.createLoadIntent(context, "Podcast24849_playlist.json");
		constructedIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), intent, 0));
		return constructedIntent;
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent under the caller's request code;
	 * download-and-play gives it to the cache service.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
			Playlist pl, int trackIndex, final String trackname, int requestCode) {
		return PendingIntent.getService(context, requestCode,
				createPlayIntent(context, pl, trackIndex, trackname), 0);
	}

	/**
	 * Returns true when there is no TelephonyManager or when the device reports a phone type other
	 * than NONE; setAsRingtone refuses TYPE_RINGTONE when this is false.
	 */
	private boolean hasWifiConnection() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the pending request, then either sets the sound at once when storage permission is
	 * held, or asks for it, showing the rationale dialog first when the platform says one is
	 * needed.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		boolean haveprivilege = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!haveprivilege) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// The pending type doubles as the request code, so
									// onRequestPermissionsResult can tell which kind of sound was
									// asked for.
									ActivityCompat.requestPermissions(Podcast24849.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									return;
								} else if (which == DialogInterface.BUTTON_NEGATIVE) {
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									return;
								}
								// Any other button also drops the pending request.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
							}
                        },
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Types map to RingtoneManager kinds: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
			// TYPE_ALARM. Other values set nothing but still clear the pending request.
			switch (type) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the pending request and asks the user to open the system write-settings screen;
	 * onActivityResult with code 50 continues from there.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens this app's own entry in the write-settings
							// screen.
							intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(intent, 50);
							return;
						} else if (which == DialogInterface.BUTTON_NEGATIVE) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							return;
						}
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;
					}
                },
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) there is no separate write-settings grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * One listener serves both buttons, and its which argument tells OK from Cancel; back or
	 * outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton(android.R.string.ok, listener);
		dialog.setNegativeButton(android.R.string.cancel, listener);
		dialog.setOnCancelListener(cancelListener);
		dialog.create().show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone kinds. An empty grantResults, as after an interrupted
	 * request, sets nothing. The pending request is cleared in every case, including codes passed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(
							pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(
							pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(
							pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int stringid;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringid);
	}

	/**
	 * Applies the mode to the service and the playlist, stores it as its enum name under
	 * REPEAT_MODE in a named preference file, and shows the given text when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String correspondingString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
            playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (correspondingString != null && correspondingString.length() > 0) {
			if (correspondingString != null && correspondingString.length() > 0) {
				// One toast is reused, so rapid taps replace its text instead of queueing more
				// toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(correspondingString);
					toast.show();
				}
			}
		}
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can keep it; the view is looked up
	 * lazily because onStop drops it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}


	/**
	 * Starts an episode on the audio service, resuming from the position the cache stored for it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
            // The playlist's index is set first so the service receives a playlist already
            // pointing at this track.
            playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			// The track comes from the adapter; with no adapter or no item there, nothing is sent.
			track = (AudioItem)adapter.getItem(trackIndex);
		}

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// A stored progress of 0 or more is sent as SEEK_TO, so a rewound episode
				// (progress 0) starts from the beginning; a negative value sends no seek.
				int seekto = cacheService.getProgress(track.uri);
				if (seekto >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekto);
				}
			}
			startService(intent);
			titleView = null;

			// When not yet bound, the service is bound with the same play intent.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service, keeping the service's current
	 * track selected in it when the service already plays the same playlist.
	 */
	private void syncPlaylistWithService(Playlist pl) {
		if (audioService != null && pl != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) playlist)) {
					// A service playing a different playlist is left as it is and nothing is
					// handed over.
					if (!current.isSamePlaylist(pl)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is kept when the new playlist has the same item there;
					// otherwise the service's current item is searched for, first as an item and
					// then by URI. For example, if the item moved from index 3 to 4, the search
					// finds 4.
					if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = pl.indexOf(currentItem);
							if (index == -1) {
								index = pl.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (pl.isValidIndex(index)) {
						pl.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so menus and rows show it
				// correctly.
				pl.playbackState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.playerType = 2;
		}
	}

	/**
	 * Starts a new CacheSyncTask each time; the previous one is not cancelled here.
	 */
	private void updateCacheStatus() {
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * True when the cache service is bound, the name is non-empty, and the file at the path the
	 * cache gives for it exists. The field is copied to a local first because this runs on the
	 * background thread while onStop may null it.
	 */
	private boolean hasDownloadedFile(String path) {
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Repeat mode given to each playlist the manager delivers.
	 */
	private static Playlist.RepeatMode getRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Handles broadcasts from the audio service, ignoring all of them unless the service holds
	 * this playlist: STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time
	 * label, and ERROR shows the message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekpos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekpos);
					String time = TimeFormatter.format(seekpos);
					setCurrentTimeText(time);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Background pass over every episode that brings cache records in line with files on disk and
	 * with the service's playback state, returning whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// Local copy of the field, so a null set by onStop during the pass does not affect
			// this run.
			AudioCacheService cacheService = Podcast24849.this.cacheService;
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean havefiles = StorageUtils.isExternalStorageAvailable();
				boolean downloadenabled = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so no row
					// counts as current.
					AudioItem selectedItem = sameplaylist ? audioService.getCurrentItem()
							: AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							boolean current = item.isSameAs(selectedItem);
							if (cacheService.isCached(id)) {
								CacheItem cacheItem = cacheService.getItem(id);
								// A record marked available whose file is missing, or when storage
								// is unavailable, is marked unavailable. A DOWNLOADED record not
								// marked available becomes available when its file exists, and is
								// reset to NONE otherwise.
								if (cacheItem.available) {
									boolean hasfile = false;
									if (havefiles) {
										hasfile = hasDownloadedFile(cacheItem.fileName);
									}
									if (!hasfile) {
										cacheService.setAvailable(id, false);
										changed = true;
									}
								} else {
									CacheItem.CacheStatus status = cacheItem.status;
									if (status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean hasfile = false;
										if (havefiles) {
											hasfile = hasDownloadedFile(cacheItem.fileName);
										}
										if (hasfile) {
											cacheService.setAvailable(id, true);
										} else {
											cacheService.setStatus(id, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued episodes are started when downloads are allowed, but only
								// remote, non-live ones.
								if (downloadenabled && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING) {
									// A record saved as PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									if (!sameplaylist || !current) {
										// It's saved as playing, but actually isn't.
										cacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED while paused.
							if (sameplaylist && current) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(id, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setStatus(id, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(id, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; queued downloads and
					// playback states are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							if (cacheService.isCached(id)) {
								CacheItem cacheItem = cacheService.getItem(id);
								if (cacheItem.available) {
									boolean hasfile = false;
									if (havefiles) {
										hasfile = hasDownloadedFile(cacheItem.fileName);
									}
									if (!hasfile) {
										cacheService.setAvailable(id, false);
										changed = true;
									}
								} else {
									CacheItem.CacheStatus status = cacheItem.status;
									if (status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean hasfile = false;
										if (havefiles) {
											hasfile = hasDownloadedFile(cacheItem.fileName);
										}
										if (hasfile) {
											cacheService.setAvailable(id, true);
										} else {
											cacheService.setStatus(id, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		/**
		 * The adapter is redrawn only when the pass changed something and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Sends the episode to SetRingtoneService as the given ringtone kind, after checking that
	 * storage is mounted, the playlist and item exist, the item is not a live stream, and, for
	 * TYPE_RINGTONE only, that hasWifiConnection is true; each failed check shows a toast.
	 */
	private void setAsRingtone(int trackIndex, int reqCode) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String reasontext =
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(reqCode));
						Toast.makeText(this, reasontext, Toast.LENGTH_LONG).show();
					} else if (!hasWifiConnection() && reqCode == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneintent = new Intent(this, SetRingtoneService.class);
						ringtoneintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneintent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", reqCode);
						startService(ringtoneintent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String reasontext =
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(reqCode));
			Toast.makeText(this, reasontext, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles playlist manager results: a loaded or expanded playlist replaces the current one and
	 * is synced with the service, a missing saved playlist triggers expansion, and an expansion
	 * error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status;
			boolean isthisplaying = false;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service is on this screen's playlist is decided against the old
				// playlist before it is replaced; a service with no playlist counts as yes.
				if (audioService != null) {
					isthisplaying = (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist pl = Podcast24849_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
                    // The loaded playlist gets repeat OFF and the sequential shuffle mode before
                    // it is synced, shown and saved.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylist();
					if (isthisplaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist (missing or too old), so it is rebuilt by expansion.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					isthisplaying = (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist pl = Podcast24849_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (isthisplaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The refresh progress stops even when the manager delivered no playlist.
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24849.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusstring = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusstring != null) {
					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus.
					status = PlaylistStatus.valueOf(statusstring);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts: status changes redraw rows, a deletion of one of this
	 * playlist's episodes shows a toast, a load of either cache file reruns the cache check, and
	 * errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String id = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (id != null && id.length() > 0 && playlist != null) {
					playlist.indexOfUri(id);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String id = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (id != null && id.length() > 0) {
					boolean haveplaylist = playlist != null;
					if (haveplaylist) {
						int index = playlist.indexOfUri(id);
						if (index != -1) {
							Toast.makeText(Podcast24849.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String id = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the shared cache file and this podcast's file, the two selected in the
				// cache connection, trigger the check.
				if (id != null && (id.equals("audio_cache.dat")
						|| id.equals("Podcast24849_cache.dat"))) {
					updateCacheStatus();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errormessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errormessage != null && errormessage.length() > 0) {
					Toast.makeText(Podcast24849.this, errormessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * With the menu item present, its action view is expanded at once; otherwise startProgress is
	 * set so onCreateOptionsMenu expands it later.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	/**
	 * Collapses the refresh item's action view when it exists and always clears the pending flag,
	 * so a later menu rebuild does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	/**
	 * Finishes an info fetch. The task and item are cleared, then on the main thread the spinner
	 * is removed, the strings are filled, the scroll is reset to the top, and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 streamData) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(() -> {
				removeDialog(3);
				populateTrackInfo(item, streamData);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			});
		}
	}

	/**
	 * With real stream data (not the empty sentinel, compared by identity), the title gets the
	 * song title after a blank line, and the Shoutcast section lists status, current and unique
	 * listeners, peak, maximum and bitrate on separate lines. Otherwise only title and description
	 * are set. Artist, album and year are always empty.
	 */
	private void populateTrackInfo(AudioItem item, TrackInfo2 streamData) {
		if (streamData != null && streamData != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			String titlestring = item.title;
			if (streamData.getSongTitle().length() > 0) {
				titlestring += newline + newline + streamData.getSongTitle();
			}
			trackTitle = titlestring;
			String shoutcaststring = getString(streamData.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, streamData.currentListeners, streamData.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, streamData.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, streamData.maxListeners) + newline +
					getString(R.string.metadata_bitrate, streamData.bitrate);
			trackShoutcast = shoutcaststring;
			trackArtist = "";
			trackAlbum = "";
			trackYear = "";
			trackDescription = item.description;
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
			trackArtist = "";
			trackAlbum = "";
			trackYear = "";
			trackDescription = item.description;
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL gives false, so
	 * onPrepareDialog shows empty info instead of starting a download.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
}
