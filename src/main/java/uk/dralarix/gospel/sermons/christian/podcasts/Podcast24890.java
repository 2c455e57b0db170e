/*
 * Shows one podcast playlist as a scrolling episode list and drives playback, downloads and
 * track-info dialogs for it. onCreate loads the playlist in one of three ways: it waits for a
 * playlist-manager job already running, asks the manager service to load or expand it, or builds
 * it at once from resource arrays. onStart binds the playback and cache services and registers
 * four local broadcast receivers, and onStop saves the playlist, then unbinds and unregisters in
 * the reverse direction. Broadcasts and service connections feed new playlists, seek positions and
 * cache states back into the adapter. Setting a ringtone runs a chain of write-settings and
 * storage permission steps, which keeps its place in pendingRequestCode and
 * pendingPermissionIndex.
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
 * The activity answers its own view clicks, list item clicks, context-menu building and adapter
 * callbacks, which is why refreshAdapter passes `this` three times to the PlaylistAdapter
 * constructor. It is the only owner of the two service bindings and the four receivers, so every
 * resource taken in onStart has a matching release in onStop.
 */
public class Podcast24890 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Refresh action item, taken from the menu in onCreateOptionsMenu. It stays null until the
	 * menu exists, or when the refresh item has been removed, and startRefreshSpinner checks for
	 * that null to decide whether it can spin now.
	 */
	private MenuItem refreshItem;
	/**
	 * True means a spin was requested while no menu item existed yet, so onCreateOptionsMenu must
	 * start it later. It is saved and restored with the instance state.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh action. It is set only for playlists the manager
	 * can expand, and it survives recreation through the saved state.
	 */
	private boolean refreshNeeded;

	/**
	 * Always returns true, and that value is what playerConnection passes to
	 * audioService.setActive when the player service connects.
	 */
	private static boolean isDownloadCheck() {
		return true;			
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED. setAsRingtone refuses to go on
	 * otherwise and shows a toast naming the sound type.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Repeat mode that PlaylistManagerReceiver writes onto every playlist it receives, for both
	 * loaded and expanded results.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF ;		
	}

	/**
	 * Returns a non-null constant, so currentShuffleMode always takes its first branch and yields
	 * SEQUENTIAL.
	 */
	private static Playlist.ShuffleMode defaultShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL ;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
	 * to save it under PLAYLIST_FILENAME afterwards. The refresh spinner started at the end is
	 * stopped only by the PLAYLIST_EXPANDED and ERROR_EXPANDING branches of
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24890_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24890/podcast_playlist_407387_214224_24890";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890_Episode";
		// The template playlist (path, source, modes, item class) goes through the static setter
		// before startService, because the intent itself carries only resource ids, the filename
		// and the save flag.
		Podcast24890_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24890_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24890_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24890_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24890_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Because saving is requested here, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist, unlike the PLAYLIST_LOADED handler.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Requests a load of the saved playlist file, accepting it only up to maxAge milliseconds old.
	 * onCreate passes 0 when a track-info dialog was being restored, and otherwise one day
	 * (86,400,000 ms). The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.action.LOAD", null, this, Podcast24890_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Publishes the current playlist through the static setter, then asks the manager to write it
	 * to PLAYLIST_FILENAME. onStop calls this when the manager is neither saving nor expanding,
	 * and the PLAYLIST_LOADED handler calls it after each load.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.action.SAVE", null, this, Podcast24890_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast24890_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * If the menu item exists, this expands its action view now and clears the pending flag. If it
	 * does not, it only records the request, and onCreateOptionsMenu replays it once refreshItem
	 * is assigned.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
			return;
		}
		refreshSpinning = true;
	}

	/**
	 * Always clears refreshSpinning, even when no menu item exists, so a spin that was still
	 * pending is not replayed by a later onCreateOptionsMenu.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * A single toast reused by applyRepeatMode. Repeated taps on the repeat indicator change its
	 * text instead of queueing new toasts.
	 */
	private Toast toast = null;
	
	private int savedX = -536870913;
	private int savedY = -536870913;
	/**
	 * True while the track-info dialog is on screen. It is saved in the instance state, forces a
	 * fresh playlist load on recreation, and is cleared by the dialog's OK button or by cancelling
	 * it.
	 */
	private boolean showingTrackInfo;
	/**
	 * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it, and each newly fetched track info resets it to 0.
	 */
	private int trackInfoScrollY;
	
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives. onStart binds only when both are false, which avoids duplicate bindings, and onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	
	/**
	 * Same bound/binding pair as for the player, used for the cache service connection.
	 */
	private boolean audioCacheBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean audioCacheBinding;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Updated by applyThemeColors, except when it is called with -1.
	 */
	private int selectedPosition;
	/**
	 * Rotation of the default display, read at the end of onCreate. It stays -1 if the window
	 * manager returns no display.
	 */
	private int displayRotation = -1;
	/**
	 * Static, so every instance of this activity shares it. shouldShowAds asks it whether ads are
	 * allowed.
	 */
	private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
	/**
	 * Static switch that onCreateItemContextMenu checks before it offers Download or
	 * Download-and-play.
	 */
	private static boolean downloadEnabled = true;
	
	@Override
	public void onCreate(Bundle icicle) {
		// Runs in three stages: restore saved state, read the launch intent, then choose how to
		// obtain the playlist.
		super.onCreate(icicle);
		// Must be assigned before onStart registers receivers through it and before onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24890_activity_title);

		recyclerView =  (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	// Becomes true when the dialog was showing or a track-info fetch was still pending. In
    	// that case the playlist load below uses a max age of 0.
    	boolean restoredTrackInfo = false;
    	
		// Only on recreation: restores the dialog contents, status text, spinner flags and whether
		// the playlist is expandable. These are the same keys onSaveInstanceState writes.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO );
			restoredTrackInfo = showingTrackInfo;
			lastBadHtml = icicle.getString(STATE_LAST_BAD_HTML);
			// Item whose info fetch was interrupted. A non-null value counts as a restored dialog,
			// because onPrepareDialog restarts the fetch for it.
			pendingItem = icicle.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = icicle.getString(STATE_STATUS_TEXT );
            // Writes the restored message straight into the title view so an error stays visible
            // after rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Only a spin that was still waiting for a menu item is restored here. A spinner
            // already on screen had this flag cleared and is instead restarted by the isExpanding
            // check below.
            refreshSpinning = icicle.getBoolean(STATE_START_PROGRESS_ACTION_READY);
            refreshNeeded = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// Track index to play once the player service is connected or the adapter is rebuilt;
			// -1 means nothing should be auto-played.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// startPlaybackOnLoad is only read in refreshAdapter and playerConnection, and both reset
		// it after use.
		startPlaybackOnLoad = false;
		
		// When the manager is already loading or expanding, for example across a rotation, no
		// second request is sent. The result comes through the receiver registered in onStart.
		if (Podcast24890_PlaylistManager.isLoadingOrExpanding(this)) {
			// On a cold start into a running job the flags were not restored from a bundle, so
			// they are recomputed from the resource arrays.
			if (icicle == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Podcast24890_track_types, 
						R.array.Podcast24890_track_files);
			}
			// Only expansion shows the spinner. A plain load runs without it.
			if (Podcast24890_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			// Expandable playlists go through the manager service. Any other playlist is built
			// synchronously right here from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Podcast24890_track_types, 
					R.array.Podcast24890_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// a restored dialog state forces a fresh load
				long maxAge = (showingTrackInfo || restoredTrackInfo) ? 0 : 24L * 60L * 60L * 1000L;
				loadPlaylist(maxAge);			
			} else {
				// For a non-expandable playlist no manager round trip and no broadcast are
				// involved, so refreshAdapter is called directly once the playlist is built.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24890/podcast_playlist_407387_214224_24890";
				expander = expander.fromResources(this, 
						 R.array.Podcast24890_track_files, 
						 R.array.Podcast24890_track_titles, 
						 R.array.Podcast24890_track_descriptions,
						 R.array.Podcast24890_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		}

		// While this activity is in front, the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		
		// Cast to WindowManager because getSystemService returns Object. A null display leaves
		// displayRotation at -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		// After coming back from stopped, an expandable playlist follows the manager's last
		// recorded status: EXPANDED triggers a new expansion, SAVED a load with a one-day max age,
		// and any other status does nothing.
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus expansionStatus = Podcast24890_PlaylistManager.readStatus(this);
			if (expansionStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expansionStatus == PlaylistStatus.SAVED){
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}
	
	@Override
	protected final void setContentLayout() {
		// Final, so subclasses cannot replace the audio_main layout whose recycler, ad and title
		// views this class looks up by id.
		setContentView(R.layout.audio_main);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Writes every key that onCreate reads back, so the two methods must be changed together.
		super.onSaveInstanceState(outState);
		
		// Written only when non-null. On restore, getParcelable then returns null, which means no
		// fetch is pending.
		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// Reads the live scroll offset from the dialog view. When the dialog is not showing, no
		// scroll key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// Stores the pending-spin flag, not whether a spinner is visible. A visible spinner has
		// this flag false.
		outState.putBoolean(STATE_START_PROGRESS_ACTION_READY, refreshSpinning);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	public void onStart() {
		// Every binding and receiver set up here is released in onStop, so one visible period
		// holds exactly one set.
		super.onStart();
		
		playerType = PodcastPreferences.getPlayMode(this);
		
		// The player service is bound only when neither bound nor binding. The result arrives in
		// playerConnection.onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			// Player type 2 is the same value this class writes into every play intent and into
			// audioService.playerType.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} 
		Intent intent;
		// The cache service is started as well as bound. Under Android's rules a started service
		// keeps running after onStop unbinds it.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_FILENAME);
		}
		
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, which keeps registrations paired one to one.
		if (cacheReceiver == null) {
			IntentFilter cacheActionFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheActionFilter);
			}
		}
		
		// Player broadcasts arrive here, but AudioServiceReceiver drops all of them unless the
		// service is playing this playlist.
		if (audioReceiver == null) {
			IntentFilter audioActionFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioActionFilter);
			}			
		}

		if (ringtoneReceiver == null) {
			IntentFilter rtActionFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			rtActionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			rtActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, rtActionFilter);
			}			
		}		
		
		// Results of the load, expand and save requests sent by loadPlaylist, expandPlaylist and
		// savePlaylist.
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// saveListPosition stores the scroll index, playback state and current track.
		// retainingConfig is cleared again after onRetainCustomNonConfigurationInstance may have
		// set it.
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onStop() {
		// Order matters here. The playlist is saved first, then the sync task is cancelled, and
		// the adapter's cache reference is dropped before the cache service is saved, unbound and
		// nulled.
		super.onStop();
		
		if (playlistExpandable) {
			// No save is sent while the manager is saving or expanding. An expansion was already
			// asked to save its own result.
			if (!Podcast24890_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// The task's loops check isCancelled on every item, so cancelling stops them between
		// items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// The adapter stops using the cache before the service reference is cleared below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// Receives the current reference before it is nulled. That reference may already be null
		// if the service never connected.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
	
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// setStatusText looks titleView up again when it is null.
		titleView = null;
		seekBar = null;
		// Collapses a visible spinner and clears the pending flag. A job still running will show
		// it again through onCreate's or onCreateOptionsMenu's checks.
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch task and dropping pendingItem keeps a late result from opening a
		// dialog on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause sets it
		// back to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public final void loadAds() {
		// After the base class loads its ads, the banner is loaded again into this layout's
		// contentAdLayout.
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	protected final void applyThemeColors(int position, int extra) {
		// Only records the position; -1 means no change, and the extra argument is not used.
		if (position != -1) {
			selectedPosition = position;
		}
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24890_activity_title);
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}
	
	@Override
	protected final boolean shouldShowAds() {
		// Whether ads show is decided by the static gate shared by all instances.
		return activityHelper.isAllowed(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned as an always-visible action with its own icon when shareVisible
		// is set, and removed otherwise. The refresh item is kept only when refreshNeeded is true.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Assigning refreshItem first lets startRefreshSpinner expand it at once instead of
		// deferring again.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the menu to the base class's createOptionsMenu, passing the inflater that was used
		// here.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// The same three-part test as the goto_current_track handler: the service plays this
			// playlist and it has a current index. supportInvalidateOptionsMenu calls after loads
			// and connections make this check run again.
			boolean showCurrentTrack = playlist != null && audioService != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
			item.setVisible(showCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;
		// The handled flag decides the return value. The shuffle cases leave it false, so those
		// items reach the superclass.
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);					
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				// The scroll position is stored first, so restoreListPosition in refreshAdapter
				// returns to it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24890");
				break;
			case R.id.goto_current_track:
		        if (playlist != null && audioService != null 
		        		&& playlist.isSamePlaylist(audioService.getPlaylist()) 
		        		&& playlist.getCurrentIndex() != -1) {
					intent = new Intent(this, Podcast24890_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", (playlist.getCurrentIndex()));
					// The episode screen receives the playlist through the static setter and only
					// the index through the intent extra.
					Podcast24890_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
		        } else {
		        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
		        }
				break;
			case R.id.share:
		        // The share text is built in order of preference. With the service active and
		        // playing "Sermon 1" from ep1.mp3, the body is listening_to("Sermon 1") + " " +
		        // the item's uri. Otherwise describeItem of the playlist's current item is used,
		        // and as a last resort the activity name.
		        String body = "";
		        if (audioService != null && audioService.isActive()) {
		        	String track = audioService.getNowPlayingText();
		        	// The no_track placeholder text is treated as no title at all.
		        	if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
		        		body = getString(R.string.listening_to, track);
		        	}
		        	AudioItem playingItem = audioService.getCurrentItem();
		        	if (playingItem != null) {
		        		if (body.length() > 0) {
		        			body = body + " ";
		        		}
		        		body = body + playingItem.uri;
		        	}
		        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
		        	AudioItem playlistCurrentItem = playlist.getCurrentItem();
		        	body = describeItem(playlistCurrentItem);
		        }
				if (body.length() == 0) {
					body = getString(R.string.listening_to, AppUtils.getActivityName(this, selectedIndex ));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(intent);
				handled = true;
				break;
			// The three repeat items pass a null message, so applyRepeatMode changes the mode
			// without showing a toast.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(newMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					applyRepeatMode(newMode, null);
					handled =true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(newMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on: {
				break;
			}
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.stop:
                if (audioService != null) {
                	// Stop is sent as an intent to the service's own class, using the action the
                	// service supplies.
                	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(stopIntent);
                }
                handled = true;
				break;
			}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The write-settings request code, 50, is handled in onActivityResult and kept apart from the
	 * permission request codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Dialog ids used by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_INTERNET_PROGRESS = 3;

	/**
	 * Permission request codes. Stored in pendingRequestCode, they also pick the ringtone type
	 * once access is granted.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	/**
	 * Context-menu group ids. onCreateItemContextMenu uses the playlist index as the item id, and
	 * onContextItemSelected reads both values back.
	 */
	private static final int RINGTONE_COMMAND_ID = 1;
	private static final int NOTIFICATION_COMMAND_ID = 2;
	private static final int ALARM_COMMAND_ID = 3;
	private static final int SHARE_COMMAND_ID = 4;
	private static final int TRACK_INFO_COMMAND_ID = 6;
	private static final int DOWNLOAD_AND_PLAY_COMMAND_ID = 11;
	private static final int DOWNLOAD_COMMAND_ID = 12;
	private static final int CANCEL_DOWNLOAD_COMMAND_ID = 13;
	private static final int STREAM_COMMAND_ID = 14;
	private static final int PLAY_COMMAND_ID = 15;
	private static final int PAUSE_COMMAND_ID = 16;
	private static final int STOP_COMMAND_ID = 17;
	private static final int REWIND_COMMAND_ID = 18;
	private static final int DELETE_COMMAND_ID = 19;
	/**
	 * Index passed to AppUtils.getActivityName for the fallback share text.
	 */
	int selectedIndex = -1;
	/**
	 * These two remember which sound type and which track are waiting while permission dialogs are
	 * open; -1 means nothing is pending. Every ending of the chain resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionIndex = -1;
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Updates the list, seek bar and status from player broadcasts, but only while the player
     * service is playing this activity's playlist.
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
        		// A playback state change redraws every row, so each row's playing or paused
        		// indicator follows the service.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
        			// Uses the same units that TimeFormatter.format expects for the time label.
        			// The label is looked up lazily the first time it is needed.
        			int currentSeekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(currentSeekPosition);
        			if (currentTimeView == null) {
        				currentTimeView = (TextView) findViewById(R.id.time_current);
        			}
        			if (currentTimeView != null) {
        				currentTimeView.setText(TimeFormatter.format(currentSeekPosition));
        			}
        		}
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
        		
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        		if (errorMessage != null) {
        			// Going through setStatusText stores the message in statusText, so it is saved
        			// and shown again after rotation.
        			setStatusText(errorMessage);
        		}
        	}
        }
    }
    
    /**
     * Applies the results of requests made by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Evaluated before the playlist field is replaced, so it compares against the old
        	// playlist. It is also true when the service has no playlist at all.
        	final boolean isPlayingThisPlaylist = 
        			audioService != null 
        			&& (audioService.getPlaylist() == null 
        			|| audioService.getPlaylist().isSamePlaylist(playlist));
        	// A loaded playlist is adopted with the default repeat and current shuffle modes,
        	// matched to the service, shown, and saved straight back.
        	if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		Playlist.RepeatMode repeatMode = defaultRepeatMode();
        		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        		Playlist newPlaylist = Podcast24890_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
        			refreshAdapter();
        			savePlaylist();
        			if (isPlayingThisPlaylist) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
        			}
        	        supportInvalidateOptionsMenu();
        		}
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		expandPlaylist();
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		Playlist.RepeatMode repeatMode = defaultRepeatMode();
        		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        		Playlist newPlaylist = Podcast24890_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
        			refreshAdapter();
        			if (isPlayingThisPlaylist) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
        			}
        	        supportInvalidateOptionsMenu();
        		}
    			stopRefreshSpinner();
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// The status text must name a PlaylistStatus constant, because valueOf throws
        		// IllegalArgumentException for any other name.
        		String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
        		if (statusText != null) {
        			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
        			// Only ERROR_EXPANDING stops the spinner. Other statuses leave it as it is.
        			switch (playlistStatus) {
        			case ERROR_EXPANDING:
						stopRefreshSpinner();
        				break;
					default:
						break;
        			}
        		}
        	}
        }
    }

	/*
	 * Hands a freshly loaded playlist to the audio service, keeping the
	 * service's current track when it plays an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. A service with no playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The comparison is made against the playlist field, which callers have just set
				// to newPlaylist. When the service's playlist matches it, the index is left alone.
				if (!servicePlaylist.matches((Object) playlist)) {
					// The service is playing a different playlist altogether, so it keeps that
					// playlist and the method returns early.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's current track. For example, if the service is at index 3
					// but that slot now holds a different item, indexOf finds the item at, say, 5,
					// and an unknown item is searched for by uri. A result of -1 fails
					// isValidIndex, so the new list keeps its own index.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem(); 
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
			    // The service's playback state is copied so the list and context menu show
			    // Playing, Paused or Stopped correctly.
			    newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is stored for the saved instance state and written into the title view, which is
	 * looked up lazily.
	 */
	private void setStatusText(String msg) {
		statusText = msg;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
	    	titleView.setText(msg);
		}
	}

	/**
	 * PendingIntents are matched by intent and request code, not by extras. Callers pass a fresh
	 * RequestCodes.next() so two plays with different extras do not collapse into one.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist currentPlaylist, int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, currentPlaylist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the play command: track index, player type 2, the playlist id if there is a playlist,
	 * the manager prefix, an optional title, and a pending load intent for PLAYLIST_FILENAME under
	 * its own fresh request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist currentPlaylist, int trackIndex, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (currentPlaylist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", currentPlaylist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24890_PlaylistManager.getPrefix());
		// A null or empty title is left out of the intent entirely.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24890_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent pendingIntent =
			    PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Formats "title (artist, album, date) uri" and leaves out missing parts. For example, title
	 * "Grace" with album "Series" and no artist or date gives "Grace (Series) " plus the uri. An
	 * untitled item gives just its uri, and a null item gives an empty body. The result is always
	 * wrapped in listening_to.
	 */
	private String describeItem(AudioItem item) {
		String body = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.date;
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				body = track;
				if (hasArtist || hasAlbum || hasYear) {
					body += " (";
					if (hasArtist) {
						body += trackArtist;
						if (hasAlbum) {
							body += ", " + trackAlbum;
						}
						if (hasYear) {
							// The date text goes through DateParser and is then shown as an
							// abbreviated date through DateUtils.
							Date aDate = DateParser.parse(trackYear);
							body += ", " + DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						body += trackAlbum;
						if (hasYear) {
							Date aDate = DateParser.parse(trackYear);
							body += ", " + DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date aDate = DateParser.parse(trackYear);
						body += DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					body += ")";
				}
				// The body always starts with the non-empty title at this point, so a space always
				// separates it from the uri.
				if (body.length() > 0) {
					body += " ";
				}
				body += item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				body = item.uri;
			}
		}
		return getString(R.string.listening_to, body);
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
	 * Local broadcasts stay within this app's process, and all four receivers are registered
	 * through this manager.
	 */
	private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Item whose track info is being fetched. It is parcelled into the saved state so the fetch
     * can be restarted after recreation.
     */
    AudioItem pendingItem;
	/**
	 * The most recently started cache sync task. onStop cancels and clears it.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * True when the resource arrays need expansion by the manager. It enables the load, save and
	 * refresh paths and is saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean startPlaybackOnLoad;
	private boolean retainingConfig;
	private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask pendingTask;
	/**
	 * Compared against a stream uri in isNewBadHtml, and saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
    private int autoPlayTrack = -1;
    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so their values must stay the same
     * in both places.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Names the cache service is told to select and merge. A LOADED broadcast for either name
     * triggers a new cache sync.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast24890_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast24890_playlist.json";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private boolean shareEnabled = true;
	/**
	 * While these three are false, the ringtone, notification and alarm commands do nothing in
	 * onContextItemSelected.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	private boolean blinkState = false;
	private boolean shareVisible = true;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread. Track-info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as capable. Only a reported PHONE_TYPE_NONE returns
		// false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException,
	 * including from the storage-unmounted path of setAsRingtone.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int typeResId;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeResId);
	}
	
	/**
	 * Checks in order: storage mounted, playlist present, index valid, not a live stream, and a
	 * phone-capable device for the ringtone type only. When all pass, it sends the item, the
	 * playlist folder and the type to SetRingtoneService. A non-phone device can still set
	 * notification and alarm sounds.
	 */
	private void setAsRingtone(int index, int requestType) {
		if (isStorageMounted()) {
			if (playlist != null) {
		        AudioItem item = null;
		        if (playlist.isValidIndex(index)) {
		        	item = playlist.getItem(index);
		        }
		        if (item != null) {
		        	if (item.type.isLiveStream()) {
						String fileType = ringtoneTypeName(requestType);
						String message = getString(R.string.unable_to_set_live_stream, fileType);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		        	} else if (isPhoneCapable() || requestType != RingtoneManager.TYPE_RINGTONE) {
		        		Intent service = new Intent(this, SetRingtoneService.class);
		        		service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
		        		service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		        		service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", requestType);
		        		startService(service);
		        	} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        	}
		        } else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String fileType = ringtoneTypeName(requestType);
			String message = getString(R.string.unable_to_set_no_external_storage, fileType);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		
	}

	private boolean canWriteSettings() {
		boolean can = true;
		// Before Android M (API 23) no special access is needed, so this returns true. From M on
		// the answer comes from Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

    /**
     * Records the pending request, then proceeds in one of three ways: act at once if storage
     * access is already granted, show a rationale dialog, or request the permission directly. A
     * granted request resumes in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this,
		                Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog attaches this one listener to both buttons, so `which`
						// tells OK from Cancel.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
					        ActivityCompat.requestPermissions(Podcast24890.this,
					                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPermissionIndex = -1;
						}
							
					}
		        };
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionIndex = -1;
					}
		        };

				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
		    } else {
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
		    }
		} else {
	        // With access already granted, the request code selects the sound type. An unknown
	        // code sets nothing, and the pending pair is cleared either way.
	        switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
	        }
			pendingRequestCode = -1;
			pendingPermissionIndex = -1;
		}
    }

    /**
     * Asks the user to open the system write-settings screen for this package. On return,
     * onActivityResult continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingPermissionIndex = index;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
			        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
			        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPermissionIndex = -1;
				}
					
			}
        };
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}
        };

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings return is handled. If access is now allowed and a request is
		// still pending, the chain moves on to the storage permission. A refusal clears the
		// pending pair.
		switch(requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingPermissionIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
    	
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The pending pair is cleared after every result, whether granted or denied, so a later
        // permission dialog cannot replay an old request.
        switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Uses the track index stored before the dialog, because the permission callback
				// itself carries no index.
				setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_REQUEST_CODE:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    	// Each command is added with its group id and the playlist index as item id. An invalid
    	// index or a null playlist gives an empty menu.
    	if (playlist != null && playlist.isValidIndex(index)) {
    		AudioItem item = playlist.getItem(index);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// Without a bound cache service only the share entry can appear.
    		if (audioCacheService != null) {
        		// This branch covers remote items that are not local files and are not cached yet:
        		// download, cancel, stream and transport commands.
        		if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
        			if (downloadEnabled) {
        				CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
        				// Status decides the offers. STREAMING still allows Download but hides
        				// Download-and-play, while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING hide
        				// both.
        				boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
        						&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	        			if (canDownload) {
	        				if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
	        	        		menu.add(DOWNLOAD_AND_PLAY_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
	        				}
	        				menu.add(DOWNLOAD_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_download);
	        			}
        			}
        			if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
            			menu.add(CANCEL_DOWNLOAD_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
        			}
        			CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
        			// Streaming is offered unless the item is already streaming, downloading,
        			// downloaded or playing.
        			boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
        					&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
        			if (canStream) {
            			menu.add(STREAM_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_stream);
        			}
        			// A track counts as current only when the service is playing this playlist and
        			// the index is the playlist's current one.
        			boolean sameTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        			boolean currentTrack = sameTrack && playlist.isCurrentIndex(index);
    				if (currentTrack && audioService.isPlaying()) {
    					menu.add(PAUSE_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_pause);
    				}
    				if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
    					menu.add(STOP_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_stop);
    					if (audioService != null && audioService.getPosition() > 0) {
            				menu.add(REWIND_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_rewind);
    					}
    				} else if (audioCacheService.getProgress(item.uri) > 0) {
        				menu.add(REWIND_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_rewind);
        			}
        		} else {
        			boolean sameTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        			boolean currentTrack = sameTrack && playlist.isCurrentIndex(index);
    				// Cached and local items use playlist.playbackState, which syncServicePlaylist
    				// copies from the service.
    				AudioService.PlaybackState state = playlist.playbackState;
    				// Play is shown unless this is the current track and it is already playing.
    				if (!currentTrack || state != AudioService.PlaybackState.Playing) {
            			menu.add(PLAY_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_play);
    				}
    				if (currentTrack) {
    					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
    						menu.add(PAUSE_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_pause);
    					}
    					if (state != AudioService.PlaybackState.Stopped) {
    						menu.add(STOP_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_stop);
    					}
    					if (audioService != null && audioService.getPosition() > 0) {
    	    				menu.add(REWIND_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_rewind);
    					}
    				} else if (audioCacheService.getProgress(item.uri) > 0) {
        				menu.add(REWIND_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_rewind);
        			}
        			// Delete appears only for items that have a cached copy.
        			if (item != null && audioCacheService.isCached(item.uri)) {
                		menu.add(DELETE_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_delete);
        			}
        		}
    		}
			// Share depends only on shareEnabled, not on whether the cache service is bound.
			if (shareEnabled) {
        		menu.add(SHARE_COMMAND_ID, index, Menu.NONE, R.string.audio_context_menu_share);
			}
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	// An item id of -1 carries no playlist index, so the superclass handles it.
    	if (id == -1) {
    		return super.onContextItemSelected(item);
    	}
		Intent intent = null;
    	switch (item.getGroupId()) {
    	// Only stores the item and opens the progress dialog. onPrepareDialog starts the actual
    	// fetch.
    	case TRACK_INFO_COMMAND_ID:
    		if (playlist != null) {
    			AudioItem infoItem = playlist.getItem(id);
    			if (infoItem != null) {
    				pendingItem = infoItem;
    				showDialog(DIALOG_INTERNET_PROGRESS);
    			}
    		}
    		break;
    	case SHARE_COMMAND_ID:
    		if (shareEnabled) {
    	        if (playlist != null) {
    		        AudioItem intentItem = playlist.getItem(id);
    		        if (intentItem != null) {
    		        	String body = describeItem(intentItem);
    					if (body.length() == 0) {
    						body = getString(R.string.listening_to, AppUtils.getActivityName(this, selectedIndex ));
    					}
    					intent = new Intent(Intent.ACTION_SEND);
    					intent.setType("text/plain");
    					intent.putExtra(Intent.EXTRA_TEXT, body);
    		        } else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		        }
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    			if (intent != null) {
    				startActivity(intent);
    			}
    		}
    		break;
    	case RINGTONE_COMMAND_ID:
    		// If the app cannot write system settings, that access is requested first. Otherwise
    		// the chain goes straight to the storage permission.
    		if (ringtonePermitted) {
    			if (canWriteSettings()) {
    				requestStoragePermission(RINGTONE_REQUEST_CODE, id);
    			} else {
    				requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, id);
    			}
    		}
    		break;
    	case NOTIFICATION_COMMAND_ID:
    		if (notificationPermitted) {
    			if (canWriteSettings()) {
    				requestStoragePermission(NOTIFICATION_REQUEST_CODE, id);
    			} else {
    				requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, id);
    			}
    		}
    		break;
    	case ALARM_COMMAND_ID:
    		if (alarmPermitted) {
    			if (canWriteSettings()) {
    				requestStoragePermission(ALARM_REQUEST_CODE, id);
    			} else {
    				requestWriteSettingsPermission(ALARM_REQUEST_CODE, id);
    			}
    		}
    		break;
    	case DOWNLOAD_AND_PLAY_COMMAND_ID:
    		if (playlist != null) {
    			AudioItem downloadItem = playlist.getItem(id);
    			if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
    				// Each download-and-play gets a fresh request code, so its autoplay
    				// PendingIntent stays separate from earlier ones.
    				int newRequestId = RequestCodes.next();
    				PendingIntent onGotAudioIntent = buildPlayPendingIntent(this, playlist, id, downloadItem.title, newRequestId);
    				if (onGotAudioIntent != null) {
    					// With the service bound it is called directly. Otherwise the same
    					// download is requested through a DOWNLOAD intent that carries the uri and
    					// the autoplay intent.
    					if (audioCacheService != null) {
    						audioCacheService.startDownloadWithAutoplay(downloadItem.uri, false, true, onGotAudioIntent);
    					} else {
    						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadItem.uri);
    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", onGotAudioIntent);
    						startService(intent);
    					}
    					Analytics.logEvent("Podcast", "Play", "Podcast24890");
    				} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    				}
    			}
    		}
    		break;
    	case DOWNLOAD_COMMAND_ID:
    		if (playlist != null) {
    			AudioItem downloadItem = playlist.getItem(id);
    			if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
    				if (audioCacheService != null) {
    					audioCacheService.startDownload(downloadItem.uri, false);
    				} else {
    					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadItem.uri);
    					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
    					startService(intent);
    				}
    			}
    		}
    		break;
    	case CANCEL_DOWNLOAD_COMMAND_ID:
    		// Cancelling needs the bound service. There is no intent route here.
    		if (playlist != null && audioCacheService != null) {
    			AudioItem cancelItem = playlist.getItem(id);
    			if (cancelItem != null) {
    				audioCacheService.cancelDownload(cancelItem.uri);
    			}
    		}
    		break;
    	case DELETE_COMMAND_ID:
    		if (playlist != null) {
    			AudioItem deleteItem = playlist.getItem(id);
    			if (deleteItem != null) {
    				if (audioCacheService != null) {
    					audioCacheService.deleteItem(deleteItem.uri);
    				} else {
    					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", deleteItem.uri);
    					startService(intent);
    				}
    			}
    		}
    		break;
    	case STREAM_COMMAND_ID:
    	// Stream and Play both go through playTrackAt, which sends any saved progress as the seek
    	// position.
    	case PLAY_COMMAND_ID:
    		playTrackAt(id);
			Analytics.logEvent("Podcast", "Play", "Podcast24890");
    		break;
    	case PAUSE_COMMAND_ID:
            // Pause and Stop act only on the current track of this playlist, and they mark the
            // service active first.
            if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
            	audioService.playerType = 2;
                audioService.setActive(true);
            	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            	startService(intent);
            }
    		break;
    	case STOP_COMMAND_ID:
            if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
            	audioService.playerType = 2;
                audioService.setActive(true);
            	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(intent);
            }
    		break;
    	case REWIND_COMMAND_ID:
    		// The current track is sought to 0 and its stored progress cleared. Any other track
    		// only has its stored progress reset. The list is redrawn when either happened.
    		if (audioService != null && playlist != null) {
	    		boolean cacheChanged = false;
	            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
	            	audioService.playerType = 2;
	                audioService.setActive(true);
	            	audioService.seekTo(0);
	        		if (audioCacheService != null) {
	        			String currentUrl = playlist.getUri(id);
	            		audioCacheService.setProgress(currentUrl, 0);
	        		}
	        		cacheChanged = true;
	            } else if (audioCacheService != null) {
	            	String currentUrl = playlist.getUri(id);
	            	audioCacheService.setProgress(currentUrl, 0);
	            	cacheChanged = true;
	            }
	            if (cacheChanged) {
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter !=  null) {
	                	adapter.notifyDataSetChanged();
	                }
	            }
    		}
    		break;
    	default:
    		return super.onContextItemSelected(item);
	    }
		// Every handled group returns true, even when a check inside it stopped the action.
		return true;
	}
    
    @Override
    public void onClick(View target) {
        // Transport buttons. Play and the repeat indicator act on this playlist. Next and Previous
        // go to the service only when it is playing this playlist.
        if (target != null) {
        	Intent intent;
        	switch (target.getId()) {
        	case R.id.play:
                if (audioService != null) {
    				// Hands this playlist to the service before playing. Play therefore replaces
    				// whatever was playing, starting at the current index, or at 0 with no
    				// playlist.
    				audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
                	intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                	startService(intent);
        			Analytics.logEvent("Podcast", "Play", "Podcast24890");
                }
        		break;
        	case R.id.pause:
                if (audioService != null) {
                	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                	startService(intent);
                }
        		break;
        	case R.id.stop:
                if (audioService != null) {
                	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(intent);
                }
        		break;
        	case R.id.next:
                // If the service plays another playlist, only the local current index moves, and
                // the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                	intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                	startService(intent);
                } else if (playlist != null) {
                	playlist.next(Playlist.AdvanceReason.MANUAL);
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
                } else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        		break;
        	case R.id.prev:
                if (isPlayingThisPlaylist()) {
                	intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                	startService(intent);
                } else if (playlist != null) {
                	playlist.previous();
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
                } else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        		break;
        	case R.id.indicator_shuffle:
        		String message;
        		if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        			message = getString(R.string.audio_shuffle_is_on);
        		} else {
        			message = getString(R.string.audio_shuffle_is_off);
        		}
        		break;
        	case R.id.indicator_repeat:
        		Playlist.RepeatMode newRepeatMode;
    			// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the new mode. A
    			// null playlist counts as OFF.
    			switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
    			case OFF:
    	    		newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
    				message = getString(R.string.repeating_current_song);
    				applyRepeatMode(newRepeatMode, message);
    				break;
    			case ONE_TRACK:
    	    		newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
    				message = getString(R.string.repeating_all_songs);
    				applyRepeatMode(newRepeatMode, message);
					break;
    			case ALL_TRACKS:
    	    		newRepeatMode = Playlist.RepeatMode.OFF;
    				message = getString(R.string.repeat_is_off);
    				applyRepeatMode(newRepeatMode, message);
    				break;
    			default:
    				break;
    			}
        		break;
        	}
        }
    }

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
	 * named preferences, and shows the message through the shared toast unless it is empty.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously and returns only when the write is done.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, fills five rows from the trackInfo fields. For the progress dialog,
		// starts the fetch that will later fill those fields.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView nameView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (nameView != null) {
					// An empty title falls back to the track_has_no_title text.
					nameView.setText(trackInfoTitle != null  && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// A row's heading, divider line and text are shown or hidden together, so an empty
				// value leaves no blank row.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
					    
					    // The scroll is posted so it runs after the dialog's layout pass, when the
					    // content height is known. It is restored only when a description is
					    // shown.
					    final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					    if (sv != null) {
					    	sv.post(new Runnable() {
					            @Override
					            public void run() {
					                sv.scrollTo(0, trackInfoScrollY);
					            }
					        });
					    }
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_INTERNET_PROGRESS:
			// Live streams are fetched as stream info, assets through a file descriptor, and every
			// other item from its remote uri.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				
				if (item.type.isLiveStream()) {
					// A stream uri equal to lastBadHtml skips the fetch and shows empty info at
					// once.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
				        TrackInfoTask.Listener newTrackLoadListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(newTrackLoadListener);
						pendingTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoTask.Listener newTrackInfoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_INTERNET_PROGRESS);
							trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
	            	if (item.isAsset()) {
	            		AssetInfoTask assetTask = new AssetInfoTask(newTrackInfoListener);
	            		pendingTask = assetTask;
	    				try {
	        				String filename = item.uri;
	            			String folder = playlist != null ? playlist.folder : null;
	            			// Asset path example: folder "audio" and uri "a.mp3" give
	            			// "audio/a.mp3". A null or empty folder gives "a.mp3".
	            			String path = (folder == null || "".equals(folder))?filename:(folder+"/"+filename);
	    					assetTask.execute(getAssets().openFd(path));
	    	            } catch (IOException e) {
	    	                // Report on an error.
	    					e.printStackTrace();
	    					// When the asset cannot be opened, the dialog is still shown, with
	    					// empty info and the item's description.
	    					pendingTask = null;
	    					pendingItem = null;
							if (handler != null) {
					        	handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
	    	            }
	            	} else {
	            		RemoteInfoTask remoteTask = new RemoteInfoTask(newTrackInfoListener);
    					pendingTask = remoteTask;
        				remoteTask.execute(item.uri);
	            	}
				}
			} else {
				// With no item pending there is nothing to fetch, so the progress dialog is
				// removed on the next turn of the main loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_INTERNET_PROGRESS);
						}
					});
				}
			}
			break;
		}
	}

	@Override
    protected Dialog onCreateDialog(int id)	{
    	// Runs once per id until removeDialog. After that, showDialog builds the dialog again and
    	// onPrepareDialog fills it.
    	Dialog dialog;
    	switch(id) {
    	case DIALOG_TRACK_INFO:
    		// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
    		// child views.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Clearing the flag stops the dialog from being saved as showing, so it
    					// does not come back after a later rotation.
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
    		break;
    	case DIALOG_INTERNET_PROGRESS:
            final ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch, forgets the item and drops the dialog, but only
					// while a task is running.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
			    		removeDialog(DIALOG_INTERNET_PROGRESS);
					}
				}
            	
            });

            dialog = dlg;
            break;
        default:
        	dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog;
	}
	
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) { 
		// The same listener is attached to OK and Cancel. Callers tell them apart by `which`, and
		// a back-press cancel goes to cancelListener.
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }
    
	/**
	 * Clears the pending task and item at once, then on the UI thread swaps the progress dialog
	 * for the info dialog. Stream title example: item "Radio" and song "Hymn" give "Radio", two
	 * line separators, then "Hymn". Listener counts and bitrate fill the stream row, and artist,
	 * album and year are blanked.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
        	handler.post(new Runnable() {

				@Override
				public void run() {
		    		removeDialog(DIALOG_INTERNET_PROGRESS);
	        		// Compared by identity with TrackInfo2.empty(), so that marker object gives
	        		// the plain title and no stream details.
	        		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String sep = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {									
							trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
	        			String message = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
	        			message = message + sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
	        			message = message + sep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
	        			message = message + sep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
	                	message = message + sep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
	        			trackInfoShoutcast = message;
	    			} else {
	    				trackInfoTitle = item.title;
	        			trackInfoShoutcast = "";
	    			}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
    	    		showDialog(DIALOG_TRACK_INFO);
	        		isNewBadHtml(item.uri);
				}
    		});
    	}
    }

	private boolean isNewBadHtml(String trackUri) {
		// A null uri is never new. Any uri different from lastBadHtml is.
		return trackUri != null && !trackUri.equals(lastBadHtml);
	}
	
    /**
     * Keeps the list in step with the cache service's downloads, deletions and loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter !=  null) {
                	adapter.notifyDataSetChanged();
                }
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		String filter = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		if (filter != null && filter.length() > 0 && playlist != null) {
        			playlist.indexOfUri(filter);
        		}
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
        		String filter = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		// The deletion toast appears only when the deleted uri belongs to this playlist.
        		if (filter != null && filter.length() > 0 && playlist != null && playlist.indexOfUri(filter) != -1) {
        			Toast.makeText(Podcast24890.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        		}
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
        		// Either cache file finishing its load starts a fresh sync task and redraws the
        		// list.
        		if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
    		        cacheSyncTask = new PlaylistCacheSyncTask();
    		        if (cacheSyncTask != null) {
    		        	cacheSyncTask.execute();
    		        }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter !=  null) {
                    	adapter.notifyDataSetChanged();
                    }
        		}
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
        		
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
        		// An empty or missing error message shows nothing.
        		if (errorMessage != null && errorMessage.length() > 0) {
        			Toast.makeText(Podcast24890.this, errorMessage, Toast.LENGTH_LONG).show();
        		}
        	}
        }
    }

	/**
	 * Sets the current index, takes the item from the adapter, and does nothing more without an
	 * adapter item or a bound service. The same play intent is used for bindService when the
	 * player is not bound yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);			
		}
		AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        	item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
            	audioService.setActive(true);
            	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        		if (audioCacheService != null) {
        			// Stored progress of 0 or more is sent as SEEK_TO. A negative value leaves it
        			// out.
        			int seekPosition = audioCacheService.getProgress(item.uri);
        			if (seekPosition >= 0) {
                    	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
        			}
        		}
    			startService(intent);
				// Nulling the title view makes the next setStatusText look it up again.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
            } 
        }
	}

	// Blinks the current time label while playback is paused.
	private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkState, so two ticks make one full visible-then-hidden cycle.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Shows the service position on the seek bar and the time label, with a position of -1
			// shown as "0:00". It reposts itself every 1000 ms only while playing, so once paused
			// or stopped it must be posted again to resume.
			if (audioService != null) {
				if (seekBar != null) {
					int seekTime = audioService.getPosition();
					if (seekTime != -1) {
						seekBar.setProgress(seekTime);
						setCurrentTimeText(TimeFormatter.format(seekTime));
					} else {
						seekBar.setProgress(seekTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};

	private void setCurrentTimeText(String currentTimeText) {
		
		// Looked up lazily because the label may not be found before layout, and a null result is
		// tolerated.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);	
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}	
	
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        audioCacheService = (AudioCacheService) binder.serviceRef.get();
	        audioCacheBound = true;
	        
	        audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
	        audioCacheService.loadAndMerge(CACHE_FILENAME);
	        
	        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
	        }
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter !=  null) {
	        	adapter.setCache(audioCacheService);
	        }
	        cacheSyncTask = new PlaylistCacheSyncTask();
	        if (cacheSyncTask != null) {
	        	cacheSyncTask.execute();
	        }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
	        // On disconnect, the snapshot and the adapter's cache are dropped, so rows stop
	        // showing cache state.
	        audioCacheBound = false;
	        cacheSnapshot = null;
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter !=  null) {
	        	adapter.setCache((CacheSnapshot)null);
	        }
		}
    	
    };

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        if (playlist != null && audioService != null) {
	        	Playlist startedPlaylist = audioService.getPlaylist();
	        	if (startedPlaylist != null && startedPlaylist.size() != 0) {
	        		if (playlist.isSamePlaylist(startedPlaylist)) {
	        			playlist = startedPlaylist;
	        			audioService.playerType = 2;
	                	audioService.setActive(isDownloadCheck());
	        			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        			if (adapter != null) {
	        				adapter.setPlaylist(startedPlaylist);
	        			}
	        		}
				} else {
					audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
                    audioService.setActive(isDownloadCheck());
				}	
		        cacheSyncTask = new PlaylistCacheSyncTask();
		        if (cacheSyncTask != null) {
		        	cacheSyncTask.execute();
		        }
		        // autoPlayTrack wins over startPlaybackOnLoad. Both are reset afterwards, so one
		        // connection triggers playback at most once.
		        if (autoPlayTrack >= 0) {
		        	playTrackAt(autoPlayTrack);
		        	autoPlayTrack = -1;
			        startPlaybackOnLoad = false;	
		        } else if (startPlaybackOnLoad) {
		        	playTrackAt(0);	
			        startPlaybackOnLoad = false;	
		        }
	        }
	        // Re-evaluates goto_current_track, which depends on the service that has just
	        // connected.
	        supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
	        serviceBound = false;
		}
    	
    };

	/**
	 * Walks the playlist off the UI thread, bringing cache availability and statuses in line with
	 * the files on disk and the player. It returns a Boolean saying whether anything changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		public PlaylistCacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Copied into a local so a concurrent onStop nulling the field cannot switch services
			// partway through the loop.
			AudioCacheService audioCacheService = Podcast24890.this.audioCacheService;
			boolean cacheChanged = false;
			if (playlist != null && audioCacheService != null) {
                boolean allowCache = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean syncCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = syncCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();
					
		            int count = playlist.size();
		            for (int index = 0; index < count && !isCancelled(); index++) {
		            	AudioItem playlistItem = playlist.getItem(index);
		            	if (playlistItem != null) {
		            		String fromUri = playlistItem.uri;
		            		boolean sameURI = playlistItem.isSameAs(currentItem);
		            		if (audioCacheService.isCached(fromUri)) {
		            			CacheItem cacheItem = audioCacheService.getItem(fromUri);
		            			// Reconciles availability with the disk. An available item whose
		            			// file is missing becomes unavailable. An unavailable DOWNLOADED
		            			// item becomes available if its file exists, otherwise its status
		            			// resets to NONE.
		            			if (cacheItem.available) {
		            				boolean fileExists = allowCache && isFileCached(cacheItem.fileName);
	        				        if (!fileExists) {
	        				        	audioCacheService.setAvailable(fromUri, false);
	        							cacheChanged = true;
	        				        }
		            			} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
	        						boolean fileExists = allowCache && isFileCached(cacheItem.fileName);
	        				        if (fileExists) {
	        				        	audioCacheService.setAvailable(fromUri, true);													
	        				        } else {
	        				        	audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);													
	        				        }
	        						cacheChanged = true;
		            			}
		            			CacheItem.CacheStatus cacheStatus = cacheItem.status;
	            				// Queued downloads are started only while downloads are allowed (storage
	            				// mounted), and never for live streams or local items.
	            				if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
	            					if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
	            						audioCacheService.startDownload(playlistItem.uri, false);
	            					}
	            				} else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
	            					if (!syncCurrentTrack || !sameURI) {
		            					audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
		            					cacheChanged = true;
	            					}
	            				}
		            		}
		            		// The service's current track takes its status from the live player:
		            		// STREAMING or PLAYING while playing, PAUSED when paused. A stopped
		            		// player leaves the status unchanged.
		            		if (syncCurrentTrack && sameURI) {
		            			if (audioService.isPlaying()) {
		            				if (audioService.isStreaming()) { 
		            					audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
		            				} else {
		            					audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
		            				}
			            			cacheChanged = true;
		            			} else if (audioService.isPaused()) {
		            				audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
	            					cacheChanged = true;
		            			}
		            		}
		            	}
		            }
				} else {
		            // Without a player only the disk-availability checks run. Queued downloads and
		            // playing statuses are left untouched.
		            int count = playlist.size();
		            for (int index = 0; index < count && !isCancelled(); index++) {
		            	AudioItem playlistItem = playlist.getItem(index);
		            	if (playlistItem != null) {
		            		String fromUri = playlistItem.uri;
		            		if (audioCacheService.isCached(fromUri)) {
		            			CacheItem cacheItem = audioCacheService.getItem(fromUri);
		            			if (cacheItem.available) {
		            				boolean fileExists = allowCache && isFileCached(cacheItem.fileName);
	        				        if (!fileExists) {
	        				        	audioCacheService.setAvailable(fromUri, false);
	        							cacheChanged = true;
	        				        }
		            			} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
	        						boolean fileExists = allowCache && isFileCached(cacheItem.fileName);
	        				        if (fileExists) {
	        				        	audioCacheService.setAvailable(fromUri, true);													
	        				        } else {
	        				        	audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);													
	        				        }
	        						cacheChanged = true;
		            			}
		            		}
		            	}
		            }
				}
			}
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean cacheChanged = (Boolean) result;
			// Redraws only when the task ran to completion and changed something.
			if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter !=  null) {
                	adapter.notifyDataSetChanged();
                }
			}
		}
		
	}

	private boolean isFileCached(String path) {
		AudioCacheService audioCacheService = this.audioCacheService;
		// False without a cache service or with an empty name. Otherwise the name is resolved to a
		// full path by the service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	public final void onItemClick(final int adapterPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (adapterPosition < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24890_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", (adapterPosition));
		Podcast24890_PlaylistManager.setCurrentPlaylist(playlist);
		// The episode screen opens through IntentLauncher after AdLoader's interstitial step, with
		// the playlist published statically first.
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}
	
	private void refreshAdapter() {
		// Creates the adapter on first use, otherwise updates its playlist and cache. It then
		// restores the scroll and handles any pending auto-play if the service is already bound.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter;
			adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService
					, R.layout.podcast_list_row_podcast24890);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreListPosition();
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean tempPause = audioService.isStopped();
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. A pause on this playlist is kept. The auto-play request is cleared
				// either way.
				if (tempPause || (audioService.isPaused() && !playThisList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackOnLoad = false;
			} else if (startPlaybackOnLoad) {
				boolean playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean tempPause = audioService.isStopped();
				if (tempPause || (audioService.isPaused() && !playThisList)) {
					playTrackAt(0);
				}
				startPlaybackOnLoad = false;
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no stored index, 0 is used and the list scrolls to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		int ix;
		if (layoutManager != null) {
			// Stores the first fully visible row, with NO_POSITION stored as 0, plus the
			// playlist's playback state name and current index.
			ix = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (ix == RecyclerView.NO_POSITION) {
				ix = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", ix);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		// True only when both the service and the playlist exist and the service holds the same
		// playlist.
		boolean isPlayingThisPlaylist =
				audioService != null 
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingThisPlaylist;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode currentShuffleMode;
		// defaultShuffleMode returns SEQUENTIAL, so this branch is always taken. The fallbacks to
		// the playlist and the service apply only if it returned null.
		if (defaultShuffleMode() != null) {
			currentShuffleMode = defaultShuffleMode();
		} else if (playlist != null) {
			currentShuffleMode = playlist.shuffleMode;
		} else if (audioService != null){
			currentShuffleMode = audioService.getShuffleMode();
		} else {
			currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return currentShuffleMode;
	}

}
