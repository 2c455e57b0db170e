/*
 * Shows a podcast's episode list in a RecyclerView and drives two bound services: AudioService
 * plays episodes and AudioCacheService downloads and tracks them. The playlist is either built at
 * once from resource arrays or requested from Podcast24927_PlaylistManager, which loads a saved
 * file or expands the playlist and replies by local broadcast; PlaylistManagerReceiver then takes
 * the playlist from the manager's static slot, syncs it with the player and refreshes the list.
 * onStart binds both services and registers four local receivers, and onStop saves state and
 * undoes all of it, so service and receiver work happens between those two callbacks. Per-item
 * context menus route to playback, download, sharing, track info fetched by async tasks into
 * managed dialogs, and a ringtone action behind a chained permission flow. CacheSyncTask
 * reconciles cache statuses with the player and the files on disk off the main thread.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

public class Podcast24927
		extends AndromoActivity
		implements View.OnClickListener, 
		EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Passed as the maximum age to loadPlaylist on a normal fresh start and in onRestart after a
	 * saved status; 24*60*60*1000 is 86,400,000, well inside int range. onCreate passes 0 instead
	 * while a track-info dialog is being restored.
	 */
	private static final int REFRESH_PERIOD = 24 * 60 * 60 * 1000; // 1 day, in millisecs

	/**
	 * Written into audioService.playerType and into the PLAY and START intents, so every request
	 * this screen makes to AudioService carries the same player type.
	 */
	private static final int PLAYER_TYPE_PLAYLIST = 2;

	/**
	 * Only read as the argument to AppUtils.getAppName in the two share fallbacks; no code in this
	 * class assigns it, so those calls receive -1.
	 */
	int playingTrackIndex = -1;

	/**
	 * Static, so it applies to every instance; when false, onCreateItemContextMenu leaves out both
	 * Download entries but still offers Cancel download and Stream.
	 */
	private static boolean showDownloadOptions = true;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Static and shared by all instances of this screen; shouldShowAds asks it each time rather
	 * than caching the answer.
	 */
	private static AndromoActivity.AdGate andromoHelper = new AndromoActivity.AdGate();

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode streamType = PlayMode.STREAM;

    /**
     * Managed-dialog ids for showDialog and removeDialog: DIALOG_TRACK_INFO is the details dialog,
     * and DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch in
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Each flag gates its action in onContextItemSelected; with the ringtone, notification and
	 * alarm flags false, those three groups do nothing when chosen. shareAllowed also controls
	 * whether the Share item is added to the context menu, and shareMenuShown whether the toolbar
	 * share action survives onCreateOptionsMenu.
	 */
	private boolean ringtoneAllowed = false; 
	private boolean notificationAllowed = false; 
	private boolean alarmAllowed = false; 
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private Toast toast = null;
	private boolean retainingConfig;

	/**
	 * Hold the SET_* code and the playlist index across the asynchronous permission flow, which
	 * may pass through a dialog, the system settings screen and the runtime permission prompt; -1
	 * in either means nothing is pending, and each path that ends the flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionOption = -1;

	/**
	 * Request code for the write-settings screen; onActivityResult recognises the return by it and
	 * resumes the pending ringtone action.
	 */
	private final static int ASK_SAVE_PERMISSION_CODE = 50;

	/**
	 * Also used as runtime permission request codes, so onRequestPermissionsResult can map the
	 * result straight back to a ringtone type.
	 */
	private final static int SET_RINGTONE = 1;
	private final static int SET_NOTIFICATION = 2;
	private final static int SET_ALARM = 3;
	/**
	 * Context menu group ids: onCreateItemContextMenu puts the action in the group id and the
	 * playlist index in the item id, and onContextItemSelected reads both. Values 1 to 3 coincide
	 * with SET_* but the two sets are never compared with each other.
	 */
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION = 2;
	private final static int MENU_GROUP_ALARM = 3;
	private final static int MENU_GROUP_TRACK_INFO = 6;

	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_STREAM = 14;
	private final static int MENU_GROUP_PLAY = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_REWIND = 18;
	private final static int MENU_GROUP_DELETE_FILE = 19;

	private int lastPositionA = -0x20000001;
	private int lastPositionB = -0x20000001;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private boolean timeTextHidden = false;
	/**
	 * Created on the activity's thread, so the Runnables posted by showTrackInfo and
	 * onPrepareDialog change dialogs on that thread whatever thread the track-info listener calls
	 * from.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	// Toggles the visibility of the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				TextView view;
				int visibility;
				// Each run flips timeTextHidden, so successive ticks alternate INVISIBLE and
				// VISIBLE; the first tick hides the text because the flag starts false. Nothing
				// happens until the time view has been looked up.
				if (timeTextHidden)
				{
					view = currentTimeText;
					visibility = View.VISIBLE;
				}
				else
				{
					view = currentTimeText;
					visibility = View.INVISIBLE;
				}

				view.setVisibility(visibility);
				timeTextHidden = !timeTextHidden;
			}
		}
	});

	// Updates the seek bar every second while playing
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; it is still written to the seek
					// bar, but the text shows 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reschedules itself one second later only while playing; once playback pauses
					// or stops the loop ends and has to be posted again to restart.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast24927.this.seekBarUpdater, 1000L);
					}
					return;
				}

			}
		}
	};

	/**
	 * Stores the first fully visible row under listIndex in this activity's private preferences,
	 * plus the playlist's playback state name and current index when a playlist exists.
	 * NO_POSITION, as with an empty list or no fully visible row, is stored as 0. commit writes
	 * synchronously, so the value is stored before onPause returns or before a refresh starts
	 * expanding the playlist.
	 */
	private void saveScrollPosition() 
	{
		if (layoutManager != null) 
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPosition == RecyclerView.NO_POSITION) 
			{
				firstPosition = 0;
			}


			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) 
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) 
				{
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) 
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}


					editor.commit();
				}
			}
		}
	}

	/**
	 * Runs at the end of every refreshList, so after a load or expansion the list jumps back to
	 * the row saved by saveScrollPosition; with nothing saved it scrolls to row 0.
	 */
	private void restoreScrollPosition() 
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) 
		{
			int lastPosition = preferences.getInt("listIndex", 0);

			if (layoutManager != null) 
			{
				layoutManager.scrollToPosition(lastPosition);
			}
		}
	}

	/**
	 * Ignores -1 so seekPosition keeps the last real position the base class reported.
	 */
	@Override
	protected final void onPositionChanged(int position, int duration) 
	{
		if (position != -1) 
		{
			seekPosition = position;
		}
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24927_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return andromoHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Below API 23 WRITE_SETTINGS has no runtime check, so true is returned; from API 23
	 * Settings.System.canWrite decides, and false sends the ringtone actions through
	 * requestWriteSettingsPermission first.
	 */
	private boolean canWriteSettings() 
	{
		boolean allowed = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			allowed = Settings.System.canWrite(this);
		}
		else 
		{
			allowed = true;
		}

		return allowed;
	}

	/**
	 * A null TelephonyManager is treated as having phone service; only an explicit PHONE_TYPE_NONE
	 * marks a device without telephony, which setRingtone then refuses for the ringtone type.
	 */
	private boolean hasPhoneService() 
	{
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() 
	{
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks run in order and each failure ends in a long toast: external storage mounted,
	 * playlist present, index valid, item not a live stream, and telephony present when the type
	 * is TYPE_RINGTONE. Notification and alarm sounds are allowed on devices without telephony. On
	 * success the item, the playlist folder and the type go to SetRingtoneService, which reports
	 * back through the broadcasts SetRingtoneReceiver is registered for.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) 
	{
		if (isExternalStorageMounted()) 
		{
			if (playlist != null) 
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex)) 
				{
					item = playlist.getItem(itemIndex);
				}


				if (item != null) 
				{
					if (item.type.isLiveStream()) 
					{
						// Live stream
						String unableFormatter = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, unableFormatter, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) 
					{
						// Only Wi-Fi
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else 
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setRingtoneIntent);
					}
				}
				else 
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else 
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else 
		{
			String unableFormatter = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, unableFormatter, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the pending action before anything else, because the rationale dialog and the system
	 * prompt both finish later in other callbacks. With the permission already granted the action
	 * runs at once and the pending state is cleared; otherwise the result arrives in
	 * onRequestPermissionsResult with permissionCode as its request code.
	 */
	private void requestStoragePermission(int permissionCode, int itemIndex) 
	{
		pendingRequestCode = permissionCode;
		pendingPermissionOption = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which) 
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the parameter, so the request code is
							// whatever is pending when OK is pressed.
							ActivityCompat.requestPermissions(Podcast24927.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel, or any other button, abandons the flow; the cancel listener
							// below does the same for a back press or an outside tap.
							pendingRequestCode = -1;
							pendingPermissionOption = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingRequestCode = -1;
						pendingPermissionOption = -1;
					}
				});
			}
			else 
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionCode);
			}
		}
		else 
		{
			switch (permissionCode) 
			{
			case SET_RINGTONE:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingPermissionOption = -1;
		}
	}

	/**
	 * First stage of the ringtone flow on API 23 and up when canWriteSettings is false: after the
	 * user agrees, the system write-settings screen for this package opens. On return
	 * onActivityResult re-checks canWriteSettings and, if now allowed, continues into
	 * requestStoragePermission with the same pending code and index. For example SET_ALARM on item
	 * 4 goes: this dialog, settings screen, onActivityResult, storage prompt,
	 * onRequestPermissionsResult, then setRingtone(4, TYPE_ALARM).
	 */
	private void requestWriteSettingsPermission(int permissionCode, int itemIndex) 
	{
		pendingRequestCode = permissionCode;
		pendingPermissionOption = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) 
				{
				case DialogInterface.BUTTON_POSITIVE:

					Intent askWriteSettingsIntent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					askWriteSettingsIntent.setData(Uri
							.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
					startActivityForResult(askWriteSettingsIntent, ASK_SAVE_PERMISSION_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPermissionOption = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				pendingRequestCode = -1;
				pendingPermissionOption = -1;
			}
		});
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other type
	 * throws IllegalArgumentException, so callers must pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) 
	{
		String ringtoneTypeName;

		switch (ringtoneType) 
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	/**
	 * Builds the share text from an item: title, then a bracketed list of whichever of artist,
	 * album and date are non-empty, then a space and the item URI. A title Hope with album Vol 1
	 * and no artist or date gives Hope (Vol 1) followed by the URI; an item with no title gives
	 * just its URI, and a null item passes an empty string to the listening_to format. Dates go
	 * through DateParser and are shown as an abbreviated date.
	 */
	private String formatListeningTo(AudioItem item) 
	{
		String listeningTo = "";

		String trackTitle = "";
		if (item != null) 
		{
			String title = item.title;
			if (title == null || title.length() <= 0) 
			{
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) 
				{
					trackTitle = item.uri;
				}
			}
			else 
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;

				boolean hasArtist = (artist != null &&
						artist.length() > 0);
				boolean hasAlbum = (album != null &&
						album.length() > 0);
				boolean hasDate = (date != null &&
						date.length() > 0);

				if (hasArtist || hasAlbum || hasDate) 
				{
					// The three branches place the separators so that a comma appears only between
					// values actually present; the date is appended without a leading comma only
					// when it is the sole value.
					String trackDescription = title + " (";
					if (hasArtist) 
					{
						trackDescription += artist;
						if (hasAlbum) 
						{
							trackDescription += ", " + album;
						}

						if (hasDate) 
						{
							Date parsedDate = DateParser.parse(date);
							trackDescription +=
									", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) 
					{
						trackDescription += album;
						if (hasDate) 
						{
							Date parsedDate = DateParser.parse(date);
							trackDescription +=
									", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) 
					{
						Date parsedDate = DateParser.parse(date);
						trackDescription +=
								DateUtils.formatDateTime(this, parsedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					trackDescription += ")";

					title = trackDescription;
				}


				// title is non-empty on this branch, so the URI is always separated from it by a
				// single space.
				if (title.length() > 0) 
				{
					title += " ";
				}

				trackTitle = title + item.uri;
			}
		}
		listeningTo = getString(R.string.listening_to, trackTitle);
		return listeningTo;
	}

	/**
	 * Builds the PLAY intent that the download-and-play path hands to the cache service. Besides
	 * the track index and player type it carries the playlist id when there is a playlist, the
	 * playlist manager's action prefix, an optional title, and a PendingIntent that asks the
	 * playlist manager to load this screen's saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title) 
	{
		Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
				null,
				context,
				AudioService.class);

		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

		if (playlist != null) 
		{
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}


		// Set constants for a playlist
		String pmPrefix = Podcast24927_PlaylistManager.getActionPrefix();
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);


		// Set title
		if (title != null && !title.isEmpty()) 
		{
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}


		// Pending intent that loads the playlist
		String playlistFile = "Podcast24927_playlist.json";

		Intent pmLoadIntent =
				Podcast24927_PlaylistManager.createLoadIntent(context,
						playlistFile);

		// A fresh request code per call; PendingIntents whose intents differ only in extras are
		// treated as the same one when the request code also matches, so a distinct code keeps
		// this load intent separate.
		int playlistRequestCode = RequestCodes.next();
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context,
						playlistRequestCode,
						pmLoadIntent,
						0));

		return playIntent;
	}

	/**
	 * The caller supplies the request code so each download-and-play request gets its own
	 * PendingIntent; with flags 0 an existing matching PendingIntent would be returned unchanged
	 * rather than updated.
	 */
	static PendingIntent buildPlayPendingIntent(Context context,
			Playlist playlist,
			int trackIndex,
			String title,
			int pendingRequestCode) 
	{
		Intent playIntent = buildPlayIntent(context,
				playlist,
				trackIndex,
				title);

		PendingIntent playPendingIntent = PendingIntent.getService(context,
				pendingRequestCode,
				playIntent,
				0);

		return playPendingIntent;
	}

	/**
	 * The same listener serves OK and Cancel, which it tells apart by the which argument; the
	 * separate cancel listener covers back presses and outside taps, which do not reach the click
	 * listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) 
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * needRefreshAction decides whether the refresh item stays in the options menu;
	 * progressWhenReady records a refresh started before the menu existed, so onCreateOptionsMenu
	 * can expand the item once it is created.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private View trackInfoView;

	/**
	 * Expanding the refresh item's action view serves as the progress indicator. When the menu has
	 * not been created yet, refreshItem is null and the request is remembered in progressWhenReady
	 * instead.
	 */
	private void showRefreshAction() 
	{
		boolean hasIndeterminateProgress = false;

		if (refreshItem != null) 
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			hasIndeterminateProgress = true;
		}


		progressWhenReady = !hasIndeterminateProgress;
	}

	/**
	 * Collapses the indicator and drops any remembered request; called when expansion finishes or
	 * fails and from onStop.
	 */
	private void hideRefreshAction() 
	{
		if (refreshItem != null) 
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}


		progressWhenReady = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist to write is placed in the
	 * manager's static slot before the service is started. onStop skips this while the manager is
	 * already saving or expanding.
	 */
	private void savePlaylist() 
	{
		Intent savePlaylistIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast24927_PlaylistManager.class);

		savePlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24927_playlist.json");

		Podcast24927_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	private boolean playlistExpandable;
	private String trackTitle;
	private TextView trackTitleView;
	/**
	 * Index from the AutoPlayTrack extra, or -1; refreshList and onServiceConnected play it once
	 * and reset it to -1 so later refreshes do not replay it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	private Playlist playlist;

	/**
	 * False when the service is unbound or there is no playlist; otherwise true only when the
	 * service holds the same playlist as this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlayingThisPlaylist = false;

		if (audioService != null && playlist != null)
		{
			isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isPlayingThisPlaylist;
	}

	/**
	 * Keeps the text in trackTitle so onSaveInstanceState can restore it; the view is looked up
	 * lazily because playTrack and onStop drop the cached reference.
	 */
	private void setStatusText(String text)
	{
		trackTitle = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise resolves the name
	 * through the cache service and checks the file on disk. Called from CacheSyncTask's
	 * background thread, so the field is read once into a local.
	 */
	private boolean isCachedFileExisting(String fileName)
	{
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Always true, so the service is marked active whenever onServiceConnected hands it a
	 * playlist.
	 */
	private static boolean isCacheSyncEnabled()
	{
		return true;
	}

	/**
	 * Default repeat mode: used by the repeat button when there is no playlist and applied to each
	 * playlist the manager delivers, so every loaded or expanded playlist starts with repeat OFF.
	 */
	private static RepeatMode getRepeatMode()
	{
		return RepeatMode.OFF;
	}

	/**
	 * Each call creates and starts a new task and keeps only the newest in cacheSyncTask, which is
	 * the one onStop cancels.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) 
		{
			cacheSyncTask.execute();
		}
	}

	/**
	 * Needs the adapter to return an item at trackIndex and a bound service; otherwise only the
	 * playlist's current index changes. Saved progress of 0 or more for the item's URI is sent as
	 * SEEK_TO, so a partly heard episode resumes where it stopped and a rewound one starts at 0.
	 * startService comes before bindService so the service stays running after onStop unbinds.
	 */
	private void playTrack(int trackIndex) 
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (playlistAdapter != null) 
		{
			item = (AudioItem)playlistAdapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) 
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null) 
			{
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) 
				{
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}


			startService(playIntent);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;


			// Binds only if no binding is in place; audioBinding marks the connection as pending
			// until onServiceConnected.
			if (!audioBound) 
			{
				audioBinding = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Called with the playlist just taken from the manager, already stored in the playlist field.
	 * If the service holds a playlist that neither matches it nor is the same playlist, the
	 * service keeps its own. Otherwise the service's current track is found in the new copy by
	 * index, then by item, then by URI: if the service is on index 3 and a new episode was
	 * inserted at the top, indexOf finds the item at 4 and that becomes current. Playback state is
	 * copied and the service gets the new playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) 
	{
		if (audioService != null && newPlaylist != null) 
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) 
			{
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) 
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) 
					{
						return;
					}

					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) 
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) 
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) 
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else 
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) 
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as its three listeners and a cache
	 * that may still be null, and otherwise swaps in the current playlist and cache. After
	 * restoring the scroll position it handles autoplay: autoPlayTrack is played only when the
	 * player is stopped, or paused on a different playlist, since && binds tighter than ||.
	 * autoPlayTrack is reset either way, so a refresh does not interrupt anything already playing.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast24927));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The local starts as SEQUENTIAL, so that is what this returns.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
	 * a named preferences file. One Toast is reused so quick taps replace the text instead of
	 * queueing toasts; a null or empty message, as from the options menu, shows none.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPreferences =
				getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the playlist manager to load this screen's saved playlist file subject to maxAge. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
	 * the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) 
	{
		Intent loadPlaylistIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast24927_PlaylistManager.class);

		loadPlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24927_playlist.json");

		loadPlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(loadPlaylistIntent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager: an empty
	 * playlist with its path, source, modes and item class goes into the manager's static slot,
	 * and the intent carries the ids of the files, titles, descriptions and types arrays plus the
	 * file name to save under afterwards. The progress indicator shown here is hidden when
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in onStop.
	 */
	private void expandPlaylist() 
	{
		Intent expandPlaylistIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast24927_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);

		playlistExpander.path =
				"Podcast24927/podcast_playlist_407387_214224_24927";
		playlistExpander.source =
				PlaylistSource.MANUAL;
		playlistExpander.shuffleMode =
				getShuffleMode();
		playlistExpander.repeatMode =
				RepeatMode.OFF;
		playlistExpander.itemClassName =
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927_Episode";

		Podcast24927_PlaylistManager.setCurrentPlaylist(
				playlistExpander.build());

		// Playlist data
		expandPlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24927_track_files);

		expandPlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24927_track_titles);

		expandPlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24927_track_descriptions);

		expandPlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24927_track_types);

		expandPlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24927_playlist.json");

		// Save playlist for next time
		expandPlaylistIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandPlaylistIntent);
		showRefreshAction();
	}

	/**
	 * Track info shown by DIALOG_TRACK_INFO, held on the activity so onSaveInstanceState can keep
	 * it across recreation and onPrepareDialog can fill the dialog from it. pendingTrack is the
	 * item whose info is being fetched and is non-null while a task runs.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	TrackInfoTask trackInfoTask;

	boolean showingTrackInfo;
	AudioItem pendingTrack;
	volatile String lastBadHtml;

	/**
	 * A live stream's info is fetched only when its URI is non-null and differs from lastBadHtml;
	 * otherwise onPrepareDialog shows empty info at once.
	 */
	private boolean isNewBadHtml(String htmlFile) 
	{
		return htmlFile != null && !htmlFile.equals(lastBadHtml);
	}

	/**
	 * Called through the TrackInfoTask listener or directly with empty info. The task and pending
	 * item are cleared straight away and the dialog work is posted to handler. Info that is null
	 * or the shared TrackInfo2.empty() instance, compared by reference, gives just the item title
	 * and no listener statistics.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) 
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) 
		{
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (trackInfo != null && trackInfo != TrackInfo2.empty()) 
					{
						String lineSeparator = System.getProperty("line.separator");

						// With a song title the dialog title becomes the item title, a blank line,
						// then the song: Morning Service and Psalm 23 give Morning Service, two
						// line separators, Psalm 23.
						if (trackInfo.getSongTitle().length() > 0) 
						{
							trackInfoTitle = item.title + lineSeparator +
									lineSeparator + trackInfo.getSongTitle();
						}
						else 
						{
							trackInfoTitle = item.title;
						}

						String onlineStatus = getString(trackInfo.online != 0 ?
								R.string.metadata_status_online :
									R.string.metadata_status_offline);

						String currentListenersFormatter =
								getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners);

						String peakListenersFormatter =
								getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners);

						String maxListenersFormatter =
								getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners);

						String bitrateFormatter =
								getString(R.string.metadata_bitrate,
										trackInfo.bitrate);

						// Five lines joined by the platform line separator: online status, current
						// with unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = onlineStatus + lineSeparator +
								currentListenersFormatter + lineSeparator +
								peakListenersFormatter + lineSeparator +
								maxListenersFormatter + lineSeparator +
								bitrateFormatter;
					}
					else 
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for each item shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts at the top; only a restored one uses a saved scroll
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private int seekPosition;
	private AudioService audioService;

	private boolean audioBound = false;
	private boolean audioBinding = false;

	/**
	 * Managed dialogs: each is created once per id and reused until removeDialog, while
	 * onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id) 
		{

		case DIALOG_TRACK_INFO:
		{
			LayoutInflater trackInfo = LayoutInflater.from(this);
			trackInfoView =
					trackInfo.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which) 
						{
							// Both OK and cancel clear showingTrackInfo, so the dialog is not
							// saved as open and onPrepareDialog stops filling it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface) 
						{
							showingTrackInfo = false;
						}
					});
			AlertDialog alertDialog = alertBuilder.create();

			dialog = alertDialog;
		}
		break;


		case DIALOG_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface) 
				{
					// Cancelling stops the fetch and removes the dialog, so the next request
					// builds it afresh.
					if (trackInfoTask != null) 
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * On connect this decides whose playlist wins. A non-empty service playlist that is the same
	 * playlist replaces this screen's copy, keeping the service's current track and state, and
	 * goes to the adapter; a non-empty different one is left alone; a null or empty one is
	 * replaced by this screen's. Then the cache is re-synced and any autoplay request runs once.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			// The binder must be a ServiceBinder; its serviceRef gives the AudioService instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			audioBound = true;


			if (playlist != null && audioService != null) 
			{
				Playlist afterPlaylist = audioService.getPlaylist();
				if (afterPlaylist != null && afterPlaylist.size() != 0) 
				{
					if (playlist.isSamePlaylist(afterPlaylist)) 
					{
						// Same playlist in the service: continue
						playlist = afterPlaylist;
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setActive(isCacheSyncEnabled());

						// Update the recycler view adapter
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) 
						{
							adapter.setPlaylist(afterPlaylist);
						}
					}
				}
				else 
				{
					// Set the service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(isCacheSyncEnabled());
				}


				startCacheSync();


				if (autoPlayTrack >= 0) 
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) 
				{
					// Auto-play the playlist
					playTrack(0);
					autoPlayPending = false;
				}
			}


			// Recomputes goto_current_track visibility now that the service state is known.
			supportInvalidateOptionsMenu();
		}

		// Android calls this only when the connection drops unexpectedly, not on unbindService, so
		// onStop resets the flags itself.
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			audioBound = false;
		}
	};

	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;

	/**
	 * Negative indices are ignored. The playlist reaches the episode screen through the manager's
	 * static slot and only the index travels in the intent; the launch is handed to
	 * AdLoader.showInterstitial wrapped in an IntentLauncher.
	 */
	@Override
	public final void onItemClick(int itemIndex)
	{
		if (itemIndex < 0)
		{
			return;
		}
		
		Intent intent = new Intent(this, Podcast24927_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);

		Podcast24927_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * The item id is the playlist index set by onCreateItemContextMenu and the group id selects
	 * the action; an id of -1 and unknown groups go to the superclass. Intents for an unbound
	 * cache service or for pause and stop are collected in multiIntent and started after the
	 * switch; analytics is logged only when a play was requested and no multiIntent was built.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) 
	{
		int itemIndex = menuItem.getItemId();

		if (itemIndex != -1) 
		{
			Intent multiIntent = null;
			boolean sendAnalytics = false;

			int groupId = menuItem.getGroupId();

			switch (groupId)
			{
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) 
				{
					// With write-settings allowed the flow goes straight to the storage
					// permission; otherwise it goes through requestWriteSettingsPermission first.
					if (canWriteSettings()) 
					{
						requestStoragePermission(SET_RINGTONE,
								itemIndex);
					}
					else 
					{
						requestWriteSettingsPermission(SET_RINGTONE,
								itemIndex);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) 
				{
					if (canWriteSettings()) 
					{
						requestStoragePermission(SET_NOTIFICATION,
								itemIndex);
					}
					else 
					{
						requestWriteSettingsPermission(SET_NOTIFICATION,
								itemIndex);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmAllowed) 
				{
					if (canWriteSettings()) 
					{
						requestStoragePermission(SET_ALARM,
								itemIndex);
					}
					else 
					{
						requestWriteSettingsPermission(SET_ALARM,
								itemIndex);
					}
				}
				break;

			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(itemIndex);
					if (currentItem != null)
					{
						// The fetch itself starts in onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO, which reads pendingTrack.
						pendingTrack = currentItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;

			case MENU_GROUP_SHARE:
				if (shareAllowed) 
				{
					Intent shareIntent = null;

					if (playlist != null) 
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) 
						{
							String listeningTo = formatListeningTo(item);
							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to,
										AppUtils.getAppName(this, playingTrackIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else 
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else 
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) 
					{
						startActivity(shareIntent);
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null) 
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null &&
							item.isDownloadable() &&
							!item.type.isLiveStream()) 
					{
						// The play request is built before the download starts so the cache
						// service can begin playback when the file arrives. With the cache service
						// bound it is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
						// and the PendingIntent starts the service.
						int playRequestCode = RequestCodes.next();

						PendingIntent pendingPlayIntent =
								buildPlayPendingIntent(this,
										playlist,
										itemIndex,
										item.title,
										playRequestCode);

						if (pendingPlayIntent != null) 
						{
							if (audioCacheService != null) 
							{
								audioCacheService.startDownloadWithAutoplay(
										item.uri, false, true, pendingPlayIntent);
							}
							else 
							{
								Intent multiDownloadIntent =
										new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);

								String uri = item.uri;

								multiDownloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", uri);
								multiDownloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								multiDownloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);

								startService(multiDownloadIntent);
							}

							sendAnalytics = true;
						}
						else 
						{
							Toast errorToast =
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG);
							errorToast.show();
						}
					}
				}
				break;
			}

			case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null) 
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null &&
							item.isDownloadable() &&
							!item.type.isLiveStream()) 
					{
						// Unbound: the DOWNLOAD intent without autoplay is left in multiIntent and
						// started after the switch. Bound: the cache service starts the download
						// directly.
						if (audioCacheService == null) 
						{
							multiIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							String uri = item.uri;

							multiIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", uri);
							multiIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						}
						else 
						{
							audioCacheService.startDownload(item.uri, false);
						}
					}
				}
				break;
			}

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Needs a bound cache service; there is no intent path for cancelling.
				if (playlist != null && audioCacheService != null) 
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) 
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY:
				// Stream and Play share playTrack; no choice between streaming and the local file
				// is made here.
				playTrack(itemIndex);
				sendAnalytics = true;
				break;

			case MENU_GROUP_PAUSE:
				// Acts only when the player is on this playlist and the item is its current track;
				// otherwise the menu choice does nothing.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) 
				{
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);

					// Pause the player
					multiIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) 
				{
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);

					// Stop the player
					multiIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
				}
				break;

			case MENU_GROUP_REWIND:
			{
				if (audioService != null && playlist != null) 
				{
					boolean rewound = false;

					// For the current track the player seeks to 0 and the saved progress resets;
					// for any other item only the saved progress resets, so playTrack later sends
					// SEEK_TO 0 and the episode starts from the beginning.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) 
					{
						// Rewind the player and the cached copy
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null) 
						{
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}

						rewound = true;
					}
					else if (audioCacheService != null) 
					{
						// Rewind the item in the cache
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						rewound = true;
					}

					if (rewound) 
					{
						// Update the list view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) 
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case MENU_GROUP_DELETE_FILE:
				if (playlist != null) 
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) 
					{
						// A bound cache service deletes at once; otherwise a DELETE intent goes
						// through multiIntent. The DELETED broadcast then shows a toast if the URI
						// is in this playlist.
						if (audioCacheService == null) 
						{
							multiIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							String uri = item.uri;

							multiIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", uri);
						}
						else 
						{
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}

			if (multiIntent != null) 
			{
				startService(multiIntent);
			}
			else if (sendAnalytics) 
			{
				Analytics.logEvent("Podcast", "Play", "Podcast24927");
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Only Share can be added without a bound cache service. An item that is downloadable, not a
	 * live stream and has no local file gets the download, cancel, stream and transport entries;
	 * every other item, including live streams and downloaded files, gets the play, pause, stop,
	 * rewind and delete set. Each entry carries its action in the group id and the playlist index
	 * in the item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) 
	{
		Playlist playlist = this.playlist;

		if (playlist != null && playlist.isValidIndex(itemIndex)) 
		{
			AudioItem audioItem = playlist.getItem(itemIndex);

			if (audioItem != null) 
			{
				contextMenu.setHeaderTitle(audioItem.title);
			}
			else 
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}


			if (audioCacheService != null) 
			{
				boolean itemActive = true;

				if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.isLiveStream() &&
						!audioCacheService.hasLocalFile(audioItem.uri)) 
				{

					// Check whether the file can be downloaded
					if (showDownloadOptions)
					{
						boolean canDownload = false;

						String itemUri = audioItem.uri;

						if (audioCacheService != null) 
						{
							CacheStatus cacheStatus =
									audioCacheService.getStatus(itemUri);

							// Downloads are offered unless the item is queued, downloading,
							// downloaded or playing; for a STREAMING item only Download appears,
							// without Download and play.
							canDownload = cacheStatus != CacheStatus.QUEUED &&
									cacheStatus != CacheStatus.DOWNLOADING &&
									cacheStatus != CacheStatus.DOWNLOADED &&
									cacheStatus != CacheStatus.PLAYING;
						}


						if (canDownload)
						{
							// Download and play
							if (audioCacheService.getStatus(audioItem.uri) != CacheStatus.STREAMING)
							{
								contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}

							contextMenu.add(MENU_GROUP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}


					boolean canCancelDownload = false;

					// Cancel download
					String itemUri = audioItem.uri;
					if (audioCacheService != null)
					{
						CacheStatus cacheStatus =
								audioCacheService.getStatus(itemUri);

						// Cancel appears only while DOWNLOADING; a QUEUED item gets no cancel
						// entry.
						if (cacheStatus == CacheStatus.DOWNLOADING) 
						{
							canCancelDownload = true;
						}
					}


					if (canCancelDownload) 
					{
						contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}


					boolean canStream = false;

					// Stream
					itemUri = audioItem.uri;
					if (audioCacheService != null)
					{
						CacheStatus cacheStatus =
								audioCacheService.getStatus(itemUri);

						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = cacheStatus != CacheStatus.STREAMING &&
								cacheStatus != CacheStatus.DOWNLOADING &&
								cacheStatus != CacheStatus.DOWNLOADED &&
								cacheStatus != CacheStatus.PLAYING;
					}


					if (canStream)
					{
						contextMenu.add(MENU_GROUP_STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
					}


					// itemActive means the player holds this playlist and this item is its current
					// track. It is false whenever audioService is null, so the isPlaying and
					// isPaused calls below are reached only with a bound service.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
							!playlist.isCurrentIndex(itemIndex)) 
					{
						itemActive = false;
					}


					// Pause menu
					if (itemActive && audioService.isPlaying()) 
					{
						contextMenu.add(MENU_GROUP_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
					}

					// Stop and rewind menu
					if (itemActive && (audioService.isPlaying() || audioService.isPaused())) 
					{
						contextMenu.add(MENU_GROUP_STOP, itemIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) 
						{
							contextMenu.add(MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) 
					{
						contextMenu.add(MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else 
				{
					// Context menu for cached file
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
							!playlist.isCurrentIndex(itemIndex)) 
					{
						itemActive = false;
					}

					// Uses the playback state copied into the playlist by syncPlaylistWithService
					// rather than asking the service.
					PlaybackState playbackState =
							playlist.playbackState;

					boolean itemPlaying = playbackState == PlaybackState.Playing;
					boolean itemStopped = playbackState == PlaybackState.Stopped;
					boolean itemPausable = playbackState == PlaybackState.Playing ||
							playbackState == PlaybackState.Preparing;

					// Play is hidden only for the active item while Playing; Pause shows while
					// Playing or Preparing; Stop shows unless Stopped.
					if (!itemActive || !itemPlaying) 
					{
						// Play menu
						contextMenu.add(MENU_GROUP_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
					}

					if (itemActive) 
					{
						// Pause menu
						if (itemPausable) 
						{
							contextMenu.add(MENU_GROUP_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
						}

						// Stop menu
						if (!itemStopped) 
						{
							contextMenu.add(MENU_GROUP_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
						}


						if (audioService != null && audioService.getPosition() > 0) 
						{
							// Rewind menu
							contextMenu.add(MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) 
					{
						// Rewind menu
						contextMenu.add(MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
					}


					// Delete file menu
					if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) 
					{
						contextMenu.add(MENU_GROUP_DELETE_FILE, itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}


			// Share menu
			if (shareAllowed) 
			{
				contextMenu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private CacheSnapshot cacheListener;

	/**
	 * On connect the shared cache file is selected first and this screen's own cache file is
	 * merged into it; LOADED broadcasts for those two names trigger another sync later. The player
	 * is re-activated if it holds this playlist, the adapter gets the cache, and a sync runs
	 * straight away.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			cacheBound = true;


			// Load a copy of the retained cache
			audioCacheService.selectCache(
					"audio_cache.dat");

			audioCacheService.loadAndMerge(
					"Podcast24927_cache.dat");


			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) 
			{
				audioService.setActive(true);
			}


			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) 
			{
				adapter.setCache(audioCacheService);
			}


			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The adapter is given a null cache so its rows are no longer tied to the lost
			// service.
			cacheBound = false;
			cacheListener = null;

			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) 
			{
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play hands this screen's playlist to the service and starts the current
	 * index, or 0 when there is no playlist, even if the service was on another playlist. Pause
	 * and Stop act on whatever the service is playing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);

					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
							PLAYER_TYPE_PLAYLIST);

					startService(playIntent);
					
					Analytics.logEvent("Podcast", "Play", "Podcast24927");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause the player
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					// Stop the player
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the player is on this playlist the service skips; otherwise only the local
				// current index moves and the rows redraw, and nothing plays.
				if (isPlayingThisPlaylist()) 
				{
					// Skip back in the player
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());

					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist()) 
				{
					// Skip forward in the player
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());

					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = ShuffleMode.SHUFFLE;
				}
				else
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The cycle is OFF, ONE_TRACK, ALL_TRACKS, OFF.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				String message;
				switch (repeatMode)
				{
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;

				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;

				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets up the list, restores track-info and status state, reads the AutoPlayTrack extra, then
	 * chooses how the playlist arrives. If the playlist manager is already loading or expanding,
	 * the result comes later by broadcast. An expandable playlist is loaded from its saved file.
	 * Otherwise it is built straight from the resource arrays and shown at once, before any
	 * service is bound, so autoplay in that case happens in onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		boolean hadTrackInfo = false;

		this.localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24927_activity_title);

		recyclerView =
				(RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager =
				new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);


		if (savedInstanceState != null) 
		{
			// Keys here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hadTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrack != null)
			{
				hadTrackInfo = true;
			}


			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) 
			{
				setStatusText(trackTitle);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		// Check for autoplay track
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;


		if (Podcast24927_PlaylistManager.isLoadingOrExpanding(this)) 
		{
			// Expandability is recomputed only on a fresh start; a recreated activity keeps the
			// saved values.
			if (savedInstanceState == null) 
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast24927_track_types,
						R.array.Podcast24927_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Podcast24927_PlaylistManager.isExpanding(this)) 
			{
				showRefreshAction();
			}
		}
		else 
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast24927_track_types,
					R.array.Podcast24927_track_files);

			if (playlistExpandable) 
			{
				needRefreshAction = true;

				long maxAge = 0;

				// A track-info dialog being restored gets 0 instead of REFRESH_PERIOD as the
				// maximum age.
				if (!showingTrackInfo && !hadTrackInfo) 
				{
					maxAge = REFRESH_PERIOD;
				}

				loadPlaylist(maxAge);
			}
			else 
			{
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);

				playlistExpander.path =
						"Podcast24927/podcast_playlist_407387_214224_24927";

				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Podcast24927_track_files,
						R.array.Podcast24927_track_titles,
						R.array.Podcast24927_track_descriptions,
						R.array.Podcast24927_track_types);

				resourceExpander.source = PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927_Episode";

				playlist = resourceExpander.build();

				refreshList();
			}
		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));


		// lastRotation records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) 
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Binds AudioService with a START intent; the cache service is both started and bound, with
	 * BIND_IMPORTANT, so it keeps running after onStop unbinds. The binding flags prevent a second
	 * bind while a connection is still pending. When the cache is still bound the two cache files
	 * are reloaded instead. Each of the four local receivers is registered only if its field is
	 * null, and onStop unregisters and nulls all four.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences
				.getPlayMode(this);

		if (!audioBound && !audioBinding)
		{
			audioBinding = true;

			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null,
					this,
					AudioService.class);

			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}


		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;

			// Connect to the audio cache service.
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);

			startService(startIntent);
			bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Load a copy of the retained cache
			audioCacheService.selectCache(
					"audio_cache.dat");

			audioCacheService.loadAndMerge(
					"Podcast24927_cache.dat");
		}


		// Register receiver for audio cache events
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}


		// Register receiver for audio service events
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}


		// Register receiver for set ringtone events
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter =
					new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

			setRingtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}


		// Register receiver for playlist manager events
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter =
					new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast24927_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			adapter.setCache((CacheSnapshot)null);
		}

		// Must run before audioCacheService is set to null below, since the call is handed that
		// reference.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped so the next start looks them up again, and the refresh
		// indicator is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels a running track-info fetch so its result is not shown after destruction, and drops
	 * the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	private CacheSyncTask cacheSyncTask;

	// Brings the cache status of the playlist items in line with the player and the local files
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			AudioCacheService audioCacheService = Podcast24927.this.audioCacheService;
			boolean modified = false;

			Playlist playlist = Podcast24927.this.playlist;
			if (playlist != null && audioCacheService != null)
			{
				boolean canCache = StorageUtils.isExternalStorageAvailable();
				boolean isAutoCacheOn = StorageUtils.isDownloadAllowed();

				// With the player bound, statuses are also matched to playback; without it only
				// the disk checks in the else branch run.
				if (audioService != null)
				{
					// When the player holds another playlist, playingItem is a placeholder and
					// isCurrent only matters together with isPlaying.
					boolean isPlaying = Podcast24927.this.playlist.isSamePlaylist(audioService.getPlaylist());

					AudioItem playingItem = null;
					if (isPlaying)
					{
						playingItem = audioService.getCurrentItem();
					}
					else
					{
						playingItem = AudioItem.empty();
					}

					int count = Podcast24927.this.playlist.size();

					for (int i = 0;i < count && !isCancelled();i++)
					{
						AudioItem item = Podcast24927.this.playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;

							boolean isCurrent = item.isSameAs(playingItem);

							if (audioCacheService.isCached(itemUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(itemUri);

								if (cacheItem.available)
								{
									if (!(canCache && isCachedFileExisting(cacheItem.fileName)))
									{
										audioCacheService.setAvailable(itemUri, false);
										modified = true;
									}
								}
								else if (cacheItem.status == CacheStatus.DOWNLOADED)
								{
									if (canCache && isCachedFileExisting(cacheItem.fileName))
									{
										audioCacheService.setAvailable(itemUri, true);
									}
									else
									{
										audioCacheService.setStatus(itemUri, CacheStatus.NONE);
									}

									modified = true;
								}

								CacheStatus status = cacheItem.status;

								// Queued items start downloading when downloads are allowed; an
								// item marked PLAYING or STREAMING that is not the current track
								// of this playlist becomes STOPPED.
								if (isAutoCacheOn && status == CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.startDownload(item.uri, false);
									}
								}
								else if ((status == CacheStatus.PLAYING ||
										status == CacheStatus.STREAMING) && (!isPlaying || !isCurrent))
								{
									audioCacheService.setStatus(itemUri, CacheStatus.STOPPED);
									modified = true;
								}
							}


							// The current track takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped player leaves
							// the status as is and does not count as a change.
							if (isPlaying && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(itemUri, CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(itemUri, CacheStatus.PLAYING);
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(itemUri, CacheStatus.PAUSED);
								}
								else
								{
									continue;
								}

								modified = true;
							}
						}
					}
				}
				else
				{
					int count = Podcast24927.this.playlist.size();

					for (int i = 0;i < count && !isCancelled();i++)
					{
						AudioItem item = Podcast24927.this.playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;

							if (audioCacheService.isCached(itemUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(itemUri);

								// Same disk checks as above; continue skips entries already
								// consistent so only real changes set modified.
								if (cacheItem.available)
								{
									if (canCache && isCachedFileExisting(cacheItem.fileName))
									{
										continue;
									}

									audioCacheService.setAvailable(itemUri, false);
								}
								else
								{
									if (cacheItem.status != CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (canCache && isCachedFileExisting(cacheItem.fileName))
									{
										audioCacheService.setAvailable(itemUri, true);
									}
									else
									{
										audioCacheService.setStatus(itemUri, CacheStatus.NONE);
									}
								}

								modified = true;
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean modified)
		{
			// Nothing is redrawn after cancellation or when no status changed.
			if (!isCancelled() && modified && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The share action is forced to always show with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set, and a refresh begun before the menu existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuShown) 
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) 
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) 
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else 
		{
			menu.removeItem(R.id.share);
		}


		if (needRefreshAction) 
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) 
			{
				showRefreshAction();
			}
		}
		else 
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}


		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Called again after supportInvalidateOptionsMenu; goto_current_track is visible only while
	 * the player holds this playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem gotoCurrentItem =
				menu.findItem(R.id.goto_current_track);

		if (gotoCurrentItem != null)
		{
			boolean hasCurrentTrack = false;

			if (this.playlist != null && audioService != null) 
			{
				boolean sameServicePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = this.playlist.getCurrentIndex();
				if (sameServicePlaylist && trackIndex != -1) 
				{
					hasCurrentTrack = true;
				}
			}


			gotoCurrentItem.setVisible(hasCurrentTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Any intent is started after the switch and any repeat mode is applied without a toast. The
	 * two shuffle cases leave itemHandled false, so they reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent = null;
		 
		RepeatMode repeatMode = null;

		boolean itemHandled = false;


		switch (item.getItemId()) 
		{
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) 
			{
				boolean sameServicePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				int currentIndex = playlist.getCurrentIndex();
				if (sameServicePlaylist && currentIndex != -1) 
				{
					intent = new Intent(this, Podcast24927_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);

					Podcast24927_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}


			if (intent == null) 
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}


			itemHandled = true;
			break;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			itemHandled = true;
			break;

		case R.id.refresh:
		{
			// The scroll position is saved first so the list can return to the same row when the
			// expanded playlist arrives.
			saveScrollPosition();
			expandPlaylist();
			
			Analytics.logEvent("Podcast", "Refresh", "Podcast24927");

			itemHandled = true;
			break;
		}


		// Repeat modes
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				repeatMode = RepeatMode.ALL_TRACKS;
				itemHandled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				repeatMode = RepeatMode.OFF;
				itemHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				repeatMode = RepeatMode.ONE_TRACK;
				itemHandled = true;
			}
			break;


		case R.id.share:
		{
			String listeningTo = "";
			// An active service supplies the text: its now-playing text unless empty or equal to
			// the no_track string, plus a space and the current item's URI. Otherwise the
			// playlist's current item is formatted, and with nothing at all the app name goes into
			// the listening_to format.
			if (audioService != null && audioService.isActive()) 
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) 
				{
					listeningTo = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) 
				{
					if (listeningTo.length() > 0)
					{
						listeningTo += " ";
					}
					
					listeningTo += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) 
			{
				listeningTo = formatListeningTo(playlist.getCurrentItem());
			}

			if (listeningTo.length() == 0)
			{
				listeningTo = getString(R.string.listening_to,
						AppUtils.getAppName(this, playingTrackIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);

			itemHandled = true;
			break;
		}


		// Shuffle modes
		case R.id.shuffle_mode_off:
		{
			break;
		}

		case R.id.shuffle_mode_on:
		{
			break;
		}


		case R.id.stop:
			if (audioService != null) 
			{
				// Stop the player
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

				startService(stopIntent);
			}
			itemHandled = true;
			break;

		default:
			break;
		}


		if (intent != null) 
		{
			startActivity(intent);
		}


		if (repeatMode != null) 
		{
			setRepeatMode(repeatMode, null);
		}


		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the row for the next refreshList.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();

		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * For track info, each section is shown with its heading and divider only when its text is
	 * non-empty and set to GONE otherwise; the title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);

		switch (id) 
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) 
			{
				// Title
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) 
				{
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) 
					{
						title = trackInfoTitle;
					}
					else 
					{
						title = getString(R.string.track_has_no_title);
					}

					titleText.setText(title);
				}


				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) 
				{
					if (artistHeading != null) 
					{
						artistHeading.setVisibility(View.VISIBLE);
					}


					if (artistLine != null) 
					{
						artistLine.setVisibility(View.VISIBLE);
					}


					if (artistText != null) 
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if (artistHeading != null) 
					{
						artistHeading.setVisibility(View.GONE);
					}


					if (artistLine != null) 
					{
						artistLine.setVisibility(View.GONE);
					}


					if (artistText != null) 
					{
						artistText.setVisibility(View.GONE);
					}
				}


				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) 
				{
					if (albumHeading != null) 
					{
						albumHeading.setVisibility(View.VISIBLE);
					}


					if (albumLine != null) 
					{
						albumLine.setVisibility(View.VISIBLE);
					}


					if (albumText != null) 
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if (albumHeading != null) 
					{
						albumHeading.setVisibility(View.GONE);
					}


					if (albumLine != null) 
					{
						albumLine.setVisibility(View.GONE);
					}


					if (albumText != null) 
					{
						albumText.setVisibility(View.GONE);
					}
				}


				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) 
				{
					if (yearHeading != null) 
					{
						yearHeading.setVisibility(View.VISIBLE);
					}


					if (yearLine != null) 
					{
						yearLine.setVisibility(View.VISIBLE);
					}


					if (yearText != null) 
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if (yearHeading != null) 
					{
						yearHeading.setVisibility(View.GONE);
					}


					if (yearLine != null) 
					{
						yearLine.setVisibility(View.GONE);
					}


					if (yearText != null) 
					{
						yearText.setVisibility(View.GONE);
					}
				}


				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) 
				{
					if (shoutcastHeading != null) 
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}


					if (shoutcastLine != null) 
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}


					if (shoutcastText != null) 
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if (shoutcastHeading != null) 
					{
						shoutcastHeading.setVisibility(View.GONE);
					}


					if (shoutcastLine != null) 
					{
						shoutcastLine.setVisibility(View.GONE);
					}


					if (shoutcastText != null) 
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}


				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) 
				{
					if (descriptionHeading != null) 
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}


					if (descriptionLine != null) 
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}


					if (descriptionText != null) 
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) 
						{
							// Scrolling is posted so it runs after the new description has been
							// laid out, restoring the offset saved across recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() 
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else 
				{
					if (descriptionHeading != null) 
					{
						descriptionHeading.setVisibility(View.GONE);
					}


					if (descriptionLine != null) 
					{
						descriptionLine.setVisibility(View.GONE);
					}


					if (descriptionText != null) 
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts the fetch for pendingTrack. A live stream uses Downloader when isNewBadHtml
		// allows, otherwise shows empty info at once; an asset is opened from the app's assets,
		// under the playlist folder when one is set, so ep1.mp3 in folder audio becomes
		// audio/ep1.mp3; any other item goes to RemoteInfoTask. Each task reports through the
		// listener to showTrackInfo.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem currentItem = pendingTrack;

			if (currentItem != null) 
			{
				final AudioItem fCurrentItem = currentItem;

				if (currentItem.type.isLiveStream()) 
				{
					if (isNewBadHtml(currentItem.uri)) 
					{
						pendingTrack = currentItem;
						TrackInfoTask.Listener trackInfoListener =
								new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo)
							{
								showTrackInfo(fCurrentItem, trackInfo);
							}
						};

						Downloader jSoupTrackInfoTask =
								new Downloader(trackInfoListener);

						trackInfoTask = jSoupTrackInfoTask;
						jSoupTrackInfoTask.execute(currentItem.uri);
					}
					else 
					{
						showTrackInfo(currentItem, TrackInfo2.empty());
					}
				}
				else 
				{
					pendingTrack = currentItem;
					TrackInfoTask.Listener trackInfoListener =
							new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo)
						{
							showTrackInfo(fCurrentItem, trackInfo);
						}
					};


					if (currentItem.isAsset()) 
					{
						AssetInfoTask assetInfoTask =
								new AssetInfoTask(trackInfoListener);

						trackInfoTask = assetInfoTask;

						try 
						{
							String assetUri = currentItem.uri;

							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) 
							{
								assetUri = folder + "/" + assetUri;
							}


							assetInfoTask.execute(getAssets().openFd(assetUri));
						}
						catch (IOException e) 
						{
							// If the asset cannot be opened the fetch state is cleared and the
							// progress dialog is removed through the handler, so it closes without
							// showing info.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null) 
							{
								handler.post(new Runnable()
								{
									@Override
									public void run() 
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else 
					{
						RemoteInfoTask remoteInfoTask =
								new RemoteInfoTask(trackInfoListener);

						trackInfoTask = remoteInfoTask;

						remoteInfoTask.execute(currentItem.uri);
					}
				}
			}
			else 
			{
				// With nothing pending the progress dialog is removed by a posted call, so the
				// removal happens after the current show completes.
				if (handler != null) 
				{
					handler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Maps the request code back to a ringtone type and uses the index saved in
	 * pendingPermissionOption; for example SET_NOTIFICATION granted with index 2 calls
	 * setRingtone(2, TYPE_NOTIFICATION). An empty grantResults counts as refusal. The pending
	 * state is cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingPermissionOption, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingPermissionOption, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingPermissionOption, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingPermissionOption = -1;
	}

	/**
	 * For expandable playlists the manager's recorded status decides what happens on return:
	 * EXPANDED expands again, SAVED reloads with the one-day maximum age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast24927_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				// The playlist may be expired
				loadPlaylist(REFRESH_PERIOD);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	/**
	 * The permission is re-checked rather than trusting resultCode. If granted and a request is
	 * pending, the flow continues into requestStoragePermission; otherwise the pending state is
	 * cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == ASK_SAVE_PERMISSION_CODE) 
		{
			boolean hasPermission = canWriteSettings();

			if (hasPermission) 
			{
				if (pendingRequestCode != -1 &&
						pendingPermissionOption != -1) 
				{
					requestStoragePermission(pendingRequestCode, pendingPermissionOption);
				}
			}
			else 
			{
				pendingRequestCode = -1;
				pendingPermissionOption = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
	 * only while the dialog is showing; otherwise the key is left out and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) 
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) 
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) 
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", trackTitle);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Ignores every broadcast unless the player holds this playlist. A state change redraws all
	 * rows, a position change moves the seek bar and time text when a seek bar exists, and an
	 * error message replaces the status text.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) 
			{
				return;
			}


			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) 
			{
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if (seekBar != null) 
				{
					int newPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					seekBar.setProgress(newPosition);

					String timeDisplay = formatTime(newPosition);
					setCurrentTimeText(timeDisplay);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) 
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) 
			{
				String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMsg != null) 
				{
					setStatusText(errorMsg);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts whatever the player is doing. A status change redraws the rows; a
	 * deletion toasts only for a URI in this playlist; a LOADED broadcast for the shared or this
	 * screen's cache file re-runs CacheSyncTask and redraws; an error with a non-empty message is
	 * shown as a toast.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{

			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) 
				{
					playlist.indexOfUri(uri);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) 
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null &&
						playlist.indexOfUri(uri) != -1) 
				{
					Toast.makeText(Podcast24927.this,
							R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) 
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null) 
				{
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast24927_cache.dat")) 
					{
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) 
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) 
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) 
			{
				String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0) 
				{
					Toast.makeText(Podcast24927.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) 
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's answers to loadPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean sameServicePlaylist = true;

			String intentAction = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) 
			{
				// Decided before playlist is replaced, against the old copy: false when the
				// service is unbound or holds a different playlist, true when it holds this one or
				// none.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) 
				{
					sameServicePlaylist = false;
				}

				RepeatMode newRepeatMode = getRepeatMode();
				ShuffleMode newShuffleMode = getShuffleMode();

				Playlist currentPlaylist =
						Podcast24927_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) 
				{
					// The new playlist comes from the manager's static slot, gets repeat OFF and
					// SEQUENTIAL, is synced with the service, shown and saved back, then given to
					// the service if the service held this playlist.
					playlist = currentPlaylist;

					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;


					syncPlaylistWithService(playlist);

					refreshList();

					savePlaylist();


					if (sameServicePlaylist) 
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) 
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) 
			{
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) 
				{
					sameServicePlaylist = false;
				}

				RepeatMode newRepeatMode = getRepeatMode();
				ShuffleMode newShuffleMode = getShuffleMode();

				Playlist currentPlaylist =
						Podcast24927_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) 
				{
					playlist = currentPlaylist;

					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					// Same steps as the loaded case but without saving here, since the expand
					// request asked the manager to save afterwards.
					syncPlaylistWithService(playlist);
					refreshList();

					if (sameServicePlaylist) 
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshAction();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) 
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927.PlaylistManager.broadcast.ERROR".equals(intentAction)) 
			{
				String statusText = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (statusText != null) 
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes the screen, by hiding
					// the refresh indicator.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusText);

					switch (status) 
					{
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


}
