/*
 * Shows one podcast's episode list and connects it to a background audio player service and a
 * download cache service. Both services are bound in onStart through two ServiceConnections and
 * released in onStop, and four local broadcast receivers are registered and unregistered in the
 * same pair of callbacks. The playlist is built synchronously from resource arrays when it cannot
 * be expanded. Otherwise a playlist manager service loads or expands it, and the result comes back
 * as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, which replaces the playlist field and
 * rebuilds the adapter. Context menu entries, the toolbar buttons and the options menu turn into
 * intents sent to those services, and a worker task reconciles each episode's cache status with
 * the files on storage and the player's state.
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

/**
 * The activity is its own click, context menu and adapter listener, which is why setupAdapter
 * passes this three times to the PlaylistAdapter constructor. Almost every field may be null
 * between onStop and the next service connection, so each method checks audioService, audioCache,
 * playlist and the adapter before using them.
 */
public class Podcast24703 extends AndromoActivity implements
		View.OnClickListener,
		EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Static, so every instance of this screen shares it; onCreateItemContextMenu offers the two
	 * download entries only while it is true.
	 */
	private static boolean downloadsAllowed = true;
	/**
	 * Shared gate that shouldShowAds asks, with the key "none", whether ads may be shown.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Last text passed to showStatus; it is saved in the instance state and shown again in
	 * onCreate, so an error message from the player survives rotation.
	 */
	private String statusText;

	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy; code that runs
	 * before the first connection sees null and skips playback work.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and set back to null in onStop, so a null value means the receiver is
	 * not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * audioCacheStarted is set before the bind call and audioCacheBound only when the connection
	 * arrives; checking both in onStart keeps a second onStart from binding again while the first
	 * bind is still pending.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Only the most recent task is kept; onStop cancels it, so its loop ends at the next item
	 * check.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for dialog 2 and read later by onPrepareDialog and
	 * onSaveInstanceState to fill the rows and read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, captured in onSaveInstanceState and applied again in
	 * onPrepareDialog after a recreation; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog 3 is fetching. It is saved as a Parcelable so that,
	 * after recreation, onPrepareDialog can start the fetch again, and in onCreate a non-null
	 * value forces a playlist load with a maximum age of 0.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a track URI by isNewErrorHtml and carried across recreation in the instance
	 * state bundle; volatile because track info tasks may read it off the main thread.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand; it
	 * decides between a manager load and an in-place build in onCreate, and whether onStop saves
	 * and onRestart reloads.
	 */
	private boolean playlistExpandable;

	// Play the first track once the player service is connected.
	private boolean autoPlayPending;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item from the options menu; null until onCreateOptionsMenu runs, or when the
	 * menu has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner should be running but could not yet be shown because the
	 * menu item did not exist; onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh entry; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; cleared by its OK button or cancel, and saved so a recreated
	 * activity shows the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist the list shows. It is replaced as a whole by the service's copy on connection, or
	 * by the manager's copy on load or expand broadcasts, so other code must not keep an older
	 * reference.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot audioCacheSnapshot;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Last list position reported to onPositionChanged; a value of -1 is ignored, so it keeps the
	 * last real position.
	 */
	private int lastSelectedIndex;
	/**
	 * Resource id handed to AppUtils.getAppName for the fallback share text used when no track
	 * description is available.
	 */
	int fallbackTitleId = -1;
	/**
	 * The pair records a sound request that is waiting on a permission: the group is 1, 2 or 3 for
	 * ringtone, notification or alarm, and the id is the playlist index. -1 in both means nothing
	 * is pending.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionId = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode streamType = PlayMode.STREAM;

	/**
	 * One Toast reused by setRepeatMode, so repeated repeat-mode messages replace the text of the
	 * same toast instead of queueing new ones.
	 */
	private Toast toast = null;

	private int lastSeekPosition = -536870913;
	private int lastProgress = -536870913;

	/**
	 * playerStarting marks a bind that is in flight so onStart and playTrack do not bind a second
	 * time; onStop resets both flags after unbinding.
	 */
	private boolean playerBound = false;
	private boolean playerStarting = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareItemEnabled = true;
	private boolean shareEnabled = true;
	private boolean currentTimeHidden = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; track info
	 * callbacks use it to touch dialogs from there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
	 * the service connection or setupAdapter first has both a playlist and a service plays it and
	 * resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Adopts the service's playlist when it is the same one this screen shows, so the current
	 * index and state come from the service; otherwise it gives the service this playlist only
	 * when the service holds none or an empty one. A service playing a different, non-empty
	 * playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist means nothing is loaded there, so ours is
				// installed; a non-empty one is replaced only by the adapter swap below when it is
				// the same playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Taking the service's object, rather than copying fields, keeps the list
						// and the player pointing at one shared instance, so index changes made by
						// the player show up in the list.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Runs once the player is known, so the sync task can mark the playing item as
				// PLAYING, STREAMING or PAUSED.
				startCacheSync();

				// An explicit track index from the intent wins over autoPlayPending; either way
				// both are cleared so the track starts only once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so goto_current_track is shown or hidden against the newly
			// bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			playerBound = false;
		}
	};

	/**
	 * Gives the bound cache to the adapter, makes it load this screen's cache files, and starts a
	 * sync; on disconnect the adapter loses the cache so rows stop querying a dead service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			// The shared cache file is selected first and this podcast's own file is merged into
			// it; onStart repeats the same pair when already bound, and the LOADED broadcast
			// handler reacts to exactly these two names.
			audioCache.selectCache("audio_cache.dat");
			audioCache.loadAndMerge("Podcast24703_cache.dat");
			// If the cache connects after the player and the player holds this playlist, the
			// player is marked active again.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter is handed the cache so each row can show download and progress state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCache);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			// The snapshot belonged to the service that is gone, so it is dropped with the
			// binding.
			audioCacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setCache(null);
		}
	};

	// Toggles the visibility of the current time text.
	private BlinkTimer currentTimeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// INVISIBLE, not GONE, keeps the view's space so the layout does not shift on each
			// blink; the flag flips only when the view exists.
			if (currentTimeView != null) {
				if (currentTimeHidden)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has no position; the bar is still set to
					// it while the text shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reschedules itself only while playing, so a pause or stop ends
					// the loop and something else must post it again to restart updates.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Clearing progressRunning here also keeps a later onCreateOptionsMenu from restarting the
	 * spinner.
	 */
	private void stopRefreshProgress() {
		// Hide spinning progress icon.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}

	/**
	 * The playlist does not travel in the intent; it is handed over through the manager's static
	 * setCurrentPlaylist just before the SAVE service start, along with the file name to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.action.SAVE", null, this,
				Podcast24703_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24703_playlist.json");
		Podcast24703_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent; the request id lets the caller keep
	 * separate PendingIntents for different tracks, and the download-and-play menu action passes a
	 * fresh id from RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String initialTitle, int requestId) {
		return PendingIntent.getService(context, requestId,
				createPlayIntent(context, playlist, trackIndex, initialTitle), 0);
	}

	/**
	 * Builds a PLAY intent for the audio service carrying the track index, player type 2, the
	 * playlist id when there is a playlist, the manager's action prefix and an optional title. It
	 * also carries a PendingIntent that loads the saved playlist file, so a service started from
	 * this intent alone can obtain the playlist.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String initialTitle) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24703_PlaylistManager.getActionPrefix());

		// An empty or null title is left out instead of sent as an empty extra.
		if (initialTitle != null && !initialTitle.isEmpty())
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", initialTitle);

		// Set up an action to load the playlist into the audio service in case
		// it needs it on startup.
		Intent loadIntent = Podcast24703_PlaylistManager
				.createLoadIntent(context, "Podcast24703_playlist.json");
		// The nested load PendingIntent gets its own fresh request code from RequestCodes.next().
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds the "listening to" share text. With title "Ep", artist "A", album "B" and a parsable
	 * date it gives "Ep (A, B, <short date>) <uri>"; with only an album, "Ep (B) <uri>"; with only
	 * a date, "Ep (<short date>) <uri>"; with no title it uses the URI alone, and with neither an
	 * empty string goes into the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised part is added only when at least one of artist, album or year
				// is present, so a bare title gets no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					String artistAlbumYear = itemTitle + " (";
					if (hasArtist) {
						artistAlbumYear += artist;
						if (hasAlbum)
							artistAlbumYear += ", " + album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							artistAlbumYear += ", "
									+ DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							Date date = DateParser.parse(year);
							artistAlbumYear += DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else {
						artistAlbumYear += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							artistAlbumYear += ", "
									+ DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					itemTitle = artistAlbumYear + ")";
				}

				// itemTitle cannot be empty at this point because the branch requires a non-empty
				// title, so the first choice applies and a space separates the title from the URI.
				title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds as the
	 * MAX_AGE extra; onCreate passes 0 when a track info dialog is being restored and
	 * DAY_IN_MILLIS otherwise, and onRestart passes DAY_IN_MILLIS.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.action.LOAD", null, this,
				Podcast24703_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24703_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The same listener receives both buttons and tells them apart through the which argument; the
	 * cancel listener covers back-press or outside-touch dismissal, which fires neither button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the track info dialog for the given item once its info is known.
	 */
	private void showTrackInfo(final AudioItem clicked, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog, not dismiss, drops the progress dialog so the next
					// showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch.
					removeDialog(3);
					fillTrackInfo(clicked, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(clicked.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, when present, then stores the
	 * mode's enum name under REPEAT_MODE in a private preference file; commit writes
	 * synchronously. Options menu callers pass a null message, so only the repeat toolbar button
	 * shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		// Save state for future runs.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		// The editor and preferences null checks make a missing file skip the save silently rather
		// than throw.
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display message.
		if (message != null && message.length() > 0) {
			// The toast is created lazily with empty text and then reused; setText replaces the
			// message of a toast that may still be on screen.
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sets the fields that onPrepareDialog renders. With real info the title gains the song title
	 * after a blank line and the stream block lists online status, current and unique listeners,
	 * peak, maximum and bitrate; otherwise the block is empty. Artist, album and year are always
	 * cleared here, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// The comparison with TrackInfo2.empty() is by reference, so only the exact object empty()
		// returns counts as no info.
		if (info != null && info != TrackInfo2.empty()) {
			final String NEW_LINE = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
					+ NEW_LINE + NEW_LINE + info.getSongTitle()
					: item.title;
			shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ NEW_LINE
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)
					+ NEW_LINE
					+ getString(R.string.metadata_peak_listeners,
							info.peakListeners)
					+ NEW_LINE
					+ getString(R.string.metadata_max_listeners,
							info.maxListeners)
					+ NEW_LINE
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns false for null and for the same text as lastBad7Html, true otherwise;
	 * onPrepareDialog uses it to decide whether to query a live stream at all.
	 */
	private boolean isNewErrorHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Checks that a cached file really exists on storage, using the cache service to turn the file
	 * name into a full path; an unbound cache or an empty name counts as absent. The sync task
	 * calls it from its worker thread.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService cache = audioCache;
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getFilePath(fileName)).exists();
	}

	/**
	 * Used for both the seek bar updater and the POSITION_CHANGED broadcast, so both show times in
	 * one format.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Records the request, then makes sure external storage write permission is granted before
	 * setting a sound. Without it the system dialog is raised, after a rationale dialog when the
	 * system asks for one, and the answer comes back in onRequestPermissionsResult with the group
	 * as its request code. With it the group maps straight to a type: group 2 and index 5 give
	 * applySoundAs(5, TYPE_NOTIFICATION).
	 */
	private void checkPermissionAndApply(int requestCode, int callerId) {
		pendingPermissionGroup = requestCode;
		pendingPermissionId = callerId;

		// The pending values are kept while permission is requested, because
		// onRequestPermissionsResult reads the index from pendingPermissionId.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// Only the positive button goes on to the system request; the
								// negative button and unknown values drop the pending request.
								case DialogInterface.BUTTON_POSITIVE:
									// Don't reset to -1 here so we can pick up
									// request.
									ActivityCompat
											.requestPermissions(
													Podcast24703.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													pendingPermissionGroup);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionGroup = -1;
									pendingPermissionId = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionId = -1;
							}
						});
			} else {
				// Don't reset to -1 here so we can pick up request.
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						pendingPermissionGroup);
			}
		} else {
			// Unknown groups apply nothing but still clear the pending request below.
			switch (requestCode) {
			case 1:
				applySoundAs(callerId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				applySoundAs(callerId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				applySoundAs(callerId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionId = -1;
		}
	}

	/**
	 * Shows text in the track title view, finding the view lazily; playTrack and onStop clear the
	 * cached view so the next call looks it up again in the current layout.
	 */
	private void showStatus(String status) {
		statusText = status;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(status);
	}

	// Syncs the current track and state of the service's playlist into the
	// given playlist and hands it to the service.
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// Without a bound service or a loaded playlist there is nothing to reconcile.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist already matches the one this screen held, its index is
				// trusted and only the state is copied; if it is a different playlist altogether,
				// the method returns without handing anything to the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					// The service's index is checked against the loaded list because a reloaded
					// feed can shift items: if the service plays index 3 but a new episode was
					// added at the top, the same item is found by identity or URI at 4, and a URI
					// that is gone leaves the index unchanged.
					int nowPlaying = servicePlaylist.getCurrentIndex();
					if (nowPlaying == -1
							|| !AudioItem.areSame(loadedPlaylist.getItem(nowPlaying),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							nowPlaying = loadedPlaylist.indexOf(current);
							if (nowPlaying == -1)
								nowPlaying = loadedPlaylist.indexOfUri(current.uri);
						} else {
							nowPlaying = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(nowPlaying))
						loadedPlaylist.setCurrentIndex(nowPlaying);
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Records the pending request and, after confirmation, opens the system screen that lets the
	 * user allow this package to change system settings. That screen returns to onActivityResult
	 * with request code 50, which resumes with checkPermissionAndApply if the user granted it.
	 */
	private void requestWriteSettings(int requestCode, int callerId) {
		pendingPermissionGroup = requestCode;
		pendingPermissionId = callerId;
		// Android M requires permission to set ringtone.
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The package URI scopes the settings screen to this app so the user
							// sees only its toggle.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionGroup = -1;
							pendingPermissionId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionId = -1;
					}
				});
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that pos is a
	 * valid index and that the item is not a live stream, and for ringtones that the device has
	 * telephony. Only then does it start SetRingtoneService with the item, the playlist folder and
	 * the sound type; each failed check shows its own toast.
	 */
	private void applySoundAs(final int pos, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem clicked = playlist.isValidIndex(pos) ? playlist
						.getItem(pos) : null;
				if (clicked != null) {
					// Live streams have no finished file that could be used as a sound, so they
					// are turned away with the type's name in the message.
					if (clicked.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work happens in the service; its outcome comes back as RINGTONE_SET
						// or ERROR local broadcasts, for which onStart registers a receiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", clicked);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Moves the playlist to pos and asks the audio service to play it, resuming at the position
	 * the cache stored for that URI when one exists. The item is taken from the adapter, so
	 * nothing plays until setupAdapter has installed one. If the player is not bound yet, it is
	 * bound with the same intent and the connection callback completes the setup.
	 */
	private void playTrack(int pos) {
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		AudioItem clicked = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			clicked = (AudioItem) adapter.getItem(pos);

		if (clicked != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", pos);
			// getProgress returning a negative value means no saved position, so no SEEK_TO extra
			// is sent and playback starts from the beginning.
			if (audioCache != null) {
				int seekPos = audioCache.getProgress(clicked.uri);
				if (seekPos >= 0)
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			}
			startService(intent);
			// Clearing the cached view makes showStatus look it up again after the player changes.
			titleView = null;

			// playerStarting is set before bindService so onStart does not start a second bind
			// while this one is pending.
			if (!playerBound) {
				playerStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used by applySoundAs have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(type));
		}
		return getString(nameId);
	}

	/**
	 * Looks the view up lazily and silently skips when the layout has no time view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Each call starts a new task and overwrites the reference, so only the newest is cancelled in
	 * onStop; an older one still running finishes on its own.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	/**
	 * Starts a full rebuild of the playlist by the manager from the resource arrays of files,
	 * titles, descriptions and track types. A skeleton playlist with the path, source, modes and
	 * item class is set as the manager's current playlist first, and SAVE_AFTER_EXPANDING asks the
	 * manager to write the result. The spinner runs until a PLAYLIST_EXPANDED or ERROR broadcast
	 * stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24703_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24703/podcast_playlist_407387_214224_24703";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703_Episode";
		Podcast24703_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24703_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24703_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24703_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24703_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24703_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Installs the playlist into the list, creating the adapter the first time and updating it
	 * afterwards, then scrolls to the saved position. It then runs any pending autoplay, but only
	 * when the player is stopped, or paused on another playlist, so a track of this playlist that
	 * is paused is not restarted.
	 */
	private void setupAdapter() {
		if (recyclerView == null)
			return;

		// Before the cache service is bound audioCache is null, so the adapter may be built
		// without a cache and receive it later from the connection.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, audioCache, R.layout.podcast_list_row_podcast24703));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
				if (audioCache != null)
					audioAdapter.setCache(audioCache);
			}
		}

		restoreListPosition();

		// The autoplay request is consumed here only when both a playlist and a service exist;
		// otherwise it waits for the player connection.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Example: the service is paused on this same playlist, so the condition is false,
				// the paused track stays as it is, and the request index is still cleared.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylist))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean currentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylist))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Restores the first visible row saved by saveListState, defaulting to row 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row in this activity's own preferences, together with the
	 * playlist's playback state and current track. findFirstCompletelyVisibleItemPosition returns
	 * -1 when no row is fully visible, which is stored as 0.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// playbackState.name() assumes the playlist always carries a state value.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; receivers
	 * and the prev and next buttons use it to decide whether to act on the service or only
	 * locally.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no grant was needed to write system settings, so older versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A device without a phone radio reports PHONE_TYPE_NONE and cannot have a ringtone set; a
	 * missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the refresh item does not exist yet, progressRunning stays true so onCreateOptionsMenu
	 * can start the spinner later; the flag is also saved across recreation.
	 */
	private void startRefreshProgress() {
		// Show spinning progress icon.
		boolean refreshAnimationStarted = refreshMenuItem != null;
		if (refreshAnimationStarted)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

		progressRunning = !refreshAnimationStarted;
	}

	/**
	 * Opens the episode screen for the tapped row; the playlist reaches it through the manager's
	 * static current playlist, and the launch runs after an interstitial ad through
	 * IntentLauncher.
	 */
	@Override
	public final void onItemClick(int pos) {
		if (pos < 0)
			return;

		// CLEAR_TOP reuses an episode screen already in the back stack instead of stacking another
		// copy.
		Intent intent = new Intent(this, Podcast24703_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", pos);
		Podcast24703_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * The header count is ignored; the position is stored as given.
	 */
	@Override
	protected final void onPositionChanged(int pos, int headerCount) {
		if (pos != -1)
			lastSelectedIndex = pos;
	}

	/**
	 * Builds the long-press menu. The group id encodes the action and the item id is the playlist
	 * index, which onContextItemSelected reads back. Remote items without a local copy get
	 * download, stream and transport entries; local or cached items get play, pause, stop, rewind
	 * and delete.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);

			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Without a bound cache no playback or download entries are offered, only share.
			if (audioCache != null) {
				boolean nowPlaying;
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !audioCache.hasLocalFile(item.uri)) {
					if (downloadsAllowed) {
						if (canDownload(item)) {
							// Download-and-play is hidden while the item is streaming, since it is
							// already being played from the network.
							if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(11, pos, 0,
										R.string.audio_context_menu_download_and_play);
							menu.add(12, pos, 0,
									R.string.audio_context_menu_download);
						}
					}

					if (isDownloading(item))
						menu.add(13, pos, 0,
								R.string.audio_context_menu_cancel_download);
					if (canStream(item))
						menu.add(14, pos, 0, R.string.audio_context_menu_stream);
					// Pause and stop apply only when the service is on this playlist and this row
					// is its current track.
					nowPlaying = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos);
					if (nowPlaying && audioService.isPlaying())
						menu.add(16, pos, 0, R.string.audio_context_menu_pause);
					if (nowPlaying
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, pos, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, pos, 0,
									R.string.audio_context_menu_rewind);
					} else if (audioCache.getProgress(item.uri) > 0) {
						// A non-playing item with a saved position above 0 can still be rewound,
						// which only clears that saved position.
						menu.add(18, pos, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					nowPlaying = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos);
					// This branch reads the playlist's stored playbackState rather than asking the
					// service.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!nowPlaying || state != AudioService.PlaybackState.Playing)
						menu.add(15, pos, 0, R.string.audio_context_menu_play);
					if (nowPlaying) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing)
							menu.add(16, pos, 0,
									R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, pos, 0,
									R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, pos, 0,
									R.string.audio_context_menu_rewind);
					} else if (audioCache.getProgress(item.uri) > 0) {
						menu.add(18, pos, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items whose file the cache holds locally.
					if (item != null && audioCache.hasLocalFile(item.uri))
						menu.add(19, pos, 0,
								R.string.audio_context_menu_delete);
				}
			}

			// Can share remote and local files.
			if (shareItemEnabled)
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A download can start unless the item is already queued, downloading, downloaded or playing;
	 * with no bound cache the answer is false.
	 */
	private boolean canDownload(AudioItem item) {
		if (audioCache == null)
			return false;
		CacheItem.CacheStatus status = audioCache.getStatus(item.uri);
		return status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Streaming is offered unless the item is already streaming, downloading, downloaded or
	 * playing.
	 */
	private boolean canStream(AudioItem item) {
		if (audioCache == null)
			return false;
		CacheItem.CacheStatus status = audioCache.getStatus(item.uri);
		return status != CacheItem.CacheStatus.STREAMING
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * False without a bound cache, so the cancel entry needs a live cache connection.
	 */
	private boolean isDownloading(AudioItem item) {
		return audioCache != null
				&& audioCache.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	/**
	 * The list of activity classes comes from a string array resource.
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
		return getString(R.string.Podcast24703_activity_title);
	}

	/**
	 * Delegates to the shared gate with the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Adds a banner to contentAdLayout after the base class's ad setup; onCreate loads the same
	 * banner directly.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();

		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 is the return from the system write settings screen opened by
	 * requestWriteSettings. If the grant is now present, the recorded sound request continues to
	 * the storage permission step; if not, it is dropped. Other codes go straight to the
	 * superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending values must still be set, since a cancel in between resets them to
				// -1.
				if (pendingPermissionGroup != -1 && pendingPermissionId != -1) {
					checkPermissionAndApply(pendingPermissionGroup, pendingPermissionId);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the toolbar buttons; play, pause and stop always go through intents to the service,
	 * while prev and next act on the service only when it holds this playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		switch (v.getId()) {
		case R.id.play: {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);

				// Log play for analytics.
				Analytics.logEvent("Podcast", "Play", "Podcast24703");
			}
			break;
		}
		case R.id.pause: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case R.id.prev: {
			// When another playlist owns the player, prev and next only move this playlist's
			// current index and redraw the rows without starting playback.
			if (isCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.next: {
			if (isCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.indicator_shuffle: {
			break;
		}
		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
		// step.
		case R.id.indicator_repeat: {
			// With no playlist the cycle starts from OFF, so the first tap sets ONE_TRACK on the
			// service only.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
		}
	}

	/**
	 * The item id is the playlist index set in onCreateItemContextMenu, and the group id picks the
	 * action. Handled groups return true even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Check if menu has been removed by rotation etc.
		final int callerId = item.getItemId();
		// An id of -1 means the menu has no index attached, so the event is left to the
		// superclass.
		if (callerId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		// Group 6 records the item and opens the progress dialog 3; onPrepareDialog then starts
		// the matching info task.
		case 6: {
			if (playlist != null) {
				AudioItem clicked = playlist.getItem(callerId);
				if (clicked != null) {
					gettingTrackInfo = clicked;
					showDialog(3);
				}
			}
			break;
		}
		// Setting a sound needs two grants in turn: write settings first through
		// requestWriteSettings, then storage through checkPermissionAndApply.
		case 1: {
			if (ringtoneAllowed) {
				if (canWriteSettings())
					checkPermissionAndApply(1, callerId);
				else
					requestWriteSettings(1, callerId);
			}
			break;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings())
					checkPermissionAndApply(2, callerId);
				else
					requestWriteSettings(2, callerId);
			}
			break;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings())
					checkPermissionAndApply(3, callerId);
				else
					requestWriteSettings(3, callerId);
			}
			break;
		}
		// Shares a text description of the long-pressed item with an ACTION_SEND chooser of plain
		// text.
		case 4: {
			if (shareItemEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(callerId);
					if (trackItem != null) {
						// describeTrack wraps its result in the listening_to format, so the empty
						// check applies only if that formatted text itself comes out empty.
						String trackInfo = describeTrack(trackItem);
						if (trackInfo.length() == 0)
							trackInfo = getString(
									R.string.listening_to,
									AppUtils.getAppName(this,
											fallbackTitleId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
			}
			break;
		}
		// Download-and-play: a PendingIntent that plays this index is built first and handed to
		// the cache, so playback starts once the download finishes. With the cache bound it is
		// called directly; otherwise a DOWNLOAD intent with the AUTOPLAY extras starts the cache
		// service.
		case 11: {
			if (playlist != null) {
				AudioItem clicked = playlist.getItem(callerId);
				if (clicked != null && clicked.isRemote()
						&& !clicked.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent from matching one made for
					// another track.
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = createPlayPendingIntent(this, playlist, callerId, clicked.title, requestCode);
					if (playIntent != null) {
						if (audioCache != null) {
							audioCache.startDownloadWithAutoplay(clicked.uri, false,
									true, playIntent);
						} else {
							Intent intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", clicked.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// Log play for analytics.
						Analytics.logEvent("Podcast", "Play", "Podcast24703");
					} else
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		// Download only, with AUTOPLAY false when the request goes through an intent; live streams
		// and non-remote items are ignored.
		case 12: {
			if (playlist != null) {
				AudioItem clicked = playlist.getItem(callerId);
				if (clicked != null && clicked.isRemote()
						&& !clicked.type.isLiveStream()) {
					if (audioCache == null) {
						Intent intent = new Intent(
								"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", clicked.uri);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCache.startDownload(clicked.uri, false);
					}
				}
			}
			break;
		}
		// Cancelling needs a bound cache; without one the action does nothing.
		case 13: {
			if (playlist != null && audioCache != null) {
				AudioItem clicked = playlist.getItem(callerId);
				if (clicked != null)
					audioCache.cancelDownload(clicked.uri);
			}
			break;
		}
		// Stream and play both go through playTrack, which resumes from any saved cache position.
		case 14:
		case 15: {
			playTrack(callerId);
			// Log play for analytics.
			Analytics.logEvent("Podcast", "Play", "Podcast24703");
			break;
		}
		// Pause and stop act only when the service is on this playlist and this row is its current
		// track, so an old menu for another row does nothing.
		case 16: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(callerId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;
		}
		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(callerId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;
		}
		// Rewind: on the track being played it seeks the service to 0 and clears the saved
		// position; on any other track it only clears the saved position in the cache. The list is
		// redrawn when either happened.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(callerId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCache != null)
						audioCache.setProgress(playlist.getUri(callerId), 0);
					refresh = true;
				} else if (audioCache != null) {
					audioCache.setProgress(playlist.getUri(callerId), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Delete goes to the bound cache, or through a DELETE intent to the cache service when not
		// bound; the DELETED broadcast then shows a toast.
		case 19: {
			if (playlist != null) {
				AudioItem clicked = playlist.getItem(callerId);
				if (clicked != null) {
					if (audioCache == null) {
						Intent intent = new Intent(
								"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", clicked.uri);
						startService(intent);
					} else {
						audioCache.deleteItem(clicked.uri);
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

	/**
	 * Restores dialog and refresh state from the bundle, reads the autoplay index from the intent,
	 * and then obtains the playlist. If the manager is idle, an expandable playlist is requested
	 * from it and a fixed one is built from resources and shown at once. If the manager is busy,
	 * the result arrives later through the playlist receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean needLoadPlaylist = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24703_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The bundle keys match those written in onSaveInstanceState; missing strings come back
		// null and missing booleans false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending info fetch needs the items, so the load below is forced with a maximum age
			// of 0.
			needLoadPlaylist = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatus(statusText);
			progressRunning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent lastIntent = getIntent();
		if (lastIntent != null) {
			autoPlayTrackIndex = lastIntent.getIntExtra("AutoPlayTrack", -1);
			lastIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Determine if playlist is expandable or not.
		if (!Podcast24703_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist counts as expandable based on the track types and files resource
			// arrays; only expandable playlists go through the manager and get the refresh action.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast24703_track_types, R.array.Podcast24703_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: rotating while dialog 2 is open restores showingTrackInfo as true, so
				// the load uses a maximum age of 0 instead of one day.
				requestPlaylistLoad(showingTrackInfo || needLoadPlaylist ? 0L
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// A fixed playlist is built directly from the four resource arrays with the same
				// path and item class that expandPlaylist uses, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24703/podcast_playlist_407387_214224_24703";
				Playlist.PlaylistExpander resourceExpander = expander
						.fromResources(this,
								R.array.Podcast24703_track_files,
								R.array.Podcast24703_track_titles,
								R.array.Podcast24703_track_descriptions,
								R.array.Podcast24703_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703_Episode";
				playlist = resourceExpander.build();
				setupAdapter();
			}
		} else {
			// With a saved state the restored flags stand; on a fresh start while the manager is
			// busy they are worked out again from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast24703_track_types, R.array.Podcast24703_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is expanding, the spinner is shown now, or deferred through
			// progressRunning until the menu exists.
			if (Podcast24703_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Make sure volumes are controlled with correct stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ad support.
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		// Captures the rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 is the indeterminate progress shown while info
	 * loads; both are filled or started in onPrepareDialog, which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Both the OK button and a cancel clear showingTrackInfo, so the dialog is not shown again
		// after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait stops the running task and removes the dialog so the next
			// request builds and prepares a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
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

	/**
	 * Inflates the menu, pins share to the action bar when sharing is enabled, and keeps refresh
	 * only when needRefreshAction is set. A spinner that was requested before the menu existed is
	 * started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the base class's createOptionsMenu for its own items.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running info task and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items that need a playlist or service fall back to the superclass
	 * when those are missing, and the shuffle items are always left to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Opens the episode screen for the current track only when the service is playing this
		// playlist and it has a current index; otherwise it shows a toast.
		case R.id.goto_current_track: {
			boolean ok = false;
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (samePlaylist && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast24703_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast24703_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					ok = true;
				}
			}
			if (!ok)
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}
		// The list position is saved before the expand so the rebuilt list can scroll back to it.
		case R.id.refresh: {
			saveListState();
			expandPlaylist();
			// Log refresh for analytics.
			Analytics.logEvent("Podcast", "Refresh", "Podcast24703");
			break;
		}
		// The three repeat items set the mode silently, with a null message, and are reported
		// unhandled when there is no playlist.
		case R.id.repeat_mode_all: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null)
				setRepeatMode(mode, null);
			else
				handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			if (playlist != null)
				setRepeatMode(mode, null);
			else
				handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null)
				setRepeatMode(mode, null);
			else
				handled = false;
			break;
		}
		// Share text comes from the active service's now-playing text followed by the item URI.
		// Without an active service it is described from the playlist's current item, and the app
		// name is the last fallback.
		case R.id.share: {
			String trackInfo = "";
			// A now-playing text equal to the no_track string counts as nothing playing, so it is
			// left out.
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					trackInfo = getString(R.string.listening_to, nowPlaying);
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null) {
					if (trackInfo.length() > 0)
						trackInfo += " ";

					trackInfo += playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackInfo = describeTrack(playlist.getCurrentItem());
			}
			if (trackInfo.length() == 0)
				trackInfo = getString(
						R.string.listening_to,
						AppUtils.getAppName(this, fallbackTitleId));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(shareIntent);
			break;
		}
		case R.id.shuffle_mode_off: {
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			handled = false;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		default:
			handled = false;
			break;
		}

		// The superclass is called only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback summary on every pause, so a later onCreate can scroll
	 * back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 shows each section only when its text is non-empty, hiding the heading, divider and
	 * text together. Dialog 3 picks the info task: live streams use the Shoutcast task, assets the
	 * asset task and everything else the remote task. With no item to fetch, dialog 3 is removed
	 * right away.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The rows are filled only while showingTrackInfo is set and the view has been inflated.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// fillTrackInfo clears artist, album and year, so these three sections stay hidden
				// unless those fields were restored from a bundle.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling earlier would have no content height to move within.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Every path below either starts a task whose callback calls showTrackInfo, or removes
			// the dialog, so the progress dialog never stays up with nothing running.
			final AudioItem clicked = gettingTrackInfo;
			if (clicked != null) {
				// A live stream is queried only when isNewErrorHtml returns true for its URI;
				// otherwise the dialog shows empty info at once.
				if (clicked.type.isLiveStream()) {
					if (isNewErrorHtml(clicked.uri)) {
						gettingTrackInfo = clicked;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(clicked, info);
							}
						});
						trackInfoTask = task;
						task.execute(clicked.uri);
						return;
					}
					showTrackInfo(clicked, TrackInfo2.empty());
					return;
				}

				gettingTrackInfo = clicked;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 info) {
						showTrackInfo(clicked, info);
					}
				};
				// Assets are opened as a file descriptor, with the playlist folder put in front of
				// the URI when the folder is non-empty; for example, folder "a" and URI "b.mp3"
				// give "a/b.mp3".
				if (clicked.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String url = clicked.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(getAssets().openFd(path));
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch is dropped and the progress
						// dialog removed through the handler, so no info dialog follows.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
					return;
				}

				// Any non-asset, non-stream item is fetched by its URI with the remote task.
				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(clicked.uri);
				return;
			}

			// Reached when there is no item to fetch, for example after a restore without a
			// pending request; the stale progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Shows goto_current_track only while the service is on this playlist and the playlist has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (samePlaylist && currentIndex != -1)
					enabled = true;
			}
			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound group from checkPermissionAndApply, and the playlist index
	 * comes from pendingPermissionId. A denial or an empty result applies nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				applySoundAs(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				applySoundAs(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				applySoundAs(pendingPermissionId, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared on every result, including denials and codes handled by
		// the superclass.
		pendingPermissionGroup = -1;
		pendingPermissionId = -1;
	}

	/**
	 * Returning to an expandable playlist checks the manager's stored status: EXPANDED starts a
	 * new expand, SAVED reloads the file if it is older than one day, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24703_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
	 * Marks that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back. The info dialog's scroll offset is read live from the
	 * view, because trackInfoScrollY is otherwise only updated when a new track is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing and inflated; otherwise
		// TrackInfoScrollY is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
	 * Reads the play mode, binds the player, and starts and binds the cache service, then
	 * registers the four local receivers. Each step is guarded by a flag or a null reference so
	 * that repeated onStart calls without an onStop in between do not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The play mode preference is read again on every start, so a change made in the
		// preferences screen applies on return.
		streamType = PodcastPreferences.getPlayMode(this);

		// The player is only bound here, not started; BIND_AUTO_CREATE creates it for as long as
		// the binding lasts, and it is started later through PLAY intents.
		if (!playerBound && !playerStarting) {
			playerStarting = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache is started as well as bound, so it keeps running after onStop unbinds;
			// BIND_IMPORTANT raises its priority while this screen is visible.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCache != null) {
			// If the cache is still bound from before, its files are loaded again instead of
			// waiting for a new connection callback.
			audioCache.selectCache("audio_cache.dat");
			audioCache.loadAndMerge("Podcast24703_cache.dat");
		}

		// All receivers use the local broadcast manager, so only broadcasts sent inside this app
		// reach them.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the sync task, unbinds the player, detaches the cache from the
	 * adapter, requests a cache save and unbinds the cache, then unregisters the receivers and
	 * drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save playlist.
		if (playlistExpandable
				&& !Podcast24703_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is already saving or expanding, so an expand
			// in progress is not overwritten by the older list.
			savePlaylist();
		}

		// Cancelling makes the worker loop stop at its next item check and makes onPostExecute
		// skip the list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// playerStarting is reset together with playerBound so the next onStart binds again.
		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			playerStarting = false;
		}
		// The adapter loses its cache before the unbind, so rows drawn afterwards do not query a
		// released service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		if (adapter != null)
			adapter.setCache(null);
		// The save is requested while audioCache still refers to the bound service; it is cleared
		// just below.
		AudioCacheService.requestSaveCache(this, audioCache);
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCache = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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

		// Don't hold views.
		titleView = null;
		seekBar = null;

		// Stops the spinner and clears progressRunning, so it does not restart when the menu is
		// recreated.
		stopRefreshProgress();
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
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * repeat OFF and the current shuffle mode, reconcile it with the service, and rebuild the
	 * list; LOADED also saves it back. NOT_LOADED falls back to a full expand, ERROR with
	 * ERROR_EXPANDING stops the spinner, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service is playing this playlist.
				boolean wasPlayingPlaylist = true;
				// Worked out before playlist is replaced, so it compares the service against the
				// old playlist; by operator precedence it is false when the service is missing or
				// holds a different non-null playlist, and true when it holds none.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))
					wasPlayingPlaylist = false;

				// Repeat mode is not kept from the file; each load starts with repeat OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist reaches this receiver through the manager's static current
				// playlist, not in the broadcast.
				Playlist loadedPlaylist = Podcast24703_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Reconciling first lets the service keep its position in the newly loaded
					// copy before that copy becomes the service's playlist.
					syncWithServicePlaylist(playlist);

					setupAdapter();

					// Saving after a load writes the modes and synced state set above back to the
					// JSON file.
					savePlaylist();

					// Makes sure a service that was on the old copy now holds the new instance the
					// list shows.
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the list is built by a full expand from the
				// resources.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service is playing this playlist.
				boolean wasPlayingPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))
					wasPlayingPlaylist = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast24703_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					setupAdapter();

					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when the manager supplied no playlist.
				stopRefreshProgress();
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent
							.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
					if (status != null) {
						// valueOf needs the extra to hold an exact PlaylistStatus constant name.
						PlaylistStatus playlistStatus = PlaylistStatus
								.valueOf(status);
						switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Update refresh icon.
							stopRefreshProgress();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache events: status changes and cache loads redraw the list, deletions of this
	 * playlist's items show a toast, and errors show the message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String file = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (file != null && file.length() > 0 && playlist != null)
					playlist.indexOfUri(file);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String file = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// The toast appears only when the deleted URI belongs to this playlist, since the
				// cache service is shared.
				if (file != null && file.length() > 0 && playlist != null
						&& playlist.indexOfUri(file) != -1)
					Toast.makeText(Podcast24703.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only loads of the two files this screen selected trigger a sync and redraw.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24703_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				// Cancellations produce no message; errors show their text only when it is
				// non-empty.
				String errorMessage = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24703.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts only while the service is playing this playlist, so events for other playlists do not
	 * touch this list. State changes redraw the rows, position changes move the seek bar and time
	 * text, and errors become the title status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore messages for other playlists.
			if (!isCurrentPlaylist())
				return;

			// The state and player type extras are read but the rows are redrawn regardless of
			// their values.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while a seek bar is attached; onStop drops it.
				if (seekBar != null) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Errors replace the track title text through showStatus, which also keeps it for
				// restoration.
				String errorMessage = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Display error.
					showStatus(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache status of the playlist's items in line with the files
	 * on storage and the player's state.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Object, Object> {
		/**
		 * Takes no parameters; everything the task needs is read from the enclosing activity when
		 * it runs.
		 */
		public CacheSyncTask() {
		}

		/**
		 * Runs on a worker thread and reads the playlist and audioService fields directly; the
		 * audioCache field is read once, at the start. It checks isCancelled() on every item, so
		 * cancelling from onStop ends the loop early.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			// The playlist reference taken here only decides whether to run; the loops below read
			// the playlist field again.
			Playlist currentPlaylist = playlist;
			AudioCacheService audioCache = Podcast24703.this.audioCache;
			boolean hasChanges = false;
			if (currentPlaylist != null && audioCache != null) {
				// Storage availability is sampled once per run, so a mount change during the loop
				// is seen on the next sync.
				boolean canRead = StorageUtils.isExternalStorageAvailable();
				boolean canWrite = StorageUtils.isExternalStorageAvailable();

				if (audioService != null) {
					// When the service is on another playlist, current is the empty item, and
					// isCurrent is only acted on together with haveCurrent.
					boolean haveCurrent = playlist
							.isSamePlaylist(audioService.getPlaylist());
					AudioItem current = haveCurrent ? audioService
							.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// Example: a 40-item playlist cancelled in onStop after item 10 stops there,
					// and onPostExecute makes no update.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (audioCache.isCached(uri)) {
								CacheItem cacheItem = audioCache.getItem(uri);
								// An item marked available whose file is missing becomes
								// unavailable; a DOWNLOADED item not marked available becomes
								// available if its file exists, or drops to NONE if not.
								if (cacheItem.available) {
									if (!(canRead && cachedFileExists(cacheItem.fileName))) {
										audioCache.setAvailable(uri, false);
										hasChanges = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (canRead && cachedFileExists(cacheItem.fileName)) {
										audioCache.setAvailable(uri, true);
									} else {
										audioCache.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}
									hasChanges = true;
								}
								// The status is the value read before the changes above, so an
								// item just reset to NONE is judged by its old status here.
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads are restarted only when storage can be written,
								// and only for remote items that are not live streams.
								if (canWrite && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCache.startDownload(item.uri,
												false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING)
										&& (!haveCurrent || !isCurrent)) {
									// A PLAYING or STREAMING status on an item the service is not
									// playing is left over from earlier playback, so it is set to
									// STOPPED.
									audioCache.setStatus(uri,
											CacheItem.CacheStatus.STOPPED);
									hasChanges = true;
								}
							}

							// The current item's status follows the player: playing becomes
							// STREAMING or PLAYING depending on the source, and paused becomes
							// PAUSED.
							if (haveCurrent && isCurrent) {
								if (audioService.isPlaying()) {
									audioCache.setStatus(uri,
											audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
													: CacheItem.CacheStatus.PLAYING);
								} else if (audioService.isPaused()) {
									audioCache.setStatus(uri,
											CacheItem.CacheStatus.PAUSED);
								} else {
									// A current item that is neither playing nor paused keeps its
									// status and does not count as a change.
									continue;
								}
								hasChanges = true;
							}
						}
					}
				} else {
					// Without a bound player only file availability is reconciled; play-related
					// statuses stay as they are.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCache.isCached(uri)) {
								CacheItem cacheItem = audioCache.getItem(uri);
								if (cacheItem.available) {
									// A still-present file needs no change, so the loop moves on
									// without setting hasChanges.
									if (canRead && cachedFileExists(cacheItem.fileName))
										continue;
									audioCache.setAvailable(uri, false);
								} else {
									// Only DOWNLOADED items that are not marked available are
									// checked again; other statuses are left alone.
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;
									if (canRead && cachedFileExists(cacheItem.fileName)) {
										audioCache.setAvailable(uri, true);
									} else {
										audioCache.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}
								}
								hasChanges = true;
							}
						}
					}
				}
			}

			// Returned as a boxed Boolean, which onPostExecute casts back.
			return hasChanges;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changes = (Boolean) result;
			// The list is redrawn only when something changed, the task was not cancelled and the
			// view still exists.
			if (!isCancelled() && changes && recyclerView != null) {
				// Refresh list if track listing is shown.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
