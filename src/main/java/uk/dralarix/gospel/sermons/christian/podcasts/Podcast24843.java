/*
 * Lists the episodes of one podcast playlist in a RecyclerView and drives their playback through a
 * bound AudioService and their downloads through a bound AudioCacheService. onCreate either builds
 * the playlist from resource arrays or asks Podcast24843_PlaylistManager to load or expand it, and
 * results come back as local broadcasts to PlaylistManagerReceiver, which installs the playlist,
 * aligns it with the service and refreshes the list. onStart binds both services and registers
 * four receivers; onStop saves, cancels the cache sync, unbinds and unregisters them, so
 * audioService and audioCacheService may be null or stale outside that window. CacheSyncTask
 * reconciles each item's cache status with the player and the files on disk after binds and cache
 * loads. Context menus, the options menu and a chain of permission dialogs route per-item actions
 * such as play, download, ringtone, share and track info through these services.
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

public class Podcast24843 extends AndromoActivity implements
	View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
	PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	// Configurable items
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by every instance of this screen; shouldShowAds asks it with the key "none" whether
	 * ads may appear.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Looked up in onCreate; its adapter is only created by refreshList, so getAdapter() returns
	 * null until a playlist has been shown, and every caller checks for that.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore and record the first fully visible row, which saveListPosition stores under
	 * "listIndex" in this activity's private preferences.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Passed to AppUtils.getAppName when a share has no subject of its own.
	 */
	int fallbackId = -1;

	// Permissions
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest this remembers which action (1 ringtone, 2
	 * notification, 3 alarm) and which playlist index wait on a permission answer; -1 means
	 * nothing is pending, and the dialog, cancel and result handlers reset both to -1 once the
	 * request is settled.
	 */
	private int pendingPermissionItem = -1;

	// Player
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Set from the binder in onServiceConnected and only set to null in onDestroy; after onStop or
	 * a disconnect it may still hold a reference, so serviceBound is the flag that tells whether
	 * the binding is live.
	 */
	private AudioService audioService;
	/**
	 * Created once and reused by setRepeatMode, so successive repeat-mode messages go through a
	 * single toast.
	 */
	private Toast toast = null;
	private int defaultFlags = -536870913;
	private int lastFlags = -536870913;
	private boolean serviceBound = false;
	/**
	 * Stops onStart and playTrack from issuing a second bind while one is already in flight;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBindRequested = false;

	// Options menu
	private boolean ringtoneAllowed = false;
	/**
	 * The ringtone, notification and alarm flags gate context-menu groups 1, 2 and 3 in
	 * onContextItemSelected; while a flag is false its selection is accepted but does nothing.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * When set, each item context menu gets a share entry in group 4 and onContextItemSelected
	 * handles it.
	 */
	private boolean shareInContextMenu = true;
	/**
	 * When set the toolbar share action is always shown with its icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareInOptionsMenu = true;

	/**
	 * Flipped on each blinkTask run so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the UI thread, so runnables posted from task callbacks run
	 * dialog changes on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service plays it and
	 * resets it to -1, so it plays at most once.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * On connect, the activity either adopts the service's own playlist object when it is the same
	 * playlist, so both share current index and state, or gives its playlist to a service that
	 * holds none; then it resyncs cache status and plays any pending track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service instance; the cast assumes this connection is only
			// used to bind AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service that already holds a non-empty playlist keeps it unless it is the same
				// playlist, in which case the list adapter is switched to the service's copy so
				// row states follow playback.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Cache statuses depend on which track the service is playing, so they are
				// reconciled as soon as the service is known.
				startCacheSync();

				// An explicit autoplay index wins over playFirstPending; both are cleared here so
				// refreshList will not start playback a second time.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Rebuilds the options menu so goto_current_track visibility reflects the service
			// playlist now known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * cacheBound and cacheBindRequested play the same roles for AudioCacheService as serviceBound
	 * and serviceBindRequested do for AudioService.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;

	/**
	 * On connect the cache service selects the shared "audio_cache.dat" file and merges this
	 * podcast's own cache file into it, then the adapter gets the cache and statuses are resynced;
	 * onStart repeats the same two calls when the cache is already bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24843_cache.dat");
			// Reactivates the audio service only when it is playing this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
			// Gives the adapter null so it no longer holds the disconnected service.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Each run toggles the current-time label; it does nothing until setCurrentTimeText has looked
	 * that view up.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * State of track info dialog 2, kept in fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can carry it across recreation; fillTrackInfo always sets artist, album
	 * and year to empty strings, so those rows stay hidden.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's ScrollView; saved in onSaveInstanceState, reapplied by
	 * onPrepareDialog and reset to 0 whenever a new track's info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; if it survives a save and
	 * restore, onCreate treats the track info as being restored.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info fetch; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewHtml: a live stream whose uri equals it skips the network fetch and shows
	 * empty info. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcasts only; receivers are registered in onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until built from resources or delivered by the playlist manager, so most handlers check
	 * it; onServiceConnected may swap in the service's own instance.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheListener;

	/**
	 * True when the resource arrays describe a playlist that Podcast24843_PlaylistManager must
	 * expand; then the playlist is loaded, saved and refreshed through the manager and the refresh
	 * action is offered.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending;
	private boolean retainingInstance;
	/**
	 * Latest sync task only; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Refresh item of the options menu; null before the menu is built or when needRefreshAction is
	 * false, in which case startRefreshAnimation records the request in startProgressWhenReady
	 * instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; set whenever the playlist is expandable and
	 * carried across recreation.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	/**
	 * Copies the service position into the seek bar and time label and reposts itself every second
	 * only while playing; a position of -1 shows "0:00".
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTask, 1000L);
				}
			}
		}
	};

	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last message put in the track title view; saved and restored so it survives recreation.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Last position reported by onPositionChanged other than -1.
	 */
	private int pendingSeek;

	/**
	 * Clears the deferred flag as well, so a later rebuild of the menu does not restart the
	 * indicator.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Before the menu exists the request is only recorded; onCreateOptionsMenu replays it when it
	 * finds startProgressWhenReady set.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The intent carries only the file name, so the playlist object is handed to the manager
	 * through setCurrentPlaylist before the SAVE service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.action.SAVE", null, this, Podcast24843_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24843_playlist.json");
		Podcast24843_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Callers pass a fresh RequestCodes.next() because PendingIntents that differ only in extras
	 * would otherwise be matched as the same one and reuse the first extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		return PendingIntent.getService(
			context,
			requestCode,
			createPlayIntent(context, playlist, index, title),
			0
		);
	}

	/**
	 * Builds an AudioService PLAY intent carrying the track index, player type, playlist id, the
	 * manager's action prefix, an optional title and a pending manager LOAD intent for
	 * "Podcast24843_playlist.json" that the service can fire.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24843_PlaylistManager.getActionPrefix());
		// Null or empty titles are left out so the extra is absent rather than blank.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24843_PlaylistManager.createLoadIntent(context, "Podcast24843_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return playIntent;
	}

	/**
	 * Builds "title (album, artist, date) uri" for sharing, treating null and empty parts as
	 * missing. Example: title "Ep 1", no album, artist "Ann", a date → "Ep 1 (Ann, <short date>)
	 * <uri>". With no title only the uri is used; a null item or empty uri gives empty info. The
	 * result is always passed through R.string.listening_to.
	 */
	private String describeItem(AudioItem item) {
		String info = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackDate = item.date;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveDate = trackDate != null && trackDate.length() > 0;
				if (haveAlbum || haveArtist || haveDate) {
					trackTitle += " (";
					if (haveAlbum) {
						trackTitle += trackAlbum;
						if (haveArtist) {
							trackTitle += ", " + trackArtist;
						}
						if (haveDate) {
							// The date string is parsed and formatted as an abbreviated month and
							// day for the device locale.
							Date date = DateParser.parse(trackDate);
							trackTitle += ", " + DateUtils.formatDateTime(
								this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
							);
						}
					} else if (haveArtist) {
						trackTitle += trackArtist;
						if (haveDate) {
							Date date = DateParser.parse(trackDate);
							trackTitle += ", " + DateUtils.formatDateTime(
								this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
							);
						}
					} else if (haveDate) {
						Date date = DateParser.parse(trackDate);
						trackTitle += DateUtils.formatDateTime(
							this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
						);
					}
					trackTitle += ")";
				}
				// trackTitle holds at least the non-empty title here, so a space always separates
				// it from the uri.
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += item.uri;
				info = trackTitle;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					info = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, info);
	}

	/**
	 * Asks the manager to read the saved playlist file with a maximum age; onCreate passes one
	 * day, or 0 when track info is being restored, and onRestart passes one day. The answer
	 * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand
	 * the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.action.LOAD", null, this, Podcast24843_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24843_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both buttons share clickListener, which tells them apart by whichButton; dismissing with
	 * back goes to cancelListener, so callers reset their pending state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Called from task callbacks, so the swap is posted to the handler: remove progress dialog 3,
	 * fill the info fields, reset the scroll, then show dialog 2, whose onPrepareDialog reads
	 * those fields. Clearing pendingTask and pendingAudioItem first keeps a later save from
	 * restoring a finished fetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE" in
	 * the "SoundBoardActivity" preferences; a null or empty message skips the toast, which is how
	 * the options menu calls it while the repeat indicator passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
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
	 * With real info the title gains the stream's song title after a blank line and the shoutcast
	 * text lists status, current and unique listeners, peak, maximum and bitrate on separate
	 * lines; with null or the shared TrackInfo2.empty() instance, compared by identity, only the
	 * item title is kept and the shoutcast row is hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + newline + newline + info.getSongTitle()
				: item.title;
			shoutcast =
				getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for any non-null uri other than lastBadHtml; with lastBadHtml null, every non-null uri
	 * counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Copies the field into a local first because CacheSyncTask calls this off the UI thread while
	 * onStop may null the field; an empty or null file name gives false.
	 */
	private boolean cachedFileExists(String path) {
		AudioCacheService service = audioCacheService;
		return service != null && path != null && path.length() > 0
			&& new File(service.getFilePath(path)).exists();
	}

	/**
	 * The view is looked up lazily and cached; playTrack and onStop null the cache so the next
	 * call finds the view again.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Same lazy lookup as setStatusText, for the current-time label that blinkTask also toggles.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Records the request first so the rationale dialog and onRequestPermissionsResult know which
	 * item to act on. With the permission granted it acts at once, mapping action 3 to ringtone
	 * type 4 (the alarm label in getRingtoneTypeLabel); otherwise it asks, using the action number
	 * as the request code.
	 */
	private void checkStoragePermission(final int type, final int itemIndex) {
		pendingPermissionRequest = type;
		pendingPermissionItem = itemIndex;
		// A result other than 0 (PERMISSION_GRANTED) means storage writing is not yet allowed.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest still equals type here, so
									// onRequestPermissionsResult receives the action number as its
									// request code.
									ActivityCompat.requestPermissions(
										Podcast24843.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionRequest
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						}
					}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		switch (type) {
			case 1: downloadItemForType(itemIndex, 1); break;
			case 2: downloadItemForType(itemIndex, 2); break;
			case 3: downloadItemForType(itemIndex, 4); break;
			default: break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		int apiVersion = Build.VERSION.SDK_INT;
		return apiVersion >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * OK opens the system write-settings page for this package with request code 50;
	 * onActivityResult then re-checks the grant and continues into checkStoragePermission with the
	 * stored action and item.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {
		pendingPermissionRequest = type;
		pendingPermissionItem = itemIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			}
		);
	}

	/**
	 * Callers pass only ringtone types 1, 2 or 4. Checks run in order: mounted external storage, a
	 * playlist, a valid index, not a live stream, and a phone radio for ringtones; each failure
	 * shows its own toast, and success hands the item, playlist folder and type to
	 * SetRingtoneService.
	 */
	private void downloadItemForType(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones (type 1) are refused on devices without telephony;
						// notification and alarm sounds are not.
						if (!isTelephonyAvailable() && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist's current index moves even when nothing can be played, so the list shows the
	 * choice. Playback needs both an adapter item and a service: the playlist is handed over and a
	 * PLAY intent sent, with SEEK_TO set from the cache's stored progress when it is 0 or more and
	 * left out for a negative value.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(item.uri);
			if (progress >= 0) {
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
			}
		}

		startService(intent);
		// Forces setStatusText to look the title view up again.
		trackTitleView = null;
		// Reached when audioService still holds a reference but the binding was dropped, so the
		// service is bound again.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int id;
		switch (type) {
			case 1: id = R.string.ringtone; break;
			case 2: id = R.string.notification_sound; break;
			case 4: id = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(id);
	}

	/**
	 * Builds a playlist from the expander with this podcast's path and settings but without
	 * fromResources, publishes it through setCurrentPlaylist, and asks the manager to expand it
	 * from the four resource arrays and save it to the playlist file. PLAYLIST_EXPANDED or an
	 * ERROR with status ERROR_EXPANDING later stops the refresh indicator started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24843_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24843/podcast_playlist_407387_214224_24843";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843_Episode";
		Podcast24843_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24843_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24843_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24843_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24843_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24843_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist and, when
	 * bound, the cache, then restores the saved scroll. A pending autoplay track is played only if
	 * the service is stopped, or paused on a different playlist, so a paused track of this
	 * playlist or anything playing is not interrupted; the pending index is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast24843
			);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		if (pendingAutoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(pendingAutoPlayTrack);
			}
			pendingAutoPlayTrack = -1;
		} else {
			if (!playFirstPending) {
				return;
			}
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		}
		playFirstPending = false;
	}

	/**
	 * Every playlist this activity builds or receives takes its shuffle mode from here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored under "listIndex", or 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when no row is fully visible, plus the playback state
	 * name and current index; runs in onPause and before a refresh so the list can return to the
	 * same row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * Each call starts a new task and replaces the field, so onStop cancels only the most recent
	 * one.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * True only when the service holds the same playlist as this activity; prev, next and
	 * AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands a freshly loaded playlist to AudioService, carrying over its current track and state
	private void synchronizePlaylistState(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The receivers set the playlist field to loadedPlaylist just before calling, so
				// this compares the service's playlist with the loaded one; if they neither match
				// nor are the same playlist, the service keeps its own and the method returns.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int audioServiceIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when the loaded item at that index is the
					// same item it is playing; otherwise the item is searched by identity, then by
					// uri. Example: service at index 5 playing uri U, loaded list holds U at 3 →
					// loaded current index becomes 3.
					if (audioServiceIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(audioServiceIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							audioServiceIndex = loadedPlaylist.indexOf(item);
							if (audioServiceIndex == -1) {
								audioServiceIndex = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							audioServiceIndex = -1;
						}
					}
					// An index still -1 or out of range leaves the loaded playlist's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(audioServiceIndex)) {
						loadedPlaylist.setCurrentIndex(audioServiceIndex);
					}
				}
				// The loaded copy takes the service's playback state; with no service playlist at
				// all the loaded playlist is still installed below.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE counts as no telephony.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast24843_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24843_PlaylistManager.setCurrentPlaylist(playlist);

		// Show interstitial before starting intent
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void onPositionChanged(int position, int extra) {
		if (position != -1) {
			pendingSeek = position;
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri)) {
				if (downloadsEnabled) {
					CacheItem.CacheStatus status;
					// Download is offered unless the uri is queued, downloading, downloaded or
					// playing; download-and-play is further hidden while it is streaming.
					boolean canDownload = audioCacheService != null
						&& (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;
					if (canDownload) {
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus;
				// Streaming is offered unless the uri is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = audioCacheService != null
					&& (streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
					&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
					&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
					&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				boolean imPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean imCurrent = imPlaylist && playlist.isCurrentIndex(position);
				if (imCurrent && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}

				// For the current track rewind needs a position above 0; for other tracks it needs
				// stored cache progress above 0, since playTrack would resume from that progress.
				if (imCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean imPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean imCurrent = imPlaylist && playlist.isCurrentIndex(position);
				AudioService.PlaybackState playbackState = playlist.playbackState;

				// Play is offered unless this row is current and playing; pause also covers the
				// Preparing state.
				if (!imCurrent || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (imCurrent) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}

				if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added for every valid row, cached or not.
		if (shareInContextMenu) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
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
		return getString(R.string.Podcast24843_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ad visibility is decided by the shared adGate with the key "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					checkStoragePermission(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		switch (view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24843");
				}
			}
			break;
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			}
			break;
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			}
			break;
			case R.id.indicator_shuffle: {
			}
			break;
			case R.id.indicator_repeat: {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a missing playlist
				// counting as OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
			break;
			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int itemIndex = aItem.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(aItem);
		}

		int groupId = aItem.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemIndex);
				if (selectedItem != null) {
					pendingAudioItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;
		boolean trackPlay = false;

		switch (groupId) {
			case 1:
				// The write-settings grant is checked first, then storage permission, then the
				// download; either step may detour through a dialog and resume from the pending
				// fields.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (shareInContextMenu) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							String subject = describeItem(item);
							// Falls back to "listening to" plus the app name when the item yields
							// no subject.
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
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
			// Download-and-play passes a play PendingIntent with autoplay; when the cache service
			// is not bound, the same request goes as a DOWNLOAD intent carrying the uri, autoplay
			// flag and PendingIntent.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = createPlayPendingIntent(
							this,
							playlist,
							itemIndex,
							selectedItem.title,
							requestCode
						);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							trackPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri, false);
						} else {
							Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Stream and Play share playTrack; both count as a play for analytics.
			case 14: // Stream
			case 15: // Play
				playTrack(itemIndex);
				trackPlay = true;
				break;
			case 16: // Pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // Rewind
				// For the current track the service seeks to 0 and stored progress is reset; for
				// any other row only stored progress is reset, which needs the cache. Either way
				// the list is redrawn to show the change.
				if (audioService != null && playlist != null) {
					boolean allow = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						allow = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						allow = true;
					}
					if (allow) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound cache, or by a DELETE intent when it is
			// not bound; the DELETED broadcast then shows a toast.
			case 19: // Delete
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(aItem);
		}

		if (trackPlay) {
			Analytics.logEvent("Podcast", "Play", "Podcast24843");
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24843_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				restoringTrackInfo = true;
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
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		if (!Podcast24843_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24843_track_types, R.array.Podcast24843_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24843/podcast_playlist_407387_214224_24843";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this,
					R.array.Podcast24843_track_files,
					R.array.Podcast24843_track_titles,
					R.array.Podcast24843_track_descriptions,
					R.array.Podcast24843_track_types);
				withTracks.source = Playlist.PlaylistSource.MANUAL;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843_Episode";
				playlist = withTracks.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy expandability is recomputed; after
				// recreation the saved value stands.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24843_track_types, R.array.Podcast24843_track_files);
			}
			if (Podcast24843_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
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
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareInOptionsMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (samePlaylist && index != -1) {
						intent = new Intent(this, Podcast24843_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast24843_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24843");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String subject = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (subject.length() > 0) subject += " ";
						subject += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = describeItem(playlist.getCurrentItem());
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// After the dialog was dismissed or before its view exists there is nothing to
				// fill.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(R.string.track_has_no_title);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					TextView tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted so the scroll is applied after the new text has been laid
								// out.
								sv.post(new Runnable() {
									@Override
									public final void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// With no item the dialog cannot proceed; removal and the error toast are posted
				// so they run after this prepare call returns.
				final AudioItem aItem = pendingAudioItem;
				if (aItem == null) {
					if (handler != null) {
						handler.post(
							new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									Toast.makeText(Podcast24843.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						);
					}
					return;
				}
				if (aItem.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml gets empty info at once instead
					// of a network fetch.
					if (isNewHtml(aItem.uri)) {
						pendingAudioItem = aItem;
						TrackInfoTask.Listener liveCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(aItem, info);
							}
						};
						StreamInfoTask taskLive = new StreamInfoTask(liveCallback);
						pendingTask = taskLive;
						taskLive.execute(aItem.uri);
						return;
					}
					showTrackInfo(aItem, TrackInfo2.empty());
					return;
				}
				pendingAudioItem = aItem;
				TrackInfoTask.Listener taskCaller = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 info) {
						showTrackInfo(aItem, info);
					}
				};
				if (aItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(taskCaller);
					pendingTask = task;
					try {
						String uri = aItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "media" and uri "a.mp3" give "media/a.mp3"; a null or
						// empty folder leaves the uri as is.
						String fullPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(getAssets().openFd(fullPath));
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									Toast
										.makeText(Podcast24843.this, getString(R.string.error_getting_track_info_asset, aItem.uri), Toast.LENGTH_LONG)
										.show();
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask task = new RemoteInfoTask(taskCaller);
				pendingTask = task;
				task.execute(aItem.uri);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		if (gotoCurrentItem != null) {
			boolean showMenuItem = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
			gotoCurrentItem.setVisible(showMenuItem);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					downloadItemForType(pendingPermissionItem, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					downloadItemForType(pendingPermissionItem, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					downloadItemForType(pendingPermissionItem, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24843_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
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

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingAudioItem != null) {
			state.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			// Bind to the audio service
			serviceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			// Bind to the audio cache service
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Already bound from an earlier start: re-select the shared cache and merge this
			// podcast's file, as onServiceConnected does.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24843_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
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
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast24843_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// Unbind from the audio service
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		// Runs before the cache reference is nulled below so the save request can still use it.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound) {
			// Unbind from the audio cache service
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This BroadcastReceiver listens for Podcast PlaylistManager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If AudioService has this playlist set up then pass the new one to it as well.
				boolean needsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24843_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylistState(playlist);
					refreshList();
					savePlaylist();
					if (needsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If AudioService has this playlist set up then pass the new one to it as well.
				boolean needsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24843_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylistState(playlist);
					refreshList();
					if (needsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts reach this block; PLAYLIST_SAVED has no effect here.
			if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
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
	 * This BroadcastReceiver listens for AudioCacheService broadcasts.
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
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast24843.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null
					&& (filename.equals("audio_cache.dat") || filename.equals("Podcast24843_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
				&& "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast24843.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * This BroadcastReceiver listens for AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
				&& "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	// Brings the cache status of every playlist item in line with AudioService and the files on disk
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			AudioCacheService audioCacheService = Podcast24843.this.audioCacheService;
			boolean changed = false;

			if (playlist == null || audioCacheService == null) {
				return changed;
			}

			boolean keepOnly = StorageUtils.isExternalStorageAvailable();
			boolean resumeQueued = StorageUtils.isDownloadAllowed();
			if (audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// isCurrent matters only together with samePlaylist in the checks below.
				AudioItem currentAudioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int count = playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					boolean isCurrent = item.isSameAs(currentAudioItem);
					if (audioCacheService.isCached(uri)) {
						CacheItem audioCacheItem = audioCacheService.getItem(uri);
						if (audioCacheItem.available) {
							if (!(keepOnly && cachedFileExists(audioCacheItem.fileName))) {
								audioCacheService.setAvailable(uri, false);
								changed = true;
							}
						} else if (audioCacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
							if (keepOnly && cachedFileExists(audioCacheItem.fileName)) {
								audioCacheService.setAvailable(uri, true);
							} else {
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
							}
							changed = true;
						}
						CacheItem.CacheStatus status = audioCacheItem.status;
						// With downloads allowed, QUEUED remote non-live items restart their
						// download; otherwise a stale PLAYING or STREAMING status on a row that is
						// not the service's current track becomes STOPPED.
						if (resumeQueued && status == CacheItem.CacheStatus.QUEUED) {
							if (item.isRemote() && !item.type.isLiveStream()) {
								audioCacheService.startDownload(item.uri, false);
							}
						} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
							&& (!samePlaylist || !isCurrent)) {
							audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
							changed = true;
						}
					}
					// The current track's status then mirrors the service: STREAMING or PLAYING
					// while playing, PAUSED while paused, unchanged otherwise.
					if (samePlaylist && isCurrent) {
						if (audioService.isPlaying()) {
							audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
							changed = true;
						} else if (audioService.isPaused()) {
							audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				int count = playlist.size();
				// Without a service only file availability is reconciled; every cached item that
				// is not skipped by a continue counts as a change.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					if (audioCacheService.isCached(uri)) {
						CacheItem audioCacheItem = audioCacheService.getItem(uri);
						if (audioCacheItem.available) {
							if (keepOnly && cachedFileExists(audioCacheItem.fileName)) {
								continue;
							}
							audioCacheService.setAvailable(uri, false);
						} else {
							if (audioCacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
								continue;
							}
							if (keepOnly && cachedFileExists(audioCacheItem.fileName)) {
								audioCacheService.setAvailable(uri, true);
							} else {
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
							}
						}
						changed = true;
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
			// A cancelled task or one that changed nothing leaves the list untouched.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
