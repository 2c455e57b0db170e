/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: an AudioService that plays tracks and an AudioCacheService that downloads files
 * and keeps their cache status. The playlist is either built at once from resource arrays or, when
 * it can be expanded, loaded or expanded by the Podcast24785_PlaylistManager service, which hands
 * the result back through its static current-playlist slot and a local broadcast that
 * PlaylistManagerReceiver picks up. onStart binds both services and registers four local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so changes to one side
 * must be mirrored in the other. The service connections, receivers, menu handlers and a
 * background CacheStatusTask all read and write the shared playlist, audioService and cacheService
 * fields, and that task brings cache statuses in line with files on storage and with the player
 * state.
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
 * Acts as the click, context-menu and adapter callback target for the rows it shows;
 * refreshAdapter passes this activity as the first three arguments when it builds the
 * PlaylistAdapter.
 */
public class Podcast24785 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Only passed to AppUtils.getActivityName to build the fallback share text when no track text
	 * can be produced.
	 */
	int podcastId = -1;
	/**
	 * Gates the download and download-and-play entries of the item context menu; being static, one
	 * value is shared by every instance of this activity.
	 */
	private static boolean downloadOptionsEnabled = true;

	/**
	 * Consulted by shouldShowAds with the key "none"; static, so all instances share one gate.
	 */
	private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

	/**
	 * The episode list shown and played; it is replaced wholesale when the playlist manager
	 * broadcasts a loaded or expanded list, and swapped for the service's own instance when the
	 * audio service connects already holding the same list.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSnapshot cacheSnapshot;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Updated by onPositionChanged, which ignores -1 so the last known position is kept.
	 */
	private int listPosition;

	// Permission request codes
	private final static int PERMISSON_REQUEST_RINGTONE = 1;
	/**
	 * The three storage request codes double as the values stored in pendingPermissionType, so the
	 * value saved while asking is also the code that comes back in onRequestPermissionsResult.
	 */
	private final static int PERMISSON_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSON_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; it differs from the codes 1 to 3 so
	 * onActivityResult can tell this return apart.
	 */
	private final static int WRITE_SETTINGS_PERMISSION = 50;

	// Saved values used when asking user for permission
	private int pendingPermissionType = -1;
	/**
	 * Both are -1 when no request is in flight; a grant result, a denial in the dialogs, a cancel
	 * and a failed write-settings check each reset them together, so a later result never acts on
	 * a stale track.
	 */
	private int pendingPermissionItem = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * True when the playlist can be expanded; onCreateOptionsMenu then keeps the refresh item
	 * instead of removing it. Saved and restored across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found. Saved in instance state so the spinner survives
	 * rotation.
	 */
	private boolean progressRunning;
	/**
	 * Reused by setRepeatMode so quick repeated taps replace the shown text rather than queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int pendingSeekPosition = -0x20000001;
	private int savedSeekPosition = -0x20000001;
	/**
	 * audioStarted marks a bind that was requested but has not yet connected, so onStart and
	 * playTrack do not bind a second time; onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioStarted = false;
	/**
	 * Same pairing as audioBound and audioStarted, for the cache service; onStop clears both and
	 * drops cacheService after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * While these stay false, the ringtone, notification and alarm context-menu groups 1 to 3 do
	 * nothing when selected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the share entry in the item context menu and its handling;
	 * showShareAction decides whether the share item stays in the options menu as an always-shown
	 * action.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Null until onCreateOptionsMenu finds it, and left null when the refresh item is removed;
	 * startRefreshing and stopRefreshing only touch the spinner when it is set.
	 */
	private MenuItem refreshItem;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there;
	 * track-info callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * True while the track-info dialog (id 2) is showing; onPrepareDialog fills the dialog only
	 * when it is set, and onSaveInstanceState reads the scroll offset only then.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * These strings fill the track-info dialog sections; an empty or null value hides its heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for the progress dialog (id 3); saved as a parcel so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * When a live stream's uri equals this value the stream-info fetch is skipped and empty info
	 * is shown; volatile, so reads see the latest write from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its child views.
	 */
	private View trackInfoView;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once acted on so it fires at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready; onCreate
	 * starts it as false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the activity is being retained for a configuration change and cleared again at the
	 * next onPause.
	 */
	private boolean configChanging;

	/**
	 * onStop cancels the task held here.
	 */
	private CacheStatusTask cacheTask;

	/**
	 * Adopts the bound AudioService and reconciles its playlist with this activity's list.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			audioService = (AudioService) serviceBinder.serviceRef.get();

			audioBound = true;

			// An empty service receives this list; a service already holding the same list keeps
			// its own instance, which this activity and the adapter then share so both see its
			// current index and state; a service holding another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// The same value 2 is set on the service wherever this activity hands it a
					// playlist, and is sent as the PLAYER_TYPE extra in play intents.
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

				// The player state is now known, so cache statuses can be checked against it.
				startCacheStatusTask();

				// Auto-play waits here when the playlist was ready before the service bound; both
				// markers are cleared afterwards so refreshAdapter will not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else {
					if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			// The "go to current track" item's visibility depends on audioService, so the menu is
			// rebuilt now that it is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioBound = false;
		}
	};

	/**
	 * Adopts the bound AudioCacheService, loads its cache files and gives it to the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

			cacheBound = true;
			// Selects the shared cache file, then merges this podcast's own cache file into it;
			// onStart repeats the same pair when the service is already bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24785_cache.dat");

			// Marks the audio service active again only when it holds this same list.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}

			// Runs a reconcile pass now that cache data is present; a LOADED broadcast for either
			// cache file triggers another.
			startCacheStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;

			// Drops the snapshot and detaches the adapter so rows stop reading from a service that
			// is gone.
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The cast picks the CacheSnapshot overload of setCache.
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each run flips the current-time view; the flag holds what the next run will show, so the
	 * first run sets it invisible after making it visible, producing a blink.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@SuppressWarnings("synthetic-access")
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Position -1 means the service has no position and shows 0:00; the runnable reposts
			// itself only while the service reports playing, so it stops on its own after a pause
			// or stop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// onStop nulls seekBar, so a run posted before that then exits at the
						// seekBar check.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Clearing progressRunning keeps onCreateOptionsMenu from restarting the spinner on the next
	 * menu rebuild.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressRunning = false;
	}

	/**
	 * When the menu item exists the spinner starts now and no retry is needed; otherwise the flag
	 * is left set so onCreateOptionsMenu starts it. Example: called from onCreate before the menu
	 * is built, progressRunning becomes true, then the menu build calls this again and it becomes
	 * false.
	 */
	private void startRefreshing() {
		boolean startLater;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		} else {
			// Menu item not created yet, start once it is
			startLater = true;
		}

		progressRunning = startLater;
	}

	/**
	 * Publishes the list through the manager's static slot before starting the SAVE action so the
	 * service finds it when it handles the intent; the filename must match the one used by the
	 * LOAD and EXPAND actions.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.action.SAVE", null, this,
				Podcast24785_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24785_playlist.json");

		Podcast24785_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Used by download-and-play; each caller passes a fresh request code because PendingIntent
	 * matching ignores extras, so two play intents for different tracks under one code would
	 * resolve to the same PendingIntent and keep the first track's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id
	 * when known, the manager's action prefix and an optional title, plus a PendingIntent that
	 * reloads the saved playlist.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24785_PlaylistManager.getActionPrefix());

		// A null or empty title adds no TITLE extra rather than an empty one.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}

		// Lets the audio service have the playlist loaded again before playing
		Intent loadPlaylistIntent = Podcast24785_PlaylistManager.createLoadIntent(context, "Podcast24785_playlist.json");

		// A new request code per call keeps each load PendingIntent separate instead of updating
		// an earlier one.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/**
	 * Builds share text from the item's metadata: title, then album, artist and a formatted date
	 * in parentheses, then the uri. Example: title "T", album "Al", artist "Ar", uri "u.mp3" gives
	 * "T (Al, Ar) u.mp3". With no title the uri alone is used; with neither, an empty string goes
	 * into the template.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlaying = audioItem.title;

				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasYear = audioItem.date != null && audioItem.date.length() > 0;

				// Only present parts go inside the parentheses, separated by ", "; with only a
				// date it appears alone, without a leading comma.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";

					if (hasAlbum) {
						nowPlaying += audioItem.album;
						if (hasArtist) {
							nowPlaying += ", " + audioItem.artist;
						}

						if (hasYear) {
							Date date = DateParser.parse(audioItem.date);
							nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						nowPlaying += audioItem.artist;

						if (hasYear) {
							Date date = DateParser.parse(audioItem.date);
							nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(audioItem.date);
						nowPlaying += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					nowPlaying += ")";
				}

				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}

				nowPlaying += audioItem.uri;
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to resource string.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Callers pass one day from onRestart, and from onCreate either one day or 0 when track info
	 * was on screen or being fetched.
	 */
	private void loadPlaylist(long maxAge) {
		// Call PlaylistManager's LOAD action which will:
		// - load the saved playlist
		// - check creation time of the saved playlist against max age
		// - send a broadcast notifying the result so this activity can access the playlist
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.action.LOAD", null, this,
				Podcast24785_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24785_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Both buttons share one listener, which switches on the button id; the cancel listener covers
	 * dismissals by back press or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Clears the fetch markers at once so a later cancel of the progress dialog no longer cancels
	 * a task, then swaps the progress dialog (id 3) for the info dialog (id 2) on the main thread.
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public final void run() {
					// Removing dialog 3 rather than dismissing it means the next showDialog(3)
					// builds a new progress dialog.
					removeDialog(3);
					setTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * With stream info, the title gains the song title two line breaks below, and the info section
	 * lists online status, current and unique listeners, peak, maximum and bitrate, one per line;
	 * without it only the title and description are set.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
		String shoutcastInfo;

		// Compared by reference with what TrackInfo2.empty() returns.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			// Any non-zero online value shows the online string.
			String status = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

			shoutcastInfo = status +
					newline + currentListeners +
					newline + peakListeners +
					newline + maxListeners +
					newline + bitrate;
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are emptied so onPrepareDialog hides their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Returns false for a null uri, so a stream without a uri never starts a fetch.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Reads the field into a local first, since CacheStatusTask calls this off the main thread
	 * while onStop may null the field; returns false without a service or with a null or empty
	 * file name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * The view is looked up lazily because playTrack and onStop null it to force a fresh lookup.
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

	/**
	 * Hands a newly loaded list to the service while keeping playback continuous: when the service
	 * plays a different list the method returns without changes; when it holds the same list, the
	 * loaded copy takes the service's current index and playback state before replacing it.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// Example: the service is at index 3 but a new episode was added at the top; item
				// 3 of the loaded list differs from the service's current item, indexOf finds it
				// at 4, and the loaded list's current index becomes 4.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					int trackPos = servicePlaylist.getCurrentIndex();

					if (trackPos == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackPos), audioService.getCurrentItem())) {
						AudioItem crtItem = audioService.getCurrentItem();

						if (crtItem != null) {
							trackPos = loadedPlaylist.indexOf(crtItem);

							if (trackPos == -1) {
								// Falls back to matching by uri when item equality fails, covering
								// items whose other metadata changed.
								trackPos = loadedPlaylist.indexOfUri(crtItem.uri);
							}
						} else {
							trackPos = -1;
						}
					}

					// Index -1 or a stale index leaves the loaded list's own current index
					// untouched.
					if (loadedPlaylist.isValidIndex(trackPos)) {
						loadedPlaylist.setCurrentIndex(trackPos);
					}
				}

				// Copied even when the lists match, so the adapter shows the service's real state.
				loadedPlaylist.playbackState = audioService.getState();
			}

			// A service with no playlist also reaches here and receives the loaded list.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Saves the request, then asks for storage write access: with a rationale it asks through a
	 * dialog first, without one it asks the system directly, and with access already granted it
	 * sets the sound at once.
	 */
	private void requestStoragePermission(int permissionType, final int trackNumber) {
		pendingPermissionType = permissionType;
		pendingPermissionItem = trackNumber;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(Podcast24785.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast24785.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast24785.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Podcast24785.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// Permission already granted
			switch (permissionType) {
				// Only types 1 to 3 set a sound; any other value falls through and just clears the
				// pending request.
				case PERMISSON_REQUEST_RINGTONE:
					setItemAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSON_REQUEST_NOTIFICATION:
					setItemAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSON_REQUEST_ALARM:
					setItemAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package;
	 * onActivityResult continues with the storage request when the grant was given.
	 */
	private void requestWriteSettingsPermission(int permissionType, final int trackNumber) {
		pendingPermissionType = permissionType;
		pendingPermissionItem = trackNumber;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@SuppressWarnings("synthetic-access")
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data uri must name this app's package so the screen shows
								// this app's switch.
								intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@SuppressWarnings("synthetic-access")
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, the device has phone service; on success
	 * SetRingtoneService does the work and answers with a broadcast.
	 */
	@SuppressWarnings("synthetic-access")
	private void setItemAsSound(int itemIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		} else if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(itemIndex)) {
				audioItem = playlist.getItem(itemIndex);
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					return;
				} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the list index first, then starts the service's play action for that row with a seek to
	 * its saved progress; if no service is bound yet only the list index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			// The item comes from the adapter, which holds the same list after refreshAdapter.
			audioItem = (AudioItem) adapter.getItem(position);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

			if (cacheService != null) {
				int savedPos = cacheService.getProgress(audioItem.uri);
				// A negative stored progress sends no seek, so the track starts from its
				// beginning.
				if (savedPos >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", savedPos);
				}
			}

			startService(intent);

			// Clear title so it's forced to display incoming title
			trackTitleView = null;

			// Binds with the same play intent when not bound; audioStarted keeps onStart from
			// issuing a second bind before the connection arrives.
			if (!audioBound) {
				audioStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		int typeLabelId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(typeLabelId);
	}

	/**
	 * Looked up lazily; onStop does not null this view, so it keeps its first lookup.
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
	 * Each call creates a new task and replaces the field.
	 */
	private void startCacheStatusTask() {
		cacheTask = new CacheStatusTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * Applies the mode to the service and the list, stores its name under REPEAT_MODE, and shows
	 * the message if given; PlaylistManagerReceiver still sets OFF on each loaded or expanded
	 * list.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the value is stored before this method returns.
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

	private void expandPlaylist() {
		// Call PlaylistManager's EXPAND action which will:
		// - retrieve track file/title/description info from resources and store in Playlist object
		// - update the saved playlist
		// - send a broadcast notifying the result so this activity can access the playlist
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast24785_PlaylistManager.class);

		// The expander's playlist carries path, source, modes and item class; it is published
		// through the manager's static slot before the intent starts, so the service reads these
		// settings from it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast24785.this);
		expander.path = "Podcast24785/podcast_playlist_407387_214224_24785";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785_Episode";
		Podcast24785_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24785_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24785_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24785_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24785_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24785_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED branch of
		// PlaylistManagerReceiver does not call savePlaylist.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshing();
	}

	/**
	 * Creates the adapter once, then only refreshes its list and cache; after restoring the scroll
	 * position it runs a pending auto-play when the service is bound.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24785));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play only starts when the service is stopped, or paused on another list.
				// Example: launched with AutoPlayTrack 2 while the service is paused on this same
				// list, nothing plays and autoPlayTrack becomes -1, so the paused track is not
				// replaced.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (pendingAutoPlay) {
					boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
						playTrack(0);
					}
				} else {
					// Neither marker is set, so nothing needs clearing.
					return;
				}
			}

			// Reached only when a marker was set, whether or not a track started, so the request
			// is consumed once.
			pendingAutoPlay = false;
		}
	}

	/**
	 * The result is the shuffle mode given to built, expanded and loaded playlists.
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
	 * getPreferences uses a file private to this activity; with nothing saved the list scrolls to
	 * row 0.
	 */
	@SuppressWarnings("synthetic-access")
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the list's playback state and current track, in
	 * this activity's preferences; restoreListPosition reads back only the row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 comes back when no row is fully visible, for example with an empty list, so row 0
			// is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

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

	/**
	 * True whenever the service holds this same list, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so it counts as held.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Only PHONE_TYPE_NONE means no phone service; a missing TelephonyManager counts as having it.
	 * Example: a tablet reporting PHONE_TYPE_NONE cannot set a ringtone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = false;

		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager == null) {
			hasPhoneService = true;
		} else {
			int phoneType = telManager.getPhoneType();

			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					hasPhoneService = false;
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
				case TelephonyManager.PHONE_TYPE_CDMA:
				case TelephonyManager.PHONE_TYPE_SIP:
				default:
					hasPhoneService = true;
					break;
			}
		}

		return hasPhoneService;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(Podcast24785.this, Podcast24785_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen opened next reads this list from the manager's static slot.
		Podcast24785_PlaylistManager.setCurrentPlaylist(playlist);
		// The episode screen starts through the interstitial call, wrapped in an IntentLauncher.
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void onPositionChanged(int position, int offset) {
		if (position != -1) {
			listPosition = position;
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackPos) {
		if (playlist != null && playlist.isValidIndex(trackPos)) {
			AudioItem audioItem = playlist.getItem(trackPos);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isAsset() && !cacheService.isCached(audioItem.uri)) {
					if (downloadOptionsEnabled) {
						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
							// Download is offered only when the track is not queued, downloading,
							// downloaded or playing.
							canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
									&& status != CacheItem.CacheStatus.PLAYING;
						}

						if (canDownload) {
							// While streaming, download-and-play is hidden but a plain download is
							// still offered.
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, trackPos, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, trackPos, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = false;
					if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						isDownloading = true;
					}

					if (isDownloading) {
						menu.add(13, trackPos, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
						// Stream is offered only when the track is not already streaming,
						// downloading, downloaded or playing.
						canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}

					if (canStream) {
						menu.add(14, trackPos, Menu.NONE, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, trackPos, Menu.NONE, R.string.audio_context_menu_pause);
					}

					// Stop and rewind apply to the current track of this list; for any other track
					// rewind is offered only when saved progress is above 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackPos, Menu.NONE, R.string.audio_context_menu_stop);

						boolean canRewind = audioService != null && audioService.getPosition() > 0;

						if (canRewind) {
							menu.add(18, trackPos, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, trackPos, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// In this branch play state comes from the list's copied playback state rather
					// than from the service.
					AudioService.PlaybackState playerState = playlist.playbackState;

					// Play is hidden only when this row is the current track and already playing.
					if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
						menu.add(15, trackPos, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackPos, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackPos, Menu.NONE, R.string.audio_context_menu_stop);
						}

						boolean canRewind = audioService != null && audioService.getPosition() > 0;

						if (canRewind) {
							menu.add(18, trackPos, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, trackPos, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Only files in the cache can be deleted.
					if (audioItem != null && cacheService.isCached(audioItem.uri)) {
						menu.add(19, trackPos, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added even when the cache service is not bound.
			if (shareEnabled) {
				menu.add(4, trackPos, Menu.NONE, R.string.audio_context_menu_share);
			}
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
		return getString(R.string.Podcast24785_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown when the shared gate allows the key "none".
		return accessChecker.isAllowed(this, "none");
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

	/**
	 * Handles the return from the write-settings screen; the grant is checked through
	 * canWriteSettings rather than resultCode, and a granted return continues with the storage
	 * request for the saved track.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
						requestStoragePermission(pendingPermissionType, pendingPermissionItem);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons: play, pause and stop go through the service when bound; previous and next
	 * move the service when it holds this list, and otherwise only move this list's index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Without a playlist the play intent asks for track 0.
						int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						startService(intent);
						Analytics.logEvent("Podcast", "Play", "Podcast24785");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:

					break;
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				case R.id.indicator_repeat:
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
						default:
							break;
					}
					break;
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackPos = item.getItemId();

		if (trackPos == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group 6 shows the progress dialog; onPrepareDialog for id 3 then starts the info fetch
		// for trackInfoItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackPos);

				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		Intent intent = null;
		boolean logPlay = false;

		switch (groupId) {
			// Groups 1 to 3 need write-settings access first and storage access second. Example on
			// API 23 or later: without write access the system screen opens, onActivityResult then
			// asks for storage, and onRequestPermissionsResult finally sets the sound.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSON_REQUEST_RINGTONE, trackPos);
					} else {
						requestWriteSettingsPermission(PERMISSON_REQUEST_RINGTONE, trackPos);
					}
				}
				break;
			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSON_REQUEST_NOTIFICATION, trackPos);
					} else {
						requestWriteSettingsPermission(PERMISSON_REQUEST_NOTIFICATION, trackPos);
					}
				}
				break;
			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSON_REQUEST_ALARM, trackPos);
					} else {
						requestWriteSettingsPermission(PERMISSON_REQUEST_ALARM, trackPos);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackPos);

						if (audioItem != null) {
							String nowPlaying = getNowPlayingText(audioItem);

							// Falls back to the activity's name when the share text is empty.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getActivityName(this, podcastId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			// Download, then play through a PendingIntent built for this track; a bound service is
			// called directly, otherwise a DOWNLOAD intent starts the cache service with the
			// autoplay extras.
			case 11: {
				// Download, then play once the download is complete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPos);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackPos, audioItem.title, requestCode);

						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			// Plain download without autoplay, by direct call or by intent depending on whether
			// the cache service is bound.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPos);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.startDownload(audioItem.uri, false);
						}
					}
				}
			}
			break;
			// Cancelling needs the bound service; without it nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackPos);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case 14:
			case 15:
				// First play request will automatically start streaming
				playTrack(trackPos);
				logPlay = true;
				break;
			// Pause and stop act only when the row is the current track of the list the service
			// holds.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos)) {
					audioService.playerType = 2;
					audioService.setActive(true);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos)) {
					audioService.playerType = 2;
					audioService.setActive(true);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			// For the current track the player seeks to 0 and saved progress is cleared; for any
			// other track only the saved progress is cleared; rows are redrawn so the progress
			// shown updates.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean rewound = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackPos), 0);
						}

						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackPos), 0);
						rewound = true;
					}

					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Deletes the cached file, by direct call or by a DELETE intent when unbound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackPos);

					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}

		if (logPlay) {
			Analytics.logEvent("Podcast", "Play", "Podcast24785");
		}

		// Every handled group returns true, including groups whose guards skipped the action.
		return true;
	}

	/**
	 * Restores saved state, reads the auto-play extra, then chooses a playlist source: while the
	 * manager is loading or expanding its broadcast will deliver the list; an expandable list is
	 * loaded; otherwise the list is built at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24785_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingPlaylist = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means an info fetch was running when the state was saved.
			gettingPlaylist = trackInfoItem != null;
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

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		if (!Podcast24785_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24785_track_types, R.array.Podcast24785_track_files);

			if (playlistExpandable) {
				// Load previously expanded playlist if available and not older than 1 day
				needRefreshAction = true;
				// With track info shown or being fetched the age limit is 0; otherwise a saved
				// list up to one day old is loaded.
				long maxAge = showingTrackInfo || gettingPlaylist ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// Build playlist manually
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24785/podcast_playlist_407387_214224_24785";
				expander = expander.fromResources(this, R.array.Podcast24785_track_files, R.array.Podcast24785_track_titles, R.array.Podcast24785_track_descriptions, R.array.Podcast24785_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785_Episode";

				// The manually built list goes straight to the adapter; no manager round trip is
				// involved.
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// If restoring instance state, assume it's already been determined that playlist can be expanded
			if (savedInstanceState == null) {
				// Both flags get the same expandable check when starting fresh.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24785_track_types, R.array.Podcast24785_track_files);
			}

			// Restore spinning arrow icon if still expanding playlist
			if (Podcast24785_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// This allows volume buttons to change the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs: id 2 holds the track info and id 3 the progress shown while fetching; each
	 * is built once and reused until removeDialog, and onPrepareDialog refills it before each
	 * showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, clears the item so it is not
				// saved as in progress, and removes the dialog so the next request builds a new
				// one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With showShareAction the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Save refresh menu item
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressRunning) {
				startRefreshing();
			}
		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running info fetch so its callback does not post dialogs after destruction.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position first so restoreListPosition returns to it once the
	 * expanded list arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24785");
				handled = true;
				break;
			case R.id.preferences:
				Intent intentPrefs = new Intent(Podcast24785.this, PodcastPreferences.class);
				startActivity(intentPrefs);
				handled = true;
				break;
			// Opens the episode screen for the current track only while the service holds this
			// list with a current index; otherwise shows a toast.
			case R.id.goto_current_track: {
				boolean playingCurrentList = false;
				int currentTrack = -1;

				if (playlist != null && audioService != null) {
					playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrack = playlist.getCurrentIndex();
				}

				if (playingCurrentList && currentTrack != -1) {
					Intent intent = new Intent(Podcast24785.this, Podcast24785_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast24785_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			// The repeat items are handled only when a playlist exists; otherwise they fall to the
			// superclass.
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
			case R.id.shuffle_mode_off: {
			}
			break;
			case R.id.shuffle_mode_on: {
			}
			break;
			// With an active service the share text is its now-playing text, skipped when it is
			// the no_track placeholder, followed by the current uri; otherwise the list's current
			// item is used, and the activity's name is the final fallback.
			case R.id.share: {
				String nowPlaying = "";

				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(audioItem);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getActivityName(this, podcastId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);

				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the row position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * For id 2 it fills each section and hides empty ones; for id 3 it starts the info fetch that
	 * matches the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting lets the dialog lay out its content before the scroll
								// offset is applied.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live streams use StreamInfoTask unless the uri equals lastBadHtml, assets use
			// AssetInfoTask with a file descriptor, and other items use RemoteInfoTask; each
			// result is posted to the handler, which removes dialog 3 and shows dialog 2.
			case 3:
				final AudioItem audioItem = trackInfoItem;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (differsFromLastBadHtml(audioItem.uri)) {
							trackInfoItem = audioItem;

							TrackInfoTask.Listener iceCastInfoCallback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo) {
									showTrackInfoDialog(audioItem, trackInfo);
								}
							};

							StreamInfoTask iceCastInfoTask = new StreamInfoTask(iceCastInfoCallback);
							trackInfoTask = iceCastInfoTask;
							iceCastInfoTask.execute(audioItem.uri);
						} else {
							showTrackInfoDialog(audioItem, TrackInfo2.empty());
						}
						break;
					}

					trackInfoItem = audioItem;

					TrackInfoTask.Listener callUrlCallback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo) {
							final String itemInfo = trackInfo.title;
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// An empty fetched title falls back to the item's own
										// title.
										trackInfoTitle = itemInfo != null && itemInfo.length() > 0 ? itemInfo : audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callUrlCallback);
						trackInfoTask = assetInfoTask;

						try {
							String assetName = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// Example: folder "f" and name "a.mp3" open "f/a.mp3"; a null or empty
							// folder opens "a.mp3".
							String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
							assetInfoTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
						break;
					}

					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callUrlCallback);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(audioItem.uri);
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * The go-to-current-track item is visible only while the service holds this list and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);

		if (gotoTrackItem != null) {
			boolean visible = false;

			if (playlist != null && audioService != null) {
				boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				if (playingCurrentList && currentTrack != -1) {
					visible = true;
				}
			}

			gotoTrackItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the saved permission types; the track comes from pendingPermissionItem, and
	 * both pending values are cleared afterwards whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSON_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSON_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSON_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * For expandable lists, a manager status of EXPANDED triggers a fresh expansion and SAVED
	 * reloads the saved list with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24785_PlaylistManager.readStatus(this);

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
	 * Called while the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the dialog scroll offset live from the view, then writes every key that onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four local
	 * receivers; each step is skipped when already done, and onStop undoes each.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioStarted) {
			audioStarted = true;
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds, so
			// downloads can continue in the background.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24785_cache.dat");
		}

		// Receivers are created only when null, and onStop nulls them, so each start registers
		// exactly one of each.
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
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * task, unbinds both services and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && (!Podcast24785_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioStarted = false;
		}

		// Detach the adapter from the cache
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		// Asks for the cache to be saved while cacheService still holds the service; it is set to
		// null just below.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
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

		// Nulling the views forces fresh lookups later and makes a pending progressUpdater run
		// exit.
		trackTitleView = null;
		seekBar = null;

		// Stop the spinning arrow icon
		stopRefreshing();
	}

	@Override
	protected void onUserLeaveHint() {
	}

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
	 * Applies the manager's results: LOADED and EXPANDED install the new list, NOT_LOADED starts
	 * an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so it compares the service's list with the
				// old one; a service with no list counts as current.
				boolean isCurrentList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24785_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Loaded lists always get repeat OFF and the shuffle mode from getShuffleMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					// The loaded list is written back after syncing so the saved file reflects the
					// updated index and state.
					savePlaylist();

					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24785_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshing();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (statusCode != null) {
					// valueOf throws IllegalArgumentException if the extra holds a name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Redraws rows on status changes, toasts when a file of this list is deleted, reruns the
	 * reconcile pass when either cache file finishes loading, and shows error messages.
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
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// The toast is shown only when the deleted uri belongs to this list.
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast24785.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				if (filename != null) {
					// Only the two cache files this activity selects and merges trigger a
					// reconcile pass.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast24785_cache.dat")) {
						startCacheStatusTask();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if (statusMessage != null && statusMessage.length() > 0) {
					Toast.makeText(Podcast24785.this, statusMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Updates rows, the seek bar and the status text from player broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service holds a different list.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if (statusMessage != null) {
					setStatusText(statusMessage);
				}
			}
		}
	}

	// Brings the cache statuses in line with the files on storage and the player state
	final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
		public CacheStatusTask() {
		}

		/**
		 * Walks every track and corrects its cache entry: flags files missing from storage as
		 * unavailable, restores DOWNLOADED files found again, restarts queued downloads and syncs
		 * the current track with the player; returns whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params) {
			// A local copy, because onStop can null the field while this runs in the background.
			AudioCacheService cacheService = Podcast24785.this.cacheService;
			boolean cacheChanged = false;

			if (playlist != null && cacheService != null) {
				boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, the current-track checks below compare
					// against an empty item.
					AudioItem crtItem = playingCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isTrackCurrent = audioItem.isSameAs(crtItem);

							if (cacheService.isCached(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);

								if (cacheItem.available) {
									// Verify that the file is still available
									if (!(isExternalStorageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
										cacheService.setAvailable(fromUri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (isExternalStorageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setAvailable(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}

									cacheChanged = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued downloads restart only while downloading is allowed, and
								// never for live streams.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									// Restart queued downloads
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.startDownload(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingCurrentList || !isTrackCurrent)) {
									// Not the item being played, so it is stopped
									cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}

							if (playingCurrentList && isTrackCurrent) {
								// Make the cache status agree with the player state
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
								} else {
									continue;
								}

								cacheChanged = true;
							}
						}
					}
				} else {
					// It's not known which track is current, so only handle available files
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String fromUri = audioItem.uri;

							if (cacheService.isCached(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);

								// Without a service the current track is unknown, so only file
								// availability is checked; DOWNLOADED entries are restored or
								// reset as in the other branch.
								if (cacheItem.available) {
									if (isExternalStorageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									cacheService.setAvailable(fromUri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}

									if (isExternalStorageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setAvailable(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
								}

								cacheChanged = true;
							}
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
		protected final void onPostExecute(Boolean cacheChanged) {
			// Rows are redrawn only when the pass was not cancelled and changed something.
			if (!isCancelled() && cacheChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
