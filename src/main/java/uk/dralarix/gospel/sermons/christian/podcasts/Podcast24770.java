/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and sound
 * settings for it through two bound services, AudioService and AudioCacheService. The playlist
 * comes either from Podcast24770_PlaylistManager, which loads or expands it on request and reports
 * back through local broadcasts, or is built directly from resource arrays when it needs no
 * expansion. onStart binds both services and registers four receivers; onStop saves, cancels the
 * cache sync, unbinds and unregisters, so every binding and registration is paired within one
 * start/stop cycle. Context menu entries carry the action in their group id and the track index in
 * their item id. Track details come from a lookup started in onPrepareDialog, whose result
 * showTrackInfo turns into a second dialog.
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
import java.util.Date;

/**
 * An activity representing a list of podcast episodes. Touching an episode
 * launches {@link Podcast24770_Episode}.
 */
public class Podcast24770 extends AndromoActivity 
	implements View.OnClickListener,
		EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, 
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Static, so one value is shared by every instance; when false the download entries are left
	 * out of the episode context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Text for the sections of the track info dialog; showTrackInfo fills them, onPrepareDialog
	 * reads them, and they survive recreation through onSaveInstanceState and onCreate.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Scroll offset of the track info dialog's scroll view; captured when state is saved,
	 * re-applied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is
	 * shown.
	 */
	int trackInfoScrollY;

	/**
	 * True while the track info dialog should be up; the OK button and cancel clear it, and a
	 * restored true makes onCreate load the playlist with a maximum age of 0 instead of a day.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose details are being looked up; set by context menu group 6 before the progress
	 * dialog appears, cleared when a result arrives, on cancel or on a failed asset open, and
	 * saved so a rebuilt activity can restart the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * A live stream whose uri equals this value skips the network lookup and shows empty stream
	 * info; it is saved under "LastBad7Html". Volatile because it can be read from outside the UI
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Set when the cache bind is requested and cleared only when onStop unbinds, so together with
	 * cacheBound it keeps onStart from binding a second time while a connection is still pending.
	 */
	private boolean cacheConnecting;
	/**
	 * Static gate asked by shouldShowAds, so its state carries across instances of this activity.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	private boolean blinkVisible = false;

	// Toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips blinkVisible after applying it, so two runs give one full
			// visible/invisible cycle; while the time view has not been looked up, runs change
			// nothing.
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * All four receivers are registered on this manager in onStart and removed in onStop, so only
	 * broadcasts sent inside this app process reach them.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * The playlist the list shows. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, and by the service's own instance when the service already holds the same
	 * playlist, so both then share one object.
	 */
	private Playlist playlist;
	private CacheSnapshot trackSource;

	int currentIndex = -1;

	/**
	 * Only the most recently started sync is referenced here; a new one starts on each service
	 * connection and on each matching cache LOADED broadcast, and onStop cancels the one held.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * When true, track 0 is played once both the service and the list are ready; each path that
	 * honours it clears it so it fires once.
	 */
	private boolean autoPlayFirst;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
	 * and restored with the instance state.
	 */
	private boolean needRefresh;
	/**
	 * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the progress once the item is found.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * whether onCreate loads a saved file, whether onStop saves, and whether onRestart reloads or
	 * re-expands.
	 */
	private boolean playlistExpandable;

	/**
	 * Last error text from the audio service, shown in the track title view and carried across
	 * recreation.
	 */
	private String statusText;
	/**
	 * Views looked up lazily; onStop and playTrack reset some of them to null so the next use
	 * looks them up again in the current layout.
	 */
	private View trackInfoView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Last position value reported through onPositionChanged; -1 reports are ignored, so it keeps
	 * the previous value.
	 */
	private int selectedValue;

	/**
	 * audioBound follows the service connection; audioConnecting is set before bindService so
	 * onStart and playTrack do not bind twice and is cleared only when onStop unbinds.
	 * audioService keeps the instance fetched from the binder.
	 */
	private boolean audioBound = false;
	private boolean audioConnecting = false;
	private AudioService audioService;
	/**
	 * Reacts to playback broadcasts from the audio service, but only while that service is playing
	 * this activity's playlist; broadcasts about any other playlist are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// False while no service is bound or no playlist exists, so early broadcasts are
			// ignored too.
			if ( !isPlayingThisPlaylist() ) {
				// Ignore actions for other playlists
				return;
			}
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action) ) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				// A full redraw lets each row pick up the new playback state of its track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// Nothing shown for the now playing text in this list
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) ) {
				// Without a seek bar the position broadcast is dropped entirely, including the
				// time text.
				if ( seekBar != null ) {
					int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action) ) {
				// Track changes are picked up through the state broadcasts
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) ) {
				// setStatusText also stores the message, so it is restored after recreation.
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if ( message != null ) {
					setStatusText(message);
				}
			}
		}
	}
	private AudioServiceReceiver audioReceiver;

	/**
	 * Decides on connection whether the service takes over this playlist, then syncs cache states
	 * and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is fetched through the binder's serviceRef; the cast assumes
			// the binder is a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: a service with no or an empty playlist is given ours; a service
				// already holding the same playlist keeps its copy, which this activity and its
				// adapter adopt so index and state come from the service; a service playing some
				// other playlist is left alone.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					// 2 selects the player for downloaded tracks
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if ( playlist.isSamePlaylist(servicePlaylist) ) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Runs now because row states depend on which item the service is playing, which
				// is only known once connected.
				cacheSyncTask = new CacheSyncTask();
				if ( cacheSyncTask != null ) {
					cacheSyncTask.execute();
				}

				// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; after
				// playing it is set back to -1 so a later reconnection does not replay it. For
				// example an extra of 3 plays track 3 once.
				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if ( autoPlayFirst ) {
					playTrack( 0 );
					autoPlayFirst = false;
				}
			}
			// Lets onPrepareOptionsMenu recompute whether "go to current track" is shown now that
			// the service state is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still refers to the last instance until
			// onDestroy.
			audioBound = false;
		}

	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * On connection, selects the shared cache file and merges this podcast's entries into it,
	 * hands the cache to the adapter and re-syncs the rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The same select-then-merge pair runs in onStart when the cache is already bound;
			// completion is reported by a LOADED broadcast, which triggers another sync.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24770_cache.dat");
			
			// Re-activates the audio service only when it is playing this playlist.
			if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) ) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCache(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if ( cacheSyncTask != null ) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the cache from the adapter stops rows from reading a service that is gone;
			// the cast picks the CacheSnapshot overload of setCache.
			cacheBound = false;
			trackSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCache((CacheSnapshot) null);
			}
		}

	};

	/**
	 * Handles every cache broadcast whatever playlist it concerns, apart from the deletion toast,
	 * which is limited to this playlist's tracks.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// Any status change redraws all rows, since one status can change several row
			// controls.
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
					playlist.indexOfUri(fromUri);
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Only deletions of a uri present in this playlist raise the toast; other
				// podcasts' deletions pass silently.
				if ( fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(fromUri) != -1 ) {
					Toast.makeText(Podcast24770.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
					playlist.indexOfUri(fromUri);
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if ( filename != null ) {
					// Only the two cache files this activity selects and merges trigger a resync,
					// so a LOADED broadcast for another podcast's cache file is ignored.
					if ( filename.equals("audio_cache.dat") || filename.equals("Podcast24770_cache.dat") ) {
						cacheSyncTask = new CacheSyncTask();
						if ( cacheSyncTask != null ) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action) ) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Messages that are null or empty give no toast.
				if ( message != null && message.length() > 0 ) {
					Toast.makeText(Podcast24770.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Set while the system retains state for a configuration change and cleared again in onPause.
	 */
	private boolean retainingConfig;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receives the results SetRingtoneService broadcasts after setTrackAsSound starts it; neither
	 * result changes the list.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				// Nothing to update once the sound is set
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action) ) {
				// Errors are not shown in this list
			}
		}
		
	}

	private PlaylistManagerReceiver playlistReceiver;
 	/**
 	 * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to the playlist manager
 	 * service.
 	 */
 	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old one; it is also true when the service holds none, meaning the service
				// should receive the fresh playlist.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The manager passes the playlist through its static current-playlist holder
				// rather than in the broadcast.
				Playlist loaded = Podcast24770_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					// Every loaded playlist gets repeat OFF and the shuffle mode from
					// getShuffleMode, whatever was stored in the file.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Carries the service's current track and playback state over into the new
					// playlist object before the list is redrawn.
					setPlaylistFromService(playlist);
					refreshList();

					// Saves the playlist again with the repeat and shuffle modes just applied.
					savePlaylist();
	
					if ( samePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// When the manager reports no playlist was loaded, it is rebuilt by expanding the
				// resource arrays, which ends in a PLAYLIST_EXPANDED broadcast.
				expandPlaylist();
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

				// Same handling as a load, except no save is requested here because the expand
				// request already asked the manager to save, and the progress display started by
				// expandPlaylist is ended.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Podcast24770_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setPlaylistFromService(playlist);
					refreshList();
	
					if ( samePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopProgress();
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Nothing to update after saving
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if ( status != null ) {
					// valueOf throws IllegalArgumentException for a name not in PlaylistStatus; of
					// the known codes only ERROR_EXPANDING changes anything, ending the progress
					// display.
					PlaylistStatus code = PlaylistStatus.valueOf(status);
					switch ( code ) {
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}

	
	/**
	 * Stores the text even when the layout has no track_title view, so it can still be saved and
	 * restored.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the view up on first use; without the view the text is simply not shown.
	 */
	private void setCurrentTimeText(String text) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	// Keeps the seek bar and time text in step while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service is playing, so after a pause
			// or stop it must be posted again to resume updating. A position of -1 is written to
			// the bar as is and shown as "0:00".
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if ( audioService.isPlaying() ) {
						// Posting on the seek bar runs the next update on the UI thread.
						seekBar.postDelayed(Podcast24770.this.positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Carry the requested sound type and track index across the permission dialogs and the system
	 * settings screen; -1 means nothing is pending, and every outcome, granted or not, resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Kept and reused so repeated repeat-mode taps replace the shown text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * The first three codes double as permission request codes and map to sound types in
	 * setTrackAsSound: 1 to 1, 2 to 2 and 3 to 4, so an alarm request with code 3 sets type 4.
	 * Code 50 identifies the return from the settings screen.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Second step of setting a sound: with storage permission already granted it applies the sound
	 * at once; otherwise it asks, through a rationale dialog when the platform says one should be
	 * shown, and the answer arrives in onRequestPermissionsResult under the same type code.
	 */
	private void requestStorageThenSet(int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode because the listener runs later, after
								// the method has returned.
								ActivityCompat.requestPermissions(Podcast24770.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Any code other than the three sound codes does nothing but still clears the pending
			// values.
			switch ( type ) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				setTrackAsSound(trackIndex, 1);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				setTrackAsSound(trackIndex, 2);
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				setTrackAsSound(trackIndex, 4);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Treats a missing TelephonyManager as capable; only PHONE_TYPE_NONE counts as a device
	 * without phone service, which setTrackAsSound uses to refuse a ringtone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED passes; a read-only or absent volume counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The track index comes from pendingTrackIndex, stored when the request was made; empty
	 * grantResults, as when the request is interrupted, count as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean granted;
		switch ( requestCode ) {
		case REQUEST_PERMISSION_SET_RINGTONE:
			granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if ( granted ) {
				setTrackAsSound(pendingTrackIndex, 1);
			}
			break;
		case REQUEST_PERMISSION_SET_NOTIFICATION:
			granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if ( granted ) {
				setTrackAsSound(pendingTrackIndex, 2);
			}
			break;
		case REQUEST_PERMISSION_SET_ALARM:
			granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if ( granted ) {
				setTrackAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including those passed on to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the system write-settings screen the grant is read with canWriteSettings
	 * rather than from resultCode; if granted and a request is still pending, it moves on to the
	 * storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == REQUEST_PERMISSION_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Plays a track through the service: marks it current in the playlist, hands the playlist to
	 * the service and sends the play action with the track index. Nothing starts unless the
	 * adapter returns an item and a service instance is held.
	 */
	private void playTrack(int selectedIndex) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(selectedIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if ( adapter != null ) {
			playItem = (AudioItem) adapter.getItem(selectedIndex);
		}
		if ( playItem != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24770.this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", selectedIndex);
			if ( cacheService != null ) {
				// A stored progress of 0 or more is forwarded as SEEK_TO so the track resumes
				// where it left off; for example a stored value of 90000 is sent as is, while a
				// negative value sends no extra and playback starts normally.
				int seekTo = cacheService.getProgress(playItem.uri);
				if ( seekTo >= 0 ) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Cleared so the next status text looks the title view up again.
			trackTitleView = null;
			// The service can still be referenced after a disconnect, so this binds again when the
			// flag shows no live connection.
			if ( !audioBound ) {
				audioConnecting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Maps the sound types 1, 2 and 4 to their display names for the error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int resId;
		switch ( type ) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, not a live stream, and for
	 * a ringtone a phone-capable device; the first failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
	 * broadcast.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem audioItem = null;
				if ( playlist.isValidIndex(trackIndex) ) {
					audioItem = playlist.getItem(trackIndex);
				}
				if ( audioItem != null ) {
					if ( audioItem.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if ( !isPhoneCapable() && type == 1 ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();	
		}
	}

	/**
	 * Builds a play request for AudioService that names the playlist and track and also carries a
	 * PendingIntent which starts the manager's load of FILENAME_PLAYLIST. RequestCodes.next()
	 * gives that PendingIntent its own request code, so separate requests are not merged into one
	 * by the platform.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if ( playlist != null ) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24770_PlaylistManager.getActionPrefix());
		if ( title != null && !title.isEmpty() ) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24770_PlaylistManager.createLoadIntent(context, FILENAME_PLAYLIST);
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent under the caller's request code; context
	 * menu group 11 passes it to the cache service to fire when a download finishes.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, itemIndex, title), 0);
	}
	
	/**
	 * Supplies the shuffle mode applied to every playlist this activity builds or loads; the
	 * starting value is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Builds share text as "title (album, artist, date) uri", leaving out empty parts, then wraps
	 * it in the listening_to string. For title "T", album "A", artist "R", no date and uri "u" the
	 * inner text is "T (A, R) u"; with an empty title only the uri is used, and a null item wraps
	 * an empty string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
    	if ( audioItem != null ) {
    		trackLabel = audioItem.title;
    		if ( trackLabel != null && trackLabel.length() > 0 ) {
    			String album = audioItem.album;
    			String artist = audioItem.artist;
    			String date = audioItem.date;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasDate = date != null && date.length() > 0;
    			if ( hasAlbum || hasArtist || hasDate ) {
    				trackLabel += " (";
    				if ( hasAlbum ) {
    					trackLabel += album;
    					if ( hasArtist ) {
    						trackLabel += ", " + artist;
    					}
						if ( hasDate ) {
							// The date string is parsed and shown as an abbreviated date in the
							// device's format.
							Date parsedDate = DateParser.parse(date);
							trackLabel += ", " + DateUtils.formatDateTime(this,
							      parsedDate.getTime(),
							      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);				
						}
					} else if ( hasArtist ) {
						trackLabel += artist;
    					if ( hasDate ) {
    						Date parsedDate = DateParser.parse(date);
    						trackLabel += ", " + DateUtils.formatDateTime(this,
    							parsedDate.getTime(),
    	    		            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);    						
    					}
    				} else {
						if ( hasDate ) {
							Date parsedDate = DateParser.parse(date);
							trackLabel += DateUtils.formatDateTime(this,
							      parsedDate.getTime(),
							      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);				
						}
    				}
    				trackLabel += ")";
    			}
				// The title is non-empty on this path, so a space always separates the label from
				// the uri.
				if ( trackLabel.length() > 0 ) {
					trackLabel += " ";
				}
    			trackLabel += audioItem.uri;
    		} else {
    			trackLabel = "";
        		if ( audioItem.uri != null && audioItem.uri.length() > 0 ) {
        			trackLabel = audioItem.uri;
        		}
    		}
    	}
		trackLabel = getString(R.string.listening_to, trackLabel);
		return trackLabel;
	}

	/**
	 * Display rotation recorded when the activity is created.
	 */
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 instead of a day while
	 * a track info dialog is showing or being fetched.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.action.LOAD", null, this, Podcast24770_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService(serviceIntent);
    }

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static holder before the service is started.
	 */
	private void savePlaylist() {
    	Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.action.SAVE", null, this, Podcast24770_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Podcast24770_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

    /**
     * Seeds the manager with an empty playlist carrying the id, source, modes and episode class,
     * then has the service fill it from the four resource arrays and save it afterwards. The
     * result comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which end
     * the progress started here.
     */
    private void expandPlaylist() {
    	Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24770_PlaylistManager.class);

    	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

    	playlistExpander.path = PODCAST_PLAYLIST_ID;
    	playlistExpander.source = Playlist.PlaylistSource.MANUAL;
    	playlistExpander.shuffleMode = getShuffleMode();
    	playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    	playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770_Episode"; 
    	Podcast24770_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    	serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24770_track_files);
    	serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24770_track_titles);
    	serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24770_track_descriptions);
    	serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24770_track_types);
    	serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
    	serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(serviceIntent);
    	startProgress();
    }

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track. If
	 * the service held a different playlist altogether, it is left untouched. Otherwise the old
	 * current index is kept when the new playlist has the same item there; if not, the playing
	 * item is searched for by identity and then by uri. For example a track playing at index 2
	 * that moves to index 3 after a new episode is added is found again at 3.
	 */
	private void setPlaylistFromService(Playlist servicePlaylist) {
		if ( audioService != null && servicePlaylist != null ) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if ( oldPlaylist != null ) {
				Playlist.prepare();
				if ( !oldPlaylist.matches((Object) playlist) ) {
					if ( !oldPlaylist.isSamePlaylist(servicePlaylist) ) {
						return;
					}
					int track = oldPlaylist.getCurrentIndex();
					if ( track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem()) ) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if ( currentTrack != null ) {
							track = servicePlaylist.indexOf(currentTrack);
							if ( track == -1 ) {
								track = servicePlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							track = -1;
						}
					}
					if ( servicePlaylist.isValidIndex(track) ) {
						servicePlaylist.setCurrentIndex(track);
					}
				}
				// Copies the service's playback state so the rows of the new playlist show play,
				// pause or stop correctly.
				servicePlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(servicePlaylist);
			audioService.playerType = 2;
		}
	}

    /**
     * True only when a service is bound, a playlist exists, and the service holds that same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {

    	/**
    	 * Runs on a background thread and returns whether any cache entry changed. Cached items
    	 * whose file has gone are marked unavailable, downloaded items whose file is back are
    	 * marked available and those without a file are reset to NONE, queued remote non-live
    	 * items are restarted when downloads are allowed, and a stale PLAYING or STREAMING mark on
    	 * any track other than the current one becomes STOPPED.
    	 */
    	@Override
    	protected Object doInBackground(Object... args) {
    		// Copied into a local so onStop clearing the field does not change which service this
    		// run uses.
    		final AudioCacheService cacheService = Podcast24770.this.cacheService;
    		boolean changed = false;
    		if ( playlist != null && cacheService != null ) {
    			boolean allowCache = StorageUtils.isExternalStorageAvailable();
    			boolean allowDownloads = StorageUtils.isDownloadAllowed();
    			if ( audioService != null ) {
	    			boolean trackingLivePlayback = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in so no row
					// of this list matches the current track.
					AudioItem currentItem = trackingLivePlayback ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for ( int i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem audioItem = playlist.getItem(i);
						if ( audioItem != null ) {
							String uri = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(currentItem);
							if ( cacheService.isCached(uri) ) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if ( cacheItem.available ) {
		    						boolean storageClear = allowCache && hasLocalFile(Podcast24770.this, cacheItem.fileName);
		    						if ( !storageClear ) {
										cacheService.setAvailable(uri, false);
										changed = true;
		    						}
								} else {
		    						if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
		        						boolean storageClear = allowCache && hasLocalFile(Podcast24770.this, cacheItem.fileName);
		        						if ( storageClear ) {
		        							cacheService.setAvailable(uri, true);
		        						} else {
		        							cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
		        						}
		    							changed = true;
		    						}
								}
	    						CacheItem.CacheStatus status = cacheItem.status;
	    						if ( allowDownloads && status == CacheItem.CacheStatus.QUEUED ) {
		    						if ( audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
		    							cacheService.startDownload(audioItem.uri, false);
		    						}
	    						} else if ( status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING ) {
	    							if ( !trackingLivePlayback || !currentTrack ) {
		    							cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
		    							changed = true;
	    							}
	    						} 
							}
							// The current track's status is taken from the service itself:
							// STREAMING or PLAYING while playing, PAUSED while paused, untouched
							// otherwise.
							if ( trackingLivePlayback && currentTrack ) {
								if ( audioService.isPlaying() ) {
			    					if ( audioService.isStreaming() ) {
			        					cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
			    					} else {
			        					cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);			    						
			    					}
									changed = true;
								} else if ( audioService.isPaused() ) {
		    						cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								} 
							}
						}
					}
    			} else {
					// Without a bound audio service only file availability is reconciled, not
					// playback status.
					final int count = playlist.size();
					for ( int i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem audioItem = playlist.getItem(i);
						if ( audioItem != null ) {
							String uri = audioItem.uri;
							if ( cacheService.isCached(uri) ) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if ( cacheItem.available ) {
		    						boolean storageClear = allowCache && hasLocalFile(Podcast24770.this, cacheItem.fileName);
		    						if ( !storageClear ) {
		        						cacheService.setAvailable(uri, false);
										changed = true;
		    						}
								} else {
		    						if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
		        						boolean storageClear = allowCache && hasLocalFile(Podcast24770.this, cacheItem.fileName);
		        						if ( storageClear ) {
		        							cacheService.setAvailable(uri, true);
		        						} else {
		        							cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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
    	
    	@Override
    	protected void onCancelled() {
    	}
    	
    	@Override
    	protected void onPostExecute(Object value) {
    		// Redraws only when the run finished uncancelled and something changed.
    		Boolean changed = (Boolean) value;
    		if ( !isCancelled() ) {
    			if ( changed && recyclerView != null ) {
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if ( adapter != null ) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    	}
	}

    /**
     * Creates the adapter on first use or updates the existing one, restores the saved scroll
     * position, then handles auto-play. A requested track plays only when the service is stopped,
     * or paused on a different playlist, so active playback is never interrupted; the request is
     * still cleared either way. For example with AutoPlayTrack 2 and the service paused on this
     * playlist, nothing plays and the request is dropped.
     */
    private void refreshList()
    {
     	if ( recyclerView == null ) {
     		return;
    	} 
    	if ( recyclerView.getAdapter() == null ) {
    		// cacheService may still be null here; the cache connection hands it to the adapter
    		// once connected.
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24770));
    	} else {
     		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
     		if ( adapter != null ) {
				adapter.setPlaylist(playlist);
				if ( cacheService != null ) {
					adapter.setCache(cacheService);
				}
     		}
    	}
		restoreScrollPosition();
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
	    		boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if ( audioService.isStopped() || (audioService.isPaused() && !sameQueue) ) {
	        		playTrack( autoPlayTrack );
	    		}
	    		autoPlayTrack = -1;
			} else {
				if ( !autoPlayFirst ) {
					return;
				}
	    		boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if ( audioService.isStopped() || (audioService.isPaused() && !sameQueue) ) {
	        		playTrack( 0 );
	    		}
			}
			autoPlayFirst = false;
		}
     }

    /**
     * Scrolls to the row index stored by saveListState under "listIndex" in this activity's
     * private preferences, defaulting to the top.
     */
    private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			int index = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(index);
			}
		}
   }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's playback state and current track; commit writes synchronously.
     */
    private void saveListState() {
     	if ( layoutManager != null ) {
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if ( index == -1 ) {
    			index = 0;
    		}
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if ( prefs != null ) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if ( editor != null ) {
    		        editor.putInt("listIndex", index);
    		        if ( playlist != null ) {
    		        	editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
    		        }
    		        editor.commit();
    			}
    		}
    	}
    }

	/**
	 * Applies the repeat mode to the service, the playlist and the stored REPEAT_MODE preference,
	 * then shows the message; menu options pass null so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both switches affect only the share entries: shareEnabled gates the context menu entry,
	 * shareAsAction decides whether the options menu shows share as an action or drops it.
	 */
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Turns a lookup result into the text fields and shows the track info dialog. infoTask and
	 * pendingItem are cleared at once so a later state save does not restart the lookup, and the
	 * dialog work is posted to the handler created with the activity so it runs on the main
	 * thread.
	 */
	private void showTrackInfo(final AudioItem mediaItem, final TrackInfo2 trackInfo2) {
		infoTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_METADATA);
					String shoutcast;
					// TrackInfo2.empty() is compared by reference, so only that shared object or
					// null count as "no info"; the title then stays the item title alone.
					if ( trackInfo2 == null || trackInfo2 == TrackInfo2.empty() ) {
						shoutcast = "";
						trackTitle = mediaItem.title;
					} else {
						String property = System.getProperty("line.separator");
						String description = trackInfo2.getSongTitle();
						if ( description.length() > 0 ) {
							// A non-empty song title is appended after two line separators, giving
							// the item title, a blank line and the song title.
							trackTitle = mediaItem.title + property + property + description;
						} else {
							trackTitle = mediaItem.title;						
						}
						// online values other than 0 count as online; the listener counts and
						// bitrate follow on separate lines.
						shoutcast = (trackInfo2.online != 0 ? 
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + property + 
								getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + property + 
								getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + property + 
								getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + property + 
								getString(R.string.metadata_bitrate, trackInfo2.bitrate);
					}
					trackShoutcast = shoutcast;
					// Artist, album and year are cleared so those sections are hidden in
					// onPrepareDialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = mediaItem.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(mediaItem.uri);
				}

			});
		}		
	}
	/**
	 * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False without a cache service or a file name; otherwise whether the file at the service's
	 * path for that name exists.
	 */
	private static boolean hasLocalFile(Podcast24770 episodes, String cachePlayUri) {

		AudioCacheService service = episodes.cacheService;
		return service != null
				&& cachePlayUri != null && cachePlayUri.length() > 0 && new File(service.getFilePath(cachePlayUri)).exists();
	}

	/**
	 * Handles the transport buttons. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist. Previous and next go through the service when it plays this
	 * playlist, and otherwise only move the playlist's own index and redraw. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, taking OFF as the start when there is no playlist.
	 */
	@Override
	public void onClick(View view) 
	{
		if ( view != null ) {
			int viewId = view.getId();
			if ( viewId == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24770");			
				}
			} else if ( viewId == R.id.pause ) {
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if ( viewId == R.id.stop ) {
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if ( viewId == R.id.prev ) {
				if ( isPlayingThisPlaylist() ) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ( viewId == R.id.next ) {
				if ( isPlayingThisPlaylist() ) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if ( playlist != null ) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ( viewId == R.id.indicator_shuffle ) {
			} else if ( viewId == R.id.indicator_repeat ) {
				Playlist.RepeatMode state = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( state ) {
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
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24770_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows them for this activity.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void onPositionChanged(int value, int extra) {
		// -1 is ignored, so selectedValue keeps its last real value.
		if ( value != -1 ) {
			this.selectedValue = value;
		}
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// "Go to current track" is shown only when the service holds this playlist and the
    	// playlist has a current index.
    	MenuItem current = menu.findItem(R.id.goto_current_track);
    	if ( current != null ) {
    		boolean isVisible = playlist != null && audioService != null 
    				&& playlist.isSamePlaylist(audioService.getPlaylist())
    				&& playlist.getCurrentIndex() != -1;
    		current.setVisible(isVisible);
    	}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Negative indexes are ignored. The playlist is published through the manager's static holder
     * for the episode activity to read, CLEAR_TOP reuses an episode activity already on the stack,
     * and the launch is passed to AdLoader.showInterstitial wrapped in an IntentLauncher rather
     * than started directly.
     */
    @Override
    public final void onItemClick(int trackIndex) {
    	// Launch Episode
		if ( trackIndex < 0 ) {
			return;
		}
		Intent intent = new Intent(this, Podcast24770_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast24770_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }
    
    @Override 
    protected final boolean isHomeActivity()
    {
    	return false;
    }
    
    /**
     * pendingItem is saved so that onPrepareDialog, run again when the managed progress dialog is
     * restored, can restart the lookup; the dialog's scroll position is read live from its scroll
     * view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      if ( pendingItem != null ) {
    	  outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if ( showingTrackInfo && trackInfoView != null ) {
    	  View scroller = trackInfoView.findViewById(R.id.scrollview);
    	  if ( scroller != null ) {
    		  trackInfoScrollY = scroller.getScrollY();
    		  outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    	  }
      }
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
	  outState.putBoolean("StartProgressWhenActionReady", progressPending);
	  outState.putBoolean("NeedRefreshAction", needRefresh);
	  outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	  outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ids for the managed dialogs shown through showDialog: the track info display and the
     * indeterminate progress shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if ( id == DIALOG_TRACK_INFO ) {
    		// Each section's heading, separator line and text are shown together when its field
    		// has text and hidden with GONE when empty; an empty title falls back to
    		// track_has_no_title.
    		if ( showingTrackInfo && trackInfoView != null ) {
    			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if ( titleView != null ) {
    				titleView.setText(trackTitle != null && trackTitle.length() > 0 ? 
    						trackTitle : getString(R.string.track_has_no_title));
    			}
    			
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistSpacer = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if ( trackArtist != null && trackArtist.length() > 0 ) {
    				if ( artistHeading != null ) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if ( artistSpacer != null ) {
    					artistSpacer.setVisibility(View.VISIBLE);
    				}
    				if ( artistView != null ) {
    					artistView.setText(trackArtist);
    					artistView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if ( artistHeading != null ) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if ( artistSpacer != null ) {
    					artistSpacer.setVisibility(View.GONE);
    				}
    				if ( artistView != null ) {
    					artistView.setVisibility(View.GONE);
    				}
    			}
    			
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumSpacer = trackInfoView.findViewById(R.id.album_line);
    			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if ( trackAlbum != null && trackAlbum.length() > 0 ) {
    				if ( albumHeading != null ) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if ( albumSpacer != null ) {
    					albumSpacer.setVisibility(View.VISIBLE);
    				}
    				if ( albumView != null ) {
    					albumView.setText(trackAlbum);
    					albumView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if ( albumHeading != null ) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				if ( albumSpacer != null ) {
    					albumSpacer.setVisibility(View.GONE);
    				}
    				if ( albumView != null ) {
    					albumView.setVisibility(View.GONE);
    				}
    			}
    			
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearSpacer = trackInfoView.findViewById(R.id.year_line);
    			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if ( trackYear != null && trackYear.length() > 0 ) {
    				if ( yearHeading != null ) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if ( yearSpacer != null ) {
    					yearSpacer.setVisibility(View.VISIBLE);
    				}
    				if ( yearView != null ) {
    					yearView.setText(trackYear);
    					yearView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if ( yearHeading != null ) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				if ( yearSpacer != null ) {
    					yearSpacer.setVisibility(View.GONE);
    				}
    				if ( yearView != null ) {
    					yearView.setVisibility(View.GONE);
    				}
    			}
    			
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastSpacer = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if ( trackShoutcast != null && trackShoutcast.length() > 0 ) {
    				if ( shoutcastHeading != null ) {
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if ( shoutcastSpacer != null ) {
    					shoutcastSpacer.setVisibility(View.VISIBLE);
    				}
    				if ( shoutcastView != null ) {
    					shoutcastView.setText(trackShoutcast);
    					shoutcastView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if ( shoutcastHeading != null ) {
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				if ( shoutcastSpacer != null ) {
    					shoutcastSpacer.setVisibility(View.GONE);
    				}
    				if ( shoutcastView != null ) {
    					shoutcastView.setVisibility(View.GONE);
    				}
    			}
    			
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionSpacer = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if ( trackDescription != null && trackDescription.length() > 0 ) {
    				if ( descriptionHeading != null ) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if ( descriptionSpacer != null ) {
    					descriptionSpacer.setVisibility(View.VISIBLE);
    				}
    				if ( descriptionView != null ) {
    					descriptionView.setText(trackDescription);
    					descriptionView.setVisibility(View.VISIBLE);
    					final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if ( scroller != null ) {
    						// Posted so the saved offset is applied after the new text has been
    						// laid out.
    						scroller.post(new Runnable() {
    							@Override
    							public void run() {
    								scroller.scrollTo( 0, trackInfoScrollY );
    				            }
    						});
    					}
    				}
    			} else {
    				if ( descriptionHeading != null ) {
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				if ( descriptionSpacer != null ) {
    					descriptionSpacer.setVisibility(View.GONE);
    				}
    				if ( descriptionView != null ) {
    					descriptionView.setVisibility(View.GONE);
    				}
    			}
    		}
    	} else if ( id == DIALOG_GETTING_METADATA ) {
    		// Starts a lookup for pendingItem. Live streams go to StreamInfoTask unless their
    		// uri is lastBadHtml, assets are read through their file descriptor, and anything else
    		// goes to RemoteInfoTask. Each task reports through showTrackInfo.
    		final AudioItem finalItem = pendingItem;
    		// With no item to look up, the progress dialog is removed through a posted runnable
    		// instead of inside this callback.
    		if ( finalItem != null ) {
    			if ( finalItem.type.isLiveStream() ) {
    				if ( isNewHtml(finalItem.uri) ) {
    					pendingItem = finalItem;
    					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
    						@Override
    						public void onTrackInfo(TrackInfo2 trackInfo2) {
    							showTrackInfo(finalItem, trackInfo2);
    						}
    					};
    					StreamInfoTask streamTask = new StreamInfoTask(callback);
    					infoTask = streamTask;
    					streamTask.execute(finalItem.uri);
    				} else {
    					showTrackInfo(finalItem, TrackInfo2.empty());
    				}
    			} else {
    				pendingItem = finalItem;
    				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
    					@Override
    					public void onTrackInfo(TrackInfo2 trackInfo2) {
    						showTrackInfo(finalItem, trackInfo2);
    					}
    				};
    				if ( finalItem.isAsset() ) {
    					AssetInfoTask assetTask = new AssetInfoTask(callback);
    					infoTask = assetTask;
	        			try {
	        				String uri = finalItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetKey;
							// Asset uris are relative to the playlist folder when it is set, so
							// "f" and "a.mp3" open "f/a.mp3".
							if ( folder != null && !"".equals(folder) ) {
								assetKey = folder + "/" + uri;
							} else {
								assetKey = uri;
							}
							assetTask.execute(getAssets().openFd(assetKey));
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        	    		infoTask = null;
	        	    		pendingItem = null;
	        	    		if ( handler != null ) {
	        	    	    	handler.post( new Runnable() {
	        	    				@Override
	        	    				public void run() {
	        	    					removeDialog(DIALOG_GETTING_METADATA);
	        	    					trackTitle = finalItem.title;
	        	    					showingTrackInfo = true;
	        	    					showDialog(DIALOG_TRACK_INFO);
	        	    				}
	        	    			});
	        	    		}
	        			}
    				} else {
    					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
    					infoTask = remoteTask;
    					remoteTask.execute(finalItem.uri);
    				}    				
    			}

    		} else {
    			if ( handler != null ) {
    	    		handler.post( new Runnable() {

						@Override
						public void run() {
		    				removeDialog(DIALOG_GETTING_METADATA);
						}
	
	    			});
    	    	}
    		}
    	}
    	
    }

	/**
	 * The track info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills
	 * and onSaveInstanceState reads. Cancelling the progress dialog cancels the running lookup,
	 * clears the pending item and removes the dialog so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
		case DIALOG_GETTING_METADATA:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if ( infoTask != null ) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_METADATA);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
        	// The visibility test is repeated because state can change between menu preparation
        	// and the tap.
        	boolean isVisible = playlist != null && audioService != null 
    				&& playlist.isSamePlaylist(audioService.getPlaylist())
    				&& playlist.getCurrentIndex() != -1;
			if ( isVisible ) {
				int trackIndex = playlist.getCurrentIndex();
				intent = new Intent(this, Podcast24770_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
				Podcast24770_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();				
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.refresh:
			// The scroll position is saved before re-expanding so the refreshed list reopens at
			// the same row.
			saveListState();
			expandPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24770");
			break;
		case R.id.share:
			String trackLabel = "";
			// Share text prefers the service's now-playing text and current uri when the service
			// is prepared, then a label built from the playlist's current item, and finally the
			// app name.
			if ( audioService != null && audioService.isPrepared() ) {
				String nowPlaying = audioService.getNowPlayingText();
				if ( nowPlaying != null && nowPlaying.length() > 0 
						&& !nowPlaying.equals(getString(R.string.no_track)) ) {
					trackLabel = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ( audioItem != null ) {
					if ( trackLabel.length() > 0 ) {
						trackLabel += " ";
					}
					trackLabel += audioItem.uri;
				}
			} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				trackLabel = buildTrackLabel(playlist.getCurrentItem());
			}
			if ( trackLabel.length() == 0 ) {
				trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if ( audioService != null ) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
		{
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			handled = false;
			break;
		}
		default:
			handled = false;
			break;
		}
		// Unhandled items, including both shuffle options, fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Saving here keeps the list position whenever the activity leaves the foreground.
    	saveListState();
    	retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
    	// The lookup is cancelled so it does not report to a destroyed activity.
    	if ( infoTask != null ) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    	super.onDestroy();
    }
    
    /**
     * Only expandable playlists are refreshed: if the manager last expanded, the playlist is
     * expanded again; if it last saved, the saved file is loaded when no more than a day old;
     * other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if ( playlistExpandable ) {
	    	AdLoader.reset();    	
	    	PlaylistStatus status = Podcast24770_PlaylistManager.readStatus(this);
	    	if ( status == PlaylistStatus.EXPANDED ) {
		    	expandPlaylist();
		    	return;
	    	}
	    	if ( status == PlaylistStatus.SAVED ) {
	    		loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
	    	}
    	}
    }

    /**
     * Identifier given to the playlist in both build paths; it is passed as is.
     */
    private static final String PODCAST_PLAYLIST_ID = "Podcast24770/podcast_playlist_407387_214224_24770"; 
	
	private static final String FILENAME_PLAYLIST = "Podcast24770_playlist.json";

	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the list, restores saved dialog and menu state, reads AutoPlayTrack from the
	 * launching intent, then picks the playlist source. When the manager is idle, an expandable
	 * playlist is loaded from its saved file and any other is built from the resource arrays at
	 * once. When the manager is busy, its pending broadcasts will deliver the playlist, and the
	 * spinner is started if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24770_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
  	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
  	    	// A dialog that was up or a lookup in progress both count as fetching track info,
  	    	// which changes the maximum playlist age below.
  	    	gettingTrackInfo = showingTrackInfo;
  	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
  	    	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
  	    	if ( pendingItem != null ) {
  	    		gettingTrackInfo = true;
  	    	}
  	    	trackTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackYear = savedInstanceState.getString("TrackInfoYear");
    		trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
            	setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;	
		}
        
        Intent intent = getIntent();
        if ( intent != null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

		if ( !Podcast24770_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24770_track_types, R.array.Podcast24770_track_files);
			if ( playlistExpandable ) {
		    	needRefresh = true;
				// A fresh start allows a saved playlist up to a day old; recreating with a track
				// info dialog up or being fetched passes 0 instead.
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? DEFAULT_MAX_PLAYLIST_AGE_MILLIS : 0L;
		    	loadPlaylist( maxAgeMillis );
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = PODCAST_PLAYLIST_ID;
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Podcast24770_track_files, R.array.Podcast24770_track_titles, R.array.Podcast24770_track_descriptions, R.array.Podcast24770_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if ( savedInstanceState == null ) {
				// Without saved state the flags are recomputed from the resource arrays; with
				// saved state the restored values stand.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24770_track_types, R.array.Podcast24770_track_files);
			}
			if ( Podcast24770_PlaylistManager.isExpanding( this ) ) {
				startProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	
	/**
	 * Binds the audio service with its START action and starts as well as binds the cache service,
	 * so the cache service keeps running after onStop unbinds. Receivers are registered only when
	 * their field is null, which onStop restores, so each is registered once per start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if ( !audioBound && !audioConnecting ) {
			audioConnecting = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
     	if ( !cacheBound && !cacheConnecting ) {
			cacheConnecting = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService( intent );
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
     	} else if ( cacheBound && cacheService != null ) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24770_cache.dat");
     	}
      	if ( cacheReceiver == null ) {
      		IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
  			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
  			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
  			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
  			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
  			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
  			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
  	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
  	    	cacheReceiver = new AudioCacheServiceReceiver();
  	    	if ( cacheReceiver != null ) {
  	    		localBroadcast.registerReceiver(cacheReceiver, filter);
  	    	}
      	}
  
  	    if ( audioReceiver == null ) {
  	    	IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
  	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
  	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
  	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
  	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
  	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
  	    	audioReceiver = new AudioServiceReceiver();
  	    	if ( audioReceiver != null ) {
  	    		localBroadcast.registerReceiver(audioReceiver, filter);
  	    	}
  	    }

	    if ( ringtoneReceiver == null ) {
	    	IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	if ( ringtoneReceiver != null ) {
	    		localBroadcast.registerReceiver(ringtoneReceiver, filter);
	    	}
	    }

	    if ( playlistReceiver == null ) {
	    	IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	if ( playlistReceiver != null ) {
	    		localBroadcast.registerReceiver(playlistReceiver, filter);
	    	}
	    }
	}


	/**
	 * Order matters: the playlist is saved unless the manager is already saving or expanding, the
	 * sync is cancelled, the audio service unbound, the cache dropped from the adapter and a cache
	 * save requested while cacheService is still set, and only then is the cache service unbound
	 * and cleared. Receivers are then unregistered and views dropped.
	 */
	@Override
    public void onStop() {
		super.onStop();		
		
		if ( playlistExpandable && !Podcast24770_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioConnecting = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null ) {
			adapter.setCache((CacheSnapshot) null);
		}
    	// Must come before cacheService is set to null below, so the request still names the
    	// service instance.
    	AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			cacheService = null;
		}
      	if ( cacheReceiver != null ) {
      		localBroadcast.unregisterReceiver(cacheReceiver);
      		cacheReceiver = null;
      	}
		if ( audioReceiver != null ) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
	    }
		if ( ringtoneReceiver != null ) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
    		localBroadcast.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
		trackTitleView = null;
		seekBar = null;
		stopProgress();
    }

	/**
	 * The item id carries the track index and the group id the action: 6 track info, 1 to 3 set a
	 * sound, 4 share, 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16
	 * pause, 17 stop, 18 rewind and 19 delete. Group 6 is handled first and always returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if ( trackIndex == -1 ) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if ( groupId == 6 ) {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null ) {
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_METADATA);
				}
			}
			return true;
		}
		boolean played = false;
		switch ( groupId ) {
		case 1:
			// Setting a sound first needs write-settings access, granted through the system
			// settings screen, and then storage permission; both steps carry on through the
			// pending fields.
			if ( ringtoneAllowed ) {
				if ( canWriteSettings() ) {
					requestStorageThenSet(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
				} else {
					requestSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
				}
			}
			break;
		case 2:
			if ( notificationAllowed ) {
				if ( canWriteSettings() ) {
					requestStorageThenSet(REQUEST_PERMISSION_SET_NOTIFICATION, trackIndex);
				} else {
					requestSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, trackIndex);
				}
			}
			break;
		case 3:
			if ( alarmAllowed ) {
				if ( canWriteSettings() ) {
					requestStorageThenSet(REQUEST_PERMISSION_SET_ALARM, trackIndex);
				} else {
					requestSettingsPermission(REQUEST_PERMISSION_SET_ALARM, trackIndex);
				}
			}
			break;
		case 4:
			if ( shareEnabled ) {
				Intent shareIntent = null;
	    		if ( playlist != null ) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if ( audioItem != null ) {
	    				String shareLabel = buildTrackLabel(audioItem);
	    				if ( shareLabel.length() == 0 ) {
	    					shareLabel = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
	    				}
	    				shareIntent = new Intent(Intent.ACTION_SEND);
	    				shareIntent.setType("text/plain");
	    				shareIntent.putExtra(Intent.EXTRA_TEXT, shareLabel);
	    			} else {
		    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
				if ( shareIntent != null ) {
					startActivity(shareIntent);
				}
			}
			break;
		case 11:
			// Download, then play when done
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
					int requestCode = RequestCodes.next();
					// The play request is handed to the cache service to fire when the download
					// completes; without a bound cache service the same request travels as extras
					// on a DOWNLOAD intent.
					PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if ( playIntent != null ) {
						if ( cacheService != null ) {
							cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						played = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download only
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
					if ( cacheService == null ) {
						Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.startDownload(audioItem.uri, false);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if ( playlist != null && cacheService != null ) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null ) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack( trackIndex );
			played = true;
			break;
		case 16:
			// Pause acts only when the track is the current one in the service's playlist;
			// otherwise nothing is sent.
			if ( audioService != null && playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) 
					&& playlist.isCurrentIndex(trackIndex) ) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if ( audioService != null && playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) 
					&& playlist.isCurrentIndex(trackIndex) ) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Rewind
			if ( audioService != null && playlist != null ) {
				boolean wasPlaying = false;
				if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if ( cacheService != null ) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					wasPlaying = true;
				} else if ( cacheService != null ) {
					cacheService.setProgress(playlist.getUri(trackIndex), 0);
					wasPlaying = true;
				}
				if ( wasPlaying ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the downloaded file
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null ) {
					// Deletion goes straight to the bound cache service, or as a DELETE intent
					// when none is bound.
					if ( cacheService == null ) {
						Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if ( played ) {
			Analytics.logEvent("Podcast", "Play", "Podcast24770");
		}
	    return true;
	}

	/**
	 * Builds the per-episode menu with the group ids onContextItemSelected expects. Remote
	 * episodes without a local copy get download, cancel and stream entries by cache status; local
	 * or downloaded ones get play, pause, stop and delete entries by the playlist's playback
	 * state. Without a bound cache service only the header and share entry are added.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if ( playlist != null && playlist.isValidIndex(trackIndex) ) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if ( audioItem != null ) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ( cacheService != null ) {
				if ( audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() 
						&& !cacheService.hasLocalFile(audioItem.uri) ) {
					if ( downloadEnabled ) {
						CacheItem.CacheStatus status;
						// Starting a download is offered only when the status is not QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; for example DOWNLOADING hides both
						// download entries but enables the cancel entry below.
						boolean startDownloadEnabled = cacheService != null
								&& (status = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if ( startDownloadEnabled ) {
							// Download-and-play is left out while the track is streaming; plain
							// download is still offered.
							if ( cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING ) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					boolean cancelEnabled = cacheService != null
							&& cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if ( cancelEnabled ) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus;
					boolean streamEnabled = cacheService != null
							&& (streamStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if ( streamEnabled ) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					boolean isSameQueue = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean current = isSameQueue && playlist.isCurrentIndex(trackIndex);
					// Pause and stop depend on the service's live state here, because streamed
					// tracks are controlled by the service.
					if ( current && audioService.isPlaying() ) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if ( current && (audioService.isPlaying() || audioService.isPaused()) ) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if ( audioService != null && audioService.getPosition() > 0 ) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if ( cacheService.getProgress(audioItem.uri) > 0 ) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isSameQueue = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean current = isSameQueue && playlist.isCurrentIndex(trackIndex);
					AudioService.PlaybackState currentState = playlist.playbackState;
					// Play is offered unless this is the current track and the playlist's state is
					// Playing.
					if ( !current || currentState != AudioService.PlaybackState.Playing ) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if ( current ) {
						if ( currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing ) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if ( currentState != AudioService.PlaybackState.Stopped ) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if ( audioService != null && audioService.getPosition() > 0 ) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if ( cacheService.getProgress(audioItem.uri) > 0 ) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					if ( audioItem != null && cacheService.hasLocalFile(audioItem.uri) ) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if ( shareEnabled ) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the button id; the cancel
	 * listener covers dismissal without a button.
	 */
	private void showConfirmDialog(final String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(title)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	
	/**
	 * First step of setting a sound when write-settings access is missing: on OK it opens the
	 * system screen for this package with REQUEST_PERMISSION_WRITE_SETTINGS, and onActivityResult
	 * continues from the pending fields.
	 */
	private void requestSettingsPermission(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch ( which ) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Created with the activity on the main thread, so work posted to it runs on the main looper.
	 */
	private final Handler handler = new Handler();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
    	// The share item is shown always as an action with its icon when shareAsAction is set and
    	// removed from the menu otherwise.
    	if ( shareAsAction ) {
    		MenuItem share = menu.findItem(R.id.share);
    		if ( share != null ) {
            	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if ( share != null ) {
            		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		share.setIcon(R.drawable.ic_share_black_24dp);
            	}
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	// The refresh item is kept only when the playlist can be refreshed; a progress request
    	// made before the item existed is started now.
    	if ( needRefresh ) {
    		refreshItem = menu.findItem(R.id.refresh);
    		if ( progressPending ) {
    			startProgress();
    		}
    	} else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        return super.createOptionsMenu( inflater, menu );
	}

	/**
	 * Collapses the refresh item's action view, ending what startProgress began, and drops any
	 * request still waiting for the menu.
	 */
	private void stopProgress() {
		if ( refreshItem != null ) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	private void startProgress() {
		// Without the menu item yet, remember to start once it is created
		if ( refreshItem != null ) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
}
