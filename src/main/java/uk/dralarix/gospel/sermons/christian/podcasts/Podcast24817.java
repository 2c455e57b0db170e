/*
 * Activity that lists one podcast's episodes and controls their playback through a bound audio
 * service and a bound download-cache service. onStart binds both services and registers local
 * receivers for audio, cache, ringtone and playlist-manager broadcasts, and onStop undoes each of
 * these. The playlist is either built at once from resource arrays or loaded or expanded by the
 * playlist manager service, which reports back by broadcast; each playlist that arrives is handed
 * to the audio service and to the RecyclerView adapter. Per-episode context menus offer actions
 * that depend on cache and playback state, and selections are dispatched by group id. A background
 * task keeps cache entries in line with the files on storage and with what is playing.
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

public class Podcast24817 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	// Codes for dialogs
	private static final int ABOUT_TRACK_DIALOG = 2;
	/**
	 * GETTING_TRACK_STATUS_DIALOG is an indeterminate progress dialog; preparing it is what starts
	 * the track-info read, and the read's result is then shown in ABOUT_TRACK_DIALOG.
	 */
	private static final int GETTING_TRACK_STATUS_DIALOG = 3;

	// Codes for context menu groups
	private static final int RINGTONE_GROUP = 1;
	/**
	 * RINGTONE_GROUP, NOTIFICATION_GROUP and ALARM_GROUP also serve as permission request codes,
	 * so onRequestPermissionsResult can map 1, 2 and 3 back to sound types 1, 2 and 4. These
	 * values must stay distinct from any other request code the activity uses.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	/**
	 * In every context menu entry the group id names the action and the item id carries the list
	 * position, which onContextItemSelected reads back with getItemId.
	 */
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int STREAM_GROUP = 14;
	private static final int PLAY_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int REWIND_GROUP = 18;
	private static final int DELETE_GROUP = 19;

	/**
	 * Static, so the value is shared by every instance; it gates the Download and
	 * Download-and-play entries in onCreateItemContextMenu.
	 */
	private static boolean downloadsAllowed = true;
	/**
	 * Static ad gate that shouldShowAds asks on every call.
	 */
	private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();

	/**
	 * Last status line shown in the track title view; it is saved in the instance state and put
	 * back into the view in onCreate.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * cacheBound is set once the cache connection reports a connection; cacheStarting is set as
	 * soon as the bind is requested, so onStart does not bind twice while a connection is pending.
	 * onStop clears both, but only when the service was actually bound.
	 */
	private boolean cacheBound;
	private boolean cacheStarting;
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recent refresh task, because each startCacheRefresh call replaces the
	 * reference; onStop cancels whichever task it holds.
	 */
	private CacheRefreshTask cacheTask;

	// References to broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Variables for dialogs / progress dialogs
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the texts for the About-track dialog. They are saved in
	 * onSaveInstanceState and restored in onCreate, so onPrepareDialog can refill the dialog after
	 * the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being read. It is non-null while the progress dialog is up and is
	 * saved as a parcelable, so a recreated activity restarts the read when the dialog is prepared
	 * again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info-read task. Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose status read gave no result; isNewBadHtml compares against
	 * it so the same stream is not read again. It is volatile, so a write on one thread is seen by
	 * the others.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable says the track resources need the playlist manager. It
	 * decides whether onCreate loads from the manager, whether onStop saves, and whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; refreshList and the audio connection play track 0 only while it
	 * is true, then clear it.
	 */
	private boolean autoPlayOnResume;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu then starts the animation and stopRefreshAnimation clears the flag.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the About-track dialog is meant to be visible; its OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot adapterSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last playback position reported through onPositionChanged, with -1 reports ignored.
	 */
	private int lastProgress;
	/**
	 * Passed to AppUtils.getAppName when the share text falls back to the app name.
	 */
	int currentIndex = -1;
	/**
	 * pendingGroup and pendingItemId remember which sound action and list position wait on a
	 * permission, since the grant arrives in a later callback; -1 in either means nothing is
	 * pending, and every outcome path resets both to -1.
	 */
	private int pendingGroup = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	private int noPosition = -536870913;
	private int noDuration = -536870913;
	/**
	 * audioBound is set by the connection callback, while audioBinding is set when a bind is
	 * requested; together they stop onStart and playTrack from binding twice.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * With these three flags false, the ringtone, notification and alarm branches of
	 * onContextItemSelected do nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the per-episode Share entry and its handling; showShareAction decides
	 * whether the options menu keeps its share action.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped after each blink tick; the tick applies the value from before the flip.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * dialog work from task callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track to play once, taken from the AutoPlayTrack intent extra; -1 means none, and it is
	 * reset to -1 after its first use.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Connection to the audio service. On connect it takes the service from the binder and
	 * reconciles playlists: when the service already holds a non-empty playlist that is the same
	 * as ours, the service's instance is adopted so its current index and state show in the list;
	 * when the service holds none or an empty one, ours is pushed to it. Then the cache refresh
	 * and any pending auto-play run.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder audioServiceBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioServiceBinder.serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist from another podcast matches neither branch:
					// both playlists stay as they are and the service keeps its own.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(staysActive());
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(staysActive());
				}
				// Runs a cache pass now that the service is known, so current-item statuses can be
				// set.
				startCacheRefresh();
				// An explicit auto-play index takes precedence over autoPlayOnResume, and both are
				// cleared so the start happens only once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayOnResume = false;
				}
				else if (autoPlayOnResume) {
					playTrack(0);
					autoPlayOnResume = false;
				}
			}
			// Lets onPrepareOptionsMenu recompute whether "go to current track" is visible now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects the shared cache file, loads this
	 * podcast's cache file, gives the service to the adapter and starts a refresh pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
			cacheBound = true;
			// Keep this order: the shared cache file is selected before this podcast's own file is
			// loaded and merged.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24817_cache.dat");
			// When the service is playing this playlist, it is marked active.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			// A refresh needs a non-null cacheService, so this is the first point at which a pass
			// can do any work.
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The adapter loses the cache, but the cacheService field keeps its reference until
			// onStop.
			cacheBound = false;
			adapterSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	// Toggles the current time display on and off.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks alternate between VISIBLE and INVISIBLE; a tick does nothing while the time
			// view is not found.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Moves the seek bar along once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1 and
					// the label shows 0:00 rather than a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reschedules itself on the seek bar only while the service is
					// playing, so once playback stops the updates stop until something posts it
					// again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast24817.this.progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};

	/**
	 * Wraps the play intent as a service PendingIntent with no flags. Intents that differ only in
	 * extras count as equal for PendingIntent, so callers pass a fresh RequestCodes.next() value
	 * to keep each track's intent separate.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
		return PendingIntent.getService(
				context,
				requestCode,
				createPlayIntent(context, playlist, position, title),
				0);
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
	 * playlist id when there is a playlist, and the playlist manager's action prefix. It also
	 * nests a PendingIntent that asks the playlist manager to load the saved playlist JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
		Intent result = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
		result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24817_PlaylistManager.getActionPrefix());
		// The title extra is left out when the title is null or empty.
		if (title != null && !title.isEmpty()) {
			result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24817_PlaylistManager.createLoadIntent(context, "Podcast24817_playlist.json");
		result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return result;
	}

	/**
	 * Collapses the refresh action view and clears progressPending, so a later menu rebuild does
	 * not start the animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The playlist travels to the manager through the static setCurrentPlaylist and not through
	 * the intent, so it must be set before the SAVE intent is started; the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.SAVE",
				null, this, Podcast24817_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24817_playlist.json");
		Podcast24817_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Builds "title (artist, album, date) uri" for sharing.
	private String getNowPlayingText(AudioItem item) {
		// Example: title "Ep", artist "A", no album, with a date gives "Ep (A, <date>) <uri>";
		// title "Ep" with only an album gives "Ep (Alb) <uri>"; with none of the three it gives
		// "Ep <uri>".
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String dateText = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = dateText != null && dateText.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						String withArtist = details + artist;
						details = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasDate) {
							// The date is formatted as an abbreviated date in the device locale,
							// without a time.
							Date date = DateParser.parse(dateText);
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (!hasAlbum) {
						if (hasDate) {
							Date date = DateParser.parse(dateText);
							details = details + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						details = details + album;
						if (hasDate) {
							Date date = DateParser.parse(dateText);
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = details + ")";
				}
				// title is non-empty here, so the text is always the title, one space, then the
				// uri as it stands.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else {
				// Without a title the uri alone is used, or empty text when the uri is empty too.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text always passes through the listening_to format, even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to load the saved JSON; callers pass 0 or DateUtils.DAY_IN_MILLIS
	 * as the maximum age. The outcome comes back as one of the broadcasts PlaylistManagerReceiver
	 * listens for.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.LOAD",
				null, this, Podcast24817_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24817_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers Back and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Clears the pending task and item at once, then posts the dialog work to the handler, so it
	 * runs on the main thread even when called from a task callback.
	 */
	private void startTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so onCreateDialog builds
					// it again next time and its preparation starts a new read.
					removeDialog(GETTING_TRACK_STATUS_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ABOUT_TRACK_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores its name under
	 * REPEAT_MODE with a synchronous commit. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			// One Toast is reused, so taps in quick succession replace its text instead of
			// queueing more toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// The empty TrackInfo2 is recognised by identity with TrackInfo2.empty(), not by content.
		// A song title from the stream is added under the item title after a blank line.
		if (info != null && info != TrackInfo2.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
			// The shoutcast section becomes five lines: online status, current and unique
			// listeners, peak listeners, maximum listeners, and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared, so onPrepareDialog hides those sections for this
		// path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True when the uri differs from the last stream whose status read failed. A null uri gives
	 * false, so such an item skips the read and shows empty info.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Resolves the cache file name to a path through the service and checks that the file exists;
	 * false when the service is gone or the name is null or empty.
	 */
	private boolean isCachedFilePresent(String path) {
		AudioCacheService service = cacheService;
		return service != null && path != null && path.length() > 0
				&& new File(service.getFilePath(path)).exists();
	}

	/**
	 * Formats a position in the form the time label shows, such as the 0:00 used when no position
	 * is known.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Stores group and position first, because a permission result comes back in a later callback.
	 * Without the permission it either shows a rationale dialog or requests straight away; with
	 * it, the sound is set at once. Groups map to sound types 1→1, 2→2 and 3→4, so ALARM_GROUP
	 * sets type 4.
	 */
	private void requestStoragePermission(int group, int position) {
		pendingGroup = group;
		pendingItemId = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingGroup serves as the request code, so
								// onRequestPermissionsResult sees the group id again.
								ActivityCompat.requestPermissions(Podcast24817.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingGroup);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingItemId = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				});
				return;
			}
			// The pending fields stay set here; onRequestPermissionsResult uses and then clears
			// them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
			return;
		}
		switch (group) {
			case RINGTONE_GROUP:
				setAsSound(position, 1);
				break;
			case NOTIFICATION_GROUP:
				setAsSound(position, 2);
				break;
			case ALARM_GROUP:
				setAsSound(position, 4);
				break;
			default:
				break;
		}
		// Only the immediate path clears the pending fields here; the request paths leave them for
		// the result callbacks.
		pendingGroup = -1;
		pendingItemId = -1;
	}

	/**
	 * Finds the title view lazily, because onStop and playTrack drop the cached reference and the
	 * next call looks it up again.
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

	// Hands a freshly loaded playlist to the audio service, keeping its current track.
	private void syncWithService(Playlist loadedPlaylist) {
		// When the service's playlist matches the current one, only the playback state is copied
		// over. When it is another list that is not the same playlist, the method returns without
		// handing anything over.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// This compares with the playlist field; the receivers have already set that field
				// to loadedPlaylist before calling.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The current track is located in the new list. Example: the service is on
					// index 4, but a new episode was inserted at the top, so index 4 now holds
					// another item; indexOf then finds it at 5, or indexOfUri does when the items
					// are not equal objects, and 5 becomes the loaded list's current index.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = loadedPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index that cannot be found (-1) leaves the loaded list's own current
					// index as it is.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			// The service also gets the loaded list when it had no playlist at all.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the pending action, then asks with a dialog; OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult carries on from there.
	 */
	private void requestWriteSettingsPermission(int group, int position) {
		pendingGroup = group;
		pendingItemId = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingItemId = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		});
	}

	// type: 1 ringtone, 2 notification, 4 alarm
	private void setAsSound(int position, int type) {
		// Checks run in this order: storage mounted, playlist present, valid item, not a live
		// stream, and telephony when a ringtone is asked for. Each failure shows a long toast
		// naming the sound type or the error.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the type; its
					// outcome comes back as a broadcast to SetRingtoneReceiver.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The current index is set even when nothing can be played. The item comes from the adapter,
	 * so without an adapter nothing starts. The service is given the playlist and made active, and
	 * a saved cache position of 0 or more is passed as SEEK_TO, so the episode resumes where it
	 * stopped.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
			if (cacheService != null) {
				int resumePosition = cacheService.getProgress(item.uri);
				if (resumePosition >= 0) {
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", resumePosition);
				}
			}
			startService(startIntent);
			// Dropping the view reference makes setStatusText look the view up again.
			trackTitleView = null;
			// Starting and then binding keeps the service running after this activity unbinds,
			// because a started service runs until it is stopped.
			if (!audioBound) {
				audioBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps 4 to the alarm string, 1 to ringtone and 2 to notification sound; any other value
	 * throws, so type 3 gives "Invalid type: 3".
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Finds the time label lazily, in the same way as setStatusText.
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
	 * Passed to the audio service's setActive when the playlist is handed over on connect.
	 */
	private static boolean staysActive() {
		return true;
	}

	/**
	 * Every playlist received from the manager gets this mode, whatever mode it carried.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * On API 11 and later, AsyncTask.execute runs tasks one at a time on the serial executor, so
	 * refreshes started close together queue rather than overlap.
	 */
	private void startCacheRefresh() {
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * Builds a base playlist from the fixed path, manual source, current shuffle mode, repeat OFF
	 * and the episode item class, and publishes it through setCurrentPlaylist. It then sends
	 * EXPAND with the track resource array ids and SAVE_AFTER_EXPANDING set. The refresh animation
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast24817_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24817/podcast_playlist_407387_214224_24817";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817_Episode";
		Podcast24817_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24817_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24817_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24817_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24817_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24817_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and updates it afterwards. An existing adapter gets
	 * the cache only when the service is present, so it keeps its previous cache otherwise. Scroll
	 * is restored, and then any pending auto-play is handled.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast24817));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !playingThis): a service paused on
				// this same playlist is left alone, which keeps its paused position. The index is
				// used up even when nothing is played.
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				// With no index and no resume request, the method returns before autoPlayOnResume
				// is touched.
				if (!autoPlayOnResume) {
					return;
				}
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrack(0);
				}
			}
			autoPlayOnResume = false;
		}
	}

	/**
	 * Returns SEQUENTIAL, the value mode is initialised with.
	 */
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
	 * Reads the listIndex key from the activity's private preferences, defaulting to 0, and
	 * scrolls there.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible position, with -1 (no row fully visible, for example an empty
	 * list) saved as 0. The playback state name and current track go into the same commit.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * True when the service holds the same playlist as the activity, whether or not anything is
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so the answer there
	 * is always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; a read-only mount gives false.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it marks the animation
	 * as pending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Negative positions are ignored. The episode screen gets TRACK_INDEX, the playlist is
	 * published through the static setter, and the launch is handed to AdLoader.showInterstitial
	 * as an IntentLauncher.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent showEpisode = new Intent(this, Podcast24817_Episode.class);
		showEpisode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		showEpisode.putExtra("TRACK_INDEX", position);
		Podcast24817_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, showEpisode));
	}

	/**
	 * Stores the last valid progress; a report of -1 keeps the previous value.
	 */
	@Override
	protected final void onPositionChanged(int progress, int type) {
		if (progress != -1) {
			lastProgress = progress;
		}
	}

	/**
	 * Builds the per-episode menu. Without the cache service only Share can appear. A remote item
	 * that is not local and not cached gets download, stream and transport entries driven by cache
	 * status; any other item gets play and transport entries driven by the playlist's playback
	 * state, plus Delete when cached.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean isCurrent = true;
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
					if (downloadsAllowed) {
						String uri = item.uri;
						CacheItem.CacheStatus status;
						boolean canDownload;
						// Download is possible only when the status is none of QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING.
						if (cacheService != null && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
							canDownload = true;
						}
						else {
							canDownload = false;
						}
						if (canDownload) {
							// While streaming, only plain Download is offered, not Download and
							// play.
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					if (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamUri = item.uri;
					CacheItem.CacheStatus status;
					boolean canStream;
					// Stream is offered only when the status is none of STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					if (cacheService != null && (status = cacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
						canStream = true;
					}
					else {
						canStream = false;
					}
					if (canStream) {
						menu.add(STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent holds only when the service holds this playlist and this position
					// is its current index.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears for the current item while it plays or is paused, and Rewind
					// appears when the service position is past 0. For any other item, Rewind
					// appears when the cache has saved progress above 0.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					// This branch uses the playlist's stored playback state, not a live query of
					// the service.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						// Pause appears while the state is Playing or Preparing, and Stop appears
						// in every state except Stopped.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items the cache holds.
					if (item != null && cacheService.isCached(item.uri)) {
						menu.add(DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added whatever the cache or playback state.
			if (shareEnabled) {
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * This activity is never treated as the home screen.
	 */
	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	/**
	 * Activity classes come from the shared activity_000_classes resource array.
	 */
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
		return getString(R.string.Podcast24817_activity_title);
	}

	/**
	 * Each call asks the shared static gate with the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return sharedHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The base ads load first, then a banner goes into contentAdLayout; onCreate also loads a
	 * banner into the same layout.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted and an action is pending, it moves on to the storage
	 * permission step with the saved values; otherwise the pending action is dropped. super always
	 * runs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingGroup != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingGroup, pendingItemId);
				}
			}
			else {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play sends the playlist's current index, or 0 with no playlist; Prev and
	 * Next go through the service only when it holds this playlist, and otherwise move the local
	 * cursor and redraw the list. The repeat indicator cycles the mode with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(startIntent);
					Analytics.logEvent("Podcast", "Play", "Podcast24817");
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
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The cycle is OFF → ONE_TRACK → ALL_TRACKS → OFF; any mode other than ONE_TRACK
				// and ALL_TRACKS moves to ONE_TRACK.
				switch (currentMode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the list position, so -1 marks an entry not built by onCreateItemContextMenu
	 * and goes to super. Every group handled here returns true, even when its preconditions fail
	 * and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		if (groupId != TRACK_INFO_GROUP) {
			switch (groupId) {
				case RINGTONE_GROUP: {
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(RINGTONE_GROUP, position);
						}
						else {
							requestWriteSettingsPermission(RINGTONE_GROUP, position);
						}
					}
					break;
				}
				case NOTIFICATION_GROUP: {
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(NOTIFICATION_GROUP, position);
						}
						else {
							requestWriteSettingsPermission(NOTIFICATION_GROUP, position);
						}
					}
					break;
				}
				case ALARM_GROUP: {
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(ALARM_GROUP, position);
						}
						else {
							requestWriteSettingsPermission(ALARM_GROUP, position);
						}
					}
					break;
				}
				case SHARE_GROUP: {
					if (shareEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = getNowPlayingText(audioItem);
								// getNowPlayingText always wraps its text in a format string, so
								// this fallback to the app name runs only when that result is
								// empty.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				}
				case DOWNLOAD_AND_PLAY_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps this track's play intent from merging
							// with another pending one.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
							if (pendingIntent != null) {
								// With the service bound the download starts directly; otherwise a
								// DOWNLOAD intent carries the uri, the autoplay flag and the play
								// intent to run once the download is done.
								if (cacheService != null) {
									cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								Analytics.logEvent("Podcast", "Play", "Podcast24817");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case DOWNLOAD_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Without a bound cache service the download request goes out as a
							// service intent with autoplay off.
							if (cacheService == null) {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								cacheService.startDownload(audioItem.uri, false);
							}
						}
					}
					break;
				}
				case CANCEL_DOWNLOAD_GROUP: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Stream and Play both go through playTrack, which leaves the choice of file or
				// stream to the service.
				case STREAM_GROUP:
				case PLAY_GROUP: {
					playTrack(position);
					Analytics.logEvent("Podcast", "Play", "Podcast24817");
					break;
				}
				case PAUSE_GROUP: {
					// Pause and Stop act only when the position is the current track of the
					// playlist the service holds, so a stale menu entry does nothing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case STOP_GROUP: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case REWIND_GROUP: {
					if (audioService != null && playlist != null) {
						boolean handled = false;
						// For the current track the service seeks to 0 and the saved position is
						// cleared; for any other track only the saved position is cleared. The
						// list is redrawn only when one of these happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							handled = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case DELETE_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Without a bound cache service the delete goes out as a DELETE intent
							// for that uri.
							if (cacheService == null) {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else {
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		}
		else if (playlist != null) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				pendingItem = audioItem;
				showDialog(GETTING_TRACK_STATUS_DIALOG);
			}
		}
		return true;
	}

	/**
	 * Restores the saved state, reads the auto-play index, then obtains the playlist. When the
	 * manager is idle, an expandable playlist is loaded through the manager and any other one is
	 * built from resources and shown at once. When the manager is busy, only the flags and
	 * animation are set up and the result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24817_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, including the exact
			// spelling of LastBad7Html.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a read was running, which counts as restoring track info.
			if (pendingItem != null) {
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnResume = false;
		if (!Podcast24817_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is worked out from the track types and files resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24817_track_types, R.array.Podcast24817_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload at once while track info is being restored, otherwise accept a day-old copy.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24817/podcast_playlist_407387_214224_24817";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Podcast24817_track_files,
						R.array.Podcast24817_track_titles,
						R.array.Podcast24817_track_descriptions, R.array.Podcast24817_track_types);
				filled.source = Playlist.PlaylistSource.MANUAL;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817_Episode";
				playlist = filled.build();
				refreshList();
			}
		}
		else {
			// After recreation the saved flags are kept; only a fresh start recomputes them, and
			// both get the same value.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24817_track_types,
						R.array.Podcast24817_track_files);
			}
			// An expansion still running shows the refresh animation, or marks it pending until
			// the menu exists.
			if (Podcast24817_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * The About dialog's inflated view is kept in trackInfoView, so onPrepareDialog and
	 * onSaveInstanceState can reach its fields. Cancelling the progress dialog cancels the running
	 * read and removes the dialog, so onCreateDialog builds it afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;
		switch (id) {
			case ABOUT_TRACK_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case GETTING_TRACK_STATUS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// With no task running, cancelling leaves pendingItem and the dialog as
						// they are.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_STATUS_DIALOG);
						}
					}
				});
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	/**
	 * Shows Share as an action icon or removes it, and keeps Refresh only when needRefreshAction
	 * is set. A refresh animation requested before the menu existed starts now that the item is
	 * there.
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
		if (needRefreshAction) {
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
	 * Cancels any info read with interruption and drops the item and service references before the
	 * base teardown.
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
	 * Handles the options menu. Refresh saves the scroll position before expanding. The repeat
	 * entries change the mode without a toast. The shuffle entries do nothing and stay unhandled,
	 * so they fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode newRepeatMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Intent intent = null;
				if (playlist != null && audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					// The episode screen opens only when the service holds this playlist and a
					// current index is set; otherwise a toast says there is no current track.
					if (playing && index != -1) {
						intent = new Intent(this, Podcast24817_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast24817_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				handled = true;
				break;
			case R.id.refresh: {
				saveListScroll();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24817");
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String shareText = "";
				// An active service supplies its now-playing text, unless that equals the no_track
				// string, followed by the current item's uri. Otherwise the playlist's current
				// item is used, and the app name is the last fallback.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.shuffle_mode_on: {
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause, so restoreListScroll can return to it later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		retainingConfig = false;
	}

	/* Fills in the dialogs each time before they are shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// If it's the About dialog, we need to setup the view based on the status.
		if (id == ABOUT_TRACK_DIALOG) {
			// Each section (artist, album, year, shoutcast, description) shows its heading,
			// divider and text only when its text is non-empty; otherwise all three are GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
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
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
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
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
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
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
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
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is restored in a posted runnable, so it runs after the new
						// text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == GETTING_TRACK_STATUS_DIALOG) {
			// A live stream is read with a Downloader unless the same stream failed last time, in
			// which case empty info is shown at once. An asset is read with AssetInfoTask from its
			// file descriptor. Any other item is read remotely from its uri.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						Downloader downloader = new Downloader(new StreamInfoListener(item));
						pendingTask = downloader;
						downloader.execute(item.uri);
						return;
					}
					startTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				TagInfoListener tagListener = new TagInfoListener(item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(tagListener);
					pendingTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
						// folder opens "a.mp3".
						String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(getAssets().openFd(assetFilename));
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new BasicInfoRunnable(item));
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(tagListener);
				pendingTask = task;
				task.execute(item.uri);
				return;
			}
			// With no pending item, for example after a restore without one, the dialog is removed
			// through the handler.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_STATUS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * "Go to current track" is visible only when the service holds this playlist and a current
	 * index is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (playing && index != -1) {
					enabled = true;
				}
			}
			gotoItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes equal the group ids, so a grant for code 3 sets the alarm sound for the stored
	 * position. A denial does nothing, and the pending fields are cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, 1);
				}
				break;
			}
			case NOTIFICATION_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, 2);
				}
				break;
			}
			case ALARM_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}

	/**
	 * Runs only for expandable playlists: the ad state is reset, an EXPANDED status expands again,
	 * a SAVED status reloads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24817_PlaylistManager.readStatus(this);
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is captured live, and
	 * only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reloads the play mode, binds the audio service if no bind is pending, and starts and binds
	 * the cache service. When the cache is already bound, its files are selected and loaded again.
	 * Each receiver is registered only when its field is null, matching the unregistering in
	 * onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStarting) {
			cacheStarting = true;
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds it.
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24817_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * cancels the refresh, unbinds the audio service, detaches the cache from the adapter and asks
	 * for the cache to be saved. Only after that is the cache unbound and the field cleared, so
	 * the save request still gets the live service.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast24817_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Accepts both ringtone broadcasts and takes no action on either.
	 */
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

	// Receives messages from the Playlist Manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldPlay is true when the service exists and holds either no playlist or the
				// same one as the current playlist, judged before replacement. Example: no
				// service, or a service on another podcast, gives false.
				boolean shouldPlay = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24817_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat is reset to the default and shuffle to the current mode before the
					// service is synced.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					// A loaded playlist is saved again here; an expanded one was requested with
					// SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved copy could be loaded, the playlist is rebuilt from the resources.
				expandPlaylist();
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldPlay = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24817_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
				return;
			}
			// This condition holds only for the ERROR action; only an ERROR_EXPANDING status stops
			// the animation. The status string must be a PlaylistStatus constant name, because
			// Enum.valueOf throws IllegalArgumentException for any other.
			if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24817.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status) {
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
	 * Keeps the list in step with cache events: status changes redraw the rows, deleting one of
	 * this playlist's files shows a toast, loading either of this activity's cache files starts a
	 * refresh and redraws, and errors with a message show a toast.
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
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast24817.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename.equals("Podcast24817_cache.dat"))) {
					startCacheRefresh();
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
					Toast.makeText(Podcast24817.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes redraw the
	 * list, position updates move the seek bar and time label when the bar exists, and error
	 * messages replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Shows the stream status read for an item.
	final class StreamInfoListener implements TrackInfoTask.Listener {
		private final AudioItem item;

		StreamInfoListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			if (info == null) {
				// A null result marks the stream as failed, so the next request for it skips
				// reading and shows empty info.
				lastBadHtml = item.uri;
			}
			// startTrackInfo posts the dialog work to the handler, so this callback can run on any
			// thread.
			startTrackInfo(item, info);
		}
	}

	// Shows the tags read from an audio file.
	final class TagInfoListener implements TrackInfoTask.Listener {
		private final AudioItem item;

		TagInfoListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			// info is dereferenced directly, so it must not be null; an empty tag title falls back
			// to the item's title.
			String title = info.title;
			String album = info.album;
			String artist = info.artist;
			String year = info.year;
			// Unlike the stream path, this updates the dialogs directly instead of posting them.
			pendingTask = null;
			pendingItem = null;
			removeDialog(GETTING_TRACK_STATUS_DIALOG);
			trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
			trackInfoAlbum = album;
			trackInfoArtist = artist;
			trackInfoYear = year;
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(ABOUT_TRACK_DIALOG);
		}
	}

	// Shows what the item itself knows when its file could not be read.
	final class BasicInfoRunnable implements Runnable {
		private final AudioItem item;

		BasicInfoRunnable(AudioItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			// Shows the item's own title and description, with the tag sections empty.
			removeDialog(GETTING_TRACK_STATUS_DIALOG);
			setTrackInfo(item, TrackInfo2.empty());
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(ABOUT_TRACK_DIALOG);
		}
	}

	// Brings the cache states of the playlist's items up to date.
	final class CacheRefreshTask extends AsyncTask {

		/**
		 * Raw AsyncTask: doInBackground returns a boxed Boolean that says whether any cache entry
		 * changed.
		 */
		public CacheRefreshTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Read once, so onStop clearing the field cannot affect this run.
			AudioCacheService cacheService = Podcast24817.this.cacheService;
			// Nothing runs without both a playlist and a cache service; the loops also stop early
			// once the task is cancelled.
			if (playlist != null && cacheService != null) {
				boolean storageReadable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() is the comparison
					// target instead of the service's current item.
					AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);
						if (cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							// An entry marked available whose file is gone becomes unavailable. An
							// unavailable entry with status DOWNLOADED becomes available when its
							// file is present, or drops to NONE when it is not.
							if (cacheItem.available) {
								if (!(storageReadable && isCachedFilePresent(cacheItem.fileName))) {
									cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
									cacheService.setAvailable(uri, true);
								}
								else {
									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							// The status is read from the cacheItem fetched before the updates
							// above.
							CacheItem.CacheStatus status = cacheItem.status;
							// QUEUED remote, non-live items restart their download when downloads
							// are allowed; this does not count as a change.
							if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									cacheService.startDownload(item.uri, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!playingThis || !isPlayingItem)) {
								cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						// The current item takes its status from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and no change when the service is
						// neither.
						if (playingThis && isPlayingItem) {
							CacheItem.CacheStatus newStatus;
							if (audioService.isPlaying()) {
								newStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							}
							else {
								if (!audioService.isPaused()) {
									continue;
								}
								newStatus = CacheItem.CacheStatus.PAUSED;
							}
							cacheService.setStatus(uri, newStatus);
							changed = true;
						}
					}
				}
				else {
					// Without the audio service only file availability is reconciled, using the
					// same rules as above.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.available) {
								if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								cacheService.setAvailable(uri, false);
							}
							else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
									cacheService.setAvailable(uri, true);
								}
								else {
									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		/**
		 * On cancellation onPostExecute is not called, so a cancelled pass never redraws the list.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object taskResult) {
			Boolean changed = (Boolean) taskResult;
			// The list is redrawn only after an uncancelled pass that changed something.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
