/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads, sharing, ring
 * tones and a track info dialog for them. The episode list lives in the playlist field. It is
 * built from resource arrays in onCreate, or it comes from Podcast24868_PlaylistManager, which is
 * started with LOAD, SAVE or EXPAND intents and answers through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds AudioService and AudioCacheService and registers
 * four LocalBroadcastManager receivers; onStop saves the playlist, unbinds both services and
 * unregisters the receivers, so service calls only work between those two callbacks. Playback
 * commands go to the service as started intents, and context menu choices are encoded as a group
 * id plus the track index, which onContextItemSelected dispatches.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click, item and context-menu listener for its own controls and list rows;
 * refreshRecyclerView passes this activity three times to the PlaylistAdapter constructor.
 */
@SuppressWarnings("deprecation")
public class Podcast24868 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/** Adds download options to audio items on the list. */
	private static boolean showDownloadOptions = true;

	/** Request code for requesting WRITE_EXTERNAL_STORAGE permission. */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE = 1;
	/** Request code for requesting WRITE_EXTERNAL_STORAGE permission. */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION = 2;
	/** Request code for requesting WRITE_EXTERNAL_STORAGE permission. */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM = 3;
	/** Request code for requesting {@code WRITE_SETTINGS} permission. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/** Preference key for storing the list view's position. */
	private static final String MAIN_LIST_INDEX = "listIndex";

	/** Preference key for the player state on exit. */
	private static final String PLAYER_STATE = "playerState";
	/** Preference key for current track index on exit. */
	private static final String CURRENT_TRACK = "currentTrack";
	/** Preference key for repeat mode. */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The cache service selects CACHE_FILENAME and then merges entries from CACHE_FILENAME_OLD,
	 * both on bind and in onStart when already bound; a LOADED broadcast naming either file
	 * triggers a cache reconciliation pass.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME_OLD = "Podcast24868_cache.dat";
	/**
	 * Used as the file name for every LOAD, SAVE and EXPAND request and for the load PendingIntent
	 * embedded in play intents, so all of them read and write the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast24868_playlist.json";

	/**
	 * Read in onCreate into autoPlayTrack; -1 when the extra is absent means nothing plays
	 * automatically.
	 */
	private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Keys for the onSaveInstanceState and onCreate round trip; each value written there is read
	 * back under the same key, so renaming one side alone silently loses that value.
	 */
	private static final String SAVED_STATE_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD7 = "LastBad7Html";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Shared by every instance of this activity; shouldShowAds asks it with the placement string
	 * "none".
	 */
	private static AdGate adHelper = new AdGate();

	/** Set while the track info dialog is shown. */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState
	 * only while the dialog is showing, reapplied by onPrepareDialog and reset to 0 whenever
	 * showTrackInfoDialog fills in new info.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfoDialog and read by onPrepareDialog, where a
	 * null or empty value hides that row with its heading and divider; showTrackInfoDialog sets
	 * artist, album and year to empty strings.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched: set by context group 6 before
	 * showDialog(INFO_DIALOG_PROGRESS), cleared when the fetch ends, fails or is cancelled, and
	 * saved as a Parcelable so it survives recreation.
	 */
	AudioItem trackInfoItem;

	/**
	 * Compared with a live stream's uri by hasChangedHtml to decide whether to fetch fresh info;
	 * it is saved and restored under SAVED_STATE_LAST_BAD7 and marked volatile because info tasks
	 * run off the main thread.
	 */
	volatile String lastPageHtml;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Used by saveScrollPosition and restoreScrollPosition to remember the first fully visible row
	 * across stops and playlist reloads.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Held only while refreshNeeded is true; it is null when the menu has not been created yet or
	 * the refresh item was removed from it.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the playlist can be expanded; it decides whether onCreateOptionsMenu keeps the
	 * refresh item, and it is saved across recreation.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	/**
	 * Records that a refresh animation was asked for before refreshItem existed, so
	 * onCreateOptionsMenu starts it once the item is found; stopRefreshAnimation clears it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * The playlist shown in the list. Loaded or expanded broadcasts replace it, and matches()
	 * against the service's playlist decides whether prev and next go to the service or only move
	 * this local index.
	 */
	private Playlist playlist;
	private CacheSnapshot playbackSnapshot;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Created once by setRepeatMode and reused, so later repeat changes set new text on the same
	 * Toast instance.
	 */
	private Toast toast = null;

	private int playerFlags = -536870913;

	private int playerFlagsPrevious = -536870913;

	private int lastHeaderColor;

	/**
	 * audioStarted keeps onStart from calling bindService again while a bind is pending but
	 * onServiceConnected has not yet set audioBound; onStop clears both flags after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioStarted = false;

	/**
	 * Managed dialog ids: the progress dialog shows while info is fetched, then
	 * showTrackInfoDialog replaces it with the metadata dialog.
	 */
	private static final int INFO_DIALOG_METADATA = 2;
	private static final int INFO_DIALOG_PROGRESS = 3;

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int listenTitleId = -1;

	/**
	 * Rotation of the default display, recorded at the end of onCreate.
	 */
	private int displayRotation = -1;

	/** Index of track to play when service is bound. */
	private int autoPlayTrack = -1;

	/**
	 * When the audio service connects, this activity either gives its playlist to a service that
	 * has none, or takes over the service's own matching instance so both share one current index
	 * and playback state. A service holding some other playlist is left alone. A cache pass then
	 * runs, and any pending automatic play is issued.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist existing = audioService.getPlaylist();
				// A null or empty service playlist means nothing else is loaded there, so ours is
				// installed and marked active.
				if ((existing == null) || existing.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.matches(existing)) {
					// Replacing the local reference with the service's instance keeps the adapter,
					// the context menu and the service reading one current index and state.
					playlist = existing;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(existing);
					}
				}
				// Each connection starts a new reconciliation pass so cached row states reflect
				// what the service is now playing.
				cacheTask = new CacheUpdateTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				// An explicit track from the launching intent wins over playFirstOnLoad; for
				// example, autoPlayTrack 4 plays track 4 and also clears playFirstOnLoad so track
				// 0 is not started as well.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			// Reruns onPrepareOptionsMenu so the go-to-current-track item can appear now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the audioService reference stays set until
			// onDestroy.
			audioBound = false;
		}
	};

	private boolean cacheStarted;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	
	/**
	 * When the cache service connects, it selects the current cache file and then merges the older
	 * file into it, re-marks a matching service playlist as active, gives the adapter the cache
	 * for row states, and starts a reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache(CACHE_FILENAME);
			cacheService.loadAndMerge(CACHE_FILENAME_OLD);
			if ((audioService != null) && (playlist != null)) {
				if (playlist.matches(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			cacheTask = new CacheUpdateTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Drops the playback snapshot and detaches the cache from the adapter, so rows stop
			// reading status from the disconnected service.
			cacheBound = false;
			playbackSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/** Toggles the visibility of the current time text. */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// The new visibility comes from timeVisible before it is flipped, so when
				// timeVisible starts false the first tick hides the text and the next shows it.
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = ! timeVisible;
			}
		}
	});

	/** Updates the seek bar and time text while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second. A position of -1 still goes to the seek bar but is
			// shown as 0:00, and the runnable posts itself again only while the service reports
			// playing, so pausing or stopping ends the loop.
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
						// Posting through seekBar means the loop stops once onStop clears seekBar,
						// because the next run finds it null.
						seekBar.postDelayed(Podcast24868.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * When true, track 0 is played once both the playlist and the bound service are available;
	 * onCreate clears it and whichever of onServiceConnected or refreshRecyclerView acts first
	 * clears it again.
	 */
	private boolean playFirstOnLoad;

	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0; callers pass a fresh request
	 * code because PendingIntents that differ only in extras and share a request code resolve to
	 * the same token.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when there is a playlist, the manager's action prefix and a non-empty title. It also
	 * nests a PendingIntent that asks the playlist manager to load PLAYLIST_FILENAME, so the
	 * service gets a way to have the playlist loaded.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24868_PlaylistManager.getActionPrefix());
		if ((title != null) && ( ! title.isEmpty())) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24868_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// The nested load intent gets its own request code from RequestCodes.next, separate from
		// the outer one.
		PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
		return intent;
	}

	private AudioService audioService;

	private TextView trackTitleView;

	private String statusText;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;

	private AudioCacheServiceReceiver cacheReceiver;

	TrackInfoTask infoTask;

	
	private AudioServiceReceiver audioReceiver;

	private CacheUpdateTask cacheTask;

	/**
	 * Builds the share line as the title, then album, artist and date in parentheses where
	 * present, then the uri, and wraps it in the listening_to string. For example title Grace,
	 * album Vol 2, artist A, no date and uri U give "Grace (Vol 2, A) U". With no title only the
	 * uri is used, and with neither an empty string is passed to listening_to.
	 */
	private String buildNowPlayingText(AudioItem channel) {
		String listening = "";
		if (channel != null) {
			String title = channel.title;
			if ((title != null) && (title.length() > 0)) {
				String detailText = title;
				String albumText = channel.album;
				String artistText = channel.artist;
				String yearText = channel.date;

				boolean albumAvailable = (albumText != null) && (albumText.length() > 0);
				boolean artistAvailable = (artistText != null) && (artistText.length() > 0);
				boolean yearAvailable = (yearText != null) && (yearText.length() > 0);

				// Only the first present field follows the opening parenthesis directly; each
				// later one is prefixed with a comma and space, and the date is run through
				// DateParser and formatted as an abbreviated date.
				if (albumAvailable || artistAvailable || yearAvailable) {
					detailText += " (";
					if (albumAvailable) {
						detailText += albumText;
						if (artistAvailable) {
							detailText += ", " + artistText;
						}
						if (yearAvailable) {
							Date albumYear = DateParser.parse(yearText);
							detailText += ", " + DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (artistAvailable) {
						detailText += artistText;
						if (yearAvailable) {
							Date albumYear = DateParser.parse(yearText);
							detailText += ", " + DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (yearAvailable) {
						Date albumYear = DateParser.parse(yearText);
						detailText += DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					detailText += ")";
				}

				if (detailText.length() > 0) {
					detailText += " ";
				}

				listening = detailText + channel.uri;
			}
			else {
				String url = channel.uri;
				if ((url != null) && (url.length() > 0)) {
					listening = channel.uri;
				}
			}
		}
		return getString(R.string.listening_to, listening);
	}

	/**
	 * Asks the playlist manager to load the saved playlist if it is no older than the given age;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long acceptableExpansionAgeMs) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.action.LOAD", null, this, Podcast24868_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableExpansionAgeMs);
		startService(intent);
	}

	/**
	 * The same listener receives both OK and Cancel, so it must switch on the button id;
	 * dismissing with back or outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Besides collapsing the action view it clears startProgressWhenReady, so a menu rebuilt later
	 * does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot, which is set
	 * before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.action.SAVE", null, this, Podcast24868_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast24868_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected final void applyThemeColors(int headerColor, int accentColor) {
		// -1 means no header colour, so lastHeaderColor keeps the last one.
		if (headerColor != -1) {
			lastHeaderColor = headerColor;
		}
	}
	
	/**
	 * Builds the long-press menu for one row. Each item's group id is the action and its item id
	 * is the track index, which onContextItemSelected relies on. Tracks that are remote, not live
	 * and not yet stored locally get download-related actions; all others get play, pause, stop,
	 * rewind and delete. Without a bound cache service only Share can be added.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					menu.setHeaderTitle(track.title);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (cacheService != null) {
					// A track counts as downloadable only while the cache has no local file for
					// its uri.
					boolean isDownloadable = (track != null) && track.isRemote() && ! track.isLiveStream() && ( ! cacheService.hasLocalFile(track.uri));
					if (isDownloadable) {
						if (showDownloadOptions) {
							String uri = track.uri;
							boolean canDownload = false;
							if (cacheService != null) {
								CacheItem.CacheStatus status = cacheService.getStatus(uri);
								// Download is offered only when the uri is not queued,
								// downloading, downloaded or playing; a null status from the cache
								// also passes this test.
								canDownload = (status != CacheItem.CacheStatus.QUEUED) &&
										(status != CacheItem.CacheStatus.DOWNLOADING) &&
										(status != CacheItem.CacheStatus.DOWNLOADED) &&
										(status != CacheItem.CacheStatus.PLAYING);
							}
							if (canDownload) {
								// Download-and-play is hidden while the uri is streaming, leaving
								// only the plain download.
								if (cacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
									menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
							}
						}
						String uri = track.uri;
						boolean canCancel = false;
						if (cacheService != null) {
							CacheItem.CacheStatus status = cacheService.getStatus(uri);
							canCancel = status == CacheItem.CacheStatus.DOWNLOADING;
						}
						if (canCancel) {
							menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
						}
						// Stream is offered unless the track is streaming, downloading, downloaded
						// or playing.
						boolean canPlay = false;
						if (cacheService != null) {
							CacheItem.CacheStatus status = cacheService.getStatus(uri);
							canPlay = (status != CacheItem.CacheStatus.STREAMING) &&
									(status != CacheItem.CacheStatus.DOWNLOADING) &&
									(status != CacheItem.CacheStatus.DOWNLOADED) &&
									(status != CacheItem.CacheStatus.PLAYING);
						}
						if (canPlay) {
							menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
						}
						// isCurrentPlayable means the service holds this same playlist and
						// trackIndex is its current index; only then do pause and stop reach this
						// row.
						boolean isCurrentTrack = (audioService != null) && playlist.matches(audioService.getPlaylist());
						boolean isCurrentPlayable = isCurrentTrack && playlist.isCurrentIndex(trackIndex);
						if (isCurrentPlayable && audioService.isPlaying()) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (isCurrentPlayable && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
						else {
							// For rows that are not current, rewind appears when the cache has
							// stored a resume position above 0.
							int progress = cacheService.getProgress(track.uri);
							if (progress > 0) {
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
					}
					else {
						boolean isCurrentTrack = (audioService != null) && playlist.matches(audioService.getPlaylist());
						boolean isCurrentPlayable = isCurrentTrack && playlist.isCurrentIndex(trackIndex);
						// The state is read from the playlist's playbackState field, which
						// adoptPlaylist copies from the service.
						AudioService.PlaybackState state = playlist.playbackState;
						// Play is offered for every row except the current one while it is
						// Playing; for example the current row while Paused shows Play, Stop and
						// possibly Rewind.
						if ( ! isCurrentPlayable || (state != AudioService.PlaybackState.Playing)) {
							menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
						}
						if (isCurrentPlayable) {
							if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
								menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
							}
							if (state != AudioService.PlaybackState.Stopped) {
								menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
							}
							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
						else {
							int progress = cacheService.getProgress(track.uri);
							if (progress > 0) {
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}

						if (track != null) {
							boolean cacheContains = cacheService.hasLocalFile(track.uri);
							if (cacheContains) {
								menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
							}
						}
					}
				}
				// Share is added after both branches, so it also appears when no cache service is
				// bound.
				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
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
		return getString(R.string.Podcast24868_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}


	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative indexes are ignored. The playlist is published through the manager's static slot so
	 * the episode screen can read it, and the launch is handed to AdLoader.showInterstitial
	 * wrapped in an IntentLauncher.
	 */
	@Override
	public final void onItemClick(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		// Open the episode screen for the selected track.
		Intent intent = new Intent(this, Podcast24868_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast24868_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Handles the return from the system write-settings screen: if the permission is now granted,
	 * the saved request code and track index continue into the storage permission step; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1)) {
					requestWriteStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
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

	/**
	 * Handles the player buttons. Play hands the playlist to the service and starts it at the
	 * current index. Prev and next go to the service only while it holds this playlist; otherwise
	 * they just move the local index and redraw the rows. The repeat indicator cycles the repeat
	 * mode.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int vId = view.getId();
			if (vId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play request targets index 0.
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24868");
				}
			}
			else if (vId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (vId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (vId == R.id.prev) {
				// isCurrentPlaylistPlaying only checks that the service holds a matching playlist,
				// so this branch is taken even when playback is paused or stopped.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
					// Reached only when the service does not hold this playlist and there is no
					// local playlist either.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vId == R.id.indicator_shuffle) {
			}
			else if (vId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
				// time; with no playlist the cycle starts from OFF, so the first tap selects
				// ONE_TRACK.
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
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action chosen in
	 * onCreateItemContextMenu. An id of -1 or an unknown group is passed to the superclass, and
	 * every listed group returns true even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				// Groups 1 to 3 act only when their enabled flag is set. The write-settings grant
				// is asked for first where it is missing, and then storage permission; each group
				// maps to its own request code.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION, trackIndex);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM, trackIndex);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem channel = playlist.getItem(trackIndex);
						if (channel != null) {
							// The text is built from the tapped track, not from what the service
							// is playing.
							String sNowPlaying = buildNowPlayingText(channel);

							// An empty text falls back to the app name wrapped in listening_to.
							if ((sNowPlaying != null) && (sNowPlaying.length() == 0)) {
								sNowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, listenTitleId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sNowPlaying);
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
			// Starts the info flow: showing the progress dialog makes onPrepareDialog pick and run
			// a fetch task for trackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						trackInfoItem = track;
						showDialog(INFO_DIALOG_PROGRESS);
					}
				}
				break;
			// Download and play: only remote, non-live tracks qualify. A fresh request code keeps
			// each track's autoplay PendingIntent distinct, and without a bound cache service the
			// same request is sent as a DOWNLOAD intent with AUTOPLAY true.
			case 11: {
				if (playlist == null) {
					break;
				}
				AudioItem track = playlist.getItem(trackIndex);
				if ((track == null) || ! track.isRemote() || (track.type.isLiveStream())) {
					break;
				}
				int requestCode = RequestCodes.next();
				PendingIntent playbackIntent = createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
				if (playbackIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				if (cacheService != null) {
					cacheService.startDownloadWithAutoplay(track.uri, false, true, playbackIntent);
				}
				else {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playbackIntent);
					startService(intent);
				}
				Analytics.logEvent("Podcast", "Play", "Podcast24868");
				break;
			}
			// Download only: same checks as group 11, but no playback intent is attached and
			// AUTOPLAY is false on the intent path.
			case 12: {
				if (playlist == null) {
					break;
				}
				AudioItem track = playlist.getItem(trackIndex);
				if ((track == null) || ! track.isRemote() || (track.type.isLiveStream())) {
					break;
				}
				if (cacheService != null) {
					cacheService.startDownload(track.uri, false);
				}
				else {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case 13:
				// Cancel needs the bound cache service; there is no intent fallback as there is
				// for download and delete.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Stream and Play both go through playTrack, which resumes at the cached progress when
			// the cache has one.
			case 14:
			case 15:
				playTrack(trackIndex);
				Analytics.logEvent("Podcast", "Play", "Podcast24868");
				break;
			// Pause and stop are sent only when the row is the service's current track in this
			// same playlist; any other row is ignored silently.
			case 16: {
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Rewind: on the current track the service seeks to 0 and the stored progress is
			// reset; on other rows only the stored progress is reset, which needs the cache
			// service. The rows are redrawn only when something changed.
			case 18: {
				boolean needUpdate = false;
				if ((audioService != null) && (playlist != null)) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						needUpdate = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Delete removes the cached file for the track's uri through the bound service, or
			// through a DELETE intent when the service is not bound.
			case 19: {
				if (playlist == null) {
					break;
				}
				AudioItem track = playlist.getItem(trackIndex);
				if (track == null) {
					break;
				}
				if (cacheService != null) {
					cacheService.deleteItem(track.uri);
				}
				else {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
					startService(intent);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Restores dialog and refresh state, reads the autoplay index and then picks where the
	 * playlist comes from. If the manager is already loading or expanding, the activity waits for
	 * its broadcast. If the playlist is expandable it asks for a load. Otherwise it builds the
	 * playlist straight from the resource arrays and shows it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get an instance of the Support Library local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24868_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean acceptOneDayOldContent = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			// Either a showing dialog or a restored trackInfoItem sets this flag, which makes the
			// load below pass 0 as the maximum age instead of one day.
			acceptOneDayOldContent = showingTrackInfo;
			lastPageHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD7);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(SAVED_STATE_TRACK_INFO);
			if (trackInfoItem != null) {
				acceptOneDayOldContent = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
			refreshNeeded = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnLoad = false;

		// While the manager is busy, expandability is recomputed only on a fresh start, since a
		// recreated activity already restored it; the animation starts only for an expansion, not
		// for a plain load.
		if (Podcast24868_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24868_track_types, R.array.Podcast24868_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast24868_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24868_track_types, R.array.Podcast24868_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// On a fresh launch this is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
				long acceptableExpansionAgeMs = ((showingTrackInfo || acceptOneDayOldContent) ? 0 : DateUtils.DAY_IN_MILLIS);
				loadPlaylist(acceptableExpansionAgeMs);
			}
			else {
				// The non-expandable path builds the playlist synchronously with repeat OFF and
				// shows it at once, so no manager broadcast is involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast24868/podcast_playlist_407387_214224_24868";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Podcast24868_track_files,
						R.array.Podcast24868_track_titles,
						R.array.Podcast24868_track_descriptions,
						R.array.Podcast24868_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868_Episode";
				playlist = resourceBuilder.build();
				refreshRecyclerView();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs. The metadata dialog inflates audio_track_info into
	 * trackInfoView, which onPrepareDialog fills, and OK or cancel clears showingTrackInfo. The
	 * progress dialog is indeterminate, and cancelling it stops the running info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case INFO_DIALOG_METADATA: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
			break;
		}

		case INFO_DIALOG_PROGRESS: {

			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// removeDialog discards the managed progress dialog, so the next showDialog
					// builds and prepares a new one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(INFO_DIALOG_PROGRESS);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the action bar with its icon while shareMenuVisible, else
	 * removed. The refresh item is kept only when refreshNeeded, and a refresh requested before
	 * the menu existed starts its animation here. The result comes from the superclass's
	 * createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(flags);
			}
			if (item != null) {
				int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(flags);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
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

	/**
	 * Cancels any info fetch and drops the item and service references before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu. Share prefers the service's now-playing text and current uri while
	 * it is active, else the playlist's current item, else the app name. Refresh starts an
	 * expansion, and the repeat items set the mode silently because they pass no message. Anything
	 * not handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.share: {
			String sNowPlaying = "";
			if ((audioService != null) && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				// Text equal to the no_track string is treated as having no title.
				if ((title != null) && (title.length() > 0) && ( ! title.equals(getString(R.string.no_track)))) {
					sNowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem curSong = audioService.getCurrentItem();
				if (curSong != null) {
					if (sNowPlaying.length() > 0) {
						sNowPlaying += " ";
					}
					sNowPlaying += curSong.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				sNowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			if ((sNowPlaying != null) && (sNowPlaying.length() == 0)) {
				sNowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, listenTitleId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sNowPlaying);
			startActivity(shareIntent);
			break;
		}
		// Saving the scroll position first lets refreshRecyclerView restore it when the expanded
		// playlist arrives.
		case R.id.refresh:
			saveScrollPosition();
			startPlaylistExpand();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24868");
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		// Shuffle choices are not handled here and fall through to the superclass.
		case R.id.shuffle_mode_on: {
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			handled = false;
			break;
		}

		// Each repeat item needs a playlist; without one the item goes to the superclass instead.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;

		// Opens the episode screen only when the service holds this playlist and it has a current
		// index; the break inside skips the toast.
		case R.id.goto_current_track: {
			if ((playlist != null) && (audioService != null)) {
				Playlist existing = audioService.getPlaylist();
				boolean matching = playlist.matches(existing);
				int trackIndex = playlist.getCurrentIndex();
				if (matching && (trackIndex != -1)) {
					// Open the episode screen for the current track.
					intent = new Intent(this, Podcast24868_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast24868_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}

		default:
			handled = false;
			break;
		}

		if ( ! handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saving here stores the list position, playback state and current index each time the screen
	 * leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save scroll position.
		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * Fills the dialogs just before they show. For the metadata dialog, each of the five rows
	 * shows its heading, divider and text when its value is non-empty and hides all three
	 * otherwise, and the title falls back to track_has_no_title. For the progress dialog, it
	 * chooses and starts the task that fetches info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case INFO_DIALOG_METADATA: {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						String infoText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
								? trackInfoTitle :getString(R.string.track_has_no_title);
						text.setText(infoText);
					}

					View headerArtist = trackInfoView.findViewById(R.id.artist_heading);
					View lineArtist = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headerArtist != null) {
							headerArtist.setVisibility(View.VISIBLE);
						}
						if (lineArtist != null) {
							lineArtist.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerArtist != null) {
							headerArtist.setVisibility(View.GONE);
						}
						if (lineArtist != null) {
							lineArtist.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View headerAlbum = trackInfoView.findViewById(R.id.album_heading);
					View lineAlbum = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headerAlbum != null) {
							headerAlbum.setVisibility(View.VISIBLE);
						}
						if (lineAlbum != null) {
							lineAlbum.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerAlbum != null) {
							headerAlbum.setVisibility(View.GONE);
						}
						if (lineAlbum != null) {
							lineAlbum.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View headerYear = trackInfoView.findViewById(R.id.year_heading);
					View lineYear = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headerYear != null) {
							headerYear.setVisibility(View.VISIBLE);
						}
						if (lineYear != null) {
							lineYear.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerYear != null) {
							headerYear.setVisibility(View.GONE);
						}
						if (lineYear != null) {
							lineYear.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View headerShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
					View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headerShoutcast != null) {
							headerShoutcast.setVisibility(View.VISIBLE);
						}
						if (lineShoutcast != null) {
							lineShoutcast.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerShoutcast != null) {
							headerShoutcast.setVisibility(View.GONE);
						}
						if (lineShoutcast != null) {
							lineShoutcast.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View headerDescription = trackInfoView.findViewById(R.id.description_heading);
					View lineDescription = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headerDescription != null) {
							headerDescription.setVisibility(View.VISIBLE);
						}
						if (lineDescription != null) {
							lineDescription.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final View infoView = trackInfoView;
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the scroll
								// view has content to scroll against.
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
						if (headerDescription != null) {
							headerDescription.setVisibility(View.GONE);
						}
						if (lineDescription != null) {
							lineDescription.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}

		case INFO_DIALOG_PROGRESS: {
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				// A live stream is fetched again only when its uri differs from lastPageHtml;
				// otherwise empty info is shown at once. Assets are read through a file
				// descriptor, and everything else through RemoteInfoTask. Each task reports to
				// showTrackInfoDialog through the listener.
				if (item.type.isLiveStream()) {
					if (hasChangedHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener () {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfoDialog(item, info);
							}
						};
						Downloader infoDownloader = new Downloader(listener);
						infoTask = infoDownloader;
						infoDownloader.execute(item.uri);
					}
					else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				}
				else {
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener () {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfoDialog(item, info);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.infoTask = assetTask;
						try {
							String assetPath = item.uri;
							String assetPrefix = playlist != null ? playlist.folder : null;
							// With playlist folder F and uri a.mp3 the asset path becomes F/a.mp3;
							// a null or empty folder leaves the uri unchanged.
							if ((assetPrefix != null) && ( ! assetPrefix.equals(""))) {
								assetPath = assetPrefix + "/" + assetPath;
							}
							assetTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(INFO_DIALOG_PROGRESS);
										setStatusText(item.uri);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						this.infoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else {
				// With no item to fetch, for example after the progress dialog was cancelled, the
				// dialog is removed on a later handler turn rather than during its own
				// preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(INFO_DIALOG_PROGRESS);
						}
					});
				}
			}
			break;
		}
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this playlist and it has
	 * a current index; the service connection and playlist broadcasts call
	 * supportInvalidateOptionsMenu so this runs again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		boolean bActive = false;

		if (item != null) {
			if ((playlist != null) && (audioService != null)) {
				Playlist existing = this.playlist;
				boolean matching = existing.matches(audioService.getPlaylist());
				int trackIndex = existing.getCurrentIndex();
				bActive = matching && (trackIndex != -1);
			}

			item.setVisible(bActive);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted result maps each request code to a RingtoneManager type: 1 ring tone, 2
	 * notification, 4 alarm. The pending request is cleared for every code, whether granted or
	 * denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] sPermissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingPermissionIndex, 1);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingPermissionIndex, 2);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingPermissionIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, sPermissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Only for expandable playlists, the manager's saved status decides what happens on return:
	 * EXPANDED starts a new expansion, SAVED reloads with a one-day maximum age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24868_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long acceptableExpansionAgeMs = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(acceptableExpansionAgeMs);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing, and trackInfoItem
	 * is written only when present; the rest is always written so onCreate can read each key back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(SAVED_STATE_TRACK_INFO, trackInfoItem);
		}
		outState.putString(SAVED_STATE_LAST_BAD7, lastPageHtml);

		// Save track info dialog state.
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH, refreshNeeded);
		outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START intent without starting it, while the cache service is
	 * both started and bound with BIND_IMPORTANT. Receivers are registered only when null, and
	 * onStop unregisters and nulls them, so each start and stop pair registers exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);

		if (audioBound == false) {
			if (audioStarted == false) {
				audioStarted = true;
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if (cacheBound == false) {
			if (cacheStarted == false) {
				cacheStarted = true;
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else if (cacheService != null) {
			cacheService.selectCache(CACHE_FILENAME);
			cacheService.loadAndMerge(CACHE_FILENAME_OLD);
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
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Tears down what onStart set up. It saves an expandable playlist unless the manager is
	 * already saving or expanding, cancels the cache pass, unbinds both services, unregisters all
	 * receivers and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if ( ! Podcast24868_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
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

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}

		// requestSaveCache runs before the cache unbind below, while cacheService still holds the
		// bound instance.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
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

		// Cleared so setStatusText and setCurrentTimeText look the views up again, and so the
		// progress loop stops at its next run.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners, or else swaps
	 * in the current playlist and cache. It then restores the scroll position and handles any
	 * pending automatic play. Automatic play starts only if the service is stopped, or paused on
	 * another playlist; a service paused on this playlist keeps its place, but the request is
	 * consumed anyway.
	 */
	private void refreshRecyclerView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			int layout = R.layout.podcast_list_row_podcast24868;
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, layout);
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

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean matching = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && ( ! matching))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				    playFirstOnLoad = false;
				}
				else if (playFirstOnLoad) {
					boolean matching = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && ( ! matching))) {
						playTrack(0);
					}
					playFirstOnLoad = false;
				}
			}
		}
	}

	/**
	 * Seeds the manager's static slot with an empty playlist that carries the path, modes and
	 * episode class. It then sends EXPAND with the four resource array ids and the file name,
	 * asking for a save afterwards, and starts the refresh animation. The result arrives as
	 * PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24868_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Podcast24868/podcast_playlist_407387_214224_24868";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868_Episode";
		Podcast24868_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24868_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24868_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24868_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24868_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Scrolls to the stored row index, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(MAIN_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, along with the
	 * playlist's playback state name and current index; commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(MAIN_LIST_INDEX, firstVisibleItem);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Can be called from a task's callback thread, so the task and item references are cleared at
	 * once and all dialog and field work is posted to the main handler. For live info the title
	 * gets the song title after a blank line, and five listener and bitrate lines fill the stream
	 * row; the comparison with TrackInfo2.empty() is by reference.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(INFO_DIALOG_PROGRESS);

					if ((info != null) && (info != TrackInfo2.empty())) {
						String lineSeparator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Any non-zero online value counts as online.
						int connectionText = (info.online != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						String connection = getString(connectionText);
						String curListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = connection + lineSeparator
								+ curListeners + lineSeparator
								+ peakListeners + lineSeparator
								+ maxListeners + lineSeparator
								+ bitrate;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG_METADATA);
					// Called after the dialog is shown, with its result ignored.
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Set by onCreateDialog for the metadata dialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/** Controls whether the "share" context menu option is enabled or not. */
	private boolean shareEnabled = true;

	/** Set this to {@code true} to enable setting as ringtone. */
	private boolean ringtoneEnabled = false;
	/** Set this to {@code true} to enable setting as notification sound. */
	private boolean notificationEnabled = false;
	/** Set this to {@code true} to enable setting as alarm sound. */
	private boolean alarmEnabled = false;

	/** Controls whether the "share" menu option is enabled or not. */
	private boolean shareMenuVisible = true;

	private boolean timeVisible = false;
	/**
	 * Created on the main thread with the activity, so posting to it moves dialog work from task
	 * callbacks back to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Applies the mode to the service and the local playlist and stores its name under REPEAT_MODE
	 * in a separate preferences file. A toast shows only for a non-empty message, so the repeat
	 * button announces each change while the menu items, which pass null, do not.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			boolean needShow = (message != null) && (message.length() > 0);
			if (needShow) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Null returns false; a uri differing from lastPageHtml returns true, and one equal to it
	 * returns false.
	 */
	private boolean hasChangedHtml(String html) {
		return (html != null) && ( ! html.equals(lastPageHtml));
	}

	/**
	 * Copies the field into a local first because CacheUpdateTask calls this on a background
	 * thread while onStop may set the field to null.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService cacheService = this.cacheService;
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Keeps the text for onSaveInstanceState, and finds the view again after onStop or playTrack
	 * has cleared the cached reference.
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

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Records the request code and track index, then takes one of three paths. If storage
	 * permission is missing it shows a rationale dialog or asks directly, and the answer arrives
	 * in onRequestPermissionsResult. If the permission is already granted it sets the sound at
	 * once and clears the pending request.
	 */
	private void requestWriteStoragePermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionRequest still holds the requestCode recorded above
							// unless an earlier cancel cleared it.
							ActivityCompat.requestPermissions(Podcast24868.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE:
				startSetRingtone(pendingPermissionIndex, 1);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION:
				startSetRingtone(pendingPermissionIndex, 2);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM:
				startSetRingtone(pendingPermissionIndex, 4);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Records the pending request and, after confirmation, opens the system write-settings screen
	 * for this package; onActivityResult with REQUEST_WRITE_SETTINGS then continues into
	 * requestWriteStoragePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	/**
	 * Checks in order for mounted storage, a playlist, a valid index, a track that is not a live
	 * stream, and telephony when the type is a ring tone, showing a toast at the first failure. It
	 * then starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void startSetRingtone(final int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						String ringtoneName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// Only TYPE_RINGTONE needs phone hardware; notification and alarm sounds are
					// allowed on devices without it.
					if ( ! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Podcast24868.this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current index first so the rows reflect the choice even without a bound service,
	 * then starts PLAY with the cached resume position as SEEK_TO when that position is 0 or more.
	 * The intent is also bound if the service is not yet bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int progress = cacheService.getProgress(track.uri);
				if (progress >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Cleared so setStatusText looks the title view up again on its next call.
			trackTitleView = null;

			if ( ! audioBound) {
				audioStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, and startSetRingtone receives only 1, 2 or 4 from this class.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Before Android 6.0 (API 23) there is no separate write-settings grant, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Hands a newly loaded playlist to the audio service, keeping the service's current track. */
	private void adoptPlaylist(Playlist loaded) {
		// If the service has no playlist, loaded is installed directly. If the service still holds
		// this activity's previous playlist, loaded replaces it and only the playback state is
		// copied over. If it holds a different playlist that is not the same playlist as loaded,
		// nothing changes; when it is the same, loaded's current index is moved to the item the
		// service is playing.
		if ((audioService != null) && (loaded != null)) {
			Playlist existing = audioService.getPlaylist();
			if (existing != null) {
				Playlist.prepare();
				boolean existingPlaylistIsMine = existing.matches(playlist);
				if ( ! existingPlaylistIsMine) {
					if ( ! existing.isSamePlaylist(loaded)) {
						return;
					}
					// The service's own index is kept when loaded's item there is the one playing.
					// Otherwise the playing item is looked up in loaded, first as an item and then
					// by uri.
					int trackIndex = existing.getCurrentIndex();
					// For example, the service at index 3 whose playing item sits at index 5 of
					// loaded sets loaded to 5; if the item is not found the index stays -1, which
					// is invalid, so loaded keeps its own index.
					boolean needSeek = (trackIndex == -1)
							|| ( ! AudioItem.areSame(loaded.getItem(trackIndex), audioService.getCurrentItem()));
					if (needSeek) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = loaded.indexOf(track);
							if (trackIndex == -1) {
								trackIndex = loaded.indexOfUri(track.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (loaded.isValidIndex(trackIndex)) {
						loaded.setCurrentIndex(trackIndex);
					}
				}
				// Copying the state keeps the context menu's Playing and Stopped checks correct
				// for the new instance.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the local one
	 * with repeat OFF and the current shuffle mode, then is reconciled with the service and shown.
	 * A loaded playlist is also saved, while an expansion already asked the manager to save. A
	 * failed load starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay is computed before playlist is replaced, so it reflects whether the
				// service had no playlist or held the old local one.
				boolean autoPlay = (audioService != null)
						           && ((audioService.getPlaylist() == null)
						                   || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast24868_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshRecyclerView();
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Podcast24868_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshRecyclerView();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	 * Supplies the shuffle mode given to playlists built in onCreate and startPlaylistExpand and
	 * to those received by PlaylistManagerReceiver; the local starts at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the rows, and a deletion shows a
	 * toast only when the uri is in this playlist. A LOADED broadcast for either cache file reruns
	 * the reconciliation pass and redraws, and a non-empty error message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String originalUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((originalUrl != null) && (originalUrl.length() > 0)) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(originalUrl);
						if (trackIndex != -1) {
							Toast.makeText(Podcast24868.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					boolean isCacheFileName = filename.equals(CACHE_FILENAME)
							|| filename.equals(CACHE_FILENAME_OLD);
					if (isCacheFileName) {
						cacheTask = new CacheUpdateTask();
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
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast24868.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. State changes redraw the
	 * rows, position changes move the seek bar and time text while the seek bar exists, and an
	 * error message becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying() == false) {
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String delta = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar and progress indicator.
				if (seekBar != null) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.format(position));
					}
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
	
	/**
	 * True when the service is bound and its playlist matches this one, whatever the playback
	 * state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null)
				&& (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in startProgressWhenReady
	 * and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean wait = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			wait = false;
		}
		startProgressWhenReady = wait;
	}

	/**
	 * Runs off the main thread to bring each track's cache entry in line with the files on storage
	 * and with what the service is doing. The result is a Boolean that says whether any entry
	 * changed, and onPostExecute redraws the rows only when it did and the task was not cancelled.
	 * Cancellation is checked before each track, and onStop cancels it.
	 */
	final class CacheUpdateTask extends AsyncTask {
		public CacheUpdateTask() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			AudioCacheService cacheService = Podcast24868.this.cacheService;
			boolean modified = false;
			if ((playlist != null) && (cacheService != null)) {
				// Check the cached entries against the files on storage.
				boolean acceptDownloaded = StorageUtils.isExternalStorageAvailable();
				boolean loadQueue = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean matching = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem activeTrack = matching
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int trackCount = playlist.size();
					for (int n = 0; n < trackCount; n++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(n);
						if (track != null) {
							String localUrl = track.uri;
							boolean isPlayingTrack = track.isSameAs(activeTrack);
							// An available entry whose file is gone is marked unavailable. An
							// unavailable entry with DOWNLOADED status becomes available if its
							// file exists; otherwise its status is reset to NONE.
							if (cacheService.isCached(localUrl)) {
								CacheItem cacheItem = cacheService.getItem(localUrl);
								if (cacheItem.available) {
									boolean fileExists = acceptDownloaded && cachedFileExists(cacheItem.fileName);
									if ( ! fileExists) {
										cacheService.setAvailable(localUrl, false);
										modified = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = acceptDownloaded && cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										cacheService.setAvailable(localUrl, true);
									}
									else {
										cacheService.setStatus(localUrl, CacheItem.CacheStatus.NONE);
									}
									modified = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads restart when downloading is allowed, and only
								// for remote, non-live tracks.
								if (loadQueue && (status == CacheItem.CacheStatus.QUEUED)) {
									if (track.isRemote() && ( ! track.type.isLiveStream())) {
										cacheService.startDownload(track.uri, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING)
										|| (status == CacheItem.CacheStatus.STREAMING)) {
									if ( ! matching || ! isPlayingTrack) {
										cacheService.setStatus(localUrl, CacheItem.CacheStatus.STOPPED);
										modified = true;
									}
								}
							}
							// The active track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change when stopped.
							if (matching && isPlayingTrack) {
								if (audioService.isPlaying()) {
									CacheItem.CacheStatus status = audioService.isStreaming()
											? CacheItem.CacheStatus.STREAMING
											: CacheItem.CacheStatus.PLAYING;
									cacheService.setStatus(localUrl, status);
									modified = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(localUrl, CacheItem.CacheStatus.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run; queued downloads and
					// playing states are left unchanged.
					int trackCount = playlist.size();
					for (int n = 0; n < trackCount; n++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(n);
						if (track != null) {
							String localUrl = track.uri;
							if (cacheService.isCached(localUrl)) {
								CacheItem cacheItem = cacheService.getItem(localUrl);
								if (cacheItem.available) {
									boolean fileExists = acceptDownloaded && cachedFileExists(cacheItem.fileName);
									if ( ! fileExists) {
										cacheService.setAvailable(localUrl, false);
										modified = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = acceptDownloaded && cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										cacheService.setAvailable(localUrl, true);
									}
									else {
										cacheService.setStatus(localUrl, CacheItem.CacheStatus.NONE);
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
		protected final void onPostExecute(Object result) {
			// doInBackground returns the modified flag on every path, so the cast always finds a
			// Boolean.
			boolean changed = (Boolean)result;
			if ( ! isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
