/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: an audio playback service and an audio cache service, each reached both by
 * direct calls and by local broadcasts. The playlist is either built in one step from resource
 * arrays or, when expandable, loaded, expanded and saved as JSON by a playlist manager service
 * that reports back by broadcast. onStart binds both services and registers four receivers, and
 * onStop saves, cancels the cache sync task, unbinds and unregisters them, so the two must stay
 * balanced. A background CacheSyncTask reconciles cache records with files on disk and with the
 * play state after each bind or cache reload. Context menu entries carry the command in the group
 * id and the track index in the item id, and the permission and write-settings flows hold the
 * waiting command in pendingGroup and pendingIndex.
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

/**
 * A Podcast activity that displays a list of episodes and
 * allows the user to choose a particular one.
 */
public class Podcast24824 extends AndromoActivity
						  implements View.OnClickListener,
						             EpisodeListeners.ItemClickListener,
						             EpisodeListeners.ContextMenuListener,
						             PlaylistAdapter.AdapterClickListener,
						             PlaylistAdapter.AdapterCacheListener {

	//================================================
	// Private Constants
	//================================================

	private static boolean cacheMenuEnabled = true; // Allow particular builds to turn off

	//================================================
	// Public Static Variables
	//================================================

	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	//================================================
	// Member Variables
	//================================================

	// UI references.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * String resource id for the app name used when share text falls back to the app name; -1 is
	 * passed as it stands to AppUtils.getAppName.
	 */
	int labelResId = -1;

	/**
	 * True when the playlist is rebuilt through the playlist manager; saved across recreation and
	 * checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both the service and the list are ready; cleared as soon
	 * as it is used.
	 */
	private boolean autoPlayPending;

	// Action Bar
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its Refresh item; it follows playlistExpandable and is saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	// Audio service
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * The list shown by the adapter; it may be replaced by the service's own matching object or by
	 * a list delivered by the playlist manager.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceStarted marks a bind already requested, and serviceBound is set once connected;
	 * onStop resets both so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioServiceReceiver audioServiceReceiver;

	// Cache service
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private CacheSnapshot cacheSource;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Ringtone service
	private SetRingtoneReceiver setRingtoneReceiver;

	// Playlist manager service
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Permissions management
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	private static final int PERMISSION_REQUEST_SHARE = 4;
	/**
	 * The context-menu command and track index waiting on a permission or settings answer; -1 in
	 * either means nothing is pending.
	 */
	private int pendingGroup = -1;
	private int pendingIndex = -1;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Episode list
	private CacheSyncTask cacheTask;
	int scrollY;
	private int sentinelA = -536870913;
	private int lastPosition;
	private int sentinelB = -536870913;
	/**
	 * Track index from the launching intent to play once possible; -1 means none, and 0 is a valid
	 * track.
	 */
	private int autoPlayTrack = -1;
	volatile String lastBadHtml;
	private boolean retainingInstance;

	// Track information panel
	AudioItem pendingItem;
	/**
	 * The running track information request, kept so the progress dialog's cancel and onDestroy
	 * can stop it.
	 */
	TrackInfoTask pendingTask;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Set while the information dialog should show content; onPrepareDialog fills dialog 2 only
	 * when it is true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private String statusText;

	// Controls
	private SeekBar seekBar;
	private TextView currentTimeView;

	// Track Title Panel
	private TextView trackTitleView;
	private boolean titleBlinkOn = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Each run flips the current-time label between shown and hidden, so running it on a repeating
	 * timer makes the clock blink; it does nothing while that label has not been found.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Copies the service's playback position into the seek bar and time label, looking the label
	 * up lazily because onStop and playTrack may have dropped view references. A position of -1
	 * means no position is known and the label shows 0:00. While the service is playing it reposts
	 * itself one second later on the seek bar's queue, so the display ticks once a second and
	 * stops by itself when playback ends or pauses, or when the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(timeText);
						}
					} else {
						seekBar.setProgress(position);
						String timeText = "0:00";
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(timeText);
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
					return;
				}
			}
		}
	};

	private int rotation = -1;

	// Shared toast for repeat mode messages
	private Toast toast = null;

	//================================================
	// Service Connections
	//================================================

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; it is read once here and kept until
			// onStop or onDestroy clears it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				// Either initialise the AudioService with the current
				// playlist or present the contents of that playlist if the one
				// being viewed is currently active
				Playlist currentList = audioService.getPlaylist();
				// An empty or absent service playlist means nothing is loaded there, so this list
				// is handed over. If the service already holds a list matching this one, the
				// service's object is adopted instead, so both sides share one current index and
				// state. A different, non-empty list is left alone and its playback carries on.
				if (currentList == null || currentList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				} else if (playlist.matches(currentList)) {
					playlist = currentList; // Use the service's object rather than the newly loaded playlist
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentList);
					}
				}

				// Get the cache status
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}

				// A track index from the launch intent wins over the general pending flag, and
				// both are cleared once used so a later reconnect does not start playback again.
				// Example: AutoPlayTrack 3 plays track 3 and resets autoPlayTrack to -1.
				if (autoPlayTrack >= 0) { // 0 is a valid track number
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so the jump-to-current item can appear now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The shared cache file is selected first and this activity's own cache file merged
			// second; onStart repeats the same pair of calls when the service is still bound.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Select the shared cache and merge this activity's cache file
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24824_cache.dat");

			// If the service is already playing this list, it is marked active now that the cache
			// service is available.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// The adapter reads per-track download state from the cache service, so it is attached
			// here; onServiceDisconnected and onStop detach it again.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// Get the cache status
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheSource is null at this point, so the adapter is detached from any cache.
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheSource);
			}
		}
	};

	//================================================
	// Broadcast Receivers
	//================================================

	/**
	 * Handle messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// Status has changed for a track - update the display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// A track has been downloaded or was already in the cache
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {

				// An item has been deleted
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// The deleted toast appears only when the uri belongs to this playlist, so
				// deletions of other podcasts' files stay silent here.
				if (fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast24824.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {

				// The cache has been reloaded
				String cacheFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// LOADED is broadcast for any cache file; only the shared file or this activity's
				// own file triggers a re-sync and a redraw.
				if (cacheFile != null) {
					if (cacheFile.equals("audio_cache.dat") ||
						cacheFile.equals("Podcast24824_cache.dat")) {

						// ...and it is our cache
						cacheTask = new CacheSyncTask();
						if (cacheTask != null) {
							cacheTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

				// A download was cancelled

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {

				// Something went wrong
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Empty or missing messages are dropped rather than shown as a blank toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24824.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handle messages from the audio playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Every event from the playback service is ignored unless the service holds a playlist
			// matching this one, so another podcast's playback never changes this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

				// The state of the playback has changed
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

				// Move the display position
				if (seekBar != null) {
					// The position extra defaults to 0 when absent; the seek bar and clock jump to
					// it without waiting for progressUpdater's next tick.
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(timeText);
					}
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// The now playing text has changed

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

				// The track has changed

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {

				// Error event
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Playback errors replace the track title text; setTrackStatus also keeps the text
				// in statusText so it survives recreation through the saved state.
				if (errorMessage != null) {
					setTrackStatus(errorMessage);
				}
			}
		}
	}

	/**
	 * Handle messages from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// Success - no action

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {

				// Error - no action
			}
		}
	}

	/**
	 * Handle messages from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusName = null;
			PlaylistStatus status = null;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Playlist loaded
				boolean wasPlayingThis = (audioService != null &&
							(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Whether the service was playing this list is worked out before playlist is
				// replaced, because afterwards the test would compare against the new object; a
				// service holding no list also counts as playing this one. The repeat and shuffle
				// modes are captured at the same point and written onto the new list.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();

				// Load it into the current view
				Playlist updatedList = Podcast24824_PlaylistManager.getCurrentPlaylist();
				// A null result from the manager leaves the current list, the service and the menu
				// untouched.
				if (updatedList != null) {
					// Update repeat and shuffle mode
					playlist = updatedList;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					// Make sure the audio service has the correct object
					syncServicePlaylist(playlist);
					// After the service is synced, the adapter is pointed at the new list and the
					// list is saved back through the manager; the EXPANDED branch below skips that
					// save because expandPlaylist already asks for SAVE_AFTER_EXPANDING.
					refreshList();
					savePlaylist();

					// If playing this list, inform the service of changes in the list
					if (wasPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Not loaded - expand the playlist
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Refresh the playlist
				boolean wasPlayingThis = (audioService != null &&
							(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Same steps as PLAYLIST_LOADED apart from the save, and the refresh indicator is
				// hidden whether or not a list came back.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();

				// Load it into the current view
				Playlist updatedList = Podcast24824_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null) {
					// Update repeat and shuffle mode
					playlist = updatedList;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					// Make sure the audio service has the correct object
					syncServicePlaylist(playlist);
					refreshList();

					// If playing this list, inform the service of changes in the list
					if (wasPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Playlist has been saved - no action required

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Background task has experienced a problem
				// If expanding a playlist, stop the refresh indicator
				statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				// statusName must name a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException for any other text; only ERROR_EXPANDING has an effect,
				// stopping the indicator that expandPlaylist started.
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Make sure the audio service holds the given playlist, keeping the
	 * current track where the service's playlist matches it.
	 */
	private void syncServicePlaylist(Playlist updatedList) {
		// Nothing happens without a service or a list. When the service holds no list at all,
		// updatedList is simply set.
		if (audioService != null && updatedList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// If the service's list is neither this activity's playlist nor the same playlist
				// as updatedList, the service is playing something else and the method returns
				// before setPlaylist, leaving it untouched.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(updatedList)) {
						return;
					}

					// Force the current track index to the current playing track
					int currentPlaylistIndex = serviceList.getCurrentIndex();
					if (currentPlaylistIndex == -1
							|| !AudioItem.areSame(updatedList.getItem(currentPlaylistIndex), audioService.getCurrentItem())) {
						AudioItem currentPlaylistItem = audioService.getCurrentItem();
						if (currentPlaylistItem != null) {

							// Current item is defined - try to find it
							currentPlaylistIndex = updatedList.indexOf(currentPlaylistItem);
							if (currentPlaylistIndex == -1) {

								// Try to find an item with same uri
								currentPlaylistIndex = updatedList.indexOfUri(currentPlaylistItem.uri);
							}
						} else {
							currentPlaylistIndex = -1;
						}
					}
					if (updatedList.isValidIndex(currentPlaylistIndex)) {
						updatedList.setCurrentIndex(currentPlaylistIndex);
					}
				}

				// Always update the playback state to match the service
				updatedList.playbackState = audioService.getState();
			}

			// Set the updated playlist in the service
			audioService.setPlaylist(updatedList);
			audioService.playerType = 2;
		}
	}

	//================================================
	// Timers and Tasks
	//================================================

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs off the main thread and walks every track of the playlist, correcting the cache
		 * service's records against files on disk and, when the playback service is bound, against
		 * the live play state. It returns true if any record changed, so onPostExecute redraws the
		 * list once rather than per track. Each loop checks isCancelled, so onStop's cancel cuts
		 * it short.
		 */
		@Override
		protected final Boolean doInBackground(final Void... params) {
			// Copying the field into a local keeps one service reference for the whole loop even
			// if onStop nulls the field meanwhile.
			AudioCacheService audioCacheService = Podcast24824.this.audioCacheService;
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				// When external storage is unavailable, listening is false and every cached file
				// counts as missing; retry gates the restart of queued downloads.
				boolean listening = StorageUtils.isExternalStorageAvailable();
				boolean retry = StorageUtils.isDownloadAllowed();
				if (audioService != null) {

					// Concentrate on the current track, if any
					boolean active = playlist.matches(audioService.getPlaylist());
					// When this list is not the one playing, an empty item stands in, so no track
					// counts as current.
					AudioItem currentTrack = active ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem audioData = playlist.getItem(trackIndex);
						if (audioData != null) {
							String uri = audioData.uri;
							boolean isCurrent = audioData.isSameAs(currentTrack);
							if (audioCacheService.isCached(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								// Example: a record marked available whose file was deleted from
								// storage is flipped to unavailable; a DOWNLOADED record not
								// marked available becomes available if its file exists and falls
								// back to NONE if it does not.
								if (item.available) {

									// If the file is missing, inform the cache that it is not available
									boolean hasFile = (listening && isCachedFile(item.fileName));
									if (!hasFile) {
										audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {

									// If the file is present, inform the cache that it is available
									boolean hasFile = (listening && isCachedFile(item.fileName));
									if (hasFile) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = item.status;
								// A queued download is restarted only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (retry && status == CacheItem.CacheStatus.QUEUED) {

									// Item is queued for download - restart it
									if (audioData.isDownloadable() && !audioData.type.isLiveStream()) {
										audioCacheService.startDownload(audioData.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING ||
										   status == CacheItem.CacheStatus.STREAMING) {

									// Was playing or streaming, so stop it if this is not the active play item
									if (!active || !isCurrent) {
										// A PLAYING or STREAMING record left over from earlier
										// playback becomes STOPPED unless it is the service's
										// current track on this list.
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// For the current track the record follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged in any
							// other state.
							if (active && isCurrent) {

								// Set current item status according to state of play
								CacheItem.CacheStatus status = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								} else if (audioService.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
								}
								if (status != null) {
									audioCacheService.setStatus(uri, status);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the file checks run; play-state records
					// are left as they are.
					int count = playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem audioData = playlist.getItem(trackIndex);
						if (audioData != null) {
							String uri = audioData.uri;
							if (audioCacheService.isCached(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								if (item.available) {

									// If the file is missing, inform the cache that it is not available
									boolean hasFile = (listening && isCachedFile(item.fileName));
									if (!hasFile) {
										audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {

									// If the file is present, inform the cache that it is available
									boolean hasFile = (listening && isCachedFile(item.fileName));
									if (hasFile) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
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
		protected final void onPostExecute(final Boolean wrapped) {
			// A cancelled task never touches the adapter; otherwise the list is redrawn only when
			// something changed.
			if (!isCancelled()) {
				if (wrapped.booleanValue()) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private boolean isCachedFile(String fileName) {
		AudioCacheService service = audioCacheService;
		// A null or empty name never counts as a cached file; the full path comes from the cache
		// service.
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	//================================================
	// Lifecycle Methods
	//================================================

	@Override
	public void onDestroy() {
		// A track information request still running is cancelled so its callback does not post
		// work for this activity after it is destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the user interface
		setActivityTitle(R.string.Podcast24824_activity_title);

		// Set up the UI
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check if we have been here before
		boolean isFirstPlay = true;
		// Restored state comes first; a saved pending track info item marks this as not a first
		// play, which later sets the saved playlist's age limit to zero.
		if (savedInstanceState != null) {

			// Restore the track information state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isFirstPlay = false;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is shown again through setTrackStatus, which also keeps it for
			// the next save.
			if (statusText != null) {
				setTrackStatus(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the activity's intent
		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			// -1 means no autoplay was requested; 0 is a valid track.
			autoPlayTrack = currentIntent.getIntExtra(
					"AutoPlayTrack", -1);

			// Check if launched from a notification
			boolean fromNotification = currentIntent.getBooleanExtra(
					"fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, its completion broadcast will deliver
		// the list, so no new request is sent here.
		if (Podcast24824_PlaylistManager.isLoadingOrExpanding(this)) {

			// The playlist manager is already working for us

    		// Set up the flag to expand the current playlist contents
			if (savedInstanceState == null) {
				// Only a fresh start computes the expandable flag here; after recreation it was
				// already read from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24824_track_types,
															   R.array.Podcast24824_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If refreshing, display refresh indicator immediately
			if (Podcast24824_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {

			// Determine if the playlist requires updating when we have a refresh facility
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24824_track_types,
														   R.array.Podcast24824_track_files);

			if (playlistExpandable) {

				// Set up the action bar with a Refresh item
				needRefreshAction = true;

				// Load playlist asynchronously, expanding it if necessary
				long maxAgeMillis = (!showingTrackInfo && isFirstPlay
						? DateUtils.DAY_IN_MILLIS : 0L);
				// A saved copy up to a day old is accepted on a first, plain start; when track
				// info is showing or a request was pending the limit is zero. Example: a fresh
				// launch passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, while a rotation with a
				// pending track info item passes 0.
				loadPlaylist(maxAgeMillis);
			} else {

				// Initialise it in a single step
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable list is built synchronously from the four resource arrays, with
				// repeat off and the fixed episode item class, and shown at once.
				expander.path = "Podcast24824/podcast_playlist_407387_214224_24824";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24824_track_files,
											 R.array.Podcast24824_track_titles,
											 R.array.Podcast24824_track_descriptions,
											 R.array.Podcast24824_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up an initial ad in the layout
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set the default player type
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service (starts also if not already active)
		if (!serviceBound) {
			// The nested check means a bind already requested is not repeated; both flags are
			// reset in onStop.
			if (!serviceStarted) {
				serviceStarted = true;
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}

		// Bind to the audio cache service (starts if not already active)
		if (!cacheBound) {
			if (!cacheStarted) {
				cacheStarted = true;
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
						getApplicationContext(), AudioCacheService.class);
				startService(intent); // Start first so service continues after link dropped
				// BIND_IMPORTANT raises the bound service's priority to match this client's.
				bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
			}
		} else {

			// Service is still bound, so explicitly tell it to load this context
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24824_cache.dat");
			}
		}

		// Register broadcast receiver for cache updates from AudioCacheService
		if (audioCacheReceiver == null) {
			// Each receiver is created and registered only after onStop has cleared it, so
			// repeated onStart calls never register twice; onStop unregisters all four.
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Register broadcast receiver for track changes from AudioService
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register broadcast receiver for messages from SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register broadcast receiver for intents from the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react on restart: an EXPANDED status leads to a fresh expansion, a
		// SAVED status to a load that accepts a copy up to a day old, and any other status leaves
		// the list as it is.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24824_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				// Expand it into a new copy and save it
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				// Load it if the saved copy is recent enough
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager reports it is saving or expanding.
		if (playlistExpandable) {

			// Save playlist unless the manager is already saving or expanding it
			if (!Podcast24824_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop the current cache sync task, if any
		if (cacheTask != null) {
			// Cancelling stops the sync loop at its next isCancelled check and keeps onPostExecute
			// from touching the adapter.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			// serviceStarted is reset as well so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Unbind from the audio cache service
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter drops its cache reference before the service is released, the service is
		// asked to save the cache while the field still refers to it, and afterwards
		// audioCacheService stays null until the next connection.
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		// Unregister from the audio cache service
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Unregister from the audio service
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister from the ringtone service
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister from the playlist manager
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drop references to views
		trackTitleView = null;
		// Cached view references are cleared; setTrackStatus, progressUpdater and the receivers
		// look them up again when needed.
		seekBar = null;

		// If refresh was pending, stop the indicator
		hideRefreshProgress();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save current position
		saveListPosition();
		// retainingInstance is cleared here and set again when the system asks this activity to
		// retain a configuration instance.
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so it is available again after recreation; onCreate also
		// treats its presence as a non-first play.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll offset is read only while the information dialog is showing;
		// otherwise no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//================================================
	// OnClickListener Methods
	//================================================

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch(v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The play button always hands this list to the service first, then asks it to
					// play the list's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);

					Analytics.logEvent("Podcast", "Play",        "Podcast24824");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service is playing this list it moves tracks itself; otherwise only
				// this list's current index moves and the rows are redrawn, and nothing plays.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:

				// Toggle shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				break;
			case R.id.indicator_repeat:

				// Toggle repeat mode
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing the mode
				// and showing a toast for it. With no playlist the cycle starts from OFF, so the
				// first press selects ONE_TRACK.
				switch(repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String title = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, title);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						title = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, title);
						return;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						title = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, title);
						break;
					default:
						break;
				}
			}
		}
	}

	//================================================
	// ItemClickListener Methods
	//================================================

    /**
     * Opens the episode for the Item at the specified list index.
     */
	@Override
	public final void onItemClick(final int trackIndex) {
		// Negative indices such as RecyclerView's no-position value are ignored.
		if (trackIndex < 0) {
			return;
		}

		// Launch the Episode window
		Intent intent = new Intent(this, Podcast24824_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen receives only the index in its intent, while the list itself is
		// passed through the playlist manager's current playlist, set here before the launch.
		Podcast24824_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	//================================================
	// ContextMenuListener Methods
	//================================================

	@Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		// Every entry added here uses the command as its group id and the track index as its item
		// id, which onContextItemSelected decodes. An invalid index gets no entries at all.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioData = playlist.getItem(trackIndex);
			if (audioData != null) {
				contextMenu.setHeaderTitle(audioData.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// The first branch covers remote items not yet stored locally and offers download
				// and stream controls; the second covers local files and completed downloads and
				// offers play controls and delete.
				if (audioData != null && audioData.isDownloadable() && !audioData.isLocalFile()
						&& !audioCacheService.hasLocalFile(audioData.uri)) {

					// Download, cancel, stream, pause, stop and rewind options
					if (cacheMenuEnabled) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(audioData.uri);
						// Example: a QUEUED track gets no download entries but can be streamed; a
						// STREAMING track gets plain download but neither download-and-play nor
						// stream; a DOWNLOADING track gets only cancel, plus pause, stop or rewind
						// where they apply.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(audioData.uri) != CacheItem.CacheStatus.STREAMING) {
								contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(audioData.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus status = audioCacheService.getStatus(audioData.uri);
					boolean canStream = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					// Pause and stop are offered only for the service's current track on this
					// list; rewind appears when the service position is past 0 or, for any other
					// track, when the cache holds a saved progress above 0.
					boolean playingThis = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
					if (playingThis && audioService.isPlaying()) {
						contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioData.uri) > 0) {
						contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {

					// Play, pause, stop, rewind and delete options
					boolean playingThis = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
					// Here the list's own playbackState decides: play is hidden only while this
					// track is actually Playing, and pause also covers Preparing.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!playingThis || state != AudioService.PlaybackState.Playing) {
						contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (playingThis) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(audioData.uri) > 0) {
							contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (audioData != null && audioCacheService.hasLocalFile(audioData.uri)) {
						contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				// Share uses group 4, the same value as PERMISSION_REQUEST_SHARE, and is handled
				// by that case in onContextItemSelected.
				contextMenu.add(PERMISSION_REQUEST_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id carries the track index; -1 marks an item that did not come from
		// onCreateItemContextMenu, and it goes to the superclass.
		int contextListIndex = menuItem.getItemId();
		if (contextListIndex != -1) {
			Intent intent;
			AudioItem audioData;

			int cmd = menuItem.getGroupId();
			switch (cmd) {
			// Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog
			// then starts fetching its information.
			case 6:

				// Show the track information panel
				if (playlist != null) {
					audioData = playlist.getItem(contextListIndex);
					if (audioData != null) {
						pendingItem = audioData;
						showDialog(3);
					}
				}
				break;
			// The sound entries act only when their can-set flag is true. When settings can
			// already be written the storage permission is checked next; otherwise the user is
			// asked for write-settings access first and onActivityResult resumes the same command.
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestSaveWithPermission(PERMISSION_REQUEST_SET_RINGTONE, contextListIndex);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, contextListIndex);
					}
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestSaveWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, contextListIndex);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, contextListIndex);
					}
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestSaveWithPermission(PERMISSION_REQUEST_SET_ALARM, contextListIndex);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_ALARM, contextListIndex);
					}
				}
				break;
			case PERMISSION_REQUEST_SHARE:
				if (shareEnabled) {

					// Share the selected item
					intent = null;
					if (playlist != null) {
						audioData = playlist.getItem(contextListIndex);
						if (audioData != null) {
							// When no text could be built, the share falls back to listening_to
							// with the app name.
							String nowPlaying = buildNowPlayingText(audioData);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, labelResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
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

				// Download and play
				if (playlist != null) {
					// Download-and-play builds a PendingIntent that starts playback of this index
					// and passes it with autoplay set, either to the bound cache service or inside
					// a DOWNLOAD intent that starts the service.
					audioData = playlist.getItem(contextListIndex);
					if (audioData != null && audioData.isDownloadable() && !audioData.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct from earlier
						// ones, since PendingIntents that differ only in extras are otherwise
						// treated as the same.
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, contextListIndex,
								audioData.title, requestCode);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithAutoplay(audioData.uri,
										false, true, playPendingIntent);
							} else {

								// Don't have the service, so set up an intent so it can launch itself
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioData.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							Analytics.logEvent("Podcast", "Play",        "Podcast24824");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:

				// Request download of file
				if (playlist != null) {
					audioData = playlist.getItem(contextListIndex);
					if (audioData != null && audioData.isDownloadable() && !audioData.type.isLiveStream()) {
						// Without a bound cache service the download is requested by starting the
						// service with a DOWNLOAD intent; otherwise it is started directly.
						// Autoplay is off on both paths.
						if (audioCacheService == null) {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioData.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.startDownload(audioData.uri, false);
						}
					}
				}
				break;
			case 13:

				// Cancel download of track
				if (playlist != null && audioCacheService != null) {
					audioData = playlist.getItem(contextListIndex);
					if (audioData != null) {
						audioCacheService.cancelDownload(audioData.uri);
					}
				}
				break;
			case 14:
			case 15:

				// Stream or play the track
				playTrack(contextListIndex);
				Analytics.logEvent("Podcast", "Play",        "Podcast24824");
				break;
			case 16:

				// Pause the current track only
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(contextListIndex)) {
					// Pause and stop act only when this list is playing and the chosen track is
					// its current one; an entry for any other track does nothing.
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(contextListIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: {

				// Can rewind current item even if not playing
				boolean updated = false;
				// For the current track both the player and the stored progress go back to 0; for
				// any other track only the stored progress is reset. Without the cache service
				// that second case does nothing and the rows are not redrawn.
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.matches(audioService.getPlaylist());
					if (playingThis && playlist.isCurrentIndex(contextListIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(contextListIndex), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(contextListIndex), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
				if (playlist != null) {
					audioData = playlist.getItem(contextListIndex);
					if (audioData != null) {

						// Delete file from local storage
						if (audioCacheService == null) {
							// Deletion goes through the bound service, or through a DELETE intent
							// that starts the service when it is not bound.
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioData.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(audioData.uri);
						}
					}
				}
				break;
			default:

				// If not handled here, let the super class do it
				return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	//================================================
	// AndromoActivity Methods
	//================================================

	/**
	 * Get the array of names of the activity classes.
	 * @return Array of activity class names.
	 */
	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Get the prefix used by the analytics infrastructure for this activity.
	 * @return The prefix (not null).
	 */
	@Override
	protected String getActivityType() {
		return "Podcast";
	}

	@Override
    protected String getActivityTitle() {
    	return getString(R.string.Podcast24824_activity_title);
    }

	@Override
	protected boolean isHomeActivity() {

		// Do not enable navigation drawer on this activity
		return false;
	}

	@Override
	protected boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds() {

		// Set up an ad in the layout
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	//================================================
	// Dialog Methods
	//================================================

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch(id) {
		// Dialog 2 holds the track information view; trackInfoView is kept so onPrepareDialog and
		// onSaveInstanceState can reach its children, and closing by OK or cancel clears
		// showingTrackInfo.
		case 2: // Track information

			LayoutInflater infalter = LayoutInflater.from(this);
			trackInfoView = infalter.inflate(
					R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					// Tell onPrepareDialog() method
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					// Tell onPrepareDialog() method
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3: // Progress bar
			// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
			// request, clears the pending item and removes the dialog so the next request builds a
			// fresh one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					// Cancel the pending track information request
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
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

		// Transfer track info to each dialog view as it is activated
		switch(id) {
		// The dialog is filled only while showingTrackInfo is set, which showTrackInfo does just
		// before showDialog(2). Each optional field hides its heading, divider and text together
		// when empty, so an item with only a title shows just the title.
		case 2:

			// Show last viewed item
			if (showingTrackInfo && trackInfoView != null) {

				// Put the text into the View
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the no-title string instead.
					titleView.setText((trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
				}

				// Show the artist if not null, hide entry if null
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Show the album if not null, hide entry if null
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Show the year if not null, hide entry if null
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				// Show the shoutcast info if not null, hide entry if null
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Show the description if not null, hide entry if null
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Scroll to appropriate location
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the description
							// has its height; scrollY is 0 for new information and the saved
							// offset after recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:

			// Start an asynchronous task while the cancellable progress dialog is shown
			final AudioItem item = pendingItem;
			// The item is held in a final local so the listeners below still have it after
			// showTrackInfo clears pendingItem.
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams are fetched with Downloader only when the uri differs from
					// lastBadHtml; otherwise empty information is shown at once. A fetch error
					// stores the returned html text in lastBadHtml.
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						Downloader.DownloadListener2 htmlListener = new Downloader.DownloadListener2() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}
							@Override
							public void onError(String html, int errorCode) {
                                lastBadHtml = html;
                            }
						};
						Downloader downloader = new Downloader(htmlListener);
						pendingTask = downloader;
						downloader.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
					// Bundled assets are opened through an AssetFileDescriptor, with the playlist
					// folder prefixed when set: folder sounds and uri a.mp3 open sounds/a.mp3. Any
					// other item is fetched by uri with RemoteInfoTask.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoListener);
						pendingTask = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch(IOException ioe) {
							ioe.printStackTrace();
							// If the asset cannot be opened, the request is dropped and the
							// progress dialog replaced by empty information; posting defers this
							// until the current onPrepareDialog call has returned.
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(infoListener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item the progress dialog is removed on a later turn of the main
				// loop rather than during its own preparation.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	private boolean hasNewHtml(String uri) {
		// True for any non-null uri other than the stored lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

		// Release objects
		pendingTask = null;
		// Pending references are cleared first, so a later cancel of dialog 3 finds nothing to
		// cancel.
		pendingItem = null;

		// Schedule display of information in dialog
		if (uiHandler != null) {
			// All view work is posted through uiHandler, which was created with this activity on
			// the main thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title;
					String shoutcast;
					// Without song metadata the title is the item title and the stream details
					// stay empty. Otherwise the song title follows the item title after a blank
					// line, and the stream details list online status, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if (trackInfo == null || trackInfo == TrackInfo.empty()) {
						title = item.title;
						shoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							title = item.title + separator + separator + trackInfo.getSongTitle();
						} else {
							title = item.title;
						}
						shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + separator
								+ getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners) + separator
								+ getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
					}
					// Artist, album and year are cleared for every item; only the title, stream
					// details and the item's description are shown.
					trackTitle = title;
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text: the title, then artist, album and formatted date in brackets where
	 * present, then the uri. Example: title Grace with artist Speaker and album Series gives
	 * "Grace (Speaker, Series) " followed by the uri, all wrapped by listening_to. With no title
	 * only the uri is used, and with neither the wrapped text is built from an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						title += DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					nowPlaying = title + " ";
				}
				nowPlaying += item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Caching is always on for this activity, so the service connection passes true to setActive.
	 */
	private static boolean isCacheEnabled() {
		return true;
	}

	//================================================
	// Template Methods
	//================================================

	@Override
	protected void onPositionChanged(int position, int state) {
		// A position of -1 is ignored, keeping the last real position.
		if (position != -1) {
			lastPosition = position;
		}
	}

	//================================================
	// Action Bar Methods
	//================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Show share button based on app configuration
		if (shareMenuEnabled) {
			// The share item is forced into the action bar with its icon; when sharing is disabled
			// it is removed instead.
			MenuItem shareButton = menu.findItem(R.id.share);
			if (shareButton != null) {
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareButton != null) {
					shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareButton.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Add a refresh item if the playlist is expandable
		if (needRefreshAction) {
			// refreshItem is kept for showRefreshProgress and hideRefreshProgress, and a refresh
			// requested before the menu existed is started now through startProgressWhenReady.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Show jump to current track if appropriate
		boolean showGotoCurrent;
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			// Jump to current track is visible only when the service holds this list and the list
			// has a current index.
			if (playlist != null && audioService != null) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (!playingThis || currentTrack == -1) {
					showGotoCurrent = false;
				} else {
					showGotoCurrent = true;
				}
			} else {
				showGotoCurrent = false;
			}
			gotoCurrentItem.setVisible(showGotoCurrent);
		}
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		boolean consumed = false;
		switch (itemId) {
			case R.id.repeat_mode_off:
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.shuffle_mode_on:
				break;
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				consumed = true;
				break;
            case R.id.goto_current_track:
                // When this list is playing with a current index, the episode screen opens at that
                // index, with the list passed through the playlist manager as in onItemClick;
                // every other case shows the no-current-track toast.
                if (playlist != null && audioService != null) {
					boolean playingThis = playlist.matches(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playingThis && currentIndex != -1) {
		                intent = new Intent(this, Podcast24824_Episode.class);
		                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                intent.putExtra("TRACK_INDEX", currentIndex);
		                Podcast24824_PlaylistManager.setCurrentPlaylist(playlist);
		                startActivity(intent);
						consumed = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
                break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the new list arrives.
				saveListPosition();
				expandPlaylist();

				Analytics.logEvent("Podcast", "Refresh",     "Podcast24824");
				consumed = true;
				break;
			case R.id.share:
				// Share the current play item
				String nowPlaying = "";
				// When the service is active the text comes from its now-playing text, skipped if
				// empty or equal to the no-track string, followed by the current item's uri;
				// otherwise it is built from this list's current item. An empty result falls back
				// to the app name.
				if (audioService != null && audioService.isActive()) {

					// Append any track title
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {

						// Set optional now playing text
						nowPlaying = getString(R.string.listening_to, title);
					}

					// Append any current track
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(currentItem);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, labelResId));
				}

				// Send the Intent
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
				consumed = true;
				break;
			default:
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Show the progress indicator on the refresh item, or remember to do so
	 * once the item is available.
	 */
	private void showRefreshProgress() {
		// If the refresh item is not in the menu yet, the request is remembered and
		// onCreateOptionsMenu starts it once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hide the progress indicator on the refresh item.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The pending flag is cleared even without a menu item, so a later menu build does not
		// start the indicator.
		startProgressWhenReady = false;
	}

	//================================================
	// Non-Lifecycle Methods
	//================================================

	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// With flags 0 an existing PendingIntent with the same request code and matching intent is
		// returned rather than a new one, so callers pass a fresh code from RequestCodes.next().
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// The play intent carries the track index, the player type, the playlist id when known,
		// the manager's action prefix and an optional non-empty title, plus a PendingIntent for a
		// LOAD request on the saved JSON file that the service can use to reload the list.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24824_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}

		// Allow the service to reload the playlist if needed
		Intent loadIntent = Podcast24824_PlaylistManager.createLoadIntent(context, "Podcast24824_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
     * Save the current playlist to a JSON file via the playlist manager service.
     */
	private final void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.action.SAVE", null,
				this, Podcast24824_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24824_playlist.json");
		// The list is handed to the manager through setCurrentPlaylist before the SAVE request is
		// sent, and the intent itself names only the file.
		Podcast24824_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
     * Load the saved playlist via the playlist manager service. A broadcast
     * event will be sent on completion.
     *
     * @param maxAgeMillis Maximum allowed age of saved file in millisecs.
     */
	private final void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.action.LOAD", null,
				this, Podcast24824_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24824_playlist.json");
		// maxAgeMillis limits how old the saved file may be; the callers here pass one day or 0.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
     * Rebuild the playlist from its resources via the playlist manager service.
     * A broadcast event will be sent on completion.
     */
	private final void expandPlaylist() {

		// Trigger the playlist manager service to build a new list
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast24824_PlaylistManager.class);
		// The manager is seeded with a list built from the expander's path, modes and item class;
		// the resource array ids sent below are merged into it during expansion and the result is
		// saved to the JSON file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24824/podcast_playlist_407387_214224_24824";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24824_Episode";
        Podcast24824_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resources to merge into expanded playlist
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24824_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24824_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24824_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24824_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24824_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the refresh indicator while expanding
		showRefreshProgress();
	}

	private void refreshList() {

		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity as click, context-menu and cache
		// listener; later calls only swap in the playlist and attach the cache service if it is
		// bound.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24824));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		// Autoplay if a track index has been set
		restoreListPosition();
		// A pending autoplay runs only when the service is stopped, or paused on another list, so
		// a session already on this list is not restarted. Example: AutoPlayTrack 2 with the
		// service stopped plays track 2; with the service paused on this list nothing plays, but
		// the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayPending = false;
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The saved first visible index, 0 by default, is scrolled to directly without
			// animation.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save the list position and playback state.
	 */
	private void saveListPosition() {
		int listIndex = 0;
		if (layoutManager != null) {

			// Save with completely visible index
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0. The playback
            // state and current track are saved next to it only when a playlist exists, and commit
            // writes them synchronously.
            if (listIndex == RecyclerView.NO_POSITION) {
            	listIndex = 0;
			}
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
            		editor.putInt("listIndex", listIndex);
                	if (playlist != null) {
                		editor.putString("playerState", playlist.playbackState.name());
                		editor.putInt("currentTrack", playlist.getCurrentIndex());
                	}
            		editor.commit();
                }
            }
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		// Permission required, so seek confirmation to ask for it
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons and tells them apart by whichButton; cancelListener
		// covers back presses and touches outside the dialog.
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	//==========================================
	// Permissions Management
	//==========================================

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
     * Handle the result of a storage permission request.
     *
     * @param requestCode The group of the action the request applies to.
     * @param permissions The list of permissions.
     * @param grantResults Result for each permission in the list.
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending group, so each sound type is applied to pendingIndex
		// only when the first permission in the answer was granted.
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
            break;
		case PERMISSION_REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
            break;
		case PERMISSION_REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
        	break;
		default:

			// Not one of ours - let the super class handle it
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Always reset pending group and index after use
		pendingGroup = -1;
		pendingIndex = -1;
	}

	/**
     * Handle the return from the system write settings screen.
     *
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data Data returned by the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestSettingsPermission. If writing is
		// now allowed and a command is pending, the flow moves on to the storage permission step;
		// otherwise the pending command is dropped.
		if (requestCode == 50) { // Write settings screen
			if (canWriteSettings()) {
				if (pendingGroup != -1 && pendingIndex != -1) {
					requestSaveWithPermission(pendingGroup, pendingIndex);
				}
			} else {
				pendingGroup = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAsSound(int contextListIndex, int ringtoneType) {
		// Setting a sound needs mounted external storage, a valid index and a non-live item; a
		// ringtone also needs a phone, while notification and alarm sounds do not. The work itself
		// is done by SetRingtoneService.
		if (isExternalStorageMounted()) {
			Intent ringtoneIntent = null;
			AudioItem audioData = null;
			if (playlist != null) {
				if (playlist.isValidIndex(contextListIndex)) {
					audioData = playlist.getItem(contextListIndex);
				} else {
					audioData = null;
				}
				if (audioData != null) {

					// A live stream can't be set as a sound
					if (audioData.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioData);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {

			// Inform user why we couldn't set a ringtone, notification or alarm sound
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
			// Only the three RingtoneManager types are accepted; any other value throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; otherwise any phone type except
		// none counts.
		return telephony == null ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	//==========================================
	// Playback
	//==========================================

	/**
	 * Request playback of the given track, resuming from its last known position.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The list's current index is set first, even when no service is bound, so the chosen
			// track is remembered.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioData = null;
		if (adapter != null) {
			audioData = (AudioItem) adapter.getItem(trackIndex);
		}
		if (audioData != null && audioService != null) {

			// Initiate the intent
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

			// Seek to the last known track position, if available
			if (audioCacheService != null) {
				// The saved cache progress becomes the start position, and a negative value sends
				// no seek extra. Example: a stored progress of 90000 adds SEEK_TO 90000 to the
				// play intent.
				int position = audioCacheService.getProgress(audioData.uri);
				if (position >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
				}
			}

			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the play intent itself is used to bind, and
			// onServiceConnected then completes the setup.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setTrackStatus(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The mode starts as SEQUENTIAL, and that is the value the expanders and the manager
		// receiver receive.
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

	private static Playlist.RepeatMode getRepeatMode() {
		// The repeat mode carried onto lists delivered by the playlist manager is OFF.
		return Playlist.RepeatMode.OFF;
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the playlist and shared preferences under REPEAT_MODE; one
		// toast is reused so repeated presses replace its message rather than queue new toasts.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Remember the repeat mode
		SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Inform the user
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime check and writing settings counts as allowed; from
		// M on Settings.System.canWrite decides.
		boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		if (!canWrite) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				canWrite = Settings.System.canWrite(this);
			}
		}
		return canWrite;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service exists and its playlist matches this one.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Display a confirmation dialog asking the user whether or not to allow
	 * alteration of Settings on the device and, if acknowledged, displays
	 * the corresponding System screen.
	 * @param groupId The identifier of the action to perform in context menu.
	 * @param contextListIndex The audio item index.
	 */
	private void requestSettingsPermission(final int groupId, int contextListIndex) {
		// The command and index are stored before the dialog so onActivityResult can resume them;
		// OK opens the system write-settings screen for this package with request code 50, and
		// cancel or back clears them.
		pendingGroup = groupId;
		pendingIndex = contextListIndex;
		int stringId = R.string.write_settings_permission_request;
	    String message = getString(stringId);
	    showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				switch(whichButton) {
				case DialogInterface.BUTTON_POSITIVE: // Ok

					// Wait for the response in onActivityResult()
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts");
					intent.setData(uri);
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE: // Cancel

					// Clear pending action
					pendingGroup = -1;
					pendingIndex = -1;
					break;
				default: // Cancel

					// Clear pending action
					pendingGroup = -1;
					pendingIndex = -1;
					break;
				}
			}
	    }, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				// Clear pending action
				pendingGroup = -1;
				pendingIndex = -1;
			}
     	});
	}

	/**
	 * Make sure write access to external storage is granted before setting
	 * the item as a sound, asking the user if needed.
	 * @param groupId The identifier of the action to perform in context menu.
	 * @param contextListIndex The audio item index.
	 */
	private void requestSaveWithPermission(final int groupId, int contextListIndex) {
		// Without the storage permission the user may first see a rationale dialog, then the
		// system request uses pendingGroup as its request code so onRequestPermissionsResult can
		// route the answer. With the permission already granted the sound is set at once and the
		// pending command is cleared.
		pendingGroup = groupId;
		pendingIndex = contextListIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	int stringId = R.string.file_save_permission_request;
	            String message = getString(stringId);
	            showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						switch(whichButton) {
						case DialogInterface.BUTTON_POSITIVE: // Ok

			        		// Request the permission
			        		ActivityCompat.requestPermissions(Podcast24824.this,
			    	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    	                pendingGroup);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // Cancel

							// Clear pending action
							pendingGroup = -1;
							pendingIndex = -1;
							break;
						default: // Cancel

							// Clear pending action
							pendingGroup = -1;
							pendingIndex = -1;
							break;
						}
					}
			    }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Clear pending action
						pendingGroup = -1;
						pendingIndex = -1;
					}
		     	});
            } else {

                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingGroup);
            }
        } else {
    		switch (pendingGroup) {
    		case PERMISSION_REQUEST_SET_RINGTONE:
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
	        	break;
			default:
				break;
            }
        	pendingGroup = -1;
    		pendingIndex = -1;
        }
	}

}
