/*
 * Runs a podcast episode list screen that keeps its rows, the audio playback service and the
 * download cache service in step with one playlist. The playlist comes either straight from
 * resource arrays or through a playlist manager service. The manager answers with local
 * broadcasts, which PlaylistManagerReceiver handles by swapping the playlist, handing it to the
 * playback service and redrawing the list. onStart binds both services and registers four local
 * receivers, and onStop undoes all of it, so service and receiver fields are valid only between
 * those two calls. CacheSyncTask runs after each connection or cache load and checks every cache
 * entry against the files on storage and the current playback state. Row taps, context-menu items
 * and buttons turn into intents for the services, and the services' broadcasts trigger adapter
 * redraws.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.app.AlarmManager;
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
 * The activity is its own click, row-click, context-menu and adapter listener; refreshList passes
 * it three times when it builds the PlaylistAdapter.
 */
public class Podcast24913 extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Static and set to true, so the download entries in the item context menu are offered for
	 * every remote item whose cache status allows it.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * The context menu uses the group id to carry the action and the item id to carry the track
	 * index, and onContextItemSelected reads them back the same way.
	 */
	private static final int MENU_AUDIO_CONTEXT_DOWNLOAD = 12;
	private static final int MENU_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_AUDIO_CONTEXT_PLAY = 15;
	private static final int MENU_AUDIO_CONTEXT_STOP = 17;
	private static final int MENU_AUDIO_CONTEXT_PAUSE = 16;
	private static final int MENU_AUDIO_CONTEXT_REIVIND = 18;
	/**
	 * 11 + 2 gives 13 and 11 + 3 gives 14, which sit between the download id 12 and the play id
	 * 15, so none of the 11–19 group ids collide.
	 */
	private static final int MENU_AUDIO_CONTEXT_CANCEL_DOWNLOAD = MENU_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY + 2;
	private static final int MENU_AUDIO_CONTEXT_STREAM = MENU_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY + 3;
	private static final int MENU_AUDIO_CONTEXT_DELETE = 19;

	/**
	 * These group ids (1 to 6) share no range with 11–19. Dialog ids and permission codes reuse
	 * the same small numbers, but those are separate name spaces.
	 */
	private static final int MENU_AUDIO_CONTEXT_SHARE = 4;
	private static final int MENU_AUDIO_CONTEXT_AS_RINGTONE = 1;
	private static final int MENU_AUDIO_CONTEXT_AS_NOTIFICATION = 2;
	private static final int MENU_AUDIO_CONTEXT_AS_ALARM = 3;
	private static final int MENU_AUDIO_CONTEXT_PROPERTIES = 6;

	/**
	 * Passed to showDialog, which routes through onCreateDialog and then onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Each code goes to requestPermissions and comes back in onRequestPermissionsResult.
	 * requestStoragePermission also uses it to pick the ringtone, notification or alarm sound
	 * type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 0x01;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 0x02;
	private static final int PERMISSION_REQUEST_ALARM = 0x03;
	/**
	 * Result code for the system write-settings screen; onActivityResult matches it before
	 * continuing to the storage-permission step.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_SETTINGS = 0x32;

	/**
	 * Keys in the activity's private preferences written by savePlaybackState;
	 * restoreScrollPosition reads LISTINDEX_KEY back to scroll the list.
	 */
	private static final String LISTINDEX_KEY = "listIndex";
	private static final String PLAYERSTATE_KEY = "playerState";
	private static final String CURRENTTRACK_KEY = "currentTrack";
	/**
	 * The cache service selects DOWNLOADED_FILENAME and then merges AUDIOTREE_FILENAME. The LOADED
	 * broadcast is acted on only when it names one of these two files.
	 */
	private static final String DOWNLOADED_FILENAME = "audio_cache.dat";
    private static final String AUDIOTREE_FILENAME = "Podcast24913_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast24913_playlist.json";
	private static final String APPLICATION_VARIANT = "Podcast24913";
	private static final String ANALYTICS_CATEGORY = "Podcast";
	/**
	 * Used as the playlist path for both the resource-built playlist and the manager-expanded one,
	 * with EPISODE_ACTIVITY_CLASS as each item's class name.
	 */
	private static final String PLAYLIST_FOLDER = "Podcast24913/podcast_playlist_407387_214224_24913";
	private static final String EPISODE_ACTIVITY_CLASS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913_Episode";


	/**
	 * Kept so onSaveInstanceState can store it and onCreate can write it back into the title view.
	 */
	private String statusText;

	/**
	 * One gate shared by every instance of this activity, queried by shouldShowAds.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Non-null only after onServiceConnected; onDestroy clears it. Most callers null-check it
	 * because clicks can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound and binding flags keep onStart from issuing a second bind while one is already in
	 * flight or done; onStop resets both.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recent reconcile task; onStop cancels it so its loop stops at the next isCancelled
	 * check.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Dialog view and contents filled by showTrackInfo or restored from the saved bundle, then
	 * copied into the views by onPrepareDialog.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is saved as a parcelable so that after recreation
	 * onCreate treats the fetch as ongoing.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task; cancelling the progress dialog or destroying the activity cancels it
	 * with interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a live stream's URI by isNewHtml; a match skips the remote fetch and shows
	 * empty info. It is read from a listener callback path, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the manager service; this decides saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Both this flag and autoPlayTrack (below) request a start once the service and playlist are
	 * ready; a track index in autoPlayTrack wins over playing from track 0.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner should show but the menu item does not exist yet;
	 * onCreateOptionsMenu applies it later.
	 */
	private boolean startProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int savedValue;

	/**
	 * Passed to AppUtils.getAppName when a share message needs a fallback text.
	 */
	int sourceId = -1;
	/**
	 * -1 in both means no permission flow is pending. The type field carries the track index
	 * through the asynchronous permission and settings callbacks.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	private int lastSeekX = -536870913;
	private int lastSeekY = -536870913;
	/**
	 * serviceBinding is set before bindService and cleared only in onStop, so onStart does not
	 * bind twice during a slow connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareInContextMenu = true;
	private boolean shareInOptionsMenu = true;
	private boolean blinkingOn = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * there and may touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; cleared once
	 * playTrack has been tried.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the screen adopts the service's playlist when it is the same list, so both share
	 * one current index and state. It gives the service its own playlist when the service has
	 * none, and leaves the service alone when it is busy with a different list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Nothing is synced before a playlist exists; PlaylistManagerReceiver syncs later when
			// the playlist arrives.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Replacing the local object with the service's one makes later
					// setCurrentIndex calls act on the list the service plays.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Rows now depend on service state too, so cache statuses are checked again.
				startCacheSync();
				// Autoplay waits here when the playlist loaded before the service connected; both
				// requests are cleared so a reconnect does not replay.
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
			// Rebuilds the menu so onPrepareOptionsMenu can re-evaluate the "go to current track"
			// item against the new service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache is loaded before the adapter and sync task use it, so row statuses
	 * come from the right cache files.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// Order matters: the download cache file is selected first, then the tree file is
			// merged into it.
			audioCacheService.selectCache(DOWNLOADED_FILENAME);
			audioCacheService.loadAndMerge(AUDIOTREE_FILENAME);
			// Reactivates the service only when it is already playing this same list.
			if (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Drops the snapshot and detaches the cache from the adapter so rows stop querying a
			// gone service.
			audioCacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. blinkingOn starts
	 * false, so the first tick hides it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkingOn ? View.VISIBLE : View.INVISIBLE);
				blinkingOn = !blinkingOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time from the service and re-posts itself every 1000 ms
	 * only while playing, so it stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekTimeMS = audioService.getPosition();

					// A position of -1 means the service has no position, so the text shows "0:00"
					// in place of a formatted time.
					if (seekTimeMS != -1) {
						seekBar.setProgress(seekTimeMS);
						setCurrentTimeText(TimeFormatter.format(seekTimeMS));
					}
					else {
						seekBar.setProgress(seekTimeMS);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Collapses the refresh action view and clears startProgress so a later onCreateOptionsMenu
	 * does not expand it again.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	/**
	 * The playlist is handed over through the manager's static slot before the save intent starts,
	 * since the service reads that slot and the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.action.SAVE",
				null, this, Podcast24913_PlaylistManager.class);

		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast24913_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * With flags 0, an existing PendingIntent that matches the same intent and request code comes
	 * back with its old extras, so callers pass a fresh RequestCodes.next() value for each track.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		PendingIntent sender = PendingIntent.getService(context,  requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);

		return sender;
	}

	/**
	 * Builds the play command and embeds a PendingIntent that reloads the saved playlist file, so
	 * the service can get the playlist back from that file when it needs to.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);

		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24913_PlaylistManager.getActionPrefix());
		// A null or empty title adds no extra.
		if (title != null && (!title.isEmpty())) {
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24913_PlaylistManager.loadIntent(context, PLAYLIST_FILENAME);
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return serviceIntent;
	}

	/**
	 * Applies the repeat mode to the service and the local playlist and stores its name under
	 * "REPEAT_MODE". A null or empty toastText shows no toast, which is how the options menu calls
	 * it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		// commit writes synchronously, so the value is on disk before the method returns.
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		// One Toast is reused, so rapid taps on the repeat button replace the text instead of
		// stacking messages.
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

	/**
	 * True only when the cache service is bound, the name is non-empty and the resolved path
	 * exists on disk. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFile(String trackFile) {
		// Read once into a local because onStop can null the field on the main thread while the
		// background task is between the check and the call.
		AudioCacheService audioCacheService = this.audioCacheService;
		if (audioCacheService != null && trackFile != null && trackFile.length() > 0) {
			String cacheFile = audioCacheService.getFilePath(trackFile);

			if ((new File(cacheFile)).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks the view up lazily because onStop and playTrack null titleView, which forces a fresh
	 * lookup here.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Makes a new task on every call because an AsyncTask instance can be executed only once.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	// Hands the new playlist to the service, keeping its current track when the service plays an equivalent playlist.
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			// When the service has no playlist, the index lookup is skipped and the new playlist
			// is simply handed over below.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Skips the index recovery when the service's list matches the screen's playlist;
				// callers have already set that field to newPlaylist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service plays episode X at index 3, and the refreshed list
					// gained a new episode at the top. getItem(3) is no longer X, so indexOf finds
					// X at 4 (or indexOfUri does by URI), and 4 becomes the current index.
					int oldTrack = servicePlaylist.getCurrentIndex();

					if (oldTrack == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(oldTrack),
									audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();

						if (oldItem != null) {
							oldTrack = newPlaylist.indexOf(oldItem);
							if (oldTrack == -1) {
								oldTrack = newPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else {
							oldTrack = -1;
						}
					}
					// -1 or an index past the new list's end leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(oldTrack)) {
						newPlaylist.setCurrentIndex(oldTrack);
					}
				}
				// Copied so rows drawn from the local playlist show the service's play state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the request first because the answer may arrive later through a dialog or
	 * onRequestPermissionsResult. When the permission is already granted, it acts at once and
	 * clears the pending pair.
	 */
	private void requestStoragePermission(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// OK starts the system request with the stored code; the negative button, other
			// buttons or cancelling clears the pending pair.
			if (shouldProvideRationale) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast24913.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// requestType carries the track index; codes other than the three sound requests do
			// nothing.
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsSound(requestType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the user to grant write-settings on the system screen for this package. The answer
	 * comes back in onActivityResult, which then continues with the storage-permission step using
	 * the same pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, REQUEST_WRITE_EXTERNAL_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid index with an item, not a
	 * live stream, and for ringtones a telephony-capable device. Only then is the item, its folder
	 * and the sound type handed to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams have no file to use as a sound, so the user gets a toast naming
					// the sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG)
								.show();
					}
					else if (soundType != RingtoneManager.TYPE_RINGTONE ||
							isPhone()) {
						// Notifications and alarms go through on any device; a ringtone needs
						// isPhone to be true.
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
					else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Sets the current index first, even when the service is not bound yet. The service call
	 * itself needs an adapter item and a connected service; without them nothing is started here.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter rather than the playlist, so the index must match the
		// adapter's rows.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int seekTo = -1;

			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// A saved progress of 0 or more makes the service resume from that point; negative
				// means none and adds no seek extra.
				seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				}
			}
			startService(serviceIntent);
			// Cleared so the next setStatusText looks the title view up again.
			titleView = null;
			// Binds as well when the service was started before a connection existed, so
			// onServiceConnected later sets audioService.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Turns a RingtoneManager sound type into its display name for toasts.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;

		switch (soundType) {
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
				// Any type other than the three RingtoneManager constants throws; setAsSound only
				// passes those three.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resId);
	}

	/**
	 * Rebuilds the playlist from resources through the manager service: an empty playlist with the
	 * list settings goes into the shared slot, the intent names the four resource arrays, and the
	 * result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast24913_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = PLAYLIST_FOLDER;
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = EPISODE_ACTIVITY_CLASS;
		// The shell must be in the static slot before the service starts, since the intent does
		// not carry it.
		Podcast24913_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24913_track_files);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24913_track_titles);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24913_track_descriptions);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24913_track_types);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The manager saves the expanded list itself, so the EXPANDED handler does not call
		// savePlaylist.
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);
		// Shows the refresh spinner now, or defers it to onCreateOptionsMenu when the menu item is
		// not there yet.
		updateRefreshState();
	}

	/**
	 * Creates the adapter on first use and otherwise updates it, restores the saved scroll
	 * position, then handles any pending autoplay request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call passes the cache service even when it is still null; a later call or the
		// cache connection sets it on the adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							audioCacheService,
							R.layout.podcast_list_row_podcast24913));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisSet = playlist.isSamePlaylist(audioService.getPlaylist());

				// Starts only when the service is stopped, or paused on a different list, so a
				// paused track of this same list is not restarted.
				if (audioService.isStopped() ||
						(audioService.isPaused() && (!playingThisSet))) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when playback was not started, so an unmet request is not retried
				// later.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playingThisSet = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && (!playingThisSet))) {
					playTrack(0);
				}
			}
			// Cleared whenever both playlist and service exist, whether or not playback started.
			autoPlayPending = false;
		}

	}

	// The shuffle mode is fixed to sequential, so the fallbacks below are never used.
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * With no saved index the list scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt(LISTINDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's state name and current index in the
	 * activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();

				if (edit != null) {
					edit.putInt(LISTINDEX_KEY, listIndex);
					if (playlist != null) {
						edit.putString(PLAYERSTATE_KEY, playlist.playbackState.name());
						edit.putInt(CURRENTTRACK_KEY, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist accepts as this screen's
	 * list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API level 23 (M) there is no runtime write-settings check, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * True only for the MEDIA_MOUNTED state; read-only or absent storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Negative indices are ignored. The episode screen reads the shared playlist slot and the
	 * "TRACK_INDEX" extra.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24913_Episode.class);

		// CLEAR_TOP reuses an episode screen already on the stack instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast24913_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch is wrapped in an IntentLauncher and handed to AdLoader.showInterstitial,
		// which then runs it.
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	//~ Methods for AndromoActivity:
	@Override
	protected final void applyThemeColors(final int oldOrientation, final int newOrientation) {
		if (oldOrientation != -1) {
			savedValue = oldOrientation;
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
		return ANALYTICS_CATEGORY;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24913_activity_title);
	}

	/**
	 * Asks the shared gate with the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the item menu in two shapes. Remote items without a local file get download, cancel,
	 * stream and transport entries; local or downloaded items get play, transport and delete.
	 * Without the cache service only share can appear. Every entry carries the track index as its
	 * item id.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// The remote branch applies only when the item is remote, not a local file, and
				// not yet in the cache as a local file.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
					String fromUri = item.uri;

					if (downloadEnabled) {
						CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(fromUri);
						// Download is offered only when the item is not already queued,
						// downloading, downloaded or playing from the cache.
						boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED &&
								downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
								downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
								downloadStatus != CacheItem.CacheStatus.PLAYING;

						if (canDownload) {
							// Download-and-play is also hidden while the item is streaming, since
							// it is already playing.
							if (audioCacheService.getStatus(fromUri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(MENU_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY,
										index,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_AUDIO_CONTEXT_DOWNLOAD,
									index,
									0,
									R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only during an active download.
					if (audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(MENU_AUDIO_CONTEXT_CANCEL_DOWNLOAD,
								index,
								0,
								R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(fromUri);

					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (streamStatus != CacheItem.CacheStatus.STREAMING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
							streamStatus != CacheItem.CacheStatus.PLAYING) {
						menu.add(MENU_AUDIO_CONTEXT_STREAM,
								index,
								0,
								R.string.audio_context_menu_stream);
					}

					// Counts as current only when the service plays this same list and the index
					// is its current one.
					boolean isCurrent = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);

					if (isCurrent && audioService.isPlaying()) {
						menu.add(MENU_AUDIO_CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_AUDIO_CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_AUDIO_CONTEXT_REIVIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						// A track that is not current offers rewind when the cache has saved
						// progress above 0 for it.
						menu.add(MENU_AUDIO_CONTEXT_REIVIND, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean isCurrent = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					// This branch reads the state copied into the playlist rather than asking the
					// service.
					AudioService.PlaybackState audioState = playlist.playbackState;

					// Play is hidden only for the current track while it is playing.
					if (!isCurrent || audioState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_AUDIO_CONTEXT_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						// Preparing counts as playing for pause, so a track that is still
						// buffering can be paused.
						if (audioState == AudioService.PlaybackState.Playing ||
								audioState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_AUDIO_CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (audioState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_AUDIO_CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_AUDIO_CONTEXT_REIVIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_AUDIO_CONTEXT_REIVIND, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete only when a local copy exists in the cache.
					if (item != null && audioCacheService.hasLocalFile(item.uri)) {
						menu.add(MENU_AUDIO_CONTEXT_DELETE,
								index,
								0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareInContextMenu) {
				menu.add(MENU_AUDIO_CONTEXT_SHARE,
						index,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling
	 * through back or outside the dialog calls cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the pending fetch, then posts the dialog work to the handler so it runs on the
	 * activity's thread whichever thread the fetch calls back on.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String status;
					// Compared by identity with TrackInfo2.empty(), which callers pass when no
					// info could be read; that case shows the item title only with an empty status
					// section.
					if (info != null && info != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");

						// A non-empty song title is appended below the item title after a blank
						// line.
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								(item.title + eol + eol + info.getSongTitle()) :
								item.title;
						// Status text is online or offline, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						status = getString(info.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								eol +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								eol +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								eol +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								eol +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						status = "";
					}
					trackInfoShoutcast = status;
					// Blank artist, album and year make onPrepareDialog hide those sections.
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
	}

	/**
	 * True for a non-null URI that differs from the last one stored in lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	//~ Inner Classes:
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			// Takes a local copy so onStop nulling the field does not affect this run.
			AudioCacheService audioCacheService = Podcast24913.this.audioCacheService;
			boolean cacheChanged = false;

			if (playlist != null && audioCacheService != null) {
				boolean hasSdCard = StorageUtils.isExternalStorageAvailable();
				// Queued downloads restart only when StorageUtils allows downloading.
				boolean useQueue = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean playingThisSet = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, currentItem is only used by checks that
					// are also guarded by playingThisSet.
					AudioItem currentItem = playingThisSet ?
							audioService.getCurrentItem() :
							AudioItem.empty();

					// The loop checks isCancelled on each item so a cancel from onStop ends it
					// early.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						if (audioCacheService.isCached(fromUri)) {
							CacheItem state = audioCacheService.getItem(fromUri);

							if (state.available) {
								// An entry marked available whose file is gone, or whose storage
								// is missing, is marked unavailable.
								if (!(hasSdCard && isCachedFile(state.fileName))) {
									audioCacheService.setAvailable(fromUri, false);
									cacheChanged = true;
								}
							}
							else if (state.status == CacheItem.CacheStatus.DOWNLOADED) {
								// A downloaded entry not marked available becomes available when
								// its file exists; otherwise its status resets to NONE so it can
								// be downloaded again.
								if (hasSdCard && isCachedFile(state.fileName)) {
									audioCacheService.setAvailable(fromUri, true);
								}
								else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
								cacheChanged = true;
							}

							CacheItem.CacheStatus status = state.status;

							// Live streams and non-remote items are never queued for download
							// here.
							if (useQueue && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.startDownload(item.uri, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!playingThisSet || !isCurrent)) {
								// Playing or streaming marks left on tracks the service is not
								// playing are set to STOPPED. When the service plays a different
								// list, !playingThisSet makes this apply to every such entry.
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
								cacheChanged = true;
							}
						}
						// The current track's status is set from the live service state:
						// streaming, playing or paused. Stopped leaves it unchanged.
						if (playingThisSet && isCurrent) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
								}
								else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
								}
								cacheChanged = true;
							}
							else if (audioService.isPaused()) {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else {
					// Without a service only availability is checked, and queued downloads and
					// play marks are left alone.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						if (audioCacheService.isCached(fromUri)) {
							CacheItem state = audioCacheService.getItem(fromUri);

							// continue skips entries that need no change, so cacheChanged is only
							// set when something was actually changed.
							if (state.available) {
								if (hasSdCard && isCachedFile(state.fileName)) {
									continue;
								}
								audioCacheService.setAvailable(fromUri, false);
							}
							else {
								if (state.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (hasSdCard && isCachedFile(state.fileName)) {
									audioCacheService.setAvailable(fromUri, true);
								}
								else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
							}
							cacheChanged = true;
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// result is never null because doInBackground always returns a boolean.
			if (!isCancelled() && result.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts by redrawing rows, resyncing after a cache load, or
	 * showing toasts for deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// recyclerView is set in onCreate, and this receiver is registered only between
			// onStart and onStop, so it is non-null here.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(fromUri);

					// The toast appears only when the deleted URI belongs to this playlist.
					if (trackIndex != -1) {
						Toast.makeText(Podcast24913.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Only loads of this screen's two cache files trigger a resync; other cache files
				// are ignored.
				if (filename != null &&
						(filename.equals(DOWNLOADED_FILENAME) || filename.equals(AUDIOTREE_FILENAME))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty or missing messages show nothing.
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24913.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts, which change the screen only while the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// Every action is dropped unless the service plays this playlist, so another list's
			// events never move this seek bar.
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
				// The position extra is in milliseconds, defaulting to 0, and drives both the seek
				// bar and the time text.
				if (seekBar != null) {
					int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				// Playback errors go into the title view, not a toast.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager service's results: loaded or expanded playlists replace the current one,
	 * a failed load triggers expansion from resources, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the swap, against the old playlist: true when the service has no
				// list or the same one, which means it may receive the new object.
				boolean playingThisSet = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager delivers the playlist through its static slot; the broadcast does
				// not carry it.
				Playlist newPlaylist = Podcast24913_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat is forced OFF and shuffle comes from getShuffleMode, whatever the
					// loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList so the current index recovered from the service is
					// in place before any autoplay decision.
					syncWithService(playlist);
					refreshList();
					// Saved again right after loading; the expanded branch relies on the manager's
					// SAVE_AFTER_EXPANDING extra.
					savePlaylist();
					// Pushes the new object to the service only when it was idle or on this same
					// list, so playback of another list is not replaced.
					if (playingThisSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist came back, so it is rebuilt from resources; the result comes
				// back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingThisSet = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast24913_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if (playingThisSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Collapses the spinner whether or not a playlist arrived.
				stopProgress();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String errorStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (errorStatus != null) {
					// valueOf throws when the extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

					switch (status) {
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

	//~ Methods for Activity:
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_EXTERNAL_SETTINGS) {
			if (canWriteSettings()) {
				// The storage-permission step runs next with the stored code and track index,
				// since writing a sound needs both grants.
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				// Write-settings still refused, so the pending request is dropped.
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and mode buttons by view id.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service and starts its current index,
					// or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() :
							0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent(ANALYTICS_CATEGORY, "Play", APPLICATION_VARIANT);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list it changes tracks; otherwise only the local
				// index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// MANUAL tells the playlist the advance came from the user.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Reads the action from the group id and the track index from the item id and runs the action
	 * for that track. Recognised actions return true; others go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		int index = menuItem.getItemId();

		// -1 means the item carries no track index.
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// The progress dialog is shown first; onPrepareDialog starts the fetch for pendingItem.
		if (groupId == MENU_AUDIO_CONTEXT_PROPERTIES) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					pendingItem = item;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		boolean trackPlay = false;

		switch (groupId) {
			case MENU_AUDIO_CONTEXT_AS_RINGTONE:
				// When write-settings is already granted, storage permission is next; otherwise
				// write-settings is asked for first and the flow continues in onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
					}
				}
				break;
			case MENU_AUDIO_CONTEXT_AS_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
					}
				}
				break;
			case MENU_AUDIO_CONTEXT_AS_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
					}
				}
				break;
			case MENU_AUDIO_CONTEXT_SHARE:
				if (shareInContextMenu) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);

						if (item != null) {
							// describeTrack builds the text; the app-name line is used when it
							// comes back empty.
							String shareMessage = describeTrack(item);
							String shareBody;

							if (shareMessage.length() == 0) {
								shareBody = getString(R.string.listening_to,
										AppUtils.getAppName(this, sourceId));
							}
							else {
								shareBody = shareMessage;
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareBody);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						// A fresh request code keeps this track's extras from being replaced by an
						// earlier PendingIntent.
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = createPlayPendingIntent(this,
								playlist,
								index,
								item.title,
								requestCode);

						if (playPendingIntent != null) {
							// With the cache service bound it is called directly; otherwise the
							// same download and autoplay request goes as a start command carrying
							// the URI and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithAutoplay(item.uri, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										item.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(intent);
							}
							trackPlay = true;
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_DOWNLOAD: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					// Live streams and local items are not downloaded.
					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									item.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							// The bound service is called directly when present; otherwise a
							// DOWNLOAD start command carries the URI without autoplay.
							audioCacheService.startDownload(item.uri, false);
						}
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Stream and play both go through playTrack, which streams or plays from the cache as
			// the service decides.
			case MENU_AUDIO_CONTEXT_STREAM:
			case MENU_AUDIO_CONTEXT_PLAY:
				playTrack(index);
				trackPlay = true;
				break;
			case MENU_AUDIO_CONTEXT_PAUSE:
				// Pause and stop act only on the current track of the list the service is playing.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case MENU_AUDIO_CONTEXT_STOP:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case MENU_AUDIO_CONTEXT_REIVIND:
				if (audioService != null && playlist != null) {
					boolean updateDisplay = false;

					// For the current track the service seeks to 0 and the saved progress is
					// reset; for any other track only the saved progress is reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						updateDisplay = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						updateDisplay = true;
					}
					if (updateDisplay) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_AUDIO_CONTEXT_DELETE: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									item.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			}
			default:
				// Unknown groups go to the base class before the analytics step below.
				return super.onContextItemSelected(menuItem);
		}
		// Logged only after download-and-play, stream or play.
		if (trackPlay) {
			Analytics.logEvent(ANALYTICS_CATEGORY, "Play", APPLICATION_VARIANT);
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, reads the autoplay
	 * extra, and gets a playlist either from the manager service or directly from resources.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24913_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringState = false;

		// Everything below comes from the previous instance, so an open details dialog or a
		// running fetch survives recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// restoringState becomes true when the details dialog was showing or a fetch was
			// pending.
			restoringState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringState = true;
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
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent prevIntent = getIntent();
		if (prevIntent != null) {
			autoPlayTrack = prevIntent.getIntExtra("AutoPlayTrack", -1);
			prevIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; its result
		// arrives through the receiver registered in onStart.
		if (!Podcast24913_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast24913_track_types, R.array.Podcast24913_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a max age of 0 when restoring state, otherwise AlarmManager.INTERVAL_DAY
				// (86,400,000 ms).
				loadPlaylist(restoringState ? 0 : AlarmManager.INTERVAL_DAY);
			}
			else {
				// Non-expandable lists are built here from the four resource arrays and shown at
				// once, with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = PLAYLIST_FOLDER;

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Podcast24913_track_files,
						R.array.Podcast24913_track_titles,
						R.array.Podcast24913_track_descriptions,
						R.array.Podcast24913_track_types);

				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = EPISODE_ACTIVITY_CLASS;
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// After recreation the bundle already restored these flags, so they are only computed
			// on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast24913_track_types, R.array.Podcast24913_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast24913_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation is recorded so later changes can be compared against it.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Creates the two managed dialogs: an indeterminate progress dialog while details load, and
	 * the details dialog whose views onPrepareDialog fills.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								// Cancelling interrupts the running fetch and clears the pending
								// item so it is not fetched again after recreation.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							}
						});
			}
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,
											final int which) {
										// OK and cancel both clear showingTrackInfo, which gates
										// filling the dialog and saving its scroll position.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, shows share as an icon, and keeps the refresh item only when a
	 * refresh action is needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareInOptionsMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					int iconId = R.drawable.ic_share_black_24dp;

					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(iconId);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept so updateRefreshState and stopProgress can expand or collapse
		// its action view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is applied now.
			if (startProgress) {
				updateRefreshState();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's createOptionsMenu.
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels a running fetch so its callback does not post dialog work after destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Handled items return true, and unhandled ones or repeat items
	 * without a playlist go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean doDefault = false;

		switch (item.getItemId()) {
			// Repeat items set the mode without a toast, unlike the repeat button.
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
				}
				else {
					doDefault = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
				}
				else {
					doDefault = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
				}
				else {
					doDefault = true;
				}
				break;
			// Both shuffle items go to the base class.
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {

				doDefault = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);

				startActivity(intent);
				break;
			}
			case R.id.share: {
				String shareBody = "";

				// Prefers the service's now-playing text, unless it is the no-track text, followed
				// by the current item's URI.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null &&
							nowPlaying.length() > 0 &&
							(!nowPlaying.equals(getString(R.string.no_track)))) {
						shareBody = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem model = audioService.getCurrentItem();

					if (model != null) {
						if (shareBody.length() > 0) {
							shareBody += " ";
						}
						shareBody += model.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without an active service the local current item is described instead.
					AudioItem track = playlist.getCurrentItem();

					shareBody = describeTrack(track);
				}
				// Falls back to a line naming the app when nothing else produced text.
				if (shareBody.length() == 0) {
					shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(sendIntent);
				break;
			}
			case R.id.refresh:
				// Saves the scroll position before the list is replaced, so restoreScrollPosition
				// can return to it.
				savePlaybackState();
				expandPlaylist();
				Analytics.logEvent(ANALYTICS_CATEGORY, "Refresh", APPLICATION_VARIANT);
				break;
			case R.id.goto_current_track: {
				boolean playingAndValid = false;
				int trackNumber = -1;

				// Same rule as onPrepareOptionsMenu: the service must play this list and it must
				// have a current index.
				if (playlist != null && audioService != null) {
					boolean playingThisSet = playlist.isSamePlaylist(audioService.getPlaylist());

					trackNumber = playlist.getCurrentIndex();
					if (playingThisSet && trackNumber != -1) {
						playingAndValid = true;
					}
				}
				if (playingAndValid) {
					Intent intent = new Intent(this,
							Podcast24913_Episode.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackNumber);
					Podcast24913_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			default:
				doDefault = true;
				break;
		}
		return (!doDefault) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playlist state on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Fills the details dialog from the trackInfo fields, or starts the fetch that the progress
	 * dialog waits on.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Skipped when the dialog is not marked as showing or its view was never inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;

				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each optional section has a heading, a divider and a text view; all three are
				// shown together when the text is non-empty and set to GONE otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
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
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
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
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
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
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);

				// trackInfoShoutcast holds the status lines from showTrackInfo and is empty for
				// non-live items.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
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
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(
						R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The saved scroll offset is posted so it applies after the new text
							// is laid out.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				}
				else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// pendingItem is set by the properties menu action or restored from the bundle.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml is not fetched again and shows
					// empty info at once.
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						};
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

						pendingTask = remoteTask;
						remoteTask.execute(item.uri);
					}
					else {
						TrackInfo2 info = TrackInfo2.empty();

						showTrackInfo(item, info);
					}
				}
				else {
					pendingItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final TrackInfo2 info) {
							showTrackInfo(item, info);
						}
					};

					// Assets are opened through the asset manager, inside the playlist folder when
					// one is set.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						pendingTask = assetTask;
						try {
							AssetFileDescriptor afd;
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder == null || "".equals(folder)) {
								afd = getAssets().openFd(filename);
							}
							else {
								afd = getAssets().openFd(folder + "/" + filename);
							}
							assetTask.execute(afd);
						}
						catch (IOException ex) {
							// On failure the pending fields are cleared and empty info is posted,
							// so the progress dialog still gets replaced.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public void run() {
												showTrackInfo(item, TrackInfo2.empty());
											}
										});
							}
						}
					}
					else {
						// Other items are read by StreamInfoTask from their URI.
						StreamInfoTask streamTask = new StreamInfoTask(listener);

						pendingTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			}
			else {
				// With no item there is nothing to fetch, so the progress dialog is removed on a
				// later pass of the handler.
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							});
				}
			}
		}
	}

	/**
	 * Shows "go to current track" only while the service plays this list and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			boolean havePlaylist = this.playlist != null;
			boolean playingAndValid = false;
			int trackNumber = -1;

			if (havePlaylist && audioService != null) {
				boolean playingThisSet = playlist.isSamePlaylist(audioService.getPlaylist());

				trackNumber = playlist.getCurrentIndex();
				if (playingThisSet && trackNumber != -1) {
					playingAndValid = true;
				}
			}
			item.setVisible(playingAndValid);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a ringtone, notification or alarm request after the system permission dialog, using
	 * the track index stored in pendingRequestType.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[],
			final int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				// An empty result array counts as denied.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every code, including ones passed to the base class.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * For manager-backed lists, the last recorded manager status decides what to do on return:
	 * EXPANDED re-expands from resources and SAVED reloads with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast24913_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration-change restart; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch, dialog, refresh and status state that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		if (pendingItem != null) {
			save.putParcelable("GettingTrackInfo", pendingItem);
		}
		save.putString("LastBad7Html", lastBadHtml);
		save.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; otherwise onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				save.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		save.putString("TrackInfoTitle", trackInfoTitle);
		save.putString("TrackInfoAlbum", trackInfoAlbum);
		save.putString("TrackInfoArtist", trackInfoArtist);
		save.putString("TrackInfoYear", trackInfoYear);
		save.putString("TrackInfoShoutcast", trackInfoShoutcast);
		save.putString("TrackInfoDescription", trackInfoDescription);
		save.putBoolean("StartProgressWhenActionReady", startProgress);
		save.putBoolean("NeedRefreshAction", needRefreshAction);
		save.putBoolean("PlaylistIsExpandable", playlistExpandable);
		save.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services and registers the four local receivers; onStop undoes
	 * each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		// The playback service is only bound here, and play intents start it later.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so unbinding in onStop does not by itself
		// end it.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			// Already bound: the cache files are selected and merged again, as onServiceConnected
			// would do.
			audioCacheService.selectCache(DOWNLOADED_FILENAME);
			audioCacheService.loadAndMerge(AUDIOTREE_FILENAME);
		}
		// Each receiver is registered only while its field is null, and onStop nulls the fields,
		// so every start registers once. LocalBroadcastManager limits them to broadcasts from this
		// process.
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
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver,
						intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Saves the playlist, stops the sync task, unbinds both services, asks for a cache save and
	 * unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, since an expansion saves its own
		// result.
		if (playlistExpandable &&
				!Podcast24913_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache is detached from the adapter before the service reference is dropped so rows
		// stop querying it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		// Runs before the field is nulled below so the save request still gets the bound service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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
		// Views are looked up again after restart, and the spinner is collapsed.
		titleView = null;
		seekBar = null;
		stopProgress();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913.PlaylistManager.action.LOAD",
				null, this, Podcast24913_PlaylistManager.class);

		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(serviceIntent);
	}

	/**
	 * With the menu item present the spinner expands now and startProgress is cleared; without it
	 * startProgress stays true so onCreateOptionsMenu expands it later.
	 */
	private void updateRefreshState() {
		boolean keepProgress = false;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			keepProgress = true;
		}
		startProgress = keepProgress;
	}

	/**
	 * Builds "title (album, artist, date) uri" from whichever parts are non-empty and wraps it in
	 * the listening_to string. Example: title "Grace" with album "Series A" and artist "Speaker B"
	 * but no date gives "Grace (Series A, Speaker B) " followed by the URI.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackDescription = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String publicationDate = audioItem.date;
				boolean hasalbum = album != null && (album.length() > 0);
				boolean hasartist = artist != null && (artist.length() > 0);
				boolean hasdate = publicationDate != null &&
						(publicationDate.length() > 0);

				// Without album, artist or date the title stays bare, with no parentheses.
				if (hasalbum || hasartist || hasdate) {
					String titleWithDetails = title + " (";

					// The first present part opens the list and each later part follows a comma;
					// the date is shown in abbreviated form.
					if (hasalbum) {
						titleWithDetails += album;
						if (hasartist) {
							titleWithDetails += ", " + artist;
						}
						if (hasdate) {
							Date date = DateParser.parse(publicationDate);

							titleWithDetails += ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					else if (hasartist) {
						titleWithDetails += artist;
						if (hasdate) {
							Date date = DateParser.parse(publicationDate);

							titleWithDetails += ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					else if (hasdate) {
						Date date = DateParser.parse(publicationDate);

						titleWithDetails += DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
					}
					title = titleWithDetails + ")";
				}
				if (title.length() > 0) {
					trackDescription += title;
					trackDescription += " ";
				}
				trackDescription += audioItem.uri;
			}
			else {
				// Without a title only the URI is used, and nothing when the URI is empty too.
				String fromUri = audioItem.uri;

				if (fromUri != null && fromUri.length() > 0) {
					trackDescription += audioItem.uri;
				}
			}
		}
		// A null item still returns listening_to with empty details.
		return getString(R.string.listening_to, trackDescription);
	}

}
