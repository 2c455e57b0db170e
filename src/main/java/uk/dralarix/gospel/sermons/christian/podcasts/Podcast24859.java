/*
 * Shows one podcast's episodes in a RecyclerView and lets the user play, stream, download, delete,
 * share or inspect them, or set one as a system sound. The list's Playlist comes from a playlist
 * manager service, reached by intents with LOAD, EXPAND or SAVE actions and a static
 * current-playlist holder; its results arrive as local broadcasts. onStart binds the audio player
 * service and the audio cache service and registers four broadcast receivers, and onStop saves the
 * playlist, asks for the cache to be saved, unbinds both services and unregisters the receivers.
 * The playlist, the two service references and the cache refresh task are shared by the menus, the
 * connection callbacks and the receivers, and all of them check for null before use. Track details
 * are fetched in the background behind dialog 3 and shown in dialog 2, and their fields are saved
 * and restored so the dialogs survive rotation.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.content.res.AssetManager;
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
 * Acts as the click, context menu and cache listener for its own PlaylistAdapter, which is why the
 * adapter is built with this activity passed in several times.
 */
@SuppressWarnings("deprecation")
public class Podcast24859 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Holds the visibility that the blink runnable applies on its next run.
	 */
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler uses the looper of the thread that builds the activity, which is the
	 * main thread, so runnables posted here from task callbacks change dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Replaced by the manager's playlist after each load or expand broadcast, and by the audio
	 * service's own object when the service already holds the same playlist, so the activity and
	 * the service then share one object.
	 */
	private Playlist playlist;
	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	/**
	 * serviceBinding is set just before bindService is called, and serviceBound once the
	 * connection arrives; onStart binds only when both are false, so a start during a pending bind
	 * does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Same pairing as the player flags, for the cache service; onStop clears both together with
	 * the service reference.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;	// the bound audio cache service
	private CacheSnapshot trackLoader;    			// cleared when the cache service disconnects
	protected LinearLayoutManager layoutManager;	// the layout manager used by the RecyclerView
	protected RecyclerView recyclerView;		    // the RecyclerView that shows the tracks in the playlist
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * The most recently started cache check; onStop cancels only the task held here, and each new
     * start replaces the reference.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Reread from the podcast preferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Kept and reused by setRepeatMode, so quick taps on the repeat indicator update one toast's
     * text instead of stacking new toasts.
     */
    private Toast toast = null;

    // shows the title of the current track or a status message
    private TextView trackTitleView;
    
    // the seek bar that shows the playback position in a track
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Set by onPositionChanged and left unchanged when -1 is passed.
     */
    private int seekTarget;

	/**
	 * Hold the sound type code (1 ringtone, 2 notification, 3 alarm) and the track index while
	 * permission dialogs or the system settings screen are up; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	// for the track info dialog box
    int trackInfoScrollY;
    /**
     * These display strings for the track info dialog are written by showTrackInfoDialog, read by
     * onPrepareDialog and carried through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The track whose details are being fetched; set before showDialog(3), read there to start the
	 * fetch, saved across rotation and set back to null when the fetch ends, fails or is
	 * cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running details fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask loadTask;
	/**
	 * Kept so the last status message can be shown again after the activity is recreated.
	 */
	private String statusText;
	/**
	 * Compared with a live stream's URI by isNewErrorHtml; saved and restored with the instance
	 * state.
	 */
	volatile String lastErrorHtml;

	/**
	 * True while dialog 2 is meant to be on screen; onPrepareDialog fills the dialog only when it
	 * is set, and the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the progress when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Computed from the track type and file resources; it selects loading versus building the
	 * playlist in onCreate and controls the work in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private static boolean downloadMenuEnabled = true;

	/**
	 * These flags gate context menu groups 1 to 3 and the share group; groups 1 to 3 do nothing
	 * while their flag is false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean contextShareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it each
	 * time.
	 */
	private static AndromoActivity.AdGate featureGate = new AndromoActivity.AdGate();

	// toggles the visibility of the current time label
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run applies blinkVisible and then flips it, so successive runs alternate
			// visible and invisible; nothing changes until the time view has been looked up.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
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
		return getString(R.string.Podcast24859_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return featureGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A target of -1 leaves the previous seekTarget in place.
	 */
	@Override
	protected final void onPositionChanged(int target, int i) {
		if (target != -1) {
			seekTarget = target;
		}
	}

	/**
	 * Collapses the refresh item's action view, which ends the progress display, and clears the
	 * pending flag so a later menu rebuild does not start it again.
	 */
	private void stopRefreshProgress() {
        if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	// save the playlist in a JSON file
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.action.SAVE", null, this, Podcast24859_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24859_playlist.json");
		// The playlist object is handed over through the manager's static holder rather than the
		// intent, which carries only the action and the file name; it is stored before the service
		// is started.
		Podcast24859_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	// get a PendingIntent that will play the specified track when it is fired
	static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int index, String track, int requestCode) {
		// The request code is what keeps this PendingIntent apart from earlier ones, because
		// Android matches pending intents by their intent without extras plus the request code;
		// callers pass a fresh code from RequestCodes.next.
		Intent intent = createPlayIntent(context, playlist, index, track);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	
	// create an intent that will ask the the audio service to play a track in a playlist
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String track) {
		// Value 2 is the player type this activity uses in every play intent and whenever it sets
		// the service's playerType.
		int playerType = 2; //podcasts use the media player
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", playerType);
		// The playlist id is sent only when a playlist exists; the title only when it is
		// non-empty.
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24859_PlaylistManager.getActionPrefix());
		if (track != null && !track.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", track);
		}
		// Adds a pending service intent for the manager's load action on the saved JSON file,
		// under its own fresh request code so it does not replace an earlier one.
		Intent launchIntent = Podcast24859_PlaylistManager.createLoadIntent(context, "Podcast24859_playlist.json");
		int requestCode = RequestCodes.next();
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, launchIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}
	
	// build a string describing a track for sharing
	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (album, artist, date) uri", dropping the empty parts. For example title
		// "Ep 1", artist "B", no album and no year give "Ep 1 (B) " followed by the URI. With no
		// title only the URI is used, and the result is always passed through the listening_to
		// string.
		String fmt = "";
		if (audioItem != null) {
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {
				fmt = audioItem.title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The opening bracket is added only when at least one of album, artist or date
				// exists, so a bare title gets no empty "()".
				if (hasAlbum || hasArtist || hasYear) {
    				fmt += " (";
    				Date date;
					if (hasAlbum) {
						fmt += album;
						if (hasArtist) {
							fmt += ", " + artist;
						}
						if (hasYear) {
							// The stored date string is parsed and shown as a date with an
							// abbreviated month in the device locale.
							date = DateParser.parse(year);
							fmt += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH 
								| DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtist) {
						fmt += artist;
						if (hasYear) {
							date = DateParser.parse(year);
							fmt += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH 
								| DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear) {
						date = DateParser.parse(year);
						fmt += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH 
							| DateUtils.FORMAT_SHOW_DATE);
					}
					fmt += ")";
				}
				fmt = (fmt.length() > 0 ? fmt + " " : fmt) + audioItem.uri;
			}
			else {
				String track = audioItem.uri;
				if (track != null && track.length() > 0) {
					fmt = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, fmt);
	}
	
	// asks the plalist manager to load the playlist, if needed
	private void loadPlaylistIfStale(long millisecs) {
		// The manager gets a maximum age; onCreate passes 0 or one day and onRestart passes one
		// day, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.action.LOAD", null, this, Podcast24859_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24859_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(intent);
	}

	// shows a yes/no confirmation alert dialog
	private void showConfirmDialog(String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so each caller's listener switches on the button id;
		// Back or a touch outside goes to the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		adb.create().show();
	}
	
	private boolean isNewErrorHtml(String html) {
		// True for a non-null value that differs from the recorded one; the method does not update
		// lastErrorHtml itself.
		return html != null && !html.equals(lastErrorHtml);
	}
	
	// show the dialog box that displays information about the selected track
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		// when the thread loading the track information is done, it calls this method. This method
		// saves the track information in the activity and makes the dialog box available.
		loadTask = null;
		// Clearing trackInfoItem here stops onSaveInstanceState from recording a fetch that has
		// already finished.
		trackInfoItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed before the details dialog is shown, so the two
				// never stay up together.
				removeDialog(3);
				String status;
				// Without details, or with the shared empty value, only the episode title is shown
				// and the status row stays empty, which hides it.
				if (info == null || info == TrackInfo2.empty()) {
					trackInfoTitle = item.title;
					status = "";
				}
				else {
					String NL = System.getProperty("line.separator");
					// A stream's current song title is added under the episode title after a blank
					// line, for example "Live" and "Hymn" become "Live", an empty line, then
					// "Hymn".
					trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + NL + NL + info.getSongTitle() : item.title;
					String online = info.online != 0
						    ? getString(R.string.metadata_status_online) 
							: getString(R.string.metadata_status_offline);
					status = online + NL; 
					status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL;
					status += getString(R.string.metadata_peak_listeners, info.peakListeners) + NL;
					status += getString(R.string.metadata_max_listeners, info.maxListeners) + NL;
					status += getString(R.string.metadata_bitrate, info.bitrate);
				}
                // The stream status goes into the shoutcast row, and artist, album and year are
                // cleared so onPrepareDialog hides those rows.
                trackInfoShoutcast = status;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// Scroll position resets to the top for a newly fetched track; only a rotation
				// restores a non-zero value.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showDialog reuses the cached dialog 2 and calls onPrepareDialog, which copies
				// the fields above into its views.
				showDialog(2);
				isNewErrorHtml(item.uri);
			}
		});
	}
	
	// shows a status message in the track title view
	private void setStatusText(String status) {
		// The view reference is set to null in playTrackAt and onStop, so it is looked up again
		// here on first use afterwards.
		statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	// checks the storage permission before setting a track as a system sound
	private void checkStoragePermissionThenSet(final int requestCode, final int itemIndex) {
		// The pending values are stored first because the rationale dialog's listener and
		// onRequestPermissionsResult read them later instead of the arguments.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// The sound type code doubles as the permission request code, so
		// onRequestPermissionsResult can tell which type to set.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user sees the explanation, try
				// again to request the permission.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field, not the argument, so the request carries
								// whatever code is pending when OK is pressed.
								ActivityCompat.requestPermissions(Podcast24859.this, 
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);				
								break;
									
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					};
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					listener, cancelListener);
			} 
			else {
				// No explanation needed, just request the permission.
				ActivityCompat.requestPermissions(this, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					requestCode);
			}
			// Without the permission the method stops here; the sound is set later from
			// onRequestPermissionsResult if the user grants it.
			return;
		}
		// Maps codes 1, 2 and 3 to ringtone, notification and alarm; any other code sets nothing
		// but still clears the pending values.
		switch (requestCode) {
		case 1:
			setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	// asks the user to allow this application to modify the system settings
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		// After OK the system write-settings screen opens with request code 50, and
		// onActivityResult continues with the storage check if the permission was granted.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this application's package, so the settings screen
						// opens on this application's switch.
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, 50);
						break;
					}
							
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			};
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			listener, cancelListener);
	}

	// asks the ringtone service to set a track as a system sound of the given type
	private void setTrackAsSound(int itemIndex, int type) {
		// The checks run in order (storage mounted, playlist present, valid index, not a live
		// stream, telephony for ringtones), and each failure shows a toast and returns before the
		// service is started.
		boolean ok = isExternalStorageMounted();
		if (!ok) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony; notification and alarm sounds pass this check on
		// any device.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, its asset folder and the RingtoneManager type go to SetRingtoneService, whose
		// result returns as a broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	// request that the background audio player service start playing a track within the playlist in this activity
	private void playTrackAt(int index) {
		if (playlist != null) {
			// The current index changes even when nothing ends up playing, for example when the
			// audio service is not yet bound.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is fetched through the adapter, so playback needs an adapter already attached
		// by refreshList.
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			// The service gets this activity's playlist object and is marked active before the
			// play intent is sent.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			// when a track is played, we check if it was playing earlier and resume at that point.
			// The cache service keeps tack of playback positions in the tracks themselves.
			if (audioCacheService != null) {
				// A value of 0 or more is sent as the start position; a negative value means the
				// cache has none and playback starts from the beginning.
				int progress = audioCacheService.getProgress(audioItem.uri);
				if (progress >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}
			startService(intent);

			// invalidate the track name label so that it is looked up again
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// The play intent itself is used to bind when no binding exists; serviceBinding
				// blocks a second bind from onStart in the meantime.
				bindService(intent, playerConnection, Service.BIND_AUTO_CREATE);
			}
		}
	}

	// helper method to get the verbal name of the type of sound the user is setting.
	private String soundTypeLabel(int type) {
		int rc;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:				// set system ring tone
			rc = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:			// set system notification sound
			rc = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:				// set system alarm sound
			rc = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted; any other value throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(rc);
	}

	// formats a playback position for display
	private static String timeText(int millisecondsInDay) {
		return TimeFormatter.format(millisecondsInDay);
	}

	// asks the playlist manager to build the playlist from the track resources and save it
	private void expandPlaylist() {
		// The application context is used for the intent; the finished playlist arrives later as a
		// PLAYLIST_EXPANDED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24859_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24859/podcast_playlist_407387_214224_24859";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859_Episode";
		// This local playlist hides the field; the activity's playlist changes only when the
		// expanded broadcast arrives.
		Playlist playlist = expander.build();
		Podcast24859_PlaylistManager.setCurrentPlaylist(playlist);
		// The four resource array ids let the manager build the tracks from files, titles,
		// descriptions and types, and the last flag asks it to save the result to the JSON file.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24859_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24859_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24859_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24859_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24859_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress stays up until the expanded broadcast or an ERROR_EXPANDING status calls
		// stopRefreshProgress.
		showRefreshProgress();
	}
	
	// creates the track info dialog (2) and the progress dialog shown while track info loads (3)
	@Override
	@SuppressLint("InflateParams")
	protected Dialog onCreateDialog(int id) {
		// The activity caches each created dialog, so this runs once per id until removeDialog is
		// called, while onPrepareDialog runs on every show.
		Dialog dialog;
		ProgressDialog pdialog;
		switch (id) {
		case 2:
			LayoutInflater li = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// filled or reopened after rotation.
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = adb.create();
			break;
			
		case 3:
			pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel the loader task and discard the data it has retrieved. Then
						// remove the dialog now on screen.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							trackInfoItem = null;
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

	// when the dialogs are about to be shown this method is called. For the track info dialog we fill in its UI from activity variables here
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Nothing is filled unless the dialog is meant to be shown and its view has been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				// An empty title shows the track_has_no_title text instead.
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle 
					: getString(R.string.track_has_no_title));
			}
			// Each of the five rows (artist, album, year, stream status, description) has a
			// heading, a divider and a text view; all three are shown when the field is non-empty
			// and set to GONE otherwise, and any missing view is skipped.
			View header = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text); 
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					
					// since this is a long text item we scroll to the previous scroll location. 
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
			else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			break;
		}
		
		case 3: {
			// this is the code that starts the loading of a track info dialog.
			// the trackInfoItem field is set just before the dialog is made visible.
			final AudioItem progressItem = trackInfoItem;
			// With no pending item there is nothing to fetch, so removal of the progress dialog is
			// posted to run after this prepare call returns.
			if (progressItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			// For a live stream the status is downloaded only when its URI differs from
			// lastErrorHtml; otherwise the dialog opens at once with no stream details.
			if (progressItem.type.isLiveStream()) {
				if (isNewErrorHtml(progressItem.uri)) {
					trackInfoItem = progressItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {							

						@Override
						public void onTrackInfo(TrackInfo2 info) {
							if (info != null && info != TrackInfo2.empty()) {
								loadTask = null;
								showTrackInfoDialog(progressItem, info);								
							}
							else {
								showTrackInfoDialog(progressItem, TrackInfo2.empty());
							}
						}
					};
					
					final Downloader downloader = new Downloader(callback);
					loadTask = downloader;
					// The Downloader is stored in loadTask before it starts, so a cancel of the
					// progress dialog can stop it.
					downloader.execute(progressItem.uri);
				}
				else {
					showTrackInfoDialog(progressItem, TrackInfo2.empty());
				}
			}
			else {
				trackInfoItem = progressItem;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final TrackInfo2 info) {
							loadTask = null;
							showTrackInfoDialog(progressItem, info);
						}
						
					};
				// Bundled asset tracks are read through an asset file descriptor, and other tracks
				// are fetched by URI with a remote task.
				if (progressItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					loadTask = task;
					try {
						String filePath = progressItem.uri;
						String assetDir = playlist != null ? playlist.folder : null;
						if (assetDir != null && !"".equals(assetDir)) {
							// The playlist folder is joined to the track's name, for example
							// folder "F" and uri "ep1.mp3" open the asset "F/ep1.mp3".
							filePath = assetDir + '/' + filePath;
						}
						AssetManager assets = getAssets();
						AssetFileDescriptor assetFd = assets.openFd(filePath);
						task.execute(assetFd);
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
						loadTask = null;
						trackInfoItem = null;
						// we cannot get the track info so we display the dialog with no additional information
						if (handler != null) {
							handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfoDialog(progressItem, null);
									}
								});
						}
					}
				}
				else {
					RemoteInfoTask task = new RemoteInfoTask(callback);
					loadTask = task;
					task.execute(progressItem.uri);
				}
			}
			break;
		}
		}
	}

	// create the options menu for the list of tracks
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With the share action enabled the item is shown as an action bar icon; otherwise it is
		// removed from the menu.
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
			// The refresh item is kept in a field so showRefreshProgress and stopRefreshProgress
			// can expand or collapse its action view, and progress requested earlier starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" appears only when the audio service holds this same playlist and
		// the playlist has a current index other than -1.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isThisPlaylist && currentIndex != -1) {
					visible = true;
				}
			}
			menuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// shows the progress view on the refresh item, or remembers to do so once the item exists
	private void showRefreshProgress() {
		// Until the menu has been created there is no item to expand, so the request is remembered
		// and onCreateOptionsMenu carries it out.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	// respond to the selection of one of the options menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.share: {
			String shareMessage = "";
			// Share text is tried in three steps: the service's now-playing text plus the item URI
			// while the service is active, then a text built from the playlist's current item,
			// then the application name.
			if (audioService != null && audioService.isActive()) {
				String msg = audioService.getNowPlayingText();
				// A now-playing text equal to the no_track string is not shared, though the
				// current item's URI is still added.
				if (msg != null && msg.length() > 0 
						&& !msg.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, msg);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				shareMessage = buildNowPlayingText(audioItem);
			}
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent);
			rc = true;
			break;
		}
		
		case R.id.preferences: {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			rc = true;
			break;
		}
		
		case R.id.refresh: {
			// The scroll position is saved first so refreshList scrolls back to it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24859");
			rc = true;
			break;
		}
			
		case R.id.goto_current_track: {
			int currentIndex = -1;
			// The episode screen opens at the current track only when the service plays this
			// playlist; otherwise a toast explains it, and the item is reported as handled either
			// way.
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
		    	if (isThisPlaylist && currentIndex != -1) {
					intent = new Intent(this, Podcast24859_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast24859_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					rc = true;
		    	}
			}
			if (!rc) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			rc = true;
			break;
		}

		case R.id.shuffle_mode_on: {
			break;
		}

		case R.id.shuffle_mode_off: {
			break;
		}

		case R.id.repeat_mode_all: {
			// The repeat mode items are handled only when a playlist exists; without one rc stays
			// false and the superclass gets the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rc = true;
			}
			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rc = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rc = true;
			}
			break;
		}

		case R.id.stop: {
			// The stop action goes to whichever service class is bound; without a bound service
			// nothing is sent, yet the item counts as handled.
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			rc = true;
			break;
		}
		}
		return rc ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	// save the state of the Activity so that it can be restored on a screen rotation.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch in progress is saved as the item itself, so onCreate can restore trackInfoItem
		// and reopen the progress dialog.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the details dialog is showing;
		// otherwise no key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// when a track in the playlist is tapped we bring up the Episode activity 
	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes are ignored; the playlist travels to the episode screen through the
		// manager's static holder, and the screen opens after the interstitial step.
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24859_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast24859_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}
	
	// when a track in the playlist is long touched we build a context menu for it 
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Each added item uses its group id as the action and the track index as its item id, and
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			boolean isThisPlaylist;
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Everything except share depends on a bound cache service; while it is unbound only
			// the share item can appear.
			if (audioCacheService != null) {
				// This branch covers remote tracks that are not local files and not cached; others
				// take the branch below, which uses the playlist's own playback state.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && 
						!audioCacheService.isCached(audioItem.uri)) {
					if (downloadMenuEnabled) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
						// Download is hidden while the track is queued, downloading, downloaded or
						// playing; "download and play" is also hidden while it streams.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}
	
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
					}
					
					// A track counts as current only when the service holds this same playlist and
					// the index is its current one; that also guarantees a non-null service in the
					// checks below.
					isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(itemIndex);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears while the current track plays or is paused, and rewind only
					// when its position is past 0; other tracks get rewind when the cache has a
					// saved position above 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						if (audioService == null || audioService.getPosition() <= 0) {
						}
						else {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					
				}
				else {
					isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(itemIndex);
					// This branch reads the playlist's playbackState, which
					// syncPlaylistWithService copies from the service.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered unless this is the current track and it is already playing;
					// pause appears while playing or preparing, and stop unless stopped.
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService == null || audioService.getPosition() <= 0) {
						}
						else {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for tracks with a cached file.
					if (audioItem != null 
							&& audioCacheService.isCached(audioItem.uri)) {
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for every valid track when sharing is enabled, whatever the cache
			// state.
			if (contextShareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// handle menu items picked from the track context menu; the item id holds the track index
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rc = true;
		
		// The item id carries the track index, and -1 sends the item to the superclass.
		if (item.getItemId() != -1) {
			int itemIndex = item.getItemId();
			String shareMessage;
			switch (item.getGroupId()) {
			case 4:
				if (contextShareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							shareMessage = buildNowPlayingText(audioItem);
							// The built text comes from the listening_to string, so this fallback
							// to the application name is only used when that string comes out
							// empty.
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					// Downloads apply only to remote tracks that are not live streams.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// start downloading the track into the cache
						if (audioCacheService == null) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// start downloading the track and play it once it is downloaded
						int requestCode = RequestCodes.next();
						// A pending play intent is built first so the cache service can start
						// playback once the file is ready; if it cannot be created, a toast is
						// shown and no download starts.
						PendingIntent pendingIntent = createPendingPlayIntent(this, playlist, itemIndex, audioItem.title, requestCode);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else {
							if (audioCacheService == null) {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							else {
								audioCacheService.startDownloadWithAutoplay(audioItem.uri, 
									false,
									true,
									pendingIntent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24859");
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// delete the cached file of the track
						if (audioCacheService == null) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 15:
			case 14:
				// play the selected track
				playTrackAt(itemIndex);
				Analytics.logEvent("Podcast", "Play", "Podcast24859");
				break;
			case 16:
				if (audioService != null) {
					// Pause and stop are sent only when the chosen track is the service's current
					// track in this same playlist.
					boolean isCurrentTrack = false;
					if (playlist != null) {
						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(itemIndex);
						if (isCurrentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					boolean isCurrentTrack = false;
					if (playlist != null) {
						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(itemIndex);
						if (isCurrentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			case 18:
				if (audioService != null) {
					boolean isCurrentTrack = false;
					boolean needRefresh = false;
					if (playlist != null) {
						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						isCurrentTrack = isCurrentTrack && playlist.isCurrentIndex(itemIndex);
						// For the current track the service seeks to 0 and the cache's saved
						// position is reset; for another track only the cache position is reset,
						// which needs a bound cache service.
						if (isCurrentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							}
							needRefresh = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
								needRefresh = true;
							}
						}
						// The list is redrawn so the row stops showing the old position.
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				
            case 1: // to set system ring tone
                // Each sound type checks its allowed flag, then the write-settings permission,
                // then storage permission, and passes its code through so the flow can resume
                // after each system prompt.
                if (ringtoneAllowed) {
            		if (canWriteSettings()) {
            			checkStoragePermissionThenSet(1, itemIndex);
            		}
            		else {
            			requestWriteSettingsPermission(1, itemIndex);
            		}
                }
                break;
            case 2:  // to set system notification sound
                if (notificationAllowed) {
            		if (canWriteSettings()) {
            			checkStoragePermissionThenSet(2, itemIndex);
            		}
            		else {
            			requestWriteSettingsPermission(2, itemIndex);
            		}
                }
                break;
            case 3:  // to set system alarm sound
                if (alarmAllowed) {
            		if (canWriteSettings()) {
            			checkStoragePermissionThenSet(3, itemIndex);
            		}
            		else {
            			requestWriteSettingsPermission(3, itemIndex);
            		}
                }
                break;
				
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// The item is stored before showDialog(3), because onPrepareDialog for the
						// progress dialog reads it to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
				
			// Unknown groups go to the superclass.
			default:
				rc = false;
				break;
			}
		}
		else {
			rc = false;
		}
		return rc ? rc : super.onContextItemSelected(item);
	}

	// called when the permission for setting a system sound is granted or denied.
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    // The request codes 1 to 3 are the sound type codes passed to requestPermissions, and
	    // pendingItemIndex still holds the chosen track.
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	            } 
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            } 
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	            } 
	            break;
	        }

	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	    // The pending values are cleared whatever the outcome, so a later result cannot reuse
	    // them.
	    pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	// whether this application may modify the system settings
	private boolean canWriteSettings() {
		// Before Android 6.0 this permission is granted at install, so only later versions ask
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	// whether the device has a phone radio; devices without one cannot use ring tones
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE blocks
		// setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    // reloads the banner ad in the content layout
	@Override
	public final void loadAds() {
		super.loadAds();
        LinearLayout adHostView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adHostView);
	}
	
	// cancel a running track info task and release the audio service
	@Override
	public void onDestroy() {
		// The running fetch is cancelled and the service reference dropped; the binding itself was
		// already released in onStop.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	// applies a repeat mode, stores it in the preferences and shows an optional message
	private void setRepeatMode(Playlist.RepeatMode rm, final String msg) {
		// The mode goes to the service, the playlist and a shared preferences file under
		// REPEAT_MODE by enum name; commit writes synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}
		if (playlist != null) {
			playlist.repeatMode = rm;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			// The toast is created once with empty text and then reused, so a new message replaces
			// the one on screen.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// something within the activity has been clicked.
	@Override
	public void onClick(View viewButton) {
		if (viewButton == null) {
			return;
		}
	   	int id = viewButton.getId();
	   	if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts at the playlist's current index, or 0 when there is no playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				Analytics.logEvent("Podcast", "Play", "Podcast24859");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist it moves to the previous track; otherwise only
			// the list's own current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Same split as previous: the service advances when it plays this playlist, otherwise
			// the list advances by itself with a manual reason.
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			}

		else if (id == R.id.indicator_repeat) {
			// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
			// with a toast naming the new mode; no playlist counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	// when the activity is created this method is called to create the variables and objects needed by the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24859_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that item changes do not resize the list view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        AudioItem argGettingTrackInfo = null;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			// A restored fetch item is kept in a local as well, because it forces an immediate
			// playlist reload below.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			argGettingTrackInfo = trackInfoItem;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status message is shown again in the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra names a track to play once the service is bound; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnLoad = false;
		// If the manager is already loading or expanding, no new request is made; expandability is
		// computed only on a fresh start, and progress is shown only while expanding.
		boolean found = Podcast24859_PlaylistManager.isLoadingOrExpanding(this);
		if (found) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24859_track_types, R.array.Podcast24859_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean loading = Podcast24859_PlaylistManager.isExpanding(this);
			if (loading) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24859_track_types, R.array.Podcast24859_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 when a details dialog is showing or being fetched,
				// otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				long millisecs = showingTrackInfo || argGettingTrackInfo != null 
					? 0 : 1000 * 60 * 60 * 24;
				loadPlaylistIfStale(millisecs);
			}
			else {
				// A playlist that cannot be expanded is built here straight from the resources and
				// shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24859/podcast_playlist_407387_214224_24859";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast24859_track_files, R.array.Podcast24859_track_titles, 
						R.array.Podcast24859_track_descriptions, R.array.Podcast24859_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = currentShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859_Episode";
				playlist = tracks.build();
				refreshList();
			}
		}
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adHostView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adHostView);
		
		// The display rotation at creation is stored in displayRotation.
		Display activityDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (activityDisplay != null) {
			displayRotation = activityDisplay.getRotation();
		}
	}

	// refresh the RecyclerView with new track data from the playlist, if necessary
	private void refreshList() {
		// The adapter is created once with this activity as its listeners and the current cache
		// service, which may still be null; later calls only swap the playlist and, when bound,
		// the cache.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24859);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreListPosition();
		// Scrolling is restored even without a playlist or service; autoplay needs both.
		if (playlist == null || audioService == null) {
			return;
		}
		// A requested track plays only when the service is stopped, or paused on another playlist;
		// the request is cleared in all cases, so a service busy with another playlist keeps
		// playing and the request is dropped.
		if (autoPlayTrack >= 0) {
			boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrackAt(autoPlayTrack);
			}
			else if (audioService.isPaused() && !isThisPlaylist) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else {
			// Without a track request, track 0 plays under the same conditions only when
			// autoPlayOnLoad is set.
			if (!autoPlayOnLoad) {
				return;
			}
			boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrackAt(0);
			}
			else if (audioService.isPaused() && !isThisPlaylist) {
				playTrackAt(0);
			}
		}
		autoPlayOnLoad = false;
	}
	
	// get the current shuffle mode from the playlist or the audio service
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode rv = Playlist.ShuffleMode.SEQUENTIAL;
		if (rv == null) {
			if (playlist != null) {
				rv = playlist.shuffleMode;
			}
			else if (audioService != null) {
				rv = audioService.getShuffleMode();
			}
			else {
				rv = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return rv;
	}
	
	// restore the playlist scroll position from shared preferences
	private void restoreListPosition() {
		// getPreferences uses a file private to this activity; without a saved value the list
		// scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	// save the playlist scroll position and player state to shared preferences.
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is stored, and NO_POSITION (nothing fully visible) is stored
		// as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
		    	// With a playlist, its playback state name and current index are saved next to the
		    	// scroll position.
		    	if (playlist != null) {
		    		editor.putString("playerState", playlist.playbackState.name());
		    		editor.putInt("currentTrack",  playlist.getCurrentIndex());
		    	}
				editor.commit();
			}
		}
	}
	
	// helper to determine if the audio playback service is playing the playlist in the activity
	private boolean isPlayingThisPlaylist() {
		boolean rc = false;
		if (audioService != null && playlist != null) {
			rc = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return rc;
	}

	// hands a newly loaded playlist to the audio service, keeping the service's current track
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// Only when the service's playlist no longer matches the activity's old playlist
				// but is the same playlist as the new one is the current track moved; a different
				// playlist returns early and the service keeps its own.
				if (!audioPlaylist.matches((Object)playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentOldIndex = audioPlaylist.getCurrentIndex();
					// The old index is kept if the new playlist has the same item there. Otherwise
					// the service's current item is searched for, by item and then by URI; for
					// example, an item at index 3 that now sits at 4 moves the current index to 4.
					if (currentOldIndex == -1 
							|| !AudioItem.areSame(newPlaylist.getItem(currentOldIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentOldIndex = newPlaylist.indexOf(currentItem);
							if (currentOldIndex == -1) {
								currentOldIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentOldIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentOldIndex)) {
						newPlaylist.setCurrentIndex(currentOldIndex);
					}
				}
				// The service's state is copied to the new playlist so the context menu can read
				// it from the playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// The service receives the new playlist unless the early return above was taken.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	// a one second loop that moves the seek bar along with the playback position
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// The service reports -1 when it has no position; the seek bar then gets -1 and
				// the time label reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
                    if (timeCurrentView != null) {
						timeCurrentView.setText(timeText(position));
					}
				}
				else {
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
                    if (timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}

				// The runnable posts itself again every 1000 ms only while playing, so the loop
				// ends when playback stops or the seek bar reference is cleared in onStop.
				if (audioService.isPlaying()) { 
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};
	
    /**
     * Read from the default display when the activity is created.
     */
    private int displayRotation = -1;
    /**
     * Asks for track 0 to play once the service is bound; cleared once a track has been started.
     */
    private boolean autoPlayOnLoad;
    /**
     * A track index to play once the service is bound, or -1; either refreshList or
     * onServiceConnected consumes it, whichever runs with a bound service first.
     */
    private int autoPlayTrack = -1;

	// when the user interface is going away we save the scroll position in the list of tracks
	@Override
    public void onPause() {
        super.onPause();
		// The scroll position is saved on every pause so restoreListPosition can return to it.
		saveListPosition();
		retainingInstance = false;
    }
    
    private boolean retainingInstance;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Set when the activity hands over a retained instance during a configuration change, and
    	// cleared in onPause.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    // called when the user returns from the system screen that allows modifying the system settings
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings request; when the permission is now granted and a request
        // is pending, the flow resumes with the storage check, otherwise the pending values are
        // cleared.
        if (requestCode == 50) {
    		if (canWriteSettings()) {
    	        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
        			checkStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
    	        }
            } 
            else {
            	// the user did not change permissions
            	pendingRequestCode = -1;
            	pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onResume() {
		super.onResume();
    }

    // when the activity comes back, reload or rebuild an expandable playlist when needed
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Only expandable playlists are refreshed: an EXPANDED status expands again, and a SAVED
    	// status reloads if the saved copy is older than a day.
    	if (playlistExpandable) {
    		AdLoader.reset();
    		PlaylistStatus status = Podcast24859_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED) {
    			loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
    		}
    	}
    }

    // when the activity is starting we bind to the audio service and the cache service
    // and register the broadcast receivers
    @Override
    public void onStart() {
    	super.onStart();
    	playMode = PodcastPreferences.getPlayMode(this);
    	// The audio service is bound with the START action and player type 2; serviceBinding is
    	// set first so a later onStart does not bind again before the connection arrives.
    	if (!serviceBound && !serviceBinding) {
    		serviceBinding = true;
    		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
    		bindService(intent, playerConnection, Service.BIND_AUTO_CREATE);
    	}
    	if (!audioCacheBound && !audioCacheBinding) {
    		audioCacheBinding = true;
    		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		// The cache service is started as well as bound, so it keeps running after onStop
    		// unbinds it.
    		startService(intent);
    		bindService(intent, cacheConnection, Service.BIND_AUTO_CREATE | Service.BIND_IMPORTANT);
    	}
    	else if (audioCacheBound && audioCacheService != null) {
    		audioCacheService.selectCache("audio_cache.dat");
    		audioCacheService.loadAndMerge("Podcast24859_cache.dat");
    	}
    	// Each receiver is registered only when its field is null; onStop unregisters it and sets
    	// the field to null, so every start registers exactly once.
    	if (cacheReceiver == null) {
    		IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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
    	if (audioReceiver == null) {
    		IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
    		filter.addCategory("android.intent.category.DEFAULT");
    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null) {
    			localBroadcastManager.registerReceiver(audioReceiver, filter);
    		}
    	}
    	if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
    		filter.addCategory("android.intent.category.DEFAULT");
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    		}
    	}
    	if (playlistReceiver == null) {
    		IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.ERROR");
    		filter.addCategory("android.intent.category.DEFAULT");
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
    			localBroadcastManager.registerReceiver(playlistReceiver, filter);
    		}
    	}
    }
    
    // saves the playlist, unbinds the services and unregisters the receivers when stopping the activity
    @Override
    public void onStop() {
        super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Podcast24859_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter drops its cache reference before the cache service is unbound and the field
		// set to null.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}
		// The cache save is requested while the service reference is still set.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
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
		// The views are set to null so they are looked up again after restart; a null seek bar
		// also ends the progress loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
    

	// Audio service Intent receiver. This broadcaster informs listeners of
	// changes in the state of the audio service. It can also receive error status
	// concerning problems connecting to the Internet and/or playing stream files.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				// A state change only redraws the rows, so each row can show the new playback
				// state.
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
					// Missing positions default to 0; the seek bar and time label are updated only
					// while the seek bar reference is set.
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
                    if (timeCurrentView != null) {
						timeCurrentView.setText(timeText(position));
					}
                }
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Player errors replace the title text with the message and are also kept for
				// saving across rotation.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// receives the results of the service that sets a track as a system sound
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
	
	// receives broadcasts from the cache service about downloaded, deleted and loaded files so that
	// the list of tracks can show the cached state of each track.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A change in any track's cache status redraws all rows.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// The toast appears only when the deleted URI belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					boolean found = playlist.indexOfUri(fromUri) != -1;
					if (found) {
						Toast.makeText(Podcast24859.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (cacheName != null) {
					// Only the two cache files this activity selects trigger a new check of cached
					// files and a redraw.
					if (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast24859_cache.dat")) {
						cacheTask = new CacheRefreshTask();
						if (cacheTask != null) {
							cacheTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Cache errors with a non-empty message are shown as a long toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24859.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// handles status and completion broadcasts from the PlaylistManager. Once a load is complete, the
	// PlaylistManager broadcasts a status or error message. If the playlist was not loaded then this
	// receiver asks the PlaylistManager to expand the playlist from the track resources.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service plays this playlist is worked out against the old playlist
				// before it is replaced; a service with no playlist counts as playing this one.
				boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The loaded playlist comes from the manager's static holder, gets repeat OFF and
				// the current shuffle mode, is synced with the service, shown, saved, and handed
				// to the service if it was playing the old one.
				Playlist tempPlaylist = Podcast24859_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilding the menu recomputes the visibility of "go to current track" for
					// the new playlist.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is built again from the resources.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except no save, since expansion was requested with
				// save-after-expanding, and the refresh progress is stopped.
				boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist tempPlaylist = Podcast24859_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
				    // valueOf throws IllegalArgumentException for a name that is not a
				    // PlaylistStatus; only ERROR_EXPANDING changes anything here.
				    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
				    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
			}
		}
	}

    // checks the cached state of each track against the files on storage and the state of the player
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
    	public CacheRefreshTask() {
    		super();
    	}
    	
    	@Override
    	protected final Boolean doInBackground(Void... voids) {
    		// The field is read once into a local so the background thread works with one service
    		// reference.
    		AudioCacheService audioCacheService = Podcast24859.this.audioCacheService;
    		Boolean rc = false;
    		if (playlist != null && audioCacheService != null) {
    			boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
    			boolean autoDownload = StorageUtils.isDownloadAllowed();
    			// With the audio service bound, play states are corrected as well as files;
    			// without it, the loop below checks only whether cached files still exist.
    			if (audioService != null) {
    				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    				// When the service plays another playlist, an empty item stands in for the
    				// current track.
    				AudioItem currentTrack = isThisPlaylist 
    					? audioService.getCurrentItem() : AudioItem.empty();
    				int size = playlist.size();
    				for (int i = 0; i < size && !isCancelled(); ++i) {
    					AudioItem item = playlist.getItem(i);
    					if (item == null) {
    						continue;
    					}
    					String path = item.uri;
    					boolean isCurrentTrack = item.isSameAs(currentTrack);
    					boolean fixed = false;
    					// A cached item marked available whose file is missing, or storage is
    					// unavailable, is marked unavailable; a downloaded but unavailable item
    					// becomes available if its file exists, otherwise its status goes back to
    					// NONE.
    					if (audioCacheService.isCached(path)) {
    						CacheItem cacheItem = audioCacheService.getItem(path);
    						if (cacheItem.available) {
    							// check that the downloaded file is still in its expected location
    							boolean found = false;
    							if (storageAvailable && audioCacheService != null) {
    								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
    									String audioPath = audioCacheService.getFilePath(cacheItem.fileName);
    									File file = new File(audioPath);
    									found = file.exists();
    								}
    							}
    							if (!found) {
    								audioCacheService.setAvailable(path, false);
    								fixed = true;
    							}
    						}
    						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
    							// check that the downloaded file is still in its expected location
    							boolean found = false;
    							if (storageAvailable && audioCacheService != null) {
    								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
    									String audioPath = audioCacheService.getFilePath(cacheItem.fileName);
    									File file = new File(audioPath);
    									found = file.exists();
    								}
    							}
    							if (found) {
    								audioCacheService.setAvailable(path, true);
    							}
    							else {
    								audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
    							}
    							fixed = true;
    						}
    						CacheItem.CacheStatus status = cacheItem.status;
    						// With automatic downloads allowed, queued remote tracks that are not
    						// live streams start downloading.
    						if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
    							if (item.isRemote() && !item.type.isLiveStream()) {
    								audioCacheService.startDownload(item.uri, false);
    							}
    						}
                            else if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING) {
                            	if (!isThisPlaylist || !isCurrentTrack) {
                                    audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
    								fixed = true;
                                }
                            }
    					}
    					// The current track's cache status follows the service: streaming or
    					// playing while it plays, paused while it pauses.
    					if (isThisPlaylist && isCurrentTrack) {
    						if (audioService.isPlaying()) {
    							CacheItem.CacheStatus status = audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                audioCacheService.setStatus(path, status);
    							fixed = true;
    						}
                            else if (audioService.isPaused()) {
                            	audioCacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);
    							fixed = true;
                            }
    					}
    					// The task returns true if any track's entry was changed, which makes
    					// onPostExecute redraw the list.
    					if (fixed) {
    						rc = true;
    					}
    				}
    			}
    			else {
    				int size = playlist.size();
    				for (int i = 0; i < size && !isCancelled(); ++i) {
    					AudioItem item = playlist.getItem(i);
    					if (item == null) {
    						continue;
    					}
    					String path = item.uri;
    					boolean fixed = false;
    					if (audioCacheService.isCached(path)) {
    						CacheItem cacheItem = audioCacheService.getItem(path);
    						if (cacheItem.available) {
    							// check that the downloaded file is still in its expected location
    							boolean found = false;
    							if (storageAvailable && audioCacheService != null) {
    								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
    									String audioPath = audioCacheService.getFilePath(cacheItem.fileName);
    									File file = new File(audioPath);
    									found = file.exists();
    								}
    							}
    							// An available item whose file exists needs nothing and is
    							// skipped; items neither available nor downloaded are skipped too.
    							if (found) {
    								continue;
    							}
								audioCacheService.setAvailable(path, false);
								fixed = true;
							}
    						else {
    							if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
    								continue;
    							}
    							// check that the downloaded file is still in its expected location
								boolean found = false;
								if (storageAvailable && audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String audioPath = audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(audioPath);
										found = file.exists();
									}
								}
								if (found) {
									audioCacheService.setAvailable(path, true);
								}
								else {
									audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
								}
							}
	    					// Every cached item that reaches here is counted as changed.
	    					fixed = true;
    					}
    					if (fixed) {
    						rc = true;
    					}
    				}
    			}
    		}
    		return rc;
    	}
    	
    	@Override
    	protected final void onPostExecute(Boolean regenerated) {
    		// A cancelled task does not touch the list.
    		if (isCancelled()) {
    			return;
    		}
    		if (regenerated && recyclerView != null) {
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
    		}
    	}
    	
    	@Override
    	protected final void onCancelled() {
    	}
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the binder's serviceRef.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with an empty playlist takes this activity's playlist; one holding the
				// same playlist gives its object to the activity and adapter, so both share one
				// current index and state; a different playlist is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 2;
                    audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// Cache statuses are checked once the service is known, because the check corrects
				// play states against it.
				cacheTask = new CacheRefreshTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				// An explicit track request wins over autoPlayOnLoad, and both flags are cleared
				// after starting playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrackAt(0);
					autoPlayOnLoad = false;
				}
			}
			// The menu is rebuilt so "go to current track" reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onStop or
			// onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			// The shared cache file is selected and this podcast's cache file merged into it; when
			// that finishes the LOADED broadcast runs another check.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24859_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
        		if (playlist.isSamePlaylist(serviceList)) {
        			// The service is marked active again when it holds this playlist.
        			audioService.setActive(true);
        		}
            }
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// Cached files are checked against storage as soon as the cache is bound.
			cacheTask = new CacheRefreshTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter loses its cache view, though audioCacheService keeps its reference until
			// onStop.
			audioCacheBound = false;
			trackLoader = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};
	/**
	 * Passed to AppUtils.getAppName when sharing falls back to the application name.
	 */
	int selectedIndex = -1;
}
