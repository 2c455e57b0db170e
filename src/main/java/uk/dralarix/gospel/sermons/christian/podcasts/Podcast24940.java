/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, delete, share
 * or set episodes as device sounds from it. It binds to AudioService for playback and to
 * AudioCacheService for downloaded files. It hears their in-process broadcasts, plus those of
 * Podcast24940_PlaylistManager, which loads, expands and saves the playlist in the background. The
 * playlist, audioService and cacheService fields are shared by the service connections, the
 * receivers and the background CacheSyncTask, so most paths check them for null before use.
 * onStart binds the services and registers the receivers, onStop undoes both and saves state, and
 * the service connections finish setup once the bindings arrive.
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
 * Rows of the PlaylistAdapter call back into this activity for taps and context menus, so the
 * adapter is built with this activity as every listener in populateList.
 */
public class Podcast24940 extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener,
			EpisodeListeners.ContextMenuListener,
			PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Sentinel for "no track" and "no pending request". It is compared against playlist indices,
	 * indexOfUri results, getCurrentIndex, service positions and menu item ids.
	 */
	private static final int INVALID = -1;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * The first three codes serve as the permission request codes and also select the
	 * RingtoneManager sound type in requestWriteStoragePermission and onRequestPermissionsResult.
	 * WRITE_SETTINGS_REQUEST_CODE is the activity result code of the system write-settings screen,
	 * checked in onActivityResult.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Static, so one gate instance is shared by every instance of this activity; shouldShowAds
	 * asks it whether ads may be shown.
	 */
	private static AndromoActivity.AdGate andromoHelper = new AndromoActivity.AdGate();

	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when a refresh starts before the options menu exists. onCreateOptionsMenu then replays
	 * startRefreshAnimation once the refresh item is available. The flag is also saved across
	 * recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
	 * when false.
	 */
	private boolean refreshNeeded;
	/**
	 * State of the track info dialog. Every one of these is written to the saved instance state
	 * and read back in onCreate, so the dialog can be rebuilt with the same text and scroll offset
	 * after the activity is recreated.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog is up. It is saved under
	 * "GettingTrackInfo" so the fetch can be restarted by onPrepareDialog after recreation.
	 * trackInfoTask is the running fetch, and it is cancelled on dialog cancel and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream address in isNewHtml; a match skips the network fetch for a live
	 * stream. Declared volatile because the track info tasks may touch it off the main thread.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from the
	 * resource arrays. It drives loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	private CacheSnapshot cacheSnapshot;
	/**
	 * Hold the request code and track index across the asynchronous permission dialog, the system
	 * permission prompt and the write-settings screen. Every path that finishes or abandons the
	 * request puts both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Static switch that hides the download entries of the item context menu when false.
	 */
	private static boolean downloadOptionsEnabled = true;

	private PlayMode playerMode = PlayMode.STREAM;

	// views
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private String trackTitle;
	private Toast toast = null;
	private int savedPositionX = -536870913;
	private int savedPositionY = -536870913;
	
	// service binding and update 
	private boolean serviceBound = false;
	/**
	 * The "requested" flags stop onStart from binding a second time while a bind is still in
	 * flight. onStop clears them together with the bound flags once it has unbound.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Gates for context menu groups 1 to 4 in onContextItemSelected; groups 1 to 3 set device
	 * sounds, and group 4 shares.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;
	private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	// used to receive events from the playlist manager service
	private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Latest cache sync run. A new task is created each time a service connects or a cache file
     * loads, and onStop cancels whichever one is current.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * Flipped on every run of blinkUpdater so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra. It is played once,
	 * either when the audio service connects or in populateList, and then reset to INVALID so it
	 * never plays twice.
	 */
	private int autoPlayTrack = INVALID;
	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track can be
	 * described.
	 */
	int selectedIndex = INVALID;
	private int pendingSeek;

	// handle the responses from the service to automatically update the playback display
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Runs on the main thread once the bind from onStart or playTrackAt completes, and
			// takes the service instance through the binder's serviceRef.
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service already holds a non-empty playlist, the list adopts the service's
				// own object only when it is the same playlist, so the current index and playback
				// state shown match the service. A different playlist in the service is left
				// playing untouched.
				if (serviceList != null && serviceList.size() != 0) {
					boolean match = playlist.isSamePlaylist(serviceList);
					if (match) {
						// In case the activity state has changed
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// An empty or absent service playlist lets this activity's playlist take over
					// the service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The service state is now known, so cache statuses (playing, streaming, paused)
				// are synced again.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit track from the intent wins over autoPlayFirst. Both are cleared
				// after one use so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = INVALID;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// Forces onPrepareOptionsMenu to run again, so the "go to current track" item appears
			// once the service is known to hold this playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			cacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected before the podcast's own cache file is passed to
			// loadAndMerge. The LOADED broadcast that follows is filtered on exactly these two
			// names in AudioCacheServiceReceiver.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24940_cache.dat");
			// The audio service is marked active again only when it is playing this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// The adapter may have been created before the cache was bound, so the cache is
			// attached here so rows can show download status.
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
		public void onServiceDisconnected(ComponentName componentName) {
			// Dropping the cache from the adapter keeps rows from querying a service that is gone.
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	private BlinkTimer blinkUpdater = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	// Updates the seek bar and the elapsed time once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				// Reschedules itself every 1000 ms only while the service reports playing, so it
				// stops on its own after pause or stop. A position of INVALID shows "0:00", and
				// any other value is formatted by TimeFormatter.
				int position = audioService.getPosition();
				seekBar.setProgress(position);
				if (position != INVALID) {
					showCurrentTime(TimeFormatter.format(position));
				} else {
					showCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast24940.this.seekBarUpdater, 1000L);
				}
			}
		}
	};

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
     * Receives playback broadcasts from AudioService through the local broadcast manager
     * registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are ignored, so another podcast's playback
            // never redraws this list or moves this seek bar.
            if (! isPlayingPlaylist()) {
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
                // seekBar is cleared in onStop, so position updates that arrive before it is set
                // again are dropped.
                if (seekBar == null) {
                    return;
                }
                // A missing extra yields position 0, which moves the bar to the start.
                int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                showCurrentTime(TimeFormatter.format(position));
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Service error text replaces the track title line through showStatus, and is kept
                // in trackTitle for the saved state.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts. Status changes redraw the list. A deletion shows a
     * toast only for this playlist's episodes. A finished cache load triggers a fresh sync, and
     * errors are shown as toasts.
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
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String address = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (address != null && address.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(address);
					}
                }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// indexOfUri returns INVALID for an address that is not in this playlist,
						// so deletions of other podcasts' files stay silent.
						int index = playlist.indexOfUri(fromUri);
						if (index != INVALID) {
                            Toast.makeText(Podcast24940.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
                }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // The cache service also loads other files, so only the shared cache and this
                // podcast's cache trigger a re-sync here.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24940_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24940.this, message, Toast.LENGTH_LONG).show();
                }
			}
		}

	}

	/**
	 * Collapses the refresh action view and clears the pending flag. It runs when an expansion
	 * finishes, when expansion fails and in onStop, so the spinner never outlives the work.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
	}

	/**
	 * Receives the outcome of the load, expand and save requests sent to
	 * Podcast24940_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist against the old one. The new playlist is handed to the
				// service only when the service had none or was playing the old one.
				boolean startAfterLoad = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Playlists coming from the manager always start with repeat off, and take their
				// shuffle mode from currentShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast24940_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service state is copied into the new playlist first, so
					// populateList and the adapter show the right current track and state. A
					// loaded playlist is then saved, while an expanded one is saved by the manager
					// itself because refreshPlaylist asks it to save after expanding.
					syncWithServicePlaylist(playlist);
					populateList();
					savePlaylist();
					if (startAfterLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from its
				// resources through an expand request.
				refreshPlaylist();	
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startAfterLoad = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Podcast24940_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					populateList();
					if (startAfterLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
                stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is the name of a PlaylistStatus constant. valueOf throws
				// IllegalArgumentException for any other name. Only ERROR_EXPANDING stops the
				// refresh spinner.
				String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	// If the audio service holds a matching playlist, carry its current track and state over to the new playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. If the service has no playlist, the
		// new one is handed over with no state to carry.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist matches the activity's current one, index
				// reconciliation is skipped and only the playback state is copied.
				if (!audioServicePlaylist.matches(playlist)) {
					// A service playing some other playlist keeps it: the method returns before
					// setPlaylist, so the new playlist is not pushed onto the service.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// The service index is trusted only if the new playlist holds the same item
					// there. For example, if the service is on index 3 and one episode was
					// inserted at the top, index 3 now holds another item. The lookup by item then
					// finds it at 4, and the lookup by URI is the last resort.
					if (trackIndex == INVALID || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// indices don't match, let's find a match by filename instead
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == INVALID) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = INVALID;
						}
					}
					// An index that could not be found (INVALID) leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// From here the service plays the new playlist object, so later changes to the
			// playlist field are seen by the service.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.action.SAVE", null, this, Podcast24940_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24940_playlist.json");
        // The playlist travels through the manager's static setter rather than in the intent, and
        // is set before the service is started.
        Podcast24940_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		// Callers pass a fresh RequestCodes.next() value so that each PendingIntent stays distinct
		// and does not replace an earlier one with the same code. Flags 0 means no update or
		// cancel behaviour is requested.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24940_PlaylistManager.getActionPrefix());
		// A null or empty title is left out of the intent entirely.
		if (trackTitle != null && ! trackTitle.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
		}
		// A PendingIntent for the manager's load of the saved playlist file is attached, so the
		// service holds a way to ask for that playlist to be loaded.
		Intent loadIntent = Podcast24940_PlaylistManager.createLoadIntent(context, "Podcast24940_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	// Brings the cache status of the playlist's items in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> { 
		@Override
		protected Boolean doInBackground(Void... unused) {
			// Runs off the main thread. The field is copied to a local first because onStop can
			// set cacheService to null while the loop runs. The loop checks isCancelled on every
			// item so onStop's cancel(true) ends it early. It returns true when any cache entry
			// changed, so onPostExecute redraws the list.
			AudioCacheService cacheService = Podcast24940.this.cacheService;
			boolean changedPlaylist = false;

			if (playlist == null || cacheService == null) {
				return changedPlaylist;
			}
			
			// When external storage is not mounted, every cached file counts as missing, so
			// available entries are marked unavailable and downloaded ones are reset to NONE.
			boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
			boolean autoDownload = StorageUtils.isDownloadAllowed();
			// With no audio service bound, only file availability is reconciled; playback statuses
			// and queued downloads are left alone.
			if (audioService == null) {
				int trackCount = playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String filename = item.uri;
					if (cacheService.isCached(filename)) {
						CacheItem cacheItem = cacheService.getItem(filename);
						// Entry marked available but its file is gone: it becomes unavailable.
						if (cacheItem.available) {
							boolean isDeleteable = false;
							if (externalStorageMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								String localUrl = cacheService.getFilePath(cacheItem.fileName);
								File file = new File(localUrl);
								isDeleteable = file.exists();
							}
					
							if (! isDeleteable) {
								cacheService.setAvailable(filename, false);
								changedPlaylist = true;
							}
						} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
							boolean isPlayable = false;
							if (externalStorageMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								String localUrl = cacheService.getFilePath(cacheItem.fileName);
								File file = new File(localUrl);
								isPlayable = file.exists();
							}
					
							if (isPlayable) {
								cacheService.setAvailable(filename, true);
							} else {
								cacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
							}
						
							changedPlaylist = true;
						}
					}
				}
			} else {
				// With another playlist playing, an empty item stands in for the playing one. The
				// later status updates also require isPlayingPlaylist, so nothing in this list is
				// marked as playing.
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
				AudioItem playingItem = isPlayingPlaylist? audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String filename = item.uri;
					boolean isPlayingTrack = item.isSameAs(playingItem);
					// sync download status to whether or not it is local
					if (cacheService.isCached(filename)) {
						CacheItem cacheItem = cacheService.getItem(filename);
						if (cacheItem.available) {
							boolean isDeleteable = false;
							if (externalStorageMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								String localUrl = cacheService.getFilePath(cacheItem.fileName);
								File file = new File(localUrl);
								isDeleteable = file.exists();
							}
					
							if (! isDeleteable) {
								cacheService.setAvailable(filename, false);
								changedPlaylist = true;
							}
						} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
							boolean isPlayable = false;
							if (externalStorageMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								String localUrl = cacheService.getFilePath(cacheItem.fileName);
								File file = new File(localUrl);
								isPlayable = file.exists();
							}
					
							if (isPlayable) {
								cacheService.setAvailable(filename, true);
							} else {
								cacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
							}
							
							changedPlaylist = true;
						}
						
						// Start downloading queued items, stop items that are no longer the playing track
						CacheItem.CacheStatus cacheStatus = cacheItem.status;
						// Queued entries start downloading only when StorageUtils allows
						// downloads, and only for remote items that are not live streams.
						if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                            if (item.isRemote() && ! item.type.isLiveStream()) {
                                cacheService.startDownload(item.uri, false);
                            }
                        } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
							// A PLAYING or STREAMING mark left on a track that is no longer the
							// service's current track is turned into STOPPED.
							if (!isPlayingPlaylist || !isPlayingTrack) {
								cacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
								changedPlaylist = true;
							}
						}
					}
					
					// The playing track's status follows the service: STREAMING or PLAYING while
					// playing, PAUSED while paused, and unchanged in any other state.
					if (isPlayingPlaylist && isPlayingTrack) {
						if (audioService.isPlaying()) {
							CacheItem.CacheStatus newStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							cacheService.setStatus(filename, newStatus);
							changedPlaylist = true;
						} else if (audioService.isPaused()) {
							cacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
							changedPlaylist = true;
						} 	
					}
				}
			}
			
			return changedPlaylist;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean dirtyPlaylist) {
			// A cancelled task never touches the adapter.
			if (isCancelled()) {
				return;
			}
			if (dirtyPlaylist && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Hope", album "Sunday", artist "A" and no
	 * date gives "Hope (Sunday, A) " followed by the URI, and that result is inserted into
	 * R.string.listening_to.
	 */
	private String describeTrack(AudioItem trackItem) {
		String trackDescription = "";
		if (trackItem != null) {
			String trackName = trackItem.title;
			// Without a title, the description is just the URI; with neither a title nor a URI, an
			// empty string goes into the format.
			if (trackName == null || trackName.length() <= 0) {
				trackName = trackItem.uri;
				if (trackName != null && trackName.length() > 0) {
					trackDescription = trackItem.uri;
				}
			} else {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String date = trackItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Album, artist and date are joined with ", " inside parentheses in that order,
				// leaving out whichever are empty. The date is parsed by DateParser and shown
				// abbreviated and date-only through DateUtils.
				if (hasAlbum || hasArtist || hasDate) {
					trackName += " (";
					int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasDate) {
							Date modifiedDate = DateParser.parse(date);
							trackName += ", " + DateUtils.formatDateTime(this, modifiedDate.getTime(), dateFlags);
						}
					} else if (hasArtist) {
						trackName += artist;
						if (hasDate) {
							Date modifiedDate = DateParser.parse(date);
							trackName += ", " + DateUtils.formatDateTime(this, modifiedDate.getTime(), dateFlags);
						}
					} else if (hasDate) {
						Date modifiedDate = DateParser.parse(date);
						trackName += DateUtils.formatDateTime(this, modifiedDate.getTime(), dateFlags);
					}
					trackName += ")";
				}
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackDescription = trackName + trackItem.uri;
			}				    
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum acceptable
	 * age in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.action.LOAD", null, this, Podcast24940_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24940_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
	}

	/**
	 * True only when the service is bound and currently holds this same playlist; the receivers
	 * and the prev and next buttons depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id passed to onClick;
	 * dismissing the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		   .setMessage(message)
		   .setPositiveButton(android.R.string.ok, listener)
		   .setNegativeButton(android.R.string.cancel, listener)
		   .setOnCancelListener(cancelListener)
		   .create().show(); 
	}

	/**
	 * May be called from a track info task's callback, so the dialog work is posted to the main
	 * thread. The task and pending item are cleared first, which tells the cancel handler of the
	 * progress dialog that nothing is running any more.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					if (info != null && info != TrackInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a non-empty song title from the stream, the dialog title becomes
						// the item title, a blank line, then the song title; otherwise it is the
						// item title alone.
						trackInfoTitle = info.getSongTitle().length() > 0? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						// The stream status block is built line by line: online or offline,
						// current and unique listeners, peak, maximum and bitrate.
						String statusText = getString(info.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
						statusText += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						statusText += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
						statusText += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
						statusText += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = statusText;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no artist, album or year, so those sections are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear ="";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null address or one equal to lastBadHtml, in which case the network fetch for a
	 * live stream is skipped.
	 */
	private boolean isNewHtml(String description) {
		return description != null && ! description.equals(lastBadHtml);
	}

	/**
	 * Stores the text for the saved state and looks the view up lazily. playTrackAt and onStop
	 * clear titleView, so the next call finds the view again.
	 */
	private void showStatus(String title) {
		trackTitle = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void showCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Stores the request first, because the rationale dialog, the system prompt and
	 * onRequestPermissionsResult all finish the work later. There are three outcomes: a rationale
	 * dialog whose OK asks for the permission, a direct request, or, when the permission is
	 * already held, the sound is set at once.
	 */
	private void requestWriteStoragePermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale path requests with pendingPermissionRequest, which holds the same code
			// as requestCode at this point.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast24940.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or the user cancelled, so release our hold on the permission request 
								pendingPermissionRequest = INVALID;
								pendingPermissionTrack = INVALID;
								break;
						}				
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The dialog was cancelled, so release our hold on the permission request 
						pendingPermissionRequest = INVALID;
						pendingPermissionTrack = INVALID;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have permission, so just do the action
			switch (requestCode) {
				// Codes other than the three sound codes do nothing here but still clear the
				// pending request.
				case RINGTONE_REQUEST_CODE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;	
				case ALARM_REQUEST_CODE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = INVALID;
			pendingPermissionTrack = INVALID;
		}
	}

	/**
	 * Shown when the app may not modify system settings. OK opens the system write-settings screen
	 * for this package, and the pending request survives until onActivityResult decides whether to
	 * continue.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancelled, so release the permission hold 
                        pendingPermissionRequest = INVALID;
                        pendingPermissionTrack = INVALID;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The dialog was cancelled, so release our hold on the permission request
                pendingPermissionRequest = INVALID;
                pendingPermissionTrack = INVALID;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // After the settings screen returns, the flow continues to the storage permission step
            // with the same request and track, so setting a sound may need two separate grants in
            // turn.
            if (canWriteSettings()) {
                // Both values must still be set, since a cancelled dialog clears them.
                if (pendingPermissionRequest != INVALID && pendingPermissionTrack != INVALID) {
                    requestWriteStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = INVALID;
                pendingPermissionTrack = INVALID;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		// Before Android M there is no write-settings grant to check, so the answer is always
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * and a phone radio for the ringtone type only. Each failure shows a toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type. type must be one
	 * of the three RingtoneManager types, since soundTypeName throws for any other.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem trackItem = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
		}
	}

	/**
	 * Marks the track current even when no service is bound yet. The item comes from the adapter,
	 * and playback is started only when both the item and the service exist.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24940.this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int savedPosition = cacheService.getProgress(item.uri);
				// A saved position of 0 or more from the cache becomes the seek target, so an
				// episode resumes where it was left.
				if (savedPosition >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", savedPosition);
				}
			}
			// The service is started as well as bound, so playback does not depend on this
			// activity's binding alone.
			startService(intent);
			titleView = null;
			// Binds with the same play intent when no binding exists yet; onServiceConnected then
			// finishes setup.
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE (for example a Wi-Fi-only tablet) means no telephony; if the manager
            // is missing, telephony is assumed present.
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE? true : false;
        } else {
            // If we can't tell, assume it's true
            return true;
        }
	}

	private static boolean isExternalStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts, and throws
	 * IllegalArgumentException for any other value.
	 */
	private String soundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void logPlayEvent() {
		Analytics.logEvent("Podcast", "Play", "Podcast24940");
	}

	/**
	 * Records the new track index in pendingSeek; an INVALID index leaves the last value in place.
	 */
	@Override
	protected final void onPositionChanged(int newTrackIndex, int oldTrackIndex) {
		if (newTrackIndex != INVALID) {
			pendingSeek = newTrackIndex;
		}
	}

	/**
	 * Builds an unexpanded playlist with the podcast path, manual source, current shuffle mode and
	 * repeat off, and publishes it through the manager's static setter. It then sends the ids of
	 * the four track resource arrays with the EXPAND action. SAVE_AFTER_EXPANDING makes the
	 * manager store the result, and PLAYLIST_EXPANDED or ERROR comes back to
	 * PlaylistManagerReceiver.
	 */
	private void refreshPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24940_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24940/podcast_playlist_407387_214224_24940";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940_Episode";

        Playlist pendingResult = expander.build();
        Podcast24940_PlaylistManager.setCurrentPlaylist(pendingResult);
        int filesResId = R.array.Podcast24940_track_files;
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", filesResId);
        int titlesResId = R.array.Podcast24940_track_titles;
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        int descriptionsResId = R.array.Podcast24940_track_descriptions;
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        int typesResId = R.array.Podcast24940_track_types;
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24940_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		startRefreshAnimation();
	}

	/**
	 * If the refresh menu item does not exist yet, refreshInProgress stays true so
	 * onCreateOptionsMenu starts the animation later. If it exists, the action view is expanded
	 * and the flag cleared at once.
	 */
	private void startRefreshAnimation() {
		refreshInProgress = true;
        if (refreshMenuItem != null) {
        	refreshInProgress = false;
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
	}

    @Override
    public final void onItemClick(int adapterPosition) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (adapterPosition < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24940_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", adapterPosition);

		// The episode screen gets only the index in the intent, so the playlist is published
		// through the manager's static setter before launch. The launch goes through the
		// interstitial ad loader, which runs IntentLauncher.
		Podcast24940_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

	/**
	 * Without a bound cache nothing counts as downloadable, so the download entries stay hidden
	 * until the cache connects.
	 */
	private boolean isDownloadable(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(url);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isDownloading(String url) {
		return cacheService != null && cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Streaming is offered unless the item is already streaming, downloading, downloaded or
	 * playing.
	 */
	private boolean isStreamable(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(url);
		return status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Expects playlist to be non-null; the context menu checks this before calling.
	 */
	private boolean isCurrentTrack(int track) {
		return audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
	}

    /**
     * Each entry carries its action in the group id and the track index in the item id, and
     * onContextItemSelected reads both back. Groups: 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int zeroBased) {
		if (playlist == null) {
			return;
		}
		int track = zeroBased;
		if (! playlist.isValidIndex(track)) {
			return;
		}
		AudioItem item = playlist.getItem(track);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (cacheService != null) {
	        // Remote episodes without a local copy get the download and stream options from live
	        // service state. Local or already downloaded ones get the play options from the
	        // playlist's stored playback state.
	        if (item != null && item.isRemote() && ! item.isLocalFile() && ! cacheService.hasLocalFile(item.uri)) {
	            if (downloadOptionsEnabled) {
	                if (isDownloadable(item.uri)) {
	                    // Download-and-play is left out while the item is streaming; plain
	                    // download is still offered.
	                    if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
	                    	menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
	                    }
	                    menu.add(12, track, 0, R.string.audio_context_menu_download);
	                }
	            }
	            if (isDownloading(item.uri)) {
	                menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
	            }
	            if (isStreamable(item.uri)) {
	                menu.add(14, track, 0, R.string.audio_context_menu_stream);
	            }
	            // Pause appears only while the service plays this track. Stop and rewind appear
	            // while it plays or is paused, and rewind also needs a position past 0.
	            boolean isPlayingTrack = isCurrentTrack(track);
	            if (isPlayingTrack && audioService.isPlaying()) {
	                menu.add(16, track, 0, R.string.audio_context_menu_pause);
	            }
	            if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
	                menu.add(17, track, 0, R.string.audio_context_menu_stop);
	                if (audioService != null && audioService.getPosition() > 0) {
	                    menu.add(18, track, 0, R.string.audio_context_menu_rewind);
	                }
	            } else {
	                // For a track that is not current, rewind appears when the cache holds saved
	                // progress above 0, so the saved position can be cleared.
	                if (cacheService.getProgress(item.uri) > 0) {
	                    menu.add(18, track, 0, R.string.audio_context_menu_rewind);
	                }
	            }
	        } else {
	            boolean isPlayingTrack = isCurrentTrack(track);
	            // This state was copied from the service in syncWithServicePlaylist.
	            AudioService.PlaybackState playerState = playlist.playbackState;
				if (! (isPlayingTrack && playerState == AudioService.PlaybackState.Playing)) {
					menu.add(15, track, 0, R.string.audio_context_menu_play);
				}
	            if (isPlayingTrack) {
	                if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
	                    menu.add(16, track, 0, R.string.audio_context_menu_pause);
	                }
					if (playerState != AudioService.PlaybackState.Stopped) {
						menu.add(17, track, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, track, 0, R.string.audio_context_menu_rewind);
					}
	            } else {
	                if (cacheService.getProgress(item.uri) > 0) {
	                    menu.add(18, track, 0, R.string.audio_context_menu_rewind);
	                }
	            }
	            // Delete is offered only when the cache has a local file for the item.
	            if (item != null && cacheService.hasLocalFile(item.uri)) {
	                menu.add(19, track, 0, R.string.audio_context_menu_delete);
	            }
	        }
		}

        // Share is added whenever sharing is enabled, even when the cache is not bound.
        if (shareEnabled) {
			menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the running fetch; clearing the references stops a late
		// callback from acting on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24940_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return andromoHelper.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play is sent only when the service is bound; the playlist is handed over first and
			// the playlist's current index is played, or 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);
				logPlayEvent();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, prev and next go to the service.
			// Otherwise only the list's current index moves and the rows are redrawn, without
			// starting playback.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to
			// OFF. With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch(id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dlg = new AlertDialog.Builder(this)
			   .setTitle(R.string.track_info_dialog_title)
			   .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int whichButton) {
					 // Both OK and cancel clear showingTrackInfo, so the dialog is not restored
					 // after recreation.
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
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next showDialog builds it afresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
                        pendingTrackItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}			
			});
			dlg = progressDialog;
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater =  getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shown, the share item is forced into the action bar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
		// The refresh item exists only when refreshNeeded is set. A refresh that started before
		// the menu existed starts its animation here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class createOptionsMenu, which receives the same inflater and
		// menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
            // Same test as onPrepareOptionsMenu: the service must hold this playlist and it must
            // have a current track. The break inside skips the "no current track" toast.
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isCurrent && currentTrack != INVALID) {
					intent = new Intent(this, Podcast24940_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast24940_PlaylistManager.setCurrentPlaylist(playlist);
					break;
                }
            }
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.refresh:
			saveListState();
			refreshPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24940");
			break;
		case R.id.share:
			String playingText = "";
			// While the service is active, the share text is its now-playing text inside
			// R.string.listening_to, unless it is empty or the no-track text, followed by a space
			// and the current item's URI. Without an active service, the list's current track is
			// described; with nothing at all, the app name is used.
			if (audioService != null && audioService.isActive()) {
				// Add the playlist item title, or the item filename if we don't have a title yet
				String statusText = audioService.getNowPlayingText();
				if (statusText != null && statusText.length() > 0 && ! statusText.equals(getString(R.string.no_track))) {
					playingText = getString(R.string.listening_to, statusText);
				}
				// Add the filename, whether or not we have a playlist item title
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (playingText.length() > 0) {
						playingText += " ";
					}
					playingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != INVALID) {
				AudioItem trackItem = playlist.getCurrentItem();
				playingText = describeTrack(trackItem);
			} 
			if (playingText.length() == 0) {
				playingText = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
			startActivity(shareIntent);
			break;
		case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
            	result = false;
            }
			break;
		case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
            	result = false;
            }
			break;
		case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
            	result = false;
            }
			break;
		case R.id.shuffle_mode_off: {
            result = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			result = false;
			break;
		}
		default:
			result = false;
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		
		// Unhandled items, including both shuffle entries, fall through to the base class.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
    /**
     * Supplies the shuffle mode given to playlists built in onCreate and to those loaded or
     * expanded by the playlist manager.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

	private void setRepeatMode(Playlist.RepeatMode value, String message) {
		if (audioService != null) {
			// The mode goes to the service, the playlist and the shared preferences in that order;
			// the preference is stored by enum name under REPEAT_MODE.
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and then reused, so repeated taps change its text
			// instead of creating new toasts.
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
	public void onPause() {
		super.onPause();
		// The scroll position and current track are stored on every pause, so restoreListPosition
		// can put the list back.
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog call. For track info it fills the views from the saved fields. For
	 * the progress dialog it starts the fetch, so a fetch that was running when the activity was
	 * recreated is started again from the restored pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case TRACK_INFO_DIALOG:
			// Nothing is filled when the dialog is not marked as showing or its view was never
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String trackTitle = trackInfoTitle == null || trackInfoTitle.length() <= 0? getString(R.string.track_has_no_title) : trackInfoTitle;
					textView.setText(trackTitle);
				}

				// The artist, album, year, stream status and description sections each have a
				// heading, a divider and a text view; all three are shown when the value is
				// non-empty and set to GONE otherwise.
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View headerLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				headerLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				headerLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				headerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				headerLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)  {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							final ScrollView scrollView = scroller;
							// The scroll is posted so it runs after the text has been laid out;
							// otherwise the saved offset could not be reached.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLineView != null) {
						headerLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			// With no pending item there is nothing to fetch, and the dialog is removed through a
			// posted call.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose address matches lastBadHtml skips the download and shows
					// the dialog with empty stream info.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								showTrackInfoDialog(item, trackInfo);
							}
						};
						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(item.uri);
					} else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo) {
							// The callback may run off the main thread, so the task state is
							// cleared here and the dialog work is posted. A null result closes the
							// progress dialog without showing track info.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										if (trackInfo != null) {
											trackInfoTitle = item.title;
											trackInfoArtist = trackInfo.artist;
											trackInfoAlbum = trackInfo.album;
											trackInfoYear = trackInfo.year;
											trackInfoShoutcast = "";
											trackInfoDescription = trackInfo.title;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									}
								});
							}
						}
					};
					
					// Bundled assets are read through an asset file descriptor, with the playlist
					// folder placed in front of the item path when a folder is set; everything
					// else is fetched by URI.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String folder = playlist != null ? playlist.folder : null;
							String baseUrl = item.uri;
							if (folder != null && !folder.equals("")) {
								baseUrl = folder + "/" + baseUrl;
							}
							assetInfoTask.execute(getAssets().openFd(baseUrl));
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still appears, using the
							// item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}				
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
            boolean visible = false;
			if (playlist != null && audioService != null) {
				// Must match the check in onOptionsItemSelected, so the item is visible exactly
				// when it can act.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrent && currentTrack != INVALID) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] perms,
            int[] grantResults) {
        switch(requestCode){
            case RINGTONE_REQUEST_CODE:
                // Only a granted first result sets the sound. A denial, an empty result or an
                // unknown code does nothing, and in every case the pending request is cleared
                // afterwards.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index set in onCreateItemContextMenu. INVALID means the item
		// came from elsewhere and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == INVALID) {
        	return super.onContextItemSelected(item);
        }
		int group = item.getGroupId();
		// Group 6 shows track info: the pending item is stored and the progress dialog is opened,
		// and onPrepareDialog starts the fetch.
		if (group == 6) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					pendingTrackItem = trackItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		switch (group) {
		case 1:
			if (ringtoneEnabled) {
				// Setting a device sound needs the write-settings grant first, and the storage
				// permission step follows after it.
				if (canWriteSettings()) {
					requestWriteStoragePermission(RINGTONE_REQUEST_CODE, trackIndex);
				} else {
					requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackIndex);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(NOTIFICATION_REQUEST_CODE, trackIndex);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(ALARM_REQUEST_CODE, trackIndex);
				} else {
					requestWriteSettingsPermission(ALARM_REQUEST_CODE, trackIndex);
				}
			}
        	break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						String message = describeTrack(trackItem);
						// describeTrack wraps even an empty description in R.string.listening_to,
						// so its result is rarely empty; the app name fallback covers the case
						// where it is.
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
			        	}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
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
		case 11:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                    // Each download-and-play gets a new request code, so its play PendingIntent
                    // does not replace one queued for another track.
                    int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                    if (pendingIntent != null) {
                        // With no bound cache, the same request is sent as a DOWNLOAD intent that
                        // carries the autoplay flag and the play PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(trackItem.uri, false, true, pendingIntent);
                        } else {
                            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }
                        logPlayEvent();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();					
                    }
                }
			}
            break;
		case 12:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
	            if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.startDownload(trackItem.uri, false);
					}
	            }
			}
            break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(trackIndex);
			logPlayEvent();
			break;
		case 16:
			// Pause and stop act only when the service holds this playlist and this is its current
			// track, because the menu entry could have been created for a state that has since
			// changed.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				// For the current track the service seeks to 0 and the saved progress is reset.
				// For other tracks only the saved progress is reset, which needs a bound cache.
				// The list is redrawn only when something changed.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				boolean showMsg = false;
				if (isCurrent) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
                    if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					showMsg = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);									
						showMsg = true;
					}
				}
				if (showMsg) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
                    // Without a bound cache the deletion is sent as a DELETE intent to
                    // AudioCacheService; the DELETED broadcast then shows the toast.
                    if (cacheService == null) {
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
						startService(intent);
					} else {
						cacheService.deleteItem(trackItem.uri);
					}
				}
			}
			break;
        default:
        	return super.onContextItemSelected(item);
		}
        return true;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only playlists from the playlist manager are refreshed on return. An EXPANDED status
		// starts a new expansion, and a SAVED status reloads the file if it is at most one day
		// old.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24940_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Restores dialog and refresh state, reads the autoplay track, then gets the playlist one of
	 * three ways: wait for a manager job already running, build it straight from the resource
	 * arrays, or ask the manager to load the saved file.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24940_activity_title);

		// Set up the adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as showing track info for the load-age choice below.
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) {
				showStatus(trackTitle);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", INVALID);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
        // While the manager is busy, its broadcast will deliver the playlist, so nothing is loaded
        // here. Expandability is computed only on first creation, since after recreation it comes
        // from the saved state.
        if (Podcast24940_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24940_track_types, R.array.Podcast24940_track_files);
			}
            if (Podcast24940_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
            }
        } else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24940_track_types, R.array.Podcast24940_track_files);
            if (! playlistExpandable) {
                // A playlist that needs no expansion is built at once from the files, titles,
                // descriptions and types arrays and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24940/podcast_playlist_407387_214224_24940";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24940_track_files, R.array.Podcast24940_track_titles, R.array.Podcast24940_track_descriptions, R.array.Podcast24940_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940_Episode";
                playlist = resourceExpander.build();
				populateList();
			} else {
                refreshNeeded = true;
				// Maximum age is 0 when track info was showing, otherwise 1000 × 3600 × 24 =
				// 86,400,000 ms, one day.
				long maxAgeMillis = showingTrackInfo ? 0 : 1000L * 3600 * 24;
				loadPlaylist(maxAgeMillis);
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Set when the activity is kept across a configuration change, and reset in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The keys here must match those read in onCreate. The scroll offset is taken from the live
	 * dialog view, because trackInfoScrollY is not updated while the user scrolls.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		} 
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		} 
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", trackTitle);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayMode(this);
		// Binds to AudioService with the START action; onServiceConnected in playbackConnection
		// finishes the setup.
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, Podcast24940.this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and then bound, so it keeps running after onStop unbinds
		// it. If it is already bound, the two cache files are selected and loaded again instead.
		if (! cacheBound && ! cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
            if (cacheBound && cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24940_cache.dat");
            }
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so every start and stop pair registers it exactly once.
		if (cacheServiceReceiver  == null) {
			IntentFilter intentFilter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if(cacheServiceReceiver != null){
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver  == null) {
			IntentFilter intentFilter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null){
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null){
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null){
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved only when the manager is neither saving nor expanding,
		// so a running job is not overtaken by a second save.
		if (playlistExpandable && ! Podcast24940_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		} 
		// The sync task is cancelled before the services are unbound, since it reads their fields
		// on a worker thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter drops the cache before the cache is saved and unbound, so rows stop querying
		// it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCache(null);
        }
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if(audioServiceReceiver != null){
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null){
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null){
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	
		// The views are cleared so showStatus and showCurrentTime look them up again after the
		// next start.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use; after that it swaps in the current playlist and, when
	 * bound, the cache. It then restores the scroll position and may start autoplay once the
	 * service is bound.
	 */
	private void populateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24940));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		
		restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so this screen never interrupts playback of its own playlist. Example: with the
                // service paused on this playlist, the request is dropped and autoPlayTrack is
                // still reset.
                if ((audioService.isStopped()) || (audioService.isPaused() && !alreadyCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = INVALID;
            } else if (autoPlayFirst) {
				boolean alreadyCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !alreadyCurrent)) {
                    playTrackAt(0);
				}
			} else {
				// With neither autoplay request, autoPlayFirst is left untouched.
				return;
			}
			autoPlayFirst = false;
		}
	}
	
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The list index comes from this activity's private preferences and defaults to 0, the
			// top of the list.
			int itemIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}
	}
	
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

        // Stores the first fully visible row. NO_POSITION, for example with an empty list or no
        // row fully visible, is stored as 0.
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
        }

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putInt("listIndex", firstVisibleIndex);
				if (playlist != null) {
					// The playback state is saved by enum name, together with the current track
					// index, which may be INVALID.
					preferencesEditor.putString("playerState", playlist.playbackState.name());
                    preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				preferencesEditor.commit();
			}
		}
	}

}
