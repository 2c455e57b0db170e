/*
 * Shows one podcast's episode list and lets the user play, stream, download, delete, share or
 * inspect each episode, and set one as a ringtone, notification or alarm sound. Playback runs in
 * AudioService and downloads in AudioCacheService; onStart binds both and onStop unbinds them, and
 * the two ServiceConnection callbacks hand the shared Playlist to the player and the cache to the
 * list adapter. CacheUpdateTask runs after each connection or cache load, and it brings each row's
 * cache record into line with the files on storage and the player's state. The playlist is loaded,
 * expanded and saved by Podcast24882_PlaylistManager through service intents, and its results come
 * back as local broadcasts to PlaylistManagerReceiver. Track-info lookups, the ringtone permission
 * chain and the refresh spinner each keep their pending state in fields, so they can resume after
 * a settings screen, a permission prompt or a configuration change.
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

public class Podcast24882 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
	 * the Download and Download-and-play entries for remote episodes that are not downloaded.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Static gate shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();
	/**
	 * Passed to AppUtils.getAppName to build the fallback "listening to" share text when an
	 * episode gives no text.
	 */
	int sourceId = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to
	 * continue the ringtone flow. Runtime permission requests use the group numbers 1 to 3
	 * instead.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Context-menu group waiting on a permission: 1 ringtone, 2 notification, 3 alarm, and -1 for
	 * none. The same value is also used as the runtime permission request code, so
	 * onRequestPermissionsResult can map the answer back to a sound type.
	 */
	private int pendingPermissionGroup = -1;
	/**
	 * Track index that goes with pendingPermissionGroup; both are reset to -1 together on every
	 * outcome.
	 */
	private int pendingPermissionItem = -1;

	/**
	 * SharedPreferences keys written by savePosition; restoreScroll reads LIST_INDEX_KEY to scroll
	 * back to the first fully visible row.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Replaced from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Created once and reused by setRepeatMode, so repeated taps replace the text of one toast
	 * instead of queuing several.
	 */
	private Toast toast = null;

	// Service Variables
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean audioBound = false;
	/**
	 * Set when bindService has been called but the connection has not arrived yet. It stops
	 * onStart and playTrack from binding twice, and onStop resets it.
	 */
	private boolean audioStartRequested = false;
	private int unsetPrimary = -536870913;
	private int unsetSecondary = -536870913;
	/**
	 * Same pair of flags as for the audio service, for the cache service: bound, and bind in
	 * flight.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private boolean audioCacheStarting;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The last cache reconciliation started by startCacheUpdate; onStop cancels it so its loop
	 * stops early.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Episode list shown by the adapter. It is null until the manager finishes loading, or until
	 * onCreate builds it from resources, and it is replaced on each PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Per-podcast file names: the playlist JSON handed to the manager, and the cache records
	 * merged into the shared "audio_cache.dat".
	 */
	private static final String PLAYLIST_FILENAME = "Podcast" + "24882" + "_playlist.json";
	private static final String CACHE_FILENAME = "Podcast" + "24882" + "_cache.dat";

	// Layout Providers
	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the time label according to blinkVisible, then flips the flag, so
	 * the label alternates between visible and invisible on successive ticks.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created while the activity is being constructed on the main thread, so posted runnables run
	 * on the main looper; track-info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private TextView trackTitleView;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	/**
	 * Copies the player position to the seek bar and time label. It reschedules itself every 1000
	 * ms only while the service reports playing, so it stops by itself after pause or stop. A
	 * position of -1 means there is no position, and the label shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int playPos = audioService.getPosition();
					if (playPos != -1) {
						progressBar.setProgress(playPos);
						setCurrentTimeText(formatTime(playPos));
					} else {
						progressBar.setProgress(playPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(Podcast24882.this.progressRunnable, 1000L);
					}
					return;
				}
			}
		}
	};
	private int displayRotation = -1;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the track-info dialog; onPrepareDialog scrolls back to it after
	 * layout, and setting it to 0 starts a new dialog at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog. setTrackInfo fills these fields, onSaveInstanceState saves
	 * them, and onPrepareDialog shows or hides a section for each one according to whether it is
	 * empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Episode whose info lookup is under way. It stays non-null until prepareTrackInfo or a
	 * failure clears it, and a non-null value saved across recreation restarts the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Lookup task now running; it is cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask activeTask;
	/**
	 * URI compared by hasNewBadHtml; when a live stream's URI equals it, the stream lookup is
	 * skipped and empty info is shown. It is volatile, so a write from any thread is seen by the
	 * others.
	 */
	volatile String lastBadHtml;
	/**
	 * Refresh action item from the latest options menu, or null when the menu has not been built
	 * or refresh was removed.
	 */
	private MenuItem refreshMenuItem;

	// UI variables
	private String statusText;
	/**
	 * True when the track resources describe a playlist that the manager must expand; only then
	 * does onStop save the playlist and onRestart reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a refresh that started before the menu item existed, so onCreateOptionsMenu can
	 * expand the action view later.
	 */
	private boolean refreshInProgress;
	/**
	 * Track index from the launch intent, with -1 for none. It is used once, by onServiceConnected
	 * or by refreshList, and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once the service and playlist are both ready; onCreate clears
	 * it.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the refresh item stays in the options menu; it is restored from the bundle or set
	 * when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private CacheSnapshot cacheCallback;
	private int lastHeaderColor;
	/**
	 * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when it is
	 * set, and on recreation it makes onCreate reload the playlist with a max age of 0.
	 */
	boolean trackInfoShowing;

	// Listeners
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, and the activity calls its methods
			// directly from here on.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// An idle service with no playlist takes this one. If the service already holds
				// this same playlist, the activity adopts the service's instance, so the current
				// index and playback state are shared. A different playlist is left alone, so
				// another podcast keeps playing.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(usesAudioCache());
				} else {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 2;
						audioService.setActive(usesAudioCache());
						// Points the adapter at the service's instance so the rows show the
						// position the service is really at.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}

				// Now that the player state is known, reconcile the cached statuses of the rows.
				startCacheUpdate();

				// A track index from the intent wins over autoPlayPending, and both are cleared so
				// the auto-play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Rebuilds the menu so goto_current_track can become visible now that the service is
			// known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioBound = false;
		}
	};

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false, and setAsSound uses that to refuse a ringtone on devices without phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			// Selects the shared cache file first, then merges this podcast's records into it.
			// onStart repeats the same pair when the service is already bound.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_FILENAME);
			// Marks the player active only when it is playing this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// Gives the rows access to download status and saved progress.
				adapter.setCache(audioCacheService);
			}
			startCacheUpdate();
		}

		// Detaches the cache from the adapter so the rows stop asking a service that is gone.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			cacheCallback = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Background pass over the playlist that returns true when any cache record changed, so
	 * onPostExecute can redraw the list. It reads the outer fields directly, and it checks
	 * isCancelled on each iteration so onStop can end it early.
	 */
	final class CacheUpdateTask extends AsyncTask {
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Copies the cache service reference into a local, so the loop keeps using the
			// instance seen at the start even if onStop clears the field.
			AudioCacheService audioCacheService = Podcast24882.this.audioCacheService;
			boolean refreshList = false;
			Playlist playlist = Podcast24882.this.playlist;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				// With a player bound, the pass also starts queued downloads and writes the
				// playing, streaming, paused or stopped status. Without one, the else branch only
				// checks files.
				if (audioService != null) {
					boolean isCurrentPlaylist = Podcast24882.this.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack;
					// When the service is playing another playlist, AudioItem.empty() is used as
					// the current track, so no row here matches it.
					if (isCurrentPlaylist) {
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int n = Podcast24882.this.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = Podcast24882.this.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);

							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A record marked available whose file is gone, or whose storage
								// is unmounted, is marked unavailable.
								if (cacheItem.available) {
									if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
										// The downloaded file is no longer available.
										audioCacheService.setAvailable(uri, false);
										refreshList = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									refreshList = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued remote episodes start downloading only when downloads are
								// allowed; live streams are never downloaded.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.startDownload(item.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!isCurrentPlaylist || !isCurrent)) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									refreshList = true;
								}
							}

							// For the current track, the status follows the player: for example,
							// playing while streaming gives STREAMING, playing a file gives
							// PLAYING, and paused gives PAUSED. Any other state skips the write
							// with continue.
							if (isCurrentPlaylist && isCurrent) {
								CacheItem.CacheStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								audioCacheService.setStatus(uri, newStatus);
								refreshList = true;
							}
						}
					}
				} else {
					// No player is bound: only reconcile file presence, as above, and count every
					// change.
					int n = Podcast24882.this.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = Podcast24882.this.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.available) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								refreshList = true;
							}
						}
					}
				}
			}
			return refreshList;
		}

		/**
		 * Runs on the main thread; one notifyDataSetChanged covers all the rows that may have
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean refreshList = (Boolean) result;
			if (!isCancelled() && refreshList && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the transport buttons. Play, pause and stop send intents to the bound service and do
	 * nothing when it is not bound.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Hands the playlist to the service before asking it to play, so the TRACK_INDEX
				// extra refers to this list; without a playlist the index is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int track;
				if (playlist != null) {
					track = playlist.getCurrentIndex();
				} else {
					track = 0;
				}
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				Analytics.logEvent("Podcast", "Play", "Podcast24882");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, the service moves tracks. Otherwise only the
			// local current index moves and the rows redraw, and nothing starts playing.
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffle = currentShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffle = Playlist.ShuffleMode.SHUFFLE;
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist the
			// switch starts from OFF, so it sets ONE_TRACK on the service and in the preferences.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether or not audio is actually playing at
	 * that moment.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Context menu entries carry the track index as their item id and the action as their group
	 * id, matching the groups added in onCreateItemContextMenu. An id of -1 goes to the
	 * superclass. Every group handled here returns true, even when a disabled flag means nothing
	 * happened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int contextIndex = item.getItemId();
		if (contextIndex == -1) {
			return super.onContextItemSelected(item);
		} else {
			int contextGroup = item.getGroupId();
			switch (contextGroup) {
				// Ringtone, notification and alarm all check write-settings access first and
				// storage permission second; both paths end in setAsSound.
				case 1:// 1 = Ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, contextIndex);
						} else {
							requestSettingsPermission(1, contextIndex);
						}
					}
					break;

				case 2:// 2 = Notification
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, contextIndex);
						} else {
							requestSettingsPermission(2, contextIndex);
						}
					}
					break;

				case 3:// 3 = Alarm
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, contextIndex);
						} else {
							requestSettingsPermission(3, contextIndex);
						}
					}
					break;

				case 4:// 4 = Share
					if (shareEnabled) {
						String text = "";
						Intent share = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(contextIndex);
							if (audioItem != null) {
								text = buildShareText(audioItem);
								// Falls back to a "listening to" line naming the app when
								// buildShareText gives an empty string.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null)
							startActivity(share);
					}
					break;

				case 6:// 6 = Track Info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(contextIndex);
						if (trackItem != null) {
							// Stores the item and shows the wait dialog; onPrepareDialog for
							// dialog 3 starts the real lookup.
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;
				case 11:// 11 = DownloadPlay
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent from being merged with
							// earlier ones for other tracks, since Android matches PendingIntents
							// by request code as well as intent.
							int rcBase = RequestCodes.next();
							PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, contextIndex, audioItem.title, rcBase);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoPlayIntent);
								} else {
									Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(serviceIntent);
								}
								Analytics.logEvent("Podcast", "Play", "Podcast24882");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:// 12 = Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(serviceIntent);
							} else {
								audioCacheService.startDownload(audioItem.uri, false);
							}
						}
					}
					break;
				case 13:// 13 = Cancel Download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14: // 14 = Stream
				case 15: // 15 = Play
					playTrack(contextIndex);
					Analytics.logEvent("Podcast", "Play", "Podcast24882");
					break;
				case 16:// 16 = Pause
					// Pause and Stop act only on the row that is the service's current track in
					// this playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:// 17 = Stop
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:// 18 = Rewind
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						// Rewinding the current track seeks the player to 0 and also clears its
						// saved progress. Any other row only has its saved progress cleared, which
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:// 19 = Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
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
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * Back calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Records the pending group and item, then either runs setAsSound straight away when storage
	 * is already writable, or asks for the permission. The group number is the request code, so
	 * for example group 2 with item 5 uses request code 2, and a grant later sets track 5 as the
	 * notification sound.
	 */
	private void requestStoragePermission(int group, int item) {
		pendingPermissionGroup = group;
		pendingPermissionItem = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Podcast24882.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionGroup);
								break;
							}
							default: {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionGroup);
			}
		} else {
			switch (pendingPermissionGroup) {
				case 1:
					setAsSound(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(item, RingtoneManager.TYPE_ALARM);
					break;
				default: {
					break;
				}
			}
			// Cleared after the immediate case so a later settings or permission result cannot
			// repeat the action.
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Before Android M there is no runtime check, so it returns true; from M on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				canWriteSettings = true;
			} else {
				canWriteSettings = false;
			}
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Opens the system write-settings screen for this package; onActivityResult, with
	 * SETTINGS_PERMISSION_REQUEST, continues with the storage permission step.
	 */
	private void requestSettingsPermission(int group, int item) {
		pendingPermissionGroup = group;
		pendingPermissionItem = item;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
						break;
					}
					default: {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		});

	}

	/**
	 * Keeps the text in statusText, so onSaveInstanceState can save it even when the title view is
	 * not found; the view lookup is cached until onStop or playTrack clears it.
	 */
	protected void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Returns false when the cache service is gone or the name is null or empty; otherwise it
	 * checks that the file at the service's path exists.
	 */
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The request code is the group number from requestStoragePermission. An empty grantResults
	 * array counts as denied, and the pending state is cleared after every code, even codes passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user may come back from the settings screen without granting access; then the
		// pending action is dropped. Otherwise the chain goes on to the storage permission only
		// while both pending values are still set.
		if (requestCode == SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and phone service for a ringtone. Each failure shows its own toast, and the actual
	 * work is handed to SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(final int item, final int type) {
		String text;
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(item)) {
					audioItem = playlist.getItem(item);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						text = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
						Toast.makeText(Podcast24882.this, text, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						text = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(Podcast24882.this, text, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Podcast24882.this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				text = getString(R.string.error_no_playlist);
				Toast.makeText(Podcast24882.this, text, Toast.LENGTH_LONG).show();
			}
		} else {
			text = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(Podcast24882.this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm constants, which are the only ones this
	 * class passes, and throws IllegalArgumentException for any other value.
	 */
	private String soundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	@Override
	public void onItemClick(int where) {
		if (where < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24882_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", where);
		Podcast24882_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void applyThemeColors(int headerColor, int accentColor) {
		// -1 means no header colour, so lastHeaderColor keeps the last one.
		if (headerColor != -1) {
			lastHeaderColor = headerColor;
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int info) {
		if (playlist == null || !playlist.isValidIndex(info)) {
			return;
		}
		boolean playing = false;
		AudioItem item = playlist.getItem(info);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			if (item == null || !item.isRemote() || item.isLocalFile() || audioCacheService.hasLocalFile(item.uri)) {
				if (audioService != null) {
					playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(info);
				}
				// Uses the state stored on the playlist, which syncServicePlaylist copies from the
				// service.
				AudioService.PlaybackState playerState = playlist.playbackState;
				// Play is offered unless this row is the current track and is already playing.
				if (!playing || playerState != AudioService.PlaybackState.Playing) {
					menu.add(15, info, 0, R.string.audio_context_menu_play);
				}
				if (playing) {
					if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
						menu.add(16, info, 0, R.string.audio_context_menu_pause);
					}
					if (playerState != AudioService.PlaybackState.Stopped) {
						menu.add(17, info, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, info, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, info, 0, R.string.audio_context_menu_rewind);
				}
				if (item != null && audioCacheService.hasLocalFile(item.uri)) {
					menu.add(19, info, 0, R.string.audio_context_menu_delete);
				}
			} else {
				if (downloadMenuEnabled) {
					boolean available = false;
					String uri = item.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						// Download is offered only when the episode is not queued, downloading,
						// downloaded or playing; Download-and-play is also hidden while it
						// streams.
						if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
							available = true;
						}
					}
					if (available) {
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, info, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, info, 0, R.string.audio_context_menu_download);
					}
				}
				boolean downloading = false;
				String uri = item.uri;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
					downloading = (status == CacheItem.CacheStatus.DOWNLOADING);
				}
				if (downloading) {
					menu.add(13, info, 0, R.string.audio_context_menu_cancel_download);
				}
				boolean streamable = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
					// Stream is offered unless the episode is streaming, downloading, downloaded
					// or playing.
					streamable = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
				}
				if (streamable) {
					menu.add(14, info, 0, R.string.audio_context_menu_stream);
				}
				if (audioService != null) {
					playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(info);
				}
				if (playing && audioService.isPlaying()) {
					menu.add(16, info, 0, R.string.audio_context_menu_pause);
				}
				if (playing && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, info, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, info, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, info, 0, R.string.audio_context_menu_rewind);
				}
			}
		}
		if (shareEnabled) {
			menu.add(4, info, 0, R.string.audio_context_menu_share);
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
		return getString(R.string.Podcast24882_activity_title);
	}

	/**
	 * Delegates to the shared ad gate.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adsHelper.isAllowed(this, "none");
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
	 * Builds "title (album, artist, date) uri" and leaves out the parts that are empty. For
	 * example, title "T", album "A" and artist "B" give "T (A, B) " followed by the URI, and the
	 * result is always wrapped in the listening_to string. Without a title only the URI is used,
	 * and a null item gives listening_to with an empty argument.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					String separator = ", ";
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							// The date text is parsed by DateParser and formatted as an
							// abbreviated date for the device locale.
							Date creationDate = DateParser.parse(year);
							String formattedDate = DateUtils.formatDateTime(this, creationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							details += separator + formattedDate;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							Date creationDate = DateParser.parse(year);
							String formattedDate = DateUtils.formatDateTime(this, creationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							details += separator + formattedDate;
						}
					} else if (hasYear) {
						Date creationDate = DateParser.parse(year);
						String formattedDate = DateUtils.formatDateTime(this, creationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						details += formattedDate;
					}
					title = details + ")";
				}
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Clears activeTask and pendingTrackItem at once, so a later onSaveInstanceState does not
	 * restart a lookup that has finished. The dialog work is posted to the main-thread handler,
	 * where it swaps the wait dialog for the info dialog scrolled to the top.
	 */
	private void prepareTrackInfo(final AudioItem item, final TrackInfo2 info) {
		activeTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Non-empty info appends the song title after a blank line and builds five lines of station
	 * text: online status, current and unique listeners, peak, maximum and bitrate. Artist, album
	 * and year are always cleared, so the dialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// A null info and TrackInfo2.empty() are both treated as no info, which leaves only the
		// item title.
		if (info != null && info != TrackInfo2.empty()) {
			final String SEPARATOR = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackTitle = item.title + SEPARATOR + SEPARATOR + info.getSongTitle();
			} else {
				trackTitle = item.title;
			}
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ SEPARATOR
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ SEPARATOR
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ SEPARATOR
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ SEPARATOR
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml.
	 */
	private boolean hasNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the indeterminate wait dialog. Either way of
	 * leaving dialog 2 resets trackInfoShowing, so a recreated activity does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// Track Info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								trackInfoShowing = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						}).create();
				break;
			}
			case 3: {
				// Waiting dialog
				ProgressDialog waitDialog = new ProgressDialog(this);
				// Cancelling the wait dialog cancels the lookup and removes the managed dialog, so
				// it is not brought back after a configuration change.
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				dialog = waitDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. Dialog 2 is filled from the saved fields, and dialog 3 starts
		// the lookup for pendingTrackItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each of the five sections below follows one rule: an empty value hides its
				// heading, divider and text, and a non-empty value shows all three with the text.
				if (trackInfoShowing) {
					if (trackInfoView != null) {
						// Set Track Title text
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							String title = trackTitle;
							if (title == null || title.length() <= 0) {
								title = getString(R.string.track_has_no_title);
							}
							titleText.setText(title);
						}
						// Show/Hide Artist Info
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						String artist = trackArtist;
						if (artist == null || artist.length() <= 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(artist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						// Show/Hide Album Info
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						String album = trackAlbum;
						if (album == null || album.length() <= 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(album);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						// Show/Hide Year Info
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						String year = trackYear;
						if (year == null || year.length() <= 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(year);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						// Show/Hide Shoutcast Info
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						String shoutcast = trackShoutcast;
						if (shoutcast == null || shoutcast.length() <= 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(shoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						// Show/Hide Description Info
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						String description = trackDescription;
						if (description == null || description.length() <= 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(description);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the dialog has laid out its
									// content; scrolling earlier would have no height to scroll
									// within.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
				break;
			}
			case 3: {
				AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams use Downloader unless their URI equals lastBadHtml, in which
					// case empty info is shown straight away without a network call.
					if (item.type.isLiveStream()) {
						if (hasNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							final AudioItem itemOne = item;
							final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 info) {
									prepareTrackInfo(itemOne, info);
								}
							};

							Downloader downloader = new Downloader(listener);
							activeTask = downloader;
							downloader.execute(item.uri);
						} else {
							prepareTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = item;
						final AudioItem itemTwo = item;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								prepareTrackInfo(itemTwo, info);
							}
						};

						// Asset episodes are opened from the APK assets, prefixed with the
						// playlist folder when there is one; for example, folder "f" and URI
						// "a.mp3" open "f/a.mp3". Other episodes are looked up remotely by URI.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							activeTask = task;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(uri);
								task.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								activeTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									final AudioItem itemThree = item;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											setTrackInfo(itemThree, TrackInfo2.empty());
											trackInfoScrollY = 0;
											trackInfoShowing = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							activeTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no pending item there is nothing to look up. The removal is posted so
					// it runs after the current showDialog(3) call has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned to the action bar or removed. The refresh item is kept only
		// when refreshNeeded, and a refresh that started before the menu existed is applied now.
		if (shareMenuVisible) {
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				updateRefreshState();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service holds this playlist and the playlist
		// has a current index.
		MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if (currentItem != null) {
			boolean currentVisible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1) {
					currentVisible = true;
				}
			}
			currentItem.setVisible(currentVisible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int menuId = item.getItemId();
		switch (menuId) {
			case R.id.refresh: {
				// Saves the scroll position before expanding, so refreshList can restore it when
				// PLAYLIST_EXPANDED arrives.
				savePosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24882");
				handled = true;
				break;
			}
			case R.id.share: {
				String text = "";
				// While the player is active, the share text is its now-playing title plus the
				// current item's URI. The no_track placeholder is not treated as a title.
				if (audioService != null && audioService.isActive()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				boolean isCurrentPlaylist = false;
				int currentTrack = -1;
				if (playlist != null && audioService != null) {
					isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrack = playlist.getCurrentIndex();
				}
				if (isCurrentPlaylist && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast24882_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast24882_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(Podcast24882.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				break;
			}
			case R.id.shuffle_mode_off: {
				break;
			}
			// The menu path passes a null message, so setRepeatMode changes the mode without a
			// toast.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			default:
				break;
		}
		// Unhandled items, and repeat items with no playlist, fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the cache service's local broadcasts, registered in onStart and unregistered in
	 * onStop.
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
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// A deletion toast appears only for URIs that belong to this playlist, since the
				// shared cache also reports other podcasts.
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						String message = getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast24882.this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// Reloading either the shared cache file or this podcast's file triggers a new
				// reconciliation and a redraw.
				String cacheFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals(CACHE_FILENAME))) {
					startCacheUpdate();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast24882.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the player's local broadcasts, but ignores all of them unless the service holds
	 * this playlist, so another podcast's playback does not move this screen's seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Podcast24882.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// Jumps the seek bar and the time label to the reported position, defaulting
					// to 0.
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Scrolls to the row saved by savePosition, or to the top (0) when nothing is saved.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0 /* top */);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when there is none (NO_POSITION), together with
	 * the playlist's state name and current index. commit writes synchronously, before the
	 * activity goes on pausing.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int sourceIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			int firstVisiblePosition = sourceIndex != RecyclerView.NO_POSITION ? sourceIndex : 0; /* top */
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24882_activity_title);

		// The recycler and layout manager are set up before any playlist work, because refreshList
		// and restoreScroll use them.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean onResume = false;
		if (savedInstanceState != null) {
			// Restores the dialog, lookup and refresh state. A restored pending lookup sets
			// onResume, which forces a fresh playlist load further down.
			trackInfoShowing = savedInstanceState.getBoolean(B7INFO_SHOWING_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_B7_KEY);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				onResume = true; // Restart the track info lookup
			}
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(REFRESH_INPROGRESS_KEY);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_AVAILABLE_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An auto-play index from the launcher, -1 when absent; it is played once the service
			// connects or the list refreshes.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is idle, an expandable playlist is loaded with a max age of 0 when a
		// dialog or lookup must be restored, and DateUtils.DAY_IN_MILLIS otherwise. A fixed
		// playlist is built from resources right away. If the manager is busy, the flags are set
		// only on a fresh start, and the spinner is shown when it is expanding.
		if (!Podcast24882_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24882_track_types, R.array.Podcast24882_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge;
				if (trackInfoShowing || onResume) {
					maxAge = 0L;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Podcast24882/podcast_playlist_407387_214224_24882";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Podcast24882_track_files, R.array.Podcast24882_track_titles, R.array.Podcast24882_track_descriptions, R.array.Podcast24882_track_types);
				loadedExpander.source = Playlist.PlaylistSource.MANUAL;
				loadedExpander.shuffleMode = currentShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882_Episode";

				playlist = loadedExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24882_track_types, R.array.Podcast24882_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast24882_PlaylistManager.isExpanding(this)) {
				// Expanding playlist in the background.
				updateRefreshState();
			}
		}
		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

		// Get current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Flags that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String B7INFO_SHOWING_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_B7_KEY = "LastBad7Html";
	private static final String STATUS_TEXT_KEY = "StatusText";

	private static final String REFRESH_INPROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_AVAILABLE_KEY = "NeedRefreshAction";
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a lookup is unfinished, so onCreate can restart it.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		outState.putString(LAST_BAD_B7_KEY, lastBadHtml);
		outState.putBoolean(B7INFO_SHOWING_KEY, trackInfoShowing);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

		outState.putBoolean(REFRESH_INPROGRESS_KEY, this.refreshInProgress);
		outState.putBoolean(REFRESH_AVAILABLE_KEY, this.refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, this.playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reads the play mode, then binds the player, and both starts and binds the cache service,
	 * which keeps running after onStop unbinds. When the cache is already bound it only reselects
	 * and merges the cache files. Each of the four local receivers is registered once and
	 * unregistered in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);
		// The START action goes with the bind; the in-flight flag stops a second bind before
		// onServiceConnected runs.
		if (!audioBound && !audioStartRequested) {
			audioStartRequested = true;
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarting) {
			audioCacheStarting = true;
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_FILENAME);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast24882_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioStartRequested = false;
		}
		// The adapter is detached from the cache before the cache is saved and the service
		// reference is cleared, so no row reads from it afterwards.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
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
		// Drops the cached views, so setStatusText and the progress updates look them up again
		// after a restart.
		trackTitleView = null;
		progressBar = null;
		collapseRefresh();
	}

	@Override
	public void onDestroy() {
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void collapseRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its name under REPEAT_MODE
	 * in a shared preferences file. A toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences activityPrefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				MODE_PRIVATE);
		if (activityPrefs != null) {
			SharedPreferences.Editor editor = activityPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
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

	private Playlist.ShuffleMode currentShuffleMode() {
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

	private void loadPlaylist(long maxAgeMillisecs) {
		// The playlist manager service notifies this activity when loading completes
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.action.LOAD", null, this, Podcast24882_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		// The playlist manager service notifies this activity when saving completes
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.action.SAVE", null, this, Podcast24882_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast24882_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Flags are 0 and callers pass a fresh request code, so each track's PendingIntent stays
	 * separate.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String name, int rc) {
		return PendingIntent.getService(context, rc, buildPlayIntent(context, playlist, track, name), 0);
	}

	/**
	 * The play intent carries the track, player type, playlist id, manager prefix and an optional
	 * title, plus a PendingIntent that reloads this podcast's playlist file, so the service can
	 * rebuild the playlist when it fires.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String name) {
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24882_PlaylistManager.getActionPrefix());
		if (name != null && !name.isEmpty()) {
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", name);
		}
		// Intent to reload the playlist in case it has changed
		Intent loadIntent = Podcast24882_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return serviceIntent;
	}

	/**
	 * Publishes a template playlist with this podcast's path and modes, then asks the manager to
	 * fill it from the four resource arrays and save it. PLAYLIST_EXPANDED later delivers the
	 * result, and the refresh spinner starts at once.
	 */
	private void expandPlaylist() {
		// Expand, save and notify this activity, all in one go
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Podcast24882_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24882/podcast_playlist_407387_214224_24882";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882_Episode";
		Podcast24882_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24882_track_files);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24882_track_titles);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24882_track_descriptions);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24882_track_types);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		updateRefreshState();
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it leaves
	 * refreshInProgress set, so onCreateOptionsMenu expands it once the menu is built.
	 */
	private void updateRefreshState() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * The current index is set on the playlist even when nothing can play. Playback needs both an
	 * adapter item and a bound service. Saved cache progress of 0 or more is sent as SEEK_TO, so
	 * an episode left at a position of 90000 resumes there, and the service is rebound if the
	 * binding was lost.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			if (!audioBound) {
				audioStartRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track.
	 * When the service holds a different instance of the same playlist, its current item is found
	 * in the new list: first the same index is checked, then the item, then its URI. A service
	 * playing another playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.matches((Object) playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int audioTrack = audioPlaylist.getCurrentIndex();
					if (audioTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(audioTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							audioTrack = newPlaylist.indexOf(audioItem);
							if (audioTrack == -1) {
								audioTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							audioTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(audioTrack)) {
						newPlaylist.setCurrentIndex(audioTrack);
					}
				}
				// Copies the service's playback state, which onCreateItemContextMenu reads from
				// the playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void startCacheUpdate() {
		cacheTask = new CacheUpdateTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	private static boolean usesAudioCache() {
		return true;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Receives the manager's broadcasts, registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean wasPlaying;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it compares the
				// service's playlist with the old one; a service with no playlist also counts.
				wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = defaultRepeatMode();
				shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast24882_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new playlist gets the default repeat mode and the current shuffle mode,
					// then goes to the service and the adapter. A loaded playlist is also saved
					// back through the manager.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist file is not available.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = defaultRepeatMode();
				shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast24882_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is collapsed even when the manager returned no playlist.
				collapseRefresh();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCodeString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusCodeString != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCodeString);
					switch (status) {
						case ERROR_EXPANDING: {
							collapseRefresh();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, or else swaps in the new playlist and cache, then restores
	 * the scroll position.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24882));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreScroll();

		// Auto-play happens only when the player is stopped, or paused on another playlist, so a
		// user's own paused track is not taken over. autoPlayTrack is cleared whether or not it
		// played. For example, index 4 with the player paused on this playlist is dropped without
		// playing.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast24882_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
}
