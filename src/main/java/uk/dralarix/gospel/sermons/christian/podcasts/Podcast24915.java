/*
 * Lists one podcast's episodes in a RecyclerView and lets the user play, download, share or
 * inspect each one, with playback handled by a bound AudioService and downloads by a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or arrives later
 * from Podcast24915_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers four
 * local receivers, and onStop saves, cancels work, unbinds and unregisters them again.
 * CacheSyncTask checks cache entries against files on disk and against the service's current
 * track, then redraws the list. Each context-menu item carries its action in the group id and the
 * track index in the item id.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

/**
 * Takes row clicks and context-menu requests from PlaylistAdapter through the EpisodeListeners
 * interfaces, and clicks on the transport buttons through View.OnClickListener.
 */
public class Podcast24915
extends AndromoActivity
implements
	View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
	PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	// Shows the download options in the episode context menu.
	private static boolean downloadEnabled = true;

	/**
	 * Posted through the handler from onPrepareDialog when dialog 3 opens with no pendingItem, so
	 * the progress dialog is removed on a later message rather than while it is still being
	 * prepared.
	 */
	class ClearPendingRunnable implements java.lang.Runnable {
		private Podcast24915 target;
		public ClearPendingRunnable(Podcast24915 parent) {
			target = parent;
		}
		/**
		 * The null check keeps a runnable built with a null parent harmless.
		 */
		public void run() {
			if (target != null) {
				target.removeDialog(3);
			}
		}
	}
	
	/**
	 * Used when the asset for an episode cannot be opened: it closes progress dialog 3 and still
	 * opens the track info dialog with empty info, so the title and description remain visible.
	 */
	class TrackInfoErrorRunnable implements java.lang.Runnable {
		private Podcast24915 target;
		private AudioItem item;
		public TrackInfoErrorRunnable(Podcast24915 parent, AudioItem newItem) {
			target = parent;
			item = newItem;
		}
		/**
		 * Removes the progress dialog before asking for the info dialog, so the two are never
		 * shown together.
		 */
		public void run() {
			if (target != null) {
				target.removeDialog(3);
				target.showTrackInfo(item, TrackInfo2.empty());
			}
		}
	}

	/**
	 * Handed to Downloader, AssetInfoTask or RemoteInfoTask in onPrepareDialog. It keeps the item
	 * captured when the request started, so the result is shown for that item even if pendingItem
	 * changes before the task finishes.
	 */
	class TrackInfoCallback implements TrackInfoTask.Listener {
		private Podcast24915 target;
		private AudioItem item;
		public TrackInfoCallback(Podcast24915 parent, AudioItem newItem) {
			target = parent;
			item = newItem;
		}
		/**
		 * Passes the result straight to showTrackInfo, which clears the pending fields and posts
		 * all dialog work to the main handler.
		 */
		@Override
		public void onTrackInfo(TrackInfo2 info) {
			if (target != null) {
				target.showTrackInfo(item, info);
			}
		}
	}
	/**
	 * Shared by every instance; shouldShowAds asks it whether ads are allowed.
	 */
	private static AndromoActivity.AdGate navigationHelper = new AndromoActivity.AdGate();

	/**
	 * Last error text shown in the title view; kept here so onSaveInstanceState can store it and
	 * onCreate can show it again after rotation.
	 */
	private String statusText;
	/**
	 * Set only from the binder in onServiceConnected and nulled in onDestroy; almost every
	 * playback action checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and cacheBinding stop onStart from binding the cache service again while a bind
	 * is done or pending; onStop clears both after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Inflated once when dialog 2 is created and filled again on every onPrepareDialog, so its
	 * fields must be set before showDialog(2).
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are set by showTrackInfo, saved in onSaveInstanceState and read back in
	 * onCreate; onPrepareDialog hides any row whose text is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while dialog 3 is fetching info for this item; it is stored as "GettingTrackInfo"
	 * so a restart reopens the fetch, and onCreate treats its presence like a visible info dialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so that cancelling dialog 3 or destroying the activity can call
	 * cancel(true) on it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Volatile because the info tasks may run off the main thread; isNewHtml compares a
	 * live-stream uri against it, and it is saved under "LastBad7Html".
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe an expandable playlist; only then do onRestart reload
	 * or expand and onStop save the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected plays track 0 once both the playlist and the
	 * service exist, then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu starts it then, and the value survives rotation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open; both dialog buttons and cancel clear
	 * it so a restart does not reopen it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheItems;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int scrollY;
	/**
	 * Passed to AppUtils.getAppName for the fallback share text; -1 as declared here.
	 */
	int sharedIndex = -1;

	/**
	 * Collapses the refresh action view if the menu exists and always clears refreshSpinning, so a
	 * later menu rebuild does not start the spinner again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The playlist object travels through the static setCurrentPlaylist rather than in the intent;
	 * it must be set before startService so the manager finds it when it handles SAVE for the
	 * named JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.action.SAVE",
				null, this, Podcast24915_PlaylistManager.class);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24915_playlist.json");
		Podcast24915_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Overridden with an empty body and no super call, so nothing runs here when the user leaves
	 * the screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * permissionRequestCode (1 ringtone, 2 notification, 3 alarm, per requestRingtonePermission)
	 * and permissionTrack hold a ringtone request across a permission prompt or a trip to system
	 * settings; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrack = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode, so quick repeat toggles replace the text on screen
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * Wraps the play intent as a service PendingIntent for the cache service to fire after a
	 * download. Android treats PendingIntents that differ only in extras as the same one, so
	 * callers pass a fresh RequestCodes.next() code to keep each track's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String description, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, description), 0);
	}
	
	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
	 * there is a playlist, the manager's action prefix, an optional title, and a PendingIntent for
	 * the manager's load intent on the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String description) {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
				context, AudioService.class);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
				trackIndex);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
				2);
		if (playlist != null) {
			intent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
					playlist.id);
		}
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24915_PlaylistManager.getActionPrefix());
		// The title extra is left out for a null or empty description rather than sent empty.
		if ((description != null) && !description.isEmpty()) {
			intent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE",
					description);
		}
		// The load PendingIntent gets its own RequestCodes.next() code so it is not merged with an
		// earlier one holding other extras.
		Intent loadIntent = Podcast24915_PlaylistManager.createLoadIntent(
				context, "Podcast24915_playlist.json");
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share sentence for an item. With a title it is "title (album, artist, date) uri",
	 * leaving out missing parts; with only a uri it is the uri; with neither, an empty string. The
	 * result is then put into R.string.listening_to. Example: title "Grace", album "Talks", no
	 * artist or date gives "Grace (Talks) " followed by the uri.
	 */
	private String describeItem(AudioItem item) {
		String text;
		if ((item != null) && (item.title != null)
				&& (item.title.length() > 0)) {
			text = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.date;
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));
			// The brackets are added only when at least one of album, artist or date is present,
			// so a bare title never gets "()".
			if (hasAlbum || hasArtist || hasYear) {
				text = text + " (";
				if (hasAlbum) {
					text = text + album;
					if (hasArtist) {
						text = text + ", " + artist;
					}
					if (hasYear) {
						// The date string is parsed and formatted as an abbreviated date for the
						// user's locale by DateUtils; the same step repeats in each branch below.
						Date date = DateParser.parse(year);
						text = text + ", "
								+ DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasArtist) {
					text = text + artist;
					if (hasYear) {
						Date date = DateParser.parse(year);
						text = text + ", "
								+ DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasYear) {
					Date date = DateParser.parse(year);
					text = text + DateUtils.formatDateTime(this, date.getTime(),
							DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
				}
				text = text + ")";
			}
			if (text.length() > 0) {
				text = text + " ";
			}
			// The uri is always appended when a title exists, so the shared text still links to
			// the episode.
			text = text + item.uri;
		} else if ((item != null) && (item.uri != null)
				&& item.uri.length() > 0) {
			// Without a title the uri alone is shared; an item with neither leaves text empty.
			text = item.uri;
		} else {
			text = "";
		}
		return getString(
				R.string.listening_to,
				text);
	}

	/**
	 * Asks the manager to load the saved JSON file, passing maxPlaylistAge in milliseconds. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
	 * PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.action.LOAD",
				null, this, Podcast24915_PlaylistManager.class);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24915_playlist.json");
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);
		startService(intent);
	}

	/**
	 * OK and Cancel share one listener that must switch on the button id; back or a tap outside
	 * calls cancelListener instead, so both listeners have to reset any pending state.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok,
				listener)
		.setNegativeButton(android.R.string.cancel,
				listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Applies the repeat mode in three places: the service if bound, the local playlist, and the
	 * private preferences under REPEAT_MODE, written synchronously with commit. The toast shows
	 * only for a non-empty message: the repeat button passes text, the options menu passes null.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Any earlier repeat toast is overwritten by setText on the same Toast rather than
		// stacked.
		if ((message != null) && (message.length() > 0)) {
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
	 * False for null or for the same string as lastHtml; true for any other non-null value.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastHtml);
	}

	/**
	 * Stores the text even when no title view is found, so it is still saved with the instance
	 * state; the view is looked up lazily because onStop and playTrackAt drop the cached
	 * reference.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * WRITE_SETTINGS needs a grant only from API 23 (M) on; earlier releases always return true.
	 */
	private boolean canWriteSettings() {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& !Settings.System.canWrite(this)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Second step of a ringtone request. The request is stored first; if storage permission is
	 * already granted the ringtone is set at once and the request cleared. Otherwise the system
	 * prompt is shown, after an explanation dialog when Android asks for one, and the answer comes
	 * to onRequestPermissionsResult under the same request code.
	 */
	private void requestRingtonePermission(
			final int requestCode,
			final int index) {
		permissionRequestCode = requestCode;
		permissionTrack = index;
		if (ContextCompat.checkSelfPermission(
				this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
			// sees the explanation before the system prompt appears again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored field, not the parameter, which here hold
									// the same value because it was set at the top of the method.
									ActivityCompat
									.requestPermissions(
											Podcast24915.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrack = -1;
							}
						});
			} else {
				// No explanation needed, so the system prompt is shown with the caller's code (1,
				// 2 or 3), which onRequestPermissionsResult maps back to a ringtone type.
				ActivityCompat
				.requestPermissions(
						Podcast24915.this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
		} else {
			// Permission already granted: the request code is turned into a RingtoneManager type
			// here instead of going through the permission callback.
			switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after setting the ringtone so a later callback cannot apply the same request
			// again.
			permissionRequestCode = -1;
			permissionTrack = -1;
		}
	}

	/**
	 * First step when WRITE_SETTINGS is missing. The request is stored, then OK opens the system
	 * write-settings screen for this package with request code 50; onActivityResult checks the
	 * grant and, if a request is still stored, goes on to requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(
			final int reqCode,
			final int requestedTrack) {
		permissionRequestCode = reqCode;
		permissionTrack = requestedTrack;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							{
								// ACTION_MANAGE_WRITE_SETTINGS needs the package uri so the
								// settings screen opens on this app's switch.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri
										.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, 50);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrack = -1;
					}
				});

	}

	/**
	 * Checks in this order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and telephony only for TYPE_RINGTONE, since notification and alarm sounds are allowed on any
	 * device. Each failure shows its own toast. On success the work goes to SetRingtoneService
	 * with the item, the playlist folder and the type.
	 */
	private void setRingtone(int track, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An invalid index gives a null item and the "could not get selected item" toast
				// instead of an exception.
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// A device whose phone type is PHONE_TYPE_NONE cannot take a call
						// ringtone, so only that type is refused there.
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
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
		} else {
			Toast.makeText(
					this,
							getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist cursor, then asks the service to play that index. The item comes from the
	 * adapter, so refreshList must already have set it; without the adapter or the service nothing
	 * is sent. The cache's stored progress, when 0 or more, goes along as SEEK_TO so playback
	 * resumes where it stopped.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The cast assumes the adapter set by refreshList is a PlaylistAdapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter
				.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
					index);
			// getProgress is read only while the cache service is bound; otherwise playback starts
			// without a seek position.
			if (audioCacheService != null) {
				int restoreTo = audioCacheService
						.getProgress(item.uri);
				if (restoreTo >= 0) {
					serviceIntent
					.putExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
							restoreTo);
				}
			}
			// startService as well as bind keeps the service running after onStop unbinds it.
			startService(serviceIntent);
			titleView = null;
			// serviceBinding is set before bindService so onStart does not bind a second time
			// while this connection is pending.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent,
						audioServiceConnection,
						BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Gives the user-facing name for a ringtone type in messages; any value other than the three
	 * RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from resource arrays. A skeleton playlist with
	 * path, source, modes and item class is published through setCurrentPlaylist before the
	 * service starts, and the intent carries the array ids and asks the manager to save
	 * afterwards. The local variable shadows the field, so this.playlist changes only when
	 * PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast24915_PlaylistManager.class);
		// The expander gets the same path, modes and item class as the synchronous build in
		// onCreate, so both ways produce playlists of the same shape.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Podcast24915/podcast_playlist_407387_214224_24915";
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915_Episode";
		Playlist playlist = expander.build();
		Podcast24915_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24915_track_files);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24915_track_titles);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24915_track_descriptions);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24915_track_types);
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24915_playlist.json");
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Starts the spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops again
		// through hideRefreshAction.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only gives it the new playlist and
	 * cache, then restores the scroll position. Autoplay needs both the playlist and the service;
	 * until the service connects, onServiceConnected does the same work.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter gets this activity as click and cache listener, the current playlist, and
		// the cache service, which may still be null.
		if (recyclerView.getAdapter() == null) {
			recyclerView
			.setAdapter(new PlaylistAdapter(
					this,
					this, this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast24915));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		// Scrolls to the index saved by saveScrollPosition so a refresh or restart returns to the
		// same row.
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			boolean shouldPlay;
			// An explicit autoPlayTrack from the launch intent wins over autoPlayPending. It plays
			// only when the service is stopped, or paused on another playlist, so a paused episode
			// of this playlist is not restarted. Example: autoPlayTrack 4 with the service paused
			// on this playlist plays nothing and just resets autoPlayTrack to -1.
			if (autoPlayTrack >= 0) {
				shouldPlay = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !shouldPlay)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// Same rule as above, but starting from the first track.
				shouldPlay = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !shouldPlay)) {
					playTrackAt(0);
				}
			} else {
				// Returning here leaves autoPlayPending as it is when neither request exists.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Supplies the shuffle mode given to every playlist built or loaded here; as written it
	 * returns ShuffleMode.SEQUENTIAL.
	 */
	private ShuffleMode getPlaybackMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Uses activity-private preferences, so each activity keeps its own "listIndex"; with nothing
	 * saved it scrolls to 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when there is none (NO_POSITION), together with the
	 * playlist's playback state name and current index when a playlist exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist is the same as this one, whether it is playing, paused or
	 * stopped; false when there is no service, no playlist or another playlist.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaying;
		if ((audioService == null)
				|| (playlist == null)
				|| !playlist.isSamePlaylist(audioService
						.getPlaylist())) {
			isPlaying = false;
		} else {
			isPlaying = true;
		}
		return isPlaying;
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means the
	 * device cannot take calls.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) { // Do we have a telephony manager?
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or removed storage is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Raw AsyncTask whose doInBackground reads the activity's fields on a worker thread and
	 * returns whether any cache entry changed. It marks entries whose file has gone as
	 * unavailable, finds files for DOWNLOADED entries or resets them to NONE, starts downloads of
	 * queued remote items when allowed, and makes the current item's cache status follow the
	 * service's state.
	 */
	final class CacheSyncTask extends
			AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] arrayOfObject) {
			// Copying the field into a local keeps one cache instance for the whole pass even if
			// onStop nulls the field meanwhile.
			AudioCacheService audioCacheService = Podcast24915.this.audioCacheService;
			boolean changed = false;
			if ((playlist != null) && (audioCacheService != null)) {
				boolean externalStorageAvailable = StorageUtils
						.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils
						.isDownloadAllowed();
				// Without the audio service only the file checks in the else branch run; no
				// download or play status is touched.
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, the empty item is compared instead of the
					// service's current item.
					AudioItem currentItem = isPlaylistPlaying ? audioService
							.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					for (int index = 0; index < itemCount; ++index) {
						// Checked before each item so that onStop's cancel(true) ends the pass
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist
								.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item
									.isSameAs(currentItem);
							// Items with no cache entry are skipped except for the current-item
							// status update further down.
							if (audioCacheService
									.isCached(uri)) {
								CacheItem cacheItem = audioCacheService
										.getItem(uri);
								CacheStatus status;
								// An entry marked available but with no file on mounted storage,
								// or with no file name, becomes unavailable; a missing file name
								// or unmounted storage counts as a missing file.
								if (cacheItem.available) {
									boolean isMounted = externalStorageAvailable
											&& (audioCacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName
													.length() > 0);
									File file = isMounted ? new File(
											audioCacheService
													.getFilePath(cacheItem.fileName))
											: null;
									boolean fileExists = (file != null)
											&& file.exists();
									if (!fileExists) {
										audioCacheService
												.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									// DOWNLOADED but not available: an existing file makes it
									// available again, a missing one resets the status to NONE;
									// either way the list must be redrawn.
									boolean isMounted = externalStorageAvailable
											&& (audioCacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName
													.length() > 0);
									File file = isMounted ? new File(
											audioCacheService
													.getFilePath(cacheItem.fileName))
											: null;
									boolean fileExists = (file != null)
											&& file.exists();
									if (fileExists) {
										audioCacheService
												.setAvailable(uri, true);
									} else {
										audioCacheService
												.setStatus(uri,
														CacheStatus.NONE);
									}
									changed = true;
								}
								// The status is taken from the cache item fetched above, after the
								// file checks.
								status = cacheItem.status;
								// Queued items start downloading only when StorageUtils allows
								// downloads and the item is remote and not a live stream; the
								// others stay queued.
								if (autoDownload
										&& (status == CacheStatus.QUEUED)) {
									if (!item.isRemote()
											|| item.type.isLiveStream()) {
									} else {
										audioCacheService
												.startDownload(item.uri, false);
									}
								} else if (((status == CacheStatus.PLAYING) || (status == CacheStatus.STREAMING))
										&& (!isPlaylistPlaying || !isCurrent)) {
									// PLAYING or STREAMING left on an item that is not the current
									// track of this playlist in the service is set to STOPPED, so
									// only one row shows as active.
									audioCacheService
									.setStatus(uri,
											CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaylistPlaying && isCurrent) {
								AudioCacheService service;
								CacheStatus newStatus;
								if (audioService
										.isPlaying()) {
									if (audioService
											.isStreaming()) {
										service = audioCacheService;
										newStatus = CacheStatus.STREAMING;
									} else {
										service = audioCacheService;
										newStatus = CacheStatus.PLAYING;
									}
								} else if (audioService
										.isPaused()) {
									service = audioCacheService;
									newStatus = CacheStatus.PAUSED;
								} else {
									// In any other service state the status is left alone and
									// changed is not set.
									continue;
								}
								service.setStatus(
										uri,
										newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Service not bound: the same two file checks as above, without download or
					// play status changes.
					int itemCount = playlist.size();
					for (int index = 0; index < itemCount; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist
								.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService
									.isCached(uri)) {
								CacheItem cacheItem = audioCacheService
										.getItem(uri);
								if (cacheItem.available) {
									boolean isMounted = externalStorageAvailable
											&& (audioCacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName
													.length() > 0);
									File file = isMounted ? new File(
											audioCacheService
													.getFilePath(cacheItem.fileName))
											: null;
									if (!((file != null) && file
											.exists())) {
										audioCacheService
												.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									boolean isMounted = externalStorageAvailable
											&& (audioCacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName
													.length() > 0);
									File file = isMounted ? new File(
											audioCacheService
													.getFilePath(cacheItem.fileName))
											: null;
									boolean fileExists = (file != null)
											&& file.exists();
									if (fileExists) {
										audioCacheService
												.setAvailable(uri, true);
									} else {
										audioCacheService
												.setStatus(uri,
														CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Runs on the main thread; a cancelled or unchanged pass does not redraw the list.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}


	/**
	 * Registered through LocalBroadcastManager in onStart and removed in onStop, so it runs on the
	 * main thread only while the activity is started.
	 */
	public class AudioCacheServiceReceiver extends
	BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// STATUS_CHANGE only redraws the rows; the adapter reads the new status from the cache
			// itself.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				String downloadedUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Only a non-empty uri is looked up in the playlist.
				if ((downloadedUri != null) && (downloadedUri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(downloadedUri);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String deletedUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// The deletion toast appears only when the deleted uri belongs to this playlist,
				// since the cache service is shared.
				if ((deletedUri != null) && (deletedUri.length() > 0)) {
					if ((playlist != null) && (playlist.indexOfUri(deletedUri) != -1)) {
						Toast.makeText(Podcast24915.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED"
					.equals(action)) {
				// A load of either the shared cache file or this podcast's file can change what is
				// cached, so a new sync pass runs and the list is redrawn.
				String filename = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if ((filename != null)
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast24915_cache.dat"))) {
					// The reference is replaced so onStop cancels the newest pass.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED"
					.equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// A null or empty error message shows no toast.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast24915.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service's playlist is this one, so another podcast's
	 * playback does not move this screen's seek bar or title.
	 */
	public class AudioServiceReceiver extends
	BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Uses isPlaylistPlaying, so a paused or stopped service on this playlist still gets
			// through.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED"
					.equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
						0);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position goes only to an existing seek bar; the time label is looked up
				// lazily and shows the same value through TimeFormatter.
				if (seekBar != null) {
					int seek = intent
							.getIntExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seek);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter
								.format(seek));
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR"
					.equals(action)) {
				// The error text goes through showStatusText so it is kept in statusText and
				// survives a restart.
				String statusText = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (statusText != null) {
					showStatusText(statusText);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends
	BroadcastReceiver {
		/**
		 * Lines up a freshly loaded or expanded playlist with what the service is playing, then
		 * gives it to the service. If the service plays another playlist it is left untouched.
		 */
		private void syncPlaylistState(Playlist newPlaylist) {
			if ((audioService != null) && (newPlaylist != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// When the service's playlist already matches the current one no index search
					// is needed; only the state is copied below.
					if (!servicePlaylist.matches(playlist)) {
						// Same playlist identity but new content: keep the service's index if the
						// item there is still the same, otherwise search by item and then by uri.
						// Example: service index 5, an episode added at the top moves it to 6,
						// indexOf finds 6 and the cursor moves there.
						if (servicePlaylist.isSamePlaylist(newPlaylist)) {
							int currentTrack = servicePlaylist
									.getCurrentIndex();
							// An index of -1, or a different item at that index, means the saved
							// position is no longer right.
							if ((currentTrack == -1)
									|| !AudioItem
											.areSame(newPlaylist
													.getItem(currentTrack),
													audioService
															.getCurrentItem())) {
								AudioItem currentItem = audioService
										.getCurrentItem();
								// With no current item in the service the index becomes -1 and the
								// cursor below is left unchanged.
								if (currentItem != null) {
									currentTrack = newPlaylist
											.indexOf(currentItem);
									if (currentTrack == -1) {
										currentTrack = newPlaylist
												.indexOfUri(currentItem.uri);
									}
								} else {
									currentTrack = -1;
								}
							}
							// isValidIndex keeps -1 or an index past the end from being set.
							if (newPlaylist.isValidIndex(currentTrack)) {
								newPlaylist.setCurrentIndex(currentTrack);
							}
						} else {
							return;
						}
					}
					// onCreateItemContextMenu reads playbackState from this playlist, so copying
					// the service's state keeps the pause and stop entries right.
					newPlaylist.playbackState = audioService.getState();
				}
				// Reached when the service had no playlist or the new one matched; the playlist
				// and player type 2 are handed over.
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 2;
			}
		}

		/**
		 * Handles the manager's answers. LOADED and EXPANDED replace the playlist, force repeat
		 * OFF and the shuffle mode, sync with the service and redraw; NOT_LOADED starts an
		 * expansion; ERROR with ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;
				Playlist loadedPlaylist;
				// Computed before the field is replaced, so it compares against the old playlist;
				// a service with no playlist counts too.
				boolean isPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
						.getPlaylist().isSamePlaylist(playlist));
				// Repeat and shuffle values stored in the saved file are overridden every time it
				// is loaded.
				repeatMode = RepeatMode.OFF;
				shuffleMode = getPlaybackMode();
				loadedPlaylist = Podcast24915_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync runs before refreshList so the adapter first draws the current row
					// already aligned with the service.
					syncPlaylistState(playlist);
					refreshList();
					// Written back right away so the saved file holds the overridden modes.
					savePlaylist();
					// Hands the new playlist over even if syncPlaylistState returned early.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so it is built from the resource arrays and the answer
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;
				Playlist loadedPlaylist;
				boolean isPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
						.getPlaylist().isSamePlaylist(playlist));
				repeatMode = RepeatMode.OFF;
				shuffleMode = getPlaybackMode();
				loadedPlaylist = Podcast24915_PlaylistManager
						.getCurrentPlaylist();
				// Unlike LOADED there is no savePlaylist here, because expandPlaylist already
				// asked the manager to save after expanding.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistState(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stops the spinner even when no playlist came back.
				hideRefreshAction();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for an unknown name, so the
					// status string must be one of PlaylistStatus's constants.
					PlaylistStatus ps = PlaylistStatus
							.valueOf(status);
					switch (ps) {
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

	public class SetRingtoneReceiver extends
	BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * The latest sync pass; a new one replaces the reference, and onStop cancels whatever is
	 * stored.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * serviceBound is set in onServiceConnected; serviceBinding is set before each bindService so
	 * onStart and playTrackAt do not bind twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate context-menu groups 1 to 4 in onContextItemSelected; with false values
	 * groups 1, 2 and 3 are ignored.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start from the launch intent's "AutoPlayTrack" extra, -1 for none; it is reset once
	 * it has been used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Shows the service's position on the seek bar and time label, then reposts itself every 1000
	 * ms only while the service is playing, so it stops after pause or stop. Without a service or
	 * seek bar it does nothing and does not reschedule.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (!((audioService == null) || (seekBar == null))) {
				int currentPosition = audioService.getPosition();
				// A position of -1 shows "0:00" on the label.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String timeText = TimeFormatter
								.format(currentPosition);
						currentTimeView.setText(timeText);
					}
				} else {
					seekBar.setProgress(currentPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// Rescheduling through the seek bar's queue means a nulled seek bar ends the loop
				// on the next run.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater,
							1000L);
				}
			}
		}

	};

	/**
	 * Adopts the service once bound. If the service has no playlist or an empty one, this playlist
	 * is given to it; if it holds the same playlist, the activity takes the service's instance so
	 * both share one cursor and state; another playlist is left alone. Then a sync pass and any
	 * pending autoplay run.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service instance, read through
			// serviceRef.get().
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here the adapter and the service both point at one Playlist object.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Runs on every connect, so cache statuses reflect the service's current state as
				// soon as it is bound.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// Plays here because refreshList could not while the service was unbound; same
				// precedence as there, autoPlayTrack first.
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

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared here.
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(timeVisible ? View.VISIBLE
								: View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}

	});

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
		return getString(R.string.Podcast24915_activity_title);
	}

	/**
	 * Ads show only when the shared AdGate allows them for this activity.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return navigationHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);

	}

	/**
	 * Loads the banner into contentAdLayout after the base class has loaded its own ads.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader
				.loadBanner(
						this,
						(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
	 * is now present and a request is still stored, it goes on to the storage step; otherwise the
	 * stored request is dropped. Example: alarm for track 7 stores 3 and 7, and on return calls
	 * requestRingtonePermission(3, 7).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both fields must be set, because the dialog's cancel paths may have cleared them
				// while the user was in settings.
				if ((permissionRequestCode != -1)
						&& (permissionTrack != -1)) {
					requestRingtonePermission(permissionRequestCode,
							permissionTrack);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play hands the playlist to the service and plays its current
	 * index; prev and next go to the service only when it holds this playlist, otherwise they just
	 * move the local cursor; the repeat button cycles the mode.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play always makes this playlist the service's playlist, even if another one was
			// playing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService
							.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							Podcast24915.this, audioService
							.getClass());
					// With no playlist, index 0 is sent.
					intent.putExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist
									.getCurrentIndex() : 0);
					intent.putExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
							2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24915");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							Podcast24915.this, audioService
							.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							Podcast24915.this, audioService
							.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Another playlist is in the service, so only the cursor moves and the list is
				// redrawn to show it.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							Podcast24915.this, audioService
							.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast24915.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							Podcast24915.this, audioService
							.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast24915.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist it starts
				// from OFF.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track index, as built by
	 * onCreateItemContextMenu. An item id of -1 and any other group go to the base class. Ringtone
	 * groups are gated by their flags and go to the settings step first when WRITE_SETTINGS is
	 * missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			int groupId = item.getGroupId();
			// Groups 1 to 3 map to ringtone, notification and alarm, the same codes the permission
			// callbacks use.
			switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					// With WRITE_SETTINGS already allowed, only the storage permission step is
					// left.
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}

				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						// getItem is called without isValidIndex; the null check handles an item
						// that is not found.
						AudioItem current = playlist.getItem(index);
						if (current != null) {
							String sharedText = describeItem(current);
							// Falls back to the app name when describeItem yields nothing.
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to,
										AppUtils.getAppName(this, sharedIndex));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", sharedText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null) {
						// Stored before showDialog(3) because onPrepareDialog reads pendingItem to
						// choose and start the info task.
						pendingItem = current;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					// Download-and-play applies only to remote, non-live items; others are ignored
					// without a message.
					if (current != null && current.isRemote() && !current.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						// The PendingIntent lets the cache service start playback of this track
						// once the download ends.
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, current.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithAutoplay(current.uri, false, true, pendingIntent);
							} else {
								// Cache service not bound: the same request goes as a DOWNLOAD
								// intent carrying the autoplay PendingIntent.
								intent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										current.uri);
								intent.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24915");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null && current.isRemote() && !current.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(current.uri, false);
						} else {
							intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									current.uri);
							intent.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem current = playlist.getItem(index);
						if (current != null) {
							audioCacheService.cancelDownload(current.uri);
						}
					}
				}
				break;
			// Groups 14 (stream) and 15 (play) both play straight through playTrackAt.
			case 14:
			case 15:
				playTrackAt(index);
				Analytics.logEvent("Podcast", "Play", "Podcast24915");
				break;
			case 16:
				// Pause, and stop below, are sent only when this index is the current track of
				// this playlist in the service.
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSamePlaylist(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null,
							Podcast24915.this, audioService
							.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSamePlaylist(audioService
								.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null,
							Podcast24915.this, audioService
							.getClass());
					startService(intent);
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					// Rewind on the current track seeks the service to 0 and clears the stored
					// progress; on any other track it only clears the stored progress, which needs
					// the cache service.
					boolean isRewound = false;
					if (playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						isRewound = true;
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService
									.setProgress(playlist
											.getUri(index),
											0);
						}
					} else if (audioCacheService != null) {
						// Saved progress at 0 means the next playTrackAt sends SEEK_TO 0.
						audioCacheService.setProgress(
								playlist.getUri(index), 0);
						isRewound = true;
					}
					if (isRewound) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null) {
						if (audioCacheService != null) {
							// Deletes through the bound service, or sends a DELETE intent when it
							// is not bound; the DELETED broadcast then shows the toast.
							audioCacheService.deleteItem(current.uri);
						} else {
							intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									current.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the list first, because refreshList needs recyclerView and layoutManager. It
	 * restores dialog and refresh state, reads the autoplay extra, then either asks the manager
	 * for the playlist, builds it from resources, or, while the manager is already busy, waits for
	 * its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24915_activity_title);
		// The layout from setContentLayout must contain R.id.recycler; it is not null-checked.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean hasIntent = false;
		// hasIntent becomes true when the info dialog was showing or a fetch was pending.
		if (savedInstanceState != null) {
			hasIntent = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasIntent;
			lastHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasIntent = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent fillIn = getIntent();
		if (fillIn != null) {
			autoPlayTrack = fillIn.getIntExtra("AutoPlayTrack",
					-1);
			fillIn.getBooleanExtra("fromNotification",
					false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, for example after rotation, no new
		// request is sent; the result arrives through PlaylistManagerReceiver once onStart
		// registers it.
		boolean expandingOrLoading = Podcast24915_PlaylistManager
				.isLoadingOrExpanding(this);
		if (!expandingOrLoading) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Podcast24915_track_types,
							R.array.Podcast24915_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Restoring track info passes 0 instead of DAY_IN_MILLIS (86,400,000 ms), which a
				// normal start uses.
				long maxPlaylistAge = ((showingTrackInfo || hasIntent) ? 0
						: DateUtils.DAY_IN_MILLIS);
				loadPlaylist(maxPlaylistAge);
			} else {
				// Not expandable: the playlist is built at once from the four resource arrays, so
				// no broadcast is awaited and the list fills here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Podcast24915/podcast_playlist_407387_214224_24915";
				expander = expander.fromResources(this,
						R.array.Podcast24915_track_files,
						R.array.Podcast24915_track_titles,
						R.array.Podcast24915_track_descriptions,
						R.array.Podcast24915_track_types);
				expander.source = PlaylistSource.MANUAL;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915_Episode";
				playlist = expander.build();
				refreshList();
			}
		} else {
			// After a restart these flags came from the saved state; only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Podcast24915_track_types,
								R.array.Podcast24915_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only for an expansion; a plain load shows nothing.
			if (Podcast24915_PlaylistManager
					.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs: 2 is the track info dialog built around trackInfoView, 3 is the
	 * indeterminate progress shown while info is fetched; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater
					.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// OK and cancel both clear showingTrackInfo so
									// onSaveInstanceState does not reopen the dialog.
									showingTrackInfo = false;
								}
							}
							)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}

									})
									.create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the task with interruption, drops the
					// pending item and removes the dialog so the next request builds a fresh one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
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
	 * Pins share to the action bar or removes it, and keeps the refresh item only when
	 * needRefreshAction is set; a spinner asked for before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// showRefreshAction can now expand the item, so refreshSpinning ends up false.
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's createOptionsMenu helper with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running info task with interruption and drops the references before the base class
	 * tears down.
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

	/**
	 * Share prefers the service's now-playing text and uri, then the playlist's current item, then
	 * the app name. Refresh saves the scroll position and expands; goto_current_track opens the
	 * episode screen only when this playlist is in the service. Shuffle items and unknown ids fall
	 * through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.share:
			// Built from the service only while it is active; the R.string.no_track placeholder is
			// not shared as a title.
			String shareText = "";
			if ((audioService != null)
					&& audioService.isActive()) {
				String currentTrackText = audioService.getNowPlayingText();
				if ((currentTrackText != null)
						&& (currentTrackText.length() > 0)
						&& !currentTrackText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to,
							currentTrackText);
				}
				// The uri is appended even when there was no now-playing text.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// No active service: the playlist's current item is described, but only when the
				// cursor is set.
				shareText = describeItem(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppUtils
								.getAppName(this, sharedIndex));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			break;
		// The shuffle items are reported as unhandled, so they reach the base class.
		case R.id.shuffle_mode_on:
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			boolean foundTrack = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isPlaying = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Needs this playlist in the service and a current index; the intent is only built
				// here and started after the switch.
				if (isPlaying && (currentIndex != -1)) {
					intent = new Intent(this, Podcast24915_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast24915_PlaylistManager.setCurrentPlaylist(playlist);
					foundTrack = true;
				}
			}
			if (!foundTrack) {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Podcast24915.this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		// The scroll position is saved first so refreshList can restore it after the expansion
		// replaces the playlist.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24915");
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		default:
			handled = false;
			break;
		}
		// Starting any intent counts as handled, even for cases that set handled to false.
		if (intent != null) {
			startActivity(intent);
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row on every pause so a later refreshList or restart comes back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills the title and shows or hides five sections (artist, album, year, shoutcast,
	 * description) with their heading and line. Dialog 3 starts the fetch for pendingItem:
	 * Downloader for a live stream with a new uri, AssetInfoTask for an asset, RemoteInfoTask for
	 * anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled when the flag is off or the view was never inflated.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					String newText;
					// A missing or empty title shows R.string.track_has_no_title instead of a
					// blank line.
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						newText = trackInfoTitle;
					} else {
						newText = getString(R.string.track_has_no_title);
					}
					titleText.setText(newText);
				}

				View trackInfoHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each section follows this pattern: non-empty text shows heading, line and text;
				// otherwise all three are GONE so no empty heading is left.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading
						.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoArtist);
						trackInfoText
						.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine
								.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading
								.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoAlbum);
						trackInfoText
								.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine
								.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading
								.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoYear);
						trackInfoText
								.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine
								.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading
								.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText
								.setText(trackInfoShoutcast);
						trackInfoText
								.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading
								.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine
								.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView
						.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView
						.findViewById(R.id.description_line);
				trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading
								.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText
								.setText(trackInfoDescription);
						trackInfoText
								.setVisibility(View.VISIBLE);

						// The scroll position is applied through post so it runs after the new
						// text has been laid out, when scrollTo can reach it.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView
									.post(new Runnable() {

										@Override
										public void run() {
											scrollView
											.scrollTo(
													0,
													trackInfoScrollY);
										}

									});
						}
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading
								.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine
								.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Read into a final local so the callbacks and runnables below keep this item even if
			// pendingItem changes.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch only when isNewHtml says the uri differs from lastHtml;
				// otherwise empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						final TrackInfoCallback callback = new TrackInfoCallback(
								Podcast24915.this, item);
						final Downloader task = new Downloader(callback);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback(
							Podcast24915.this, item);
					// Assets are opened from the APK through the AssetManager, relative to the
					// playlist folder when one is set.
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(
								callback);
						pendingTask = assetTask;
						try {
							String filename = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// A null or empty folder leaves the uri as the asset path. Example:
							// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							if ((audioFolder != null)
									&& !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							assetTask.execute(getAssets()
									.openFd(filename));
						} catch (IOException e) {
							// A failed open clears the pending state and posts
							// TrackInfoErrorRunnable, which closes the progress dialog and shows
							// the item without extra info.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(Podcast24915.this, item));
							}
						}
					} else {
						// Any item that is neither a live stream nor an asset is fetched from its
						// uri.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				// No pending item, for example after the fetch already finished, so the progress
				// dialog is removed on a later message.
				handler.post(new ClearPendingRunnable(Podcast24915.this));
			}
		}
	}

	/**
	 * Shows goto_current_track only when this playlist is in the service with a current index, the
	 * same test onOptionsItemSelected uses; the supportInvalidateOptionsMenu calls elsewhere make
	 * this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean foundTrack = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isPlaying = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlaying && (currentIndex != -1)) {
					foundTrack = true;
				}
			}
			item.setVisible(foundTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the stored track when the
	 * first permission was granted; any other code goes to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The stored request is cleared whether or not permission was granted, so a refused
		// request is not retried later.
		permissionRequestCode = -1;
		permissionTrack = -1;
	}

	/**
	 * Back from the background, an expandable playlist is refreshed by the manager's last status:
	 * EXPANDED expands again, SAVED loads with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24915_PlaylistManager
					.readStatus(this);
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
	 * Marks that the activity is retaining an instance before delegating.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog, refresh and status state for onCreate to restore; the pending item is stored
	 * only when a fetch is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no key is written and onCreate gets 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Once the cache service is bound, this selects the shared cache file, merges this podcast's
	 * file into it, gives the cache to the adapter and starts a sync pass so the rows show the
	 * right download states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			// The same select-and-merge pair runs in onStart when the service is still bound.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24915_cache.dat");
			// Marks the service active again only when it is playing this playlist.
			if (audioService != null) {
				if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// Runs after the adapter has the cache, so the redraw in onPostExecute uses it.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// The adapter is detached from the cache so the rows stop reading from it.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheItems = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Binds the audio and cache services if they are not already bound or binding, and registers
	 * the four local receivers, each guarded by null so a second onStart before onStop does not
	 * register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The preference is read on every start, so a change made in PodcastPreferences applies
		// when the user returns.
		playerType = PodcastPreferences
				.getPlayMode(this);
		// The audio service is only bound here, not started; playTrackAt and the button actions
		// start it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding so it keeps running after onStop
			// unbinds, for example while a download finishes; BIND_IMPORTANT raises its priority
			// while bound.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && (audioCacheService != null)) {
			// Already bound, so the cache files are reselected and merged again in case another
			// screen changed them.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24915_cache.dat");
		}
		// Every action the receiver checks is added here, and it is removed again in onStop.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the sync
	 * pass, unbinds the audio service, detaches the cache and asks for it to be saved, unbinds the
	 * cache service, unregisters all four receivers and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, so a second write of the same file is
		// not started.
		if (playlistExpandable) {
			if (!Podcast24915_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelled before unbinding so the worker thread stops using the services that are about
		// to be released.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter loses the cache before the service is unbound, so rows drawn later do not
		// read from it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// Called while audioCacheService still holds the bound instance, which is nulled a few
		// lines below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		// Unregistered here so no broadcast reaches a stopped activity; onStart registers new
		// receivers.
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropped views are looked up again lazily by showStatusText and the position handlers.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Called from the info tasks' callback or from TrackInfoErrorRunnable. It clears the pending
	 * fields at once and posts the rest to the main handler: remove the progress dialog, fill the
	 * track info fields from the item and the result, then show dialog 2.
	 */
	private void showTrackInfo(
			final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText;
					// Only a real result builds the extra lines; null or TrackInfo2.empty() leaves
					// the plain title and an empty shoutcast section.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String lineSeparator = System
								.getProperty("line.separator");
						// A non-empty song title is placed under the item title after two line
						// separators; otherwise the item title stands alone.
						trackInfoTitle = (info.getSongTitle()
										.length() > 0) ? item.title
										+ lineSeparator
										+ lineSeparator
										+ info.getSongTitle()
										: item.title;
								// Builds five lines: online or offline, current and unique
								// listeners, peak, maximum and bitrate, each from its string
								// resource.
								shoutcastText = getString(
										(info.online != 0) ? R.string.metadata_status_online
												: R.string.metadata_status_offline)
												+ lineSeparator
												+ getString(
														R.string.metadata_current_listeners,
														Integer
																.valueOf(info.currentListeners),
																info.uniqueListeners)
																+ lineSeparator
																+ getString(R.string.metadata_peak_listeners,
																		Integer
																		.valueOf(info.peakListeners))
																		+ lineSeparator
																		+ getString(R.string.metadata_max_listeners,
																				Integer
																				.valueOf(info.maxListeners))
																				+ lineSeparator
																				+ getString(R.string.metadata_bitrate,
																						Integer
																						.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// sections for every item shown here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Expands the refresh action at once when the menu item exists; otherwise it sets
	 * refreshSpinning so onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private void showRefreshAction() {
		boolean startIt;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startIt = false;
		} else {
			startIt = true;
		}
		refreshSpinning = startIt;
	}

	/**
	 * Opens the episode screen for the tapped row through an interstitial ad; negative indexes are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24915_Episode.class); 
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("TRACK_INDEX", index); 
		// The episode screen gets the playlist through the static setCurrentPlaylist, so it must
		// be set before the launch.
		Podcast24915_PlaylistManager.setCurrentPlaylist(playlist); 
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * -1 means no scroll position was reported, so the last stored value is kept.
	 */
	@Override
	protected final void onPositionChanged(int scrollY, int subIndex) {
		if (scrollY != -1) {
			this.scrollY = scrollY;
		}
	}

	/**
	 * Builds the long-press menu with each item's group set to the action and its id set to the
	 * track index. Remote items with no local file get download, cancel, stream, pause, stop and
	 * rewind entries by cache status and service state; local or cached items get play, pause,
	 * stop, rewind and delete. Apart from share, every entry needs the cache service bound.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem current = playlist.getItem(index);
			if (current != null) {
				menu.setHeaderTitle(current.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without the cache service only the header and, if allowed, share are added.
			if (audioCacheService != null) {
				// This branch is for remote items not yet on the device; everything else goes to
				// the local branch below.
				if ((current != null) && current.isRemote() && !current.isLocalFile()
						&& !audioCacheService.hasLocalFile(current.uri)) {
					if (downloadEnabled) {
						CacheStatus downloadStatus = audioCacheService.getStatus(current.uri);
						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing. Example: a DOWNLOADING item gets neither download
						// entry, but it gets cancel and no stream.
						boolean showDownload = (downloadStatus != CacheStatus.QUEUED)
								&& (downloadStatus != CacheStatus.DOWNLOADING)
								&& (downloadStatus != CacheStatus.DOWNLOADED)
								&& (downloadStatus != CacheStatus.PLAYING);
						if (showDownload) {
							// Download-and-play is left out while the item is streaming; plain
							// download is still offered.
							if (audioCacheService.getStatus(current.uri) != CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only while the status is DOWNLOADING.
					boolean showCancel = audioCacheService.getStatus(current.uri) == CacheStatus.DOWNLOADING;
					if (showCancel) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheStatus streamStatus = audioCacheService.getStatus(current.uri);
					// Stream is hidden when the item is already streaming, downloading, downloaded
					// or playing.
					boolean showStream = (streamStatus != CacheStatus.STREAMING)
							&& (streamStatus != CacheStatus.DOWNLOADING)
							&& (streamStatus != CacheStatus.DOWNLOADED)
							&& (streamStatus != CacheStatus.PLAYING);
					if (showStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// The item counts as playing only when this playlist is in the service and
					// this index is its current track.
					boolean playingThis = (audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (playingThis && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears when the current track is playing or paused; rewind needs a
					// position above 0 there, and for other tracks a stored progress above 0.
					if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if ((audioService != null)
								&& (audioService.getPosition() > 0)) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(current.uri) > 0) {
						// Not the current track, but resumable from stored progress, so rewind is
						// offered.
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or cached item: the same playing test as above, with states read from
					// the playlist's playbackState.
					boolean playingThis = (audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// This state is copied from the service by syncPlaylistState, so it reflects
					// the service even though it is read from the playlist.
					PlaybackState playState = playlist.playbackState;
					// Play is offered unless this exact track is already in the Playing state.
					boolean showPlay = !playingThis
							|| (playState != PlaybackState.Playing);
					if (showPlay) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (playingThis) {
						if ((playState == PlaybackState.Playing)
								|| (playState == PlaybackState.Preparing)) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						// Stop is offered in every state but Stopped, including Paused and
						// Preparing.
						if (playState != PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null)
								&& (audioService.getPosition() > 0)) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(current.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache holds a local file for the uri.
					if ((current != null)
							&& audioCacheService.hasLocalFile(current.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid index, even when the cache service is not bound.
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

}
