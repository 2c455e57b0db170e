/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads and playlist
 * persistence through two bound services and a playlist manager service. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * saves, unbinds and unregisters them. When either service connects, the activity's Playlist and
 * the service's are reconciled, and a CacheSyncTask aligns each episode's cache entry with the
 * files on storage and with the track being played. Playlists arrive asynchronously from
 * Podcast24873_PlaylistManager as load or expand broadcasts and replace currentPlaylist, while
 * list taps, transport buttons and context-menu entries become service intents. Ringtone actions
 * pass through a write-settings step and a storage-permission step, with the chosen track held in
 * pendingPermissionType and pendingTrackIndex between them.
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
import java.util.Date;

/**
 * The onItemClick and onCreateItemContextMenu overrides below are reached through these listener
 * interfaces from the list rows.
 */
@SuppressWarnings({"deprecation", "RedundantIfStatement"})
public class Podcast24873 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	// PREF_STORE_FILENAME names the shared-preferences file where setRepeatMode stores the repeat
	// mode under PREF_REPEAT_MODE. PREF_LIST_INDEX is written instead to the activity's own
	// getPreferences file by saveScrollPosition and read back by restoreScrollPosition.
	private static final String 
			PREF_STORE_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
			PREF_LIST_INDEX = "listIndex",
			PREF_REPEAT_MODE = "REPEAT_MODE";
	// Resource id handed to AppUtils.getAppName when the share text has to fall back to the app
	// name; -1 is passed through unchanged.
	int fallbackTitleId = -1;
	private static final PlayMode DEFAULT_PLAYER_TYPE = PlayMode.STREAM;
	// Ids for the managed dialogs: TRACK_INFO_PROGRESS_DIALOG shows while onPrepareDialog fetches
	// track info, then showTrackInfo removes it and shows TRACK_INFO_DIALOG with the result.
	private static final int 
			TRACK_INFO_DIALOG = 2,
			TRACK_INFO_PROGRESS_DIALOG = 3;

	// REQUEST_CODE_MANAGE_WRITE_SETTINGS matches the settings screen's result in onActivityResult.
	// The three PERMISSIONS_REQUEST_* values serve twice: as runtime-permission request codes and
	// as the pending action type that checkStoragePermission and onRequestPermissionsResult map to
	// a RingtoneManager type.
	private static final int 
			REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50,
			PERMISSIONS_REQUEST_SET_RINGTONE = 1,
			PERMISSIONS_REQUEST_SET_NOTIFICATION = 2,
			PERMISSIONS_REQUEST_SET_ALARM = 3;

	// Player type handed to the audio service by this activity
	private static final int AUDIO_PLAYER_TYPE = 2;

	// Context-menu group ids: each entry's group selects the action in onContextItemSelected and
	// its item id carries the row index. Some share numeric values with the permission request
	// codes above, but the two sets are read in separate switches.
	private static final int
			CONTEXT_GROUP_AUDIO_SET_RINGTONE = 1,
			CONTEXT_GROUP_AUDIO_SET_NOTIFICATION = 2,
			CONTEXT_GROUP_AUDIO_SET_ALARM = 3,
			CONTEXT_GROUP_AUDIO_SHARE = 4,
			CONTEXT_GROUP_AUDIO_SHOW_TRACK_INFO = 6,
			CONTEXT_GROUP_AUDIO_DOWNLOAD_AND_PLAY = 11,
			CONTEXT_GROUP_AUDIO_DOWNLOAD = 12,
			CONTEXT_GROUP_AUDIO_CANCEL_DOWNLOAD = 13,
			CONTEXT_GROUP_AUDIO_STREAM = 14,
			CONTEXT_GROUP_AUDIO_PLAY = 15,
			CONTEXT_GROUP_AUDIO_PAUSE = 16,
			CONTEXT_GROUP_AUDIO_STOP = 17,
			CONTEXT_GROUP_AUDIO_REWIND = 18,
			CONTEXT_GROUP_AUDIO_DELETE = 19;

	// Bundle keys written in onSaveInstanceState and read in onCreate, so an open track-info
	// dialog, an interrupted fetch, the refresh spinner state and the status line survive
	// recreation.
	private static final String 
			KEY_INIT_STATUS = "StartProgressWhenActionReady",
			KEY_NEED_REFRESH_ACTION = "NeedRefreshAction",
			KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable",
			KEY_GETTING_TRACK_INFO = "GettingTrackInfo",
			KEY_LAST_BAD7_HTML = "LastBad7Html",
			KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo",
			KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
			KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
			KEY_TRACK_INFO_ARTIST = "TrackInfoArtist",
			KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum",
			KEY_TRACK_INFO_YEAR = "TrackInfoYear",
			KEY_TRACK_INFO_TITLE = "TrackInfoTitle",
			KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
			KEY_STATUS_TEXT = "StatusText";

	// Static, so shared by every instance of this activity: showDownloadOptions gates the download
	// entries in the context menu, and activityHelper decides through isAllowed whether ads are
	// shown.
	private static boolean showDownloadOptions = true;
	private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
	private String statusText;

	// Set in audioConnection.onServiceConnected and cleared in onDestroy; most methods check it
	// for null because calls can arrive before the bind completes.
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	// cacheBindRequested is set before bindService so a second onStart cannot bind again while the
	// connection is still pending; both flags are reset in onStop.
	private boolean cacheServiceBound, cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	// Hold the ringtone action and track awaiting a permission answer; -1 in either means nothing
	// is pending, and each outcome of the permission flow resets both to -1.
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	// Read from PodcastPreferences in each onStart; the type sent to AudioService is
	// AUDIO_PLAYER_TYPE, not this value.
	private PlayMode playerType = DEFAULT_PLAYER_TYPE;
	private Toast toast = null;
	private int noPositionMarker = -536870913;
	private int noTrackMarker = -536870913;
	// audioBindRequested plays the same role for the audio service as cacheBindRequested does for
	// the cache; playTrack also sets it when it binds with its play intent.
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;
	// Created when the activity is constructed, so posted runnables run on the main thread;
	// track-info callbacks use it to touch dialogs and fields.
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;

	// canShare controls the Share entry in the context menu and its handler, showShareAction the
	// toolbar share item in onCreateOptionsMenu, and the ringtone flags gate the three set-as
	// actions.
	private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false, canShare = true, showShareAction = true;
	// Track-info texts filled by showTrackInfo, rendered by onPrepareDialog and saved in
	// onSaveInstanceState; trackInfoScrollY is the dialog's scroll offset restored after
	// recreation.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int lastHeaderColor;
	// True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the info
	// dialog only while it is true.
	boolean showingTrackInfo;
	// pendingItem is the episode whose info is being fetched and pendingTask the running fetch;
	// whichever callback finishes or cancels the fetch clears both.
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	// URI of the last live stream whose info fetch reported an error; isNewHtml compares against
	// it, so asking again for the same stream shows empty info without another network fetch.
	volatile String lastBadHtml;
	// retainingInstance is true between onRetainCustomNonConfigurationInstance and the next
	// onPause. playlistExpandable means the episode list comes through the playlist manager (load,
	// expand, save) instead of being built straight from resources. autoPlayFirst asks for track 0
	// to start once a playlist and a service are both available.
	private boolean retainingInstance, playlistExpandable, autoPlayFirst;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean timeVisible = false;
	// Display rotation captured at the end of onCreate.
	private int initialRotationValue = -1;
	private BlinkTimer blinker;
	// Index from the AutoPlayTrack launch extra, -1 for none; consumed once by onServiceConnected
	// or updateList, whichever has both a playlist and a service first.
	private int autoPlayTrackIndex = -1;
	private SeekBar seekBar;
	private Playlist currentPlaylist;
	private TextView currentTimeView, trackTitleView;
	// Cache snapshot; cleared when the cache service disconnects.
	private CacheSnapshot cacheData;
	private MenuItem refreshMenuItem;
	// refreshSpinning records that the refresh indicator should spin while no menu item exists
	// yet, so onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh item
	// stays in the menu at all.
	private boolean refreshSpinning, needRefreshAction;
	// Content view of TRACK_INFO_DIALOG, inflated in onCreateDialog and read by onPrepareDialog
	// and onSaveInstanceState.
	private View trackInfoView;

	// Builds the blink timer whose runnable toggles the current-time label: with timeVisible
	// starting false, the first run hides the label, the next shows it, and so on; nothing happens
	// until setCurrentTimeText has looked the label up.
	public Podcast24873()
	{
		blinker = new BlinkTimer(
			new Runnable()
			{
				@Override public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});
	}

	// Receives the audio service binding. The binder must be a ServiceBinder; its serviceRef can
	// yield null, which the check below guards against.
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName component, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
	
			// Now that the audio service is bound, synchronise the playlist with it if possible
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.matches(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setActive(true);
				}
				
				// Each connection starts a new sync so cache statuses reflect what the service is
				// playing.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
				
				// An explicit AutoPlayTrack index wins over autoPlayFirst; both are cleared so
				// updateList will not start playback a second time.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			// Rebuilds the menu so goto_current_track visibility in onPrepareOptionsMenu reflects
			// the newly bound service.
			supportInvalidateOptionsMenu();
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName component, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// selectCache runs before loadCache with this activity's cache file; a LOADED
			// broadcast for either name later triggers another sync in AudioCacheServiceReceiver.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadCache("Podcast24873_cache.dat");
			
			// Reactivates the audio service when it already plays this playlist.
			if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);
			
			// Syncs again now that cache entries can be read.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Drops the snapshot and detaches the adapter from the cache so rows stop reading
			// cache state.
			cacheServiceBound = false;
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot) null);
		}
	};

	// Moves the seek bar and time label from the service position, reposting itself every 1000 ms
	// only while the service is playing; once playback pauses or stops the chain ends and must be
	// posted again to resume updates. A position of -1 sets the bar to -1 and shows 0:00.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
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
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	// Stops the refresh spinner and clears refreshSpinning even when no menu item exists, so a
	// later onCreateOptionsMenu will not restart it.
	private void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	// Asks the playlist manager to save currentPlaylist to the JSON file. The playlist object goes
	// through the manager's static setter and the intent carries only the file name, so the setter
	// must run before startService.
	private void savePlaylist()
	{
		Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.action.SAVE", null, this, Podcast24873_PlaylistManager.class);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24873_playlist.json");
		Podcast24873_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(i);
	}

	// Wraps a play intent in a service PendingIntent with flags 0. PendingIntents that differ only
	// in extras count as the same, so callers pass a distinct requestCode from RequestCodes.next()
	// to keep each track's intent separate.
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		int flags = 0;
		return PendingIntent.getService(
			context,
			requestCode,
			createPlayIntent(context, playlist, trackIndex, title),
			flags);
	}

	// Builds a PLAY intent for AudioService carrying track index, player type, playlist id when a
	// playlist is given, the manager's tag prefix and a non-empty title. It also embeds a
	// PendingIntent for the manager's load intent of the playlist file, with its own fresh request
	// code.
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
		if (playlist != null)
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24873_PlaylistManager.getTagPrefix());
		if (title != null && !title.isEmpty())
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

		Intent loadIntent = Podcast24873_PlaylistManager.createLoadIntent(context, "Podcast24873_playlist.json");
		int flags = 0;
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, flags);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return i;
	}

	// Builds share text: title, then in parentheses album, artist and formatted date as present,
	// joined with commas, then a space and the URI; with no title the URI alone is used. Example:
	// title Ep 1, album Series, artist Host and no date give Ep 1 (Series, Host) followed by the
	// URI. The result always goes through the listening_to format, even when empty.
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0) {
				nowPlaying = item.title;
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasYear = (item.date != null && item.date.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += item.album;
						if (hasArtist)
							nowPlaying += ", " + item.artist;
						if (hasYear) {
							Date year = DateParser.parse(item.date);
							// The stored date string is parsed with DateParser and shown as an
							// abbreviated date.
							nowPlaying += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist) {
						nowPlaying += item.artist;
						if (hasYear) {
							Date year = DateParser.parse(item.date);
							nowPlaying += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						Date year = DateParser.parse(item.date);
						nowPlaying += DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying += ")";
				}
				if (nowPlaying.length() > 0)
					nowPlaying += " ";
				nowPlaying += item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	// Asks the manager to load the saved JSON playlist, passing the age limit along; the answer
	// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.action.LOAD", null, this, Podcast24873_PlaylistManager.class);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24873_playlist.json");
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}

	// OK and Cancel share one click listener told apart by which; dismissing with back goes to the
	// cancel listener instead, so callers reset pending state in both.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener).create().show();
	}

	// Clears the pending fetch, then posts all dialog and field work to the handler, so it can be
	// called from fetch callbacks on other threads.
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);

						String shoutcast = "";
						// Stream status is filled only for a non-empty result; TrackInfo2.empty()
						// is compared by identity. Example: episode title Morning and song title
						// Hymn give Morning, a blank line, then Hymn.
						if (trackInfo != null && trackInfo != TrackInfo2.empty())
						{
							String lineSeparator = System.getProperty("line.separator");
							trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title);
							
							shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
						}
						else {
							trackInfoTitle = audioItem.title;
						}

						trackInfoShoutcast = shoutcast;
						// Artist, album and year are cleared here, so those dialog sections stay
						// hidden; the description comes from the episode.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isNewHtml(audioItem.uri);
					}
				});
	}

	// Applies the repeat mode to the service and the playlist, then persists its enum name under
	// PREF_REPEAT_MODE with a synchronous commit. A single Toast is reused, so quick repeated taps
	// replace its text instead of queueing toasts; null or empty text, as the menu handlers pass,
	// shows nothing.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		SharedPreferences pref = getSharedPreferences(PREF_STORE_FILENAME, Activity.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PREF_REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	// True for a non-null URI that differs from lastBadHtml; null gives false.
	private boolean isNewHtml(String oldHtml)
	{
		if (oldHtml != null && !oldHtml.equals(lastBadHtml))
			return true;
		return false;
	}

	// Copies the field once so the null check and the use see the same service even if onStop
	// clears it meanwhile, since CacheSyncTask calls this from its worker thread. A null or empty
	// name gives false.
	private boolean cachedFileExists(String fileName)
	{
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	// Sets the selected track as ringtone, notification or alarm sound,
	// first asking for permission to write external storage if it has not been granted yet.
	private void checkStoragePermission(int requestCode, int pendingIndex) {
		// The pending fields are set first because the rationale dialog's OK and
		// onRequestPermissionsResult read them later. When the permission is missing, either a
		// rationale dialog or a direct request is shown and the method returns; the answer resumes
		// in onRequestPermissionsResult.
		pendingPermissionType = requestCode;
		pendingTrackIndex = pendingIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionIfWeHad = ContextCompat.checkSelfPermission(this, permission);
		if (permissionIfWeHad != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast24873.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			else {
				ActivityCompat.requestPermissions(Podcast24873.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
				return;
			}
		}

		// With permission already granted the action runs now; a code outside the three cases does
		// nothing, and pending state is cleared either way.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION:
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_SET_ALARM:
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	// Caches the title view on first use; playTrack and onStop clear the reference so it is looked
	// up again. The text is kept in statusText for onSaveInstanceState.
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	// Looks the time label up lazily; it is also the view the blink timer toggles.
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Stores the pending action, and on OK opens the system write-settings screen for this app;
	// the pending fields survive the trip and onActivityResult resumes with checkStoragePermission
	// once write access is granted.
	private void requestWriteSettingsPermission(
		int requestCode, int pendingIndex)
	{
		pendingPermissionType = requestCode;
		pendingTrackIndex = pendingIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent,
							REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for the
	// ringtone type a phone radio; each failure shows a toast. Otherwise SetRingtoneService gets
	// the item, the playlist folder and the type. An index that isValidIndex rejects gives the
	// could-not-get-item toast.
	private void startSetRingtone(int index, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			Playlist p = currentPlaylist;
			if (p != null) {
				AudioItem item = null;
				if (p.isValidIndex(index))
					item = p.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", p.folder);
						i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String formattedMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, formattedMsg, Toast.LENGTH_LONG).show();
		}
	}

	// Sets the playlist's current index first, even if nothing else happens. The item comes from
	// the adapter; without adapter, item or service the method stops there. Otherwise the service
	// gets this playlist and a play intent for the index, plus SEEK_TO with the cached resume
	// position when it is 0 or more; if not yet bound, it binds with the same intent.
	private void playTrack(int index)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setActive(true);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int seekPosition = cacheService.getProgress(item.uri);
				if (seekPosition >= 0)
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			}
			startService(i);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Maps the three RingtoneManager types to display names; any other value throws
	// IllegalArgumentException, and each caller here passes one of the three.
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	// Repeat mode given to each playlist delivered by the playlist manager.
	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	// Starts the manager's EXPAND action. The expander supplies path, manual source, play order,
	// repeat off and episode class and is handed over through the static setter; the intent names
	// the resource arrays for files, titles, descriptions and types and asks for a save
	// afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses
	// it.
	private void refreshPlaylist()
	{
		Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24873_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24873/podcast_playlist_407387_214224_24873";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873_Episode";
		Playlist playlist = expander.build();
		Podcast24873_PlaylistManager.setCurrentPlaylist(playlist);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24873_track_files);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24873_track_titles);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24873_track_descriptions);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24873_track_types);
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24873_playlist.json");
		i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		expandRefreshAction();
	}

	// Creates the adapter on the first call, otherwise updates playlist and cache, then restores
	// the saved scroll row. Autoplay starts only if the service is stopped, or paused on another
	// playlist. Example: AutoPlayTrack 3 with the service paused on this playlist keeps the paused
	// track, yet the index is still cleared, so it does not fire later.
	private void updateList()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, cacheService, R.layout.podcast_list_row_podcast24873));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}
		restoreScrollPosition();
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean servicePlaylistContainsCurrent = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistContainsCurrent)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				if (!autoPlayFirst)
					return;
				boolean servicePlaylistContainsCurrent = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistContainsCurrent)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist playlist)
	{
		// When the service holds a playlist not matching currentPlaylist, the new one must be the
		// same playlist by isSamePlaylist or the method returns without handing it over. The
		// service's current track is then found in the new list: its old index if the item there
		// equals the service's current item, else by item, else by URI. Example: service at index
		// 4, an episode added at the top, indexOf finds it at 5.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1)
								index = playlist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// Playback state is copied whenever the service holds any playlist.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	// Play order for each playlist built here; this activity uses sequential order.
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (currentPlaylist != null)
				order = currentPlaylist.shuffleMode;
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	// Reads the saved first-visible row from the activity's own preferences; 0 when none was
	// saved.
	private void restoreScrollPosition()
	{
		SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	// Saves the first fully visible row, or 0 when none is fully visible, such as an empty list or
	// a row taller than the screen. The playlist's playback state name and current index go into
	// the same commit.
	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt(PREF_LIST_INDEX, index);
					if (currentPlaylist != null) {
						edit.putString("playerState", currentPlaylist.playbackState.name());
						edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	// True when the service holds a playlist matching this one; prev and next use it to choose
	// between service actions and local moves, and AudioServiceReceiver ignores broadcasts
	// otherwise.
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
	}

	// Before API 23 there is no write-settings grant, so true; from API 23 on,
	// Settings.System.canWrite decides.
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}
		return canWrite;
	}

	// A missing TelephonyManager counts as having telephony, so the ringtone action is not
	// blocked; otherwise a phone type of NONE means no phone radio.
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return true;
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// If the menu item exists the spinner starts now and refreshSpinning is cleared; otherwise
	// refreshSpinning stays true so onCreateOptionsMenu starts it once the item exists.
	private void expandRefreshAction()
	{
		boolean saveSpinning = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			saveSpinning = false;
		}
		refreshSpinning = saveSpinning;
		
	}

	// Negative indexes are ignored. Opens the episode screen for the row; the playlist travels
	// through the manager's static setter, and the launch is handed to AdLoader.showInterstitial
	// wrapped in an IntentLauncher instead of being started directly.
	@Override
	public final void onItemClick(int audioItemIndex)
	{
		if (audioItemIndex < 0)
			return;
		Intent intent = new Intent(this, Podcast24873_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", audioItemIndex);
		Podcast24873_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}
	
	// Remembers the header color unless it is NO_ID.
	@Override
	protected final void applyThemeColors(int headerColor, int accentColor)
	{
		if (headerColor != View.NO_ID)
			lastHeaderColor = headerColor;
	}

	// Builds the row menu. Without a cache service only Share can appear. Remote episodes with no
	// local copy get download and stream choices by cache status; local or downloaded ones get
	// play, pause, stop, rewind and delete by the playlist's playback state.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int audioItemIndex)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(audioItemIndex)) {
			AudioItem item = currentPlaylist.getItem(audioItemIndex);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null) {
				// Download needs a status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
				// and download-and-play also excludes STREAMING; Stream needs a status other than
				// STREAMING, DOWNLOADING, DOWNLOADED or PLAYING. Example: NONE offers all three,
				// STREAMING offers only Download.
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
					if (showDownloadOptions) {
						CacheItem.CacheStatus status;
						boolean canDownload = (cacheService != null
								&& (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING);
						if (canDownload) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(CONTEXT_GROUP_AUDIO_DOWNLOAD_AND_PLAY, audioItemIndex, 0, R.string.audio_context_menu_download_and_play);
							menu.add(CONTEXT_GROUP_AUDIO_DOWNLOAD, audioItemIndex, 0, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
					if (isDownloading)
						menu.add(CONTEXT_GROUP_AUDIO_CANCEL_DOWNLOAD, audioItemIndex, 0, R.string.audio_context_menu_cancel_download);

					CacheItem.CacheStatus streamStatus;
					boolean canStream = (cacheService != null
							&& (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING);
					if (canStream)
						menu.add(CONTEXT_GROUP_AUDIO_STREAM, audioItemIndex, 0, R.string.audio_context_menu_stream);

					// Pause, stop and rewind need the row to be the service's current track of
					// this playlist; rewind also appears for other rows with stored progress above
					// 0.
					boolean isCurrent = (audioService != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(audioItemIndex));
					if (isCurrent && audioService.isPlaying())
						menu.add(CONTEXT_GROUP_AUDIO_PAUSE, audioItemIndex, 0, R.string.audio_context_menu_pause);
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_GROUP_AUDIO_STOP, audioItemIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_GROUP_AUDIO_REWIND, audioItemIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_GROUP_AUDIO_REWIND, audioItemIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// Play appears unless this row is already playing; stop appears for the
					// current row in any state but Stopped; delete needs a local file in the
					// cache.
					boolean isCurrent = (audioService != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(audioItemIndex));
					AudioService.PlaybackState state = currentPlaylist.playbackState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
						menu.add(CONTEXT_GROUP_AUDIO_PLAY, audioItemIndex, 0, R.string.audio_context_menu_play);
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(CONTEXT_GROUP_AUDIO_PAUSE, audioItemIndex, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(CONTEXT_GROUP_AUDIO_STOP, audioItemIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_GROUP_AUDIO_REWIND, audioItemIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_GROUP_AUDIO_REWIND, audioItemIndex, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && cacheService.hasLocalFile(item.uri))
						menu.add(CONTEXT_GROUP_AUDIO_DELETE, audioItemIndex, 0, R.string.audio_context_menu_delete);
				}
			}

			if (canShare)
				menu.add(CONTEXT_GROUP_AUDIO_SHARE, audioItemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	// Activity class names read from the activity_000_classes string array.
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24873_activity_title);
	}

	// The shared AdGate decides with the none key.
	@Override
	protected final boolean shouldShowAds()
	{
		return activityHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// On return from the write-settings screen: if the grant now exists and a track is pending,
	// continue with the storage check; otherwise drop the pending action. Each result still
	// reaches super.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Transport buttons. Play hands this playlist to the service and plays its current index, or 0
	// without a playlist; pause and stop only send actions. Prev and next go to the service when
	// it plays this playlist, otherwise they move the local selection and redraw the list.
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24873");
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
				else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
			} 
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode; without a playlist it starts from OFF.
				Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	// Dispatches on the entry's group, with the item id as row index; NO_ID or an unknown group
	// goes to super. Handled groups return true even when their guards skip the action.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int audioItemIndex = item.getItemId();
		if (audioItemIndex != View.NO_ID) {
			switch (item.getGroupId()) {
				case CONTEXT_GROUP_AUDIO_PLAY:
				case CONTEXT_GROUP_AUDIO_STREAM:
					{
						playTrack(audioItemIndex);
						Analytics.logEvent("Podcast", "Play", "Podcast24873");
					}
					break;
				case CONTEXT_GROUP_AUDIO_DOWNLOAD:
					{
						// Uses the bound cache service when present, otherwise starts
						// AudioCacheService with a DOWNLOAD intent so the download still starts
						// while unbound; live streams and non-remote items are skipped.
						if (currentPlaylist != null) {
							AudioItem selectedItem = currentPlaylist.getItem(audioItemIndex);
							if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
								if (cacheService != null)
									cacheService.startDownload(selectedItem.uri, false);
								else {
									Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_DOWNLOAD_AND_PLAY:
					{
						if (currentPlaylist != null) {
							AudioItem selectedItem = currentPlaylist.getItem(audioItemIndex);
							if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
								// A fresh request code keeps this PendingIntent distinct from
								// others for the same service; the cache service receives it as
								// the autoplay intent with the download.
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = Podcast24873.createPlayPendingIntent(this, currentPlaylist, audioItemIndex, selectedItem.title, requestCode);
								if (pendingIntent != null) {
									if (cacheService != null) {
										cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, pendingIntent);
									}
									else {
										Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
										downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
										downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									Analytics.logEvent("Podcast", "Play", "Podcast24873");
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_CANCEL_DOWNLOAD:
					{
						if (currentPlaylist != null && cacheService != null) {
							AudioItem selectedItem = currentPlaylist.getItem(audioItemIndex);
							if (selectedItem != null)
								cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_PAUSE:
					{
						// Pause acts only on the service's current track of this playlist; other
						// rows are ignored, and stop below follows the same rule.
						if (audioService != null && currentPlaylist != null) {
							boolean isTheCurrentTrack = (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(audioItemIndex));
							if (isTheCurrentTrack) {
								audioService.playerType = AUDIO_PLAYER_TYPE;
								audioService.setActive(true);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_STOP:
					{
						if (audioService != null && currentPlaylist != null) {
							boolean isTheCurrentTrack = (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(audioItemIndex));
							if (isTheCurrentTrack) {
								audioService.playerType = AUDIO_PLAYER_TYPE;
								audioService.setActive(true);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_REWIND:
					{
						// For the current track the service seeks to 0 and stored progress is
						// reset; for other rows only stored progress is reset. isTheCurrentTrack
						// then means something changed, and the list is redrawn.
						if (audioService != null && currentPlaylist != null) {
							boolean isTheCurrentTrack = (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(audioItemIndex));
							if (isTheCurrentTrack) {
								audioService.playerType = AUDIO_PLAYER_TYPE;
								audioService.setActive(true);
								audioService.seekTo(0);
								if (cacheService != null)
									cacheService.setProgress(currentPlaylist.getUri(audioItemIndex), 0);
							}
							else if (cacheService != null) {
								cacheService.setProgress(currentPlaylist.getUri(audioItemIndex), 0);
								isTheCurrentTrack = true;
							}

							if (isTheCurrentTrack) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_DELETE:
					{
						if (currentPlaylist != null) {
							AudioItem selectedItem = currentPlaylist.getItem(audioItemIndex);
							if (selectedItem != null) {
								// Deletion goes through an intent when the cache service is
								// unbound.
								if (cacheService == null) {
									Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
									startService(intent);
								}
								else
									cacheService.deleteItem(selectedItem.uri);
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_SET_RINGTONE:
					{
						// Each set-as action needs the write-settings grant first, then storage
						// permission; both steps carry the action type and row index.
						if (canSetRingtone) {
							if (canWriteSettings()) {
								checkStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, audioItemIndex);
							}
							else {
								requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, audioItemIndex);
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_SET_NOTIFICATION:
					{
						if (canSetNotification) {
							if (canWriteSettings()) {
								checkStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, audioItemIndex);
							}
							else {
								requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, audioItemIndex);
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_SET_ALARM:
					{
						if (canSetAlarm) {
							if (canWriteSettings()) {
								checkStoragePermission(PERMISSIONS_REQUEST_SET_ALARM, audioItemIndex);
							}
							else {
								requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, audioItemIndex);
							}
						}
					}
					break;
				case CONTEXT_GROUP_AUDIO_SHARE:
					{
						// Share text comes from getNowPlayingText; a missing playlist or item
						// shows a toast and no share sheet.
						if (canShare) {
							String nowPlaying = "";
							Intent shareIntent = null;
							if (currentPlaylist != null) {
								AudioItem selectedItem = currentPlaylist.getItem(audioItemIndex);
								if (selectedItem != null) {
									nowPlaying = getNowPlayingText(selectedItem);

									if (nowPlaying.length() == 0)
										nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					}
					break;
				case CONTEXT_GROUP_AUDIO_SHOW_TRACK_INFO:
					{
						// Stores the item and shows the progress dialog; onPrepareDialog starts
						// the fetch.
						if (currentPlaylist != null) {
							AudioItem selectedItem = currentPlaylist.getItem(audioItemIndex);
							if (selectedItem != null) {
								pendingItem = selectedItem;
								showDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);

		return true;
	}

	// Restores saved state, reads AutoPlayTrack, then obtains a playlist: if the manager is idle,
	// an expandable list is loaded from its saved file and a fixed list is built from resources
	// and shown at once; if it is busy, the running job's broadcast delivers the list.
	@Override
	public void onCreate(Bundle information)
	{
		super.onCreate(information);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24873_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean playlistStatusMaybeOutOfDate = false;
		if (information != null) {
			showingTrackInfo = information.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = information.getString(KEY_LAST_BAD7_HTML);
			// A saved pendingItem means a track-info fetch was interrupted; it makes the saved
			// playlist count as possibly stale.
			pendingItem = (AudioItem) information.getParcelable(KEY_GETTING_TRACK_INFO);
			playlistStatusMaybeOutOfDate = (pendingItem != null);

			trackInfoTitle = information.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = information.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = information.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = information.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = information.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = information.getString(KEY_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = information.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = information.getString(KEY_STATUS_TEXT);
			if (statusText != null)
				setStatusText(statusText);

			// Spinner and refresh-item state from before recreation.
			refreshSpinning = information.getBoolean(KEY_INIT_STATUS);
			needRefreshAction = information.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = information.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Podcast24873_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24873_track_types, R.array.Podcast24873_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start loads a saved list up to one day old; recreation with the
				// info dialog open or a fetch pending passes 0.
				long maxAge = (showingTrackInfo || playlistStatusMaybeOutOfDate ? 0L : DateUtils.DAY_IN_MILLIS);
				loadPlaylist(maxAge);
			}
			else {
				// A fixed list is built straight from the four resource arrays and shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24873/podcast_playlist_407387_214224_24873";
				expander = expander
						.fromResources(this, R.array.Podcast24873_track_files, R.array.Podcast24873_track_titles, R.array.Podcast24873_track_descriptions, R.array.Podcast24873_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873_Episode";
				currentPlaylist = expander.build();
				updateList();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability here; after recreation the restored
			// flags are kept, and a running expansion restarts the spinner.
			if (information == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24873_track_types, R.array.Podcast24873_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast24873_PlaylistManager.isExpanding(this))
				expandRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			initialRotationValue = display.getRotation();
	}
	
	// Creates the managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo.
	// The progress dialog's cancel aborts a running fetch and removes the dialog so the next
	// showDialog creates a fresh one; with no task running, cancel only dismisses it.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

	// Shows Share as an always-visible action when showShareAction is set. The refresh item is
	// kept and remembered only when needRefreshAction is set, and a spinner requested before the
	// menu existed starts now. Finishes through the base class's createOptionsMenu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem addThis = menu.findItem(R.id.share);
			if (addThis != null) {
				addThis.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (addThis != null) {
					addThis.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					addThis.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				expandRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	// Cancels any running info fetch with interruption and drops references to the pending item
	// and the audio service.
	@Override
	public void onDestroy()
	{
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	// goto_current_track needs the service to hold this playlist with a current index. Share
	// prefers the service's now-playing text plus the current URI when it is active, then the
	// playlist's current item, then the app name. Repeat items set the mode without a toast.
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean actionHandled = false;
		Intent intent;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				{
					if (currentPlaylist == null || audioService == null ||
							!currentPlaylist.matches(audioService.getPlaylist()) || currentPlaylist.getCurrentIndex() == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else {
						intent = new Intent(this, Podcast24873_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentPlaylist.getCurrentIndex());
						Podcast24873_PlaylistManager.setCurrentPlaylist(currentPlaylist);
						startActivity(intent);
					}
					actionHandled = true;
				}
				break;

			case R.id.preferences:
				{
					intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
					actionHandled = true;
				}
				break;
			case R.id.stop:
				{
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					actionHandled = true;
				}
				break;
			case R.id.share:
				{
					String nowPlaying = "";

					if (audioService != null && audioService.isActive()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							nowPlaying = getString(R.string.listening_to, title);

						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							if (nowPlaying.length() > 0)
								nowPlaying += " ";
							nowPlaying += item.uri;
						}
					}
					else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
						AudioItem item = currentPlaylist.getCurrentItem();
						nowPlaying = getNowPlayingText(item);
					}
					if (nowPlaying.length() == 0)
						nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(shareIntent);
					actionHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				{
					if (currentPlaylist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						actionHandled = true;
					}
				}
				break;
			case R.id.repeat_mode_single:
				{
					if (currentPlaylist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						actionHandled = true;
					}
				}
				break;
			case R.id.repeat_mode_off:
				{
					if (currentPlaylist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						actionHandled = true;
					}
				}
				break;
			case R.id.shuffle_mode_on:
				{
				}
				break;
			case R.id.shuffle_mode_off:
				{
				}
				break;
			case R.id.refresh:
				{
					// Saving the scroll first lets updateList restore the same row when the
					// expanded list arrives.
					saveScrollPosition();
					refreshPlaylist();
					Analytics.logEvent("Podcast", "Refresh", "Podcast24873");
					actionHandled = true;
				}
				break;
			default:
				break;
		}
		return actionHandled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Persists the scroll row on every pause.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For the info dialog, each of the five sections shows heading, divider and text only when
		// its text is non-empty, otherwise all three are GONE; an empty title shows the no-title
		// string.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the content height is
						// known.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable()
								{
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Chooses a fetcher for pendingItem: live streams use Downloader unless the same URI
			// failed last time, which shows empty info at once; assets use AssetInfoTask on an
			// asset descriptor; everything else uses RemoteInfoTask with the URI. Each task is
			// kept in pendingTask so cancelling the dialog can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						Downloader.DownloadListener2 callback = new Downloader.DownloadListener2()
							{
								boolean cancelled;

								@Override
								public final void onTrackInfo(TrackInfo2 trackInfo)
								{
									pendingTask = null;
									pendingItem = null;
									showTrackInfo(item, trackInfo);
								}

								@Override
								public final void onError(String html, int errorCode)
								{
									pendingTask = null;
									pendingItem = null;
									// A cancelled fetch shows nothing; otherwise the URI is
									// recorded as failed and empty info is shown on the main
									// thread.
									if (!cancelled)
									{
										if (handler != null)
											handler.post(new Runnable()
												{
													@Override
													public final void run()
													{
														lastBadHtml = item.uri;
														showTrackInfo(item, TrackInfo2.empty());
													}
												});
									}
								}

								public final void onCancelled(AudioItem item)
								{
									pendingTask = null;
									pendingItem = null;
									cancelled = true;
								}
							};
						Downloader task = new Downloader(callback);
						pendingTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{

						// Set by onCancelled so a failure reported after cancel does not open the
						// info dialog.
						boolean cancelled;

						@Override
						public final void onTrackInfo(TrackInfo2 trackInfo)
						{
							pendingTask = null;
							pendingItem = null;
							showTrackInfo(item, trackInfo);
						}

						public final void onFailure(final AudioItem item, String message)
						{
							pendingTask = null;
							pendingItem = null;
							if (!cancelled && handler != null)
								handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
						}

						public final void onCancelled(AudioItem item)
						{
							pendingTask = null;
							pendingItem = null;
							cancelled = true;
						}
					};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;

					try {
						String uri = item.uri;

						// Asset paths are relative to the playlist folder when one is set; folder
						// audio and URI ep1.mp3 open audio/ep1.mp3. A missing asset throws
						// IOException and shows empty info.
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						if (folder != null && !"".equals(folder))
							uri = folder + "/" + uri;

						task.execute(getAssets().openFd(uri));
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(callback);
				pendingTask = task;
				task.execute(item.uri);
				return;
			}

			// With no pending item the progress dialog is removed.
			if (handler != null)
				handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							pendingItem = null;
						}
					});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only while the service holds this playlist with a current
		// index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = (currentPlaylist != null && audioService != null &&
					currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.getCurrentIndex() != -1);
			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant runs the pending action with the stored index; a denial or an empty result array
		// does nothing. Pending state is cleared for every code, including those passed to super.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-expand or reload the playlist depending on the status stored by the playlist manager
		if (playlistExpandable) {
			// The ad loader is reset first; EXPANDED expands from resources again, SAVED reloads a
			// list up to one day old, and any other status leaves the list as it is.
			AdLoader.reset();
			PlaylistStatus status = Podcast24873_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves info-dialog state and flags for onCreate. The scroll offset is read from the live
		// view only while the dialog shows; otherwise the key is absent and restores as 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_INIT_STATUS, refreshSpinning);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		// Binds the services and registers receivers once each: the request flags stop a second
		// bind while one is pending, and null checks stop duplicate receivers. The cache service
		// is started before binding, so it keeps running after onStop unbinds. When already bound,
		// the cache files are just selected and reloaded.
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			int flags = 0x01 | 0x40;
			bindService(intent, cacheConnection, flags);
		}
		else if (cacheServiceBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadCache("Podcast24873_cache.dat");
		}

		// Receivers use the app-local LocalBroadcastManager; onStop unregisters and nulls each, so
		// the next onStart registers a fresh one.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

	}

	@Override
	public void onStop()
	{
		// Tears down in order: save an expandable playlist unless the manager is already saving or
		// expanding, cancel the sync task, unbind audio, detach the cache from the adapter,
		// request a cache save and unbind, unregister receivers, then drop view references and
		// stop the spinner.
		super.onStop();

		if (playlistExpandable && !Podcast24873_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);
		// The cache save is requested after the adapter is detached and before unbinding, while
		// cacheService is still set.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		collapseRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Background pass that aligns each episode's cache entry with storage and with what the
	// service plays. It returns true when it changed anything, and onPostExecute redraws the list
	// only then and only if not cancelled. It reads activity fields from a worker thread and stops
	// early when cancelled.
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask() {}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Local copy so the service cannot change underneath the loop if onStop clears the
			// field.
			AudioCacheService cacheService = Podcast24873.this.cacheService;
			boolean result = false;
			if (currentPlaylist != null && cacheService != null) {
				boolean storageReadable = StorageUtils.isExternalStorageAvailable();
				boolean storageWritable = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
					AudioItem currentAudioItem = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int count = currentPlaylist.size();
					result = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

							// An available entry whose file is gone, or whose storage is
							// unreadable, becomes unavailable; an unavailable DOWNLOADED entry
							// becomes available if its file exists, else its status drops to NONE.
							// Example: a downloaded file removed from storage flips its entry to
							// unavailable and marks the result changed.
							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.available) {
									if (!(storageReadable && cachedFileExists(cacheItem.fileName))) {
										cacheService.setAvailable(uri, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageReadable && cachedFileExists(cacheItem.fileName))
										cacheService.setAvailable(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									result = true;
								}

								// A QUEUED entry restarts its download when downloads are allowed
								// and the episode is remote and not live; a PLAYING or STREAMING
								// entry that is not the service's current item becomes STOPPED.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								if (storageWritable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								}
								else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentAudioItem)) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; other states leave it unchanged.
							if (isCurrentPlaylist && isCurrentAudioItem) {
								if (audioService.isPlaying()) {
									cacheService.setStatus(
										uri,
										audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									result = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}

						}
					}
				}
				else {
					// Without a service only the availability checks run.
					int count = currentPlaylist.size();
					result = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (cacheService.isCached(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.available) {
									if (storageReadable && cachedFileExists(cacheItem.fileName))
										continue;
									cacheService.setAvailable(uri, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;
									if (storageReadable && cachedFileExists(cacheItem.fileName))
										cacheService.setAvailable(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								result = true;
							}

						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A null result counts as no change.
			boolean changed = false;
			if (result != null)
				changed = ((Boolean) result).booleanValue();

			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Reacts to cache broadcasts: status changes redraw the list, a deletion toasts only for a URI
	// in this playlist, a LOADED for either of this activity's cache files starts a new sync and
	// redraws, and errors toast their message when non-empty.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && currentPlaylist != null)
					currentPlaylist.indexOfUri(uri);
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && currentPlaylist != null) {
					if (currentPlaylist.indexOfUri(uri) != -1)
						Toast.makeText(Podcast24873.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24873_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0)
					Toast.makeText(Podcast24873.this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	// Ignores each broadcast unless the service holds this playlist, so playback of another list
	// does not touch these rows. State changes redraw the list, position updates move the seek bar
	// and time label when a seek bar exists, and errors replace the status text.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String nowPlaying = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (nowPlaying != null)
					setStatusText(nowPlaying);
			}
		}
	}

	// Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist, apply
	// the default repeat mode and play order, sync it with the service, refresh the list and, if
	// the service was idle or on the old list, hand it over; only LOADED saves, since expansion
	// was asked to save. NOT_LOADED falls back to expanding from resources.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it compares the service against
				// the old list.
				boolean playerActivated = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				Playlist p = Podcast24873_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					currentPlaylist = p;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					updateList();
					savePlaylist();
					if (playerActivated) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerActivated = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				Playlist p = Podcast24873_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					currentPlaylist = p;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					updateList();
					if (playerActivated) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when no playlist was delivered.
				collapseRefreshAction();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status must name a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException for any other string; only ERROR_EXPANDING stops the
				// spinner.
				String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Receives SetRingtoneService's done and error broadcasts; registered in onStart and
	// unregistered in onStop with the other receivers.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {}
		}
	}
}
