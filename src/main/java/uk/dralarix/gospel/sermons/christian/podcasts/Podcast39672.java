/*
 * Shows a podcast's episodes in a list and connects them to two bound services, one for audio
 * playback and one for the audio download cache. Results from those services and from the playlist
 * manager service come back as local broadcasts, which three registered receivers use to update
 * the list, the progress display and the refresh spinner. The playlist is either built straight
 * from resource arrays or loaded and expanded by the manager, which passes it back through a
 * static slot. onStart binds the services and registers the receivers, and onStop saves, cancels
 * the cache sync, unbinds and unregisters them, so cache-backed work only runs between those two
 * calls. A background CacheSyncTask matches each track's cache entry against files on disk and
 * against what the player is doing. Context and options menus start downloads, playback, sharing,
 * or the permission steps that lead to setting a track as a ringtone, notification or alarm sound.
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

/**
 * Implements the item-click, context-menu and adapter callbacks itself, which is why
 * refreshAdapter passes this activity three times to the PlaylistAdapter constructor.
 */
public class Podcast39672 extends AndromoActivity implements
		View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * These three codes serve as runtime-permission request codes and as the pendingRequestCode
	 * values. requestSoundPermission and onRequestPermissionsResult each map them to the matching
	 * RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND = 3;

	/**
	 * Result code for the system write-settings screen opened from requestWriteSettingsPermission.
	 * onActivityResult matches only this value.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Dialog id for the finished track-info dialog. onCreateDialog inflates it, and
	 * onPrepareDialog fills it from the trackInfo* fields.
	 */
	private static final int CALLBACK_DIALOG = 2;

	/**
	 * Dialog id for the indeterminate progress dialog. Each prepare of this dialog starts a
	 * track-info fetch for pendingItem.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Context menu group ids
	private static final int RINGTONE_GROUP_ID = 1;
	/**
	 * onCreateItemContextMenu adds each item with one of these group ids and with the track index
	 * as its item id. onContextItemSelected chooses the action by group and reads the track back
	 * from getItemId.
	 */
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int STREAM_GROUP_ID = 14;
	private static final int PLAY_GROUP_ID = 15;
	private static final int PLAY_PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int REWIND_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;

	/**
	 * Static, so it is shared by every instance. When false, the download entries are left out of
	 * the context menu.
	 */
	private static boolean downloadsAllowed = true;

	/**
	 * Static gate consulted by shouldShowAds with the key "none".
	 */
	private static AdGate sessionHelper = new AdGate();

	/**
	 * Set on connect and cleared only in onDestroy. It therefore stays non-null after onStop
	 * unbinds, and every use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Set by audioCacheConnection and nulled in onStop. The sync task, the menus and the adapter
	 * all have to cope with it being null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Passed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int titleResId = -1;

	/**
	 * True when the manager service loads and expands the playlist rather than it being built from
	 * resources. It drives the save in onStop and the reload in onRestart, and it is kept across
	 * recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the playlist and the audio service are ready. It is
	 * consumed by onServiceConnected or refreshAdapter, and onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the most recently started sync task so that onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Compared against a track URI by isDifferentFromLast and saved in instance state under
	 * LastBad7Html.
	 */
	volatile String lastHtml;
	/**
	 * True while the track-info dialog is open. The dialog's OK button or cancel clears it, and it
	 * is saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text shown through showStatusText. It is saved so the title area can be refilled in
	 * onCreate.
	 */
	String statusText;

	/**
	 * Vertical scroll offset of the info dialog. It is saved on rotation, reapplied after the
	 * description is set, and reset to 0 for each new info load.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the info dialog rows. An empty or null value hides that row in onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;

	String trackInfoShoutcast, trackInfoDescription;

	/**
	 * Track whose info is being fetched; non-null means a fetch is in progress. It is parcelled
	 * into instance state so that a recreated activity starts the fetch again.
	 */
	AudioItem pendingItem;

	/**
	 * The running info fetch. The progress dialog's cancel or onDestroy cancels it.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Content view of the info dialog, created in onCreateDialog and read when preparing the
	 * dialog and saving state.
	 */
	private View trackInfoView;
	/**
	 * Screen rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Last selected row reported by onPositionChanged. A -1 report does not overwrite it.
	 */
	private int selection;

	protected Playlist playlist;
	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private int lastSeekPosition = -536870913;

	/**
	 * Takes the manager's results: it adopts a loaded or expanded playlist, rebuilds the list when
	 * loading fails, and stops the refresh spinner when expansion ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// transfer is true only when the audio service is bound and either has no playlist
				// or holds the same playlist as the one shown. For example, if the service is
				// playing another podcast's list, transfer is false and playback is left alone.
				boolean transfer = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSamePlaylist(playlist)));
				// Repeat and shuffle come from the fixed defaults (OFF and SEQUENTIAL) and are put
				// on the new playlist, so values stored in the loaded file are replaced.
				Playlist.RepeatMode oldPlaylistRepeatSetting = getDefaultRepeatMode();
				Playlist.ShuffleMode oldPlaylistShuffleSetting = resolveShuffleMode();

				// The manager hands the playlist over through a static slot. A null value means
				// there is nothing to adopt, and the receiver then changes nothing but the menu.
				Playlist optionalPlaylist = Podcast39672_PlaylistManager.getCurrentPlaylist();
				if (optionalPlaylist != null) {
					playlist = optionalPlaylist;

					playlist.repeatMode = oldPlaylistRepeatSetting;
					playlist.shuffleMode = oldPlaylistShuffleSetting;

					// The playback state is moved over before the adapter refresh, so rows draw
					// with the current index and state copied from the service.
					transferPlaybackState(playlist);

					refreshAdapter();
					// A freshly loaded playlist is written back through the manager. The EXPANDED
					// branch below does not save here.
					savePlaylist();

					if (transfer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so a full expand from the resource arrays is started.
				refreshPlaylist();
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean transfer = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode oldPlaylistRepeatSetting = getDefaultRepeatMode();
				Playlist.ShuffleMode oldPlaylistShuffleSetting = resolveShuffleMode();

				Playlist optionalPlaylist = Podcast39672_PlaylistManager.getCurrentPlaylist();
				if (optionalPlaylist != null) {
					playlist = optionalPlaylist;

					playlist.repeatMode = oldPlaylistRepeatSetting;
					playlist.shuffleMode = oldPlaylistShuffleSetting;

					transferPlaybackState(playlist);

					refreshAdapter();

					if (transfer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// Runs even when no playlist came back, so the spinner stops after every expand
				// broadcast.
				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts get past this test. PLAYLIST_SAVED and other actions end here
			// with nothing done.
			if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusString = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the extra names a status that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					// Only a failed expand stops the spinner; other error statuses are ignored
					// here.
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Reacts to download-cache broadcasts by redrawing rows, restarting the cache sync when a
	 * cache file finishes loading, and showing deletion and error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change can alter any row's badge, so the whole adapter is invalidated
			// rather than one row.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			// DOWNLOADED and ALREADY_IN_CACHE skip this chain and go to the tail below; every
			// other action is tested in turn inside it.
			if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
					String fromUri = intent
							.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
					// The cache service is shared, so the toast appears only when the deleted
					// file's URI belongs to this playlist.
					if (fromUri != null && fromUri.length() > 0 && playlist != null
							&& playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast39672.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
					return;
				}
				if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent
							.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
					// Only the two cache files this activity selects and merges (see
					// audioCacheConnection) start a resync. Loads of other files are ignored.
					if (filename != null
							&& (filename.equals("audio_cache.dat")
									|| filename.equals("Podcast39672_cache.dat"))) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					return;
				}
				// Only ERROR shows its message, and only when it is non-empty. CANCELLED returns
				// without doing anything.
				if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
						&& "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
					String message = intent
							.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						Toast.makeText(Podcast39672.this, message,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			String fromUri = intent
					.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && playlist != null) {
				playlist.indexOfUri(fromUri);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Handles playback broadcasts, but only while the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about some other playlist would otherwise redraw or retime this list with
			// that list's values.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// A state change can move the playing or paused marker to any row, so every row is
			// redrawn.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped when no progress bar is attached, and onStop clears
				// it.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
					return;
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// The error text goes into the track title area and is kept in statusText, so it
				// survives recreation.
				String message = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			}
		}
	}

	/**
	 * Matches each track's cache entry against the files on storage and the player's state off the
	 * UI thread, and returns whether anything changed so the list can be redrawn once.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Copied into a local once, so a later onStop that nulls the field does not affect
			// this pass.
			AudioCacheService audioCacheService = Podcast39672.this.audioCacheService;
			boolean dataChanged = false;

			// With no playlist or no bound cache service there is nothing to compare, and the
			// result is false.
			if (playlist != null && audioCacheService != null) {
				// These storage checks are read once per pass, not once per track.
				boolean canUseExternalStorage = StorageUtils.isExternalStorageAvailable();
				boolean canEditStorage = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					// The real current item is used only when this playlist is the one being
					// played. Otherwise an empty item is compared, so isCurrent marks no track.
					boolean playingThisList = playlist
							.isSamePlaylist(audioService.getPlaylist());
					AudioItem current = playingThisList ? audioService
							.getCurrentItem()
							: AudioItem.empty();
					int numTracks = playlist.size();
					// isCancelled is checked on every track, so onStop's cancel ends a long pass
					// early.
					for (int trackNo = 0; trackNo < numTracks
							&& !isCancelled(); trackNo++) {

						AudioItem audioItem = playlist
								.getItem(trackNo);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						boolean isCurrent = audioItem
								.isSameAs(current);

						if (audioCacheService.isCached(fromUri)) {
							CacheItem item = audioCacheService
									.getItem(fromUri);
							// An entry marked available whose file is gone, or whose storage is
							// unavailable, is marked unavailable.
							if (item.available) {
								if (!(canUseExternalStorage && isCachedFileAvailable(item.fileName))) {
									audioCacheService.setAvailable(fromUri, false);
									dataChanged = true;
								}
							} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
								// A downloaded but unavailable entry is marked available again if
								// its file is back. Otherwise its status is reset to NONE, which
								// lets the context menu offer downloading it again.
								if (canUseExternalStorage && isCachedFileAvailable(item.fileName)) {
									audioCacheService.setAvailable(fromUri, true);
								} else {
									audioCacheService.setStatus(fromUri,
											CacheItem.CacheStatus.NONE);
								}
								dataChanged = true;
							}
							// A queued entry starts downloading only when downloads are allowed
							// and the track is remote and not a live stream.
							CacheItem.CacheStatus status = item.status;
							if (canEditStorage
									&& status == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isRemote()
										&& !audioItem.type.isLiveStream())
									audioCacheService.startDownload(
											audioItem.uri, false);
							} else if ((status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.STREAMING)
									&& (!playingThisList || !isCurrent)) {
								// An entry still marked PLAYING or STREAMING for a track that is
								// no longer current, or on a list that is not playing, is moved to
								// STOPPED.
								audioCacheService.setStatus(
										fromUri,
										CacheItem.CacheStatus.STOPPED);
								dataChanged = true;
							}
						}
						// The current track's status is set from the live player state. If the
						// player is neither playing nor paused, continue leaves the entry
						// unchanged.
						if (playingThisList && isCurrent) {
							CacheItem.CacheStatus what;
							// Example: a playing remote stream sets STREAMING, a playing
							// downloaded file sets PLAYING, and a paused player sets PAUSED.
							if (audioService.isPlaying()) {
								what = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
										: CacheItem.CacheStatus.PLAYING;
							} else if (audioService.isPaused())
								what = CacheItem.CacheStatus.PAUSED;
							else
								continue;
							audioCacheService.setStatus(
									fromUri, what);
							dataChanged = true;
						}
					}
				} else {
					// Without the audio service only file availability is checked, and playback
					// statuses stay as they are.
					int numTracks = playlist.size();
					for (int trackNo = 0; trackNo < numTracks
							&& !isCancelled(); trackNo++) {
						AudioItem audioItem = playlist
								.getItem(trackNo);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						if (audioCacheService.isCached(fromUri)) {
							CacheItem item = audioCacheService.getItem(fromUri);
							if (item.available) {
								if (canUseExternalStorage && isCachedFileAvailable(item.fileName))
									continue;
								audioCacheService.setAvailable(fromUri, false);
							} else {
								// An unavailable entry is looked at only when it is DOWNLOADED,
								// which matches the first branch.
								if (item.status != CacheItem.CacheStatus.DOWNLOADED)
									continue;
								if (canUseExternalStorage && isCachedFileAvailable(item.fileName)) {
									audioCacheService.setAvailable(
											fromUri, true);
								} else {
									audioCacheService.setStatus(
											fromUri,
											CacheItem.CacheStatus.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			}
			// The boolean is autoboxed here and cast back to Boolean in onPostExecute.
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean thereWereChanges = (Boolean) result;
			// A cancelled pass leaves the list alone even when it found changes.
			if (!isCancelled() && thereWereChanges && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Connection for the playback service. It receives the service object, adopts or hands over
	 * the playlist, and then runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder localService) {

			// The service object is taken from the binder's reference and may be null, which the
			// checks below allow for.
			ServiceBinder binder = (ServiceBinder) localService;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist and it is the same list, this
				// activity adopts the service's instance so rows show its current index. If the
				// service holds a different list, that list keeps playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(isCacheTracking());
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// An empty or missing service playlist is replaced by this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheTracking());
				}

				// Synced again now that the playback state can be compared.
				startCacheSync();

				// The AutoPlayTrack intent extra takes priority over autoPlayPending. Both are
				// cleared after one use, so a reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * Connection for the download cache service. It selects and merges the cache files, attaches
	 * the service to the adapter, and starts a sync.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder localService) {

			ServiceBinder binder = (ServiceBinder) localService;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;

			// The shared cache is selected, then this podcast's own cache file is merged into it.
			// A LOADED broadcast for either file restarts the sync in AudioCacheServiceReceiver.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast39672_cache.dat");

			// The player is marked active only when it is playing this activity's playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// The adapter may not exist yet. In that case refreshAdapter attaches the cache when
			// it creates or updates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			// The adapter is detached so rows stop reading from a service that has gone away.
			cacheStatusListener = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}

	};
	/**
	 * The pending request code and track index carry a sound request across the permission dialogs
	 * and the settings screen; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set when the spinner was requested before the menu item existed. onCreateOptionsMenu applies
	 * it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh item in the options menu; only expandable playlists turn it on.
	 */
	private boolean needsRefreshAction;
	/**
	 * Set when the system asks to retain instance data, and cleared in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Stops onStart from binding the cache service a second time before the first connection
	 * callback arrives.
	 */
	private boolean audioCacheBindRequested;

	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * One Toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;

	private int lastPlayPosition = -536870913;

	/**
	 * True between the audio connection callback and unbinding in onStop or a disconnect.
	 */
	private boolean audioBound = false;

	private TextView currentTimeView;

	/**
	 * Set when a bind is requested and reset in onStop, so onStart and playTrackAt do not both
	 * start a bind.
	 */
	private boolean audioStartRequested = false;
	/**
	 * These three flags gate the ringtone, notification and alarm actions in
	 * onContextItemSelected, and each starts false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private TextView trackTitleView;

	private MenuItem refreshMenuItem;

	private boolean audioCacheBound;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheStatusListener;

	private SeekBar progressBar;

	/**
	 * shareEnabled gates the context-menu share entry, and shareMenuEnabled gates the toolbar
	 * share action.
	 */
	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Holds the visibility that the next blink tick will apply.
	 */
	private boolean timeVisible = false;

	/**
	 * Created while the activity is being constructed on the main thread, so callbacks from the
	 * info tasks that are posted here run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On each tick the runnable applies the stored visibility and then flips it. Starting from
	 * false, the first tick hides the clock, the second shows it, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView == null)
				return;

			if (timeVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			timeVisible = !timeVisible;

		}
	});

	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means no autoplay.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Updates the bar and clock from the service's position, then posts itself again after 1000 ms
	 * only while playing, so it stops on its own once paused or stopped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService == null)
				return;

			if (progressBar != null) {

				int position = audioService.getPosition();

				// A position of -1 still goes to the bar, but the clock shows "0:00" instead of a
				// formatted time.
				if (position != -1) {
					progressBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					progressBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					progressBar.postDelayed(progressUpdater, 1000L);
				return;
			}
		}
	};

	/**
	 * Builds the list view, restores the dialog and refresh state, then either asks the manager to
	 * load an expandable playlist or builds a fixed one from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver in onStart registers with this local manager.
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);

		setActivityTitle(R.string.Podcast39672_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Also true while a track info request was in progress
		boolean savedFreshlyCompleted;
		// On recreation the info-dialog texts, status text and refresh flags come back from the
		// saved bundle under the same keys onSaveInstanceState writes.
		if (savedInstanceState != null) {
			savedFreshlyCompleted = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedFreshlyCompleted;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled pending item means a fetch was running before recreation. It also sets
			// the flag, so the playlist load below passes 0 rather than one day.
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				savedFreshlyCompleted = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown again in the title area right away.
			if (statusText != null)
				showStatusText(statusText);
			refreshAnimating = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			savedFreshlyCompleted = false;
		}

		Intent restartIntent = getIntent();
		if (restartIntent != null) {
			// -1 means no autoplay. The value is used by onServiceConnected or refreshAdapter,
			// whichever has both the service and the playlist first.
			autoPlayTrack = restartIntent.getIntExtra("AutoPlayTrack", -1);
			restartIntent.getBooleanExtra(
					"fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from it and arrives later
		// as a broadcast, while a fixed one is built here synchronously.
		if (!Podcast39672_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39672_track_types, R.array.Podcast39672_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;

				// The max age is one day normally. It is 0 when the info dialog was showing or a
				// fetch was pending before recreation.
				loadPlaylist(!showingTrackInfo && !savedFreshlyCompleted ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {
				// The fixed playlist is built from four resource arrays of files, titles,
				// descriptions and track types, read together.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.path = "Podcast39672/podcast_playlist_407387_214224_39672";
				Playlist.PlaylistExpander expanded = builder.fromResources(this,
						R.array.Podcast39672_track_files,
						R.array.Podcast39672_track_titles,
						R.array.Podcast39672_track_descriptions, R.array.Podcast39672_track_types);
				expanded.source = Playlist.PlaylistSource.MANUAL;
				expanded.shuffleMode = resolveShuffleMode();
				expanded.repeatMode = Playlist.RepeatMode.OFF;
				expanded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672_Episode";
				playlist = expanded.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy. A fresh start works out whether the list is expandable,
			// while a recreation keeps the restored value, and the spinner is shown only during an
			// expand.
			if (savedInstanceState == null) {
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast39672_track_types, R.array.Podcast39672_track_files);
			}
			if (Podcast39672_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// getDefaultDisplay can return null, in which case displayRotation keeps -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
	 * the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.action.SAVE",
				null, this,
				Podcast39672_PlaylistManager.class);
		saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39672_playlist.json");
		Podcast39672_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes everything onCreate reads back. The dialog's scroll offset is read from the live view
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeping a pending item lets the recreated activity start the same info fetch again.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * For the info dialog, copies the saved texts into its rows. For the progress dialog, picks
	 * and starts the right info task for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		switch (id) {
		case CALLBACK_DIALOG:
			// Each of the five rows (heading, divider and text) is shown only when its string is
			// non-empty, and otherwise set to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				// A null or empty title shows the "no title" string instead.
				TextView tv = ((TextView) trackInfoView.findViewById(R.id.title_text));
				if (tv != null)
					tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
							getString(R.string.track_has_no_title) :
								trackInfoTitle);

				View currentActor = trackInfoView.findViewById(R.id.artist_heading);
				View currentLine = trackInfoView.findViewById(R.id.artist_line);
				TextView currentText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				boolean hasTrack = trackInfoArtist != null
						&& trackInfoArtist.length() > 0;
				if (hasTrack) {
					if (currentActor != null)
						currentActor.setVisibility(View.VISIBLE);
					if (currentLine != null)
						currentLine.setVisibility(View.VISIBLE);
					if (currentText != null) {
						currentText.setText(trackInfoArtist);
						currentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (currentActor != null)
						currentActor.setVisibility(View.GONE);
					if (currentLine != null)
						currentLine.setVisibility(View.GONE);
					if (currentText != null)
						currentText.setVisibility(View.GONE);
				}

				currentActor = trackInfoView.findViewById(R.id.album_heading);
				currentLine = trackInfoView.findViewById(R.id.album_line);
				currentText = (TextView) trackInfoView.findViewById(R.id.album_text);
				hasTrack = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				if (hasTrack) {
					if (currentActor != null)
						currentActor.setVisibility(View.VISIBLE);
					if (currentLine != null)
						currentLine.setVisibility(View.VISIBLE);
					if (currentText != null) {
						currentText.setText(trackInfoAlbum);
						currentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (currentActor != null)
						currentActor.setVisibility(View.GONE);
					if (currentLine != null)
						currentLine.setVisibility(View.GONE);
					if (currentText != null)
						currentText.setVisibility(View.GONE);
				}

				currentActor = trackInfoView.findViewById(R.id.year_heading);
				currentLine = trackInfoView.findViewById(R.id.year_line);
				currentText = (TextView) trackInfoView.findViewById(R.id.year_text);
				hasTrack = trackInfoYear != null && trackInfoYear.length() > 0;
				if (hasTrack) {
					if (currentActor != null)
						currentActor.setVisibility(View.VISIBLE);
					if (currentLine != null)
						currentLine.setVisibility(View.VISIBLE);
					if (currentText != null) {
						currentText.setText(trackInfoYear);
						currentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (currentActor != null)
						currentActor.setVisibility(View.GONE);
					if (currentLine != null)
						currentLine.setVisibility(View.GONE);
					if (currentText != null)
						currentText.setVisibility(View.GONE);
				}

				currentActor = trackInfoView.findViewById(R.id.shoutcast_heading);
				currentLine = trackInfoView.findViewById(R.id.shoutcast_line);
				currentText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				hasTrack = trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0;
				if (hasTrack) {
					if (currentActor != null)
						currentActor.setVisibility(View.VISIBLE);
					if (currentLine != null)
						currentLine.setVisibility(View.VISIBLE);
					if (currentText != null) {
						currentText.setText(trackInfoShoutcast);
						currentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (currentActor != null)
						currentActor.setVisibility(View.GONE);
					if (currentLine != null)
						currentLine.setVisibility(View.GONE);
					if (currentText != null)
						currentText.setVisibility(View.GONE);
				}

				currentActor = trackInfoView
						.findViewById(R.id.description_heading);
				currentLine = trackInfoView.findViewById(R.id.description_line);
				currentText = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				hasTrack = trackInfoDescription != null
						&& trackInfoDescription.length() > 0;
				if (hasTrack) {
					if (currentActor != null)
						currentActor.setVisibility(View.VISIBLE);
					if (currentLine != null)
						currentLine.setVisibility(View.VISIBLE);
					if (currentText != null) {
						currentText
								.setText(trackInfoDescription);
						currentText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text is laid
						// out; scrolling earlier could stop short of trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (currentActor != null)
						currentActor.setVisibility(View.GONE);
					if (currentLine != null)
						currentLine.setVisibility(View.GONE);
					if (currentText != null)
						currentText.setVisibility(View.GONE);
				}
			}
			break;
		// This runs on every showDialog of the progress dialog, so each display starts a fresh
		// fetch.
		case GETTING_TRACK_INFO_DIALOG:
			final AudioItem track = pendingItem;
			if (track != null) {
				// For a live stream, stream stats are fetched only when isDifferentFromLast
				// reports a URI unlike lastHtml. Otherwise the info dialog opens with empty info.
				if (track.type.isLiveStream()) {
					if (isDifferentFromLast(track.uri)) {
						pendingItem = track;
						TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								startTrackInfoLoad(track, info);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
						pendingTask = streamTask;
						streamTask.execute(track.uri);
						return;
					}
					startTrackInfoLoad(track, TrackInfo2.empty());
					return;
				}
				pendingItem = track;
				TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 info) {
						startTrackInfoLoad(track, info);
					}
				};
				// Asset tracks are opened through the asset manager, with the playlist folder put
				// in front when it is non-empty. For example, folder "f" and URI "a.mp3" give
				// "f/a.mp3".
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
					pendingTask = assetTask;
					try {
						String fileName = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									startTrackInfoLoad(track, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				// Every other track type is fetched by URI through the remote info task.
				RemoteInfoTask fileTask = new RemoteInfoTask(fileCallback);
				pendingTask = fileTask;
				fileTask.execute(track.uri);
				return;
			}
			// With no pending item, the progress dialog is removed in a later message rather than
			// while it is still being prepared.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dialogs are created once and cached by the framework. removeDialog discards them, so the
	 * next showDialog goes through onCreateDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CALLBACK_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// rows and scroll view.
			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog,
										int whichButton) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
					.create();
			break;

		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog interrupts the running task and
							// removes the dialog. Without a pending task, the cancel only
							// dismisses it.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	 * Builds the PLAY command for the audio service with the track index, player type 2, playlist
	 * id, manager action prefix and an optional title. It also adds a PendingIntent that starts
	 * the manager's load of the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39672_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

		Intent loadIntent = Podcast39672_PlaylistManager.createLoadIntent(context, "Podcast39672_playlist.json");

		// RequestCodes.next gives each PendingIntent its own request code. With flags 0, a
		// PendingIntent equal in intent and code would otherwise be reused with its old extras.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(),
						loadIntent,
						0));
		return intent;
	}

	/**
	 * The caller supplies the request code, so the PendingIntent returned for download-and-play
	 * does not collide with the load intent created inside.
	 */
	static PendingIntent buildPlaybackPendingIntent(Context context,
			Playlist playlist, int trackNo, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, trackNo, title), 0);
	}

	/**
	 * Produces the share text "listening to" plus a description. For title "T", album "A", no
	 * artist and a date, the name is "T (A, <formatted date>) " followed by the URI. Without a
	 * title the name is just the URI, and with a null track it is empty.
	 */
	private String describeTrack(AudioItem track) {
		String name = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null
						&& year.length() > 0;
				// The date is parsed with DateParser and shown abbreviated. The parts inside the
				// brackets are joined in the order album, artist, date.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
					} else {
						title += DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The title is non-empty on this path, so a single space always separates it from
				// the URI.
				name = (title.length() > 0 ? title + " " : title) + track.uri;
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
					name = track.uri;
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * Can be called from a task callback. The pending state is cleared at once, while the dialog
	 * work is posted to the UI handler.
	 */
	void startTrackInfoLoad(final AudioItem theFile, final TrackInfo2 details) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The order matters here: the progress dialog is removed, the fields are
					// filled, the scroll is reset to the top, and only then is the info dialog
					// shown, so onPrepareDialog reads the new values.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					applyTrackInfo(theFile, details);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(CALLBACK_DIALOG);

					isDifferentFromLast(theFile.uri);
				}
			});
		}
	}

	/**
	 * With stream stats, the song title goes two lines under the item title, and the stats (online
	 * status, listeners, peak, maximum, bitrate) fill the stream row. Artist, album and year are
	 * always blanked, so those rows are hidden.
	 */
	private void applyTrackInfo(AudioItem theFile, TrackInfo2 details) {
		String description;
		// The check against TrackInfo2.empty() compares identity, so only that exact instance
		// counts as having no stats.
		if (details != null && details != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = details.getSongTitle().length() > 0
					? theFile.title + newline + newline + details.getSongTitle()
					: theFile.title;
			description = getString(details.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners,
							details.currentListeners, details.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners,
							details.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners,
							details.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate,
							details.bitrate);
		} else {
			trackInfoTitle = theFile.title;
			description = "";
		}

		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = theFile.description;
	}

	/**
	 * Returns false for an unbound service or a null or empty name. Otherwise the result depends
	 * on whether the file exists at the path the service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	// Keeps the audio service's current track when it switches to the reloaded playlist
	private void transferPlaybackState(Playlist newPlaylist) {
		// If the service's list is the same playlist but does not match, the current track is
		// found again in the new list. The old index is tried first, then the current item, then
		// its URI. Example: current item X at old index 3 but at 5 in the new list gives 5.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// If the service is playing a different playlist, it is left untouched and
						// keeps that playlist.
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new list's own current
					// index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, so context
				// menus built from playlist.playbackState stay correct.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The view is looked up lazily and then cached, so broadcasts arriving before the layout has
	 * the view are simply skipped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Each call starts a new task. The field keeps only the newest one, and that is the one onStop
	 * cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	/**
	 * The result is passed to setActive when the service adopts or hands over this playlist.
	 */
	private static boolean isCacheTracking() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * A null URI counts as not different.
	 */
	private boolean isDifferentFromLast(String newText) {
		return newText != null && !newText.equals(lastHtml);
	}

	/**
	 * The text is kept in statusText even when the title view is missing, so it can be restored
	 * later.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE with
	 * a synchronous commit. A null or empty popup text shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String popupText) {
		if (audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (popupText != null && popupText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(
						this,
						"", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(popupText);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order that storage is mounted, that a playlist exists, that the index is valid,
	 * that the track is not a live stream, and, for ringtones only, that the device has telephony.
	 * It then hands the item, folder and type to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackNo, int ringtoneTypeFlags) {
		if (isStorageMounted()) {
			Playlist controller = playlist;
			if (controller != null) {
				AudioItem track = controller.isValidIndex(trackNo) ? controller.getItem(trackNo) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneTypeFlags)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneTypeFlags == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent startService = new Intent(this, SetRingtoneService.class);
						startService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
						startService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", controller.folder);
						startService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeFlags);
						startService(startService);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneTypeFlags)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist index is set first, so the service adopts a list already positioned on this
	 * track. Nothing plays until both the adapter item and the service exist.
	 */
	private void playTrackAt(int trackNo) {
		if (playlist != null)
			playlist.setCurrentIndex(trackNo);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioSource = adapter != null ? (AudioItem) adapter.getItem(trackNo) : null;
		if (audioSource != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackNo);

			// A saved cache position of 0 or more is sent as SEEK_TO, so playback resumes where
			// the track was left. A negative value starts from the beginning.
			if (audioCacheService != null) {
				int lastPosition = audioCacheService.getProgress(audioSource.uri);
				if (lastPosition >= 0)
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", lastPosition);
			}
			startService(startIntent);
			// Dropped so the next status text looks the title view up again.
			trackTitleView = null;
			// audioService survives onStop, so it can be non-null while unbound. In that case the
			// service is bound again here.
			if (!audioBound) {
				audioStartRequested = true;
				bindService(startIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used by this activity are mapped; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resource;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resource);
	}

	/**
	 * Returns the sequential mode applied to every playlist this activity builds or adopts.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Puts a builder-made playlist with this podcast's path and modes into the manager's slot. It
	 * then starts EXPAND with the resource ids and file name and asks for a save afterwards. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast39672_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Podcast39672/podcast_playlist_407387_214224_39672";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672_Episode";
		Podcast39672_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent
				.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
						R.array.Podcast39672_track_files);
		expandIntent
				.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Podcast39672_track_titles);
		expandIntent
				.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast39672_track_descriptions);
		expandIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast39672_track_types);
		expandIntent
				.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
						"Podcast39672_playlist.json");
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshAction();
	}

	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		// The first call creates the adapter, possibly with a null cache service; later calls swap
		// in the playlist and attach the cache once it is bound.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast39672));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

		// The list goes back to the row saved in preferences before any autoplay.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Autoplay never interrupts playback of another list, only a stopped player or one
			// paused on a different list. Example: track 2 requested while paused on this same
			// list plays nothing, but autoPlayTrack is still cleared.
			if (autoPlayTrack >= 0) {
				boolean currentTrackNowPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentTrackNowPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing pending, the method returns before the flag reset below, which is
				// not needed then.
				if (!autoPlayPending)
					return;
				boolean currentTrackNowPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentTrackNowPlaying)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The manager receives the file name and max age, and reports back through PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.action.LOAD",
				null, this,
				Podcast39672_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39672_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * One listener serves both buttons and tells them apart by which; back or outside taps go to
	 * the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Records the request, then either shows the rationale dialog, asks the system (answered in
	 * onRequestPermissionsResult under the same code), or, when already granted, acts at once and
	 * clears the pending values.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestCode, which is the code passed in
							// above.
							ActivityCompat.requestPermissions(Podcast39672.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							return;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Only the three sound codes do anything; any other code just clears the pending values.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After the user agrees, opens the system write-settings screen for this package.
	 * onActivityResult continues with the storage permission only if writing settings is now
	 * allowed.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackNo) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackNo;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					return;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The pending track index stored before the request chooses the track, and the pending values
	 * are cleared after any result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the settings screen retries the sound request only when both pending values
	 * survived. Otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Also clears refreshAnimating, so a later menu creation does not restart the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * If the menu is not built yet, the request is remembered, and onCreateOptionsMenu expands the
	 * item when it arrives.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else
			refreshAnimating = true;
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the result is true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * PHONE_TYPE_NONE means there is no voice radio, as on Wi-Fi-only tablets. A missing telephony
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected final boolean shouldShowAds() {
		return sessionHelper.isAllowed(this, "none");
	}

	/**
	 * The item id carries the track index, and -1 goes to super. Returns true for every group
	 * handled here, even when its checks stop the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNo = item.getItemId();
		if (trackNo != -1) {
			int groupId = item.getGroupId();
			// Setting pendingItem before showDialog is required, because preparing the progress
			// dialog starts the fetch for that item.
			if (groupId == TRACK_INFO_GROUP_ID) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackNo);
					if (track != null) {
						pendingItem = track;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}
			// Only play-type actions set played, which logs one analytics event after the switch.
			boolean played = false;
			switch (groupId) {
			case RINGTONE_GROUP_ID:
				// If write-settings is already allowed, the flow goes straight to the storage
				// permission; otherwise the settings screen comes first.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						requestSoundPermission(REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE, trackNo);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE, trackNo);
				}
				break;
			case NOTIFICATION_GROUP_ID:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestSoundPermission(REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND, trackNo);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_TO_SET_NOTIFICATION_SOUND, trackNo);
				}
				break;
			case ALARM_GROUP_ID:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestSoundPermission(REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND, trackNo);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_TO_SET_ALARM_SOUND, trackNo);
				}
				break;
			case SHARE_GROUP_ID:
				if (shareEnabled) {
					Intent chooser = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackNo);
						if (track != null) {
							// Share text comes from describeTrack. Toasts cover a missing track or
							// playlist, and no chooser starts in those cases.
							String content = describeTrack(track);
							if (content.length() == 0)
								content = getString(
										R.string.listening_to,
										AppUtils.getAppName(
												this, titleResId));
							chooser = new Intent(
									Intent.ACTION_SEND);
							chooser.setType("text/plain");
							chooser.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (chooser != null)
						startActivity(chooser);
				}
				break;
			// Applies only to remote tracks that are not live streams. A playback PendingIntent
			// goes with the download so playback starts once the download finishes.
			case DOWNLOAD_AND_PLAY_GROUP_ID:
				if (playlist != null) {
					AudioItem audioSource = playlist.getItem(trackNo);
					if (audioSource != null && audioSource.isRemote() && !audioSource.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = buildPlaybackPendingIntent(this, playlist, trackNo, audioSource.title, requestCode);
						if (playIntent != null) {
							// With the cache service bound, the call is made directly. Otherwise
							// the same request is sent as a DOWNLOAD intent carrying the autoplay
							// extras.
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithAutoplay(audioSource.uri, false, true, playIntent);
							} else {
								Intent startService = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								startService.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										audioSource.uri);
								startService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								startService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
								startService(startService);
							}
							played = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					AudioItem audioSource = playlist.getItem(trackNo);
					if (audioSource != null && audioSource.isRemote() && !audioSource.type.isLiveStream()) {
						// An unbound cache service is reached by an intent with autoplay off; a
						// bound one is called directly.
						if (audioCacheService == null) {
							Intent startService = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startService.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									audioSource.uri);
							startService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(startService);
						} else {
							audioCacheService.startDownload(
									audioSource.uri, false);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_GROUP_ID:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(trackNo);
					if (track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				break;
			// Stream and play take the same path; the service chooses the source for the URI.
			case STREAM_GROUP_ID:
			case PLAY_GROUP_ID:
				playTrackAt(trackNo);
				played = true;
				break;
			case PLAY_PAUSE_GROUP_ID:
				// Pause and stop act only on the current track of the list the service is playing,
				// matching when the context menu offers them.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			case STOP_GROUP_ID:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			// On the current track of the playing list, the player seeks to 0 and the saved
			// progress is reset. For any other track only the saved progress is reset, which needs
			// the cache service.
			case REWIND_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean onCorrectTrack = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(trackNo), 0);
						}
						onCorrectTrack = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(trackNo), 0);
						onCorrectTrack = true;
					}

					// Rows are redrawn only when something was reset.
					if (onCorrectTrack) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletion goes straight to the cache service when bound, or as a DELETE intent when
			// not.
			case DELETE_GROUP_ID:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackNo);
					if (track != null) {
						if (audioCacheService == null) {
							Intent startService = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startService.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									track.uri);
							startService(startService);
						} else {
							audioCacheService.deleteItem(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			if (played) {
				Analytics.logEvent("Podcast", "Play", "Podcast39672");
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The share action is pinned with its icon when enabled. The refresh item is kept only for
	 * expandable playlists, and a spinner requested earlier is started on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu,
				menu);
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * "Go to current track" is visible only while the service plays this list and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playingThisList && currentTrack != -1) {
					visible = true;
				}
			}
			gotoCurrent.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// The playlist is put in the manager's slot before the episode screen starts, and
		// CLEAR_TOP reuses an existing one.
		case R.id.goto_current_track:
			boolean found = false;
			if (playlist != null && audioService != null) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackNo = playlist.getCurrentIndex();
				if (playingThisList && trackNo != -1) {
					Intent goToIntent = new Intent(this,
							Podcast39672_Episode.class);
					goToIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					goToIntent.putExtra("TRACK_INDEX", trackNo);
					Podcast39672_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(goToIntent);
					found = true;
				}
			}
			if (!found) {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// The scroll is saved first, so refreshAdapter returns to the same row after the expand.
		case R.id.refresh:
			saveScrollPosition();
			refreshPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast39672");
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		// When the service is active, the share text is its now-playing text (unless that is the
		// "no track" string) followed by the current URI. Otherwise describeTrack of the current
		// item is used, and failing both, the app name.
		case R.id.share:
			String content = "";
			if (audioService != null && audioService.isActive()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(
						getString(R.string.no_track)))
					content = getString(R.string.listening_to,
							trackName);
				AudioItem track = audioService.getCurrentItem();
				if (track != null) {
					if (content.length() > 0)
						content += " ";
					content += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				content = describeTrack(playlist.getCurrentItem());
			}
			if (content.length() == 0)
				content = getString(R.string.listening_to,
						AppUtils.getAppName(this, titleResId));
			Intent chooser = new Intent(Intent.ACTION_SEND);
			chooser.setType("text/plain");
			chooser.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(chooser);
			break;
		case R.id.shuffle_mode_off: {
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			handled = false;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			break;
		default:
			handled = false;
		}
		// super is called only for items not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored. The episode
	 * screen opens through the interstitial launcher.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		Intent intent = new Intent(this, Podcast39672_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast39672_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void onPositionChanged(int newSelection, int extra) {
		if (newSelection != -1) {
			selection = newSelection;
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
		return getString(R.string.Podcast39672_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * menuInfo is the track index. Without a bound cache service only the share entry can appear.
	 * Remote tracks with no local copy get download, stream and transport entries; other tracks
	 * get play, transport and delete entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int menuInfo) {
		if (playlist != null && playlist.isValidIndex(menuInfo)) {
			AudioItem track = playlist.getItem(menuInfo);
			if (track != null)
				menu.setHeaderTitle(track.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null) {
				if (track != null && track.isRemote() && !track.isLocalFile() && !audioCacheService.hasLocalFile(track.uri)) {
					if (downloadsAllowed) {
						CacheItem.CacheStatus status;
						// Download entries are left out while the track is queued, downloading,
						// downloaded or playing. Download-and-play is also left out while
						// streaming.
						if (audioCacheService != null
								&& (status = audioCacheService.getStatus(track.uri)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING) {
							if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(DOWNLOAD_AND_PLAY_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_download_and_play);
							menu.add(DOWNLOAD_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only during an active download.
					if (audioCacheService != null
							&& audioCacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(CANCEL_DOWNLOAD_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus;
					if (audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(track.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING) {
						menu.add(STREAM_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_stream);
					}

					// current means this list is the one playing and this row is its current
					// index.
					boolean current = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuInfo);
					// Pause appears only while playing. Stop and rewind appear while playing or
					// paused, rewind only past position 0. A track that is not current gets rewind
					// when it has saved progress.
					if (current && audioService.isPlaying())
						menu.add(PLAY_PAUSE_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_pause);
					if (current && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(REWIND_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(track.uri) > 0) {
						menu.add(REWIND_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean current = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuInfo);
					// The state comes from the playlist, which transferPlaybackState copies from
					// the service, rather than from the service itself.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!current || playbackState != AudioService.PlaybackState.Playing)
						menu.add(PLAY_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_play);

					if (current) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing)
							menu.add(PLAY_PAUSE_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_pause);
						if (playbackState != AudioService.PlaybackState.Stopped)
							menu.add(STOP_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(REWIND_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(track.uri) > 0) {
						menu.add(REWIND_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache holds a local file for this track.
					if (track != null && audioCacheService.hasLocalFile(track.uri))
						menu.add(DELETE_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_delete);
				}
			}

			if (shareEnabled)
				menu.add(SHARE_GROUP_ID, menuInfo, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Binds the audio service once until connected or stopped, starts and binds the cache service,
	 * or reselects and merges the caches if already bound, and registers the four receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayMode(this);
		if (!audioBound && !audioStartRequested) {
			audioStartRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started before binding, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises its priority while bound.
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast39672_cache.dat");
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so there is never a double registration.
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
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39672.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Tears down in an order that matters: save, cancel the sync task, unbind audio, detach the
	 * adapter's cache, request a cache save while the service reference still exists, unbind the
	 * cache, then unregister the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast39672_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioStartRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);

		// Called before audioCacheService is nulled just below, so the save request gets the bound
		// instance.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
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
		// Cleared views make broadcasts after a restart look the views up again or skip them.
		trackTitleView = null;
		progressBar = null;
		hideRefreshAction();
	}

	/**
	 * For expandable lists, an EXPANDED status from the manager triggers a new expand, and SAVED
	 * reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast39672_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The list position is saved on every pause, so it survives both restarts and refreshes.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();

		retainedInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any info fetch still running. audioService is nulled only here, which is why it can
	 * outlive onStop.
	 */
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Defaults to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences currentState = getPreferences(Context.MODE_PRIVATE);
		if (currentState != null) {
			int index = currentState.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (for example an empty
	 * list). It also saves the playback state name and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
				index = 0;
			SharedPreferences currentState = getPreferences(Context.MODE_PRIVATE);
			if (currentState != null) {
				SharedPreferences.Editor editor = currentState.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount fails.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Play starts the playlist's current index, or 0 without a playlist. Previous and next go
	 * through the service when it plays this list; otherwise they only move the list's own index
	 * and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(startIntent);

					Analytics.logEvent("Podcast", "Play", "Podcast39672");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
				// toast for each. Without a playlist it starts from OFF.
				Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
							R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
							R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(
							R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
}
