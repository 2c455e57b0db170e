/*
 * Drives the episode-list screen of one podcast. It gets a playlist from a playlist-manager
 * service, either loaded from a saved JSON file or expanded from resource arrays, and shows it in
 * a RecyclerView. The playlist is handed to a bound AudioService for playback, while a bound
 * AudioCacheService tracks downloads and saved positions. Both services are bound in onStart and
 * unbound in onStop, and local broadcast receivers registered and unregistered in the same pair
 * feed state changes back into the list. Context-menu group ids built in onCreateItemContextMenu
 * are dispatched by onContextItemSelected, and a background CacheSyncTask reconciles cache records
 * with files on storage and with the player's current track.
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
 * Implements the row-click, row context-menu and adapter callbacks itself, so the adapter is
 * constructed with this activity passed three times.
 */
public class Podcast24910 extends AndromoActivity implements View.OnClickListener,
		EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Read by onCreateItemContextMenu; when false, the download and download-and-play entries are
	 * left out, while cancel and stream can still appear.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Shared by all instances; shouldShowAds asks it whether ads may be shown on this screen.
	 */
	private static AndromoActivity.AdGate appChecker = new AndromoActivity.AdGate();

	/**
	 * Passed to AppUtils.getAppName when a share message falls back to the app name.
	 */
	int sourceId = -1;

	// Permission request kind (1 ringtone, 2 notification, 3 alarm) and the track it is for.
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Last status line shown; saved in onSaveInstanceState and put back on the title view in
	 * onCreate.
	 */
	private String statusText;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so a start/stop pair never registers one twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * In-process broadcasts only; service state, cache and playlist-manager notices all arrive
	 * through it.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; callers check it for null
	 * because binding completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * The list shown on this screen; audioConnection may swap it for the service's own instance
	 * when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Non-null only between cacheConnection's onServiceConnected and onStop; while it is null,
	 * download and delete requests go to the service as start intents instead of direct calls.
	 */
	private AudioCacheService cacheService;

	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Cancelled and dropped in onStop; startCacheSync makes a new task on every call.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot cacheData;

	/**
	 * Looked up lazily by setStatusText and dropped in playTrack and onStop, so the next lookup
	 * finds the view that is current then.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private Toast toast = null;

	private int pendingSeek;

	private int defaultFlags = -536870913;

	private int savedFlags = -536870913;

	/**
	 * audioBound becomes true in onServiceConnected, while audioBindRequested is set as soon as
	 * bindService is called, so onStart does not bind again while a connection is still pending.
	 * onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * The same pair of flags for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Gate the ring, notification and alarm context actions (groups 1 to 3); while false,
	 * selecting one does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled adds the Share row entry and gates its handler; showShareButton decides whether
	 * the toolbar share item is kept or removed.
	 */
	private boolean shareEnabled = true;
	private boolean showShareButton = true;

	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is set; null otherwise, in which
	 * case startRefreshing just records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
	 * the progress view. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set for expandable playlists; decides whether the refresh menu item is kept.
	 */
	private boolean needRefreshAction;
	private boolean indicatorVisible = false;
	private boolean retainingInstance;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the activity;
	 * dialog changes after a track-info lookup are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the elapsed-time label between visible and invisible; indicatorVisible holds
	 * the state the next tick will apply.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(indicatorVisible ?
						View.VISIBLE :  View.INVISIBLE);
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has none; the bar still receives -1 and
					// the label shows 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself only while playing, so a pause or stop ends the loop after
					// one final update.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast24910_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		Podcast24910_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds share text for one track: the title, then the present fields among artist, album and
	 * date in parentheses, then the track URI, all wrapped by R.string.listening_to. For title
	 * "Grace", artist "Choir", no album and a date, the description is "Grace (Choir, <short
	 * date>) " followed by the URI. With no title, the description is just the URI, or empty when
	 * that is missing too.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";

		if (track != null) {

			String title = track.title;
			if (title != null && title.length() > 0) {

				String artist = track.artist;
				String album = track.album;
				String year = track.date;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Date strings go through DateParser and are shown as an abbreviated date in the
				// device's format.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " +
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " +
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title +=
								DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				if (title.length() > 0) {
					title += " ";
				}

				title += track.uri;

				description = title;
			} else {
				String source = track.uri;
				if (source != null && source.length() > 0) {
					description = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the playlist-manager service to load the saved playlist file, with expiry as its max
	 * age in milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expiry) {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.action.LOAD", null, this,
				Podcast24910_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24910_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
		startService(intent);
	}

	/**
	 * Publishes the current playlist through the manager's static holder before starting the SAVE
	 * action, since the intent names only the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.action.SAVE", null, this,
				Podcast24910_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24910_playlist.json");
		Podcast24910_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from resources. A skeleton playlist with path, source, shuffle and
	 * repeat modes is published through the static holder, and the EXPAND intent names the arrays
	 * for files, titles, descriptions and track types. The manager is told to save after
	 * expanding, and the refresh indicator starts; PLAYLIST_EXPANDED or an expansion error stops
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24910_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Podcast24910/podcast_playlist_407387_214224_24910";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910_Episode";
		Podcast24910_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24910_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24910_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24910_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24910_track_types);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24910_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}

	/**
	 * Attaches a PlaylistAdapter on the first call, and otherwise swaps in the current playlist
	 * and cache. It then restores the saved scroll row and performs any pending auto-play.
	 * Auto-play starts only when the service is stopped, or paused on another playlist, so a
	 * paused episode of this list is not restarted. autoPlayTrack is consumed once.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The activity is passed as the item-click, context-menu and adapter listener.
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast24910));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayFirst =  false;

		}
	}

	/**
	 * Scrolls to the row index stored by savePlaybackState, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, plus the playback
	 * state name and current index. The layout manager reports -1 when no row is fully visible,
	 * which is stored as 0. commit writes synchronously, so the values are persisted before the
	 * method returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	 * Connection to AudioService; the binder is a ServiceBinder whose serviceRef holds the service
	 * instance.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder
				service) {

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			// When the service holds a non-empty list, this screen adopts the service's instance
			// only if it is the same playlist, so current index and state agree; a different list
			// is not replaced here. An empty or missing list in the service is replaced by ours.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Adopt the service's playlist when it is ours.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(usesAudioCache());

						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(usesAudioCache());
				}

				// With the player state now known, the cache records can be reconciled against it.
				startCacheSync();

				// Auto-play from the launching intent takes precedence over autoPlayFirst; both
				// are cleared so playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilds the menu so that goto_current_track's visibility reflects the connected
			// service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first, and this podcast's own cache file is merged
			// into it; onStart repeats the pair when the service is already bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24910_cache.dat");

			// The service is marked active only when it is playing this same playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {

			// Drops the snapshot and the adapter's cache, so rows stop showing download state from
			// a service that is gone.
			cacheBound = false;
			cacheData = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * True when the service exists and plays from this same playlist; the prev and next buttons
	 * and AudioServiceReceiver branch on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Records the text as well, so onSaveInstanceState can save it even when no view is present.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Reads the field once, so a null set by onStop cannot fall between the check and the use;
	 * CacheSyncTask calls this from its worker thread. A null or empty name counts as missing.
	 */
	private boolean cacheFileExists(String fileName) {
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * An AsyncTask instance can execute only once, so each sync builds a new task.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	private static boolean usesAudioCache() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, where -1 means none; cleared
	 * once used in refreshList or audioConnection.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Expands the refresh action view to show progress. Before the options menu exists, the
	 * request is deferred through startProgressWhenReady.
	 */
	private void startRefreshing() {
		boolean startProgressWhenReady;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Start once the refresh action exists.
			startProgressWhenReady = true;
		}

		this.startProgressWhenReady = startProgressWhenReady;
	}

	/**
	 * Collapses the progress view and cancels any deferred start.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Returns true unless the device reports that it has no phone radio.
	 */
	private boolean hasTelephony() {
		boolean telephonyValid = false;

		final TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				telephonyValid = true;
			}
		} else {
			telephonyValid = true;
		}

		return telephonyValid;
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set first, so the service receives the playlist already pointing at
			// this track.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}

		// Needs both a row and a connected service; without either, nothing plays.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				// A saved position of 0 or more is sent as SEEK_TO, so playback resumes where it
				// left off; negative values send no seek.
				int position = cacheService.getProgress(item.uri);
				if (position >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same intent so that
			// onServiceConnected completes the setup.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected. When
	 * the service's list does not match the shown one but is the same playlist as newPlaylist, the
	 * service's index is checked against its current item. If they differ, the item is searched by
	 * identity and then by URI. For example, the service plays index 4 and the new list gained one
	 * episode at the top; the item at 4 no longer matches, indexOf finds it at 5, and newPlaylist
	 * selects 5.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Select the service's current track in the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state, so rows show playing or paused
				// correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {

		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				// Downloadable items that are not downloaded yet.
				if (item != null &&
						item.isDownloadable() &&
						!item.isLocalFile() &&
						!cacheService.hasLocalFile(item.uri)) {

					if (downloadMenuEnabled) {
						CacheItem.CacheStatus cacheState = cacheService.getStatus(item.uri);

						// Download entries appear only when the item is not already queued,
						// downloading, downloaded or playing; download-and-play is also withheld
						// while the item streams.
						if (cacheState != CacheItem.CacheStatus.QUEUED &&
								cacheState != CacheItem.CacheStatus.DOWNLOADING &&
								cacheState != CacheItem.CacheStatus.DOWNLOADED &&
								cacheState != CacheItem.CacheStatus.PLAYING) {

							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, pos, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, pos, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					if (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, pos, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					CacheItem.CacheStatus cacheState = cacheService.getStatus(item.uri);
					if (cacheState != CacheItem.CacheStatus.STREAMING &&
							cacheState != CacheItem.CacheStatus.DOWNLOADING &&
							cacheState != CacheItem.CacheStatus.DOWNLOADED &&
							cacheState != CacheItem.CacheStatus.PLAYING) {
						menu.add(14, pos, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// A row is current only if the service plays this same playlist and the row is
					// its current index.
					boolean isCurrent = (audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos));

					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
					}

					// Rewind appears for the current track once its position passes 0, or for any
					// other track that has saved progress.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// Items already on the device, or not downloadable, get play, pause and stop
					// controls driven by the playlist's stored playback state, plus Delete when a
					// local copy exists.
					boolean isCurrent = (audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos));
					AudioService.PlaybackState playbackState = playlist.playbackState;

					if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, pos, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						if (playbackState == AudioService.PlaybackState.Playing ||
								playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					if (item != null && cacheService.hasLocalFile(item.uri)) {
						menu.add(19, pos, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24910_activity_title);

		recyclerView = (RecyclerView) findViewById(
				R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restored;

		if (savedInstanceState != null) {
			// restored becomes true when a track-info dialog was showing or its lookup was in
			// progress.
			restored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restored;
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restored = true;
			}

			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restored = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if (!Podcast24910_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Podcast24910_track_types, R.array.Podcast24910_track_files);

			if (playlistExpandable) {
				// The one-day max age works out to 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is
				// passed instead while track info is being restored.
				needRefreshAction = true;

				// Reload a saved playlist older than a day, unless restoring track info.
				loadPlaylist(
						(!showingTrackInfo && !restored) ?
								24 * 60 * 60 * 1000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown right away.
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Podcast24910/podcast_playlist_407387_214224_24910";

				Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this,
						R.array.Podcast24910_track_files, R.array.Podcast24910_track_titles,
						R.array.Podcast24910_track_descriptions, R.array.Podcast24910_track_types);
				withTracks.source = Playlist.PlaylistSource.MANUAL;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910_Episode";
				playlist = withTracks.build();

				refreshList();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation they came from the
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Podcast24910_track_types, R.array.Podcast24910_track_files);
			}

			// An expansion still in progress keeps the refresh indicator showing.
			if (Podcast24910_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The display rotation is recorded once, at creation.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group 6 shows the progress dialog; onPrepareDialog then starts loading info for
		// pendingItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (groupId) {
			case 1:
				// Groups 1 to 3 set the track as ring, notification or alarm sound. Writing system
				// settings must be allowed first; otherwise the settings screen is requested, and
				// the action resumes from onActivityResult.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestSetSound(1, pos);
					} else {
						requestWriteSettings(1, pos);
					}
				}
				break;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestSetSound(2, pos);
					} else {
						requestWriteSettings(2, pos);
					}
				}
				break;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestSetSound(3, pos);
					} else {
						requestWriteSettings(3, pos);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(
										R.string.listening_to,
										AppUtils.getAppName(this, sourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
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

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {

						// Each PendingIntent gets a fresh request code, because PendingIntents
						// that differ only in extras would otherwise be matched and the first
						// one's track index reused.
						int autoPlayRequestCode = RequestCodes.next();
						PendingIntent autoPlayIntent =
								createPlayPendingIntent(this, playlist, pos,
										audioItem.title, autoPlayRequestCode);

						if (autoPlayIntent != null) {
							// With the cache bound, the download starts directly; otherwise a
							// DOWNLOAD start intent carries the URI, the auto-play flag and the
							// auto-play PendingIntent.
							if (cacheService != null) {
								cacheService.startDownloadWithAutoplay(
										audioItem.uri, false, true, autoPlayIntent);
							} else {
								intent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(intent);
							}

							Analytics.logEvent("Podcast", "Play", "Podcast24910");
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// Same routing as the case above, without auto-play.
						if (cacheService == null) {
							intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;

			case 13:
				if (playlist != null &&
						cacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Stream and Play both play the row; playTrack applies any saved position from the
				// cache.
				playTrack(pos);

				Analytics.logEvent("Podcast", "Play", "Podcast24910");
				break;

			case 16:
				// Pause and stop apply only to the current row of the playlist the service is
				// playing.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 2;
					audioService.setActive(true);

					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 2;
					audioService.setActive(true);

					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;

			case 18:
				if (audioService != null &&
						playlist != null) {
					boolean rewound = false;

					// For the current track, the player seeks to 0 and the saved progress is
					// cleared. Any other track only loses its saved progress, which needs the
					// cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(pos), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(pos), 0);
						rewound = true;
					}

					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						// Without a bound cache, the DELETE action goes to the service by intent.
						if (cacheService == null) {
							intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(audioItem.uri);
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
	 * Applies a sound request once storage permission is held, or asks for it. The kind, 1 to 3,
	 * doubles as the permission request code, so onRequestPermissionsResult can resume that kind
	 * for pendingPermissionIndex. When the system suggests explaining first, a confirm dialog
	 * comes before the request; declining or cancelling clears the pending pair.
	 */
	private void requestSetSound(
			int request, int pos) {

		pendingPermissionRequest = request;
		pendingPermissionIndex = pos;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Podcast24910.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;

								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						request);
			}
		} else {
			// With permission already granted, the kind is mapped to its RingtoneManager type and
			// the pending pair is cleared.
			switch (request) {
				case 1:
					setSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Records the pending request and offers to open the system write-settings screen for this
	 * package; the result returns to onActivityResult under REQUEST_WRITE_SETTINGS. Declining or
	 * cancelling clears the pending pair.
	 */
	private void requestWriteSettings(
			int request, int pos) {

		pendingPermissionRequest = request;
		pendingPermissionIndex = pos;

		showConfirmDialog(
				getString(
						R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;

						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid row, a non-live track and,
	 * for ringtones, a phone radio, and stops with a toast at the first failure. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSound(int pos, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										soundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(
							this,
							SetRingtoneService.class);
					intent.putExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							soundTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);


					Analytics.logEvent("Podcast", "Play", "Podcast24910");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, then one track, then all tracks, then back to OFF, with a
				// toast naming the new mode; having no playlist counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareButton) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {

			boolean isActive = false;
			if (playlist != null && audioService != null) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				if (isPlaylist &&
						pos != -1) {
					isActive = true;
				}
			}

			item.setVisible(isActive);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode =
						playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * shared preferences file, and shows the message. One Toast is reused, so rapid taps replace
	 * its text instead of queuing toasts. A null or empty message, as the options menu passes,
	 * shows nothing.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll row is saved before the rebuild, so refreshList can scroll back to
				// it.
				savePlaybackState();
				expandPlaylist();

				Analytics.logEvent("Podcast", "Refresh", "Podcast24910");
				handled = true;

				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				handled = true;

				break;

			case R.id.goto_current_track: {
				boolean gotIt = false;

				if (playlist != null && audioService != null) {
					boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
					int pos = playlist.getCurrentIndex();
					if (isActive &&
							pos != -1) {
						intent = new Intent(this, Podcast24910_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", pos);

						Podcast24910_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						gotIt = true;
					}
				}

				if (!gotIt) {
					Toast.makeText(this,
							R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;

				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on: {
				break;
			}

			case R.id.shuffle_mode_off: {
				break;
			}

			case R.id.share: {
				// Share text prefers what the active service reports: its now-playing text,
				// skipped when it equals the no_track string, plus the current item's URI.
				// Otherwise the playlist's current item is described, and an empty result falls
				// back to the app name.
				String message = "";
				if (audioService != null &&
						audioService.isActive()) {

					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
							trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppUtils.getAppName(this, sourceId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);
				handled = true;

				break;
			}

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException. setSound's callers pass only the three types handled here.
	 */
	private String soundTypeName(int type) {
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
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	protected final boolean shouldShowAds() {
		return appChecker.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24910_activity_title);
	}

	@Override
	protected final void setContentLayout() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads the banner into contentAdLayout after the superclass work, as onCreate does.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		LayoutInflater inflater;
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Dismissing with OK or by cancelling ends the showing
										// state, so the dialog is not restored after recreation.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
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
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog builds and prepares it afresh.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml, the last stream whose lookup failed;
	 * this keeps a failing stream from being queried again straight away.
	 */
	private boolean isNewHtml(String htmlSource) {
		return htmlSource != null && !htmlSource.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View headingUnderline = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				headingUnderline = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				headingUnderline = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				headingUnderline = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)
						trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the dialog is laid out.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingUnderline != null) {
						headingUnderline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// For live streams, a new URL starts a ShoutcastInfoTask, and a failure records
				// the URL and shows the dialog with empty info. A URL that failed last time skips
				// the query.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackInfo2 info) {
										showTrackInfo(item, info);
									}

									public void onInfoFailed() {
										lastBadHtml = item.uri;
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
						trackInfoLoader = shoutcastInfoTask;
						shoutcastInfoTask.execute(item.uri);
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 info) {
						trackInfoLoader = null;
						pendingItem = null;

						// The dialog changes are posted through the handler rather than made
						// directly from the listener.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								trackInfoTitle = item.title;
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};

				// Asset paths get the playlist folder as a prefix when it is set; for example,
				// folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoLoader = assetTask;
					try {
						String filePath = item.uri;
						String folderPath = playlist != null ? playlist.folder : null;
						if (folderPath != null &&
								!"".equals(folderPath)) {
							filePath = folderPath + "/" + filePath;
						}

						assetTask.execute(getAssets().openFd(filePath));
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup state is cleared and only the
						// progress dialog is removed.
						e.printStackTrace();
						trackInfoLoader = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask urlTask = new RemoteInfoTask(listener);
				trackInfoLoader = urlTask;
				urlTask.execute(item.uri);
				return;
			}

			// With no item to look up, the progress dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	protected final void applyThemeColors(int position, int requestCode) {
		if (position != -1) {
			pendingSeek = position;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// The requested flag blocks a second bind while onServiceConnected is still pending.
		if (!audioBound &&
				!audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound &&
				!cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24910_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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
			IntentFilter intentFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
			IntentFilter intentFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status =
					Podcast24910_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than a day.
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast24910_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 &&
						pendingPermissionIndex != -1) {
					requestSetSound(pendingPermissionRequest,
							pendingPermissionIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * playlistExpandable marks a playlist that comes through the manager and is saved across
	 * recreation; autoPlayFirst asks for row 0 to play once the list and service are ready.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to AudioService broadcasts while the service plays this playlist. State changes
	 * redraw the rows, position changes move the seek bar and time label, and errors replace the
	 * status text.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only broadcasts about our own playlist matter.
			if (!isPlayingPlaylist()) {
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
					int seekPosition = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
					return;
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; a message, when present, replaces the
				// status line.
				String errorMessage =
						intent.getStringExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. Status changes redraw the list, deletions of this playlist's
	 * items show a toast, a reload of either cache file triggers a new sync, and errors that carry
	 * a message show it.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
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

				String fromUri = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						playlist != null &&
						playlist.indexOfUri(fromUri) != -1) {
					Toast toast = Toast.makeText(
							Podcast24910.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast24910_cache.dat"))) {
					// A reload of either cache file can change availability, so the records are
					// reconciled again.
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null &&
						message.length() > 0) {
					Toast toast = Toast.makeText(
							Podcast24910.this, message,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * default repeat mode and the current shuffle mode, sync it to the service and redraw; only
	 * LOADED saves again, since expansion was already asked to save. NOT_LOADED falls back to
	 * expansion, and an ERROR with status ERROR_EXPANDING stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced: the service gets the new list only if
				// it had none or held the old one.
				boolean startPlayer = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast24910_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylist();

					if (startPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean startPlayer = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Podcast24910_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();

					if (startPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshing();

			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24910.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus statusValue =
							PlaylistStatus.valueOf(statusString);
					switch (statusValue) {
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
	 * Built anew by each startCacheSync call and cancelled from onStop. doInBackground reads the
	 * activity's fields on a worker thread, and onPostExecute redraws the list on the UI thread
	 * only when a record changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		// Brings the cache states in line with the files on storage and the player state.
		@Override
		protected Boolean doInBackground(Void... voids) {
			// The service is read once, so onStop nulling the field mid-loop does not affect this
			// run.
			AudioCacheService cacheService = Podcast24910.this.cacheService;
			boolean modified = false;

			if (playlist != null &&
					cacheService != null) {

				boolean cacheAvailable =
						StorageUtils.isExternalStorageAvailable();
				boolean canDownload =
						StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentAudioItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					// The loop checks isCancelled on each item, so onStop can end it early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String id = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

							if (cacheService.isCached(id)) {
								CacheItem cacheItem = cacheService.getItem(id);

								if (cacheItem.available) {
									if (!(cacheAvailable && cacheFileExists(cacheItem.fileName))) {
										// Shown as available but the file is gone.
										cacheService.setAvailable(id, false);
										modified = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheAvailable && cacheFileExists(cacheItem.fileName)) {
										cacheService.setAvailable(id, true);
									} else {
										cacheService.setStatus(id, CacheItem.CacheStatus.NONE);
									}
									modified = true;
								}

								CacheItem.CacheStatus cacheState = cacheItem.status;

								// Queued downloads are restarted when downloading is allowed, and
								// rows still marked playing or streaming that are not the current
								// track become STOPPED.
								if (canDownload &&
										cacheState == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() &&
											!item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheStatus.PLAYING ||
										cacheState == CacheItem.CacheStatus.STREAMING) &&
										(!isPlaylist || !isCurrentAudioItem)) {
									cacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
									modified = true;
								}
							}

							// The service's current track takes its status from the player:
							// STREAMING or PLAYING while playing, and PAUSED when paused.
							if (isPlaylist &&
									isCurrentAudioItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(id, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setStatus(id, CacheItem.CacheStatus.PLAYING);
									}
									modified = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(id, CacheItem.CacheStatus.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only file availability is reconciled.
					final int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String id = item.uri;

							if (cacheService.isCached(id)) {
								CacheItem cacheItem = cacheService.getItem(id);

								if (cacheItem.available) {
									if (cacheAvailable && cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setAvailable(id, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && cacheFileExists(cacheItem.fileName)) {
										cacheService.setAvailable(id, true);
									} else {
										cacheService.setStatus(id, CacheItem.CacheStatus.NONE);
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
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean modified) {

			if (!isCancelled() &&
					modified &&
					recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	@Override
	public void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Contents of the track-info dialog, saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Stream URL whose metadata lookup failed last.
	volatile String lastBadHtml;

	/**
	 * Track whose info the progress dialog is loading; saved under GettingTrackInfo.
	 */
	AudioItem pendingItem;

	/**
	 * Managed-dialog ids that onCreateDialog and onPrepareDialog switch on; REQUEST_WRITE_SETTINGS
	 * identifies the write-settings screen's result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The running lookup, kept so that cancelling the dialog or onDestroy can stop it.
	 */
	TrackInfoTask trackInfoLoader;
	private View trackInfoView;

	/**
	 * Clears the lookup state, then on the handler removes the progress dialog, fills the fields
	 * from info, resets the scroll and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item,
							   final TrackInfo2 info) {

		trackInfoLoader = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * For stream info, the title gains the current song after a blank line, so "Live" with song
	 * "Hymn" gives "Live", two line breaks, then "Hymn". The status block lists online state,
	 * current and unique listeners, peak, maximum and bitrate on separate lines. Null, or the
	 * value returned by TrackInfo2.empty() (compared by reference), leaves only the item title.
	 * Artist, album and year are cleared either way.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newLine + newLine + info.getSongTitle()
					: item.title;
			shoutcast = getString(info.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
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
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id,
	 * the manager prefix and an optional title. It also carries a PendingIntent that starts the
	 * manager loading "Podcast24910_playlist.json".
	 */
	private static Intent createPlayIntent(
			Context context,
			Playlist playlist, int index,
			String startMessage) {
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
					playlist.id);
		}
		intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24910_PlaylistManager.getPrefix());
		if (startMessage != null &&
				!startMessage.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE",
					startMessage);
		}

		Intent loadIntent =
				Podcast24910_PlaylistManager.createLoadIntent(
						context,
						"Podcast24910_playlist.json");
		// A fresh request code keeps each load PendingIntent separate from earlier ones.
		PendingIntent pendingIntent = PendingIntent.getService(
				context, RequestCodes.next(), loadIntent, 0);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				pendingIntent);

		return intent;
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent under the caller's request code;
	 * context-menu group 11 hands it to the cache service for auto-play.
	 */
	static PendingIntent createPlayPendingIntent(
			Context context, Playlist playlist,
			int segmentIndex,
			String startMessage, int requestCode) {
		return PendingIntent.getService(
				context, requestCode, createPlayIntent(context, playlist, segmentIndex, startMessage), 0);
	}

	int displayRotation = -1;

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id; cancelling the
	 * dialog instead goes to cancelListener.
	 */
	private void showConfirmDialog(
			String confirmMessage,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(confirmMessage)
				.setPositiveButton(android.R.string.ok,
						listener)
				.setNegativeButton(android.R.string.cancel,
						listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

}
