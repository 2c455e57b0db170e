/*
 * Shows a podcast episode list and drives playback and downloads by binding to AudioService and
 * AudioCacheService and listening for local broadcasts from them, from the playlist manager and
 * from the ringtone service. The playlist is built one of two ways: straight from resource arrays
 * with PlaylistExpander, or, when it is expandable, through Podcast24942_PlaylistManager. That
 * manager loads or expands the list in a service and announces the result by broadcast, and the
 * receiver then swaps the new list in and pushes it to the audio service. onStart binds both
 * services and registers the receivers, and onStop saves the playlist and cache, unbinds and
 * unregisters. A CacheRefreshTask brings each track's cache entry in line with files on storage
 * and with what the audio service is playing. Menu actions and the track info dialogs build
 * service intents or start metadata tasks whose callbacks fill the fields that onPrepareDialog
 * displays.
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
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

/**
 * Acts as its own click, item-click, context-menu and adapter listener; refreshList passes this
 * activity three times to the PlaylistAdapter constructor, so list rows report taps and
 * long-presses straight back here.
 */
public class Podcast24942 extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Used both as the activity type returned by getActivityType and as the category of the
	 * Analytics events logged here.
	 */
	private static final String ANALYTICS_NAME = "Podcast";

	/**
	 * Passed to AppUtils.getAppName when share text has to fall back to the app name.
	 */
	int sourceId = -1;

	/**
	 * Last error text pushed to the track title view; saved under StatusText and reapplied in
	 * onCreate so the message survives recreation.
	 */
	private String statusText;

	/**
	 * Playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded or
	 * expanded list, and swapped for the audio service's own instance when both describe the same
	 * playlist, so the current index and playback state are shared.
	 */
	private Playlist playlist;

	/**
	 * Set when the audio service binds and cleared in onDestroy; callers null-check it because
	 * binding completes asynchronously after onStart.
	 */
	private AudioService audioService;

	/**
	 * Refreshed from PodcastPreferences in onStart; the intents built here send player type 2
	 * directly.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Reused by setRepeatMode so quick successive taps replace one toast's text instead of
	 * queueing several.
	 */
	private Toast toast = null;
	/**
	 * audioBound is set by the connection callback, audioBindRequested as soon as bindService is
	 * called; onStart checks both so a bind still in flight is not requested twice, and onStop
	 * resets both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Same pairing as for the audio service: audioCacheStarted blocks a second start-and-bind in
	 * onStart until onStop clears it.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private CacheSnapshot cacheSnapshot;

	private LocalBroadcastManager broadcastManager;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Fields shown by the track info dialog. startTrackInfoLoad or the tag callback fills them,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState stores each one so a
	 * reopened dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Saved under LastBad7Html; onPrepareDialog skips the status-page fetch for a live stream
	 * whose URI equals it and opens the dialog with empty status info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Running metadata fetch, if any. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by each listener outcome.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info was asked for. showDialog takes only an id, so the item reaches
	 * onPrepareDialog through this field; it is also parcelled into saved state while a fetch is
	 * running.
	 */
	AudioItem trackInfoItem;
	/**
	 * True while the track info dialog is open; its OK button and cancel both clear it, so a
	 * closed dialog is not saved as showing.
	 */
	boolean showingTrackInfo;

	/**
	 * Gates the download and download-and-play entries in the item context menu.
	 */
	private static boolean cacheActionsEnabled = true;
	/**
	 * Context-menu group ids. Every item is added with the list position as its item id, so
	 * onContextItemSelected switches on the group and reads the position back from getItemId.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Static, so every instance of this screen shares the same ad gating state.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	/**
	 * Whether the track list goes through the playlist manager rather than being built directly
	 * from resources; it decides how onCreate obtains the list, whether onRestart refreshes it and
	 * whether onStop saves it.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once it finds the item.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, track 0 starts once both the playlist and the audio service are ready; onCreate
	 * resets it and the autoplay paths clear it after one attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Ids of the two managed dialogs handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Each value is both the stored pendingPermissionType and the request code passed to
	 * requestPermissions, so onRequestPermissionsResult maps it back to the matching
	 * RingtoneManager type.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Context-menu group ids for sharing and track info; groups 1 to 3 in onContextItemSelected
	 * are the ringtone, notification and alarm actions.
	 */
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;

	/**
	 * Checked in onContextItemSelected before groups 1, 2 and 3 and the share group act;
	 * showShareAction decides whether share sits in the action bar.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Which ringtone action and list position are waiting on a permission flow that finishes in a
	 * later callback; -1 means nothing is pending, and both are cleared once the flow ends or is
	 * refused.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Last non-negative index reported through onPositionChanged.
	 */
	private int selectedIndex;
	/**
	 * Track index from the AutoPlayTrack intent extra, where -1 means none; it is consumed once,
	 * either on service connection or in refreshList.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Polls the service position and writes it to the seek bar and time label. It reposts itself
	 * after 1000 ms only while the service reports playing, so the loop ends by itself once
	 * playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (progressBar == null) return;

			int position = audioService.getPosition();
			// A position of -1 means the service has none, so the label shows 0:00 instead of a
			// formatted time.
			if (position != -1) {
				progressBar.setProgress(position);
				// The label is looked up on first use and cached in the field.
				if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
			}
			else {
				progressBar.setProgress(position);
				if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null) currentTimeView.setText("0:00");
			}
			if (audioService.isPlaying())
				progressBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Runs when bindService completes. It reconciles the activity's playlist with whatever the
	 * service already holds, refreshes cache statuses, performs any pending autoplay and rebuilds
	 * the menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// The service has nothing queued, so it gets this playlist and the transport
				// controls work before anything has played.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;

					audioService.playerType = 2;
					audioService.setActive(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(newPlaylist);
				}

				// Cache statuses depend on which item the service is on, so they are recomputed
				// now that the service is known.
				startCacheRefresh();

				// An explicit AutoPlayTrack takes priority over the generic autoplay flag; both
				// are cleared so the play happens once per request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The goto-current-track entry depends on the service's playlist, so the menu is
			// rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override public void onServiceDisconnected(ComponentName componentName) {
			audioBound = false;
		}
	};

	/**
	 * Binds the download cache. Entries for this podcast live in their own file, which is merged
	 * into the shared cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			// The shared cache is selected first and the per-podcast file is then merged into it;
			// onStart repeats the same two calls in the same order when the service is already
			// bound.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24942_cache.dat");

			// If the service is on this playlist it is marked active again now that cache state is
			// available.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);

			// The adapter reads download status from the cache service to draw each row.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCache(audioCacheService);

			startCacheRefresh();
		}

		// Drops the cache from the adapter so rows stop reading from a disconnected service.
		@Override public void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCache((CacheSnapshot) null);
		}
	};

	/**
	 * Handles broadcasts from the download cache. Every branch returns after its work, so each
	 * intent triggers at most one branch.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change in the cache redraws every row.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Only need to display toast if currently in playlist.
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast24942.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			// A cache file finished loading. Only the two files this screen uses trigger a fresh
			// cache refresh and redraw; loads of other files are ignored.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast24942_cache.dat"))) {
					startCacheRefresh();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			}
			// Download errors are shown only when the message is non-empty.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast24942.this, errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	/**
	 * Brings the cache entries of the playlist's tracks in line with the files on storage
	 * and with the state of the audio service.
	 */
	final class CacheRefreshTask extends AsyncTask<Void,Void,Boolean> {
		/**
		 * Runs off the main thread. With an audio service it checks files, starts queued downloads
		 * and sets playing statuses; without one it only checks files. It returns true when any
		 * entry changed, so onPostExecute knows whether to redraw.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Local copy, so onStop clearing the field cannot make it null halfway through the
			// loop.
			AudioCacheService audioCacheService = Podcast24942.this.audioCacheService;
			boolean itemsChanged = false;

			if (playlist != null && audioCacheService != null) {
				// Read once per run: whether storage can be checked, and whether queued downloads
				// may start.
				boolean storageGranted = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					// The service's current item matters only when the service plays this
					// playlist; otherwise AudioItem.empty() is used for the comparison.
					boolean isForMainList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playing = isForMainList ?
							audioService.getCurrentItem() :
							AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isFromAudioService = item.isSameAs(playing);

						if (audioCacheService.isCached(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// An entry marked available keeps that mark only while storage is
							// usable and its file exists; otherwise it is marked unavailable.
							if (cacheItem.available) {
								boolean isFileValid = storageGranted && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

								if (!isFileValid) {
									audioCacheService.setAvailable(uri, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean isFileValid = storageGranted && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

								if (isFileValid)
									audioCacheService.setAvailable(uri, true);
								else 
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								itemsChanged = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							
							// Queued entries start downloading only when downloads are allowed,
							// and only for remote items that are not live streams.
							if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream())
									audioCacheService.startDownload(item.uri, false);
							}
							else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
								if (!isForMainList || !isFromAudioService) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									itemsChanged = true;
								}
							}

						}
						// The service's current track takes its status from the service: playing
						// while streaming gives STREAMING, playing from a file gives PLAYING and
						// paused gives PAUSED. Any other state leaves the entry as it is.
						if (isForMainList && isFromAudioService) {
							CacheItem.CacheStatus newStatus = null;
							if (audioService.isPlaying()) {
								newStatus = audioService.isStreaming() ?
										CacheItem.CacheStatus.STREAMING :
										CacheItem.CacheStatus.PLAYING;
							}
							else if (audioService.isPaused()) {
								newStatus = CacheItem.CacheStatus.PAUSED;
							}
							if (newStatus != null) {
								audioCacheService.setStatus(uri, newStatus);
								itemsChanged = true;
							}
						}
					}
				}
				else {
					// With no audio service only the file checks run. Entries that stay valid, or
					// are in any other state, skip via continue, so itemsChanged is set only when
					// an entry was actually rewritten.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;

						boolean validEntry = audioCacheService.isCached(uri);
						if (validEntry) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.available) {
								boolean isFileValid = storageGranted && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
								if (!isFileValid)
									audioCacheService.setAvailable(uri, false);
								else
									continue;
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean isFileValid = storageGranted && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
								if (isFileValid)
									audioCacheService.setAvailable(uri, true);
								else
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
							}
							else {
								continue;
							}
							itemsChanged = true;
						}
					}
				}
			}

			return itemsChanged;
		}

		@Override
		protected void onPostExecute(final Boolean itemsChanged) {
			if (!isCancelled() && itemsChanged) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * The receiver will process intents broadcast by the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A saved playlist was loaded. shouldPlay is decided before the field is replaced, by
			// comparing the service's list with the old one. Repeat is reset to OFF and shuffle is
			// taken from getShuffleMode; then the list is pushed to the service, shown and saved.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // new playlist.
				boolean shouldPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast24942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);
					refreshList();
					savePlaylist();

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a loaded playlist, with two differences: the list is not saved
				// here, because expandPlaylist asks the manager to save after expanding, and the
				// refresh progress is stopped.
				boolean shouldPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast24942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);
					refreshList();

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, which throws on a name that is not a
				// PlaylistStatus constant. Only an expansion error needs handling here, and it
				// ends the refresh progress.
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Pushes a new playlist to the audio service without losing its place. If the service
		 * holds a differing copy of the same playlist, its current item is looked up in the new
		 * list; if the service holds another playlist entirely, it is left alone.
		 */
		private void syncPlaylistToService(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				Playlist oldPlaylist = audioService.getPlaylist();

				if (oldPlaylist != null) {
					Playlist.prepare();
					// The playlist field already holds newPlaylist when the receiver calls this.
					if (oldPlaylist.matches((Object) playlist) == false) {
						if (oldPlaylist.isSamePlaylist(newPlaylist)) {
							// The old index is kept only if the new list has the same item there.
							// Example: the service is on index 3 and a new episode is added at the
							// top, so that item moves to 4; index 3 no longer matches and indexOf
							// finds 4. If indexOf fails a URI match is tried, and a result of -1
							// leaves the new list's index unchanged.
							int currentIdx = oldPlaylist.getCurrentIndex();
							if (currentIdx == -1 ||
									!AudioItem.areSame(
											newPlaylist.getItem(currentIdx),
											audioService.getCurrentItem())) {
								int f;
								AudioItem savedItem = audioService.getCurrentItem();
								if (savedItem != null) {
									f = newPlaylist.indexOf(savedItem);
									if (f == -1)
										f = newPlaylist.indexOfUri(savedItem.uri);
								}
								else {
									f = -1;
								}
								currentIdx = f;
							}
							if (newPlaylist.isValidIndex(currentIdx))
								newPlaylist.setCurrentIndex(currentIdx);
						}
						else {
							return;
						}
					}
					// Copies the service's playback state so rows draw the same state after the
					// swap.
					newPlaylist.playbackState = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 2;
			}
		}
	}

	/**
	 * Playback broadcasts are ignored unless the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;

			// State changes only redraw the rows, so the playing mark follows the service.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates write the seek bar and label directly, in the same way as
				// progressRunnable.
				if (progressBar != null) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// A playback error is shown in the track title view and kept for saved state.
				String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (statusText != null) setStatusText(statusText);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * -1 is ignored, so the last real position is kept.
	 */
	@Override protected final void onPositionChanged(int index, int options) {
		if (index != -1) selectedIndex = index;
	}

	/**
	 * Ads are allowed or refused by the shared gate, asked with the key none.
	 */
	@Override protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected final String getActivityType() {
		return ANALYTICS_NAME;
	}

	@Override protected final String getActivityTitle() {
		return getString(R.string.Podcast24942_activity_title);
	}

	@Override protected final boolean isHomeActivity() {
		return false;
	}

	@Override protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Restores dialog and menu state and reads the autoplay extras, then obtains the playlist in
	 * one of three ways. If the list is expandable, it comes through the manager; otherwise it is
	 * built directly from resources. If the manager is already busy, nothing is started and the
	 * result arrives by broadcast.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24942_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True while track info is shown or still being fetched.
		boolean trackInfoPending;
		// Values restored here feed onPrepareDialog and onCreateOptionsMenu, which run later.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a metadata fetch was running at save time, so track info counts
			// as pending for the playlist load below.
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setStatusText(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Missing extras default to no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// The manager is idle, so this screen decides how the list is obtained.
		if (Podcast24942_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast24942_track_types,
					R.array.Podcast24942_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A day is 60*60*1000*24 = 86,400,000 ms; while track info is showing or pending,
				// the maximum age passed is 0 instead.
				long maxAge = showingTrackInfo || trackInfoPending ?
						0 : 60 * 60 * 1000 * 24;
				loadPlaylist(maxAge);
			}
			else {
				// Not expandable: the list is built synchronously from the resource arrays and
				// shown at once, and the services receive it when they connect.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.path = "Podcast24942/podcast_playlist_407387_214224_24942";
				PlaylistExpander expander = builder
						.fromResources(this,
								R.array.Podcast24942_track_files,
								R.array.Podcast24942_track_titles,
								R.array.Podcast24942_track_descriptions,
								R.array.Podcast24942_track_types);
				expander.source = PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942_Episode";

				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// The manager is already loading or expanding. On a fresh start the expandable flag is
			// recomputed for the menu, and the refresh progress is shown if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast24942_track_types,
						R.array.Podcast24942_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast24942_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds share text as title (album, artist, date) uri inside the listening_to string. An
	 * empty part is left out together with its comma, and with no title only the URI is used.
	 * Example: title T, no album, artist A and a date give T (A, formatted date) followed by the
	 * URI.
	 */
	private String describeItem(AudioItem item) {
		String summary = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0)
					summary = item.uri;
			}
			else {
				summary = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					Date yearDate;
					summary += " (";
					if (hasAlbum) {
						summary += album;
						if (hasArtist)
							summary += ", " + artist;
						if (hasYear) {
							yearDate = DateParser.parse(year);
							// The two DateUtils flags are distinct bits, so adding them equals
							// OR-ing them: a date with an abbreviated month.
							summary += ", " + DateUtils.formatDateTime(this,
									yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE +
									DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else {
						if (hasArtist) {
							summary += artist;
							if (hasYear) {
								yearDate = DateParser.parse(year);
								summary += ", " + DateUtils.formatDateTime(this,
										yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE +
										DateUtils.FORMAT_ABBREV_MONTH);
								}
						}
						else {
							if (hasYear) {
								yearDate = DateParser.parse(year);
								summary += DateUtils.formatDateTime(this,
										yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE +
										DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					}
					summary += ")";
				}
				summary += " " + item.uri;
			}
		}
		return getString(R.string.listening_to, summary);
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file; the outcome comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.action.LOAD",
				null, this,
				Podcast24942_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24942_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * On return from the background, an expandable list is refreshed from the last status the
	 * manager recorded: an expanded list is expanded again, and a saved one is reloaded with a
	 * one-day maximum age.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24942_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60 * 60 * 1000 * 24);
			}
		}
	}

	/**
	 * Scroll position and playback state are written on every pause.
	 */
	@Override public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any running metadata fetch and drops references before the activity goes away.
	 */
	@Override public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four local
	 * receivers. Each step is guarded by flags or null checks so a repeated onStart does not bind
	 * or register twice; onStop undoes all of it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (audioBound == false && audioBindRequested == false) {
			audioBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null, this, AudioService.class);
			// The bind intent carries player type 2, the same value that onClick and
			// buildPlayIntent send.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheBound == false && audioCacheStarted == false) {
			audioCacheStarted = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service is not destroyed when onStop unbinds
			// it.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24942_cache.dat");
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay balanced.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then cancels the
	 * cache refresh, unbinds both services, unregisters every receiver and drops cached views.
	 */
	@Override public void onStop() {
		super.onStop();

		if (playlistExpandable && 
				Podcast24942_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter is detached from the cache before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCache((CacheSnapshot) null);

		// A save of the cache is requested before unbinding.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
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

		// Cleared so these views are looked up again after the next start.
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The manager reads the list from its static current playlist, so setCurrentPlaylist runs
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Podcast24942_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.action.SAVE",
				null, this,
				Podcast24942_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24942_playlist.json");
		startService(intent);
	}

	/**
	 * Records that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private CacheRefreshTask cacheRefreshTask;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the time label between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts a new refresh on each call; onStop cancels the one held in the field.
	 */
	private void startCacheRefresh() {
		cacheRefreshTask = new CacheRefreshTask();
		if (cacheRefreshTask != null)
			cacheRefreshTask.execute();
	}

	/**
	 * The platform line separator; two of them form the blank line between the stream title and
	 * the song title.
	 */
	private static final String INFO_NEWLINE = System.getProperty("line.separator");
	private static final String INFO_SEPARATOR = INFO_NEWLINE + INFO_NEWLINE;

	/**
	 * Posts to the handler created with the activity, so the dialogs are handled on the main
	 * thread. The posted code closes the progress dialog and builds the title and stream status
	 * block from the metadata. It clears artist, album and year so their sections are hidden, then
	 * opens the info dialog.
	 */
	private void startTrackInfoLoad(final AudioItem audioItem, final TrackInfo2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcast;

					// The metadata is compared by identity with TrackInfo2.empty(). For real
					// metadata, the song title, if any, is appended after a blank line, and a
					// five-line status block is built: online or offline, current and unique
					// listeners, peak, maximum and bitrate.
					if (metadata != null && metadata != TrackInfo2.empty()) {
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + INFO_SEPARATOR + metadata.getSongTitle();
						else
							trackInfoTitle = audioItem.title;
						shoutcast = "" +
								getString(
										(metadata.online != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline)) + INFO_NEWLINE +
										getString(R.string.metadata_current_listeners, metadata.currentListeners,
												metadata.uniqueListeners) + INFO_NEWLINE +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + INFO_NEWLINE +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + INFO_NEWLINE +
										getString(R.string.metadata_bitrate, metadata.bitrate);

					}
					else {
						// Without metadata only the item title is shown, and the empty status
						// block hides its section.
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);
					isNewLastBad(audioItem.uri);
				}
			});

	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Keeps the text for saved state and writes it into the title view, which is looked up on
	 * first use.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * Second step of setting a ringtone. If storage permission is already granted, the action runs
	 * at once. Otherwise it asks for permission, first showing a rationale dialog when the system
	 * suggests one. The grant comes back through onRequestPermissionsResult with permissionType as
	 * the request code.
	 */
	private void requestStoragePermission(int permissionType, final int itemIndex) {
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonIndex) {
								switch (buttonIndex) {
								case DialogInterface.BUTTON_POSITIVE:
									// The listener reads the field because it runs later; a cancel
									// or a negative press clears both pending values instead.
									ActivityCompat.requestPermissions(
											Podcast24942.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(
						this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		}
		else {
			// Permission is already held: run the chosen action and clear the pending state.
			switch (permissionType) {
			case REQUEST_EXTERNAL_STORAGE_RINGTONE:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_EXTERNAL_STORAGE_ALARM:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * First step on API 23 and later when settings cannot be written. After confirmation it opens
	 * the system screen for this package with request code 50, and onActivityResult continues with
	 * the storage permission.
	 */
	private void requestSettingsPermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonIndex) {
						switch (buttonIndex) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system screen that grants permission to write settings.
		if (requestCode == 50) {
			// Write access was granted, so the flow continues to the storage permission with the
			// saved action and item; otherwise the pending request is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemIndex != -1)
					requestStoragePermission(pendingPermissionType, pendingItemIndex);
			}
			else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs the action only when the first result is a grant. Pending values are cleared
		// afterwards in every case, including request codes handed to the superclass.
		switch (requestCode) {
		case REQUEST_EXTERNAL_STORAGE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_EXTERNAL_STORAGE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid and item found, not a
	 * live stream, and for ringtones a device with telephony. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type; each failure shows
	 * a toast instead.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		boolean externalStorageAvailable = isExternalStorageMounted();

		if (externalStorageAvailable) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeString = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeString),
								Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() == false &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// A device without telephony cannot take a ringtone.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			String typeString = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							typeString), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes pos current, gives the service this playlist and sends its play action with the track
	 * index. Saved cache progress is passed as SEEK_TO, so a saved 0 still sends 0, while a
	 * negative value sends nothing. Nothing is sent when there is no adapter item or no bound
	 * service.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem =
				adapter != null ? (AudioItem) adapter.getItem(pos) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", pos);
			if (audioCacheService != null) {
				int position =
						audioCacheService.getProgress(audioItem.uri);
				if (position >= 0)
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
			}
			startService(intent);
			// Cleared so the title view is looked up again.
			trackTitleView = null;

			// Binds if the service is not bound yet, reusing the play intent.
			if (audioBound == false) {
				audioBindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeString;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeString;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Seeds the manager with a playlist built with the same settings as onCreate's resource build.
	 * It then asks the manager to expand from the resource arrays and to save to the JSON file
	 * afterwards. PlaylistManagerReceiver handles the result, and the refresh progress starts now.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast24942_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Podcast24942/podcast_playlist_407387_214224_24942";
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942_Episode";
		Podcast24942_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24942_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24942_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24942_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24942_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24942_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and updates it afterwards, restores the saved scroll
	 * position, then handles any pending autoplay. A requested track plays only if the service is
	 * stopped, or paused on another playlist. Example: AutoPlayTrack 5 while the service plays
	 * this list leaves playback alone but still resets the request to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this,
							playlist, audioCacheService,
							R.layout.podcast_list_row_podcast24942));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isForMainList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true ||
						(audioService.isPaused() == true && !isForMainList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending == false) {
				// Nothing to autoplay.
				return;
			}
			else {
				boolean isForMainList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true ||
						(audioService.isPaused() == true && !isForMainList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Repeat mode goes to the named shared preferences file; list index, current track and player
	 * state go to this activity's own preferences.
	 */
	private static final String SHARED_PREF_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";

	/**
	 * Returns ShuffleMode.SEQUENTIAL; every playlist built, loaded or expanded here takes its
	 * shuffle mode from this method.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			boolean playing = playlist != null;
			if (playing)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 if none was
	 * saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstCompletelyVisibleItemPosition = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
		}
	}

	/**
	 * True whenever the service holds this screen's playlist, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private int unsetPositionA = -536870913;
	private int unsetPositionB = -536870913;

	/**
	 * Saves the first fully visible row to this activity's preferences with a synchronous commit,
	 * and, when there is a playlist, its playback state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;

		// Save the first completely visible item.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, as with an empty list, so 0 is stored.
		if (position == -1) position = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, position);
				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				 editor.commit();
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Save data in a bundle.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		// Stores the track info request and dialog fields, plus the menu and status flags that
		// onCreate reads back.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Creates the two managed dialogs. The progress dialog stops any running fetch when the user
	 * cancels it. The info dialog's view is inflated once and kept in trackInfoView, so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case GET_TRACK_INFO_DIALOG: {
			ProgressDialog p = new ProgressDialog(this);
			dialog = p;
			p.setMessage(getString(R.string.getting_track_info));
			p.setIndeterminate(true);
			p.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		}
		case TRACK_INFO_DIALOG: {
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			dialog =
					new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Closing the dialog either way clears the flag, so it is not saved as
					// showing.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
					).create();
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * The same listener serves both buttons; the listeners passed in tell them apart by the button
	 * index.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok,
				clickListener)
		.setNegativeButton(android.R.string.cancel,
				clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Fills the info dialog, or starts the fetch for the progress dialog. In the info dialog, each
	 * section (artist, album, year, stream status and description) is hidden with its heading and
	 * line when its text is empty.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo == false || trackInfoView == null) return;
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = trackInfoTitle;
				// An empty title is replaced with the track_has_no_title string.
				if (title == null || title.length() == 0)
					title = getString(R.string.track_has_no_title);
				textView.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}
			else {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}
			else {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}
			else {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}
			else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText =
					(TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
			else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Scrolling is posted so it runs after the new text has been laid out.
					final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (sv != null)
						sv.post(new Runnable() {
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
			}
			break;
		case GET_TRACK_INFO_DIALOG:
			// The item is taken and cleared so a later prepare of the same dialog does not fetch
			// it again. It is set again when a fetch starts, which keeps it in saved state during
			// the fetch.
			final AudioItem audioItem = trackInfoItem;
			trackInfoItem = null;

			if (audioItem != null) {
				// Live streams get their server status page, unless their URI equals lastBadHtml;
				// in that case the dialog opens with empty status info.
				if (audioItem.type.isLiveStream()) {
					if (isNewLastBad(audioItem.uri)) {
						trackInfoItem = audioItem;
						TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackInfo2 result) {
										// ShoutcastInfoTask hands over null when the status page can't be had.
										if (result == null) {
											onDownloadException(null);
											return;
										}
										startTrackInfoLoad(audioItem, result);
									}
	
									// A cancelled task tells its listener nothing.
									public void onDownloadCancelled() {
										if (handler != null) handler.post(new Runnable() {
											public void run() {
												removeDialog(GET_TRACK_INFO_DIALOG);
												trackInfoItem = null;
												trackInfoTask = null;
											}
										});
	
									}
	
									public void onDownloadException(Exception exception) {
										if (handler != null) handler.post(new Runnable() {
											public void run() {
												removeDialog(GET_TRACK_INFO_DIALOG);
												trackInfoItem = null;
												trackInfoTask = null;
												Toast.makeText(Podcast24942.this, R.string.metadata_unavailable_for_track,
														Toast.LENGTH_LONG).show();
											}
										});
									}
								};
						// The task is kept in trackInfoTask so cancelling the progress dialog can
						// stop it.
						ShoutcastInfoTask downloader = new ShoutcastInfoTask(streamCallback);
						trackInfoTask = downloader;
						downloader.execute(audioItem.uri);
					}
					else {
						startTrackInfoLoad(audioItem, TrackInfo2.empty());
					}
				}
				else {
					// Other items have their tags read, from the asset file for assets and from
					// the URI otherwise.
					trackInfoItem = audioItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 tags) {
							removeDialog(GET_TRACK_INFO_DIALOG);
							trackInfoTitle = tags.title;
							trackInfoArtist = tags.artist;
							trackInfoAlbum = tags.album;
							trackInfoYear = tags.year;
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							trackInfoShoutcast = "";
							showingTrackInfo = true;
							trackInfoItem = null;
							trackInfoTask = null;
							showDialog(TRACK_INFO_DIALOG);
						}

						// A cancelled task tells its listener nothing.
						public void onDownloadCancelled() {
							trackInfoTask = null;
							trackInfoItem = null;
						}

						public void onDownloadException(Exception exception) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new Runnable() {
								public void run() {
									removeDialog(GET_TRACK_INFO_DIALOG);
									Toast.makeText(Podcast24942.this, R.string.metadata_unavailable_for_track,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// Assets sit under the playlist folder when one is set: folder audio
							// and URI ep1.mp3 open audio/ep1.mp3.
							String file = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								file = folder + "/" + file;
							task.execute(getAssets().openFd(file));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new Runnable() {
								public void run() {
									removeDialog(GET_TRACK_INFO_DIALOG);
									Toast.makeText(Podcast24942.this, R.string.metadata_unavailable_for_track,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else {
				// No item to fetch, so the progress dialog is just closed.
				if (handler != null) handler.post(new Runnable() {
					public void run() {
						removeDialog(GET_TRACK_INFO_DIALOG);
					}
				});
			}
			break;
		}
	}

	/**
	 * Transport buttons. Play, pause and stop go to the service as intents. Previous and next go
	 * to the service only when it holds this playlist; otherwise they move the list's own current
	 * index and redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Plays the playlist's current index, or index 0 without a playlist.
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);

				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);


				Analytics.logEvent(ANALYTICS_NAME, "Play",
						"Podcast24942");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying() == true) {
				Intent intent =
						new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying() == true) {
				Intent intent =
						new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE. A
	 * toast appears only for a non-empty message, so the menu paths, which pass null, change the
	 * mode silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs =
				getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "",
							Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Inflates the options menu. Share is put in the action bar when showShareAction is set and
	 * removed otherwise. Refresh is kept only when refreshNeeded, and a progress request made
	 * before the menu existed starts now that its item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Shows goto-current-track only when the service holds this playlist and the list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoMenu = menu.findItem(R.id.goto_current_track);
		if (gotoMenu != null) {
			boolean forCurrent = this.playlist != null && audioService != null;
			if (forCurrent) forCurrent =
					this.playlist.isSamePlaylist(audioService.getPlaylist());
			int trackIdx = forCurrent ? playlist.getCurrentIndex() : -1;
			gotoMenu.setVisible(forCurrent && trackIdx != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expands the refresh item's action view to show progress; if the item does not exist yet, the
	 * request is remembered in progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the progress view if present and forgets any remembered request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Refresh saves scroll state and expands the list again; the other items are handled in the
	 * second switch, and anything still not handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			handled = true;

			Analytics.logEvent(ANALYTICS_NAME, "Refresh",
					"Podcast24942");

			break;
		}

		if (!handled) {
			Intent intent;
			switch (item.getItemId()) {
			case R.id.goto_current_track:
				boolean forCurrent = this.playlist != null && audioService != null;
				if (forCurrent) forCurrent =
						this.playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIdx = forCurrent ? playlist.getCurrentIndex() : -1;
				if (forCurrent == false || trackIdx == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
							.show();
				}
				else {
					// Opens the episode screen at the playing track. The playlist travels through
					// the manager's static current playlist, and the intent carries only the
					// index.
					intent = new Intent(this, Podcast24942_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIdx);
					Podcast24942_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				handled = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the active service's now-playing text plus the item URI.
				// Without an active service it comes from describeItem of the list's current item,
				// and failing both from the app name. Now-playing text equal to no_track is
				// skipped.
				String messageText = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						messageText = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (messageText.length() > 0) messageText += " ";
						messageText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					messageText = describeItem(playlist.getCurrentItem());
				}
				if (messageText.length() == 0)
					messageText = getString(R.string.listening_to,
							AppUtils.getAppName(this, sourceId));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				handled = true;

				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.shuffle_mode_on:
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the episode screen for the tapped track.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored. The playlist is handed over through the manager, and the
		// episode screen opens after any interstitial ad.
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast24942_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24942_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds the context menu for an item in the list.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Rows with an invalid index get no menu.
		if (playlist == null) return;
		if (playlist.isValidIndex(position) == false) return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			boolean showOption;

			// A remote item with no local file gets download and stream options and play controls
			// driven by the service. Anything local gets play, pause, stop, rewind and delete
			// based on the playlist's playback state.
			showOption = audioItem != null && audioItem.isRemote() &&
					audioItem.isLocalFile() == false &&
					audioCacheService.hasLocalFile(audioItem.uri) == false;
			if (showOption == true) {
				if (cacheActionsEnabled) {
					String uri = audioItem.uri;
					// Download is offered unless the item is queued, downloading, downloaded or
					// playing; download-and-play is also withheld while it streams.
					boolean showAction =
							audioCacheService != null &&
							(audioCacheService.getStatus(uri) != CacheItem.CacheStatus.QUEUED &&
							audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING &&
							audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADED &&
							audioCacheService.getStatus(uri) != CacheItem.CacheStatus.PLAYING);
					if (showAction == true) {
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_DOWNLOAD, position, 0,
								R.string.audio_context_menu_download);
					}
				}

				String uri = audioItem.uri;
				showOption = audioCacheService != null &&
						audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (showOption) {
					menu.add(MENU_CANCEL_DOWNLOAD, position, 0,
							R.string.audio_context_menu_cancel_download);
				}

				uri = audioItem.uri;
				// Streaming is offered unless the item already streams, downloads, is downloaded
				// or plays.
				showOption = audioCacheService != null &&
						(audioCacheService.getStatus(uri) != CacheItem.CacheStatus.STREAMING &&
						audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING &&
						audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADED &&
						audioCacheService.getStatus(uri) != CacheItem.CacheStatus.PLAYING);
				if (showOption) {
					menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// Pause needs the service playing this very track. Stop needs it playing or
				// paused, and rewind then appears only past position 0. For other tracks, rewind
				// appears when the cache holds progress above 0.
				boolean forMainPlaylist = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
				boolean forThisTrack = forMainPlaylist &&
						playlist.isCurrentIndex(position);
				if (forThisTrack && audioService.isPlaying()) {
					menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				if (forThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_RESTART, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0) menu.add(MENU_RESTART, position, 0,
							R.string.audio_context_menu_rewind);
				}
			}
			else {
				boolean forMainPlaylist = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
				boolean forThisTrack = forMainPlaylist;
				forThisTrack = forThisTrack && playlist.isCurrentIndex(position);
				// Local items use the playlist's playback state. Example: this track Preparing
				// gives Play, Pause and Stop, while Playing gives Pause and Stop only.
				PlaybackState playbackState = playlist.playbackState;
				if (!forThisTrack || playbackState != PlaybackState.Playing) {
					menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (forThisTrack) {
					if (playbackState == PlaybackState.Playing ||
							playbackState == PlaybackState.Preparing) {
						menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != PlaybackState.Stopped) {
						menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_RESTART, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0) menu.add(MENU_RESTART, position, 0,
							R.string.audio_context_menu_rewind);
				}

				if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri) == true) {
					menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added for every valid row when sharing is enabled, whether or not the cache
		// service is bound.
		if (shareEnabled) {
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the list position the menu was built for, and -1 goes to the superclass.
	 * Groups 1 to 3 run the ringtone flow: settings permission first when needed, then storage
	 * permission. Handled groups return true.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings() == true)
					requestStoragePermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, id);
				else
					requestSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, id);
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings() == true)
					requestStoragePermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, id);
				else
					requestSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, id);
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings() == true)
					requestStoragePermission(REQUEST_EXTERNAL_STORAGE_ALARM, id);
				else
					requestSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM, id);
			}
			break;
		case MENU_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String shareText = describeItem(audioItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to,
									AppUtils.getAppName(this, sourceId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(Podcast24942.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Podcast24942.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		case MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			break;
		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null &&
						audioItem.isRemote() == true &&
						!audioItem.type.isLiveStream()) {
					// A fresh request code per download keeps this PendingIntent from matching one
					// made for another track, since PendingIntent matching ignores extras.
					final int requestCode = RequestCodes.next();
					PendingIntent pendingIntent =
							buildPlayPendingIntent(this, playlist,
									id, audioItem.title, requestCode);
					if (pendingIntent != null) {
						// With the cache bound, the download starts directly; otherwise the same
						// request goes to the service as a DOWNLOAD intent carrying the autoplay
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithAutoplay(
									audioItem.uri, false, true, pendingIntent);
						}
						else {
							Intent downloadIntent =
									new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(downloadIntent);
						}

						Analytics.logEvent(ANALYTICS_NAME, "Play",
								"Podcast24942");
					}
					else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_STREAM:
		// Stream and play both go through playTrack.
		case MENU_PLAY:
			playTrack(id);


			Analytics.logEvent(ANALYTICS_NAME, "Play",
					"Podcast24942");
			break;
		case MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null &&
						audioItem.isRemote() == true &&
						!audioItem.type.isLiveStream()) {
					if (audioCacheService != null)
						audioCacheService.startDownload(audioItem.uri, false);
					else {
						Intent intent =
								new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			break;
		case MENU_CANCEL_DOWNLOAD:
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String uri = audioItem.uri;
						audioCacheService.cancelDownload(uri);
					}
				}
			}
			break;
		case MENU_PAUSE:
			if (audioService != null && playlist != null) {
				boolean isForMainList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isForTrack = isForMainList ? playlist.isCurrentIndex(id) : false;
				// Pause and stop act only when this row is the current track of the playlist the
				// service holds.
				if (isForTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_STOP:
			if (audioService != null && playlist != null) {
				boolean isForMainList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isForTrack = isForMainList ? playlist.isCurrentIndex(id) : false;
				if (isForTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_RESTART: {
			if (audioService != null && playlist != null) {
				// Rewinding the service's current track seeks to 0 and clears saved progress; for
				// any other track only the saved progress is reset. Example: saved progress 90000
				// becomes 0, so playTrack later sends SEEK_TO 0 and playback starts from the
				// beginning.
				boolean save = false;
				boolean isForMainList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isForTrack = isForMainList ? playlist.isCurrentIndex(id) : false;
				if (isForTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}
					save = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(id), 0);
					save = true;
				}
				if (save) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case MENU_DELETE: {
			// Deletion goes to the bound cache or, when it is unbound, through a DELETE intent;
			// the resulting DELETED broadcast shows a toast if the item is in this playlist.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					}
					else {
						Intent intent =
								new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Wraps the play intent in a service PendingIntent, which is handed to the cache service with
	 * an autoplay download request.
	 */
	static PendingIntent buildPlayPendingIntent(Context context,
			Playlist playlist, int index, String title, int requestCode) {
		PendingIntent intent =
				PendingIntent.getService(context,
						requestCode,
						buildPlayIntent(context, playlist, index, title),
						0);
		return intent;
	}

	/**
	 * Builds the AudioService PLAY intent with the track index, player type 2, the playlist id,
	 * the manager's action prefix, the title when non-empty, and a PendingIntent that loads the
	 * saved JSON playlist.
	 */
	private static Intent buildPlayIntent(Context context,
			Playlist playlist, int index, String title) {
		Intent playIntent =
				new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
						null, context,
						AudioService.class);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
				index);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
					playlist.id);
		}
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24942_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

		// Lets the audio service reload the saved playlist when it needs it.
		Intent loadPlaylistIntent = Podcast24942_PlaylistManager.createLoadIntent(context,
				"Podcast24942_playlist.json");
		// Its own request code keeps this PendingIntent distinct from the play one.
		PendingIntent loadIntent =
				PendingIntent.getService(context,
						RequestCodes.next(),
						loadPlaylistIntent, 0);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				loadIntent);
		return playIntent;
	}
}
