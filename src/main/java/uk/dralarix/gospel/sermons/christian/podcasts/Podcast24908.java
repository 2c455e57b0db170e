/*
 * Lists one podcast's episodes in a RecyclerView and drives playback, downloads, sharing,
 * track-info dialogs and ringtone assignment through a bound AudioService and a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Podcast24908_PlaylistManager. That manager exchanges the Playlist object
 * through its static setCurrentPlaylist and getCurrentPlaylist calls and reports results by local
 * broadcast. onStart binds both services and registers four local receivers, and onStop undoes all
 * of it, so playlist, audioService and cacheService can be null at almost any call and are checked
 * at each use.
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
 * The activity passes itself three times to the PlaylistAdapter built in refreshList, so row
 * clicks and context-menu creation for a row arrive back here as onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast24908 extends AndromoActivity
implements View.OnClickListener,
		EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener {

	/**
	 * Static, so every instance of this screen shares one gate; it is only consulted by
	 * shouldShowAds.
	 */
	private static AdGate helper = new AdGate();
	/**
	 * Static switch read by onCreateItemContextMenu; while true, remote uncached tracks can offer
	 * the download and download-and-play entries.
	 */
	private static boolean cacheMenuEnabled = true;
	/**
	 * Last text written by setStatusText; it is saved in the instance state and written back to
	 * the title view in onCreate so an error message survives rotation.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Null until audioConnection connects and set back to null in onDestroy; every use must check
	 * it because broadcasts and menu callbacks can arrive before the bind completes.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	/**
	 * Null until cacheConnection connects and cleared again in onStop; CacheSyncTask copies it to
	 * a local before use because onStop can clear it while the task runs.
	 */
	private AudioCacheService cacheService;
	/**
	 * cacheStarting is true from the bind request in onStart until onStop, so a second onStart
	 * before the connection arrives does not start and bind the cache service twice.
	 */
	private boolean cacheBound, cacheStarting;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Most recently started sync task; onStop cancels it so its loop stops at the next isCancelled
	 * check.
	 */
	private CacheSyncTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * playlistExpandable decides whether the playlist goes through the manager service (load,
	 * expand, save) or is built in place from resources; it is computed in onCreate and kept in
	 * the saved state.
	 */
	private boolean playlistExpandable, autoStartFirst, retaining;
	/**
	 * Held only while needRefreshAction keeps the refresh entry in the menu; startRefreshAnimation
	 * and stopRefreshIndicator expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady remembers a refresh that began before the options menu existed, so
	 * onCreateOptionsMenu can start the animation once the item is found.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True from the moment the track info dialog is filled until its OK button or a cancel clears
	 * it; onCreate also uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, written by showTrackInfo or the asset failure path, read
	 * by onPrepareDialog and saved in the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * fetchingItem is set before the wait dialog is shown and read by onPrepareDialog to start the
	 * lookup; both it and fetchTask are cleared once a result is shown or the wait dialog is
	 * cancelled.
	 */
	AudioItem fetchingItem;
	TrackInfoTask fetchTask;
	int trackInfoScrollY;
	/**
	 * Uri of the last live stream whose lookup returned nothing; isNewHtml compares against it so
	 * reopening the same stream shows an empty result without starting another lookup.
	 */
	volatile String lastBadHtml;
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	/**
	 * autoPlayTrack is -1 when no track was requested; otherwise it holds the intent's
	 * AutoPlayTrack index until refreshList or the audio connection plays it and resets it to -1.
	 */
	private int pendingSeek, initialRotation = -1,
			autoPlayTrack = -1;
	/**
	 * Passed to AppUtils.getAppName when share text has to fall back to naming the app.
	 */
	int fallbackTitleId = -1;
	/**
	 * Remember which set-as request (1, 2 or 3) and which track are waiting on a permission
	 * prompt; -1 means nothing is pending, and every outcome path resets both to -1.
	 */
	private int permissionRequestCode = -1,
			pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * One toast is reused by setRepeatMode, so repeated taps replace the shown text instead of
	 * queueing one toast per tap.
	 */
	private Toast toast = null;
	private int cachedFlags = 0xdfffffff, cachedFlagsAlt = 0xdfffffff;
	/**
	 * audioBound is true between onServiceConnected and onStop; audioBindRequested stops onStart
	 * and playTrack from issuing another bindService while one is still pending. The three request
	 * flags gate context-menu groups 1, 2 and 3.
	 */
	private boolean audioBound = false,
			audioBindRequested = false,
			ringtoneRequested = false,
			notificationRequested = false,
			alarmRequested = false;
	/**
	 * shareEnabled controls the per-track share entry (group 4); showShareAction controls whether
	 * the share item is kept in the options menu.
	 */
	private boolean shareEnabled = true,
			showShareAction = true;
	/**
	 * Toggled by the blink runnable on each run, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built it; showTrackInfo and the
	 * asset failure path use it to change dialogs from task callbacks.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Collapses the refresh action view and also clears the pending flag, so a later
	 * onCreateOptionsMenu does not restart an animation for a refresh that has ended.
	 */
	private void stopRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Only the file name travels in the intent; the playlist itself is handed to the manager
	 * through the static setter first, so that call must stay before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.action.SAVE",
				null, this, Podcast24908_PlaylistManager.class);
		saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24908_playlist.json");
		Podcast24908_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent. The caller supplies a fresh id from
	 * RequestCodes.next so that play intents for different tracks are not merged, since pending
	 * intents that differ only in extras are treated as the same.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist p, int trackIndex, String trackTitle, int pendingIntentId) {
		return PendingIntent.getService(
				context,
				pendingIntentId,
				createPlayIntent(context, p, trackIndex, trackTitle),
				0);
	}

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index and player type 2,
	 * plus a pending LOAD intent for the saved playlist file that the receiver can fire. The
	 * playlist id is only added when a playlist is passed in.
	 */
	private static Intent createPlayIntent(Context context, Playlist p, int trackIndex, String trackTitle) {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
				null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (p != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", p.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24908_PlaylistManager.getActionPrefix());
		// An empty or null title adds no TITLE extra at all.
		if (trackTitle != null && ! trackTitle.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
		}
		Intent loadIntent = Podcast24908_PlaylistManager.createLoadIntent(
				context, "Podcast24908_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(
						context,
						RequestCodes.next(),
						loadIntent,
						0));
		return intent;
	}

	/**
	 * Builds the share text as title, then an optional parenthesised artist, album and formatted
	 * date, then the uri. For example, title "Ep 1", artist "Ann", no album and a parseable date
	 * gives "Ep 1 (Ann, <short date>) <uri>". Without a title only the uri is used; a null item
	 * gives an empty string. The result is wrapped in the listening_to resource.
	 */
	private String describeItem(AudioItem item) {
		String info = "";
		if (item != null) {
			info = item.title;
			if (info != null && info.length() > 0) {
				String artist = item.artist,
						album = item.album,
						year = item.date;
				boolean hasArtist = artist != null && artist.length() > 0,
						hasAlbum = album != null && album.length() > 0,
						hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					info += " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							// The date text is parsed with DateParser and shown abbreviated; this
							// dereferences the parsed Date, so it relies on DateParser returning a
							// value.
							Date date = DateParser.parse(year);
							info += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						if (hasAlbum) {
							info += album;
							if (hasYear) {
								Date date = DateParser.parse(year);
								info += ", " + DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else {
							if (hasYear) {
								Date date = DateParser.parse(year);
								info += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					info += ")";
				}
				// The uri always follows after one space once the title part exists.
				info = (info.length() > 0 ? info + " " : info) + item.uri;
			}
			else {
				info = item.uri;
				if (info == null || info.length() <= 0) {
					info = "";
				}
				else {
					info = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, info);
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the maximum age through
	 * unchanged. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.action.LOAD",
				null, this, Podcast24908_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24908_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Both buttons share one click listener, so callers must switch on the button id; the cancel
	 * listener covers back presses and outside touches, which fire neither button.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Called from the lookup listeners. It clears the fetch state at once, then posts the dialog
	 * work to mainHandler so the wait dialog is removed and DIALOG_TRACK_INFO shown on the
	 * handler's thread. Artist, album and year are always blanked here, so onPrepareDialog hides
	 * those rows. When the lookup produced nothing, only the item title and description remain.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 i) {
		fetchTask = null;
		fetchingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_WAIT_FOR_ITEM_DETAILS);
					if (i == null || i == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// Song title and listener statistics are joined with the platform line
						// separator; the song title sits after a blank line below the item title.
						String newline = System.getProperty("line.separator");
						if (i.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + i.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// The first line picks the online or offline status string from a non-zero
						// or zero online value, followed by listener counts and bitrate, one per
						// line.
						trackInfoShoutcast = getString(i.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, i.currentListeners, i.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, i.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, i.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, i.bitrate);
					}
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
	 * Applies the mode to the service and the playlist when present, then stores its enum name
	 * under REPEAT_MODE with a synchronous commit. A null or empty message skips the toast, which
	 * the options-menu repeat entries rely on to change mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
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

	/**
	 * True for any non-null uri that differs from the last failed one; with lastBadHtml still
	 * null, every non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * The field is copied to a local first because CacheSyncTask calls this from its background
	 * thread while onStop may null the field. False when the cache service is unbound or the name
	 * is empty.
	 */
	private boolean isCachedFileAvailable(String filename) {
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * The title view is looked up once and kept; onStop and playTrack drop the cached view, so the
	 * next call finds it again in the current layout.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Makes the service use the newly loaded playlist, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a playlist that differs from the field and is not the
		// same list as the new one, the service keeps its own. Otherwise the track is relocated:
		// say the service is on index 3 and an episode was added at the top, then the item at 3 no
		// longer matches, indexOf finds it at 4, and 4 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (! current.matches(playlist)) {
					if (! current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = current.getCurrentIndex();
					if (trackIndex == -1 || ! AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied onto the new playlist so row rendering
				// shows the right state after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, either a rationale
	 * dialog leads to the request or the request is made directly, and the method returns; the
	 * result arrives in onRequestPermissionsResult with the same code. With permission granted,
	 * the code is mapped to a RingtoneManager type and the pending state is cleared.
	 */
	private void setAsWithPermission(int type, final int index) {
		permissionRequestCode = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast24908.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
			return;
		}
		// Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code starts
		// nothing.
		switch (type) {
			case REQUEST_SET_RINGTONE:
				setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setTrackAs(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Same lazy lookup as setStatusText, for the current-time view; the field also lets the blink
	 * runnable reach the view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * On OK, opens the system write-settings screen for this package with
	 * REQUEST_CHANGE_SYSTEM_SETTINGS; onActivityResult then re-checks the permission and continues
	 * with the stored code and index. Negative or cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionCode, final int index) {
		permissionRequestCode = permissionCode;
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Rejects the request with a toast, in this order: no mounted external storage, no playlist,
	 * invalid index, live stream, or a ringtone on a device without telephony. Otherwise it starts
	 * SetRingtoneService with the item, the playlist folder and the type; that service reports
	 * back by local broadcast.
	 */
	private void setTrackAs(final int index, int type) {
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSetAsLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (track.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSetAsLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// hasTelephony also returns true when no TelephonyManager is available, so only a device
		// that reports PHONE_TYPE_NONE is refused.
		if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Sets the current index, then looks the item up through the adapter, so nothing plays before
	 * refreshList has created one or while the service is unbound. The play intent resumes from
	 * the cache service's saved progress when it is 0 or more, and the same intent is used to bind
	 * if no connection exists yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter lists = (PlaylistAdapter)recyclerView.getAdapter(),
				adapter = lists;
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int position = cacheService.getProgress(item.uri);
				if (position >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (! audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager types; setTrackAs only calls it
	 * with one of those.
	 */
	private String getSetAsLabel(int type) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * If the menu is not built yet, only the flag is set, and onCreateOptionsMenu calls this again
	 * once it has the refresh item.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hands the manager a template playlist (path, manual source, shuffle, repeat off, episode
	 * class) and sends the four resource array ids with the file name and save-after flag. The
	 * result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
	 * refresh animation.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast24908_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24908/podcast_playlist_407387_214224_24908";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908_Episode";
		Podcast24908_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24908_track_files);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24908_track_titles);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24908_track_descriptions);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24908_track_types);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24908_playlist.json");
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	@Override
	protected void applyThemeColors(final int position, final int duration) {
		// Only records the position in pendingSeek; -1 is ignored and leaves the earlier value in
		// place.
		if (position == -1) {
			return;
		}
		pendingSeek = position;
	}

	// Episode listener methods

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		// Only the index travels in the intent, so the playlist is handed to the manager's static
		// setter before launch. The launch goes through AdLoader.showInterstitial with an
		// IntentLauncher, and CLEAR_TOP reuses an episode screen already on the back stack.
		Intent intent = new Intent(this, Podcast24908_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(extraPlaylistIndex, position);
		Podcast24908_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int index) {
		// The group id encodes the action and the item id is the track index, which
		// onContextItemSelected decodes: 4 share, 11 download and play, 12 download, 13 cancel
		// download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Playback and
		// cache entries appear only while the cache service is bound.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem currentItem = playlist.getItem(index);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean canPlay = true;
				// Remote tracks with no local copy get download and stream entries; local or
				// already cached tracks fall through to the play and delete branch below.
				if (currentItem != null && currentItem.isRemote() && ! currentItem.isLocalFile()
						&& ! cacheService.hasLocalFile(currentItem.uri)) {
					if (cacheMenuEnabled) {
						String canCacheForUri = currentItem.uri;
						CacheItem.CacheStatus cacheStatus;
						// Download is offered only while the uri is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while it is
						// streaming.
						boolean canCache = cacheService != null
								&& (cacheStatus = cacheService.getStatus(canCacheForUri)) != CacheItem.CacheStatus.QUEUED
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING;
						if (canCache) {
							if (cacheService.getStatus(currentItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0,
									R.string.audio_context_menu_download);
						}
					}
					String canCancelForUri = currentItem.uri;
					if (cacheService != null && cacheService.getStatus(canCancelForUri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, index, 0,
								R.string.audio_context_menu_cancel_download);
					}
					String canStreamForUri = currentItem.uri;
					CacheItem.CacheStatus streamStatus;
					boolean canStream = cacheService != null
							&& (streamStatus = cacheService.getStatus(canStreamForUri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(14, index, 0,
								R.string.audio_context_menu_stream);
					}
					// canPlay means the service is on this playlist and this row is its current
					// track; pause, stop and rewind only make sense for that track.
					if (! (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| ! playlist.isCurrentIndex(index)) {
						canPlay = false;
					}
					if (canPlay && audioService.isPlaying()) {
						menu.add(16, index, 0,
								R.string.audio_context_menu_pause);
					}
					// For the service's own track, stop and rewind appear while it plays or is
					// paused; any other track offers rewind only when the cache has a saved
					// position above zero.
					if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(currentItem.uri) > 0) {
						menu.add(18, index, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (! (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| ! playlist.isCurrentIndex(index)) {
						canPlay = false;
					}
					// Reads the state stored on the playlist rather than asking the service, so
					// play is shown unless this very track is marked Playing.
					AudioService.PlaybackState state = playlist.playbackState;
					if (! canPlay || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0,
								R.string.audio_context_menu_play);
					}
					if (canPlay) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(currentItem.uri) > 0) {
						menu.add(18, index, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache service reports a local file for the
					// uri.
					if (currentItem != null) {
						if (cacheService.hasLocalFile(currentItem.uri)) {
							menu.add(19, index, 0,
									R.string.audio_context_menu_delete);
						}
					}
				}
			}
			// Share is added for any valid row, whether or not the cache service is bound.
			if (shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	// Main overrides

	@Override
	protected boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		// Reads the class list from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24908_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared gate with the key "none".
		return helper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		// The base class loads first, then the banner goes into contentAdLayout; onCreate also
		// loads the same banner directly.
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings round trip is handled. If the permission was granted and a
		// request is still pending, it continues into the storage permission step; otherwise the
		// pending request is dropped. Every result still reaches the base class.
		switch (requestCode) {
			case REQUEST_CHANGE_SYSTEM_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						setAsWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. Play hands this playlist to the service and starts at the
		// playlist's current index, or 0 without a playlist. Previous and next go through the
		// service only when it holds this playlist; otherwise they just move the local index and
		// redraw the rows.
		if (v != null) {
			Intent intent;
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					Analytics.logEvent("Podcast", "Play", "Podcast24908");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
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
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode; without a playlist the cycle starts from OFF.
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 means no track, so the base class handles it. Every known group returns true
		// even when its checks stop it from acting, and unknown groups go to the base class.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 4:
					if (shareEnabled) {
						Intent playingIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String description = describeItem(track);
								// An empty description falls back to a listening_to message that
								// names the app.
								String text = description.length() == 0 ?
										getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId)) : description;
								playingIntent = new Intent(Intent.ACTION_SEND);
								playingIntent.setType("text/plain");
								playingIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (playingIntent != null) {
							startActivity(playingIntent);
						}
					}
					break;
				// Stream and play share one path; playTrack itself adds the saved cache position
				// as the starting point.
				case 14:
				case 15:
					playTrack(index);
					Analytics.logEvent("Podcast", "Play", "Podcast24908");
					break;
				case 16:
					// Pause and stop act only on the track the service is on; any other row is
					// ignored so it cannot pause a different podcast.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18: {
					// For the service's current track, the player seeks to 0 and the stored
					// progress is cleared. For any other track only the stored progress is reset,
					// so the next playTrack sends a seek of 0. The rows are redrawn so progress
					// shown in them updates.
					if (audioService != null && playlist != null) {
						boolean processed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							processed = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							processed = true;
						}
						if (processed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 12: {
					// Live streams are never downloaded. Without a bound cache service the
					// download is sent as a DOWNLOAD intent with autoplay off; otherwise the
					// service is called directly.
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null && currentItem.isRemote()) {
							if (currentItem.type.isLiveStream()) {
								break;
							}
							if (cacheService == null) {
								Intent downloadIntent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										currentItem.uri);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}
							else {
								cacheService.startDownload(currentItem.uri, false);
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							cacheService.cancelDownload(currentItem.uri);
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										currentItem.uri);
								startService(deleteIntent);
							}
							else {
								cacheService.deleteItem(currentItem.uri);
							}
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null && currentItem.isRemote()) {
							if (currentItem.type.isLiveStream()) {
								break;
							}
							// A fresh request code keeps this play PendingIntent from merging with
							// earlier ones; the cache service receives it to start playback once
							// the download allows it.
							int iPendingIntentId = RequestCodes.next();
							PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, currentItem.title, iPendingIntentId);
							if (playIntent != null) {
								if (cacheService == null) {
									Intent downloadIntent = new Intent(
											"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
											currentItem.uri);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
											playIntent);
									startService(downloadIntent);
								}
								else {
									cacheService.startDownloadWithAutoplay(currentItem.uri, false, true, playIntent);
								}
								Analytics.logEvent("Podcast", "Play", "Podcast24908");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 6: {
					// fetchingItem must be set before showDialog, because onPrepareDialog for the
					// wait dialog reads it to decide which lookup to start.
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							fetchingItem = currentItem;
							showDialog(DIALOG_WAIT_FOR_ITEM_DETAILS);
						}
					}
					break;
				}
				case 1:
					// Each set-as group acts only when its request flag is set. Where system
					// settings are writable it goes straight to the storage permission step;
					// otherwise it asks for write-settings access first and resumes in
					// onActivityResult.
					if (ringtoneRequested) {
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_SET_RINGTONE, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						}
					}
					break;
				case 2:
					if (notificationRequested) {
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_SET_NOTIFICATION, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
						}
					}
					break;
				case 3:
					if (alarmRequested) {
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_SET_ALARM, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The restored fields bring back any open track info dialog. alreadyRefreshed is true when
		// a detail lookup was under way at save time.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24908_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean alreadyRefreshed = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
			fetchingItem = (AudioItem)savedInstanceState.getParcelable(SAVE_ITEM_FOR_TRACK_INFO);
			alreadyRefreshed = fetchingItem != null;
			trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no track to start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartFirst = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built from the resource arrays and shown at once. When the manager is
		// already loading or expanding, this screen just waits for its broadcast and shows the
		// refresh animation during an expansion.
		if (! Podcast24908_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24908_track_types, R.array.Podcast24908_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load age is one day in the normal case and 0 when a track info dialog or
				// detail lookup is being restored.
				boolean tooOld = ! showingTrackInfo && ! alreadyRefreshed;
				loadPlaylist(tooOld ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24908/podcast_playlist_407387_214224_24908";
				Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Podcast24908_track_files,
						R.array.Podcast24908_track_titles,
						R.array.Podcast24908_track_descriptions, R.array.Podcast24908_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908_Episode";
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// With no saved state, expandable status and the refresh entry are worked out again,
			// since they cannot be restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24908_track_types, R.array.Podcast24908_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean expanding = Podcast24908_PlaylistManager.isExpanding(this);
			if (expanding) {
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The wait dialog's cancel listener stops the lookup and removes the dialog, so the next
		// showDialog builds a fresh one. The track info dialog keeps its inflated view in
		// trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads for the scroll
		// position.
		Dialog dialog;
		switch (id) {
			case DIALOG_WAIT_FOR_ITEM_DETAILS:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (fetchTask != null) {
							fetchTask.cancel(true);
							fetchTask = null;
							fetchingItem = null;
							removeDialog(DIALOG_WAIT_FOR_ITEM_DETAILS);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item, when kept, is forced into the action bar. The refresh item is kept only
		// when needRefreshAction is set; its reference is stored, and any refresh that started
		// before the menu existed begins animating now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancelling the lookup here stops its callback from showing a dialog on a destroyed
		// activity; the service reference is dropped, while unbinding already happened in onStop.
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		fetchingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves the scroll position before re-expanding, so refreshList can scroll back to
		// the same row.
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				saveScrollState();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24908");
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share: {
				String description = "";
				// While the service is active, the share text uses its now-playing text plus the
				// current uri; otherwise it describes this playlist's current item, and it falls
				// back to naming the app.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					// A now-playing text equal to the no_track string counts as having no title.
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (description.length() > 0) {
							description += " ";
						}
						description += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}
				String text = description.length() == 0 ?
						getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId)) : description;
				Intent playingIntent = new Intent(Intent.ACTION_SEND);
				playingIntent.setType("text/plain");
				playingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(playingIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				// Opens the episode screen only when the service is on this playlist and a current
				// index exists; onPrepareOptionsMenu uses the same test to show the item, and any
				// other case ends in the no-current-track toast.
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (isCurrent && currentTrackIndex != -1) {
						intent = new Intent(this, Podcast24908_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(extraPlaylistIndex, currentTrackIndex);
						Podcast24908_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The menu repeat entries pass no message, so these changes show no toast; without a
			// playlist they fall through to the base class.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.shuffle_mode_on: {
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first fully visible row and the playback state every time the screen leaves
		// the foreground.
		saveScrollState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Track info: each section's heading, divider and text are shown only when its text is
		// non-empty, and the title falls back to track_has_no_title. Wait dialog: starts the
		// lookup that matches the item type.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the newly set text has been laid
								// out; scrolling at once would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_WAIT_FOR_ITEM_DETAILS:
				if (fetchingItem != null) {
					final AudioItem item = fetchingItem;
					if (item.type.isLiveStream()) {
						// A live stream is fetched only if its uri is not the last one that
						// failed; a null or empty result records the uri as failed before the
						// dialog is shown.
						if (isNewHtml(item.uri)) {
							fetchingItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								public void onTrackInfo(TrackInfo2 info) {
									lastBadHtml = info == null || info == TrackInfo2.empty() ? item.uri : null;
									showTrackInfo(item, info);
								}
							};
							Downloader task = new Downloader(callback);
							fetchTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						fetchingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						};
						// Assets are opened from the playlist folder when there is one, for
						// example folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; any other
						// non-live item is looked up remotely by uri.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							fetchTask = assetTask;
							try {
								String uriString = item.uri,
										assetsFolder = this.playlist != null ? this.playlist.folder : null;
								if (assetsFolder != null && ! "".equals(assetsFolder)) {
									uriString = assetsFolder + "/" + uriString;
								}
								assetTask.execute(getAssets().openFd(uriString));
							}
							catch (IOException e) {
								e.printStackTrace();
								fetchTask = null;
								fetchingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										public final void run() {
											removeDialog(DIALOG_WAIT_FOR_ITEM_DETAILS);
											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							fetchTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				}
				else if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						public final void run() {
							removeDialog(DIALOG_WAIT_FOR_ITEM_DETAILS);
							Toast.makeText(
									Podcast24908.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track entry starts hidden and is shown only when the service holds
		// this playlist with a current index; supportInvalidateOptionsMenu after connections and
		// loads makes this run again.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			item.setVisible(false);
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isCurrent && currentTrackIndex != -1) {
					item.setVisible(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed on return. A playlist last expanded is
		// expanded again, a saved one is reloaded with a one-day age, and any other status leaves
		// it alone.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24908_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The dialog's scroll offset is read from the live view only while the dialog is showing,
		// so a closed dialog saves no offset and onCreate restores 0.
		super.onSaveInstanceState(savedInstanceState);
		if (fetchingItem != null) {
			savedInstanceState.putParcelable(SAVE_ITEM_FOR_TRACK_INFO, fetchingItem);
		}
		savedInstanceState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		// Binds the audio service unless a bind exists or is pending. The cache service is started
		// as well as bound the first time, so it keeps running past the binding; if it is still
		// bound, the shared cache is reselected and this podcast's cache merged again. Each
		// receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field.
		super.onStart();
		playbackSource = PodcastPreferences.getPlayMode(this);
		if (! audioBound && ! audioBindRequested) {
			audioBindRequested = true;
			Intent bindIntent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound && ! cacheStarting) {
			cacheStarting = true;
			Intent cacheIntent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (cacheBound) {
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24908_cache.dat");
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}
	}

	@Override
	public void onStop() {
		// The playlist is saved unless the manager is already saving or expanding.
		// requestSaveCache is called before cacheService is cleared so the bound instance is
		// passed. Receivers are unregistered, so no broadcast reaches this screen between onStop
		// and the next onStart.
		super.onStop();
		if (playlistExpandable && ! Podcast24908_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	/**
	 * True when the service holds this same playlist; it says nothing about whether audio is
	 * actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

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

	private boolean canWriteSettings() {
		// Before API 23 there is no write-settings permission, so it counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void restoreScrollPosition() {
		// Scrolls to the row index saved by saveScrollState, or to the top when none was saved.
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollState() {
		// The first fully visible row is saved, or 0 when no row is fully visible; the playback
		// state name and current track are written in the same synchronous commit.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	private void refreshList() {
		// The first call creates the adapter with the playlist and whatever cache service is
		// bound, even none; later calls swap the playlist and attach the cache only when bound.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast24908);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// A requested track starts only when the service is stopped, or paused on another
			// playlist, so it never interrupts audio already playing. The request is consumed
			// either way, and the audio connection consumes it too if it runs first.
			if (autoPlayTrack >= 0) {
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! current)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartFirst = false;
			}
			else if (autoStartFirst) {
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! current)) {
					playTrack(0);
				}
				autoStartFirst = false;
			}
		}
	}

	// Brings the cache state of each playlist track up to date with the files and the player.
	class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread and returns a Boolean that tells onPostExecute whether
			// any row changed. With no playlist or no cache service it returns false at once.
			AudioCacheService cacheService = Podcast24908.this.cacheService;
			boolean hasCacheDir, mayDownload, needRefresh = false;
			if (playlist == null || cacheService == null) {
				return false;
			}
			hasCacheDir = StorageUtils.isExternalStorageAvailable();
			mayDownload = StorageUtils.isDownloadAllowed();
			if (audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				AudioItem liveItem = isCurrentPlaylist ?
						audioService.getCurrentItem() :
						AudioItem.empty();
				int count = playlist.size();
				for (int index = 0; index < count; ++index) {
					if (isCancelled()) {
						break;
					}
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						String uri = track.uri;
						boolean isCurrentTrack = track.isSameAs(liveItem);
						// A track flagged available whose file is gone, or whose storage is
						// missing, becomes unavailable. A DOWNLOADED track not flagged available
						// becomes available if its file exists, or reverts to NONE if not.
						if (cacheService.isCached(uri)) {
							CacheItem item = cacheService.getItem(uri);
							if (item.available) {
								if (! (hasCacheDir && isCachedFileAvailable(item.fileName))) {
									cacheService.setAvailable(uri, false);
									needRefresh = true;
								}
							}
							else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (hasCacheDir && isCachedFileAvailable(item.fileName)) {
									cacheService.setAvailable(uri, true);
								}
								else {
									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								needRefresh = true;
							}
							CacheItem.CacheStatus status = item.status;
							// Queued downloads are started only when downloading is allowed and
							// the track is remote and not live; a PLAYING or STREAMING mark left
							// on any track the service is not on becomes STOPPED.
							if (mayDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (track.isRemote() && ! track.type.isLiveStream()) {
									cacheService.startDownload(track.uri, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.STREAMING)
									&& (! isCurrentPlaylist || ! isCurrentTrack)) {
								cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								needRefresh = true;
							}
						}
						// The service's current track is marked STREAMING or PLAYING while it
						// plays and PAUSED while paused; in any other state its mark is left
						// untouched.
						if (isCurrentPlaylist && isCurrentTrack) {
							AudioCacheService service;
							CacheItem.CacheStatus status;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									service = cacheService;
									status = CacheItem.CacheStatus.STREAMING;
								}
								else {
									service = cacheService;
									status = CacheItem.CacheStatus.PLAYING;
								}
							}
							else if (audioService.isPaused()) {
								service = cacheService;
								status = CacheItem.CacheStatus.PAUSED;
							}
							else {
								continue;
							}
							service.setStatus(uri, status);
							needRefresh = true;
						}
					}
				}
			}
			else {
				// Without the audio service only file availability is reconciled; playback marks
				// are left as they are.
				int count = playlist.size();
				for (int index = 0; index < count; ++index) {
					if (isCancelled()) {
						break;
					}
					AudioItem track = playlist.getItem(index);
					if (track == null) {
						continue;
					}
					String uri = track.uri;
					if (cacheService.isCached(uri)) {
						CacheItem item = cacheService.getItem(uri);
						if (item.available) {
							if (hasCacheDir && isCachedFileAvailable(item.fileName)) {
								continue;
							}
							cacheService.setAvailable(uri, false);
						}
						else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
							if (hasCacheDir && isCachedFileAvailable(item.fileName)) {
								cacheService.setAvailable(uri, true);
							}
							else {
								cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
							}
						}
						else {
							continue;
						}
						needRefresh = true;
					}
				}
			}
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needRefresh = (Boolean)result;
			if (! isCancelled() && needRefresh && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status changes redraw the rows; a deletion toasts only when the uri belongs to this
			// playlist. Once either cache file has loaded, a new sync task reconciles the rows;
			// cache errors with a message are toasted.
			String action = intent.getAction();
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
					int index = playlist.indexOfUri(fromUri);
					if (index != -1) {
						Toast.makeText(Podcast24908.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast24908_cache.dat"))) {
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
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast24908.this,
							message, Toast.LENGTH_LONG).show();
				}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Loaded and expanded playlists are adopted the same way; a missing save file leads to
			// an expansion, and an expansion error stops the refresh animation.
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// resume is worked out before the playlist field is replaced, since it compares
				// the service's playlist with the one shown until now.
				boolean resume = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Podcast24908_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded playlist, now with repeat OFF and the chosen shuffle mode, is
					// written back to its file; the expanded branch skips this because the expand
					// request already asked the manager to save.
					savePlaylist();
					if (resume) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resume = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Podcast24908_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (resume) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshIndicator();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the extra must carry an exact constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this playlist, so another
			// podcast's playback does not redraw these rows or move this seek bar.
			String action = intent.getAction();
			if (! isCurrentPlaylistPlaying()) {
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
					// The seek bar only moves when it exists; the position is shown as text
					// through TimeFormatter.
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls the service position, shows "0:00" when it reports -1, and reposts itself on
			// the seek bar every second while playing. It stops rescheduling once playback stops
			// or the seek bar is gone.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	// Runnables

	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run shows or hides the current-time text and flips the flag, so successive runs
			// make it blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	// Service connections

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter lists = (PlaylistAdapter)recyclerView.getAdapter(),
								adapter = lists;
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartFirst = false;
				}
				else if (autoStartFirst) {
					playTrack(0);
					autoStartFirst = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24908_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter lists = (PlaylistAdapter)recyclerView.getAdapter(),
					adapter = lists;
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The adapter loses its cache source so rows no longer read from the disconnected
			// service.
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter lists = (PlaylistAdapter)recyclerView.getAdapter(),
					adapter = lists;
			if (adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};

	// Constants

	static final String SAVE_ITEM_FOR_TRACK_INFO = "GettingTrackInfo",
						SAVE_TRACK_INFO_TITLE = "TrackInfoTitle",
						SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
						SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist",
						SAVE_TRACK_INFO_YEAR = "TrackInfoYear",
						SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
						SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
						SAVE_LAST_BAD_HTML = "LastBad7Html",
						SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
						SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
						SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
						SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction",
						SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
						SAVE_STATUS_TEXT = "StatusText",
						extraPlaylistIndex = "TRACK_INDEX";
	/**
	 * Dialog ids and permission request codes travel through separate callbacks, so
	 * DIALOG_TRACK_INFO sharing the value 2 with REQUEST_SET_NOTIFICATION causes no clash; the
	 * write-settings code 50 stays clear of the set-as codes 1 to 3 in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50,
			REQUEST_SET_RINGTONE = 1,
			REQUEST_SET_NOTIFICATION = 2,
			REQUEST_SET_ALARM = 3,
			DIALOG_TRACK_INFO = 2,
			DIALOG_WAIT_FOR_ITEM_DETAILS = 3;
}
