/*
 * Shows one podcast's episode list and drives playback, downloads and ringtone setting through
 * background services. The activity builds a Playlist from resource arrays or gets one from
 * Podcast24881_PlaylistManager, binds AudioService and AudioCacheService in onStart, and feeds
 * both into a PlaylistAdapter on a RecyclerView. Buttons, the options menu and per-row context
 * menus become Intents started on those services. The services answer through local broadcasts,
 * which four inner receivers turn into list redraws or a swapped-in playlist. The playlist,
 * service and cache fields are shared by all these paths and stay null until the bindings connect,
 * and whatever onStart binds or registers is released in onStop.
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
import java.util.Date;

/**
 * Receives row clicks, row context-menu requests and adapter callbacks from PlaylistAdapter,
 * passing itself to the adapter as each of those listeners.
 */
public class Podcast24881 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Static, so one AdGate decides ad permission for every instance of this activity;
	 * shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
	/**
	 * Static switch read by onCreateItemContextMenu; when false, the download entries (groups 11
	 * and 12) are left out of the row menu.
	 */
	private static boolean allowDownloadMenu = true;

	//region Member Variables
	private Playlist playlist;
	/**
	 * Track to start once both the playlist and the audio service exist. It comes from the
	 * AutoPlayTrack extra, -1 means none, and it is reset to -1 after playTrack is called.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, refreshTrackList or the audio connection starts track 0 and then clears it;
	 * onCreate sets it false.
	 */
	private boolean playlistPending;
	/**
	 * True when the resource arrays describe a playlist the manager service must expand; it
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefresh;
	/**
	 * Records that a refresh animation was asked for before refreshItem existed, so
	 * onCreateOptionsMenu can start it later; saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * True while the track-info dialog (id 2) should be on screen. Its OK and cancel handlers
	 * clear it, and it is saved so onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	private int displayRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * Index handed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int shareIndex = -1;
	/**
	 * Holds request code 1, 2 or 3 (ringtone, notification, alarm) while permission dialogs or the
	 * write-settings screen are open; -1 means nothing is pending. Every deny, cancel and finished
	 * attempt clears it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index paired with pendingRequestCode. checkStoragePermission stores trackIndex here,
	 * and the permission result passes it back to setAsRingtone.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; null
	 * before the first connection, so every use checks it.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects and cleared in onStop after unbinding.
	 */
	private AudioCacheService cacheService;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode, so repeated repeat-mode notices reuse a single object
	 * with new text.
	 */
	private Toast toast = null;

	private int savedFlagsX = 0xDFFFFFFF, savedFlagsY = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in the connection callback. serviceBindRequested stops a second
	 * bindService call while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Same pair for the cache service; onStop resets both so the next onStart binds again.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot pendingCacheRequest;

	/**
	 * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
	 * is false, choosing that entry does nothing.
	 */
	private boolean allowRingtoneSet = false;
	private boolean allowNotificationSet = false;
	private boolean allowAlarmSet = false;
	/**
	 * showShareAction gates the per-row share entry (group 4); showShareMenu keeps the share item
	 * in the options menu.
	 */
	private boolean showShareAction = true;
	private boolean showShareMenu = true;
	/**
	 * Flipped on each run of blinkTask and used for the next visibility.
	 */
	private boolean blinkVisible = false;
	private View trackInfoView;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Created when the activity is constructed, so its runnables run on the main thread, where
	 * showTrackInfo needs to touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last message put into the title view; kept even when no view exists, so onSaveInstanceState
	 * can carry it across recreation.
	 */
	private String statusText;
	/**
	 * The item whose track info is being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, so onCreate can detect an interrupted fetch and load the playlist with max age
	 * 0.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with an item's uri by isNewHtml and saved under the key "LastBad7Html".
	 */
	volatile String lastHtml;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Latest cache reconciliation task; onStop cancels it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Scroll offset of the description inside the track-info dialog; captured in
	 * onSaveInstanceState and reapplied after the dialog's text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Last header colour other than -1 passed to applyThemeColors.
	 */
	private int lastHeaderColor;
	/**
	 * Strings shown in the track-info dialog's sections; a null or empty one hides that section's
	 * heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	//endregion

	//region Utilities

	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// The intent addresses AudioService directly, so getService delivers it to that service.
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when a playlist is given, the manager's action prefix and any non-empty title. It also
	 * embeds a PendingIntent that starts the manager's load of Podcast24881_playlist.json, so
	 * whoever receives the intent can trigger that load.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24881_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24881_PlaylistManager.createLoadIntent(context, "Podcast24881_playlist.json");
		// A new request code for each call keeps these load PendingIntents from collapsing into
		// one shared instance.
		int requestCode = RequestCodes.next();
		PendingIntent loadPendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Builds the share text for one item and wraps it in the listening_to string. With a title,
	 * any of album, artist and date are added in parentheses in that order, followed by a space
	 * and the uri. For example, title "T", album "A", artist "B" and no date give "T (A, B) "
	 * followed by the uri. Without a title, only the uri is used; a null item gives an empty inner
	 * text.
	 */
	private String describeItem(AudioItem item) {
		String itemDescription = "";
		if (item != null) {
			itemDescription = item.title;
			if (itemDescription == null || itemDescription.length() <= 0) {
				itemDescription = item.uri;
				if (itemDescription != null && itemDescription.length() > 0) {
					itemDescription = item.uri;
				} else {
					itemDescription = "";
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					itemDescription = itemDescription + " (";
					if (hasAlbum) {
						itemDescription = itemDescription + album;
						if (hasArtist) {
							itemDescription = itemDescription + ", " + artist;
						}
						if (hasYear) {
							// The date string goes through DateParser and is printed as an
							// abbreviated date in the device's format.
							Date date = DateParser.parse(year);
							itemDescription = itemDescription + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							itemDescription = itemDescription + artist;
							if (hasYear) {
								Date date = DateParser.parse(year);
								itemDescription = itemDescription + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							Date date = DateParser.parse(year);
							itemDescription = itemDescription + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					itemDescription = itemDescription + ")";
				}
				itemDescription += " ";
				itemDescription += item.uri;
			}
		}
		// Every path, including a null item, ends inside the listening_to format string.
		itemDescription = getString(R.string.listening_to, itemDescription);
		return itemDescription;
	}

	/**
	 * Asks the playlist manager service to load Podcast24881_playlist.json, passing a maximum age
	 * in milliseconds. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED applies the
	 * playlist, and PLAYLIST_NOT_LOADED triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.action.LOAD", null, this, Podcast24881_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24881_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers dismissal by back press or an outside tap.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False for a null or empty file name or when no cache service is bound. The field is copied
	 * to a local once, so the null check and the getFilePath call see the same reference;
	 * CacheRefreshTask calls this from its background thread.
	 */
	private boolean hasCachedFile(String fileName) {
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}
	//endregion

	//region TrackInfoMethods

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// Compared by identity, so only the instance returned by TrackInfo2.empty()
					// counts as having no info.
					if (info != null && info != TrackInfo2.empty()) {
						String songTitle = info.getSongTitle();
						String lineEnding = System.getProperty("line.separator");
						// A non-empty song title goes below the item title after two line
						// separators, giving "title", a blank line, then the song title.
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Online status, current and unique listeners, peak, maximum and bitrate
						// form the shoutcast block, one per line.
						int resId = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						trackInfoShoutcast = getString(resId) + lineEnding +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared on every call, so those dialog sections
					// stay hidden; only title, shoutcast and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Each newly shown dialog starts at the top of the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only when html is non-null and differs from lastHtml. onPrepareDialog treats false as
	 * "skip the fetch" for live streams.
	 */
	private boolean isNewHtml(String html) {
		if (html != null && !html.equals(lastHtml))
			return true;
		else
			return false;
	}

	/**
	 * Stores the text first, so it survives recreation even if no view exists. The title view
	 * lookup is cached; playTrack and onStop clear titleView so the next call looks it up again.
	 */
	private void showStatusText(String newStatusText) {
		statusText = newStatusText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(newStatusText);
	}

	//endregion

	//region Event Handlers

	private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}
		if (notice != null && notice.length() > 0) {
			if (notice != null && notice.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(notice);
					toast.show();
				}
			}
		}
	}

	/**
	 * Storage step for requests 1, 2 and 3, reached once writing system settings is allowed. It
	 * stores the request and track index so a later permission result can finish the job. Without
	 * WRITE_EXTERNAL_STORAGE it shows a rationale dialog whose OK asks for the permission, or asks
	 * straight away, and returns; onRequestPermissionsResult completes the request.
	 */
	private void checkStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			DialogInterface.OnClickListener clickListener;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, still equal to requestCode, so
								// onRequestPermissionsResult sees 1, 2 or 3.
								ActivityCompat.requestPermissions(Podcast24881.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// Any button other than OK falls through to the negative case and
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		// Permission is already held. Request codes become RingtoneManager types: 1 stays 1
		// (ringtone), 2 stays 2 (notification) and 3 becomes 4 (alarm).
		switch (requestCode) {
			case 1:
				setAsRingtone(trackIndex, 1);
				break;
			case 2:
				setAsRingtone(trackIndex, 2);
				break;
			case 3:
				setAsRingtone(trackIndex, 4);
				break;
		}
		// The request is done or ignored, so nothing is left pending.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Used when Settings.System.canWrite is false. It stores the pending request and asks the user
	 * to open the system write-settings screen for this package. That screen is started with
	 * request code 50, and onActivityResult rechecks the permission and continues into
	 * checkStoragePermission. Declining or cancelling drops the request.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Hands the chosen track, its playlist folder and a type (1, 2 or 4) to SetRingtoneService.
	 * Each check on the way ends in a long toast: storage must be mounted, a playlist must exist,
	 * the index must be valid and the item must not be a live stream. The outcome comes back later
	 * as a SetRingtoneService broadcast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// getRingtoneTypeName throws for any type other than 1, 2 or 4, so the
						// failure toasts also depend on a valid type.
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony()) {
						// Without telephony a ringtone cannot be set.
						if (ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts trackIndex on the bound service: marks the index current, hands over the playlist and
	 * sends the service's play action. Nothing is sent when the adapter has no item at that index
	 * or the audio service is not yet bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// A saved position of 0 or more goes along as SEEK_TO, so playback resumes there;
				// a value below 0 means nothing is saved. After a rewind the stored 0 makes the
				// track start from the beginning.
				int seekPosition = cacheService.getProgress(audioItem.uri);
				if (seekPosition >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			// Makes showStatusText look the title view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// The same play intent doubles as the bind intent when no binding exists yet.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps 1, 2 and 4 to string resources and throws IllegalArgumentException for anything else.
	 * Callers must pass a RingtoneManager type, not a request code: request code 3 would throw.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = "";
		int resId = 0;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		typeName = getString(resId);
		return typeName;
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A bare playlist
	 * from an expander (manual source, repeat off) is published as the manager's current playlist.
	 * The intent names the four arrays and the file to save to after expanding. The result returns
	 * as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING, and both stop the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24881_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24881/podcast_playlist_407387_214224_24881";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881_Episode";
		Podcast24881_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24881_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24881_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24881_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24881_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24881_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call; later calls give the existing adapter the current
	 * playlist and cache. It then restores the saved scroll position. When both playlist and
	 * service exist, it may start playback of the auto-play track or, when playlistPending is set,
	 * track 0.
	 */
	private void refreshTrackList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24881);
			recyclerView.setAdapter(adapter);
		} else {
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
			if (autoPlayTrack >= 0) {
				// Plays only when the service is stopped, or paused on another playlist. A service
				// playing or paused on this playlist is left alone. For example, autoPlayTrack 3
				// with the service paused on this playlist plays nothing but still resets
				// autoPlayTrack to -1.
				boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchingService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistPending) {
				boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchingService)) {
					playTrack(0);
				}
			} else {
				// Neither request is pending, so playlistPending is left as it is.
				return;
			}
			playlistPending = false;
		}
	}

	/**
	 * Supplies the shuffle mode for newly built or reloaded playlists. The local starts as
	 * SEQUENTIAL before the null test, and that is the value callers receive.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the index saveScrollPosition stored under listIndex, or to 0 when none was saved;
	 * getPreferences uses a file private to this activity.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
	 * stored as 0. The playback state name and current index are written as well, but
	 * restoreScrollPosition reads only listIndex.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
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
	 * True only when the bound service holds a playlist that isSamePlaylist counts as this one;
	 * the prev and next buttons and AudioServiceReceiver rely on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 (M) writing system settings needs no runtime grant, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, meaning no
	 * phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null)
			return true;
		int phoneType = manager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Uses the refresh item's expanded action view as the progress indicator. Before the options
	 * menu exists refreshItem is null, so only refreshSpinning is set and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			// Indicate that we should start a progress animation when the refresh button is ready.
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared even when no item exists, so a later menu rebuild does not restart the
		// animation.
		refreshSpinning = false;
	}

	/**
	 * Publishes the current playlist as the manager's current one, before startService, so it is
	 * in place when the manager handles SAVE to Podcast24881_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.action.SAVE", null, this, Podcast24881_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24881_playlist.json");
		Podcast24881_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Swaps a reloaded playlist into the audio service while keeping the track it is on. If the
	 * service's playlist is the very one shown here, the index is left alone. If the service holds
	 * a playlist other than this one, the method returns without touching the service. If the
	 * service has no playlist, the new one is set but no playback state is copied.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playIndex = servicePlaylist.getCurrentIndex();
					// For example, the service is on index 5, but after a reload item 5 is a
					// different episode. The current item is then looked up by identity, then by
					// uri; a result of -1 leaves the new playlist's index unchanged.
					if (playIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playIndex = newPlaylist.indexOf(currentItem);
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				// The service's playback state is copied so the reloaded list shows the right play
				// state for its rows.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	//endregion

	//region AdapterClickListener

	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast24881_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24881_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void applyThemeColors(int headerColor, int accentColor) {
		if (headerColor != -1) {
			lastHeaderColor = headerColor;
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			boolean playingThisTrack;
			if (cacheService != null) {
				// Remote items without a local copy get the download and stream choices. Local or
				// already cached items get the plain play controls in the else branch.
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
					if (allowDownloadMenu) {
						boolean available = false;
						String uri = item.uri;
						if (cacheService != null) {
							CacheItem.CacheStatus status = cacheService.getStatus(uri);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing. Download-and-play is also held back while the
							// item streams.
							available = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
						}
						if (available) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					boolean downloading = false;
					String uri = item.uri;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(uri);
						downloading = status == CacheItem.CacheStatus.DOWNLOADING;
					}
					if (downloading) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean streamable = false;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(uri);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						streamable = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
					}
					if (streamable) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					// The row counts as playing only when the service holds this playlist and the
					// row is its current index.
					playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (playingThisTrack && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					// Rewind uses the live service position for the playing track and the cache's
					// saved progress for other rows; either must be above 0.
					if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.getProgress(item.uri) > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					// This branch reads the playlist's recorded playback state, not the service's
					// playing and paused flags used above.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!playingThisTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (playingThisTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.getProgress(item.uri) > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only when the cache holds a local file for the uri.
					if (item != null && cacheService.hasLocalFile(item.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (showShareAction) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	//endregion

	//region Overridden Methods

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
		return getString(R.string.Podcast24881_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return activityHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// The banner goes into the contentAdLayout container after the base class has loaded its
		// ads.
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadBanner(this, adContainer);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					checkStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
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
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24881");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Through the service only when it plays this playlist. Otherwise only the
				// playlist's index moves and the list is redrawn; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			} else if (id == R.id.indicator_shuffle) {
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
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
				}
			}
		}
	}
	//endregion

	//region Activity Event Handlers

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Stores the track and opens progress dialog 3; onPrepareDialog then starts the info
			// fetch for pendingTrack.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Groups 1 to 3 detour through the system write-settings screen when that permission
			// is missing; otherwise they go straight to the storage permission check.
			case 1:
				if (allowRingtoneSet) {
					boolean canWrite = canWriteSettings();
					if (!canWrite) {
						ensureWriteSettingsPermission(1, trackIndex);
					} else {
						checkStoragePermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (allowNotificationSet) {
					boolean canWrite = canWriteSettings();
					if (!canWrite) {
						ensureWriteSettingsPermission(2, trackIndex);
					} else {
						checkStoragePermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (allowAlarmSet) {
					boolean canWrite = canWriteSettings();
					if (!canWrite) {
						ensureWriteSettingsPermission(3, trackIndex);
					} else {
						checkStoragePermission(3, trackIndex);
					}
				}
				break;
			case 4: {
				if (!showShareAction)
					break;
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String descriptionText = describeItem(audioItem);
						if (descriptionText.length() == 0)
							descriptionText = getString(R.string.listening_to, AppUtils.getAppName(this, shareIndex));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(
								Intent.EXTRA_TEXT,
								descriptionText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
				break;
			}
			// The cache service gets a PendingIntent wrapping a PLAY intent for this track, with
			// autoplay requested. If the cache service is not bound, the same request goes as a
			// DOWNLOAD intent with AUTOPLAY, which also starts the service. Live streams and local
			// items are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one for another track.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						if (cacheService != null) {
							cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						Analytics.logEvent("Podcast", "Play", "Podcast24881");
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false);
						} else {
							// Unbound fallback: the request goes as an intent, so the download
							// starts even before the binding connects.
							Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			// Stream (14) and play (15) both go through playTrack, which also resumes from any
			// saved position.
			case 15: {
				playTrack(trackIndex);
				Analytics.logEvent("Podcast", "Play", "Podcast24881");
				break;
			}
			case 16: {
				// Pause and stop act only when the chosen row is the service's current track in
				// this playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Rewind: for the current track the service seeks to 0 and the saved progress is
			// zeroed. For any other row only the saved progress is reset, so its next playTrack
			// sends SEEK_TO 0.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							// The local copy is removed through the bound service, or through a
							// DELETE intent when it is not bound. The DELETED broadcast then
							// produces the toast.
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24881_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content never changes the RecyclerView's own size, so layout can skip re-measuring
        // it on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track-info fetch was under way at recreation; it forces a fresh playlist load
		// below.
		boolean interruptedTrack = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				interruptedTrack = true;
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
				showStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent myIntent = getIntent();
		if (myIntent != null) {
			autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
			myIntent.getBooleanExtra("fromNotification", false);
		}
		playlistPending = false;
		boolean managerBusy = Podcast24881_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24881_track_types, R.array.Podcast24881_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Max age is 0 when the track-info dialog was showing or its fetch was
				// interrupted, and one day (86,400,000 ms) otherwise.
				long maxAge = (showingTrackInfo || interruptedTrack) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist needs no service round trip and goes straight into the
				// list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24881/podcast_playlist_407387_214224_24881";
				expander = expander.fromResources(this, R.array.Podcast24881_track_files, R.array.Podcast24881_track_titles, R.array.Podcast24881_track_descriptions, R.array.Podcast24881_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;

				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881_Episode";
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start the expandable flag and the refresh item are computed here; after
			// recreation they came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24881_track_types, R.array.Podcast24881_track_files);
				needRefresh = playlistExpandable;
			}
			// Resumes the spinner for an expansion still running in the manager service.
			if (Podcast24881_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								// Clearing the flag stops onSaveInstanceState and onPrepareDialog
								// from treating the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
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

		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handleComplete = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String descriptionText = "";
				// While the service is active, the share text is the now-playing text (skipped
				// when empty or equal to no_track) plus the current item's uri. Otherwise the
				// playlist's current item goes through describeItem. Any empty result falls back
				// to the app name.
				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						descriptionText = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (descriptionText.length() > 0)
							descriptionText = descriptionText + " ";
						descriptionText = descriptionText + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						descriptionText = describeItem(currentItem);
					}
				}
				if (descriptionText.length() == 0)
					descriptionText = getString(R.string.listening_to, AppUtils.getAppName(this, shareIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, descriptionText);
				startActivity(intent);
				handleComplete = true;
				break;
			}
			case R.id.refresh:
				// Saves the scroll position first, so the rebuilt list can return to it through
				// refreshTrackList.
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24881");
				handleComplete = true;
				break;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handleComplete = true;
				break;
			}
			// Both shuffle entries leave handleComplete false, so the base class also sees them.
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.shuffle_mode_on: {
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handleComplete = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handleComplete = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handleComplete = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handleComplete = true;
				break;
			case R.id.goto_current_track:
				// Opens the episode screen only when the service holds this playlist and it has a
				// current index; otherwise a toast explains that there is none.
				if (playlist != null && audioService != null) {
					boolean viewAvailable = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (viewAvailable && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast24881_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast24881_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						int message = R.string.no_current_track;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					int message = R.string.no_current_track;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				handleComplete = true;
		}
		if (!handleComplete)
			handleComplete = super.onOptionsItemSelected(item);

		return handleComplete;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so restoreScrollPosition can bring the list back to the same row.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id != 2) {
			if (id == 3) {
				AudioItem item = pendingTrack;
				if (item != null) {
					// Live streams: when isNewHtml returns false, the dialog opens with empty info
					// and no fetch. Otherwise a Downloader task fetches the info, and its result
					// is posted to the main handler.
					if (item.type.isLiveStream()) {
						if (!isNewHtml(item.uri)) {
							showTrackInfo(item, TrackInfo2.empty());
						} else {
							pendingTrack = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								public void onTrackInfo(TrackInfo2 info) {
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												showTrackInfo(item, info);
											}
										});
									}
								}
							};
							Downloader downloader = new Downloader(listener);
							currentTask = downloader;
							String path = item.uri;
							downloader.execute(path);
						}
					} else {
						{
							pendingTrack = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								public void onTrackInfo(TrackInfo2 info) {
									showTrackInfo(item, info);
								}
							};
							// Bundled assets are opened under the playlist folder: folder F and
							// uri x.mp3 give F/x.mp3. An IOException from openFd shows the dialog
							// with empty info instead.
							if (item.isAsset()) {
								// Read metadata from a bundled asset.
								AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
								currentTask = assetInfoTask;
								try {
									String uri = item.uri;
									String saved = uri;
									String prefix = playlist != null ? playlist.folder : null;
									if (prefix != null && !"".equals(prefix)) {
										saved = prefix + "/" + saved;
									}
									AssetFileDescriptor afd = getAssets().openFd(saved);
									assetInfoTask.execute(afd);
								} catch (IOException ex) {
									ex.printStackTrace();

									currentTask = null;
									pendingTrack = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												showTrackInfo(item, TrackInfo2.empty());
											}
										});
									}
								}
							} else {
								// Read metadata from a remote item.
								RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
								currentTask = remoteInfoTask;
								String path = item.uri;
								remoteInfoTask.execute(path);
							}
						}
					}
				} else {
					// With nothing to fetch, the progress dialog is removed on a later turn of the
					// main loop.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
		} else if (showingTrackInfo && trackInfoView != null) {
			// Each block below shows its heading, divider and text only when the matching string
			// is non-empty and hides all three otherwise. The title always shows, falling back to
			// track_has_no_title.
			TextView textView;

			{
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
			}
			{
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			{
				View heading = trackInfoView.findViewById(R.id.album_heading);
				View line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			{
				View heading = trackInfoView.findViewById(R.id.year_heading);
				View line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			{
				View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			{
				View heading = trackInfoView.findViewById(R.id.description_heading);
				View line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// at once would be limited by the old content height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean viewAvailable = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				viewAvailable = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			if (viewAvailable && trackIndex != -1) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24881_PlaylistManager.readStatus(this);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Player type 2 is the same value this activity writes to playerType elsewhere;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running when onStop unbinds it.
			startService(intent);
			// BIND_IMPORTANT asks the system to rank the cache service as highly as this client
			// while bound.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			// Already bound from before: re-select the shared cache and merge this podcast's file
			// again, as cacheConnection does on a new connection.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24881_cache.dat");
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast24881_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter lets go of the cache before cacheService is nulled below.
			adapter.setCache((CacheSnapshot) null);
		}
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	//endregion

	//region Receivers

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int intentPlayerModeOrdinal = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is shown only while a seek bar exists; the time view is looked
					// up lazily, as in progressRunnable.
					int seekPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String timeString = TimeFormatter.format(seekPos);
					if (timeView == null) {
						timeView = (TextView) findViewById(R.id.time_current);
					}
					if (timeView != null) {
						timeView.setText(timeString);
					}

				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					showStatusText(errorMessage);
			}
		}
	}

	/**
	 * Redraws on status changes. DELETED toasts only for uris in this playlist. LOADED for the
	 * shared cache file or this podcast's file starts a new CacheRefreshTask and redraws.
	 * Non-empty errors appear as a long toast.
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
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast24881.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filepath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two files that cacheConnection selects and merges trigger a refresh.
				if (filepath != null && (filepath.equals("audio_cache.dat") || filepath.equals("Podcast24881_cache.dat"))) {
					cacheRefreshTask = new CacheRefreshTask();
					if (cacheRefreshTask != null) {
						cacheRefreshTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24881.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Receives the ringtone service's outcome; neither outcome changes the screen.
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
	 * Applies playlists produced by the manager service. LOADED and EXPANDED both take the
	 * manager's current playlist, reset repeat to OFF, take shuffle from currentShuffleMode, sync
	 * the service, and rebuild the list and menu; LOADED also saves the playlist back. NOT_LOADED
	 * falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. The service counts as on this playlist
				// when it has none or the same one, and it then receives the new object directly.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast24881_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast24881_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshTrackList();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache's records with files on disk and with the service's state for every
	 * playlist item, off the main thread, and redraws the list if anything changed. It is started
	 * when either service connects and when a cache file finishes loading.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean contentsChanged = false;
			Playlist localPlaylist = playlist;
			AudioCacheService localCacheService = cacheService;

			if (playlist != null && localCacheService != null) {
				// onWiFi holds StorageUtils.isExternalStorageAvailable(), and downloadEnabled
				// holds whether downloads are allowed.
				boolean onWiFi = StorageUtils.isExternalStorageAvailable();
				boolean downloadEnabled = StorageUtils.isDownloadAllowed();
				boolean isPlaylistItem = false;
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in for "nothing playing here", so isSameAs is false
					// for every row when the service plays another playlist.
					AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = localPlaylist.getItem(i);
						if (item != null) {
							String remotePath = item.uri;
							isPlaylistItem = item.isSameAs(playingItem);
							CacheItem.CacheStatus status;
							if (localCacheService.isCached(remotePath)) {
								CacheItem cacheItem = localCacheService.getItem(remotePath);
								// An item marked available loses that mark when its file is gone
								// or onWiFi is false. A DOWNLOADED but unavailable item regains it
								// when the file is present, and otherwise drops to status NONE.
								if (cacheItem.available) {
									if (!(onWiFi && hasCachedFile(cacheItem.fileName))) {
										localCacheService.setAvailable(remotePath, false);
										contentsChanged = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (onWiFi && hasCachedFile(cacheItem.fileName)) {
											localCacheService.setAvailable(remotePath, true);
										} else {
											localCacheService.setStatus(remotePath, CacheItem.CacheStatus.NONE);
										}
										contentsChanged = true;
									}
								}
								// status comes from the CacheItem fetched before the updates
								// above.
								status = cacheItem.status;
								// Queued remote items that are not live streams start downloading
								// once downloads are allowed.
								if (downloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										localCacheService.startDownload(item.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item in this playlist becomes STOPPED, and
									// the rest of the loop body is skipped.
									if (!playingThisPlaylist || !isPlaylistItem) {
										localCacheService.setStatus(remotePath, CacheItem.CacheStatus.STOPPED);
										contentsChanged = true;
										continue;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; other states leave its record alone.
							if (playingThisPlaylist && isPlaylistItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
									localCacheService.setStatus(remotePath, status);
									contentsChanged = true;
								} else {
									if (audioService.isPaused()) {
										status = CacheItem.CacheStatus.PAUSED;
										localCacheService.setStatus(remotePath, status);
										contentsChanged = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the availability checks run.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = localPlaylist.getItem(i);
						if (item != null) {
							String remotePath = item.uri;
							if (localCacheService.isCached(remotePath)) {
								CacheItem cacheItem = localCacheService.getItem(remotePath);
								if (cacheItem.available) {
									if (!(onWiFi && hasCachedFile(cacheItem.fileName))) {
										localCacheService.setAvailable(remotePath, false);
										contentsChanged = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (onWiFi && hasCachedFile(cacheItem.fileName)) {
											localCacheService.setAvailable(remotePath, true);
										} else {
											localCacheService.setStatus(remotePath, CacheItem.CacheStatus.NONE);
										}
										contentsChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return contentsChanged;
		}

		@Override
		protected final void onPostExecute(Boolean subResult) {
			if (!isCancelled() && subResult.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}


	//endregion

	//region ServiceConnection

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder providedService) {
			audioService = (AudioService) ((ServiceBinder) providedService).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null) {
					cacheRefreshTask.execute();
				}
				// Auto-play is handled here as well, because refreshTrackList can only play once
				// the service exists.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistPending = false;
				} else if (playlistPending) {
					playTrack(0);
					playlistPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag clears; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder providedService) {
			cacheService = (AudioCacheService) ((ServiceBinder) providedService).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24881_cache.dat");
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (playingThisPlaylist) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter is detached from the cache so rows stop reading it after the service is
			// gone.
			cacheBound = false;
			pendingCacheRequest = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};
	//endregion

	// Toggles the visibility of the current time text.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until timeView has been looked up by another path.
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		// Copies the service position into the seek bar and time text, showing 0:00 when the
		// position is -1. It reposts itself every 1000 ms while the service plays, and stops once
		// playback stops or seekBar is null.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekTime = audioService.getPosition();
					if (seekTime != -1) {
						seekBar.setProgress(seekTime);
						String timeString = TimeFormatter.format(seekTime);
						if (timeView == null) {
							timeView = (TextView) findViewById(R.id.time_current);
						}
						if (timeView != null) {
							timeView.setText(timeString);
						}
					} else {
						seekBar.setProgress(seekTime);
						if (timeView == null) {
							timeView = (TextView) findViewById(R.id.time_current);
						}
						if (timeView != null) {
							String timeString = "0:00";
							timeView.setText(timeString);
						}
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
}
