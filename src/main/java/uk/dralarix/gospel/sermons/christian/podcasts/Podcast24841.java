/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting for its entries through two bound services: AudioService for playback and
 * AudioCacheService for downloaded copies. The playlist either comes straight from resource arrays
 * or, when it is expandable, from the Podcast24841_PlaylistManager service, which loads, expands
 * and saves it and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers four local receivers; onStop saves the playlist,
 * cancels the cache refresh, unbinds and unregisters them, so the service fields can be null
 * between those calls. CacheRefreshTask reconciles each item's cache record with the files on
 * storage and the player's state, then redraws the list.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own click listener for the transport buttons, and refreshList passes it
 * three times to PlaylistAdapter as item click, context menu and adapter listener, so every list
 * callback lands back in this class.
 */
public class Podcast24841
		extends AndromoActivity
		implements View.OnClickListener,
			EpisodeListeners.ItemClickListener,
			EpisodeListeners.ContextMenuListener,
			PlaylistAdapter.AdapterClickListener,
			PlaylistAdapter.AdapterCacheListener {

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text; nothing in this class gives
	 * it a value other than -1.
	 */
	int titleResId = -1;

	/**
	 * Last error text shown in the track title view; onSaveInstanceState stores it and onCreate
	 * shows it again, so an error message survives recreation.
	 */
	private String statusText;

	/**
	 * Set from the binder in AudioServiceConnection and cleared in onDestroy; callers test it for
	 * null, because it is unset until the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheServiceBinding is set when onStart asks for the bind and cacheServiceBound when the
	 * connection arrives; onStop clears both, so onStart only asks again when neither is set.
	 */
	private boolean cacheServiceBound, cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Replaced by the manager's playlist on each LOADED or EXPANDED broadcast, and by the
	 * service's own instance in onServiceConnected when both describe the same playlist, so other
	 * code must not cache this reference.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheState;
	/**
	 * Latest refresh task; it is started after the cache connects, after the audio service
	 * connects and on each cache LOADED broadcast, and onStop cancels the one held here.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Dialog ids for showDialog: the loading dialog starts the info fetch in onPrepareDialog, and
	 * showTrackInfo removes it and shows TRACK_INFO_DIALOG once the result is in.
	 */
	protected static final int TRACK_INFO_LOADING_DIALOG = 3;
	protected static final int TRACK_INFO_DIALOG = 2;

	// Context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Each group id picks a branch in onContextItemSelected, while the menu item's own id carries
	 * the track position, so action and track travel together in one MenuItem.
	 */
	private static final int GROUP_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	// Permission request codes, also used as the pending sound request
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * The three sound codes equal the GROUP_SET_* values one for one, and the same number serves
	 * as the context menu group, the pendingSoundType and the requestPermissions code, which
	 * onRequestPermissionsResult switches on.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; it differs from the sound codes 1 to 3,
	 * so onActivityResult reacts only to that screen's result.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * When false, onCreateItemContextMenu leaves out the download and download-and-play entries
	 * for uncached remote items.
	 */
	private static boolean showDownloadActions = true;

	/**
	 * One ad gate shared by all instances of this activity; shouldShowAds asks it with the key
	 * "none".
	 */
	private static AndromoActivity.AdGate activityPolicy;
	static {
		activityPolicy = new AndromoActivity.AdGate();
	}

	/**
	 * Inflated anew each time TRACK_INFO_DIALOG is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset while the dialog shows.
	 */
	private View trackInfoView;
	/**
	 * The track info dialog's content is held in these fields rather than in the view, and all of
	 * them are saved in onSaveInstanceState and read back in onCreate, so the dialog can be
	 * redrawn after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved as a parcelable, so after recreation the
	 * managed loading dialog is shown again and onPrepareDialog restarts the fetch from the
	 * restored item.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; the loading dialog's cancel listener and onDestroy cancel it, and the
	 * callbacks set it to null when a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * Uri of the last item whose info fetch returned null; isNewHtml compares live stream uris
	 * against it so a stream that failed once shows basic info without another download. It is
	 * saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need the playlist manager to build the playlist; only then
	 * does onStop save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected plays track 0, and refreshList does so only if the service is
	 * stopped or paused on another playlist.
	 */
	private boolean playFirstOnConnect;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh action, and null again when refreshNeeded
	 * is false and the action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Doubles as "start the spinner once the action exists": startRefreshAnimation leaves it true
	 * only when refreshMenuItem is still null, and onCreateOptionsMenu restarts the animation when
	 * it sees it set.
	 */
	private boolean refreshInProgress;
	private boolean refreshNeeded;

	/**
	 * True while the info dialog holds valid content; the dialog's OK and cancel handlers clear
	 * it, and onCreate uses the saved value to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means no request waits. saveWithPermission and requestWriteSettingsPermission set both,
	 * onActivityResult and onRequestPermissionsResult read them back after the system screens, and
	 * each end of the flow resets them to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * A single Toast kept for the repeat-mode messages, so quick taps replace its text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * seekBar is nulled in onStop; the POSITION_CHANGED handler and progressRunnable do nothing
	 * while it is null. trackTitleView and currentTimeView are looked up lazily with findViewById
	 * on first use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int defaultPosition = -536870913;
	private int defaultDuration = -536870913;
	/**
	 * Same pair of flags as for the cache service: audioBindRequested blocks a second bindService
	 * while one is pending, audioBound is set on connect, and onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * While these stay false, the matching set-as-ringtone, notification and alarm groups in
	 * onContextItemSelected do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled adds the share entry to each context menu and lets GROUP_SHARE act;
	 * shareVisible decides whether the options menu keeps the share action.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted by the info task callbacks run on the main
	 * thread, where removeDialog and showDialog must be called.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Last real track index reported by onPositionChanged.
	 */
	private int savedTrackIndex;
	/**
	 * Track requested through the "AutoPlayTrack" intent extra, -1 for none; it is played once the
	 * audio service and playlist are both present and then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Collapses the refresh action view and clears refreshInProgress, so a menu rebuilt later does
	 * not start the spinner again.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

	// Starts the refresh animation now, or once the refresh action exists.
	private void startRefreshAnimation() {
		// With the item present the flag is set false, so only a spinner that could not start yet
		// is remembered for onCreateOptionsMenu and for saved state.
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		refreshInProgress = startWhenReady;
	}

	/**
	 * Updates with index -1 are ignored, so savedTrackIndex keeps the last real track.
	 */
	@Override
    protected void onPositionChanged(int trackIndex, int position) {
    	if (trackIndex != -1)
    		savedTrackIndex = trackIndex;
    }

	/**
	 * The SAVE intent carries only the file name, so the playlist itself is handed over through
	 * the manager's static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast24841_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24841_playlist.json");
        Podcast24841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Reads the field once into a local because CacheRefreshTask calls this on a background thread
	 * while onStop can null the field; a null or empty file name counts as missing.
	 */
	private boolean cachedFileExists(final String fileName) {
		AudioCacheService service = audioCacheService;
		return service != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}
	
	/**
	 * Reconciles the cache record of every playlist item with storage and with the audio service,
	 * and returns true when any record changed so that onPostExecute redraws the list. Each loop
	 * stops early once the task is cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final Void... params) {
			// Local copy taken once, so the null test and the later calls see the same service
			// even if onStop clears the field meanwhile.
			AudioCacheService audioCacheService = Podcast24841.this.audioCacheService;
			if (playlist == null || audioCacheService == null)
				return false;

			boolean result = false;

			final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
			final boolean networkAvailable = StorageUtils.isDownloadAllowed();

			// Without an audio service only file availability is reconciled; play statuses and
			// queued downloads are handled in the second loop once the service is known.
			if (audioService == null) {
				final int count = playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					final AudioItem item = playlist.getItem(i);
					if (item != null) {
						final String uri = item.uri;
						if (audioCacheService.isCached(uri)) {
							final CacheItem cacheItem = audioCacheService.getItem(uri);
							// An available item whose file is gone, or whose storage is
							// unavailable, is marked unavailable; an unavailable DOWNLOADED item
							// becomes available again when its file exists, otherwise its status
							// drops to NONE. For example, a DOWNLOADED item whose file was deleted
							// ends up as NONE.
							if (cacheItem.available) {
								if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setAvailable(uri, false);
									result = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setAvailable(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								result = true;
							}
						}
					}
				}
				return result;
			}

			// When another playlist is playing, currentItem falls back to AudioItem.empty();
			// isCurrentItem is only acted on together with playlistIsPlaying, so its value does
			// not matter in that case.
			final boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			final AudioItem currentItem = playlistIsPlaying
					? audioService.getCurrentItem() : AudioItem.empty();

			final int count = playlist.size();
			for (int i = 0; i < count && !isCancelled(); i++) {
				final AudioItem item = playlist.getItem(i);
				if (item != null) {
					final String uri = item.uri;
					final boolean isCurrentItem = item.isSameAs(currentItem);
					if (audioCacheService.isCached(uri)) {
						final CacheItem cacheItem = audioCacheService.getItem(uri);
						if (cacheItem.available) {
							if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
								audioCacheService.setAvailable(uri, false);
								result = true;
							}
						} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
							if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
								audioCacheService.setAvailable(uri, true);
							} else {
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
							}
							result = true;
						}

						final CacheItem.CacheStatus cacheStatus = cacheItem.status;
						// A QUEUED remote item that is not a live stream resumes downloading when
						// downloads are allowed; with downloads not allowed it falls to the second
						// test, which only matches PLAYING or STREAMING, so it stays QUEUED. A
						// stale PLAYING or STREAMING status on any item other than the one being
						// played becomes STOPPED.
						if (networkAvailable
								&& cacheStatus == CacheItem.CacheStatus.QUEUED) {
							if (item.isRemote() && !item.type.isLiveStream()) {
								audioCacheService.startDownload(item.uri, false);
							}
						} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
								|| cacheStatus == CacheItem.CacheStatus.STREAMING)
								&& (!playlistIsPlaying || !isCurrentItem)) {
							audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
							result = true;
						}
					}

					// Only the current item of the playing playlist gets a live status: STREAMING
					// or PLAYING while playing, PAUSED while paused; any other player state leaves
					// the record and result untouched.
					if (!playlistIsPlaying || !isCurrentItem)
						continue;

					if (audioService.isPlaying()) {
						if (audioService.isStreaming())
							audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
						else
							audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
					} else if (audioService.isPaused()) {
						audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
					} else {
						continue;
					}
					result = true;
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// A cancelled task or one that changed nothing does not redraw; the recycler view may
			// also be gone.
			if (!isCancelled() && result && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Wraps the play intent so the cache service can fire it after a download finishes. Callers
	 * pass a fresh RequestCodes.next() code because with flags 0 a matching PendingIntent under
	 * the same code would be reused instead of a new one being created.
	 */
	static PendingIntent getPlayPendingIntent(
			final Context context, final Playlist playlist, final int trackIndex, final String title,	final int requestCode) {
		final Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	private static Intent buildPlayIntent(
			final Context context, final Playlist playlist, final int trackIndex, final String title) {
		// The intent names the track, the playlist id and the manager's action prefix, and adds
		// the title only when it is non-empty. The nested PendingIntent starts the manager's load
		// of Podcast24841_playlist.json, so the receiver of this intent can ask for the saved
		// playlist without reaching this activity.
		final Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
				null,
				context,
				AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

		final String plmPrefix = Podcast24841_PlaylistManager.getActionPrefix();
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", plmPrefix);

		if (title != null && !title.isEmpty())
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		// Gets its own RequestCodes.next() code, distinct from the outer PendingIntent's code.
		final Intent playlistLoadIntent = Podcast24841_PlaylistManager.createLoadIntent(context, "Podcast24841_playlist.json");
		final PendingIntent playlistPendingIntent =
				PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
		return intent;
	}

	@Override
	protected boolean isHomeActivity() {
		return false;
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24841_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		return activityPolicy.isAllowed(this, "none");
	}

	@Override
	public void loadAds() {
		super.loadAds();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After the write-settings screen, a waiting sound request is retried through
		// saveWithPermission when writing is now allowed; a refusal drops it. The result still
		// goes to super for every code.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v == null)
			return;
		
		final int viewId = v.getId();
        // Play first hands the service this playlist, then starts it at the playlist's current
        // index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
        	if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
        		final Intent startAudioIntent =
            				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            	final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				startAudioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				startAudioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            	startService(startAudioIntent);

				Analytics.logEvent("Podcast", "Play", "Podcast24841");
        	}
        } else if (viewId == R.id.pause) {
        	if (audioService != null) {
        		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        	}
        } else if (viewId == R.id.stop) {
        	if (audioService != null) {
        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        } else if (viewId == R.id.prev) {
        	// While the service plays this playlist, previous and next go to the service;
        	// otherwise only the local cursor moves and the list is redrawn so the highlighted row
        	// follows.
        	if (isCurrentPlaylistPlaying()) {
        		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        	} else {
        		if (playlist != null) {
        			playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        } else if (viewId == R.id.next) {
        	if (isCurrentPlaylistPlaying()) {
        		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        	} else {
        		if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        } else if (viewId == R.id.indicator_shuffle) {
        } else if (viewId == R.id.indicator_repeat) {
			// Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
			// reads as OFF, so the first tap sets ONE_TRACK.
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	/**
	 * Pushes the mode to the service, the playlist and a shared preferences file under
	 * "REPEAT_MODE" as the enum name, committing at once. The options menu passes a null message,
	 * so those changes show no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		final SharedPreferences pref = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", newMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// An item id of -1 belongs to no track, so the base activity handles it.
		final int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		switch (groupId) {
		// Only records the item and shows the loading dialog; the fetch itself starts in
		// onPrepareDialog.
		case GROUP_INFO:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(TRACK_INFO_LOADING_DIALOG);
				}
			}
			break;
		// The three set-as branches go straight to the storage permission step when writing
		// settings is allowed, which is always true below Android M; otherwise the user is first
		// asked to grant it, with the request kept in the pending fields.
		case GROUP_SET_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					saveWithPermission(REQUEST_SET_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
				}
			}
			break;
		case GROUP_SET_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					saveWithPermission(REQUEST_SET_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
				}
			}
			break;
		case GROUP_SET_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					saveWithPermission(REQUEST_SET_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
				}
			}
			break;
		// The share text describes the selected item; if it comes out empty, the app name is
		// shared instead, and missing playlists or items show an error toast and share nothing.
		case GROUP_SHARE: {
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String nowPlaying = getNowPlayingText(audioItem);
						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, titleResId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						final int messageId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				} else {
					final int messageId = R.string.error_no_playlist;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		}
		// Only remote items that are not live streams can be downloaded. With the cache service
		// bound, it is called directly; otherwise a DOWNLOAD intent starts it with the same
		// autoplay PendingIntent attached as an extra.
		case GROUP_DOWNLOAD_AND_PLAY: {
			AudioItem selectedItem;
			if (playlist != null
					&& (selectedItem = playlist.getItem(itemId)) != null
					&& selectedItem.isRemote()
					&& !selectedItem.type.isLiveStream()) {
				final int requestCode = RequestCodes.next();
				final PendingIntent playIntent =
						getPlayPendingIntent(this, playlist, itemId, selectedItem.title, requestCode);
				if (playIntent == null) {
					final int messageId = R.string.error_unable_to_start_audio_service;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				} else {
					// Both paths hand over the play intent built above, so the track starts once
					// its download is done.
					if (audioCacheService != null) {
						audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playIntent);
					} else {
						final Intent startDownload = new Intent(
								"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						startDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
						startDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						startDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
								playIntent);
						startService(startDownload);
					}

					Analytics.logEvent("Podcast", "Play", "Podcast24841");
				}
			}
			break;
		}
		case GROUP_DOWNLOAD: {
			AudioItem selectedItem;
			if (playlist != null
					&& (selectedItem = playlist.getItem(itemId)) != null
					&& selectedItem.isRemote()
					&& !selectedItem.type.isLiveStream()) {
				if (audioCacheService != null) {
					audioCacheService.startDownload(selectedItem.uri, false);
				} else {
					final Intent startDownload = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					startDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
					startDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(startDownload);
				}
			}
			break;
		}
		// Cancelling needs a bound cache service; unlike download and delete, there is no intent
		// to fall back on.
		case GROUP_CANCEL_DOWNLOAD: {
			AudioItem selectedItem;
			if (playlist != null
					&& audioCacheService != null
					&& (selectedItem = playlist.getItem(itemId)) != null) {
				audioCacheService.cancelDownload(selectedItem.uri);
			}
			break;
		}
		// Deleting works for any item and, like download, starts the cache service with a DELETE
		// intent when it is not bound.
		case GROUP_DELETE: {
			AudioItem selectedItem;
			if (playlist != null
					&& (selectedItem = playlist.getItem(itemId)) != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(selectedItem.uri);
				} else {
					final Intent startDelete = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					startDelete.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
					startService(startDelete);
				}
			}
			break;
		}
		// Stream and play share playTrack, which resumes from the progress stored in the cache.
		case GROUP_STREAM:
		case GROUP_PLAY:
			playTrack(itemId);

			Analytics.logEvent("Podcast", "Play", "Podcast24841");
			break;
		// Pause and stop act only when the service holds this playlist and the chosen row is its
		// current track, so other rows never stop the active track.
		case GROUP_PAUSE:
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case GROUP_STOP:
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// On the track being played, the service seeks to 0 and the stored progress is reset; on
		// any other track only the stored progress is reset, which needs the cache service. The
		// list is redrawn only when one of these ran.
		case GROUP_REWIND: {
			if (audioService != null && playlist != null) {
				boolean handled = false;
				final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId);
				if (isPlaying) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					handled = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					handled = true;
				}
				if (handled) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		// Every matched group reports the item handled, even when its guard stopped the action.
		return true;
	}

	/**
	 * Called when the activity is (re)created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the four local receivers registered in onStart and unregistered in onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		final int titleId = R.string.Podcast24841_activity_title;
		setActivityTitle(titleId);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the info dialog was open or a fetch was pending before recreation.
		boolean needsTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needsTrackInfo = showingTrackInfo;
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needsTrackInfo = true;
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
				showStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Creating from notification or other source?
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// When the manager is idle, an expandable playlist is requested from it and arrives later
		// through PlaylistManagerReceiver; a plain one is built right away from the resource
		// arrays. When the manager is busy, its result broadcast will deliver the playlist, so
		// only the flags and the spinner are set up.
		if (!Podcast24841_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast24841_track_types,
					R.array.Podcast24841_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The load gets a max age of one day normally, but 0 when the info dialog was open
				// or a fetch was pending.
				final long maxAge = !showingTrackInfo && !needsTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				// The path, source, modes and item class here must match those set in
				// expandPlaylist so that both routes build the same kind of playlist.
				final Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24841/podcast_playlist_407387_214224_24841";
				final Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Podcast24841_track_files,
						R.array.Podcast24841_track_titles,
						R.array.Podcast24841_track_descriptions,
						R.array.Podcast24841_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841_Episode";
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// On recreation these flags were already restored from the saved state, so only a
			// fresh start computes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast24841_track_types,
						R.array.Podcast24841_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast24841_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog result;
		switch (id) {
		// A fresh info view is inflated on each creation; OK and cancel both clear
		// showingTrackInfo so the closed dialog is not restored after recreation.
		case TRACK_INFO_DIALOG:
			final Context dialogContext = this;
			final LayoutInflater inflater = LayoutInflater.from(dialogContext);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case TRACK_INFO_LOADING_DIALOG:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the loading dialog stops a running fetch and removes the dialog, so the
			// next showDialog creates it anew and onPrepareDialog starts a fresh fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_LOADING_DIALOG);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When shown, the share action is pinned to the action bar with its icon; otherwise it is
		// removed from the menu.
		if (shareVisible) {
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
		// The refresh action stays only when refreshNeeded; a spinner requested before the menu
		// existed is started here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Only the fetch and the service reference are dropped here; the service binding itself is
		// released in onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		// Opening the current track needs the service to hold this playlist with a valid index;
		// the episode screen gets only the index, so the playlist goes through the manager's
		// static setter.
		case R.id.goto_current_track:
			boolean gotoSucceeded = false;
			if (playlist != null && audioService != null) {
				final boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackIndex = playlist.getCurrentIndex();
				if (playlistIsCurrent && trackIndex != -1) {
					intent = new Intent(this, Podcast24841_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast24841_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					gotoSucceeded = true;
				}
			}
			if (!gotoSucceeded) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			}
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			break;
		case R.id.shuffle_mode_off:
			break;
		// The scroll position is saved first so the rebuilt list can restore it in refreshList.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();

			Analytics.logEvent("Podcast", "Refresh", "Podcast24841");

			handled = true;
			break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
		case R.id.stop:
        	if (audioService != null) {
        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        	handled = true;
			break;
		// Shares the service's now-playing text, skipping the no_track placeholder, with the
		// current item's uri appended; otherwise the playlist's current item, and as a last resort
		// the app name.
		case R.id.share:
			String nowPlaying = "";
			if (audioService != null && audioService.isActive()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				final AudioItem audioItem = playlist.getCurrentItem();
				nowPlaying = getNowPlayingText(audioItem);
			}
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, titleResId));
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break;
        }
        // Items not handled here, including the shuffle entries, go to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
		// Stores the list position and playback state each time the activity leaves the front.
		saveScrollPosition();
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each info section, made of a heading, a divider line and a text, is shown only when
			// its field is non-empty and hidden with GONE otherwise; the title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout has measured the new text;
						// scrolling before that would be clamped to the old content height.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		case TRACK_INFO_LOADING_DIALOG:
			// The fetcher depends on the item: a live stream uses Downloader unless its uri failed
			// before, an asset uses AssetInfoTask on a descriptor opened from the app's assets,
			// and anything else uses RemoteInfoTask on its uri.
			final AudioItem comparisonItem = pendingItem;
			if (comparisonItem != null) {
				if (comparisonItem.type.isLiveStream()) {
					final boolean hasNewUri = isNewHtml(comparisonItem.uri);
					if (hasNewUri) {
						pendingItem = comparisonItem;
						final TrackInfoTaskCallback callback =
								new TrackInfoTaskCallback(comparisonItem);
						final Downloader downloader = new Downloader(callback);
						currentTask = downloader;
						downloader.execute(comparisonItem.uri);
					} else {
						// The stats page failed before for this url, show the basic info.
						showTrackInfo(comparisonItem, TrackInfo2.empty());
					}
				} else {
					pendingItem = comparisonItem;
					final TrackInfoTaskCallback callback =
							new TrackInfoTaskCallback(comparisonItem);
					if (comparisonItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(callback);
						currentTask = assetTask;
						try {
							String uri = comparisonItem.uri;
							// Asset uris are relative to the playlist folder: folder "sounds" and
							// uri "a.mp3" open "sounds/a.mp3"; a null or empty folder leaves the
							// uri unchanged.
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							final AssetFileDescriptor afd =
									getAssets().openFd(uri);
							assetTask.execute(afd);
						} catch (final IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_LOADING_DIALOG);
									}
									
								});
							}
						}
					} else {
						final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						currentTask = remoteTask;
						remoteTask.execute(comparisonItem.uri);
					}
				}
			} else {
				// With no pending item, for example when the fetch was cancelled, the loading
				// dialog is removed again.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_LOADING_DIALOG);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * False for a null uri and for the uri whose info last failed.
	 */
	private boolean isNewHtml(final String newUri) {
		return newUri != null && !newUri.equals(lastBadHtml);
	}

	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		// Shows "go to current track" under the same conditions that onOptionsItemSelected checks.
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				final boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackIndex = playlist.getCurrentIndex();
				if (playlistIsCurrent && trackIndex != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the sound type set in saveWithPermission, and the track comes from
		// pendingTrackIndex; a denied or empty result does nothing.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reached for every request code, so a waiting sound request ends here whether or not it
		// was granted.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, an EXPANDED status triggers a fresh expansion and a SAVED
		// one a reload that accepts a file up to one day old.
		if (playlistExpandable) {
			AdLoader.reset();
			final PlaylistStatus status = Podcast24841_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
        	final View scrollview = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollview != null) {
        		trackInfoScrollY = scrollview.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode preference is read again on every start, so changes made in
		// PodcastPreferences apply on return.
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind once; the requested flag stops a second bind while the first connection is still
		// pending.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			final Intent startAudioIntent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null,
					this,
					AudioService.class);
			startAudioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	    	bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT is added for it.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			final Intent startAudioCacheIntent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(startAudioCacheIntent);
			bindService(
					startAudioCacheIntent,
					cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// Same cache selection and merge as in onServiceConnected, for when the service is
			// already bound.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24841_cache.dat");
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so each start and stop pair registers it once.
		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter(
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
			final IntentFilter filter = new IntentFilter(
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
			final IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	// Hands a (re)loaded playlist to the audio service, keeping its current position and state.
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null)
			return;
		// With no playlist in the service, the loaded one is handed over as is.
		final Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.prepare();
			// If the service plays an unrelated playlist, it is left alone. Otherwise the
			// service's current item is looked up in the loaded playlist: first at the service's
			// own index, then by item, then by uri. For example, if the service is at index 3 but
			// a new episode now sits at the top, the item at 3 differs and indexOf finds it at 4.
			if (!currentPlaylist.matches(playlist)) {
				if (!currentPlaylist.isSamePlaylist(loadedPlaylist))
					return;
				int positionInPlaylist = currentPlaylist.getCurrentIndex();
				if (positionInPlaylist == -1 || !AudioItem.areSame(
						loadedPlaylist.getItem(positionInPlaylist), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						positionInPlaylist = loadedPlaylist.indexOf(currentItem);
						if (positionInPlaylist == -1)
							positionInPlaylist = loadedPlaylist.indexOfUri(currentItem.uri);
					} else {
						positionInPlaylist = -1;
					}
				}
				// A position of -1 or outside the loaded playlist leaves its current index
				// unchanged.
				if (loadedPlaylist.isValidIndex(positionInPlaylist))
					loadedPlaylist.setCurrentIndex(positionInPlaylist);
			}
			// The playback state is copied so the context menu, which reads
			// playlist.playbackState, matches the service.
			loadedPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 2;
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's current one, reset repeat
	 * to OFF and shuffle to the fixed mode, sync the service and redraw; LOADED also saves the
	 * playlist, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced, so it compares the service against the
				// old playlist.
				boolean playlistIsCurrent = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Podcast24841_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					// Saving right after a load keeps the file written under
					// Podcast24841_playlist.json up to date with the reset modes.
					savePlaylist();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved playlist to load, the manager builds it from the resources
				// instead.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistIsCurrent = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Podcast24841_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String statusName = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					default:
						break;
					}

				}
			}
	    }
	}

	/**
	 * Cache broadcasts: a status change redraws the list, a deletion toasts only for uris in this
	 * playlist, a LOADED cache file starts a new refresh task and redraws, and an error with a
	 * non-empty message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null)
						playlist.indexOfUri(uri);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(uri) != -1) {
							Toast.makeText(Podcast24841.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the shared cache file and this activity's own cache file trigger a refresh;
				// other cache files are ignored.
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null
							&& (fileName.equals("audio_cache.dat")
							|| fileName.equals("Podcast24841_cache.dat"))) {
					cacheRefreshTask = new CacheRefreshTask();
					if (cacheRefreshTask != null)
						cacheRefreshTask.execute();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast24841.this, errorMessage, Toast.LENGTH_LONG)
						.show();
			}
	    }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
			}
	    }
	}

	/**
	 * Every playback broadcast is ignored unless the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean currentPlaylist = isCurrentPlaylistPlaying();
			if (!currentPlaylist)
				return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// POSITION_CHANGED only updates a seek bar that exists, with position 0 when
					// the extra is missing.
					int position = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(position));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					showStatusText(errorMessage);
			}
	    }
	}

	/**
	 * The text is kept in statusText so that onSaveInstanceState can store it.
	 */
	private void showStatusText(final String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

    @Override
    public void onStop() {
    	super.onStop();
		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast24841_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
        
		// The adapter drops its cache reference before the cache service is unbound below.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);

		// Called before audioCacheService is set to null, so the save request still reaches the
		// bound service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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

		trackTitleView = null;	
		seekBar = null;
		
		stopRefreshAnimation();
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
    
    /**
     * Seeds the manager with a playlist built from the expander's settings alone, then sends the
     * resource array ids and file name with SAVE_AFTER_EXPANDING; the finished playlist comes back
     * as a PLAYLIST_EXPANDED broadcast, which also stops the spinner started here.
     */
    private void expandPlaylist() {
		Intent loadIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast24841_PlaylistManager.class);
    	
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24841/podcast_playlist_407387_214224_24841";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841_Episode";
		// The intent carries only resource ids and the file name, so path, modes and item class
		// reach the manager through this static playlist.
		Podcast24841_PlaylistManager.setCurrentPlaylist(expander.build());
		
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24841_track_files);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24841_track_titles);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24841_track_descriptions);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24841_track_types);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24841_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(loadIntent);

		startRefreshAnimation();
    }
	
	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist and cache;
	 * the saved scroll position is restored on every call, including refreshes caused by
	 * broadcasts.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast24841));
		} else {
        	final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

		restoreScrollPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		// A track plays only when the service is stopped, or paused on another playlist.
		// autoPlayTrack is consumed even when nothing played: with track 2 requested while the
		// service is paused on this playlist, nothing starts and it becomes -1.
		if (autoPlayTrack >= 0) {
			boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		} else if (playFirstOnConnect) {
			boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
				playTrack(0);
		} else {
			return;
		}
		playFirstOnConnect = false;
	}

	/**
	 * Negative positions are ignored; the episode screen opens after the interstitial through
	 * IntentLauncher, with the playlist passed through the manager's static setter.
	 */
	@Override
	public void onItemClick(final int trackIndex) {
		if (trackIndex < 0)
			return;

		final Intent intent = new Intent(this, Podcast24841_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast24841_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}
	
	/**
	 * Only valid positions get a menu. Every action except share needs a bound cache service, and
	 * share is added whenever it is enabled.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isCurrentItem;
				// Uncached remote items get download and stream actions based on their cache
				// status; all other items get play controls driven by the playlist's playback
				// state, plus delete when cached.
				if (item != null
						&& item.isRemote()
						&& !item.isLocalFile()
						&& !audioCacheService.isCached(item.uri)) {
					if (showDownloadActions) {
						String uri = item.uri;
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							// Downloading is offered unless the item is already queued,
							// downloading, downloaded or playing; download-and-play is also hidden
							// while the item streams.
							canDownload = status != CacheItem.CacheStatus.QUEUED
									&& status != CacheItem.CacheStatus.DOWNLOADING
									&& status != CacheItem.CacheStatus.DOWNLOADED
									&& status != CacheItem.CacheStatus.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(GROUP_DOWNLOAD_AND_PLAY,
										position,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD,
									position,
									0,
									R.string.audio_context_menu_download);
						}
					}

					String uri = item.uri;
					boolean isDownloading = false;
					if (audioCacheService != null)
						isDownloading = audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (isDownloading) {
						menu.add(GROUP_CANCEL_DOWNLOAD,
								position,
								0,
								R.string.audio_context_menu_cancel_download);
					}

					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
						canStream = status != CacheItem.CacheStatus.STREAMING
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}
					if (canStream) {
						menu.add(GROUP_STREAM,
								position,
								0,
								R.string.audio_context_menu_stream);
					}

					// The current item is the playlist's current index, counted only while the
					// service holds this playlist.
					isCurrentItem = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					if (isCurrentItem && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE,
								position,
								0,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_STOP,
								position,
								0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND,
									position,
									0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						// Other rows with stored progress can still be rewound to the start.
						menu.add(GROUP_REWIND,
								position,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrentItem = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// Read from the playlist, whose state syncServicePlaylist copies from the
					// service, rather than from the service itself.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play is offered unless this row is the current one and already playing.
					if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(GROUP_PLAY,
								position,
								0,
								R.string.audio_context_menu_play);
					}

					if (isCurrentItem) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(GROUP_PAUSE,
									position,
									0,
									R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_STOP,
									position,
									0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND,
									position,
									0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_REWIND,
								position,
								0,
								R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items present in the cache.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(GROUP_DELETE,
								position,
								0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(GROUP_SHARE,
						position,
						0,
						R.string.audio_context_menu_share);
			}
    	}
	}
	
	/**
	 * Builds "title (album, artist, date) uri", leaving out empty parts and their commas: title
	 * "T" with only artist "A" gives "T (A) " followed by the uri. An empty title gives the uri
	 * alone and a null item gives an empty string; each result is wrapped in the listening_to
	 * string.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				
				boolean albumIsSet = album != null && album.length() > 0;
				boolean artistIsSet = artist != null && artist.length() > 0;
				boolean dateIsSet = date != null && date.length() > 0;

				// Without album, artist or date, the title is used bare, with no parentheses.
				if (albumIsSet || artistIsSet || dateIsSet) {
					String details = title + " (";
					if (albumIsSet)
						details += album;
					if (albumIsSet && artistIsSet) {
						details += ", ";
					}
					if (artistIsSet)
						details += artist;
					if (dateIsSet) {
						if (albumIsSet || artistIsSet)
							details += ", ";
						Date d = DateParser.parse(date);
						details += DateUtils.formatDateTime(
								this,
								d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				result = (title.length() > 0 ? title + " " : title) + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Asks the manager to load the saved playlist file, with the age limit passed through as
	 * MAX_AGE_MILLISECS.
	 */
	private void loadPlaylist(final long oldestUsableInMillis) {
		Intent loadIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841.PlaylistManager.action.LOAD",
				null, this, Podcast24841_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24841_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				oldestUsableInMillis);
		startService(loadIntent);
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, plus the playback
	 * state name and current track when a playlist exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null)
			return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 comes back when no row is fully visible, for example with an empty list, and is
		// stored as 0.
		if (position == -1)
			position = 0;
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * Scrolls to the stored row, defaulting to 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(
    		final String message,
    		final DialogInterface.OnClickListener listener,
    		final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog build = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		build.show();
    }

	/**
	 * True whenever the service holds this playlist, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean currentPlaylist = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return currentPlaylist;
	}

    /**
     * Writing system settings needs a runtime grant only from Android M on; older versions always
     * report true.
     */
    @TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
    	final boolean result;
		final int sdkVersion = Build.VERSION.SDK_INT;
    	if (sdkVersion >= Build.VERSION_CODES.M) {
	    	result = Settings.System.canWrite(this);
		} else {
    		result = true;
    	}
    	return result;
    }

	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as having no phone; a missing telephony
	 * service counts as available.
	 */
	private boolean isPhoneAvailable() {
    	final boolean result;
    	final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		} else {
			result = false;
		}
    	return result;
    }

    /**
     * Receives the fetch result for one item: a result goes to showTrackInfo, and a null result
     * clears the fetch state and records the item's uri as the last failure.
     */
    private class TrackInfoTaskCallback implements TrackInfoTask.Listener {
		private final AudioItem item;
		
		public TrackInfoTaskCallback(final AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo2 trackInfo) {
			if (trackInfo != null) {
				showTrackInfo(item, trackInfo);
				return;
			}
			currentTask = null;
			pendingItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_LOADING_DIALOG);
						// Recorded for any failed item, but only consulted for live streams in
						// onPrepareDialog.
						lastBadHtml = item.uri;
					}
				});
			}
		}
    }

    private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Clears the fetch state, then on the main thread swaps the loading dialog for the info
	 * dialog. Artist, album and year are always blank here, and the description comes from the
	 * item.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_LOADING_DIALOG);
					// Stream statistics are shown only for a real result; for the empty sentinel
					// and null, only the item title is used.
					if (info != null
							&& info != TrackInfo2.empty()) {
						final String separator =
								System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int statusResId;
						// Any non-zero online value counts as online.
						if (info.online != 0)
							statusResId = R.string.metadata_status_online;
						else
							statusResId = R.string.metadata_status_offline;
						final String status = getString(statusResId);
						// The statistics are joined with the system line separator: status,
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = status + separator
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ separator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Shuffle is fixed to sequential for this activity.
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
	 * Moves the local cursor first, then plays only if the adapter can supply the item and the
	 * service is present; otherwise nothing starts.
	 */
	private void playTrack(final int trackIndex) {
    	final int newTrackIndex = trackIndex;
        if (playlist != null)
            playlist.setCurrentIndex(newTrackIndex);

        // The item comes from the adapter, so playing needs refreshList to have created it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newTrackIndex) : null;
        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			final Intent startAudioIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startAudioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", newTrackIndex);

			// Resumes from the progress stored in the cache; a negative value sends no SEEK_TO
			// extra.
			if (audioCacheService != null) {
				final int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0)
					startAudioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
			}
			startService(startAudioIntent);

			trackTitleView = null;

			// If the service is not bound yet, the same intent is used to bind it, so the
			// connection callback can run the autoplay steps.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone for ringtones; each failure shows a toast and returns. The result comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setSoundAs(final int trackIndex, final int soundType) {
		if (!isExternalStorageMounted()) {
			final String errorMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			final int messageId = R.string.error_no_playlist;
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			final int messageId = R.string.error_could_not_get_selected_item;
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			final String errorMessage = getString(
					R.string.unable_to_set_live_stream,
					getSoundTypeName(soundType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are allowed without a phone; only ringtones need one.
		if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
			final int messageId = R.string.unable_to_set_ringtone_on_wifi;
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the sound type travel as extras to SetRingtoneService.
		Intent startRingtoneIntent = new Intent(this, SetRingtoneService.class);
		startRingtoneIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
		startRingtoneIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		startRingtoneIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(startRingtoneIntent);
    }

	/**
	 * Stores the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package, and its result arrives in onActivityResult under code 50.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
    	pendingSoundType = soundType;
    	pendingTrackIndex = trackIndex;
    	showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri must name this app, or the settings screen would
								// show another app's grant.
								intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
    }

	/**
	 * Without the storage permission, the request is kept in the pending fields and the permission
	 * is requested, after a rationale dialog when the system asks for one;
	 * onRequestPermissionsResult then finishes the job. With the permission granted, the sound is
	 * set at once and the pending fields reset.
	 */
	private void saveWithPermission(final int soundType, final int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The dialog path passes pendingSoundType, which at this
										// point holds the same value as soundType.
										ActivityCompat.requestPermissions(
												Podcast24841.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			} else {
				// The request code is the sound type, which onRequestPermissionsResult switches
				// on.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
				return;
			}
		}
		// Maps the request codes 1 to 3 onto RingtoneManager types; other codes set nothing.
		switch (soundType) {
			case REQUEST_SET_RINGTONE:
				setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Turns a RingtoneManager type into a display name for the error toasts.
	 */
	private String getSoundTypeName(final int soundType) {
		int soundTypeId;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				soundTypeId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeId = R.string.ringtone;
				break;
			default:
				// setSoundAs, the only caller, passes only the three RingtoneManager types, so
				// this branch is not reached from this class.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(soundTypeId);
	}

	/**
	 * On connect, selects the shared cache, merges this activity's cache file, reactivates the
	 * audio service if it plays this playlist, gives the cache to the adapter and starts a refresh
	 * task.
	 */
	public class AudioCacheServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceRef.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Selecting the cache must come before the merge so that the per-activity file is
			// merged into the shared cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24841_cache.dat");

			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
	        // The adapter may not exist yet; in that case refreshList hands the cache over when it
	        // creates it.
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null)
	        	adapter.setCache(audioCacheService);

			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null)
				cacheRefreshTask.execute();
		}
	
		/**
		 * Clears the bound flag and detaches the cache from the adapter, so rows stop reading
		 * cache state.
		 */
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheState = null;
			
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null)
	        	adapter.setCache((CacheSnapshot) null);
		}
	
	}

	private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();

	/**
	 * On connect, an empty service gets this playlist; a service already holding the same playlist
	 * keeps its instance, which this activity adopts so both share one index and state. A refresh
	 * task and any pending autoplay then run.
	 */
	public class AudioServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A null or empty service playlist counts as free to take over.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
			        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			        if (adapter != null)
			        	adapter.setPlaylist(currentPlaylist);
				}
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null)
					cacheRefreshTask.execute();

				// Autoplay here plays without the stopped or paused test that refreshList applies.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		/**
		 * Only the flag is cleared; the service reference is dropped in onDestroy.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	
	}

	private AudioServiceConnection audioConnection = new AudioServiceConnection();

	/**
	 * Each run flips the current time view between visible and invisible, so repeated runs make it
	 * blink.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Copies the service position into the seek bar and time label, and schedules itself again
	 * every 1000 ms only while the service is playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null)
				return;
			int position = audioService.getPosition();
			// A position of -1 is still passed to the seek bar, but the label shows "0:00".
			if (position != -1) {
				seekBar.setProgress(position);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText("0:00");
			}
			// Once playback stops, the loop ends and something else must post the runnable again
			// to restart it.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

}
