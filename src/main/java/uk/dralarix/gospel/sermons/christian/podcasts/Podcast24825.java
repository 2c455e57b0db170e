/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, an audio playback service and an audio cache service. The playlist is either
 * built at once from bundled resource arrays or produced by a separate playlist manager service
 * that loads, expands and saves it, and that service reports back through local broadcasts. The
 * receivers here turn those broadcasts, and the ones from the two services, into adapter
 * refreshes, seek bar moves and toasts. onStart binds both services and registers four receivers,
 * and onStop saves state, cancels the cache check task and undoes the binding and registration, so
 * the service fields may be null at many points. A background task reconciles cache entries with
 * the files on storage and with the service's current track, and a per-episode context menu maps
 * menu group ids to play, pause, stop, rewind, download, cancel, delete, share and set-as-sound
 * actions.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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

/**
 * Implements the row click, context menu and adapter callback interfaces so the PlaylistAdapter
 * can call back into this activity; refreshAdapter passes this instance to the adapter's
 * constructor three times for those roles.
 */
public class Podcast24825 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();
	/**
	 * Static flag read only in onCreateItemContextMenu, where it decides whether the download and
	 * download-and-play entries may be offered at all.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Ids for the managed dialogs: showDialog with either id leads to onCreateDialog once and to
	 * onPrepareDialog on every show.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * Kept as a field, not only in the view, so onSaveInstanceState can store it and onCreate can
	 * put it back after recreation.
	 */
	private String statusText;
	/**
	 * Passed to AppUtils.getAppName as the fallback title when a share message would otherwise be
	 * empty.
	 */
	int defaultTitleId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the refresh
	 * action is removed; showRefreshSpinner falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu starts the
	 * spinner and stopRefreshSpinner clears the flag so a later menu rebuild does not restart it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only when the playlist is expandable; onCreateOptionsMenu removes the refresh item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Always reset to false in onCreate; the service connection and refreshAdapter read it and
	 * clear it after one attempt.
	 */
	private boolean autoPlayFirst;

	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Assigned only in onServiceConnected and set to null in onDestroy; onServiceDisconnected
	 * leaves the reference in place, so code using it checks for null rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private int themeColor;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Recorded from the default display in onCreate; -1 means no display was available.
	 */
	private int displayRotation = -1;

	/**
	 * Request code of the pending set-as-sound permission flow (1 ringtone, 2 notification, 3
	 * alarm) paired with permissionItem, the track index; -1 in both means nothing is pending.
	 */
	private int permissionRequest = -1;
	private int permissionItem = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart, so this initial value only holds before
	 * the first start.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode so repeated presses of the repeat button replace the shown
	 * text instead of queuing several toasts.
	 */
	private Toast toast = null;
	private int savedFlagsA = -536870913;
	private int savedFlagsB = -536870913;
	private Playlist playlist;
	private CacheSnapshot cacheInfo;
	/**
	 * serviceBound turns true on connection, while serviceBindRequested turns true as soon as
	 * bindService is called; onStart checks both so a bind still in flight is not requested twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These three flags gate context menu groups 1 to 3; while they are false those groups do
	 * nothing even if selected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the Share context entry and its handler; shareVisible decides whether the
	 * Share action stays in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Toggled by the blinker runnable on each run to alternate the current time view between shown
	 * and hidden.
	 */
	private boolean blinkState = false;
	/**
	 * Created when the activity is constructed, so its posts run on the main thread;
	 * showTrackInfoAsync relies on that to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no automatic
	 * play was asked for.
	 */
	private int autoPlayIndex = -1;

	/**
	 * On connection the binder yields the service instance, and the playlist is reconciled with
	 * it: an empty service takes ours, a service already holding the same playlist gives us its
	 * instance, and a service holding a different non-empty playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// The same player type value that every play intent built here sends as its
					// PLAYER_TYPE extra.
					audioService.playerType = 2;

					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(oldPlaylist)) {
					// Adopting the service's own Playlist object means the current index and
					// playback state read here are the ones the service advances, and the adapter
					// is switched to that object so the rows follow it.
					playlist = oldPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

				// The cache check is rerun now because its second pass needs the audio service to
				// mark which item is playing, streaming or paused.
				cacheTask = new CacheStatusTask();

				if (cacheTask != null) {
					cacheTask.execute();
				}

				// A requested autoplay waits for this connection because playTrack needs
				// audioService; an explicit index wins over autoPlayFirst, and both are cleared so
				// the play happens once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilding the menu lets onPrepareOptionsMenu show "go to current track" now that
			// the service's playlist can be compared.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private boolean cacheStarted;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file first and then merges this podcast's own cache file
			// into it; onStart repeats the same pair when the service is already bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24825_cache.dat");

			// Reactivates the service when it already plays this playlist, so cached file
			// availability is picked up for the running track.
			if (audioService != null && playlist != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(oldPlaylist))
					audioService.setActive(true);
			}

			// The adapter may already exist with no cache, since onCreate can build it before any
			// connection, so the cache is attached here.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);

			cacheTask = new CacheStatusTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clearing the snapshot and detaching the adapter's cache keeps rows from reading a
			// service that is gone.
			cacheInfo = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot) null);
		}
	};

	/**
	 * Reconciles the cache service's records with storage and with the player on a background
	 * thread and returns whether anything was changed, so onPostExecute redraws the list only when
	 * needed. It reads the outer activity's playlist and audioService fields directly, which the
	 * main thread may change while it runs.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		public CacheStatusTask() {
			super();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Copied into a local once, so onStop setting the field to null mid-run does not
			// change the service this pass uses.
			AudioCacheService cacheService = Podcast24825.this.cacheService;
			boolean changed = false;

			if (playlist != null && cacheService != null) {
				// Both checks are made once per pass, not per item.
				final boolean storageMounted = StorageUtils.isExternalStorageAvailable();
				final boolean downloadComplete = StorageUtils.isDownloadAllowed();

				// With the audio service known, a pass also syncs live playback statuses; without
				// it, only file validity is reconciled.
				if (audioService != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays a different playlist the comparison target is
					// AudioItem.empty(), and playingPlaylist is false anyway, so no item here gets
					// a live status.
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int size = playlist.size();
					// isCancelled is checked on each iteration so the cancel(true) from onStop
					// ends the loop early instead of letting it run through the whole list.
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);

						if (item == null)
							continue;

						String itemUri = item.uri;
						boolean playingCurrent = item.isSameAs(currentItem);

						if (cacheService.isCached(itemUri)) {
							CacheItem cacheItem = cacheService.getItem(itemUri);

							// An entry marked available whose file is gone, or whose storage is
							// unmounted, is marked unavailable; a DOWNLOADED entry that is not
							// available becomes available again if its file exists, and otherwise
							// is reset to NONE.
							if (cacheItem.available) {
								boolean invalid = !storageMounted || !isCachedFileValid(cacheItem.fileName);
								if (invalid) {
									cacheService.setAvailable(itemUri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean valid = storageMounted && isCachedFileValid(cacheItem.fileName);

								if (valid) {
									cacheService.setAvailable(itemUri, true);
								} else {
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheStatus cacheStatus = cacheItem.status;

							// Queued entries are started only when downloads are allowed, and only
							// for remote items that are not live streams; an entry left PLAYING or
							// STREAMING that is not the service's current item is set to STOPPED.
							if (downloadComplete && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream())
									cacheService.startDownload(item.uri, false);
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
									&& (!playingPlaylist || !playingCurrent)) {
								cacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// Only the item the service is on in this same playlist gets the live
						// status step below.
						if (!playingPlaylist || !playingCurrent)
							continue;

						CacheItem.CacheStatus status;

						// Maps the player state to a status: playing and streaming gives
						// STREAMING, playing a local or cached file gives PLAYING, paused gives
						// PAUSED, and any other state skips the item without marking a change.
						if (audioService.isPlaying()) {
							if (audioService.isStreaming())
								status = CacheItem.CacheStatus.STREAMING;
							else
								status = CacheItem.CacheStatus.PLAYING;
						} else if (!audioService.isPaused())
							continue;
						else
							status = CacheItem.CacheStatus.PAUSED;

						cacheService.setStatus(itemUri, status);
						changed = true;
					}
				} else {
					// Service-less pass: only availability against the files on disk is
					// reconciled, and playing statuses are left as they are.
					final int size = playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);

						if (item == null)
							continue;

						String itemUri = item.uri;

						if (cacheService.isCached(itemUri)) {
							CacheItem cacheItem = cacheService.getItem(itemUri);

							if (cacheItem.available) {
								boolean invalid = !storageMounted || !isCachedFileValid(cacheItem.fileName);
								if (invalid) {
									cacheService.setAvailable(itemUri, false);
								} else {
									// A still-valid available entry is skipped, so it does not
									// count as a change.
									continue;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean valid = storageMounted && isCachedFileValid(cacheItem.fileName);

								if (valid) {
									cacheService.setAvailable(itemUri, true);
								} else {
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
								}
							} else {
								// Entries that are neither available nor DOWNLOADED are left
								// untouched and do not count as a change.
								continue;
							}
							changed = true;
						}
					}

				}

			} else if (playlist != null) {

			}

			// Also false when the playlist or the cache service is missing, because nothing was
			// examined.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// No redraw after cancellation or once the view is gone; a full dataset refresh is
			// used because any number of rows may have changed.
			if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	private CacheStatusTask cacheTask;

	/**
	 * Each run shows or hides the current time view according to blinkState and then flips the
	 * flag, so successive runs alternate between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, and posts itself again after
	 * 1000 ms only while the service reports playing, so updates stop by themselves once playback
	 * pauses or stops; a null service or seek bar ends it at once.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();

			// A position of -1 shows "0:00" rather than formatting the value.
			if (pos == -1) {
				seekBar.setProgress(pos);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText("0:00");
			} else {
				seekBar.setProgress(pos);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText(TimeFormatter.format(pos));
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Checks that a cached file name is set and the file exists in the cache folder.
	 */
	private boolean isCachedFileValid(String fileName) {
		// An empty or null name, or no bound cache service, gives false without touching storage;
		// the full path comes from the cache service.
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the playlist to the audio service, carrying over the current track and playback state
	 * when the service already plays the same playlist.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		// If the service holds some other playlist, one that differs from the current field and is
		// not the same as the new one, the method returns early and the service keeps its own.
		// When the index has to be recovered, the current item is looked up by item and then by
		// uri: if the service was on index 5 and one episode was added at the top of the new list,
		// index 5 now holds a different item, indexOf finds it at 6, and 6 becomes the new current
		// index.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int curIndex = servicePlaylist.getCurrentIndex();
					if (curIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							curIndex = newPlaylist.indexOf(currentItem);
							if (curIndex == -1)
								curIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							curIndex = -1;
						}
					}

					// An index that cannot be recovered, -1 when the playing item is gone from the
					// new list, leaves the new playlist's own current index as it was.
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}

				// The playback state is carried over in every case where the service had a
				// playlist, including the path that skipped index recovery.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached also when the service had no playlist, in which case the new one is handed
			// over with its own index and state.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the field and
	 * is handed to the service and the adapter, a failed load falls back to expanding from
	 * resources, and an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed from the old playlist, before the field is replaced: true when a
				// service exists and it holds no playlist or the same playlist as the one shown
				// before the load.
				boolean playlistChanged = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistChanged = false;
				}

				// Every loaded playlist gets repeat OFF and the activity's shuffle mode, whatever
				// was stored with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast24825_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshAdapter();

					// The loaded playlist is written back at once through savePlaylist.
					savePlaylist();

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing to load, the playlist is rebuilt from the resource arrays, and that
				// answer arrives later as PLAYLIST_EXPANDED.
				refreshPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playlistChanged = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistChanged = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast24825_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshAdapter();

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is stopped even when the manager had no playlist to give.
				stopRefreshSpinner();

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the extra must carry an exact constant name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING :
							stopRefreshSpinner();
							break;
						default :
							break;
					}
				}

			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
	 * some other playlist never moves this seek bar or changes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying())
				return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				// A state change only triggers a full list redraw so the row icons follow the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar and label follow the position the service reports, with 0 when
					// the extra is absent.
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(position));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// The error goes into the track title view through setStatusText, which also
					// keeps it for restoring after recreation.
					setStatusText(errorMessage);

				}
			}
		}
	}

	/**
	 * Reacts to the cache service: status changes and cache loads redraw the list, a delete of one
	 * of this playlist's episodes shows a toast, and a non-empty error message is shown as a long
	 * toast.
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
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
					playlist.indexOfUri(fromUri);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
					playlist.indexOfUri(fromUri);

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
					// The toast appears only when the deleted uri belongs to this playlist, so
					// deletions made from other podcasts stay silent.
					Toast.makeText(Podcast24825.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String fromFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two cache files this activity selects and merges trigger a recheck; the
				// field then holds the newest task, which is the one onStop cancels.
				if (fromFilename != null && (fromFilename.equals("audio_cache.dat") || fromFilename.equals("Podcast24825_cache.dat"))) {
					cacheTask = new CacheStatusTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24825.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts but takes no action on either.
	 */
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
	 * Collapsing the refresh item's action view ends the spinner; clearing the flag keeps a later
	 * menu rebuild from starting it again.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * The save intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setter, which is why that call comes before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.action.SAVE", null, this, Podcast24825_PlaylistManager.class);
		saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24825_playlist.json");
		Podcast24825_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Wraps the play intent for later delivery by the cache service; callers pass a fresh
	 * RequestCodes.next() value so each download-and-play request gets its own PendingIntent
	 * instead of matching an earlier one.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY action for AudioService with the track index, player type, playlist id when
	 * there is a playlist, the manager's action prefix and an optional title, plus a pending
	 * intent that asks the playlist manager to load Podcast24825_playlist.json, so the receiver of
	 * this intent can trigger that load.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {

		Intent play = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);

		play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

		play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24825_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

		Intent requestPlaylistIntent = Podcast24825_PlaylistManager.createLoadIntent(context, "Podcast24825_playlist.json");
		play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), requestPlaylistIntent, 0));

		return play;
	}

	/**
	 * Builds the share text: a titled item gives the title, then any of artist, album and
	 * formatted date in parentheses, then a space and the uri; an untitled item gives only its
	 * uri, and a null item an empty string. For title "T" with only album "B" the text is "T (B) "
	 * followed by the uri; the result is always wrapped in the listening_to string.
	 */
	private String buildItemDescription(AudioItem listItem) {

		String description = "";
		if (listItem != null) {
			String title = listItem.title;
			if (title != null && title.length() > 0) {
				String artist = listItem.artist;
				String album = listItem.album;
				String dateString = listItem.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;

				description = title;

				// Parts are joined with ", " in the fixed order artist, album, date, and the
				// parentheses appear only when at least one of them is present.
				if (hasArtist || hasAlbum || hasDate) {
					description += " (";

					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasDate) {
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(dateString).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						description += album;
						if (hasDate) {
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(dateString).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						description += DateUtils.formatDateTime(this, DateParser.parse(dateString).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					description += ")";
				}

				if (description.length() > 0)
					description += " ";

				description += listItem.uri;
			} else {
				String uri = listItem.uri;
				if (uri != null && uri.length() > 0) {
					description = listItem.uri;
				}
			}

		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file with the given maximum age;
	 * onCreate passes 24 hours (86,400,000 ms), or 0 when a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.action.LOAD", null, this, Podcast24825_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24825_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers dismissal by back or a touch outside, where no button fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setMessage(message);
		builder = builder.setPositiveButton(android.R.string.ok, listener);
		builder = builder.setNegativeButton(android.R.string.cancel, listener);
		builder = builder.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The track info text is kept in fields rather than only in the dialog so onSaveInstanceState
	 * can store it and onPrepareDialog can fill a recreated dialog from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; it is saved in instance state and, when restored,
	 * onCreate treats it as a track info dialog in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled by the loading dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask loadTask;
	/**
	 * Volatile so reads from other threads see the latest value; isNewHtml compares a live
	 * stream's uri with it, and a match makes onPrepareDialog show empty info instead of
	 * downloading.
	 */
	volatile String lastBadHtml;

	/**
	 * Called from the fetch callbacks, which may run off the main thread, so all dialog work is
	 * posted to the main-thread handler. The loading dialog is removed, the text fields are
	 * filled, and the info dialog is shown; the fields are cleared first, on the caller's thread.
	 */
	private void showTrackInfoAsync(final AudioItem item, final TrackInfo2 info) {
		pendingItem = null;
		loadTask = null;

		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public void run() {
					Podcast24825.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
					// A null info or the very object returned by TrackInfo2.empty() (a reference
					// comparison) gives only the item title and no stream statistics block.
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");

						String shoutcastTitle = info.getSongTitle();
						String title;

						// A non-empty song title is placed under the item title after two line
						// separators.
						if (shoutcastTitle.length() > 0) {
							title = item.title + newLine + newLine + shoutcastTitle;
						} else {
							title = item.title;
						}

						trackInfoTitle = title;

						String isLiveStr = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListenersStr = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListenersStr = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListenersStr = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrateStr = getString(R.string.metadata_bitrate, info.bitrate);

						// Five lines, online status, current and unique listeners, peak, maximum
						// and bitrate, joined with the platform line separator.
						trackInfoShoutcast = new StringBuilder().append(isLiveStr).append(newLine).append(currentListenersStr).append(newLine).append(peakListenersStr).append(newLine).append(maxListenersStr).append(newLine).append(bitrateStr).toString();

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set to empty so onPrepareDialog hides those three
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}

			});
	}

	/**
	 * False for a null value or one equal to the last stored value, including when both are null.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to the service, the playlist and shared preferences; the preferences file
	 * and the REPEAT_MODE key are shared by name with whatever else reads them, and commit writes
	 * synchronously. A null or empty toast text makes the change silent, which is how the options
	 * menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {

				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}

	}

	/**
	 * The request code and index are stored first because the permission result callback receives
	 * only the request code, and onRequestPermissionsResult reads the index from permissionItem.
	 * When the permission is already granted the sound is set at once and both fields are cleared.
	 */
	private void requestWriteStoragePermission(int requestCode, int index) {
		permissionRequest = requestCode;
		permissionItem = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog comes first; OK
			// requests the permission and any other outcome clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Podcast24825.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								permissionRequest = -1;
								permissionItem = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						permissionItem = -1;

					}
				});
			} else {
				ActivityCompat.requestPermissions(Podcast24825.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			}
		} else {
			// Codes other than 1, 2 and 3 set nothing, but the pending pair is still cleared
			// below.
			switch (requestCode) {
				case 1 :
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequest = -1;
			permissionItem = -1;
		}
	}

	/**
	 * The text is kept even when the view cannot be found, so it can still be saved and restored.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * On OK it opens the system write-settings screen for this package with request code 50;
	 * onActivityResult checks again and continues to the storage permission with the stored pair,
	 * so the flow runs from write settings to storage to setItemAsSound.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		permissionRequest = requestCode;
		permissionItem = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						permissionRequest = -1;
						permissionItem = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequest = -1;
				permissionItem = -1;

			}
		});
	}

	/**
	 * Guards run in order: external storage mounted, a playlist, a valid index and item, not a
	 * live stream, and for ringtones a telephony radio; notification and alarm sounds skip the
	 * phone check. Each failure shows its own long toast, and success hands the item, the playlist
	 * folder and the type to SetRingtoneService.
	 */
	private void setItemAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
			// getSoundTypeName throws for an unknown type; the only types reaching here are the
			// three RingtoneManager constants used in this class.
			String soundTypeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist's current index is set before anything else, so it moves even when nothing
	 * starts playing. Playback needs both an adapter item at that index and a service; the play
	 * intent carries the track index and, when the cache has a saved position of 0 or more, a
	 * SEEK_TO so the episode resumes there.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
				if (cacheService != null) {
					int lastPosition = cacheService.getProgress(audioItem.uri);
					if (lastPosition >= 0)
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", lastPosition);
				}
				startService(intent);
				// Cleared so setStatusText looks up the title view again.
				trackTitleView = null;

				// Binding with the same play intent gives the activity a connection when none
				// exists yet.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for anything else.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				resId = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The expander is built without fromResources and placed as the manager's current playlist;
	 * the resource array ids then travel in the intent so the manager fills it, and
	 * SAVE_AFTER_EXPANDING asks it to write the file afterwards. The result comes back as
	 * PLAYLIST_EXPANDED, which also stops the spinner started here.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast24825_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Podcast24825/podcast_playlist_407387_214224_24825";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825_Episode";

		Playlist expandedPlaylist = builder.build();
		Podcast24825_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24825_track_files);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24825_track_titles);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24825_track_descriptions);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24825_track_types);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24825_playlist.json");
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshSpinner();
	}

	/**
	 * The adapter is created once and then only fed the new playlist and cache; the saved scroll
	 * position is restored on every call. Pending autoplay runs here only when a service exists;
	 * otherwise the flags stay set for onServiceConnected.
	 */
	private void refreshAdapter() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24825));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (cacheService != null)
					playlistAdapter.setCache(cacheService);
			}
		}

		restoreScrollPosition();

		if (playlist == null || audioService == null)
			return;

		// Plays when the service is stopped, or paused while holding a different playlist, since
		// playlistChanged is true when the playlists are the same; a paused episode of this same
		// playlist is not interrupted. The flags are cleared either way, so only one attempt is
		// made.
		if (autoPlayIndex >= 0) {
			boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || audioService.isPaused() && !playlistChanged) {
				playTrack(autoPlayIndex);
			}
			autoPlayIndex = -1;
			autoPlayFirst = false;
		} else if (autoPlayFirst) {
			boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playlistChanged) {
				playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * With defaultShuffle false the result is SEQUENTIAL, and every playlist built or loaded in
	 * this activity is given that mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		boolean defaultShuffle = false;
		Playlist.ShuffleMode shuffleMode = defaultShuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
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

	/**
	 * Reads the index stored by saveScrollPosition from the activity's private preferences, 0 when
	 * absent, and scrolls so that row is shown.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (an empty list, for
	 * example), together with the playlist's playback state name and current index; nothing is
	 * written while there is no layout manager.
	 */
	private void saveScrollPosition() {

		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
		}
		if (layoutManager != null) {
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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

	/**
	 * True when the service holds this same playlist, whether or not audio is actually sounding.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady and honoured by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Negative positions are ignored. The episode screen receives only the index, so the playlist
	 * is handed over through the manager's static setter before launch, and the launch goes
	 * through the interstitial ad helper, which runs the IntentLauncher.
	 */
	@Override
	public final void onItemClick(int toPosition) {
		if (toPosition < 0)
			return;

		Intent intent = new Intent(this, Podcast24825_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", toPosition);

		Podcast24825_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));

	}

	@Override
	protected final void applyThemeColors(int color, int textColor) {
		// -1 means no theme color, and the stored color is kept.
		if (color != -1) {
			themeColor = color;
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		return helper.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24825_activity_title);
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
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Adds the banner into the contentAdLayout container after the base class's loading; onCreate
	 * also loads a banner there.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 is the write-settings screen opened by
			// requestWriteSettingsPermission; if the grant now holds and a pair is pending, the
			// storage step follows, otherwise the pair is dropped.
			case 50 :
				if (canWriteSettings()) {
					if (permissionRequest != -1 && permissionItem != -1)
						requestWriteStoragePermission(permissionRequest, permissionItem);
				} else {
					permissionRequest = -1;
					permissionItem = -1;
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
	 * Play and pause, stop go to the service when one exists. Previous and next send service
	 * actions when the service plays this playlist; otherwise they only move the local current
	 * index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
	 * a toast for each, and shuffle does nothing.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}
		int buttonId = view.getId();

		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the track index falls back to 0.
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);

				Analytics.logEvent("Podcast", "Play", "Podcast24825");

			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (buttonId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (buttonId == R.id.prev) {
			boolean isPlayingPlaylist = isPlaylistPlaying();
			if (isPlayingPlaylist)
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (buttonId == R.id.next) {
			boolean isPlayingPlaylist = isPlaylistPlaying();
			if (isPlayingPlaylist)
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (buttonId == R.id.indicator_shuffle) {
		} else if (buttonId == R.id.indicator_repeat) {
			// With no playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default :
					break;
			}
		}
	}

	/**
	 * The menu item id carries the track index, set by onCreateItemContextMenu, and the group id
	 * selects the action; an id of -1 and unknown groups go to the base class. Group 6 stores the
	 * item and shows the loading dialog, whose onPrepareDialog starts the info fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(DIALOG_TRACK_INFO_LOADING);
				}
			}
			return true;
		}

		switch (groupId) {
			// Set-as-sound groups first need the write-settings grant and then the storage
			// permission; each path records the request code and index for the later callbacks.
			case 1 :
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestWriteStoragePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			case 2 :
				if (notificationEnabled) {
					if (canWriteSettings())
						requestWriteStoragePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			case 3 :
				if (alarmEnabled) {
					if (canWriteSettings())
						requestWriteStoragePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
			case 4 :
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String description = buildItemDescription(selectedItem);
							// Falls back to the app name when the description is empty.
							String message = description.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId)) : description;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Download and play: only remote items that are not live streams; the pending play
			// intent is given to the cache service as the autoplay action, directly when bound or
			// through a DOWNLOAD intent otherwise.
			case 11 :
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, selectedItem.title, requestCode);
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24825");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download with no autoplay, through the bound service or a DOWNLOAD intent when
			// none is bound.
			case 12 :
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.startDownload(selectedItem.uri, false);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; otherwise the selection does nothing.
			case 13 :
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14 :
			case 15 :
				playTrack(index);
				Analytics.logEvent("Podcast", "Play", "Podcast24825");
				break;
			// Pause and stop act only when the chosen row is the current item of the playlist the
			// service holds.
			case 16 :
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17 :
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewinding the current item seeks the player to 0 and resets its saved position; for
			// any other item only the saved position is reset, which needs the cache service, and
			// the list redraws only when something was reset.
			case 18 :
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// none is bound.
			case 19 :
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteItem(selectedItem.uri);
						}
					}
				}
				break;
			default :
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Without a bound cache service only Share is offered. Remote items that are neither local
	 * files nor cached get download, cancel, stream, pause, stop and rewind entries based on the
	 * cache status and the live player; cached or local items get play, pause, stop, rewind and
	 * delete based on the playlist's stored playback state.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
					if (downloadEnabled) {
						String itemUri = item.uri;

						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheStatus cacheStatus = cacheService.getStatus(itemUri);
							// Download is not offered while an item is queued, downloading,
							// downloaded or playing.
							canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
						}

						if (canDownload) {
							// Download and play is hidden while the item is streaming; plain
							// download still shows.
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading;
					isDownloading = cacheService != null ? cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING : false;
					if (isDownloading)
						contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheStatus cacheStatus = cacheService.getStatus(item.uri);
						// Stream is not offered while the item is already streaming, downloading,
						// downloaded or playing.
						canStream = cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
					}

					if (canStream)
						contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);

					boolean isSelection = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isSelection && audioService.isPlaying())
						contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);

					if (isSelection && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);

						// Rewind needs a position past 0: the player's when the row is current,
						// otherwise the position saved in the cache.
						if (audioService != null && audioService.getPosition() > 0)
							contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					} else {
						int curPosition = cacheService.getProgress(item.uri);
						if (curPosition > 0)
							contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isSelection = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					AudioService.PlaybackState playlistState = playlist.playbackState;

					// Play is hidden only when this row is the current item and the stored state
					// is Playing.
					if (!isSelection || playlistState != AudioService.PlaybackState.Playing)
						contextMenu.add(15, index, 0, R.string.audio_context_menu_play);

					if (isSelection) {
						if (playlistState == AudioService.PlaybackState.Playing || playlistState == AudioService.PlaybackState.Preparing)
							contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);

						if (playlistState != AudioService.PlaybackState.Stopped)
							contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
							contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					} else {
						int curPosition = cacheService.getProgress(item.uri);
						if (curPosition > 0)
							contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

					if (item != null && cacheService.isCached(item.uri)) {
						contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
					}

				}
			}

			if (shareEnabled)
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);

		}

	}

	/**
	 * Restores saved state, reads any autoplay request, and chooses the playlist source. If the
	 * manager is already loading or expanding, nothing new starts and the result arrives by
	 * broadcast; an expandable playlist is loaded from its file; otherwise it is built from the
	 * resource arrays and the adapter is created at once, while the cache service is still null
	 * because binding happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24825_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hadShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// A restored pending item also counts as an open track info dialog, which later sets
			// the load's maximum age to 0.
			showingTrackInfo = hadShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				hadShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		boolean isExpanding = Podcast24825_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24825_track_types, R.array.Podcast24825_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 hours in milliseconds, or 0 when a track info dialog was open before
				// recreation.
				long timeBetweenRefreshes = !showingTrackInfo && !hadShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(timeBetweenRefreshes);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast24825/podcast_playlist_407387_214224_24825";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast24825_track_files, R.array.Podcast24825_track_titles, R.array.Podcast24825_track_descriptions, R.array.Podcast24825_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();

			}
		} else {
			// After recreation the restored flags are kept; only a fresh start recomputes whether
			// the playlist is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24825_track_types, R.array.Podcast24825_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast24825_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs are built once and reused until removeDialog, which showTrackInfoAsync calls
	 * for the loading dialog so each later show builds it again. Closing the info dialog by OK or
	 * cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO :
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						}).create();

				break;

			case DIALOG_TRACK_INFO_LOADING :
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a dialog with a running task cancels it and removes the dialog;
						// without a task, the cancel just dismisses it.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							Podcast24825.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				});
				dialog = progressDlg;
				break;

			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is kept as an always-shown action when shareVisible, otherwise removed; refresh stays
	 * only when needRefreshAction, and a spinner requested earlier starts here. The result comes
	 * from the base class's createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible) {

			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy() {

		// The running info task is cancelled so its callback no longer arrives for this activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();

	}

	/**
	 * Menu actions that open another screen set intent and start it at the end; unhandled items go
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.refresh :
				// The scroll position is saved before refreshing so the refreshAdapter call after
				// expansion restores the same rows.
				saveScrollPosition();

				refreshPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24825");
				break;
			case R.id.stop :
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.preferences :
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.goto_current_track :
				Playlist currentPlaylist = playlist;
				boolean playlistStillPlaying = false;
				int index = -1;
				if (currentPlaylist != null && audioService != null) {
					playlistStillPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					index = playlist.getCurrentIndex();
				}
				if (playlistStillPlaying && index != -1) {
					Intent i = new Intent(this, Podcast24825_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("TRACK_INDEX", index);
					Podcast24825_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(i);
				} else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			case R.id.shuffle_mode_on :
				handled = false;
				break;

			case R.id.shuffle_mode_off :
				handled = false;
				break;

			case R.id.repeat_mode_single :
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;

				break;

			case R.id.repeat_mode_all :
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off :
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.share :
				String message = "";

				// With an active service the message is the now-playing text (skipped when it
				// equals the no_track string) plus the current uri; otherwise the playlist's
				// current item is described, and an empty result falls back to the app name.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);

					AudioItem currentListItem = audioService.getCurrentItem();
					if (currentListItem != null) {
						String itemUri = currentListItem.uri;
						if (message.length() > 0)
							message += " ";
						message += itemUri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentListItem = playlist.getCurrentItem();
					message = buildItemDescription(currentListItem);
				}

				if (message.length() == 0) {
					String activityTitle = AppUtils.getAppName(this, defaultTitleId);
					message = getString(R.string.listening_to, activityTitle);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				break;
			default :
				handled = false;
				break;
		}

		if (intent != null)
			startActivity(intent);

		return handled ? handled : super.onOptionsItemSelected(item);

	}

	/**
	 * Saving here means restoreScrollPosition finds the position however the activity is left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog each section's heading, line and text are
	 * shown or hidden together depending on whether its text is empty. For the loading dialog it
	 * starts the fetch here, so a dialog reshown after recreation restarts it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View dialogView;
		switch (id) {

			case DIALOG_TRACK_INFO :
				dialogView = trackInfoView;
				if (showingTrackInfo && dialogView != null) {
					TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = dialogView.findViewById(R.id.artist_heading);
					View artistLine = dialogView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = dialogView.findViewById(R.id.album_heading);
					View albumLine = dialogView.findViewById(R.id.album_line);
					TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = dialogView.findViewById(R.id.year_heading);
					View yearLine = dialogView.findViewById(R.id.year_line);
					TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = dialogView.findViewById(R.id.description_heading);
					View descriptionLine = dialogView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) dialogView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Scrolling is posted so it runs after the dialog's layout, when
								// the scroll range is known.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_TRACK_INFO_LOADING :
				final AudioItem curItem = pendingItem;
				if (curItem != null) {
					// Assets are opened with the playlist's folder as a prefix, so an episode
					// "a.mp3" in folder "f" opens "f/a.mp3"; a failed open posts empty info so the
					// loading dialog still closes.
					if (!curItem.type.isLiveStream()) {
						pendingItem = curItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfoAsync(curItem, info);
							}
						};

						if (curItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							loadTask = assetTask;
							try {
								String assetPath = curItem.uri;
								String subdir = playlist != null ? playlist.folder : null;
								if (subdir != null && !"".equals(subdir))
									assetPath = subdir + "/" + assetPath;
								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								assetTask.execute(fd);
							} catch (final IOException e) {
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfoAsync(curItem, TrackInfo2.empty());
										}

									});
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							loadTask = remoteTask;
							remoteTask.execute(curItem.uri);
						}
					} else {
						// A live stream whose uri equals lastBadHtml skips the download and shows
						// empty info straight away.
						if (isNewHtml(curItem.uri)) {
							pendingItem = curItem;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

								@Override
								public void onTrackInfo(TrackInfo2 info) {
									showTrackInfoAsync(curItem, info);
								}
							};

							Downloader downloader = new Downloader(callback);
							loadTask = downloader;
							downloader.execute(curItem.uri);
						} else {
							showTrackInfoAsync(curItem, TrackInfo2.empty());
						}
					}
				} else {
					// No pending item means nothing to fetch, so the loading dialog is removed on
					// the next main-thread turn.
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_LOADING);
							}

						});
				}

				break;
			default :
		}

	}

	/**
	 * "Go to current track" is visible only when the service holds this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
		boolean isPlayingPlaylist = false;
		int index = -1;
		if (goToCurrentTrack != null) {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null && audioService != null) {
				isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
			}

			goToCurrentTrack.setVisible(isPlayingPlaylist && index != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty grantResults array means the request was cancelled. The index comes from
	 * permissionItem stored before the request, and both pending fields are cleared whatever the
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 :
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(permissionItem, RingtoneManager.TYPE_ALARM);
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequest = -1;
		permissionItem = -1;
	}

	/**
	 * Only an expandable playlist is refreshed on return: an EXPANDED status leads to a full
	 * expansion and SAVED to a load with a 24-hour maximum age, while other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24825_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long timeBetweenRefreshes = 24 * 60 * 60 * 1000L;
				loadPlaylist(timeBetweenRefreshes);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while it is showing;
	 * otherwise the key is not written here.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The audio service is only bound here, not started, and playTrack starts it. The cache
	 * service is both started and bound with BIND_IMPORTANT. Each receiver is registered only when
	 * its field is null, pairing with onStop, which unregisters it and sets it back to null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(i);

			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24825_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");

			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24825.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	/**
	 * Order matters: the cache task is cancelled before unbinding so the background loop stops
	 * reading the services, and requestSaveCache runs before cacheService is set to null because
	 * it needs that reference. Afterwards the four receivers are unregistered, the cached views
	 * are cleared and the spinner is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Not saved while the manager is still saving or expanding.
		if (playlistExpandable && !Podcast24825_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);

		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * An empty override that does not call the base class's version.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

}
