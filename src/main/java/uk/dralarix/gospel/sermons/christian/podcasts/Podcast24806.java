/*
 * Shows one podcast's episode list, drives playback through a bound audio service and downloads
 * through a bound audio cache service, and gets its playlist from a separate playlist manager
 * service. onCreate either asks the manager to load the saved playlist file or builds the playlist
 * from resource arrays at once. Loaded or expanded playlists come back as local broadcasts and are
 * pushed into the list adapter and the audio service. The playlist, the two service references and
 * the flags refreshPending and autoPlayTrack are shared by receivers, service connections and menu
 * handlers. Services and receivers are bound and registered in onStart and released in onStop.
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
 * The activity is its own listener for the player buttons, for row taps and row context menus, and
 * for the adapter's click and cache callbacks, so the PlaylistAdapter and the menus call straight
 * back into this instance.
 */
public class Podcast24806 extends AndromoActivity implements
		View.OnClickListener,
		EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Static, so it is shared by every instance; it gates only the download entries in a row's
	 * context menu, not the stream, play or delete entries.
	 */
	private static boolean         cacheMenuEnabled = true;
	/**
	 * Shared by all instances; shouldShowAds asks it for permission using the placement name
	 * "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Bundle keys: onSaveInstanceState writes under them and onCreate reads back under the same
	 * names, so a key changed on one side only loses that piece of state after rotation.
	 */
	private static final String    STATUS_TEXT = "StatusText";

	private static final String    PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the manager
	 * service. In that case the playlist is loaded, saved and refreshed through the manager;
	 * otherwise onCreate builds it straight from the arrays.
	 */
	private boolean 			   playlistExpandable;

	/**
	 * When true, the next point where both the playlist and the audio service are present (service
	 * connect or refreshList) starts track 0. Both places clear it after the check, so it fires at
	 * most once.
	 */
	private boolean 			   refreshPending;

	/**
	 * Set when the framework asks for a retained instance during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean				   retainingInstance;

	protected               RecyclerView                recyclerView;
	protected               LinearLayoutManager         layoutManager;
	/**
	 * Last error text reported by the audio service; it is kept so onCreate can put it back into
	 * the title view after a rotation.
	 */
	private                 String                      statusText;
	private                 AudioService                audioService;
	private                 AudioCacheService           cacheService;
	private                 AudioServiceReceiver        audioServiceReceiver;
	private                 AudioCacheServiceReceiver   cacheServiceReceiver;
	private                 SetRingtoneReceiver         ringtoneReceiver;
	private                 PlaylistManagerReceiver     playlistManagerReceiver;

	/**
	 * Options-menu refresh item whose action view is expanded to show progress while the manager
	 * expands the playlist. It is null before the menu is built and whenever the refresh action is
	 * removed.
	 */
	private                 MenuItem					refreshMenuItem;
	/**
	 * Records a request for refresh progress made before the menu existed; onCreateOptionsMenu
	 * sees it and expands the action view once the item is available.
	 */
	private                 boolean				    startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
	 * playlists.
	 */
	private                 boolean					needRefreshAction;

	/**
	 * Contents of the track-info dialog (id 2). They live in fields rather than in the dialog so
	 * they survive a rotation through the bundle and so onPrepareDialog can fill a freshly
	 * inflated view.
	 */
	boolean                 showingTrackInfo;
	String                  trackInfoTitle;
	String                  trackInfoAlbum;
	String                  trackInfoArtist;
	String                  trackInfoYear;
	String                  trackInfoShoutcast;
	String                  trackInfoDescription;

	/**
	 * Passed to AppUtils.getAppName when share text has to fall back to the app's name; it stays
	 * -1 in this class.
	 */
	int				        selectedIndex = -1;

	/**
	 * Request and row index remembered across the write-settings screen and the storage permission
	 * prompt; -1 means nothing is pending. Each outcome (grant, denial, cancel) resets both to -1.
	 */
	private                 int                         pendingRequestCode = -1;
	private                 int                         pendingItemId = -1;

	/**
	 * Created lazily and reused by setRepeatMode, so quick taps on the repeat indicator replace
	 * the text of one toast instead of queueing several.
	 */
	private                 Toast                       toast = null;
	private                 int                         flagsPrimary = -536870913;
	private                 int                         flagsSecondary = -536870913;
	/**
	 * Bound is set by the connection callback; started marks that a bind is already in flight, so
	 * onStart does not bind a second time before the first connection arrives.
	 */
	private                 boolean                     audioServiceBound = false;

	private                 boolean                     audioServiceStarted = false;

	private                 boolean                     cacheServiceBound;
	private                 boolean                     cacheServiceStarted;

	/**
	 * These gate context-menu groups 1 to 3 in onContextItemSelected; while they are false those
	 * groups fall through without acting.
	 */
	private                 boolean                     ringtoneAllowed = false;
	private                 boolean                     notificationAllowed = false;
	private                 boolean                     alarmAllowed = false;

	/**
	 * shareEnabled adds a Share entry to every row's context menu; shareActionVisible keeps the
	 * Share action in the toolbar instead of removing it.
	 */
	private                 boolean                     shareEnabled = true;
	private                 boolean                     shareActionVisible = true;

	private                 SeekBar                     seekBar;
	private                 TextView                    timeCurrentView;
	private                 TextView                    trackTitleView;
	/**
	 * Updated by onPositionChanged, which ignores the -1 "no position" value, so this keeps the
	 * last real position.
	 */
	private                 int                         currentPosition;
	private                 Playlist                    playlist;
	private                 CacheSnapshot               cacheData;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private                 PlayMode                    playerType = PlayMode.STREAM;
	private                 boolean                     blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; track-info
	 * results from background tasks reach the dialogs through it.
	 */
	private                 final Handler               handler = new Handler();

	private                 LocalBroadcastManager       broadcastManager;
	/**
	 * Scroll offset of the description in the track-info dialog. onSaveInstanceState reads it from
	 * the live view, and onPrepareDialog scrolls back to it after layout.
	 */
	int                     trackInfoScrollY;
	/**
	 * pendingItem is the row whose info dialog 3 is fetching; pendingTask is the running fetch,
	 * kept so cancelling the progress dialog or destroying the activity can stop it.
	 * showTrackInfoDialog clears both before showing the result.
	 */
	AudioItem               pendingItem;
	TrackInfoTask           pendingTask;
	/**
	 * Compared with an item URI by isNewHtml and carried through the bundle; volatile so a value
	 * written on one thread is seen by the others.
	 */
	volatile String         lastBadHtml;
	/**
	 * Screen rotation captured at the end of onCreate.
	 */
	private                 int                         displayRotation = -1;
	/**
	 * Row to start playing taken from the launching intent's "AutoPlayTrack" extra. The service
	 * connection or refreshList consumes it once and resets it to -1, and it takes precedence over
	 * refreshPending.
	 */
	private                 int                         autoPlayTrack = -1;
	//
	// request codes for setting a track as alarm, notification sound or ringtone
	//
	private                 final static int            REQUEST_CODE_SET_ALARM = 3;
	/**
	 * These values go to requestPermissions as request codes and are matched again in
	 * onRequestPermissionsResult; they are distinct from 50, the code used for the write-settings
	 * screen.
	 */
	private                 final static int            REQUEST_CODE_SET_NOTIFICATION = 2;
	private                 final static int            REQUEST_CODE_SET_RINGTONE = 1;
	//
	private                 final static String         SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Keys for the track-info state that onSaveInstanceState stores and onCreate restores.
	 */
	private                 final static String         LAST_BAD_HTML7 = "LastBad7Html";
	private                 final static String         GETTING_TRACK_INFO = "GettingTrackInfo";
	private                 final static String         TRACK_INFO_TITLE = "TrackInfoTitle";
	private                 final static String         TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private                 final static String         TRACK_INFO_ARTIST = "TrackInfoArtist";
	private                 final static String         TRACK_INFO_YEAR = "TrackInfoYear";
	private                 final static String         TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private                 final static String         TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private                 final static String         TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Keys for the refresh-progress flags, restored so a rotation during an expansion keeps the
	 * progress action showing.
	 */
	private					final static String		    START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private					final static String         NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * Inflated once, when dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private                 View                        trackInfoView;

	/**
	 * Connection to the audio service; it decides whether this screen's playlist becomes the
	 * service's playlist and runs any pending auto-play once the service is known.
	 */
	private                 ServiceConnection           audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentlyPlaying = audioService.getPlaylist();
				if (currentlyPlaying == null || currentlyPlaying.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else {
					if (playlist.isSamePlaylist(currentlyPlaying)) {
						// Adopting the service's instance makes the list show the service's
						// current index and playback state rather than those of a separate copy;
						// the adapter is pointed at the same object.
						playlist = currentlyPlaying;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentlyPlaying);
						}
					}
				}

				// A new sync replaces the field, so onStop cancels the most recent one.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit auto-play row wins over refreshPending. Both are cleared here, so a
				// later refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can recompute whether "go to
			// current track" is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService reference is kept and is dropped in
			// onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service; on connect it loads this podcast's cache data and
	 * gives the cache to the list rows.
	 */
	private                 ServiceConnection           cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected first and this podcast's own file is merged into
			// it after; these are the same two names the LOADED broadcast handler checks.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24806_cache.dat");
			// If the audio service is already playing this playlist, it is marked active again now
			// that cache state is available.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			// Rows read download and progress status from the cache, so the adapter gets the
			// service as soon as it exists.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The snapshot and the adapter's cache are dropped so rows stop reading from a service
			// that is gone.
			cacheServiceBound = false;
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Receives local broadcasts from the cache service and keeps the list rows in step with
	 * download, delete and load events.
	 */
	public class                    AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Any status change redraws every row, because the broadcast is not used to target
				// a single row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// A deleted-file toast appears only when the URI belongs to this playlist; empty
				// or missing URIs are ignored.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(fromUri) != -1) {
							Toast.makeText(Podcast24806.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files this activity selects cause a resync and redraw; loads
				// of other files are ignored.
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast24806_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors are shown as a long toast when the message is non-empty.
				String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast24806.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the audio service's local broadcasts. Every action is ignored unless the service is
	 * playing this screen's playlist, so another podcast's playback does not move this seek bar.
	 */
	public class                    AudioServiceReceiver extends BroadcastReceiver
	{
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
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0; the time view is looked up lazily and
					// stays null if the layout has none.
					int nPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(nPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.format(nPosition));
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Playback errors replace the track title text through setStatusText, which also
				// keeps the text for rotation.
				String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	public       class                    SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public  void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's local broadcasts and installs the loaded or expanded
	 * playlist.
	 */
	public       class                    PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public  void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old one. It is true when the service has no playlist
				// or already plays this one.
				boolean autoStart = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is forced to OFF and shuffle to currentShuffleMode on every load,
				// overriding whatever the saved file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager hands the playlist over through its static current-playlist slot,
				// not through the intent.
				Playlist newPlaylist = Podcast24806_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service is synced first so the current index carries
					// over, then the rows are rebound, then the playlist is saved back with the
					// forced modes.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//
				// the saved playlist is missing or out of date, so expand it again
				//
				expandPlaylist();
				return;
			}
			// Same installation as PLAYLIST_LOADED, but no save here because the expand request
			// asked the manager to save after expanding. Refresh progress stops even when no
			// playlist came back.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoStart = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast24806_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			// The status extra holds an enum name; PlaylistStatus.valueOf throws
			// IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING stops the
			// refresh progress; other errors leave it showing.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
				return;
			}
		}
	}

	// blinks the elapsed time view
	//
	private                 BlinkTimer                  blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// Each run flips the view between visible and invisible; with no time view nothing
				// toggles and blinkVisible stays put.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar and the elapsed time once a second while playing
	//
	private                 Runnable                    progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Copies the service position into the seek bar and the time text, then reposts itself
			// every 1000 ms only while the service is playing, so the loop ends by itself on pause
			// or stop. A position of -1 goes to the seek bar as is, while the text shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int nPosition = audioService.getPosition();
					if (nPosition != -1) {
						seekBar.setProgress(nPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.format(nPosition));
						}
					}
					else {
						seekBar.setProgress(nPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The most recent cache reconciliation; onStop cancels it and each service connection or cache
	 * LOADED broadcast replaces it.
	 */
	private                 CacheSyncTask               cacheSyncTask;

	/**
	 * Collapses the refresh action view and clears the deferred flag, so a later menu rebuild does
	 * not restart the progress display.
	 */
	private void           stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The intent carries only the file name, so the playlist is published through the manager's
	 * static slot before the service starts; the manager saves whatever is in that slot.
	 */
	private void          savePlaylist() {
		Intent intentSave = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.SAVE",
				null, this, Podcast24806_PlaylistManager.class);
		intentSave.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24806_playlist.json");
		Podcast24806_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentSave);
	}

	/**
	 * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code, because
	 * with flags 0 the platform hands back an existing matching PendingIntent with its old extras
	 * instead of the new track index.
	 */
	static PendingIntent    createPlayPendingIntent(Context context,
													Playlist playlist,
													int nTrackIndex,
													String title,
													int requestCode) {
		return PendingIntent.getService(context, requestCode,
		                                createPlayIntent(context, playlist, nTrackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for the audio service with track index, player type 2, playlist id, the
	 * manager's action prefix and an optional title. It also carries a PendingIntent that, when
	 * sent, starts the manager loading Podcast24806_playlist.json.
	 */
	private static Intent   createPlayIntent(Context context, Playlist playlist, int nTrackIndex, String title) {
		Intent intent =
				new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", nTrackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24806_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent onStartedIntent =
				Podcast24806_PlaylistManager.createLoadIntent(context, "Podcast24806_playlist.json");
		PendingIntent pendingIntent =
		        PendingIntent.getService(context,
				        RequestCodes.next(), onStartedIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Builds the share text. With no title the URI alone is used, and with neither the result is
	 * empty. Otherwise album, artist and an abbreviated date are added in parentheses as present,
	 * then the URI. For example, title "Grace", album "Sunday", artist "Part 2" and a date give
	 * "Grace (Sunday, Part 2, <date>) <uri>". The text is finally wrapped by the listening_to
	 * string.
	 */
	private String          buildItemTitle(AudioItem item) {
		String ret = "";
		if (item != null) {
			ret = item.title;
			if (ret == null || ret.length() <= 0) {
				ret = item.uri;
				if (ret == null || ret.length() <= 0) {
					ret = "";
				}
				else {
					ret = item.uri;
				}
			}
			else {
				String series = item.album;
				String season = item.artist;
				String dateAired = item.date;
				boolean hasSeries = series != null && series.length() > 0;
				boolean hasSeason = season != null && season.length() > 0;
				boolean hasDateAired = dateAired != null && dateAired.length() > 0;
				// Parentheses are added only when at least one of album, artist or date is
				// present; otherwise the result is just the title, a space and the URI.
				if (hasSeries || hasSeason || hasDateAired) {
					if (hasSeries) {
						ret += (" (" + series);
						if (hasSeason) {
							ret += (", " + season);
						}
						if (hasDateAired) {
							Date date = DateParser.parse(dateAired);
							ret += (", " +
							        DateUtils.formatDateTime(this,
									        date.getTime(),
									        DateUtils.FORMAT_SHOW_DATE |
											        DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if (hasSeason) {
						ret += (" (" + season);
						if (hasDateAired) {
							Date date = DateParser.parse(dateAired);
							ret += (", " +
							        DateUtils.formatDateTime(this,
									        date.getTime(),
									        DateUtils.FORMAT_SHOW_DATE |
											        DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else {
						if (hasDateAired) {
							Date date = DateParser.parse(dateAired);
							ret += (" (" +
							        DateUtils.formatDateTime(this,
									        date.getTime(),
									        DateUtils.FORMAT_SHOW_DATE |
											        DateUtils.FORMAT_ABBREV_ALL));
						}
						else {
							ret += " (";
						}
					}
					ret += ")";
				}
				ret = ret + " " + item.uri;
			}
		}
		return getString(R.string.listening_to, ret);
	}

	/**
	 * Asks the manager to load the saved playlist file with a maximum age. The manager answers
	 * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
	 * playlist again.
	 */
	private void           loadPlaylistMaxAge(long maxAgeMillis) {
		Intent intentLoad = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.LOAD",
				null, this, Podcast24806_PlaylistManager.class);
		intentLoad.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24806_playlist.json");
		intentLoad.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intentLoad);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant. Back
	 * or an outside tap goes to the cancel listener instead, so callers reset pending state in
	 * both places.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * May be called from a background task's callback, so the work is posted to the main thread.
	 * The pending fields are cleared first so a late cancel of the progress dialog does nothing.
	 * The progress dialog (3) is removed before the info dialog (2) is shown.
	 */
	private void           showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// The empty result is recognised by reference to TrackInfo2.empty(); any other
					// object is treated as live stream data.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String lineSep = System.getProperty("line.separator");
						String name = trackInfo.getSongTitle();
						// A non-empty song title is appended after a blank line, for example
						// "Morning Stream", line break, line break, "Song X"; otherwise only the
						// item title is shown.
						trackInfoTitle = name.length() > 0 ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
						// Builds the listener-statistics block, one value per line: online status,
						// current and unique listeners, peak, maximum and bitrate.
						shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSep +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
								lineSep +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
								lineSep +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
								lineSep +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					//
					// artist, album and year are not available
					//
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; dialog 3 uses it to decide whether
	 * a live stream's info is fetched or the empty dialog is shown.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * shared preferences file with a commit (which writes synchronously), and shows the message in
	 * the reused toast when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String police) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs =
				getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				                     MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (police != null && police.length() > 0) {
			if (police != null && police.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(police);
					toast.show();
				}
			}
		}
	}

	/**
	 * Static and reading the activity's cache service field, so the background sync can call it.
	 * It is false without a bound cache service or with an empty file name; otherwise it tests
	 * whether the file exists at the service's path.
	 */
	static boolean         isFileCachedFor(Podcast24806 actor, String filename) {
		AudioCacheService service = actor.cacheService;
		if (service != null) {
			if (filename != null && filename.length() > 0) {
				return (new File(service.getFilePath(filename))).exists();
			}
		}
		return false;
	}

	/**
	 * Stores the text for rotation and shows it in the track title view, looking the view up again
	 * when it has been reset to null.
	 */
	private void          setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Hands a new playlist to the audio service without losing the playing track. If the service
	 * has a playlist that differs from this one and is not the same playlist, the method returns
	 * and the service keeps playing. Otherwise the service's current index is carried over, or the
	 * current item is searched for by item and then by URI. For example, if the service plays item
	 * X at index 3 and the new list holds X at 5, index 3 fails the check, indexOf finds 5, and
	 * the new list is set to 5.
	 */
	private void          syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentlyPlaying = audioService.getPlaylist();
			if (currentlyPlaying != null) {
				Playlist.prepare();
				//
				// keep the track that is currently playing when the list itself did not change
				//
				if (!currentlyPlaying.matches(playlist)) {
					if (!currentlyPlaying.isSamePlaylist(newPlaylist)) {
						return;
					}
					int i = currentlyPlaying.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(newPlaylist.getItem(i), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							i = newPlaylist.indexOf(item);
							if (i == -1) {
								i = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				// The playback state is copied so the rows and context menu see the live state on
				// the new object.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The request is remembered before anything is asked. Without the storage permission, a
	 * rationale dialog or a direct request follows, and the answer arrives in
	 * onRequestPermissionsResult. With the permission, the ringtone is set at once from the stored
	 * row and the pending values are cleared.
	 */
	private void           requestStorageAndSet(int reqCode, int nitemId) {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
		                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
		this.pendingRequestCode = reqCode;
		this.pendingItemId = nitemId;
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast24806.this,
									                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(Podcast24806.this,
				                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						reqCode);
			}
		}
		else {
			// Reads pendingItemId, which was set from nitemId just above.
			switch (reqCode) {
				case REQUEST_CODE_SET_ALARM:
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_RINGTONE:
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * After a confirmation, opens the system screen that lets this package modify system settings,
	 * with request code 50. The flow continues in onActivityResult, which goes on to the storage
	 * step.
	 */
	private void           requestWriteSettings(int reqCode, int itemId) {
		this.pendingRequestCode = reqCode;
		this.pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, 50);
							}
							break;
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			});
		// the result comes back in onActivityResult()
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, that the row is not a live
	 * stream, and that a ringtone is only set on a phone; each failure shows its own toast. On
	 * success it starts SetRingtoneService with the item, the playlist folder and the ringtone
	 * type.
	 */
	private void           setRingtoneFromItem(int itemId, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Podcast24806.this,
								       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								       Toast.LENGTH_LONG).
								show();
						return;
					}
					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Podcast24806.this,
						               R.string.unable_to_set_ringtone_on_wifi,
						               Toast.LENGTH_LONG).
								        show();
						return;
					}
					Context context = Podcast24806.this;
					Intent intent =
							new Intent(context, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
					context.startService(intent);
				}
				else {
					Toast.makeText(Podcast24806.this,
							       R.string.error_could_not_get_selected_item,
							       Toast.LENGTH_LONG).
							show();
				}
			}
			else {
				Toast.makeText(Podcast24806.this,
						       R.string.error_no_playlist,
						       Toast.LENGTH_LONG).
						show();
			}
		}
		else {
			Toast.makeText(Podcast24806.this,
					       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					       Toast.LENGTH_LONG).
					show();
		}
	}

	/**
	 * Sets the playlist index first, then takes the item from the adapter at the same index and
	 * does nothing without it or without the audio service. Saved cache progress of 0 or more is
	 * sent as SEEK_TO, so playback resumes where it stopped. The title view reference is dropped
	 * so the next status text looks it up again, and the service is bound if it is not bound yet.
	 */
	private void          playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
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
				if (cacheService != null) {
					int nPosition = cacheService.getProgress(item.uri);
					if (nPosition >= 0) {
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", nPosition);
					}
				}
				startService(intent);
				trackTitleView = null;
				if (audioServiceBound == false) {
					audioServiceStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class and throws
	 * IllegalArgumentException for any other value.
	 */
	private String        getRingtoneTypeName(int type) {
		String ret;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				ret = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ret = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				ret = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return ret;
	}

	/**
	 * Builds an empty playlist shell with path, source, modes and item class, publishes it through
	 * the manager's static slot, and sends the resource array ids so the manager fills it in. The
	 * manager is asked to save after expanding. Refresh progress starts here, and
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
	 */
	private void          expandPlaylist() {
		Intent intent =
				new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Podcast24806_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24806/podcast_playlist_407387_214224_24806";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806_Episode";
		Podcast24806_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24806_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24806_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24806_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24806_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24806_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and otherwise rebinds it to the current playlist and
	 * cache, then restores the saved scroll row. Auto-play then starts only when the service is
	 * stopped, or paused on a different playlist, so a paused episode of this playlist is not
	 * restarted from the top. autoPlayTrack is consumed either way, and refreshPending is cleared
	 * after either branch runs.
	 */
	private void          refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
			                                            this,
			                                            this,
			                                            playlist,
			                                            cacheService,
			                                            R.layout.podcast_list_row_podcast24806));
		}
		else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
				if (cacheService !=null) {
					((PlaylistAdapter)adapter).setCache(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean autoStart = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !autoStart)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (refreshPending) {
				boolean autoStart = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !autoStart)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * Yields SEQUENTIAL, the value ret starts with, so every playlist this class builds or loads
	 * gets sequential order.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode ret = Playlist.ShuffleMode.SEQUENTIAL;
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					ret = audioService.getShuffleMode();
				}
				else {
					ret = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return ret;
	}

	/**
	 * Reads "listIndex" from this activity's private preferences, defaulting to the first row.
	 */
	private void          restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state name and current track.
	 */
	private void          saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", index);
					if (playlist != null) {
						prefsEdit.putString("playerState", playlist.playbackState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service is playing the same
	 * playlist; receivers and the prev/next buttons use it to decide whether to drive the service.
	 */
	private boolean       isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so it is treated as granted.
	 */
	private boolean       canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as "not a phone"; a missing telephony manager is treated as a
	 * phone.
	 */
	private boolean       isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item exists, progress shows now; otherwise the flag defers it until
	 * onCreateOptionsMenu finds the item.
	 */
	private void           showRefreshAction() {
		boolean needWaitForReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needWaitForReady = false;
		}
		startProgressWhenReady = needWaitForReady;
	}

	@Override
	public void            onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						requestStorageAndSet(pendingRequestCode, pendingItemId);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void            onBackPressed() {
		super.onBackPressed();
	}

	// AndromoActivity overrides

	@Override
	protected final void   setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24806_activity_title);
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[]  getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void   onPositionChanged(int position, int extra) {
		// -1 means no position, so the last real position is kept.
		if (position != -1) {
			currentPosition = position;
		}
	}

	@Override
	public final void      loadAds() {
		super.loadAds();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void            onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);
				Analytics.logEvent("Podcast", "Play", "Podcast24806");
			}
			return;
		}
		if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return;
		}
		if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return;
		}
		if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Podcast24806.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Podcast24806.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (viewId == R.id.indicator_shuffle) {
			return;
		}
		if (viewId == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast naming the new mode; with no playlist the cycle starts from OFF.
			Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentMode) {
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
			return;
		}
	}

	// EpisodeListeners.ItemClickListener

	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24806_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast24806_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	// EpisodeListeners.ContextMenuListener

	@Override
	public final void      onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (cacheService != null) {
			// remote tracks that are not downloaded yet can be downloaded or streamed
			boolean canDownload = item != null &&
			                      item.isRemote() &&
			                      !item.isLocalFile() &&
			                      !cacheService.hasLocalFile(item.uri);
			// The row is current only when the service plays this playlist and its current index
			// is this position.
			boolean isCurrentTrack =
					audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position);
			if (canDownload) {
				if (cacheMenuEnabled) {
					String key = item.uri;
					CacheItem.CacheStatus status = cacheService.getStatus(key);
					// Downloads are offered only when the track is not already queued,
					// downloading, downloaded or playing; "download and play" is also hidden while
					// it is streaming.
					boolean bSafely =
							status != CacheItem.CacheStatus.QUEUED &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING;
					if (bSafely) {
						if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11,
									position,
									Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12,
								position,
								Menu.NONE,
								R.string.audio_context_menu_download);
					}
				}
				String key = item.uri;
				boolean bIsDownloading = cacheService.getStatus(key) == CacheItem.CacheStatus.DOWNLOADING;
				if (bIsDownloading) {
					menu.add(13,
							position,
							Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				}
				key = item.uri;
				CacheItem.CacheStatus status = cacheService.getStatus(key);
				// Streaming is offered unless the track is already streaming, downloading,
				// downloaded or playing.
				boolean bCanStartStreaming =
						status != CacheItem.CacheStatus.STREAMING &&
				        status != CacheItem.CacheStatus.DOWNLOADING &&
				        status != CacheItem.CacheStatus.DOWNLOADED &&
				        status != CacheItem.CacheStatus.PLAYING;
				if (bCanStartStreaming) {
					menu.add(14,
							position,
							Menu.NONE,
							R.string.audio_context_menu_stream);
				}
				// Pause, stop and rewind follow the live service state for the current row; other
				// rows offer rewind only when the cache holds saved progress above 0.
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// Local or already-cached tracks use the playlist's stored playback state rather
				// than live service queries. Play is offered unless this is the current row and
				// the stored state is Playing, and Delete appears only when the cache holds a
				// local file.
				AudioService.PlaybackState savedState = playlist.playbackState;
				if (!isCurrentTrack || savedState != AudioService.PlaybackState.Playing) {
					menu.add(15,
							position,
							Menu.NONE,
							R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					if (savedState == AudioService.PlaybackState.Playing ||
							savedState == AudioService.PlaybackState.Preparing) {
						menu.add(16,
						         position,
						         Menu.NONE,
						         R.string.audio_context_menu_pause);
					}
					if (savedState != AudioService.PlaybackState.Stopped) {
						menu.add(17,
						         position,
						         Menu.NONE,
						         R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18,
						         position,
						         Menu.NONE,
						         R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(18,
							position,
							Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
				if (item != null && cacheService.hasLocalFile(item.uri)) {
					menu.add(19,
							position,
							Menu.NONE,
							R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	// menus

	@Override
	public boolean         onContextItemSelected(MenuItem menuItem) {
		// The item id holds the row index, and -1 goes to the base class. Group 6 opens the
		// properties dialog. Groups 1 to 3 run the ringtone chain: the write-settings screen when
		// needed, then the storage permission, then SetRingtoneService.
		int index;
		if ((index = menuItem.getItemId()) == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int group = menuItem.getGroupId();
		if (group != 6) {
			int noti = 0;
			switch (group) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_CODE_SET_RINGTONE, index);
						}
						else {
							requestWriteSettings(REQUEST_CODE_SET_RINGTONE, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_CODE_SET_ALARM, index);
						}
						else {
							requestWriteSettings(REQUEST_CODE_SET_ALARM, index);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_CODE_SET_NOTIFICATION, index);
						}
						else {
							requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, index);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						String errorMsg;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String trackName = buildItemTitle(audioItem);
								if (trackName.length() == 0) {
									trackName = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
							}
							else {
								errorMsg = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
							}
						}
						else {
							errorMsg = getString(R.string.error_no_playlist);
							Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							//
							// download the track and start playing it when the download is done
							//
							int autoPlayRequestCode = RequestCodes.next();
							PendingIntent autoPlayIntent =
									createPlayPendingIntent(this, playlist,
											index,
											audioItem.title,
											autoPlayRequestCode);
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoPlayIntent);
								}
								else {
									Intent cacheIntent =
											new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(cacheIntent);
								}
								Analytics.logEvent("Podcast", "Play", "Podcast24806");
							}
							else {
								Toast.makeText(Podcast24806.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).
										show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Plain download, the same two routes as above but without auto-play;
							// live streams and local items are skipped.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false);
							}
							else {
								Intent downloadIntent =
										new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the selection does nothing.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					Analytics.logEvent("Podcast", "Play", "Podcast24806");
					break;
				// Pause and stop act only when this row is the service's current track of this
				// playlist, so an old menu cannot pause a different track.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				// Rewind on the current track seeks the service to 0 and clears saved progress; on
				// other rows it clears saved progress only. Rows are redrawn when something
				// changed. The whole case needs the audio service, even for a non-current row.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaying =
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(index);
							if (isPlaying) {
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(index), 0);
								}
								noti = 1;
							}
							else {
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(index), 0);
									noti = 1;
								}
							}
							if (noti == 1) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes through the bound cache service or, when unbound, by starting it with a
				// DELETE intent; the DELETED broadcast then shows the toast.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent deleteIntent =
										new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		else {
			// The item is stored before showDialog(3): onCreateDialog builds the progress dialog
			// and onPrepareDialog reads pendingItem to start the info fetch.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					// show properties for index
					//
					pendingItem = item;
					showDialog(3);
				}
			}
		}
		return true;
	}

	@Override
	public boolean         onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			// remove action entirely
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean         onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
				case R.id.refresh:
				{
					saveScrollPosition();
					expandPlaylist();
					Analytics.logEvent("Podcast", "Refresh", "Podcast24806");
				}
				return true;
				case R.id.share:
					{
						String policeMessage = "";
						if (audioService !=null && audioService.isActive()) {
							String message = audioService.getNowPlayingText();
							if (message != null && message.length() > 0) {
								if (!message.equals(getString(R.string.no_track))) {
									policeMessage = getString(R.string.listening_to, message);
								}
							}
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								if (policeMessage.length() > 0) {
									policeMessage += " ";
								}
								policeMessage += item.uri;
							}
						}
						else if (playlist != null && playlist.getCurrentIndex() != -1) {
							policeMessage = buildItemTitle(playlist.getCurrentItem());
						}
						if (policeMessage.length() == 0) {
							policeMessage = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
						}
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, policeMessage);
						startActivity(shareIntent);
					}
					return true;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				// Opens the current episode only when the service plays this playlist and a
				// current index exists; otherwise a toast says there is no current track.
				case R.id.goto_current_track:
					if (playlist != null && audioService != null) {
						boolean similar = playlist.isSamePlaylist(audioService.getPlaylist());
						int index = playlist.getCurrentIndex();
						if (similar && index != -1) {
							intent = new Intent(this, Podcast24806_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", index);
							Podcast24806_PlaylistManager.setCurrentPlaylist(playlist);
							startActivity(intent);
							return true;
						}
					}
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).
							show();
					return true;
				// The shuffle entries do nothing here and fall through to the base class.
				case R.id.shuffle_mode_on:
					{
					}
					break;
				case R.id.shuffle_mode_off:
					{
					}
					break;
				// Menu repeat choices pass no message, so no toast appears; they need a playlist,
				// otherwise the base class handles the item.
				case R.id.repeat_mode_off:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						return true;
					}
					break;
				case R.id.repeat_mode_all:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						return true;
					}
					break;
				case R.id.repeat_mode_single:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						return true;
					}
					break;
				default:
					break;
				}
		if (handled) {
			return handled;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean         onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean similar = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				visible = similar && index != -1;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	// activity lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24806_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML7);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A stored pending item means an info fetch was running before the rotation, so it
			// counts as getting track info.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		if (!Podcast24806_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast24806_track_types,
					R.array.Podcast24806_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track-info dialog open or being fetched, the saved file may be up to one
				// day old; otherwise 0 is passed.
				loadPlaylistMaxAge(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24806/podcast_playlist_407387_214224_24806";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Podcast24806_track_files,
						R.array.Podcast24806_track_titles,
						R.array.Podcast24806_track_descriptions,
						R.array.Podcast24806_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast24806_track_types,
						R.array.Podcast24806_track_files);
				// Only on a fresh start is this recomputed; after a rotation the saved flags
				// stand.
				needRefreshAction = playlistExpandable;
			}
			if (Podcast24806_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// The title falls back to track_has_no_title when empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// restore the scroll position once the layout is done
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				{
					// A live stream is fetched through a Downloader only when isNewHtml(uri)
					// holds, and shows the empty dialog otherwise. Assets are read from a file
					// descriptor and other items remotely by URI. The running task is kept in
					// pendingTask so cancel can stop it, and without an item the progress dialog
					// is removed.
					final AudioItem item = pendingItem;
					if (item != null) {
						if (item.type.isLiveStream()) {
							if (isNewHtml(item.uri)) {
								pendingItem = item;
								TrackInfoTask.Listener taskDone =
										new TrackInfoTask.Listener() {
											@Override
											public void onTrackInfo(TrackInfo2 trackInfo) {
												showTrackInfoDialog(item, trackInfo);
											}
										};
								Downloader downloader = new Downloader(taskDone);
								pendingTask = downloader;
								downloader.execute(item.uri);
							}
							else {
								showTrackInfoDialog(item, TrackInfo2.empty());
							}
						}
						else {
							pendingItem = item;
							TrackInfoTask.Listener taskDone =
									new TrackInfoTask.Listener() {
										@Override
										public void onTrackInfo(TrackInfo2 trackInfo) {
											showTrackInfoDialog(item, trackInfo);
										}
									};
							if (item.isAsset()) {
								AssetInfoTask assetTask = new AssetInfoTask(taskDone);
								pendingTask = assetTask;
								try {
									String suffix = item.uri;
									String dirName = playlist != null ? playlist.folder : null;
									String key;
									// The asset key is folder, slash, URI, or the URI alone when
									// there is no folder; for example folder "ep" and URI "a.mp3"
									// give "ep/a.mp3".
									if (dirName != null && !"".equals(dirName)) {
										key = dirName + "/" + suffix;
									}
									else {
										key = suffix;
									}
									assetTask.execute(getAssets().openFd(key));
								}
								catch (IOException ex) {
									ex.printStackTrace();
									pendingTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												showTrackInfoDialog(item, TrackInfo2.empty());
											}
										});
									}
								}
							} else {
								RemoteInfoTask remoteTask = new RemoteInfoTask(taskDone);
								pendingTask = remoteTask;
								remoteTask.execute(item.uri);
							}
						}
					}
					else {
						// Removal is posted rather than done inside the prepare callback, so the
						// dialog is removed after the framework has finished showing it.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this).
								setTitle(R.string.track_info_dialog_title).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok,
								                  new DialogInterface.OnClickListener() {
								                  	@Override
								                  	public final void onClick(DialogInterface dialogInterface, int i) {
								                  		showingTrackInfo = false;
								                  	}
								                  }).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								}).
								create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void            onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		bundle.putString(LAST_BAD_HTML7, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!audioServiceBound) {
			if (!audioServiceStarted) {
				audioServiceStarted = true;
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			if (!cacheServiceStarted) {
				cacheServiceStarted = true;
				Intent intent =
						new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
								null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
			}
		}
		else {
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24806_cache.dat");
			}
		}
		IntentFilter intentFilter;
		if (cacheServiceReceiver == null) {
			intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24806.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast24806_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24806_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// brings the cache status of the playlist's tracks in line with the files on disk
	//   and with what the audio service is doing
	//
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Runs on a worker thread and reads the activity's fields directly, except the cache
			// service, which it reads once when it starts. onStop cancels it, and the loop checks
			// isCancelled before each item.
			Playlist currentPlaylist = playlist;
			AudioCacheService cacheService = Podcast24806.this.cacheService;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean networkAvailable = StorageUtils.isDownloadAllowed();
				// With the service present, each cached item is reconciled. An available entry
				// whose file is gone is marked unavailable, and a DOWNLOADED but unavailable entry
				// is marked available or reset to NONE. QUEUED remote non-live tracks start
				// downloading when downloads are allowed, and PLAYING or STREAMING entries that
				// are not the current track become STOPPED.
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), and
					// the status block below is skipped because it also requires
					// playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.available) {
									if (!(storageAvailable && isFileCachedFor(Podcast24806.this, cacheItem.fileName))) {
										cacheService.setAvailable(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && isFileCachedFor(Podcast24806.this, cacheItem.fileName)) {
										cacheService.setAvailable(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the live service: STREAMING or
							// PLAYING while playing, PAUSED while paused; in any other state it is
							// left unchanged.
							if (playingThisPlaylist && isCurrentItem) {
								CacheItem.CacheStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								cacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only file availability is reconciled. The continue
					// statements skip entries that are already consistent, so changed is set only
					// when a status was written.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.available) {
									if (storageAvailable && isFileCachedFor(Podcast24806.this, cacheItem.fileName)) {
										continue;
									}
									cacheService.setAvailable(uri, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isFileCachedFor(Podcast24806.this, cacheItem.fileName)) {
										cacheService.setAvailable(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
