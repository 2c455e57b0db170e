/*
 * Shows one podcast's episode list, keeps it in step with a background playback service and an
 * audio download cache service, and lets the user play, download, share or set episodes as
 * ringtones through buttons, menus and a per-row context menu. onCreate either builds the playlist
 * directly from resource arrays or asks Podcast24877_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast that replaces the playlist field and refreshes the
 * RecyclerView adapter. onStart binds both services and registers four local broadcast receivers,
 * and onStop saves, unbinds and unregisters them in turn, so the service references are only valid
 * between those calls. The playlist, audioService and audioCacheService fields are shared by the
 * UI callbacks, the receivers and a background CacheStatusTask that reconciles cache records with
 * files on disk and with the service's playback state.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

/**
 * The activity listens to its own transport buttons, to row clicks and context-menu creation from
 * the episode list, and to adapter callbacks, so every user action on the list is routed back into
 * this class.
 */
public class Podcast24877 extends AndromoActivity implements View.OnClickListener,
	EpisodeListeners.ItemClickListener,
	EpisodeListeners.ContextMenuListener,
	PlaylistAdapter.AdapterClickListener,
	PlaylistAdapter.AdapterCacheListener {


	/**
	 * Passed to AppUtils.getAppName when building the fallback share text; nothing in this class
	 * assigns it another value.
	 */
	int appIconId = -1;

	//==============================================================================================
	//  Constants
	//==============================================================================================

	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	/**
	 * The three PERMISSIONS_REQUEST_* values serve both as runtime permission request codes and as
	 * the stored permissionRequestCode that later selects ringtone, notification or alarm as the
	 * sound type.
	 */
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int RINGTONE_RESPONSE_CODE = 50;		// a valid request code

	/**
	 * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills the track-info
	 * dialog and the progress dialog shown while info is fetched.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Player type handed to the audio service
	private static final int PLAYER_TYPE_PODCAST = 2;

	/**
	 * Name of the saved playlist file that the playlist manager loads, saves and writes after
	 * expanding.
	 */
	private static final String PLAYLIST_FILE_NAME = "Podcast24877_playlist.json";
	/**
	 * Asset path handed to every PlaylistExpander built here.
	 */
	private static final String PLAYLIST_FOLDER = "Podcast24877/podcast_playlist_407387_214224_24877";
	/**
	 * Class name stored on each built playlist as itemClassName.
	 */
	private static final String EPISODE_CLASS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877_Episode";

	/**
	 * The shared cache file is selected first and the podcast cache file is merged into it; the
	 * cache-loaded broadcast is honoured only for these two names.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	private static final String PODCAST_CACHE_FILE_NAME = "Podcast24877_cache.dat";

	/**
	 * Actions sent to Podcast24877_PlaylistManager; each run ends with one of the
	 * BROADCAST_PLAYLIST_* actions below.
	 */
	private static final String ACTION_PLAYLIST_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877.PlaylistManager.action.EXPAND";
	/**
	 * Extra naming the playlist file, used with both load, save and expand requests.
	 */
	private static final String EXTRA_PLAYLIST_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_TRACK_INDEX = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY";
	private static final String EXTRA_ERROR_MESSAGE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE";

	/**
	 * Sent straight to AudioCacheService when the cache service is not yet bound, so a download
	 * can still start.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD";

	/**
	 * Actions the cache service broadcasts locally; AudioCacheServiceReceiver is registered for
	 * all seven.
	 */
	private static final String BROADCAST_CACHE_DOWNLOADED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_CACHE_STATUS_CHANGE = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_CACHE_ALREADY_IN_CACHE = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_CACHE_DELETED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_CACHE_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_CACHE_CANCELLED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_CACHE_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR";

	/**
	 * Playback broadcasts handled by AudioServiceReceiver, which ignores them unless the service
	 * is playing this playlist.
	 */
	private static final String BROADCAST_STATE_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_AUDIO_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR";

	/**
	 * Outcome broadcasts from SetRingtoneService after a ringtone, notification or alarm sound is
	 * set.
	 */
	private static final String BROADCAST_RINGTONE_SET = "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR";

	/**
	 * Results from the playlist manager handled by PlaylistManagerReceiver.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24877.PlaylistManager.broadcast.ERROR";

	// Update frequency (how often should the data be refreshed)
	private static final long UPDATE_DATA_FREQUENCY = DateUtils.DAY_IN_MILLIS; // 24 hours

	//==============================================================================================
	//  Transient (Non-Static) Members
	//==============================================================================================

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it if null,
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Pending sound request, with -1 meaning none: the request code and track are kept across the
	 * write-settings screen and the storage permission prompt, and cleared on denial, cancel or
	 * completion.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Text last shown in the track title view; saved and restored with the instance state.
	 */
	private String statusText;

	// Tasks
	private TrackInfoTask loadTask;
	/**
	 * The most recently started cache status task; onStop cancels it.
	 */
	private CacheStatusTask cacheTask;

	/**
	 * Reused by setRepeatMode so a new message replaces the one on screen instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	private int cacheFlags = 0xDFFFFFFF;
	private int playbackFlags = 0xDFFFFFFF;

	// Connected services
	private AudioService audioService;
	/**
	 * Started is set before the asynchronous bind completes and bound only in onServiceConnected,
	 * so onStart checks both to avoid binding twice while a connection is pending; onStop resets
	 * both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;

	/**
	 * Set in cacheConnection and nulled in onStop; the cache service is also both started and
	 * bound so it keeps running after unbinding.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheStarted;

	// Playlist Properties
	private static boolean downloadOptionEnabled = true;
	/**
	 * Each flag gates the matching context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;

	/**
	 * Null whenever the options menu has no refresh item, in which case startRefreshSpinner only
	 * records refreshSpinning for onCreateOptionsMenu to apply.
	 */
	private MenuItem refreshMenuItem;

	// Handler for delayed track info loads
	private final Handler handler = new Handler();

	/**
	 * The layout manager is also read by saveListPosition and restoreListPosition to keep the
	 * scroll position across reloads.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	//==============================================================================================
	//  Instance
	//==============================================================================================

	private static AdGate andromoHelper = new AdGate();

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24877_activity_title);
	}

	@Override
	protected String getActivityType() {
		return "Podcast";
	}

	@Override
	protected boolean isHomeActivity() {
		return false;
	}

	@Override
	protected boolean shouldShowAds() {
		// Ads are allowed or not by AdGate under the key "none".
		return andromoHelper.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	//==============================================================================================
	//  Public Methods
	//==============================================================================================
	@Override
	public void loadAds() {
		// Besides the base ads, a banner is loaded into contentAdLayout.
		super.loadAds();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the return from the write-settings screen: if writing is now allowed and a
		// request is pending, the ringtone flow resumes with the stored code and track, and
		// setRingtoneWithPermission then clears the state itself; if still refused the pending
		// request is dropped.
		boolean denied = false;
		if (requestCode == RINGTONE_RESPONSE_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				denied = true;
			}
		}
		if (denied) {
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches the transport buttons by view id; playback commands go to the audio service
		// as intents started with startService, using the service's own action strings and class.
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before the play intent so the track index in
				// the extra refers to this list; with no playlist the index is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PODCAST;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
				startService(intent);

				Analytics.logEvent(
					getActivityType(),
					"Play",
					"Podcast24877"
				);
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
			// When the service is already playing this playlist the skip is done by the service;
			// otherwise only the local cursor moves and the list is redrawn so the highlighted row
			// changes.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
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
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				mode = ShuffleMode.SHUFFLE;
			} else {	// otherwise assume 'SHUFFLE'
				mode = ShuffleMode.SEQUENTIAL;
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode; with no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (mode) {
			case OFF:
				mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = RepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu entries are added with the track position as the item id and the action
		// as the group id, so the id gives the row and the group picks the case below; an id of -1
		// is not a row entry and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);

		boolean handled = true;
		switch(item.getGroupId()) {
		// Groups 1 to 3 set the track as ringtone, notification or alarm sound; first the system
		// write-settings permission is checked, and the request is either carried on or parked
		// until the user grants it.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
				}
			}
			break;
		case 4:
			// Builds a plain-text send intent from describeTrack; a missing playlist or item shows
			// an error toast and no share sheet is opened.
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						String trackDetails = describeTrack(selectedItem);
						String text = (trackDetails.length() == 0)?
								getString(R.string.listening_to, AppUtils.getAppName(this, appIconId)) : trackDetails;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Stores the item in pendingItem and shows the progress dialog; onPrepareDialog reads
		// pendingItem to start the actual info fetch.
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		// Download and play: only for downloadable items that are not live streams; a pending play
		// intent for this track is attached so the cache service can start playback when the
		// download finishes.
		case 11: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// A fresh request code keeps each pending intent distinct, since the
						// platform treats pending intents with equal intents and request codes as
						// the same one even when their extras differ.
						int requestCode = RequestCodes.next();
						PendingIntent intent = createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, requestCode);
						if (intent != null) {
							// Without a bound cache service the request travels as a DOWNLOAD
							// intent whose extras carry the uri, autoplay flag and pending intent;
							// with one it is a direct call.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
								startService(downloadIntent);
							} else {
								audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, intent);
							}
							Analytics.logEvent(getActivityType(), "Play", "Podcast24877");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		}
		// Download only, with autoplay off; the same downloadable and non-live checks apply as for
		// download and play.
		case 12: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						} else {
							audioCacheService.startDownload(selectedItem.uri, false);
						}
					}
				}
			}
			break;
		}
		// Cancelling needs the bound cache service; with none, the choice does nothing.
		case 13: {
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		}
		// Stream (14) and play (15) both go through playTrackAt, which resumes from any saved
		// progress.
		case 14:
		case 15: {
			playTrackAt(trackIndex);
			Analytics.logEvent(getActivityType(), "Play", "Podcast24877");
			break;
		}
		// Pause applies only when the service holds this playlist and this row is its current
		// track; otherwise the choice is ignored.
		case 16: {
			boolean same = false;
			if (audioService != null && playlist != null) {
				same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
			}
			if (same) {
				audioService.playerType = PLAYER_TYPE_PODCAST;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case 17: {
			boolean same = false;
			if (audioService != null && playlist != null) {
				same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
			}
			if (same) {
				audioService.playerType = PLAYER_TYPE_PODCAST;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		// Rewind: for the track now loaded in the service it seeks to 0 and clears the saved
		// progress; for any other track only the saved progress is cleared, and that needs the
		// cache service; the list is redrawn only when something was reset.
		case 18: {
			boolean resetRequired = false;
			if (audioService != null && playlist != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (same) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					resetRequired = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						resetRequired = true;
					}
				}
				if (resetRequired) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Deletes the cached file, through a DELETE intent when the cache service is not bound and
		// through a direct call when it is.
		case 19: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(selectedItem.uri);
					}
				}
			}
			break;
		}
		// Any other group is not ours, so the base class handles it.
		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores dialog and refresh state, then either builds the playlist at
		// once or asks the playlist manager for it, leaving the result to PlaylistManagerReceiver.
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set app name
		setActivityTitle(R.string.Podcast24877_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore if there is a prior state
		boolean trackInfoPending;
		// A track-info dialog counts as pending if it was showing or if an info fetch was in
		// progress, which shows as a saved pendingItem.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setStatusText(statusText);

			// The spinner and refresh-action flags are restored so onCreateOptionsMenu can rebuild
			// the menu as it was.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check for arguments
		Intent intent = getIntent();
		if (intent != null) {
			// A launch may name a track to play once the playlist and service are ready; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle the playlist's expandability is worked out from the track type
		// and file arrays.
		if (!Podcast24877_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Podcast24877_track_types,
				R.array.Podcast24877_track_files
			);
			if (playlistExpandable) {
				refreshNeeded = true;
				// An expandable playlist is loaded from its saved file, passing a max age of
				// UPDATE_DATA_FREQUENCY normally but 0 when a track-info dialog is being restored.
				loadPlaylist((!showingTrackInfo && !trackInfoPending)? UPDATE_DATA_FREQUENCY : 0L);
			}  else {
				// A non-expandable playlist is built in place from the resource arrays and shown
				// without going through the manager.
				PlaylistExpander pl = new PlaylistExpander(this);
				pl.path = PLAYLIST_FOLDER;
				PlaylistExpander tracks = pl.fromResources(
					this,
					R.array.Podcast24877_track_files,
					R.array.Podcast24877_track_titles,
					R.array.Podcast24877_track_descriptions,
					R.array.Podcast24877_track_types
				);
				tracks.source = PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.itemClassName = EPISODE_CLASS_NAME;

				playlist = tracks.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a fresh start still works out expandability so the
			// refresh action appears, and an expansion in progress shows the spinner; the result
			// arrives later as a broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast24877_track_types,
					R.array.Podcast24877_track_files
				);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast24877_PlaylistManager.isExpanding(this)) {
				// Start refresh spinner
				startRefreshSpinner();
			}
		}

		//noinspection ResourceType
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Collapses the refresh action view and clears the pending-spinner flag, so a later menu
	 * rebuild does not restart it.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards; the manager first receives a template playlist with this screen's folder, modes
	 * and item class through its static holder, and the result comes back as
	 * BROADCAST_PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Podcast24877_PlaylistManager.class);

		PlaylistExpander pl = new PlaylistExpander(this);
		pl.path = PLAYLIST_FOLDER;
		pl.source = PlaylistSource.MANUAL;
		pl.shuffleMode = getShuffleMode();
		pl.repeatMode = RepeatMode.OFF;
		pl.itemClassName = EPISODE_CLASS_NAME;
		Podcast24877_PlaylistManager.setCurrentPlaylist(pl.build());

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast24877_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast24877_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast24877_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast24877_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start refresh spinner
		startRefreshSpinner();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
		// Builds the two dialogs by id; the info dialog's view is kept in trackInfoView so
		// onPrepareDialog and onSaveInstanceState can reach its fields and scroll position.
		Dialog dialog;
        switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)

					// Confirm button
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming or cancelling clears showingTrackInfo so the dialog is
							// not restored after recreation.
							showingTrackInfo = false;
						}
					})

					// Event for dismiss
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})

					// Build dialog
					.create();
				break;
			}
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog ad = new ProgressDialog(this);
				dialog = ad;
				ad.setMessage(getString(R.string.getting_track_info));
				ad.setIndeterminate(true);
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog aborts the running fetch and forgets the
						// pending item; when no task is running this listener leaves everything as
						// it is.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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
		// The share item is pinned to the action bar when shareOnActionBar is set, and the refresh
		// item is kept only when the playlist can be refreshed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Option: Share
		if (shareOnActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Option: Refresh
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshMenuItem is
			// known.
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels any in-flight info fetch and drops the pending item and service reference before
		// the activity goes away.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the options menu; items not handled here fall through to the base class.
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding so refreshList can restore it when
				// the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent(
					getActivityType(),	// Category
					"Refresh",	// Event
					"Podcast24877"
				);
				break;
			}
			case R.id.share: {
				String text = "";
				// Share text comes from the service when it is active: the now-playing text
				// wrapped in listening_to, plus a space and the current item's uri; for example
				// now-playing "T" and uri "u" give the listening_to text for "T" followed by " u".
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						if (text.length() > 0) text += " ";
						text += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeTrack(currentItem);
				}
				// If nothing could be described, the app name is used so the share text is never
				// empty.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appIconId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.goto_current_track: {
				// Opens the episode screen for the current track only when the service holds this
				// playlist and there is a current index; the playlist is passed through the
				// manager's static holder.
				boolean same = false;
				int trackIndex = -1;
				if (playlist != null && audioService != null) {
					same = playlist.isSamePlaylist(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
				}
				if (same && trackIndex != -1) {
					Intent intent = new Intent(this, Podcast24877_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast24877_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					// Menu choices set the repeat mode without a toast, unlike the repeat button.
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				handled = false;
				break;
			}
			default:
				handled = false;
				break;
		}
		// The base class is asked only for items not handled here.
		return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so returning to the screen can scroll back to
        // it.
        super.onPause();
		saveListPosition();

		configChanging = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the dialog each time it is shown, since showDialog reuses the created dialog.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				// Each info section has a heading, a divider line and a text view; all three are
				// hidden when the value is empty, and a missing title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					// Set title
					TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleLabel != null) {
						titleLabel.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Set artist (hide if empty)
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView label = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (label != null) {
							label.setText(trackInfoArtist);
							label.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (label != null) label.setVisibility(View.GONE);
					}

					// Set album (hide if empty)
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					label = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (label != null) {
							label.setText(trackInfoAlbum);
							label.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (label != null) label.setVisibility(View.GONE);
					}

					// Set year (hide if empty)
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					label = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (label != null) {
							label.setText(trackInfoYear);
							label.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (label != null) label.setVisibility(View.GONE);
					}

					// Set shoutcast (hide if empty)
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (label != null) {
							label.setText(trackInfoShoutcast);
							label.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (label != null) label.setVisibility(View.GONE);
					}

					// Set description (hide if empty)
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					label = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (label != null) {
							label.setText(trackInfoDescription);
							label.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted because the restored offset can only be
								// applied after the description has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (label != null) label.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Starts fetching info for pendingItem: live streams go through a Downloader unless
			// their uri equals lastBadHtml, in which case empty info is shown at once; assets are
			// read through an AssetInfoTask and other items through a RemoteInfoTask; every path
			// ends in startTrackInfoLoad, with a null result replaced by TrackInfo2.empty().
			case DIALOG_GET_TRACK_INFO: {
				AudioItem itemToLoad = pendingItem;
				if (itemToLoad != null) {
					final AudioItem item = itemToLoad;
					if (itemToLoad.type.isLiveStream()) {
						if (differsFromLastBadHtml(itemToLoad.uri)) {
							pendingItem = itemToLoad;
							TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 result) {
									final TrackInfo2 trackInfo;
									if (result == null) {
										trackInfo = TrackInfo2.empty();
									} else {
										trackInfo = result;
									}
									startTrackInfoLoad(item, trackInfo);
								}
							};
							Downloader downloader = new Downloader(handler);
							loadTask = downloader;
							downloader.execute(itemToLoad.uri);
						} else {
							startTrackInfoLoad(itemToLoad, TrackInfo2.empty());
						}
					} else {
						pendingItem = itemToLoad;
						TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 result) {
								final TrackInfo2 trackInfo;
								if (result == null) {
									trackInfo = TrackInfo2.empty();
								} else {
									trackInfo = result;
								}
								startTrackInfoLoad(item, trackInfo);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(handler);
							loadTask = assetTask;
							try {
								String assetName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist folder when one is set; for
								// example folder "f" and uri "a.mp3" open "f/a.mp3".
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
											Toast.makeText(Podcast24877.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
							loadTask = remoteTask;
							remoteTask.execute(itemToLoad.uri);
						}
					}
				} else {
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
								Toast.makeText(Podcast24877.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only when the service holds this playlist and it
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean same = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				same = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			item.setVisible(same && trackIndex != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs after the storage permission prompt; an empty result array means the prompt was
		// cancelled. The track comes from permissionTrackIndex stored before the request, and the
		// pending state is cleared afterwards on every path, including the base-class one.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
    protected void onRestart() {
        super.onRestart();

		// After the activity was stopped, an expandable playlist checks the manager's last status:
		// EXPANDED triggers a fresh expansion and SAVED a load with the usual max age.
		if (playlistExpandable) {
			AdLoader.reset();

			// Check whether we have expanded or saved since being stopped
			PlaylistStatus status = Podcast24877_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}  else if (status == PlaylistStatus.SAVED) {
				// Load if current after a suitable interval
				loadPlaylist(UPDATE_DATA_FREQUENCY);
			}
		}
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the dialog, fetch, refresh and status state read back in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise no offset is saved and onCreate restores 0.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
    public void onStart() {
        super.onStart();

		// Binds the audio service and starts and binds the cache service, then registers the four
		// receivers; the connections fill in the service fields asynchronously.
		this.playerType = PodcastPreferences.getPlayMode(this);

		// Start and connect to audio service
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
			// The audio service is bound with BIND_AUTO_CREATE and the START action but not
			// started here; playback commands later start it with startService.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and connect to audio cache service
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, and the bind is marked important.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectCache(CACHE_FILE_NAME);
			audioCacheService.loadAndMerge(PODCAST_CACHE_FILE_NAME);
		}

		// Register an AudioCacheServiceReceiver
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_CACHE_DOWNLOADED);
			intentFilter.addAction(BROADCAST_CACHE_STATUS_CHANGE);
			intentFilter.addAction(BROADCAST_CACHE_ALREADY_IN_CACHE);
			intentFilter.addAction(BROADCAST_CACHE_DELETED);
			intentFilter.addAction(BROADCAST_CACHE_LOADED);
			intentFilter.addAction(BROADCAST_CACHE_CANCELLED);
			intentFilter.addAction(BROADCAST_CACHE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			// Each receiver is registered only if none is registered yet, so a repeated onStart
			// does not register it twice.
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Register an AudioServiceReceiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_AUDIO_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register a SetRingtoneReceiver
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register a PlaylistManagerReceiver
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if pending expansion
        if (playlistExpandable) {
			// An expandable playlist is saved on stop unless the manager is already saving or
			// expanding it.
			if (!Podcast24877_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from audio service
		if (audioServiceBound) {
			// Unbinding resets both audio flags so the next onStart binds again.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter is detached from the cache before the cache service is unbound.
			adapter.setCache((CacheSnapshot) null);
		}

		// Save cache
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Disconnect from audio cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		// Unregister the AudioCacheServiceReceiver
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Unregister the AudioServiceReceiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the SetRingtoneReceiver
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the PlaylistManagerReceiver
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
    }

	//==============================================================================================
	//  Private Members (Transient)
	//==============================================================================================

	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Inflated view of the track-info dialog; holds the text views and the scroll view read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	View trackInfoView;

	/**
	 * Scroll offset of the info dialog's description, reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; set before the progress dialog is shown and cleared when
	 * the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;

	// Last bad 7 html (url that did not contain usable metadata)
	volatile String lastBadHtml;

	// Is this a playlist that can expand?
	private boolean playlistExpandable;

	// Are we tracking an autoplay index?
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once the playlist and the audio service are both available.
	 */
	private boolean autoPlayPending;

	// Is the refresh spinner spinning?
	private boolean refreshSpinning;
	// Do we need a refresh action?
	private boolean refreshNeeded;

	// Is current dialog show track info?
	boolean showingTrackInfo;

	// Displayed playlist (local view)
	private Playlist playlist;

	// Current cache snapshot (local view)
	private CacheSnapshot cacheSnapshot;

	/**
	 * Progress views are looked up lazily and dropped in onStop.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	//==============================================================================================
	//  Private Static Methods
	//==============================================================================================

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
												 String title, int requestCode) {
		// Wraps the play intent in a pending intent for the audio service; the request code keeps
		// it distinct from others.
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for the audio service naming the track index, player type, playlist id
	 * when there is a playlist, the manager's action prefix and a non-empty title; it also carries
	 * a pending intent that starts the playlist manager's load of PLAYLIST_FILE_NAME, under its
	 * own fresh request code.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast24877_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}

		Intent loadIntent = Podcast24877_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
			loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private static boolean isExternalStorageMounted() {
		// True only when external storage is mounted for reading and writing.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	//==============================================================================================
	//  Private Methods
	//==============================================================================================

	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album, artist = item.artist, date = item.date;
				boolean hasAlbum = (album != null && album.length() > 0),
						hasArtist = (artist != null && artist.length() > 0),
						hasDate = (date != null && date.length() > 0);
				text = title;
				if (hasAlbum || hasArtist || hasDate) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) text += ", " + artist;
						if (hasDate) text += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					} else {
						if (hasArtist) {
							text += artist;
							if (hasDate) text += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						} else {
							if (hasDate) text += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					text += ")";
				}
				if (text.length() > 0) text += " ";

				text += item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Finishes a fetch: the task and pending item are cleared first, then the progress dialog is
	 * swapped for the info dialog on the handler's queue, after the track info has been copied
	 * into the fields onPrepareDialog reads.
	 */
	private void startTrackInfoLoad(final AudioItem item, final TrackInfo2 trackInfo) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					applyTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Copies fetched info into the dialog fields: a non-empty song title is added to the item
	 * title after a blank line, and the shoutcast section lists status, listeners, peak, maximum
	 * and bitrate on separate lines; artist, album and year are set empty so their sections are
	 * hidden.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcastText;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0)?
				item.title + newline + newline + trackInfo.getSongTitle() : item.title;
			shoutcastText = getString(trackInfo.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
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
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean differsFromLastBadHtml(String itemUri) {
		return (itemUri != null && !itemUri.equals(lastBadHtml));
	}

	/**
	 * The service field is copied into a local once because this runs from the background cache
	 * task, and onStop can null the field; the same reference is then used for the check and for
	 * getFilePath.
	 */
	private boolean isCachedFile(String filename) {
		AudioCacheService audioCacheService = this.audioCacheService;
		return (
				audioCacheService != null &&
					filename != null && filename.length() > 0 &&
					new File(audioCacheService.getFilePath(filename)).exists()
		);
	}

	/**
	 * True only when both the service and a local playlist exist and the service's playlist is the
	 * same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		// If the audio service is currently running this playlist, perform command via audio service
		return (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Asks the manager to load the saved file; a PLAYLIST_NOT_LOADED reply makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Podcast24877_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Before Android M apps need no runtime grant to write system settings, so this is true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this): true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as a
	 * device without it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The playlist is placed in the manager's static holder before the save request is sent, so
	 * the manager finds it when it handles the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Podcast24877_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		Podcast24877_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to the service and to the local playlist, stores its name under REPEAT_MODE
	 * with a synchronous commit, and shows the message in the reused toast when one is given.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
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

	/**
	 * Remembers the text so it survives recreation, and looks the view up only when it is not
	 * cached.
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

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Each call starts a new task and replaces the stored reference.
	 */
	private void startCacheStatusTask() {
		cacheTask = new CacheStatusTask();
		if (cacheTask != null) cacheTask.execute();
	}

	// Brings a newly loaded playlist in line with the one held by the audio service
	private void syncWithService(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while keeping its place: if the service
		// holds a different playlist that matches neither the old local list nor the new one, the
		// service is left as it is. Otherwise the service's current index is kept when the new
		// list has the playing item there, or else the item is searched for by identity and then
		// by uri; for example an item playing at index 3 that now sits at 5 moves the new list's
		// current index to 5.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so rows and menus show the real state for
				// the new list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index stored by saveListPosition, or to the top when none is stored.
	 */
	private void restoreListPosition() {
		// Restore saved list position if available
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state and current track, in the activity's private preferences.
	 */
	private void saveListPosition() {
        // Save current position in list
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
    }

	/**
	 * Makes the row current and asks the service to play it, passing the cached progress as
	 * SEEK_TO when it is 0 or more so playback resumes where it stopped; without a bound service
	 * only the local index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}
			startService(intent);

			// Prevent re-use of recycled track title view when service is not yet bound
			trackTitleView = null;

			// A play started before the connection exists also binds the service so later
			// broadcasts and commands reach it.
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise gives it the new playlist and the cache; then
	 * restores the scroll position and carries out any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24877));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCache(audioCacheService);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// A requested track is played only when the service is stopped, or paused on another
			// playlist, so a running session is not cut off; the request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrackAt(0);
				}
			} else {
				// With no autoplay request the pending flag is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the button code.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Stores the pending request and asks the user to confirm before opening the system
	 * write-settings screen for this package; the answer returns through onActivityResult, and
	 * declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		// Note that onActivityResult is called on completion of ACTION_MANAGE_WRITE_SETTINGS
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch(whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent requestPermissionIntent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						requestPermissionIntent.setData(Uri.parse(
							"package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(requestPermissionIntent, RINGTONE_RESPONSE_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Second stage of setting a sound: checks the storage write permission, asking for it with a
	 * rationale dialog when the platform suggests one; the prompt result arrives in
	 * onRequestPermissionsResult under the same request code, which maps it back to the sound
	 * type.
	 */
	private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							switch(whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Podcast24877.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequestCode);
			}
		} else {
			// With the permission already held, the request code is mapped to a sound type at once
			// and the pending state is cleared.
			int soundType;
			switch(permissionRequestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				soundType = RingtoneManager.TYPE_RINGTONE;
				setTrackAsSound(permissionTrackIndex, soundType);
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				soundType = RingtoneManager.TYPE_NOTIFICATION;
				setTrackAsSound(permissionTrackIndex, soundType);
				break;
			case PERMISSIONS_REQUEST_ALARM:
				soundType = RingtoneManager.TYPE_ALARM;
				setTrackAsSound(permissionTrackIndex, soundType);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that storage is mounted, the playlist exists, the index is valid, the item
	 * is not a live stream and, for ringtones only, that the device has phone service; then sends
	 * the item, folder and type to SetRingtoneService, and each failed check shows its own toast.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType) {
		int id;
		switch(soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * Starts the spinner at once when the refresh item exists; otherwise records the request so
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshSpinner() {
		// Check whether we have the refresh action
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	//==============================================================================================
	//  External Broadcast Receivers
	//==============================================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_RINGTONE_SET.equals(action)) {

			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {

			}
		}
	}

	//==============================================================================================
	//  Broadcast Receivers
	//==============================================================================================

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts to manager results: loaded and expanded playlists replace the local one, a
			// failed load triggers an expansion, and an expansion error stops the spinner.
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// previous list; a service with no playlist also counts.
				boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Podcast24877_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					// A loaded playlist is saved straight back; the expanded branch below skips
					// this because the expand request already asks the manager to save after
					// expanding.
					savePlaylist();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					supportInvalidateOptionsMenu();
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Podcast24877_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshing();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String statusCode = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// The status string is parsed with Enum.valueOf, which throws for a name that
					// is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch(status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws rows on cache status changes, shows a toast when a deleted file belongs to
			// this playlist, starts a cache status task once either of the two cache files has
			// loaded, and shows cache error messages.
			String action = intent.getAction();
			if (BROADCAST_CACHE_STATUS_CHANGE.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if (BROADCAST_CACHE_DOWNLOADED.equals(action) ||
				BROADCAST_CACHE_ALREADY_IN_CACHE.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if (BROADCAST_CACHE_DELETED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					boolean playlistChanged = false;
					if (playlist != null) {
						int index = playlist.indexOfUri(fromUri);
						if (index != -1) {
							playlistChanged = true;
						}
					}
					if (playlistChanged) {
						Toast.makeText(Podcast24877.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if (BROADCAST_CACHE_LOADED.equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(CACHE_FILE_NAME) || fileName.equals(PODCAST_CACHE_FILE_NAME)) {
						startCacheStatusTask();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			} else if (BROADCAST_CACHE_CANCELLED.equals(action)) {
			} else if (BROADCAST_CACHE_ERROR.equals(action)) {
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast24877.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Take no action if we are not playing this playlist
			if (!isPlayingThisPlaylist()) return;

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// The seek position updates the bar and time label only while a seek bar is
				// attached.
				if (seekBar != null) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_AUDIO_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	//==============================================================================================
	//  Service Consumers
	//==============================================================================================

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
				} else {
					if (playlist.isSamePlaylist(pl)) {
						playlist = pl;
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}
				startCacheStatusTask();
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
			// Only the bound flag is cleared; the service reference stays until onStop or
			// onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache(CACHE_FILE_NAME);
			audioCacheService.loadAndMerge(PODCAST_CACHE_FILE_NAME);

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCache(audioCacheService);
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Drops the snapshot and detaches the adapter from the cache so rows stop querying a
			// service that is gone.
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCache((CacheSnapshot) null);
		}
	};

	//==============================================================================================
	//  Listeners
	//==============================================================================================

	private boolean timeLabelVisible = false;
	/**
	 * Each run shows or hides the time label and flips the flag; the flag starts false, so the
	 * first run hides the label and the next shows it.
	 */
	private BlinkTimer timeLabelBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeLabelVisible?
					View.VISIBLE : View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the bar and time label from the service's position, showing 0:00 when the
			// position is -1, and reposts itself every second only while the service is playing.
			if (audioService == null || seekBar == null) return;
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeText(formatTime(position));
			} else {
				seekBar.setProgress(position);
				setTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * -1 means no header colour, so lastHeaderColor keeps the last one.
	 */
	@Override
	protected void applyThemeColors(int headerColor, int accentColor) {
		if (headerColor != -1) {
			lastHeaderColor = headerColor;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; the playlist is passed through the manager's static
		// holder, and an interstitial is shown before the episode screen is opened through
		// IntentLauncher.
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast24877_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24877_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(
			Podcast24877.this,
			new IntentLauncher(Podcast24877.this, intent)
		);
	}

	// Last header colour passed to applyThemeColors
	private int lastHeaderColor;

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the per-row menu; every entry uses the row position as its item id and an action
		// code as its group, matching the cases in onContextItemSelected. With no cache service
		// only the share entry can appear.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		boolean playingThis;
		if (audioCacheService != null) {
			// Items that still need downloading get download, cancel and stream entries depending
			// on their cache status, for example download and play plus download when the status
			// is none of queued, downloading, downloaded or playing.
			if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
				if (downloadOptionEnabled) {
					String itemUri = item.uri;
					boolean show = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(itemUri);
						if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING
							|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
							show = false;
						} else {
							show = true;
						}
					}
					if (show) {
						if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
							menu.add(11, position, 0,
								R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0,
							R.string.audio_context_menu_download);
					}
				}
				String itemUri = item.uri;
				boolean show = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(itemUri);
					if (status == CacheStatus.DOWNLOADING) {
						show = true;
					}
				}
				if (show) {
					menu.add(13, position, 0,
							R.string.audio_context_menu_cancel_download);
				}
				itemUri = item.uri;
				show = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(itemUri);
					if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING
						|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
						show = false;
					} else {
						show = true;
					}
				}
				if (show) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				playingThis = false;
				if (audioService != null && playlist != null) {
					playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				}
				// Pause, stop and rewind are offered only for the service's current track; rewind
				// also appears for other rows with saved progress above 0.
				if (playingThis && audioService.isPlaying()) {
					menu.add(16, position, 0,
						R.string.audio_context_menu_pause);
				}
				if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0,
							R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0,
							R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0,
							R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// Items playable without downloading get play unless already playing, pause while
				// playing or preparing, stop unless stopped, rewind when there is progress, and
				// delete when a local cached copy exists.
				playingThis = false;
				if (audioService != null && playlist != null) {
					playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				}
                // These entries follow the local playlist's playback state, which syncWithService
                // copies from the service.
                PlaybackState state = playlist.playbackState;
                if (!playingThis || state != PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (playingThis) {
                    if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != PlaybackState.Stopped) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                    menu.add(19, position, 0,
                        R.string.audio_context_menu_delete);
                }
            }
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	//==============================================================================================
	//  Cache Status Task
	//==============================================================================================

	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reconciles each playlist item's cache record with the files on disk and with the
			// service's playback: an available record whose file is missing, or whose storage is
			// unavailable, is marked unavailable; an unavailable DOWNLOADED record is marked
			// available again if its file exists, or reset to NONE if not. Returns whether any
			// record changed.
			AudioCacheService audioCacheService = Podcast24877.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean audIsSet = StorageUtils.isExternalStorageAvailable();
				boolean isAutoDownloadEnabled = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, a placeholder from
					// AudioItem.empty() is compared instead of the service's item.
					AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// The loop also stops as soon as the task is cancelled, for example by onStop.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);

							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.available) {
									if (!(audIsSet && isCachedFile(cacheItem.fileName))) {
										audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheStatus.DOWNLOADED) {
										if (audIsSet && isCachedFile(cacheItem.fileName)) {
											audioCacheService.setAvailable(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheStatus.NONE);
										}
										changed = true;
									}
								}

								CacheStatus status = cacheItem.status;
								// Queued items start downloading when automatic downloads are
								// allowed; otherwise a record still marked PLAYING or STREAMING is
								// set to STOPPED unless it is the item the service is playing.
								if (isAutoDownloadEnabled && status == CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.startDownload(item.uri, false);
									}
								} else {
									if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
										if (!playingThis || !isPlayingItem) {
											audioCacheService.setStatus(uri, CacheStatus.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The item the service is on is marked STREAMING or PLAYING while
							// playing, or PAUSED when paused.
							if (playingThis && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheStatus.PLAYING);
									}
									changed = true;
								} else {
                                    if (audioService.isPaused()) {
                                        audioCacheService.setStatus(uri, CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; playback statuses are
					// left unchanged.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.available) {
									if (!(audIsSet && isCachedFile(cacheItem.fileName))) {
										audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheStatus.DOWNLOADED) {
										if (audIsSet && isCachedFile(cacheItem.fileName)) {
											audioCacheService.setAvailable(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only when the task ran to the end and changed at least one record.
			if (!isCancelled() && changed.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
