/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist at once
 * from string-array resources or has Podcast24780_PlaylistManager load or expand it in the
 * background, with results coming back as local broadcasts to PlaylistManagerReceiver. onStart
 * binds both services and registers four local receivers, and onStop saves the playlist, cancels
 * the sync task, unbinds and unregisters, so every start is paired with a stop. Each service
 * connection reconciles playlists and then runs CacheSyncTask to match cache entries against files
 * on disk and the current playback state. Context-menu entries carry the action in their group ID
 * and the track index in their item ID, and onContextItemSelected turns them into play, download,
 * rewind, delete, share or set-as-sound flows.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own item-click, context-menu and adapter listener; refreshList passes this
 * three times to the PlaylistAdapter constructor for those roles.
 */
public class Podcast24780 extends AndromoActivity
	implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
	PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Static, so it is shared by every instance; it gates the download menu entries in
	 * onCreateItemContextMenu and starts out true.
	 */
	private static boolean canDownload = true;
	/**
	 * Static ad gate consulted by shouldShowAds; one instance is shared by every instance of the
	 * activity.
	 */
	private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();
	
	/**
	 * Index handed to AppUtils.getAppName to build fallback share text when the normal text comes
	 * out empty; it starts at -1.
	 */
	int lastIndex = -1;
	//save info about a context menu action
	private int permissionRequestCode = -1;
	/**
	 * Track whose sound-setting flow is waiting on a permission answer, used alongside
	 * permissionRequestCode (1 ringtone, 2 notification, 3 alarm); -1 in both means nothing is
	 * pending, and every exit path of the flow resets both to -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * A single Toast is reused by setRepeatMode so that quick taps on the repeat indicator replace
	 * the shown text instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int initialCounterA = -536870913;
	private int initialCounterB = -536870913;
	private AudioService audioService;
	/**
	 * audioServiceBound is true only between onServiceConnected and onStop or a disconnect;
	 * audioServiceStarting covers the gap after bindService is called so onStart and playTrack do
	 * not bind twice.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	/**
	 * Same pair of flags for the cache service connection; onStop resets both so the next onStart
	 * binds again.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarting;
	/**
	 * These three flags gate context groups 1, 2 and 3 (ringtone, notification, alarm); each
	 * starts false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	/**
	 * canShare gates the share context entry and its handler, while showShareAction decides
	 * whether the options menu keeps the share action.
	 */
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Used by blinkTask only as an alternating flag: each run shows the time view when it is true
	 * and then inverts it.
	 */
	private boolean seekBarTouched = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; track-info callbacks
	 * use it to touch dialogs from task results.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation captured in onCreate; -1 if no display was available.
	 */
	private int displayRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 for none; it is
	 * consumed once, either when the audio service connects or by refreshList, and reset to -1
	 * afterwards.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Runs on the main thread once bindService succeeds; the playlist reconciliation below
		// must happen before any auto-play so the service plays from the right list.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			// The binder carries a reference to its service; the cast assumes AudioService hands
			// out a ServiceBinder.
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceRef.get();
			// Set before reconciling so isPlayingThisPlaylist-style checks made from the following
			// calls already see a bound service.
			audioServiceBound = true;
			
			//synchronize the playlist between the activity and the service
			// in case there was a change when the activity was not present
			if (playlist != null && audioService != null)
			{
				// Only a missing or empty service playlist lets the activity's list take over; a
				// different non-empty playlist in the service is left alone, so playback of
				// another list is not interrupted by opening this screen.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					//audio service doesn't have a playlist; use activity
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value passed in every play intent from this
					// activity.
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					//both audio service and activity have a playlist
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						//same playlist; use audio service current playlist
						playlist = currentPlaylist;
						// For the same playlist the activity switches to the service's own
						// instance, so the current index and playback state shown are those the
						// service keeps updating.
						audioService.playerType = 2;
						audioService.setActive(true);
						// The adapter may not exist yet if the playlist is still being loaded in
						// the background.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				
				// Rechecks cache entries now that the service's current item is known; the cache
				// connection starts the same task, so whichever service connects second runs it
				// with both available.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
				
				// A specific track from the launch intent takes precedence over autoPlayPending,
				// which would play track 0; both are cleared so auto-play fires once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// make sure the options menu reflects the current state
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Android calls this only on unexpected loss of the service, not after unbindService,
			// which is why onStop resets the flags itself.
			audioServiceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			// Kept in a field so the menu builder, CacheSyncTask and context actions can call the
			// cache service directly instead of sending intents.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			audioCacheBound = true;
			
			// The shared cache file is selected before this podcast's own cache file is merged in,
			// the same order onStart uses when the connection is already up.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24780_cache.dat");
			
			//if playing this playlist, update the status of the current cached item
			if (audioService != null && playlist != null)
			{
				// Re-activates the service for this player only when it is already on this
				// playlist, so the row of its current item can show the right cache status.
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setActive(true);
				}
			}
			
			// Without the cache the adapter cannot show per-row download state; onStop and
			// onServiceDisconnected set it back to null.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}
			
			// Cache entries are checked against the files on disk now that the cache data is
			// loaded.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the listener and detaches the adapter so rows stop reading from the lost
			// service.
			audioCacheBound = false;
			cacheListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(null);
			}
		}
	};
	
	private String trackInfoTitle;
	/**
	 * Most recently started sync task; onStop cancels this one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the track resources need expanding by the playlist manager; then the playlist
	 * arrives asynchronously, a refresh action is shown, and onStop and onRestart save or reload
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, track 0 is played once the service and playlist are
	 * both ready.
	 */
	private boolean autoPlayPending;
	/**
	 * The activity's current playlist, replaced by the manager's loaded or expanded list and
	 * sometimes by the service's own instance; may be null until a load finishes.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheListener;
	private boolean retainingInstance;
	
	/**
	 * Set only when the options menu is created while needRefreshAction is true, otherwise null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * starts it and it is kept across recreation through saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * The refresh spinner is the menu item's expanded action view, so collapsing it stops the
	 * animation; the pending flag is cleared so a later menu rebuild does not restart it.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The intent carries only the file name; the playlist object itself is handed to the manager
	 * through its static setCurrentPlaylist just before the service is started, and the
	 * PLAYLIST_SAVED broadcast that follows is ignored.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.action.SAVE",
				null, this, Podcast24780_PlaylistManager.class);
		saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24780_playlist.json");
		Podcast24780_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Asks the manager service to read the stored JSON playlist if it is no older than
	 * maxAgeMillis; callers pass 0 or one day (86,400,000 ms). The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
	 * playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.action.LOAD",
				null, this, Podcast24780_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24780_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * Wraps the play intent so the cache service can start playback when a download finishes;
	 * callers pass a fresh RequestCodes.next() value so separate pending intents are not matched
	 * to one another and replaced.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String autoPlayTitle, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, autoPlayTitle), 0);
	}
	
	/**
	 * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
	 * playlist ID when there is a playlist, and the manager's action prefix; the title extra is
	 * added only when it is non-empty.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String autoPlayTitle)
	{
		Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24780_PlaylistManager.getActionPrefix());
		if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
		{
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", autoPlayTitle);
		}
		
		// pending intent that lets the audio service reload the stored playlist
		Intent loadIntent = Podcast24780_PlaylistManager.createLoadIntent(context, "Podcast24780_playlist.json");
		// A new request code keeps this load PendingIntent distinct from those created for other
		// play intents.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		
		return playIntent;
	}
	
	/**
	 * Builds the share text as "title (album, artist, date) uri" using only the parts that are
	 * non-empty, then formats it into R.string.listening_to. Example: title "Ep 1", album "A",
	 * artist "B", no date and uri "u" gives "Ep 1 (A, B) u". With an empty title only the uri is
	 * used, and with nothing at all an empty string is formatted.
	 */
	private String buildListeningToText(AudioItem audioItem)
	{
		String trackTitle = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Parentheses are added only when at least one of album, artist or date is
				// present, so a bare title gets no empty "()".
				if (hasAlbum || hasArtist || hasDate)
				{
					title += " ("; // open parentheses
					if (hasAlbum)
					{
						title += album; // album on left
						if (hasArtist)
						{
							title += ", " + artist; // album and artist on left
						}
						if (hasDate)
						{
							// The date string is parsed by DateParser and shown as an abbreviated
							// localized date, without the time of day.
							Date dateObj = DateParser.parse(date);
							int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), dateFlags);
						}
					}
					else if (hasArtist)
					{
						title += artist; // album empty; show artist on left
						if (hasDate)
						{
							Date dateObj = DateParser.parse(date);
							int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), dateFlags);
						}
					}
					else if (hasDate)
					{
						Date dateObj = DateParser.parse(date);
						int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
						title += DateUtils.formatDateTime(this, dateObj.getTime(), dateFlags); // album and artist empty
					}
					title += ")"; // close parentheses
				}
				
				// Inside this branch the title is never empty, so a space always separates it from
				// the uri.
				trackTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else
			{
				String source = audioItem.uri;
				if (source != null && source.length() > 0)
				{
					trackTitle = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Negative indexes are ignored. The episode screen finds its track through the playlist passed
	 * by the manager's static setCurrentPlaylist, and CLEAR_TOP reuses an episode activity already
	 * on the stack instead of stacking another; launching is routed through AdLoader so an
	 * interstitial can be shown first.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		
		// launch episode in its own activity
		Intent episodeIntent = new Intent(this, Podcast24780_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", trackIndex);
		Podcast24780_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
	}
	
	private int playbackPosition;
	
	/**
	 * A position of -1 means no position is known, so the last valid value is kept.
	 */
	@Override
	protected final void onPositionChanged(int position, int percent)
	{
		if (position != -1)
		{
			playbackPosition = position;
		}
	}
	
	/**
	 * menuInfo is the track index; every entry uses it as its item ID while the group ID names the
	 * action, and onContextItemSelected decodes both. Remote items with no local copy get
	 * download, cancel and stream entries, other items get play and delete entries; when the cache
	 * service is not bound, only the share entry can be added.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int menuInfo)
	{
		// Guards getItem against an index outside the playlist.
		if (playlist == null || !playlist.isValidIndex(menuInfo))
		{
			return;
		}
		
		AudioItem audioItem = playlist.getItem(menuInfo);
		
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Every cache-dependent entry below needs the bound cache service.
		if (audioCacheService != null)
		{
			// add download and play/stream menu options if hasn't been downloaded
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri))
			{
				// Entries for remote items that are not yet stored locally.
				if (canDownload)
				{
					String playURL = audioItem.uri;
					CacheItem.CacheStatus status;
					// Download is offered only when the item is not queued, downloading,
					// downloaded or playing; download-and-play is also hidden while the item is
					// streaming.
					boolean download = audioCacheService != null
							&& (status = audioCacheService.getStatus(playURL)) != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					
					if (download)
					{
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11, menuInfo, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, menuInfo, 0, R.string.audio_context_menu_download);
					}
				}
				
				// if being downloaded, add menu item to cancel download
				String playURL = audioItem.uri;
				// Cancel is offered only while a download is actually running.
				boolean isDownloading = audioCacheService != null &&
						audioCacheService.getStatus(playURL) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading)
				{
					menu.add(13, menuInfo, 0, R.string.audio_context_menu_cancel_download);
				}
				
				playURL = audioItem.uri;
				CacheItem.CacheStatus streamStatus;
				// Stream is hidden while the item is streaming, downloading, downloaded or
				// playing; a merely queued item can still be streamed.
				boolean stream = audioCacheService != null
						&& (streamStatus = audioCacheService.getStatus(playURL)) != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (stream)
				{
					menu.add(14, menuInfo, 0, R.string.audio_context_menu_stream);
				}
				
				// Pause, stop and rewind apply only when the service is on this playlist and this
				// row is its current track.
				boolean isCurrentTrack = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuInfo);
				if (isCurrentTrack)
				{
					// if currently streaming/playing/preparing, add menu item to pause
					if (audioService.isPlaying())
					{
						// For the current track, pause needs the service to report playing, stop
						// needs playing or paused, and rewind needs a position above 0; a stopped
						// current track with saved cache progress can still be rewound.
						menu.add(16, menuInfo, 0, R.string.audio_context_menu_pause);
					}
					
					// if streaming/playing/preparing/paused, add menu item to stop
					if (audioService.isPlaying() || audioService.isPaused())
					{
						menu.add(17, menuInfo, 0, R.string.audio_context_menu_stop);
						
						// if position isn't at beginning, add menu item to rewind
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
					{
						// Stopped current track: rewind is driven by the progress stored in the
						// cache, since the player has no position.
						menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audioItem.uri) > 0)
				{
					// not current track but has position > 0; add menu item to rewind (clear position)
					menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// Local or already downloaded items use the playlist's recorded playbackState
				// instead of asking the service.
				boolean isCurrentTrack = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuInfo);
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is offered unless this is the current track and already Playing, so a
				// paused current track can be resumed from here.
				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
				{
					menu.add(15, menuInfo, 0, R.string.audio_context_menu_play);
				}
				
				if (isCurrentTrack)
				{
					// if currently playing/preparing, add menu item to pause
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
					{
						// Pause appears while Playing or Preparing, and stop appears in any state
						// other than Stopped.
						menu.add(16, menuInfo, 0, R.string.audio_context_menu_pause);
					}
					
					// if not stopped, add menu item to stop
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, menuInfo, 0, R.string.audio_context_menu_stop);
					}
					
					// if position isn't at beginning, add menu item to rewind
					if (audioService != null && audioService.getPosition() > 0)
					{
						// Rewind needs either a live player position above 0 or, for a non-current
						// track, saved cache progress above 0.
						menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audioItem.uri) > 0)
				{
					// not current track but has position > 0; add menu item to rewind (clear position)
					menu.add(18, menuInfo, 0, R.string.audio_context_menu_rewind);
				}
				
				// Delete appears only when the cache holds a local file for this uri.
				if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri))
				{
					menu.add(19, menuInfo, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		
		// Share is added whether or not the cache service is bound.
		if (canShare)
		{
			menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		// Activity classes come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Podcast";
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24780_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		// Ads are shown only when the shared AdGate allows them for this activity.
		return helper.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void loadAds()
	{
		// The banner goes into contentAdLayout after the base class has loaded its own ads.
		super.loadAds();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}
	
	/**
	 * Request code 50 is the return from the WRITE_SETTINGS screen opened by
	 * requestWriteSettingsPermission; the superclass still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// returned from the WRITE_SETTINGS permission screen
			case 50:
			{
				// if still can't write settings, nothing to do
				if (!canWriteSettings())
				{
					// Permission still missing: the pending sound request is abandoned.
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				// if gained write permission
				else
				{
					// With settings access granted, the flow continues to the storage permission
					// step using the code and track saved before the settings screen was opened.
					if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermissionForSound(permissionRequestCode, pendingTrackIndex);
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the on-screen transport controls; a null view is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				//sync audioService.playlist with this activity's playlist
				audioService.setPlaylist(playlist);
				// The play button first makes the service use this playlist, then sends PLAY with
				// the playlist's current index, or 0 when there is no playlist.
				audioService.playerType = 2;
				
				// The action string and class are taken from the bound service instance rather
				// than fixed constants.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				
				Analytics.logEvent("Podcast", "Play", "Podcast24780");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on this playlist it moves to the previous track itself;
			// otherwise only the local current index moves and the list is redrawn, and nothing
			// starts playing.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				// go to the previous item
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				// go to the next item
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
			// cycle starts from OFF, so the first tap picks ONE_TRACK.
			Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentRepeat)
			{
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
	 * The item ID is the track index set by onCreateItemContextMenu and the group ID selects the
	 * action; an item ID of -1 or an unknown group goes to the superclass, and every handled group
	 * returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() != -1)
		{
			int trackIndex = item.getItemId();
			boolean notifyDataSetChanged = false;
			switch (item.getGroupId())
			{
				// Play (15) and stream (14) both go through playTrack; whether a local copy or the
				// network is used is left to the service and cache.
				case 15:
				{
					// start the audio service
					playTrack(trackIndex);
					
					Analytics.logEvent("Podcast", "Play", "Podcast24780");
					break;
				}
				
				case 14:
				{
					// start the audio service
					playTrack(trackIndex);
					
					Analytics.logEvent("Podcast", "Play", "Podcast24780");
					break;
				}
				
				case 4:
				{
					// The share intent is sent only when the item could be read; otherwise a toast
					// explains why and nothing is launched.
					if (canShare)
					{
						Intent requestIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String trackTitle = buildListeningToText(audioItem);
								// If the text came out empty, fall back to the app name found for
								// lastIndex.
								if (trackTitle.length() == 0)
								{
									int selectedIndex = lastIndex;
									String selectedTrackTitle = AppUtils.getAppName(this, selectedIndex);
									trackTitle = getString(R.string.listening_to, selectedTrackTitle);
								}
								
								requestIntent = new Intent(Intent.ACTION_SEND);
								requestIntent.setType("text/plain");
								requestIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (requestIntent != null)
						{
							startActivity(requestIntent);
						}
					}
					break;
				}
				
				case 12:
				{
					// Downloading applies only to remote items that are not live streams.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							Intent requestIntent = null;
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service, with auto-play turned off.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false);
							}
							else
							{
								requestIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								requestIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							}
							
							if (requestIntent != null)
							{
								startService(requestIntent);
							}
						}
					}
					break;
				}
				
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							Intent requestIntent = null;
							// A fresh request code gives this download its own play PendingIntent,
							// so auto-play for one download does not replace another's.
							int requestCode = RequestCodes.next();
							PendingIntent autoPlayPendingIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
							if (autoPlayPendingIntent != null)
							{
								if (audioCacheService != null)
								{
									// The cache service keeps the pending intent and fires it to
									// start playback once the file is stored.
									audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoPlayPendingIntent);
								}
								else
								{
									// Unbound cache service: the same request travels as extras on
									// a DOWNLOAD intent, with AUTOPLAY true and the pending intent
									// attached.
									requestIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									requestIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
									requestIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									requestIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								}
								
								if (requestIntent != null)
								{
									startService(requestIntent);
								}
								
								Analytics.logEvent("Podcast", "Play", "Podcast24780");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				
				case 13:
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				
				case 16:
				{
					// Pause (16) and stop (17) act only when the selected row is the service's
					// current track on this same playlist; any other row is ignored.
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack)
						{
							// The service is marked active for this player type before the command
							// is sent.
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				
				case 18:
				{
					// Rewind: the current track is seeked to 0 and its saved cache progress
					// cleared; any other track only has its saved progress cleared. Both cases
					// redraw the list.
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack)
						{
							// The order matters: the player is seeked first, then the stored
							// progress is reset so a later playTrack does not resume from the old
							// spot.
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								String uri = playlist.getUri(trackIndex);
								audioCacheService.setProgress(uri, 0);
							}
							notifyDataSetChanged = true;
						}
						else if (audioCacheService != null)
						{
							String uri = playlist.getUri(trackIndex);
							audioCacheService.setProgress(uri, 0);
							notifyDataSetChanged = true;
						}
						
						if (notifyDataSetChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				
				case 1:
				{
					// Setting a sound takes two grants: on Android M and later WRITE_SETTINGS
					// comes first, through a settings screen, then WRITE_EXTERNAL_STORAGE through
					// the runtime dialog. The request code 1, 2 or 3 doubles as the sound type all
					// the way through.
					if (canSetRingtone)
					{
						// if WRITE_EXTERNAL_STORAGE permission not granted, ask for it, then
						// attempt to set the ringtone in the callback from the permission request
						if (canWriteSettings())
						{
							requestStoragePermissionForSound(1, trackIndex);
						}
						else
						{
							// request WRITE_SETTINGS permission to set ringtone; this requires calling
							// an activity instead of asking for the permission directly
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}
				
				case 2:
				{
					if (canSetNotificationSound)
					{
						// Same two-step flow as the ringtone case, for the notification sound.
						if (canWriteSettings())
						{
							requestStoragePermissionForSound(2, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}
				
				case 3:
				{
					// Same two-step flow again, for the alarm sound.
					if (canSetAlarmSound)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionForSound(3, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}
				
				case 6:
				{
					// Track info: the item is parked in pendingTrackItem and the progress dialog's
					// onPrepareDialog starts the fetch for it.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				}
				
				case 19:
				{
					// Deleting goes straight to a bound cache service, or through a DELETE intent
					// that starts the service when it is not bound.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								Intent requestIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								startService(requestIntent);
							}
							else
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				}
				
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart registers the local receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast24780_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean restoringTrackInfo;
		// Restores the keys written by onSaveInstanceState; the track-info dialog counts as being
		// restored if it was showing or an info fetch was pending.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// "LastBad7Html" is the same key onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Reapplies any error text that was on screen before recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			
			// Spinner and refresh-action state must come back before the options menu is rebuilt.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play index is read on every create; it is acted on when the audio service
			// connects or refreshList runs.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is idle, the track resources decide the path: expandable playlists are
		// loaded from the stored JSON asynchronously, others are built right here.
		if (!Podcast24780_PlaylistManager.isLoadingOrExpanding(this))
		{
			//check if the playlist can be expanded from the track resources
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast24780_track_types, R.array.Podcast24780_track_files);
			if (playlistExpandable)
			{
				// Expandable playlists get a refresh action; the load accepts no stored age (0)
				// while the info dialog is being restored, otherwise a playlist up to one day old
				// (86,400,000 ms).
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
			}
			else
			{
				// if not, build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The resource build uses the same path, MANUAL source, repeat OFF and episode
				// class name as expandPlaylist, so both paths produce comparable playlists.
				expander.path = "Podcast24780/podcast_playlist_407387_214224_24780";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Podcast24780_track_files,
						R.array.Podcast24780_track_titles,
						R.array.Podcast24780_track_descriptions,
						R.array.Podcast24780_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780_Episode";
				playlist = resourceExpander.build();
				// Only this synchronous path attaches the adapter in onCreate; the asynchronous
				// path does it when the manager's broadcast arrives.
				refreshList();
			}
		}
		else
		{
			// The manager is already busy, as after a rotation: expandability is recomputed only
			// on a fresh start, since restored state already carries it, and the spinner is
			// resumed if expansion is in progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24780_track_types, R.array.Podcast24780_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast24780_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}
	
	private String trackInfoAlbum;
	private String trackInfoArtist;
	private String trackInfoYear;
	private String trackInfoShoutcast;
	private String trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Managed dialog IDs passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * branch on them.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Scroll offset of the track-info description, kept in saved state and applied when the dialog
	 * is prepared.
	 */
	int trackInfoScrollY;
	private SeekBar seekBar;
	private TextView currentTimeView;
	// toggles the visibility of the current time text
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until the time view has been looked up.
			if (currentTimeView != null)
			{
				// Shows the view when the flag is true and then inverts it, so consecutive runs
				// alternate visible and invisible.
				currentTimeView.setVisibility(seekBarTouched ? View.VISIBLE : View.INVISIBLE);
				seekBarTouched = !seekBarTouched;
			}
		}
	});
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates the seek bar and elapsed time from the service, then reschedules itself
			// every 1000 ms only while the service is playing, so it stops on its own after a
			// pause or stop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int currentPosition = audioService.getPosition();
					// -1 means the service has no position; the text then shows "0:00" instead of
					// a formatted time.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						if (currentTimeView == null)
						{
							// The time view is looked up lazily and cached in the field.
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.format(currentPosition));
						}
					}
					else
					{
						seekBar.setProgress(currentPosition);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	private String statusText;
	private TextView trackTitleView;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once here and reused, while their contents are filled in
		// onPrepareDialog each time they are shown.
		Dialog dialog;
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Closing the dialog either way clears showingTrackInfo, so it is
								// not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			
			case DIALOG_GET_TRACK_INFO:
			{
				// Indeterminate progress shown while track info is fetched; the fetch itself
				// starts in onPrepareDialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch, forgets the pending item and removes the
						// dialog, so the next showDialog builds and prepares it anew.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	/**
	 * volatile because the info listener may write it off the main thread; it holds the uri of the
	 * last live stream whose info fetch returned null, and it is kept in saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched; saved as a Parcelable so a fetch interrupted by
	 * recreation starts again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Receives a finished fetch, clears the task references, and posts to the UI thread to swap
	 * the progress dialog for the info dialog.
	 */
	private void prepareTrackInfo(final AudioItem track, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed so a later request
					// builds it afresh.
					removeDialog(DIALOG_GET_TRACK_INFO);
					// Any result other than null or the TrackInfo2.empty() instance, compared by
					// reference, is treated as stream metadata: the song title is appended after a
					// blank line, and online status, listener counts and bitrate fill the stream
					// section.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String lineBreak = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
								track.title + lineBreak + lineBreak + trackInfo.getSongTitle() : track.title;
						trackInfoShoutcast =
								getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ lineBreak +
										getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineBreak +
										getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak +
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak +
										getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						// Without metadata only the track title is shown and the stream section
						// stays hidden because its text is empty.
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					// A new track starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(track.uri);
				}
			});
		}
	}
	
	/**
	 * The fetch in flight; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True for a non-null uri that differs from the last stream whose info failed. Example: after
	 * "s1" returned null, isNewHtml("s1") is false, so onPrepareDialog shows empty info without
	 * fetching again.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels any info fetch and forgets the pending item; the unbinding itself happened
		// earlier in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share action is either pinned to the action bar with its icon or removed, depending
		// on showShareAction.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists; its reference is kept so the
		// spinner can be started or stopped later.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before this menu existed.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Hands the menu to the base class's createOptionsMenu for the rest of the setup.
		return super.createOptionsMenu(menuInflater, menu);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs every time a managed dialog is shown, so the track-info fields are re-applied on
		// each show.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			// Each section's heading, divider and text are shown together when the section's text
			// is non-empty and hidden together otherwise; the title falls back to
			// R.string.track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				
				View textLabel = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				textLabel = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				textLabel = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				textLabel = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it happens after the new text has been laid out;
						// scrolling earlier would be clamped to the old height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (textLabel != null)
					{
						textLabel.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// Preparing the progress dialog is what starts the fetch.
			final AudioItem track = pendingTrackItem;
			// Nothing to fetch, as after a cancel: the dialog is removed on the next pass of the
			// main loop rather than during its own preparation.
			if (track == null)
			{
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
				return;
			}
			// Live streams are fetched with a Downloader unless their uri matched the last
			// failure, in which case empty info is shown at once.
			if (track.type.isLiveStream())
			{
				if (isNewHtml(track.uri))
				{
					pendingTrackItem = track;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 info)
						{
							if (info == null)
							{
								// remember the stream whose status page couldn't be read
								lastBadHtml = track.uri;
								// A failed read is replaced by empty info so the dialog still
								// opens with the title and description.
								info = TrackInfo2.empty();
							}
							prepareTrackInfo(track, info);
						}
					};
					
					Downloader downloader = new Downloader(listener);
					trackInfoTask = downloader;
					downloader.execute(track.uri);
				}
				else
				{
					prepareTrackInfo(track, TrackInfo2.empty());
				}
				return;
			}
			
			// Non-stream tracks are read from an asset file descriptor or from their remote uri.
			pendingTrackItem = track;
			TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
			{
				@Override
				public void onTrackInfo(TrackInfo2 info)
				{
					prepareTrackInfo(track, info);
				}
			};
			if (track.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;
				try
				{
					String trackPathname = track.uri;
					// Asset tracks live under the playlist folder when one is set. Example: folder
					// "f" and uri "a.mp3" open "f/a.mp3".
					String audioFolder = playlist != null ? playlist.folder : null;
					if (audioFolder != null && !"".equals(audioFolder))
					{
						trackPathname = audioFolder + "/" + trackPathname;
					}
					AssetFileDescriptor fd = getAssets().openFd(trackPathname);
					assetTask.execute(fd);
				}
				catch (IOException e)
				{
					// If the asset cannot be opened, the task is dropped and the dialog is shown
					// with empty info.
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								prepareTrackInfo(track, TrackInfo2.empty());
							}
						});
					}
				}
			}
			else
			{
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(track.uri);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Repeat items are handled only when a playlist exists; otherwise, as with the shuffle
		// items, they fall through to the superclass.
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			
			case R.id.shuffle_mode_off:
			{
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				break;
			}
			
			case R.id.share:
			{
				String trackName;
				Intent requestIntent;
				String trackTitle = "";
				// When the service is active, its now-playing text and current item are shared,
				// whichever playlist it is on; the placeholder R.string.no_track text is not
				// shared.
				if (audioService != null && audioService.isActive())
				{
					trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, trackName);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}
						trackTitle += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Otherwise the text is built from this playlist's current item.
					AudioItem audioItem = playlist.getCurrentItem();
					trackTitle = buildListeningToText(audioItem);
				}
				// Fallback when neither source produced text.
				if (trackTitle.length() == 0)
				{
					int selectedIndex = lastIndex;
					String selectedTrackTitle = AppUtils.getAppName(this, selectedIndex);
					trackTitle = getString(R.string.listening_to, selectedTrackTitle);
				}
				
				requestIntent = new Intent(Intent.ACTION_SEND);
				requestIntent.setType("text/plain");
				requestIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(requestIntent);
				return true;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			
			case R.id.refresh:
				// The list position is saved first so refreshList can restore it after the
				// expanded playlist arrives.
				saveListPosition();
				//expand the playlist from the audio item titles, descriptions and file path names
				expandPlaylist();
				
				Analytics.logEvent("Podcast", "Refresh", "Podcast24780");
				return true;
			
			case R.id.goto_current_track:
				// Opens the episode screen only when the service is playing this playlist and a
				// current index is set; otherwise a toast explains there is no current track.
				if (playlist != null && audioService != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int selectedIndex = playlist.getCurrentIndex();
					if (isPlayingThisPlaylist && selectedIndex != -1)
					{
						Intent episodeIntent = new Intent(this, Podcast24780_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", selectedIndex);
						Podcast24780_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(episodeIntent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving here covers the case where the activity is later destroyed without onStop running
		// its own save path.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The current-track action is visible under the same condition that goto_current_track
		// checks in onOptionsItemSelected.
		MenuItem viewCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (viewCurrentTrack != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int selectedIndex = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && selectedIndex != -1)
				{
					visible = true;
				}
			}
			viewCurrentTrack.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Codes 1 to 3 map to ringtone, notification and alarm, and the track comes from
			// pendingTrackIndex saved when the request was made; an empty result array means the
			// request was cancelled.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Cleared after every result, including codes passed to the superclass.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return to an expandable playlist the manager's stored status decides the next step:
		// EXPANDED re-expands, SAVED reloads a playlist up to one day old.
		if (playlistExpandable)
		{
			AdLoader.reset();
			
			PlaylistStatus playlistStatus = Podcast24780_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private void expandPlaylist()
	{
		// Expansion is delegated to the manager service: it gets an empty playlist built with the
		// same settings as onCreate's resource path plus the four resource array IDs, and it saves
		// the result itself.
		Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast24780_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24780/podcast_playlist_407387_214224_24780";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780_Episode";
		// The empty playlist travels through the manager's static slot, since the intent carries
		// only resource IDs and flags.
		Podcast24780_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24780_track_files);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24780_track_titles);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24780_track_descriptions);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24780_track_types);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24780_playlist.json");
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist.
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that the activity is being recreated with a retained instance; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A pending fetch is saved so onCreate can mark the dialog as being restored.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		
		
		// Spinner and refresh state are saved so the menu can be rebuilt correctly after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The play mode is reread on each start so preference changes made elsewhere take effect.
		playerMode = PodcastPreferences.getPlayMode(this);
		
		// The audio service is only bound, with BIND_AUTO_CREATE creating it if needed; the
		// starting flag blocks a second bind before the connection arrives.
		if (!audioServiceBound && !audioServiceStarting)
		{
			audioServiceStarting = true;
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheStarting)
		{
			audioCacheStarting = true;
			Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds, since Android keeps a started service alive until it stops itself.
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			// With the connection still up, onServiceConnected will not run again, so the cache
			// files are reselected and merged here directly.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24780_cache.dat");
		}
		
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so registrations stay paired.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			// The default category is added to each filter to match the local broadcasts these
			// services send.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	
	@Override
	public void onStop()
	{
		// Teardown runs in reverse of onStart and ends by stopping the refresh spinner.
		super.onStop();
		
		// The playlist is saved only for expandable lists and only when the manager is not already
		// saving or expanding, so a running job is not overlapped.
		if (playlistExpandable && !Podcast24780_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// The sync task is cancelled before the cache service goes away; it checks isCancelled on
		// every track.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		
		// The adapter is detached from the cache before the service reference is dropped.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache(null);
		}
		
		// The cache is asked to save while the service instance is still in hand, just before it
		// is unbound and nulled.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	private void requestStoragePermissionForSound(final int requestCode, final int trackIndex)
	{
		// The code and track are stored first, because the answer arrives later in
		// onRequestPermissionsResult or through the rationale dialog.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Without storage permission, either an explanation is shown first, whose OK button
		// repeats the request with the stored code, or the system dialog is requested directly.
		if (!(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							// Ok button clicked; request the permission again
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast24780.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
								// cancel button clicked
							default:
								// Cancel or any other button abandons the pending request.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(msg, dialogListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already granted: the sound is set right away and the pending state
			// cleared.
			int ringtoneType = -1;
			switch (requestCode)
			{
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsSound(trackIndex, ringtoneType);
					break;
				
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(trackIndex, ringtoneType);
					break;
				
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsSound(trackIndex, ringtoneType);
					break;
				
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// WRITE_SETTINGS cannot be granted through the runtime dialog, so after the explanation
		// the system settings screen for this package is opened with request code 50, which
		// onActivityResult handles.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// create explanation to ask for WRITE_SETTINGS permission
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					// Ok button clicked
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the settings entry for this app's package.
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, 50);
					}
					break;
					
					case DialogInterface.BUTTON_NEGATIVE:
						// cancel button clicked
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(msg, dialogListener, cancelListener);
	}
	
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Sound setting needs mounted external storage; without it a toast names the kind of sound
		// that could not be set.
		if (!isExternalStorageMounted())
		{
			String ringtoneName = soundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null)
		{
			// An index outside the playlist yields null and the could-not-get-item toast.
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null)
			{
				// Live streams cannot be used as sounds.
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				}
				else if (!isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					// Ringtone requests stop here whenever isWifiOnlyDevice() returns false.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The work is done by SetRingtoneService using the item, the playlist's asset
					// folder and the sound type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}
	
	private String soundTypeName(int ringtoneType)
	{
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		String ringtoneName = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}
	
	
	private void restoreListPosition()
	{
		// Reads the row index written by saveListPosition into the activity's private preferences,
		// 0 when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void refreshList()
	{
		// Creates the adapter on the first call; later calls only hand it the new playlist, and
		// the cache too when that service is bound.
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, audioCacheService,
					R.layout.podcast_list_row_podcast24780);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}
			}
		}
		// The saved scroll position is reapplied after every refresh so a reload does not jump the
		// list to the top.
		restoreListPosition();
		
		// Auto-play runs only with both playlist and service present; it starts a track only when
		// the service is stopped or paused on another playlist, so current playback of this list
		// is not restarted.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(autoPlayTrack);
				}
				// The requested index is consumed whether or not it was played.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing to auto-play, the method returns here and autoPlayPending is left
				// as it is.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	private void startRefreshAnimation()
	{
		// If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
		// starts the spinner once it does.
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, 0 when none is fully visible; the playlist's
			// playback state name and current index are stored alongside it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index != RecyclerView.NO_POSITION ? index : 0;
			SharedPreferences.Editor editor;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null && (editor = prefs.edit()) != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity may
				// be stopped.
				editor.commit();
			}
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isWifiOnlyDevice()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available or when its phone type is anything
		// other than PHONE_TYPE_NONE.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private boolean canWriteSettings()
	{
		// Before Android M, WRITE_SETTINGS is granted at install, so the check is treated as
		// passed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText)
	{
		// The mode is applied to the service and the playlist and stored under REPEAT_MODE in the
		// named preferences file; a toast appears only for non-empty text, so the options menu,
		// which passes null, changes the mode silently.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (displayText != null && displayText.length() > 0 && displayText != null && displayText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(displayText);
				toast.show();
			}
		}
	}
	
	private void showConfirmDialog(final String dialogMessage,
	                               final DialogInterface.OnClickListener dialogListener,
	                               final DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by whichButton; dismissing
		// with back or outside touch goes to cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(dialogMessage)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The current index is set before the service receives the playlist, so the service
			// starts with the right track.
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read through the adapter; without an adapter or a bound service nothing is
		// played, although the index has already moved.
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			//sync audioService.playlist with this activity's playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null)
			{
				String uri = audioItem.uri;
				// A saved position of 0 or more is sent as SEEK_TO so playback resumes where it
				// stopped; a negative value sends no seek.
				int position = audioCacheService.getProgress(uri);
				if (position >= 0)
				{
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
				}
			}
			startService(playIntent);
			
			// Cleared so the title view is looked up again on its next use.
			trackTitleView = null;
			// If the service was not bound, this binds to it with the same intent; the play
			// command itself was already sent by startService.
			if (!audioServiceBound)
			{
				audioServiceStarting = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	// carries the audio service's current track and state over to the given playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service playlist, the new playlist is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service list differs from the activity's current playlist, the
				// hand-over goes ahead only if the service list is the same playlist as the new
				// one; otherwise the service keeps its own list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's current index is kept if the new list has the same item there;
					// otherwise the item is searched for by value, then by uri, giving -1 if
					// absent.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not valid in the new list leaves its current index
					// untouched.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the list shows the right status for
				// the current row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Handles the manager's results on the main thread; it is registered from onStart to onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// keep the audio service on this playlist if it isn't playing another one
				boolean keepCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Loaded lists always get repeat OFF and the shuffle mode from getShuffleMode,
				// whatever was stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// keepCurrentPlaylist was computed above, before this assignment replaced the
				// activity's playlist, so it compares the service with the old list.
				Playlist effectivePlaylist = Podcast24780_PlaylistManager.getCurrentPlaylist();
				if (effectivePlaylist != null)
				{
					playlist = effectivePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Carries the service's current track and state into the new list before the
					// adapter redraws.
					syncServicePlaylist(playlist);
					
					refreshList();
					// Loaded lists are saved again right away, unlike expanded ones, which the
					// manager saves itself.
					savePlaylist();
					
					if (keepCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//attempt to expand the playlist
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// keep the audio service on this playlist if it isn't playing another one
				boolean keepCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Same steps as after a load, without the save; the refresh spinner stops whether
				// or not a playlist arrived.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist effectivePlaylist = Podcast24780_PlaylistManager.getCurrentPlaylist();
				if (effectivePlaylist != null)
				{
					playlist = effectivePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					if (keepCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24780.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING stops the
				// spinner, and other statuses are ignored.
				String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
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
	 * Reconciles cache entries with the files on disk and with the service's playback, off the
	 * main thread, returning a Boolean that tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] objects)
		{
			// The service is copied into a local first because onStop may set the field to null
			// while the loop runs.
			final AudioCacheService audioCacheService = Podcast24780.this.audioCacheService;
			boolean changed = false;
			if (playlist == null || audioCacheService == null)
			{
				return changed;
			}
			
			boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
			// Queued items are downloaded automatically only when StorageUtils.isDownloadAllowed()
			// reports it is allowed.
			boolean autoDownloadOnWifiAvailable = StorageUtils.isDownloadAllowed();
			if (audioService != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// AudioItem.empty() is compared instead of the service's item when the service is
				// on another playlist.
				AudioItem currentItem = isPlayingThisPlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = playlist.size();
				// isCancelled is checked for every track so onStop can end the loop early.
				for (int i = 0; i < trackCount && !isCancelled(); ++i)
				{
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null)
					{
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if (audioCacheService.isCached(uri))
						{
							CacheItem item = audioCacheService.getItem(uri);
							// An item marked available loses that mark when its file is missing or
							// external storage is unavailable.
							if (item.available)
							{
								boolean localFileExists =
										externalStorageAvailable && audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(audioCacheService.getFilePath(item.fileName)).exists();
								if (!localFileExists)
								{
									audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								// get status of local file; if file exists, it can be
								// played; if not, but was downloaded, remove it from the cache
								boolean localFileExists =
										externalStorageAvailable && audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(audioCacheService.getFilePath(item.fileName)).exists();
								// A downloaded item whose file exists becomes available again;
								// otherwise its status is reset to NONE.
								if (localFileExists)
								{
									audioCacheService.setAvailable(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							
							CacheItem.CacheStatus status = item.status;
							// Queued remote items that are not live streams are started here; a
							// PLAYING or STREAMING mark on any item other than the service's
							// current one becomes STOPPED.
							if (autoDownloadOnWifiAvailable && status == CacheItem.CacheStatus.QUEUED)
							{
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
								{
									audioCacheService.startDownload(audioItem.uri, false);
								}
							}
							else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
							{
								if (!isPlayingThisPlaylist || !isCurrentItem)
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}
						
						// The service's current item is stamped with STREAMING, PLAYING or PAUSED
						// from the player; a stopped player leaves its status alone.
						if (isPlayingThisPlaylist && isCurrentItem)
						{
							CacheItem.CacheStatus newStatus = null;
							boolean needToChange = false;
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									newStatus = CacheItem.CacheStatus.STREAMING;
									needToChange = true;
								}
								else
								{
									newStatus = CacheItem.CacheStatus.PLAYING;
									needToChange = true;
								}
							}
							else if (audioService.isPaused())
							{
								newStatus = CacheItem.CacheStatus.PAUSED;
								needToChange = true;
							}
							
							if (needToChange)
							{
								audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// audio service not bound
				int trackCount = playlist.size();
				// Without the audio service only the file-based checks run, and no status is tied
				// to playback.
				for (int i = 0; i < trackCount && !isCancelled(); ++i)
				{
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null)
					{
						String uri = audioItem.uri;
						if (audioCacheService.isCached(uri))
						{
							CacheItem item = audioCacheService.getItem(uri);
							if (item.available)
							{
								boolean localFileExists =
										externalStorageAvailable && audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(audioCacheService.getFilePath(item.fileName)).exists();
								if (!localFileExists)
								{
									audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								// get status of local file; if file exists, it can be
								// played; if not, but was downloaded, remove it from the cache
								boolean localFileExists =
										externalStorageAvailable && audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(audioCacheService.getFilePath(item.fileName)).exists();
								if (localFileExists)
								{
									audioCacheService.setAvailable(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object taskResult)
		{
			Boolean changed = (Boolean)taskResult;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Keeps the list in step with cache events; it is registered from onStart to onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Any status change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// The deletion toast appears only for uris that belong to this playlist.
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					if (playlist.indexOfUri(uri) != -1)
					{
						Toast.makeText(Podcast24780.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Either cache file being loaded triggers a new sync and a redraw.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast24780_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// Errors are shown only when a non-empty message arrives.
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast24780.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Player broadcasts are acted on only while the service is on this playlist; all others are
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				// A state change redraws every row so play and pause marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar and elapsed time follow the position broadcast, defaulting to 0
					// when the extra is missing.
					final int currentPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.format(currentPosition));
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Player errors replace the track title text and are kept for saved state.
				String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (statusText != null)
				{
					setStatusText(statusText);
				}
			}
		}
	}
	
	private void setStatusText(String statusText)
	{
		// Stored so onSaveInstanceState can persist it; the view is looked up once and cached
		// until playTrack or onStop clears the field.
		this.statusText = statusText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}
	
	/**
	 * Receives results from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * A non-null receiver field means the receiver is currently registered with
	 * localBroadcastManager.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
}
