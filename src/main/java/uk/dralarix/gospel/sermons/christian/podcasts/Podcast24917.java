/*
 * Activity screen that lists one podcast's episodes and controls their playback and downloads. It
 * builds the episode playlist directly from resource arrays, or asks a playlist manager service to
 * load or expand it and then takes the result from that service's local broadcasts. Each playlist
 * it receives goes to a RecyclerView adapter and, where appropriate, to a bound playback service;
 * a bound cache service tracks downloads, and CacheSyncTask reconciles cache entries with files on
 * disk and with the player's state. Services are bound and receivers registered in onStart, and
 * all of them are released in onStop. Context menu groups map to per-episode actions, including
 * play, download, stream, rewind, delete, share, sound-setting with its permission flow, and a
 * track-info dialog filled by background metadata tasks.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own listener for toolbar button clicks, list row clicks, row context menus and
 * adapter callbacks, so all the list's interaction ends up in methods of this activity.
 */
public class Podcast24917 extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
	{
	/**
	 * Resource id handed to AppUtils.getAppName when share text would otherwise be empty; -1 is
	 * passed unchanged because nothing in this class assigns it.
	 */
	int fallbackTitleId = -1;
	/**
	 * Last status or error message shown in the track title view; saved in the instance bundle so
	 * onCreate can show it again after recreation.
	 */
	private String statusText;
	/**
	 * Playback service obtained from the binder in audioConnection; cleared only in onDestroy, so
	 * it may still be set after the service disconnects or is unbound.
	 */
	private AudioService audioService;
	/**
	 * Cache service obtained in audioCacheConnection and set back to null in onStop after
	 * unbinding, so every use checks for null.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcast manager used to register and unregister all four receivers; these broadcasts
	 * stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Most recent cache reconciliation task; onStop cancels only the task held here and then
	 * clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Playlist shown in the list; replaced by the manager's playlist on load or expand broadcasts,
	 * and by the service's own instance when the service already plays the same playlist.
	 */
	private Playlist playlist;
	private CacheSnapshot currentCacheSource;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private int lastPosition;
	/**
	 * Sound request code (1 ringtone, 2 notification, 3 alarm) kept while permission dialogs are
	 * open; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the episode the pending sound request is for; -1 means none, and it is
	 * reset together with pendingRequestCode.
	 */
	private int pendingItemId = -1;
	/**
	 * Play mode read again from PodcastPreferences on every onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	/**
	 * Single toast reused by setRepeatMode, so a new repeat message replaces the text of the one
	 * already showing instead of queueing another toast.
	 */
	private Toast toast = null;
	private int sentinelFlags = -536870913;
	private int sentinelFlagsBackup = -536870913;
	/**
	 * True between onServiceConnected and onStop for the playback service; the connection callback
	 * is the only place that sets it.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as a bind is requested, before the connection callback arrives, so onStart and
	 * playTrack do not issue a second bind while the first is pending.
	 */
	private boolean audioServiceStarted = false;
	/**
	 * Same pairing as the playback flags, for the cache service: bound is set in the connection
	 * callback, started when the start and bind requests are sent.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	/**
	 * Sound-setting switches for context menu groups 1 to 3; while false, those groups do nothing
	 * in onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Adds the share entry (group 4) to each row's context menu and lets it run.
	 */
	private boolean canShareTrack = true;
	/**
	 * Keeps the share action in the toolbar menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean canShareFromMenu = true;
	/**
	 * True when the playlist comes from the manager service, by loading the saved JSON or by
	 * expanding from resources, rather than being built in onCreate; it drives saving in onStop
	 * and reloading in onRestart and is kept in the instance bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start the first track once the service and playlist are both ready; set to false
	 * in onCreate and cleared wherever autoplay is consumed.
	 */
	private boolean autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	/**
	 * Phase of the blink timer; each tick shows or hides the time view and then flips this value.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created with the activity, so posted runnables run on the UI thread; metadata callbacks use
	 * it to update dialogs from background tasks.
	 */
	private final Handler handler = new Handler();

	// UI components
	protected RecyclerView recyclerView;
	/**
	 * Linear layout manager of the list, used to save and restore the first fully visible row in
	 * activity preferences.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Toolbar refresh item whose action view is expanded while a refresh runs; null when the menu
	 * has not been built yet or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can show the
	 * indicator later; kept in the bundle under StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh item stays in the options menu; set only when the playlist is
	 * expandable.
	 */
	private boolean needsRefreshAction;
	
	// Track info dialog
	private View trackInfoView;
	/**
	 * Managed dialog id that shows the collected track metadata; see onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Managed dialog id for the indeterminate progress dialog; preparing it starts the metadata
	 * fetch for trackInfoItem.
	 */
	private static final int DOWNLOAD_STATUS_DIALOG = 3;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or by
	 * cancelling it, and saved across recreation.
	 */
	boolean showingTrackInfo;

	// Values for creating and displaying track info
	int trackInfoScrollY;
	/**
	 * The track* strings are the field values shown by the track info dialog; loading callbacks
	 * fill them and onSaveInstanceState keeps them.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Episode whose metadata is being fetched; if it is non-null after restore, onCreate treats a
	 * fetch as in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's URI by isNewHtml; an equal URI skips the download and shows
	 * empty info. Saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once playback has been attempted.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Static switch that adds the download and download-and-play entries to remote rows' context
	 * menus.
	 */
	private static boolean downloadOptionsEnabled = true;
	
	// Request code used when asking the user to allow writing system settings
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	// Gate management
	private static AndromoActivity.AdGate stateHelper = new AndromoActivity.AdGate();

	/**
	 * This screen is never the app's home activity.
	 */
	@Override
	protected boolean isHomeActivity() {
		return false;
	}

	@Override
	public String[] getActivityClasses() {
		// Activity class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityType() {
		return "Podcast";
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24917_activity_title);
	}
	
	@Override
	protected boolean shouldShowAds() {
		// Banner ads depend on the static stateHelper gate, which all instances of this activity
		// share.
		return stateHelper.isAllowed(this, "none");
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentLayout() {
		// audio_main must contain the recycler, contentAdLayout and the player views looked up by
		// id elsewhere in this class.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		// contentAdLayout must be a LinearLayout, since the banner loader receives it through that
		// cast.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Updates the player views from playback broadcasts, but only while the service is playing
	 * this activity's playlist; broadcasts about other playlists are ignored.
	 * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are in the filter but match no branch, so they
	 * have no effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;
			
			// A state change can change any row's play indicator, so the whole list is redrawn
			// rather than one row.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra goes straight to the seek bar and through TimeFormatter,
					// so the bar's max must use the same unit; a missing extra gives 0.
					final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// The time view is looked up once and cached; onStop does not clear it, only
					// the title view and seek bar.
					if (timeCurrentView == null)
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					if (timeCurrentView != null)
						timeCurrentView.setText(TimeFormatter.format(position));
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title text through setStatusText, so they also
				// survive recreation.
				final String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}
	
	/**
	 * Keeps the list in step with cache service broadcasts: status changes redraw rows, a deletion
	 * within this playlist is announced, a finished cache load triggers reconciliation, and errors
	 * are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted URI belongs to this playlist (index not
				// -1); deletions for other podcasts' episodes pass silently.
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(uri);
					if (index != -1)
						Toast.makeText(Podcast24917.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// Only loads of the shared audio_cache.dat or this podcast's own cache file start
				// a new CacheSyncTask and redraw, since those are the two files selected and
				// merged when the service connects.
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast24917_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null)
							cacheSyncTask.execute();
						
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do for a cancelled download
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty messages are dropped as well as null ones, so no blank toast is shown.
				final String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					final Toast toast = Toast.makeText(Podcast24917.this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}
	
	
	/**
	 * Registered in onStart for ringtone-set and error broadcasts, but handles neither; results
	 * from SetRingtoneService have no visible effect here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	
	/**
	 * Takes playlists from the manager service. Loaded and expanded playlists get repeat OFF and
	 * the current shuffle mode, go to the service and adapter, and rebuild the menu; a failed load
	 * falls back to expansion, and an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one: true when the service has none or is playing the playlist
				// being replaced.
				boolean serviceSyncNeeded = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager keeps the result in a static slot; a null result leaves the current
				// list untouched.
				Playlist currentPlaylist = Podcast24917_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					// The adapter is rebuilt before saving, and savePlaylist also sets the
					// manager's current playlist to this same instance before writing the JSON
					// file.
					setupAdapter();
					savePlaylist();
					
					if (serviceSyncNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					Podcast24917.this.supportInvalidateOptionsMenu();
				}
			}
			// Attempt to refresh playlist
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resource arrays; expandPlaylist
				// also starts the refresh indicator, which the EXPANDED or ERROR broadcast stops.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as in the LOADED branch, but the expanded playlist is not saved here,
				// because the expand request already asks the manager to save afterwards.
				boolean serviceSyncNeeded = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Podcast24917_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					setupAdapter();
					
					if (serviceSyncNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					Podcast24917.this.supportInvalidateOptionsMenu();
				}
				// Runs even when the manager has no playlist, so the indicator never stays
				// expanded after an expansion ends.
				stopRefreshing();
			}
			else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; PLAYLIST_SAVED matches no branch and
				// does nothing. PlaylistStatus.valueOf throws IllegalArgumentException for a
				// status string that names no constant.
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus code = PlaylistStatus.valueOf(status);
					switch (code) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// Hands the given playlist to the service, keeping the service's current track where it can be matched
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both the service and the new playlist must exist, otherwise nothing happens. When the
		// service's list is a different playlist, it returns early and leaves the service alone.
		// When it is the same playlist in another instance, it moves the current index to where
		// the service's current item now sits. Example: the service is on index 3, episode X;
		// after a refresh X is at index 5. getItem(3) is not X, indexOf(X) returns 5, so the new
		// list's current index becomes 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Starts from the old index as a guess, which is right whenever the refresh
					// did not shift any items.
					int currentTrack = servicePlaylist.getCurrentIndex();
					// Check if the service's current track matches the track at the same position
					if (currentTrack == -1
							|| !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						// Try to find the new track that matches the old one
						AudioItem currentItem = audioService.getCurrentItem();
						// Looks up the item first and, failing that, matches by URI, so an episode
						// whose metadata changed can still be found; with no current item the
						// index stays -1.
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentTrack = -1;
					}
					// An index not found in the new list keeps whatever current index it already
					// had instead of being set to -1.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the service's playback state so rows show playing or paused
				// correctly; this runs only when the service already had a playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// Player type 2 is written after every playlist hand-off in this class, so this
			// activity's playlists are always tagged with the same player type.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	private void stopRefreshing() {
		// Collapsing the action view ends the refresh animation; the flag is cleared so
		// onCreateOptionsMenu will not start it again.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * When the playback service connects, it gives the service this playlist if the service has an
	 * empty one, or adopts the service's instance if it holds the same playlist, so the list shows
	 * the live position. A service playing a different playlist keeps it. Afterwards the cache is
	 * reconciled, any pending autoplay runs, and the menu is rebuilt.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service list counts the same as none, so the service is taken over and
				// marked active for this playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					
					// The adapter may still hold the old instance, so it is pointed at the adopted
					// one.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
				
				// A specific track from the launching intent takes precedence over autoPlayFirst;
				// both are cleared so the autoplay happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, the cache service selects the shared cache and then merges this podcast's cache
	 * file; their LOADED broadcasts trigger another reconciliation. The adapter receives the
	 * service so rows can show download state. On disconnect, the adapter's cache is cleared.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;
			// Order matters: the shared cache is selected first, then the podcast-specific entries
			// are merged into it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24917_cache.dat");
			
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
					audioService.setActive(true);
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			
			// Reconciles immediately with whatever the cache holds, without waiting for the LOADED
			// broadcasts.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			
			currentCacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	private void savePlaylist() {
		// Asks the manager service to write the playlist to Podcast24917_playlist.json; the
		// playlist is set as the manager's current one first, so that instance is the one saved.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.action.SAVE", null, this, Podcast24917_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24917_playlist.json");
		
		Podcast24917_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackNumber, String fallbackTitle, int requestCode) {
		// PendingIntents that differ only in extras are treated as the same intent, so callers
		// pass a fresh request code to keep each track's play intent separate; flags 0 means an
		// equal existing PendingIntent is reused as it is.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackNumber, fallbackTitle), 0);
	}
	
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNumber, String fallbackTitle) {
		// The play intent names the track index, player type 2, the playlist id when there is one,
		// the manager's action prefix and an optional title. Inside it is a PendingIntent that
		// loads the saved playlist JSON through the manager, with its own request code from
		// RequestCodes.next().
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackNumber);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24917_PlaylistManager.getActionPrefix());
		if (fallbackTitle != null && ! fallbackTitle.isEmpty())
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", fallbackTitle);

		// Add an intent that loads the playlist
		Intent loadIntent = Podcast24917_PlaylistManager.createLoadIntent(context, "Podcast24917_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		
		return intent;
	}
	
	private String buildNowPlayingText(AudioItem item) {
		// Builds share text as title, an optional bracket of album, artist and short date, then
		// the URI, wrapped in the listening_to string. Example: title Grace, artist Smith, no
		// album or date, URI ep1.mp3 gives Grace (Smith) ep1.mp3. With no title only the URI is
		// used; a null item gives listening_to with an empty value.
		String nowPlaying = "";
		
		// If there is a title, show it plus album and artist info
		if (item == null || item.title == null || item.title.length() == 0) {
			// An item with no title and no URI leaves nowPlaying empty, and the result is still
			// wrapped in listening_to.
			final String fileName = (item == null || item.uri == null ? "" : item.uri); 
			if (fileName != null && fileName.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		else {
			nowPlaying = item.title;
			
			boolean hasAlbum = (item.album != null && item.album.length() > 0);
			boolean hasArtist = (item.artist != null && item.artist.length() > 0);
			boolean hasDate = (item.date != null && item.date.length() > 0); 
			// Inside the bracket, album comes first, then artist, then date, joined by commas; the
			// bracket is added only when at least one of the three is non-empty.
			if (hasAlbum || hasArtist || hasDate) {
				nowPlaying += " (";
				if (hasAlbum) {
					nowPlaying += item.album;
					if (hasArtist)
						nowPlaying += ", " + item.artist;
					if (hasDate) {
						// The raw date string goes through DateParser and is shown as an
						// abbreviated date only, with no time.
						Date date = DateParser.parse(item.date);
						nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_SHOW_DATE
							      | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else {
					if (hasArtist) {
						nowPlaying += item.artist;
						if (hasDate) {
							Date date = DateParser.parse(item.date);
							nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), 
									DateUtils.FORMAT_SHOW_DATE
								      | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) {
						Date date = DateParser.parse(item.date);
						nowPlaying += DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_SHOW_DATE
							      | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				nowPlaying += ")";
			}
			
			// The title is never empty on this branch, so a space always separates the text from
			// the URI.
			if (nowPlaying.length() > 0)
				nowPlaying += " ";
			nowPlaying += item.uri;
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * True only when the service exists and holds this activity's playlist; the playback receiver
	 * and the previous and next buttons depend on this check.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Starts playback of the specified track.
	 */
	private void playTrack(int index) {
		// The index is set on the playlist first, so the service receives it already pointing at
		// the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is taken from the adapter, not the playlist, so it reflects the list as shown;
		// without an adapter row or a bound service nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(index);
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			// The play action and the service class both come from the running service, so the
			// intent goes to the same service instance already bound.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			
			// Resume from the saved position if there is one
			if (audioCacheService != null) {
				// A saved position of 0 or more is sent as SEEK_TO, so playback resumes where the
				// cache recorded it; a rewound episode stores 0 and starts from the beginning.
				int progress = audioCacheService.getProgress(audioItem.uri);
				if (progress >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}
			
			startService(intent);
			
			// Cleared so the next setStatusText looks the title view up again.
			trackTitleView = null;
			
			// If the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected then attaches the playlist.
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	private boolean isLocalFilePresent(String path) {
		AudioCacheService audioCacheService = this.audioCacheService;
		// Cache entries store a file name that the cache service turns into a full path; false
		// when the service is gone or the name is null or empty.
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
    /**
     * Background reconciliation of cache entries with files on disk and with the player. It
     * returns whether it changed any entry, and onPostExecute redraws the list only in that case.
     * It is started after either service connects and after cache loads, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    	{
		public CacheSyncTask() {
			}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Copied to a local so it cannot become null part way through the loop if onStop
			// clears the field.
			AudioCacheService audioCacheService = Podcast24917.this.audioCacheService;
			boolean updated = false;
			
			if (playlist != null && audioCacheService != null) {
				// Without external storage no file counts as present, so every available entry is
				// marked unavailable and downloaded entries are reset to NONE.
				boolean keepFiles = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				
				// If there is a service, make sure the cache matches the current list
				if (audioService != null) {
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of the service's item, so playback statuses are changed only for
					// tracks of the playing playlist.
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem audioItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					
					final int trackCount = playlist.size();
					// isCancelled is checked on each item, so cancelling in onStop ends the loop
					// at the next item.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String audioFile = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(audioItem);
							
							// Check that cached files still exist locally
							if (audioCacheService.isCached(audioFile)) {
								// The entry is read once per item; the later branches decide from
								// this copy.
								CacheItem cacheItem = audioCacheService.getItem(audioFile);
								if (cacheItem.available) {
									// An entry marked available whose file is gone is marked
									// unavailable, so the list stops offering local playback.
									boolean localFileExists = keepFiles && isLocalFilePresent(cacheItem.fileName);
									if (!localFileExists) {
										audioCacheService.setAvailable(audioFile, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// A DOWNLOADED entry that is not marked available is made
									// available again if its file exists, or reset to NONE so it
									// can be downloaded again; either way it counts as an update.
									final boolean localFileExists = keepFiles && isLocalFilePresent(cacheItem.fileName);
									if (localFileExists)
										audioCacheService.setAvailable(audioFile, true);
									else
										audioCacheService.setStatus(audioFile, CacheItem.CacheStatus.NONE);
									
									updated = true;
								}
								
								final CacheItem.CacheStatus status = cacheItem.status;
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									// Start downloading the file where necessary
									if (item.isRemote() && !item.type.isLiveStream())
										audioCacheService.startDownload(item.uri, false);
								}
								else if (status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track of this playlist is set to STOPPED.
									if (!isPlaylistPlaying || !isCurrentAudioItem) {
										audioCacheService.setStatus(audioFile, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}
							
							// Reflect the service's playback state on the current item
							if (isPlaylistPlaying && isCurrentAudioItem) {
								// Only playing and paused are copied to the current track's entry;
								// a stopped service leaves the entry as it is.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										audioCacheService.setStatus(audioFile, CacheItem.CacheStatus.STREAMING);
									else
										audioCacheService.setStatus(audioFile, CacheItem.CacheStatus.PLAYING);
									updated = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(audioFile, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service, only the file checks run; queued downloads and
					// playback statuses are left as they are.
					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							// Check that cached files still exist locally
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.available) {
									boolean localFileExists = keepFiles && isLocalFilePresent(cacheItem.fileName);
									if (!localFileExists) {
										audioCacheService.setAvailable(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									final boolean localFileExists = keepFiles && isLocalFilePresent(cacheItem.fileName);
									if (localFileExists)
										audioCacheService.setAvailable(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									
									updated = true;
								}
							}
						}
					}
				}
			}
			
			// False when there is no playlist or cache service, or when no entry changed.
			return updated;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override 
		protected void onPostExecute(Boolean result) {
			// A cancelled task never touches the views, even if it finished before being
			// cancelled.
			if (!isCancelled() && result) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private String soundTypeName(int type) {
		// Maps a RingtoneManager type to its label for toast messages; any other value throws
		// IllegalArgumentException, so callers must pass RingtoneManager types, not the 1 to 3
		// request codes.
		int stringId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
	}

	private void expandPlaylist() {
		// Builds a playlist shell with this podcast's path, manual source, shuffle mode and repeat
		// OFF, and stores it as the manager's current playlist. The manager is then started with
		// the four resource array ids, the JSON file name and save-after-expanding. Its result
		// comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24917_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24917/podcast_playlist_407387_214224_24917";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917_Episode";
		Podcast24917_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24917_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24917_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24917_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24917_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24917_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Started after the request is sent; if the menu does not exist yet, this only records
		// that the indicator should start once the menu is built.
		startRefreshing();
	}

	private void setupAdapter() {
		// The adapter is created once and then updated in place, which keeps the RecyclerView's
		// existing adapter. Afterwards the saved scroll position is restored and pending autoplay
		// is considered.
		if (recyclerView == null)
			return;
		
		// Set up the RecyclerView adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24917));
		}
		else {
			// The cache is only replaced when present, so a null service does not wipe a cache the
			// adapter already has.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}
		
		restoreScrollPosition();
		
		// Without a service, autoplay waits for onServiceConnected, which checks the same flags.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay starts only when the service is stopped, or paused on another
					// playlist, so playback already in progress is not interrupted; the request is
					// consumed even when skipped.
					if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayFirst) {
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
						playTrack(0);
				}
				else
					return;
				// Reached only after one of the autoplay branches ran, so autoplay is tried once.
				autoPlayFirst = false;
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// Yields SEQUENTIAL as set here; every playlist built or received in this class takes its
		// shuffle mode from this method.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private void restoreScrollPosition() {
		int listIndex = 0;
		// Activity-private preferences key listIndex, default 0, so a first visit starts at the
		// top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example when one tall row fills the screen, so
			// 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state name and current index are stored next to the scroll
						// position, but only when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the value is stored before onPause returns.
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The broadcast manager must exist before onStart registers receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24917_activity_title);
		
		// Set up the RecyclerView and layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not resize the list view itself.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean gettingTrackInfo;
		// Restores the track info and refresh state saved by onSaveInstanceState; gettingTrackInfo
		// becomes true if the dialog was showing or a metadata fetch was in progress.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			
			// The saved key StartProgressWhenActionReady holds refreshInProgress, meaning the
			// refresh indicator is still waiting for the menu.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra gives -1, which means no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is not busy, this either requests the saved playlist or builds one from
		// resources at once. When it is already loading or expanding, for example after rotation,
		// no second request is made; the result arrives later through the broadcast receiver.
		if (!Podcast24917_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24917_track_types, R.array.Podcast24917_track_files);
			if (playlistExpandable) {
				// A saved playlist is reused for a day unless track info is being shown
				final long cacheMillis = (!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
				// Expandable playlists get a refresh item, and loadPlaylist answers with
				// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expansion.
				needsRefreshAction = true;
				loadPlaylist(cacheMillis);
			}
			else {
				// Fixed playlists are built synchronously from the four resource arrays and shown
				// at once, without the manager or a refresh item.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24917/podcast_playlist_407387_214224_24917";
				expander = expander.fromResources(
						this,
						R.array.Podcast24917_track_files,
						R.array.Podcast24917_track_titles,
						R.array.Podcast24917_track_descriptions,
						R.array.Podcast24917_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917_Episode";
				playlist = expander.build();
				setupAdapter();
			}
		}
		else {
			// With a saved bundle these flags were already restored above, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null)
				needsRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast24917_track_types, R.array.Podcast24917_track_files);
			
			// Only an expansion shows the refresh indicator; a load in progress does not.
			if (Podcast24917_PlaylistManager.isExpanding(this))
				startRefreshing();
		}

		// Volume keys on this screen adjust the music stream instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The banner is loaded here as well as in loadAds, so it is requested on every create.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(
		            Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation is recorded when the activity is created.
		if (display != null)
			displayRotation = display.getRotation();
    	}
	
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The item is stored only while a fetch is in progress, which is how onCreate tells that a
		// fetch was interrupted.
		if (trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the key is absent and restore defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View layoutView = trackInfoView.findViewById(R.id.scrollview);
			if (layoutView != null) {
				trackInfoScrollY = layoutView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needsRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, menu);
    	
	    // The share item is forced to always show as an action with the share icon; when menu
	    // sharing is off it is removed.
	    if (canShareFromMenu) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
	    	}
	    else
	    	menu.removeItem(R.id.share);

	    // Show or hide the refresh button
	    if (needsRefreshAction) {
	    	// Building the menu is the first point where the refresh item exists, so a refresh
	    	// recorded earlier as pending is started here.
	    	refreshMenuItem = menu.findItem(R.id.refresh); 
	    	if (refreshInProgress)
	    		startRefreshing();
	    }
	    else {
	    	// Clearing the reference matters because startRefreshing and stopRefreshing act on the
	    	// item only when it is non-null.
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    	
    	// Handled by the superclass's createOptionsMenu, not onCreateOptionsMenu, with the same
    	// inflater.
    	return super.createOptionsMenu(inflater, menu);
    }
    
    // Sets the refresh item to show the loading view
    private void startRefreshing() {
		// refreshInProgress means the indicator is waiting for the menu item, not that a refresh
		// is running. Example: expandPlaylist in onCreate runs before the menu exists, so the item
		// is null and the flag becomes true; onCreateOptionsMenu later calls this again, the item
		// is found, the flag becomes false and the view expands.
		refreshInProgress = (refreshMenuItem == null);
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    
    private void loadPlaylist(long maxAgeMillis) {
    	// The manager reads Podcast24917_playlist.json and accepts it only if it is no older than
    	// maxAgeMillis; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    	Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.action.LOAD", null, this, Podcast24917_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24917_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside touch goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
    }
    
    private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only mounted storage is treated as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service is treated as having telephony; only a device reporting
		// PHONE_TYPE_NONE is refused a ringtone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime approval, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
		{
		// Clears the fetch state first, then fills the dialog fields on the UI thread through the
		// handler and shows the dialog. With no info, or the TrackInfo2.empty() instance, only the
		// item title is shown. Otherwise the song title follows after a blank line, and the stream
		// statistics text lists online state, listeners, peak, maximum and bitrate on separate
		// lines.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so preparing it again
					// starts a new fetch.
					removeDialog(DOWNLOAD_STATUS_DIALOG);
					
					if (info == null || info == TrackInfo2.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
						}
					else {
						String lineSeparator = System.getProperty("line.separator");
						trackTitle = item.title;
						if (info.getSongTitle().length() > 0)
							trackTitle += (lineSeparator + lineSeparator
									+ info.getSongTitle());
						
						// Any non-zero online value shows the online status text.
						String shoutcast = getString((info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners,
								info.maxListeners);
						shoutcast += lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate,
								info.bitrate);
						trackShoutcast = shoutcast;
					}
					
					// Stream metadata has no artist, album or year, so those fields are cleared
					// and their dialog sections are hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}

	private boolean isNewHtml(String url) {
		// True for any non-null URL that differs from lastBadHtml; a null URL gives false.
		return (url != null && ! url.equals(lastBadHtml));
	}
	
	private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
        // Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
        // separate shared preferences file, and shows the toast text when it is non-empty; the
        // options menu passes null, so it changes the mode silently.
        if (audioService != null) {
		    audioService.setRepeatMode(mode);
		}
		
	    if (playlist != null) {
		    playlist.repeatMode = mode;
        }

	    SharedPreferences prefs =
	        getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(PREF_KEY_REPEAT, mode.name());
	            editor.commit();
	        }
	    }
	    
	    if (toastText != null && toastText.length() > 0) {
		    if (toastText != null && toastText.length() > 0) {
		    	if (toast == null)
		    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    	if (toast != null) {
		    		toast.setText(toastText);
		    		toast.show();
		    	}
		    }
	    }
	}
		    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns true for handled items; the shuffle items and unknown ids return false and go on
    	// to the superclass.
    	boolean selected = true;
		Intent intent = null;
		
    	switch (item.getItemId()) {
    	case R.id.share: {
			String nowPlaying = "";
			// An active service supplies its now-playing text plus the current URI. Otherwise the
			// playlist's current item is formatted by buildNowPlayingText, and if both give
			// nothing the app name is used. Example: the service text is Sermon 4 and the URI is
			// s4.mp3, giving listening_to(Sermon 4) s4.mp3.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
					}
			
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
					}
				}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// This branch runs only when the playlist has a current index, so the item passed
				// on comes from a chosen position.
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(audioItem);
			}
		
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
			
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    		startActivity(shareIntent);
    		break;
    		}
    	case R.id.stop:
			if (audioService != null) {
		    	// Stop is sent to the running service's own stop action and class.
		    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
    		break;
    	case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				// The episode screen opens only when the service is playing this playlist and has
				// a current track; otherwise intent stays null and a toast is shown.
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isThisPlaylist && currentTrack != -1) {
    				intent = new Intent(this, Podcast24917_Episode.class);
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				
    				intent.putExtra("TRACK_INDEX", currentTrack);
    				// The episode screen reads its playlist from the manager's static slot, so it
    				// is set before the shared startActivity below.
    				Podcast24917_PlaylistManager.setCurrentPlaylist(playlist);
    				}
    			}
			if (intent == null)
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		break;
    	case R.id.preferences:
    		intent = new Intent(this, PodcastPreferences.class);
    		break;
		case R.id.shuffle_mode_on: {
			// Not handled here, so the superclass receives these items.
			selected = false;
			break;
			}
		case R.id.shuffle_mode_off: {
			selected = false;
			break;
			}
    	case R.id.repeat_mode_all:
		    // Repeat changes from the menu need a playlist; without one the item is reported as
		    // unhandled.
		    if (playlist != null)
			    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    else
		    	selected = false;
		    break;
	    case R.id.repeat_mode_single:
		    if (playlist != null)
			    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    else
		    	selected = false;
		    break;
	    case R.id.repeat_mode_off:
		    if (playlist != null)
			    setRepeatMode(Playlist.RepeatMode.OFF, null);
		    else
		    	selected = false;
		    break;
    	case R.id.refresh: {
    		// The scroll position is saved before the list is rebuilt, so setupAdapter can scroll
    		// back to it afterwards.
    		saveScrollPosition();
		    expandPlaylist();
		    Analytics.logEvent("Podcast", "Refresh", "Podcast24917");
    		break;
    		}
    	default:
    		selected = false;
    		break;
    		}
		
		if (intent != null)
    		startActivity(intent);

    	// The superclass is consulted only for items not handled above.
    	return selected || super.onOptionsItemSelected(item);
        }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ones setRingtoneWithPermission passes to
		// requestPermissions, and they map back to the ringtone, notification and alarm types.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared on every result, granted or not, and even for codes this
		// class does not handle.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
    public void onStart() {
    	super.onStart();
		
		// Reread on every start, so preference changes take effect when returning to this screen.
		streamMode = PodcastPreferences.getPlayMode(this);
    
    	// The playback service is only bound, not started; playback intents sent elsewhere start
    	// it.
    	if (!audioServiceBound && !audioServiceStarted) {
    		audioServiceStarted = true;
			// The START action with player type 2 is also the intent the binding uses.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			// Uses the application context, so the start request does not hold a reference to this
			// activity.
			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Start and bind so the service keeps running after unbinding
			startService(intent);
			// BIND_IMPORTANT raises the cache service's priority to match this activity's.
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			// When the cache service is still bound, it selects the shared cache and merges this
			// podcast's file again, so changes made while this screen was stopped are picked up.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24917_cache.dat");
		}

		// Each receiver is created only when null and is unregistered and nulled in onStop, so it
		// is registered at most once per start.
		if (audioCacheReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			// Local broadcasts sent with CATEGORY_DEFAULT must match this category; the same
			// category is added to every filter here.
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, broadcastFilter);
			}
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}

		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}

		// Takes in the five manager outcomes; PLAYLIST_SAVED is subscribed to but takes no action
		// in the receiver.
		if (playlistReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
			}
    }
    
	@Override
	public void onResume() {
		super.onResume();
	    }

	@Override
	public void onPause() {
		super.onPause();
	    
		// The scroll position is saved on every pause, so it survives when the process is ended
		// after backgrounding.
		saveScrollPosition();
		
		// Reset here; it becomes true again only when a configuration change retains state.
		configRetained = false;
	    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only marks the retention; the superclass supplies the retained object.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	    
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Podcast24917_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		// Cancelling with interruption ends the reconciliation loop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
	    // Unbinding clears both flags, so the next onStart binds again.
	    if (audioServiceBound) {
	    	unbindService(audioConnection);
	    	audioServiceBound = false;
	    	audioServiceStarted = false;
	    }
	    
	    // The adapter's cache is cleared before the cache service is released below.
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    if (adapter != null)
	    	adapter.setCache((CacheSnapshot) null);
	    
		// The save request is made while audioCacheService is still set, before the reference is
		// cleared.
		AudioCacheService.requestSaveCache(this, audioCacheService);
	    if (audioCacheBound) {
	    	unbindService(audioCacheConnection);
	    	audioCacheBound = false;
	    	audioCacheStarted = false;
	    	audioCacheService = null;
	    }
	
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
	    
	    // These views are looked up again when next needed; the time view stays cached.
	    trackTitleView = null;
		seekBar = null;
		
		// Collapses any refresh indicator so it does not stay expanded when the activity returns.
		stopRefreshing();
	}
	
	@Override
	public void onDestroy() {
		// Cancels a metadata fetch still running, so its callback will not try to show a dialog on
		// a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
			
		// Dropped here rather than in onStop, so the reference lasts for the whole activity
		// lifetime.
		audioService = null;
		super.onDestroy();
	    }
        
	@Override
	public void onClick(View view) {
		if (view != null) {
			// Dispatches the player controls by view id: play, pause, stop, previous, next,
			// shuffle and repeat.
			int viewId = view.getId();
			
			if (viewId == R.id.play) {
				if (audioService != null) {
			    	audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
	    			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			// Plays the playlist's current index, or 0 when there is no playlist.
	    			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
	    			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
			
					Analytics.logEvent("Podcast", "Play", "Podcast24917");
					}
				}
		    else if (viewId == R.id.pause) {
			    if (audioService != null) {
				    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			    	}
		    	}
		    else if (viewId == R.id.stop) {
			    if (audioService != null) {
			    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
		    }
		    else if (viewId == R.id.prev) {
			    // When the service is playing this playlist, previous is delegated to it;
			    // otherwise only the selection in the list moves, without starting playback.
			    if (isPlayingPlaylist()) {
		    		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			    }
			    else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
		    		}
			    else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
		    else if (viewId == R.id.next) {
			    // Same rule as previous: the service advances when it owns this playlist,
			    // otherwise the playlist moves one step as a manual advance and the rows are
			    // redrawn.
			    if (isPlayingPlaylist()) {
		    		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			    }
			    else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
		    		}
			    else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				Playlist.ShuffleMode mode = getShuffleMode();
				boolean isOn = (mode == Playlist.ShuffleMode.SEQUENTIAL);
				mode = (isOn ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
				}
			else if (viewId == R.id.indicator_repeat) {
				// Move from off to repeat one to repeat all and back to off
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Example: starting from OFF, three taps give ONE_TRACK, ALL_TRACKS, then OFF
				// again, each with its own toast.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
					}
				}
        	}
        }
	
	private void requestWriteSettings(final int requestCode, final int itemId) {
        // The request is recorded before the dialog opens, so onActivityResult can continue it
        // after the system settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

		String messageText = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener dialogListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for granting this package the right to write
							// settings; the answer comes back in onActivityResult under
							// WRITE_SETTINGS_REQUEST.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				};

		// Dismissing the dialog any other way also clears the pending request.
		showConfirmDialog(messageText, dialogListener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
		}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; canWriteSettings asks the system directly whether access is
        // now granted.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Continues with the stored request only if both pending values are still set, and
                // then goes through the storage permission step.
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
	            }
			else {
                pendingRequestCode = -1;
                pendingItemId = -1;
	            }
	    	}
	    
	    super.onActivityResult(requestCode, resultCode, data);
		}
	
	private void setItemAsSound(int itemId, int requestCode) {
		// The type parameter is a RingtoneManager type despite its name. It checks storage, the
		// playlist, the index and that the item is not a live stream; a ringtone also requires
		// telephony. Each failure shows a toast naming the sound type; success starts
		// SetRingtoneService with the item, folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(requestCode)), Toast.LENGTH_LONG).show();
			return;
			}
		
		if (playlist != null) {
			// An index outside the playlist gives null, which shows the could-not-get-item toast.
			final AudioItem item = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							soundTypeName(requestCode)), Toast.LENGTH_LONG).show();
					return;
					}
				
				// Notification and alarm sounds are allowed without telephony; only the ringtone
				// is refused.
				if (!hasTelephony() && requestCode == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", requestCode);
				startService(intent);
				}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	
	private void setRingtoneWithPermission(final int requestCode, final int itemId) {
		// Stores the request first so a permission answer arriving later can finish it.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		// Storage write permission is needed first. If it is missing, a rationale dialog or a
		// direct request follows, using the same request code so onRequestPermissionsResult can
		// map the answer back; the method then returns without setting anything.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String messageText = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener dialogListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingRequestCode rather than the parameter, the
										// value recorded when this method started.
										ActivityCompat.requestPermissions(Podcast24917.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						};

				showConfirmDialog(messageText, dialogListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Podcast24917.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// Request codes 1, 2 and 3 stand for ringtone, notification and alarm
		switch (requestCode) {
			case 1:
				setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// After a direct attempt the pending request is finished, so it is cleared.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int adapterPosition) {
		// Group ids encode the action and item ids carry the adapter position, which
		// onContextItemSelected reads back with getItemId. Local or already-downloaded items get
		// play, pause, stop, rewind and delete. Remote ones get download, cancel, stream and the
		// matching playback entries. Share is added to both.
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem item = playlist.getItem(adapterPosition);
			if (item != null)
				contextMenu.setHeaderTitle(item.title);
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService != null) {
				// This branch covers items playable without streaming: no item, a non-remote or
				// local-file item, or one whose remote file is already cached.
				if (item == null || !item.isRemote() || item.isLocalFile() || audioCacheService.hasLocalFile(item.uri)) {
					// Check if item is currently playing or playable otherwise
					boolean isPlaylistCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					// Pause and stop are offered only for the service's current track of this
					// playlist.
					boolean isCurrentTrack = isPlaylistCurrent && playlist.isCurrentIndex(adapterPosition);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is the current track and is already playing.
					if (!isCurrentTrack
							|| state != AudioService.PlaybackState.Playing)
						contextMenu.add(15, adapterPosition, 0, R.string.audio_context_menu_play);
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing)
							contextMenu.add(16, adapterPosition, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							contextMenu.add(17, adapterPosition, 0, R.string.audio_context_menu_stop);
						// Rewind needs a position above 0: the live position for the current
						// track, or the cache's saved progress for any other row.
						if (audioService != null && audioService.getPosition() > 0)
							contextMenu.add(18, adapterPosition, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						contextMenu.add(18, adapterPosition, 0, R.string.audio_context_menu_rewind);
					// Delete appears only when the cache holds a local file for the URI.
					if (item != null && audioCacheService.hasLocalFile(item.uri))
						contextMenu.add(19, adapterPosition, 0, R.string.audio_context_menu_delete);
				}
				else {
					// Download entries appear only while no download is queued, running or
					// finished and the item is not playing; download-and-play is also hidden while
					// the item is streaming.
					if (downloadOptionsEnabled) {
						boolean canDownloadWithPlay = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							// Can download or download and play only if no download currently exists
							canDownloadWithPlay = (status != CacheItem.CacheStatus.QUEUED
									&& status != CacheItem.CacheStatus.DOWNLOADING
									&& status != CacheItem.CacheStatus.DOWNLOADED
									&& status != CacheItem.CacheStatus.PLAYING);
						}
	
						if (canDownloadWithPlay) {
							// Don't allow download and play option if streaming
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								contextMenu.add(11, adapterPosition, 0, R.string.audio_context_menu_download_and_play);
							contextMenu.add(12, adapterPosition, 0, R.string.audio_context_menu_download);
						}
					}
					
					// Cancel is offered only while a download is actually running.
					boolean isDownloading = false;
					String uri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						isDownloading = (status == CacheItem.CacheStatus.DOWNLOADING);
						}
					
					if (isDownloading)
						contextMenu.add(13, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
	
					// Allow the user to stream as an alternate way of loading the item
					boolean canStream = false;
					uri = item.uri;
					if (audioCacheService != null) {
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded or playing.
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						// Can stream if no download or streaming exists
						canStream = (status != CacheItem.CacheStatus.STREAMING
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING);
						}
	
					if (canStream)
						contextMenu.add(14, adapterPosition, 0, R.string.audio_context_menu_stream);
					
					boolean isPlaylistCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentTrack = isPlaylistCurrent && playlist.isCurrentIndex(adapterPosition);
					// For remote items, the service's own state decides which entries appear, not
					// the playlist's stored playback state.
					if (isCurrentTrack && audioService.isPlaying())
						contextMenu.add(16, adapterPosition, 0, R.string.audio_context_menu_pause);
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, adapterPosition, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							contextMenu.add(18, adapterPosition, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						contextMenu.add(18, adapterPosition, 0, R.string.audio_context_menu_rewind);
				}
			}
			// Share is added for any valid row, even when the cache service is missing.
			if (canShareTrack) {
				contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
				}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
			return;
		
    	Intent intent = new Intent(this, Podcast24917_Episode.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    	intent.putExtra("TRACK_INDEX", position);
    	// The episode screen reads the playlist from the manager's static slot, which is set
    	// before launching.
    	Podcast24917_PlaylistManager.setCurrentPlaylist(playlist);
    	// The episode screen opens through the interstitial helper, which receives an
    	// IntentLauncher for the prepared intent.
    	AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected void onPositionChanged(int duration, int position) {
		if (duration != -1)
			lastPosition = duration;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the adapter position stored when the context menu was built.
		int position = item.getItemId();
		boolean selected = true;
		
		if (position != -1) {
			switch (item.getGroupId()) {
			// Shares the formatted text of the chosen row, whether or not it is playing.
			case 4: {
				if (canShareTrack) {
	                final Intent intent;
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null) {
	                        String nowPlaying = buildNowPlayingText(audioItem);
	                        if (nowPlaying.length() == 0) {
	                            nowPlaying = getString(R.string.listening_to,
	                                    AppUtils.getAppName(this, fallbackTitleId));
	                        }
	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	                    }
	                    else {
	                        intent = null;
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                }
	                else {
	                    intent = null;
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	                if (intent != null) {
	                    startActivity(intent);
	                }
				}
                break;
            }
			// Sets the item and shows the progress dialog; onPrepareDialog starts the metadata
			// fetch for it.
			case 6:
				if (playlist != null) {
	    			final AudioItem audioItem = playlist.getItem(position);
	    			if (audioItem != null) {
	    				trackInfoItem = audioItem;
	        	        showDialog(DOWNLOAD_STATUS_DIALOG);
			    		}
	    		}
				break;
			// Groups 1 to 3 depend on the capability flags. If the app cannot write system
			// settings, that permission is asked for first, and onActivityResult then continues
			// the request.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettings(1, position);
				}
				break;
			case 2:
				if (canSetNotification) {
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettings(2, position);
				}
				break;
			case 3:
				if (canSetAlarm) {
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettings(3, position);
				}
				break;
			case 18: {
    			if (audioService != null && playlist != null) {
    				// For the current track, seeks to 0 and clears the saved progress. For any
    				// other row, only the progress is cleared, so the next play sends SEEK_TO 0
    				// and starts from the beginning.
    				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
    				boolean selectionChanged = false;
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
	    				selectionChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						selectionChanged = true;
					}

                    if (selectionChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
    			}
				break;
				}
	    	case 16:
				// Pause and stop act only when the row is the service's current track of this
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, Podcast24917.this, audioService.getClass()));
				}
				break;
	    	case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, Podcast24917.this, audioService.getClass()));
				}
				break;
	    	case 15:
	    	case 14: {
				// Play and stream both go through playTrack.
				playTrack(position);
				Analytics.logEvent("Podcast", "Play", "Podcast24917");
	    		break;
	    		}
	    	case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A new request code keeps this PendingIntent separate from earlier ones,
						// so several download-and-play requests do not overwrite each other.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = buildPendingPlayIntent(Podcast24917.this, playlist, position, audioItem.title, requestCode);
						if (autoplayIntent != null) {
							// The bound service is called directly. Without it, the download
							// request is sent as a service intent, which starts the cache service
							// if needed and carries the autoplay PendingIntent as an extra.
							if (audioCacheService != null)
								audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoplayIntent);
							else {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
								}
							Analytics.logEvent("Podcast", "Play", "Podcast24917");
							}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
				}
	    		break;
	    	case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service, the download is requested by intent with
						// autoplay off.
						if (audioCacheService == null) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.startDownload(audioItem.uri, false);
						}
					}
	    		break;
	    	case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
		    		}
	    		break;
	    	case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							// Without a bound service, the delete request is sent by intent; the
							// DELETED broadcast then triggers the toast in the cache receiver.
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
	    		break;
			default:
				selected = false;
				break;
				}
			}
		else
			selected = false;

		return (selected || super.onContextItemSelected(item));
		}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	    }
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, the manager's saved status decides what happens: an EXPANDED
		// status triggers a fresh expansion from resources, a SAVED one reloads the JSON if it is
		// up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24917_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				final long cacheMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(cacheMillis);
			}
		}
	}
	
	/**
	 * Preference key under which setRepeatMode stores the repeat mode's name.
	 */
	private static final String PREF_KEY_REPEAT = "REPEAT_MODE";
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	// Managed dialogs are created once per id and reused until removeDialog; the track info
    	// view is kept in a field so onPrepareDialog and onSaveInstanceState can reach it.
    	Dialog dialog;
        switch(id) {
        	case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        	@Override
				            public void onClick(DialogInterface dialog, int which) {
				            	// Closing the dialog clears the flag, so it is not reopened after
				            	// recreation.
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
        		}
        		break;
        	case DOWNLOAD_STATUS_DIALOG:
    			// The progress dialog's cancel stops a running fetch and removes the dialog, so
    			// the next request gets a new dialog and a new fetch.
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel (DialogInterface dialog) {
    					if (trackInfoTask != null) {
			    			trackInfoTask.cancel(true);
			    			trackInfoTask = null;
			    			trackInfoItem = null;
			    			removeDialog(DOWNLOAD_STATUS_DIALOG);
    					}
    				}
	    		});
    			break;
        	default:
        		dialog = super.onCreateDialog(id);
    			break;
        }
        return dialog;
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	switch(id) {
    		case TRACK_INFO_DIALOG: {
    			// Runs on every showDialog. Each of the five sections is filled when its text is
    			// non-empty; otherwise its heading, divider line and text are hidden together.
    			if (showingTrackInfo) {
    				if (trackInfoView != null) {
		        		TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			        	if (infoTextView != null) {
			        		// An empty title shows the no-title string instead of a blank line.
			        		infoTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
			        				: getString(R.string.track_has_no_title));
			        		}
		        		
		        		View currentView = trackInfoView.findViewById(R.id.artist_heading);
		        		View deviderView = trackInfoView.findViewById(R.id.artist_line);
		        		TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        		if (trackArtist != null
		        				&& trackArtist.length() > 0) {
			        		if (currentView != null) currentView.setVisibility(View.VISIBLE);
			        		if (deviderView != null) deviderView.setVisibility(View.VISIBLE);
			        		if (textView != null) {
			        			textView.setText(trackArtist);
			        			textView.setVisibility(View.VISIBLE);
			        			}
			        		}
			        	else {
		        			if (currentView != null) currentView.setVisibility(View.GONE);
			        		if (deviderView != null) deviderView.setVisibility(View.GONE);
		        			if (textView != null) textView.setVisibility(View.GONE);
			        		}
			        	
		        		currentView = trackInfoView.findViewById(R.id.album_heading);
		        		deviderView = trackInfoView.findViewById(R.id.album_line);
		        		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		        		if (trackAlbum != null
		        				&& trackAlbum.length() > 0) {
			        		if (currentView != null) currentView.setVisibility(View.VISIBLE);
			        		if (deviderView != null) deviderView.setVisibility(View.VISIBLE);
			        		if (textView != null) {
			        			textView.setText(trackAlbum);
			        			textView.setVisibility(View.VISIBLE);
			        			}
			        		}
			        	else {
		        			if (currentView != null) currentView.setVisibility(View.GONE);
			        		if (deviderView != null) deviderView.setVisibility(View.GONE);
		        			if (textView != null) textView.setVisibility(View.GONE);
			        		}

		        		currentView = trackInfoView.findViewById(R.id.year_heading);
		        		deviderView = trackInfoView.findViewById(R.id.year_line);
		        		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		        		if (trackYear != null
		        				&& trackYear.length() > 0) {
			        		if (currentView != null) currentView.setVisibility(View.VISIBLE);
			        		if (deviderView != null) deviderView.setVisibility(View.VISIBLE);
			        		if (textView != null) {
			        			textView.setText(trackYear);
			        			textView.setVisibility(View.VISIBLE);
			        			}
			        		}
			        	else {
		        			if (currentView != null) currentView.setVisibility(View.GONE);
			        		if (deviderView != null) deviderView.setVisibility(View.GONE);
		        			if (textView != null) textView.setVisibility(View.GONE);
			        		}

		        		currentView = trackInfoView.findViewById(R.id.shoutcast_heading);
		        		deviderView = trackInfoView.findViewById(R.id.shoutcast_line);
		        		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        		if (trackShoutcast != null
		        				&& trackShoutcast.length() > 0) {
			        		if (currentView != null) currentView.setVisibility(View.VISIBLE);
			        		if (deviderView != null) deviderView.setVisibility(View.VISIBLE);
			        		if (textView != null) {
			        			textView.setText(trackShoutcast);
			        			textView.setVisibility(View.VISIBLE);
			        			}
			        		}
			        	else {
		        			if (currentView != null) currentView.setVisibility(View.GONE);
			        		if (deviderView != null) deviderView.setVisibility(View.GONE);
		        			if (textView != null) textView.setVisibility(View.GONE);
			        		}

		        		currentView = trackInfoView.findViewById(R.id.description_heading);
		        		deviderView = trackInfoView.findViewById(R.id.description_line);
		        		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		        		if (trackDescription != null
		        				&& trackDescription.length() > 0) {
			        		if (currentView != null) currentView.setVisibility(View.VISIBLE);
			        		if (deviderView != null) deviderView.setVisibility(View.VISIBLE);
			        		if (textView != null) {
			        			textView.setText(trackDescription);
			        			textView.setVisibility(View.VISIBLE);
			        			// Restore the previous scroll position once the layout is ready
			        			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				        		if (scrollView != null) {
				        			// Posting waits until the ScrollView has laid out its new
				        			// text, so the saved offset can be reached.
				        			scrollView.post(new Runnable() {
				        					@Override
				        					public void run() {
				        						scrollView.scrollTo(0, trackInfoScrollY);
				        						}
				        				});
				        			}
			        			}
			        		}
			        	else {
		        			if (currentView != null) currentView.setVisibility(View.GONE);
			        		if (deviderView != null) deviderView.setVisibility(View.GONE);
		        			if (textView != null) textView.setVisibility(View.GONE);
			        		}
						}
	    			}
	    		break;
    	    	}
    		case DOWNLOAD_STATUS_DIALOG: {
    			// Preparing this dialog starts the fetch. Live streams use Downloader, unless the
    			// URI equals lastBadHtml, in which case empty info is shown. Assets use
    			// AssetInfoTask and everything else RemoteInfoTask; all callbacks end in the track
    			// info dialog.
    			final AudioItem item = trackInfoItem;
		    	if (item != null) {
		    		if (item.type.isLiveStream()) {
    					if (isNewHtml(item.uri)) {
    						trackInfoItem = item;
    						TrackInfoTask.Listener callback =
    								new TrackInfoTask.Listener() {
				    			@Override
				    			public void onTrackInfo(TrackInfo2 info) {
				    				showTrackInfo(item, info);
				    			}
				    		};
    						Downloader downloader = new Downloader(callback);
    						trackInfoTask = downloader;
    						downloader.execute(item.uri);
		    				}
		    			else
		    				showTrackInfo(item, TrackInfo2.empty());
		    			break;
		    			}

		    		// Non-stream metadata fills title, album, artist and year; an empty title
		    		// falls back to the item's title and the stream statistics text is cleared.
		    		trackInfoItem = item;
		    		TrackInfoTask.Listener callback =
		    				new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(final TrackInfo2 trackInfo) {
						    		// A null result leaves every field null, and the dialog then
						    		// shows only the item's title and description.
						    		final String title = trackInfo != null ? trackInfo.title : null;
						    		final String album = trackInfo != null ? trackInfo.album : null;
						    		final String artist = trackInfo != null ? trackInfo.artist : null;
						    		final String year = trackInfo != null ? trackInfo.year : null;
						    		trackInfoTask = null;
						    		trackInfoItem = null;
						    		
						    		// The callback may come from the task's thread, so the views
						    		// are updated through the handler on the UI thread.
						    		if (handler != null)
							    		handler.post(new Runnable() {
			        			            @Override
				    			        	public void run() {
				    			        		removeDialog(DOWNLOAD_STATUS_DIALOG);
				    			        		trackTitle = (title != null && title.length() > 0 ? title : item.title);
				    			        		trackAlbum = album;
				    			        		trackArtist = artist;
				    			        		trackYear = year;
				    			        		trackShoutcast = "";
				    			        		trackDescription = item.description;
				    			        		trackInfoScrollY = 0;
				    			        		showingTrackInfo = true;
				    			        		showDialog(TRACK_INFO_DIALOG);
				    			        	}
							    		});
								}
							};
		    		if (item.isAsset()) {
		    			AssetInfoTask assetTask = new AssetInfoTask(callback);
		    			trackInfoTask = assetTask;
		    			try {
		    				String fileName = item.uri;
		    				String folder = playlist != null ? playlist.folder : null;
		    				// Assets live under the playlist folder when it is set: folder audio
		    				// and URI ep1.mp3 give audio/ep1.mp3; an empty or null folder uses
		    				// ep1.mp3 as it is.
		    				String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
		    				assetTask.execute(getAssets().openFd(path));
		    			}
		    			catch (IOException e) {
		    				// If the asset cannot be opened, the fetch state is cleared and the
		    				// dialog is shown with null info, so it shows only the title and
		    				// description.
		    				e.printStackTrace();
		    				trackInfoTask = null;
		    				trackInfoItem = null;
		    				if (handler != null)
		    					handler.post(new Runnable() {
		    						@Override
		    						public void run() {
		    							showTrackInfo(item, null);
		    						}
		    					});
		    			}
		    			break;
		    		}
		    		// Any item that is neither a live stream nor an asset is treated as a remote
		    		// URI.
		    		RemoteInfoTask uriTask = new RemoteInfoTask(callback);
		    		trackInfoTask = uriTask;
		    		uriTask.execute(item.uri);
		    		}
				else
	    			if (handler != null)
			    		handler.post(new Runnable() {
	            	        @Override
			        		public void run() {
								removeDialog(DOWNLOAD_STATUS_DIALOG);
			        			}
				    	});
	    		}
	    		break;
	    	}
		}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Each run copies the service position to the seek bar and time label, then posts
			// itself again after 1000 ms while audio plays; once playback stops, the loop ends
			// until it is posted again.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null)
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						if (timeCurrentView != null)
							timeCurrentView.setText(TimeFormatter.format(seekPosition));
					}
					else {
						// A position of -1 is passed to the seek bar and the label shows 0:00.
						seekBar.setProgress(seekPosition);
						if (timeCurrentView == null)
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						if (timeCurrentView != null)
							timeCurrentView.setText("0:00");
					}
					// Start another iteration of the timer if audio is playing
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the delay to that view's message queue.
						seekBar.postDelayed(progressUpdater, 1000L);
					} 
				}
			}
		}
	};

	/**
	 * Toggles the time label's visibility on each tick, so it flashes.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() { @Override public void run() {
		if (timeCurrentView != null) {
			final TextView titleView = timeCurrentView;
			// The view shown is the one decided by the current phase, and the phase flips
			// afterwards.
			int flags = (titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
			titleView.setVisibility(flags);
			titleBlinkOn = !titleBlinkOn;
		}
	}});
	
	private void setStatusText(String text) {
		// The text is stored before it is shown, so it is saved in the bundle even when the view
		// cannot be found.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
}
