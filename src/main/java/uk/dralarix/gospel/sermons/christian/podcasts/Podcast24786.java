/*
 * Lists the episodes of one podcast in a RecyclerView and drives playback, downloads, sharing and
 * sound settings for them. In onStart it binds to AudioService for playback and to
 * AudioCacheService for downloaded files, and registers local receivers for broadcasts from those
 * services, SetRingtoneService and the playlist manager; onStop reverses each of these steps. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved through Podcast24786_PlaylistManager, whose broadcasts swap in the new playlist and pass
 * it on to the audio service. The fields playlist, audioService and cacheService are shared by the
 * handlers, and most actions check them for null because the services connect asynchronously.
 * Context menu entries, options menu items and the managed track-info dialogs all act through
 * these fields.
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

/**
 * Serves as its own click, context-menu and adapter listener, so the PlaylistAdapter and the
 * player layout's buttons call straight back into this activity.
 */
public class Podcast24786 extends AndromoActivity implements
    View.OnClickListener,
    EpisodeListeners.ItemClickListener,
    EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener,
    PlaylistAdapter.AdapterCacheListener {

 	/**
 	 * Shared by every instance; shouldShowAds asks it whether ads are allowed for this activity
 	 * under the key none.
 	 */
 	static private AndromoActivity.AdGate featureGate = new AndromoActivity.AdGate();

	private LocalBroadcastManager localBroadcastManager;
	private CacheStatusTask cacheStatusTask;
	private CacheSnapshot cacheAdapterSource;
	private AudioCacheService cacheService;
	/**
	 * cacheBound turns true only once the connection arrives, while cacheBindRequested stops
	 * onStart from issuing a second bindService in the gap; onStop clears both so the next onStart
	 * binds again.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Item whose info the progress dialog (id 3) is fetching. onPrepareDialog reads it to start a
	 * task, and it is saved and restored so the fetch restarts after recreation. It is cleared
	 * once info is shown or the fetch is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri by isNewBadHtml; a match makes the info dialog skip the
	 * network fetch and show empty stream details. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	private AudioService audioService;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Same pairing as cacheBound and cacheBindRequested, for the AudioService connection;
	 * playTrack also sets the request flag when it binds.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * True when the track resource arrays describe a playlist that Podcast24786_PlaylistManager
	 * must expand rather than one built directly; it decides whether onRestart reloads and onStop
	 * saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; onCreate resets
	 * it to false and it is cleared after any autoplay attempt.
	 */
	private boolean autoPlayPending;
	private boolean configurationChanging;
	private int pageIndex;
	private String statusText;

	/**
	 * Track-info dialog state. setTrackInfo fills the strings, onPrepareDialog copies them into
	 * trackInfoView, and onSaveInstanceState stores them so a recreated activity can redraw the
	 * open dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Gates for the ringtone, notification and alarm context actions (groups 1 to 3); while false,
	 * onContextItemSelected ignores those groups. cacheMenuItemsEnabled is static and gates the
	 * download entries in onCreateItemContextMenu.
	 */
	private boolean ringtoneItemsEnabled = false;
	private boolean notificationItemsEnabled = false;
	private boolean alarmItemsEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareOption = true;
	private static boolean cacheMenuItemsEnabled = true;
	/**
	 * Pending sound request carried between permission steps: pendingPermissionRequest holds 1, 2
	 * or 3 (ringtone, notification, alarm) and pendingTrackIndex the row; -1 in both means nothing
	 * is pending. They survive the trip to the system settings screen and are cleared on refusal,
	 * cancel or completion.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private Toast toast = null;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;

	/**
	 * needRefreshAction keeps the refresh item in the options menu; refreshSpinning records that a
	 * spinner was asked for before the menu item existed, so onCreateOptionsMenu can start it
	 * late. Both are saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;

	/**
	 * Flipped on each blinkController tick to show or hide the elapsed-time label.
	 */
	private boolean blinkVisible = false;
	private TextView timeView;
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	private Playlist playlist;
	/**
	 * Track requested by the AutoPlayTrack intent extra, or -1; it is played once the service and
	 * playlist are ready and then reset so it fires at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Passed to AppUtils.getActivityName to name this screen in share text when no track text is
	 * available.
	 */
	int sourceIndex = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the activity's and the service's
	 * playlists, starts a cache reconciliation pass and runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder holds a reference to the service; the result is checked for null below
			// before any use.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An idle service with no tracks takes this playlist. If it already holds the same
				// playlist, this activity adopts the service's instance instead, so the list shows
				// the service's current index and state. A different, non-empty playlist in the
				// service is left alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}
				// Reconciles cached-file status against the player now that the service is known.
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null)
					cacheStatusTask.execute();

				// An explicit AutoPlayTrack wins over autoPlayPending; either is consumed here so
				// refreshAdapter will not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can re-evaluate goto_current_track now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It loads this podcast's cache file into the shared cache,
	 * hands the service to the list adapter and reruns reconciliation; on disconnect the adapter
	 * loses its cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The shared audio_cache.dat is selected before Podcast24786_cache.dat is merged in;
			// onStart repeats the same pair when the service is already bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24786_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);

			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null)
				cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheAdapterSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot)null);
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, so it blinks; nothing
	 * happens until timeView has been looked up.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second. It reposts itself only while isPlaying is true, so the
	 * first run after a pause or stop ends the loop. A position of -1 is passed to the seek bar as
	 * it is but shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					if (timeView == null)
						timeView = (TextView)findViewById(R.id.time_current);
					if (timeView != null)
						timeView.setText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					if (timeView == null)
						timeView = (TextView)findViewById(R.id.time_current);
					if (timeView != null)
						timeView.setText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected boolean isHomeActivity() {
		return false;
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
		return getString(R.string.Podcast24786_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		return featureGate.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		// Adds this screen's banner into contentAdLayout after the base class has loaded its ads.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when asking for the write settings permission
		if (requestCode == 50) {
			// On return from the write-settings screen, a granted permission continues to the
			// storage-permission step with the stored request and track; a refusal drops the
			// pending request.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	//
	// Layout onClick handlers
	//

	@Override
	public void onClick(View view) {
		// Buttons of the player layout. Play, pause and stop send actions to the service; previous
		// and next either drive the service or, when the service holds another playlist, only move
		// this playlist's cursor.
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before the play intent, so TRACK_INDEX refers
				// to this list. With no playlist the index defaults to 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);
				Analytics.logEvent("Podcast", "Play", "Podcast24786");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Only the local cursor moves here; nothing plays until play is pressed.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
			// mode counts as OFF, so the first tap asks for ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
	 * Applies the mode to both the service and this playlist, then stores its name under
	 * REPEAT_MODE in the SoundBoardActivity preferences file. A null or empty message, as the
	 * options menu passes, shows no toast. The single Toast is reused, so quick taps replace its
	 * text instead of queueing several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String confirmMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getSharedPreferences(
			"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (confirmMessage != null && confirmMessage.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(confirmMessage);
				toast.show();
			}
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can restore it, and finds the title view
	 * lazily because playTrack and onStop clear the cached reference.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; null yields false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Also reached from task callbacks, so the dialog work is posted to the UI handler. The task
	 * references are cleared first so onPrepareDialog will not see a finished fetch as running;
	 * then progress dialog 3 is removed, dialog 2 is filled and shown, and its scroll starts at
	 * the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * TrackInfo2.empty() is compared by identity and means no stream details. Artist, album and
	 * year are always cleared, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		// Example: with song title S, trackInfoTitle becomes the item title, two line separators,
		// then S; with an empty song title it is the item title alone. The stream block lists
		// online status, current and unique listeners, peak, maximum and bitrate, one per line.
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, info.currentListeners,
					info.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	//
	// Activity overrides
	//

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// onCreateItemContextMenu adds each entry with the action as group id and the row index as
		// item id, so the group picks the action and the item id names the track. An item id of -1
		// belongs to the base class.
		int groupId = menuItem.getGroupId();
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(menuItem);
		else if (groupId == 6) {
			// Get track info
			if (playlist != null) {
				// Storing the item before showDialog(3) lets onPrepareDialog start the fetch for
				// it.
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					gettingTrackInfoItem = item;
					showDialog(3);
				}
			}
		}
		else {
			Intent intent = null;
			switch (groupId) {
			// Ringtone, notification and alarm follow one path: if settings are writable the
			// storage-permission step runs at once, otherwise the user is first asked to grant
			// write-settings. Both steps record the request code and track.
			case 1:
				if (ringtoneItemsEnabled) {
					if (canWriteSettings())
						requestStoragePermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			case 2:
				if (notificationItemsEnabled) {
					if (canWriteSettings())
						requestStoragePermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			case 3:
				if (alarmItemsEnabled) {
					if (canWriteSettings())
						requestStoragePermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			// Share sends plain text built by buildListeningText; an empty result falls back to
			// the activity name. A missing playlist or item shows a toast instead.
			case 4:
				// Share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String title = buildListeningText(item);
							if (title.length() == 0)
								title = getString(R.string.listening_to, AppUtils.getActivityName(this, sourceIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct from earlier
						// ones, since intent extras are not compared when the system matches
						// PendingIntents. It is handed to the cache service as the autoplay
						// intent.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
						if (playIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent carries the uri, the autoplay flag and the
							// PendingIntent to a newly started service.
							if (cacheService != null)
								cacheService.startDownloadWithAutoplay(item.uri, false, true, playIntent);
							else {
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
									playIntent);
								startService(intent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24786");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Same as download-and-play without autoplay; live streams and
						// non-downloadable items are ignored.
						if (cacheService != null)
							cacheService.startDownload(item.uri, false);
						else {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
						cacheService.cancelDownload(item.uri);
				}
				break;
			case 14: // Stream
			case 15: // Play
				// Stream and play share playTrack, which resumes from any progress the cache has
				// stored for the item.
				playTrack(trackIndex);
				Analytics.logEvent("Podcast", "Play", "Podcast24786");
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when this row is the service's current track in the
					// same playlist, so a menu opened earlier cannot pause a different track.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Rewind
				if (audioService != null && playlist != null) {
					// For the current track the player seeks to 0 and the stored progress is
					// reset; for any other track only the stored progress is reset, which needs
					// the cache service. The list redraws only when one of these happened.
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Delete goes straight to a bound cache service, or as a DELETE intent
						// that starts it.
						if (cacheService != null)
							cacheService.deleteItem(item.uri);
						else {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			// Groups not listed here go to the base class.
			default:
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores saved state, then chooses how to obtain the playlist: load or
		// expand through the playlist manager, or build it from resources.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24786_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// A pending gettingTrackInfoItem also counts as restoring the info dialog, which sets
			// a max age of 0 if the playlist is loaded below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The default of -1 means no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from
		// Podcast24786_playlist.json with a max age of one day, or 0 while the info dialog is
		// shown or being restored; a plain playlist is built at once from the resource arrays.
		// When the manager is busy, its broadcast delivers the playlist later.
		if (!Podcast24786_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable
				= Playlist.isExpandable(this, R.array.Podcast24786_track_types,
					R.array.Podcast24786_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// Builds the playlist directly from the files, titles, descriptions and types
				// arrays; repeat starts OFF and episodes open in Podcast24786_Episode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24786/podcast_playlist_407387_214224_24786";
				Playlist.PlaylistExpander expanded = expander.fromResources(this, R.array.Podcast24786_track_files,
					R.array.Podcast24786_track_titles, R.array.Podcast24786_track_descriptions,
					R.array.Podcast24786_track_types);
				expanded.source = Playlist.PlaylistSource.MANUAL;
				expanded.shuffleMode = getShuffleMode();
				expanded.repeatMode = Playlist.RepeatMode.OFF;
				expanded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786_Episode";
				playlist = expanded.build();
				refreshAdapter();
			}
		}
		else {
			// Only a fresh start recomputes the flags; after recreation they came from the saved
			// state. A running expansion gets its spinner back.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable
					= Playlist.isExpandable(this, R.array.Podcast24786_track_types,
					R.array.Podcast24786_track_files);
			}
			if (Podcast24786_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// With no display, displayRotation stays -1.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown while info
		// is fetched. Both are created here and filled by onPrepareDialog each time they are
		// shown.
		Dialog dialog;
		switch (id) {
			case 2: {
				// Track info
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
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
						})
						.create();
			}
			break;
			case 3: {
				// Getting track info
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next request rebuilds
				// it.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the action bar or removed; refresh stays only when needRefreshAction
		// is set, and a spinner requested before the menu existed starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareOption) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch so its callback does not open a dialog on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// handled becomes false for items this screen does not take, which then go to the base
		// class. Repeat items need a playlist; the shuffle items are always passed on.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.shuffle_mode_on: {
			handled = false;
		}
			break;
		case R.id.shuffle_mode_off: {
			handled = false;
		}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.goto_current_track: {
			// Opens the episode screen only when the service holds this playlist and it has a
			// current index; the playlist is handed over through the manager's static setter.
			boolean playing = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			if (playing && trackIndex != -1) {
				intent = new Intent(this, Podcast24786_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
				Podcast24786_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		}
			break;
		case R.id.refresh:
			// The list position is saved first so refreshAdapter can scroll back to it when the
			// expanded playlist arrives.
			saveListPosition();
			refreshPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24786");
			break;
		case R.id.share: {
						 // Prefers the service's now-playing text plus the current item's uri; the
						 // placeholder no_track text is skipped. Without an active service the
						 // playlist's current item is used, and failing both the activity name
						 // fills the text.
						 String title = "";
						 if (audioService != null && audioService.isActive()) {
							 String trackTitle = audioService.getNowPlayingText();
							 if (trackTitle != null && trackTitle.length() > 0
								 && !trackTitle.equals(getString(R.string.no_track)))
								 title = getString(R.string.listening_to, trackTitle);
							 AudioItem audioItem = audioService.getCurrentItem();
							 if (audioItem != null) {
								 if (title.length() > 0)
									 title += " ";
								 title += audioItem.uri;
							 }
						 } else if (playlist != null && playlist.getCurrentIndex() != -1) {
							 title = buildListeningText(playlist.getCurrentItem());
						 }
						 if (title.length() == 0)
							 title = getString(R.string.listening_to, AppUtils.getActivityName(this, sourceIndex));

						 intent = new Intent(Intent.ACTION_SEND);
						 intent.setType("text/plain");
						 intent.putExtra(Intent.EXTRA_TEXT, title);
						 startActivity(intent);
					 }
					 break;
		default:
			handled = false;
			break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores scroll position, player state and current track each time the activity leaves the
		// foreground.
		saveListPosition();
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2, each of artist, album, year, stream and description shows its heading,
		// divider and text when non-empty and hides all three otherwise. For dialog 3 the matching
		// fetch task is started.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View header;
				View line;

				// A missing or empty title falls back to track_has_no_title.
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));

				header = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it applies after the new description text has
						// been laid out.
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
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Dialog 3 picks a fetch: a live stream whose uri differs from lastBadHtml is queried
			// with a Downloader, which passes its TrackInfo2 on; other live streams show empty
			// stream details at once. Non-live items use AssetInfoTask or RemoteInfoTask, whose
			// callback shows TrackInfo2.empty() whatever they return, so only title and
			// description appear.
			final AudioItem getTrackInfoItem = gettingTrackInfoItem;
			if (getTrackInfoItem != null) {
				if (getTrackInfoItem.type.isLiveStream()) {
					if (isNewBadHtml(getTrackInfoItem.uri)) {
						gettingTrackInfoItem = getTrackInfoItem;
						TrackInfoTask.Listener checker = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								showTrackInfo(getTrackInfoItem, trackInfo);
							}
						};
						Downloader downloader = new Downloader(checker);
						trackInfoTask = downloader;
						downloader.execute(getTrackInfoItem.uri);
					} else
						showTrackInfo(getTrackInfoItem, TrackInfo2.empty());
				} else {
					gettingTrackInfoItem = getTrackInfoItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo) {
							showTrackInfo(getTrackInfoItem, TrackInfo2.empty());
						}
					};
					if (getTrackInfoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String uri = getTrackInfoItem.uri;
							String assetName;
							// Example: folder sermons and uri a.mp3 open the asset sermons/a.mp3;
							// with a null or empty folder the uri alone is the asset name.
							final String folder = playlist != null ? playlist.folder : null;
							if (folder == null || "".equals(folder))
								assetName = uri;
							else
								assetName = folder + "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(getTrackInfoItem, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(getTrackInfoItem.uri);
					}
				}
			} else if (uiHandler != null) {
				// With no item to fetch, the progress dialog is removed on the next pass of the UI
				// handler.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only while the service holds this playlist and it has a
		// current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				enable = playing && trackIndex != -1;
			}
			menuItem.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4. The pending request is cleared
		// afterwards in every case, including a denial or another code.
		switch(requestCode){
			case 1:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 1);
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 2);
				break;
			}
			case 3:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 4);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on return: a manager status of EXPANDED starts
		// a new expansion, SAVED a reload with a one-day max age, and other statuses nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24786_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	// Used when changing orientations
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause sets it back to false.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		// The scroll offset is read from the live dialog only while it is showing; otherwise it is
		// left out and restores as 0.
		if (gettingTrackInfoItem != null)
			saveInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart binds and registers; onStop reverses each step.
		playerMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, with the START action and player type 2; play
		// intents from the controls start it.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, and bound with BIND_IMPORTANT, so it
		// keeps running after onStop unbinds. When already bound, the cache files are reloaded
		// instead.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24786_cache.dat");
		}

		// Each receiver is registered once, keyed on its field being null; onStop unregisters and
		// nulls them so the next onStart registers again.
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		// Teardown order: save the playlist, stop reconciliation, unbind audio, detach the cache
		// from the adapter, request a cache save while cacheService is still set, then unbind the
		// cache.
		super.onStop();

		if (playlistExpandable) {
			// Skipped while the manager is already saving or expanding, so a save does not overlap
			// that work.
			if (!Podcast24786_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot)null);

		// Runs before cacheService is cleared below, so the current service can be passed.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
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

		// Views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	//
	// Receivers
	//
	//   AudioServiceReceiver: receives messages from AudioService
	//   AudioCacheServiceReceiver: receives messages from AudioCacheService
	//   SetRingtoneReceiver: receives messages from SetRingtoneService
	//   PlaylistManagerReceiver: receives messages from PlaylistManager
	//

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED redraws
			// the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its
			// message in the title view; the other actions have no effect.
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (timeView == null)
						timeView = (TextView) findViewById(R.id.time_current);
					if (timeView != null)
						timeView.setText(TimeFormatter.format(seekPosition));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// STATUS_CHANGE redraws rows; DELETED toasts when the file belonged to this playlist;
			// ERROR toasts a non-empty message; LOADED of either cache file reruns reconciliation
			// and redraws.
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast24786.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null
					&& (filename.equals("audio_cache.dat")
					|| filename.equals("Podcast24786_cache.dat"))) {
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null)
						cacheStatusTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast24786.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Whether the service follows this screen is measured against the old playlist,
				// before it is replaced; a service with no playlist counts as following.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the loaded playlist over through its static getter. Repeat
				// resets to OFF and shuffle to getShuffleMode, then the service position is
				// synced, the list redrawn and the playlist saved back.
				Playlist newPlaylist = Podcast24786_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// A playlist that could not be loaded is rebuilt by expansion.
				refreshPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Same as PLAYLIST_LOADED without the save, since the expansion request asked the
				// manager to save afterwards; the spinner stops either way.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast24786_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				// The status string must name a PlaylistStatus constant, or valueOf throws
				// IllegalArgumentException. Only ERROR_EXPANDING has an effect: it stops the
				// spinner.
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * This receiver does nothing at this time, just eating the broadcast
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// The request code comes from the caller; distinct codes keep several such PendingIntents
		// apart, since extras are not compared when matching them.
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// The play intent names the track, player type 2, the playlist id, the manager's action
		// prefix and an optional title, plus a PendingIntent that starts a load of
		// Podcast24786_playlist.json through the playlist manager.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
			AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast24786_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		Intent loadIntent = Podcast24786_PlaylistManager.createLoadIntent(context, "Podcast24786_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	//
	// Private methods
	//

	private boolean canWriteSettings() {
		// From API 23 on, WRITE_SETTINGS needs explicit consent; earlier releases grant it at
		// install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private String buildListeningText(AudioItem item) {
		// Builds title (artist, album, date) uri inside listening_to, leaving out empty parts.
		// Example: title T, artist A, no album, date d and uri u give T (A, D) u, where D is d
		// formatted with abbreviated names; with no title only u is used, and a null item gives an
		// empty value.
		String value = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", "
								+ DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", "
								+ DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasYear)
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					title += ")";
				}
				value = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					value = item.uri;
			}
		}
		return getString(R.string.listening_to, value);
	}

	private boolean isCachedFileAvailable(String path) {
		// Reads cacheService once so onStop clearing the field cannot null it between the check
		// and the use; CacheStatusTask calls this off the main thread.
		AudioCacheService service = cacheService;
		return service != null && path != null && path.length() > 0
			&& new File(service.getFilePath(path)).exists();
	}

	// Keeps the service's playlist position in step with a freshly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is the same playlist but does not match, the service's current
		// item is located in the new list: first at the service's index if the item there is the
		// same, then by item, then by uri. The new playlist then takes the service's playback
		// state and replaces the service's playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
						return;
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1
						|| !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(current.uri);
						}
						else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private boolean isCdmaPhone() {
		// Returns true when no TelephonyManager is available or the phone type is anything but
		// PHONE_TYPE_NONE; setAsSound refuses ringtones when it is false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// mounted is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds this same playlist; several controls act on the service only
		// then.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void loadPlaylist(long maxAge) {
		// maxAge, in milliseconds, goes to the manager with the playlist file name; the result
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.action.LOAD",
			null, this, Podcast24786_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24786_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void refreshPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast24786_PlaylistManager.class);
		// The manager receives the expander's playlist through its static setter and the four
		// resource array ids through extras, and is asked to save after expanding; the spinner
		// starts at once.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24786/podcast_playlist_407387_214224_24786";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786_Episode";
		Podcast24786_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast24786_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast24786_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast24786_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast24786_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24786_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24786.PlaylistManager.action.SAVE",
			null, this, Podcast24786_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24786_playlist.json");
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// is sent, so it is in place when the service handles the intent.
		Podcast24786_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshAction() {
		// With the menu item present the spinner expands now; otherwise refreshSpinning records it
		// for onCreateOptionsMenu.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		refreshSpinning = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	private void playTrack(int trackIndex) {
		// The index is set first even when no item is found; playback starts only with an adapter
		// item and a service. A stored progress of 0 or more becomes SEEK_TO, so a partly heard
		// episode resumes. If the service is not bound yet, the same intent is used to bind it.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int progress = cacheService.getProgress(item.uri);
				if (progress >= 0)
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
			}
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Already granted, the sound is set at once; otherwise a rationale dialog precedes the
		// system request when the platform asks for one. The request code doubles as the
		// permission request code, so onRequestPermissionsResult sees 1, 2 or 3.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Podcast24786.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, handler, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingPermissionRequest);
			}
		} else {
			switch(requestCode) {
				case 1:
					setAsSound(trackIndex, 1);
					break;
				case 2:
					setAsSound(trackIndex, 2);
					break;
				case 3:
					setAsSound(trackIndex, 4);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		// Sends the user to the system screen for this package's write-settings permission with
		// result code 50, where onActivityResult resumes. Declining or cancelling clears the
		// pending request.
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, handler, cancelListener);
	}

	// Sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private void setAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones isCdmaPhone; each failure shows a toast. On success
		// SetRingtoneService receives the item, the playlist folder and the type.
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType));
			Toast.makeText(this, message,Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!isCdmaPhone() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType);
				startService(intent);
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int soundType) {
		// Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException. The callers
		// here pass only those three.
		int resId;
		switch (soundType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Returns SEQUENTIAL; playlists built, loaded or expanded here all receive this mode.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		// The adapter is created once, with this activity as its listeners, the playlist and the
		// cache service; later calls only swap the playlist and, when bound, the cache. The saved
		// scroll position is then restored.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				cacheService,
				R.layout.podcast_list_row_podcast24786
			);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}
		restoreListPosition();
		// Autoplay runs only with both playlist and service. The track plays when the service is
		// stopped, or paused on another playlist, so a paused episode of this list is not
		// restarted. An explicit autoPlayTrack is consumed even when it does not play.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAs))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAs))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void restoreListPosition() {
		// Scrolls to the row stored by saveListPosition, or to the top when none was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0. The playlist's playback state
			// and current track are saved alongside.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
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

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored. The episode screen reads the playlist through the
		// manager's static setter, and the intent goes to AdLoader.showInterstitial wrapped in
		// IntentLauncher.
		if (index < 0)
			return;
		Intent intent = new Intent(this, Podcast24786_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast24786_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected void onPositionChanged(int pageIndex, int viewInPagerIndex) {
		// -1 leaves the last page index in place.
		if (pageIndex != -1)
			this.pageIndex = pageIndex;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Each entry's group id is the action that onContextItemSelected switches on and its item
		// id is the row index; invalid rows get no menu.
		if (playlist == null)
			return;

		if (!playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
			contextMenu.setHeaderTitle(item.title);
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null) {
			// Remote downloadable items not yet stored locally get download, cancel, stream,
			// pause, stop and rewind entries by cache status and player state. Example: status
			// NONE on a row that is not current yields download-and-play, download and stream,
			// plus rewind if progress was stored. Other items get play, pause, stop, rewind and
			// delete. Without a cache service only share can appear.
			if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
				if (cacheMenuItemsEnabled) {
					String uri = item.uri;
					CacheItem.CacheStatus status;
					boolean canDownload = cacheService != null
						&& (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;
					if (canDownload) {
						if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
						contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
					}
				}

				String uri = item.uri;
				boolean isDownloading = cacheService != null
					&& cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading)
					contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

				CacheItem.CacheStatus status;
				boolean canStream = cacheService != null
					&& (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING;
				if (canStream)
					contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);

				boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
				if (playing && audioService.isPlaying())
					contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
				// Stop and rewind appear for the current track while playing or paused, and rewind
				// needs a position above 0. For other rows rewind appears when the cache holds
				// progress above 0.
				if (playing && (audioService.isPlaying() || audioService.isPaused())) {
					contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
				} else if (cacheService.getProgress(item.uri) > 0)
					contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
			}
			else {
				boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
				// Here the state comes from the playlist rather than the service, so play is
				// offered unless this row is current and Playing.
				AudioService.PlaybackState state = playlist.playbackState;
				if (!playing || state != AudioService.PlaybackState.Playing)
					contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
				if (playing) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
					if (state != AudioService.PlaybackState.Stopped)
						contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
				} else if (cacheService.getProgress(item.uri) > 0)
					contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
				if (item != null && cacheService.hasLocalFile(item.uri))
					contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
			}
		}
		// Share is appended to every menu while shareEnabled is set.
		if (shareEnabled)
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	// Brings the cache status of each playlist item in line with the files on disk and the player state
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs on a background thread and reads the activity's fields directly, except the cache
		 * service, which it reads once at the start. The loop checks
		 * isCancelled on every item, so onStop can end it part way. The result reports whether any
		 * cache entry was changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			// With the service: a cached entry is marked unavailable when storage or its file is
			// gone; a DOWNLOADED but unavailable entry becomes available again if its file exists,
			// or resets to NONE; QUEUED downloadable non-live entries restart when downloads are
			// allowed; PLAYING or STREAMING on a row that is not current becomes STOPPED; the
			// current row takes STREAMING, PLAYING or PAUSED from the player. Without the service
			// only the availability checks run.
			Playlist currentPlaylist = playlist;
			AudioCacheService cacheService = Podcast24786.this.cacheService;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean networkAvailable = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is compared
					// instead, and samePlaylist keeps the current-row updates below from running.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.available) {
									if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
										cacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										cacheService.setAvailable(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										cacheService.startDownload(item.uri, false);
								} else if ((status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.available) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										continue;
									cacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										cacheService.setAvailable(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The list redraws only for a completed pass that changed at least one entry.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
