/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, delete and
 * share episodes, while a bound audio service does the playback and a bound audio cache service
 * does the downloads. The playlist comes from a separate playlist manager service, either loaded
 * from a saved JSON file or expanded from resource arrays, and arrives back through a local
 * broadcast that replaces the playlist field and redraws the list. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves the playlist, unbinds both services
 * and unregisters the receivers. A background task brings each episode's cache status in line with
 * the files on disk and with the player whenever a service connects or a cache file finishes
 * loading. Row clicks, per-row context menus, the track info dialogs and the prompts for setting
 * system sounds all work from the row index that the adapter reports.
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
 * Implements the adapter's click, context menu and cache callbacks itself, so the PlaylistAdapter
 * built in refreshEpisodeList is passed this activity for each of those roles.
 */
public class Podcast24844 extends AndromoActivity implements View.OnClickListener,
		EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener {

	/**
	 * Ids for the legacy showDialog mechanism. The track info dialog only displays fields already
	 * filled in, while preparing the "getting" dialog is what starts the background metadata
	 * fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values are used as the group id of each context menu entry, while the entry's item id
	 * carries the row index. onContextItemSelected relies on that split to know both the action
	 * and the episode.
	 */
	private static final int CONTEXT_OPTION_RINGTONE = 1;
	private static final int CONTEXT_OPTION_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_OPTION_ALARM_SOUND = 3;
	private static final int CONTEXT_OPTION_SHARE = 4;
	private static final int CONTEXT_OPTION_TRACK_INFO = 6;
	private static final int CONTEXT_OPTION_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_OPTION_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_OPTION_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_OPTION_STREAM = 14;
	private static final int CONTEXT_OPTION_PLAY = 15;
	private static final int CONTEXT_OPTION_PAUSE = 16;
	private static final int CONTEXT_OPTION_STOP = 17;
	private static final int CONTEXT_OPTION_REWIND = 18;
	private static final int CONTEXT_OPTION_DELETE = 19;

	/**
	 * The first three codes double as permission request codes and as the pendingRequestCode
	 * remembered across prompts. The write settings code is the activity result code for the
	 * system settings screen.
	 */
	private static final int REQUEST_RINGTONE_SETTINGS = 1;
	private static final int REQUEST_NOTIFICATION_SETTINGS = 2;
	private static final int REQUEST_ALARM_SETTINGS = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Static, so the flag is shared by every instance of this screen in the process.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Static gate consulted by shouldShowAds.
	 */
	private static AndromoActivity.AdGate consentGate = new AndromoActivity.AdGate();

	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheConnected becomes true only in onServiceConnected, while audioCacheBindRequested
	 * becomes true as soon as bindService is called. onStart checks both so a bind still in flight
	 * is not requested twice.
	 */
	private boolean audioCacheConnected;
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private Podcast24844.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents, kept in fields so onSaveInstanceState can store them and
	 * onCreate can restore them after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri the metadata fetch last failed for. isNewFailure compares against it, and it is saved
	 * and restored under its own bundle key.
	 */
	volatile String lastFailedHtml;
	private boolean playlistIsExpandable;
	/**
	 * When true, the first episode starts once both the playlist and the audio service are ready.
	 * onCreate resets it to false.
	 */
	private boolean pendingResume;
	private boolean configChanging;

	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot rowSelection;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last non-negative position reported through onPositionChanged; -1 reports are ignored.
	 */
	private int pendingIndex;
	int selectedIndex = -1;
	/**
	 * Both are -1 when no ringtone, notification or alarm request is waiting. They hold the
	 * request across the permission prompts so the result callbacks know which track and sound
	 * type to apply.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from the podcast preferences every time onStart runs.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	private Toast toast = null;

	private int lastPlayedPosition = -536870913;
	private int lastSeekPosition = -536870913;

	/**
	 * audioServiceBound is set by the connection callback, audioServiceBindRequested when
	 * bindService is called. onStop clears both after unbinding so the next onStart binds again.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

	/**
	 * Only the share entry is enabled; with the other three false, selecting those context options
	 * does nothing.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private boolean timeBlinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * consumed once, by whichever of the service connection or refreshEpisodeList finds both the
	 * playlist and the service ready first.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Receives the audio service once bound and reconciles its playlist with this screen's
	 * playlist before any queued autoplay runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			audioServiceBound = true;
			// Nothing happens here until both the playlist and the service exist; if the playlist
			// arrives later, the playlist manager broadcast handles the hand-over instead.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches ours, this screen
				// adopts the service's instance so both share one current index and playback
				// state. A non-empty playlist that does not match is left running untouched, and
				// only an empty or missing one is replaced by ours.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// A fresh sync task after every connection, because the player state it reads has
				// just become available.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
				// An explicit autoplay row wins over a pending resume. Both flags are cleared here
				// so refreshEpisodeList does not start the same track again.
				if (autoPlayIndex >= 0) {
					playEpisode(autoPlayIndex);
					autoPlayIndex = -1;
					pendingResume = false;
				} else if (pendingResume) {
					playEpisode(0);
					pendingResume = false;
				}
			}
			// Rebuilds the options menu so "go to current track" reflects whether the service is
			// now playing this playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
		}
	};

	/**
	 * Receives the audio cache service, points it at its cache files and gives it to the list
	 * adapter so rows can show download status.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			audioCacheConnected = true;
			// Selects the shared cache file first, then merges in this podcast's own cache file.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24844_cache.dat");
			// Reactivates the audio service when it is already playing this podcast's playlist.
			if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// Starts a new sync so episode statuses match the files now on disk.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Drops the adapter's cache and the row selection so no row keeps reading from a
			// service that has gone.
			audioCacheConnected = false;
			rowSelection = null;
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	// toggles the visibility of the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// Each tick shows the view when the flag is true and hides it otherwise, then
				// flips the flag, so successive ticks alternate between visible and invisible.
				timeCurrentView.setVisibility(
						timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and the elapsed time label, reposting itself
	 * every second while the service is playing and stopping by itself once it is not.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the bar is still given
					// -1, but the label is set to "0:00" instead of formatting the value.
					if (position != -1) {
						progressBar.setProgress(position);
						// The time label is looked up lazily, as it may not have been found yet or
						// may have been cleared.
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String text = TimeFormatter.format(position);
							timeCurrentView.setText(text);
						}
					} else {
						progressBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String text = "0:00";
							timeCurrentView.setText(text);
						}
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Collapses the refresh action view and clears the deferred flag, so a later
	 * onCreateOptionsMenu does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist itself travels through
	 * setCurrentPlaylist, which must be called before startService.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.action.SAVE", null,
				this, Podcast24844_PlaylistManager.class);
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24844_playlist.json");
		Podcast24844_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Wraps the play intent in a service PendingIntent. Intents that differ only in extras count
	 * as equal to PendingIntent, so callers pass a fresh request code to keep each track's pending
	 * intent distinct.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
											   String itemLabel, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, itemLabel);
		PendingIntent pendingIntent = PendingIntent.getService(
				context, requestCode, playIntent, 0);
		return pendingIntent;
	}

	/**
	 * Builds the PLAY command for the audio service: track index, player type 2, the playlist id
	 * when there is one, the manager's action prefix, and a title only when it is non-empty. It
	 * also includes a pending intent that reloads this podcast's playlist file, so the service can
	 * obtain the playlist if it no longer holds it.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
										   String itemLabel) {
		Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);

		startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
			trackIndex);
		startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
			2);
		if (playlist != null)
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
				playlist.id);
		startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast24844_PlaylistManager.getActionPrefix());
		if ((itemLabel != null) && (!itemLabel.isEmpty())) {
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE",
				itemLabel);
		}

		Intent loadIntent = Podcast24844_PlaylistManager.createLoadIntent(context,
			"Podcast24844_playlist.json");
		PendingIntent loadPendingIntent;
		loadPendingIntent = PendingIntent.getService(
				context, RequestCodes.next(), loadIntent, 0);
		startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return startIntent;
	}

	/**
	 * Builds share text from an item: the title, then album, artist and date in brackets when
	 * present, then the uri, all wrapped in the listening_to string. For title "T", album "A",
	 * artist "B" and no date the inner text is "T (A, B) " followed by the uri; with no title it
	 * is just the uri; for a null item it is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String message = "";
		if ((audioItem != null) && (audioItem.title != null)
				&& (audioItem.title.length() > 0)) {
			// has title, now check for other fields
			message = audioItem.title;
			boolean hasAlbum = (audioItem.album != null)
					&& (audioItem.album.length() > 0);
			boolean hasArtist = (audioItem.artist != null)
					&& (audioItem.artist.length() > 0);
			boolean hasYear = (audioItem.date != null)
					&& (audioItem.date.length() > 0);
			boolean hasInfo = (hasAlbum || hasArtist || hasYear);
			// if it has any other fields, add those in brackets
			if (hasInfo) {
				message += " (";
				if (hasAlbum) {
					message += audioItem.album;
					// artist, if present, comes before date
					if (hasArtist) {
						message += ", " + audioItem.artist;
					}
					// date, if present, is last field in round brackets
					if (hasYear) {
						// The date string is parsed and then formatted as an abbreviated date in
						// the device locale.
						Date date = DateParser.parse(audioItem.date);
						int formatFlags = DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL;
						message += ", " + DateUtils.formatDateTime(this,
								date.getTime(), formatFlags);
					}
				} else {
					if (hasArtist) {
						message += audioItem.artist;
						// date, if present, is last field in round brackets
						if (hasYear) {
							Date date = DateParser.parse(audioItem.date);
							int formatFlags = DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL;
							message += ", " + DateUtils.formatDateTime(this,
									date.getTime(), formatFlags);
						}
					} else {
						if (hasYear) {
							Date date = DateParser.parse(audioItem.date);
							int formatFlags = DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL;
							message += DateUtils.formatDateTime(this,
									date.getTime(), formatFlags);
						}
					}
				}
				// close brackets
				message += ")";
			}
			// The message always holds the title here, so the uri is always separated by one
			// space.
			if (message.length() > 0) {
				message += " ";
			}
			message += audioItem.uri;
		} else {
			if ((audioItem != null) && (audioItem.uri != null)
					&& (audioItem.uri.length() > 0)) {
				message = audioItem.uri;
			}
		}
		// The listening_to resource receives the built text as its format argument, including when
		// that text is empty.
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. The max age is passed through
	 * unchanged; onCreate uses one day normally and zero when a track info dialog is being
	 * restored.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent managerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.action.LOAD", null,
				this, Podcast24844_PlaylistManager.class);
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24844_playlist.json");
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);
		startService(managerIntent);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives. Dismissing by back or outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String messageText,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok,
						clickListener)
				.setNegativeButton(android.R.string.cancel,
						clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Called from a fetch callback. It clears the running task and item at once so a save taken
	 * now does not restore a finished fetch, then posts the UI work to the main thread.
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String details;
					// TrackInfo2.empty() is compared by reference, so only that exact instance
					// counts as "no info" and leads to the plain title with empty details.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						String separator = System.getProperty("line.separator");
						// A non-empty song title is added below the episode title after a blank
						// line, made from two platform line separators.
						trackTitle = (trackInfo.getSongTitle().length() > 0)
								? audioItem.title + separator + separator + trackInfo.getSongTitle()
								: audioItem.title;
						// Details are five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						int resId = (trackInfo.online != 0)
								? R.string.metadata_status_online : R.string.metadata_status_offline;
						details = getString(resId) + separator
								+ getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
					} else {
						trackTitle = audioItem.title;
						details = "";
					}
					trackShoutcast = details;
					// Artist, album and year are emptied so onPrepareDialog hides those rows and
					// shows only title, details and description.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					// Each new dialog opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Showing the dialog runs onPrepareDialog, which copies the fields set above
					// into the views.
					showDialog(DIALOG_TRACK_INFO);
					isNewFailure(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
	 * the shared preferences and, when text is given, shows it in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the stored mode is current before this method
				// returns.
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			// One toast is created and reused, so quick repeated taps replace its text instead of
			// queueing several toasts.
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
	 * True only for a non-null uri that differs from the last recorded failure; a null uri counts
	 * as not new.
	 */
	private boolean isNewFailure(String htmlText) {
		return (htmlText != null) && !htmlText.equals(lastFailedHtml);
	}

	private boolean isCachedFileOnDisk(String filename) {
		// Reads the field once into a local because the sync task calls this off the main thread
		// while onStop can set the field to null.
		AudioCacheService audioCacheService = this.audioCacheService;
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
				&& (new File(audioCacheService.getFilePath(filename))).exists();
	}

	/**
	 * Runs a ringtone-type request after making sure storage write permission is held. The request
	 * and track are stored first so the permission result or a cancelled rationale dialog can act
	 * on or clear them.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the app's message is shown first, and the
			// actual permission prompt is launched only from the OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, so the result comes back to
								// onRequestPermissionsResult under the same code.
								ActivityCompat.requestPermissions(Podcast24844.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
				return;
			}
			// No rationale needed: ask directly. onRequestPermissionsResult then applies the sound
			// and clears the pending values.
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		// Permission already held: act at once. Codes other than the three sound types are
		// ignored.
		switch (requestCode) {
			case REQUEST_RINGTONE_SETTINGS:
				saveRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SETTINGS:
				saveRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SETTINGS:
				saveRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Keeps the text for onSaveInstanceState and shows it in the title view, which is looked up
	 * lazily because onStop and playEpisode clear the cached reference.
	 */
	private void showStatusText(String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	// hands the loaded playlist to the audio service, keeping the current track if it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service plays a different instance that is still the same playlist, the
				// loaded copy takes over the current track. If the service's index does not point
				// at the same item in the new list, the item is searched for, first as an object
				// and then by uri. For example, service index 3 playing episode X, with a new
				// episode added at the top: getItem(3) is not X, indexOf finds X at 4, and the new
				// list's current index becomes 4.
				if (!servicePlaylist.matches(playlist)) {
					// A service playing some other playlist is left alone and not given this one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// A search that fails leaves -1, which isValidIndex rejects, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so list rows show the right play or pause
				// state straight away.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Asks before sending the user to the system screen that grants this package permission to
	 * modify system settings. The answer arrives in onActivityResult, which continues with the
	 * storage permission step.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index with an item, not a
	 * live stream, and, for the phone ringtone only, a device with telephony. Each failed check
	 * shows its own toast; only when all pass is the work handed to SetRingtoneService.
	 */
	private void saveRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes the row current and asks the audio service to play it, resuming from the progress
	 * saved in the cache. The item comes from the adapter, so nothing plays until
	 * refreshEpisodeList has set one up, and nothing plays without a service.
	 */
	private void playEpisode(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = ((PlaylistAdapter) episodeList.getAdapter());
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A negative progress means nothing saved, so no seek extra is sent and playback
				// starts from the beginning.
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0)
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			}
			startService(intent);
			// Clears the cached title view so the next status text looks it up again.
			trackTitleView = null;
			// Binding with the same intent also covers the case where playback was started before
			// the connection came back.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other type.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager, which saves it
	 * afterwards. The expander's empty playlist carries the path, source, shuffle, repeat and item
	 * class settings and goes over through setCurrentPlaylist, while the arrays go over as
	 * resource ids in the intent.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24844_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24844/podcast_playlist_407387_214224_24844";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844_Episode";
		Podcast24844_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24844_track_files);
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24844_track_titles);
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24844_track_descriptions);
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24844_track_types);
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24844_playlist.json");
		managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		// The refresh animation stops when the EXPANDED or the expansion-error broadcast arrives.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist and cache,
	 * restores the scroll position, then runs any waiting autoplay once both the playlist and the
	 * service exist.
	 */
	private void refreshEpisodeList() {
		if (episodeList == null) {
			return;
		}

		if (episodeList.getAdapter() == null) {
			episodeList.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, audioCacheService, R.layout.podcast_list_row_podcast24844));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {
			boolean podcastActive;
			if (autoPlayIndex >= 0) {
				podcastActive = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so a paused episode of this podcast is not restarted. In both branches the
				// request is used up whether or not it played.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !podcastActive)) {
					playEpisode(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// With neither autoplay nor pending resume there is nothing to start and
				// pendingResume is left as it is.
				if (!pendingResume) {
					return;
				}
				podcastActive = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !podcastActive)) {
					playEpisode(0);
				}
			}
			pendingResume = false;
		}
	}

	/**
	 * Supplies the shuffle mode given to every playlist built or loaded here; it starts from
	 * SEQUENTIAL, and the playlist and service are consulted only when that starting value is
	 * null.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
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
	 * Scrolls to the row stored by saveScrollPosition in this activity's own preferences, or to
	 * row 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, and also the
	 * playlist's playback state name and current track index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * True only when the audio service exists and its playlist matches this screen's playlist.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null)
				&& (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6.0 the settings write permission is granted at install time, so no runtime
	 * check is needed.
	 */
	private boolean canWriteSystemSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a reported phone type of
		// NONE counts as absent.
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * When the refresh item has not been inflated yet, the request is deferred;
	 * onCreateOptionsMenu sees the flag and starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Opens the episode screen for the clicked row after an interstitial ad, handing the playlist
	 * over through the manager's static field. CLEAR_TOP reuses an existing episode screen instead
	 * of stacking another; negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) return;
		Intent i = new Intent(this, Podcast24844_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", index);
		Podcast24844_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, i));
	}

	@Override
	protected final void onPositionChanged(int newIndex, int oldIndex) {
		// -1 reports are ignored, so pendingIndex keeps the last real position.
		if (newIndex != -1) {
			pendingIndex = newIndex;
		}
	}

	/**
	 * Builds the menu for one row from the episode's cache status and whether it is the service's
	 * current track. Each entry uses its option constant as the group and the row index as the
	 * item id. Nothing except the header and share is added while the cache service is unbound.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int listItemIndex) {
		if ((playlist != null) && (playlist.isValidIndex(listItemIndex))) {
			AudioItem item = playlist.getItem(listItemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote episodes with no local copy get the download and stream options; local
				// files and already cached episodes get play and delete instead.
				if ((item != null) && (item.isRemote()) && (!item.isLocalFile())
						&& (!(audioCacheService.hasLocalFile(item.uri)))) {
					if (downloadMenuEnabled) {
						String uri = item.uri;
						CacheItem.CacheStatus status;
						// Downloading is offered unless the status is queued, downloading,
						// downloaded or playing; download-and-play is also hidden while the
						// episode streams.
						boolean mayDownload = (audioCacheService != null)
								&& ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED)
								&& (status != CacheItem.CacheStatus.DOWNLOADING)
								&& (status != CacheItem.CacheStatus.DOWNLOADED)
								&& (status != CacheItem.CacheStatus.PLAYING);
						if (mayDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								contextMenu.add(CONTEXT_OPTION_DOWNLOAD_AND_PLAY,
										listItemIndex,
										Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(CONTEXT_OPTION_DOWNLOAD_ONLY,
									listItemIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					boolean downloading = (audioCacheService != null)
							&& (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
					if (downloading) {
						contextMenu.add(CONTEXT_OPTION_CANCEL_DOWNLOAD, listItemIndex,
								Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					uri = item.uri;
					CacheItem.CacheStatus streamStatus;
					// Streaming is offered unless it is already streaming, downloading, downloaded
					// or playing.
					boolean mayStream = (audioCacheService != null)
							&& ((streamStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING)
							&& (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
							&& (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
							&& (streamStatus != CacheItem.CacheStatus.PLAYING);
					if (mayStream) {
						contextMenu.add(CONTEXT_OPTION_STREAM, listItemIndex, Menu.NONE,
								R.string.audio_context_menu_stream);
					}
					boolean thisPlaying = (audioService != null)
							&& playlist.matches(audioService.getPlaylist());
					boolean activeTrack = thisPlaying && playlist.isCurrentIndex(listItemIndex);
					if (activeTrack && audioService.isPlaying()) {
						contextMenu.add(CONTEXT_OPTION_PAUSE, listItemIndex, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					// For the service's current track, stop appears while playing or paused, and
					// rewind only when its position is past 0. Any other row can rewind when the
					// cache holds saved progress for it.
					if (activeTrack && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(CONTEXT_OPTION_STOP, listItemIndex, Menu.NONE,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							contextMenu.add(CONTEXT_OPTION_REWIND, listItemIndex, Menu.NONE,
									R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						contextMenu.add(CONTEXT_OPTION_REWIND, listItemIndex, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean thisPlaying = (audioService != null)
							&& (playlist.matches(audioService.getPlaylist()));
					boolean activeTrack = thisPlaying && playlist.isCurrentIndex(listItemIndex);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is shown for every row except the current track while it is actually
					// Playing, using the playlist's stored playback state rather than asking the
					// service.
					if (!activeTrack || state != AudioService.PlaybackState.Playing) {
						contextMenu.add(CONTEXT_OPTION_PLAY, listItemIndex, Menu.NONE,
								R.string.audio_context_menu_play);
					}
					if (activeTrack) {
						// Pause covers Preparing as well as Playing, and stop shows for any state
						// but Stopped.
						if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
							contextMenu.add(CONTEXT_OPTION_PAUSE, listItemIndex, Menu.NONE,
									R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped) {
							contextMenu.add(CONTEXT_OPTION_STOP, listItemIndex, Menu.NONE,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
							contextMenu.add(CONTEXT_OPTION_REWIND, listItemIndex, Menu.NONE,
									R.string.audio_context_menu_rewind);
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							contextMenu.add(CONTEXT_OPTION_REWIND, listItemIndex, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only when the cache reports a local file for this uri.
					if ((item != null) && (audioCacheService.hasLocalFile(item.uri)))
						contextMenu.add(CONTEXT_OPTION_DELETE, listItemIndex, Menu.NONE,
								R.string.audio_context_menu_delete);
				}
			}
			// Share does not depend on the cache service and is added for any valid row.
			if (shareMenuEnabled) {
				contextMenu.add(CONTEXT_OPTION_SHARE, listItemIndex, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * This podcast screen is never the app's home screen.
	 */
	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		// Screen class names read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24844_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads show only when the static consent gate allows them for this context with the "none"
		// key.
		return consentGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		// Layout used by the superclass when it sets up the screen.
		setContentView(R.layout.audio_main);
	}

	/**
	 * After the superclass has loaded its ads, a banner is also placed in the content ad layout.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, ll);
	}

	/**
	 * Called after the system settings screen closes. If writing settings is now allowed and a
	 * request is waiting, the storage permission step runs next; otherwise the waiting request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play, pause and stop send commands to the audio service and do nothing
	 * when it is not bound.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24844");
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
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaybackOrder();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then one track, then all tracks, then OFF again, starting
				// from OFF when there is no playlist, and each step shows a toast.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	 * The item id is the row index set when the menu was built, and the group id is the option. An
	 * id of -1 marks an entry that did not come from this screen's row menu and goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only stores the item and shows the progress dialog; preparing that dialog
		// starts the fetch.
		if (groupId == CONTEXT_OPTION_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case CONTEXT_OPTION_RINGTONE:
				// Each sound option needs its menu flag. Without settings write access it asks for
				// that first, and otherwise goes straight to the storage permission step.
				if (ringtoneMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermission(REQUEST_RINGTONE_SETTINGS, index);
					} else {
						requestSettingsPermission(REQUEST_RINGTONE_SETTINGS, index);
					}
				}
				break;
			case CONTEXT_OPTION_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION_SETTINGS, index);
					} else {
						requestSettingsPermission(REQUEST_NOTIFICATION_SETTINGS, index);
					}
				}
				break;
			case CONTEXT_OPTION_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermission(REQUEST_ALARM_SETTINGS, index);
					} else {
						requestSettingsPermission(REQUEST_ALARM_SETTINGS, index);
					}
				}
				break;
			case CONTEXT_OPTION_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// If the built text is empty, the app name for selectedIndex is used
							// as the listening_to argument instead.
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppUtils.getAppName(this, selectedIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_OPTION_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only remote episodes that are not live streams can be downloaded.
					if ((audioItem != null) && (audioItem.isRemote())
							&& (!audioItem.type.isLiveStream())) {
						// A fresh request code keeps this play pending intent distinct from
						// others, so the cache service plays the right track when the download
						// finishes.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(
								this, playlist, index, audioItem.title, requestCode);
						if (pendingIntent != null) {
							// With the cache service bound it is called directly; otherwise the
							// service is started with a DOWNLOAD command that carries the same
							// autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithAutoplay(
										audioItem.uri, false, true, pendingIntent);
							} else {
								Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									audioItem.uri);
								startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
									true);
								startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(startIntent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24844");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_OPTION_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && (audioItem.isRemote())
							&& (!audioItem.type.isLiveStream())) {
						// Without a bound cache service the download goes by a started-service
						// command with autoplay off; with one, it is a direct call.
						if (audioCacheService == null) {
							Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								audioItem.uri);
							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
								false);
							startService(startIntent);
						} else {
							audioCacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;
			case CONTEXT_OPTION_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Streaming and playing both go through playEpisode; the service and cache decide
			// whether a local copy exists.
			case CONTEXT_OPTION_STREAM:
			case CONTEXT_OPTION_PLAY:
				playEpisode(index);
				Analytics.logEvent("Podcast", "Play", "Podcast24844");
				break;
			case CONTEXT_OPTION_PAUSE:
				// Pause and stop act only if the row is the current track of the playlist the
				// service is playing, so a stale menu cannot pause another podcast.
				if ((audioService != null) && (playlist != null)
						&& (playlist.matches(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(index))) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_OPTION_STOP:
				if ((audioService != null) && (playlist != null)
						&& (playlist.matches(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(index))) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_OPTION_REWIND:
				// For the playing track the service seeks to 0 and the saved progress is reset;
				// for any other row only the saved progress is reset, which needs the cache
				// service. The list is redrawn only when something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if ((playlist.matches(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(index))) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_OPTION_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Without a bound cache service the delete goes by a started-service
						// command carrying the uri.
						if (audioCacheService == null) {
							Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									audioItem.uri);
							startService(startIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores the dialog and status state, reads the autoplay request and then
	 * gets a playlist: loaded or expanded through the manager when the resources allow expansion,
	 * or built directly from the resource arrays otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24844_activity_title);

		// set up the list of episodes
		episodeList = (RecyclerView) findViewById(R.id.recycler);
		episodeList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(layoutManager);

		boolean trackInfoRequested;
		// A track info item saved mid-fetch counts as a request to show track info, so the
		// playlist load below uses a zero max age, as it does when a track info dialog was already
		// showing.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoRequested = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		Intent i = getIntent();
		if (i != null) {
			autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = i.getBooleanExtra("fromNotification", false);
		}

		pendingResume = false;
		// When the manager is already busy, no second load starts; its broadcast will deliver the
		// playlist. On a fresh start the expandable flag is worked out again, and the refresh
		// animation runs if an expansion is in progress.
		boolean isSavingLoadingOrExpanding = Podcast24844_PlaylistManager.isLoadingOrExpanding(this);
		if (!isSavingLoadingOrExpanding) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Podcast24844_track_types, R.array.Podcast24844_track_files);
			// Expandable playlists also show the refresh action.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable playlists are built in place from the four resource arrays with
				// repeat off and then shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24844/podcast_playlist_407387_214224_24844";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24844_track_files,
					R.array.Podcast24844_track_titles,
					R.array.Podcast24844_track_descriptions, R.array.Podcast24844_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844_Episode";
				playlist = resourceExpander.build();
				refreshEpisodeList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Podcast24844_track_types, R.array.Podcast24844_track_files);
			}
			if (Podcast24844_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, ll);

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Creates the track info dialog around an inflated view kept in trackInfoView, and the
	 * indeterminate progress dialog shown during the fetch. Closing the info dialog either way
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialogInterface, int i) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, but only
				// when a task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
	 * Shows share as a permanent action when enabled and keeps the refresh item only for
	 * expandable playlists, starting its animation if a refresh was requested before the menu
	 * existed.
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
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefreshAnimation();
		} else {
			// Without the refresh action the item reference is cleared, so startRefreshAnimation
			// defers instead of expanding a removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stops any metadata fetch so its callback cannot show a dialog on a destroyed screen, and
	 * drops the service reference.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Jumps to the episode screen only when the service is playing this playlist and
				// it has a current index; in every other case a toast says there is no current
				// track.
				if ((playlist != null) && (audioService != null)) {
					boolean thisPlaying = playlist.matches(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (thisPlaying && (index != -1)) {
						Intent intent = new Intent(this, Podcast24844_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast24844_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.refresh:
				// Saves the scroll position before the list is rebuilt, so the refreshed list can
				// return to the same row.
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24844");
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.share: {
				String message = "";
				// Prefers the service's now-playing text and current uri while the service is
				// active, ignoring the no_track text; otherwise it builds text from the playlist's
				// current item, and falls back to the app name when both give nothing.
				if (audioService != null && audioService.isActive()) {
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0)
							&& (!text.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppUtils.getAppName(this, selectedIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}
			// Shuffle menu entries are not handled here and fall through to the superclass.
			case R.id.shuffle_mode_off: {
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				result = false;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				result = false;
				break;
		}

		// Unhandled items, and repeat items when there is no playlist, are offered to the
		// superclass.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For track info it copies the stored fields into
	 * the views and hides the heading, divider and text of each empty section; for the progress
	 * dialog it starts the right metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv;
				View heading;
				View line;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String text = (trackTitle != null) && (trackTitle.length() > 0)
							? trackTitle : getString(R.string.track_has_no_title);
					tv.setText(text);
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the new text has been laid out.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// A live stream is fetched only when its uri is not the last failed one; a repeat
				// of the last failure shows the dialog with empty info at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewFailure(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								showTrackInfoDialog(audioItem, trackInfo);
							}
						};
						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(audioItem.uri);
						return;
					}
					showTrackInfoDialog(audioItem, TrackInfo2.empty());
					return;
				}
				this.trackInfoItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 trackInfo) {
						showTrackInfoDialog(audioItem, trackInfo);
					}
				};
				// Assets are read through a file descriptor opened from the asset path, prefixed
				// with the playlist folder when the folder is set. For folder "audio" and uri
				// "ep1.mp3" the path is "audio/ep1.mp3".
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String path = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = (folder != null) && !"".equals(folder)
								? folder + "/" + path : path;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfoDialog(audioItem, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				// Every other item is fetched from its remote uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(audioItem.uri);
				return;
			}
			// No item to fetch, as after a restore without one, so the progress dialog is removed
			// in a posted runnable.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * The "go to current track" item is visible only while the service plays this playlist and it
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				boolean thisPlaying = playlist.matches(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (thisPlaying && (index != -1)) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the waiting sound request when storage permission was granted. A denied or empty
	 * result skips it, and the pending values are always cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] results) {
		switch (requestCode) {
			case REQUEST_RINGTONE_SETTINGS:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SETTINGS:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SETTINGS:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, resets the ad loader and picks up where the manager left off:
	 * re-expand if the last status was EXPANDED, or reload with a one-day max age if it was SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24844_PlaylistManager.readStatus(this);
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
		// Marks a configuration change before the retained object is handed back; onPause sets it
		// false again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info state, including a fetch still in progress and the info dialog's live
	 * scroll offset, together with the refresh flags and the status text, for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the play mode preference again each time the screen becomes visible.
		playbackSource = PodcastPreferences.getPlayMode(this);

		// Binds the audio service with a START command and player type 2 unless a bind is already
		// done or pending.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheConnected && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises its priority while this screen is bound.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (audioCacheConnected && (audioCacheService != null)) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24844_cache.dat");
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so each is registered once per start.
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
						audioCacheFilter);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter =
					new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter =
					new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services and unregisters all receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistIsExpandable && !Podcast24844_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter drops its cache reference before the service is unbound and the field is set
		// to null.
		PlaylistAdapter adapter = ((PlaylistAdapter) episodeList.getAdapter());
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		// Asks the cache service to save its state while this screen still holds the reference.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioCacheConnected) {
			unbindService(audioCacheServiceConnection);
			audioCacheConnected = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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

		// View references are dropped because the views are looked up again lazily after the next
		// start.
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(actionName)) {
			}
		}
	}

	/**
	 * Handles playlist manager results: a loaded or expanded playlist replaces this screen's
	 * playlist, a failed load triggers an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				// Worked out before the playlist field is replaced, so it says whether the service
				// held no playlist or the previous one. If so, the new playlist is handed to the
				// service afterwards.
				boolean podcastActive = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast24844_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Loaded playlists always get repeat OFF and the shuffle mode from
					// getPlaybackOrder, whatever was stored with them.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshEpisodeList();
					// The loaded playlist is written back to the file at once.
					savePlaylist();
					if (podcastActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				// With nothing loadable, the playlist is built from the resource arrays instead.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
				boolean podcastActive = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast24844_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshEpisodeList();
					// No save here, because expandPlaylist already asked the manager to save after
					// expanding.
					if (podcastActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.ERROR".equals(actionName)) {
				String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status string must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException on any other name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Reacts to cache service broadcasts by redrawing rows, resyncing statuses, or showing toasts
	 * for deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(actionName)) {
				RecyclerView.Adapter adapter = Podcast24844.this.episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(actionName)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionName)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(actionName)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A toast appears only when the deleted uri belongs to this playlist.
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (playlist != null) {
						int found = playlist.indexOfUri(fromUri);
						if (found != -1) {
							Toast.makeText(Podcast24844.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(actionName)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two cache files this screen uses trigger a fresh sync and a redraw.
				if ((filename != null) && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast24844_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					RecyclerView.Adapter adapter = Podcast24844.this.episodeList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(actionName)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(actionName)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Error text from the cache service is shown only when non-empty.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast24844.this,
						errorMessage,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts only while the service plays this playlist; broadcasts
	 * for any other playlist are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();

			if (!Podcast24844.this.isPlaylistActive()) {
				return;
			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(actionName)) {
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
						0);
				RecyclerView.Adapter adapter = Podcast24844.this.episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(actionName)) {
				if (progressBar != null) {
					// A missing position extra counts as 0, and the label uses the same formatter
					// as the polling runnable.
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						String text = TimeFormatter.format(position);
						timeCurrentView.setText(text);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(actionName)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(actionName)) {
				String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Player errors replace the status text in the title area.
				if (errorText != null) {
					showStatusText(errorText);
				}
			}
		}
	}

	// brings the cache state of each playlist item in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		/**
		 * Reads the playlist and service fields from a background thread, taking a local copy of
		 * the cache service reference. Files are checked in both branches; only with the audio
		 * service bound are play states also reconciled with the player.
		 */
		@Override
		protected final Boolean doInBackground(Void... voids) {
			AudioCacheService audioCacheService = Podcast24844.this.audioCacheService;
			boolean modified = false;
			if ((playlist != null) && (audioCacheService != null)) {
				boolean keepFiles = StorageUtils.isExternalStorageAvailable();
				boolean autoCache = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// When this playlist is not the one playing, no item is treated as the active
					// one.
					boolean playlistActive = playlist.matches(audioService.getPlaylist());
					AudioItem activeItem = (playlistActive)
							? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Checks for cancellation before each item, so onStop's cancel stops the loop
					// between items.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean activated = audioItem.isSameAs(activeItem);
							if (audioCacheService.isCached(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								// An available item whose file is missing, or whose storage is
								// unavailable, is marked unavailable. A DOWNLOADED item not marked
								// available becomes available if its file exists, or drops to NONE
								// if it does not.
								if (item.available) {
									boolean retain = keepFiles && isCachedFileOnDisk(item.fileName);
									if (!retain) {
										audioCacheService.setAvailable(uri, false);
										modified = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean retain = keepFiles && isCachedFileOnDisk(item.fileName);
									if (retain) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}
									modified = true;
								}
								CacheItem.CacheStatus status = item.status;
								// Queued items start downloading only when downloads are allowed
								// and the episode is remote and not a live stream.
								if (autoCache && status == CacheItem.CacheStatus.QUEUED) {
									if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
										audioCacheService.startDownload(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING)
										|| (status == CacheItem.CacheStatus.STREAMING)) {
									if ((!playlistActive) || (!activated)) {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.STOPPED);
										modified = true;
									}
								}
							}
							// The active item takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (playlistActive && activated) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.PLAYING);
									}
									modified = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri,
											CacheItem.CacheStatus.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the on-disk checks run, and play statuses are
					// left as they are.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.isCached(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								if (item.available) {
									boolean retain = keepFiles && isCachedFileOnDisk(item.fileName);
									if (!retain) {
										audioCacheService.setAvailable(uri, false);
										modified = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean retain = keepFiles && isCachedFileOnDisk(item.fileName);
									if (retain) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean modified) {
			// Redraws only when a status actually changed and the task was not cancelled.
			if ((!isCancelled()) && modified && episodeList != null) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
