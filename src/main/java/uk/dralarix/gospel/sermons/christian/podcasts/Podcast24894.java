/*
 * Shows one podcast's episodes in a RecyclerView and lets the user play, stream, download, delete,
 * share or inspect each one. onStart binds AudioService for playback and AudioCacheService for
 * downloads, and onStop unbinds both; changes reach the activity as local broadcasts from those
 * services and from Podcast24894_PlaylistManager. The episode list is either built in place from
 * resource arrays or loaded and expanded by the playlist manager, which hands the result back
 * through its static current-playlist slot. CacheRefreshTask checks cache records against files
 * and player state in the background, and background lookups fill the track info dialog through
 * showTrackInfo.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

/**
 * The activity is its own listener for the player buttons, list row clicks, row context menus and
 * adapter callbacks. The fields below hold the two bound services, their binding flags, the
 * playlist shared with the audio service, and the track info dialog state that is written to the
 * instance state bundle.
 */
public class Podcast24894 extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Checked by onCreateItemContextMenu before it offers the download entries for a remote item.
	 */
	private static boolean allowDownloads = true;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it must not
	 * collide with the permission request codes 1 to 3 taken from the menu group ids.
	 */
	private static final int REQUEST_CHANGE_SETTINGS_PERMISSION = 50;

	// the menu group id doubles as the permission request code
	private static final int MENU_ITEM_SET_AS_RINGTONE = 1;
	private static final int MENU_ITEM_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_SET_AS_ALARM_SOUND = 3;
	/**
	 * Each context menu entry is added with one of these values as its group id and the list row
	 * position as its item id, and onContextItemSelected reads both back. For example, "Download"
	 * on row 5 arrives with group 12 and item id 5.
	 */
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_GET_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY_LOCAL = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;

	/**
	 * Ids for the deprecated showDialog mechanism: onCreateDialog builds each dialog once and
	 * onPrepareDialog fills or starts it every time it is shown.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Passed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int lastSelectedIndex = -1;

	/**
	 * KEY_LIST_INDEX, KEY_CURRENT_TRACK and KEY_PLAYBACK_STATE go to the activity's private
	 * preferences in saveScrollState; the other keys go to the instance state bundle in
	 * onSaveInstanceState.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYBACK_STATE = "playerState";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Static, so every instance asks the same gate in shouldShowAds.
	 */
	private static AdGate sharedHelper = new AdGate();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Item whose track info is being looked up. onSaveInstanceState stores it as
	 * "GettingTrackInfo", and onCreate treats its presence as a dialog being restored.
	 */
	AudioItem pendingItem;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track resources have to be expanded by the playlist manager. This decides
	 * whether onCreate loads through the manager or builds the list in place, whether onStop saves
	 * the list, and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the audio service are ready;
	 * refreshList and onServiceConnected clear it after acting.
	 */
	private boolean autoPlayAfterLoad;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists and is
	 * carried through the instance state bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show the refresh spinner that came before the menu item existed;
	 * onCreateOptionsMenu replays it through syncRefreshIndicator.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private boolean cacheBound;
	/**
	 * cacheBound and cacheBinding together keep onStart from binding the cache service a second
	 * time while a bind is already in flight.
	 */
	private boolean cacheBinding;
	private CacheSnapshot cacheStatusProvider;
	/**
	 * Volatile because RemoteInfoCallback.onError writes it from the download callback while
	 * isNewHtml reads it on the UI thread.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Row index taken from the "AutoPlayTrack" intent extra, -1 meaning none. Whichever of
	 * refreshList or onServiceConnected first sees both a playlist and a bound service plays it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * The list being shown. When the audio service already holds a matching list,
	 * onServiceConnected replaces this with the service's object so both sides share one current
	 * index and playback state.
	 */
	private Playlist playlist;

	private SetRingtoneReceiver setRingtoneReceiver;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int seekPosition;
	/**
	 * Carry the menu group id and row position of a set-as-sound request across the permission
	 * dialog, the system settings screen and the permission callback; -1 in either means nothing
	 * is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;

	/**
	 * Running track info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * The track info fields below are kept so the info dialog can be rebuilt with the same
	 * content, and scrolled to trackInfoScrollY, after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private String statusText;
	/**
	 * One reused Toast, so quick taps on the repeat control replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	private int savedPosition = -0x20000001;
	private int savedDuration = -0x20000001;
	/**
	 * serviceBound and serviceBinding play the same role for the audio service as cacheBound and
	 * cacheBinding do for the cache.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the set-as-sound cases in onContextItemSelected; while one is false its case
	 * returns true without doing anything.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled controls the share entry in each row's context menu, showShareAction the share
	 * action in the toolbar.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Collapses the refresh item's action view, undoing syncRefreshIndicator, and clears the
	 * pending flag so a later menu rebuild does not start the spinner again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	/**
	 * Handles the replies to the LOAD and EXPAND requests sent to Podcast24894_PlaylistManager.
	 * The playlist itself is not in the broadcast; it is read from the manager's static
	 * current-playlist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because matches compares
				// against the old list. It is true when the service has no list or plays the one
				// this activity showed, and in that case the service is given the new list below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getDefaultRepeatMode();
				ShuffleMode playbackOrder = getPlaybackOrder();

				// A null slot leaves the old list and the UI untouched.
				Playlist playlist = Podcast24894_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Podcast24894.this.playlist = playlist;
					// The repeat and shuffle modes stored in the loaded list are overridden by
					// this activity's defaults, OFF and SEQUENTIAL.
					Podcast24894.this.playlist.repeatMode = repeatMode;
					Podcast24894.this.playlist.shuffleMode = playbackOrder;
					attachPlaylistToService(Podcast24894.this.playlist);
					refreshList();
					// Writes the freshly loaded list back to the playlist file through the
					// manager.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(Podcast24894.this.playlist);
						audioService.playerType = 2;
					}

					updatePlaylistInfo();
					refreshPlayerControls();
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from the track resources; its
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED, but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = getDefaultRepeatMode();
				ShuffleMode playbackOrder = getPlaybackOrder();

				Playlist playlist = Podcast24894_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Podcast24894.this.playlist = playlist;
					Podcast24894.this.playlist.repeatMode = repeatMode;
					Podcast24894.this.playlist.shuffleMode = playbackOrder;
					attachPlaylistToService(Podcast24894.this.playlist);
					refreshList();

					if (isPlaying) {
						audioService.setPlaylist(Podcast24894.this.playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Runs even when the slot is empty, so a finished expansion always ends the
				// spinner.
				stopRefreshAnimation();

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						// Only a failed expansion stops the spinner; other statuses are ignored
						// here.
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
	 * Reacts to playback broadcasts only while the audio service is playing this activity's
	 * playlist, so another list's progress never moves this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				// Every row is redrawn, because any row's icons can depend on the player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// With a seek bar the position from the broadcast is shown directly; the time text
				// uses the same value through formatTime.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTimeText(formatTime(seekPos));
				} else {
					refreshPlayerControls();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				// The message replaces the status line under the player controls.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				refreshNowPlayingText();
			}
		}
	}

	/**
	 * Keeps the rows in step with the download cache and reports cache events that concern this
	 * playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Download status shows on the rows, so any status change redraws them all.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				// The toast appears only when the deleted URI belongs to this playlist, because
				// the cache is shared with other lists.
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast24894.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Only the shared cache file and this activity's own cache file, the two that
				// cacheServiceConnection selects and merges, lead to a new consistency pass and a
				// redraw.
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") ||
								fileName.equals("Podcast24894" + "_cache.dat"))) {
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				// Empty or missing messages are dropped rather than shown as a blank toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24894.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * The list travels to the manager through its static slot, not as an intent extra, so the slot
	 * has to be set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.action.SAVE", null, this, Podcast24894_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24894" + "_playlist.json");
		Podcast24894_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Called once the bind from onStart or playTrackAt completes. Along with
	 * PlaylistManagerReceiver it is one of the places where the playlist and the playing list are
	 * brought into line.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// audioService is null-checked below before it is used.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerControls();

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty list, this activity adopts the
				// service's object when the two match and otherwise leaves the service alone,
				// since it is playing some other list. If the service holds nothing, it is given
				// this list.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(isCacheEnabled());

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				}

				// With the playing item now known, cache statuses such as PLAYING or STREAMING can
				// be checked again.
				startCacheRefresh();

				// An explicit autoplay track wins over autoPlayAfterLoad. Both are cleared so that
				// refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayAfterLoad = false;
				} else if (autoPlayAfterLoad) {
					playTrackAt(0);
					autoPlayAfterLoad = false;
				}
			}
			// Rebuilds the options menu so the go-to-current-track item reflects the new
			// connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;

			// Selects the shared cache and merges this activity's own cache file into it; when
			// loading finishes, the LOADED broadcast starts another refresh.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24894" + "_cache.dat");

			// The service is marked active only when it is playing this activity's list.
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				// The adapter reads per-row download status from the cache service.
				playlistAdapter.setCache(audioCacheService);
			}

			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Drops the snapshot and detaches the adapter, so rows stop showing cache status until
			// the next bind.
			cacheStatusProvider = null;
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCache((CacheSnapshot)null);
			}
		}
	};

	/**
	 * Each tick shows or hides the current time view and flips progressVisible, so the time text
	 * blinks.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});
	private boolean progressVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Reads the position once and, while the service is playing, posts itself again on the seek
	 * bar one second later, so the loop ends on its own when playback pauses or stops. A position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				// Without a seek bar there is nothing to update here, so the controls are
				// refreshed instead.
				refreshPlayerControls();
			}
		}
	};
	/**
	 * Rotation of the default display, taken in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Off the UI thread, walks every playlist item and brings its cache record in line with the
	 * files on disk and with what the player is doing. It returns whether any record changed, so
	 * onPostExecute redraws the list at most once.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Local copy, so that onStop setting the field to null during the run does not change
			// which service is used part way through.
			AudioCacheService audioCacheService = Podcast24894.this.audioCacheService;
			boolean needNotify = false;

			if (playlist != null && audioCacheService != null) {
				boolean canWrite = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					// A placeholder item instead of null when another list is playing, so isSameAs
					// always has something to compare with and never matches.
					AudioItem playingAudioItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();

					for (int j = 0; j < playlistSize; ++j) {
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(j);

						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(playingAudioItem);

							if (audioCacheService.isCached(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);

								// Marked available but the file is gone, or storage cannot be
								// written: clear the flag.
								if (cacheItem.available) {
									boolean localFileExists = canWrite && cachedFileExists(cacheItem.fileName);

									if (!localFileExists) {
										audioCacheService.setAvailable(fromUri, false);
										needNotify = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean localFileExists = canWrite && cachedFileExists(cacheItem.fileName);

									if (localFileExists) {
										audioCacheService.setAvailable(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}

									needNotify = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued downloads are restarted only when downloads are allowed,
								// and only for remote items that are not live streams.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.startDownload(audioItem.uri, false);
									}
								} else {
									// A PLAYING or STREAMING status left on an item that is not
									// the current item of this playing list is stale, so it
									// becomes STOPPED.
									if (status == CacheItem.CacheStatus.PLAYING ||
											status == CacheItem.CacheStatus.STREAMING) {
										if (!isPlaying || !isCurrentItem) {
											audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
											needNotify = true;
										}
									}
								}
							}

							// The current item then gets its live status, STREAMING or PLAYING
							// depending on the service, or PAUSED. A stopped player leaves it
							// alone.
							if (isPlaying && isCurrentItem) {
								if (audioService.isPlaying()) {
									audioCacheService.setStatus(fromUri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									needNotify = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									needNotify = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; the continue
					// statements skip needNotify for items whose records did not change.
					for (int j = 0, playlistSize = playlist.size(); j < playlistSize; ++j) {
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(j);
						if (audioItem != null) {
							String fromUri = audioItem.uri;

							if (audioCacheService.isCached(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);

								if (cacheItem.available) {
									boolean localFileExists = canWrite && cachedFileExists(cacheItem.fileName);
									if (!localFileExists) {
										audioCacheService.setAvailable(fromUri, false);
									} else {
										// Available and its file exists: nothing changed.
										continue;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean localFileExists = canWrite && cachedFileExists(cacheItem.fileName);
									if (localFileExists) {
										audioCacheService.setAvailable(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
								} else {
									// Neither available nor downloaded: there is no file to check.
									continue;
								}

								needNotify = true;
							}
						}
					}
				}
			}

			return needNotify;
		}

		@Override
		protected void onPostExecute(Boolean needNotify) {
			// A cancelled pass, as happens from onStop, does not redraw.
			if (!isCancelled()) {
				if (needNotify) {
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

	/**
	 * Opens the episode screen for the tapped row and hands over this playlist through the
	 * manager's static slot. The interstitial may be shown first, with IntentLauncher starting the
	 * screen afterwards. Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		Intent trackIntent = new Intent(this, Podcast24894_Episode.class);

		// CLEAR_TOP brings back an episode screen already on the stack instead of stacking a new
		// one.
		trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		trackIntent.putExtra("TRACK_INDEX", position);

		Podcast24894_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new IntentLauncher(this, trackIntent));
	}

	/**
	 * A position of -1 leaves seekPosition as it was.
	 */
	@Override
	protected final void applyThemeColors(int position, int value) {
		if (position != -1) {
			seekPosition = position;
		}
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
		return getString(R.string.Podcast24894_activity_title);
	}

	/**
	 * Asks the shared AdGate, passing "none" as the key.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return sharedHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the player buttons. Play and the transport buttons go to the audio service as
	 * intents through startService, so the service runs the command in its own command handling.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play) {
			// Play hands this list to the service first, then sends the list's current index, or 0
			// when there is no list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24894.this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

				startService(intent);
				Analytics.logEvent("Podcast", "Play", "Podcast24894");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24894.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Podcast24894.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, the service moves to the previous track.
			// Otherwise only the list's cursor moves and the rows are redrawn; nothing starts
			// playing.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast24894.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Podcast24894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Podcast24894.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Podcast24894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
		} else if (id == R.id.indicator_repeat) {
			// Each tap steps OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the mode counts
			// as OFF, so the first tap sets ONE_TRACK.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Label for a RingtoneManager sound type, used in the set-as-sound toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
	}

	/**
	 * Builds the "listening to" text for sharing: the title, then artist, album and date in
	 * parentheses, then the URI. For example title "Hope", album "Faith", no artist or year gives
	 * "Hope (Faith) " followed by the URI. With no title only the URI is used, and with neither
	 * the empty message is still wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					Date date;
					String details = title + " (";

					if (hasArtist) {
						details += artist;

						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							date = DateParser.parse(year);
							details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						details += album;

						if (hasYear) {
							date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}

					title = details + ")";
				}

				// The title is not empty on this path, so a space always separates it from the
				// URI.
				message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Returns SEQUENTIAL, the shuffle mode given to every list this activity builds or loads.
	 */
	private ShuffleMode getPlaybackOrder() {
		ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;

		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playbackOrder = audioService.getShuffleMode();
				} else {
					playbackOrder = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playbackOrder;
	}

	/**
	 * Applies the mode to the service and the list, then stores its name under "REPEAT_MODE" in a
	 * preferences file opened by name, so other screens that open the same file read the same
	 * value. commit writes synchronously.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty message, as the options menu passes, changes the mode without a toast.
		if (message != null && message.length() > 0) {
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
	}

	/**
	 * Builds an empty list carrying only the path, source, modes and item class, puts it in the
	 * manager's static slot, and asks the manager to fill it from the four resource arrays and
	 * save it to the playlist file. The result arrives as PLAYLIST_EXPANDED, and the spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24894_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Podcast24894/podcast_playlist_407387_214224_24894";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = RepeatMode.OFF;
		builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894_Episode";
		Playlist playlist = builder.build();

		Podcast24894_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24894_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24894_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24894_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24894_track_types);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24894" + "_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// If the menu has not been created yet, this only records the request so
		// onCreateOptionsMenu can start the spinner.
		syncRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list and cache, then
	 * restores the saved scroll row and handles any pending autoplay. Without a RecyclerView
	 * nothing happens.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter mAdapter = new PlaylistAdapter(this, // Context
					this,
					this,
					playlist, // playlist
					audioCacheService,
					R.layout.podcast_list_row_podcast24894);

			recyclerView.setAdapter(mAdapter);

		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					playlistAdapter.setCache(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {

			// The requested track plays only when the service is stopped, or paused on some other
			// list, so something already playing is not cut off. The request is used up either
			// way.
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaying)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// No pending request: nothing more to do.
				if (!autoPlayAfterLoad)
					return;

				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
			}
			autoPlayAfterLoad = false;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Scrolls to the row saved by saveScrollState, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int index = preferences.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
	 * current list's playback state and index are saved alongside it.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1)
				position = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, position);

					if (playlist != null) {
						editor.putString(KEY_PLAYBACK_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a list is shown, and the service's list matches it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Hands a newly loaded list to the service, first carrying over the track it is playing. If
	 * the service holds a different object for the same list, the current index is taken from the
	 * service. If the item at that index differs, it is found again by item and then by URI. For
	 * example, the service at index 3 but the new list's item 3 differs, the playing item is found
	 * at 4, and the cursor becomes 4. A service list for some other playlist returns without
	 * changing anything.
	 */
	private void attachPlaylistToService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// The callers have already stored the new list in this.playlist, so this compares
				// the service's list with the new one.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = playlist.indexOf(currentItem);

							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The service's state is copied onto the list, where the context menu reads it.
				playlist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Moves the cursor to index and, if the adapter has an item there and the service is bound,
	 * sends a play intent for it. The intent carries the cache's saved position as SEEK_TO when
	 * there is one, so playback resumes where it stopped. Without an adapter nothing plays.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

			if (audioCacheService != null) {
				int seekToPosition = audioCacheService.getProgress(item.uri);

				if (seekToPosition >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToPosition);
				}
			}

			startService(intent);
			// Cleared so the next setStatusText looks the view up again.
			trackTitleView = null;

			// The play intent also serves as the bind intent when the service is not yet bound.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Decides whether the device is a phone, so ringtones are refused on devices without
	 * telephony; with no TelephonyManager it counts as a phone.
	 */
	private boolean hasPhoneType() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	/**
	 * From API 23 the WRITE_SETTINGS grant has to come from the system settings screen; earlier
	 * versions always allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}

		return false;
	}

	/**
	 * Runs its checks in order: storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone for ringtones. The first check that fails shows a toast. Setting the sound is then
	 * left to SetRingtoneService, which gets the item, the list's folder and the sound type.
	 */
	private void setTrackAsSound(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasPhoneType() && type == RingtoneManager.TYPE_RINGTONE) {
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
	}

	/**
	 * Records the request, then runs it at once if storage permission is already granted.
	 * Otherwise it shows a rationale first, when the system asks for one, and requests the
	 * permission with the menu group id as the request code, so onRequestPermissionsResult can
	 * tell the sound types apart.
	 */
	private void requestStoragePermission(int requestType, int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;

		int READ_WRITE_PERMISSION_STATE = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (READ_WRITE_PERMISSION_STATE != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType still holds requestType here, because the
								// dialog is shown only after it was stored.
								ActivityCompat.requestPermissions(Podcast24894.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemId = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Already granted: run the request and clear the pending pair.
			switch (requestType) {
				case MENU_ITEM_SET_AS_RINGTONE:
					setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
					setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ITEM_SET_AS_ALARM_SOUND:
					setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package. When they come back,
	 * onActivityResult continues with the storage permission step. Declining clears the pending
	 * pair.
	 */
	private void requestSettingsPermission(int requestType, int itemId) {

		pendingRequestType = requestType;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));

						startActivityForResult(intent, REQUEST_CHANGE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Coming back from the settings screen, the chain continues only if the grant was given and a
	 * request is still pending; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CHANGE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemId != -1) {
						requestStoragePermission(pendingRequestType, pendingItemId);
					}
				} else {
					pendingRequestType = -1;
					pendingItemId = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A grant runs the stored request with the stored row. A denial or empty results drops it. The
	 * pending pair is cleared in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_ITEM_SET_AS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ITEM_SET_AS_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemId = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set in
	 * onCreateItemContextMenu; an item id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int menuGroupId = menuItem.getGroupId();

		switch (menuGroupId) {
			case MENU_ITEM_STREAM:
			case MENU_ITEM_PLAY_LOCAL:
				playTrackAt(position);

				Analytics.logEvent("Podcast", "Play", "Podcast24894");
				break;
			case MENU_ITEM_PAUSE:
				// Pause and stop act only on the row that is current in the list the service is
				// playing; otherwise the menu choice does nothing.
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24894.this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_ITEM_STOP:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getStopAction(), null, Podcast24894.this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_ITEM_REWIND:
				// On the playing row the service seeks to 0 and the saved progress resets. On any
				// other row only the saved progress resets, so the next playTrackAt sends SEEK_TO
				// 0. Either way the rows are redrawn.
				if (audioService != null && playlist != null) {
					boolean resync = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

						audioService.playerType = 2;
						audioService.setActive(true);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						resync = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						resync = true;
					}

					if (resync) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_ITEM_SHARE:
				if (!shareEnabled)
					return true;

				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareAudioItem = playlist.getItem(position);

					if (shareAudioItem != null) {
						String shareText = describeTrack(shareAudioItem);
						// If describeTrack gives an empty string, the app name is used in the
						// text.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppUtils.getAppName(this, lastSelectedIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;

			case MENU_ITEM_SET_AS_RINGTONE:
				if (!ringtoneEnabled)
					return true;

				// Each set-as-sound request needs the write-settings grant first and storage
				// permission second; requestSettingsPermission leads back into
				// requestStoragePermission through onActivityResult.
				if (canWriteSettings()) {
					requestStoragePermission(MENU_ITEM_SET_AS_RINGTONE, position);
				} else {
					requestSettingsPermission(MENU_ITEM_SET_AS_RINGTONE, position);
				}
				break;

			case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
				if (!notificationEnabled)
					return true;

				if (canWriteSettings()) {
					requestStoragePermission(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, position);
				} else {
					requestSettingsPermission(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, position);
				}

				break;
			case MENU_ITEM_SET_AS_ALARM_SOUND:
				if (!alarmEnabled)
					return true;

				if (canWriteSettings()) {
					requestStoragePermission(MENU_ITEM_SET_AS_ALARM_SOUND, position);
				} else {
					requestSettingsPermission(MENU_ITEM_SET_AS_ALARM_SOUND, position);
				}

				break;

			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// lookup.
			case MENU_ITEM_GET_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackInfoAudioItem = playlist.getItem(position);

					if (trackInfoAudioItem != null) {
						pendingItem = trackInfoAudioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case MENU_ITEM_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					// Only remote items that are not live streams can be downloaded. A bound cache
					// service is called directly; otherwise the request is sent as an intent that
					// starts the service.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false);
						} else {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code for each PendingIntent, because PendingIntents that
						// differ only in their extras would otherwise be treated as the same one.
						// The cache service fires this play intent after the download.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);

						// A null PendingIntent means no download is started, and the user is told
						// the audio service could not be started.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							Analytics.logEvent("Podcast", "Play", "Podcast24894");
						} else {
							Toast.makeText(Podcast24894.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_ITEM_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (audioCacheService != null) {
							// The delete itself and the cache broadcasts that follow are left to
							// the cache service.
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case MENU_ITEM_CANCEL_DOWNLOAD:
				// Cancelling needs the bound service; without it the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Keeps the share action pinned to the toolbar or removes it. The refresh item is kept only
	 * for expandable playlists, and a spinner request made before the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
				syncRefreshIndicator();

		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Starts the spinner if the refresh item exists; otherwise sets refreshSpinning so
	 * onCreateOptionsMenu starts it later.
	 */
	private void syncRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Cancels any lookup and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true for handled items and passes every other item to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed = false;

		switch (menuItem.getItemId()) {
			case R.id.share:
				String message = "";
				String trackTitle = "";

				// While the service is active, the share text is the now-playing text plus the
				// current item's URI. Otherwise it describes the list's current item, and if
				// neither gives anything the app name is used.
				if (audioService != null && audioService.isActive()) {
					trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {

						message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message += " ";
						}

						message += audioItem.uri;
					}
				} else {
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();

						if (trackIndex != -1) {
							AudioItem audioItem = playlist.getCurrentItem();

							message = describeTrack(audioItem);
						}
					}
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, lastSelectedIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast24894.this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;

			// The scroll row is saved first so refreshList can bring the user back to it once the
			// expanded list arrives.
			case R.id.refresh:
				saveScrollState();
				expandPlaylist();

				Analytics.logEvent("Podcast", "Refresh", "Podcast24894");
				consumed = true;
				break;
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				consumed = true;
				break;

			case R.id.shuffle_mode_on: {
				break;
			}
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode playbackRepeat = RepeatMode.ALL_TRACKS;
					setRepeatMode(playbackRepeat, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode playbackRepeat = RepeatMode.OFF;
					setRepeatMode(playbackRepeat, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode playbackRepeat = RepeatMode.ONE_TRACK;
					setRepeatMode(playbackRepeat, null);
					consumed = true;
				}
				break;

			// Opens the episode screen for the current track only when the service is playing this
			// list and a track is current; otherwise a toast says there is none. The item is
			// consumed either way.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();

					if (isPlaying && trackIndex != -1) {
						intent = new Intent(this, Podcast24894_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);

						Podcast24894_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
						consumed = true;
					}
				}

				if (!consumed) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					consumed = true;
				}
				break;
			default:
				break;
		}

		return consumed || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Shows the go-to-current-track item under the same condition that onOptionsItemSelected
	 * checks. supportInvalidateOptionsMenu calls elsewhere make this run again after list or
	 * service changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);

		if (menuItem != null) {
			boolean visible = false;

			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				if (isPlaying && trackIndex != -1) {
					visible = true;
				}
			}

			menuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds a row's context menu from the item, its cache status and the player state. Remote
	 * items without a local copy get download, stream, pause, stop and rewind entries; other items
	 * get play, pause, stop, rewind and delete. Without a bound cache service only the header and
	 * the share entry appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
						!audioCacheService.hasLocalFile(audioItem.uri)) {

					if (allowDownloads) {
						CacheItem.CacheStatus status;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing. Download-and-play is also left out while the item is
						// streaming.
						boolean mayDownload = audioCacheService != null &&
								(status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING;

						if (mayDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(MENU_ITEM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(MENU_ITEM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean mayStream = audioCacheService != null &&
							(streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
							streamStatus != CacheItem.CacheStatus.PLAYING;

					if (mayStream) {
						menu.add(MENU_ITEM_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					boolean isAudioPlaying = audioService != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isAudioPlaying && audioService.isPlaying()) {
						menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					// Rewind is offered when the playing item has moved past 0, or, for an item
					// that is not playing, when the cache holds a saved position above 0.
					if (isAudioPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isAudioPlaying = audioService != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// This state was copied from the service in attachPlaylistToService.
					PlaybackState state = playlist.playbackState;

					// Play is offered unless this row is the one playing right now, so a paused or
					// stopped current row can be resumed.
					if (!isAudioPlaying || state != PlaybackState.Playing) {
						menu.add(MENU_ITEM_PLAY_LOCAL, position, 0, R.string.audio_context_menu_play);
					}

					if (isAudioPlaying) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}

						if (state != PlaybackState.Stopped) {
							menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}

					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only when the cache holds a local file for the item.
					if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
						menu.add(MENU_ITEM_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		AdLoader.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the list, restores the track info and refresh state from the bundle, reads the
	 * autoplay row from the intent, and then either loads the list through the playlist manager or
	 * builds it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24894_activity_title);

		boolean showingTrackInfoState = false;
		boolean gettingTrackInfoState = false;

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null) {
			showingTrackInfoState = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = showingTrackInfoState;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			// A saved pending item means a track info lookup was in progress; onPrepareDialog
			// starts it again when the dialog is restored.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			gettingTrackInfoState = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayAfterLoad = false;

		boolean restoringState = showingTrackInfoState || gettingTrackInfoState;

		// When the manager is already loading or expanding, as after a recreation during a
		// refresh, no new request is made; the result arrives through the receiver registered in
		// onStart.
		if (!Podcast24894_PlaylistManager.isLoadingOrExpanding(this)) {

			// Expandable lists are loaded from the saved playlist file, and a NOT_LOADED reply
			// falls back to expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24894_track_types, R.array.Podcast24894_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;
				// reload at most once a day unless a track info dialog is being restored
				loadPlaylist(showingTrackInfo || restoringState ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {

				// Lists that need no expansion are built straight from the resource arrays on this
				// thread.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.path = "Podcast24894/podcast_playlist_407387_214224_24894";

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Podcast24894_track_files,
						R.array.Podcast24894_track_titles,
						R.array.Podcast24894_track_descriptions,
						R.array.Podcast24894_track_types);

				resourceBuilder.source = PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894_Episode";

				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// With a bundle, the flags restored above are kept; only a fresh start works them out
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24894_track_types, R.array.Podcast24894_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Resumes the spinner for an expansion that is still running.
			if (Podcast24894_PlaylistManager.isExpanding(this)) {
				syncRefreshIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 * OK or cancel clears showingTrackInfo so the dialog is not reopened after recreation.
	 * Cancelling the progress dialog stops the lookup and removes the dialog, so the next
	 * showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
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

	/**
	 * For the info dialog, fills each section and hides its heading, line and text when that value
	 * is empty. For the progress dialog, starts the lookup that fits the item and ends it through
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Posted so the saved scroll offset is applied after the dialog has been
						// laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem audioItem = pendingItem;

			if (audioItem != null) {
				// Live streams fetch a status page with Downloader, unless this URI is the last
				// one that failed; in that case the dialog opens at once with empty stream info.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						RemoteInfoCallback remoteInfoCallback = new RemoteInfoCallback(this, audioItem);
						Downloader downloader = new Downloader(remoteInfoCallback);
						trackInfoLoader = downloader;
						downloader.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingItem = audioItem;
					AssetInfoCallback assetInfoCallback = new AssetInfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoCallback);
						trackInfoLoader = assetInfoTask;

						try {
							String path = audioItem.uri;
							String folderName = playlist != null ? playlist.folder : null;

							// Assets are opened relative to the list's folder: folder "sermons"
							// and uri "ep1.mp3" open "sermons/ep1.mp3".
							if (folderName != null && !"".equals(folderName)) {
								path = folderName + "/" + path;
							}

							assetInfoTask.execute(getAssets().openFd(path));
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new AssetErrorCallback(this, audioItem));
							}
						}
					} else {
						// Items that are neither assets nor live streams are read by
						// RemoteInfoTask, which reports to the same callback type as assets.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(assetInfoCallback);
						trackInfoLoader = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// No pending item: NoTrackCallback closes the progress dialog and shows a toast.
				if (handler != null) {
					handler.post(new NoTrackCallback(this));
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll row each time the activity pauses, so it is restored after the list is
		// rebuilt.
		saveScrollState();
		retainingInstance = false;
	}

	/**
	 * For expandable lists, restarting redoes whatever the manager last finished: EXPANDED starts
	 * a new expansion, SAVED reloads the file if it is less than a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24894_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Marks a configuration-change restart; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup item, the failed status page URI, the info dialog's contents and
	 * scroll offset, the refresh flags and the status line.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// The offset is read from the live dialog view only while the dialog is showing;
			// otherwise the last stored value is written.
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Reads the play mode, binds the audio service, starts and binds the cache service, and
	 * registers the four local receivers. A null receiver field means that receiver is not
	 * registered, so each is registered once however often onStart runs.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// serviceBinding stops a second bind before onServiceConnected has run.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after onStop
			// unbinds, so downloads can carry on.
			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24894" + "_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Tears down in order: save an expandable list unless the manager is busy, cancel the cache
	 * pass, unbind the audio service, detach the adapter from the cache, ask for the cache to be
	 * saved, unbind the cache, then unregister every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast24894_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCache((CacheSnapshot)null);
		}

		// Runs before audioCacheService is set to null below, so the save request still gets the
		// bound instance.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Asks the manager for the saved playlist file if it is younger than maxFileAgeMillis; the
	 * reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxFileAgeMillis) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894.PlaylistManager.action.LOAD", null, this, Podcast24894_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24894" + "_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		startService(intent);
	}

	/**
	 * Wraps the play intent in a PendingIntent that starts the audio service; requestCode has to
	 * be unique for each distinct intent.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, position, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for the audio service carrying the track index, the list id, the
	 * manager's action prefix and the title. It also carries a PendingIntent that starts the
	 * manager's load of this activity's playlist file, made with its own request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24894_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}

		Intent loadIntent = Podcast24894_PlaylistManager.createLoadIntent(context, "Podcast24894" + "_playlist.json");

		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				pendingIntent);

		return intent;
	}

	/**
	 * False for a null URI or for the URI that last failed, so a status page that failed is not
	 * fetched again.
	 */
	private boolean isNewHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}

	/**
	 * The lookup callbacks call this, possibly off the UI thread. The loader and pending item are
	 * cleared at once, so a state save while the post is waiting does not start the lookup again.
	 * The dialog work is posted to the handler, which was created with the activity on its thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoLoader = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and the lookup result. With a real result, the song
	 * title follows the item title after a blank line, and trackInfoShoutcast lists status,
	 * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
	 * set empty here, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcastText;

		// Compared by identity with the shared empty instance, which marks a lookup that returned
		// nothing.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator +
						separator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			String status = getString(trackInfo.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline);

			shoutcastText = status + separator +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Stores the text for the instance state bundle and shows it if the view can be found; the
	 * lookup is cached after the first success.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Starts a new consistency pass; called when either service connects and when a cache file
	 * finishes loading.
	 */
	private void startCacheRefresh() {
		cacheRefreshTask = new CacheRefreshTask();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.execute();
		}
	}

	private static boolean refreshPlayerControls() {
		return false;
	}

	private static boolean refreshNowPlayingText() {
		return false;
	}

	private static boolean isCacheEnabled() {
		return true;
	}

	private static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}

	private static boolean updatePlaylistInfo() {
		return false;
	}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise checks for the file
	 * at the path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String itemPath) {
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && itemPath != null && itemPath.length() > 0 &&
				new File(audioCacheService.getFilePath(itemPath)).exists();
	}

	/**
	 * Static entry point for callers outside the activity to hand a lookup result to
	 * showTrackInfo.
	 */
	static void deliverTrackInfo(Podcast24894 activity, AudioItem item, TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	/**
	 * Gets a live stream's status page for the track info dialog. A page that could not be had or
	 * read (ERROR_DOWNLOAD, ERROR_PAGE) is kept in lastBadHtml, so isNewHtml skips it next time.
	 */
	static final class RemoteInfoCallback implements Downloader.DownloadListener2 {

		/**
		 * The callbacks hold the activity strongly for as long as the lookup runs.
		 */
		private final Podcast24894 outer;
		private final AudioItem item;

		RemoteInfoCallback(Podcast24894 owner, AudioItem audioItem) {
			outer = owner;
			item = audioItem;
		}

		@Override
		public final void onError(String uri, int errorCode) {
			// Only page and download errors record the URI; any other error code leaves
			// lastBadHtml as it was.
			if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) {
				outer.lastBadHtml = uri;
			}
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			outer.showTrackInfo(item, trackInfo);
		}
	}

	/**
	 * Gets the tags of an asset or a remote file for the track info dialog.
	 */
	static final class AssetInfoCallback implements TrackInfoTask.Listener {

		private final Podcast24894 outer;
		private final AudioItem item;

		AssetInfoCallback(Podcast24894 owner, AudioItem audioItem) {
			outer = owner;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			outer.showTrackInfo(item, trackInfo);
		}
	}

	/**
	 * Posted when an asset cannot be opened, so the info dialog still opens with the item's own
	 * title and description.
	 */
	static final class AssetErrorCallback implements Runnable {

		private final Podcast24894 outer;
		private final AudioItem item;

		AssetErrorCallback(Podcast24894 owner, AudioItem audioItem) {
			outer = owner;
			item = audioItem;
		}

		@Override
		public final void run() {
			outer.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	/**
	 * Posted when there is no item to look up: removes the progress dialog and says so.
	 */
	static final class NoTrackCallback implements Runnable {

		private final Podcast24894 outer;

		NoTrackCallback(Podcast24894 owner) {
			outer = owner;
		}

		@Override
		public final void run() {
			// Removes the progress dialog before the toast so it does not stay on screen with
			// nothing loading.
			outer.removeDialog(DIALOG_GET_TRACK_INFO);
			Toast.makeText(outer, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
}
